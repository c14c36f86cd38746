/*
 * Shows a loading placeholder and inflates the subclass's content layout from a ViewStub only once
 * the fragment has focus, as set through setNowHasFocus. Both focus flags are saved with the
 * instance state. A fragment recreated while focused therefore inflates its content directly in
 * onCreateView. After inflation the content fades in, the loading view is removed and the subclass
 * gets onContentInflated; losing focus calls onContentHidden instead.
 */
package com.lormevio.accounting.jz;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.lormevio.accounting.R;

public abstract class BaseStateFragment extends BaseFragment {

    private View loadingView;
    private View loadingDesc;
    private ViewStub contentStub;
    private boolean contentInflated;
    private boolean nowHasFocus = false;
    private boolean hadFocused = false;

    /**
     * Final, so subclasses supply only the layout id and set up their views in onContentInflated.
     */
    @Override
    @Nullable
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_state_base, container, false);
        loadingView = root.findViewById(R.id.loading);
        loadingDesc = root.findViewById(R.id.loading_desc);
        contentStub = (ViewStub) root.findViewById(R.id.fragment_content);
        contentStub.setLayoutResource(getContentLayoutId());
        // This flag makes inflateContent run at most once per view; a view made again after
        // onDestroyView has a new stub to inflate.
        contentInflated = false;
        contentStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                contentInflated = true;
            }
        });
        // If the fragment was focused when its state was saved, content is inflated at once and
        // gets that saved state.
        if (savedInstanceState != null) {
            nowHasFocus = savedInstanceState.getBoolean("nowHasFocus");
            hadFocused = savedInstanceState.getBoolean("hadFocused");
        }
        if (nowHasFocus) {
            inflateContent(savedInstanceState);
        }
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("nowHasFocus", nowHasFocus);
        outState.putBoolean("hadFocused", hadFocused);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs at most once per view. Afterwards the stub is null and the loading view is removed, so
     * showLoading and hideLoading do nothing.
     */
    private void inflateContent(@Nullable Bundle savedInstanceState) {
        if (contentStub != null && !contentInflated) {
            View contentView = contentStub.inflate();
            // The content starts fully transparent before the subclass sees it, then fades in from
            // 0.3 to 1.
            contentView.setAlpha(0F);
            onContentInflated(contentView, savedInstanceState);
            contentStub = null;
            ObjectAnimator.ofFloat(contentView, "alpha", 0.3F, 1F).start();
            loadingView.setVisibility(View.GONE);
            loadingDesc.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) loadingView.getParent();
            parent.removeView(loadingView);
            loadingView = null;
        }
    }


    /**
     * hadFocused stays true once any call passes true. Content is inflated only when focus is
     * gained while attached. In every other case, including gaining focus while detached, the
     * loading view is hidden and onContentHidden runs.
     */
    public void setNowHasFocus(boolean nowHasFocus) {
        this.nowHasFocus = nowHasFocus;
        this.hadFocused |= nowHasFocus;
        if (nowHasFocus && isAdded()) {
            inflateContent(null);
        } else {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            onContentHidden();
        }
    }

    /**
     * Acts only before content inflation, since the loading view is null afterwards.
     */
    public void showLoading() {
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public boolean getHadFocused() {
        return hadFocused;
    }

    public boolean getNowHasFocus() {
        return nowHasFocus;
    }

    @LayoutRes
    abstract int getContentLayoutId();

    /**
     * Called once per view with the inflated content. savedInstanceState is the restored state
     * when inflation happens in onCreateView, and null when it comes from setNowHasFocus.
     */
    abstract void onContentInflated(View contentView, @Nullable Bundle savedInstanceState);

    /**
     * Empty hook run each time setNowHasFocus does not inflate content, such as when the fragment
     * loses focus.
     */
    protected void onContentHidden() {
    }
}
