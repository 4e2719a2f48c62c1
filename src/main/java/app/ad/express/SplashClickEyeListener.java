/*
 * Handles the ByteDance splash click-eye callbacks for one splash ad. It records SDK support in
 * SplashClickEyeManager. If the listener was built for a click-eye launch, it animates the splash
 * container into the activity's content view. When that animation ends it notifies the ad. The
 * finish callback hides and removes the container, drops the ad and container references, and
 * notifies the manager.
 */
package app.ad.express;

import app.ad.support.SplashClickEyeManager;
import app.ad.support.ViewUtils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.ISplashClickEyeListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;

import java.lang.ref.SoftReference;

public class SplashClickEyeListener implements ISplashClickEyeListener {
    /**
     * A soft reference lets the activity be reclaimed; once it is cleared, startSplashAnimation
     * does nothing.
     */
    public SoftReference<Activity> activityRef;
    public TTSplashAd splashAd;
    public View splashContainer;
    public boolean fromSplashClickEye = false;

    public SplashClickEyeListener(Activity activity, TTSplashAd ad, View splashContainer,
            boolean isFromSplashClickEye) {
        Log.d("SplashClickEyeListener", "activity = " + activity + ", splashAd = " + ad
                + ", splashContainer = " + splashContainer
                + ", isFromSplashClickEye = " + isFromSplashClickEye);
        this.activityRef = new SoftReference<>(activity);
        this.splashAd = ad;
        this.splashContainer = splashContainer;
        this.fromSplashClickEye = isFromSplashClickEye;
    }

    @Override
    public boolean isSupportSplashClickEye(boolean isSupport) {
        Log.d("SplashClickEyeListener", "isSupportSplashClickEye: " + isSupport);
        SplashClickEyeManager.getInstance().setSupported(isSupport);
        // Support is recorded, but false is always returned to the SDK whatever the flag.
        return false;
    }

    @Override
    public void onSplashClickEyeAnimationStart() {
        Log.d("SplashClickEyeListener", "onSplashClickEyeAnimationStart: ");
        if (this.fromSplashClickEye) {
            this.startSplashAnimation();
        }

    }

    public final void startSplashAnimation() {
        Log.d("SplashClickEyeListener", "startSplashAnimationStart: ");
        // All three must be present; if any is missing, the animation is skipped silently and no
        // callback fires.
        if (activityRef.get() != null && this.splashAd != null && this.splashContainer != null) {
            SplashClickEyeManager manager = SplashClickEyeManager.getInstance();
            Activity activity = activityRef.get();

            // The content view is passed as both of the manager's view group arguments.
            ViewGroup content = activity.findViewById(android.R.id.content);
            manager.startAnimation(this.splashContainer, content, content,
                    new SplashClickEyeManager.SplashAnimationCallback() {
                        @Override
                        public void onAnimationEnd() {
                            if (splashAd != null) {
                                splashAd.splashClickEyeAnimationFinish();
                            }

                        }

                        @Override
                        public void onAnimationError(int errorCode) {
                        }
                    });
        }

    }

    @Override
    public void onSplashClickEyeAnimationFinish() {
        Log.d("SplashClickEyeListener", "onSplashClickEyeAnimationFinish: ");
        // Because the fields are nulled below, a second finish call skips this block and only
        // notifies the manager again.
        if (this.splashContainer != null) {
            this.splashContainer.setVisibility(View.GONE);
            ViewUtils.removeView(this.splashContainer);
            this.splashContainer = null;
            this.splashAd = null;
        }

        SplashClickEyeManager.getInstance().onAnimationFinish();
    }
}
