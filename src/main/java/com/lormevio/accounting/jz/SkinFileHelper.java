package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.skin.core.SkinManager;

/**
 * Skins that come as apps installed on the device, rather than files downloaded into the skin
 * directory: they are loaded from the installed package's apk.
 */
public class SkinFileHelper {

    /** Whether pkg names a skin package installed on the device (not the app itself). */
    public static boolean isApkSkin(String pkg) {
        Context context = JZApp.getAppContext();
        if (TextUtils.isEmpty(pkg) || pkg.equals(context.getPackageName())) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Loads the installed skin package again from its current apk. */
    public static void updateApkSkin(Context context, String pkg) {
        try {
            SkinManager.getInstance().load(context.getPackageManager().getApplicationInfo(pkg, 0).sourceDir, null);
        } catch (PackageManager.NameNotFoundException e) {
            new com.lormevio.accounting.util.Logger("SkinFileHelper").d("updateApkSkin failed!", e);
        }
    }
}
