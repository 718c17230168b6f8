/*
 * Feeds an AdPlacementView from AdRepository: fetchAdList loads a placement's info and ads in the
 * caller's coroutine context and applies them on Main, and handleAdClick joins an ad before the
 * view refreshes.
 */
package com.tnkfactory.ad.basic

import com.tnkfactory.ad.off.data.AdRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gets the placement's publishing info and ads from the SDK into the view, then shows them on the
 * main thread.
 */
suspend fun fetchAdList(placementId: String, view: AdPlacementView) {
    val pubInfo = AdRepository.getPubInfo(placementId)
    val ads = AdRepository.getAdList(placementId)
    // The view is touched only on Main, and adList keeps its identity: it is cleared and refilled
    // rather than reassigned.
    withContext(Dispatchers.Main) {
        view.pubInfo = pubInfo
        view.adList.clear()
        view.adList.addAll(ads)
        view.showAdList()
    }
}

/**
 * The user joins the clicked ad; its row goes, and the view hides when none remain.
 */
fun handleAdClick(view: AdPlacementView, adid: String, appName: String) {
    AdRepository.join(adid)
    view.update()
}
