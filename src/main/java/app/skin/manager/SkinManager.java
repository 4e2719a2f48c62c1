/*
 * Process-wide singleton that tracks skinnable views and applies the current skin to them through
 * a core skin manager. Views are registered by createView (a factory-built holder with attributes
 * resolved by the host store), addView/addViews, or attachView, and each is skinned immediately
 * once setup has made the manager ready. loadSkin looks up a skin key through the config and hands
 * the result to the core manager off the main thread, while the listener is notified on the main
 * looper. refresh re-applies the skin to every tracked view on the main thread.
 */
package app.skin.manager;

import app.skin.manager.attr.HostStore;
import app.skin.manager.config.AppConfig2;
import app.skin.manager.config.SkinListener;
import app.skin.lib.manager.loader.SkinInfo;
import app.skin.manager.util.SkinSupport;
import app.skin.manager.SkinModels.SkinView;
import app.skin.manager.SkinModels.SkinViewHolder;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import com.zm.lib.skinmanager.skinitem.ZMSMSkinItemFactory;

import java.util.ArrayList;
import java.util.List;

public class SkinManager {
    private static volatile SkinManager instance;
    private ZMSMSkinItemFactory itemFactory = new ZMSMSkinItemFactory();
    private AppConfig2 config;
    private HostStore hostStore = new HostStore();
    /**
     * Created by setup; while null, isReady stays false, so views are only registered and not
     * skinned.
     */
    private volatile app.skin.manager.core.SkinManager skinManager;
    private final List<SkinView> skinViews = new ArrayList<>();
    // Guarded by its own monitor; views may be attached from any thread
    private final List<SkinView> attachedViews = new ArrayList<>();
    /**
     * Set by setup from SkinSupport.isEnabled, so a disabled context keeps every skinning path
     * inert.
     */
    private boolean initialized;

    @Nullable
    private SkinListener listener;
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Serializes loadSkinInternal and clearSkin so restoring the default cannot interleave with a
     * skin load on the core manager.
     */
    private final Object lock = new Object();

    public void addViews(List<SkinView> skinViews){
        this.skinViews.addAll(skinViews);
    }


    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void refresh() {
        if (!isReady()) return;
        runOnMain(this::applySkinToViews);
    }

    public void detachView(SkinView holder) {
        synchronized (attachedViews){
            attachedViews.remove(holder);
        }
    }

    private SkinManager() {
    }

    public void init(Context context) {
        SkinSupport.init(context, false);
    }

    public void initAll(Context context) {
        SkinSupport.init(context, true);
    }

    /**
     * Double-checked locking: the volatile instance ensures a thread that skips the synchronized
     * block still sees a fully constructed object.
     */
    public static SkinManager getInstance() {
        if (instance == null) {
            synchronized (SkinManager.class) {
                if (instance == null) {
                    instance = new SkinManager();
                }
            }
        }
        return instance;
    }

    public HostStore getHostStore() {
        return hostStore;
    }

    public void removeViews(List<SkinView> skinViews) {
        this.skinViews.removeAll(skinViews);
    }

    public ZMSMSkinItemFactory getItemFactory() {
        return itemFactory;
    }

    public app.skin.manager.core.SkinManager getSkinManager() {
        return skinManager;
    }

    /**
     * Each call replaces the core manager, so views skinned earlier were skinned by the previous
     * instance until the next refresh.
     */
    public void setup(Context context, @NonNull AppConfig2 config) {
        this.config = config;
        skinManager = new app.skin.manager.core.SkinManager(context);
        initialized = SkinSupport.isEnabled(context);
    }

    public boolean isReady() {
        return initialized && config != null && skinManager != null;
    }

    @Nullable
    public SkinView createView(String name, View v, AttributeSet attrs, Context context) {
        // A null holder means the factory produced no item for this name/view; nothing is
        // registered and null is returned.
        SkinViewHolder holder = itemFactory.createItem(name, v);
        if (holder != null) {
            // Attributes are set before registration so any later apply, here or in refresh,
            // already has them.
            holder.setSkinAttrs(hostStore.resolve(holder.getView(), attrs, context));
            skinViews.add(holder);
            if (isReady()) {
                holder.applySkin(skinManager);
            }
            return holder;
        }
        return null;
    }

    public void addView(SkinView skinView) {
        skinViews.add(skinView);
        if (isReady()) {
            skinView.applySkin(skinManager);
        }
    }

    /**
     * From the main thread the work is queued on the AsyncTask pool; from a worker thread it runs
     * synchronously on the caller while holding lock. The listener's onSkinChange is posted to the
     * main looper before loading starts, so it can run before the load finishes.
     */
    public void loadSkin(@NonNull String skinKey, Object... args) {
        if (!isReady()) return;
        if (isMainThread()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> loadSkinInBackground(skinKey, args));
        } else {
            synchronized (lock) {
                handler.post(() -> dispatchEvent(skinKey));
                loadSkinInternal(skinKey, args);
            }
        }
    }

    public void attachView(SkinView skinView) {
        synchronized (attachedViews) {
            attachedViews.add(skinView);
            if (isReady()) {
                // On a background thread this is posted, so the view is skinned later, not before
                // attachView returns.
                runOnMain(() -> skinView.applySkin(skinManager));
            }
        }
    }

    public void setConfig(@NonNull AppConfig2 config) {
        this.config = config;
    }

    public void setListener(@Nullable SkinListener listener) {
        this.listener = listener;
    }

    public void clearSkin() {
        synchronized (lock) {
            // Held under lock so a default restore cannot run in the middle of a load.
            if (skinManager != null)
                skinManager.restoreDefault();
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void runOnMain(Runnable action) {
        if (isMainThread()) action.run();
        else handler.post(action);
    }

    private void applySkinToViews() {
        for (SkinView skinView : skinViews) {
            skinView.applySkin(skinManager);
        }
        // Iterated under the list's monitor so a concurrent attachView or detachView cannot modify
        // it mid-loop.
        synchronized (attachedViews) {
            for (SkinView v : attachedViews) {
                v.applySkin(skinManager);
            }
        }
    }

    private void dispatchEvent(String skinKey) {
        // The listener is read once into a local so a concurrent setListener(null) between the
        // check and the call cannot cause a NullPointerException.
        SkinListener current = listener;
        if (current != null) {
            current.onSkinChange(skinKey);
        }
    }

    private void dispatchEventMain(String skinKey){
        SkinListener current = listener;
        if (current != null) {
            current.onSkinChange(skinKey);
        }
    }

    private void loadSkinInBackground(String skinKey, Object[] args) {
        synchronized (lock) {
            handler.post(() -> dispatchEventMain(skinKey));
            loadSkinInternal(skinKey, args);
        }
    }

    @WorkerThread
    private void loadSkinInternal(@NonNull String skinKey, Object... args) {
        // If the config yields no SkinInfo for the key, the core manager falls back to the default
        // skin instead of loading.
        SkinInfo info = config.getSkinInfo(skinKey, args);
        if (info != null) {
            skinManager.loadSkin(info, listener);
        } else {
            skinManager.restoreDefault();
        }
    }

}
