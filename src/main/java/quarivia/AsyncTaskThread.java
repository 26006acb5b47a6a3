/*
 * Runs one background job per thread for a PhoneCore manager: run switches on taskType to DNS
 * lookups, HTTP and API requests, license and startup checks, ringtone and audio clip control,
 * file writes, SIP stack stop and exit, and the start, stop and output draining of ffmpeg and
 * ffplay processes. Every constructor except the one-argument one fills the generic parameter
 * fields and starts the thread at once. Results come back through result, answer and many shared
 * manager fields, mostly without locking. Tasks spawn further tasks: a started player gets reader
 * tasks, the end of its output spawns a stop task, and that stop spawns a delayed second stop.
 */
package quarivia;

import java.applet.AudioClip;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each instance is one job. The constructor that is chosen decides which parameter fields hold
 * input, taskType picks the branch of run, and finish at the end of run marks the instance done
 * and wakes threads blocked in waitWithTimeout. As for any Thread, calling start a second time
 * throws IllegalThreadStateException, so an instance made with the bind-only constructor must be
 * started exactly once.
 */
public class AsyncTaskThread extends Thread {
    /**
     * Owner whose state every branch reads and writes. The stop and exit task types set it to null
     * after their call, and most branches dereference it without a null check, so it must be set
     * before start.
     */
    PhoneCore manager = null;
    /**
     * Set by cancel and by finish. The polling loops in sleepUnlessStopped, waitWithTimeout, the
     * registration wait and the output readers test it on each pass, so a cancel takes effect
     * within about one 100 ms step. It does not interrupt a blocked network call or readLine.
     */
    volatile boolean cancelled = false;
    /**
     * True from the first step of run until finish clears it.
     */
    boolean running = false;
    /**
     * Selects the branch in run. The default MATASK_NONE falls to the default case, which does
     * nothing before finish.
     */
    int taskType = MATASK_NONE;
    /**
     * Integer outcome for a caller that waits on the task: for example startMedia's return value,
     * 1 when refreshMixers returns text, or 1 and 2 from the delayed startup task.
     */
    int result = 0;
    /**
     * Text outcome. The lookup branches store "-" instead of an empty string, so a waiter can tell
     * a finished lookup from the initial "".
     */
    String answer = "";
    /**
     * Boolean input: ring on or off for ringtone tasks, the flag passed to closePlayer,
     * closeRecorder and writeTextFile. No constructor takes it, so it has to be assigned on an
     * instance made with the bind-only constructor before start is called.
     */
    boolean p1b = false;

    /**
     * First integer input: a line number, a delay in milliseconds for MATASK_COMMONINIT2, a lookup
     * argument, the second writeBinaryFile argument, or 5 to mark the delayed audio clip check.
     */
    int p1i = 0;
    /**
     * Second integer input, mostly the video type: 5 selects the camera preview fields, 6 the
     * preview stream fields, and any other value the remote playback fields.
     */
    int p2i = 0;
    /**
     * First string input, such as a host name, a request, the text to write or a process name. It
     * defaults to "" so length checks never see null unless a caller passes null.
     */
    String p1s = "";
    /**
     * Second string input, such as "forced" for lookups, lookup options, an HTTP argument,
     * "outgoingcall" or a file name. The lookup branches call p2s.equals directly, so it must not
     * be null there.
     */
    String p2s = "";
    /**
     * Object handed to the task: a player, recorder, endpoint, process, reader, socket, stack or
     * audio clip. Most branches take it into a local and clear the field at once, so the task does
     * not keep the object alive after use.
     */
    Object p3o = null;
    /**
     * Created on first use by waitWithTimeout and notified by finish. It stays null for tasks
     * nobody waits on, which also selects the extra step in finish.
     */
    Object waitlock = null;
    /**
     * Bytes for MATASK_WRITEBINARYFILE. Like p1b, no constructor sets it, so it must be assigned
     * before start on a bind-only instance.
     */
    byte[] data = null;
    /**
     * Shared by all ringtone tasks: 1 while a start is inside PlayRingToneInner, 0 once a stop has
     * run, and -1 after a start has completed. A start that finds 0 on return knows a stop
     * overlapped it.
     */
    static int ringstate = -1;
    /**
     * Creation order of the tasks. A ring stop that ran keeps its number in ringStopOrder, so a
     * start made before it that runs after it does not ring.
     */
    static final AtomicLong taskCount = new AtomicLong();
    /**
     * Taken from taskCount in the field initializer, so it reflects when the task object was
     * created, not when its thread got to run. For example, a start created as 10 and a stop
     * created as 11 keep that order even if the stop's thread runs first.
     */
    final long order = taskCount.incrementAndGet();
    /**
     * Highest order of any ring stop that has run. It is read and written only inside synchronized
     * (AsyncTaskThread.class) in the ringtone branch, and it only grows because of the Math.max.
     */
    static long ringStopOrder = 0;

    /**
     * Task codes chosen through taskType. taskNameOf maps each one back to its name, and 47 and 48
     * have no constant.
     */
    public static final int MATASK_NONE = 1;
    public static final int MATASK_CHECKLICENSE = 2;
    public static final int MATASK_CHECKGEO = 3;
    public static final int MATASK_HTTPREQ = 4;
    public static final int MATASK_APIREQ = 5;
    public static final int MATASK_USERLICENSEKEYINPUT = 6;
    public static final int MATASK_DNSLOOKUP_SRV = 7;
    public static final int MATASK_DNSLOOKUP_A = 8;
    public static final int MATASK_COMMONINIT2 = 9;
    public static final int MATASK_API_Stop = 10;
    public static final int MATASK_API_FullStop = 11;
    public static final int MATASK_API_Exit = 12;
    public static final int MATASK_API_ExitEx = 13;
    public static final int MATASK_LOCALIPFROMGOO = 14;
    public static final int MATASK_AUDICLOSE_PLAYER = 15;
    public static final int MATASK_AUDICLOSE_RECORDER = 16;
    public static final int MATASK_STARTMEDIA = 17;
    public static final int MATASK_PLAYRINGTONE = 18;
    public static final int MATASK_GETAUDIOCFG = 19;
    public static final int MATASK_REFRESHMIXERS = 20;
    public static final int MATASK_LCCERRDSPLAY = 21;
    public static final int MATASK_WPAPI_TCPSERVER = 22;
    public static final int MATASK_WPAPI_TLSSERVER = 23;
    public static final int MATASK_WPAPI_TCPCLIENT = 24;
    public static final int MATASK_WPAPI_TCPUDP = 25;
    public static final int MATASK_WPAPI_SRVTCPCLIENT = 26;
    public static final int MATASK_TLSCERTDOWNLOAD = 27;
    public static final int MATASK_ASKFORWHITELIST = 28;
    public static final int MATASK_WRITETEXTFILE = 29;
    public static final int MATASK_WRITEBINARYFILE = 30;
    public static final int MATASK_START_FFMPEG = 31;
    public static final int MATASK_START_FFPLAY = 32;
    public static final int MATASK_STOP_FFMPEG = 33;
    public static final int MATASK_STOP_FFMPEG2 = 34;
    public static final int MATASK_STOP_FFPLAY = 35;
    public static final int MATASK_STOP_FFPLAY2 = 36;
    public static final int MATASK_FFMPEG_STDOUT = 37;
    public static final int MATASK_FFMPEG_STDERR = 38;
    public static final int MATASK_FFPLAY_STDOUT = 39;
    public static final int MATASK_FFPLAY_STDERR = 40;
    public static final int MATASK_GETVIDEODEVICES = 41;
    public static final int MATASK_CHCECKFFMPEGBIN = 42;
    public static final int MATASK_TEST = 43;
    public static final int MATASK_MAINLOGICPREINIT = 44;
    public static final int MATASK_DNSLOOKUP_G = 45;
    public static final int MATASK_DELAYEDSTARTUPTASKS = 46;
    public static final int MATASK_GETMIXERINFO = 49;
    public static final int MATASK_STOPBUFFEREDREADER = 50;
    public static final int MATASK_PROCESSDESTROY = 51;
    public static final int MATASK_PROCESSDESTROY2 = 52;
    public static final int MATASK_CHCECKFFMPEGBINX = 53;
    public static final int MATASK_STOPAUDIOCLIP = 54;

    /**
     * Passes -1 so taskNameOf falls back to this instance's own taskType.
     */
    String describeTask() {
        return taskNameOf(-1);
    }

    /**
     * Any negative argument means this task's own type. Codes without a case give
     * "MATASK_UNKNOWN_" followed by PhoneCore.str of the code. The names appear in log lines and
     * inside the "MAsyncTask_" marks handed to the manager, so renaming a case changes those marks
     * too.
     */
    String taskNameOf(int ataskType) {
        if (ataskType < 0) {
            ataskType = taskType;
        }
        switch (ataskType) {
            case MATASK_NONE:
                return "MATASK_NONE";

            case MATASK_CHECKLICENSE:
                return "MATASK_CHECKLICENSE";
            case MATASK_CHECKGEO:
                return "MATASK_CHECKGEO";
            case MATASK_HTTPREQ:
                return "MATASK_HTTPREQ";
            case MATASK_APIREQ:
                return "MATASK_APIREQ";
            case MATASK_USERLICENSEKEYINPUT:
                return "MATASK_USERLICENSEKEYINPUT";

            case MATASK_DNSLOOKUP_SRV:
                return "MATASK_DNSLOOKUP_SRV";
            case MATASK_DNSLOOKUP_A:
                return "MATASK_DNSLOOKUP_A";
            case MATASK_DNSLOOKUP_G:
                return "MATASK_DNSLOOKUP_G";

            case MATASK_COMMONINIT2:
                return "MATASK_COMMONINIT2";
            case MATASK_MAINLOGICPREINIT:
                return "MATASK_MAINLOGICPREINIT";
            case MATASK_API_Stop:
                return "MATASK_API_Stop";
            case MATASK_API_FullStop:
                return "MATASK_API_FullStop";
            case MATASK_API_Exit:
                return "MATASK_API_Exit";
            case MATASK_API_ExitEx:
                return "MATASK_API_ExitEx";
            case MATASK_LOCALIPFROMGOO:
                return "MATASK_LOCALIPFROMGOO";
            case MATASK_AUDICLOSE_PLAYER:
                return "MATASK_AUDICLOSE_PLAYER";
            case MATASK_AUDICLOSE_RECORDER:
                return "MATASK_AUDICLOSE_RECORDER";
            case MATASK_STARTMEDIA:
                return "MATASK_STARTMEDIA";
            case MATASK_PLAYRINGTONE:
                return "MATASK_PLAYRINGTONE";
            case MATASK_GETAUDIOCFG:
                return "MATASK_GETAUDIOCFG";
            case MATASK_REFRESHMIXERS:
                return "MATASK_REFRESHMIXERS";
            case MATASK_LCCERRDSPLAY:
                return "MATASK_LCCERRDSPLAY";

            case MATASK_WPAPI_TCPSERVER:
                return "MATASK_WPAPI_TCPSERVER";
            case MATASK_WPAPI_TLSSERVER:
                return "MATASK_WPAPI_TLSSERVER";
            case MATASK_WPAPI_TCPCLIENT:
                return "MATASK_WPAPI_TCPCLIENT";
            case MATASK_WPAPI_TCPUDP:
                return "MATASK_WPAPI_TCPUDP";
            case MATASK_WPAPI_SRVTCPCLIENT:
                return "MATASK_WPAPI_SRVTCPCLIENT";
            case MATASK_TLSCERTDOWNLOAD:
                return "MATASK_TLSCERTDOWNLOAD";
            case MATASK_ASKFORWHITELIST:
                return "MATASK_ASKFORWHITELIST";

            case MATASK_WRITETEXTFILE:
                return "MATASK_WRITETEXTFILE";
            case MATASK_WRITEBINARYFILE:
                return "MATASK_WRITEBINARYFILE";

            case MATASK_START_FFMPEG:
                return "MATASK_START_FFMPEG";
            case MATASK_START_FFPLAY:
                return "MATASK_START_FFPLAY";
            case MATASK_STOP_FFMPEG:
                return "MATASK_STOP_FFMPEG";
            case MATASK_STOP_FFMPEG2:
                return "MATASK_STOP_FFMPEG2";
            case MATASK_STOP_FFPLAY:
                return "MATASK_STOP_FFPLAY";
            case MATASK_STOP_FFPLAY2:
                return "MATASK_STOP_FFPLAY2";
            case MATASK_FFMPEG_STDOUT:
                return "MATASK_FFMPEG_STDOUT";
            case MATASK_FFMPEG_STDERR:
                return "MATASK_FFMPEG_STDERR";
            case MATASK_FFPLAY_STDOUT:
                return "MATASK_FFPLAY_STDOUT";
            case MATASK_FFPLAY_STDERR:
                return "MATASK_FFPLAY_STDERR";
            case MATASK_GETVIDEODEVICES:
                return "MATASK_GETVIDEODEVICES";
            case MATASK_CHCECKFFMPEGBIN:
                return "MATASK_CHCECKFFMPEGBIN";
            case MATASK_CHCECKFFMPEGBINX:
                return "MATASK_CHCECKFFMPEGBINX";

            case MATASK_TEST:
                return "MATASK_TEST";
            case MATASK_DELAYEDSTARTUPTASKS:
                return "MATASK_DELAYEDSTARTUPTASKS";

            case MATASK_GETMIXERINFO:
                return "MATASK_GETMIXERINFO";

            case MATASK_STOPBUFFEREDREADER:
                return "MATASK_STOPBUFFEREDREADER";
            case MATASK_PROCESSDESTROY:
                return "MATASK_PROCESSDESTROY";
            case MATASK_PROCESSDESTROY2:
                return "MATASK_PROCESSDESTROY2";
            case MATASK_STOPAUDIOCLIP:
                return "MATASK_STOPAUDIOCLIP";

            default:
                return "MATASK_UNKNOWN_" + PhoneCore.str(ataskType);
        }
    }

    /**
     * Binds without starting. The caller sets taskType and any extra fields, such as p1b or data,
     * and then calls start.
     */
    void bind(PhoneCore amanager) {
        setName("MAsyncTask");
        manager = amanager;
        waitlock = null;
    }

    /**
     * start must come last: run reads taskType, manager and the parameters at once. Because the
     * constructors assign their parameter fields before this call, and Thread.start happens-before
     * the new thread's actions, the thread is guaranteed to see those values.
     */
    void bindAndStart(PhoneCore amanager, int ataskType) {
        setName("MAsyncTask");
        manager = amanager;
        taskType = ataskType;
        waitlock = null;
        start();
    }

    /**
     * taskType stays MATASK_NONE until the caller assigns it, so starting without setting it only
     * runs the start and finish steps.
     */
    public AsyncTaskThread (PhoneCore amanager) {
        // can be bound now and started later on by calling start()
        bind(amanager);
    }

    /**
     * Starts at once with all parameters left at their defaults (empty strings, zeros, null
     * object).
     */
    public AsyncTaskThread (PhoneCore amanager, int ataskType) {
        bindAndStart(amanager, ataskType);
    }

	/**
	 * Java picks the overload by static type, so a String third argument selects the String
	 * constructor and fills p1s rather than p3o. Readers, processes and sockets land here.
	 */
	public AsyncTaskThread (PhoneCore amanager, int ataskType, Object ap3o) {
        p3o = ap3o;
        bindAndStart(amanager, ataskType);
    }

	/**
	 * Used for the delayed audio clip check, which passes the clip together with 5.
	 */
	public AsyncTaskThread (PhoneCore amanager, int ataskType, Object ap3o, int ap1i) {
        p1i = ap1i;
        p3o = ap3o;
        bindAndStart(amanager, ataskType);
    }

	public AsyncTaskThread (PhoneCore amanager, int ataskType, Object ap3o, String ap1s) {
        p1s = ap1s;
        p3o = ap3o;
        bindAndStart(amanager, ataskType);
    }

    public AsyncTaskThread (PhoneCore amanager, int ataskType, String ap1s) {
        p1s = ap1s;
        bindAndStart(amanager, ataskType);
    }

    public AsyncTaskThread (PhoneCore amanager, int ataskType, String ap1s, String ap2s) {
        p1s = ap1s;
        p2s = ap2s;
        bindAndStart(amanager, ataskType);
    }

    public AsyncTaskThread (PhoneCore amanager, int ataskType, String ap1s, String ap2s, int ap1i) {
        p1s = ap1s;
        p2s = ap2s;
        p1i = ap1i;
        bindAndStart(amanager, ataskType);
    }

    public AsyncTaskThread (PhoneCore amanager, int ataskType, String ap1s, String ap2s, int ap1i, int ap2i) {
        p1s = ap1s;
        p2s = ap2s;
        p1i = ap1i;
        p2i = ap2i;
        bindAndStart(amanager, ataskType);
    }

