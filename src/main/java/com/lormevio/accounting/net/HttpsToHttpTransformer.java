package com.lormevio.accounting.net;

import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

/**
 * https转http
 */
public class HttpsToHttpTransformer implements Picasso.RequestTransformer {
    @Override
    public Request transformRequest(Request original) {
        if (original.uri != null) {
            return original.buildUpon()
                    .setUri(convertToHttp(original.uri))
                    .build();
        }
        return original;
    }

    private Uri convertToHttp(Uri originalUri) {
        if (originalUri != null && "https".equals(originalUri.getScheme())) {
            return Uri.parse("http" + originalUri.toString().substring(5));
        } else {
            return originalUri;
        }
    }
}
