// Stand-in for the AdMob SDK's entry point: initialisation logs the call and reports completion.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Log.i("MobileAds", "initialize")
        listener.onInitializationComplete(InitializationStatus())
    }
}
