/*
 * Wraps a Klevin splash ad in the shared splash view. create disables auto-show and posts a load
 * to the main thread. loadAD shows the ad at once if it has already loaded, or sets showPending so
 * the load callback shows it. Load success, errors and timeouts feed the base class callbacks, and
 * showSplashAd forwards click, show, close and skip events.
 */
package adsdk.material.splash;

import adsdk.material.base.SplashAdView;

import ad.AdView;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.tencent.klevin.ads.ad.SplashAd;
import com.tencent.klevin.ads.ad.SplashAdRequest;

import org.jetbrains.annotations.NotNull;

public class KleinSplashAd extends SplashAdView {

    /**
     * Null until the load callback stores it; showSplashAd dereferences it, so it may only run
     * after a successful load.
     */
    public SplashAd splashAd;

    // Set when loadAD runs before the ad has finished loading
    public boolean showPending = false;

    @NotNull
    @Override
    public AdView create(@NotNull String posId, @NotNull String adSource, int type) {
        super.create(posId, adSource, type);
        setAutoShow(false);
        // Posting to the main looper runs the request on the UI thread after create has returned,
        // whatever thread called create.
        new Handler(Looper.getMainLooper()).post(() -> requestSplash(posId));
        return this;
    }

    @Override
    public void loadAD(@NotNull ViewGroup groupContainer, boolean reqPermissionsAgain) throws IllegalAccessException, NoSuchFieldException {
        super.loadAD(groupContainer, reqPermissionsAgain);
        if (splashAd != null) {
            showSplashAd();
        } else {
            showPending = true;
        }
    }

    private void requestSplash(String posId) {
        SplashAdRequest.Builder builder = new SplashAdRequest.Builder();
        // Long.parseLong throws for a non-numeric posId, and it does so inside the posted runnable
        // rather than in create.
        builder.setAdCount(1).setPosId(Long.parseLong(posId));
        SplashAd.load(builder.build(), new SplashAd.SplashAdLoadListener() {
            @Override
            public void onAdLoaded(SplashAd splashAd) {
                // The loaded callback fires before the field is assigned, so code reacting to it
                // still sees splashAd as null.
                getOnLoadedCallback().invoke();
                KleinSplashAd.this.splashAd = splashAd;
                if (showPending) showSplashAd();
            }

            @Override
            public void onAdLoadError(int code, String msg) {
                setErrorCode(code);
                setErrorMessage(msg);
                getOnErrorCallback().invoke();
            }

            @Override
            public void onTimeOut() {
                // A timeout goes down the same error path as a load error; only the fixed code
                // -404 and the message tell it apart.
                setErrorCode(-404);
                setErrorMessage( "klevin splash timeout");
                getOnErrorCallback().invoke();
            }
        });
    }

    public final void showSplashAd() {
        splashAd.setListener(new SplashAd.SplashAdListener() {
            @Override
            public void onAdClick() {
                getOnClickCallback().invoke();
            }

            @Override
            public void onAdError(int code, String msg) {
            }

            @Override
            public void onAdShow() {
                getOnShowCallback().invoke();
            }

            @Override
            public void onAdClosed() {
                getOnCloseCallback().invoke();
            }

            // A skip is reported as a close, so the close callback fires for both ways the splash
            // ends.
            @Override
            public void onAdSkip() {
                getOnCloseCallback().invoke();
            }
        });

        splashAd.show();
    }

}
