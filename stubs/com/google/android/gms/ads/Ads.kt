// A plain stand-in for the ad service's SDK (com.google.android.gms.ads), which is not served here:
// only the members that DictationForm and Utils call. It shows no ads and fetches nothing.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class LoadAdError(val code: Int, val message: String)

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** Tells its listener that the banner loaded when a unit id and a size are set, else that it failed. */
class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    private var listener: AdListener? = null

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) {
        if (adUnitId != null && adSize != null)
            listener?.onAdLoaded()
        else
            listener?.onAdFailedToLoad(LoadAdError(1, "A unit id and a size are needed"))
    }
}
