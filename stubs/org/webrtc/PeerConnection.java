/* Stand-in for the WebRTC Android library (org.webrtc): a peer connection that negotiates for
   real over SDP text (offer/answer state machine, streams named in the remote SDP arrive through
   onAddStream), gathers loopback host candidates, and goes CHECKING -> CONNECTED once both
   descriptions and a remote candidate are set; DISCONNECTED once the peer closes, FAILED if it
   stays so. Media only flows in-process: once connected, the video tracks the peer connection
   with the remote ICE ufrag sends feed the remote tracks here. Descriptions apply at once; every
   callback comes later on the signaling thread. */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** A local or remote ICE candidate. */
    private static final class Candidate {
        final String mid, protocol, address, type;
        final int index, port;

        Candidate(String mid, int index, String protocol, String address, int port, String type) {
            this.mid = mid;
            this.index = index;
            this.protocol = protocol;
            this.address = address;
            this.port = port;
            this.type = type;
        }

        /** The candidate in an "a=candidate:..." or "candidate:..." line, or null. */
        static Candidate parse(String mid, int index, String sdp) {
            String line = sdp != null && sdp.startsWith("a=") ? sdp.substring(2) : sdp;
            String[] f = line == null ? new String[0] : line.split(" ");
            if (f.length < 8 || !f[0].startsWith("candidate:") || !f[6].equals("typ")) {
                return null;
            }
            try {
                return new Candidate(mid, index, f[2].toLowerCase(), f[4], Integer.parseInt(f[5]), f[7]);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        String line(String ufrag) {
            boolean udp = protocol.equals("udp");
            return "candidate:" + Math.abs((type + protocol + address).hashCode()) + " 1 " + protocol
                    + (udp ? " 2122260223 " : " 1518280447 ") + address + " " + port + " typ " + type
                    + (udp ? "" : " tcptype passive") + " generation 0 ufrag " + ufrag + " network-id 1";
        }

        boolean sameAs(Candidate other) {
            return mid.equals(other.mid) && protocol.equals(other.protocol)
                    && address.equals(other.address) && port == other.port;
        }

        /** The candidate type as the legacy stats name it. */
        String statsType() {
            switch (type) {
                case "host": return "local";
                case "srflx": return "stun";
                default: return type;
            }
        }
    }

    private static final Map<String, PeerConnection> BY_UFRAG = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();
    private static final long CHECKS_MS = 50;
    /** How long ICE stays DISCONNECTED after the peer stops answering before it gives up: FAILED. */
    private static final long DISCONNECTED_MS = 1500;

    /** When set, dispose() leaves the streams still added to this connection undisposed. */
    public boolean freeStream;
    private final Observer observer;
    private List<IceServer> iceServers;
    private final String ufrag = token(8), pwd = token(24), fingerprint;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    /**
     * No socket is bound to these ports. They only appear in candidate lines and stats, whereas
     * the library opens real UDP and TCP sockets for its candidates.
     */
    private final int udpPort = 30000 + RANDOM.nextInt(30000), tcpPort = 9000 + RANDOM.nextInt(1000);
    private int sdpVersion = 2;
    final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Map<String, Long> remoteSsrcs = new HashMap<>();
    private final Map<String, Long> localSsrcs = new HashMap<>();
    private final List<Candidate> localCandidates = new ArrayList<>();
    private final List<Candidate> remoteCandidates = new ArrayList<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private IceGatheringState gatheringState = IceGatheringState.NEW;
    private Sdp localDescription, remoteDescription;
    private SessionDescription.Type localType;
    private volatile boolean closed, disposed;

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = iceServers;
        this.observer = observer;
        // The fingerprint is random bytes with no certificate behind it, and no DTLS handshake
        // ever uses it. The library instead hashes the certificate it generates for the
        // connection.
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            hex.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        fingerprint = hex.toString();
        BY_UFRAG.put(ufrag, this);
    }

    boolean isClosed() {
        return closed;
    }

    public synchronized boolean setConfiguration(RTCConfiguration config) {
        if (closed) {
            return false;
        }
        // The servers are only stored. gather() never contacts them, so no server-reflexive or
        // relay candidates appear, unlike in the library.
        iceServers = config.iceServers;
        return true;
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (closed || localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        post(() -> observer.onRenegotiationNeeded());
        return true;
    }

    public synchronized void removeStream(MediaStream stream) {
        if (localStreams.remove(stream)) {
            post(() -> observer.onRenegotiationNeeded());
        }
    }

    public synchronized void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            post(() -> sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."));
            return;
        }
        Sdp offer = new Sdp();
        offer.ufrag = ufrag;
        for (String kind : new String[]{"audio", "video"}) {
            List<Sdp.Track> tracks = localTracks(kind);
            // Only OfferToReceiveAudio and OfferToReceiveVideo are read. The library also honours
            // other constraint keys, such as IceRestart, which are ignored here.
            String wanted = receiveConstraint(constraints, kind);
            boolean receive = wanted == null ? !tracks.isEmpty() : Boolean.parseBoolean(wanted);
            Sdp.Section before = localDescription == null ? null : localDescription.section(kind);
            if (tracks.isEmpty() && !receive && before == null) {
                continue;
            }
            Sdp.Section section = new Sdp.Section(kind, before == null ? kind : before.mid);
            for (String[] codec : kind.equals("audio") ? Sdp.AUDIO_CODECS : Sdp.VIDEO_CODECS) {
                section.codecs.put(codec[0], codec[1]);
            }
            section.direction = Sdp.direction(!tracks.isEmpty(), receive);
            section.tracks.addAll(tracks);
            offer.sections.add(section);
        }
        final SessionDescription description = new SessionDescription(SessionDescription.Type.OFFER,
                offer.write(sessionId, sdpVersion++, pwd, fingerprint, "actpass"));
        post(() -> sdpObserver.onCreateSuccess(description));
    }

    public synchronized void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed || (signalingState != SignalingState.HAVE_REMOTE_OFFER
                && signalingState != SignalingState.HAVE_LOCAL_PRANSWER)) {
            post(() -> sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription."));
            return;
        }
        Sdp answer = new Sdp();
        answer.ufrag = ufrag;
        for (Sdp.Section remote : remoteDescription.sections) {
            Sdp.Section section = new Sdp.Section(remote.kind, remote.mid);
            boolean media = remote.kind.equals("audio") || remote.kind.equals("video");
            for (Map.Entry<String, String> codec : remote.codecs.entrySet()) {
                if (media && Sdp.supported(remote.kind, codec.getValue())) {
                    section.codecs.put(codec.getKey(), codec.getValue());
                }
            }
            List<Sdp.Track> tracks = media ? localTracks(remote.kind) : Collections.<Sdp.Track>emptyList();
            boolean send = !tracks.isEmpty() && remote.receives();
            boolean receive = remote.sends() && !"false".equals(receiveConstraint(constraints, remote.kind));
            section.rejected = remote.rejected || section.codecs.isEmpty();
            section.direction = Sdp.direction(send, receive);
            if (send && !section.rejected) {
                section.tracks.addAll(tracks);
            }
            answer.sections.add(section);
        }
        final SessionDescription description = new SessionDescription(SessionDescription.Type.ANSWER,
                answer.write(sessionId, sdpVersion++, pwd, fingerprint, "active"));
        post(() -> sdpObserver.onCreateSuccess(description));
    }

    public synchronized void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        final String error = apply(true, sdp);
        if (error != null) {
            post(() -> sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: " + error));
            return;
        }
        post(() -> sdpObserver.onSetSuccess());
        if (gatheringState == IceGatheringState.NEW) {
            gather();
        }
        checkConnectivity();
    }

    public synchronized void setRemoteDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        final String error = apply(false, sdp);
        if (error != null) {
            post(() -> sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: " + error));
            return;
        }
        updateRemoteStreams();
        post(() -> sdpObserver.onSetSuccess());
        if (iceState == IceConnectionState.CONNECTED || iceState == IceConnectionState.COMPLETED) {
            linkMedia();
        }
        checkConnectivity();
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null) {
            return false;
        }
        Candidate parsed = Candidate.parse(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
        if (parsed == null || remoteSection(candidate.sdpMid, candidate.sdpMLineIndex) == null) {
            return false;
        }
        for (Candidate known : remoteCandidates) {
            if (known.sameAs(parsed)) {
                return true;
            }
        }
        remoteCandidates.add(parsed);
        checkConnectivity();
        return true;
    }

    public synchronized boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        // The track argument is ignored and every report is returned. The library narrows the
        // reports to the given track when one is passed.
        final StatsReport[] reports = stats();
        post(() -> statsObserver.onComplete(reports));
        return true;
    }

    public void close() {
        String remoteUfrag;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            BY_UFRAG.remove(ufrag);
            remoteUfrag = remoteDescription == null ? null : remoteDescription.ufrag;
            setIceState(IceConnectionState.CLOSED);
            setSignalingState(SignalingState.CLOSED);
        }
        // The in-process peer is told directly here. The library has no such link, and the remote
        // side only notices when its connectivity checks stop being answered.
        PeerConnection peer = remoteUfrag == null ? null : BY_UFRAG.get(remoteUfrag);
        if (peer != null) {
            peer.peerClosed(ufrag);
        }
    }

    public void dispose() {
        close();
        disposed = true;
        if (!freeStream) {
            for (MediaStream stream : localStreams) {
                stream.dispose();
            }
        }
        localStreams.clear();
    }

    /** Applies a description and moves the signaling state on; returns the error, or null. */
    private String apply(boolean local, SessionDescription description) {
        if (closed) {
            return "Called in wrong state: " + signalingState;
        }
        Sdp parsed = description == null ? null : Sdp.parse(description.description);
        if (parsed == null) {
            return "Failed to parse SessionDescription.";
        }
        SignalingState offered = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState answerable = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        SignalingState provisional = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
        SignalingState next;
        if (description.type == SessionDescription.Type.OFFER) {
            next = signalingState == SignalingState.STABLE || signalingState == offered ? offered : null;
        } else if (signalingState == answerable || signalingState == provisional) {
            next = description.type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : provisional;
        } else {
            next = null;
        }
        if (next == null) {
            return "Called in wrong state: " + signalingState;
        }
        if (local) {
            localDescription = parsed;
            localType = description.type;
        } else {
            remoteDescription = parsed;
        }
        setSignalingState(next);
        return null;
    }

    /** Host candidates on the loopback address, UDP and TCP, for each local m-section. */
    private void gather() {
        gatheringState = IceGatheringState.COMPLETE;
        post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        for (int index = 0; index < localDescription.sections.size(); index++) {
            Sdp.Section section = localDescription.sections.get(index);
            if (!section.rejected) {
                for (Candidate candidate : new Candidate[]{
                        new Candidate(section.mid, index, "udp", "127.0.0.1", udpPort, "host"),
                        new Candidate(section.mid, index, "tcp", "127.0.0.1", tcpPort, "host")}) {
                    localCandidates.add(candidate);
                    final IceCandidate iceCandidate = new IceCandidate(candidate.mid, candidate.index, candidate.line(ufrag));
                    post(() -> observer.onIceCandidate(iceCandidate));
                }
            }
        }
        post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    private void checkConnectivity() {
        if (closed || iceState != IceConnectionState.NEW || localDescription == null
                || remoteDescription == null || gatheringState != IceGatheringState.COMPLETE
                || remoteCandidates.isEmpty()) {
            return;
        }
        // No connectivity check is ever sent: after a fixed 50 ms the state simply becomes
        // CONNECTED. COMPLETED is never reached here, while the library can reach it once its
        // checks finish.
        setIceState(IceConnectionState.CHECKING);
        PeerConnectionFactory.SIGNALING.schedule(PeerConnectionFactory.guarded(this::connected),
                CHECKS_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void connected() {
        if (closed || iceState != IceConnectionState.CHECKING) {
            return;
        }
        // Receiving is only ever reported as true here; the library also reports false when
        // packets stop arriving.
        post(() -> observer.onIceConnectionReceivingChange(true));
        setIceState(IceConnectionState.CONNECTED);
        linkMedia();
    }

    private synchronized void peerClosed(String peerUfrag) {
        if (!closed && remoteDescription != null && peerUfrag.equals(remoteDescription.ufrag)
                && (iceState == IceConnectionState.CONNECTED || iceState == IceConnectionState.COMPLETED)) {
            setIceState(IceConnectionState.DISCONNECTED);
            PeerConnectionFactory.SIGNALING.schedule(PeerConnectionFactory.guarded(this::failed),
                    DISCONNECTED_MS, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void failed() {
        if (!closed && iceState == IceConnectionState.DISCONNECTED) {
            setIceState(IceConnectionState.FAILED);
        }
    }

    /** Lets the video tracks the in-process peer sends feed the matching remote tracks here. */
    private void linkMedia() {
        // Only video frames flow, and only between two connections in this process. Audio tracks
        // carry nothing, while the library sends both kinds of media over the network.
        PeerConnection peer = remoteDescription.ufrag == null ? null : BY_UFRAG.get(remoteDescription.ufrag);
        if (peer == null || peer == this) {
            return;
        }
        for (MediaStream remote : remoteStreams.values()) {
            for (VideoTrack track : remote.videoTracks) {
                for (MediaStream local : peer.localStreams) {
                    for (VideoTrack sent : local.videoTracks) {
                        if (sent.id().equals(track.id())) {
                            sent.addSink(track, peer, this);
                        }
                    }
                }
            }
        }
    }

    /** Adds the streams the remote description sends and removes those it no longer sends. */
    private void updateRemoteStreams() {
        Map<String, List<String[]>> wanted = new LinkedHashMap<>();
        for (Sdp.Section section : remoteDescription.sections) {
            if (!section.sends() || !(section.kind.equals("audio") || section.kind.equals("video"))) {
                continue;
            }
            List<Sdp.Track> tracks = section.tracks.isEmpty()
                    ? Collections.singletonList(new Sdp.Track("default", "default" + section.kind.charAt(0) + "0", 0))
                    : section.tracks;
            for (Sdp.Track track : tracks) {
                remoteSsrcs.put(track.id, track.ssrc);
                if (!wanted.containsKey(track.label)) {
                    wanted.put(track.label, new ArrayList<String[]>());
                }
                wanted.get(track.label).add(new String[]{section.kind, track.id});
            }
        }
        for (Iterator<MediaStream> it = remoteStreams.values().iterator(); it.hasNext(); ) {
            final MediaStream stream = it.next();
            if (!wanted.containsKey(stream.label())) {
                it.remove();
                post(() -> observer.onRemoveStream(stream));
            }
        }
        for (Map.Entry<String, List<String[]>> entry : wanted.entrySet()) {
            MediaStream known = remoteStreams.get(entry.getKey());
            final MediaStream stream = known != null ? known : new MediaStream(entry.getKey());
            List<MediaStreamTrack> added = new ArrayList<>();
            for (String[] track : entry.getValue()) {
                if (track(Collections.singletonList(stream), track[1]) == null) {
                    if (track[0].equals("audio")) {
                        AudioTrack audio = new AudioTrack(track[1]);
                        stream.addTrack(audio);
                        added.add(audio);
                    } else {
                        VideoTrack video = new VideoTrack(track[1], null);
                        stream.addTrack(video);
                        added.add(video);
                    }
                }
            }
            if (known == null) {
                remoteStreams.put(stream.label(), stream);
                post(() -> observer.onAddStream(stream));
            }
            for (final MediaStreamTrack track : added) {
                post(() -> observer.onAddTrack(new RtpReceiver(track), new MediaStream[]{stream}));
            }
        }
    }

    private StatsReport[] stats() {
        List<StatsReport> reports = new ArrayList<>();
        double now = System.currentTimeMillis();
        long bytesSent = 0, bytesReceived = 0;
        if (localDescription != null) {
            for (Sdp.Section section : localDescription.sections) {
                for (Sdp.Track sent : section.sends() ? section.tracks : Collections.<Sdp.Track>emptyList()) {
                    MediaStreamTrack track = track(localStreams, sent.id);
                    if (track == null) {
                        continue;
                    }
                    List<String> values = values("ssrc", String.valueOf(sent.ssrc), "googTrackId", sent.id,
                            "mediaType", section.kind, "googCodecName", codec(section.kind));
                    // Audio tracks always report 0 bytes here, since no audio flows; the library
                    // counts the bytes it actually sends.
                    long bytes = 0;
                    if (track instanceof VideoTrack) {
                        VideoTrack.FrameCounter in = ((VideoTrack) track).counter;
                        VideoTrack.FrameCounter out = new VideoTrack.FrameCounter();
                        for (VideoTrack.Sink sink : ((VideoTrack) track).sinks) {
                            if (sink.from == this) {
                                out = sink.sent;
                            }
                        }
                        bytes = out.bytes;
                        values.addAll(values("googFrameWidthInput", "" + in.width, "googFrameHeightInput", "" + in.height,
                                "googFrameRateInput", "" + in.fps(), "googFrameWidthSent", "" + out.width,
                                "googFrameHeightSent", "" + out.height, "googFrameRateSent", "" + out.fps(),
                                "framesEncoded", "" + out.frames));
                    }
                    values.addAll(values("bytesSent", "" + bytes));
                    bytesSent += bytes;
                    reports.add(report("ssrc_" + sent.ssrc + "_send", "ssrc", now, values));
                }
            }
        }
        for (MediaStream stream : remoteStreams.values()) {
            List<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
            for (MediaStreamTrack track : tracks) {
                List<String> values = values("googTrackId", track.id(), "mediaType", track.kind(),
                        "googCodecName", codec(track.kind()));
                long bytes = 0;
                if (track instanceof VideoTrack) {
                    VideoTrack.FrameCounter in = ((VideoTrack) track).counter;
                    bytes = in.bytes;
                    values.addAll(values("googFrameWidthReceived", "" + in.width, "googFrameHeightReceived", "" + in.height,
                            "googFrameRateReceived", "" + in.fps(), "framesDecoded", "" + in.frames));
                }
                values.addAll(values("bytesReceived", "" + bytes));
                bytesReceived += bytes;
                reports.add(report("ssrc_" + remoteSsrcs.get(track.id()) + "_recv", "ssrc", now, values));
            }
        }
        if (!localCandidates.isEmpty() && !remoteCandidates.isEmpty()) {
            Candidate remote = remoteCandidates.get(0);
            for (Candidate candidate : remoteCandidates) {
                if (candidate.protocol.equals("udp")) {
                    remote = candidate;
                    break;
                }
            }
            Candidate local = localCandidates.get(0);
            for (Candidate candidate : localCandidates) {
                if (candidate.protocol.equals(remote.protocol)) {
                    local = candidate;
                    break;
                }
            }
            String active = String.valueOf(iceState == IceConnectionState.CONNECTED
                    || iceState == IceConnectionState.COMPLETED);
            reports.add(0, report("Conn-" + local.mid + "-1-0", "googCandidatePair", now, values(
                    "googActiveConnection", active, "googWritable", active, "googReadable", active,
                    "bytesSent", "" + bytesSent, "bytesReceived", "" + bytesReceived,
                    "googLocalAddress", local.address + ":" + local.port,
                    "googRemoteAddress", remote.address + ":" + remote.port,
                    "googTransportType", remote.protocol,
                    "googLocalCandidateType", local.statsType(),
                    "googRemoteCandidateType", remote.statsType())));
        }
        return reports.toArray(new StatsReport[0]);
    }

    /** Name of the codec negotiated for kind: the first one of the answer; "" before an answer. */
    private String codec(String kind) {
        Sdp answer = localType == SessionDescription.Type.ANSWER ? localDescription
                : signalingState == SignalingState.STABLE ? remoteDescription : null;
        Sdp.Section section = answer == null ? null : answer.section(kind);
        return section == null ? "" : section.codecName();
    }

    private List<Sdp.Track> localTracks(String kind) {
        List<Sdp.Track> tracks = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : kind.equals("audio") ? stream.audioTracks : stream.videoTracks) {
                Long ssrc = localSsrcs.get(track.id());
                if (ssrc == null) {
                    ssrc = (long) RANDOM.nextInt(Integer.MAX_VALUE);
                    localSsrcs.put(track.id(), ssrc);
                }
                tracks.add(new Sdp.Track(stream.label(), track.id(), ssrc));
            }
        }
        return tracks;
    }

    private static MediaStreamTrack track(List<MediaStream> streams, String id) {
        for (MediaStream stream : streams) {
            List<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
            for (MediaStreamTrack track : tracks) {
                if (track.id().equals(id)) {
                    return track;
                }
            }
        }
        return null;
    }

    private Sdp.Section remoteSection(String mid, int index) {
        List<Sdp.Section> sections = remoteDescription.sections;
        if (mid != null && !mid.isEmpty()) {
            for (Sdp.Section section : sections) {
                if (mid.equals(section.mid)) {
                    return section;
                }
            }
            return null;
        }
        return index >= 0 && index < sections.size() ? sections.get(index) : null;
    }

    private static String receiveConstraint(MediaConstraints constraints, String kind) {
        return constraints == null ? null
                : constraints.get(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
    }

    private static List<String> values(String... namesAndValues) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, namesAndValues);
        return list;
    }

    private static StatsReport report(String id, String type, double timestamp, List<String> values) {
        StatsReport.Value[] array = new StatsReport.Value[values.size() / 2];
        for (int i = 0; i < array.length; i++) {
            array[i] = new StatsReport.Value(values.get(2 * i), values.get(2 * i + 1));
        }
        return new StatsReport(id, type, timestamp, array);
    }

    private void setSignalingState(final SignalingState state) {
        if (state != signalingState) {
            signalingState = state;
            post(() -> observer.onSignalingChange(state));
        }
    }

    private void setIceState(final IceConnectionState state) {
        if (state != iceState) {
            iceState = state;
            post(() -> observer.onIceConnectionChange(state));
        }
    }

    /** Runs the callback later on the signaling thread, unless this connection is disposed. */
    private void post(final Runnable callback) {
        PeerConnectionFactory.SIGNALING.execute(PeerConnectionFactory.guarded(() -> {
            if (!disposed) {
                callback.run();
            }
        }));
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return token.toString();
    }
}
