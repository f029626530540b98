/** FWCamAkiz grabs images from a Firewire camera
  * running in its own thread.
  * 
  * Example
  * <code>
  * fwcam=new FWCamAkiz();
  * fwcam.start();
  * fwcam.waitTilUp();
  * </code>
  *
  */

public class FWCamAkiz extends Thread
{
    /**
     * Messages print when DEBUG is at least the message level. The constructors hand this level to
     * the native side through setDebug().
     */
    private int DEBUG = 3;
    private int state=0;
    private int maxWidth=0;
    private int maxHeight=0;
    private long startTime=0;
    private float framesPerSecond=10;
    static final int QUEUE_SIZE = 10;
    
    private int videoFormat=7;
    private int videoMode=0;
    private int videoFrameRate=3;
    private int roiLeft, roiTop, roiWidth, roiHeight;
    
    public static final int MODE_TIME       =  1;
    public static final int MODE_FRAME      =  2;
    public static final int MODE_TRIGGER    =  4;
    public static final int MODE_RELATIVE   =  8;
    public static final int MODE_ABSOLUTE   = 16;
    public static final int MODE_RESET_TIME = 32;
    public static final int MODE_RESET_FRAME= 64;
    
    public static final int RET_OK = 0;
    public static final int RET_ERR = 1;
    public static final int RET_QUEUE_FULL = 2;
    
    /**
     * Starts as round(5000 / 10) = 500 ms from the default rate. waitTilUp() recomputes it from
     * the measured rate.
     */
    public long RECOMMENDED_SIESTA    = Math.round(5000.0f/framesPerSecond);
    
    private int gainMin,  gainMax,  gainValue;
    private int brightnessMin,  brightnessMax,  brightnessValue;
    private int shutterMin,  shutterMax,  shutterValue;
        
    static {
        // The error is printed with the search path and then rethrown, so the class fails to load
        // and no instance can be made without the native library.
        try {
            System.loadLibrary("FWCamAkiz");
            }
        catch(UnsatisfiedLinkError e) {
            System.out.println("FWCamAkiz.java: couldn't load the native library!");
            System.out.println("FWCamAkiz.java: Check that it is located in one of the following places:");
            System.out.println("java.library.path="+System.getProperty("java.library.path"));
            throw(e);
            }
        }
    
    public FWCamAkiz()
    { this(0,0,0,0); }
    
    /**
     * A width or height of 0 is passed through as given. The full-frame restart in FWCamLiveDialog
     * uses (0,0,0,0).
     */
    public FWCamAkiz(int left, int top, int width, int height)
    {
        super("FWCamAkiz Thread");
        state=0;
        roiLeft=left;
        roiTop=top;
        roiWidth=width;
        roiHeight=height;
        debugMsg(1,"FWCamAkiz.class instance created");
        // Pushes the Java debug level to the native side so both report at the same level.
        setDebug(DEBUG);
    }
    
    public FWCamAkiz(int format, int mode, int rate)
    {
        super("FWCamAkiz Thread");
        state=0;
        videoFormat=format;
        videoMode=mode;
        videoFrameRate=rate;
        debugMsg(1,"FWCamAkiz.class instance created");
        setDebug(DEBUG);
    }
    
    /**
     * Runs the native frame capture loop; blocks until it ends.
     */
    native int startLoop();
    /**
     * Initializes the return arrays used to transmit data from
     * the native memory to Java.
     */
    public native int setReturnArrays(int[] intA, long[] longA);
    /**
     * Grabs frames from the queue buffer into the given byte array.
     */
    public native int grabFrame(int mode, int flag0, long offset, byte b[]);
    
    public native void trigger();
    /** Returns the current number of images still in the queue */
    public native int getQueueLength();    
    /**
     * Returns the actual frame rate.
     */
    public native float getFramesPerSecond();
    /**
     * Uses the cached rate, which is 10 until waitTilUp() has run. At 10 fps this gives 100 ms.
     */
    public float getMilliSecondsPerFrame()
    { return 1000.0f/framesPerSecond; }
    /** Signal native grabber to wrap it up */
    native void endLoop();
    
    public void run()
    {
        // Only an instance whose state is still 0 starts the native loop.
        if(state==0) {
            debugMsg(1,"Starting native grabber...");
            int tmp=startLoop();
            debugMsg(1,"Native grabber terminated. Return value is "+tmp);
            // end() and abort() wait() on this object after endLoop(). Without this notifyAll()
            // they would never return.
            setEndFree();   // wake up end() and abort() in case they were waiting.
            }
        else System.err.println("FWCamAkiz.java: Error in run(): FWCamAkiz already active");
    }
    
