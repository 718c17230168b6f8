/*
 * Stand-in for the TNK ad SDK's ad data (com.tnkfactory.ad.off.data): an ad, a placement's
 * publishing info, and AdRepository, the ads that the SDK holds for each placement in memory,
 * empty until a caller adds some.
 */
package com.tnkfactory.ad.off.data

class AdListVo(val adid: String, val appName: String) {
    internal var joined = false
}

/** An ad that the user has joined is removed from the lists. */
val AdListVo.isRemoved: Boolean
    get() = joined

class PlacementPubInfo(val placementId: String)

object AdRepository {
    private val placements = LinkedHashMap<String, MutableList<AdListVo>>()

    @JvmStatic
    fun addAd(placementId: String, ad: AdListVo) {
        placements.getOrPut(placementId) { mutableListOf() }.add(ad)
    }

    fun getPubInfo(placementId: String) = PlacementPubInfo(placementId)

    fun getAdList(placementId: String) = placements[placementId].orEmpty().filterNot { it.isRemoved }

    fun getAllAds() = placements.values.flatten().filterNot { it.isRemoved }

    /** The user joins the ad: it is removed. */
    fun join(adid: String) {
        placements.values.flatten().filter { it.adid == adid }.forEach { it.joined = true }
    }
}
