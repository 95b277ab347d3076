/*
 * Holds the TV idle screen's views: a root FrameLayout, a loading ProgressBar and a background
 * ViewFlipper, with no variables or expressions to bind. The constructor resolves three slots and
 * schedules one pass. Each pass only clears the dirty flags, so callers work with the exposed
 * views directly.
 */
package com.selnevio.kahuna.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.selnevio.kahuna.R;

public class ActivityTvIdleBinding extends ViewDataBinding {
    @NonNull
    public final ViewFlipper bgFlipper;
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    public final ProgressBar serviceLoading;

    static {
        sViewsWithIds.put(R.id.service_loading, 1);
        sViewsWithIds.put(R.id.bg_flipper, 2);
    }

    public ActivityTvIdleBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Set to all bits first, then replaced by 1 in invalidateAll below.
        this.mDirtyFlags = -1;
        // Three slots: 0 is the root, 1 the progress bar and 2 the flipper. A view of another type
        // makes its cast throw ClassCastException.
        Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.bgFlipper = (ViewFlipper) bindings[2];
        this.mboundView0 = (FrameLayout) bindings[0];
        // Clears the root's tag once mapBindings has matched it.
        this.mboundView0.setTag(null);
        this.serviceLoading = (ProgressBar) bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Bit 1 is the only flag this binding uses, and it marks a full pass.
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns true for any id and ignores the value; nothing is stored.
     */
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return true;
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    protected void executeBindings() {
        // A pass only resets the flags, so hasPendingBindings turns false after it while no view
        // is changed.
        synchronized (this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ActivityTvIdleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityTvIdleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ActivityTvIdleBinding) DataBindingUtil.inflate(inflater, R.layout.activity_tv_idle, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActivityTvIdleBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityTvIdleBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and no attachment, then bind checks the root's tag.
        return bind(inflater.inflate(R.layout.activity_tv_idle, null, false), bindingComponent);
    }

    @NonNull
    public static ActivityTvIdleBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityTvIdleBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a root tagged with this layout name is accepted. Any other tag, or none, throws and
        // reports the tag found.
        if ("layout/activity_tv_idle_0".equals(view.getTag())) {
            return new ActivityTvIdleBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
