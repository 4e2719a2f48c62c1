/*
 * Resolves app resources against a loaded skin package, falling back to the app's own resources
 * when no skin is active or the skin lacks a matching entry. loadSkin reads a package file into a
 * separate Resources object. It then stores that object with the package name and SkinInfo and
 * clears the default flag. The four getters map each requested id by entry name and type into that
 * package. reset drops this state, and clearSkin also notifies SkinPackage of the change. Listener
 * callbacks are posted to SkinPackage's main handler, and each handled outcome of loadSkin clears
 * SkinPackage's loading task.
 */
package app.skin.lib.manager.loader;

import app.skin.lib.manager.SkinPackage;
import app.skin.lib.manager.listener.SkinListener;
import app.skin.lib.manager.log.SkinLogger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.StringRes;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SkinManager {

    /**
     * Resources built from the skin file; null until a load succeeds and null again after reset.
     */
    private Resources resources;
    /**
     * Package name passed to getIdentifier; empty when the archive's package info could not be
     * read.
     */
    private String skinPackageName;
    /**
     * Application context taken in the constructor; it supplies the package manager and the
     * display metrics and configuration for skin Resources.
     */
    private Context appContext;
    /**
     * While true, every getter skips the skin lookup and returns the app's own resource.
     */
    private boolean usingDefault = true;
    /**
     * SkinInfo of the skin currently applied, or null when none is.
     */
    @Nullable
    private SkinInfo skinInfo;

    public SkinManager(Context context) {
        appContext = context.getApplicationContext();
    }

    // Maps an app resource id to the id with the same name and type in the skin package, or 0.
    private int findSkinResourceId(Context context, int originId) {
        try {
            String entryName = context.getResources().getResourceEntryName(originId);
            String typeName = context.getResources().getResourceTypeName(originId);
            // Example: an app id naming color/primary is looked up as type "color", entry
            // "primary" in skinPackageName, and getIdentifier yields 0 if the skin has no such
            // entry.
            return resources.getIdentifier(entryName, typeName, skinPackageName);
        } catch (Resources.NotFoundException e) {
        }
        // Also reached when originId is not found in the app's resources, so the caller falls back
        // to its app lookup.
        return 0;
    }

    /**
     * Replaces all skin state together before notifying; it is called only from a successful
     * loadSkin.
     */
    private void setSkin(Resources skinResources, String packageName, SkinInfo skinInfo) {
        resources = skinResources;
        skinPackageName = packageName;
        this.skinInfo = skinInfo;
        usingDefault = false;
        SkinPackage.get().notifySkinChanged();
    }

    /**
     * Each getter uses the context for both the id mapping and the fallback, so a null context is
     * rejected up front.
     */
    private void checkContext(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null!");
        }
    }

    public @Nullable SkinInfo getSkinInfo() {
        return skinInfo;
    }

    /**
     * Returns the skin's drawable when a skin is active and has an entry of the same name and
     * type; otherwise, or if the skin lookup throws NotFoundException, returns the app drawable
     * for resId.
     */
    public Drawable getDrawable(@NonNull Context context, @DrawableRes int resId) {
        checkContext(context);
        try {
            if (!usingDefault && resources != null) {
                int skinId = findSkinResourceId(context, resId);
                if (skinId != 0) {
                    return resources.getDrawable(skinId);
                }
            }
        } catch (Resources.NotFoundException ignored) {
        }
        return context.getResources().getDrawable(resId);
    }

    /**
     * Same lookup order as getDrawable, yielding a packed ARGB color.
     */
    public @ColorInt
    int getColor(@NonNull Context context, @ColorRes int resId) {
        checkContext(context);
        try {
            if (!usingDefault && resources != null) {
                int skinId = findSkinResourceId(context, resId);
                if (skinId != 0) {
                    return resources.getColor(skinId);
                }
            }
        } catch (Resources.NotFoundException ignored) {
        }
        return context.getResources().getColor(resId);
    }

    /**
     * Same fallback order, so a skin package can also override text.
     */
    public String getString(@NonNull Context context, @StringRes int resId) {
        checkContext(context);
        try {
            if (!usingDefault && resources != null) {
                int skinId = findSkinResourceId(context, resId);
                if (skinId != 0) {
                    return resources.getString(skinId);
                }
            }
        } catch (Resources.NotFoundException ignored) {
        }
        return context.getResources().getString(resId);
    }

    /**
     * Same fallback order; a NotFoundException thrown by the app fallback itself is not caught
     * here.
     */
    public @Nullable
    ColorStateList getColorStateList(@NonNull Context context, @ColorRes int resId) {
        checkContext(context);
        try {
            if (!usingDefault && resources != null) {
                int skinId = findSkinResourceId(context, resId);
                if (skinId != 0) {
                    return resources.getColorStateList(skinId);
                }
            }
        } catch (Resources.NotFoundException ignored) {
        }
        return context.getResources().getColorStateList(resId);
    }

    /**
     * Loads and applies the skin synchronously on the calling thread, while listener results
     * arrive later on the main thread. A null info or a missing file fails early and leaves the
     * current skin untouched.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @WorkerThread
    public void loadSkin(@Nullable SkinInfo skinInfo, @Nullable SkinListener listener) {
        if (skinInfo == null) {
            if (listener != null) {
                SkinPackage.get().mainHandler.post(() -> listener.onFailed(null, "no skin resources info!", null));
            }
            SkinPackage.get().setLoadingTask(null);
            return;
        }

        File skinResFile = skinInfo.file;
        if (skinResFile == null || !skinResFile.exists()) {
            SkinLogger.warn("skin file dose not exist!");
            if (listener != null) {
                SkinPackage.get().mainHandler.post(() -> listener.onFailed(skinInfo.name, "skin file dose not exist!", new FileNotFoundException("skin file dose not exist!")));
            }
            SkinPackage.get().setLoadingTask(null);
            return;
        }

        try {
            PackageManager mPm = appContext.getPackageManager();
            // Used only for the package name; a null result still lets loading go on with an empty
            // name.
            PackageInfo info = mPm.getPackageArchiveInfo(skinResFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

            // Load the skin file's resources through the hidden AssetManager.addAssetPath API
            AssetManager assetManager = AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetPath.invoke(assetManager, skinResFile.getAbsolutePath());
            // Uses the app's display metrics and configuration so qualifiers such as density
            // resolve as they do for the app.
            Resources skinResource = new Resources(assetManager, appContext.getResources().getDisplayMetrics(), appContext.getResources().getConfiguration());

            SkinLogger.info("load skin: " + skinResFile.getAbsolutePath() + " success");
            setSkin(skinResource, info == null ? "" : info.packageName, skinInfo);
            if (listener != null) {
                SkinPackage.get().mainHandler.post(() -> listener.onSuccess(skinInfo.name));
            }
            SkinPackage.get().setLoadingTask(null);
        } catch (IllegalAccessException e) {
            String msg = "load resources from file " + skinResFile.getAbsolutePath() + " failed!";
            SkinLogger.error(msg, e);
            if (listener != null) {
                SkinPackage.get().mainHandler.post(() -> listener.onFailed(skinInfo.name, msg, e));
            }
            SkinPackage.get().setLoadingTask(null);
        } catch (InstantiationException e) {
            String msg = "load resources from file " + skinResFile.getAbsolutePath() + " failed!";
            SkinLogger.error(msg, e);
            if (listener != null) {
                SkinPackage.get().mainHandler.post(() -> listener.onFailed(skinInfo.name, msg, e));
            }
            SkinPackage.get().setLoadingTask(null);
        } catch (NoSuchMethodException e) {
            String msg = "load resources from file " + skinResFile.getAbsolutePath() + " failed!";
            SkinLogger.error(msg, e);
            if (listener != null) {
                SkinPackage.get().mainHandler.post(() -> listener.onFailed(skinInfo.name, msg, e));
            }
            SkinPackage.get().setLoadingTask(null);
        } catch (InvocationTargetException e) {
            String msg = "load resources from file " + skinResFile.getAbsolutePath() + " failed!";
            SkinLogger.error(msg, e);
            if (listener != null) {
                SkinPackage.get().mainHandler.post(() -> listener.onFailed(skinInfo.name, msg, e));
            }
            SkinPackage.get().setLoadingTask(null);
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void reset() {
        // Clears state without notifying, so lookups return app resources from the next call on.
        resources = null;
        skinPackageName = null;
        usingDefault = true;
        skinInfo = null;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void clearSkin() {
        // State is cleared before the notification so anything reacting to it already reads app
        // resources.
        reset();
        SkinPackage.get().notifySkinChanged();
    }
}
