// Stand-in for Firebase Analytics: logEvent writes the event and its parameters to android.util.Log
// and sends nothing.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.getString(it)}" }
        Log.i("FirebaseAnalytics", "$name: $values")
    }

    object Param {
        const val SCREEN_NAME = "screen_name"
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = FirebaseAnalytics()
    }
}
