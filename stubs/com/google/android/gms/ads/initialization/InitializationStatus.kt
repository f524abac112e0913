// Stand-in for the AdMob SDK's initialisation status, handed to the completion listener.
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus?)
}
