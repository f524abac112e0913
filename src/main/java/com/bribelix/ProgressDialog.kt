/*
 * A DialogFragment that shows an AlertDialog built from a custom layout holding one message text.
 * The message is supplied only through newInstance, which stores it in the fragment arguments so
 * that it outlives recreation.
 */
package com.bribelix

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.DialogFragment

class ProgressDialog : DialogFragment() {

    /**
     * A dialog restored after its activity was recreated belongs to that activity's task, which
     * ended with it, so nothing else would close it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws if the fragment was not built through newInstance, and a missing
        // message key yields null, which is shown as empty text.
        val message = requireArguments().getString(ARG_MESSAGE)
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_progress, null)
        dialogView.findViewById<TextView>(R.id.progress_message).text = message
        builder.setView(dialogView)
        return builder.create()
    }

    companion object {
        private const val ARG_MESSAGE = "message"

        // ファクトリーメソッド
        fun newInstance(message: String): ProgressDialog {
            val frag = ProgressDialog()
            val args = Bundle()
            args.putString(ARG_MESSAGE, message)
            frag.arguments = args
            return frag
        }
    }
}
