package quarivia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import javax.net.ssl.SSLContext;

/**
 * The manager of the phone: settings, helpers, logging, files, network state and the start of
 * the program. AsyncTaskThread calls it manager, TlsConnection core and AEC pc.
 */
public class PhoneCore {

    // ---- settings and program state ----
    Settings settings = null;
    SipStack sipStack = null;
    PhoneApi phone = null;
    WindowHelper windowHelper = new WindowHelper(this);
    String settingsFile = "";
    Properties settingsStore = new Properties();
    int logLevel = 5;
    int traceLevel = 5;
    int runMode = 2;
    int mediaMode = 0;
    int platformFlavor = 0;
    int osType = 0;
    volatile boolean exiting = false;
    volatile boolean shuttingDown = false;
    long startTime = tickMs();
    String appFolder = "";
    String workFolder = "";
    String subFolder = "";
    String workDir = "";
    String pathSeparator = File.separator;
    String defaultServer = "";
    String codeBase = "";
    int useDefaultServer = 0;
    AsyncTaskThread fileWriterTask = null;
    String pendingFileWrites = ",";

    public static Locale locale = Locale.ENGLISH;
    public static int apiLevel = 0;
    public static int osVersion = -1;
    public static boolean permissionDenied = false;
    public static boolean fullStopRequested = false;
    public static boolean serverAddressChanged = false;
    public static int stopReason = 0;
    public static boolean ffmpegCheckDisabled = false;

    // ---- SIP and registration state ----
    boolean isRegistered = false;
    boolean isRegistering = false;
    int sipStatus = 0;
    int registerProgress = 0;
    long lastStackRestart = 0;
    long lastEventTime = 0;
    int activeCount = 0;
    boolean autoReconnect = true;

    // ---- transport (TlsConnection) ----
    int transportMode = 1;
    int transportPort = 0;
    int tlsValidation = 0;
    String tlsProtocol = "";
    SSLContext sslContext = null;
    String clientCertPath = "";
    String keyStoreType = "";
    String keyStorePassword = "";
    String tlsCertFile = "";
    int allowMultiple = 0;
    boolean singleConnection = false;
    boolean randomTrafficClass = false;
    int trafficClass = 0;
    int tcpNoDelay = 1;
    int socketBuffer = 0;
    long onlineTime = 0;
    long lastReceiveTime = 0;
    long lastErrorTime = 0;
    int networkUnreachable = 0;
    int failureCount = 0;
    int sendState = 0;
    int listenPort = 0;
    boolean resetRetries = false;
    boolean quietErrors = false;
    boolean blockIncoming = false;
    boolean preferProxy = false;
    boolean proxyEnabled = false;
    String proxyAddress = "";
    Proxy proxy = null;
    String proxyAuthHeader = "";
    String proxyUsername = "";
    String proxyPassword = "";
    int proxyStatus = 20;
    String defaultProxyHost = "";
    int defaultProxyPort = 0;
    byte xorKey = 0;
    public static int xorMode = 0;
    public static int keyOffset = 0;
    byte markerStart = 0;
    int markerXor2 = 0;
    int markerXor3 = 0;
    int markerXor4 = 0;
    int markerXor5 = 0;

    // ---- DNS, HTTP, licence ----
    String runningDnsLookups = ";";
    int srvLookupsRunning = 0;
    int aLookupsRunning = 0;
    int localIpLookupsRunning = 0;
    String lastSrvQuery = "";
    String lastSrvAnswer = "";
    int srvAnswerReady = 0;
    String lastAQuery = "";
    String lastAAnswer = "";
    int aAnswerReady = 0;
    int altDnsResolver = 0;
    String pendingAddressLookups = ",";
    String resolvedServers = ",";
    long serverChangeCount = 0;
    long lastServerChange = 0;
    String localIpFromGoogle = "";
    String contactList = "";
    String contactListServer = "";
    String existingContacts = "";
    String missingContacts = "";
    boolean checkContactsOnServer = false;

