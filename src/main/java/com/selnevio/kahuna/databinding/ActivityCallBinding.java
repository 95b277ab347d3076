/*
 * Binds the call screen's buttons and layouts to three booleans and a CallActivity handler,
 * exposing the video views and dashboard as public fields. Setters set a dirty bit and request a
 * rebind. executeBindings then works out visibility, the TV button's alpha and the click listeners
 * from the bits it took under the lock. One button-visibility group depends on showCallControl,
 * the TV button's visibility on both showCallControl and blockTvButton, and the listeners on
 * handlers. Each of the three small listener classes keeps a reference to the handler and forwards
 * its click to one CallActivity method.
 */
package com.selnevio.kahuna.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.selnevio.kahuna.R;
import com.selnevio.kahuna.call.CallActivity;

public class ActivityCallBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    @NonNull
    public final android.support.design.widget.CoordinatorLayout callControlLayout;
    @NonNull
    private final android.support.design.widget.CoordinatorLayout rootLayout;
    @NonNull
    private final android.support.design.widget.FloatingActionButton endCallButton;
    @NonNull
    private final android.support.design.widget.FloatingActionButton switchCameraButton;
    @NonNull
    public final com.selnevio.kahuna.widget.PercentFrameLayout localVideoLayout;
    @NonNull
    public final org.webrtc.SurfaceViewRenderer localVideoView;
    @NonNull
    public final android.widget.ImageView selnevioLogo;
    @NonNull
    public final android.support.design.widget.FloatingActionButton tvButton;
    @NonNull
    public final com.selnevio.kahuna.widget.PercentFrameLayout remoteVideoLayout;
    @NonNull
    public final org.webrtc.SurfaceViewRenderer remoteVideoView;
    @NonNull
    public final com.selnevio.kahuna.widget.PeerConnectionDashboard dashboard;
    // variables
    @Nullable
    private boolean mIsConnectedTV;
    /**
     * Controls the end-call and switch-camera visibility and the TV button's alpha, and together
     * with mBlockTvButton it decides the TV button's visibility.
     */
    @Nullable
    private boolean mShowCallControl;
    @Nullable
    private boolean mBlockTvButton;
    /**
     * Target of all three click listeners. While it is null, executeBindings installs no
     * listeners.
     */
    @Nullable
    private CallActivity mHandlers;
    // OnClickListeners
    private OnClickListenerImpl mHandlersOnSwitchCameraAndroidViewViewOnClickListener;
    /**
     * Listener objects are created the first time a non-null handler is bound, then reused on
     * later passes with the new handler swapped in.
     */
    private OnClickListenerImpl1 mHandlersOnEndCallClickedAndroidViewViewOnClickListener;
    private OnClickListenerImpl2 mHandlersOnTVButtonClickedAndroidViewViewOnClickListener;
    /**
     * 0x2 means showCallControl changed, 0x4 blockTvButton, 0x8 handlers, and 0x10 means
     * everything must be rebound.
     */
    private long mDirtyFlags = -1;

    static {
        sIncludes = null;
        // Maps seven view ids to slots 4 to 10. Slots 0 to 3 (the root, end-call, TV and
        // switch-camera buttons) have no id entry.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.remote_video_layout, 4);
        sViewsWithIds.put(R.id.remote_video_view, 5);
        sViewsWithIds.put(R.id.local_video_layout, 6);
        sViewsWithIds.put(R.id.local_video_view, 7);
        sViewsWithIds.put(R.id.selnevio_logo, 8);
        sViewsWithIds.put(R.id.call_control_layout, 9);
        sViewsWithIds.put(R.id.dashboard, 10);
    }

    public ActivityCallBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Fills 11 slots. The id-less slots are 0 for the root, 1 for end call, 2 for the TV
        // button and 3 for switch camera.
        final Object[] bindings = mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds);
        this.callControlLayout = (android.support.design.widget.CoordinatorLayout) bindings[9];
        this.dashboard = (com.selnevio.kahuna.widget.PeerConnectionDashboard) bindings[10];
        this.localVideoLayout = (com.selnevio.kahuna.widget.PercentFrameLayout) bindings[6];
        this.localVideoView = (org.webrtc.SurfaceViewRenderer) bindings[7];
        this.rootLayout = (android.support.design.widget.CoordinatorLayout) bindings[0];
        // Only the root and the three bound buttons have their mapping tags cleared. The id-mapped
        // views are just stored.
        this.rootLayout.setTag(null);
        this.endCallButton = (android.support.design.widget.FloatingActionButton) bindings[1];
        this.endCallButton.setTag(null);
        this.switchCameraButton = (android.support.design.widget.FloatingActionButton) bindings[3];
        this.switchCameraButton.setTag(null);
        this.remoteVideoLayout = (com.selnevio.kahuna.widget.PercentFrameLayout) bindings[4];
        this.remoteVideoView = (org.webrtc.SurfaceViewRenderer) bindings[5];
        this.selnevioLogo = (android.widget.ImageView) bindings[8];
        this.tvButton = (android.support.design.widget.FloatingActionButton) bindings[2];
        this.tvButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x10 lies in all three masks 0x12, 0x16 and 0x18, so the next pass recomputes every
            // group.
            mDirtyFlags = 0x10L;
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
        // Unknown ids return false. A wrong value type throws ClassCastException, and a null
        // boolean throws NullPointerException on unboxing.
        if (8 == variableId) {
            setIsConnectedTV((boolean) variable);
        } else if (20 == variableId) {
            setShowCallControl((boolean) variable);
        } else if (2 == variableId) {
            setBlockTvButton((boolean) variable);
        } else if (5 == variableId) {
            setHandlers((CallActivity) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Only stores the value; no dirty bit is set, no rebind is requested, and executeBindings does
     * not read it.
     */
    public void setIsConnectedTV(boolean IsConnectedTV) {
        this.mIsConnectedTV = IsConnectedTV;
    }

    public boolean getIsConnectedTV() {
        return mIsConnectedTV;
    }

    public void setShowCallControl(boolean ShowCallControl) {
        this.mShowCallControl = ShowCallControl;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    public boolean getShowCallControl() {
        return mShowCallControl;
    }

    public void setBlockTvButton(boolean BlockTvButton) {
        this.mBlockTvButton = BlockTvButton;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    public boolean getBlockTvButton() {
        return mBlockTvButton;
    }

    /**
     * Null is accepted; the next pass then sets null listeners on the three buttons.
     */
    public void setHandlers(@Nullable CallActivity Handlers) {
        this.mHandlers = Handlers;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Nullable
    public CallActivity getHandlers() {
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
            // Copies and zeroes the flags in one locked step, so changes made during this pass
            // land in mDirtyFlags for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean showTvButton = false;
        float tvButtonAlpha = 0;
        android.view.View.OnClickListener handlersOnSwitchCameraAndroidViewViewOnClickListener = null;
        int showCallControlEndCallButtonAndroidVisibilitySwitchCameraButtonAndroidVisibilityVISIBLEGONE = 0;
        boolean showCallControl = false;
        android.view.View.OnClickListener handlersOnEndCallClickedAndroidViewViewOnClickListener = null;
        boolean blockTvButton = false;
        boolean notBlockTvButton = false;
        android.view.View.OnClickListener handlersOnTVButtonClickedAndroidViewViewOnClickListener = null;
        CallActivity handlers = mHandlers;
        int showCallControlTvButtonAndroidVisibilityVISIBLEGONE = 0;
        showCallControl = mShowCallControl;
        blockTvButton = mBlockTvButton;
        // 0x16 is 0x2 | 0x4 | 0x10: the TV button's visibility depends on both booleans, so a
        // change to blockTvButton alone still enters here.
        if ((dirtyFlags & 0x16L) != 0) {
            /*
                showCallControl ? VISIBLE : GONE
            */
            if ((dirtyFlags & 0x16L) != 0) {
                if (showCallControl) {
                    // Bit 0x40 in the local copy records that showCallControl is true, and it
                    // gates the later reading of !blockTvButton.
                    dirtyFlags |= 0x40L;
                } else {
                    dirtyFlags |= 0x20L;
                }
            }
            // 0x12 is 0x2 | 0x10, the group driven by showCallControl alone.
            if ((dirtyFlags & 0x12L) != 0) {
                if (showCallControl) {
                    dirtyFlags |= 0x100L | 0x400L;
                } else {
                    dirtyFlags |= 0x80L | 0x200L;
                }
            }
            // The alpha is 1.0f when controls are shown and 0.3f otherwise. The end-call and
            // switch-camera buttons share one VISIBLE or GONE value.
            if ((dirtyFlags & 0x12L) != 0) {
                // read showCallControl ? 1.0f : 0.3f
                tvButtonAlpha = (showCallControl) ? 1.0f : 0.3f;
                // read showCallControl ? VISIBLE : GONE
                showCallControlEndCallButtonAndroidVisibilitySwitchCameraButtonAndroidVisibilityVISIBLEGONE = ((showCallControl) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
        }
        // 0x18 is 0x8 | 0x10. With a null handler the three listener locals stay null.
        if ((dirtyFlags & 0x18L) != 0) {
            if (handlers != null) {
                // read (handlers::onSwitchCamera)
                handlersOnSwitchCameraAndroidViewViewOnClickListener = (((mHandlersOnSwitchCameraAndroidViewViewOnClickListener == null) ? (mHandlersOnSwitchCameraAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mHandlersOnSwitchCameraAndroidViewViewOnClickListener).setValue(handlers));
                // read (handlers::onEndCallClicked)
                handlersOnEndCallClickedAndroidViewViewOnClickListener = (((mHandlersOnEndCallClickedAndroidViewViewOnClickListener == null) ? (mHandlersOnEndCallClickedAndroidViewViewOnClickListener = new OnClickListenerImpl1()) : mHandlersOnEndCallClickedAndroidViewViewOnClickListener).setValue(handlers));
                // read (handlers::onTVButtonClicked)
                handlersOnTVButtonClickedAndroidViewViewOnClickListener = (((mHandlersOnTVButtonClickedAndroidViewViewOnClickListener == null) ? (mHandlersOnTVButtonClickedAndroidViewViewOnClickListener = new OnClickListenerImpl2()) : mHandlersOnTVButtonClickedAndroidViewViewOnClickListener).setValue(handlers));
            }
        }
        // Runs only when showCallControl is true in this pass. Otherwise notBlockTvButton stays
        // false, which matches the false chosen in the next block.
        if ((dirtyFlags & 0x40L) != 0) {
            notBlockTvButton = !blockTvButton;
        }
        // showTvButton is showCallControl && !blockTvButton. For example, (true, false) gives
        // VISIBLE, (true, true) gives GONE, and (false, either) gives GONE.
        if ((dirtyFlags & 0x16L) != 0) {
            // read showCallControl ? !blockTvButton : false
            showTvButton = ((showCallControl) ? (notBlockTvButton) : (false));
            if ((dirtyFlags & 0x16L) != 0) {
                if (showTvButton) {
                    dirtyFlags |= 0x1000L;
                } else {
                    dirtyFlags |= 0x800L;
                }
            }
            // read showTvButton ? VISIBLE : GONE
            showCallControlTvButtonAndroidVisibilityVISIBLEGONE = ((showTvButton) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if ((dirtyFlags & 0x12L) != 0) {
            this.endCallButton.setVisibility(showCallControlEndCallButtonAndroidVisibilitySwitchCameraButtonAndroidVisibilityVISIBLEGONE);
            this.switchCameraButton.setVisibility(showCallControlEndCallButtonAndroidVisibilitySwitchCameraButtonAndroidVisibilityVISIBLEGONE);
            // View.setAlpha exists only from API level 11, so older builds skip the alpha.
            if (getBuildSdkInt() >= 11) {
                tvButton.setAlpha(tvButtonAlpha);
            }
        }
        // Passing null removes any earlier listener, so clearing the handler also turns off the
        // clicks.
        if ((dirtyFlags & 0x18L) != 0) {
            this.endCallButton.setOnClickListener(handlersOnEndCallClickedAndroidViewViewOnClickListener);
            this.switchCameraButton.setOnClickListener(handlersOnSwitchCameraAndroidViewViewOnClickListener);
            tvButton.setOnClickListener(handlersOnTVButtonClickedAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0x16L) != 0) {
            this.tvButton.setVisibility(showCallControlTvButtonAndroidVisibilityVISIBLEGONE);
        }
    }

    @NonNull
    public static ActivityCallBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityCallBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // Inflates under the given parent through DataBindingUtil and attaches only if
        // attachToRoot is true.
        return android.databinding.DataBindingUtil.<ActivityCallBinding>inflate(inflater, R.layout.activity_call, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActivityCallBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityCallBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent, then bind checks the root tag.
        return bind(inflater.inflate(R.layout.activity_call, null, false), bindingComponent);
    }

    @NonNull
    public static ActivityCallBinding bind(@NonNull android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityCallBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent bindingComponent) {
        // Any view without this exact root tag throws a RuntimeException that shows the tag it
        // found.
        if (!"layout/activity_call_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityCallBinding(bindingComponent, view);
    }

    /**
     * Forwards a click to the handler's onSwitchCamera.
     */
    public static class OnClickListenerImpl implements android.view.View.OnClickListener {
        private CallActivity value;

        /**
         * Returns this for a non-null handler, or null so that a null handler leads to no
         * listener.
         */
        public OnClickListenerImpl setValue(CallActivity value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(android.view.View arg0) {
            // Dereferences the stored handler, so a click after setValue(null) on this object
            // would throw NullPointerException.
            this.value.onSwitchCamera(arg0);
        }
    }

    /**
     * Forwards a click to the handler's onEndCallClicked. setValue follows the same null rule as
     * the switch-camera listener.
     */
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener {
        private CallActivity value;

        public OnClickListenerImpl1 setValue(CallActivity value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(android.view.View arg0) {
            this.value.onEndCallClicked(arg0);
        }
    }

    /**
     * Forwards a click to the handler's onTVButtonClicked, passing along the clicked view.
     */
    public static class OnClickListenerImpl2 implements android.view.View.OnClickListener {
        private CallActivity value;

        public OnClickListenerImpl2 setValue(CallActivity value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(android.view.View arg0) {
            this.value.onTVButtonClicked(arg0);
        }
    }
}
