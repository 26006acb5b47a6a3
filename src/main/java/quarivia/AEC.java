/*
 * Buffers far-end playback audio and cancels its echo from recorded microphone frames, running as
 * a thread whose only job is to start a back end and then wait. storeReceivedAudio appends
 * playback bytes to recvBuffer and trims or clears that buffer to keep its length near a cap
 * chosen from the sample rate. processRecordedAudio queues recorded frames, pairs the oldest one
 * with the oldest playback bytes, and hands both to one of three back ends: a Mediaench object,
 * the native methods, or the Java adaptive filter reached through cancelEchoBuffer and
 * processShorts. Both audio entry points do nothing useful until initAec has set started, and they
 * share state under the recvBuffer lock. stopAec releases the back end and sets done, which ends
 * run's polling loop.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The thread itself carries no audio: run only initialises the back end and then sleeps until
 * done. Callers on other threads push audio through storeReceivedAudio and processRecordedAudio,
 * and those calls may overlap.
 */
public class AEC extends Thread
{
	PhoneCore pc=null;
	Endpoint ep=null;
	/**
	 * These switches are passed unchanged to the back end's init call. aec of 1 or more also turns
	 * on the echo path in processRecordedAudio, and silensupress is copied into silen when initAec
	 * runs.
	 */
	public int aec=0;
	public int denoise=0;
	public int agc=0;
	public int silensupress=0;
	public int isplayback=0;
	/**
	 * volumein is passed only to the back end init calls; the Java canceller applies micGain
	 * instead.
	 */
	float volumein=1;
	/**
	 * The frame size is forwarded to the back end init; configure replaces it only when given a
	 * positive value.
	 */
	int inframesize=320;
	/**
	 * Non-null only while the Mediaench back end is active; stopAec and failed init paths set it
	 * back to null so the other back ends are chosen.
	 */
	Mediaench winAudio=null;
	String tag=" ";
	
	public static final double GAIN_0DB = 1.0;
  public static final double GAIN_3DB = 0.71;
  public static final double GAIN_6DB = 0.5;
  public static final double GAIN_9DB = 0.35;
  public static final double GAIN_12DB = 0.25;
  public static final double GAIN_18DB = 0.125;
  public static final double GAIN_24DB = 0.063;
  public static final double LEVEL_10362 = 10362.0;
  public static final double LEVEL_3277 = 3277.0;
  public static final double LEVEL_1843 = 1843.0;
  public static final double LEVEL_1026 = 1026.0;
  public static final double LEVEL_583 = 583.0;
  public static final double LEVEL_328 = 328.0;
  public static final double LEVEL_184 = 184.0;
  public static final double LEVEL_104 = 104;
  public static final double LEVEL_58 = 58;
  public static final double LEVEL_33 = 33;
  public static final double LEVEL_18 = 18;
  public static final double LEVEL_10 = 10;
  public static final double LEVEL_6 = 6;
  public static final double LEVEL_3 = 3;
  public static final double LEVEL_2 = 2;
  public static final double LEVEL_1 = 1;
  /**
   * Output clamp limit. Cancelled samples are held to ±32767, so -32768 is never produced even
   * though a short could hold it.
   */
  public static final double MAX_SAMPLE = 32767;
  public static final int MAX_SAMPLE_INT = 32767;
  /**
   * Adaptive filter length in taps, 120*8*2 = 1920 by default and replaced by pc.aecFilterLength
   * in the constructors. The loops in dot and cancelEcho read index i+1 in steps of two, so the
   * value must be even.
   */
  public int ps=120*8*2;
  /**
   * Number of recorded frames that must be queued before processing starts; it is replaced by
   * pc.aecBufferCount in the constructors and also sizes recBuffer.
   */
  int psi=3; 
  public static final double START_LEVEL = 58;
  public static final double START_GAIN = 1;
  /**
   * 2*60*4 = 480 samples of countdown, which is 60 ms at 8000 samples per second.
   */
  public static final int HANGOVER = 2*60*4;
  public static final double HIGHPASS_FREQ = 2000.0;

  /**
   * OnePoleFilter reads fs when it is built. hp1 and hp2 are field initialisers that run while fs
   * is still 8000, so a rate set later by configure does not change their coefficients.
   */
  public double fs = 8000;
    public static final double INITIAL_GAIN = 1;
    public static final double MAX_GAIN = 1;
    /**
     * Upper bound of the mic-to-far level ratio in doubleTalkFactor; at or above it adaptation
     * stops.
     */
    public static final double DOUBLETALK_LIMIT = 2.5;
    public static final double MIN_GAIN = 0;
    /**
     * Per-sample smoothing rates for the level followers in doubleTalkFactor. The fast one reaches
     * about 63% of a step after 100 samples, the slow one after about 20000.
     */
    public static final double FAST_RATE = 0.01;
    public static final double SLOW_RATE = 5e-05;
  public static final double DECAY_RATE = 0.9999;
  /**
   * updateTalkState rearms the hangover when the far sample reaches half the recent microphone
   * peak.
   */
  public static final double GATE_FACTOR = 0.5;
  /**
   * A microphone peak below this level makes updateTalkState report true no matter what the
   * hangover is.
   */
  public static final double SILENCE_LEVEL = 104.0;
  public static final double STEP_SIZE = 0.25;
    
  /**
   * unrcount counts back-to-back playback underruns and overcount counts overflows that come
   * within 500 ms of an underrun. When both exceed 1, storeReceivedAudio raises maxBuffer by 30%.
   */
  int unrcount=0;
  int overcount=0;
  public boolean started=false;
  /**
   * Slot number from pc.aecInstanceCounter, cycling 1 to 7; it identifies this instance in every
   * back end call.
   */
  int instance=0;
	/**
	 * Stays at -1 until initAec copies silensupress into it; a positive value makes
	 * processRecordedAudio return 0 for silent frames.
	 */
	int silen=-1;
	/**
	 * True selects the Java canceller. stopAec also sets it so that the native destroy call runs
	 * at most once.
	 */
	boolean gotjava=false;
  
  /**
   * Headroom at the front of the far-end arrays. farIndex walks down from 80 to 0, one sample per
   * call, before the history has to be shifted back up.
   */
  static final int LMaxEchoTail = 80;        
  /**
   * Samples per block when updateTalkState tracks microphone peaks.
   */
  static final int LBlockSize = 16;
      
  	/**
  	 * Each Smoother removes the running mean from one channel, ch1 for the microphone and ch2 for
  	 * the far end, so DC offset does not reach the adaptive filter.
  	 */
  	Smoother ch1=new Smoother();
  	Smoother ch2=new Smoother();
  	/**
  	 * The halfband filter is applied to the microphone path only.
  	 */
  	HalfbandFilter halfband=new HalfbandFilter();
  	/**
  	 * hp1 filters the far-end copy used for adaptation and energy, and hp2 filters the error that
  	 * drives the weight update. The subtraction itself uses the unfiltered far samples.
  	 */
  	OnePoleFilter hp1=new OnePoleFilter( HIGHPASS_FREQ );
	OnePoleFilter hp2=new OnePoleFilter( HIGHPASS_FREQ );
  	/**
  	 * Changed only through setGain. processSamples skips the multiply at 1.0, while processShorts
  	 * and processInts always multiply.
  	 */
  	double micGain = 1.0;
  	/**
  	 * Initial envelope levels. The fast ones start below LEVEL_10, so doubleTalkFactor returns 0
  	 * and no adaptation happens until real signal has raised them.
  	 */
  	double micFast = 6.0;
  	double farFast = 6.0;
  	double micSlow = 3.0;
  	double farSlow = 3.0;
  	/**
  	 * Largest absolute microphone sample over the last ps/LBlockSize blocks, rebuilt at each block
  	 * boundary.
  	 */
  	double micMax = 0;
	/**
	 * While positive, cancelEcho subtracts the echo estimate. Reaching zero from one in
	 * updateHangover also discards the learned weights.
	 */
	int hangover=0;
  	/**
  	 * One peak per block of 16 samples, so ps = 1920 gives 120 blocks covering 1920 samples.
  	 */
  	double micBlockMax[] = new double[ps/LBlockSize];
  	int blockFill=0;
  	int blockIndex=0;
  	/**
  	 * Far-end history. The newest sample sits at farIndex and the filter window covers farIndex to
  	 * farIndex+ps-1, which fits because the array is ps+80 long.
  	 */
  	double farSamples[] = new double[ps + LMaxEchoTail];
  	/**
  	 * High-pass filtered copy of farSamples, kept in the same positions, used for the weight
  	 * update and the energy sum.
  	 */
  	double farFiltered[] = new double[ps + LMaxEchoTail];
  	/**
  	 * Adaptive filter taps; weights[i] multiplies the far sample i steps older than the newest.
  	 */
  	double weights[] = new double[ps];
  	/**
  	 * Write position for the next far sample, starting at the top of the headroom.
  	 */
  	int farIndex=LMaxEchoTail;
  	/**
  	 * Running energy of the filtered far window, used as the normalising divisor in the weight
  	 * update.
  	 */
  	double dotp=0;
  	double lastEnergy=0;
  	
  	/**
  	 * Playback buffer caps in bytes. storeReceivedAudio picks one by sample rate, and 12000 is
  	 * also an absolute ceiling on buffered length.
  	 */
  	int bufferMinLen=2000; 
  	int bufferMinLen3000=3000; 
  	int bufferMinLen4000=4000; 
  	int bufferMinLen8000=8000; 
  	int bufferMinLen12000=12000;
  	
  	/**
  	 * Playback bytes waiting to be matched with recordings, 12000*2+1024 = 25024 bytes. The array
  	 * is also the lock that serialises buffer changes, back end processing and stopAec.
  	 */
  	byte recvBuffer[]=new byte[bufferMinLen12000*2+1024];
  	/**
  	 * Valid bytes at the start of recvBuffer. The oldest byte is always at index 0, so every
  	 * removal copies the remainder down.
  	 */
  	int bufferedLen=0;
  	/**
  	 * Size of the last stored packet. storeReceivedAudio uses it to estimate the packet length and
  	 * to decide how much to keep on overflow.
  	 */
  	int lastrecvlen=0;
  	long lastrecvtime=0;
  	/**
  	 * Score that rises while the playback buffer stays at least half full and falls to -100 on an
  	 * underrun. It gates the gradual shrink and the keep-last overflow handling.
  	 */
  	int avglen=0;
  	/**
  	 * Times of the last forced trim, the last gradual shrink and the last underrun, in
  	 * PhoneCore.now units. The storeReceivedAudio thresholds of 3000 to 7000 compare against
  	 * these.
  	 */
  	long lastdellentime=0;
  	long lastdecreasetime=0;
  	long lastunderrun=0;
  	long lastunderrunlog=0;
  	/**
  	 * okcount counts successful frames since the last underrun; after 450 of them prebuffcount is
  	 * cleared.
  	 */
  	int okcount=0;
  	int prebuffcount=0;
  	/**
  	 * Lets prebuffcount rise at most once per run of underruns; a successful frame rearms it.
  	 */
  	boolean underrunarmed=true;
  	/**
  	 * Current playback cap in bytes, recomputed from the sample rate on every stored packet.
  	 */
  	int maxBuffer=bufferMinLen;
	/**
	 * True until the first frame processed with more than two frames of playback buffered. That
	 * frame trims the buffer once to the newest two frames.
	 */
	boolean firstshrink=true;
	/**
	 * Set once, when repeated underruns grow maxBuffer by half. From then on the rate-based cap is
	 * doubled.
	 */
	boolean firsthalf=false;
	long lastlogtime=0;
	boolean firstreceivedtlog=true;
	/**
	 * Counters and timestamps for the average durations of the two audio entry points, logged and
	 * reset by stopAec.
	 */
	long bm1=0;
	long bm1sum=0;
	long atime=0;
	long btime=0;
	long bm2=0;
	long bm2sum=0;
	long ctime=0;
	long dtime=0;
  	
