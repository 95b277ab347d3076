/*
 * Drives a dashboard panel where two TextViews show a client id and a session id through string
 * templates, and a show flag switches the whole containing frame between visible and invisible.
 * Three setters, or setVariable with ids 18, 19 and 3, each store a value, set one dirty bit and
 * request a rebind. executeBindings then recomputes only the outputs whose bits are set. The
 * chronometer, spinners, launch-params button and info layout are located by id and exposed for
 * callers to wire up, and no value is bound to them. mDirtyFlags is shared between the setters and
 * executeBindings under the object's lock.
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
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnevio.kahuna.R;

public class WidgetPeerconnectionDashboardBinding extends ViewDataBinding {
    @NonNull
    public final Chronometer chronometer;
    @NonNull
    public final FrameLayout containingFrame;
    @NonNull
    public final Button getLaunchParams;
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    /**
     * Maps the ids of views without bound values to slots 3 to 7. Slots 0 to 2 hold the frame and
     * the two bound TextViews, which are found by their tags instead.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @Nullable
    private String mClientId;
    /**
     * Bit 1 is the session id, bit 2 is show, bit 4 is the client id and bit 8 means rebind
     * everything. Each output tests its own bit together with 8: mask 9 for the session, 10 for
     * show and 12 for the client.
     */
    private long mDirtyFlags;
    @Nullable
    private String mSessionId;
    /**
     * Defaults to false, so unless setShow(true) is called first, the initial pass hides the
     * frame: flags 8, 10 & 8 is nonzero, and visibility becomes 4.
     */
    @Nullable
    private boolean mShow;
    @NonNull
    private final TextView mboundView1;
    @NonNull
    private final TextView mboundView2;
    @NonNull
    public final Spinner resolutionSpinner;
    @NonNull
    public final Spinner volumeSpinner;
    @NonNull
    public final LinearLayout webrtcinfoLayout;

    static {
        sViewsWithIds.put(R.id.chronometer, 3);
        sViewsWithIds.put(R.id.resolution_spinner, 4);
        sViewsWithIds.put(R.id.volume_spinner, 5);
        sViewsWithIds.put(R.id.getLaunchParams, 6);
        sViewsWithIds.put(R.id.webrtcinfoLayout, 7);
    }

    public WidgetPeerconnectionDashboardBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1;
        // Eight slots: three tagged views plus the five ids from sViewsWithIds.
        Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.chronometer = (Chronometer) bindings[3];
        this.containingFrame = (FrameLayout) bindings[0];
        this.containingFrame.setTag(null);
        this.getLaunchParams = (Button) bindings[6];
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.resolutionSpinner = (Spinner) bindings[4];
        this.volumeSpinner = (Spinner) bindings[5];
        this.webrtcinfoLayout = (LinearLayout) bindings[7];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Setting only bit 8 is enough because every mask in executeBindings includes it.
            this.mDirtyFlags = 8;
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
        if (18 == variableId) {
            setSessionId((String) variable);
        } else if (19 == variableId) {
            // A null value for id 19 throws NullPointerException on unboxing, and a non-Boolean
            // value throws ClassCastException.
            setShow(((Boolean) variable).booleanValue());
        } else if (3 == variableId) {
            setClientId((String) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setSessionId(@Nullable String SessionId) {
        // The field is written outside the lock, and only the flag update is synchronized.
        this.mSessionId = SessionId;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }

    @Nullable
    public String getSessionId() {
        return this.mSessionId;
    }

    public void setShow(boolean Show) {
        this.mShow = Show;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(19);
        super.requestRebind();
    }

    public boolean getShow() {
        return this.mShow;
    }

    public void setClientId(@Nullable String ClientId) {
        this.mClientId = ClientId;
        synchronized (this) {
            this.mDirtyFlags |= 4;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Nullable
    public String getClientId() {
        return this.mClientId;
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Takes a snapshot of the flags and resets them in one locked step, so a setter that
            // runs during binding sets a fresh bit and gets another pass.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        String sessionId = this.mSessionId;
        String stringFormatMboundView1AndroidStringClientIdTmplClientId = null;
        int showViewVISIBLEViewINVISIBLE = 0;
        boolean show = this.mShow;
        String clientId = this.mClientId;
        String stringFormatMboundView2AndroidStringSessionIdTmplSessionId = null;
        if ((9 & dirtyFlags) != 0) {
            // Reads the template from the TextView's resources and inserts the session id.
            // Example: setSessionId("x") alone gives flags 1; 9 & 1 is nonzero while 10 & 1 and 12
            // & 1 are zero, so only the session text is rebuilt.
            stringFormatMboundView2AndroidStringSessionIdTmplSessionId = String.format(this.mboundView2.getResources().getString(R.string.sessionIdTmpl), new Object[]{sessionId});
        }
        if ((10 & dirtyFlags) != 0) {
            if ((10 & dirtyFlags) != 0) {
                if (show) {
                    dirtyFlags |= 32;
                } else {
                    dirtyFlags |= 16;
                }
            }
            // When show is false the value becomes 4, View.INVISIBLE, which hides the frame while
            // keeping its space. When true it stays 0, View.VISIBLE.
            if (!show) {
                showViewVISIBLEViewINVISIBLE = 4;
            }
        }
        if ((12 & dirtyFlags) != 0) {
            // Formats the client id into its template only when bit 4 or bit 8 is set.
            stringFormatMboundView1AndroidStringClientIdTmplClientId = String.format(this.mboundView1.getResources().getString(R.string.clientIdTmpl), new Object[]{clientId});
        }
        // Visibility is applied only when bit 2 or bit 8 is set, so a text change never resets it.
        if ((10 & dirtyFlags) != 0) {
            this.containingFrame.setVisibility(showViewVISIBLEViewINVISIBLE);
        }
        if ((12 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.mboundView1, stringFormatMboundView1AndroidStringClientIdTmplClientId);
        }
        if ((9 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.mboundView2, stringFormatMboundView2AndroidStringSessionIdTmplSessionId);
        }
    }

    @NonNull
    public static WidgetPeerconnectionDashboardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static WidgetPeerconnectionDashboardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (WidgetPeerconnectionDashboardBinding) DataBindingUtil.inflate(inflater, R.layout.widget_peerconnection_dashboard, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static WidgetPeerconnectionDashboardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static WidgetPeerconnectionDashboardBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and no attachment, then goes through bind so the tag check still
        // applies.
        return bind(inflater.inflate(R.layout.widget_peerconnection_dashboard, null, false), bindingComponent);
    }

    @NonNull
    public static WidgetPeerconnectionDashboardBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static WidgetPeerconnectionDashboardBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a root tagged for this layout is wrapped. Any other tag, or none, throws
        // RuntimeException that includes the tag found.
        if ("layout/widget_peerconnection_dashboard_0".equals(view.getTag())) {
            return new WidgetPeerconnectionDashboardBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
