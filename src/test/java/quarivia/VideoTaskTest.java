/*
 * Runs the video tasks of AsyncTaskThread against real ffmpeg and ffplay processes and checks what
 * they leave on the core: process and state fields, SDP files in the work folder, found binary
 * paths and logged events. One shared temporary folder holds a short test video made once before
 * all tests. Every core records its log lines so a test can look up an event by its prefix. Tasks
 * are joined with a time limit, and settle() then waits for background task threads started for
 * the same core.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The video tasks with Debian's ffmpeg and ffplay (under xvfb-run), every address 127.0.0.1. */
class VideoTaskTest {
    /**
     * Static, so one folder and one input video serve all tests; files written per test, such as
     * the SDP files, overwrite each other.
     */
    @TempDir
    static Path dir;
    static String video;

    static class Core extends PhoneCore {
        final List<String> logs = new CopyOnWriteArrayList<>();

        @Override
        void log(int level, String text) {
            // log can run from PhoneCore's constructor before this subclass's field initializer,
            // while logs is still null.
            if (logs != null) {
                logs.add(text);
            }
            super.log(level, text);
        }

        String find(String prefix) {
            // First matching line only, with the prefix cut off; null when no line matches.
            return logs.stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).findFirst().orElse(null);
        }
    }

    @BeforeAll
    static void makeVideo() throws Exception {
        video = dir.resolve("in.mp4").toString();
        // Fifteen seconds of a 160×120 test pattern at 10 fps, long enough for the record and play
        // tests.
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "15",
                "-pix_fmt", "yuv420p", video).inheritIO().start();
        // Fails if ffmpeg has not finished within twenty seconds.
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
    }

    static Core core() {
        Core core = new Core();
        core.workFolder = dir + "/";
        core.videoInputFile = video;
        return core;
    }

    static AsyncTaskThread task(Core core, int type, int p2i) {
        return new AsyncTaskThread(core, type, 1, p2i);
    }

    static void run(AsyncTaskThread... tasks) throws Exception {
        for (AsyncTaskThread t : tasks) {
            // Each join waits up to fifteen seconds; tasks passed together run side by side, and
            // any still alive fails the test.
            t.join(15000);
            assertFalse(t.isAlive());
        }
    }

    /** Waits for the background tasks that the tasks started (stop backstops, readers). */
    static void settle(PhoneCore core) throws Exception {
        // Polls up to 200 × 100 ms = 20 s over all live threads for an AsyncTaskThread managed by
        // this core, and gives up without failing after that.
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t instanceof AsyncTaskThread && ((AsyncTaskThread) t).manager == core && t.isAlive()); i++) {
            Thread.sleep(100);
        }
    }

    static boolean window(Core core, String title) {
        // The title is anchored as ^title$ so only a window with exactly that name matches; empty
        // output means none.
        return core.runTool("xdotool", "search", "--name", "^" + title + "$").trim().length() > 0;
    }

    @Test
    void recordsToTheRtpTargetAndQuits() throws Exception {
        Core core = core();
        core.logLevel = 4;
        try (DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            rtp.setSoTimeout(8000);
            // ffmpeg streams to this socket's port.
            core.ffmpegTargetPort = rtp.getLocalPort();
            run(task(core, AsyncTaskThread.MATASK_START_FFMPEG, 0));
            Process p = core.ffmpegProcess;
            // 4 is the state after a successful start; 0 after stop.
            assertEquals(4, core.ffmpegState);
            assertTrue(p.isAlive());
            DatagramPacket pk = new DatagramPacket(new byte[2048], 2048);
            rtp.receive(pk);
            // RTP keeps its version in the top two bits of the first byte, 0x80 after the mask
            // meaning version 2; the second byte without its marker bit is payload type 96, as in
            // the SDP.
            assertEquals(0x80, pk.getData()[0] & 0xc0);
            assertEquals(96, pk.getData()[1] & 0x7f);
            assertNotNull(core.ffmpegStderr); // its output is drained below log level 5 too
            assertTrue(Files.readString(dir.resolve("video_rec.sdp")).contains("m=video " + rtp.getLocalPort() + " RTP/AVP 96"));

            run(task(core, AsyncTaskThread.MATASK_STOP_FFMPEG, 0));
            assertEquals(0, core.ffmpegState);
            assertTrue(p.waitFor(5, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue()); // quit on its "q", not killed
            assertNotNull(core.find("EVENT,notification VIDEO,STOP,3,1,"));
        }
        // Lets background threads for this core finish before the next test.
        settle(core);
    }

    @Test
    void playsRemoteVideoAndPreviewsUntilStopped() throws Exception {
        Core core = core();
        core.playbackTitle = "qv remote";
        core.previewTitle = "qv preview";
        // p2i 2 starts the remote playback player and writes video_play.sdp with its port.
        run(task(core, AsyncTaskThread.MATASK_START_FFPLAY, 2));
        assertTrue(Files.readString(dir.resolve("video_play.sdp")).contains("m=video " + core.playbackPort + " RTP/AVP 96"));
        // once the player listens, the recording is sent to it: the remote video shows it
        for (int i = 0; i < 100 && !Files.readString(Path.of("/proc/net/udp")).contains(String.format(":%04X ", core.playbackPort)); i++) {
            Thread.sleep(100);
        }
        core.ffmpegTargetPort = core.playbackPort;
        run(task(core, AsyncTaskThread.MATASK_START_FFMPEG, 0));
        // p2i 5 and 6 start the preview, which fills both previewProcess and previewStreamProcess.
        run(task(core, AsyncTaskThread.MATASK_START_FFPLAY, 5), task(core, AsyncTaskThread.MATASK_START_FFPLAY, 6));
        Process[] players = {core.playbackProcess, core.previewProcess, core.previewStreamProcess};
        assertEquals(List.of(4, 4, 4), List.of(core.playbackState, core.previewState, core.previewStreamState));
        for (Process p : players) {
            assertTrue(p.isAlive());
        }
        // Windows may appear after the processes start; waits up to ten seconds.
        for (int i = 0; i < 100 && !(window(core, "qv remote") && window(core, "qv preview")); i++) {
            Thread.sleep(100);
        }
        assertTrue(window(core, "qv remote") && window(core, "qv preview"));

        // All four stop tasks run together.
        run(task(core, AsyncTaskThread.MATASK_STOP_FFPLAY, 2), task(core, AsyncTaskThread.MATASK_STOP_FFPLAY, 5),
                task(core, AsyncTaskThread.MATASK_STOP_FFPLAY, 6), task(core, AsyncTaskThread.MATASK_STOP_FFMPEG, 0));
        assertEquals(List.of(0, 0, 0), List.of(core.playbackState, core.previewState, core.previewStreamState));
        for (Process p : players) {
            assertTrue(p.waitFor(5, TimeUnit.SECONDS));
        }
        assertFalse(window(core, "qv remote") || window(core, "qv preview"));
        assertNotNull(core.find("EVENT,notification VIDEO,STOP,2,1,"));
        settle(core);
    }

    @Test
    void findsTheBinariesAndDevices() throws Exception {
        Core core = core();
        Path ffplay = dir.resolve("ffplay");
        // An executable ffplay file in appFolder, which the delayed startup must prefer.
        Files.writeString(ffplay, "#!/bin/sh\n");
        ffplay.toFile().setExecutable(true);
        core.appFolder = dir.toString();
        core.platformFlavor = 2;
        run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_CHCECKFFMPEGBIN, 0));
        // After the binary check the ffmpeg path is found while the ffplay path is still empty.
        assertTrue(core.getFfmpegPath(true, true).endsWith("/ffmpeg"));
        assertEquals("", core.getFfmpegPath(false, true));
        // the delayed startup's precheck finds ffplay (appFolder before PATH) and lists the devices
        run(task(core, AsyncTaskThread.MATASK_DELAYEDSTARTUPTASKS, 0));
        // Now the ffplay path is the file in appFolder.
        assertEquals(ffplay.toString(), core.getFfmpegPath(false, true));
        assertNotNull(core.find("EVENT,notification VIDEO,DEVICES,"));
        // Cleared so the next lookup sees only the device task's own event.
        core.logs.clear();
        run(task(core, AsyncTaskThread.MATASK_GETVIDEODEVICES, 0));
        assertNotNull(core.find("EVENT,notification VIDEO,DEVICES,"));
    }

    @Test
    void endsProcessesButSparesTheProtectedOne() throws Exception {
        Core core = core();
        Path prog = dir.resolve("qvsleep");
        // A copy under its own name, so ending by name reaches only these test processes and no
        // other sleep programs.
        Files.copy(Path.of("/bin/sleep"), prog);
        prog.toFile().setExecutable(true);
        Process a = new ProcessBuilder(prog.toString(), "30").start();
        Process b = new ProcessBuilder(prog.toString(), "30").start();
        Process byName = new ProcessBuilder(prog.toString(), "30").start();
        // Runs under a different name and is marked protected, so the destroy task aimed at it
        // must leave it running.
        Process kept = new ProcessBuilder("sleep", "30").start();
        core.protectedProcess = kept;
        BufferedReader reader = new BufferedReader(new StringReader("x"));
        // Destroys b and each process named qvsleep, which also covers byName.
        AsyncTaskThread d2 = new AsyncTaskThread(core, AsyncTaskThread.MATASK_PROCESSDESTROY2, b, "qvsleep");
        run(new AsyncTaskThread(core, AsyncTaskThread.MATASK_PROCESSDESTROY, a), new AsyncTaskThread(core, AsyncTaskThread.MATASK_PROCESSDESTROY2, kept),
                new AsyncTaskThread(core, AsyncTaskThread.MATASK_STOPBUFFEREDREADER, reader), d2);
        assertFalse(a.isAlive());
        assertFalse(b.isAlive());
        assertTrue(byName.waitFor(3, TimeUnit.SECONDS)); // same program, ended by name
        assertTrue(kept.isAlive());
        // Sparing the protected process also clears the field.
        assertNull(core.protectedProcess);
        // The reader-stop task closed it, so ready() now throws.
        assertThrows(IOException.class, reader::ready);
        // The tasks left it running, so the test ends it.
        kept.destroyForcibly();
    }

    static String[] record(Core core, String videoSdp) throws Exception {
        // Remote SDP with audio at port 4000 and video at 40000 for payload 96; videoSdp adds the
        // attributes under test after the rtpmap line.
        core.videoEndpoint.sdpMedia.remoteSdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP 0\r\nb=AS:30\r\n"
                + "m=video 40000 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" + videoSdp;
        core.logs.clear();
        run(task(core, AsyncTaskThread.MATASK_START_FFMPEG, 0));
        // Split by commas; the indexes below follow the START event's field layout as the
        // expectations show.
        String[] f = core.find("EVENT,notification VIDEO,START,").split(",");
        // target, bandwidth, fps, width, height, profile, pixel format, level, command
        return new String[] {f[3] + ":" + f[4], f[8], f[10], f[12], f[13], f[15], f[16], f[17], core.find("EVENT,ffmpeg video cmd: ")};
    }

    @Test
    void buildsTheRecordCommand() throws Exception {
        Core core = core();
        core.runMode = 3; // commands only, no process
        core.videoEndpoint = new Endpoint(new Session(core));
        core.videoQuality = 3;
        String[] r = record(core, "");
        // Tier 3 with no negotiated limits gives 192 kbps, 10 fps, 320×240, baseline yuv420p at
        // level 1.2.
        assertEquals("127.0.0.1:40000,192,10,320,240,baseline,yuv420p,1.2", String.join(",", List.of(r).subList(0, 8)));
        // bufsize is twice maxrate, 384k for 192k; the scale filter caps width at 320 without
        // enlarging smaller input.
        assertTrue(r[8].contains(" -maxrate 192k -bufsize 384k ") && r[8].contains(" \"scale='min(320,iw)':-2\" ") && r[8].endsWith(" rtp://127.0.0.1:40000"));

        // the negotiated limits only lower the tier; a frame rate below 3 is no limit
        core.videoQuality = 10;
        // Tier 10 gives 3000 and 25; b=AS:5000 is higher so it does not raise the rate, and
        // framerate 2 is ignored.
        assertEquals("3000,25", String.join(",", List.of(record(core, "b=AS:5000\r\na=framerate:2\r\n")).subList(1, 3)));
        // b=AS:100 and max-fr=5 both fall below the tier and take its place.
        assertEquals("100,5", String.join(",", List.of(record(core, "b=AS:100\r\na=fmtp:96 max-fr=5\r\n")).subList(1, 3)));

        // profile-level-id (RFC 6184) replaces the tier's profile, then the settings override it
        r = record(core, "a=fmtp:96 profile-level-id=640c1f;packetization-mode=0\r\n");
        assertEquals("high,yuv420p,3.1", String.join(",", List.of(r).subList(5, 8)));
        assertTrue(r[8].contains(" -rtpflags h264_mode0 -payload_type 96 "));
        core.h264Level = "5.0";
        // 42f00b parses to level 1b, yet the set h264Level 5.0 wins, with profile and pixel format
        // from the parse and the tier's crf.
        assertTrue(record(core, "a=fmtp:96 profile-level-id=42f00b\r\n")[8].contains(" -profile:v baseline -pix_fmt yuv420p -level:v 5.0 -crf 24 "));
        // level_idc 11 with constraint_set3 set in a Baseline id (the 0xf0 byte) is level 1b
        // rather than 1.1.
        assertTrue(core.parseProfileLevelId("42f00b") && core.parsedH264Level.equals("1b"));
        // profile_idc 0xf4 is 244; with constraint_set3 in the 0x10 byte the parse gives high444,
        // yuv444p and -g 1, one frame per group.
        assertTrue(core.parseProfileLevelId("f41028") && (core.parsedH264Profile + core.parsedH264PixelFormat + core.parsedH264Extra).equals("high444yuv444p -g 1"));
        // profile_idc 0x99 is not one the parser accepts.
        assertFalse(core.parseProfileLevelId("99001f"));

        // custom template: VCODECPARAMS before VCODEC, VHEIGHSTR before VHEIGH
        core.cameraRecCmd = "FFMPEGPATH VCODECPARAMS|VCODEC|VHEIGHSTR|VHEIGH";
        core.sendVideoCodec = "VP8";
        core.videoQuality = 5;
        core.videoHeight = 480;
        // Tier 5 with VP8 gives crf 35 at 800k; the height token becomes 480 and its string form
        // caps ih at 480.
        assertEquals(core.getFfmpegPath(true, true) + " -crf 35 -b:v 800k|vp8|'min(480,ih)'|480", record(core, "")[8]);
    }
}
