/*
 * Holds direct references to the views of an incoming-call screen: the contact avatar and name, a
 * button row, and accept and decline controls with their targets and arrows. No data is bound, so
 * the binding only locates the views once and callers use the public fields instead of searching
 * by id. Creating it through inflate or bind checks the root's layout tag, maps eleven views by id
 * plus the root, and runs a single rebind that only clears the dirty flags.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevio.kahuna.R;

public class ViewIncomingCallBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout acceptButtonLayout;
    @NonNull
    public final ImageView acceptIcon;
    @NonNull
    public final ImageView acceptIconTarget;
    @NonNull
    public final FrameLayout buttonRow;
    @NonNull
    public final TextView callingContact;
    @NonNull
    public final ImageView contactAvatar;
    @NonNull
    public final LinearLayout declineButtonLayout;
    @NonNull
    public final ImageView declineIcon;
    @NonNull
    public final ImageView declineIconTarget;
    @NonNull
    public final ImageView greenArrow;
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    public final ImageView redArrow;

    static {
        sViewsWithIds.put(R.id.contact_avatar, 1);
        sViewsWithIds.put(R.id.calling_contact, 2);
        sViewsWithIds.put(R.id.button_row, 3);
        sViewsWithIds.put(R.id.accept_button_layout, 4);
        sViewsWithIds.put(R.id.green_arrow, 5);
        sViewsWithIds.put(R.id.accept_icon_target, 6);
        sViewsWithIds.put(R.id.accept_icon, 7);
        sViewsWithIds.put(R.id.decline_button_layout, 8);
        sViewsWithIds.put(R.id.decline_icon_target, 9);
        sViewsWithIds.put(R.id.red_arrow, 10);
        sViewsWithIds.put(R.id.decline_icon, 11);
    }

    public ViewIncomingCallBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1;
        // Twelve slots: the root plus the eleven ids registered in sViewsWithIds. Views found by
        // id keep their own tags, and only the root's tag is cleared.
        Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
        this.acceptButtonLayout = (LinearLayout) bindings[4];
        this.acceptIcon = (ImageView) bindings[7];
        this.acceptIconTarget = (ImageView) bindings[6];
        this.buttonRow = (FrameLayout) bindings[3];
        this.callingContact = (TextView) bindings[2];
        this.contactAvatar = (ImageView) bindings[1];
        this.declineButtonLayout = (LinearLayout) bindings[8];
        this.declineIcon = (ImageView) bindings[11];
        this.declineIconTarget = (ImageView) bindings[9];
        this.greenArrow = (ImageView) bindings[5];
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.redArrow = (ImageView) bindings[10];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Bit 1 is the only flag; with no variable to mark, it just makes the first pass run.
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

    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Reports every variable id as accepted although nothing is stored, so setting any
        // variable leaves the views unchanged.
        return true;
    }

    /**
     * No observable fields are watched, so a field change never triggers a rebind.
     */
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    protected void executeBindings() {
        // Resetting the flags makes hasPendingBindings return false; there are no expressions to
        // apply.
        synchronized (this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ViewIncomingCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component when the caller gives none.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewIncomingCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ViewIncomingCallBinding) DataBindingUtil.inflate(inflater, R.layout.view_incoming_call, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ViewIncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewIncomingCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and no attachment, then goes through bind so the tag check still
        // applies.
        return bind(inflater.inflate(R.layout.view_incoming_call, null, false), bindingComponent);
    }

    @NonNull
    public static ViewIncomingCallBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ViewIncomingCallBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A view whose tag differs from this layout's marker is rejected with RuntimeException, so
        // a root from another layout cannot be wrapped by mistake.
        if ("layout/view_incoming_call_0".equals(view.getTag())) {
            return new ViewIncomingCallBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
