package quarivia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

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
    String privateTemp = ""; // privateTempDir(), made on first use
    String pathSeparator = File.separator;
    String defaultServer = "";
    String codeBase = "";
    int useDefaultServer = 0;
    AsyncTaskThread fileWriterTask = null;
    String pendingFileWrites = ",";
    final Object pendingFileWritesLock = new Object(); // guards pendingFileWrites, which is replaced on each change
    // API server (WpApi): TCP and UDP on apiPort, TLS on apiTlsPort (0: off), outgoing
    // connection to apiHost:apiHostPort ("": off), UDP when apiUdp is 1
    int apiPort = 18600;
    int apiTlsPort = 0;
    String apiKeyStore = "";
    String apiKeyStorePassword = "";
    String apiHost = "";
    int apiHostPort = 0;
    int apiUdp = 0;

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
    /**
     * nextInt(127) gives 0..126, so the key is never 0, which would leave the bytes unchanged.
     */
    byte xorKey = (byte) (1 + rnd.nextInt(127)); // this phone's tunnel key, 1..127
    public static int xorMode = 1;
    public static int keyOffset = 0;
    // packet marker of the tunnel: start byte (or '.'), any byte r, then r ^ markerXor2..5
    final byte markerStart = (byte) 0xA5;
    final byte markerXor2 = (byte) 0x9A;
    final byte markerXor3 = (byte) 0xC3;
    final byte markerXor4 = (byte) 0x5E;
    final byte markerXor5 = (byte) 0xF0;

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
    String dnsServer = "";
    /**
     * 300000 ms: DNS answers are reused for 5 minutes.
     */
    int dnsCacheMs = 300000;
    final Map<String, String> dnsCache = new ConcurrentHashMap<>();
    final Map<String, String> serverAddresses = new ConcurrentHashMap<>();
    String probeHost = "";
    String geoServer = "";
    String geoLocation = "";
    String licenseServer = "";
    String licenseKey = "";
    String licenseError = "";
    // not a settings field: only the licence server's answer sets it
    final AtomicBoolean licensed = new AtomicBoolean(false);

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
    String ffmpegPath = "";
    String ffplayPath = "";
    String videoDeviceList = null;
    int videoQuality = 0;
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
    /**
     * One generator shared by all threads (java.util.Random is thread-safe): RTP start values, the
     * tunnel key, the Digest cnonce and random ports.
     */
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
        // Settings load before the stack is built, so its constructor and the start tasks see
        // them.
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
        // The main thread only waits; API_Exit sets exiting, and System.exit then ends the task
        // threads too.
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
        // A PhoneCore field wins over a Settings field of the same name; values are trimmed first.
        for (String name : settingsStore.stringPropertyNames()) {
            if (setField(this, name, settingsStore.getProperty(name).trim()) == false
                    && setField(settings, name, settingsStore.getProperty(name).trim()) == false) {
                log(4, "WARNING,unknown setting " + name);
            }
        }
    }

    static boolean setField(Object target, String name, String value) {
        try {
            // getDeclaredField finds only fields declared on that class itself, static ones
            // included, where the target is ignored. A final field, or one of a type not handled
            // here, gives false, which loadSettings reports as unknown.
            Field f = target.getClass().getDeclaredField(name);
            Class<?> t = f.getType();
            if (t == String.class) {
                f.set(target, value);
            } else if (t == int.class) {
                // Unreadable int text sets 0, while unreadable long text throws and leaves the
                // field as it was.
                f.setInt(target, parseInt(value, 0));
            } else if (t == long.class) {
                f.setLong(target, Long.parseLong(value));
            } else if (t == boolean.class) {
                f.setBoolean(target, isTrueText(value));
            } else if (t == byte.class) {
                // Wraps to a byte: "200" becomes -56.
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
        // Locked like setSetting, so no read runs during a save.
        synchronized (settingsStore) {
            return parseInt(settingsStore.getProperty(name, ""), def);
        }
    }

    void setSettingInt(String name, int value) {
        setSetting(name, intToStr(value));
    }

    /**
     * Sets a value of the settings store and saves the settings file.
     */
    void setSetting(String name, String value) {
        synchronized (settingsStore) {
            settingsStore.setProperty(name, value);
            // Without a settings file the value lives only in memory.
            if (settingsFile.length() < 1) {
                return;
            }
            // The whole store is rewritten: the values from the file and all those set since.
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
            // Trims first; null or unreadable text gives def.
            return Integer.parseInt(s.trim());
        } catch (Throwable t) {
            return def;
        }
    }

    static boolean isTrueText(String s) {
        s = s.trim().toLowerCase(locale);
        // true, yes or on in any case, or a positive number; anything else, "0" and "" included,
        // is false.
        return s.equals("true") || s.equals("yes") || s.equals("on") || parseInt(s, 0) > 0;
    }

    boolean isTrue(String s) {
        return s != null && isTrueText(s);
    }

    public static long tickMs() {
        // Wall-clock milliseconds, so measured intervals move when the system clock is set.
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
        // Both ends are included, so randomBetween(14020, 15000) can give 15000; max <= min gives
        // min.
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
        // The markers stay: ("a[x]b", "[", "]", "y") gives "a[y]b". A missing marker returns s
        // unchanged.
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
        // With ",a,,b,", sep "," and with ";" the result is "a;b".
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
        // A missing start gives the whole text, a missing end everything after start.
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
        // "host:5060" gives "host" and a bracketed host gives the text inside the brackets; an
        // unbracketed IPv6 address, with several colons, is returned whole.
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
        // No port when the last colon is inside brackets or an unbracketed address has several
        // colons; unreadable digits give def too.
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
        // A host with a colon, such as a bare IPv6 address, gets brackets, so the port that
        // follows stays separable.
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        return host + ":" + intToStr(port);
    }

    /**
     * Host of an address such as "host:port" or "http://host:port/path"; def when none.
     */
    String parseHost(String def, String url) {
        // A non-empty def wins over the URL; parsePort likewise keeps a def above 0.
        return def.length() > 0 ? def : hostPart(substringBefore(substringAfter(url, "://", true), "/", true));
    }

    int parsePort(int def, String url) {
        return def > 0 ? def : portPart(substringBefore(substringAfter(url, "://", true), "/", true), def);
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
            // A quote toggles quoting and marks the part as present, so "" gives an empty
            // argument, while runs of spaces give no empty parts. a "b c" "" splits into a, b c
            // and an empty part.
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
        // Lower levels matter more; a line shows when its level is at most logLevel, as "runningMs
        // level text".
        if (level <= logLevel) {
            System.out.println(longToStr(getRunningTime()) + " " + intToStr(level) + " " + text);
        }
    }

    void log(int level, String text) {
        putToLog(level, text);
    }

    void logException(int level, String text, Throwable t) {
        putToLog(level, "ERROR," + text + ": " + t);
        // Stack traces only at logLevel 6 and above.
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
        // A negative or too large length writes the whole array.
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
            // Same canonical path: nothing is copied, and the result is true only when the file
            // exists.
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
        // An empty folder stays empty, so a name that follows is relative to the working folder.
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
        // 60 s without a received packet or marked activity, and no call.
        return !isInCall() && tickMs() - Math.max(lastReceiveTime, lastActiveTime) > 60000;
    }

    /**
     * A desktop program is never in the background.
     */
    boolean isBackground() {
        return false;
    }

    // ======================================================================
    // Network state
    // ======================================================================

    /**
     * Is there a non-loopback interface up; sets networkUnreachable.
     */
    boolean checkConnectivity() {
        boolean up = false;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    up = true;
                    break;
                }
            }
        } catch (Throwable t) {
            logException(4, "connectivity check", t);
            // An error keeps the previous answer.
            return networkUnreachable < 1;
        }
        networkUnreachable = up ? 0 : 1;
        return up;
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

    /**
     * What the transport learned of a host: reached, failures, resolved address, domain name.
     */
    static class HostRecord {
        boolean reached = false;
        int failed = 0;
        String address = "";
        String domain = "";
    }

    final Map<String, HostRecord> hosts = new ConcurrentHashMap<>();

    HostRecord hostRecord(String host) {
        // Keys are lower case, so host names match in any case.
        return hosts.computeIfAbsent(host.toLowerCase(locale), k -> new HostRecord());
    }

    boolean wasReachable(String hostport) {
        return hostRecord(hostPart(hostport)).reached;
    }

    void markFailed(String host) {
        HostRecord r = hostRecord(host);
        r.reached = false;
        r.failed++;
        log(5, "EVENT,host failed " + host + " (" + intToStr(r.failed) + ")");
    }

    /**
     * Records the host as reached (the transport calls it where a connect or a write got
     * through) and gives its state: 1 reached, 2 reached after failures; def without a host.
     */
    int resolveHostState(String host, int def) {
        if (host == null || host.length() < 1) {
            return def;
        }
        HostRecord r = hostRecord(host);
        r.reached = true;
        return r.failed > 0 ? 2 : 1;
    }

    /**
     * A host the settings name (server, server domain, proxy): its certificate is checked for
     * the name as given.
     */
    boolean isKnownHost(String host) {
        return host.length() > 0 && (host.equalsIgnoreCase(hostPart(settings.serveraddr))
                || host.equalsIgnoreCase(hostPart(settings.serverdomainandport)) || host.equalsIgnoreCase(hostPart(settings.proxyaddr)));
    }

    /**
     * The server's domain name for a connection on that port: the host of serverdomainandport
     * when it names that port or none, else the server address.
     */
    String domainForPort(int port) {
        String d = settings.serverdomainandport;
        // portPart returns port when d names none, so a domain without a port applies to every
        // port.
        if (d.length() > 0 && portPart(d, port) == port) {
            return hostPart(d);
        }
        return hostPart(settings.serveraddr);
    }

    /**
     * Resolves the host (for an address: the name it was resolved from) again through the
     * system resolver; the new address when it differs from the one known, else "".
     */
    String refreshAddress(String host) {
        HostRecord r = hostRecord(host);
        // For an address the lookup uses the domain recorded when it was resolved; none recorded
        // gives "".
        String name = isIpAddress(host) ? r.domain : host;
        if (name.length() < 1) {
            return "";
        }
        String old = isIpAddress(host) ? host : r.address;
        try {
            String addr = InetAddress.getByName(name).getHostAddress();
            // Both directions are recorded, so a later refresh by address finds the name again.
            hostRecord(name).address = addr;
            hostRecord(name).domain = name;
            hostRecord(addr).domain = name;
            // The first resolution, with no old address, gives "": only a change is reported.
            if (old.length() > 0 && !old.equals(addr)) {
                return addr;
            }
        } catch (Throwable t) {
            log(4, "WARNING,cannot resolve " + name + ": " + t);
        }
        return "";
    }

    String addressHost(InetSocketAddress a) {
        return a.getHostString();
    }

    // ======================================================================
    // Auth, TLS and the tunnel encodings
    // ======================================================================

    /**
     * The whole Basic "Proxy-Authorization" header line for a challenge.
     */
    String authHeader(String challenge, String user, String password) {
        // The challenge is not used; the value is Base64 of "user:password".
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
            // Commas around the list make ",auth," match only the whole word: "auth,auth-int"
            // matches, "auth-int" alone does not.
            if (("," + qop.replace(" ", "") + ",").contains(",auth,")) {
                // A new cnonce each time, so the nonce count stays 00000001.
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
        // The name must follow a space or comma, so "nonce" does not match inside "cnonce"; names
        // match in any case.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[ ,]" + name + "=(\"([^\"]*)\"|([^,\\s]*))").matcher(header);
        if (!m.find()) {
            return "";
        }
        return m.group(2) != null ? m.group(2) : m.group(3);
    }

    static String md5Hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(encodeBytes(s))) {
            // 32 lower-case hex digits, the form the Digest hashes are built from.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Where downloadTlsCertificate stores the server's chain (PEM): tlsCertFile, else a file in
     * workFolder.
     */
    String tlsCertPath() {
        return tlsCertFile.length() > 0 ? tlsCertFile : normalizeDir(workFolder) + "tlscerts.pem";
    }

    /**
     * Builds sslContext with the client certificate: trust-all below validation level 2, else
     * trusting the chain downloadTlsCertificate stored (none stored: null, the JDK's trust).
     */
    void prepareSsl() {
        try {
            TrustManager[] trust = {trustAll()};
            // Below level 2 every server certificate is accepted.
            if (tlsValidation >= 2) {
                if (!fileExists(tlsCertPath())) {
                    sslContext = null;
                    return;
                }
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(null, null);
                try (InputStream in = new FileInputStream(tlsCertPath())) {
                    for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                        // Aliases server0, server1, ... follow the store's size, so every
                        // certificate of the stored chain is kept.
                        ks.setCertificateEntry("server" + intToStr(ks.size()), c);
                    }
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                trust = tmf.getTrustManagers();
            }
            SSLContext ctx = SSLContext.getInstance(tlsProtocol.length() > 0 ? tlsProtocol : "TLS");
            ctx.init(clientKeyManagers(), trust, null);
            sslContext = ctx;
        } catch (Throwable t) {
            // On failure sslContext keeps its previous value.
            logException(3, "prepare ssl", t);
        }
    }

    /**
     * The key managers of the client certificate in clientCertPath; null when none is set.
     */
    KeyManager[] clientKeyManagers() throws Exception {
        if (clientCertPath.length() < 1) {
            return null;
        }
        KeyStore ks = KeyStore.getInstance(keyStoreType.length() > 0 ? keyStoreType : "PKCS12");
        try (InputStream in = new FileInputStream(clientCertPath)) {
            // The same password opens the store and its key.
            ks.load(in, keyStorePassword.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, keyStorePassword.toCharArray());
        return kmf.getKeyManagers();
    }

    static X509TrustManager trustAll() {
        return new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        };
    }

    /**
     * The same trust for HTTPS requests: their default socket factory comes from sslContext.
     */
    void initHttps() {
        if (sslContext == null) {
            prepareSsl();
        }
        if (sslContext != null) {
            // This sets the default for every HttpsURLConnection in the JVM, httpRequest included.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
    }

    /**
     * Fetches the certificate chain of the SIP server (serveraddr, serverport) over TLS, taking
     * whatever it shows, stores it in tlsCertPath() and builds sslContext from it. Without force
     * a chain stored before is kept.
     */
    boolean downloadTlsCertificate(boolean force) {
        String path = tlsCertPath();
        if (!force && fileExistsWithSize(path, 1)) {
            prepareSsl();
            return true;
        }
        String host = hostPart(settings.serveraddr);
        int port = portPart(settings.serveraddr, settings.serverport);
        // A missing or too small port means 5061, the SIPS port.
        if (port < 7) {
            port = 5061;
        }
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Trust-all is needed here: the chain is fetched before any trust for it exists.
            ctx.init(clientKeyManagers(), new TrustManager[] {trustAll()}, null);
            StringBuilder pem = new StringBuilder();
            try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket()) {
                // 10 s to connect and 10 s for each read of the handshake.
                s.connect(new InetSocketAddress(host, port), 10000);
                s.setSoTimeout(10000);
                s.startHandshake();
                for (Certificate c : s.getSession().getPeerCertificates()) {
                    // The PEM body in lines of 64 characters.
                    pem.append("-----BEGIN CERTIFICATE-----\n").append(Base64.getMimeEncoder(64, toBytes("\n")).encodeToString(c.getEncoded()))
                            .append("\n-----END CERTIFICATE-----\n");
                }
            }
            // The stored file is replaced; on a write failure the old trust stays.
            if (!writeTextFile(pem.toString(), path, false)) {
                return false;
            }
            log(3, "EVENT,tls certificates of " + hostPort(host, port) + " stored in " + path);
            prepareSsl();
            return true;
        } catch (Throwable t) {
            logException(3, "tls certificate download from " + hostPort(host, port), t);
            return false;
        }
    }

    static final byte[] KEY_TAG = {(byte) 0xF3, 0x4B, 0x59, (byte) 0xC1};
    static final byte[] CODE_TAG = {0x11, (byte) 0xE4, 0x5C, (byte) 0xA7};

    /**
     * Writes the 7-byte key packet of the XOR tunnel: key byte, KEY_TAG, type and flags, check
     * byte. Type 3 (offset) carries the key minus keyOffset (7 when keyOffset <= 1), type 2 (reply)
     * and type 1 the key itself; server sets flag 0x10. Returns its length.
     */
    int buildKeyPacket(byte[] data, byte key, boolean server, boolean reply, boolean offset) {
        int type = (offset ? 3 : (reply ? 2 : 1)) | (server ? 0x10 : 0);
        // Key 0x20 with offset and keyOffset 0 gives 0x19; without offset it stays 0x20.
        data[0] = offset ? (byte) (key - (keyOffset <= 1 ? 7 : keyOffset)) : key;
        System.arraycopy(KEY_TAG, 0, data, 1, 4);
        data[5] = (byte) type;
        // The check byte covers the first byte and the whole type byte, flag included: key 0x20
        // and type 1 give 0x20 ^ 0x01 ^ 0x5A = 0x7B.
        data[6] = (byte) (data[0] ^ type ^ 0x5A);
        return 7;
    }

    /**
     * Type (1..3) of the key packet at the start of data, 0 when it is none.
     */
    int keyPacketType(byte[] data, int len) {
        if (len < 7 || data[1] != KEY_TAG[0] || data[2] != KEY_TAG[1] || data[3] != KEY_TAG[2] || data[4] != KEY_TAG[3]
                || data[6] != (byte) (data[0] ^ data[5] ^ 0x5A)) {
            return 0;
        }
        // Only the low four bits are the type, so the server flag does not change it.
        int type = data[5] & 0x0F;
        return (type >= 1 && type <= 3) ? type : 0;
    }

    /**
     * Appends src to dst at offset, decoding each whole coded item of the tunnel (CODE_TAG, XOR
     * byte, 2-byte length, payload XOR-ed with that byte); anything else, also a cut item, is
     * copied unchanged, so decoding again changes nothing. Returns the new length of dst.
     */
    int decodeInto(byte[] dst, int offset, byte[] src, int len) {
        int o = offset;
        int i = 0;
        while (i < len) {
            int n = -1;
            // A coded item needs 7 head bytes: the tag, the XOR byte and a big-endian payload
            // length.
            if (i + 7 <= len && src[i] == CODE_TAG[0] && src[i + 1] == CODE_TAG[1] && src[i + 2] == CODE_TAG[2] && src[i + 3] == CODE_TAG[3]) {
                n = ((src[i + 5] & 0xFF) << 8) | (src[i + 6] & 0xFF);
                // An item whose payload runs past len is copied raw.
                if (i + 7 + n > len) {
                    n = -1;
                }
            }
            if (n < 0) {
                dst[o++] = src[i++];
                continue;
            }
            // Decoding only drops 7-byte heads, so dst needs room for offset + len bytes, plus one
            // for the trailing 0.
            for (int j = 0; j < n; j++) {
                dst[o++] = (byte) (src[i + 7 + j] ^ src[i + 4]);
            }
            i += 7 + n;
        }
        // The 0 is not counted in the returned length.
        if (o < dst.length) {
            dst[o] = 0; // the marker search reads past the end
        }
        return o;
    }

    // ======================================================================
    // DNS, HTTP, licence, geo
    // ======================================================================

    /**
     * The best SRV record of a name (lowest priority, then highest weight) as "host:port",
     * through JNDI's DNS provider at dnsServer; "" when none.
     */
    String lookupSrv(String name, boolean force, int timeoutMs) {
        String c = cachedAnswer("SRV " + name, force);
        if (c != null) {
            return c;
        }
        String best = "";
        int bestPrio = Integer.MAX_VALUE;
        int bestWeight = -1;
        for (String r : dnsRecords(name, "SRV", timeoutMs)) {
            // priority weight port target
            String[] f = r.trim().split("\\s+");
            // Fields are priority, weight, port and target; a target of "." means no service
            // there.
            if (f.length < 4 || f[3].equals(".")) {
                continue;
            }
            int prio = parseInt(f[0], 65535);
            int weight = parseInt(f[1], 0);
            // Lowest priority first, then the highest weight; of equal records the first stays.
            if (prio < bestPrio || (prio == bestPrio && weight > bestWeight)) {
                bestPrio = prio;
                bestWeight = weight;
                // The trailing dot of the DNS name is dropped.
                String target = f[3].endsWith(".") ? f[3].substring(0, f[3].length() - 1) : f[3];
                best = formatAddress(target, parseInt(f[2], 0));
            }
        }
        // An empty answer is not cached, so a failed lookup is tried again on the next call.
        return cacheAnswer("SRV " + name, best);
    }

    /**
     * The address of a name through the system resolver; "" when none.
     */
    String lookupA(String name, boolean force, int timeoutMs) {
        String c = cachedAnswer("A " + name, force);
        if (c != null) {
            return c;
        }
        String a = "";
        try {
            // getByName has no timeout of its own; a daemon thread and f.get bound the wait, 30 s
            // when none is given. A timed-out thread runs on until the resolver returns.
            FutureTask<InetAddress> f = new FutureTask<>(() -> InetAddress.getByName(name));
            Thread t = new Thread(f, "dnsA");
            t.setDaemon(true);
            t.start();
            a = f.get(timeoutMs > 0 ? timeoutMs : 30000, TimeUnit.MILLISECONDS).getHostAddress();
        } catch (Throwable t) {
            log(5, "EVENT,dns a lookup failed for " + name + ": " + t);
        }
        return cacheAnswer("A " + name, a);
    }

    /**
     * The first A record of a name through JNDI's DNS provider at dnsServer; "" when none.
     */
    String lookupAAlt(String name, boolean force, int timeoutMs) {
        String c = cachedAnswer("A2 " + name, force);
        if (c != null) {
            return c;
        }
        List<String> r = dnsRecords(name, "A", timeoutMs);
        return cacheAnswer("A2 " + name, r.isEmpty() ? "" : r.get(0).trim());
    }

    /**
     * The records of one type of a name through JNDI's DNS provider, asking dnsServer
     * ("host:port"; empty: the system's servers).
     */
    private List<String> dnsRecords(String name, String type, int timeoutMs) {
        List<String> out = new ArrayList<>();
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        if (dnsServer.length() > 0) {
            env.put(Context.PROVIDER_URL, "dns://" + dnsServer);
        }
        if (timeoutMs > 0) {
            // JNDI takes the first timeout in ms, with one retry.
            env.put("com.sun.jndi.dns.timeout.initial", intToStr(timeoutMs));
            env.put("com.sun.jndi.dns.timeout.retries", "1");
        }
        try {
            DirContext ctx = new InitialDirContext(env);
            try {
                Attribute a = ctx.getAttributes(name, new String[] {type}).get(type);
                for (int i = 0; a != null && i < a.size(); i++) {
                    out.add(a.get(i).toString());
                }
            } finally {
                ctx.close();
            }
        } catch (NameNotFoundException e) {
            log(5, "EVENT,dns " + type + " no such name " + name);
        } catch (Throwable t) {
            logException(4, "dns " + type + " lookup " + name, t);
        }
        return out;
    }

    /**
     * A cached answer younger than dnsCacheMs ("time|answer" in dnsCache); null when forced or none.
     */
    private String cachedAnswer(String key, boolean force) {
        String c = dnsCache.get(key);
        // Entries are "ms|answer" from cacheAnswer; one older than dnsCacheMs counts as none.
        if (force || c == null || tickMs() - Long.parseLong(substringBefore(c, "|", true)) > dnsCacheMs) {
            return null;
        }
        return substringAfter(c, "|", false);
    }

    private String cacheAnswer(String key, String answer) {
        if (answer.length() > 0) {
            dnsCache.put(key, longToStr(tickMs()) + "|" + answer);
        }
        return answer;
    }

    /**
     * Lookup options from a task's text: 1 = "forced" (skip cached answers).
     */
    int parseLookupOptions(String options) {
        return options != null && options.contains("forced") ? 1 : 0;
    }

    /**
     * The address of a SIP server: the A record of its SRV (_sips._tcp) target, else of the host
     * itself; "" when not found. The first address of a host becomes its current one. Without
     * wait the lookup runs as a MATASK_DNSLOOKUP_G task (with port) and the current address is
     * returned.
     */
    String resolveServerAddress(String host, int port, int options, boolean wait) {
        boolean force = (options & 1) != 0;
        if (host == null || host.length() < 1) {
            return "";
        }
        if (wait == false) {
            // Comma-wrapped names stop a second task for a host that is queued already; the list
            // starts with "," so the first name matches too.
            if (pendingAddressLookups.contains("," + host + ",") == false) {
                pendingAddressLookups += host + ",";
                new AsyncTaskThread(this, AsyncTaskThread.MATASK_DNSLOOKUP_G, host, force ? "forced" : "", port);
            }
            // The address known now, "" until the first lookup ends.
            return getCurrentAddress(host, false);
        }
        String ip = host;
        if (isIpAddress(host) == false) {
            // Only the SRV for SIPS over TCP is asked.
            String srv = lookupSrv("_sips._tcp." + host, force, 0);
            String target = hostPart(srv);
            if (target.length() < 1) {
                target = host;
            } else if (host.equalsIgnoreCase(settings.serveraddr)) {
                settings.serverport = portPart(srv, settings.serverport); // the SIP server is reached at the record's port
            }
            // altDnsResolver picks the JNDI lookup; a host without an SRV target is looked up
            // itself.
            ip = altDnsResolver != 0 ? lookupAAlt(target, force, 0) : lookupA(target, force, 0);
            if (ip.length() < 1) {
                return "";
            }
        }
        // The first address stays the current one; updateServerAddress replaces it.
        serverAddresses.putIfAbsent(host, ip);
        return ip;
    }

    /**
     * The address in use for a host ("" when none yet; resolved now when resolve is set).
     */
    String getCurrentAddress(String host, boolean resolve) {
        String a = serverAddresses.get(host);
        if (a != null) {
            return a;
        }
        // With resolve the lookup runs here and is waited for.
        return resolve ? resolveServerAddress(host, 0, 0, true) : "";
    }

    void updateServerAddress(String host, String address, boolean save) {
        serverAddresses.put(host, address);
        log(4, "EVENT,server address of " + host + " is " + address);
    }

    /**
     * Points the running session at the current address of the SIP server host (the proxy when
     * set, else the server), as Session.start does.
     */
    void reloadServerSettings() {
        if (sipStack == null || sipStack.session == null) {
            return;
        }
        String host = settings.proxyaddr.length() > 0 ? settings.proxyaddr : settings.serveraddr;
        String a = getCurrentAddress(host, false);
        // Without a known address the session uses the host name.
        sipStack.session.host = isIpAddress(a) ? a : host;
        log(4, "EVENT,server address in use " + sipStack.session.host);
    }

    boolean isSipServerHost(String host) {
        return host != null && host.length() > 0 && (host.equalsIgnoreCase(settings.serveraddr) || host.equalsIgnoreCase(settings.proxyaddr));
    }

    /**
     * GET, or POST when postData is given; the body of the answer, "" on failure.
     */
    String httpRequest(String url, String postData) {
        try {
            HttpURLConnection c = (HttpURLConnection) toUrl(url).openConnection();
            // 10 s to connect, 15 s to read.
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            // A body turns the request into a POST; null or empty keeps it a GET.
            if (postData != null && postData.length() > 0) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(encodeBytes(postData));
                }
            }
            // A non-2xx answer throws here and gives "".
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            logException(4, "http request " + url, t);
            return "";
        }
    }

    /**
     * Asks the contact server (contactListServer) about the names of the request
     * ("name,name,..."; empty: all); it answers "name:status,...".
     */
    String apiRequest(String request) {
        // A value shorter than 2 characters counts as unset.
        if (contactListServer.length() < 2) {
            log(4, "EVENT,no contact server set");
            return "";
        }
        return httpRequest(contactListServer, request).trim();
    }

    URL toUrl(String url) throws Exception {
        return new URL(url);
    }

    String getCodeBase() {
        return codeBase;
    }

    /**
     * Asks the licence server (licenseServer) about a key (empty: licenseKey); licensed only
     * when it answers "yes", else licenseError holds why ("no,reason" answers give the reason).
     */
    boolean checkLicense(String key) {
        if (key == null || key.length() < 1) {
            key = licenseKey;
        }
        String a = "";
        if (licenseServer.length() > 0) {
            // The key goes URL-encoded as the POST body key=...
            a = httpRequest(licenseServer, "key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)).trim();
        }
        // Only the exact answer "yes" licenses; no server or no answer refuses.
        licensed.set(a.equals("yes"));
        if (licensed.get() == false) {
            // For "no,expired" the reason is "expired"; an answer without a comma is shown whole.
            licenseError = licenseServer.length() < 1 ? "no licence server set" : a.length() < 1 ? "no answer from the licence server" : substringAfter(a, ",", true);
            log(2, "EVENT,licence refused: " + licenseError);
        }
        return licensed.get();
    }

    /**
     * Stores a key the user gave (in the settings file too) and checks it.
     */
    void userLicenseKeyInput(String key) {
        licenseKey = key == null ? "" : key.trim();
        // Saved before the check, so a refused key stays in the settings too.
        setSetting("licenseKey", licenseKey);
        if (checkLicense(licenseKey) == false) {
            displayLicenseError();
        }
    }

    void displayLicenseError() {
        String e = licenseError.length() > 0 ? licenseError : "not licensed";
        log(1, "ERROR,licence: " + e);
        sendNotification("LICENSE,ERROR," + e);
    }

    /**
     * Asks the geo server (geoServer) where this client is and keeps the answer in geoLocation;
     * once known it is asked again only when forced.
     */
    void checkGeoLocation(boolean force) {
        if (force == false && geoLocation.length() > 0) {
            return;
        }
        if (geoServer.length() < 1) {
            log(4, "EVENT,no geo server set");
            return;
        }
        String g = httpRequest(geoServer, "").trim();
        // An empty answer keeps the location known before.
        if (g.length() > 0) {
            geoLocation = g;
        }
        log(4, "EVENT,geo location: " + geoLocation);
    }

    /**
     * The local address of the route to probeHost ("host" or "host:port", port 53 when none);
     * a connected UDP socket sends nothing. "" when it cannot be found.
     */
    String getLocalIpFromGoogle() {
        if (probeHost.length() < 1) {
            return "";
        }
        try (DatagramSocket s = new DatagramSocket()) {
            // Connecting a UDP socket picks the route and the local address without sending a
            // packet.
            s.connect(InetAddress.getByName(hostPart(probeHost)), portPart(probeHost, 53));
            InetAddress a = s.getLocalAddress();
            // The wildcard address means no route was chosen.
            return a == null || a.isAnyLocalAddress() ? "" : a.getHostAddress();
        } catch (Throwable t) {
            logException(4, "local address", t);
            return "";
        }
    }

    /**
     * Second start stage: builds the TLS trust from a stored server chain, resolves the server
     * address, checks the licence in the background and starts the API servers and connections
     * the settings ask for.
     */
    void commonInit2() {
        // A stored chain builds the trust before anything connects.
        if (fileExists(tlsCertPath())) {
            prepareSsl();
        }
        // Waits for the server address before the licence task and the API servers start.
        resolveServerAddress(settings.serveraddr, settings.serverport, parseLookupOptions(""), true);
        new AsyncTaskThread(this, AsyncTaskThread.MATASK_CHECKLICENSE, licenseKey);
        if (apiTlsPort > 0) {
            new AsyncTaskThread(this, AsyncTaskThread.MATASK_WPAPI_TLSSERVER);
        }
        if (apiHost.length() > 0) {
            new AsyncTaskThread(this, AsyncTaskThread.MATASK_WPAPI_TCPCLIENT);
        }
        if (apiUdp > 0) {
            new AsyncTaskThread(this, AsyncTaskThread.MATASK_WPAPI_TCPUDP);
        }
    }

    /**
     * A notification line to every connected API client, and the log.
     */
    void sendNotification(String text) {
        log(5, "EVENT,notification " + text);
        if (phone != null && phone.wpapi != null) {
            phone.wpapi.sendToClients(text);
        }
    }

    // ======================================================================
    // Audio and the echo canceller library
    // ======================================================================

    /** Audio lines open now (call playback and recording, ring tone). */
    final AtomicInteger audioLines = new AtomicInteger();

    /** The number of mixers Java Sound lists. */
    int getMixerInfo() {
        return AudioSystem.getMixerInfo().length;
    }

    /** The names of the mixers that can play or record call audio, comma separated; "" when none. */
    String refreshMixers() {
        String names = "";
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            Mixer m = AudioSystem.getMixer(mi);
            // A mixer counts when it can play or record RingToneHandler.FORMAT.
            if (m.isLineSupported(new DataLine.Info(SourceDataLine.class, RingToneHandler.FORMAT))
                    || m.isLineSupported(new DataLine.Info(TargetDataLine.class, RingToneHandler.FORMAT))) {
                names += (names.length() > 0 ? "," : "") + mi.getName();
            }
        }
        return names;
    }

    /** 1 when call audio can be played, + 2 when it can be recorded; audioReady when both. */
    int getAudioConfig() {
        int cfg = 0;
        if (AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, RingToneHandler.FORMAT))) {
            cfg |= 1;
        }
        if (AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class, RingToneHandler.FORMAT))) {
            cfg |= 2;
        }
        // audioReady only when both directions are supported.
        audioReady = cfg == 3;
        return cfg;
    }

    boolean isAudioActive() {
        return audioLines.get() > 0;
    }

    /**
     * True while an endpoint is in a call (calling, ringing or connected).
     */
    boolean isInCall() {
        Session s = sipStack != null ? sipStack.session : null;
        return s != null && s.inCall();
    }

    /**
     * System.loadLibrary; a library that failed once is listed in badFiles and not tried again.
     */
    boolean loadLibrary(String name) {
        // A library that failed once is not tried again in this run.
        if (isBadFile(name)) {
            return false;
        }
        try {
            System.loadLibrary(name);
            log(5, "EVENT,library loaded " + name);
            return true;
        } catch (Throwable t) {
            badFiles.add(name);
            logException(4, "cannot load library " + name, t);
            return false;
        }
    }

    /**
     * System.load of name.extension from appFolder, else from workDir; failed files go to badFiles.
     */
    boolean loadLibraryFromDir(String name) {
        // appFolder first; an empty folder name is skipped; System.load needs an absolute path.
        for (String dir : new String[] { appFolder, workDir }) {
            String path = normalizeDir(dir) + name + "." + libExtension();
            if (dir.length() < 1 || !fileExists(path) || isBadFile(path)) {
                continue;
            }
            try {
                System.load(new File(path).getAbsolutePath());
                log(5, "EVENT,library loaded from " + path);
                return true;
            } catch (Throwable t) {
                badFiles.add(path);
                logException(4, "cannot load library " + path, t);
            }
        }
        return false;
    }

    /**
     * Where AEC keeps the echo canceller library when workDir is empty: a folder of this phone in
     * the system temp folder that only its user can write (not the shared temp folder itself).
     */
    String privateTempDir() throws java.io.IOException {
        if (privateTemp.length() < 1) {
            // Made once per run, a new folder each run; createTempDirectory gives it a unique
            // name.
            privateTemp = Files.createTempDirectory("mediaench").toString() + pathSeparator;
        }
        return privateTemp;
    }

    /**
     * The echo canceller runs on the desktop systems.
     */
    boolean isAecSupportedOs() {
        return isWindows() || isLinux() || isMac();
    }

    // ======================================================================
    // Processes and video
    // ======================================================================

    boolean isProcessAlive(Process p) {
        return p != null && p.isAlive();
    }

    /**
     * Ends a process (destroy, or destroyForcibly with force) and waits up to 3 s for it.
     */
    void stopProcess(Process p, boolean force) {
        if (p == null) {
            return;
        }
        if (force) {
            p.destroyForcibly();
        } else {
            p.destroy();
        }
        try {
            // Waits at most 3 s; a process still running after that is left as it is.
            p.waitFor(3000, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
        }
    }

    /**
     * Kills this user's processes whose program file is name (or name.exe), never this JVM.
     */
    void killProcessesByName(String name) {
        ProcessHandle self = ProcessHandle.current();
        // Only processes of the same user; those whose command cannot be read are skipped.
        String user = self.info().user().orElse("");
        ProcessHandle.allProcesses().forEach(ph -> {
            String cmd = ph.info().command().orElse("");
            String file = new File(cmd).getName();
            if (ph.pid() != self.pid() && cmd.length() > 0 && ph.info().user().orElse("").equals(user)
                    && (file.equals(name) || file.equalsIgnoreCase(name + ".exe"))) {
                log(5, "EVENT,kill process " + longToStr(ph.pid()) + " " + cmd);
                ph.destroyForcibly();
            }
        });
    }

    /**
     * The path of ffmpeg (encoder) or ffplay, found in appFolder or on PATH and cached; "" when
     * not found. cachedOnly returns only the cached value.
     */
    String getFfmpegPath(boolean encoder, boolean cachedOnly) {
        String path = encoder ? ffmpegPath : ffplayPath;
        // A path not found stays "", so the next call searches again.
        if (cachedOnly || path.length() > 0) {
            return path;
        }
        String exe = (encoder ? "ffmpeg" : "ffplay") + (isWindows() ? ".exe" : "");
        List<String> dirs = new ArrayList<>();
        dirs.add(appFolder);
        // appFolder is tried before the PATH folders, in their order.
        dirs.addAll(List.of(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)));
        for (String dir : dirs) {
            File f = new File(dir, exe);
            if (dir.length() > 0 && f.isFile() && f.canExecute()) {
                path = f.getPath();
                break;
            }
        }
        log(5, "EVENT," + exe + " path: " + path);
        if (encoder) {
            ffmpegPath = path;
        } else {
            ffplayPath = path;
        }
        return path;
    }

    /**
     * Runs a program up to 5 s; its output (stdout and stderr), "" when it cannot run.
     */
    String runTool(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // stdin is closed so a tool waiting for input ends; stderr is merged into the output.
            p.getOutputStream().close();
            if (!p.waitFor(5000, TimeUnit.MILLISECONDS)) {
                // After 5 s the tool is killed, and the output written so far is returned.
                p.destroyForcibly();
            }
            return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            logException(5, "cannot run " + cmd[0], t);
            return "";
        }
    }

    /**
     * The video capture devices, one a line ("\r\n"): /dev/video* on Linux, the DirectShow
     * devices that ffmpeg lists on Windows. Listed once unless forced.
     */
    String enumerateVideoDevices(int type, boolean force) {
        if (videoDeviceList != null && !force) {
            return videoDeviceList;
        }
        String list = "";
        if (isWindows()) {
            String out = runTool(getFfmpegPath(true, false), "-hide_banner", "-list_devices", "true", "-f", "dshow", "-i", "dummy");
            for (String l : out.split("\r?\n")) {
                // Lines marked "(video)"; the first quoted text is the device name.
                if (l.contains("(video)") && l.indexOf('"') >= 0) {
                    list += substringBetween(l, "\"", "\"") + "\r\n";
                }
            }
        } else {
            // /dev/videoN entries, sorted by name.
            String[] names = new File("/dev").list((d, n) -> n.matches("video\\d+"));
            if (names != null) {
                java.util.Arrays.sort(names);
                for (String n : names) {
                    list += "/dev/" + n + "\r\n";
                }
            }
        }
        // Cached, also when empty, until forced.
        videoDeviceList = list;
        return list;
    }

    /**
     * Lists the video devices again and notifies them: VIDEO,DEVICES,name,name...
     */
    String getVideoDevices() {
        String list = enumerateVideoDevices(0, true);
        sendNotification("VIDEO,DEVICES," + replaceSeparator(list, "\r\n", ",", true));
        return list;
    }

    void precheckVideoDevices(int type) {
        sendNotification("VIDEO,DEVICES," + replaceSeparator(enumerateVideoDevices(type, false), "\r\n", ",", true));
    }

    // RTP names of the codec types -1020 (index 0) to -1029, and their default payload types
    static final String[] VIDEO_CODECS = {"H264", "MP4V-ES", "H263", "H261", "THEORA", "VP8", "", "MPV", "VP9", "H265"};
    /**
     * Index 6 has no codec; getCodecType never matches its empty name.
     */
    static final int[] VIDEO_PAYLOADS = {96, 101, 34, 31, 100, 97, 0, 32, 98, 99};

    /**
     * The payload type of the codec in the video endpoint's remote SDP, else its default.
     */
    int getPayloadType(String codec) {
        int type = getCodecType(codec);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\na=rtpmap:(\\d+) ([^/\\s]+)").matcher(videoSdp(videoEndpoint));
        while (m.find()) {
            // Known codecs match by type, so the alias "HEVC" finds "H265"; unknown ones match by
            // name in any case. "a=rtpmap:109 H264/90000" gives 109 for H264.
            if (type != 0 ? getCodecType(m.group(2)) == type : m.group(2).equalsIgnoreCase(codec)) {
                return parseInt(m.group(1), 96);
            }
        }
        // The default from the table, 96 for H264; an unknown codec gets 96.
        return type != 0 ? VIDEO_PAYLOADS[-1020 - type] : 96;
    }

    /**
     * -1020 h264, -1021 xvid (MP4V-ES), -1022 h263, -1023 h261, -1024 theora, -1025 vp8,
     * -1027 mpeg2 (MPV), -1028 vp9, -1029 h265; 0 when unknown.
     */
    int getCodecType(String codec) {
        String c = codec.trim().toUpperCase(locale);
        if (c.equals("XVID") || c.equals("MPEG4")) {
            c = "MP4V-ES";
        } else if (c.startsWith("H263")) {
            c = "H263";
        } else if (c.equals("MPEG2")) {
            c = "MPV";
        } else if (c.equals("HEVC")) {
            c = "H265";
        }
        for (int i = 0; i < VIDEO_CODECS.length; i++) {
            if (c.length() > 0 && c.equals(VIDEO_CODECS[i])) {
                return -1020 - i;
            }
        }
        return 0;
    }

    String codecName(int codecType) {
        int i = -1020 - codecType;
        return i >= 0 && i < VIDEO_CODECS.length ? VIDEO_CODECS[i] : "";
    }

    String videoTypeName(int type) {
        return type == 5 ? "preview" : type == 6 ? "stream preview" : "remote";
    }

    /**
     * The m=video section of the endpoint's remote SDP, lines starting with "\n"; "" when none.
     */
    String videoSdp(Endpoint ep) {
        if (ep == null) {
            return "";
        }
        // Line ends normalized and "\n" put before, so the first line matches too.
        String sdp = "\n" + ep.sdpMedia.remoteSdp.replace("\r", "");
        int a = sdp.indexOf("\nm=video ");
        if (a < 0) {
            return "";
        }
        // The section ends at the next m= line or at the end.
        int b = sdp.indexOf("\nm=", a + 1);
        return b < 0 ? sdp.substring(a) : sdp.substring(a, b);
    }

    /**
     * The rest of the first line of the SDP text that starts with prefix; "" when none.
     */
    static String sdpValue(String sdp, String prefix) {
        int i = sdp.indexOf("\n" + prefix);
        if (i < 0) {
            return "";
        }
        i += prefix.length() + 1;
        int e = sdp.indexOf('\n', i);
        return (e < 0 ? sdp.substring(i) : sdp.substring(i, e)).trim();
    }

    /**
     * A parameter of the payload type's a=fmtp line; "" when missing.
     */
    String fmtpParam(Endpoint ep, int payloadType, String name) {
        for (String p : getFmtp(ep, payloadType).split(";")) {
            int i = p.indexOf('=');
            // Names match in any case; a part without = is skipped.
            if (i > 0 && p.substring(0, i).trim().equalsIgnoreCase(name)) {
                return p.substring(i + 1).trim();
            }
        }
        return "";
    }

    /**
     * The quality tier: the videoQuality setting, else from the frame size the remote allows
     * (max-fs, in 16x16 macroblocks): up to QCIF 1, QVGA 3, VGA 5, 720p 8, UXGA 10, 1080p 11,
     * 1440p 13, beyond 18; 0 when not given.
     */
    int getVideoQuality(Endpoint ep, int payloadType) {
        if (videoQuality > 0) {
            return videoQuality;
        }
        int fs = parseInt(fmtpParam(ep, payloadType, "max-fs"), 0);
        // Macroblock counts: 99 is 176x144, 1200 is 640x480, 3600 is 1280x720, 8160 is 1920x1088,
        // so max-fs 3600 gives tier 8.
        int[] sizes = {99, 300, 1200, 3600, 7500, 8160, 14400};
        int[] tiers = {1, 3, 5, 8, 10, 11, 13};
        for (int i = 0; i < sizes.length && fs > 0; i++) {
            if (fs <= sizes[i]) {
                return tiers[i];
            }
        }
        return fs > 0 ? 18 : 0;
    }

    /**
     * The lowest bitrate limit of the remote in kbit/s (fmtp max-br, b=AS, b=TIAS); 0 for none.
     */
    int getMaxBitrate(Endpoint ep, int payloadType) {
        String sdp = videoSdp(ep);
        int[] limits = {parseInt(fmtpParam(ep, payloadType, "max-br"), 0), parseInt(sdpValue(sdp, "b=AS:"), 0),
                parseInt(sdpValue(sdp, "b=TIAS:"), 0) / 1000};
        int max = 0;
        for (int l : limits) {
            if (l > 0 && (max == 0 || l < max)) {
                max = l;
            }
        }
        return max;
    }

    /**
     * The frame rate limit of the remote (fmtp max-fr, else a=framerate); 0 for none.
     */
    int getMaxFramerate(Endpoint ep, int payloadType) {
        int fr = parseInt(fmtpParam(ep, payloadType, "max-fr"), 0);
        if (fr > 0) {
            return fr;
        }
        try {
            // A fractional rate is truncated: 29.97 gives 29.
            return (int) Double.parseDouble(sdpValue(videoSdp(ep), "a=framerate:"));
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * The H.264 profile-level-id of the payload type; when missing "" or, with withDefault, the
     * Baseline level 1 that RFC 6184 infers.
     */
    String getProfileLevelId(Endpoint ep, int payloadType, boolean withDefault) {
        String id = fmtpParam(ep, payloadType, "profile-level-id");
        return id.length() < 1 && withDefault ? "42000a" : id;
    }

    /**
     * Parses an RFC 6184 profile-level-id (profile_idc, profile-iop, level_idc) into the x264
     * profile, pixel format and level (and extra encoder options for the intra profiles) in the
     * parsedH264 fields. False when it is not a known profile and level.
     */
    boolean parseProfileLevelId(String id) {
        if (id == null || !id.matches("[0-9a-fA-F]{6}")) {
            return false;
        }
        // "42e01f" gives profile 0x42 (baseline), iop 0xe0 and level_idc 31, which is level "3.1".
        int v = Integer.parseInt(id, 16);
        int profile = v >> 16;
        int iop = (v >> 8) & 0xff;
        int level = v & 0xff;
        String prof;
        String pix = "yuv420p";
        String extra = "";
        switch (profile) {
            case 0x42: // Baseline
            case 0x58: // Extended: its Baseline subset
                prof = "baseline";
                break;
            case 0x4d: // Main; constraint_set0 makes it Constrained Baseline
                prof = (iop & 0x80) != 0 ? "baseline" : "main";
                break;
            case 0x64:
                prof = "high";
                break;
            case 0x6e:
                prof = "high10";
                pix = "yuv420p10le";
                break;
            case 0x7a:
                prof = "high422";
                pix = "yuv422p";
                break;
            case 0xf4:
            case 0x2c: // CAVLC 4:4:4 Intra
                prof = "high444";
                pix = "yuv444p";
                break;
            default:
                return false;
        }
        // level_idc outside 9..62, level 1b to 6.2, is refused.
        if (level < 9 || level > 62) {
            return false;
        }
        // constraint_set3 marks the intra profiles: every frame a key frame
        if (profile == 0x2c) {
            // CAVLC 4:4:4 Intra is all key frames and CAVLC coding, hence -coder 0.
            extra = " -g 1 -coder 0";
        } else if (profile >= 0x6e && (iop & 0x10) != 0) {
            extra = " -g 1";
        }
        // level 1b: level_idc 9, or 11 with constraint_set3 in Baseline, Main and Extended
        boolean oneB = level == 9 || (level == 11 && (iop & 0x10) != 0 && (profile == 0x42 || profile == 0x4d || profile == 0x58));
        parsedH264Profile = prof;
        parsedH264PixelFormat = pix;
        // level_idc is ten times the level: 40 gives "4.0".
        parsedH264Level = oneB ? "1b" : intToStr(level / 10) + "." + intToStr(level % 10);
        parsedH264Extra = extra;
        return true;
    }

    String getPacketizationMode(Endpoint ep, int payloadType) {
        return fmtpParam(ep, payloadType, "packetization-mode");
    }

    /**
     * The parameters of the payload type's a=fmtp line in the remote video SDP; "" when none.
     */
    String getFmtp(Endpoint ep, int payloadType) {
        return sdpValue(videoSdp(ep), "a=fmtp:" + intToStr(payloadType) + " ");
    }

    /**
     * Writes the playback SDP file (workFolder + subFolder + playbackSdpFile) that ffplay reads:
     * the receive codec of the endpoint (the video endpoint when null) on playbackPort of
     * videoTargetIp; an even port from 14020-15000 when none is set. True when the file exists.
     */
    boolean startVideo(Endpoint ep, int type, String info, String reason) {
        if (ep == null) {
            ep = videoEndpoint;
        }
        log(5, "EVENT,start video type " + videoTypeName(type) + " " + reason + " " + info);
        // A port below 6 counts as unset; & ~1 makes it even, as RTP ports are.
        if (playbackPort < 6) {
            playbackPort = randomBetween(14020, 15000) & ~1;
        }
        int pt = getPayloadType(recvVideoCodec);
        String name = codecName(getCodecType(recvVideoCodec));
        String fmtp = getFmtp(ep, pt);
        // The media lines read like "m=video 14020 RTP/AVP 96" and "a=rtpmap:96 H264/90000"; the
        // remote's fmtp for that payload type is copied.
        String sdp = "v=0\r\no=- 0 0 IN IP4 " + videoTargetIp + "\r\ns=" + getAppTitle() + "\r\nc=IN IP4 " + videoTargetIp
                + "\r\nt=0 0\r\nm=video " + intToStr(playbackPort) + " RTP/AVP " + intToStr(pt) + "\r\na=rtpmap:" + intToStr(pt) + " "
                + (name.length() > 0 ? name : recvVideoCodec) + "/90000\r\n" + (fmtp.length() > 0 ? "a=fmtp:" + intToStr(pt) + " " + fmtp + "\r\n" : "");
        String path = workFolder + subFolder + playbackSdpFile;
        // True only when written and then found as a file.
        return writeFile(sdp, path) && fileExists(path);
    }
}
