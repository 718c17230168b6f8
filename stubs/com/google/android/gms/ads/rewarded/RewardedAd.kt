/*
 * Stand-in for AdMob's rewarded ads (com.google.android.gms.ads.rewarded), an ad service: an
 * empty ad unit id fails to load; any other loads, later through the main looper, and, shown,
 * grants its reward.
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem(val type: String, val amount: Int)

class ServerSideVerificationOptions private constructor(val customData: String?) {
    class Builder {
        private var customData: String? = null
        fun setCustomData(customData: String?) = apply { this.customData = customData }
        fun build() = ServerSideVerificationOptions(customData)
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class RewardedAd private constructor(val adUnitId: String) {
    private var options: ServerSideVerificationOptions? = null

    fun setServerSideVerificationOptions(options: ServerSideVerificationOptions) {
        this.options = options
    }

    /**
     * This grants the reward at once, inside the call, and shows nothing. AdMob shows a
     * full-screen ad and calls the listener only once the user has earned the reward.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        listener.onUserEarnedReward(RewardItem("reward", 1))
    }

    companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1

        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, callback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isEmpty()) {
                    callback.onAdFailedToLoad(LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID"))
                } else {
                    callback.onAdLoaded(RewardedAd(adUnitId))
                }
            }
        }
    }
}
