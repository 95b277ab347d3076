/*
 * Ties the app start layout's views to three variables (an explain flag, a handler activity and an
 * app version string) and to an included registration-screen binding. Setters store a value, set a
 * dirty bit and request a rebind. executeBindings then takes the bits and updates only the views
 * whose inputs changed. The bits are 0x1 for the included binding, 0x2 for explain, 0x4 for
 * handlers, 0x8 for app version and 0x10 for a full invalidation. Static inflate and bind methods
 * create instances, and bind checks the root view's tag first.
 */
package com.selnevio.kahuna.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selnevio.kahuna.AppStartActivity;
import com.selnevio.kahuna.R;

public class ActivityAppStartBinding extends ViewDataBinding {
    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @Nullable
    private boolean mExplain;
    @Nullable
    private AppStartActivity mHandlers;
    private OnClickListenerImpl mHandlersOnGetStartedClickedAndroidViewViewOnClickListener;
    @Nullable
    private String mAppVersion;
    /**
     * Starts with every bit set, so the binding counts as dirty until the constructor's
     * invalidateAll replaces the value.
     */
    private long mDirtyFlags = -1;
    @Nullable
    public final ViewStartRegistrationBinding explainScreen;
    @NonNull
    public final Button getStartedButton;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    private final TextView mboundView2;
    @NonNull
    public final TextView termsConditions;
    @NonNull
    public final TextView welcomeText;
    
    static {
        // Six view slots are mapped: 0 is the root frame, 1 the button, 2 the version text, 3 the
        // included registration layout placed under slot 0, and 4 and 5 the two views found by id
        // through sViewsWithIds.
        sIncludes = new IncludedLayouts(6);
        sIncludes.setIncludes(0, 
            new String[] {"view_start_registration"},
            new int[] {3},
            new int[] {R.layout.view_start_registration});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.welcome_text, 4);
        sViewsWithIds.put(R.id.terms_conditions, 5);
    }
    
    public ActivityAppStartBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 1 is the number of observed child objects; explainScreen is local field 0, which
        // onFieldChange matches.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.explainScreen = (ViewStartRegistrationBinding) bindings[3];
        setContainedBinding(this.explainScreen);
        this.getStartedButton = (Button) bindings[1];
        // Tags are cleared on views found through binding tags; the welcome and terms views, found
        // by id, keep theirs.
        this.getStartedButton.setTag(null);
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.termsConditions = (TextView) bindings[5];
        this.welcomeText = (TextView) bindings[4];
        setRootTag(root);
        invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is an assignment, not an OR. 0x10 is part of every mask tested in
                // executeBindings (0x12, 0x14, 0x18), so the next pass refreshes all views.
                mDirtyFlags = 0x10L;
        }
        // The included layout is invalidated too, since executeBindings ends by running its
        // bindings.
        explainScreen.invalidateAll();
        requestRebind();
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included binding counts as pending for this one.
        if (explainScreen.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Maps variable ids to setters: 4 is explain, 5 is handlers and 1 is app version; any
        // other id returns false. Id 4 needs a non-null Boolean, because the cast value is
        // unboxed.
        boolean variableSet = true;
        if (4 == variableId) {
            setExplain((Boolean) variable);
        }
        else if (5 == variableId) {
            setHandlers((AppStartActivity) variable);
        }
        else if (1 == variableId) {
            setAppVersion((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Each setter stores its value, sets its own dirty bit and schedules a rebind; views change
     * only when executeBindings runs.
     */
    public void setExplain(boolean Explain) {
        this.mExplain = Explain;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    public boolean getExplain() {
        return mExplain;
    }
    public void setHandlers(@Nullable AppStartActivity Handlers) {
        this.mHandlers = Handlers;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Nullable
    public AppStartActivity getHandlers() {
        return mHandlers;
    }
    public void setAppVersion(@Nullable String AppVersion) {
        this.mAppVersion = AppVersion;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Nullable
    public String getAppVersion() {
        return mAppVersion;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeExplainScreen((ViewStartRegistrationBinding) object, fieldId);
        }
        return false;
    }
    /**
     * Only change id 0 from the included binding sets bit 0x1; other ids return false.
     */
    private boolean onChangeExplainScreen(ViewStartRegistrationBinding ExplainScreen, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Bits are read and cleared under the lock, so a setter called while views are updating
        // leaves its bit for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
            boolean explain = mExplain;
            AppStartActivity handlers = mHandlers;
            java.lang.String appVersion = mAppVersion;
        int explainViewVisibility = 0;
        android.view.View.OnClickListener handlersOnGetStartedClickedAndroidViewViewOnClickListener = null;

        // Runs when explain changed or everything was invalidated. true makes the included
        // layout's root VISIBLE and false makes it GONE.
        if ((dirtyFlags & 0x12L) != 0) {

                if((dirtyFlags & 0x12L) != 0) {
                    if(explain) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }


                    // read explain ? View.VISIBLE : View.GONE
                    explainViewVisibility = ((explain) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if (((dirtyFlags & 0x14L) != 0)) {

                // One listener object is created lazily and reused, with its target replaced on
                // each pass. A null handler leaves the local variable null, so the button's
                // listener is cleared below.
                if (handlers != null) {
                    // read handlers::onGetStartedClicked
                    handlersOnGetStartedClickedAndroidViewViewOnClickListener = (((mHandlersOnGetStartedClickedAndroidViewViewOnClickListener == null) ? (mHandlersOnGetStartedClickedAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mHandlersOnGetStartedClickedAndroidViewViewOnClickListener).setValue(handlers));
                }
        }
        if ((dirtyFlags & 0x12L) != 0) {

            this.explainScreen.getRoot().setVisibility(explainViewVisibility);
        }
        if ((dirtyFlags & 0x14L) != 0) {

            this.getStartedButton.setOnClickListener(handlersOnGetStartedClickedAndroidViewViewOnClickListener);
        }
        // 0x18 covers an app version change or a full invalidation.
        if ((dirtyFlags & 0x18L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView2, appVersion);
        }
        // The included binding's own pending changes are applied in the same pass.
        executeBindingsOn(explainScreen);
    }
    @NonNull
    public static ActivityAppStartBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityAppStartBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ActivityAppStartBinding)DataBindingUtil.<ActivityAppStartBinding>inflate(inflater, R.layout.activity_app_start, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityAppStartBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityAppStartBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.activity_app_start, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityAppStartBinding bind(@NonNull android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityAppStartBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a view inflated from this layout carries this tag; any other view is rejected with
        // an exception.
        if (!"layout/activity_app_start_0".equals(view.getTag())) {
            throw new java.lang.RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityAppStartBinding(bindingComponent, view);
    }
    /**
     * Passes button clicks to the handler's onGetStartedClicked. setValue returns null for a null
     * handler, so no listener is installed.
     */
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private AppStartActivity value;
        public OnClickListenerImpl setValue(AppStartActivity value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onGetStartedClicked(arg0); 
        }
    }
}
