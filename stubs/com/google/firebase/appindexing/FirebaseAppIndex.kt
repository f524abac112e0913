// Stand-in for Firebase App Indexing: update writes the page it is given to android.util.Log and
// sends nothing.
package com.google.firebase.appindexing

import android.content.Context
import android.util.Log

class FirebaseAppIndex private constructor() {
    fun update(vararg indexables: Indexable) {
        indexables.forEach { Log.i("FirebaseAppIndex", "update $it") }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): FirebaseAppIndex = FirebaseAppIndex()
    }
}