  	// room for the recorded frames that have to be collected before processing
  	int recBufLen=3840*(psi+1)+320;
  	/**
  	 * With the default psi of 3, recBufLen is 3840*4+320 = 15680 bytes. The array has 320 bytes
  	 * beyond that.
  	 */
  	byte recBuffer[]=new byte[recBufLen+320];
  	/**
  	 * Bytes of recorded frames queued in recBuffer, with the oldest frame at index 0.
  	 */
  	int recBufFill=0;
  	int underflowcount=0;
	/**
	 * Passed with length 0 as the playback input when a frame is processed without echo
	 * cancellation.
	 */
	byte insilencebuff[]=new byte[32];
	boolean recstarted=false;
	/**
	 * Reused scratch copies of the recorded frame and the playback bytes. They are reallocated
	 * only when a frame larger than buff1len arrives.
	 */
	byte procbuffer[]=null;
	byte procbufferrec[]=null;
	int buff1len=0;
	boolean check=true;
	int processcount=0;
	int diff1log=0;
	/**
	 * Silence-suppression state. A log line is written only when it flips, and early returns set
	 * it back to true.
	 */
	boolean talking=true;
    /**
     * Volatile because run polls these flags from its own thread while other threads set them.
     */
    public volatile boolean done = false;
    public volatile boolean autoterminate = false;
    
    /**
     * Second-order filter in direct form I: x holds the previous two inputs and y the previous two
     * outputs, and both shift by one on each call.
     */
    class BiquadFilter 
	{
		final double w0[]={0.29289323, -0.58578646, 0.29289323};
		final double w1[]={1.3007072e-16, 0.17157288};
		double x[]=new double[2];
		double y[]=new double[2];

		double process(double in) 
		{
			double outtmp=in;
			// The feedback terms are subtracted, so w1 holds the denominator coefficients with the
			// sign that the difference equation expects.
			outtmp = w0[0] * outtmp + w0[1] * x[0] + w0[2] * x[1] - w1[0] * y[0] - w1[1] * y[1];
			x[1]=x[0];
			x[0]=in;
			y[1]=y[0];
			y[0]=outtmp;
			return outtmp;
		}
		
	}
    
    // removes the DC offset by subtracting a running average
    public class Smoother        
    {
      double z2 = 0;
      /**
       * The mean moves 1% of the way toward each input. A constant input of 100 starting from 0
       * gives z2 = 1 and an output of 99 on the first call, and the output decays toward 0.
       */
      static final double alpha = 0.01;

      Smoother()
      {
        z2 = 0.0;
      }
      double process( double x )
      {
        // After N calls with a constant input x, z2 = x(1 - 0.99^N); after 100 calls about 63% of
        // the offset has been removed.
        z2 += alpha * ( x - z2 );
        return( x - z2 );
      }
    }

    /**
     * First-order high-pass filter, y = a0(x - x1) + j*y1. Because a1 = -a0, a constant input
     * settles to zero output.
     */
    class OnePoleFilter 
    {
      double a2 = 0;
      double a0, a1;
      double x1, y1;
      OnePoleFilter( double fc )
      {
        // For fc = 2000 and fs = 8000, j = exp(-pi/2) ≈ 0.208, so a0 ≈ 0.604 and a1 ≈ -0.604.
        double j = Math.exp( -2.0 * Math.PI * fc / fs );
        a0 = ( 1.0 + j ) / 2.0;
        a1 = -( 1.0 + j ) / 2.0;
        a2 = j;
        x1 = 0.0;
        y1 = 0.0;
      }
      
		double process( double x ) 
		{
			// x1 and y1 hold the previous input and output; they start at zero, so the first
			// output is just a0*x.
			double y = a0 * x + a1 * x1 + a2 * y1;
			x1 = x;
			y1 = y;
			return( y );
		}      
    }

	/**
	 * 18-tap FIR filter; s is a delay line with the newest sample at s[0], and the last weight is
	 * zero.
	 */
	class HalfbandFilter 
	{
		final double w[]={-0.034870606,-0.039650206,-0.044063766,-0.04800318,-0.051370874,-0.054082647,-0.056070227,-0.057283327,
				0.8214126,
				-0.057283327,-0.056070227,-0.054082647,-0.051370874,-0.04800318,-0.044063766,-0.039650206,-0.034870606,0.0};
		/**
		 * State persists between calls, so one instance must serve one channel only.
		 */
		double s[]=new double[18];

		double process(double data) 
		{
			double res=0.0d;
			// Shifting right by one drops the oldest sample at s[17] before the new one goes into
			// s[0].
			System.arraycopy(s, 0, s, 1, 17);
			s[0] = data;
			double even=0;
			double odd=0;
			// Even and odd taps are summed in separate accumulators within one loop; their sum is
			// the full dot product of w and s.
			for (int i = 0; i < 18; i += 2) 
			{
				even += w[i] * s[i];
				odd += w[i+1] * s[i+1];
			}
			res = even + odd;
			return res;
		}
	}
	
	/**
	 * Twelve-stage filter pair. Both rfd and rbd update the same t1 array, so calling both on one
	 * instance mixes their state.
	 */
	class CascadeFilter
	{
  		static final int kSize = 6;
  		static final double s1 = 0.075;
      	static final double s2 = 0.15;
      	static final double g = 1.45;
      	double t1[] = new double[13];
      	double t2[] = new double[13];
  
		CascadeFilter()
    	{
      		for( int i = 0; i<13; i++ )  t1[i] = t2[i] = 0.0;
    	}
    
		/**
		 * Each stage's t1 entry tracks its input at rate s1, and t2 keeps the input minus that
		 * average, so each stage removes slow content from the next. The last stage is scaled by
		 * 1.45.
		 */
		public double rfd( double in )
		{
      		int i = 0;
	  		t2[0] = in;
	  		for( i = 0; i<(kSize*2); i++ )
	  		{
	    		// Stage i+1 smooths stage i's output, which was computed earlier in the same loop.
	    		t1[i+1] += s1 * ( t2[i] - t1[i+1] );
	    		t2[i+1] = t2[i] - t1[i+1];
	  		}
	  		return( g * t2[2*kSize] );
		}

		/**
		 * Twelve one-pole smoothing stages in series at rate s2, with the input fed in through
		 * t1[0].
		 */
		public double rbd( double in )
		{
      		int i = 0;
	  		t1[0] = in;
	  		for( i = 0; i<(kSize*2); i++ )
	  		{
	    		// Each stage moves 15% toward the previous stage's new value.
	    		t1[i+1] += s2 * ( t1[i] - t1[i+1] );
	  		}
	  		return( t1[2*kSize] );
		}
    }
	
	/**
	 * These native methods are bound only after initAec loads the library; calling one before that
	 * throws UnsatisfiedLinkError.
	 */
	public native int MizuSpeexDestroy(int i);
	public native int MizuSpeexProcess(int i,    	// instance
		byte[] recordedbuff,		int recordedbufflen,
  		byte[] playbackbuff,    int playbackbufflen);
	public native int MizuSpeexInit(int i,        // instance
  										int playbackout,
  										int denoise, 
  										int agc,
  										int aec,
  										int silencesupress,
  										float vol,
  										int sampleratespeex,
  										int samplesizespeex);
	
