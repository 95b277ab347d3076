/*
 * Keeps the contact list screen's views in step with four variables. Each setter stores its value,
 * ORs its bit into mDirtyFlags under the instance lock and asks for a rebind. executeBindings then
 * takes and clears the flags and updates only the views whose bits are set: it wires the search
 * and cancel clicks to the handlers and shows or hides the divider, the invite hint and the
 * session progress. The static bind and inflate methods build an instance only for a root view
 * that carries this layout's tag.
 */
package com.selnevio.kahuna.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.selnevio.kahuna.R;
import com.selnevio.kahuna.contactlist.ContactListActivity;

/**
 * Binds the contact list. Bit 0x1 is handlers, 0x2 isPreLollipop, 0x4 sessionActive, 0x8
 * showInviteSuggest, and 0x10 means rebind everything.
 */
public class ActivityContactListBinding extends ViewDataBinding {

    /**
     * There are no included layouts, so mapBindings has none to bind.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    @NonNull
    private final android.widget.LinearLayout rootLayout;
    @NonNull
    public final android.widget.ImageView searchIcon;
    @NonNull
    public final android.widget.ImageView cancelIcon;
    @NonNull
    private final android.view.View divider;
    @NonNull
    public final android.widget.TextView inviteSuggest;
    @NonNull
    public final android.widget.ProgressBar sessionProgress;
    @NonNull
    public final android.support.v7.widget.Toolbar toolbar;
    @NonNull
    public final android.widget.EditText searchText;
    @NonNull
    public final android.support.v7.widget.RecyclerView contactsRecyclerView;
    // variables
    @Nullable
    private ContactListActivity mHandlers;
    @Nullable
    private boolean mIsPreLollipop;
    @Nullable
    private boolean mSessionActive;
    @Nullable
    private boolean mShowInviteSuggest;
    // OnClickListeners
    private OnClickListenerImpl mHandlersOnSearchClickedAndroidViewViewOnClickListener;
    private OnClickListenerImpl1 mHandlersOnSearchCancelClickedAndroidViewViewOnClickListener;
    /**
     * Starts at -1 with all bits set; the constructor's invalidateAll replaces it with 0x10 before
     * the first pass.
     */
    private long mDirtyFlags = -1;

    static {
        sIncludes = null;
        // Views that have an id but no expression get slots after the bound ones. The six bound
        // views take slots 0 to 5 and these three take 6 to 8, which is why mapBindings is asked
        // for 9 slots.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 6);
        sViewsWithIds.put(R.id.search_text, 7);
        sViewsWithIds.put(R.id.contacts_recycler_view, 8);
    }

