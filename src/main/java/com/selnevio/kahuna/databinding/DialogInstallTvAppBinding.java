/*
 * Binds the install-TV-app dialog: a root LinearLayout, a divider, a title and a message text. Two
 * boolean variables feed it, and each setter marks its own bit and requests a rebind.
 * executeBindings copies and clears the bits under the lock, then updates only the views whose
 * inputs changed. Divider visibility and message text are computed first and applied afterwards,
 * each under its own mask, and both masks include the full-invalidation bit.
 */
package com.selnevio.kahuna.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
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
 * Binds dialog_install_tv_app: isPreLollipop shows the divider, launched switches the message from
 * the install question to the store-opened note. Dirty bits: 1 = isPreLollipop, 2 = launched,
 * 4 = full invalidation.
 */
public class DialogInstallTvAppBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Only the title is found by id, in slot 3. Slots 0 to 2 are the root, divider and message,
     * whose tags the constructor clears.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.install_dialog_title, 3);
    }

    @NonNull
    public final TextView installDialogTitle;

    @NonNull
    public final TextView installMessage;

    @NonNull
    private final LinearLayout rootLayout;

    @NonNull
    private final View divider;

    private boolean mIsPreLollipop;

    private boolean mLaunched;

    /**
     * All bits are set at first; the constructor's invalidateAll replaces them with 4, which falls
     * in both masks.
     */
    private long mDirtyFlags = -1L;


    public DialogInstallTvAppBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {

        super(bindingComponent, root, 0);

        // Four slots. A view of another type makes its cast below throw ClassCastException.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);

        this.installDialogTitle = (TextView) bindings[3];

        this.installMessage = (TextView) bindings[2];
        // The tags on the message, root and divider are cleared after mapBindings has matched
        // them.
        this.installMessage.setTag(null);

        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);

        this.divider = (View) bindings[1];
        this.divider.setTag(null);

        setRootTag(root);

        invalidateAll();

    }


    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, dropping pending bits 1 and 2. Since 4 lies in both masks,
            // the next pass still updates both views.
            mDirtyFlags = 4L;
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
        boolean variableSet = true;
        // Ids 9 and 13 are isPreLollipop and launched. A null value throws NullPointerException on
        // unboxing, a non-Boolean throws ClassCastException, and any other id returns false.
        if (9 == variableId) {
            setIsPreLollipop((Boolean) variable);
        } else if (13 == variableId) {
            setLaunched((Boolean) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }


    public void setIsPreLollipop(boolean isPreLollipop) {
        this.mIsPreLollipop = isPreLollipop;
        synchronized (this) {
            // Bit 1 lies only in the 0x5 mask, so this change alone updates the divider and not
            // the message.
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }


    public boolean getIsPreLollipop() {
        return mIsPreLollipop;
    }


    public void setLaunched(boolean launched) {
        this.mLaunched = launched;
        synchronized (this) {
            // Bit 2 lies only in the 0x6 mask, so this change alone updates the message and not
            // the divider.
            mDirtyFlags |= 2L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }


    public boolean getLaunched() {
        return mLaunched;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


    @Override
    protected void executeBindings() {

        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Copy-and-clear under the lock, so a setter running during the pass marks fresh bits
            // and causes another pass.
            mDirtyFlags = 0;
        }

        int dividerVisibility = 0;
        boolean isPreLollipop = false;
        String installMessageText = null;
        boolean launched = false;

        isPreLollipop = mIsPreLollipop;
        launched = mLaunched;

        // 0x5 covers bit 1 (isPreLollipop) and bit 4 (full). Example: flags 1 give 1 & 5 = 1, so
        // the divider becomes VISIBLE when isPreLollipop is true and GONE otherwise.
        if ((dirtyFlags & 0x5L) != 0) {

            if ((dirtyFlags & 0x5L) != 0) {
                if(isPreLollipop) {
                    dirtyFlags |= 0x20L;
                } else {
                    dirtyFlags |= 0x10L;
                }
            }

            dividerVisibility = isPreLollipop ? View.VISIBLE : View.GONE;
        }

        // 0x6 covers bit 2 (launched) and bit 4 (full). Example: after setLaunched(true) alone the
        // flags are 2; 2 & 5 = 0 skips the divider, and 2 & 6 = 2 picks the store-opened string.
        if ((dirtyFlags & 0x6L) != 0) {

            if ((dirtyFlags & 0x6L) != 0) {
                if(launched) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }

            // read launched ? @string/install_app_store_opened : @string/install_tv_app_text
            installMessageText = launched
                    ? installMessage.getResources().getString(R.string.install_app_store_opened)
                    : installMessage.getResources().getString(R.string.install_tv_app_text);
        }

        // Views are written only after both values are computed, using the same masks. So
        // installMessageText is still null only when its setText is skipped.
        if ((dirtyFlags & 0x5L) != 0) {

            this.divider.setVisibility(dividerVisibility);
        }

        if ((dirtyFlags & 0x6L) != 0) {

            // The string was looked up through the message view's own resources, so it follows
            // that view's context.
            TextViewBindingAdapter.setText(this.installMessage, installMessageText);
        }

    }

    @NonNull
    public static DialogInstallTvAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogInstallTvAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (DialogInstallTvAppBinding) DataBindingUtil.inflate(inflater, R.layout.dialog_install_tv_app, root,
                attachToRoot, bindingComponent);
    }

    @NonNull
    public static DialogInstallTvAppBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogInstallTvAppBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and no attachment, then bind checks the root tag.
        return bind(inflater.inflate(R.layout.dialog_install_tv_app, null, false), bindingComponent);
    }

    @NonNull
    public static DialogInstallTvAppBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogInstallTvAppBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A root lacking this exact layout tag throws, quoting the tag it had.
        if (!"layout/dialog_install_tv_app_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogInstallTvAppBinding(bindingComponent, view);
    }

}
