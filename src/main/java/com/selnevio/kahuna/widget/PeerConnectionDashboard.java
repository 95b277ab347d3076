/*
 * Overlay that shows the session id, the client id, a running chronometer and live WebRTC stats
 * text for each peer connection, keyed by a string. The first report for a key creates a TextView
 * with its own report formatter and adds it, plus a spacer, to the layout. Later reports for that
 * key rewrite the same TextView. setData must run before the launch-params button is pressed, and
 * onDestroy stops the chronometer started in init.
 */
package com.selnevio.kahuna.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.support.v4.widget.Space;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnevio.kahuna.R;
import com.selnevio.kahuna.call.SessionData;
import com.selnevio.kahuna.databinding.WidgetPeerconnectionDashboardBinding;
import com.selnevio.kahuna.tvConnect.LaunchParams;
import com.selnevio.kahuna.webrtc.lib.PeerConnectionWrapper;
import com.selnevio.kahuna.webrtc.lib.util.PeerConnectionReportFormatter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import timber.log.Timber;

public class PeerConnectionDashboard extends FrameLayout {


    public Spinner resolutionSpinner;
    public Spinner volumeSpinner;

    /**
     * Holds one entry per connection key, so each formatter's rate baseline follows only its own
     * connection.
     */
    private HashMap<String, ReportTuple> webrtcStats;
    private SessionData sessionData;
    private String accessToken;
    private WidgetPeerconnectionDashboardBinding views;

    public PeerConnectionDashboard(Context context) {
        super(context);
        init();
    }

    public PeerConnectionDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PeerConnectionDashboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PeerConnectionDashboard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        views = DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.widget_peerconnection_dashboard, this, true);
        resolutionSpinner = views.resolutionSpinner;
        volumeSpinner = views.volumeSpinner;
        views.chronometer.start();

        webrtcStats = new HashMap<>();

        // Reads sessionData and accessToken, so setData must run before this button is used. The
        // opponent id gets a "-relay" suffix.
        views.getLaunchParams.setOnClickListener(view -> {
            try {
                Timber.d("%s", LaunchParams.createLaunchParams(sessionData.sessionId, sessionData.ownDeviceId, sessionData.opponentDeviceId + "-relay", accessToken, getContext().getString(R.string.google_api_key), getContext().getString(R.string.google_project_id), getContext().getString(R.string.google_app_id)));
            } catch (JSONException e) {
                Timber.d(e);
            }
        });
    }

    /**
     * Stores the values for the launch-params button and pushes the session id and client id into
     * the binding.
     */
    public void setData(SessionData sessionData, String accessToken) {
        this.sessionData = sessionData;
        this.accessToken = accessToken;
        views.setSessionId(sessionData.sessionId);
        views.setClientId(sessionData.ownDeviceId);
    }

    public void onDestroy() {
        views.chronometer.stop();
    }

    /**
     * Clears every stats text before flipping the bound show flag, so a newly shown panel stays
     * blank until the next report arrives. Returns the new flag value.
     */
    public boolean toggleVisibility() {
        for (Map.Entry<String ,ReportTuple> elem : this.webrtcStats.entrySet()) {
            elem.getValue().tv.setText("");
        }
        views.setShow(!views.getShow());
        return views.getShow();
    }

    /**
     * Both branches build the same lines: the key, three state lines, a "\n" entry that adds extra
     * blank space, and the formatter output, all joined with newlines. Calling filterReports here
     * also advances that key's rate baseline.
     */
    public void onPeerConnectionReports(String key, PeerConnectionWrapper.PeerConnectionState data) {
        ReportTuple reportTuple = webrtcStats.get(key);
        if (reportTuple != null) {
            List<String> reportsArray = Arrays.asList(
                    key,
                    String.format("iceConnectionState:\t%s", data.iceConnectionState),
                    String.format("iceGatheringState:\t\t%s", data.iceGatheringState),
                    String.format("signalingState:\t\t%s", data.signalingState),
                    "\n",
                    reportTuple.formatter.filterReports(data.stats)
            );
            reportTuple.tv.setText(TextUtils.join("\n", reportsArray));
        }
        else {
            // For an unseen key, the new TextView and a spacer are appended to the layout, and the
            // tuple is stored so later reports reuse the view.
            ReportTuple reportTupleNew = new ReportTuple(createReportsTextView());
            List<String> reportsArray = Arrays.asList(
                    key,
                    String.format("iceConnectionState:\t%s", data.iceConnectionState),
                    String.format("iceGatheringState:\t\t%s", data.iceGatheringState), // TODO : note the different tabs for string alignment
                    String.format("signalingState:\t\t%s", data.signalingState),
                    "\n",
                    reportTupleNew.formatter.filterReports(data.stats)
            );
            reportTupleNew.tv.setText(TextUtils.join("\n", reportsArray));

            webrtcStats.put(key, reportTupleNew);
            views.webrtcinfoLayout.addView(reportTupleNew.tv);
            views.webrtcinfoLayout.addView(createSpaceView());
        }
    }

    private TextView createReportsTextView() {
        Context context = getContext();
        TextView tv = new TextView(context);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(params);
        tv.setTextColor(context.getResources().getColor(R.color.almost_white));
        // setTextSize(float) uses scaled pixels.
        tv.setTextSize(8);
        return tv;
    }

    private Space createSpaceView() {
        Space view = new Space(getContext());
        // The spacer width of 20 is in pixels.
        view.setLayoutParams(new FrameLayout.LayoutParams(20, ViewGroup.LayoutParams.WRAP_CONTENT));

        return view;
    }

    /**
     * Pairs one connection's TextView with a formatter created for it alone, so the formatter's
     * byte and time baseline is never shared with another key.
     */
    class ReportTuple {
        public final PeerConnectionReportFormatter formatter;
        public final TextView tv;

        ReportTuple(TextView tv) {
            this.tv = tv;
            this.formatter = new PeerConnectionReportFormatter();
        }
    }

}
