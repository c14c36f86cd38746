/*
 * Stand-in for the skin library's SkinManager (com.skin.core), which no registry serves.
 * Written from the app's callers: resources are looked up by name, from the loaded skin when
 * one is loaded, otherwise from the app's own resources. Loading a skin is not part of this
 * stand-in yet, so the app's own resources answer every lookup.
 */
package com.skin.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class SkinManager {

    private static final SkinManager INSTANCE = new SkinManager();

    private Resources skinResources;
    private String skinPackageName;
    private ResourceManager resourceManager;

    public static SkinManager getInstance() {
        return INSTANCE;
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
