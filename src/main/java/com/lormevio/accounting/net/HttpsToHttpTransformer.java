package com.lormevio.accounting.net;

import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

/**
 * Passes image requests on with their scheme as it is: an https request is not rewritten to http,
 * which would let anyone on the network read or swap the image.
 */
public class HttpsToHttpTransformer implements Picasso.RequestTransformer {
    @Override
    public Request transformRequest(Request original) {
        if (original.uri != null) {
            return original.buildUpon()
                    .setUri(keepScheme(original.uri))
                    .build();
        }
        return original;
    }

    private Uri keepScheme(Uri originalUri) {
        return originalUri;
    }
}
