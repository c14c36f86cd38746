package com.lormevio.accounting.adapter;

import android.support.annotation.IdRes;
import android.view.View;

/**
 * Looks up a child view of a root view by id.
 */
public class ViewFinder {

    /**
     * Typed lookup: the result is assigned without a cast.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, @IdRes int id) {
        return (T) root.findViewById(id);
    }

    public static View findView(View root, @IdRes int id) {
        return root.findViewById(id);
    }
}
