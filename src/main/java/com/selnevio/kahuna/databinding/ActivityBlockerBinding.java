/*
 * Binds three boolean variables to the blocker layout and shows or hides its two permission views.
 * Each setter stores its value, sets a bit in mDirtyFlags and requests a rebind. executeBindings
 * later takes those bits and clears them under the lock, then sets VISIBLE or GONE only on the
 * views whose inputs changed. The static inflate and bind methods build an instance from the
 * activity_blocker layout. The constructor ends with invalidateAll, so the first pass sets both
 * views.
 */
package com.selnevio.kahuna.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.selnevio.kahuna.R;

public class ActivityBlockerBinding extends ViewDataBinding {

    /**
     * Both tables are null, so mapBindings has no included layouts and no id table, and it finds
     * the three views only by their slot indexes 0 to 2.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    @NonNull
    private final android.widget.FrameLayout rootLayout;
    @NonNull
    private final com.selnevio.kahuna.widget.PermissionsRequiredView permissionsRequiredView;
    @NonNull
    private final com.selnevio.kahuna.widget.PermissionsDeniedView permissionsDeniedView;
    /**
     * Stored and read back through its getter only; executeBindings never reads it.
     */
    @Nullable
    private boolean mHasNetwork;
    @Nullable
    private boolean mNeedsPermissions;
    @Nullable
    private boolean mHasPermanentlyDenied;
    /**
     * Pending-change bits: 0x2 means needsPermissions changed, 0x4 means hasPermanentlyDenied
     * changed, and 0x8 means everything must be rebound. The initial -1 is replaced by 0x8 in the
     * constructor through invalidateAll.
     */
    private long mDirtyFlags = -1;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public ActivityBlockerBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Fills an array of 3 slots: slot 0 is the root frame, slot 1 the required-permissions
        // view and slot 2 the denied view.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        // Clears the tag that marked the view for mapping, once the view has been taken out of the
        // array.
        this.rootLayout.setTag(null);
        this.permissionsRequiredView = (com.selnevio.kahuna.widget.PermissionsRequiredView) bindings[1];
        this.permissionsRequiredView.setTag(null);
        this.permissionsDeniedView = (com.selnevio.kahuna.widget.PermissionsDeniedView) bindings[2];
        this.permissionsDeniedView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns the flags rather than ORing them. 0x8 lies in both masks 0xa and 0xc, so the
            // next executeBindings recomputes both views.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit means a change not yet applied to the views.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // The ids are fixed ints matched against the caller's id, and an unknown id returns false.
        // A non-Boolean value fails the cast with ClassCastException, and null fails unboxing with
        // NullPointerException.
        if (6 == variableId) {
            setHasNetwork((boolean) variable);
        } else if (15 == variableId) {
            setNeedsPermissions((boolean) variable);
        } else if (7 == variableId) {
            setHasPermanentlyDenied((boolean) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Only assigns the field. Unlike the other two setters it sets no dirty bit and requests no
     * rebind.
     */
    public void setHasNetwork(boolean HasNetwork) {
        this.mHasNetwork = HasNetwork;
    }

    public boolean getHasNetwork() {
        return mHasNetwork;
    }

    public void setNeedsPermissions(boolean NeedsPermissions) {
        this.mNeedsPermissions = NeedsPermissions;
        synchronized (this) {
            // Bit 0x2 routes the next pass into the needsPermissions branch only.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(15);
        super.requestRebind();
    }

    public boolean getNeedsPermissions() {
        return mNeedsPermissions;
    }

    public void setHasPermanentlyDenied(boolean HasPermanentlyDenied) {
        this.mHasPermanentlyDenied = HasPermanentlyDenied;
        synchronized (this) {
            // Bit 0x4 routes the next pass into the hasPermanentlyDenied branch only.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    public boolean getHasPermanentlyDenied() {
        return mHasPermanentlyDenied;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so field-change callbacks never mark this binding
        // dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copies the flags and zeroes them in one locked step. A setter called during the
            // binding pass then sets fresh bits for the following pass, and none are lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean needsPermissions = false;
        int permissionsRequiredViewVISIBLEGONE = 0;
        boolean hasPermanentlyDenied = false;
        int permissionsDeniedViewVISIBLEGONE = 0;
        needsPermissions = mNeedsPermissions;
        hasPermanentlyDenied = mHasPermanentlyDenied;
        // 0xa is 0x2 | 0x8. For example, setNeedsPermissions(true) leaves 0x2, so this branch
        // yields VISIBLE, while a change of hasPermanentlyDenied alone (0x4) skips it.
        if ((dirtyFlags & 0xaL) != 0) {
            /*
                needsPermissions ? VISIBLE : GONE
            */
            if ((dirtyFlags & 0xaL) != 0) {
                if (needsPermissions) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }
            permissionsRequiredViewVISIBLEGONE = ((needsPermissions) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // 0xc is 0x4 | 0x8. With hasPermanentlyDenied false this yields GONE.
        if ((dirtyFlags & 0xcL) != 0) {
            /*
                hasPermanentlyDenied ? VISIBLE : GONE
            */
            if ((dirtyFlags & 0xcL) != 0) {
                if (hasPermanentlyDenied) {
                    dirtyFlags |= 0x20L;
                } else {
                    dirtyFlags |= 0x10L;
                }
            }
            permissionsDeniedViewVISIBLEGONE = ((hasPermanentlyDenied) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // Calls setVisibility only on views whose bits are set, so a view whose input did not
        // change keeps its current visibility.
        if ((dirtyFlags & 0xaL) != 0) {
            this.permissionsRequiredView.setVisibility(permissionsRequiredViewVISIBLEGONE);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            this.permissionsDeniedView.setVisibility(permissionsDeniedViewVISIBLEGONE);
        }
    }

    @NonNull
    public static ActivityBlockerBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityBlockerBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout under the given parent and attaches it only if
        // attachToRoot is true.
        return android.databinding.DataBindingUtil.<ActivityBlockerBinding>inflate(inflater, R.layout.activity_blocker, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActivityBlockerBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityBlockerBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and without attaching, then goes through bind, which checks the
        // tag.
        return bind(inflater.inflate(R.layout.activity_blocker, null, false), bindingComponent);
    }

    @NonNull
    public static ActivityBlockerBinding bind(@NonNull android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityBlockerBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        // The layout's root view carries this tag. Any other view, or a null tag, throws, and the
        // message includes the tag that was found.
        if (!"layout/activity_blocker_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityBlockerBinding(bindingComponent, view);
    }
}