    // ---- audio ----
    Object activeAudioClip = null;
    boolean ringtoneMuted = false;
    boolean audioReady = false;
    long lastAudioStart = 0;
    int audioLocalPort = 0;
    long lastPlaybackTime = 0;
    int audioErrors = 0;
    int micMuteMode = 0;
    long micMutedUntil = 0;
    int aecFilterLength = 1920;
    int aecBufferCount = 3;
    boolean aecFailed = false;
    int aecState = 0;
    int aecInstanceCounter = 0;
    long aecInitTime = 0;
    final Object aecInitLock = new Object();
    String aecDescription = "";
    String aecLoadFromWeb = "";
    String libExtensionOverride = "";
    int libVersion = 1;
    public static int libLoadCounter = 0;

    // ---- video ----
    Endpoint videoEndpoint = null;
    Endpoint recordingEndpoint = null;
    AsyncTaskThread videoDevicesTask = null;
    String sendVideoCodec = "H264";
    String recvVideoCodec = "H264";
    String videoSessionId = "";
    String videoDevice = "";
    String videoTargetIp = "127.0.0.1";
    String videoInputFile = "";
    int videoSource = 3;
    int videoLocalPort = 0;
    int videoDefaultPort = 0;
    int videoWidth = 0;
    int videoHeight = 0;
    int videoTestMode = 0;
    int testInput = 0;
    int gopSize = -1;
    int recordProfile = 0;
    int wasVideoCall = -1;
    boolean videoRecordActive = false;
    String cameraRecCmd = "";
    String screenRecCmd = "";
    String h264Profile = "";
    String h264PixelFormat = "";
    String h264Level = "";
    String parsedH264Profile = "";
    String parsedH264PixelFormat = "";
    String parsedH264Level = "";
    String parsedH264Extra = "";
    Object ffmpegPathLock = new Object();
    Process ffmpegProcess = null;
    BufferedReader ffmpegStdout = null;
    BufferedReader ffmpegStderr = null;
    int ffmpegState = 0;
    int ffmpegTargetPort = 0;
    boolean ffmpegQuitSent = false;
    boolean ffmpegForceStop = false;
    boolean ffplayForceStop = false;
    Process protectedProcess = null;
    String remotePeer = "";
    int defaultPlayType = 2;
    int windowBorder = 1;
    int autoWindowPosition = 0;
    String playbackCmd = "";
    String playbackSdpFile = "video_play.sdp";
    String playbackTitle = "";
    String playbackWindowTitle = "";
    int playbackPort = 0;
    int playbackWidth = 0;
    int playbackHeight = 0;
    int playbackLeft = -1;
    int playbackTop = -1;
    int playbackOnTop = 0;
    int playbackState = 0;
    boolean playbackStarted = false;
    boolean playbackQuitSent = false;
    Process playbackProcess = null;
    BufferedReader playbackStdout = null;
    BufferedReader playbackStderr = null;
    String previewCmd = "";
    String previewTitle = "";
    String previewWindowTitle = "";
    Object previewWindow = null;
    int previewPort = 0;
    int previewWidth = -1;
    int previewHeight = -1;
    int previewLeft = -1;
    int previewTop = -1;
    int previewOnTop = 0;
    int previewState = 0;
    boolean previewStarted = false;
    boolean previewQuitSent = false;
    Process previewProcess = null;
    BufferedReader previewStdout = null;
    BufferedReader previewStderr = null;
    String previewStreamCmd = "";
    String previewStreamTitle = "";
    String previewStreamWindowTitle = "";
    int previewStreamState = 0;
    boolean previewStreamStarted = false;
    boolean previewStreamQuitSent = false;
    Process previewStreamProcess = null;
    BufferedReader previewStreamStdout = null;
    BufferedReader previewStreamStderr = null;

    // ---- task and thread bookkeeping ----
    String lastTask = "";
    String lastCriticalTask = "";
    String lastBackgroundTask = "";
    long lastTaskTime = 0;
    long lastActiveTime = 0;
    String activityState = "";
    static final Random rnd = new Random();

    public PhoneCore() {
        settings = new Settings();
        if (isLinux()) {
            osType = 3;
        } else if (isMac()) {
            osType = 2;
        } else if (isWindows()) {
            osType = 1;
        }
    }

    // ======================================================================
    // The start of the program
    // ======================================================================

