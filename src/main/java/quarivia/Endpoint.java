package quarivia;

import java.net.InetSocketAddress;

/**
 * One call: its signalling state and its media.
 */
public class Endpoint {
    PhoneCore core;
    Session session;
    int line = -1;
    String callId = "";
    int endpointId = 0;
    int endpointType = 7;
    String info = "";
    String remoteContact = "";
    String remoteUserAgent = "";
    int localRtpPort = 0;
    int localVideoPort = 0;
    int aecStatus = 0;
    SdpMedia sdpMedia = new SdpMedia();
    RtpSocket videoSocket = null;
    // ---- signalling (Session) ----
    static int endpointCount = 0;
    volatile int callState = 0; // 1 calling, 2 ringing, 3 connected, 4 cancelled (until the final answer), 0 ended
    String localTag = Session.token();
    String remoteTag = "";
    String requestUri = "";
    String toUri = "";
    String branch = "";
    int cseq = 0;

    // ---- call audio ----
    RtpSocket rtpSocket = null;
    AEC aec = null;
    RingToneHandler player = null;
    StatusListener recorder = null;
    PeerState peerState = new PeerState();
    InetSocketAddress remoteRtp = null;
    volatile int payloadType = 0; // 0 PCMU, 8 PCMA
    /**
     * Random start values for each call: the sequence number in 0..65535, of which the header
     * sends the low 16 bits; the timestamp and SSRC take any int.
     */
    int rtpSeq = PhoneCore.rnd.nextInt(65536);
    int rtpTimestamp = PhoneCore.rnd.nextInt();
    int ssrc = PhoneCore.rnd.nextInt();

    public Endpoint(Session session) {
        this.session = session;
        this.core = session.core;
        // Ids count up from 1 for each Endpoint made in this process.
        endpointId = ++endpointCount;
        callId = Session.token() + "@quarivia";
    }

    /**
     * Starts the call audio to the address and G.711 codec of the remote SDP: the RTP socket on
     * localRtpPort, the output and input lines and an AEC thread. 1 when media runs (also when it
     * ran already: the SDP's address and codec then take effect), 0 or -1 on failure.
     */
    int startMedia(int line, String reason) {
        try {
            core.log(5, "EVENT,start media line " + PhoneCore.str(line) + " " + reason);
            String host = "";
            int port = 0;
            int pt = -1;
            boolean audio = true; // session level or the audio section
            // Only the first m=audio section with a format list sets port and codec, and the first
            // of 0 (PCMU) or 8 (PCMA) in its list wins, in the remote's order. A c= line counts at
            // session level and in audio sections; a later one replaces an earlier, so the
            // section's address wins over the session's.
            for (String l : sdpMedia.remoteSdp.split("\r?\n")) {
                // Fields split at runs of spaces: for "m=audio 4000 RTP/AVP 8 0", f[1] is the port
                // and f[3] on are the formats; for "c=IN IP4 host", f[2] is the host.
                String[] f = l.trim().split(" +");
                if (l.startsWith("m=")) {
                    audio = l.startsWith("m=audio ") && f.length > 3;
                    if (audio && port == 0) {
                        port = PhoneCore.parseInt(f[1], 0);
                        for (int i = 3; i < f.length && pt < 0; i++) {
                            if (f[i].equals("0") || f[i].equals("8")) {
                                pt = Integer.parseInt(f[i]);
                            }
                        }
                    }
                } else if (l.startsWith("c=") && audio && f.length > 2) {
                    host = f[2];
                }
            }
            // All three are needed; one missing leaves the media as it was and gives -1.
            if (host.length() < 1 || port <= 0 || pt < 0) {
                core.log(3, "ERROR,no PCMU or PCMA audio in the remote SDP");
                return -1;
            }
            // Address and codec are set before the running check, so a new SDP during the call
            // redirects the sending thread and retunes receivePacket without a restart.
            remoteRtp = new InetSocketAddress(host, port);
            payloadType = pt;
            if (rtpSocket != null && !rtpSocket.stopped) {
                return 1;
            }
            core.lastAudioStart = PhoneCore.tickMs();
            // localRtpPort then takes the port the socket reports, so later starts reuse it.
            rtpSocket = new RtpSocket(this, localRtpPort);
            localRtpPort = rtpSocket.localPort;
            aec = new AEC(this, core, "call");
            aec.configure(1, 0, 0, 1, 0, 1, 8000, 320);
            aec.start();
            player = new RingToneHandler(core);
            recorder = new StatusListener(core);
            // Either audio line failing undoes the socket and the AEC made above; the socket was
            // not started yet.
            if (!player.openPlayer() || !recorder.openRecorder()) {
                endMedia();
                return 0;
            }
            // The socket starts only after player is set, so receivePacket finds the output line
            // open.
            rtpSocket.start();
            // Daemon thread, so it does not hold the JVM open; it ends with the socket and then
            // calls endMedia.
            Thread t = new Thread(this::sendAudio, "RTP send " + localRtpPort);
            t.setDaemon(true);
            t.start();
            return 1;
        } catch (Throwable t) {
            core.logException(3, "start media", t);
            endMedia();
            return 0;
        }
    }

