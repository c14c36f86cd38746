package com.lormevio.accounting.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Charge images are stored by file name in the app's "images" folder; a thumbnail sits beside
 * its image as "<name>_thumb.<ext>".
 */
public class ImageNames {
    public static final String IMAGE_DIR = "images";

    public static File getImageDir(Context context) {
        return new File(context.getFilesDir(), IMAGE_DIR);
    }

    /**
     * A name that is already a URL (http, https, file, content) is parsed as it is. Null or empty
     * gives null. Without the local file (a charge synced from another device) the server's copy,
     * /images/<name>, is given.
     */
    public static Uri toUri(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (name.contains("://")) {
            return Uri.parse(name);
        }
        File file = new File(getImageDir(context), name);
        return file.isFile() ? Uri.fromFile(file) : Uri.parse(ServerUrlUtil.getBaseUrl() + "/images/" + Uri.encode(name));
    }

    public static String getThumbName(String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return imageName;
        }
        int dot = imageName.lastIndexOf('.');
        if (dot <= imageName.lastIndexOf(File.separatorChar)) {
            return imageName + "_thumb";
        }
        return imageName.substring(0, dot) + "_thumb" + imageName.substring(dot);
    }
}