	/**
	 * Returns the Mediaench destroy result, the native destroy result, 1 when the instance was not
	 * started, and 0 otherwise. done is set even when not started, so run's loop also ends.
	 */
	int stopAec()
	{
	  	int ret=0;
	  	
	  	try 
	  	{
		  		if( started )
		  		{
		  			// Clearing started first makes both audio entry points, which recheck it after
		  			// taking the lock, return without touching a back end that is being released.
		  			started=false;
		  			
		  			if( pc != null && pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,aec destory" );
		  			
		  			if( pc != null && pc.logLevel >= 5 && bm1 > 0 ) 
		  			{
		  				pc.putToLog(5,"EVENT,aec SoreReceivedAudio avgtime: "+PhoneCore.longToStr(bm1sum/bm1 ));
		  				bm1=0; 
		  				bm1sum=0;
		  			}
		  			if( pc != null && pc.logLevel >= 5 && bm2 > 0 )
		  			{
		  				pc.putToLog(5,"EVENT,aec ProcessRecordedLocal avgtime: "+PhoneCore.longToStr(bm2sum/bm2 ));
		  				bm2=0; 
		  				bm2sum=0;
		  			}
		  			
		  			try 
		  			{
		  				// Taking the recvBuffer lock waits out any process call that
		  				// processRecordedAudio is making with this instance.
		  				synchronized (recvBuffer)
		  				{
		  					if( winAudio != null )
		  					{
			  					gotjava=true;    				
		  					
			  					ret=winAudio.destroy( instance );
			  					winAudio=null;  // not used from now on    			
		  					} else
		  					{
		  						// With no Mediaench back end, the native destroy runs only if the
		  						// Java canceller was never chosen. Setting gotjava first blocks a
		  						// second destroy.
		  						if( !gotjava ) 
		  						{
		  							gotjava=true;
		  							ret=MizuSpeexDestroy( instance );
		  						}
		  					}
	  					} 
		  			}
		  			catch (Throwable e2) 
		  			{
		  			}
		  			
		  		} else ret=1; 
		  		// Any Throwable here is swallowed and the return value so far is kept.
		  		done=true; 
	  		} catch (Throwable e1) {
	  		}
		return(ret);
	}

	/**
	 * Copies a library from the class path into the work directory, or the private temp directory,
	 * and loads it. The step numbers in s show in the log where a failure happened.
	 */
	private boolean copyAndLoadLib( String name, String name2  )
	{ 
	  	InputStream is = null;
		OutputStream os=null;
		File file=null;
		int s=0;
	  	String op = "";

	  	try 
	  	{
	  		s=1;
		  	// The platform extension is appended only when the name does not already contain it.
		  	if( name.indexOf("."+pc.libExtension()) <0 ) name+="."+pc.libExtension();
		  	if( name2.indexOf("."+pc.libExtension()) <0 ) name2+="."+pc.libExtension();

		  	// op is the target directory: pc.workDir, otherwise pc.privateTempDir().
		  	op += pc.workDir;
	    
	  		if (op.length() < 1) 
	  		{
	  			op=pc.privateTempDir();
	  		} 

		  	s=1112;
	  		// If both directories are empty and name2 is relative, the separator alone becomes the
	  		// prefix, so the file is written at the root.
	  		if( op.length()< 1 && name2.length() >0 && name2.charAt(0) != pc.pathSeparator.charAt(0)) op=pc.pathSeparator ;
	    
	  		s=2;
		  	is = AEC.class.getResourceAsStream("/quarivia/" + name);
		  	
		  	if( is == null )
		  	{
			  	s=222;
		  		is = AEC.class.getResourceAsStream(name);
		  	}

		  	s=3;
		  	file = new File(op+name2);

		  	s=4;
		  	os = new FileOutputStream(file); 

		  	s=5;
		  	byte data[] = new byte[1024];
		  	int count=0;
		  	// Copies in 1024-byte chunks until read returns -1.
		  	while ((count = is.read(data)) > 0) 
		  	{
		  		os.write(data, 0, count);
		  	}

		  	s=6;
		  	is.close();
		  	s=66;
		  	os.close();

		  	s=7;
		  	System.load(op + name2);
		  	
		  	s=77;
		  	return( true );
	  	}
	  	catch (Throwable e1) {
	  		// The streams are closed quietly on failure; a null stream's close throws and that is
	  		// swallowed too.
	  		try { os.close(); } catch (Throwable e2) { }
	  		try { is.close(); } catch (Throwable e2) { }
	  		if( pc.logLevel > 3 ) 
	  		{
	  			pc.logException(3, "loadlib9 from "+op+" ("+PhoneCore.intToStr( s )+")", e1 );
	  		}
	  	}

	  	return( false );
	}

	/**
	 * Loading order: a cached versioned file, then a cached plain file (copied to the versioned
	 * name or loaded directly), then a download saved under the plain name, copied to the
	 * versioned name and loaded. It returns true on the first successful System.load and false
	 * once every step has failed.
	 */
	private boolean loadLibFromWeb( String baseName )
	{ 
    int s=0;
    String op2="";
    String downloadUrl="";
    
    try 
    {
    	pc.putToLog(5,"EVENT,mediaench load from web starting..." );

    	s=1;
    	String name=baseName;
    	
    	// pc.libExtensionOverride, when set, changes only the name used for the download, not the
    	// cached file names.
    	if( pc.libExtensionOverride.length() >0 ) name+="."+pc.libExtensionOverride;
    	else name+="."+pc.libExtension();
    	
    	String name0alt=baseName; 

    	// indexOf < 1 holds both when "64" is absent and when it is at position 0. Only 32-bit
    	// names get the x32 suffix; for a 64-bit name, name0alt and name0 are the same file.
    	if( name.indexOf("64") <1 )
    	{
	    	name0alt+="x32";
	    }

    	name0alt+="."+pc.libExtension(); 

        op2 += pc.workDir;
        
        if( op2.length() < 1 )
        {
            op2 +=pc.privateTempDir();
        }
        
        op2=pc.normalizeDir( op2 );
        
        // The counter is pushed into the range 1 to 9: it is seeded from randomInt once, then
        // incremented and wrapped back to 1 on reaching 10.
        if( PhoneCore.libLoadCounter==0 )
        {
        	PhoneCore.libLoadCounter=pc.randomInt( 0,7 );
        }
        
        PhoneCore.libLoadCounter++;
        
        if( PhoneCore.libLoadCounter>=10 )
        {
        	PhoneCore.libLoadCounter=1;
        }
        
        // With baseName "mediaench", name0 is "mediaench" plus pc.libVersion plus "x32" plus the
        // extension, so each library version gets its own cached file.
        String name0=baseName; 

    	if( name.indexOf("64") <1 )
    	{
	    	name0+=PhoneCore.intToStr( pc.libVersion )+"x32";
	    }
    	
    	name0+="."+pc.libExtension(); 
    	        	
        // 1. load the versioned file from the cache
        pc.putToLog(5,"EVENT,mediaench load from web checking file cache1 "+op2+name0 );

        // A cached file is used only if pc.fileExistsWithSize accepts it with 50000 as the size
        // argument and pc.isBadFile does not reject it. A failed load falls through to the next
        // source.
        if( pc.fileExistsWithSize( op2+name0 , 50000 ) && ! pc.isBadFile( op2+name0) )
        {	
        	try
        	{	      
                pc.putToLog(5,"EVENT,mediaench load from web load from file cache1 "+op2+name0 );

        		System.load(op2+name0);
        		pc.putToLog(5,"EVENT,mediaench loaded1 from "+op2+name0 );
        		
        		return( true );
        	} catch (Throwable e) 
        	{
        		pc.logError(3, "loadlib0 from "+op2+name0, e );
        	}
        }
        
        pc.putToLog(5,"EVENT,mediaench load from web checking file cache2 "+op2+name0alt );
        
        // If copying the plain cached file to the versioned name fails, or loading the copy fails,
        // the plain file is loaded directly.
        if( pc.fileExistsWithSize( op2+name0alt , 50000 ) && ! pc.isBadFile( op2+name0alt) )
        {
            pc.putToLog(5,"EVENT,mediaench load from web copy file cache2 "+op2+name0alt );

            if( pc.copyFile( op2+name0alt, op2+name0 ) )
            {            
	        	try
	        	{	      
	                pc.putToLog(5,"EVENT,mediaench load from web load file cache2 "+op2+name0alt );

	        		System.load(op2+name0);
	        		pc.putToLog(5,"EVENT,mediaench loaded2 from "+op2+name0 );
	        		
	        		return( true );
	        	} catch (Throwable e) 
	        	{
	        		pc.logError(3, "loadlib1 from "+op2+name0, e );
	        	}
            }
        	// Reached both after the copy fails and after loading the copy throws.
        	try
        	{
                pc.putToLog(5,"EVENT,mediaench load from web load file cache3 "+op2+name0alt );
                
        		System.load(op2+name0alt);
        		pc.putToLog(5,"EVENT,mediaench loaded3 from "+op2+name0alt );
        		
        		return( true );
        	} catch (Throwable e) 
        	{
        		pc.logError(3, "loadlib2 from "+op2+name0alt, e );
        	}
        }
        s=2;
        pc.putToLog(5,"EVENT,mediaench load from web 3" );

		s=510;
		// An empty code base or a file: URL is replaced with the default server, because the
		// library is fetched over the network.
		downloadUrl=pc.getCodeBase();

		pc.putToLog(5,"EVENT,mediaench load from web4  "+downloadUrl+" ("+name+")");

		if( downloadUrl.length() <1 || downloadUrl.startsWith("file") )
		{
			downloadUrl=pc.defaultServer+"/";
		}		

        if( downloadUrl.length() >0 && downloadUrl.charAt( downloadUrl.length()-1 ) != '/' ) 
        {        
	        if( downloadUrl.indexOf('/') >=0 || downloadUrl.indexOf('\\') <=0 ) downloadUrl+="/";	        
	        	else downloadUrl+="\\";
	    }
        
        downloadUrl+=name;

		s=511;
		
		// pc.initHttps runs before the connection is opened, on both the first URL and the
		// default-server retry.
		if( downloadUrl.startsWith("https") || downloadUrl.startsWith("HTTPS") )
		{
			pc.initHttps();
		}
		
		URLConnection connection=null;
		URL url=pc.toUrl( downloadUrl );

	    connection=url.openConnection();
	    
		s=512;
		// Connect waits at most 6000 ms and each read at most 14000 ms, so a stalled download
		// fails instead of blocking init.
		connection.setConnectTimeout( 6000 );
        connection.setReadTimeout( 14000 );
		connection.setAllowUserInteraction( false );
		
		s=513;
		pc.putToLog(5,"EVENT,mediaench load from web5 "+downloadUrl );
		
		InputStream in =null;
		
		try
		{
			s=514;				
			// A failure to open the stream is only logged, so the default-server retry below can
			// run with in still null.
			in=connection.getInputStream();			
		} catch (Throwable e1) 
		{
			pc.logWarning(3, "loadlib from a "+downloadUrl, e1 );
		}

        s=515;
		
        // The retry happens only when pc.useDefaultServer is positive and the first URL was not
        // already the default server. A failure here goes to the outer catch and returns false.
        if( in== null && pc.useDefaultServer >0 && ! downloadUrl.contains( pc.defaultServer ))
		{
			pc.putToLog(5,"EVENT,mediaench load from web611" );
			
			// load from the default server
			s=516;
            downloadUrl=pc.defaultServer;
            downloadUrl+="/"+name;

            url=pc.toUrl( downloadUrl );

			s=517;
			
			if( downloadUrl.startsWith("https") || downloadUrl.startsWith("HTTPS") )
			{
				pc.initHttps();
			}
			
            connection=url.openConnection();
			connection.setConnectTimeout( 6000 );
	        connection.setReadTimeout( 14000 );
			
			s=518;
			
			in=connection.getInputStream();
			
		}

		s=519;
           
        // No stream means neither source answered, and nothing is written to disk.
        if( in == null )  // error on download
		{
			pc.putToLog(3,"WARNING,cannot download "+downloadUrl );
			return( false );
		}
		
		pc.putToLog(5,"EVENT,mediaench download from "+downloadUrl );
		
		s=520;
		
        DataInputStream dis = new DataInputStream(new BufferedInputStream(in));

        pc.putToLog(5,"EVENT,mediaench load from web622" );
        
    	s=3;
	  		
        // The download is saved under the plain name, which the cache checks above reuse on a
        // later run.
        File file = new File( op2+name0alt );

        s=4;
        OutputStream os = null;
        try
        {
        os = new FileOutputStream(file); 

        s=5;
	  	byte data[] = new byte[1024];
	  	int count=0;  	
	  	while ((count = dis.read(data)) > 0) 
	  	{
	  		os.write(data, 0, count);
	  	}
        } finally
        {
	  	try
	  	{
		  	s=6;
		  	dis.close();
		  	in.close();
		  	s=66;
		  	os.close();
	  	} catch (Throwable e) 
	  	{
	  	}
        }
		  	
	  	s=7;
	  	// 2. copy the download to the versioned name and load it
        pc.putToLog(5,"EVENT,mediaench load from web7 from "+op2+name0alt+" to "+op2+name0 );
        
        // Loading through the versioned copy is tried first; if the copy or the load fails, the
        // plain file is loaded.
        if( pc.copyFile( op2+name0alt, op2+name0 ) )
        {
        	
        	try
        	{
                pc.putToLog(5,"EVENT,mediaench load from web8" );
        		System.load(op2+name0);
        		pc.putToLog(5,"EVENT,mediaench loaded5 from "+op2+name0 );
        		
        		return( true );
        	} catch (Throwable e) 
        	{
        		pc.logError(3, "loadlib5 from "+op2+name0, e );
        	}
        }

    	// Last attempt. After this the method returns false without throwing.
    	try
    	{
            pc.putToLog(5,"EVENT,mediaench load from web9" );

    		System.load(op2+name0alt);
    		pc.putToLog(5,"EVENT,mediaench loaded6 from "+op2+name0alt );
    		
    		return( true );
    	} catch (Throwable e) 
    	{
    		pc.logError(3, "loadlib6 from "+op2+name0alt, e );
    	}
        
    	pc.putToLog(5,"EVENT,mediaench load from web ready" );
       	
    	s=77;
    	
	  	return( false );

    } catch (Throwable e1) 
    {
	  	if( pc.logLevel > 3 ) 
	  	{
	  		pc.logException(3, "loadlib from b "+op2+" ("+PhoneCore.intToStr( s )+") "+downloadUrl, e1 );
	  	}
    }

	return( false );
	}
	
	/**
	 * Uses pcx, otherwise the endpoint's core, and stays null when both are missing. With a core
	 * present, its filter length and buffer count replace the defaults before the buffers are
	 * sized.
	 */
	public AEC(Endpoint epx, PhoneCore pcx) 
	{
	    setName( "AEC" );
	    this.ep=epx;
	    
	    // pc must be set before sizeBuffers, because ps and psi come from it.
	    if( pcx != null ) pc=pcx;
	    else if( ep != null ) pc=ep.core;
	    // The field initialisers have already built arrays from the default ps and psi, so
	    // sizeBuffers reallocates them with the configured sizes.
	    if( pc != null ) { ps=pc.aecFilterLength; psi=pc.aecBufferCount; }
	    sizeBuffers();
	}

	/**
	 * Same as the two-argument constructor; the tag goes into the thread name and log lines, and
	 * run treats the tag "play" specially when it sets pc.aecDescription.
	 */
	public AEC(Endpoint epx, PhoneCore pcx, String xtag) 
	{
	    setName( "AEC "+xtag );
	    this.ep=epx;
	    this.tag=xtag;
	    
	    if( pcx != null ) pc=pcx;
	    else if( ep != null ) pc=ep.core;
	    if( pc != null ) { ps=pc.aecFilterLength; psi=pc.aecBufferCount; }
	    sizeBuffers();
	}

	// the canceller's and the recording's buffers, sized from ps and psi
	private void sizeBuffers()
	{
		// Every canceller and recording array is rebuilt from the current ps and psi. For example,
		// ps = 1920 gives 120 block peaks, far arrays of 2000 entries and 1920 zero weights, and
		// psi = 3 gives recBufLen = 15680.
		micBlockMax=new double[ps/LBlockSize];
		farSamples=new double[ps + LMaxEchoTail];
		farFiltered=new double[ps + LMaxEchoTail];
		weights=new double[ps];
		recBufLen=3840*(psi+1)+320;
		recBuffer=new byte[recBufLen+320];
	}

	/**
	 * Stores the settings even when it returns 0 because pc.aecFailed is set; otherwise it returns
	 * 1. initAec passes these fields to the back end, so configure only has an effect when called
	 * before initAec.
	 */
	int configure( int xisplayback, int xdenoise, int xagc, int xaec, int xsilensupress, float xvolumein, int xinputsamplerate, int xinframesize )
	{
		int ret=1;
		
		aec=xaec;  
		this.denoise=xdenoise;	  
		this.agc=xagc;			  
		this.silensupress=xsilensupress;
		this.isplayback=xisplayback;
		
		// Zero or negative rates and frame sizes keep the previous values, so callers can pass 0
		// to leave them unchanged.
		if( xinputsamplerate >0 ) fs=xinputsamplerate;
		volumein=xvolumein;
		if( xinframesize > 0 ) inframesize=xinframesize;

		// A failure recorded by any earlier instance in pc.aecFailed makes every later configure
		// and initAec report 0.
		if( pc.aecFailed ) return( 0 );
		  	 
		  	 if( pc.logLevel >= 5 )
		  	 {
			if( ep != null ) pc.putToLog(5,"EVENT,new aec "+tag+" for playback: "+PhoneCore.intToStr(xisplayback)+", denoise: "+PhoneCore.intToStr(xdenoise)+", agc: "+PhoneCore.intToStr(xagc)+", echo: "+PhoneCore.intToStr(xaec)+", silence: "+PhoneCore.intToStr(xsilensupress)+", denoise: "+PhoneCore.intToStr(denoise)+", volumein: "+PhoneCore.floatToStr(volumein)+", rate: "+PhoneCore.intToStr(xinputsamplerate)+", framesize: "+PhoneCore.intToStr(xinframesize)+", ep: "+PhoneCore.intToStr(ep.endpointId)+" "+ep.info );
			else pc.putToLog(5,"EVENT,new aec "+tag+" for playback: "+PhoneCore.intToStr(xisplayback)+", denoise: "+PhoneCore.intToStr(xdenoise)+", agc: "+PhoneCore.intToStr(xagc)+", echo: "+PhoneCore.intToStr(xaec)+", silence: "+PhoneCore.intToStr(xsilensupress)+", denoise: "+PhoneCore.intToStr(denoise)+", volumein: "+PhoneCore.floatToStr(volumein)+", rate: "+PhoneCore.intToStr(xinputsamplerate)+", framesize: "+PhoneCore.intToStr(xinframesize)+", ep: null" );
		  	 }
			
		return( ret );
	}
  
	/**
	 * Returns a positive value and sets started when some back end is ready, and returns 0 on
	 * failure. Failures during loading set pc.aecFailed, which disables echo cancellation for
	 * every later instance.
	 */
	int initAec() 
	{
		int s=0;
		
		try
		{
		int ret=0;

		  	 // Calling it again after success is a no-op that returns 1.
		  	 if( started ) return( 1 );
		  	 
		  	 if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,mediaench and aec instance initx"  );
		  	 
		  	 if( pc.aecFailed ) return( 0 );
		  	 
		  	 // pc.osType values below 3 get a second check through pc.isAecSupportedOs; the other
		  	 // values skip it.
		  	 if( pc.osType < 3 && ! pc.isAecSupportedOs() )
		  	 {
		  			if( pc.logLevel >= 5 ) pc.putToLog(5,"WARNING,skip aec init on non supported OS"  );
		  			return( 0 );
		  	 }

		  	 s=1;
		  	 // The counter cycles 1 to 7: from 7 it goes to 8, which wraps straight to 1.
		  	 pc.aecInstanceCounter++;
		  	 
		  	 if( pc.aecInstanceCounter >= 8 ) pc.aecInstanceCounter=1;
		  	 instance=pc.aecInstanceCounter;
		  	 
		  	 pc.micMutedUntil=0;
		  	 silen=silensupress;
		  	 gotjava=false;
			
	    try
	    {	
	    	// On Windows with a usable Mediaench, this branch always returns. Either the Mediaench
	    	// init succeeds and its result is returned, or the Java canceller is chosen and 1 is
	    	// returned, without loading any other library.
	    	if( PhoneCore.isWindows() && Mediaench.isUsable() )
	    	{ 
	    		if( Mediaench.isUsable() )
	    		{
	    			try
	    			{
	    		  	 if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,loading new mediaench for aec"  );

	    				winAudio=new Mediaench( pc, instance, false );
	    			
	    				if( winAudio.checkLoaded() >0 )
	    				{
	                		ret=winAudio.init( instance, isplayback, denoise, agc, aec, silensupress, volumein, (int) fs, inframesize );
	                		
	                		s=5;
	        				if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,mediaench and aec instance "+PhoneCore.intToStr(instance)+" type winaudio "+(ret > 0 ? "loaded successfully" : "failed to load")+" (code "+PhoneCore.intToStr( ret ) + ")" );
	                		
	                		if( ret > 0 )
	                		{
	                			pc.aecState=2;
	                			started=true;	                		
	                			return( ret );
	                		}
	            			
	    					if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,mench init failed" );
	            			winAudio=null;
	    				} else
	    				{
	    					if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,lib not loaded" );
	    					winAudio=null;
	    				}
	    				
	    			} catch (Throwable e1) 
	    			{
	    				winAudio=null;
	    				pc.logError(3, "aec.winaudiosetup ("+PhoneCore.intToStr(s)+")", e1 );
	    			}
	    		} else
	    		{
	    			if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,mediaench not usable for aec"  );
	    		}
	    		// Every failure path in the Windows branch ends here and falls back to the Java
	    		// canceller.
	    		winAudio=null;    		
	    		gotjava=true;
    			pc.aecState=2;
	    			started=true;	                		
	    		if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,failback to java aec a" );
	    		return( 1 );
	    	} 
				
			// On Android, gotjava stays false, so processing goes through the native methods.
			// Elsewhere the Java canceller is chosen, but the library load below must still
			// succeed or initAec returns 0.
			if( PhoneCore.isAndroid() )
			{
	        	if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,use android mediaench for aec "+PhoneCore.intToStr( Mediaench.version ) );
			} else
			{ // use the java echo canceller
				
				// gotjava also later tells stopAec to skip the native destroy call.
				gotjava=true;
				
				if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,use crossplatform mediaench for aec "+PhoneCore.intToStr( Mediaench.version ) );
			}

        	s=2;
        	long loadStart=PhoneCore.now();

        	String name="mediaench";

      		// 64-bit runtimes use the "x64" variant of the library name.
      		if( ! PhoneCore.is32Bit() ) name+="x64";

      		// With pc.aecLoadFromWeb true, the web is tried first and the system library second;
      		// otherwise the system library, the library directory and the web are tried in that
      		// order.
      		if( pc.isTrue( pc.aecLoadFromWeb ) )
      		{
      			if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,mediaench and aec load from web "+pc.aecLoadFromWeb  );

      			if( ! loadLibFromWeb( name ) && ! pc.loadLibrary( name ) )
      			{
      			if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,mediaench and aec load from web failed a"  );

      			pc.aecFailed=true;
      			return( 0 );
      			}
          
      		} else
      		{
      			if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,mediaench and aec load from system"  );
          
      			if( pc.loadLibrary( name ) || pc.loadLibraryFromDir(name)
      					|| loadLibFromWeb( name ) )
      			{
      				if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,mediaench and aec load from system finished"  );
      			} else
      			{
      				if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,mediaench and aec load from web failed b"  );
      				
      				pc.aecFailed=true;
      				return( 0 );
      			}
      		}

      		// A load that took more than 10000 ms still counts as a failure: pc.aecFailed is set,
      		// so later calls skip the slow load.
      		if( PhoneCore.now() - loadStart > 10000 ) // loading took too long; aec will not be started on next attempts
      		{
      			s=3456;
      			if( pc.logLevel >= 5 ) pc.putToLog(5,"WARNING,aec download took too much time to complete "+PhoneCore.longToStr( PhoneCore.now() - loadStart ));

      			pc.aecFailed=true;
      			return( 0 );
      		}

				s=3;
			
      				if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,mediaench and aec initex"  );

      				if( winAudio != null )
      				{
      					s=301;
		                ret=winAudio.init( instance, isplayback, denoise, agc, aec, silensupress, volumein, (int) fs, inframesize );
      				} else
      				{
      					// The Java canceller needs no init call, so a successful load is enough.
      					if( gotjava ) 
      					{
      						ret=1;
      					} else
      					{
		          		s=302;
		          		ret=MizuSpeexInit( instance, isplayback, denoise, agc, aec, silensupress, volumein, (int) fs, inframesize );
      					}
      				}

					} catch (Throwable e1) 
					{
						winAudio=null;
						if( pc.logLevel > 3 ) pc.logError(3, "mediaench and aec InitInner "+PhoneCore.intToStr(s), e1 );
					}
					s=4;
					
					// When the native init fails after pc.getRunningTime() exceeds 2700, the Java
					// canceller replaces it and initAec still succeeds.
					if( ret <= 0 && pc.getRunningTime() > 2700 )
					{
						ret=1; // fall back to the java echo canceller
						winAudio=null;  // not used from now on    			
						gotjava=true;
						if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,failback to java aec b" );
					}
					
					s=5;
	        	
	        	if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,mediaench and aec instance "+PhoneCore.intToStr(instance)+" type "+( winAudio != null ? "winaudio" : gotjava ? "java" : "android" )+" "+(ret > 0 ? "loaded successfully" : "failed to load")+" (code "+PhoneCore.intToStr( ret ) + ")" );
	        	
	    	 // started is set only on success; otherwise both audio entry points keep passing
	    	 // audio through unchanged.
	    	 if( ret > 0 )
	    	 {
	    		 pc.aecState=2;
	    		 started=true;	    		 
	    	 }
	        	
		  	 return( ret );

		  	} catch (Throwable e2) 
	    	{
	    		// Any unexpected failure disables echo cancellation for the process through
	    		// pc.aecFailed.
	    		pc.aecFailed=true;
	    		if( pc.logLevel > 3 ) pc.logException(3, "mediaench and aec Init "+PhoneCore.intToStr( s ), e2 );
	    		return( 0 );
	    	}
	} 
	/**
	 * Sums count products in two interleaved accumulators; count must be even because element i+1
	 * is read. With count 4 it adds a[ai]b[bi] and a[ai+2]b[bi+2] to one sum and the odd pairs to
	 * the other.
	 */
	public static double dot(double[] a, int ai, double[] b, int bi, int count) 
	{
		double sumIm = 0;
		double sumRe = 0;
		
		// The caller must make sure ai+count and bi+count stay within the arrays; cancelEcho
		// passes the window starting at farIndex, which ends at the last index.
		for (int i = 0; i < count; i += 2) 
		{
			sumRe += a[i + ai] * b[i + bi];
			sumIm += a[i + ai + 1] * b[i + bi + 1];
		}

		return( sumRe+sumIm );
	} 
	/**
	 * Replaces the previous contribution to dotp with (ps-1)*x*x, as if the whole window held x.
	 * With ps = 1920 and x = 10 that is 191900.
	 */
	void updateFilterEnergy( double x )        
	{
		dotp -= lastEnergy;
		lastEnergy= (ps-1)*x*x;
		dotp += lastEnergy;
	}

	void setGain( double gain )
	{
		micGain = gain;
	}
	
	/**
	 * Normalised LMS step. It subtracts the weighted far history from the microphone sample, then
	 * moves each weight by stepFactor*filtErr/dotp times the matching filtered far sample. A
	 * stepFactor of 0 leaves the weights unchanged.
	 */
	public double cancelEcho( double mic, double far, double stepFactor )        
	{    
		double err=mic;
		farSamples[farIndex]=far;  // far end data (from speaker)
		farFiltered[farIndex]=hp1.process( far );
		
		// With hangover at zero, no echo estimate is subtracted and the microphone sample passes
		// through apart from clamping.
		if( hangover>0 )		err -= dot( weights,0, farSamples,farIndex, ps );
		
		// The update is driven by the high-passed error, while the returned value is the
		// unfiltered error.
		double filtErr = hp2.process( err );
		// dotp is kept as a running sum, adding one square and removing one per sample, so the
		// ps-term energy is never recomputed.
		dotp += farFiltered[farIndex]*farFiltered[farIndex] - farFiltered[farIndex+ps-1]*farFiltered[farIndex+ps-1];
    
		// doubleTalkFactor returns 0 during strong double talk or low levels, which freezes
		// adaptation while the echo estimate is still subtracted.
		if( stepFactor>0 )
		{
			// adaptation
			double inv_dotp = stepFactor * filtErr / dotp;
	
			for( int i = 0; i < ps; i += 2 )
			{
				weights[i] += inv_dotp * farFiltered[farIndex + i];
				weights[i+1] += inv_dotp * farFiltered[farIndex + i+1];
			}
		}

		// move filter
		switch( --farIndex )
		{
			case -1:
			{ // filter out of room
				farIndex=LMaxEchoTail; // reset pointer
				// The newest ps-1 samples are copied from 0 upward to 81, so the next sample,
				// written at 80, completes a window of ps. With ps = 1920, indexes 0 to 1918 move
				// to 81 to 1999.
				System.arraycopy(farSamples, 0, farSamples, farIndex+1, ps-1 );
				System.arraycopy(farFiltered, 0, farFiltered, farIndex+1, ps-1 );
				
				break;
			}
		}
    
		// The error is clamped to ±32767 so the callers' casts to short or int cannot wrap.
		if( err > MAX_SAMPLE ) return( MAX_SAMPLE );
		if( err < -MAX_SAMPLE ) return( -MAX_SAMPLE );
    
		return( err );
    }
    
	/**
	 * Returns true while the microphone peak is below SILENCE_LEVEL or while the hangover from
	 * strong far-end audio is still running. Each call also decrements that hangover.
	 */
	public boolean updateTalkState( double farend, double nearin )        
	{
    double ame = Math.abs( nearin );
    if( ame > micBlockMax[blockIndex]) 
    {
      micBlockMax[blockIndex]=ame; // near field block max
      if (ame > micMax) micMax=ame; // overall max
    }
    // Every 16 samples the overall peak is rebuilt from all block peaks, and the oldest block is
    // cleared for reuse. The peak therefore covers the last ps samples.
    if( ++blockFill >= LBlockSize )
    {
      blockFill = 0;
      micMax = 0;
      for (int i=0; i<(ps/LBlockSize); i++)
        if( micBlockMax[i] > micMax ) micMax = micBlockMax[i];
      if( ++blockIndex >= (ps/LBlockSize) ) blockIndex = 0;
      micBlockMax[blockIndex] = 0.0;
    } // end block processing
    
    // A far sample at least half the microphone peak rearms the hangover to 480.
    if( Math.abs( farend ) >= GATE_FACTOR * micMax ) hangover = HANGOVER;  // gate threshold
    if( hangover > 0 ) --hangover;

    // With a quiet microphone, the hangover does not matter.
    if( micMax < SILENCE_LEVEL ) return( true );
   
    	return( hangover>0 );
    }
    
	/**
	 * Returns the step factor for cancelEcho: 1 when the microphone is not rising faster than the
	 * far end, 0 during strong double talk, and a linear blend in between.
	 */
	double doubleTalkFactor( double mic, double far )
    {
      micFast = micFast + FAST_RATE * (Math.abs( mic ) - micFast);
      farFast = farFast + FAST_RATE * (Math.abs( far ) - farFast);
      micSlow = micSlow + SLOW_RATE * (Math.abs( mic ) - micSlow);
      farSlow = farSlow + SLOW_RATE * (Math.abs( far ) - farSlow);

      // With either fast level below 10, the signal is too weak to adapt on, so the weights stay
      // frozen.
      if( farFast < LEVEL_10 ) return 0.0;
      if( micFast < LEVEL_10 ) return 0.0;
 
      // The factor is (micFast/micSlow)/(farFast/farSlow), the microphone's short-term rise
      // compared with the far end's.
      double factor = micFast*farSlow / (micSlow*farFast);

      // Between 1 and 2.5 the step falls linearly from 1 to 0. A ratio of 1.75 gives
      // -0.6667*0.75+1 = 0.5.
      if( factor < LEVEL_1 ) factor= 1.0;
      else if( factor > DOUBLETALK_LIMIT ) factor= 0.0;
      else factor= -0.6666666666666666 * (factor - 1.0) + 1.0;  // linear fade between the limits
        
      return( factor );
	}
	
    /**
     * Far-end activity keeps the hangover at 480. After 480 quiet samples the last step replaces
     * the weights with zeros, so the filter relearns the echo path once the far end talks again.
     */
    void updateHangover() 
    { 
      // This runs before cancelEcho on every sample, so cancelEcho subtracts the echo estimate
      // only while the far end has been active within the last 480 samples.
      if( farFast >= LEVEL_10 ) { hangover = HANGOVER; }
      else if (hangover > 1 ) hangover--;
      else if( 1 == hangover ) { hangover--; weights = new double[ ps ]; }
	}
    
    /**
     * Processing chain per sample pair: DC removal on both channels, halfband filter on the
     * microphone, gain, step factor, hangover update, then cancellation. The first argument is the
     * microphone and the second the far end.
     */
    public int processSamples( int v1_, int v2_ )
    {
      double v1=v1_; 
      double v2=v2_;
      
      v1 = ch1.process( v1 );
      v2 = ch2.process( v2 );
      v1 = halfband.process( v1 );

      // Skipping the multiply at unity gain gives the same result as multiplying.
      if( micGain != 1.0 ) v1 *= micGain;

      double stepFactor = doubleTalkFactor( v1, v2 );    
    
      updateHangover();    
    
      double r = cancelEcho( v1, v2, stepFactor );
      if( r > MAX_SAMPLE ) return( MAX_SAMPLE_INT );
      else if( r < -MAX_SAMPLE ) return( -MAX_SAMPLE_INT );
      // The int cast truncates toward zero, so 12.9 becomes 12 and -12.9 becomes -12.
      return( (int) r);
    }  
    
    /**
     * Same chain as processSamples, for 16-bit samples. cancelEchoBuffer calls it on each sample
     * of a frame, so it carries all filter state from call to call.
     */
    public short processShorts( short v1_, short v2_ )
    {
    	double v1=v1_;
    	double v2=v2_;
    	
    	v1 = ch1.process( v1 );
    	v2 = ch2.process( v2 );

    	v1 = halfband.process( v1 ) * micGain;

    	double stepFactor = doubleTalkFactor( v1, v2 );    
    
    	updateHangover();    
    
    	double r = cancelEcho( v1, v2, stepFactor );
    	if( r > MAX_SAMPLE ) return( MAX_SAMPLE_INT );
    	else if( r < -MAX_SAMPLE ) return( -MAX_SAMPLE_INT );
    
    	// Truncates like processSamples; the clamp above keeps the cast inside the short range.
    	return( (short) r );
   }  
    
    /**
     * Inputs beyond ±32767 are clamped first, so an int sample of 40000 is treated as 32767. The
     * result is rounded, so 12.5 gives 13.
     */
    public short processInts( int v1_, int v2_ )
    {
    	if( v1_ > MAX_SAMPLE_INT ) v1_=MAX_SAMPLE_INT; // clip
    	else if( v1_ < -MAX_SAMPLE_INT ) v1_=-MAX_SAMPLE_INT;
			
    	if( v2_ > MAX_SAMPLE_INT ) v2_=MAX_SAMPLE_INT;
    	else if( v2_ < -MAX_SAMPLE_INT ) v2_=-MAX_SAMPLE_INT;

    	double v1=v1_;
    	double v2=v2_;
			
    	v1 = ch1.process( v1 );
    	v2 = ch2.process( v2 );
    
    	v1 = halfband.process( v1 ) * micGain;

    	double stepFactor = doubleTalkFactor( v1, v2 );    
    
    	updateHangover();    
    
    	double r = cancelEcho( v1, v2, stepFactor );
    	if( r > MAX_SAMPLE ) return( MAX_SAMPLE_INT );
    	else if( r < -MAX_SAMPLE ) return( -MAX_SAMPLE_INT );
    	// Math.round returns a long for a double, and the clamp keeps it within the short range
    	// before the cast.
    	return( (short) Math.round( r ));
    }  
    
    
    /**
     * The returned array is zero-filled and sized from in2 alone.
     */
    public byte[] allocOutput( byte[] in1, byte[] in2 )
    {
    	return( new byte[in2.length] );
    }
    
    /**
     * Cancels in place: in holds the microphone frame, out the matching playback frame, and the
     * result overwrites in.
     */
    public void cancelEchoInPlace( byte[] in, byte[] out, int bytes )
    {
        short v1,v2,ii;
        int j;

  		// Works on bytes/2 samples, so a trailing odd byte is left untouched. PcmUtil reads and
  		// writes each sample with the same false flag on both sides.
  		for( j=0; j< bytes/2; j++ )
  		{
			v1=PcmUtil.readShort( in, j*2, false );
			v2=PcmUtil.readShort( out, j*2, false );
			ii=processShorts( v1,v2 );
			PcmUtil.writeShort( ii, in, j*2, false );
  		}
    }

    /**
     * Same as cancelEchoInPlace, except that the result goes to a new array and in stays
     * unchanged.
     */
    public byte[] cancelEchoCopy( byte[] in, byte[] out, int bytes )
    {
        short v1,v2,ii;
        int j;

        // The four extra bytes at the end stay zero.
        byte result[]=new byte[bytes+4];
        
  		for( j=0; j< bytes/2; j++ )
  		{
			v1=PcmUtil.readShort( in, j*2, false );
			v2=PcmUtil.readShort( out, j*2, false );
			ii=processShorts( v1,v2 );
			PcmUtil.writeShort( ii, result, j*2, false );
  		}
  		
        return( result );
    }
    
    /**
     * The variant processRecordedAudio uses for the Java canceller. It always returns bytes, which
     * the caller reads as the number of valid output bytes.
     */
    public int cancelEchoBuffer( byte[] in, int bytes, byte[] out )
    {
        short v1,v2,ii;
        int j;
        
  		for( j=0; j< bytes/2; j++ )
  		{
			v1=PcmUtil.readShort( in, j*2, false );
			v2=PcmUtil.readShort( out, j*2, false );
			ii=processShorts( v1,v2 );
			PcmUtil.writeShort( ii, in, j*2, false );
  		}
        
        return( bytes );
    }

	
	/**
	 * Only at log level 5 or above: measures the time since atime, set at the start of
	 * storeReceivedAudio, warns above 400 ms, and adds to the average that stopAec logs.
	 */
	void recordReceiveTime()
	{
		if( pc.logLevel >= 5 ) 
        {
        	btime=PhoneCore.now() - atime;
        	
        	// 100*4 = 400 ms is the threshold for a warning.
        	if( btime > 100 * 4 )
        	{
  				pc.putToLog(3,"WARNING, aec SoreReceivedAudio took "+PhoneCore.longToStr( btime )+" msec");
        	}
        	
        	bm1++;
        	bm1sum+=btime;
        }
	}

	/**
	 * Counterpart of recordReceiveTime for processRecordedAudio, timed from ctime.
	 */
	void recordProcessTime()
	{
		if( pc.logLevel >= 5 ) 
        {
        	dtime=PhoneCore.now() - ctime;
        	
        	if( dtime > 100 * 4 )
        	{
  				pc.putToLog(3,"WARNING, aec ProcessRecordedLocal took "+PhoneCore.longToStr( dtime )+" msec");
        	}
        	
        	bm2++;
        	bm2sum+=dtime;
        }
	}
	
	/**
	 * Despite its name, samples is a byte count: that many bytes are copied from data into
	 * recvBuffer. The method appends playback audio and trims the buffer so that recordings can be
	 * matched against it without building up delay.
	 */
	public void storeReceivedAudio( byte data[], int samples, PeerState peer )
	{
	  	int len=0;
	  	int s=0;
	  
        try 
        {
			s=1; 
			if( ! started ) 
  			{
	  	        if( pc.logLevel > 4 ) pc.putToLog(5,"WARNING,aec not initialised on SoreReceivedAudio "+PhoneCore.intToStr( samples ) );
  				return;
  			}
  			
  			// An osType of 0 never buffers playback, so processRecordedAudio only cancels there
  			// through its recent-playback condition.
  			if( pc.osType == 0 ) return;
  			
  			// While the microphone is muted in mode 1, playback is not buffered, since no
  			// recording will be matched with it.
  			if( pc.micMutedUntil != 0 && pc.micMutedUntil > PhoneCore.now() && pc.micMuteMode == 1 )
  			{ // microphone is muted
  				return;
  			}

        	// atime is the start mark read by recordReceiveTime.
        	atime=PhoneCore.now();
        	
  			s=2; 
        	int rateMaxBuffer=bufferMinLen; 

        	// Cap by sample rate: 2000 bytes below 9000 (3000 when the peer has an extra stream),
        	// 4000 below 17000, 8000 below 33000, and 12000 above that.
        	if( fs < 9000 ) 
        	{
        		if( peer.extraStream == null ) rateMaxBuffer=bufferMinLen; else rateMaxBuffer=bufferMinLen3000;  
        	} else if( fs < 17000 ) 
        	{
        		rateMaxBuffer=bufferMinLen4000;  
        	} else if( fs < 33000 ) 
        	{
        		rateMaxBuffer=bufferMinLen8000;  
        	} else
        	{
        		rateMaxBuffer=bufferMinLen12000; 
        	}
        	 
  			s=3; 
        	
			// After the underrun growth in processRecordedAudio, the rate cap is doubled on every
			// packet, for example 2000 to 4000.
			if( firsthalf ) rateMaxBuffer*=2;
			if( maxBuffer != rateMaxBuffer ) maxBuffer=rateMaxBuffer;

			// Repeated underruns together with overflows raise the cap by 30%, for example 2000 to
			// 2600. Because the rate cap is recomputed first, this raise never adds up across
			// packets.
			if( unrcount >1 && overcount >1 && maxBuffer < bufferMinLen12000 )
			{
				maxBuffer=maxBuffer*130/100;
			}

			s=22222;
			
			int skip=0;
			
        	// Once recordings are flowing, an oversized packet keeps only its last maxBuffer
        	// bytes: skip is the start offset, and the pc.audioErrors count goes up.
        	if( samples > maxBuffer && recstarted )
        	{
  			s=3333;
  			   			
            pc.putToLog(5,"EVENT,("+tag+") aec buffer too big play packet received "+PhoneCore.intToStr( bufferedLen )+" "+PhoneCore.intToStr( samples )+" "+PhoneCore.intToStr( maxBuffer ) );
            skip=samples-maxBuffer;  // skip the start if its too big
            pc.audioErrors++;
        	samples=maxBuffer;
        	}

  			if( firstreceivedtlog  ) 
  			{
  				firstreceivedtlog=false;
  				if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,aec SoreReceivedAudio call with "+PhoneCore.intToStr( samples )+". playback buffer length is "+PhoneCore.intToStr( bufferedLen ) );
  			}
		
  			// len estimates one packet. It is lastrecvlen unless that lies outside 160 to 1920, in
  			// which case the current packet size is used.
  			len=lastrecvlen;
        	if( len < 160 ) len=samples; else if( len > 1920 ) len=samples;

        	// len snaps to the largest standard frame it is a multiple of. At 8000, 960 becomes
        	// 480 and 640 becomes 320; at 16000, 1280 becomes 640.
        	if( fs > 7000 && fs < 9000 && len >= 480 && len % 480==0 ) len=480; else
        		if( fs > 7000 && fs < 9000 && len >= 320 && len % 320==0 ) len=320; else
        			if( fs > 7000 && fs < 9000 && len >= 160 && len % 160==0 ) len=160; else
        				if( fs > 15000 && fs < 17000 && len >= 640 && len % 640==0 ) len=640; else
        					if( fs > 15000 && fs < 17000 && len >= 640 && len % 320==0 ) len=320; else
        						if( fs > 31000 && fs < 33000 && len >= 1280 && len % 1280==0 ) len=1280; else 
        							if( fs > 33000 && fs < 70000 && len >= 1920 && len % 1920==0 ) len=1920; 
        	        	
        	// The result is clamped to 80 through 1920 bytes.
        	if( len < 80 ) len=80; else if( len > 1920 ) len=1920;
        	
  			s=5; 
			
            // The lock keeps processRecordedAudio from reading or consuming recvBuffer while it is
            // being trimmed or appended to.
            synchronized (recvBuffer)
            { 	
            	// started is checked again under the lock because stopAec may have run since the
            	// first check.
            	if( ! started ) 
            	{
            		return;
            	}
            	
      			s=6; 
            	
            	// && binds tighter than ||, so until the first recording is processed every packet
            	// takes this branch whatever its size.
            	if( samples < maxBuffer && samples <= bufferMinLen12000 || ! recstarted )
            	{
            	// If the packet fits under both caps, the buffer is only tuned; otherwise the
            	// overflow handling in the else branch runs.
            	if( bufferedLen + samples < maxBuffer && bufferedLen + samples < bufferMinLen12000 ) 
            	{
            		// A buffer holding at most one packet, with no forced trim in the last 3
            		// seconds, resets the shrink score.
            		if( bufferedLen <= len && ( lastdellentime == 0 || PhoneCore.now() - lastdellentime > 3000 ) )   
            		{
            			s=16; 
            			avglen=0;
            		} else if( bufferedLen + samples >= maxBuffer/2 )
            		{
            			s=17; 
            			if( avglen < 400 ) avglen++;
            			// After more than 300 such arrivals, and with no underrun in 7 seconds and
            			// no shrink, resync or reset in 4 seconds, the buffer drops to its newest
            			// len bytes. avglen is then halved, so the next shrink needs fewer
            			// arrivals.
            			if( avglen >300 && bufferedLen >= len && PhoneCore.now() - lastunderrun > 7000
            				&& (lastdecreasetime == 0 || PhoneCore.now() - lastdecreasetime > 4000)
            				&& (peer.lastResyncTime==0 || PhoneCore.now() - peer.lastResyncTime > 4000)
            				&& (peer.lastResetTime==0 || PhoneCore.now() - peer.lastResetTime > 4000))
            			{
            				s=18; 

            				if( pc.logLevel > 4 && recstarted && ! pc.aecFailed ) pc.putToLog(5,"EVENT,aec buffer shrink "+PhoneCore.intToStr( bufferedLen )+" "+PhoneCore.intToStr( samples )+" "+PhoneCore.intToStr( len )+" "+PhoneCore.intToStr( maxBuffer )+" "+PhoneCore.intToStr( processcount ) );               					
            				// Keeps the newest packet by moving its bytes to the front; older
            				// playback is discarded to cut delay.
            				System.arraycopy( recvBuffer, bufferedLen-len, recvBuffer, 0, len );
            				bufferedLen=len;
            				lastdecreasetime=PhoneCore.now();
            				avglen/=2;
            			}
            		} 
            		
            	} else
            	{
        			s=8; 	
        			// overcount counts overflows that follow an underrun within 500 ms, and stops
        			// at 3.
        			if( overcount < 3 ) 
        			{ 
        				if( lastunderrun != 0 && PhoneCore.now() - lastunderrun <= 500 )
        				{ overcount++; } else overcount=0; 
        			}
        			
        			// After a long run of high fill with no recent underrun or resync, the buffer
        			// is cut hard: it keeps the newest packet when packets are steady and small,
        			// otherwise it clears everything.
        			if( avglen > 200 && PhoneCore.now() - lastunderrun > 5000
        				&& (peer.lastResyncTime==0 || PhoneCore.now() - peer.lastResyncTime > 4000)
        				&& (peer.lastResetTime==0 || PhoneCore.now() - peer.lastResetTime > 4000))
        			{
        				s=9; 

        				// Steady means the last packet had the same size as this one and was under
        				// half the cap.
        				if( lastrecvlen < maxBuffer/2 && lastrecvlen == samples )
        				{
               				s=10; 
        					
        					if( pc.logLevel > 4 && recstarted && ! pc.aecFailed ) pc.putToLog(5,"EVENT,aec buffer overflow on avg high (keep only last) "+PhoneCore.intToStr( bufferedLen )+" "+PhoneCore.intToStr( samples )+" "+PhoneCore.intToStr( len )+" "+PhoneCore.intToStr( maxBuffer )+" "+PhoneCore.intToStr( processcount ) );               					
           					System.arraycopy( recvBuffer, bufferedLen-len, recvBuffer, 0, len );
           					bufferedLen=len;
           					lastdellentime=PhoneCore.now();
        				} else
        				{
        					s=11; 
        					
        					if( pc.logLevel > 4 && recstarted && ! pc.aecFailed ) pc.putToLog(5,"WARNING,aec buffer overflow on avg high (del all) "+PhoneCore.intToStr( bufferedLen )+" "+PhoneCore.intToStr( samples )+" "+PhoneCore.intToStr( len )+" "+PhoneCore.intToStr( maxBuffer )+" "+PhoneCore.intToStr( processcount )+" "+PhoneCore.intToStr( lastrecvlen ) );               					
        					// Clearing counts as an audio error once recording has started.
        					bufferedLen=0;
        					lastdellentime=PhoneCore.now();

        					if( recstarted ) pc.audioErrors++;
        				}
        				
        			} else if( bufferedLen >= len )  // keep at least one packet
        			{
        				// Drops the oldest delno bytes from the front. With bufferedLen 1800,
        				// samples 320 and len 320, 320 bytes go and 1480 remain.
        				int delno=len;
        				if( delno < samples && samples < 1920 && bufferedLen >= samples ) delno=samples;
        				
        				s=12; 
        				if( pc.logLevel > 4 && recstarted && ! pc.aecFailed ) pc.putToLog(5,"EVENT,aec buffer overflow. dropp last. "+PhoneCore.intToStr( bufferedLen )+" "+PhoneCore.intToStr( samples )+" "+PhoneCore.intToStr( delno )+" "+PhoneCore.intToStr( len )+" "+PhoneCore.intToStr( maxBuffer )+" "+PhoneCore.intToStr( processcount ) );
        				
        				System.arraycopy( recvBuffer, delno, recvBuffer, 0, bufferedLen-delno );
        				bufferedLen-=delno;
        				lastdellentime=PhoneCore.now();
        			} else if( lastrecvlen < maxBuffer/2 && lastrecvlen == samples )
        			{
        				// The buffer holds less than one estimated packet; it keeps the last
        				// received packet when sizes are steady.
        				s=13; 
        				if( pc.logLevel > 4 && recstarted && ! pc.aecFailed ) pc.putToLog(5,"EVENT,aec buffer overflow (keep last 2) "+PhoneCore.intToStr( bufferedLen )+" "+PhoneCore.intToStr( samples )+" "+PhoneCore.intToStr( len )+" "+PhoneCore.intToStr( maxBuffer )+" "+PhoneCore.intToStr( processcount ) );               					
        				System.arraycopy( recvBuffer, bufferedLen-lastrecvlen, recvBuffer, 0, lastrecvlen );
        				bufferedLen=lastrecvlen;
        				lastdellentime=PhoneCore.now();
        			} else
        			{
               			s=14; 
        				if( pc.logLevel > 4 && recstarted && ! pc.aecFailed ) pc.putToLog(5,"WARNING,aec buffer overflow (del all 2) "+PhoneCore.intToStr( bufferedLen )+" "+PhoneCore.intToStr( samples )+" "+PhoneCore.intToStr( len )+" "+PhoneCore.intToStr( maxBuffer )+" "+PhoneCore.intToStr( processcount ) );               					
        				// Otherwise everything is cleared.
        				bufferedLen=0;
        				lastdellentime=PhoneCore.now();

           				if( recstarted ) pc.audioErrors++;
        			}

  				// Each overflow raises the shrink score by 50 while it is below 500.
  				if( avglen < 500 ) avglen+=50;
        			
        			s=15;
            	}
            	} else
            	{   // the received packet is too big
            		// A packet too large for the caps after recording has started replaces
            		// everything buffered.
            		s=7;
            		pc.putToLog(5,"WARNING,aec buffer big play packet received "+PhoneCore.intToStr( bufferedLen )+" "+PhoneCore.intToStr( samples )+" "+PhoneCore.intToStr( maxBuffer ) );
            		bufferedLen=0;
      			}                  
             
      			s=19; 
            	// Last guard before appending: if the packet still does not fit, the buffer is
            	// cleared so the copy stays within recvBuffer.
            	if( bufferedLen + samples > maxBuffer || bufferedLen + samples >= bufferMinLen12000 )
            		{   s=7; 
                		pc.putToLog(5,"EVENT,aec buffer overflow c "+PhoneCore.intToStr( bufferedLen )+" "+PhoneCore.intToStr( samples )+" "+PhoneCore.intToStr( maxBuffer ) );
                  bufferedLen=0;
            		}
            		
                // Appends at bufferedLen from offset skip; lastrecvlen then records the stored
                // size for the next call's estimates.
                System.arraycopy( data, skip, recvBuffer, bufferedLen, samples );
                bufferedLen+=samples;
                lastrecvlen=samples;
              
      			s=21;

            }
          
            // Not reached on the early returns, so only packets that were actually buffered are
            // timed.
            recordReceiveTime();
        } catch (Throwable e1) 
        { 
        	if( pc.logLevel > 4 ) pc.logException(3, "aec StoreReceivedAudio ("+PhoneCore.intToStr( s )+")", e1 ); 
        }
        
	}

	/**
	 * Returns how many bytes of data are valid output. 0 means hold the frame (not enough frames
	 * queued yet, or silence). bytes means data is returned as it came in. Other positive values
	 * are back end results, copied into data.
	 */
	public int processRecordedAudio( byte data[], int bytes )
	{
		int s=0;
		
	  	try 
	  	{
			// Before init or after stopAec, audio passes through unchanged and talking is reset so
			// silence suppression does not stay engaged.
			if( ! started ) 
			{
	        	if( pc.logLevel > 4 ) pc.putToLog(5,"WARNING,aec not initialised on ProcessRecordedLocal "+PhoneCore.intToStr( bytes ) );
	        	if( ! talking ) talking=true;

				return( bytes );
			}

			s=1; 
			// A muted microphone in mode 0 or 1 bypasses all processing.
			if( pc.micMutedUntil != 0 && pc.micMutedUntil > PhoneCore.now() && pc.micMuteMode <=1 )
			{
				if( ! talking ) talking=true;
	        	if( pc.logLevel >= 9 ) pc.putToLog(9,"EVENT,aec ret a" );
				return( bytes );
			}
			
			ctime=PhoneCore.now();
			
			if( pc.audioErrors < 0 ) pc.audioErrors=0;
			
			// Only frames of 80 to 3840 bytes are processed; others are passed through and counted
			// as errors once recording has started.
			if( data == null || bytes < 80 || bytes > 3840 )
			{ 
				if( pc.logLevel > 4 ) 
				{
					if( data == null ) pc.putToLog(5,"WARNING,aec wrong buffer on ProcessRecordedLocal "+PhoneCore.intToStr( bytes ) );
					else if( bytes < 80 ) pc.putToLog(5,"WARNING,aec wrong length on ProcessRecordedLocal "+PhoneCore.intToStr( bytes ) );
					else pc.putToLog(5,"EVENT,aec wrong length on ProcessRecordedLocal "+PhoneCore.intToStr( bytes )+" (maybe because recent prebuffering)" );
				}
				
    			if( recstarted ) pc.audioErrors++;

    			if( ! talking ) talking=true;

    			return( bytes );
			}

			// From here storeReceivedAudio treats recordings as flowing, which changes its
			// oversize and trimming rules.
			recstarted=true;
			s=2; 
			processcount++;
			
			// echo cancel only when enough playback audio is buffered or was played recently
			if( aec >= 1 && ( bufferedLen >= bytes || pc.lastPlaybackTime != 0 && PhoneCore.now() - pc.lastPlaybackTime <= 1000 ) )
			{ 
				// The first echo-path call is logged once.
				if( check ) 
				{
					check=false;
					if( pc.logLevel > 5 ) pc.putToLog(5,"EVENT,aec ProcessRecordedLocal call with "+PhoneCore.intToStr( bytes ) );
				}
			
				s=4; 
				// The queue is discarded when it would overflow recBuffer or already holds more
				// than psi+1 frames. With psi 3 and 320-byte frames, that is more than 1280 bytes.
				if( bytes+recBufFill > recBufLen || recBufFill > ( psi + 1 ) * bytes )
				{
					if( pc.logLevel > 4 ) pc.putToLog(5,"WARNING,(" + tag + ")  aec buffer rec overflow "+PhoneCore.intToStr(bytes)+" "+PhoneCore.intToStr(recBufFill)+" "+PhoneCore.intToStr(recBufLen)+" "+PhoneCore.intToStr(psi) );

        			pc.audioErrors++;
        			recBufFill=0;
				}
				s=5;
				// The new frame goes to the end of the queue, and the oldest queued frame is the
				// one processed.
				System.arraycopy( data, 0, recBuffer, recBufFill, bytes );
				recBufFill+=bytes;

				s=6; 
				// Returns 0 until psi frames are queued, for example 960 bytes with psi 3 and
				// 320-byte frames. The returned audio therefore lags the input by psi frames.
				if( recBufFill < psi * bytes ) 
				{
					if( pc.logLevel > 4 && ++underflowcount == psi*2 ) 
					{ 
						pc.putToLog(5,"WARNING,(" + tag + ") not aec buffer rec underflow" ); 
    					pc.audioErrors++; 
					}

	                if( pc.logLevel >= 9 ) pc.putToLog(9,"EVENT,aec ret e" );

		        	recordProcessTime();
		        	return( 0 );
				}

				// -84 marks that no back end ran; it is exempt from error counting and leads to
				// returning bytes with data unchanged.
				int retf=-84;
	
				s=7; 
		        // Held across the back end call so that stopAec cannot release the instance
		        // mid-process and storeReceivedAudio cannot change recvBuffer.
		        synchronized (recvBuffer)
		        {
		        	s=8; 
		        		
            		// Rechecked because stopAec may have cleared started while this thread waited
            		// for the lock.
            		if( ! started ) 
            		{
            			if( pc.logLevel >= 9 ) pc.putToLog(9,"EVENT,aec ret f" );
            			recordProcessTime();
            			return( bytes );
            		}
		        		
		        	// Not enough playback for one frame: nothing is processed and recvBuffer is
		        	// left as it is.
		        	if( bufferedLen < bytes ) 
		        	{  
		        		s=9;
		        		unrcount++;
		        			
		        		// Only underruns within 350 ms of playback count as errors; after more
		        		// than 7 seconds without a logged underrun, the count restarts at 1.
		        		if( ! firstshrink && pc.lastPlaybackTime != 0 && PhoneCore.now() - pc.lastPlaybackTime < 350 )
		        		{
		        			if( lastunderrunlog == 0 || PhoneCore.now() - lastunderrunlog > 7000 ) unrcount=1;
		        			
		        			pc.audioErrors++;
		        			
		        			if( lastunderrunlog == 0 || PhoneCore.now() - lastunderrunlog > 2000 )
		        			{
		        				lastunderrunlog=PhoneCore.now();
		        				if( pc.logLevel > 4 )
		        				{
		        					if( unrcount > 1 ) pc.putToLog(5,"WARNING,not enough aec buffer "+PhoneCore.intToStr( bufferedLen )+" "+PhoneCore.intToStr( bytes )+" "+PhoneCore.intToStr( prebuffcount ) );
		        					else pc.putToLog(5,"EVENT,not enough aec buffer "+PhoneCore.intToStr( bufferedLen )+" "+PhoneCore.intToStr( bytes )+" "+PhoneCore.intToStr( prebuffcount ) );
		        				}
		        			}
		        		}
		        		
		        		// Before the first shrink, underruns are expected while playback fills up
		        		// and do not affect the buffer tuning.
		        		if( ! firstshrink )
		        		{
		        			s=10;
		        			if( avglen > -500 ) avglen=-100;
		        			lastunderrun=PhoneCore.now();
		        			
		        			// prebuffcount rises at most once per run of underruns, and only while
		        			// playback is recent.
		        			if( underrunarmed && pc.lastPlaybackTime != 0 && PhoneCore.now() - pc.lastPlaybackTime < 400 )
		        			{
		        				prebuffcount++;
		        				underrunarmed=false;
		        			}
		        			okcount=0;
		        			
		        			// too many underruns: grow the playback buffer once
		        			if( prebuffcount > 14 && ! firsthalf && maxBuffer < bufferMinLen12000 && pc.lastPlaybackTime != 0 && PhoneCore.now() - pc.lastPlaybackTime < 300 )
		        			{
		        				// After more than 14 counted underruns, maxBuffer grows once by
		        				// half, for example 2000 to 3000; firsthalf also makes
		        				// storeReceivedAudio double its cap from then on.
		        				s=11;
		        				firsthalf=true;
		        				maxBuffer+=maxBuffer/2;
		        				if( pc.logLevel > 4 ) pc.putToLog(5,"EVENT,(warn) aec maxbufflen was increased to "+PhoneCore.intToStr( maxBuffer ) );
		        			}
		        		}
		        	} else
		        	{
		        		// Enough playback is buffered, so the underrun streak ends.
		        		unrcount=0;
		        		
		        		if( lastunderrunlog != 0 && pc.logLevel >= 5 )
		        		{
		        			pc.putToLog(5,"EVENT, aec processing restart after "+PhoneCore.longToStr( PhoneCore.now() - lastunderrunlog )+" msec" );
		        			lastunderrunlog=0;
		        		}
		        		
		        		s=12;
		        		underrunarmed=true;
		        		
		        		// On the first good frame with more than two frames of playback buffered,
		        		// only the newest two are kept. With 320-byte frames and 1500 buffered,
		        		// the last 640 bytes remain.
		        		if( firstshrink && bufferedLen > bytes*2 && bytes > 70 && bytes < 1290 )
		        		{
		        			s=13;
		        			firstshrink=false;
		        			if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,aec buffer first shrink at first rec to "+PhoneCore.intToStr( bufferedLen ) );
		        			System.arraycopy( recvBuffer, bufferedLen-bytes*2, recvBuffer, 0, bytes*2 );
		        			bufferedLen=bytes*2;
		        			lastdellentime=PhoneCore.now();
		        			pc.audioErrors++;
		        		}
		        		
		        		s=14;
		        		okcount++;
		        		// 450 good frames in a row clear prebuffcount, so the underrun growth
		        		// needs a fresh run.
		        		if( okcount > 450 ) prebuffcount=0;
		        		
		        		if( pc.logLevel > 4 && ( PhoneCore.now() - lastlogtime > 3000 || lastlogtime == 0 ) )
		        		{
		        			lastlogtime=PhoneCore.now();
		        			pc.putToLog(5,"EVENT, aec processing recordings for "+PhoneCore.intToStr( bytes )+" bytes. playback buffer length is "+PhoneCore.intToStr( bufferedLen ) );
		        		}
		        		
		        		s=15;
		        		// The scratch buffers only grow, with 32 spare bytes, and are reused
		        		// afterwards.
		        		if( buff1len < bytes )
		        		{
		        			procbuffer=null;
		        			procbufferrec=null;
		        			procbuffer=new byte[ bytes+32 ];
		        			procbufferrec=new byte[ bytes+32 ];
		        			buff1len=bytes;
		        		}
		        		
		        		// The oldest queued recording is paired with the oldest playback bytes,
		        		// each frame-sized.
		        		System.arraycopy( recBuffer, 0, procbuffer, 0, bytes );
		        		System.arraycopy( recvBuffer, 0, procbufferrec, 0, bytes );
		        		
		        		s=153;
		        		if( bytes >= 3841 || ! started )
		        		{
		        			pc.putToLog(5,"WARNING,AEC length b "+PhoneCore.intToStr( bytes ) );
		        			recordProcessTime();
		        			return( bytes );
		        		}
		        		
		        		// The back end chosen by initAec processes the copy: Mediaench, the Java
		        		// canceller, or the native method.
		        		if( winAudio != null )
		        		{
		        			retf=winAudio.process( instance, procbuffer, bytes, procbufferrec, bytes );
		        		} else if( gotjava )
		        		{
		        			retf=cancelEchoBuffer( procbuffer, bytes, procbufferrec );
		        		} else
		        		{
		        			retf=MizuSpeexProcess( instance, procbuffer, bytes, procbufferrec, bytes );
		        		}
		        		
		        		s=16;
		        		// Negative results, and results above four times the frame, are treated as
		        		// failures. With silence suppression a negative result is expected and is
		        		// logged as an event, not a warning.
		        		if( retf < 0 || retf > bytes*4 )
		        		{
		        			if( silen > 0 && retf < 0 )
		        			{
		        				if( pc.logLevel > 5 ) pc.putToLog(6,"EVENT, aec ret b "+PhoneCore.intToStr( retf )+" for "+PhoneCore.intToStr( bytes ) );
		        			} else if( pc.logLevel > 5 ) pc.putToLog(6,"WARNING, aec ret b "+PhoneCore.intToStr( retf )+" for "+PhoneCore.intToStr( bytes ) );
		        			
		        			// An oversized positive result becomes -5 so that it is never copied
		        			// out.
		        			if( retf > 0 ) retf=-5;
		        		}
		        		
		        		// One frame of playback is consumed whatever the result, so playback and
		        		// recording stay in step.
		        		if( bufferedLen-bytes > 0 )
		        		{
		        			s=17;
		        			System.arraycopy( recvBuffer, bytes, recvBuffer, 0, bufferedLen-bytes );
		        			bufferedLen-=bytes;
		        		} else
		        		{
		        			s=18;
		        			bufferedLen=0;
		        		}
		        	}
		        }
		        
		        s=19;
		        // Output is copied only when positive and no longer than the bytes queued.
		        if( recBufFill >= retf && retf > 0 )
		        {
		        	s=20;
		        	System.arraycopy( procbuffer, 0, data, 0, retf );
		        }
		        
		        s=21;
		        // The processed frame is removed from the front of the recording queue.
		        if( recBufFill-bytes > 0 )
		        {
		        	s=21;
		        	System.arraycopy( recBuffer, bytes, recBuffer, 0, recBufFill-bytes );
		        	recBufFill-=bytes;
		        } else recBufFill=0;
		        
		        s=22;
		        // With suppression on, a result of 0 means silence and the frame is withheld by
		        // returning 0.
		        if( silen > 0 )
		        {
		        	if( retf == 0 )
		        	{
		        		if( talking )
		        		{
		        			pc.putToLog(5,"EVENT,AEC silence supression detect Silence" );
		        			talking=false;
		        		}
		        		
		        		if( pc.logLevel >= 9 ) pc.putToLog(9,"EVENT,aec ret g" );
		        		recordProcessTime();
		        		return( 0 );
		        	}
		        	
		        	if( retf > 0 && ! talking )
		        	{
		        		pc.putToLog(5,"EVENT,AEC silence supression detect Talk" );
		        		talking=true;
		        	}
		        }

		        // ep.aecStatus goes up to 2 only here, and is never lowered.
		        if( retf > 0 )
				{
	                if( ep != null && ep.aecStatus < 2 ) ep.aecStatus=2; 
	                
		        	recordProcessTime();
		        	return( retf );
				}
				
		        // Without suppression, a zero or negative result is an error unless it is the -84
		        // marker.
		        if( retf <= 0 && silen <= 0 ) 
		        {
	        		if( retf != -84 && ( pc.logLevel > 5 || pc.logLevel >= 5 && pc.audioErrors < 4 ) ) 
	        		{ 
	        			pc.putToLog(5,"WARNING,AEC ret c "+PhoneCore.intToStr(retf)+" for "+PhoneCore.intToStr(bytes)  ); 
		        	}
		        		
			        // The returned bytes then hand back the original recording, since data was not
			        // overwritten.
			        if( retf != -84 ) pc.audioErrors++;
		        }
					
				if( pc.logLevel >= 9 ) pc.putToLog(9,"EVENT,aec ret i" );		        	
				recordProcessTime();
				return( bytes );
			}           

			s=3;
        	if( pc.logLevel > 7 ) pc.putToLog(7,"EVENT,aec ProcessRecordedLocal ret "+PhoneCore.intToStr( bytes ) );

			// Path with no echo cancellation: aec is off, or there is neither buffered nor recent
			// playback. The back end only applies its denoise, AGC and silence settings.
			if( buff1len < bytes )
			{
				procbuffer=null;
				procbufferrec=null;
				    
				procbuffer=new byte[ bytes+32 ];
				procbufferrec=new byte[ bytes+32 ];
				buff1len=bytes;
			}
			
			// Working on a copy leaves data intact if the back end fails.
			System.arraycopy( data, 0, procbuffer, 0, bytes);
			
			if( bytes > 3840 )
			{
				pc.putToLog(5,"WARNING,AEC length "+PhoneCore.intToStr( bytes )  );
      			return( bytes );
			}
			
			int retg;
			// The Mediaench or native back end gets an empty playback input, and the Java
			// canceller returns the frame unchanged.
			if( winAudio != null )
            {
            	retg=winAudio.process( instance, procbuffer, bytes, insilencebuff, 0 );
            } else if( gotjava )
            {
            	retg=bytes;
            } else
            {
            	retg=MizuSpeexProcess( instance, procbuffer, bytes, insilencebuff, 0 );
            }
            				
			// Silence with suppression on withholds the frame.
			if( retg == 0 && silen > 0  )
			{ 
				if( talking ) 
				{
					pc.putToLog(5,"EVENT,AEC silence supression detect Silence" );
					talking=false; 
				}
        		
	        	if( pc.logLevel >= 9 ) pc.putToLog(9,"EVENT,aec ret b" );
	        	recordProcessTime();
	        	return( 0 );
			}

			if( retg > 0 && silen > 0 && ! talking )
			{
        		pc.putToLog(5,"EVENT,AEC silence supression detect Talk" );
        		talking=true; 
			}
        
			// Without suppression, a zero or negative result counts as an error and the original
			// frame is returned.
			if( retg <= 0 && silen <= 0 ) 
        	{
	        	pc.audioErrors++; 
	        	
    			if( pc.logLevel > 5 || pc.logLevel >= 5 && pc.audioErrors < 5 )  
    			{ 
    				pc.putToLog(5,"WARNING,AEC ret a "+PhoneCore.intToStr(retg)+" for "+PhoneCore.intToStr(bytes) ); 
    			}
        	}

        	// Level 1 marks that processing without echo cancellation succeeded; the echo path
        	// raises it to 2.
        	if( ep != null && ep.aecStatus < 1 && retg > 0 ) ep.aecStatus=1; 
                
			// Size changes are logged at most 19 times; returning to the normal size is logged
			// once the count is above 10, and the count then restarts from 10.
			if( pc.logLevel >= 6 )
			{
				if( retg != bytes )
				{ 
					diff1log++;
					if( diff1log < 20 )  pc.putToLog(7,"EVENT,aec input was "+PhoneCore.intToStr( bytes )+" output is "+PhoneCore.intToStr( retg ));
				} else if( diff1log > 10 ) 
				{
					diff1log=10;
					pc.putToLog(7,"EVENT,aec input is back to normal. was "+PhoneCore.intToStr( bytes )+" output is "+PhoneCore.intToStr( retg ));
				}   			
			}    			 
			
			// A positive result is accepted when it is under four times the frame or at most 1280
			// bytes.
			if( retg > 0 && ( retg < bytes * 4 || retg <= 1280 ) )
			{
				System.arraycopy( procbuffer, 0, data, 0, retg );
				
				recordProcessTime();  
				return( retg );
			}

            if( pc.logLevel >= 9 ) pc.putToLog(9,"EVENT,aec ret d" );
            		
            recordProcessTime();            		 
    		return( bytes );
			
        }catch (Throwable e) 
		{
    		// Any exception disables echo cancellation through pc.aecFailed, and the frame is
    		// returned unchanged.
    		pc.aecFailed=true;
			if( pc.logLevel > 4 ) pc.logException(3, "aec ProcessRecordedLocal ("+PhoneCore.intToStr( s )+")", e ); 
		}

    	if( ! talking ) talking=true;

    	return( bytes );
  }

	/**
	 * Reports the silence-suppression state: false only after a silent frame while silen is
	 * positive.
	 */
	boolean isTalking() { return( talking ); }
	
	@Override
	public void run() 
	{	
		try {
			
			int s=0;
			
			try {
				
				// Thread bookkeeping comes first, so the library load and init below run on this
				// thread.
				pc.threadStart( "aec" );pc.threadStep("aec1");
				
	        	if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,aec thread started "+tag );
	        	
	        	// pc.aecInitTime marks when initialisation began and is cleared afterwards, unless
	        	// it holds 0 or 1.
	        	if( pc.aecInitTime == 0 ) pc.aecInitTime=PhoneCore.now();

	        	// The shared lock lets only one instance load the library and initialise at a
	        	// time.
	        	synchronized (pc.aecInitLock)
	        	{
	        		initAec();
	        	}

				// initAec's result is not checked; a failure just leaves started false, and the
				// entry points then pass audio through.
				if( pc.aecInitTime != 0 && pc.aecInitTime != 1 ) pc.aecInitTime=0;   
				// An instance tagged "play" writes the description only when it is empty, so a
				// differently tagged instance's description is not overwritten.
				if( pc.aecDescription.length()<1 || ! tag.equals( "play" ) ) pc.aecDescription=tag+" aec: "+PhoneCore.intToStr(aec)+", denoise: "+PhoneCore.intToStr(denoise)+", agc: "+PhoneCore.intToStr(agc)+", silencesupress: "+PhoneCore.intToStr(silensupress);
	        	if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,aec thread initialised "+pc.aecDescription );

	        	s=1;
	        	
	        	// With autoterminate set, the back end is released right after init and the loop
	        	// below is skipped.
	        	if( autoterminate ) 
            	{
		        	if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,aec thread autoterminated "+tag );
            		stopAec();
                  	done=true;
            	} else pc.threadReady("aec2");
            
				// Polls every 500 ms until stopAec or autoterminate sets done.
				while( ! done )
            	{
            		Thread.sleep(500);
            	}
            			
			} catch (Throwable e1) 
			{ 
				// Errors are logged only if they occur before init completes, while s is still 0.
				if( s==0 && pc != null ) pc.logException(3, "aec.run", e1 ); 
			}

		  	try {
		  	
				if( pc.logLevel >= 5 ) pc.putToLog(5,"EVENT,aec thread terminated" );
			  		
				// When stopAec has already run, this call finds started false and returns 1
				// without releasing anything again.
				stopAec(); 
		  		done=true;
		  		
		  	}catch (Throwable e) {}
			
		} catch (Throwable ne) { PhoneCore.logFatal("FATALCATCH: j6g5yft34rc" ); }
	}
	
}
