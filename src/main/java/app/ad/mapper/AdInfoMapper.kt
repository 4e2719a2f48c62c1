/*
 * Flattens mediated ad details into string maps under the keys pr, m_ptfm and m_adid, which the
 * onShow callback in RewardVideoAdProducer receives.
 */
package app.ad.mapper

import com.bytedance.msdk.api.base.TTLoadBase
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAd

object AdInfoMapper {
    fun toNativeAdParams(ad: GMNativeAd): Map<String, String> {
        // A null ecpm or ad id becomes an empty string, so the map never holds null.
        return mapOf(
            "pr" to (ad.preEcpm ?: ""),
            "m_ptfm" to ad.adNetworkPlatformId.toString(),
            "m_adid" to (ad.adNetworkRitId ?: "")
        )
    }

    fun toLoadBaseParams(ad: TTLoadBase): Map<String, String> {
        return mapOf(
            "pr" to ad.preEcpm,
            "m_ptfm" to ad.adNetworkPlatformId.toString(),
            "m_adid" to ad.adNetworkRitId
        )
    }
}
