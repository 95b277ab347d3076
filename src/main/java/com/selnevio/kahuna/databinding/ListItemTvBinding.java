/*
 * Shows one ConnectableDevice as a two-line list row, with the friendly name in the top TextView
 * and the model name in the detail TextView. A caller creates the binding through inflate or bind,
 * then passes a device with setItem or setVariable. Each set marks a dirty bit and requests a
 * rebind, and executeBindings later reads the device and writes both texts. mDirtyFlags is shared
 * between the setters and executeBindings and is only touched under the object's lock.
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

import com.connectsdk.device.ConnectableDevice;
import com.selnevio.kahuna.R;

public class ListItemTvBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    public final TextView data;
    @NonNull
    public final TextView dataDetail;
    @Nullable
    private ConnectableDevice mItem;
    /**
     * Bit 1 means the item changed and bit 2 means everything must be rebound; executeBindings
     * tests both together with mask 3.
     */
    private long mDirtyFlags;
    @NonNull
    private final LinearLayout mboundView0;

    public ListItemTvBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // invalidateAll overwrites this with 2 at the end of the constructor, so the first pass
        // always fills both texts.
        this.mDirtyFlags = -1;
        // Fills an array of three views: index 0 is the root layout, and 1 and 2 are the two text
        // views. No id map is needed because every view here carries a bound value.
        Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.data = (TextView) bindings[1];
        // Clears the tag that was used to locate this view during mapping.
        this.data.setTag(null);
        this.dataDetail = (TextView) bindings[2];
        this.dataDetail.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Replaces the flags rather than ORing them, since bit 2 already covers the item bit.
            this.mDirtyFlags = 2;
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
        boolean variableSet = true;
        // Only variable id 12 is accepted, and any other id returns false so the caller knows
        // nothing was applied. A value for id 12 that is not a ConnectableDevice throws
        // ClassCastException.
        if (12 == variableId) {
            setItem((ConnectableDevice) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setItem(@Nullable ConnectableDevice Item) {
        // The field is written outside the lock, and only the flag update is synchronized.
        this.mItem = Item;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        // Notifies property listeners first, then schedules a rebind that runs executeBindings.
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Nullable
    public ConnectableDevice getItem() {
        return this.mItem;
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Takes a snapshot of the flags and resets them in one locked step, so a setter that
            // runs during binding sets a fresh bit and gets its own pass.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        String dataDetailJavaLangObjectNull = null;
        String dataJavaLangObjectNull = null;
        ConnectableDevice item = this.mItem;
        // With a null item both strings stay null, so both TextViews are cleared rather than left
        // showing the previous device. Example: setItem(null) gives flags 1, 1 & 3 is nonzero, and
        // setText receives null twice.
        if (!((dirtyFlags & 3) == 0 || item == null)) {
            dataDetailJavaLangObjectNull = item.getModelName();
            dataJavaLangObjectNull = item.getFriendlyName();
        }
        if ((dirtyFlags & 3) != 0) {
            TextViewBindingAdapter.setText(this.data, dataJavaLangObjectNull);
            TextViewBindingAdapter.setText(this.dataDetail, dataDetailJavaLangObjectNull);
        }
    }

    @NonNull
    public static ListItemTvBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ListItemTvBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ListItemTvBinding) DataBindingUtil.inflate(inflater, R.layout.list_item_tv, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ListItemTvBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ListItemTvBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates without a parent, so the root is never attached and no parent layout params are
        // applied.
        return bind(inflater.inflate(R.layout.list_item_tv, null, false), bindingComponent);
    }

    @NonNull
    public static ListItemTvBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ListItemTvBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a root carrying this layout's tag is accepted. Any other view, including one with
        // no tag, throws RuntimeException naming the tag it found.
        if ("layout/list_item_tv_0".equals(view.getTag())) {
            return new ListItemTvBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
