/*
 * Keeps the launch-TV dialog's views in step with a TvViewModel and a pre-Lollipop flag. Setters
 * and list-change callbacks only set dirty bits and request a rebind. executeBindings later reads
 * and clears those bits under the object's lock, then updates just the views each bit covers. The
 * view model's device list is observed under local field id 0, so its changes come back through
 * onFieldChange. Instances come from the static inflate and bind methods, which check the root's
 * layout tag before constructing.
 */
package com.selnevio.kahuna.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.tvConnect.TvViewModel;

import me.tatarka.bindingcollectionadapter2.BindingRecyclerViewAdapter;
import me.tatarka.bindingcollectionadapter2.BindingRecyclerViewAdapters;
import me.tatarka.bindingcollectionadapter2.ItemBinding;
import me.tatarka.bindingcollectionadapter2.LayoutManagers;
import me.tatarka.bindingcollectionadapter2.collections.DiffObservableList;

/**
 * Binds dialog_launch_tv to a TvViewModel and a pre-Lollipop flag. Dirty bits: 1 = items list
 * changed, 2 = isPreLollipop set, 4 = view model set, 8 = full invalidation.
 */
public class DialogLaunchTvBinding extends ViewDataBinding {

    /**
     * No included layouts, so mapBindings has none to resolve.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // The title has no binding expression, so it gets its slot in the bindings array, index 5,
        // by its id rather than by a binding tag.
        sViewsWithIds.put(R.id.list_dialog_title, 5);
    }

    @NonNull
    public final RecyclerView list;

    @NonNull
    public final TextView listDialogTitle;

    @NonNull
    private final LinearLayout rootLayout;

    @NonNull
    private final TextView itemsHeader;

    @NonNull
    private final TextView emptyMessage;

    @NonNull
    private final View divider;

    private boolean mIsPreLollipop;

    private TvViewModel mViewModel;
    /**
     * Starts with every bit set, so hasPendingBindings is true from construction; the constructor
     * then narrows it to the full-invalidation bit.
     */
    private long mDirtyFlags = -1L;

    public DialogLaunchTvBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {

        // The 1 is the count of observed local fields: only the view model's items list,
        // registered as field 0.
        super(bindingComponent, root, 1);

        // Fills six slots: indexes 0 to 4 come from the layout's binding tags and 5 from
        // sViewsWithIds; each tagged view then has its tag cleared below.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);

        this.list = (RecyclerView) bindings[3];
        this.list.setTag(null);

        this.listDialogTitle = (TextView) bindings[5];

        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);

        this.divider = (View) bindings[1];
        this.divider.setTag(null);

        this.itemsHeader = (TextView) bindings[2];
        this.itemsHeader.setTag(null);

        this.emptyMessage = (TextView) bindings[4];
        this.emptyMessage.setTag(null);

        setRootTag(root);