    /**
     * Spins with yield() until state reaches 2 or the grabber thread dies. The thread must already
     * be started.
     */
    public void waitTilUp() throws Exception
    {
        while(state<2 && isAlive()) Thread.yield();
        if(isAlive()) {
            // frame grabbing loop should be up now
            framesPerSecond = getFramesPerSecond();
            // Example: at 25 fps, round(5000 / 25) = 200 ms.
            RECOMMENDED_SIESTA = Math.round(5000.0f/framesPerSecond);
            debugMsg(2,"grabber up, size: "+roiWidth+"x"+roiHeight
                +", frequ: "+framesPerSecond+"Hz");
            initBrightness();
            initShutter();
            initGain();
            }
        else throw new Exception(
            "FWCamAkiz.java: grabber died at initialisation level "+state+
            "\nIf you suspect a bug, please copy the output from /Applications/Utilities/Console\n"+
            " and send it to <support@camera.example>");
    }
    
    public boolean isUp()
    { return state==2 && isAlive(); }
    
    /** Returns ROI width, even if called before waitTilUp(). */
    public int getWidth()   {return roiWidth;  }
    /** Returns ROI height, even if called before waitTilUp(). */
    public int getHeight()  {return roiHeight; }
    /** Returns ROI left, even if called before waitTilUp(). */
    public int getLeft()    {return roiLeft;   }
    /** Returns ROI top, even if called before waitTilUp(). */
    public int getTop()     {return roiTop;    }
    
    public int getMaxWidth()    {return maxWidth;  }
    public int getMaxHeight()   {return maxHeight; }
    
    /** Set Region Of Interest.
      * Old instance is aborted if change is possible. Returns null if instantiation of a new 
      * FWCamAkiz failed. Continues with old instance if the ROI exceeds limits.
      */
    public FWCamAkiz changeRoi(int left, int top, int width, int height)
    {
        // Example: with maxWidth 640, left 100 with width 540 is accepted and width 541 is
        // rejected.
        if(left>=0 && top>=0 && width>0 && height>0 &&
            left+width <= maxWidth && top+height <= maxHeight)
        {
            debugMsg(2, "trying to set ROI to "+width+"x"+height+"+"+left+"+"+top);
            abort();
            FWCamAkiz akiz=new FWCamAkiz(left, top, width, height);
            akiz.start();
            try { akiz.waitTilUp(); }
            catch(Exception e) {
                System.err.println(e.getMessage());
                return null;
                }
            
            akiz.setDebug(DEBUG);
            debugMsg(2, "ROI has been set to "+akiz.getWidth()+"x"+akiz.getHeight()
                +"+"+akiz.getLeft()+"+"+akiz.getTop() );
            return akiz;
            }
        else
        {
            System.err.println("FWCamAkiz.java: ROI "+width+"x"+height
                +"+"+left+"+"+top+" is not permitted");
            return this;
        }
    }
    
    private native void setVideoFormat(int format, int mode, int rate);
    private native void setGrabRoi(int left, int top, int width, int height);
    private native int  getRoiWidth();
    private native int  getRoiHeight();
    private native int  getRoiLeft();
    private native int  getRoiTop();
    public native int readFWRegister(int reg);
    public native void writeFWRegister(int reg, int value);
    
    //********************************************
    
    private void initBrightness()
    {
        // Bits 12 to 23 hold the minimum and bits 0 to 11 hold the maximum. The current value is
        // the low 12 bits of the value register.
        int reg=readFWRegister(0x500);
        brightnessMin = ( reg >> 12 ) & 0xfff;
        brightnessMax = reg & 0xfff;
        brightnessValue=readFWRegister(0x800)&0xfff;
    }
    
    public void setBrightnessValue(int newValue)
    {
        // Values outside [min, max] are ignored without notice. The cached value and the camera
        // stay unchanged.
        if(newValue>=brightnessMin && newValue<=brightnessMax) {
            brightnessValue=newValue;
            // The value goes in the low 12 bits and is ORed with the constant bit 25.
            writeFWRegister(0x800, brightnessValue | 0x2000000 );
            }
    }
    public int getBrightnessValue()
    { return brightnessValue; }
    /** newValue between 0 (minimum) and 1 (maximum) */
    public void setBrightnessNormValue(float newValue)
    {
        // Example: with min 0 and max 1000, 0.5 writes 500. Inputs outside [0, 1] are ignored.
        if(newValue>=0f && newValue<=1f)
            setBrightnessValue(brightnessMin+Math.round(newValue*(brightnessMax-brightnessMin)));
    }
    public float getBrightnessNormValue()
    { return (float)(brightnessValue-brightnessMin)/(brightnessMax-brightnessMin); }
    public int getBrightnessMin()   { return brightnessMin; }
    public int getBrightnessMax()   { return brightnessMax; }
    
    //********************************************
    
    private void initShutter()
    {
        // Same layout as the brightness registers: minimum in bits 12 to 23, maximum in bits 0 to
        // 11.
        int reg=readFWRegister(0x51c);
        shutterMin = ( reg >> 12 ) & 0xfff;
        shutterMax = reg & 0xfff;
        shutterValue=readFWRegister(0x81c)&0xfff;
    }
    
