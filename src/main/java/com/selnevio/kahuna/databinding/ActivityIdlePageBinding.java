/*
 * Wires the idle page layout to its views and to an IdlePageActivity that handles clicks. A
 * factory method (inflate or bind) checks the root tag. The constructor then resolves six view
 * slots and schedules a full pass. setHandlers marks the handler bit and requests another pass.
 * executeBindings copies and clears the bits under the lock and, if either low bit was set,
 * installs or removes the contacts button listener. One OnClickListenerImpl is created lazily and
 * reused, and its target is swapped on later passes.
 */
package com.selnevio.kahuna.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.selnevio.kahuna.R;
import com.selnevio.kahuna.idlepage.IdlePageActivity;

/**
 * Binds the idle page. Bit 0x1 is handlers and 0x2 means rebind everything. The TV button's click
 * is set by the activity (debounced), so only the contacts button is bound.
 */
public class ActivityIdlePageBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to slots 2 to 5. Slot 0 (the root) and slot 1 (the contacts button) are not
     * listed here, and their tags are cleared in the constructor.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    @NonNull
    private final android.support.design.widget.CoordinatorLayout rootLayout;
    @NonNull
    public final android.support.design.widget.FloatingActionButton contactsButton;
    @NonNull
    public final com.selnevio.kahuna.widget.PercentFrameLayout localVideoLayout;
    @NonNull
    public final org.webrtc.SurfaceViewRenderer localVideoView;
    @NonNull
    public final android.support.v7.widget.Toolbar toolbar;
    @NonNull
    public final android.support.design.widget.FloatingActionButton tvButton;
    // variables
    @Nullable
    private IdlePageActivity mHandlers;
    // OnClickListeners
    private OnClickListenerImpl mHandlersOnViewContactsClickedAndroidViewViewOnClickListener;
    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces it with 0x2.
     */
    private long mDirtyFlags = -1;

    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.local_video_layout, 2);
        sViewsWithIds.put(R.id.local_video_view, 3);
        sViewsWithIds.put(R.id.toolbar, 4);
        sViewsWithIds.put(R.id.tv_button, 5);
    }

    public ActivityIdlePageBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Six slots: 0 is the root, 1 the contacts button, and 2 to 5 come from sViewsWithIds. A
        // view of another type in the layout makes the matching cast below throw
        // ClassCastException.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.contactsButton = (android.support.design.widget.FloatingActionButton) bindings[1];
        // Clears the tag that mapBindings matched on; the root's tag is cleared the same way.
        this.contactsButton.setTag(null);
        this.localVideoLayout = (com.selnevio.kahuna.widget.PercentFrameLayout) bindings[2];
        this.localVideoView = (org.webrtc.SurfaceViewRenderer) bindings[3];
        this.rootLayout = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.toolbar = (android.support.v7.widget.Toolbar) bindings[4];
        this.tvButton = (android.support.design.widget.FloatingActionButton) bindings[5];
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // Schedules the first executeBindings, so the contacts listener is set even if setHandlers
        // is never called; in that case it is set to null.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, dropping any pending handler bit. 0x2 still lies inside the
            // 0x3 mask, so the next pass rebinds the handler anyway.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Variable id 5 is the handlers variable, and any other id is reported as not set. A value
        // that is not an IdlePageActivity throws ClassCastException.
        if (5 == variableId) {
            setHandlers((IdlePageActivity) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setHandlers(@Nullable IdlePageActivity Handlers) {
        // Passing null here makes the next pass clear the contacts button's listener.
        this.mHandlers = Handlers;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // Uses the same id 5 that setVariable accepts, so observers of this binding hear of the
        // change before the rebind is requested.
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Nullable
    public IdlePageActivity getHandlers() {
        return mHandlers;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copy-and-clear under the lock, so a change made during this pass sets fresh bits and
            // causes another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener handlersOnViewContactsClickedAndroidViewViewOnClickListener = null;
        IdlePageActivity handlers = mHandlers;
        // Example: after setHandlers(activity) the flags are 0x1, and 0x1 & 0x3 is nonzero, so the
        // cached listener is created or reused and pointed at activity. With flags 0 nothing is
        // touched.
        if ((dirtyFlags & 0x3L) != 0) {
            if (handlers != null) {
                // read (handlers::onViewContactsClicked)
                handlersOnViewContactsClickedAndroidViewViewOnClickListener = (((mHandlersOnViewContactsClickedAndroidViewViewOnClickListener == null) ? (mHandlersOnViewContactsClickedAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mHandlersOnViewContactsClickedAndroidViewViewOnClickListener).setValue(handlers));
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // Runs with null when handlers is null, which removes any earlier listener from the
            // contacts button.
            this.contactsButton.setOnClickListener(handlersOnViewContactsClickedAndroidViewViewOnClickListener);
        }
    }

    @NonNull
    public static ActivityIdlePageBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityIdlePageBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout, may attach it to the given parent, and returns this
        // binding for it.
        return android.databinding.DataBindingUtil.<ActivityIdlePageBinding>inflate(inflater, R.layout.activity_idle_page, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActivityIdlePageBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityIdlePageBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and no attachment, then goes through bind, so the root tag check
        // applies.
        return bind(inflater.inflate(R.layout.activity_idle_page, null, false), bindingComponent);
    }

    @NonNull
    public static ActivityIdlePageBinding bind(@NonNull android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityIdlePageBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        // The root must carry exactly this layout tag. Any other view, including one with no tag,
        // throws with the tag it had.
        if (!"layout/activity_idle_page_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityIdlePageBinding(bindingComponent, view);
    }

    /**
     * Forwards a click to onViewContactsClicked on the held IdlePageActivity; returned as null when
     * the target is null.
     */
    public static class OnClickListenerImpl implements android.view.View.OnClickListener {
        /**
         * Target of the forwarded click, replaced on every pass that has a non-null handler.
         */
        private IdlePageActivity value;

        public OnClickListenerImpl setValue(IdlePageActivity value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(android.view.View arg0) {
            // The listener is installed only while value is non-null, because setValue returns
            // null otherwise. The clicked view is passed through unchanged.
            this.value.onViewContactsClicked(arg0);
        }
    }
}
