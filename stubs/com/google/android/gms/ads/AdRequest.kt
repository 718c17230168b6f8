/*
 * Stand-in for the Google Mobile Ads SDK (AdMob, com.google.android.gms.ads), an ad service:
 * only what the app's rewarded video calls.
 */
package com.google.android.gms.ads

import com.google.android.gms.ads.rewarded.RewardItem

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}