    public static void main(String[] args) {
        PhoneCore core = new PhoneCore();
        if (args.length > 0) {
            core.loadSettings(args[0]);
        }
        core.sipStack = new SipStack(core);
        core.phone = core.sipStack.api;
        new AsyncTaskThread(core, AsyncTaskThread.MATASK_MAINLOGICPREINIT);
        new AsyncTaskThread(core, AsyncTaskThread.MATASK_COMMONINIT2);
        new AsyncTaskThread(core, AsyncTaskThread.MATASK_DELAYEDSTARTUPTASKS);
        new AsyncTaskThread(core, AsyncTaskThread.MATASK_WPAPI_TCPSERVER);
        while (core.exiting == false) {
            pause(200);
        }
        core.log(3, "EVENT,exit");
        System.exit(0);
    }

    /**
     * Loads the settings file: each name=value sets the field of that name on PhoneCore or on
     * Settings. The same file is the store of getSettingInt and setSettingInt.
     */
    void loadSettings(String path) {
        settingsFile = path;
        try (InputStream in = new FileInputStream(path)) {
            settingsStore.load(in);
        } catch (Throwable t) {
            logException(2, "cannot load settings " + path, t);
            return;
        }
        for (String name : settingsStore.stringPropertyNames()) {
            if (setField(this, name, settingsStore.getProperty(name).trim()) == false
                    && setField(settings, name, settingsStore.getProperty(name).trim()) == false) {
                log(4, "WARNING,unknown setting " + name);
            }
        }
    }

    static boolean setField(Object target, String name, String value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            Class<?> t = f.getType();
            if (t == String.class) {
                f.set(target, value);
            } else if (t == int.class) {
                f.setInt(target, parseInt(value, 0));
            } else if (t == long.class) {
                f.setLong(target, Long.parseLong(value));
            } else if (t == boolean.class) {
                f.setBoolean(target, isTrueText(value));
            } else if (t == byte.class) {
                f.setByte(target, (byte) parseInt(value, 0));
            } else {
                return false;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    int getSettingInt(String name, int def) {
        synchronized (settingsStore) {
            return parseInt(settingsStore.getProperty(name, ""), def);
        }
    }

    void setSettingInt(String name, int value) {
        synchronized (settingsStore) {
            settingsStore.setProperty(name, intToStr(value));
            if (settingsFile.length() < 1) {
                return;
            }
            try (OutputStream out = new FileOutputStream(settingsFile)) {
                settingsStore.store(out, null);
            } catch (Throwable t) {
                logException(3, "cannot save settings " + settingsFile, t);
            }
        }
    }

    // ======================================================================
    // Plain helpers
    // ======================================================================

    public static String intToStr(int i) {
        return Integer.toString(i);
    }

    public static String str(int i) {
        return intToStr(i);
    }

    public static String toStr(int i) {
        return intToStr(i);
    }

    public static String num(int i) {
        return intToStr(i);
    }

    public static String numToStr(int i) {
        return intToStr(i);
    }

    public static String numText(int i) {
        return intToStr(i);
    }

    public static String longToStr(long l) {
        return Long.toString(l);
    }

    public static String longStr(long l) {
        return longToStr(l);
    }

    public static String floatToStr(float f) {
        return Float.toString(f);
    }

    public static String boolToStr(boolean b) {
        return b ? "true" : "false";
    }

    public static String boolStr(boolean b) {
        return boolToStr(b);
    }

    public static String flagStr(boolean b) {
        return boolToStr(b);
    }

    public static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Throwable t) {
            return def;
        }
    }

    static boolean isTrueText(String s) {
        s = s.trim().toLowerCase(locale);
        return s.equals("true") || s.equals("yes") || s.equals("on") || parseInt(s, 0) > 0;
    }

    boolean isTrue(String s) {
        return s != null && isTrueText(s);
    }

    public static long tickMs() {
        return System.currentTimeMillis();
    }

    public static long now() {
        return tickMs();
    }

