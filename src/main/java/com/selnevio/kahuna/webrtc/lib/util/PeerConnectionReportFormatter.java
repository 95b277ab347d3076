/*
 * Turns arrays of WebRTC StatsReport objects into readable multi-line text and into single
 * frame-rate numbers. Each report's name/value pairs are first copied into a map by getReportMap.
 * filterReports then sorts send-side ssrc reports, receive-side ssrc reports, the "bweforvideo"
 * report and active candidate pairs into four buffers, and joins them as connection, bitrate,
 * remote, local. The active pair's byte counters go through calculateMbps, which keeps the
 * previous counters and time in fields. Those fields mean one instance measures rates between its
 * own successive calls. The frame-rate getters and the static filterReportsForConnectionStats
 * share no state.
 */
package com.selnevio.kahuna.webrtc.lib.util;

import android.os.SystemClock;

import com.selnevio.kahuna.util.Constants;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.webrtc.StatsReport;

public class PeerConnectionReportFormatter {

    /**
     * Kilobyte totals seen at the previous calculateMbps call. They start at zero, and
     * previousTime also starts at zero, so the first rates set the whole counters against the time
     * since boot.
     */
    private float previousReceived = 0, previousSent = 0;
    /**
     * Milliseconds of elapsedRealtime at the previous calculateMbps call, zero before the first.
     */
    private long previousTime = 0;


    public PeerConnectionReportFormatter() {
    }