    /**
     * One RTP packet, from the RTP socket or the TLS tunnel: G.711 of the call's payload type is
     * decoded, given to the AEC and played. False when it is not call audio or media does not run.
     */
    boolean receivePacket(String host, int port, byte[] buf, int len, int channel, InetSocketAddress from, boolean tunnel) {
        // Read once: endMedia or a new SDP may change these from another thread while the packet
        // is decoded.
        RingToneHandler out = player;
        int pt = payloadType;
        // Needs a full 12-byte header, RTP version 2 and the call's payload type; the marker bit
        // is masked off.
        if (out == null || aec == null || len < 12 || (buf[0] & 0xc0) != 0x80 || (buf[1] & 0x7f) != pt) {
            return false;
        }
        // Payload start: 12 bytes plus 4 per CSRC. An extension adds its 4-byte head and its
        // length in 32-bit words, so length 1 moves the payload 8 bytes on.
        int off = 12 + 4 * (buf[0] & 0x0f);
        if ((buf[0] & 0x10) != 0 && off + 4 <= len) { // header extension
            off += 4 + 4 * (((buf[off + 2] & 0xff) << 8) | (buf[off + 3] & 0xff));
        }
        // The last byte counts the padding bytes, which are cut off.
        if ((buf[0] & 0x20) != 0) { // padding
            len -= buf[len - 1] & 0xff;
        }
        if (off >= len) {
            return false;
        }
        // Each G.711 byte becomes one 16-bit little-endian sample: 160 payload bytes give 320
        // bytes of PCM.
        byte[] pcm = new byte[(len - off) * 2];
        for (int i = off; i < len; i++) {
            PcmUtil.writeShort((short) g711Decode(buf[i], pt == 8), pcm, (i - off) * 2, false);
        }
        aec.storeReceivedAudio(pcm, pcm.length, peerState);
        out.play(pcm, pcm.length);
        return true;
    }

    /** Records 20 ms frames through the AEC and sends them as RTP until the RTP socket stops. */
    private void sendAudio() {
        // 160 samples of 16 bits. pkt holds the 12-byte header and up to 960 payload bytes, more
        // than one frame needs.
        byte[] pcm = new byte[320];
        byte[] pkt = new byte[12 + 960];
        try {
            while (!rtpSocket.stopped) {
                int n = recorder.read(pcm, pcm.length);
                // A failed or empty read ends sending and the media.
                if (n <= 0) {
                    break;
                }
                // Bytes the AEC returns, capped at one frame and halved into samples; none skips
                // the frame.
                n = Math.min(aec.processRecordedAudio(pcm, n), pcm.length) / 2;
                if (n <= 0) {
                    continue;
                }
                int pt = payloadType;
                pkt[0] = (byte) 0x80;
                pkt[1] = (byte) pt;
                // Incremented before use and sent as its low 16 bits, so it wraps from 65535 to 0.
                rtpSeq++;
                pkt[2] = (byte) (rtpSeq >> 8);
                pkt[3] = (byte) rtpSeq;
                for (int i = 0; i < 4; i++) {
                    pkt[4 + i] = (byte) (rtpTimestamp >> (24 - 8 * i));
                    pkt[8 + i] = (byte) (ssrc >> (24 - 8 * i));
                }
                for (int i = 0; i < n; i++) {
                    pkt[12 + i] = g711Encode(PcmUtil.readShort(pcm, i * 2, false), pt == 8);
                }
                rtpSocket.send(pkt, 12 + n, remoteRtp);
                // The timestamp counts samples: 160 per 20 ms frame at 8 kHz.
                rtpTimestamp += n;
            }
        } catch (Throwable t) {
            // An error after the socket stopped is the expected end and is not logged.
            if (!rtpSocket.stopped) {
                core.logException(3, "rtp send", t);
            }
        }
        endMedia();
    }

