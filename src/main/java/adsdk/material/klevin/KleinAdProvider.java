/*
 * Maps ad type codes to Klevin ad objects. isSupported first requires the SDK to report support,
 * then matches the code against AdTypes. createAd builds a splash view only for type 150, and
 * native ads are never provided.
 */
package adsdk.material.klevin;

import adsdk.material.base.AdProvider;
import selviria.ad.klein.KleinInit;
import selviria.ad.preload.AdPreloader;
import selviria.ad.view.BaseAdView;
import adsdk.material.splash.KleinSplashAd;

public class KleinAdProvider implements AdProvider {

    @Override
    public boolean isSupported(int adType) {
        // When the SDK reports itself unavailable, no type counts as supported, even 150.
        if (!KleinInit.support()) return false;
        int[] klevinTypes = AdTypes.getSupportedTypes();
        for (int type : klevinTypes) {
            if (type == adType) return true;
        }
        return false;
    }

    @Override
    public BaseAdView createAd(int adType) {
        // 150 is the Klevin splash ad type
        return adType == 150 ? new KleinSplashAd() : null;
    }

    @Override
    public AdPreloader createNativeAd(int adType) {
        return null;
    }
}
