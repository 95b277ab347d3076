/*
 * Binds the disconnect-TV dialog: a root LinearLayout, a divider, a title, and an included list
 * item binding for the connected TV. The constructor resolves four slots, adopts the included
 * binding as a child and schedules a full pass. setIsPreLollipop and changes reported by the child
 * set dirty bits. executeBindings copies and clears the bits under the lock and sets the divider's
 * visibility when the flag or a full invalidation is pending. It always runs the child's pending
 * bindings afterwards, and invalidateAll and hasPendingBindings pass through to the child too.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevio.kahuna.R;

/**
 * Binds dialog_disconnect_tv: the connected TV is shown by the included list_item_tv binding, and
 * isPreLollipop shows the divider. Dirty bits: 1 = included binding changed, 2 = isPreLollipop,
 * 4 = full invalidation.
 */
public class DialogDisconnectTvBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;

    /**
     * Only the title is found by id, in slot 3. Slots 0 and 1 come from tags and slot 2 from the
     * include.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot 2 is the included list_item_tv layout, a direct child of the root.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(0,
            new String[] {"list_item_tv"},
            new int[] {2},
            new int[] {R.layout.list_item_tv});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.disconnect_title, 3);
    }

    @Nullable
    public final ListItemTvBinding connected;

    @NonNull
    public final TextView disconnectTitle;

    @NonNull
    private final LinearLayout rootLayout;

    @NonNull
    private final View divider;

    private boolean mIsPreLollipop;

    /**
     * All bits are set at first; the constructor's invalidateAll replaces them with 4.
     */
    private long mDirtyFlags = -1L;


    public DialogDisconnectTvBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {

        // The 1 is the number of local fields this binding tracks. onFieldChange handles that
        // field as id 0, the included binding.
        super(bindingComponent, root, 1);

        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);

        this.connected = (ListItemTvBinding) bindings[2];
        // Makes this binding the child's container, so rebind requests from the child are passed
        // up to this binding.
        setContainedBinding(this.connected);

        this.disconnectTitle = (TextView) bindings[3];

        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);

        this.divider = (View) bindings[1];
        // The divider and root tags are cleared once mapBindings has used them.
        this.divider.setTag(null);

        setRootTag(root);

        invalidateAll();

    }


    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 4L;
        }
        // The child is invalidated as well, so a full pass also refreshes the TV item.
        connected.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the child also counts, even when this binding's own flags are zero.
        if (connected.hasPendingBindings()) {
            return true;
        }
        return false;
    }


    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 9 is isPreLollipop. The value is unboxed, so null throws NullPointerException and a
        // non-Boolean throws ClassCastException.
        if (9 == variableId) {
            setIsPreLollipop((Boolean) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }


    public void setIsPreLollipop(boolean isPreLollipop) {
        this.mIsPreLollipop = isPreLollipop;
        synchronized (this) {
            // Bit 2 lies inside the 0x6 mask, so the next pass sets the divider's visibility.
            mDirtyFlags |= 2L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }


    public boolean getIsPreLollipop() {
        return mIsPreLollipop;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the included connected binding; other ids report no change.
                return onChangeConnected((ListItemTvBinding) object, fieldId);
        }
        return false;
    }

    private boolean onChangeConnected(ListItemTvBinding connected, int fieldId) {
        // Only field id 0 marks bit 1 and returns true. Any other field id from the child is
        // ignored and returns false.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 1L;
            }
            return true;
        }
        return false;
    }


    @Override
    protected void executeBindings() {

        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Copy-and-clear under the lock, so a change made during the pass sets fresh bits and
            // triggers another pass.
            mDirtyFlags = 0;
        }

        int dividerVisibility = 0;
        boolean isPreLollipop = false;

        isPreLollipop = mIsPreLollipop;

        // 0x6 covers bit 2 (isPreLollipop set) and bit 4 (full invalidation); bit 1 from the child
        // alone leaves the divider untouched. Example: after setIsPreLollipop(true) the flags are
        // 2, and 2 & 6 is 2, so dividerVisibility becomes VISIBLE; with false it becomes GONE.
        if ((dirtyFlags & 0x6L) != 0) {

            if ((dirtyFlags & 0x6L) != 0) {
                if(isPreLollipop) {
                    dirtyFlags |= 0x10L;
                } else {
                    dirtyFlags |= 0x8L;
                }
            }

            dividerVisibility = isPreLollipop ? View.VISIBLE : View.GONE;
        }

        if ((dirtyFlags & 0x6L) != 0) {

            this.divider.setVisibility(dividerVisibility);
        }
        // Runs on every pass whatever the bits, so the child binds its own pending changes here.
        executeBindingsOn(connected);

    }

    @NonNull
    public static DialogDisconnectTvBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogDisconnectTvBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout, may attach it to the parent, and returns this
        // binding for it.
        return (DialogDisconnectTvBinding) DataBindingUtil.inflate(inflater, R.layout.dialog_disconnect_tv, root,
                attachToRoot, bindingComponent);
    }

    @NonNull
    public static DialogDisconnectTvBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogDisconnectTvBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.dialog_disconnect_tv, null, false), bindingComponent);
    }

    @NonNull
    public static DialogDisconnectTvBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogDisconnectTvBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A root without this exact tag throws, naming the tag it had.
        if (!"layout/dialog_disconnect_tv_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogDisconnectTvBinding(bindingComponent, view);
    }

}