    /**
     * Stops the socket, both audio lines and the AEC thread; any part may be missing after a
     * failed start. startMedia and sendAudio both call it, so it can run more than once.
     */
    private void endMedia() {
        if (rtpSocket != null) {
            rtpSocket.stop();
        }
        if (recorder != null) {
            recorder.closeRecorder(true);
        }
        if (player != null) {
            player.closePlayer(true);
        }
        if (aec != null) {
            aec.done = true;
        }
    }

    /** G.711 mu-law (or A-law) of a 16-bit sample. */
    static byte g711Encode(int pcm, boolean alaw) {
        // mu-law inverts every bit of the code; A-law inverts the even bits and sets the sign bit
        // for positive values. Sample 0 gives 0xFF in mu-law and 0xD5 in A-law.
        int mask = alaw ? 0xd5 : 0xff;
        // Down to 14 bits for mu-law, 13 for A-law.
        pcm >>= alaw ? 3 : 2;
        if (pcm < 0) {
            mask &= 0x7f;
            // A-law takes the ones' complement of negatives, mu-law the plain magnitude.
            pcm = alaw ? -pcm - 1 : -pcm;
        }
        if (!alaw) {
            // Clip, then a bias of 33: sample 0 becomes 33, which falls in segment 0 (below 64).
            pcm = Math.min(pcm, 8159) + 0x21;
        }
        int top = alaw ? 0x20 : 0x40; // end of the first segment
        int seg = 0;
        while (seg < 8 && pcm >= (top << seg)) {
            seg++;
        }
        // Beyond the last segment: the largest code of that sign.
        if (seg >= 8) {
            return (byte) (0x7f ^ mask);
        }
        // A-law segments 0 and 1 share one step size, so both shift by 1.
        int shift = alaw ? (seg < 2 ? 1 : seg) : seg + 1;
        return (byte) (((seg << 4) | ((pcm >> shift) & 0x0f)) ^ mask);
    }

    /** The 16-bit sample of a G.711 mu-law (or A-law) byte. */
    static int g711Decode(byte b, boolean alaw) {
        // A-law 0xD5 decodes to +8, mu-law 0xFF to 0; these are the codes g711Encode gives for 0.
        if (alaw) {
            int a = b ^ 0x55;
            int seg = (a & 0x70) >> 4;
            int t = ((a & 0x0f) << 4) + (seg == 0 ? 8 : 0x108);
            if (seg > 1) {
                t <<= seg - 1;
            }
            return (a & 0x80) != 0 ? t : -t;
        }
        int u = ~b & 0xff;
        int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    /**
     * Gives the local video port up to an outside player; the caller then stops the socket.
     */
    void releaseVideoSocket() {
        core.log(5, "EVENT,video port " + PhoneCore.str(localVideoPort) + " released on line " + PhoneCore.str(line));
    }

    /**
     * "host:port" the recording is sent to: the remote SDP's video port and its connection
     * address (of the video section, else the session's); "" without m=video.
     */
    String getVideoRecTarget() {
        // The leading "\n" lets sdpValue find the first line; the session part is the text before
        // the first m= line.
        String sdp = "\n" + sdpMedia.remoteSdp.replace("\r", "");
        String video = core.videoSdp(this);
        String[] m = PhoneCore.sdpValue(video, "m=video ").split(" ");
        String host = PhoneCore.sdpValue(video, "c=IN ");
        if (host.length() < 1) {
            host = PhoneCore.sdpValue(sdp.substring(0, Math.max(sdp.indexOf("\nm="), 0)), "c=IN ");
        }
        if (video.length() < 1 || host.indexOf(' ') < 0) {
            return "";
        }
        // The c= value "IN IP4 host/ttl" gives host; m[0] is the m=video port, 0 when unreadable.
        return core.formatAddress(host.substring(host.indexOf(' ') + 1).split("/")[0], PhoneCore.parseInt(m[0], 0));
    }

    /**
     * "host:port" the remote video is played from: the local video port on videoTargetIp; ""
     * without a local video port.
     */
    String getVideoPlayTarget() {
        return localVideoPort > 0 ? core.formatAddress(core.videoTargetIp, localVideoPort) : "";
    }
}
