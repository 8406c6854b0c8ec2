// Stand-in for the ad service (AdView, AdRequest, MobileAds): the ad service is not rebuilt here.
// It lets the app's code run; a loaded AdView shows a plain grey box where an ad would be.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Paints the view grey; the real AdView fetches an ad.
     */
    fun loadAd(adRequest: AdRequest) = setBackgroundColor(Color.LTGRAY)
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

object MobileAds {
    fun initialize(context: Context, listener: () -> Unit) = listener()
}
