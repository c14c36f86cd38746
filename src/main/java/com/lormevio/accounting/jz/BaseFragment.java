/*
 * Collects Rx subscriptions for a fragment in a composite created on first use, and drops them all
 * when the view is destroyed. After onDestroy it hands the fragment to LeakCanary's RefWatcher
 * when one is available.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.squareup.leakcanary.RefWatcher;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class BaseFragment extends Fragment {

    private CompositeSubscription subscriptions;

    @Override
    @CallSuper
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing before the view is torn down keeps pending callbacks from reaching
        // destroyed views; the composite stays usable for the subscriptions of a new view.
        unsubscribeAll();
        super.onDestroyView();
    }

    /**
     * The composite is made lazily, so a fragment that never subscribes never allocates one.
     */
    protected void addSubscription(Subscription subscription) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        subscriptions.add(subscription);
    }

    private void unsubscribeAll() {
        if (subscriptions != null) {
            subscriptions.clear();
        }
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    protected void onInitData() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment is watched only after destruction, so it can be flagged if it stays
        // reachable; a null watcher means nothing is watched.
        RefWatcher refWatcher = JZApp.getRefWatcher(getContext());
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }
}
