/*
 * Builds one LottieAnimationView page for each entry of the paired files and imageFolders arrays,
 * loads that page's composition through an Rx Observable and plays it when it arrives. Two
 * SparseArrays keyed by page position hold the state: the pending load subscription and a weak
 * reference to the page view. instantiateItem fills both; destroyItem removes the view and
 * unsubscribes; playPage walks the weak references to restart one page and stop the others. Each
 * view's id is set to its position so that destroyItem can find it among the container's children.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.Logger;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import java.lang.ref.WeakReference;

public class IntroPagerAdapter extends PagerAdapter {

    /**
     * files and imageFolders pair up by index, so entry 1 loads "intro_2.json" with images from
     * "intro_2_image"; getCount reads only files.length, so both arrays need the same length.
     */
    private final String[] files = {"intro_1.json", "intro_2.json", "intro_3.json"};
    private final String[] imageFolders = {"intro_1_image", "intro_2_image", "intro_3_image"};
    private Context context;
    /**
     * Holds, per position, the subscription of the page most recently instantiated there, so a
     * later instantiation or destroyItem can cancel it.
     */
    private SparseArray<Subscription> subscriptions = new SparseArray<>(files.length);
    /**
     * Weak references let a removed page view be collected; playPage skips entries whose view is
     * gone.
     */
    private SparseArray<WeakReference<LottieAnimationView>> loadedViews = new SparseArray<>(files.length);
    private Logger logger = new Logger();

    public IntroPagerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only a view that already has a LottieDrawable is touched, so a page still loading is left
     * alone. The page at position goes back to progress 0 before playAnimation(). Any other page
     * for which isAnimating() is true gets cancelAnimation() and is then reset to 0.
     */
    public void playPage(int position) {
        // Loops over the stored views rather than over positions, so a position never instantiated
        // is ignored.
        for (int i = 0; i < loadedViews.size(); i++) {
            WeakReference<LottieAnimationView> weakReference = loadedViews.valueAt(i);
            if (weakReference != null) {
                LottieAnimationView view = weakReference.get();
                if (view != null && view.getDrawable() != null && view.getDrawable() instanceof LottieDrawable) {
                    int pos = loadedViews.keyAt(i);
                    if (pos == position) {
                        view.setProgress(0);
                        view.playAnimation();
                    } else {
                        if (view.isAnimating()) {
                            view.cancelAnimation();
                            view.setProgress(0);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity check is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Matches children by id, which instantiateItem set to the position; page 2 is the child
        // whose id is 2, and only the first match is removed.
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            if (container.getChildAt(i).getId() == position) {
                container.removeViewAt(i);
                break;
            }
        }
        // Unsubscribing keeps a load still in progress from delivering onNext to a view that has
        // left the container.
        Subscription subscription = subscriptions.get(position);
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final LottieAnimationView item = new LottieAnimationView(context);
        item.setScaleType(ImageView.ScaleType.CENTER_CROP);
        item.setId(position);
        container.addView(item);
        loadedViews.put(position, new WeakReference<>(item));
        // If this position was instantiated before, its earlier load is cancelled so that only the
        // new view receives a composition.
        Subscription subscription = subscriptions.get(position);
        if (subscription != null) {
            subscription.unsubscribe();
        }
        final String fileName = files[position];
        final String folder = imageFolders[position];
        // load the animation from assets via the worker thread transform, then show and start it
        subscriptions.put(position, Observable.create(new Observable.OnSubscribe<LottieComposition>() {
            @Override
            public void call(Subscriber<? super LottieComposition> subscriber) {
                // fromFileSync blocks until the file is parsed, which is why the work runs inside
                // the Observable and not in instantiateItem itself.
                subscriber.onNext(LottieComposition.Factory.fromFileSync(context, fileName));
                subscriber.onCompleted();
            }
        }).compose(JZApp.workerIOThreadChange()).subscribe(new Subscriber<LottieComposition>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failed load is only logged; the page stays in the pager with nothing drawn.
                logger.d("load lottie anim failed!", e);
            }

            @Override
            public void onNext(LottieComposition compo) {
                // item is the view created in this call, so the composition always reaches the
                // page for this position.
                item.setComposition(compo);
                item.setImageAssetsFolder(folder);
                item.playAnimation();
            }
        }));
        // The returned object is what isViewFromObject and destroyItem later receive for this
        // page.
        return item;
    }
}