    /**
     * Returns googFrameRateSent of the first send-side ssrc report whose mediaType is "video" in
     * any letter case, or -1 if no report matches. Because of the early return, only the first
     * matching video stream counts. A missing or non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getFrameRateSent(StatsReport[] stats) {
        int fpsSent = -1;
        for (StatsReport report : stats) {
            // A report qualifies only if its type is "ssrc" and its id contains both "ssrc" and
            // "send".
            if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send")) {
                // Check if this stat is for video
                Map<String, String> reportMap = getReportMap(report);
                String mediaType = reportMap.get("mediaType");
                if (mediaType.equalsIgnoreCase("video")) {
                    fpsSent = Integer.parseInt(reportMap.get("googFrameRateSent"));
                    return fpsSent;
                }
            }
        }
        return fpsSent;
    }

    /**
     * The receive side tells video from other media by the presence of googFrameWidthReceived, not
     * by mediaType. A qualifying report without that key is skipped, and -1 remains if none has
     * it.
     */
    public int getFrameRateReceived(StatsReport[] stats) {
        int fpsReceived = -1;
        for (StatsReport report : stats) {
            if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv")) {
                // Check if this stat is for video
                Map<String, String> reportMap = getReportMap(report);
                String width = reportMap.get("googFrameWidthReceived");
                if (width != null) {
                    fpsReceived = Integer.parseInt(reportMap.get("googFrameRateReceived"));
                    return fpsReceived;
                }
            }
        }
        return fpsReceived;
    }

    /**
     * Each buffer collects sections in the order the reports arrive, but the output order of the
     * buffers is fixed. Active candidate pairs call calculateMbps, so each call also moves this
     * instance's rate baseline forward.
     */
    public String filterReports(StatsReport[] stats) {
        StringBuilder connectionStats = new StringBuilder();
        StringBuilder bitrateStats = new StringBuilder();
        StringBuilder localStats = new StringBuilder();
        StringBuilder remoteStats = new StringBuilder();
        for (StatsReport report : stats) {
            if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send")) {
                // This is either send video, local video, send audio, or local audio
                // Check if this stat is for video
                Map<String, String> reportMap = getReportMap(report);
                String googTrackId = reportMap.get("googTrackId");
                // Track ids starting with the Constants.PC_STATS_PREFIX video or audio prefix are
                // formatted as local. Any other track id falls to the relayed branch, which
                // decides by mediaType instead.
                if (googTrackId.startsWith(Constants.PC_STATS_PREFIX.VIDEO)) {
                    // Local video
                    localStats.append("--------- Local Video ---------\n");
                    localStats.append("Video input = ")
                            .append(reportMap.get("googFrameWidthInput"))
                            .append("x")
                            .append(reportMap.get("googFrameHeightInput"))
                            .append(" @ ")
                            .append(reportMap.get("googFrameRateInput"))
                            .append("fps\n");

                    localStats.append("Video sent = ")
                            .append(reportMap.get("googFrameWidthSent"))
                            .append("x")
                            .append(reportMap.get("googFrameHeightSent"))
                            .append(" @ ")
                            .append(reportMap.get("googFrameRateSent"))
                            .append("fps\n");
                    // Unlike the audio sections, the video sections end without two trailing blank
                    // lines, so the next section follows directly.
                    localStats.append("Rtt= ")
                            .append(reportMap.get("googRtt"))
                            .append("\n");

                    localStats.append("CPU limited res= ")
                            .append(reportMap.get("googCpuLimitedResolution"))
                            .append("\n");

                    localStats.append("Bandwidth limited res= ")
                            .append(reportMap.get("googBandwidthLimitedResolution"))
                            .append("\n");

                    localStats.append("VideoCodec= ")
                            .append(reportMap.get("googCodecName"))
                            .append("\n");

                } else if (googTrackId.startsWith(Constants.PC_STATS_PREFIX.AUDIO)) {
                    localStats.append("--------- Local Audio ---------\n");
                    localStats.append("AudioCodec= ")
                            .append(reportMap.get("googCodecName"))
                            .append("\n");
                    localStats.append("Jitter received= ")
                            .append(reportMap.get("googJitterReceived"))
                            .append("\n");
                    localStats.append("Rtt= ")
                            .append(reportMap.get("googRtt"))
                            .append("\n");
                    localStats.append("\n\n");
                } else {
                    // Only a mediaType of "video" in any letter case is formatted as relayed
                    // video; every other value is printed as relayed audio.
                    String mediaType = reportMap.get("mediaType");
                    if (mediaType.equalsIgnoreCase("video")) {
                        localStats.append("--------- Relayed Video ---------\n");
                        localStats.append("Video input = ")
                                .append(reportMap.get("googFrameWidthInput"))
                                .append("x")
                                .append(reportMap.get("googFrameHeightInput"))
                                .append(" @ ")
                                .append(reportMap.get("googFrameRateInput"))
                                .append("fps\n");

                        localStats.append("Video sent = ")
                                .append(reportMap.get("googFrameWidthSent"))
                                .append("x")
                                .append(reportMap.get("googFrameHeightSent"))
                                .append(" @ ")
                                .append(reportMap.get("googFrameRateSent"))
                                .append("fps\n");
                        localStats.append("Rtt= ")
                                .append(reportMap.get("googRtt"))
                                .append("\n");

                        localStats.append("CPU limited res= ")
                                .append(reportMap.get("googCpuLimitedResolution"))
                                .append("\n");

                        localStats.append("Bandwidth limited res= ")
                                .append(reportMap.get("googBandwidthLimitedResolution"))
                                .append("\n");

                        localStats.append("VideoCodec= ")
                                .append(reportMap.get("googCodecName"))
                                .append("\n");
                    } else {
                        localStats.append("--------- Relayed Audio ---------\n");
                        localStats.append("AudioCodec= ")
                                .append(reportMap.get("googCodecName"))
                                .append("\n");
                        localStats.append("Jitter received= ")
                                .append(reportMap.get("googJitterReceived"))
                                .append("\n");
                        localStats.append("Rtt= ")
                                .append(reportMap.get("googRtt"))
                                .append("\n");
                        localStats.append("\n\n");
                    }
                }
            }

            // This uses the same video test as getFrameRateReceived: a report with
            // googFrameWidthReceived is video, and a report without it is written as remote audio.
            if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv")) {
                // Check if this stat is for video
                Map<String, String> reportMap = getReportMap(report);
                String width = reportMap.get("googFrameWidthReceived");
                if (width != null) {
                    remoteStats.append("--------- Remote Video ---------\n");
                    remoteStats.append("Codec = ")
                            .append(reportMap.get("googCodecName"))
                            .append("\n");
                    remoteStats.append("Video resolution = ")
                            .append(reportMap.get("googFrameWidthReceived"))
                            .append("x")
                            .append(reportMap.get("googFrameHeightReceived"))
                            .append("\n");
                    remoteStats.append("Video FPS:\n");
                    remoteStats.append("\treceived:")
                            .append(reportMap.get("googFrameRateReceived"))
                            .append("\n");
                    remoteStats.append("\tdecoded:")
                            .append(reportMap.get("googFrameRateDecoded"))
                            .append("\n");
                    remoteStats.append("\toutput:")
                            .append(reportMap.get("googFrameRateOutput"))
                            .append("\n");
                    remoteStats.append("Current delay ms= ")
                            .append(reportMap.get("googCurrentDelayMs"))
                            .append("\n");

                    remoteStats.append("\n\n");
                } else {
                    remoteStats.append("--------- Remote Audio ---------\n");
                    remoteStats.append("Codec= ")
                            .append(reportMap.get("googCodecName"))
                            .append("\n");

                    remoteStats.append("Packets lost= ")
                            .append(reportMap.get("packetsLost"))
                            .append("\n");

                    remoteStats.append("Jitter received= ")
                            .append(reportMap.get("googJitterReceived"))
                            .append("\n");

                    remoteStats.append("Current delay ms= ")
                            .append(reportMap.get("googCurrentDelayMs"))
                            .append("\n");
                    remoteStats.append("\n\n");
                }
            }
            else if (report.id.equals("bweforvideo")) {
                Map<String, String> reportMap = getReportMap(report);
                bitrateStats.append("--------- Video Bitrate ---------\n");
                bitrateStats.append("Encoder Target= ")
                        .append(reportMap.get("googTargetEncBitrate"))
                        .append("\n");
                bitrateStats.append("Encoder Actual= ")
                        .append(reportMap.get("googActualEncBitrate"))
                        .append("\n");
                bitrateStats.append("Transmit= ")
                        .append(reportMap.get("googTransmitBitrate"))
                        .append("\n");
                bitrateStats.append("Available RcvBW= ")
                        .append(reportMap.get("googAvailableReceiveBandwidth"))
                        .append("\n");
                bitrateStats.append("Available SendBW= ").append(reportMap.get("googAvailableSendBandwidth"))
                        .append("\n");
                bitrateStats.append("\n\n");
            }
            else if (report.type.equals("googCandidatePair")) {
                Map<String, String> reportMap = getReportMap(report);
                String activeConnection = reportMap.get("googActiveConnection");
                // Only pairs whose googActiveConnection is "true" in any letter case are printed.
                // Each such pair calls calculateMbps, which compares against whatever call came
                // before it on this instance.
                if (activeConnection.equalsIgnoreCase("true")) {
                    connectionStats.append("---------- Peer Connection ---------\n");
                    connectionStats.append(calculateMbps(reportMap.get("bytesSent"), reportMap.get("bytesReceived")));
                    connectionStats.append("Local ip= ")
                            .append(reportMap.get("googLocalAddress"))
                            .append("\n");

                    connectionStats.append("Remote ip= ")
                            .append(reportMap.get("googRemoteAddress"))
                            .append("\n");

                    connectionStats.append("Transport type= ")
                            .append(reportMap.get("googTransportType"))
                            .append("\n");
                    connectionStats.append("Local candidate type = ")
                            .append(reportMap.get("googLocalCandidateType"))
                            .append("\n");
                    connectionStats.append("Remote candidate type = ")
                            .append(reportMap.get("googRemoteCandidateType"))
                            .append("\n");

                    connectionStats.append("\n\n");
                }
            }
        }
        // The output order is always connection, bitrate, remote, local. An empty buffer adds
        // nothing, so an empty stats array yields an empty string.
        return connectionStats.append(bitrateStats)
                .append(remoteStats)
                .append(localStats)
                .toString();
    }

    /**
     * Appends "localType;remoteType" for each active candidate pair, with no separator between
     * pairs. It returns an empty string when no pair is active.
     */
    public static String filterReportsForConnectionStats(StatsReport[] reports) {
        StringBuilder connectionStats = new StringBuilder();
        for (StatsReport report : reports) {
            if (report.type.equals("googCandidatePair")) {
                Map<String, String> reportMap = getReportMap(report);
                String activeConnection = reportMap.get("googActiveConnection");
                if (activeConnection.equalsIgnoreCase("true")) {
                    connectionStats.append(reportMap.get("googLocalCandidateType"))
                            .append(";")
                            .append(reportMap.get("googRemoteCandidateType"));
                }
            }
        }
        return connectionStats.toString();
    }

    /**
     * Dumps one report as an "id: … - type: …" header line, then one tab-indented "name: value"
     * line per value in array order.
     */
    private String prettyPrint(StatsReport report) {
        StringBuilder builder = new StringBuilder().append("id: ").append(report.id)
                .append(" - type: ").append(report.type)
                .append("\n");
        for (int i = 0; i < report.values.length; i++) {
            builder.append("\t").append(report.values[i].name).append(": ").append(report.values[i].value).append("\n");
        }
        return builder.toString();
    }

    /**
     * If a name appears twice, the later value overwrites the earlier one. A missing key yields
     * null from get, and StringBuilder.append writes that as the text "null".
     */
    private static Map<String, String> getReportMap(StatsReport report) {
        Map<String, String> reportMap = new HashMap<>();
        for (StatsReport.Value value : report.values) {
            reportMap.put(value.name, value.value);
        }
        return reportMap;
    }


    /**
     * Both texts must parse as longs; a null or non-numeric value makes Long.parseLong throw
     * NumberFormatException before any state changes. The result is three lines: download and
     * upload rates in Mbps, and total data in MB.
     */
    private String calculateMbps(String bytesSentText, String bytesReceivedText) {
        Long bytesSent = Long.parseLong(bytesSentText);
        Long bytesReceived = Long.parseLong(bytesReceivedText);
        // Milliseconds, so two calls within the same second still get their real interval.
        Long timeNow = SystemClock.elapsedRealtime();
        Float receivedKb = bytesReceived/((float)1024);
        Float sentKb = bytesSent/((float)1024);
        // The difference in KB divided by 128 gives megabits, and that is divided by the elapsed
        // seconds. For example, received growing from 1024 KB to 2304 KB over 2000 ms gives 1280 /
        // 128 / 2 = 5.00 Mbps.
        Float downloadSpeed = (receivedKb - previousReceived)/128/((timeNow-previousTime)/1000f);
        Float uploadSpeed = (sentKb - previousSent)/128/((timeNow-previousTime)/1000f);
        // Total data uses the cumulative counters, not the difference. For example, 2304 KB
        // received plus 0 KB sent gives 2304 / 1024 = 2.25 MB.
        Float dataUsed = (receivedKb + sentKb)/1024;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String uploadSpeedInMbps = decimalFormat.format(uploadSpeed);
        String downloadSpeedInMbps = decimalFormat.format(downloadSpeed);
        String totalDataUsedMb = decimalFormat.format(dataUsed);
        String down = "Download\t\t" + downloadSpeedInMbps + "Mbps\n";
        String up = "Upload\t\t\t" + uploadSpeedInMbps + "Mbps\n";
        String total = "Total data\t\t" + totalDataUsedMb + " MB\n";
        // The baseline is updated only after the rates are computed, because the rates need the
        // old values. The next call then measures from this one.
        previousTime = timeNow;
        previousReceived = receivedKb;
        previousSent = sentKb;
        return down + up + total;
    }
}
