package com.selnevio.kahuna.webrtc.lib.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.SessionDescription;

import timber.log.Timber;

/**
 * SDP rewriting applied to descriptions before they are sent or after they are received.
 */
public class CodecUtil {
    private static final String LINE_BREAK = "\r\n";
    /**
     * Matched against one line at a time; the anchors reject direction attributes that carry more
     * text.
     */
    private static final Pattern DIRECTION = Pattern.compile("^a=(sendrecv|sendonly|recvonly|inactive)$");

    private CodecUtil() {
    }

    /**
     * Moves the payload types of codec (an rtpmap name such as "ISAC/16000" or "VP8") to the front
     * of the m= line of the section that carries it, so the answerer picks it first. The SDP is
     * returned unchanged when no section has the codec.
     */
    public static String preferCodec(String sdp, String codec) {
        // Accepts LF or CRLF input. The output always uses CRLF, with a trailing CRLF.
        String[] lines = sdp.split("\r?\n");
        // The codec is quoted, so its "/" and "." match literally. The (/\d+)* suffix lets "opus"
        // match "opus/48000/2". Case is ignored.
        Pattern rtpmap = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)*$",
                Pattern.CASE_INSENSITIVE);
        int mLine = -1;
        int section = -1;
        List<String> payloads = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=")) {
                section = i;
                continue;
            }
            Matcher matcher = rtpmap.matcher(lines[i]);
            // Only the first m= section that carries the codec is used. rtpmap lines before any m=
            // line are ignored.
            if (section >= 0 && matcher.matches() && (mLine == -1 || mLine == section)) {
                mLine = section;
                payloads.add(matcher.group(1));
            }
        }
        if (mLine == -1) {
            Timber.w("preferCodec: no %s in the SDP", codec);
            return sdp;
        }
        // m=<media> <port> <proto> <payload types...>
        String[] parts = lines[mLine].split(" ");
        // At least one payload type must follow media, port and proto.
        if (parts.length <= 3) {
            Timber.w("preferCodec: malformed m= line %s", lines[mLine]);
            return sdp;
        }
        List<String> reordered = new ArrayList<>(Arrays.asList(parts).subList(0, 3));
        // The codec's payload types come first, in their rtpmap order. The rest keep their
        // original order.
        reordered.addAll(payloads);
        for (String payload : Arrays.asList(parts).subList(3, parts.length)) {
            if (!payloads.contains(payload)) {
                reordered.add(payload);
            }
        }
        lines[mLine] = TextUtils.join(" ", reordered);
        Timber.d("preferCodec %s: %s", codec, lines[mLine]);
        return TextUtils.join(LINE_BREAK, lines) + LINE_BREAK;
    }

    /**
     * A description from or for the relay device (the TV) only receives: every media section that
     * is not already recvonly or inactive is marked recvonly, so the phone side sends the relayed
     * stream and neither expects nor plays media coming back from the TV.
     */
    public static SessionDescription convertToRelaySdp(SessionDescription sessionDescription) {
        String[] lines = sessionDescription.description.split("\r?\n");
        List<String> converted = new ArrayList<>();
        boolean inSection = false;
        boolean hasDirection = false;
        for (String line : lines) {
            if (line.startsWith("m=")) {
                // A section without a direction gets a=recvonly at its end, just before the next
                // m= line.
                if (inSection && !hasDirection) {
                    converted.add("a=recvonly");
                }
                inSection = true;
                hasDirection = false;
            }
            Matcher direction = DIRECTION.matcher(line);
            // Direction lines before the first m= line are session-level and are left unchanged.
            if (inSection && direction.matches()) {
                hasDirection = true;
                String value = direction.group(1);
                // sendrecv and sendonly become recvonly, and inactive stays inactive.
                converted.add(value.equals("inactive") ? line : "a=recvonly");
            } else {
                converted.add(line);
            }
        }
        if (inSection && !hasDirection) {
            converted.add("a=recvonly");
        }
        // The type is kept; only the text is rewritten, with CRLF line ends.
        return new SessionDescription(sessionDescription.type, TextUtils.join(LINE_BREAK, converted) + LINE_BREAK);
    }
}
