// Stand-in for the AdMob SDK's load error: what a load answers here, where no ad is served.
package com.google.android.gms.ads

class LoadAdError(val message: String)
