/*
 * Wires the continue button of the registration view to an AppStartActivity handler. setHandlers
 * stores the handler and sets a dirty bit. executeBindings then builds or reuses a single
 * OnClickListenerImpl aimed at that handler and installs it on the button. No observable fields
 * are tracked, so only setHandlers and invalidateAll lead to a rebind.
 */
package com.selnevio.kahuna.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selnevio.kahuna.AppStartActivity;
import com.selnevio.kahuna.R;

/**
 * Binding for view_start_registration, the explain screen included by activity_app_start. Bit 0x1
 * is handlers, 0x2 means rebind everything.
 */
public class ViewStartRegistrationBinding extends ViewDataBinding {
    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @Nullable
    private AppStartActivity mHandlers;
    /**
     * Cached listener reused across passes; setValue only swaps its target.
     */
    private OnClickListenerImpl mHandlersOnContinueClickedAndroidViewViewOnClickListener;
    /**
     * All bits are set at construction, so hasPendingBindings reports true until the first pass;
     * invalidateAll then narrows it to 0x2.
     */
    private long mDirtyFlags = -1;
    @NonNull
    public final Button continueButton;
    @NonNull
    private final LinearLayout mboundView0;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public ViewStartRegistrationBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Zero observed local fields, matching onFieldChange, which always returns false.
        super(bindingComponent, root, 0);
        // Two slots: the root at index 0 and the button at 1, both found by binding tags that are
        // then cleared.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.continueButton = (Button) bindings[1];
        this.continueButton.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 5, the one setHandlers notifies, is accepted; any other id returns false.
        if (5 == variableId) {
            setHandlers((AppStartActivity) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setHandlers(@Nullable AppStartActivity Handlers) {
        this.mHandlers = Handlers;
        synchronized(this) {
            // Setting the same handler again still marks it dirty and requests a rebind.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Nullable
    public AppStartActivity getHandlers() {
        return mHandlers;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock, so a setHandlers call made during this pass schedules
        // another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
            AppStartActivity handlers = mHandlers;
        android.view.View.OnClickListener handlersOnContinueClickedAndroidViewViewOnClickListener = null;

        // Mask 0x3 covers both bits, so either a new handler or a full rebind reaches the listener
        // step.
        if ((dirtyFlags & 0x3L) != 0) {

                // With no handler the listener stays null and the button's click listener is
                // cleared below. Otherwise setValue returns the cached instance, now aimed at
                // handlers.
                if (handlers != null) {
                    // read handlers::onContinueClicked
                    handlersOnContinueClickedAndroidViewViewOnClickListener = (((mHandlersOnContinueClickedAndroidViewViewOnClickListener == null) ? (mHandlersOnContinueClickedAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mHandlersOnContinueClickedAndroidViewViewOnClickListener).setValue(handlers));
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            this.continueButton.setOnClickListener(handlersOnContinueClickedAndroidViewViewOnClickListener);
        }
    }
    @NonNull
    public static ViewStartRegistrationBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ViewStartRegistrationBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ViewStartRegistrationBinding)DataBindingUtil.<ViewStartRegistrationBinding>inflate(inflater, R.layout.view_start_registration, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ViewStartRegistrationBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ViewStartRegistrationBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.view_start_registration, null, false), bindingComponent);
    }
    @NonNull
    public static ViewStartRegistrationBinding bind(@NonNull android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ViewStartRegistrationBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        if (!"layout/view_start_registration_0".equals(view.getTag())) {
            throw new java.lang.RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ViewStartRegistrationBinding(bindingComponent, view);
    }
    /**
     * Forwards a click to whichever handler was last set; each binding keeps one instance.
     */
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private AppStartActivity value;
        public OnClickListenerImpl setValue(AppStartActivity value) {
            this.value = value;
            // Returning null for a null value lets the caller install no listener at all.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Passes the clicked view through to the handler.
            this.value.onContinueClicked(arg0); 
        }
    }
}
