/*
 * Stand-in for the skin library's SkinManager (com.skin.core), which no registry serves.
 * Written from the app's callers: resources are looked up by name, from the loaded skin when
 * one is loaded, otherwise from the app's own resources. A skin is an apk file of resources; the
 * loaded skin's path is kept in preferences and loaded again on the next start, until the default
 * theme is restored.
 */
package com.skin.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class SkinManager {

    private static final SkinManager INSTANCE = new SkinManager();
    private static final String KEY_SKIN_PATH = "skin_path";

    private Resources skinResources;
    private String skinPackageName;
    private ResourceManager resourceManager;
    private boolean restored;

    public interface LoadListener {
        void onLoaded(boolean success);
    }

    public static SkinManager getInstance() {
        synchronized (INSTANCE) {
            if (!INSTANCE.restored && appContext() != null) {
                INSTANCE.restored = true;
                String path = prefs(appContext()).getString(KEY_SKIN_PATH, null);
                if (path != null) {
                    INSTANCE.load(path, null);
                }
            }
        }
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("skin_core", Context.MODE_PRIVATE);
    }

    /** The package of the loaded skin, or null while the default theme is in use. */
    public synchronized String getSkinPackageName() {
        return skinPackageName;
    }

    /** Loads the skin apk at apkPath; its resources then answer the lookups. */
    public synchronized void load(String apkPath, LoadListener listener) {
        Context context = appContext();
        boolean success = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            if (info != null) {
                AssetManager assets = AssetManager.class.newInstance();
                AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apkPath);
                Resources app = context.getResources();
                skinResources = new Resources(assets, app.getDisplayMetrics(), app.getConfiguration());
                skinPackageName = info.packageName;
                prefs(context).edit().putString(KEY_SKIN_PATH, apkPath).apply();
                success = true;
            }
        } catch (Exception e) {
            android.util.Log.w("SkinManager", "load " + apkPath + " failed", e);
        }
        if (listener != null) {
            listener.onLoaded(success);
        }
    }

    /** Back to the app's own resources, also on the next start. */
    public synchronized void restoreDefaultTheme() {
        skinResources = null;
        skinPackageName = null;
        Context context = appContext();
        if (context != null) {
            prefs(context).edit().remove(KEY_SKIN_PATH).apply();
        }
    }

    public synchronized ResourceManager getResourceManager() {
        if (resourceManager == null) {
            resourceManager = new ResourceManager();
        }
        return resourceManager;
    }

    /** The application, found through the framework as the library has no init call here. */
    private static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public class ResourceManager {

        /** The drawable of that name, or null when neither the skin nor the app has one. */
        public Drawable getDrawableByName(String name) {
            Context context = appContext();
            if (context == null) {
                return null;
            }
            if (skinResources != null) {
                int id = skinResources.getIdentifier(name, "drawable", skinPackageName);
                if (id != 0) {
                    return skinResources.getDrawable(id);
                }
            }
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            return id == 0 ? null : context.getResources().getDrawable(id);
        }

        /** The colour of that name; 0 when neither the skin nor the app has one. */
        public int getColor(String name) {
            Context context = appContext();
            if (context == null) {
                return 0;
            }
            if (skinResources != null) {
                int id = skinResources.getIdentifier(name, "color", skinPackageName);
                if (id != 0) {
                    return skinResources.getColor(id);
                }
            }
            int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
            return id == 0 ? 0 : context.getResources().getColor(id);
        }
    }
}
