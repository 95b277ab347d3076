/* Stand-in for the WebRTC Android library (org.webrtc): reads and writes the SDP text the
   stand-in negotiates with (ICE ufrag, one m-section per media kind with its direction, rtpmap
   codecs and the a=ssrc/a=msid lines naming stream label and track ids). */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Sdp {
    /** Payload type and rtpmap name of the codecs the stand-in offers, in preference order. */
    static final String[][] AUDIO_CODECS = {{"111", "opus/48000/2"}, {"103", "ISAC/16000"}, {"0", "PCMU/8000"}};
    static final String[][] VIDEO_CODECS = {{"96", "VP8/90000"}, {"98", "VP9/90000"}, {"100", "H264/90000"}};
    private static final Pattern SSRC_MSID = Pattern.compile("a=ssrc:(\\d+) msid:(\\S+) (\\S+)");
    private static final Pattern MSID = Pattern.compile("a=msid:(\\S+) (\\S+)");

    static final class Track {
        final String label, id;
        final long ssrc;

        Track(String label, String id, long ssrc) {
            this.label = label;
            this.id = id;
            this.ssrc = ssrc;
        }
    }

    static final class Section {
        final String kind;
        String mid;
        String direction = "sendrecv";
        boolean rejected;
        final Map<String, String> codecs = new LinkedHashMap<>();
        final List<Track> tracks = new ArrayList<>();

        Section(String kind, String mid) {
            this.kind = kind;
            this.mid = mid;
        }

        boolean sends() {
            return !rejected && (direction.equals("sendrecv") || direction.equals("sendonly"));
        }

        boolean receives() {
            return !rejected && (direction.equals("sendrecv") || direction.equals("recvonly"));
        }

        /** Name of the first (negotiated) codec, e.g. "VP8"; "" when there is none. */
        String codecName() {
            for (String name : codecs.values()) {
                return name.split("/")[0];
            }
            return "";
        }
    }

    String ufrag;
    final List<Section> sections = new ArrayList<>();

    Section section(String kind) {
        for (Section section : sections) {
            if (section.kind.equals(kind)) {
                return section;
            }
        }
        return null;
    }

    static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    static boolean supported(String kind, String codec) {
        for (String[] known : kind.equals("audio") ? AUDIO_CODECS : VIDEO_CODECS) {
            // Only the name before the first slash is compared, case-insensitively, so clock rate
            // and channel count are not matched as native WebRTC does.
            if (known[1].split("/")[0].equalsIgnoreCase(codec.split("/")[0])) {
                return true;
            }
        }
        return false;
    }

    /** The parsed description, or null when text is no SDP with at least one m= line. */
    static Sdp parse(String text) {
        // Unlike the native parser, this one reads only m= lines, the first a=ice-ufrag, a=mid,
        // direction, a=rtpmap and ssrc or msid lines; ice-pwd, fingerprint, setup and candidate
        // lines are skipped and never checked.
        if (text == null || !text.startsWith("v=0")) {
            return null;
        }
        Sdp sdp = new Sdp();
        Section section = null;
        for (String line : text.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                if (parts.length < 3) {
                    return null;
                }
                section = new Section(parts[0], String.valueOf(sdp.sections.size()));
                section.rejected = parts[1].equals("0");
                for (int i = 3; i < parts.length; i++) {
                    section.codecs.put(parts[i], null);
                }
                sdp.sections.add(section);
            } else if (line.startsWith("a=ice-ufrag:") && sdp.ufrag == null) {
                sdp.ufrag = line.substring("a=ice-ufrag:".length());
            } else if (section == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                section.mid = line.substring("a=mid:".length());
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                    || line.equals("a=recvonly") || line.equals("a=inactive")) {
                section.direction = line.substring(2);
            } else if (line.startsWith("a=rtpmap:")) {
                String[] parts = line.substring("a=rtpmap:".length()).split(" ", 2);
                if (parts.length == 2 && section.codecs.containsKey(parts[0])) {
                    section.codecs.put(parts[0], parts[1].trim());
                }
            } else {
                Matcher ssrc = SSRC_MSID.matcher(line);
                Matcher msid = MSID.matcher(line);
                if (ssrc.matches()) {
                    section.tracks.add(new Track(ssrc.group(2), ssrc.group(3), Long.parseLong(ssrc.group(1))));
                } else if (msid.matches()) {
                    section.tracks.add(new Track(msid.group(1), msid.group(2), 0));
                }
            }
        }
        for (Section s : sdp.sections) {
            // A payload type without an a=rtpmap line is dropped here, even a static one such as
            // 0, which the RTP standard defines as PCMU/8000 with no rtpmap line needed.
            s.codecs.values().removeAll(Collections.singleton(null));
        }
        return sdp.sections.isEmpty() ? null : sdp;
    }

    String write(long sessionId, int version, String pwd, String fingerprint, String setup) {
        StringBuilder b = new StringBuilder();
        line(b, "v=0");
        line(b, "o=- " + sessionId + " " + version + " IN IP4 127.0.0.1");
        line(b, "s=-");
        line(b, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        List<String> labels = new ArrayList<>();
        for (Section section : sections) {
            if (!section.rejected) {
                bundle.append(' ').append(section.mid);
            }
            for (Track track : section.tracks) {
                if (!labels.contains(track.label)) {
                    labels.add(track.label);
                }
            }
        }
        line(b, bundle.toString());
        StringBuilder semantic = new StringBuilder("a=msid-semantic: WMS");
        for (String label : labels) {
            semantic.append(' ').append(label);
        }
        line(b, semantic.toString());
        for (Section section : sections) {
            StringBuilder m = new StringBuilder("m=").append(section.kind)
                    .append(section.rejected ? " 0" : " 9").append(" UDP/TLS/RTP/SAVPF");
            for (String payload : section.codecs.keySet()) {
                m.append(' ').append(payload);
            }
            line(b, m.toString());
            line(b, "c=IN IP4 0.0.0.0");
            line(b, "a=rtcp:9 IN IP4 0.0.0.0");
            line(b, "a=ice-ufrag:" + ufrag);
            line(b, "a=ice-pwd:" + pwd);
            line(b, "a=fingerprint:sha-256 " + fingerprint);
            line(b, "a=setup:" + setup);
            line(b, "a=mid:" + section.mid);
            line(b, "a=" + section.direction);
            line(b, "a=rtcp-mux");
            for (Map.Entry<String, String> codec : section.codecs.entrySet()) {
                line(b, "a=rtpmap:" + codec.getKey() + " " + codec.getValue());
            }
            for (Track track : section.tracks) {
                line(b, "a=ssrc:" + track.ssrc + " cname:" + ufrag);
                line(b, "a=ssrc:" + track.ssrc + " msid:" + track.label + " " + track.id);
                line(b, "a=ssrc:" + track.ssrc + " mslabel:" + track.label);
                line(b, "a=ssrc:" + track.ssrc + " label:" + track.id);
            }
        }
        return b.toString();
    }

    private static void line(StringBuilder b, String line) {
        b.append(line).append("\r\n");
    }
}
