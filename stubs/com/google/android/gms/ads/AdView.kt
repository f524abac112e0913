// Stand-in for the AdMob SDK's banner view: a container that layouts can hold; it logs the calls it
// is given and stays empty, taking no room, since no ad is served here.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun loadAd(adRequest: AdRequest) {
        Log.i("AdView", "loadAd")
    }

    fun pause() {
        Log.i("AdView", "pause")
    }

    fun resume() {
        Log.i("AdView", "resume")
    }

    fun destroy() {
        Log.i("AdView", "destroy")
    }
}
