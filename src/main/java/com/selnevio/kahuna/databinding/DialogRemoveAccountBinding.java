/*
 * Binds a dialog layout whose divider is shown only when the pre-Lollipop flag is true. The title,
 * message and phone number views are exposed as fields for the caller to fill. setIsPreLollipop
 * and invalidateAll set bits in mDirtyFlags and request a rebind. executeBindings then takes and
 * clears those bits and updates the divider when either bit is set. No observable fields are
 * watched, so only the setter or a full invalidation can cause an update.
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

public class DialogRemoveAccountBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * These three views are found by resource id into slots 2 to 4; slots 0 and 1 are the root and
     * the divider.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.dialog_title, 2);
        sViewsWithIds.put(R.id.dialog_message, 3);
        sViewsWithIds.put(R.id.phone_number, 4);
    }

    @NonNull
    public final TextView dialogMessage;

    @NonNull
    public final TextView dialogTitle;

    @NonNull
    private final LinearLayout rootLayout;

    @NonNull
    private final View divider;

    @NonNull
    public final TextView phoneNumber;

    private boolean mIsPreLollipop;

    /**
     * Bit 1 is the pre-Lollipop flag and bit 2 a full refresh; the constructor's invalidateAll
     * replaces this all-ones start value with 2.
     */
    private long mDirtyFlags = -1L;


    public DialogRemoveAccountBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {

        // Zero observed fields, which is why onFieldChange always returns false.
        super(bindingComponent, root, 0);

        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);

        this.dialogMessage = (TextView) bindings[3];

        this.dialogTitle = (TextView) bindings[2];

        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);

        this.divider = (View) bindings[1];
        this.divider.setTag(null);

        this.phoneNumber = (TextView) bindings[4];

        // Attaches this binding to the root view so it can be looked up from that view later.
        setRootTag(root);

        // Flag 2 falls inside mask 0x3, so the first pass sets the divider's visibility.
        invalidateAll();

    }


    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }


    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Only one variable id is accepted; for any other id this returns false and changes
        // nothing.
        boolean variableSet = true;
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
            // Bit 1 alone is enough to make the next pass recompute the divider.
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }


    public boolean getIsPreLollipop() {
        return mIsPreLollipop;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


    @Override
    protected void executeBindings() {

        long dirtyFlags;
        // The bits are copied and cleared under the lock, so a setter that runs during this pass
        // sets bits for the next pass instead of losing them.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        int dividerVisibility = 0;
        boolean isPreLollipop = false;

        isPreLollipop = mIsPreLollipop;

        // Mask 0x3 covers the flag bit and the refresh bit; with the flag false the divider
        // becomes GONE, and with it true it becomes VISIBLE.
        if ((dirtyFlags & 0x3L) != 0) {

            if ((dirtyFlags & 0x3L) != 0) {
                if(isPreLollipop) {
                    dirtyFlags |= 0x8L;
                } else {
                    dirtyFlags |= 0x4L;
                }
            }

            dividerVisibility = isPreLollipop ? View.VISIBLE : View.GONE;
        }

        if ((dirtyFlags & 0x3L) != 0) {

            this.divider.setVisibility(dividerVisibility);
        }

    }

    @NonNull
    public static DialogRemoveAccountBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogRemoveAccountBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (DialogRemoveAccountBinding) DataBindingUtil.inflate(inflater, R.layout.dialog_remove_account, root,
                attachToRoot, bindingComponent);
    }

    @NonNull
    public static DialogRemoveAccountBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogRemoveAccountBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable DataBindingComponent bindingComponent) {
        // Inflates without a parent, then goes through bind, which checks the root tag.
        return bind(inflater.inflate(R.layout.dialog_remove_account, null, false), bindingComponent);
    }

    @NonNull
    public static DialogRemoveAccountBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogRemoveAccountBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The root's tag must name this layout; a view from any other layout fails here, and its
        // tag is shown in the message.
        if (!"layout/dialog_remove_account_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogRemoveAccountBinding(bindingComponent, view);
    }

}