    public void setShutterValue(int newValue)
    {
        // Out-of-range values are ignored. The written word is the value ORed with bit 25.
        if(newValue>=shutterMin && newValue<=shutterMax) {
            shutterValue=newValue;
            writeFWRegister(0x81c, shutterValue | 0x2000000 );
            }
    }
    public int getShutterValue()
    { return shutterValue; }
    /** newValue between 0 (minimum) and 1 (maximum) */
    public void setShutterNormValue(float newValue)
    {
        if(newValue>=0f && newValue<=1f)
            setShutterValue(shutterMin+Math.round(newValue*(shutterMax-shutterMin)));
    }
    public float getShutterNormValue()
    { return (float)(shutterValue-shutterMin)/(shutterMax-shutterMin); }
    public int getShutterMin()  { return shutterMin; }
    public int getShutterMax()  { return shutterMax; }
    
    //********************************************
    
    private void initGain()
    {
        // Same layout as the brightness registers: minimum in bits 12 to 23, maximum in bits 0 to
        // 11.
        int reg=readFWRegister(0x520);
        gainMin = ( reg >> 12 ) & 0xfff;
        gainMax = reg & 0xfff;
        gainValue=readFWRegister(0x820)&0xfff;
    }
    
    public void setGainValue(int newValue)
    {
        // Out-of-range values are ignored. The written word is the value ORed with bit 25.
        if(newValue>=gainMin && newValue<=gainMax) {
            gainValue=newValue;
            writeFWRegister(0x820, gainValue | 0x2000000 );
            }
    }
    public int getGainValue()
    { return gainValue; }
    /** newValue between 0 (minimum) and 1 (maximum) */
    public void setGainNormValue(float newValue)
    {
        if(newValue>=0f && newValue<=1f)
            setGainValue(gainMin+Math.round(newValue*(gainMax-gainMin)));
    }
    public float getGainNormValue()
    { return (float)(gainValue-gainMin)/(gainMax-gainMin); }
    public int getGainMin()     { return gainMin; }
    public int getGainMax()     { return gainMax; }
    
    // end of section on adjustment of gain, brightness and shutter
    //**********************************************************
    
    public native void resetQueue();
    
    /** Waits for the queue to empty. */
    public void waitForComplete()
    {
        debugMsg(4, "Waiting for queue to empty.");
        // Polls every half frame period, for example 50 ms at 10 fps. The return arrays are copied
        // to Java only once the queue is empty.
        long siesta = Math.round( 0.5 * getMilliSecondsPerFrame() );
        while(getQueueLength()>0) {
            try { this.sleep(siesta); }
            catch(InterruptedException e) { debugMsg(1, "Who woke me up ?"); }
            }
        syncReturnArrays();
    }
    
    /**
     * Copy return_arrays back to Java.
     */
    public native void syncReturnArrays();
    
    /** set waiting threads free */
    private synchronized void setEndFree()
    { debugMsg(2,"Setting waiting threads free"); notifyAll(); }
    
    /** securely end FWCamAkiz. Waits for queue to complete, then aborts. */
    public synchronized void end()
    {
        // Does nothing unless the grabber is up, so calling it twice is harmless.
        if(isUp()) {
            if(getQueueLength()>0) waitForComplete();
            debugMsg(1,"Calling native endLoop() from end().");
            endLoop();    // signal to run() loop to wrap it up.
            // wait() releases this monitor, so run() can enter setEndFree() and wake this call.
            try { wait(); }// wait for thread to return
            catch(InterruptedException e) {}
            }
    }
    
    /** In case run() is still alive, send terminate signal to it and wait
        for it to set waiting threads free again. */
    public synchronized int abort()
    {
        // Queued frames are not waited for. Their count at the moment of the call is returned, and
        // the result is 0 if the grabber was not up.
        int queued=0;
        if(isUp()) {
            queued=getQueueLength();
            debugMsg(1,"Calling native endLoop() from abort().");
            endLoop();    // signal to run() loop to wrap it up.
            debugMsg(2,"Waiting for run() thread to return");
            try { wait(); }// wait for thread to return
            catch(InterruptedException e) {}
            }
        return queued;
    }
    
    /** Called from the garbage collector to clean up. FWCamAkiz instance should have
      * been explicitly ended using end() or abort(), else it is aborted and
      * a Throwable is thrown. */
    protected void finalize() throws Throwable
    {
        super.finalize();
        // abort() runs before the Throwable is thrown, so the grabber is stopped even though
        // finalize then fails.
        if(isUp()) {
            System.err.println("FWCamAkiz instance: end() or abort() must be called before discarding me!");
            abort();
            throw new Throwable("FWCamAkiz instance: end() or abort() must be called before discarding me!");
            }
    }
    
    private native void setDebug(int d);
    
    public void setDebugLevel(int d)
    {
        DEBUG=d;
        setDebug(d);
    }
    private void debugMsg(int level, String msg)
    {
        if(DEBUG>=level)  System.out.println("FWCamAkiz.java: "+msg); 
    }
}// end of class FWCamAkiz