    long getRunningTime() {
        return tickMs() - startTime;
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Throwable t) {
        }
    }

    public static String bytesToText(byte[] b, int offset, int len) {
        return new String(b, offset, len, StandardCharsets.UTF_8);
    }

    public static String decodeString(byte[] b, int offset, int len) {
        return bytesToText(b, offset, len);
    }

    public static byte[] encodeBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(String s) {
        return encodeBytes(s);
    }

    public static String getSysProperty(String name) {
        try {
            String v = System.getProperty(name);
            return v == null ? "" : v;
        } catch (Throwable t) {
            return "";
        }
    }

    public static boolean isWindows() {
        return getSysProperty("os.name").toLowerCase(locale).startsWith("windows");
    }

    public static boolean isLinux() {
        return getSysProperty("os.name").toLowerCase(locale).contains("linux") && !isAndroid();
    }

    boolean isMac() {
        return getSysProperty("os.name").toLowerCase(locale).contains("mac");
    }

    public static boolean isAndroid() {
        return getSysProperty("java.vendor").toLowerCase(locale).contains("android");
    }

    public static boolean is32Bit() {
        String m = getSysProperty("sun.arch.data.model");
        if (m.length() > 0) {
            return m.equals("32");
        }
        return !getSysProperty("os.arch").contains("64");
    }

    public static boolean isVideoSupported() {
        return !isAndroid();
    }

    String libExtension() {
        if (isWindows()) {
            return "dll";
        }
        if (isMac()) {
            return "dylib";
        }
        return "so";
    }

    String getAppTitle() {
        return "Quarivia";
    }

    int random(int min, int max) {
        return randomBetween(min, max);
    }

    int randomInt(int min, int max) {
        return randomBetween(min, max);
    }

    int randomBetween(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + rnd.nextInt(max - min + 1);
    }

    String replaceText(String s, String what, String with) {
        if (s == null || what == null || what.length() < 1) {
            return s;
        }
        return s.replace(what, with);
    }

    /**
     * Replaces the text between the first start marker and the end marker after it.
     */
    String replaceBetween(String s, String start, String end, String with) {
        int a = s.indexOf(start);
        if (a < 0) {
            return s;
        }
        a += start.length();
        int b = s.indexOf(end, a);
        if (b < 0) {
            return s;
        }
        return s.substring(0, a) + with + s.substring(b);
    }

    /**
     * Replaces each separator by another; with trim, empty parts and the outer separators go.
     */
    String replaceSeparator(String s, String sep, String with, boolean trim) {
        if (!trim) {
            return s.replace(sep, with);
        }
        StringBuilder sb = new StringBuilder();
        for (String part : s.split(java.util.regex.Pattern.quote(sep))) {
            if (part.trim().length() > 0) {
                if (sb.length() > 0) {
                    sb.append(with);
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    /**
     * The text before the separator; without it the whole text, or "" when wholeIfMissing is
     * false.
     */
    String substringBefore(String s, String sep, boolean wholeIfMissing) {
        int i = s.indexOf(sep);
        if (i < 0) {
            return wholeIfMissing ? s : "";
        }
        return s.substring(0, i);
    }

    String substringAfter(String s, String sep, boolean wholeIfMissing) {
        int i = s.indexOf(sep);
        if (i < 0) {
            return wholeIfMissing ? s : "";
        }
        return s.substring(i + sep.length());
    }

    String substringBetween(String s, String start, String end) {
        int a = s.indexOf(start);
        if (a < 0) {
            return s;
        }
        a += start.length();
        int b = s.indexOf(end, a);
        return b < 0 ? s.substring(a) : s.substring(a, b);
    }

    /**
     * Host of "host:port", "[v6]:port" or a plain host.
     */
    String hostPart(String hostport) {
        if (hostport == null) {
            return "";
        }
        hostport = hostport.trim();
        if (hostport.startsWith("[")) {
            return substringBetween(hostport, "[", "]");
        }
        int i = hostport.lastIndexOf(':');
        if (i < 0 || hostport.indexOf(':') != i) {
            return hostport;
        }
        return hostport.substring(0, i);
    }

    int portPart(String hostport, int def) {
        if (hostport == null) {
            return def;
        }
        int close = hostport.lastIndexOf(']');
        int i = hostport.lastIndexOf(':');
        if (i < 0 || i < close || (close < 0 && hostport.indexOf(':') != i)) {
            return def;
        }
        return parseInt(hostport.substring(i + 1), def);
    }

    String hostPort(String host, int port) {
        return formatAddress(host, port);
    }

    String formatAddress(String host, int port) {
        if (host == null) {
            host = "";
        }
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        return host + ":" + intToStr(port);
    }

    /**
     * Host of an address such as "host:port" or "http://host:port/path"; def when none.
     */
    String parseHost(String def, String url) {
        String h = hostPart(substringBefore(substringAfter(url, "://", true), "/", true));
        return h.length() > 0 ? h : def;
    }

    int parsePort(int def, String url) {
        return portPart(substringBefore(substringAfter(url, "://", true), "/", true), def);
    }

    boolean isIpAddress(String s) {
        if (s == null || s.length() < 2) {
            return false;
        }
        if (s.indexOf(':') >= 0) {
            return s.matches("[0-9a-fA-F:.]+");
        }
        return s.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    }

    boolean isValidAddress(String s) {
        return s != null && s.length() > 1 && !s.equals("-") && s.indexOf(' ') < 0;
    }

    /**
     * Splits a command line at spaces, keeping double-quoted parts whole (without the quotes).
     */
    String[] splitCommand(String cmd) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : cmd.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                if (any || cur.length() > 0) {
                    parts.add(cur.toString());
                }
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
            }
        }
        if (any || cur.length() > 0) {
            parts.add(cur.toString());
        }
        return parts.toArray(new String[0]);
    }

    // ======================================================================
    // Logging
    // ======================================================================

    void putToLog(int level, String text) {
        if (level <= logLevel) {
            System.out.println(longToStr(getRunningTime()) + " " + intToStr(level) + " " + text);
        }
    }

    void log(int level, String text) {
        putToLog(level, text);
    }

    void logException(int level, String text, Throwable t) {
        putToLog(level, "ERROR," + text + ": " + t);
        if (level <= logLevel && logLevel >= 6) {
            t.printStackTrace(System.out);
        }
    }

    void logError(int level, String text, Throwable t) {
        logException(level, text, t);
    }

    void logWarning(int level, String text, Throwable t) {
        logException(level, text, t);
    }

    void handleError(int level, String text, Throwable t) {
        logException(level, text, t);
    }

    void traceException(int level, String text, Throwable t) {
        logException(level, text, t);
    }

    public static void logFatal(String text) {
        System.err.println("FATAL," + text);
    }

    public static void fatal(String text) {
        logFatal(text);
    }

    // ======================================================================
    // Files
    // ======================================================================

    boolean fileExists(String path) {
        return path != null && path.length() > 0 && new File(path).isFile();
    }

    boolean fileExistsWithSize(String path, long min) {
        return fileExists(path) && new File(path).length() >= min;
    }

    boolean deleteFile(String path) {
        return path != null && path.length() > 0 && new File(path).delete();
    }

    String readTextFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            logException(4, "cannot read " + path, t);
            return "";
        }
    }

    boolean writeFile(String text, String path) {
        return writeTextFile(text, path, false);
    }

    boolean writeTextFile(String text, String path, boolean append) {
        return writeBytes(encodeBytes(text), -1, path, append);
    }

    boolean writeBinaryFile(byte[] data, int length, String path) {
        return writeBytes(data, length, path, false);
    }

    private boolean writeBytes(byte[] data, int length, String path, boolean append) {
        if (length < 0 || length > data.length) {
            length = data.length;
        }
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(data, 0, length);
            return true;
        } catch (Throwable t) {
            logException(3, "cannot write " + path, t);
            return false;
        }
    }

    /**
     * Copies a file; a copy onto itself leaves the file as it is.
     */
    boolean copyFile(String from, String to) {
        try {
            File f = new File(from);
            File t = new File(to);
            if (f.getCanonicalPath().equals(t.getCanonicalPath())) {
                return f.isFile();
            }
            Files.copy(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Throwable t) {
            logException(3, "cannot copy " + from + " to " + to, t);
            return false;
        }
    }

    /**
     * A file that failed to load before.
     */
    boolean isBadFile(String path) {
        return badFiles.contains(path);
    }

    final List<String> badFiles = new ArrayList<>();

    String normalizeDir(String dir) {
        if (dir.length() > 0 && !dir.endsWith(pathSeparator) && !dir.endsWith("/")) {
            dir += pathSeparator;
        }
        return dir;
    }

    // ======================================================================
    // Task and thread bookkeeping
    // ======================================================================

    void onTaskStart(String name) {
        lastTask = name;
        lastTaskTime = tickMs();
    }

    void markTask(String name) {
        lastTask = name;
        lastTaskTime = tickMs();
    }

    void markCriticalTask(String name) {
        lastCriticalTask = name;
        markTask(name);
    }

    void markBackgroundTask(String name) {
        lastBackgroundTask = name;
    }

    void registerThread(String name) {
        log(6, "EVENT,thread registered " + name + " " + Thread.currentThread().getName());
    }

    void threadStart(String name) {
        registerThread(name);
    }

    void threadStep(String name) {
        lastTask = name;
    }

    void threadReady(String name) {
        lastTask = name;
    }

    void markActive(String reason) {
        activityState = "active";
        lastActiveTime = tickMs();
    }

    void markIdle(String reason) {
        activityState = "idle";
    }

    void markBackground(String reason) {
        activityState = "background";
    }

    /**
     * True with no call and no traffic for a while.
     */
    boolean isIdle() {
        return !isInCall() && tickMs() - Math.max(lastReceiveTime, lastActiveTime) > 60000;
    }

    /**
     * A desktop program is never in the background.
     */
    boolean isBackground() {
        return false;
    }

    // ======================================================================
    // Network state (issue: TLS transport)
    // ======================================================================

    boolean checkConnectivity() {
        return true;
    }

    int connectionType() {
        return 1;
    }

    boolean isPermissionBlocked() {
        return false;
    }

    boolean canReconnect() {
        return !exiting && !shuttingDown;
    }

    /**
     * True only while something can answer the proxy credentials request through
     * settings.asyncneedproxyauthui; this program has no dialog.
     */
    boolean canAskUser() {
        return false;
    }

    boolean shortTimeouts() {
        return false;
    }

    int socketBufferSize(boolean send, int a, int b) {
        return socketBuffer;
    }

    boolean wasReachable(String hostport) {
        return false;
    }

    void markFailed(String host) {
    }

    int resolveHostState(String host, int def) {
        return def;
    }

    boolean isKnownHost(String host) {
        return false;
    }

    String domainForPort(int port) {
        return "";
    }

    String refreshAddress(String host) {
        return "";
    }

    String addressHost(InetSocketAddress a) {
        return a.getHostString();
    }

    // ======================================================================
    // Auth, TLS and the tunnel encodings (issues: TLS transport, proxy and tunnel)
    // ======================================================================

    /**
     * The whole Basic "Proxy-Authorization" header line for a challenge.
     */
    String authHeader(String challenge, String user, String password) {
        return "Proxy-Authorization: Basic " + java.util.Base64.getEncoder().encodeToString(encodeBytes(user + ":" + password));
    }

    /**
     * The whole Digest header line (RFC 2617, MD5, qop=auth when offered) answering the
     * challenge header line; "Authorization" for a WWW-Authenticate challenge, else
     * "Proxy-Authorization".
     */
    String digestAuth(String challenge, String uri, String method, String user, String password) {
        try {
            String realm = challengeParam(challenge, "realm");
            String nonce = challengeParam(challenge, "nonce");
            String opaque = challengeParam(challenge, "opaque");
            String qop = challengeParam(challenge, "qop");
            String ha1 = md5Hex(user + ":" + realm + ":" + password);
            String ha2 = md5Hex(method + ":" + uri);
            String head = challenge.toLowerCase(locale).startsWith("www-authenticate") ? "Authorization" : "Proxy-Authorization";
            String line = head + ": Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"";
            if (("," + qop.replace(" ", "") + ",").contains(",auth,")) {
                String cnonce = Long.toHexString(rnd.nextLong());
                line += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\""
                        + md5Hex(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
            } else {
                line += ", response=\"" + md5Hex(ha1 + ":" + nonce + ":" + ha2) + "\"";
            }
            if (opaque.length() > 0) {
                line += ", opaque=\"" + opaque + "\"";
            }
            return line + ", algorithm=MD5";
        } catch (Throwable t) {
            logException(3, "digest auth", t);
            return "";
        }
    }

    /**
     * A parameter of an authentication header, quoted or not; "" when missing.
     */
    static String challengeParam(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[ ,]" + name + "=(\"([^\"]*)\"|([^,\\s]*))").matcher(header);
        if (!m.find()) {
            return "";
        }
        return m.group(2) != null ? m.group(2) : m.group(3);
    }

    static String md5Hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(encodeBytes(s))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    void prepareSsl() {
    }

    void initHttps() {
    }

    boolean downloadTlsCertificate(boolean force) {
        return false;
    }

    int buildKeyPacket(byte[] data, byte key, boolean a, boolean b, boolean c) {
        return 0;
    }

    int keyPacketType(byte[] data, int len) {
        return 0;
    }

    int decodeInto(byte[] dst, int offset, byte[] src, int len) {
        System.arraycopy(src, 0, dst, offset, len);
        return offset + len;
    }

    // ======================================================================
    // DNS, HTTP, licence, geo (issue: network lookup tasks)
    // ======================================================================

    String lookupSrv(String name, boolean force, int timeoutMs) {
        return "";
    }

    String lookupA(String name, boolean force, int timeoutMs) {
        return "";
    }

    String lookupAAlt(String name, boolean force, int timeoutMs) {
        return "";
    }

    int parseLookupOptions(String options) {
        return 0;
    }

    String resolveServerAddress(String host, int port, int options, boolean wait) {
        return "";
    }

    String getCurrentAddress(String host, boolean resolve) {
        return "";
    }

    void updateServerAddress(String host, String address, boolean save) {
    }

    void reloadServerSettings() {
    }

    boolean isSipServerHost(String host) {
        return false;
    }

    String httpRequest(String url, String postData) {
        return "";
    }

    String apiRequest(String request) {
        return "";
    }

    URL toUrl(String url) throws Exception {
        return new URL(url);
    }

    String getCodeBase() {
        return codeBase;
    }

    boolean checkLicense(String key) {
        return false;
    }

    void userLicenseKeyInput(String key) {
    }

    void displayLicenseError() {
    }

    void checkGeoLocation(boolean force) {
    }

    String getLocalIpFromGoogle() {
        return "";
    }

    void commonInit2() {
    }

    void sendNotification(String text) {
        log(5, "EVENT,notification " + text);
    }

    // ======================================================================
    // Audio (issue: call audio) and the echo canceller library (issue: AEC)
    // ======================================================================

    int getMixerInfo() {
        return 0;
    }

    String refreshMixers() {
        return "";
    }

    int getAudioConfig() {
        return 0;
    }

    boolean isAudioActive() {
        return false;
    }

    boolean isInCall() {
        return false;
    }

    boolean loadLibrary(String name) {
        return false;
    }

    boolean loadLibraryFromDir(String name) {
        return false;
    }

    boolean isAecSupportedOs() {
        return true;
    }

    // ======================================================================
    // Processes and video (issue: video tasks)
    // ======================================================================

    boolean isProcessAlive(Process p) {
        return p != null && p.isAlive();
    }

    void stopProcess(Process p, boolean force) {
    }

    void killProcessesByName(String name) {
    }

    String getFfmpegPath(boolean encoder, boolean cachedOnly) {
        return "";
    }

    String enumerateVideoDevices(int type, boolean force) {
        return "";
    }

    String getVideoDevices() {
        return "";
    }

    void precheckVideoDevices(int type) {
    }

    int getPayloadType(String codec) {
        return 0;
    }

    int getCodecType(String codec) {
        return 0;
    }

    String codecName(int codecType) {
        return "";
    }

    String videoTypeName(int type) {
        return "";
    }

    int getVideoQuality(Endpoint ep, int payloadType) {
        return 0;
    }

    int getMaxBitrate(Endpoint ep, int payloadType) {
        return 0;
    }

    int getMaxFramerate(Endpoint ep, int payloadType) {
        return 0;
    }

    String getProfileLevelId(Endpoint ep, int payloadType, boolean a) {
        return "";
    }

    boolean parseProfileLevelId(String id) {
        return false;
    }

    String getPacketizationMode(Endpoint ep, int payloadType) {
        return "";
    }

    String getFmtp(Endpoint ep, int payloadType) {
        return "";
    }

    boolean startVideo(Endpoint ep, int type, String a, String reason) {
        return false;
    }
}