        // Schedules the first pass with the full-invalidation bit, which is also the only bit that
        // sets the list's layout manager.
        invalidateAll();

    }

    @Override
    public void invalidateAll() {
        // The lock guards mDirtyFlags, which setters may change from any thread while
        // executeBindings drains it.
        synchronized (this) {
            mDirtyFlags = 8L;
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
        // The ids match those the setters pass to notifyPropertyChanged; any other id returns
        // false so the caller knows this layout lacks that variable. A null for id 9 throws when
        // it is unboxed.
        if (9 == variableId) {
            setIsPreLollipop((Boolean) variable);
        } else if (23 == variableId) {
            setViewModel((TvViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setIsPreLollipop(boolean isPreLollipop) {
        this.mIsPreLollipop = isPreLollipop;
        synchronized (this) {
            mDirtyFlags |= 2L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    public boolean getIsPreLollipop() {
        return mIsPreLollipop;
    }

    public void setViewModel(@Nullable TvViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 4L;
        }
        notifyPropertyChanged(23);
        super.requestRebind();
    }

    @Nullable
    public TvViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelItems((DiffObservableList<ConnectableDevice>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeViewModelItems(DiffObservableList<ConnectableDevice> viewModelItems, int fieldId) {
        // Only field id 0 marks the items dirty; any other id returns false and causes no rebind.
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
        // Reading and zeroing in one locked step means a change that arrives during this pass sets
        // fresh bits and triggers another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        int itemsHeaderVisibility = 0;
        ItemBinding<ConnectableDevice> viewModelItemBinding = null;
        TvViewModel viewModel = null;
        int emptyMessageVisibility = 0;
        int viewModelItemsSize = 0;
        DiffObservableList<ConnectableDevice> viewModelItems = null;
        int dividerVisibility = 0;
        boolean isPreLollipop = false;

        isPreLollipop = mIsPreLollipop;
        viewModel = mViewModel;

        // Mask 0xa is bits 2 and 8, so the divider is recomputed when the flag changes or on full
        // invalidation. Example: isPreLollipop true gives VISIBLE, false gives GONE.
        if ((dirtyFlags & 0xaL) != 0) {

            if ((dirtyFlags & 0xaL) != 0) {
                if(isPreLollipop) {
                    dirtyFlags |= 0x200L;
                } else {
                    dirtyFlags |= 0x100L;
                }
            }

            dividerVisibility = isPreLollipop ? View.VISIBLE : View.GONE;
        }

        // Mask 0xd is bits 1, 4 and 8: the items state is recomputed when the list changes, when
        // the view model is replaced, or on full invalidation.
        if ((dirtyFlags & 0xdL) != 0) {

            if (viewModel != null) {
                viewModelItemBinding = viewModel.itemBinding;
                viewModelItems = viewModel.items;
            }
            // Called even when the list is null, so a replaced or cleared view model stops being
            // observed through its old list; field 0 here is what onFieldChange dispatches on.
            updateRegistration(0, viewModelItems);

            if (viewModelItems != null) {
                viewModelItemsSize = viewModelItems.size();
            }

            // A null view model or a null list counts as empty. Example: three devices give header
            // and list VISIBLE and the empty message GONE; zero devices give the reverse.
            boolean hasViewModelItems = (viewModelItemsSize > 0);

            if ((dirtyFlags & 0xdL) != 0) {
                if(hasViewModelItems) {
                    dirtyFlags |= 0x20L | 0x80L;
                } else {
                    dirtyFlags |= 0x10L | 0x40L;
                }
            }

            itemsHeaderVisibility = hasViewModelItems ? View.VISIBLE : View.GONE;
            emptyMessageVisibility = hasViewModelItems ? View.GONE : View.VISIBLE;
        }

        if ((dirtyFlags & 0xdL) != 0) {

            // The list shares the header's visibility, so it is hidden whenever there are no
            // items.
            this.list.setVisibility(itemsHeaderVisibility);

            // With no view model, a null item binding and a null list are passed through; no
            // custom adapter, item ids or view holder factory are given.
            BindingRecyclerViewAdapters.setAdapter(this.list, viewModelItemBinding, viewModelItems,
                        (BindingRecyclerViewAdapter) null,
                        (BindingRecyclerViewAdapter.ItemIds) null,
                        (BindingRecyclerViewAdapter.ViewHolderFactory) null);

            this.itemsHeader.setVisibility(itemsHeaderVisibility);

            this.emptyMessage.setVisibility(emptyMessageVisibility);
        }

        if ((dirtyFlags & 0x8L) != 0) {

            // Only bit 8 reaches this step, so the layout manager is applied once per full
            // invalidation, not on each list change.
            BindingRecyclerViewAdapters.setLayoutManager(this.list, LayoutManagers.linear());
        }

        if ((dirtyFlags & 0xaL) != 0) {

            this.divider.setVisibility(dividerVisibility);
        }

    }

    @NonNull
    public static DialogLaunchTvBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogLaunchTvBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (DialogLaunchTvBinding) DataBindingUtil.inflate(inflater, R.layout.dialog_launch_tv, root, attachToRoot,
                bindingComponent);
    }

    @NonNull
    public static DialogLaunchTvBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogLaunchTvBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable DataBindingComponent bindingComponent) {
        // Inflates without a parent and unattached, then relies on bind to check the root tag.
        return bind(inflater.inflate(R.layout.dialog_launch_tv, null, false), bindingComponent);
    }

    @NonNull
    public static DialogLaunchTvBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static DialogLaunchTvBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The root tag is set by the data-binding layout processing; a view inflated from any
        // other layout fails here instead of being wrongly cast.
        if (!"layout/dialog_launch_tv_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogLaunchTvBinding(bindingComponent, view);
    }

}
