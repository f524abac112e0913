// Stand-in for Firebase App Indexing's user actions: start and end write the action they are given
// to android.util.Log and send nothing.
package com.google.firebase.appindexing

import android.content.Context
import android.util.Log

class FirebaseUserActions private constructor() {
    fun start(action: Action) {
        Log.i("FirebaseUserActions", "start $action")
    }

    fun end(action: Action) {
        Log.i("FirebaseUserActions", "end $action")
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): FirebaseUserActions = FirebaseUserActions()
    }
}
