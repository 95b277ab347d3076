/*
 * Routes the data binding library's lookups to this app's binding classes. A root view's tag
 * string goes through getLayoutId to a layout id, and getDataBinder turns that id into the
 * matching binding by calling that class's bind. convertBrIdToString maps a BR variable id back to
 * its name. The lookups keep no state, and each answers 0 or null for a value it does not know.
 */
package android.databinding;

import android.view.View;

import com.selnevio.kahuna.BR;
import com.selnevio.kahuna.R;
import com.selnevio.kahuna.databinding.ActivityAppStartBinding;
import com.selnevio.kahuna.databinding.ActivityBlockerBinding;
import com.selnevio.kahuna.databinding.ActivityCallBinding;
import com.selnevio.kahuna.databinding.ActivityContactListBinding;
import com.selnevio.kahuna.databinding.ActivityIdlePageBinding;
import com.selnevio.kahuna.databinding.ActivityTvIdleBinding;
import com.selnevio.kahuna.databinding.DialogDisconnectTvBinding;
import com.selnevio.kahuna.databinding.DialogInstallTvAppBinding;
import com.selnevio.kahuna.databinding.DialogLaunchTvBinding;
import com.selnevio.kahuna.databinding.DialogListTvBinding;
import com.selnevio.kahuna.databinding.DialogRemoveAccountBinding;
import com.selnevio.kahuna.databinding.DialogUpdatedTosBinding;
import com.selnevio.kahuna.databinding.ListItemTvBinding;
import com.selnevio.kahuna.databinding.ViewIncomingCallBinding;
import com.selnevio.kahuna.databinding.ViewStartRegistrationBinding;
import com.selnevio.kahuna.databinding.WidgetPeerconnectionDashboardBinding;

/**
 * Maps layout ids and root tags to the app's binding classes (normally generated). Library 1.3.1
 * reads TARGET_MIN_SDK and calls both getDataBinder overloads, getLayoutId and convertBrIdToString.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;

    public DataBinderMapper() {
    }

    /**
     * The layout id and the binding class must name the same layout, because bind checks the
     * view's tag and throws if it belongs to another layout. ActivityContactListBinding.bind, for
     * example, throws for any tag other than "layout/activity_contact_list_0". Adding a bound
     * layout means adding a case here and one in getLayoutId.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.activity_app_start:
                return ActivityAppStartBinding.bind(view, bindingComponent);
            case R.layout.activity_blocker:
                return ActivityBlockerBinding.bind(view, bindingComponent);
            case R.layout.activity_call:
                return ActivityCallBinding.bind(view, bindingComponent);
            case R.layout.activity_contact_list:
                return ActivityContactListBinding.bind(view, bindingComponent);
            case R.layout.activity_idle_page:
                return ActivityIdlePageBinding.bind(view, bindingComponent);
            case R.layout.activity_tv_idle:
                return ActivityTvIdleBinding.bind(view, bindingComponent);
            case R.layout.dialog_disconnect_tv:
                return DialogDisconnectTvBinding.bind(view, bindingComponent);
            case R.layout.dialog_install_tv_app:
                return DialogInstallTvAppBinding.bind(view, bindingComponent);
            case R.layout.dialog_launch_tv:
                return DialogLaunchTvBinding.bind(view, bindingComponent);
            case R.layout.dialog_list_tv:
                return DialogListTvBinding.bind(view, bindingComponent);
            case R.layout.dialog_remove_account:
                return DialogRemoveAccountBinding.bind(view, bindingComponent);
            case R.layout.dialog_updated_tos:
                return DialogUpdatedTosBinding.bind(view, bindingComponent);
            case R.layout.list_item_tv:
                return ListItemTvBinding.bind(view, bindingComponent);
            case R.layout.view_incoming_call:
                return ViewIncomingCallBinding.bind(view, bindingComponent);
            case R.layout.view_start_registration:
                return ViewStartRegistrationBinding.bind(view, bindingComponent);
            case R.layout.widget_peerconnection_dashboard:
                return WidgetPeerconnectionDashboardBinding.bind(view, bindingComponent);
        }
        // An id with no case, such as a layout without data binding, gives null rather than an
        // exception.
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Only layouts with a <merge> root bind several views; the app has none.
        return null;
    }

    /**
     * Inverse of the tag each bound layout carries on its root, made of "layout/", the layout name
     * and "_0". Example: "layout/dialog_list_tv_0" gives R.layout.dialog_list_tv, which
     * getDataBinder then binds with DialogListTvBinding.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            // A view without a tag is not a binding root, and 0 is not a resource id, so 0 means
            // no layout.
            return 0;
        }
        // A switch on strings compares with equals, so the tag must match exactly, case included.
        switch (tag) {
            case "layout/activity_app_start_0": return R.layout.activity_app_start;
            case "layout/activity_blocker_0": return R.layout.activity_blocker;
            case "layout/activity_call_0": return R.layout.activity_call;
            case "layout/activity_contact_list_0": return R.layout.activity_contact_list;
            case "layout/activity_idle_page_0": return R.layout.activity_idle_page;
            case "layout/activity_tv_idle_0": return R.layout.activity_tv_idle;
            case "layout/dialog_disconnect_tv_0": return R.layout.dialog_disconnect_tv;
            case "layout/dialog_install_tv_app_0": return R.layout.dialog_install_tv_app;
            case "layout/dialog_launch_tv_0": return R.layout.dialog_launch_tv;
            case "layout/dialog_list_tv_0": return R.layout.dialog_list_tv;
            case "layout/dialog_remove_account_0": return R.layout.dialog_remove_account;
            case "layout/dialog_updated_tos_0": return R.layout.dialog_updated_tos;
            case "layout/list_item_tv_0": return R.layout.list_item_tv;
            case "layout/view_incoming_call_0": return R.layout.view_incoming_call;
            case "layout/view_start_registration_0": return R.layout.view_start_registration;
            case "layout/widget_peerconnection_dashboard_0": return R.layout.widget_peerconnection_dashboard;
        }
        // Unknown tags, including ones with a suffix other than _0, also give 0.
        return 0;
    }

    /**
     * Reverse of BR, turning a variable id into its name. Example: 16 gives "sessionActive", while
     * 10, a gap in BR, falls to the default and gives null.
     */
    String convertBrIdToString(int id) {
        switch (id) {
            case BR._all: return "_all";
            case BR.appVersion: return "appVersion";
            case BR.blockTvButton: return "blockTvButton";
            case BR.clientId: return "clientId";
            case BR.explain: return "explain";
            case BR.handlers: return "handlers";
            case BR.hasNetwork: return "hasNetwork";
            case BR.hasPermanentlyDenied: return "hasPermanentlyDenied";
            case BR.isConnectedTV: return "isConnectedTV";
            case BR.isPreLollipop: return "isPreLollipop";
            case BR.item: return "item";
            case BR.launched: return "launched";
            case BR.needsPermissions: return "needsPermissions";
            case BR.sessionActive: return "sessionActive";
            case BR.sessionId: return "sessionId";
            case BR.show: return "show";
            case BR.showCallControl: return "showCallControl";
            case BR.showInviteSuggest: return "showInviteSuggest";
            case BR.viewModel: return "viewModel";
            default: return null;
        }
    }
}