    public ActivityContactListBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 is the number of observed local fields, so onFieldChange has nothing to handle.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.cancelIcon = (android.widget.ImageView) bindings[2];
        // Only the six views reached by expressions have their tags reset to null; toolbar,
        // searchText and the recycler view keep theirs.
        this.cancelIcon.setTag(null);
        this.contactsRecyclerView = (android.support.v7.widget.RecyclerView) bindings[8];
        this.divider = (android.view.View) bindings[3];
        this.divider.setTag(null);
        this.inviteSuggest = (android.widget.TextView) bindings[4];
        this.inviteSuggest.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.searchIcon = (android.widget.ImageView) bindings[1];
        this.searchIcon.setTag(null);
        this.searchText = (android.widget.EditText) bindings[7];
        this.sessionProgress = (android.widget.ProgressBar) bindings[5];
        this.sessionProgress.setTag(null);
        this.toolbar = (android.support.v7.widget.Toolbar) bindings[6];
        // Puts this binding on the root view so it can be found from that view later.
        setRootTag(root);
        // Marks everything dirty so the first rebind sets every listener and visibility.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs. 0x10 lies in every mask that executeBindings tests (0x11,
            // 0x12, 0x14 and 0x18), so all views update and the single bits are not needed.
            mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from any setter or invalidateAll until the next executeBindings, which resets
            // the flags to 0.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // The ids are those in BR: 5 handlers, 9 isPreLollipop, 16 sessionActive and 21
        // showInviteSuggest. The boolean casts unbox, so passing null for one of those three
        // throws NullPointerException, and a value of the wrong type throws ClassCastException.
        if (5 == variableId) {
            setHandlers((ContactListActivity) variable);
        } else if (9 == variableId) {
            setIsPreLollipop((boolean) variable);
        } else if (16 == variableId) {
            setSessionActive((boolean) variable);
        } else if (21 == variableId) {
            setShowInviteSuggest((boolean) variable);
        } else {
            // Any other id, such as BR.item (12), is not a variable of this layout and is reported
            // as not set instead of throwing.
            variableSet = false;
        }
        return variableSet;
    }

    public void setHandlers(@Nullable ContactListActivity Handlers) {
        // The value is stored first and the flag is set afterwards under the lock, so a pass
        // started by the flag reads the new value; notifyPropertyChanged passes the BR id on to
        // property listeners.
        this.mHandlers = Handlers;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Nullable
    public ContactListActivity getHandlers() {
        return mHandlers;
    }

    public void setIsPreLollipop(boolean IsPreLollipop) {
        this.mIsPreLollipop = IsPreLollipop;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    public boolean getIsPreLollipop() {
        return mIsPreLollipop;
    }

    /**
     * Same sequence as setHandlers, using bit 0x4 and BR id 16.
     */
    public void setSessionActive(boolean SessionActive) {
        this.mSessionActive = SessionActive;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }

    public boolean getSessionActive() {
        return mSessionActive;
    }

    public void setShowInviteSuggest(boolean ShowInviteSuggest) {
        this.mShowInviteSuggest = ShowInviteSuggest;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }

    public boolean getShowInviteSuggest() {
        return mShowInviteSuggest;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields or objects are watched, so no change is ever reported from here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are taken and zeroed under the lock, so a setter running during this pass sets
        // fresh bits for the next pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ContactListActivity handlers = mHandlers;
        boolean isPreLollipop = mIsPreLollipop;
        boolean sessionActive = mSessionActive;
        boolean showInviteSuggest = mShowInviteSuggest;
        android.view.View.OnClickListener handlersOnSearchClickedAndroidViewViewOnClickListener = null;
        android.view.View.OnClickListener handlersOnSearchCancelClickedAndroidViewViewOnClickListener = null;
        int isPreLollipopViewVISIBLEViewGONE = 0;
        int sessionActiveViewVISIBLEViewGONE = 0;
        int showInviteSuggestViewVISIBLEViewGONE = 0;
        // 0x11 means handlers changed or a full rebind is pending. With null handlers both
        // listeners stay null, and the click listeners of both icons are cleared below.
        if ((dirtyFlags & 0x11L) != 0) {
            // The listener objects are made once and reused; setValue only swaps their target.
            if (handlers != null) {
                // read (handlers::onSearchClicked)
                handlersOnSearchClickedAndroidViewViewOnClickListener = (((mHandlersOnSearchClickedAndroidViewViewOnClickListener == null) ? (mHandlersOnSearchClickedAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mHandlersOnSearchClickedAndroidViewViewOnClickListener).setValue(handlers));
                // read (handlers::onSearchCancelClicked)
                handlersOnSearchCancelClickedAndroidViewViewOnClickListener = (((mHandlersOnSearchCancelClickedAndroidViewViewOnClickListener == null) ? (mHandlersOnSearchCancelClickedAndroidViewViewOnClickListener = new OnClickListenerImpl1()) : mHandlersOnSearchCancelClickedAndroidViewViewOnClickListener).setValue(handlers));
            }
        }
        // Example: setIsPreLollipop(true) sets bit 0x2. 0x2 & 0x12 is nonzero, so the divider
        // becomes VISIBLE, while 0x2 & 0x14 and 0x2 & 0x18 are 0, so the other views keep their
        // state.
        if ((dirtyFlags & 0x12L) != 0) {
            if ((dirtyFlags & 0x12L) != 0) {
                if (isPreLollipop) {
                    dirtyFlags |= 0x40L;
                } else {
                    dirtyFlags |= 0x20L;
                }
            }
            // read isPreLollipop ? VISIBLE : GONE
            isPreLollipopViewVISIBLEViewGONE = ((isPreLollipop) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if ((dirtyFlags & 0x14L) != 0) {
            if ((dirtyFlags & 0x14L) != 0) {
                if (sessionActive) {
                    dirtyFlags |= 0x100L;
                } else {
                    dirtyFlags |= 0x80L;
                }
            }
            // read sessionActive ? VISIBLE : GONE
            sessionActiveViewVISIBLEViewGONE = ((sessionActive) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if ((dirtyFlags & 0x18L) != 0) {
            if ((dirtyFlags & 0x18L) != 0) {
                if (showInviteSuggest) {
                    dirtyFlags |= 0x400L;
                } else {
                    dirtyFlags |= 0x200L;
                }
            }
            // read showInviteSuggest ? VISIBLE : GONE
            showInviteSuggestViewVISIBLEViewGONE = ((showInviteSuggest) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // Each view is written only under its own mask, so a variable that has not changed costs
        // no view call.
        if ((dirtyFlags & 0x11L) != 0) {
            this.cancelIcon.setOnClickListener(handlersOnSearchCancelClickedAndroidViewViewOnClickListener);
            this.searchIcon.setOnClickListener(handlersOnSearchClickedAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0x12L) != 0) {
            this.divider.setVisibility(isPreLollipopViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x18L) != 0) {
            this.inviteSuggest.setVisibility(showInviteSuggestViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x14L) != 0) {
            this.sessionProgress.setVisibility(sessionActiveViewVISIBLEViewGONE);
        }
    }

    @NonNull
    public static ActivityContactListBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityContactListBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<ActivityContactListBinding>inflate(inflater, R.layout.activity_contact_list, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActivityContactListBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityContactListBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflated with no parent, so the root is not attached and gets no layout params from a
        // container.
        return bind(inflater.inflate(R.layout.activity_contact_list, null, false), bindingComponent);
    }

    @NonNull
    public static ActivityContactListBinding bind(@NonNull android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityContactListBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        // Rejects any view that is not the root of this layout. Its tag must be exactly the string
        // that DataBinderMapper.getLayoutId maps to R.layout.activity_contact_list.
        if (!"layout/activity_contact_list_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityContactListBinding(bindingComponent, view);
    }

    /**
     * Forwards a click to onSearchClicked on the held ContactListActivity; returned as null when
     * the target is null.
     */
    public static class OnClickListenerImpl implements android.view.View.OnClickListener {
        private ContactListActivity value;

        public OnClickListenerImpl setValue(ContactListActivity value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(android.view.View arg0) {
            // Calls the activity set by the latest setValue; when that value is null, the binding
            // installs no listener at all.
            this.value.onSearchClicked(arg0);
        }
    }

    /**
     * Forwards a click to onSearchCancelClicked on the held ContactListActivity.
     */
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener {
        private ContactListActivity value;

        public OnClickListenerImpl1 setValue(ContactListActivity value) {
            this.value = value;
            // Returns null for a null target, so the binding then sets no click listener on
            // cancelIcon.
            return value == null ? null : this;
        }

        @Override
        public void onClick(android.view.View arg0) {
            this.value.onSearchCancelClicked(arg0);
        }
    }
}
