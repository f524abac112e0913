/*
 * Adapts a list of maps to rows showing a title, an optional second title and a photo loaded by
 * Glide. Its getView replaces SimpleAdapter's own binding.
 */
package com.bribelix

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SimpleAdapter
import android.widget.TextView
import com.bumptech.glide.Glide

class SimpleCategoryAdapter(
    private val mContext: Context, private val _list: List<Map<String, Any?>>,
    resource: Int, from: Array<String>, to: IntArray
) :
    SimpleAdapter(mContext, _list, resource, from, to) {
    private val _layoutInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Each call inflates a new row rather than reusing convertView; passing parent with false
        // applies its layout params without attaching the row.
        val view: View = this._layoutInflater.inflate(R.layout.simplecategoryadapter, parent, false)
        val title1 = view.findViewById<TextView>(R.id.title)
        // A missing title key shows the text null through toString, while a missing title2 falls
        // back to an empty string; the photo value goes to Glide, sized to 100 by 100, with a
        // spinner placeholder shown while it loads.
        title1.text = _list[position]["title"].toString()
        val title2 = view.findViewById<TextView>(R.id.title2)
        title2.text = if (_list[position]["title2"] == null) { "" } else { _list[position]["title2"].toString() }

        //非同期で画像を取得してImageViewにセット
        Glide.with(mContext).load(_list[position]["photo"])
            .override(100, 100)
            .placeholder(R.drawable.spinner1)
            .into(view.findViewById<ImageView>(R.id.list_photo))

        return view
    }
}