    /**
     * Used for ffmpeg output readers and the ffmpeg stop tasks, which pass only a line number.
     */
    public AsyncTaskThread (PhoneCore amanager, int ataskType, int ap1i) {
        p1i = ap1i;
        bindAndStart(amanager, ataskType);
    }

    /**
     * Used for ffplay readers and stop tasks, with p1i as the line and p2i as the video type (5, 6
     * or playback).
     */
    public AsyncTaskThread (PhoneCore amanager, int ataskType, int ap1i, int ap2i) {
        p1i = ap1i;
        p2i = ap2i;
        bindAndStart(amanager, ataskType);
    }

    /**
     * Only raises the flag. The task ends early only where its code polls cancelled.
     */
    public void cancel() {
        try {
            cancelled = true;
        }
        catch (Throwable t) {
        }
    }

    /**
     * A task counts as finished when it was cancelled, when the manager is shutting down, or when
     * its thread has ended. Any exception, such as a null manager after a stop or exit task, also
     * reports finished.
     */
    public boolean isFinished() {
        try {
            if (cancelled == true) {
				return true;
			}
			if (manager.shuttingDown == true) {
				return true;
			}
            if (isAlive() == false) {
				return true;
			}
        }
        catch (Throwable t) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the task thread at the end of run, and also on the early return for a task cancelled
     * before it began. It sets cancelled before notifying so that waiters leaving their wait see
     * the flag on their next check.
     */
    public void finish() {
        try {
            boolean lastcancel = cancelled;
            cancelled = true;
            if (waitlock != null) {
                synchronized (waitlock) {
                    waitlock.notifyAll();
                }
            }
            running = false;
            
            // Only when a waiter created waitlock and the task had not been cancelled beforehand,
            // the manager gets a mark named after the task.
            if (waitlock != null && lastcancel == false) {
                if (manager.shuttingDown == false && isAlive() == true) {
                    manager.markTask("MAsyncTask_" + taskNameOf(taskType));
                    sleepUnlessStopped(5000);
                }
            }

            // free
            if (taskType == MATASK_GETVIDEODEVICES) {
                manager.videoDevicesTask = null;
            }
        }
        catch (Throwable t) {
            return;
        }
    }

    /**
     * Returns true when the whole delay passed, and false when it stopped early because of cancel,
     * manager shutdown, a dead thread or an exception. Callers such as the delayed startup and
     * audio clip check use false to skip their remaining work.
     */
    private boolean sleepUnlessStopped(long msec) {
        try {
            // Short delays take a single sleep, with the stop checks made before and after it.
            if (msec < 100) {
                if (cancelled == true || manager.shuttingDown == true || isAlive() == false) {
                    return false;
                }
                Thread.sleep(msec);
                if (cancelled == true || manager.shuttingDown == true || isAlive() == false) {
                    return false;
                }
                return true;
            }

            // The delay is split into 100 ms steps, dropping the remainder: 2500 gives 25 steps,
            // and 250 gives 2 steps, so only about 200 ms.
            int maxcnt = (int) msec / 100;
            long iq = maxcnt;
            long starttime = PhoneCore.tickMs();
            for (iq=0; iq<maxcnt; iq++) {
                if (cancelled == true || manager.shuttingDown == true || isAlive() == false) {
                    return false;
                }
                // Ends early once the elapsed tick time exceeds msec, since sleeps can overshoot.
                // It returns true because the wanted time did pass.
                if (PhoneCore.tickMs() - starttime > msec) {
                    return true;
                }
                Thread.sleep(100);
            }
            if (cancelled == true || manager.shuttingDown == true || isAlive() == false) {
                return false;
            }
            return true;
        }
        catch (Throwable t) {
            if (manager != null) {
                manager.logException(3, "MAsyncTask Wait", t);
            }
            return false;
        }
    }

    /**
     * Waits for at most 10 seconds.
     */
    boolean waitForCompletion() {
        return waitWithTimeout(10000);
    }

    /**
     * Called from another thread. It waits in 100 ms slices on waitlock, which finish notifies. It
     * returns whether at least one wait happened, not whether the task completed: a task already
     * ended returns false at once, so callers check isFinished or the result fields.
     */
    boolean waitWithTimeout(long maxmsec) {
        boolean looped = false;

        try {
            if (cancelled == true || manager.shuttingDown == true || isAlive() == false) {
                    return false;
            }

            // For example, 10000 ms gives 100 slices.
            int maxcnt = (int) maxmsec / 100;
            long iq = maxcnt;
            long starttime = PhoneCore.tickMs();
            long timeout = 0;

            // If the task finishes before this assignment, finish sees no lock and notifies
            // nothing, but the loop still ends at its next isAlive check.
            if (waitlock == null) {
                waitlock = new Object();
            }

            for (iq=0; iq<maxcnt; iq++) {
                    if (cancelled == true || manager.shuttingDown == true || isAlive() == false) {
                        break;
                    }

                    if (PhoneCore.tickMs() - starttime > maxmsec) {
                        break;
                    }

                    if (waitlock == null) {
                        break;
                    }

                    synchronized (waitlock) {
                        looped = true;
                        waitlock.wait(100);
                    }
            }

            // Warns only when the time ran out while the task was still alive, not cancelled, and
            // the manager was not shutting down.
            if (manager != null && manager.logLevel >= 3) {
                if (iq >= maxcnt || PhoneCore.tickMs() - starttime > maxmsec) {
                    if (cancelled == false && manager.shuttingDown == false && isAlive() == true) {
                        manager.log(3, "EVENT,(warn) thread wait timeout " + PhoneCore.longStr(maxmsec) + " " + PhoneCore.longStr(maxcnt) + " for task: " + taskNameOf(taskType));
                    }
                }
            }
        }
        catch (Throwable t) {
            if (manager != null) {
                manager.logException(3, "MAsyncTask abrupt termination " + taskNameOf(taskType), t);
            }
        }

        return looped;
    }

    /**
     * The inner try logs any failure of the branch, so finish still runs afterwards. The outer try
     * swallows anything thrown by finish or the logging itself.
     */
    @Override
	public void run() {
        try {
            try {
                running = true;

                // Before dispatch, the task announces itself and gets one of three kinds of mark,
                // named "MAsyncTask_" plus its name: critical for media start and the X binary
                // check, background for servers, readers, stops and previews (ffplay with p2i of 5
                // or more), and plain for the rest of the listed types.
                if (manager != null) {
                    manager.onTaskStart(taskNameOf(taskType));

                    // locks
                    if (taskType == MATASK_STARTMEDIA || taskType == MATASK_CHCECKFFMPEGBINX) {
                        manager.markCriticalTask("MAsyncTask_" + taskNameOf(taskType));
                    }
                    else if (taskType == MATASK_STOPBUFFEREDREADER || taskType == MATASK_PROCESSDESTROY2 || taskType == MATASK_CHECKGEO || taskType == MATASK_HTTPREQ || taskType == MATASK_APIREQ || taskType == MATASK_USERLICENSEKEYINPUT || taskType == MATASK_TLSCERTDOWNLOAD) {
                        manager.markTask("MAsyncTask_" + taskNameOf(taskType));
                    }
                    else if (taskType == MATASK_DNSLOOKUP_G || taskType == MATASK_WRITETEXTFILE || taskType == MATASK_CHCECKFFMPEGBIN || taskType == MATASK_CHECKLICENSE || taskType == MATASK_DELAYEDSTARTUPTASKS) {
                        manager.markTask("MAsyncTask_" + taskNameOf(taskType));
                    }
                    else if ((taskType == MATASK_START_FFPLAY && p2i >= 5) || taskType == MATASK_WPAPI_TCPSERVER || taskType == MATASK_WPAPI_TLSSERVER || taskType == MATASK_WPAPI_TCPCLIENT || taskType == MATASK_WPAPI_TCPUDP || taskType == MATASK_FFMPEG_STDOUT || taskType == MATASK_FFMPEG_STDERR || taskType == MATASK_FFPLAY_STDOUT || taskType == MATASK_FFPLAY_STDERR || taskType == MATASK_STOP_FFMPEG || taskType == MATASK_STOP_FFMPEG2 || taskType == MATASK_STOPAUDIOCLIP || taskType == MATASK_STOP_FFPLAY2) {
                        manager.markBackgroundTask("MAsyncTask_" + taskNameOf(taskType));
                    }

                    // The start log dumps every parameter at log level 5 and above.
                    if (manager.logLevel >= 5) {
                        // For text file writes p1s is left out of the log; it is the text
                        // to write.
                        if (taskType == MATASK_WRITETEXTFILE) {
                            manager.log(5, "EVENT,async task start " + taskNameOf(taskType)  + " (pb: " + PhoneCore.boolStr(p1b) + " pi1: " + PhoneCore.str(p1i) + " pi2: " + PhoneCore.str(p2i)  + " p2: " + p2s + ")");
                        }
                        else {
                            manager.log(5, "EVENT,async task start " + taskNameOf(taskType)  + " (pb: " + PhoneCore.boolStr(p1b) + " pi1: " + PhoneCore.str(p1i) + " pi2: " + PhoneCore.str(p2i) + " p1: " + p1s + " p2: " + p2s + ")");
                        }
                    }
                }

                // Start tick for the duration shown in the closing log line.
                long starttime = PhoneCore.tickMs();
                // A task cancelled between construction and its first step skips its work. This
                // return bypasses the finish call at the end of run, which is why finish is called
                // here directly.
                if (cancelled == true) {
                    finish();
                    return;
                }

                switch (taskType) {
                    // Looks up SRV records for the host in p1s, with p1i passed through to
                    // lookupSrv. It publishes the answer in the last-query fields and keeps a
                    // running-lookups entry while the lookup runs.
                    case MATASK_DNSLOOKUP_SRV: {
                        // With no host, answer stays "" and none of the counters or lists are
                        // touched.
                        if (p1s == null || p1s.length() < 1) {
                            manager.log(5, "EVENT,async task no dns lookup parameter a");
                            break;
                        }

                        // The counter is incremented without a lock and is later decremented only
                        // while positive, so it never goes below zero.
                        manager.srvLookupsRunning++;
                        boolean forcelookup = false;
                        // The comparison is case-sensitive, so only exactly "forced" makes
                        // lookupSrv receive true.
                        if (p2s.equals("forced")) {
                            forcelookup = true;
                        }
                        // The entry has the form "s+<thread id>+<host>;". For example, thread 42
                        // and host sip.example.org give "s+42+sip.example.org;". The thread id
                        // keeps entries distinct when the same host is looked up twice at once, so
                        // the removal below deletes only this thread's entry.
                        String lookupEntry = "s+" + PhoneCore.longStr(Thread.currentThread().getId()) + "+" + p1s + ";";
                        if (manager.runningDnsLookups.contains(";" + lookupEntry) == false) {
                            manager.runningDnsLookups = manager.runningDnsLookups + lookupEntry;
                        }

                        String sres = manager.lookupSrv(p1s, forcelookup, p1i);
                        
                        if (sres == null || sres.length() < 1) {
                            sres = "-";
                        }
                        answer = sres;

                        // The log line is skipped for one fixed host unless logLevel is 7 or
                        // higher.
                        if (manager.logLevel >= 5 && (manager.logLevel >= 7 || p1s.equalsIgnoreCase("mnt.phonevendor.example") == false)) {
                            manager.log(5, "EVENT,async task dns srv finished for " + p1s + ": " + sres);
                        }

                        if (manager.srvLookupsRunning > 0) {
                            manager.srvLookupsRunning--;
                        }
                        
                        // The query and answer are stored before srvAnswerReady is set to 1.
                        manager.lastSrvQuery = p1s;
                        manager.lastSrvAnswer = sres;
                        manager.srvAnswerReady = 1;

                        // Removes this task's entry only after the answer has been published.
                        manager.runningDnsLookups = manager.replaceText(manager.runningDnsLookups, lookupEntry, "");
                        
                        break;
                    }

                    // Resolves the server address for host p1s with the options parsed from p2s.
                    // It records the host as resolved, and if the address of a SIP server host
                    // changed, it updates the manager, reloads settings and may restart the SIP
                    // stack.
                    case MATASK_DNSLOOKUP_G: {
                        if (p1s == null || p1s.length() < 1) {
                            manager.log(5, "EVENT,async task no dns lookup parameter g");
                            break;
                        }

                        // Read before resolving, so the result can be compared with the previous
                        // address.
                        String previousAddress = manager.getCurrentAddress(p1s, false);
                        String s = manager.resolveServerAddress(p1s, p1i, manager.parseLookupOptions(p2s), true);

                        if (s != null) {
                            answer = s;
                        }
                        // Removes ",host," by replacing it with a single comma, so the list keeps
                        // its comma-delimited form. For example, ",a,b," without b becomes ",a,".
                        manager.pendingAddressLookups = manager.replaceText(manager.pendingAddressLookups, "," + p1s + ",", ",");
                        
                        // Only a result longer than one character that the manager accepts as an
                        // address counts as resolved.
                        if (s != null && s.length() > 1 && manager.isValidAddress(s) == true) {
                            manager.resolvedServers += p1s + ",";

                            // send server change event:
                            if (previousAddress != null && previousAddress.length() > 0 && previousAddress.equals(s) == false && manager.isSipServerHost(p1s) == true && manager.exiting == false) {
                                // The reaction to a change needs a previous non-empty address that
                                // differs, a SIP server host, and a manager that is neither
                                // exiting nor shutting down and still has a stack.
                                if (manager.shuttingDown == false && manager.sipStack != null) {
                                    if (manager.logLevel >= 2) {
                                        manager.log(2, "EVENT,server address changed for " + p1s + " from " + previousAddress + " to " + s);
                                    }

                                    manager.updateServerAddress(p1s, s, true);

                                    // count:
                                    long acnt = manager.serverChangeCount;
                                    // acnt and sinceLastChange are taken before the counters are updated,
                                    // so the backoff below sees the history before this change.
                                    long sinceLastChange = 9999999;
                                    // With no previous change recorded, 9999999 ms stands in for
                                    // the gap. That passes the backoff below for up to five
                                    // earlier changes (60000·5³ = 7,500,000), but not for six
                                    // (12,960,000).
                                    if (manager.lastServerChange != 0) {
                                        sinceLastChange = PhoneCore.tickMs() - manager.lastServerChange;
                                    }
                                    manager.serverChangeCount++;
                                    manager.lastServerChange = PhoneCore.tickMs();

                                    // reloading:
                                    manager.reloadServerSettings();

                                    PhoneCore.serverAddressChanged = true;
                                    manager.registerProgress = 6;
                                    
                                    // A restart is considered only when status is at least 2, no
                                    // call is active, at least 4 s have passed since the last
                                    // stack restart (or the tick went backwards), and the stack is
                                    // registered or registering.
                                    if (manager.sipStatus >= 2 && manager.isInCall() == false && (manager.lastStackRestart == 0 || PhoneCore.tickMs() - manager.lastStackRestart >= 4000 || PhoneCore.tickMs() - manager.lastStackRestart < 0) && (manager.isRegistered == true || manager.isRegistering == true)) {
                                        if (manager.isRegistering == true) {
                                            // Waits up to 100 × 100 ms = 10 s for a running
                                            // registration to end.
                                            for (int ip=0; ip<100; ip++) {
                                                if (manager.isRegistering == false) {
                                                    break;
                                                }
                                                if (cancelled == true || manager.shuttingDown == true || isAlive() == false) {
                                                    break;
                                                }
                                                Thread.sleep(100);
                                            }
                                        }

                                        // Rechecks the conditions after the wait, since a restart,
                                        // call or shutdown may have happened during it.
                                        if ((manager.lastStackRestart == 0 || PhoneCore.tickMs() - manager.lastStackRestart >= 4000 || PhoneCore.tickMs() - manager.lastStackRestart < 0) && cancelled == false && isAlive() == true && manager.exiting == false && manager.shuttingDown == false && manager.sipStack != null && manager.isInCall() == false) {
                                            // restarts back off with the number of earlier address changes
                                            if (acnt < 1 || sinceLastChange > 60000*acnt*acnt*acnt) {
                                                // For example, after 2 earlier changes the restart
                                                // needs more than 60000·2³ = 480000 ms since the
                                                // previous change, and after 3 it needs more than
                                                // 1,620,000 ms. A first change (acnt 0) always
                                                // restarts.
                                                if (manager.logLevel >= 2) {
                                                    manager.log(2, "EVENT,restart sipstack on server address change");
                                                }
                                                manager.sipStack.restart(true, 1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }

                    // commonInit2 runs even when the delay was cut short, because the sleep's
                    // return value is ignored.
                    case MATASK_COMMONINIT2:
                        if (p1i > 0) {
                            sleepUnlessStopped(p1i);
                        }
                        if (manager != null) {
                            manager.commonInit2();
                        }
                        break;

                    // Works like the SRV branch, with an "a+" entry prefix and its own counter and
                    // last-answer fields.
                    case MATASK_DNSLOOKUP_A: {
                        if (p1s == null || p1s.length() < 1) {
                            manager.log(5, "EVENT,async task no dns lookup parameter a");
                            break;
                        }

                        manager.aLookupsRunning++;
                        boolean forcelookup = false;
                        if (p2s.equals("forced")) {
                            forcelookup = true;
                        }
                        String lookupEntry = "a+" + PhoneCore.longStr(Thread.currentThread().getId()) + "+" + p1s + ";";
                        if (manager.runningDnsLookups.contains(";" + lookupEntry) == false) {
                            manager.runningDnsLookups = manager.runningDnsLookups + lookupEntry;
                        }

                        String aa;
                        // A non-zero altDnsResolver selects lookupAAlt. Both lookup methods take
                        // the same arguments.
                        if (manager.altDnsResolver != 0) {
                            aa = manager.lookupAAlt(p1s, forcelookup, p1i);
                        }
                        else {
                            aa = manager.lookupA(p1s, forcelookup, p1i);
                        }
                        
                        if (aa == null || aa.length() < 1) {
                            aa = "-";
                        }
                        answer = aa;

                        if (manager.logLevel >= 5 && (manager.logLevel >= 7 || p1s.equalsIgnoreCase("mnt.phonevendor.example") == false)) {
                            manager.log(5, "EVENT,async task dns a finished for " + p1s + ": " + aa);
                        }

                        if (manager.aLookupsRunning > 0) {
                            manager.aLookupsRunning--;
                        }
                        
                        manager.lastAQuery = p1s;
                        manager.lastAAnswer = aa;
                        manager.aAnswerReady = 1;

                        manager.runningDnsLookups = manager.replaceText(manager.runningDnsLookups, lookupEntry, "");
                        
                        break;
                    }

                    // Sends p1s as an API request and treats the reply as a contact list. The full
                    // reply goes out as a SERVERCONTACTS notification before the text is cut to
                    // 100 characters for answer and the log.
                    case MATASK_APIREQ: {
                        String contactl = manager.apiRequest(p1s);
                        // An empty reply becomes "noneexists", so the notification always carries
                        // text.
                        if (contactl.length() < 1) {
                            contactl = "noneexists";
                        }
                        manager.sendNotification("SERVERCONTACTS," + contactl);

                        if (contactl.length() > 100) {
                            contactl = contactl.substring(0, 100);
                        }
                        answer = contactl;
                        manager.log(5, "EVENT,api req answer is " + contactl);
    
                        this.handleContactListAnswer(contactl);
                        break;
                    }

                    // The notification wraps the reply as "ANSWER,RESULT:<reply>,
                    // REQUEST:<p1s>,EOFANSWER", and an empty reply is reported as "ERROR: no
                    // answers".
                    case MATASK_HTTPREQ: {
                        String httpresult = manager.httpRequest(p1s, p2s);
                        if (httpresult.length() < 1) {
                            httpresult = "ERROR: no answers";
                        }
                        answer = httpresult;

                        manager.sendNotification("ANSWER,RESULT:" + httpresult + ", REQUEST:" + p1s + ",EOFANSWER");

                        manager.log(5, "EVENT,http async api req answer is " + httpresult);
                        break;
                    }

                    // These branches only delegate to the manager with p1s or a false flag, and
                    // leave result and answer unchanged.
                    case MATASK_CHECKLICENSE:
                        manager.checkLicense(p1s);
                        break;

                    case MATASK_CHECKGEO:
                        manager.checkGeoLocation(false);
                        break;

                    case MATASK_USERLICENSEKEYINPUT:
                        manager.userLicenseKeyInput(p1s);
                        break;

                    case MATASK_TLSCERTDOWNLOAD:
                        manager.downloadTlsCertificate(false);
                        break;

                    // Pre-initialises the SIP stack, if one exists.
                    case MATASK_MAINLOGICPREINIT:
                        if (manager.sipStack != null) {
                            manager.sipStack.preInit();
                        }
                        break;

                    // The counter brackets the external lookup. An empty or null address is stored
                    // as "-" in both answer and localIpFromGoogle.
                    case MATASK_LOCALIPFROMGOO: {
                        manager.localIpLookupsRunning++;
                        String localIp = manager.getLocalIpFromGoogle();
                        if (localIp == null || localIp.length() < 1) {
                            localIp = "-";
                        }
                        answer = localIp;

                        manager.log(6, "EVENT,async task local addr from google: " + localIp);
                        
                        manager.localIpFromGoogle = localIp;

                        manager.localIpLookupsRunning--;
                        break;
                    }

                    // The stack and exit tasks null manager afterwards. The closing log line and
                    // finish only read manager after a null check or when waitlock exists.
                    case MATASK_API_Stop:
                        apiStop();
                        manager = null; // make sure its not readable anymore
                        break;

                    case MATASK_API_FullStop:
                        apiFullStop();
                        manager = null; // make sure its not readable anymore
                        break;

                    case MATASK_API_Exit:
                        apiExit();
                        manager = null; // make sure its not readable anymore
                        break;

                    case MATASK_API_ExitEx:
                        apiExitEx();
                        manager = null; // make sure its not readable anymore
                        break;

                    // p3o must hold the expected type. A wrong object throws ClassCastException,
                    // which the catch in run logs. The same applies to the recorder, endpoint,
                    // process, reader, socket and stack branches.
                    case MATASK_AUDICLOSE_PLAYER: {
                        RingToneHandler player = (RingToneHandler) p3o;
                        p3o = null;
                        if (player != null) {
                            player.closePlayer(p1b);
                        }
                        break;
                    }

                    case MATASK_AUDICLOSE_RECORDER: {
                        StatusListener recorder = (StatusListener) p3o;
                        p3o = null;
                        if (recorder != null) {
                            recorder.closeRecorder(p1b);
                        }
                        break;
                    }

                    // Marks the task critical under "startmedia", then stores the endpoint's
                    // startMedia result in result.
                    case MATASK_STARTMEDIA: {
                        Endpoint ep = (Endpoint) p3o;
                        p3o = null;
                        if (ep != null) {
                            manager.markCriticalTask("startmedia");
                            result = ep.startMedia(p1i, p1s);
                        }
                        break;
                    }

                    // Works in two phases. The first call (p1i not 5) records the clip as active,
                    // spawns a delayed task with p1i 5 and stops the clip. The delayed task waits
                    // 3 s and, only if the same clip is still active, clears it and falls through
                    // to stop it once more without spawning again.
                    case MATASK_STOPAUDIOCLIP:
                        if (p1i == 5) {
                            // delayed check: clear the clip only if it is still the active one
                            if (sleepUnlessStopped(3000) == false || p3o == null || manager.activeAudioClip == null || manager.activeAudioClip != p3o) {
                                break;
                            }
                            manager.activeAudioClip = null;
                        }

                        // Clearing activeAudioClip after stop means the delayed task normally
                        // finds no active clip and breaks out.
                        if (p3o != null) {
                            try {
                                AudioClip clip = (AudioClip) p3o;
                                if (clip != null) {
                                    if (p1i != 5) {
                                        manager.activeAudioClip = p3o;
                                        new AsyncTaskThread(manager, MATASK_STOPAUDIOCLIP, p3o, 5);
                                    }
                                    clip.stop();
                                    manager.activeAudioClip = null;
                                }
                            }
                            catch (Throwable t) {
                                if (p3o == manager.activeAudioClip) {
                                    manager.activeAudioClip = null;
                                }
                            }
                            p3o = null;
                        }
                        break;

                    case MATASK_PLAYRINGTONE: {
                        // A muted ringtone turns a start into a stop, which also advances
                        // ringStopOrder for older starts.
                        if (p1b) {
                            if (manager.ringtoneMuted) {
                                p1b = false;
                            }
                        }

                        // For example, a start created as 10 and a stop created as 11: if the stop
                        // runs first, ringStopOrder becomes 11 and the start leaves without
                        // ringing. If the start runs first, it sets ringstate 1, the stop sets 0,
                        // and the start stops the ring again when PlayRingToneInner returns.
                        synchronized (AsyncTaskThread.class) {
                            if (p1b && ringStopOrder > order) {
                                break; // a stop made after this start has already run
                            }
                            if (p1b) {
                                ringstate = 1;
                            }
                            else {
                                ringstate = 0;
                                ringStopOrder = Math.max(ringStopOrder, order);
                            }
                        }

                        boolean outgoing = false;
                        // Compared case-insensitively, so "OutgoingCall" also counts.
                        if (p2s.length() > 0 && p2s.equalsIgnoreCase("outgoingcall")) {
                            outgoing = true;
                        }

                        // Without a phone object, neither ringing nor the stop-again check
                        // happens.
                        if (manager.phone != null) {
                            manager.phone.PlayRingToneInner(p1b, p1i, outgoing);
                            if (p1b) {
                                if (ringstate == 0) {
                                    if (manager.logLevel >= 5) {
                                        manager.log(5, "EVENT,ring stopped while start finished. Stopping again");
                                    }
                                    manager.phone.PlayRingToneInner(false, p1i, outgoing);
                                }
                                ringstate = -1;
                            }
                        }
                        break;
                    }

                    // Builds an ffmpeg command that captures the camera, screen or an input file
                    // and sends RTP to the video target, choosing codec, quality, size and log
                    // level from manager state. It reports a VIDEO,START notification and, unless
                    // runMode is 3, launches the process with two reader tasks.
                    case MATASK_START_FFMPEG: {
                        if (manager.logLevel >= 5) {
                            manager.log(5, "EVENT,start ffmpeg on line: " + PhoneCore.num(p1i));
                        }

                        // A previous recorder's readers are closed and its live process is stopped
                        // first, so the manager fields end up describing only the new process.
                        if (manager.ffmpegStdout != null) {
                            try {
                                manager.ffmpegStdout.close();
                            }
                            catch (Throwable t) {
                                // pass
                            }
                            manager.ffmpegStdout = null;
                        }
                        if (manager.ffmpegStderr != null) {
                            try {
                                manager.ffmpegStderr.close();
                            }
                            catch (Throwable t) {
                                // pass
                            }
                            manager.ffmpegStderr = null;
                        }
                        if (manager.ffmpegProcess != null) {
                            try {
                                if (manager.isProcessAlive(manager.ffmpegProcess) == true) {
                                    manager.stopProcess(manager.ffmpegProcess, true);
                                }
                            }
                            catch (Throwable t) {
                                // pass
                            }
                            manager.ffmpegProcess = null;
                        }

                        manager.ffmpegState = 3;
                        
                        int payloadType = manager.getPayloadType(manager.sendVideoCodec);
                        int codecType = manager.getCodecType(manager.sendVideoCodec);

                        // RTP port
                        if (manager.ffmpegTargetPort < 6) {
                            manager.ffmpegTargetPort = manager.videoLocalPort;
                        }
                        if (manager.ffmpegTargetPort < 6) {
                            manager.ffmpegTargetPort = manager.videoDefaultPort;
                        }
                        if (manager.ffmpegTargetPort < 6) {
                            manager.ffmpegTargetPort = manager.randomBetween(15020, 16000);
                            if (manager.ffmpegTargetPort % 2 != 0) {
                                manager.ffmpegTargetPort++;
                            }
                        }
                        // Moves videoLocalPort 22 away when the endpoint's RTP port uses it. This
                        // affects later users of videoLocalPort, not this command.
                        if (manager.videoEndpoint != null) {
                            if (manager.videoEndpoint.localRtpPort == manager.videoLocalPort) {
                                manager.videoLocalPort += 22;
                            }
                        }

                        // Keeps the port in range even when a configured value was out of range.
                        if (manager.ffmpegTargetPort < 6 || manager.ffmpegTargetPort > 65530) {
                            manager.ffmpegTargetPort = manager.randomBetween(15020, 16000);
                        }

                        if (manager.videoEndpoint == null) {
                            if (manager.logLevel > 3) {
                                manager.log(3, "WARNING,video ep is null on recording");
                            }
                        }

                        // Placeholders are replaced below. A custom camera or screen command for
                        // sources 3 and 4 replaces the whole template, and only the placeholders
                        // it contains are filled.
                        String vtemplate = "FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";

                        if (manager.videoSource == 3 && manager.cameraRecCmd.length() > 0) {
                            vtemplate = manager.cameraRecCmd;
                        }
                        else if (manager.videoSource == 4 && manager.screenRecCmd.length() > 0) {
                            vtemplate = manager.screenRecCmd;
                        }

                        // Parts inserted into the template; some contain further placeholders such
                        // as VDEVICETYPE, VFPS or VWIDTH, which later replacements fill.
                        String gold = "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
                        String sall = "-f VDEVICETYPE VDEVICEINPUT";
                        String smain = "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime";
                        String sparams = "-f rtp";
                        String srtp = "-payload_type VPAYLOAD rtp://VTARGETADDRESS";
                        String btype = "dshow";
                        String binput = "-i video=\"VDEVICENAME\"";
                        String deviceName = manager.videoDevice;
                        String stargetip = manager.videoTargetIp;
                        int stargetport = manager.ffmpegTargetPort;
                        String ovheightstr = "-2";
                        String sloglevel = "warning";
                        // Codec types without a case below keep h264 as the encoder, with no extra
                        // rate parameters.
                        String vcodec = "h264";
                        String resc = "";
                        String stune = "";
                        String smisc = "";

                        // In runMode 3 with mediaMode 0, the endpoint supplies the target.
                        // portPart keeps the current port when the target has none.
                        if (manager.runMode == 3 && manager.mediaMode == 0 && manager.videoEndpoint != null) {
                            String target = manager.videoEndpoint.getVideoRecTarget();
                            stargetip = manager.hostPart(target);
                            stargetport = manager.portPart(target, stargetport);
                        }

                        if (manager.videoEndpoint != null) {
                            smisc = manager.videoEndpoint.sdpMedia.getFormatLine(payloadType);
                        }

                        // ffmpeg writes its SDP here. The preview stream branch of
                        // MATASK_START_FFPLAY later reads this same file.
                        String ssdp = sparams + " -sdp_file \"" + manager.workFolder + manager.subFolder + "video_rec.sdp\"";

                        // A test input or configured input file replaces the device part. The
                        // value "true" means movie.mkv.
                        if (manager.testInput > 0) {
                            sall = "-i movie.mkv";
                        }
                        if (manager.videoInputFile.length() > 0) {
                            if (manager.videoInputFile.equalsIgnoreCase("true")) {
                                sall = "-i movie.mkv";
                            }
                            else {
                                sall = "-i " + manager.videoInputFile;
                            }
                        }

                        if (manager.gopSize > -1) {
                            if (manager.gopSize < 0) {
                                gold += " -g 60";
                            }
                            else {
                                gold += " -g " + PhoneCore.num(manager.gopSize);
                            }
                        }

                        // h264
                        if (codecType == -1020) {
                            vcodec = "h264";
                            resc = "-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";

                            // Packetization mode 0 adds h264_mode0 to the RTP part. A missing or
                            // unparsable value defaults to 1, which leaves the RTP part unchanged.
                            if (PhoneCore.parseInt(manager.getPacketizationMode(manager.videoEndpoint, payloadType), 1) == 0) {
                                srtp = "-rtpflags h264_mode0 " + srtp;
                            }
                        }

                        // h265
                        else if (codecType == -1029) {
                            vcodec = "libx265";
                            resc = "-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                        }

                        // vp8
                        else if (codecType == -1025) {
                            vcodec = "vp8";
                            resc = "-crf VCRF -b:v VBANDWIDTHk";
                        }

                        // vp9
                        else if (codecType == -1028) {
                            vcodec = "vp9";
                            resc = "-crf VCRF -b:v VBANDWIDTHk";
                        }

                        // h263
                        else if (codecType == -1022) {
                            vcodec = "h263";
                            resc = "";
                        }

                        // h261
                        else if (codecType == -1023) {
                            vcodec = "h261";
                            resc = "";
                        }

                        // theora
                        else if (codecType == -1024) {
                            vcodec = "theora";
                            resc = "";
                        }

                        // xvid
                        else if (codecType == -1021) {
                            vcodec = "libxvid";
                            resc = "-qscale:v VQSCALE";
                        }

                        // mpeg2
                        else if (codecType == -1027) {
                            vcodec = "mpeg2video";
                            resc = "-qscale:v VQSCALE";
                        }

                        // quality level
                        int quality = manager.getVideoQuality(manager.videoEndpoint, payloadType);
                        // Filled by the tier chain below, then narrowed by the h264, bandwidth,
                        // framerate and resolution overrides.
                        int mkbandwidth, mwidth, mheight, mfps, mcrf, ovqscalev;
                        String profile, pixelFormat, level;

                        // Quality tiers by quality. Below 1 and 7, 8 or 9 use the default 1280x720 at
                        // 2000 kbit/s. 1-2 give 176x144; 3-4 give 320x240; 5-6 give 640x480. 10
                        // gives 1600x1200; 11-12 give 1920x1080; 13-17 give 2560x1440; above 17
                        // gives 3840x2160. Worked: quality 10 skips the "< 9" tier and lands on 3000
                        // kbit/s, 25 fps.
                        if (quality >= 1 && quality != 7 && quality != 8 && quality != 9) {
                            if (quality <= 2) {
                                mkbandwidth = 192;
                                mwidth = 176;
                                mheight = 144;
                                mfps = 5;
                                mcrf = 40;
                                ovqscalev = 20;
                                profile = "baseline";
                                pixelFormat = "yuv420p";
                                level = "1.1";
                            }
                            else if (quality <= 4) {
                                mkbandwidth = 192;
                                mwidth = 320;
                                mheight = 240;
                                mfps = 10;
                                mcrf = 38;
                                ovqscalev = 18;
                                profile = "baseline";
                                pixelFormat = "yuv420p";
                                level = "1.2";
                            }
                            else if (quality < 9) {
                                mkbandwidth = 800;
                                mwidth = 640;
                                mheight = 480;
                                mfps = 18;
                                mcrf = 35;
                                ovqscalev = 16;
                                profile = "baseline";
                                pixelFormat = "yuv420p";
                                level = "2.2";
                            }
                            else if (quality <= 10) {
                                mkbandwidth = 3000;
                                mwidth = 1600;
                                mheight = 1200;
                                mfps = 25;
                                mcrf = 24;
                                ovqscalev = 10;
                                profile = "high";
                                pixelFormat = "yuv420p";
                                level = "4.2";
                            }
                            else if (quality <= 12) {
                                mkbandwidth = 5000;
                                mwidth = 1920;
                                mheight = 1080;
                                mfps = 30;
                                mcrf = 22;
                                ovqscalev = 8;
                                profile = "high";
                                pixelFormat = "yuv420p";
                                level = "4.2";
                            }
                            else if (quality <= 17) {
                                mkbandwidth = 8000;
                                mwidth = 2560;
                                mheight = 1440;
                                mfps = 30;
                                mcrf = 20;
                                ovqscalev = 6;
                                profile = "high";
                                pixelFormat = "yuv420p";
                                level = "5.1";
                            }
                            else {
                                mkbandwidth = 11000;
                                mwidth = 3840;
                                mheight = 2160;
                                mfps = 30;
                                mcrf = 18;
                                ovqscalev = 4;
                                profile = "high";
                                pixelFormat = "yuv420p";
                                level = "6.2";
                            }
                        }
                        else {
                            mkbandwidth = 2000;
                            mwidth = 1280;
                            mheight = 720;
                            mfps = 24;
                            mcrf = 28;
                            ovqscalev = 14;
                            // Only the default tier reads recordProfile: 7 gives baseline, 8 gives
                            // main, and anything else gives high.
                            if (manager.recordProfile == 7) {
                                profile = "baseline";
                            }
                            else if (manager.recordProfile == 8) {
                                profile = "main";
                            }
                            else {
                                profile = "high";
                            }
                            pixelFormat = "yuv420p";
                            level = "4.1";
                        }

                        // override h264 profile params
                        if (codecType == -1020) {
                            // A parsed profile-level-id sets profile, pixel format, level and the
                            // extra suffix. Non-empty manual settings then win for the first
                            // three. The suffix is glued to the level in "-level:v
                            // H264_LEVELH264_EXTRA", so level 4.1 with an empty suffix gives
                            // "-level:v 4.1".
                            String profileLevelId = manager.getProfileLevelId(manager.videoEndpoint, payloadType, false);
                            if (manager.parseProfileLevelId(profileLevelId) == true) {
                                profile = manager.parsedH264Profile;
                                pixelFormat = manager.parsedH264PixelFormat;
                                level = manager.parsedH264Level;
                                stune = manager.parsedH264Extra;
                            }

                            if (manager.h264Profile.length() > 0) {
                                profile = manager.h264Profile;
                            }
                            if (manager.h264PixelFormat.length() > 0) {
                                pixelFormat = manager.h264PixelFormat;
                            }
                            if (manager.h264Level.length() > 0) {
                                level = manager.h264Level;
                            }
                        }

                        // override bandwidth
                        int maxbw = manager.getMaxBitrate(manager.videoEndpoint, payloadType);
                        // The remote limit can only lower the rate. For example, tier 3000 with a
                        // limit of 1500 gives 1500k, and VBUFFSIZE becomes twice that, 3000k. A
                        // limit of 0 is ignored.
                        if (maxbw > 0 && maxbw < mkbandwidth) {
                            mkbandwidth = maxbw;
                        }

                        // override framerate
                        int maxfs = manager.getMaxFramerate(manager.videoEndpoint, payloadType);
                        // The framerate is lowered only by a limit of at least 3 fps.
                        if (maxfs >= 3 && maxfs < mfps) {
                            mfps = maxfs;
                        }

                        // resolution
                        if (manager.videoWidth > 0) {
                            // Configured sizes override the tier.
                            mwidth = manager.videoWidth;
                        }
                        
                        // A set height switches the scale height from -2, which lets the width
                        // decide, to a capped value. For example, width 1280 and height 720 give
                        // scale='min(1280,iw)':'min(720,ih)'.
                        if (manager.videoHeight > 0) {
                            mheight = manager.videoHeight;
                            ovheightstr = "'min(VHEIGH,ih)'";
                        }

                        // loglevel
                        if (manager.logLevel > 10) {
                            // Maps logLevel to ffmpeg's level: above 10 is debug, 9–10 verbose,
                            // 6–8 info, 5 info only with test input and otherwise warning, 4
                            // warning, 2–3 error, and 1 or less quiet.
                            sloglevel = "debug";
                        }
                        else if (manager.logLevel > 8) {
                            sloglevel = "verbose";
                        }
                        else if (manager.logLevel > 5) {
                            sloglevel = "info";
                        }
                        else if (manager.logLevel >= 5 && manager.testInput > 0) {
                            sloglevel = "info";
                        }
                        else if (manager.logLevel > 3) {
                            sloglevel = "warning";
                        }
                        else if (manager.logLevel > 1) {
                            sloglevel = "error";
                        }
                        else {
                            sloglevel = "quiet";
                        }

                        // The capture backend defaults to dshow, with avfoundation on macOS and
                        // v4l2 on Linux.
                        if (manager.isMac() == true) {
                            btype = "avfoundation";
                        }
                        else if (PhoneCore.isLinux() == true) {
                            btype = "v4l2";
                        }

                        // screen capture
                        if (manager.videoSource == 4) {
                            // Screen capture uses fixed device names per platform. Elsewhere it
                            // switches to x11grab with a fixed display and offset.
                            if (PhoneCore.isWindows() == true) {
                                deviceName = "screen-capture-recorder";
                            }
                            else if (manager.isMac() == true) {
                                deviceName = "0";
                            }
                            else {
                                btype = "x11grab";
                                deviceName = ":0.0+100,200";
                            }
                        }

                        // device
                        else if ((deviceName.length() < 1 || deviceName.equalsIgnoreCase("default") == true) && manager.testInput < 1) {
                            // A default device on Windows becomes the first enumerated device, and
                            // vfwcap index 0 if none is found. On macOS it stays "default", and
                            // elsewhere the input becomes /dev/video0.
                            if (PhoneCore.isWindows() == true) {
                                String devices = manager.enumerateVideoDevices(1, false);
                                String firstDevice = manager.substringBefore(devices, "\r\n", true).trim();
                                if (manager.logLevel >= 5) {
                                    manager.log(5, "EVENT,video device found as " + firstDevice + " (" + manager.replaceSeparator(devices, "\r\n", ",", true) + ")");
                                }
                                if (firstDevice.length() > 0) {
                                    deviceName = firstDevice;
                                }

                                if (deviceName.length() < 1 || deviceName.equalsIgnoreCase("default") == true) {
                                    sall = "-f vfwcap -i 0";
                                }
                            }
                            else if (manager.isMac() == true) {
                                deviceName = "default";
                            }
                            else {
                                binput = "-i /dev/video0";
                            }
                        }

                        // Order matters: tokens carried in by earlier values, such as VDEVICETYPE
                        // inside the device part or VCRF and H264_LEVEL inside the codec
                        // parameters, must be replaced after those values are inserted.
                        String cs = vtemplate;

                        // The recorder path is requested with first argument true, whereas the
                        // ffplay templates use false.
                        cs = cs.replace("FFMPEGPATH", manager.getFfmpegPath(true, false));
                        cs = cs.replace("VGENERAL", gold);
                        cs = cs.replace("VDEVICEALL", sall);
                        // VCODECPARAMS must be replaced before VCODEC. VCODEC is its
                        // prefix, so a plain codec replace first would leave "h264PARAMS" in the
                        // command.
                        cs = cs.replace("VCODECPARAMS", resc);
                        cs = cs.replace("VPROCESSING", smain);
                        cs = cs.replace("VSDP", ssdp);
                        cs = cs.replace("VRTP", srtp);
                        cs = cs.replace("VDEVICETYPE", btype);
                        cs = cs.replace("VDEVICEINPUT", binput);
                        cs = cs.replace("VDEVICENAME", deviceName);
                        cs = cs.replace("VCODECPARAMS", resc);
                        cs = cs.replace("VTARGETADDRESS", manager.formatAddress(stargetip, stargetport));
                        cs = cs.replace("VTARGETIP", stargetip);
                        cs = cs.replace("VTARGETPORT", PhoneCore.str(stargetport));
                        cs = cs.replace("VCODEC", vcodec);
                        cs = cs.replace("VPAYLOAD", PhoneCore.str(payloadType));
                        cs = cs.replace("H264_PROFILE", profile);
                        cs = cs.replace("H264_PIXELFORMAT", pixelFormat);
                        cs = cs.replace("H264_LEVEL", level);
                        cs = cs.replace("H264_EXTRA", stune);
                        cs = cs.replace("VFPS", PhoneCore.str(mfps));
                        cs = cs.replace("VCRF", PhoneCore.str(mcrf));
                        cs = cs.replace("VQSCALE", PhoneCore.str(ovqscalev));
                        cs = cs.replace("VBANDWIDTH", PhoneCore.str(mkbandwidth));
                        // The buffer size is twice the bandwidth, e.g. 2000 gives 4000k.
                        cs = cs.replace("VBUFFSIZE", PhoneCore.str(mkbandwidth*2));
                        cs = cs.replace("VWIDTH", PhoneCore.str(mwidth));
                        // VHEIGHSTR must be replaced before VHEIGH, which is its prefix. Its
                        // replacement may itself contain VHEIGH, and the next line fills that.
                        cs = cs.replace("VHEIGHSTR", ovheightstr);
                        cs = cs.replace("VHEIGH", PhoneCore.str(mheight));
                        cs = cs.replace("LOGLEVEL", sloglevel);
                        
                        manager.log(5, "EVENT,ffmpeg video cmd: " + cs);

                        // A line below 1 falls back to the endpoint's line when there is an
                        // endpoint.
                        int lineofep = p1i;
                        if (manager.videoEndpoint != null) {
                            if (p1i < 1) {
                                lineofep = manager.videoEndpoint.line;
                            }
                            manager.log(5, "EVENT,video endpoint is line: " + PhoneCore.str(lineofep) + " call-id: " + manager.videoEndpoint.callId);
                        }
                        else {
                            manager.log(5, "EVENT,video endpoint is null");
                        }

                        // analytics
                        String s3 = "VIDEO,START,";
                        // The notification fields are: source (any source other than 3 or 4 is
                        // reported as 3), line, session, target, port, codec, payload type,
                        // quality, chosen and remote-maximum bitrate, chosen and remote-maximum
                        // fps, size, profile-level-id, profile, pixel format, level, packetization
                        // mode, fmtp, remote agent, contact and SDP (or three empty fields),
                        // device, and format line.
                        int atype = manager.videoSource;
                        if (atype != 3 && atype != 4) {
                            atype = 3;
                        }

                        s3 += PhoneCore.str(atype) + ","; // video source
                        s3 += PhoneCore.str(lineofep) + ",";
                        s3 += manager.videoSessionId + ",";
                        s3 += stargetip + ",";
                        s3 += PhoneCore.str(stargetport) + ",";
                        s3 += manager.codecName(codecType) + ",";
                        s3 += PhoneCore.str(payloadType) + ","; // localpt
                        s3 += PhoneCore.str(quality) + ",";
                        s3 += PhoneCore.str(mkbandwidth) + ",";
                        s3 += PhoneCore.str(manager.getMaxBitrate(manager.videoEndpoint, payloadType)) + ",";
                        s3 += PhoneCore.str(mfps) + ",";
                        s3 += PhoneCore.str(manager.getMaxFramerate(manager.videoEndpoint, payloadType)) + ",";
                        s3 += PhoneCore.str(mwidth) + ",";
                        s3 += PhoneCore.str(mheight) + ",";
                        s3 += manager.getProfileLevelId(manager.videoEndpoint, payloadType, false) + ",";
                        s3 += profile + ","; // profile
                        s3 += pixelFormat + ","; // pix-fmt
                        s3 += level + ",";
                        s3 += manager.getPacketizationMode(manager.videoEndpoint, payloadType) + ",";
                        String usefmtp = manager.getFmtp(manager.videoEndpoint, payloadType);
                        // An fmtp of exactly "in-band-parameter-sets=1" is reported as empty.
                        if (usefmtp.equals("in-band-parameter-sets=1")) {
                            usefmtp = "";
                        }
                        s3 += usefmtp + ",";
                        if (manager.videoEndpoint != null && manager.mediaMode < 1) {
                            s3 += manager.videoEndpoint.remoteUserAgent + ",";
                            s3 += manager.videoEndpoint.remoteContact + ",";
                            s3 += manager.videoEndpoint.sdpMedia.remoteSdp + ",";
                        }
                        else {
                            s3 += ",,,";
                        }
                        s3 += deviceName + ",";
                        s3 += smisc;

                        manager.sendNotification(s3);

                        // prepare app
                        if ((manager.runMode != 3 || manager.mediaMode == 1) && manager.wasVideoCall < 1) {
                            // A wasVideoCall of -1 means the setting was not loaded yet. Once
                            // loaded, a value below 1 is set to 1 and saved, so this is written at
                            // most once per stored state.
                            if (manager.wasVideoCall < 0) {
                                manager.wasVideoCall = manager.getSettingInt("wasvideocall", -1);
                            }
                            if (manager.wasVideoCall < 1) {
                                manager.wasVideoCall = 1;
                                manager.setSettingInt("wasvideocall", manager.wasVideoCall);
                            }
                        }

                        // In runMode 3 no process is launched: the recording is only flagged as
                        // active, and the ffmpeg state stays 3.
                        if (manager.runMode == 3) {
                            manager.videoRecordActive = true;
                            manager.log(5, "EVENT,suppressing ffmpeg recording. handled from external module");
                            break;
                        }

                        // exec
                        String[] scmd = manager.splitCommand(cs);

                        // The array form of exec runs the binary directly, without a shell.
                        manager.ffmpegProcess = Runtime.getRuntime().exec(scmd);

                        // ffmpegState 4 means running and 2 means the start failed.
                        // recordingEndpoint is set only on success; the preview stream start
                        // waits for it.
                        if (manager.isProcessAlive(manager.ffmpegProcess) == true) {
                            manager.recordingEndpoint = manager.videoEndpoint;
                            manager.ffmpegState = 4;
                            manager.videoRecordActive = true;
                            if (manager.logLevel >= 5) {
                                manager.log(5, "EVENT,ffmpeg video recording started");
                            }
                            // The output readers drain the process output at any log level, so
                            // the encoder never blocks on a full pipe.
                            new AsyncTaskThread(manager, MATASK_FFMPEG_STDOUT, p1i);
                            new AsyncTaskThread(manager, MATASK_FFMPEG_STDERR, p1i);
                        }
                        else {
                            // A dead or missing process is destroyed and dropped, leaving
                            // recordingEndpoint unchanged.
                            if (manager.ffmpegProcess != null) {
                                try {
                                    manager.ffmpegProcess.destroy();
                                }
                                catch (Throwable t) {
                                    // pass
                                }
                                manager.ffmpegProcess = null;
                            }
                            manager.ffmpegState = 2;
                            if (manager.logLevel >= 2) {
                                manager.log(2, "WARNING,ffmpeg failed to start video record");
                            }
                        }
                        break;
                    }

                // The delayed half of the recording stop, spawned by MATASK_STOP_FFMPEG. It gives
                // ffmpeg time to exit after the quit keys, detaches the process and readers from
                // the manager, stops the process if it is still alive, and finally kills every
                // process named ffmpeg unless a new recording has started.
                case MATASK_STOP_FFMPEG2: {
                    if (manager.logLevel >= 5) {
                        if (manager.ffmpegProcess != null) {
                            manager.log(5, "EVENT,ffmpeg video recording stop2");
                        }
                    }

                    // The wait is 700 ms, or 1900 ms when a quit was sent.
                    sleepUnlessStopped(700);

                    if (manager.ffmpegQuitSent == true) {
                        sleepUnlessStopped(1200);
                    }

                    // Each handle is taken into a local and its field cleared, so other tasks stop
                    // using it.
                    BufferedReader stdout = manager.ffmpegStdout;
                    manager.ffmpegStdout = null;

                    BufferedReader stderr = manager.ffmpegStderr;
                    manager.ffmpegStderr = null;

                    Process process = manager.ffmpegProcess;
                    manager.ffmpegProcess = null;

                    manager.ffmpegState = 0;
                    // With a quit sent, stopProcess comes another 1200 ms later, about 3.1 s after
                    // this task began.
                    if (process != null) {
                        if (manager.isProcessAlive(process) == true) {
                            try {
                                if (manager.ffmpegQuitSent == true) {
                                    sleepUnlessStopped(1200);
                                }

                                manager.stopProcess(process, manager.ffmpegForceStop);

                                if (manager.logLevel >= 9) {
                                    manager.log(9, "EVENT,ffmpeg video recording stopped2");
                                }
                            }
                            catch (Throwable t) {
                                // pass
                            }
                        }
                        process = null;
                    }

                    // The readers are closed on their own tasks because BufferedReader.close waits
                    // for the lock held by a readLine still running in a reader task.
                    if (stdout != null) {
                        new AsyncTaskThread(manager, MATASK_STOPBUFFEREDREADER, stdout);
                        stdout = null;
                    }
                    if (stderr != null) {
                        new AsyncTaskThread(manager, MATASK_STOPBUFFEREDREADER, stderr);
                        stderr = null;
                    }

                    // The field was cleared above, so it is non-null here only if a new recording
                    // started in the meantime. That recording is spared the kill by name.
                    if (manager.ffmpegProcess == null) {
                        sleepUnlessStopped(1000);
                        if (manager.ffmpegProcess == null) {
                            manager.killProcessesByName("ffmpeg");
                        }
                    }
                    break;
                }

                // Runs the close on its own thread for the same reason: it blocks until a pending
                // readLine on that reader returns.
                case MATASK_STOPBUFFEREDREADER:
                    if (p3o != null) {
                        try {
                            ((BufferedReader) p3o).close();
                        }
                        catch (Throwable t) {
                            // pass
                        }
                        p3o = null;
                    }
                    break;

                // Stops the process without force. A null object does nothing.
                case MATASK_PROCESSDESTROY: {
                    Process process = (Process) p3o;
                    p3o = null;
                    if (process == null) {
                        break;
                    }
                    manager.stopProcess(process, false);
                    break;
                }

                // Waits 5 s, then force-stops the process if it is still alive and is not the
                // manager's protectedProcess. A non-empty p1s also kills processes by that name.
                case MATASK_PROCESSDESTROY2: {
                    Process process = (Process) p3o;
                    p3o = null;
                    if (process != null) {
                        try {
                            if (process != null) {
                                // The protected check is repeated after the wait, since the
                                // manager may protect the process meanwhile.
                                if (manager.protectedProcess != process && manager.isProcessAlive(process) == true) {
                                    sleepUnlessStopped(5000);
                                    if (process != null) {
                                        if (manager.protectedProcess != process && manager.isProcessAlive(process) == true) {
                                            if (manager.logLevel >= 9) {
                                                manager.log(9, "EVENT,force terminate process " + p1s);
                                            }

                                            if (p1s.length() > 0) {
                                                manager.killProcessesByName(p1s);
                                            }

                                            manager.stopProcess(process, true);
                                        }
                                    }
                                }
                            }
                        }
                        catch (Throwable t) {
                            // pass
                        }

                        // The protection is cleared only when it named this exact process.
                        if (manager.protectedProcess == process) {
                            manager.protectedProcess = null;
                        }
                    }
                    break;
                }
                    
                    // Launches ffplay for one of three video types: p2i 5 shows the local camera,
                    // 6 plays the recorder's RTP output through a rewritten SDP, and any other
                    // value plays remote video from the playback SDP file. It then records the
                    // process in that type's manager fields and starts reader tasks.
                    case MATASK_START_FFPLAY: {
                        if (manager.videoEndpoint == null) {
                            if (manager.logLevel > 3) {
                                manager.log(3, "EVENT,video ep is null on playback");
                            }
                        }

                        // A line below 1 takes the endpoint's line, and the updated p1i is passed
                        // on to the reader tasks.
                        if (p1i < 1 && manager.videoEndpoint != null) {
                            p1i = manager.videoEndpoint.line;
                        }

                        if (manager.logLevel >= 5) {
                            manager.log(5, "EVENT,start ffplay on line: " + PhoneCore.num(p1i) + " type: " + manager.videoTypeName(p2i));
                        }

                        // Inserted into the templates as -reorder_queue_size and -max_delay.
                        int reorderqueue = 40;
                        int maxdelay = 1000000;

                        // release a previous player of the same type
                        switch (p2i) {
                            // Each type first releases its own earlier player and readers and sets
                            // its state to 1, so the three types never stop each other.
                            case 5:
                                manager.previewState = 1;
                                if (manager.previewStdout != null) {
                                    try {
                                        manager.previewStdout.close();
                                    }
                                    catch (Throwable t) {
                                        // pass
                                    }
                                    manager.previewStdout = null;
                                }
                                if (manager.previewStderr != null) {
                                    try {
                                        manager.previewStderr.close();
                                    }
                                    catch (Throwable t) {
                                        // pass
                                    }
                                    manager.previewStderr = null;
                                }
                                if (manager.previewProcess != null) {
                                    try {
                                        if (manager.isProcessAlive(manager.previewProcess)) {
                                            manager.stopProcess(manager.previewProcess, true);
                                        }
                                    }
                                    catch (Throwable t) {
                                        // pass
                                    }
                                    manager.previewProcess = null;
                                }
                                break;
                            case 6:
                                manager.previewStreamState = 1;
                                if (manager.previewStreamStdout != null) {
                                    try {
                                        manager.previewStreamStdout.close();
                                    }
                                    catch (Throwable t) {
                                        // pass
                                    }
                                    manager.previewStreamStdout = null;
                                }
                                if (manager.previewStreamStderr != null) {
                                    try {
                                        manager.previewStreamStderr.close();
                                    }
                                    catch (Throwable t) {
                                        // pass
                                    }
                                    manager.previewStreamStderr = null;
                                }
                                if (manager.previewStreamProcess != null) {
                                    try {
                                        if (manager.isProcessAlive(manager.previewStreamProcess)) {
                                            manager.stopProcess(manager.previewStreamProcess, true);
                                        }
                                    }
                                    catch (Throwable t) {
                                        // pass
                                    }
                                    manager.previewStreamProcess = null;
                                }
                                break;
                            default:
                                manager.playbackState = 1;
                                if (manager.playbackStdout != null) {
                                    try {
                                        manager.playbackStdout.close();
                                    }
                                    catch (Throwable t) {
                                        // pass
                                    }
                                    manager.playbackStdout = null;
                                }
                                if (manager.playbackStderr != null) {
                                    try {
                                        manager.playbackStderr.close();
                                    }
                                    catch (Throwable t) {
                                        // pass
                                    }
                                    manager.playbackStderr = null;
                                }
                                if (manager.playbackProcess != null) {
                                    try {
                                        if (manager.isProcessAlive(manager.playbackProcess)) {
                                            manager.stopProcess(manager.playbackProcess, true);
                                        }
                                    }
                                    catch (Throwable t) {
                                        // pass
                                    }
                                    manager.playbackProcess = null;
                                }
                                break;
                        }

                        String stargetip = manager.videoTargetIp;
                        int stargetport = manager.playbackPort;
                        // In runMode 3 with mediaMode 0, remote playback takes its target from the
                        // endpoint and releases the endpoint's video socket.
                        if (manager.runMode == 3 && manager.mediaMode == 0 && manager.videoEndpoint != null && p2i < 5) {
                            String target = manager.videoEndpoint.getVideoPlayTarget();
                            stargetip = manager.hostPart(target);
                            stargetport = manager.portPart(target, stargetport);

                            // stop stack local port
                            if (manager.videoEndpoint.videoSocket != null) {
                                try {
                                    manager.videoEndpoint.releaseVideoSocket();
                                    manager.videoEndpoint.videoSocket.stop();
                                    manager.videoEndpoint.videoSocket = null;
                                }
                                catch (Throwable t) {
                                    // pass
                                }
                            }
                        }

                        String deviceName = manager.videoDevice;

                        String sloglevel = "warning";
                        // Uses the same logLevel mapping as the recorder.
                        if (manager.logLevel > 10) {
                            sloglevel = "debug";
                        }
                        else if (manager.logLevel > 8) {
                            sloglevel = "verbose";
                        }
                        else if (manager.logLevel > 5) {
                            sloglevel = "info";
                        }
                        else if (manager.logLevel >= 5 && manager.testInput > 0) {
                            sloglevel = "info";
                        }
                        else if (manager.logLevel > 3) {
                            sloglevel = "warning";
                        }
                        else if (manager.logLevel > 1) {
                            sloglevel = "error";
                        }
                        else {
                            sloglevel = "quiet";
                        }

                        String scmd;
                        // local camera preview
                        if (p2i == 5) {
                            // The device type and input are glued directly. btype carries its own
                            // trailing space, so on Windows this gives "-f dshow -i
                            // video=\"<name>\"", and elsewhere only the input.
                            String sall = "VDEVICETYPEVDEVICEINPUT";
                            String binput = "-i video=\"VDEVICENAME\"";
                            String btype = "-f dshow ";
                            if (PhoneCore.isWindows() == false) {
                                btype = "";
                            }

                            // device
                            if (deviceName.length() < 1 || deviceName.equalsIgnoreCase("default") == true) {
                                if (PhoneCore.isWindows() == true) {
                                    String devices = manager.enumerateVideoDevices(1, false);
                                    String firstDevice = manager.substringBefore(devices, "\r\n", true).trim();
                                    if (manager.logLevel >= 5) {
                                        manager.log(5, "EVENT,video device found as " + firstDevice + " (" + manager.replaceSeparator(devices, "\r\n", ",", true) + ")");
                                    }
                                    if (firstDevice.length() > 0) {
                                        deviceName = firstDevice;
                                    }

                                    if (deviceName.length() < 1 || deviceName.equalsIgnoreCase("default") == true) {
                                        sall = "-f vfwcap -i 0";
                                    }
                                }
                                else if (manager.isMac() == true) {
                                    deviceName = "default";
                                }
                                else {
                                    binput = "-i /dev/video0";
                                }
                            }

                            // The title is kept in previewWindowTitle, which MATASK_STOP_FFPLAY
                            // uses to close the window.
                            String title = manager.getAppTitle() + " -Local video preview direct";
                            if (manager.previewTitle.length() > 0) {
                                title = manager.previewTitle;
                            }
                            manager.previewWindowTitle = title;

                            String vtemplate = "FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay "
                                    + PhoneCore.num(maxdelay)
                                    + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title \""
                                    + title + "\" -an -preset ultrafast -tune zerolatency";
                            // A custom preview command replaces the whole template.
                            if (manager.previewCmd.length() > 0) {
                                vtemplate = manager.previewCmd;
                            }

                            if (manager.videoInputFile.length() > 0) {
                                if (manager.videoInputFile.equalsIgnoreCase("true")) {
                                    sall = "-i movie.mkv";
                                }
                                else {
                                    sall = "-i " + manager.videoInputFile;
                                }
                            }

                            // VDEVICEALL goes first because its value contains the other three
                            // tokens.
                            scmd = vtemplate.replace("VDEVICEALL", sall).replace("VDEVICETYPE", btype).replace("VDEVICEINPUT", binput).replace("VDEVICENAME", deviceName);
                        }
                        // local preview of the recorded stream
                        else if (p2i == 6) {
                            // Waits up to 30 × 100 ms = 3 s for the recorder to be running on the
                            // current endpoint and for its SDP file, then 1 s more if the file is
                            // still missing.
                            String sdpfile = manager.workFolder + manager.subFolder + "video_rec.sdp";
                            if (manager.recordingEndpoint != manager.videoEndpoint || !manager.fileExists(sdpfile)) {
                                if (manager.logLevel >= 9) {
                                    if (manager.recordingEndpoint != manager.videoEndpoint) {
                                        manager.log(9, "EVENT,wait for ffmpeg process A");
                                    }
                                    if (!manager.fileExists(sdpfile)) {
                                        manager.log(9, "EVENT,wait for ffmpeg process B");
                                    }
                                }
                                for (int iw = 0; iw < 30; iw++) {
                                    sleepUnlessStopped(100);
                                    if (manager.recordingEndpoint == manager.videoEndpoint && manager.fileExists(sdpfile)) {
                                        break;
                                    }
                                }
                                if (!manager.fileExists(sdpfile)) {
                                    sleepUnlessStopped(1000);
                                }
                                if (manager.logLevel >= 9) {
                                    manager.log(9, "EVENT,wait for ffmpeg process finished");
                                }
                            }

                            // Falls back to video_rec.sdp in the working directory. Under 10
                            // characters of SDP ends the task without a player.
                            String sdp = "";
                            if (manager.fileExists(sdpfile)) {
                                sdp = manager.readTextFile(sdpfile);
                            }
                            else if (manager.fileExists("video_rec.sdp")) {
                                sdp = manager.readTextFile("video_rec.sdp");
                            }
                            if (sdp.length() < 10) {
                                if (manager.logLevel >= 5) {
                                    manager.log(5, "WARNING,ffplay preview stream failed because no sdp found: " + sdpfile);
                                }
                                break;
                            }

                            // pick a free even port for the preview stream
                            if (manager.previewPort < 6) {
                                // Computed only while unset, so later previews reuse it. For
                                // example, target port 15034 gives 15014. Odd values are made
                                // even, and the port moves down 22 if it clashes with the audio,
                                // video or endpoint ports.
                                manager.previewPort = manager.ffmpegTargetPort - 20;
                                if (manager.previewPort < 6) {
                                    manager.previewPort = manager.randomBetween(13020, 14020);
                                }
                                if (manager.previewPort % 2 != 0) {
                                    manager.previewPort++;
                                }
                                if (manager.audioLocalPort == manager.previewPort || manager.videoLocalPort == manager.previewPort) {
                                    manager.previewPort -= 22;
                                }
                                if (manager.videoEndpoint != null && (manager.videoEndpoint.localRtpPort == manager.previewPort || manager.videoEndpoint.localVideoPort == manager.previewPort)) {
                                    manager.previewPort -= 22;
                                }
                                if (manager.previewPort < 6 || manager.previewPort > 65530) {
                                    manager.previewPort = manager.randomBetween(13020, 14020);
                                }
                            }

                            // Writes a copy of the recorder's SDP with the m=video port replaced
                            // by the preview port and the c= address by videoTargetIp, leaving the
                            // recorder's own file unchanged.
                            String sdpport = manager.replaceBetween(sdp, "\nm=video ", " RTP", PhoneCore.num(manager.previewPort));
                            String sdpaddr = manager.replaceBetween(sdpport, "\nc=IN IP4 ", "\r", manager.videoTargetIp);
                            String previewsdp = manager.workFolder + manager.subFolder + "video_preview.sdp";
                            manager.writeFile(sdpaddr, previewsdp);
                            if (!manager.fileExists(previewsdp)) {
                                manager.log(5, "WARNING,ffplay preview stream failed because no sdp2 found: " + previewsdp);
                                break;
                            }

                            // Reported as the device name in the notification.
                            deviceName = "rtp";
                            String title = manager.getAppTitle() + " -Local video preview stream";
                            if (manager.previewStreamTitle.length() > 0) {
                                title = manager.previewStreamTitle;
                            }
                            manager.previewStreamWindowTitle = title;

                            String vtemplate = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay "
                                    + PhoneCore.num(maxdelay)
                                    + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
                                    + title + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size "
                                    + PhoneCore.numText(reorderqueue) + " -protocol_whitelist file,rtp,udp -i SDPFILE";
                            if (manager.previewStreamCmd.length() > 0) {
                                vtemplate = manager.previewStreamCmd;
                            }
                            scmd = vtemplate.replace("SDPFILE", previewsdp);
                        }
                        // remote video
                        else {
                            // When the playback SDP is missing, manager.startVideo is called and
                            // the file is checked once more. It is still missing, no player is
                            // launched.
                            deviceName = "rtp";
                            String smain = manager.workFolder + manager.subFolder + manager.playbackSdpFile;
                            if (smain.length() < 2 || manager.fileExists(smain) == false) {
                                manager.startVideo(null, 2, "", "play_selfcamera");

                                smain = manager.workFolder + manager.subFolder + manager.playbackSdpFile;
                                if (smain.length() < 2 || manager.fileExists(smain) == false) {
                                    manager.log(5, "WARNING,ffplay failed because no sdp found");
                                    break;
                                }
                            }

                            String title = manager.getAppTitle() + " -Remote video";
                            // Quotes and backslashes are removed because the title is placed
                            // between double quotes in the command line.
                            if (manager.remotePeer.length() > 0) {
                                title += " from: " + manager.remotePeer.replace("\"", "").replace("\\", "");
                            }
                            
                            if (manager.playbackTitle.length() > 0) {
                                title = manager.playbackTitle;
                            }
                            manager.playbackWindowTitle = title;

                            String vtemplate = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay "
                                    + PhoneCore.num(maxdelay)
                                    + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
                                    + title + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size "
                                    + PhoneCore.numText(reorderqueue) + " -protocol_whitelist file,rtp,udp -i SDPFILE";

                            if (manager.playbackCmd.length() > 0) {
                                vtemplate = manager.playbackCmd;
                            }
                            scmd = vtemplate.replace("SDPFILE", smain);
                        }

                        // window options
                        String windowParams = "";
                        // Each option is added only for a positive value. Previews use their own
                        // size, with -1 meaning 480×360.
                        if (manager.windowBorder == 0) {
                            windowParams = windowParams + "-noborder ";
                        }
                        int ontop = manager.playbackOnTop;
                        if (p2i >= 5) {
                            ontop = manager.previewOnTop;
                        }
                        int mwidth = manager.playbackWidth;
                        int mheight = manager.playbackHeight;
                        int vleft = manager.playbackLeft;
                        int vtop = manager.playbackTop;
                        if (p2i >= 5) {
                            mwidth = manager.previewWidth;
                            mheight = manager.previewHeight;
                            if (mwidth == -1) {
                                mwidth = 480;
                            }
                            if (mheight == -1) {
                                mheight = 360;
                            }
                            vleft = manager.previewLeft;
                            vtop = manager.previewTop;
                        }
                        // Automatic placement applies only when no left position is set for either
                        // window: previews go to left 1 and playback to left 482, with top 28 if
                        // no top is set either.
                        if (manager.autoWindowPosition != 0) {
                            if (manager.playbackLeft == -1 && manager.previewLeft == -1) {
                                if (p2i >= 5) {
                                    vleft = 1;
                                }
                                else {
                                    vleft = 482;
                                }
                            }
                            if (manager.playbackTop == -1 && manager.previewTop == -1 && manager.playbackLeft == -1 && manager.previewLeft == -1) {
                                vtop = 28;
                            }
                        }
                        if (ontop > 0) {
                            windowParams = windowParams + "-alwaysontop ";
                        }
                        if (mwidth > 0) {
                            windowParams = windowParams + "-x " + PhoneCore.num(mwidth) + " ";
                        }
                        if (mheight > 0) {
                            windowParams = windowParams + "-y " + PhoneCore.num(mheight) + " ";
                        }
                        if (vleft > 0) {
                            windowParams = windowParams + "-left " + PhoneCore.num(vleft) + " ";
                        }
                        if (vtop > 0) {
                            windowParams = windowParams + "-top " + PhoneCore.num(vtop) + " ";
                        }

                        // In the templates, EXTRAPARAMS is immediately followed by -hide_banner,
                        // so the window options end with a space, and an empty set leaves
                        // "-hide_banner" directly.
                        String cmd = scmd.replace("EXTRAPARAMS", windowParams).replace("LOGLEVEL", sloglevel).replace("FFPLAYPATH", manager.getFfmpegPath(false, false));
                        if (manager.logLevel >= 5) {
                            manager.log(5, "EVENT,ffplay video cmd: " + cmd);
                        }

                        // codec info
                        int payloadType = manager.getPayloadType(manager.recvVideoCodec);
                        // These values feed only the notification below, not the command.
                        int codecType = manager.getCodecType(manager.recvVideoCodec);
                        int quality = manager.getVideoQuality(manager.videoEndpoint, payloadType);
                        String profile = "main";
                        String pixelFormat = "yuv420p";
                        String level = "4.1";

                        if (codecType == -1020) {
                            String profileLevelId = manager.getProfileLevelId(manager.videoEndpoint, payloadType, false);
                            if (manager.parseProfileLevelId(profileLevelId) == true) {
                                profile = manager.parsedH264Profile;
                                pixelFormat = manager.parsedH264PixelFormat;
                                level = manager.parsedH264Level;
                            }

                            if (manager.h264Profile.length() > 0) {
                                profile = manager.h264Profile;
                            }
                            if (manager.h264PixelFormat.length() > 0) {
                                pixelFormat = manager.h264PixelFormat;
                            }
                            if (manager.h264Level.length() > 0) {
                                level = manager.h264Level;
                            }
                        }

                        String endpointsdp = "";
                        if (manager.videoEndpoint != null) {
                            endpointsdp = manager.videoEndpoint.sdpMedia.getFormatLine(payloadType);
                        }

                        int idbg = -1;
                        if (manager.videoEndpoint != null) {
                            idbg = manager.videoEndpoint.line;
                        }

                        // analytics
                        String s3 = "VIDEO,START,";
                        // Types below 5 are normalised to 2 for the notification and for every
                        // later switch. Only playback sends the notification.
                        int vtype = 2;
                        if (p2i >= 5) {
                            vtype = p2i;
                        }
                        p2i = vtype;
                        s3 += PhoneCore.str(vtype) + ",";
                        s3 += PhoneCore.str(idbg) + ",";
                        s3 += manager.videoSessionId + ",";
                        s3 += stargetip + ",";
                        s3 += PhoneCore.str(stargetport) + ",";
                        s3 += manager.codecName(codecType) + ",";
                        s3 += PhoneCore.str(payloadType) + ","; // localpt
                        s3 += PhoneCore.str(quality) + ",";
                        s3 += PhoneCore.str(manager.getMaxBitrate(manager.videoEndpoint, payloadType)) + ",";
                        s3 += ",";
                        s3 += PhoneCore.str(manager.getMaxFramerate(manager.videoEndpoint, payloadType)) + ",";
                        s3 += ",";
                        s3 += PhoneCore.str(mwidth) + ",";
                        s3 += PhoneCore.str(mheight) + ",";
                        s3 += manager.getProfileLevelId(manager.videoEndpoint, payloadType, false) + ",";
                        s3 += profile + ","; // profile
                        s3 += pixelFormat + ","; // pix-fmt
                        s3 += level + ",";
                        s3 += manager.getPacketizationMode(manager.videoEndpoint, payloadType) + ",";
                        String usefmtp = manager.getFmtp(manager.videoEndpoint, payloadType);
                        if (usefmtp.equals("in-band-parameter-sets=1")) {
                            usefmtp = "";
                        }
                        s3 += usefmtp + ",";
                        if (manager.videoEndpoint != null && manager.mediaMode < 1) {
                            s3 += manager.videoEndpoint.remoteUserAgent + ",";
                            s3 += manager.videoEndpoint.remoteContact + ",";
                            s3 += manager.videoEndpoint.sdpMedia.remoteSdp + ",";
                        }
                        else {
                            s3 += ",,,";
                        }
                        s3 += deviceName + ",";
                        s3 += endpointsdp + ",";

                        if (p2i < 5) {
                            manager.sendNotification(s3);
                        }

                        // The player is launched only outside runMode 3 and outside video test
                        // mode.
                        if (manager.runMode != 3 && manager.videoTestMode <= 0) {
                            if (manager.logLevel >= 7) {
                                manager.log(7, "EVENT,ffplay process starting...");
                            }

                            // exec
                            String[] xcmd = manager.splitCommand(cmd);

                            Process player = Runtime.getRuntime().exec(xcmd);

                            // A failed start sets its type's state to 2 and destroys the process
                            // object.
                            if (manager.isProcessAlive(player) == false) {
                                if (manager.logLevel >= 2) {
                                    manager.log(2, "WARNING,ffplay failed to start video play. type: " + manager.videoTypeName(p2i));
                                }
                                switch (p2i) {
                                    case 5:
                                        manager.previewState = 2;
                                        break;
                                    case 6:
                                        manager.previewStreamState = 2;
                                        break;
                                    default:
                                        manager.playbackState = 2;
                                        break;
                                }
                                if (player != null) {
                                    try {
                                        player.destroy();
                                    }
                                    catch (Throwable t) {
                                        // pass
                                    }
                                    player = null;
                                }
                                break;
                            }

                            if (manager.logLevel >= 5) {
                                manager.log(5, "EVENT,ffplay video playback started. type: " + manager.videoTypeName(p2i));
                            }

                            // State 4 marks a running player. The reader tasks compare against it
                            // to decide whether the end of output should trigger a stop.
                            switch (p2i) {
                                case 5:
                                    manager.previewState = 4;
                                    manager.previewProcess = player;
                                    manager.previewStarted = true;
                                    break;
                                case 6:
                                    manager.previewStreamState = 4;
                                    manager.previewStreamProcess = player;
                                    manager.previewStreamStarted = true;
                                    break;
                                default:
                                    manager.playbackState = 4;
                                    manager.playbackProcess = player;
                                    manager.playbackStarted = true;
                                    break;
                            }

                            // Quiet logging skips the readers.
                            if (manager.logLevel <= 1 && sloglevel.equalsIgnoreCase("quiet")) {
                                // do not start the output readers
                                break;
                            }
                            new AsyncTaskThread(manager, MATASK_FFPLAY_STDOUT, p1i, p2i);
                            new AsyncTaskThread(manager, MATASK_FFPLAY_STDERR, p1i, p2i);
                            break;
                        }

                        // Without a launch, the started flag is still set, so the rest of the
                        // manager treats the video as handled.
                        switch (p2i) {
                            case 5:
                                manager.previewStarted = true;
                                break;
                            case 6:
                                manager.previewStreamStarted = true;
                                break;
                            default:
                                manager.playbackStarted = true;
                                break;
                        }

                        // Test mode writes the command to playtest.bat in the app folder instead
                        // of running it.
                        if (manager.videoTestMode > 0) {
                            manager.writeFile(cmd, manager.appFolder + "playtest.bat");
                            if (manager.logLevel >= 5) {
                                manager.log(5, "EVENT,video test play should be started from " + manager.appFolder + "playtest.bat");
                            }
                            break;
                        }

                        if (manager.logLevel >= 5) {
                            manager.log(5, "EVENT,suppressing ffplay playback type " + manager.videoTypeName(p2i) + ". handled from external module");
                        }
                        break;
                    }

                    // The delayed half of a player stop, spawned by MATASK_STOP_FFPLAY with the
                    // same line and type. It detaches that type's process and readers, stops the
                    // process if it is still alive, resets the state, closes the readers on
                    // separate tasks, and kills every ffplay by name when no player of any type
                    // remains.
                    case MATASK_STOP_FFPLAY2: {
                        // The wait is 1 s, or 4.2 s when a quit was sent.
                        sleepUnlessStopped(1000);

                        Process process;
                        BufferedReader stdout;
                        BufferedReader stderr;
                        
                        switch (p2i) {
                            case 5:
                                if (manager.previewQuitSent == true) {
                                    sleepUnlessStopped(3200);
                                }
                                process = manager.previewProcess;
                                stdout = manager.previewStdout;
                                stderr = manager.previewStderr;

                                manager.previewWindow = null;
                                manager.previewProcess = null;
                                manager.previewStdout = null;
                                manager.previewStderr = null;
                                break;

                            case 6:
                                if (manager.previewStreamQuitSent == true) {
                                    sleepUnlessStopped(3200);
                                }
                                process = manager.previewStreamProcess;
                                stdout = manager.previewStreamStdout;
                                stderr = manager.previewStreamStderr;

                                manager.previewStreamProcess = null;
                                manager.previewStreamStdout = null;
                                manager.previewStreamStderr = null;
                                break;

                            default:
                                if (manager.playbackQuitSent == true) {
                                    sleepUnlessStopped(3200);
                                }
                                process = manager.playbackProcess;
                                stdout = manager.playbackStdout;
                                stderr = manager.playbackStderr;

                                manager.playbackProcess = null;
                                manager.playbackStdout = null;
                                manager.playbackStderr = null;
                                break;
                        }

                        if (manager.logLevel >= 5) {
                            if (process != null) {
                                manager.log(5, "EVENT,ffplay video play stop2 line " + PhoneCore.num(p1i) + " type " + manager.videoTypeName(p2i));
                            }
                            else if (manager.logLevel >= 9) {
                                manager.log(9, "EVENT,ffplay video play stop2 line " + PhoneCore.num(p1i) + " type " + manager.videoTypeName(p2i) + " but process does not exists anymore");
                            }
                        }

                        // A live process whose quit flag is set gets 2 s more. Its state is set to
                        // 0 before stopProcess uses the configured force.
                        if (process != null) {
                            if (manager.isProcessAlive(process) == true) {
                                try {
                                    switch (p2i) {
                                        case 5:
                                            if (manager.previewQuitSent == true) {
                                                manager.previewQuitSent = false;
                                                sleepUnlessStopped(2000);
                                            }
                                            break;
                                        case 6:
                                            if (manager.previewStreamQuitSent == true) {
                                                manager.previewStreamQuitSent = false;
                                                sleepUnlessStopped(2000);
                                            }
                                            break;
                                        default:
                                            if (manager.playbackQuitSent == true) {
                                                manager.playbackQuitSent = false;
                                                sleepUnlessStopped(2000);
                                            }
                                            break;
                                    }

                                    switch (p2i) {
                                        case 5:
                                            manager.previewState = 0;
                                            break;
                                        case 6:
                                            manager.previewStreamState = 0;
                                            break;
                                        default:
                                            manager.playbackState = 0;
                                            break;
                                    }

                                    manager.stopProcess(process, manager.ffplayForceStop);

                                    if (manager.logLevel >= 9) {
                                        manager.log(9, "EVENT,ffplay video play stopped2 line " + PhoneCore.num(p1i) + " type " + manager.videoTypeName(p2i));
                                    }
                                }
                                catch (Throwable t) {
                                    // pass
                                }
                            }
                            else {
                                if (manager.logLevel >= 9) {
                                    manager.log(9, "EVENT,ffplay video play stop2 line " + PhoneCore.num(p1i) + " type " + manager.videoTypeName(p2i) + " but process is not alive anymore");
                                }
                            }

                            process = null;
                        }
                        // The state is reset whether or not a process was found.
                        switch (p2i) {
                            case 5:
                                manager.previewState = 0;
                                break;
                            case 6:
                                manager.previewStreamState = 0;
                                break;
                            default:
                                manager.playbackState = 0;
                                break;
                        }

                        if (stdout != null) {
                            new AsyncTaskThread(manager, MATASK_STOPBUFFEREDREADER, stdout);
                            stdout = null;
                        }

                        if (stderr != null) {
                            new AsyncTaskThread(manager, MATASK_STOPBUFFEREDREADER, stderr);
                            stderr = null;
                        }

                        // Checked twice, 1 s apart, so a player started in between is not killed
                        // by name.
                        if (manager.playbackProcess == null && manager.previewProcess == null && manager.previewStreamProcess == null) {
                            sleepUnlessStopped(1000);

                            if (manager.playbackProcess == null && manager.previewProcess == null && manager.previewStreamProcess == null) {
                                manager.killProcessesByName("ffplay");
                            }
                        }

                        if (manager.logLevel >= 9) {
                            manager.log(9, "EVENT,ffplay video play stop2 done on line " + PhoneCore.num(p1i) + " type " + manager.videoTypeName(p2i));
                        }
                        break;
                    }

                    // Stops the recording. It sends a VIDEO,STOP notification with the source (any
                    // source other than 3 or 4 is reported as 3), line and session, then asks a
                    // live ffmpeg to quit through its stdin and hands the readers to close tasks.
                    // MATASK_STOP_FFMPEG2 runs alongside it as the delayed follow-up.
                    case MATASK_STOP_FFMPEG: {
                        manager.ffmpegState = 1;
                        manager.ffmpegQuitSent = false;
                        manager.videoRecordActive = false;

                        // analytics
                        String s4 = "VIDEO,STOP,";
                        int atype = manager.videoSource;
                        if (atype != 3 && atype != 4) {
                            atype = 3;
                        }

                        s4 += PhoneCore.str(atype) + ",";
                        s4 += PhoneCore.str(p1i) + ",";

                        s4 += manager.videoSessionId + ",";

                        manager.sendNotification(s4);

                        // Kept before the field is cleared, for the final stop below.
                        Process p = manager.ffmpegProcess;
                        
                        // In runMode 3 no local process is involved, so only the flags and
                        // notification apply.
                        if (manager.runMode == 3) {
                            if (manager.logLevel >= 5) {
                                manager.log(5, "EVENT,video recording stop on line: " + PhoneCore.num(p1i));
                            }
                            break;
                        }

                        if (manager.logLevel >= 5 && manager.ffmpegProcess != null) {
                            manager.log(5, "EVENT,ffmpeg video recording stop on line: " + PhoneCore.num(p1i));
                        }

                        if (manager.isProcessAlive(manager.ffmpegProcess) == true) {
                            try {
                                // The follow-up is spawned before the quit keys are written. Its
                                // first 700 ms wait gives this thread time to finish writing.
                                new AsyncTaskThread(manager, MATASK_STOP_FFMPEG2);

                                BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(manager.ffmpegProcess.getOutputStream()));
                                if (stdin != null) {
                                    // ask ffmpeg to quit: "q", then ESC and Ctrl+C
                                    stdin.write("q");
                                    manager.ffmpegQuitSent = true;
                                    if (manager.logLevel >= 9) {
                                        manager.log(9, "EVENT,video recording quite on line: " + PhoneCore.num(p1i) + " type: " + PhoneCore.num(p2i));
                                    }

                                    stdin.flush();
                                    stdin.write(27);
                                    stdin.flush();
                                    stdin.write(3);

                                    stdin.flush();
                                    stdin.close();
                                    stdin = null;

                                    // The field is cleared once the quit keys are sent.
                                    manager.ffmpegProcess = null;
                                }
                            }
                            catch (Throwable t) {
                                // pass
                            }
                        }

                        // The readers are detached here, so the reader tasks see null fields and
                        // leave their loops.
                        BufferedReader stdout = manager.ffmpegStdout;
                        manager.ffmpegStdout = null;
                        if (stdout != null) {
                            new AsyncTaskThread(manager, MATASK_STOPBUFFEREDREADER, stdout);
                            stdout = null;
                        }

                        BufferedReader stderr = manager.ffmpegStderr;
                        manager.ffmpegStderr = null;
                        if (stderr != null) {
                            new AsyncTaskThread(manager, MATASK_STOPBUFFEREDREADER, stderr);
                            stderr = null;
                        }

                        manager.ffmpegState = 0;
                        if (p != null) {
                            try {
                                if (manager.ffmpegQuitSent == true) {
                                    sleepUnlessStopped(2000);
                                }
                                // The final stop uses the saved process, but only while the
                                // manager still holds an ffmpeg process.
                                if (manager.ffmpegProcess != null) {
                                    manager.stopProcess(p, manager.ffmpegForceStop);
                                    if (manager.logLevel >= 9) {
                                        manager.log(9, "EVENT,ffmpeg video recording stopped");
                                    }
                                }
                            }
                            catch (Throwable t) {
                                // pass
                            }
                            p = null;
                        }
                        break;
                    }

                    case MATASK_STOP_FFPLAY: {
                        // The type is normalised: below 1 takes the default play type, and
                        // anything other than 2, 5 or 6 becomes 2. For example, 0 with default 3
                        // becomes 3 and then 2.
                        if (p2i < 1) {
                            p2i = manager.defaultPlayType;
                        }
                        if (p2i != 2 && p2i != 5 && p2i != 6) {
                            p2i = 2;
                        }

                        String vtitle;
                        Process p;
                        switch (p2i) {
                            case 5:
                                manager.previewState = 1;
                                manager.previewQuitSent = false;
                                manager.previewStarted = false;
                                p = manager.previewProcess;
                                vtitle = manager.previewWindowTitle;
                                break;
                            case 6:
                                manager.previewStreamState = 1;
                                manager.previewStreamQuitSent = false;
                                manager.previewStreamStarted = false;
                                p = manager.previewStreamProcess;
                                vtitle = manager.previewStreamWindowTitle;
                                break;
                            default:
                                manager.playbackState = 1;
                                manager.playbackQuitSent = false;
                                manager.playbackStarted = false;
                                p = manager.playbackProcess;
                                vtitle = manager.playbackWindowTitle;
                                break;
                        }

                        // analytics
                        String strb = "VIDEO,STOP,";
                        strb += PhoneCore.str(p2i) + ",";
                        strb += PhoneCore.str(p1i) + ",";

                        strb += manager.videoSessionId + ",";

                        manager.sendNotification(strb);

                        // An empty title skips the window close. The close goes through
                        // windowHelper by title.
                        if (vtitle.length() > 0) {
                            if (manager.windowHelper != null) {
                                manager.windowHelper.closeWindow(vtitle, 0);
                            }
                        }

                        // In runMode 3 only the state, flags and notification change.
                        if (manager.runMode == 3) {
                            if (manager.logLevel >= 5) {
                                manager.log(5, "EVENT,video play stop on line: " + PhoneCore.num(p1i) + " type: " + PhoneCore.num(p2i));
                            }
                            break;
                        }

                        if (manager.logLevel >= 5) {
                            if (p != null) {
                                manager.log(5, "EVENT,ffplay video play stop on line: " + PhoneCore.num(p1i) + " type: " + PhoneCore.num(p2i));
                            }
                        }

                        if (manager.isProcessAlive(p) == true) {
                            try {
                                // Spawned before the quit keys, like the recorder's follow-up.
                                new AsyncTaskThread(manager, MATASK_STOP_FFPLAY2, p1i, p2i);
                                
                                BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
                                if (stdin != null) {
                                    // ask ffplay to quit: "q", then ESC and Ctrl+C
                                    stdin.write("q");

                                    switch (p2i) {
                                        case 5:
                                            manager.previewQuitSent = true;
                                            break;
                                        case 6:
                                            manager.previewStreamQuitSent = true;
                                            break;
                                        default:
                                            manager.playbackQuitSent = true;
                                            break;
                                    }

                                    if (manager.logLevel >= 9) {
                                        manager.log(9, "EVENT,video play quite on line: " + PhoneCore.num(p1i) + " type: " + PhoneCore.num(p2i));
                                    }

                                    stdin.flush();
                                    stdin.write(27);
                                    stdin.flush();
                                    stdin.write(3);

                                    stdin.flush();
                                    stdin.close();
                                    stdin = null;

                                    switch (p2i) {
                                        case 5:
                                            manager.previewProcess = null;
                                            manager.previewWindow = null;
                                            break;
                                        case 6:
                                            manager.previewStreamProcess = null;
                                            break;
                                        default:
                                            manager.playbackProcess = null;
                                            break;
                                    }
                                }
                            }
                            catch (Throwable t) {
                                // pass
                            }
                        }
                        else {
                            if (manager.logLevel >= 9) {
                                manager.log(9, "EVENT,video play stop on line: " + PhoneCore.num(p1i) + " type: " + PhoneCore.num(p2i) + " but process is not alive anymore");
                            }
                        }

                        // Readers are detached and closed on their own tasks, so this thread does
                        // not block on a pending readLine.
                        BufferedReader stdout;
                        BufferedReader stderr;
                        switch (p2i) {
                            case 5:
                                stdout = manager.previewStdout;
                                manager.previewStdout = null;

                                stderr = manager.previewStderr;
                                manager.previewStderr = null;
                                break;
                            case 6:
                                stdout = manager.previewStreamStdout;
                                manager.previewStreamStdout = null;

                                stderr = manager.previewStreamStderr;
                                manager.previewStreamStderr = null;
                                break;

                            default:
                                stdout = manager.playbackStdout;
                                manager.playbackStdout = null;

                                stderr = manager.playbackStderr;
                                manager.playbackStderr = null;
                                break;
                        }

                        if (stdout != null) {
                            new AsyncTaskThread(manager, MATASK_STOPBUFFEREDREADER, stdout);
                            stdout = null;
                        }

                        if (stderr != null) {
                            new AsyncTaskThread(manager, MATASK_STOPBUFFEREDREADER, stderr);
                            stderr = null;
                        }

                        switch (p2i) {
                            case 5:
                                manager.previewState = 0;
                                break;
                            case 6:
                                manager.previewStreamState = 0;
                                break;
                            default:
                                manager.playbackState = 0;
                                break;
                        }
                            
                        // With a quit sent, the force stop waits 2.5 s first and clears the quit
                        // flag.
                        if (p != null) {
                            try {
                                switch (p2i) {
                                    case 5:
                                        if (manager.previewQuitSent == true) {
                                            manager.previewQuitSent = false;
                                            sleepUnlessStopped(2500);
                                        }
                                        break;

                                    case 6:
                                        if (manager.previewStreamQuitSent == true) {
                                            manager.previewStreamQuitSent = false;
                                            sleepUnlessStopped(2500);
                                        }
                                        break;

                                    default:
                                        if (manager.playbackQuitSent == true) {
                                            manager.playbackQuitSent = false;
                                            sleepUnlessStopped(2500);
                                        }
                                        break;
                                }
                                if (p != null) {
                                    manager.stopProcess(p, manager.ffplayForceStop);
                                    switch (p2i) {
                                        case 5:
                                            manager.previewProcess = null;
                                            manager.previewWindow = null;
                                            break;
                                        case 6:
                                            manager.previewStreamProcess = null;
                                            break;
                                        default:
                                            manager.playbackProcess = null;
                                            break;
                                    }

                                    if (manager.logLevel >= 9) {
                                        manager.log(9, "EVENT,video play stopped on line: " + PhoneCore.num(p1i) + " type: " + PhoneCore.num(p2i));
                                    }
                                }
                            }
                            catch (Throwable t) {
                                // pass
                            }
                            p = null;
                        }
                        break;
                    }

                    // Reads ffmpeg's stdout so its pipe never fills, logging lines at level 7 and
                    // above. When the output ends while the recording is still in state 4, it
                    // spawns MATASK_STOP_FFMPEG.
                    case MATASK_FFMPEG_STDOUT:
                        // A process already dead at start only triggers the stop when state 4
                        // remains.
                        if (manager.isProcessAlive(manager.ffmpegProcess) == true) {
                            if (manager.logLevel >= 5) {
                                manager.log(5, "EVENT,ffmpeg video start reading stdout on line: " + PhoneCore.num(p1i));
                            }

                            // Published on the manager so that stop tasks can detach and close it.
                            manager.ffmpegStdout = new BufferedReader(new InputStreamReader(manager.ffmpegProcess.getInputStream()));
                            String line = "";

                            try {
                                // The loop ends on cancel, app exit, the field being cleared by a
                                // stop, the process dying, or end of stream.
                                while (cancelled == false && manager.exiting == false && isAlive() == true && manager.ffmpegStdout != null && manager.isProcessAlive(manager.ffmpegProcess) == true) {
                                    line = manager.ffmpegStdout.readLine();
                                    if (line == null) {
                                        break;
                                    }

                                    if (manager.logLevel >= 7) {
                                        manager.log(7, "EVENT,ffmpeg: " + line);
                                    }
                                }
                            }
                            catch (Throwable t) {
                                if (manager != null) {
                                    manager.logException(3, "MAsyncTask ffmpeg stdout", t);
                                }
                            }
                            // The close is handed to its own task.
                            if (manager.ffmpegStdout != null) {
                                new AsyncTaskThread(manager, MATASK_STOPBUFFEREDREADER, manager.ffmpegStdout);
                                manager.ffmpegStdout = null;
                            }
                            if (manager.ffmpegState == 4 && manager.ffmpegProcess != null) {
                                if (manager.logLevel >= 5) {
                                    manager.log(5, "EVENT,stop ffmpeg on stdout close " + PhoneCore.num(manager.ffmpegState));
                                }
                                new AsyncTaskThread(manager, MATASK_STOP_FFMPEG, p1i, p2i);
                            }
                        }
                        else {
                            if (manager.ffmpegState == 4 && manager.ffmpegProcess != null) {
                                if (manager.logLevel >= 5) {
                                    manager.log(5, "EVENT,stop ffmpeg on stdout " + PhoneCore.num(manager.ffmpegState));
                                }
                                new AsyncTaskThread(manager, MATASK_STOP_FFMPEG, p1i, p2i);
                            }
                        }
                        break;

                    // Drains ffmpeg's stderr like the stdout reader, but closes the reader itself
                    // and never spawns a stop.
                    case MATASK_FFMPEG_STDERR:
                        if (manager.isProcessAlive(manager.ffmpegProcess) == true) {
                            if (manager.logLevel >= 5) {
                                    manager.log(5, "EVENT,ffmpeg video start reading stde on line: " + PhoneCore.num(p1i));
                            }

                            manager.ffmpegStderr = new BufferedReader(new InputStreamReader(manager.ffmpegProcess.getErrorStream()));
                            String line = "";

                            try {
                                while (cancelled == false && manager.exiting == false && isAlive() == true && manager.ffmpegStderr != null && manager.isProcessAlive(manager.ffmpegProcess) == true) {
                                    line = manager.ffmpegStderr.readLine();
                                    if (line == null) {
                                        break;
                                    }

                                    if (manager.logLevel >= 7) {
                                        manager.log(7, "EVENT,ffmpege: " + line);
                                    }
                                }
                            }
                            catch (Throwable t) {
                                if (manager != null) {
                                    manager.logException(3, "MAsyncTask ffmpeg stde", t);
                                }
                            }
                            if (manager.ffmpegStderr != null) {
                                try {
                                    manager.ffmpegStderr.close();
                                }
                                catch (Throwable t) {
                                    // pass
                                }
                                manager.ffmpegStderr = null;
                            }
                        }
                        break;

                    // Drains the stdout of the player of type p2i, logging lines at level 7 and
                    // above. When the output ends while that type is still in state 4, it spawns
                    // MATASK_STOP_FFPLAY.
                    case MATASK_FFPLAY_STDOUT: {
                        Process p;
                        switch (p2i) {
                            case 5:
                                p = manager.previewProcess;
                                break;
                            case 6:
                                p = manager.previewStreamProcess;
                                break;
                            default:
                                p = manager.playbackProcess;
                                break;
                        }

                        if (manager.isProcessAlive(p) == true) {
                            if (manager.logLevel >= 7) {
                                manager.log(7, "EVENT,ffplay video start reading stdout on line: " + PhoneCore.num(p1i) + " type: " + manager.videoTypeName(p2i));
                            }

                            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                            if (reader != null) {
                                String line = "";
                                try {
                                    switch (p2i) {
                                        case 5:
                                            manager.previewStdout = reader;
                                            break;
                                        case 6:
                                            manager.previewStreamStdout = reader;
                                            break;
                                        default:
                                            manager.playbackStdout = reader;
                                            break;
                                    }

                                    // The process and reader are reread from the manager on each
                                    // pass. A stop that clears them, or a new player of the same
                                    // type, ends this loop after the current readLine returns.
                                    while (cancelled == false && manager.exiting == false && isAlive() == true) {
                                        switch (p2i) {
                                            case 5:
                                                p = manager.previewProcess;
                                                reader = manager.previewStdout;
                                                break;
                                            case 6:
                                                p = manager.previewStreamProcess;
                                                reader = manager.previewStreamStdout;
                                                break;
                                            default:
                                                p = manager.playbackProcess;
                                                reader = manager.playbackStdout;
                                                break;
                                        }

                                        if (reader == null || manager.isProcessAlive(p) == false) {
                                            break;
                                        }
                                        line = reader.readLine();
                                        if (line == null) {
                                            break;
                                        }

                                        if (manager.logLevel >= 7) {
                                            manager.log(7, "EVENT,ffplay (" + manager.videoTypeName(p2i) + "): " + line);
                                        }
                                    }
                                }
                                catch (Throwable t) {
                                    if (manager != null) {
                                        manager.logException(3, "MAsyncTask ffplay stdout", t);
                                    }
                                }
                                if (reader != null) {
                                    try {
                                        reader.close();
                                    }
                                    catch (Throwable t) {
                                        // pass
                                    }
                                    reader = null;
                                }
                                int ct;
                                switch (p2i) {
                                    case 5:
                                        manager.previewStdout = null;
                                        ct = manager.previewState;
                                        p = manager.previewProcess;
                                        break;
                                    case 6:
                                        manager.previewStreamStdout = null;
                                        ct = manager.previewStreamState;
                                        p = manager.previewStreamProcess;
                                        break;
                                    default:
                                        manager.playbackStdout = null;
                                        ct = manager.playbackState;
                                        p = manager.playbackProcess;
                                        break;
                                }
                                // A player that is still marked running (4) after its output ended
                                // gets a stop task.
                                if (ct == 4 && p != null) {
                                    if (manager.logLevel >= 5) {
                                        manager.log(5, "EVENT,stop ffplay on stdout close " + PhoneCore.num(ct));
                                    }
                                    new AsyncTaskThread(manager, MATASK_STOP_FFPLAY, p1i, p2i);
                                }
                            }
                        }
                        else {
                            // A process that was already dead when the reader started is stopped
                            // only if its type is still in state 4.
                            int ds;
                            switch (p2i) {
                                case 5:
                                    ds = manager.previewState;
                                    break;
                                case 6:
                                    ds = manager.previewStreamState;
                                    break;
                                default:
                                    ds = manager.playbackState;
                                    break;
                            }
                            if (p != null) {
                                if (ds == 4) {
                                    if (manager.logLevel >= 5) {
                                        manager.log(5, "EVENT,stop ffplay on stdout " + PhoneCore.num(ds));
                                    }
                                    new AsyncTaskThread(manager, MATASK_STOP_FFPLAY, p1i, p2i);
                                }
                            }
                        }
                        break;
                    }

                    // Drains the player's stderr like the stdout reader, but never spawns a stop.
                    // It clears the manager field only when it still holds a reader at the end.
                    case MATASK_FFPLAY_STDERR: {
                        Process p;
                        switch (p2i) {
                            case 5:
                                p = manager.previewProcess;
                                break;
                            case 6:
                                p = manager.previewStreamProcess;
                                break;
                            default:
                                p = manager.playbackProcess;
                                break;
                        }

                        if (manager.isProcessAlive(p) == true) {
                            if (manager.logLevel >= 5) {
                                    manager.log(5, "EVENT,ffplay video start reading stde on line: " + PhoneCore.num(p1i) + " type: " + manager.videoTypeName(p2i));
                            }

                            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                            if (reader != null) {
                            String line = "";
                            try {
                                    switch (p2i) {
                                        case 5:
                                            manager.previewStderr = reader;
                                            break;
                                        case 6:
                                            manager.previewStreamStderr = reader;
                                            break;
                                        default:
                                            manager.playbackStderr = reader;
                                            break;
                                    }
                                    
                                    while (cancelled == false && manager.exiting == false && isAlive() == true) {
                                        switch (p2i) {
                                            case 5:
                                                p = manager.previewProcess;
                                                reader = manager.previewStderr;
                                                break;
                                            case 6:
                                                p = manager.previewStreamProcess;
                                                reader = manager.previewStreamStderr;
                                                break;
                                            default:
                                                p = manager.playbackProcess;
                                                reader = manager.playbackStderr;
                                                break;
                                        }

                                        if (reader == null || manager.isProcessAlive(p) == false) {
                                        break;
                                    }
                                        line = reader.readLine();
                                        if (line == null) {
                                        break;
                                    }

                                    if (manager.logLevel >= 7) {
                                            manager.log(7, "EVENT,ffplay (" + manager.videoTypeName(p2i) + "_e): " + line);
                                        }
                                    }
                                }
                                catch (Throwable t) {
                                    if (manager != null) {
                                        manager.logException(3, "MAsyncTask ffplay stde", t);
                                    }
                                }

                                if (reader != null) {
                                    try {
                                        reader.close();
                                    }
                                    catch (Throwable t) {
                                        // pass
                                    }
                                    reader = null;
                                    switch (p2i) {
                                        case 5:
                                            manager.previewStderr = reader;
                                            break;
                                        case 6:
                                            manager.previewStreamStderr = reader;
                                            break;
                                        default:
                                            manager.playbackStderr = reader;
                                            break;
                                    }
                                }
                            }
                        }
                        break;
                    }

                    // These branches delegate to the manager, and some store an integer outcome in
                    // result.
                    case MATASK_GETMIXERINFO:
                        result = manager.getMixerInfo();
                        break;

                    case MATASK_LCCERRDSPLAY:
                        manager.displayLicenseError();
                        break;

                    case MATASK_GETVIDEODEVICES:
                        manager.getVideoDevices();
                        break;

                    case MATASK_REFRESHMIXERS: {
                        if (manager.refreshMixers().length() > 0) {
                            result = 1;
                        }
                        break;
                    }

                    // Starts the wpapi server with mode 2 for TCP and 4 for TLS.
                    case MATASK_WPAPI_TCPSERVER:
                        manager.phone.wpapi.startServer(2);
                        break;

                    case MATASK_WPAPI_TLSSERVER:
                        manager.phone.wpapi.startServer(4);
                        break;

                    case MATASK_WPAPI_TCPCLIENT:
                        manager.phone.wpapi.startTcpClient();
                        break;

                    case MATASK_WPAPI_TCPUDP:
                        manager.phone.wpapi.startTcpUdp();
                        break;

                    // Hands this task, p1i and the socket to wpapi.handleClient, which runs on
                    // this thread. The socket reference is dropped afterwards.
                    case MATASK_WPAPI_SRVTCPCLIENT:
                        manager.phone.wpapi.handleClient(this, p1i, (Socket) p3o);
                        p3o = null;
                        break;

                    // fileWriterTask points at this task during the write. Afterwards the file's
                    // ",name," entry is removed from pendingFileWrites under
                    // pendingFileWritesLock.
                    case MATASK_WRITETEXTFILE:
                        manager.fileWriterTask = this;
                        // p1s: the text to write, p2s: file name
                        manager.writeTextFile(p1s, p2s, p1b);

                        // free
                        synchronized (manager.pendingFileWritesLock) {
                            manager.pendingFileWrites = manager.replaceText(manager.pendingFileWrites, "," + p2s + ",", "");
                        }
                        manager.fileWriterTask = null;
                        break;

                    // Writes data with p1i to file p1s, and then removes ",p1s," from the pending
                    // list under the same lock.
                    case MATASK_WRITEBINARYFILE:
                        manager.fileWriterTask = this;
                        // p1s: target file name
                        manager.writeBinaryFile(data, p1i, p1s);

                        // free
                        synchronized (manager.pendingFileWritesLock) {
                            manager.pendingFileWrites = manager.replaceText(manager.pendingFileWrites, "," + p1s + ",", "");
                        }
                        manager.fileWriterTask = null;
                        break;

                    // Places ten calls to "testivr3", 300 ms apart, waits 12 s, then sends three
                    // hang-ups with -2. These plain sleeps ignore cancel.
                    case MATASK_TEST:
                        for (int iw=0; iw<10; iw++) {
                            manager.log(3, "EVENT, starting call " + PhoneCore.str(iw));
                            manager.phone.API_Call(-1, "testivr3");
                            Thread.sleep(300);
                        }
                        Thread.sleep(12000);
                        for (int iw=0; iw<3; iw++) {
                            manager.phone.API_Hangup(-2);
                            Thread.sleep(100);
                        }
                        break;

                    // After 2.5 s, it runs the stack's delayed startup step, removes leftover
                    // native stderr logs, waits for audio to be idle before probing the ffmpeg
                    // binaries, and may precheck video devices. result is 1, or 2 if any log was
                    // removed.
                    case MATASK_DELAYEDSTARTUPTASKS: {
                        // A cancel or shutdown during the first wait skips everything, leaving
                        // result 0.
                        if (sleepUnlessStopped(2500) == false) {
                            break;
                        }
                        result = 1;

                        // The stack's delayed startup step runs only when auto_register is below
                        // 1.
                        if (manager.phone != null && manager.phone.auto_register < 1 && manager.sipStack != null) {
                            manager.sipStack.onStartupDelayed();
                        }

                        // remove leftover native stderr logs
                        if (manager.fileExists("quarivia_ns_lin64.bin.stderr.log") == true) {
                            manager.deleteFile("quarivia_ns_lin64.bin.stderr.log");
                            result = 2;
                        }
                        if (manager.fileExists("quarivia_lin64.bin.stderr.log") == true) {
                            manager.deleteFile("quarivia_lin64.bin.stderr.log");
                            result = 2;
                        }

                        if (manager.fileExists("quarivia_ns_lin32.bin.stderr.log") == true) {
                            manager.deleteFile("quarivia_ns_lin32.bin.stderr.log");
                            result = 2;
                        }
                        if (manager.fileExists("quarivia_lin32.bin.stderr.log") == true) {
                            manager.deleteFile("quarivia_lin32.bin.stderr.log");
                            result = 2;
                        }

                        if (manager.fileExists("quarivia_ns_lin.bin.stderr.log") == true) {
                            manager.deleteFile("quarivia_ns_lin.bin.stderr.log");
                            result = 2;
                        }
                        if (manager.fileExists("quarivia_lin.bin.stderr.log") == true) {
                            manager.deleteFile("quarivia_lin.bin.stderr.log");
                            result = 2;
                        }

                        // Starts true, so the device precheck below still runs when the binary
                        // probe block is skipped.
                        boolean readyToCheck = true;
                        // The probe runs only in runMode 2, for the listed platform flavors or OS
                        // versions, when video is supported, the check is not disabled, and
                        // getFfmpegPath(false, true) returns an empty path.
                        if (manager.runMode == 2 && manager.platformFlavor != 0 && manager.platformFlavor != 1 && manager.platformFlavor != 3
                                && (manager.platformFlavor == 2 || manager.platformFlavor == 5 || PhoneCore.osVersion > 7)
                                && !PhoneCore.ffmpegCheckDisabled
                                && PhoneCore.isVideoSupported() && manager.getFfmpegPath(false, true).length() < 1) {
                            // wait until audio is idle before probing the binaries
                            for (int jq=0; jq < 600; jq++) {
                                // Idle means: no audio started in the last 5 s, no call, and audio
                                // either ready or inactive. The wait is up to 600 × 2 s = 20
                                // minutes.
                                if ((manager.lastAudioStart == 0 || PhoneCore.tickMs() - manager.lastAudioStart > 5000) && manager.isInCall() == false && (manager.audioReady == true || manager.isAudioActive() == false)) {
                                    readyToCheck = true;
                                    break;
                                }
                                readyToCheck = false;
                                if (cancelled == true || manager.shuttingDown == true || isAlive() == false) {
                                    break;
                                }
                                if (jq == 0) {
                                    if (manager.traceLevel >= 7) {
                                        manager.log(7, "EVENT,will precheck ffmpeg binaries");
                                    }
                                }
                                Thread.sleep(2000);
                            }

                            // Probes under ffmpegPathLock when it exists, so it does not overlap
                            // MATASK_CHCECKFFMPEGBIN.
                            if (readyToCheck == true && cancelled == false && manager.shuttingDown == false && isAlive() == true) {
                                if (manager.traceLevel >= 7) {
                                    manager.log(7, "EVENT,precheck ffmpeg binaries");
                                }
                                readyToCheck = true;
                                if (manager.ffmpegPathLock != null) {
                                    synchronized (manager.ffmpegPathLock) {
                                        manager.getFfmpegPath(false, false);
                                    }
                                }
                                else {
                                    manager.getFfmpegPath(false, false);
                                }
                            }
                            else {
                                readyToCheck = false;
                            }
                        }

                        // In runMode 2 the device precheck is skipped for osVersion 0 to 2.
                        // Otherwise it runs only when video is supported and the recorder path is
                        // found.
                        if (readyToCheck == true && manager.runMode == 2) {
                            if (PhoneCore.osVersion >= 0 && PhoneCore.osVersion <= 2) {
                                break;
                            }
                            if (PhoneCore.isVideoSupported() && manager.getFfmpegPath(true, true).length() > 0) {
                                if (manager.traceLevel >= 7) {
                                    manager.log(7, "EVENT,precheck video devices");
                                }
                                manager.precheckVideoDevices(0);
                            }
                        }
                        break;
                    }

                    // A positive p1i resolves the path form used for FFPLAYPATH (first argument
                    // false), and otherwise the form used for FFMPEGPATH (true). ffmpegPathLock
                    // serialises this with the startup probe.
                    case MATASK_CHCECKFFMPEGBINX:
                    case MATASK_CHCECKFFMPEGBIN:
                        if (manager.ffmpegPathLock != null) {
                            synchronized (manager.ffmpegPathLock) {
                                if (p1i > 0) {
                                    manager.getFfmpegPath(false, false);
                                }
                                else {
                                    manager.getFfmpegPath(true, false);
                                }
                            }
                        }
                        else {
                            if (p1i > 0) {
                                manager.getFfmpegPath(false, false);
                            }
                            else {
                                manager.getFfmpegPath(true, false);
                            }
                        }
                        break;

                    case MATASK_GETAUDIOCFG:
                        result = manager.getAudioConfig();
                        break;

                    default:
                        break;
                }

                // The closing log shows duration, result, answer and parameters. For text file
                // writes p1s is left out.
                if (manager != null) {
                    if (manager.logLevel >= 5) {
                        if (taskType == MATASK_WRITETEXTFILE) {
                            manager.log(5, "EVENT,async task " + taskNameOf(taskType)  + " finished in " + PhoneCore.longStr(PhoneCore.tickMs() - starttime) + " msec with " + PhoneCore.str(result) + " " + answer + " (pb: " + PhoneCore.boolStr(p1b) + " pi2: " + PhoneCore.str(p2i) + " pi1: " + PhoneCore.str(p1i)  + " p1: " + p2s + ")");
                        }
                        else {
                            manager.log(5, "EVENT,async task " + taskNameOf(taskType)  + " finished in " + PhoneCore.longStr(PhoneCore.tickMs() - starttime) + " msec with " + PhoneCore.str(result) + " " + answer + " (pb: " + PhoneCore.boolStr(p1b) + " pi1: " + PhoneCore.str(p1i) + " pi2: " + PhoneCore.str(p2i)  + " p1: " + p1s + " p2: " + p2s + ")");
                        }
                    }
                }
            }
            catch (Throwable t) {
                // Branch failures are logged at level 2 and do not skip finish.
                if (manager != null) {
                    manager.logError(2, "MAsyncTask", t);
                }
            }

            // Runs after every branch except the early cancelled return, which calls it itself.
            finish();
        }
        catch (Throwable q) {
            return;
        }
    }

    /**
     * Splits the manager's comma-separated contactList into existingContacts and missingContacts
     * by whether each name appears in the server reply. Both lists are kept in ",a,b," form
     * without duplicates. It then raises stack event 27 when server contact checking is
     * configured.
     */
    void handleContactListAnswer(String contactl) {
        // sort the local contacts into ones that exist on the server and ones that don't
        try {
            // Wrapping the reply in commas lets a name match only as a whole entry followed by a
            // colon. For example, bob matches "alice:1,bob:0" through ",bob:", but not "bobby:0".
            String content = "," + contactl + ",";
            String rest = "," + manager.contactList + ",";

            // Reads up to 5000 entries. Empty pieces are skipped, and the loop stops when fewer
            // than two characters remain.
            for (int ig=0; ig < 5000; ig++) {
                String contact = manager.substringBefore(rest, ",", false);
                rest = manager.substringAfter(rest, ",", false);

                if (contact.length() > 0) {
                    if (content.contains("," + contact + ":")) {
                        if (manager.existingContacts.contains("," + contact + ",") == false) {
                            // An empty list is started as "," so every entry sits between commas
                            // and the contains test above works.
                            if (manager.existingContacts.length() < 1) {
                                manager.existingContacts = ",";
                            }

                            manager.existingContacts = manager.existingContacts + contact + ",";
                        }
                    }
                    else {
                        if (manager.missingContacts.contains("," + contact + ",") == false) {
                            if (manager.missingContacts.length() < 1) {
                                manager.missingContacts = ",";
                            }

                            manager.missingContacts = manager.missingContacts + contact + ",";
                        }
                    }
                }
                if (rest.length() < 2) {
                    break;
                }
            }
        }
        catch (Throwable t) {
            manager.logException(3, "HandleContactlistExistAnswera", t);
        }

        try {
            // The event is raised even when parsing failed, since it has its own try.
            if (manager.checkContactsOnServer && manager.contactListServer.length() > 1 && manager.sipStack != null) {
                manager.sipStack.raiseEvent(27, null, -1, "", "");
            }
        }
        catch (Throwable t) {
            manager.logException(3, "HandleContactlistExistAnswerb", t);
        }
    }

    /**
     * Asks the stack handed in p3o to stop for PhoneCore.stopReason, after first setting the
     * global full-stop flag. The flag is set even when no stack or API is present. Failures are
     * logged with the manager, which run nulls only after this returns.
     */
    public void apiFullStop() {
        try {
            PhoneCore.fullStopRequested = true;

            SipStack stack = (SipStack) p3o;
            p3o = null;
            if (stack == null) {
                return;
            }
            if (stack.api == null) {
                return;
            }

            stack.api.API_Stop(PhoneCore.stopReason);
        }
        catch (Throwable t) {
            manager.logError(2, "SIPStack FullStop", t);
        }
    }

    /**
     * The same as apiFullStop, without the global flag.
     */
    public void apiStop() {
        try {
            SipStack stack = (SipStack) p3o;
            p3o = null;
            if (stack == null) {
                return;
            }
            if (stack.api == null) {
                return;
            }

            stack.api.API_Stop(PhoneCore.stopReason);
        }
        catch (Throwable t) {
            manager.logError(2, "SIPStack Stop", t);
        }
    }

    /**
     * Has no try, so a failure in API_Exit propagates to the catch in run. The stack's apiHandle
     * is cleared only after API_Exit returns.
     */
    public void apiExit() {
        SipStack stack = (SipStack) p3o;
        p3o = null;
        if (stack == null) {
            return;
        }
        if (stack.api == null) {
            return;
        }

        stack.api.API_Exit();
        stack.apiHandle = null;
    }

    /**
     * Like apiExit, but calls API_ExitEx. A failure there leaves apiHandle set and is logged by
     * run.
     */
    public void apiExitEx() {
        SipStack stack = (SipStack) p3o;
        p3o = null;
        if (stack == null) {
            return;
        }
        if (stack.api == null) {
            return;
        }

        stack.api.API_ExitEx();

        stack.apiHandle = null;
    }
}
