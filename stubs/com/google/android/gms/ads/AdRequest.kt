// Stand-in for the AdMob SDK's AdRequest: no ad is served here, so a request carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
