/*
 * Shows a non-modal control window for a live camera image and keeps that image fed from an
 * FWCamAkiz grabber on a low-priority update thread. The AWT listener methods only store slider
 * values and raise request flags under the dialog's lock. The update thread reads those flags
 * every RECOMMENDED_SIESTA milliseconds, pushes pending shutter, gain and offset values to the
 * camera, and redraws the image once the grabber's queue is empty. Snapshot copies the current
 * image, and Movie hands a grabber to FWCam_Capture, starting a new grabber if the capture ended
 * the old one. The loop stops when the live window is closed or quit() sets done; the grabber is
 * then aborted and the live window closed.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/** Small control window for the FWCam_Live instance */

class FWCamLiveDialog extends Dialog implements Runnable,AdjustmentListener,ActionListener,WindowListener
{
    final static String title = "FWCam Live controls";
    public static int DEBUG = 3;
    /**
     * Volatile because quit() polls it from another thread until run() sets it to null, and run()
     * may replace it after a capture.
     */
    protected volatile FWCamAkiz akizitor;
    protected FWCam_Live liveWindow;
    protected Thread updateThread;
    protected FWCam_Capture capturePlugin;
    protected ImagePlus imp;
    /**
     * This is the image processor's own byte array, so grabFrame writes frames straight into the
     * displayed image and updateAndDraw only has to repaint. It stays null if the processor could
     * not be reached.
     */
    protected byte pixels[];
    protected Scrollbar shutterSlider, gainSlider, offsetSlider;
    protected int shutterValue, gainValue, offsetValue;
    protected Label shutterLabel, gainLabel, offsetLabel;
    protected Button snapshotB, movieB, startstopB;
    /**
     * Set by listener threads and reset by the update thread at the end of every round, so each
     * request is handled at most once per round.
     */
    protected boolean doSnapshot, doCapture, doShutter, doGain, doOffset;
    /**
     * Copied once from the first grabber; they are not refreshed when akizitor is replaced after a
     * capture.
     */
    public final int shutterMax, gainMax, offsetMax;
    public final int shutterMin, gainMin, offsetMin;    
    protected boolean done;
    /**
     * liveBeforeIceAge remembers the value of live at freezeLive() so that meltLive() can restore
     * it.
     */
    protected boolean live=true, liveBeforeIceAge;
    protected int videoformat,videomode,videoframerate,videowidth,videoheight;
    
    public FWCamLiveDialog(String title, FWCamAkiz akiz, int format, int mode, int framerate, ImagePlus imp)
    {
        super(imp.getWindow(), title, false);
        videoformat=format;
        videomode=mode;
        videoframerate=framerate;
        videowidth=akiz.getWidth();
        videoheight=akiz.getHeight();
        this.imp=imp;
        akizitor=akiz;
        
        // On a NullPointerException the constructor logs which link was null and carries on; the
        // inner try keeps a second failure during that logging from escaping.
        try { pixels=(byte[])(imp.getProcessor().getPixels()); }
        catch(NullPointerException e) {
            try { 
                System.err.println("NullPointerException caught for\n"+
                    "    pixels=(byte[])imp.getProcessor().getPixels();\n"+
                    "  with");
                if(imp != null) {
                    System.err.println("    imp="+imp.toString());
                    if(imp.getProcessor() != null)
                        System.err.println("    imp.getProcessor()="+imp.getProcessor());
                    else System.err.println("    imp.getProcessor()=null");
                    }
                else System.err.println("    imp=null");
                
                System.err.println(e.toString());
                }
            catch(Exception ex) {
                System.err.println("Exception caught in exception handling..");
                ex.printStackTrace();
                }
            }
        
        // The image window must be an FWCam_Live, or this cast throws. DEBUG is static, so copying
        // the window's level here sets it for every dialog.
        liveWindow = (FWCam_Live)imp.getWindow();
        DEBUG = liveWindow.DEBUG;
        
        shutterMax = akiz.getShutterMax();
        shutterMin = akiz.getShutterMin();
        shutterValue = akiz.getShutterValue();
        
        gainMax = akiz.getGainMax();
        gainMin = akiz.getGainMin();
        gainValue = akiz.getGainValue();
        
        offsetMax = akiz.getBrightnessMax();
        offsetMin = akiz.getBrightnessMin();
        offsetValue=akiz.getBrightnessValue();
        
        // The sliders are built from the min, max and value fields, so these must be set before
        // this call.
        fillControlFrame();
        
        addWindowListener(this);
        updateThread = new Thread(this,"FWCam Live update thread");
        updateThread.start();
        updateThread.setPriority(Thread.MIN_PRIORITY);
    }
    
    public boolean isAlive()
    {
        if(updateThread!=null) return updateThread.isAlive();
        return false;
    }
    
    public void run()
    {
        debugMsg(1, "update thread running");
        doSnapshot=false;
        doCapture=false;
        // Starting with these three flags true makes the first round push the camera's current
        // values and replace the placeholder label texts.
        doShutter=true;
        doGain=true;
        doOffset=true;
        done=false;
        // Read once. For example, a grabber reporting 25 frames per second recommends 5000/25 =
        // 200 ms, and that delay holds for the whole loop even if the grabber is replaced.
        long siesta=akizitor.RECOMMENDED_SIESTA;
        // The first request uses reset and absolute frame mode. Later requests are relative, one
        // frame at a time.
        akizitor.grabFrame(FWCamAkiz.MODE_RESET_FRAME|FWCamAkiz.MODE_ABSOLUTE|FWCamAkiz.MODE_FRAME,0,0,pixels);
        
        for(int round=0; !done;) {
            debugMsg(4, "round "+(round++));
            // The sleep holds the dialog's lock, so the synchronized listener methods block until
            // it ends. Their notify() calls do not shorten it, because no thread waits on this
            // monitor.
            synchronized(this) {
                try { Thread.sleep(siesta); }
                catch(InterruptedException e) { debugMsg(1, "siesta interrupted"); }
                }
            // An empty queue means the last requested frame has arrived in pixels. It is drawn,
            // and only then is the next frame requested, so at most one request is outstanding.
            if(live && akizitor.getQueueLength()==0) {
                imp.updateAndDraw();
                akizitor.grabFrame(FWCamAkiz.MODE_RELATIVE|FWCamAkiz.MODE_FRAME,FWCamAkiz.MODE_FRAME,0,pixels);
                }
            
            if(doShutter) {
                debugMsg(3, "doShutter");
                akizitor.setShutterValue(shutterValue);
                // The label shows the raw value divided by 50, so a shutter value of 100 reads
                // "2.0ms".
                shutterLabel.setText("shutter: "+shutterValue/50.0f+"ms");
                }
            
            if(doGain) {
                debugMsg(3, "doGain");
                akizitor.setGainValue(gainValue);
                gainLabel.setText("gain: "+gainValue);
                }
            
            if(doOffset) {
                debugMsg(3, "doOffset");
                akizitor.setBrightnessValue(offsetValue);
                offsetLabel.setText("offset: "+offsetValue);
                }
            
            if(doSnapshot) {
                // don't modify the pixels of the current imp
                new ImagePlus("FWCam Snapshot", imp.getProcessor().crop() ).show();
                }
            
            if(doCapture) {
                debugMsg(3, "doCapture");
                akizitor.resetQueue();
                FWCamAkiz akiz=null;
                // Only format 7 supports a region of interest. A selection that differs from the
                // grabber's full area, for example 10,10,320x240 on a 640x480 grabber, makes
                // changeRoi abort akizitor and start a grabber for that region. changeRoi returns
                // null if the new grabber fails, or akizitor itself if the region exceeds the
                // limits.
                if(videoformat==7) {
                    Roi roi = imp.getRoi();
                    if(roi != null) {
                        Rectangle r = roi.getBoundingRect();
                        if(r.x != 0 || r.y != 0 || r.width!=akizitor.getWidth() || r.height!=akizitor.getHeight())
                        { akiz = akizitor.changeRoi(r.x,r.y,r.width,r.height); }
                        }
                    }
                
                if(akiz != null) capturePlugin = new FWCam_Capture(akiz);
                else capturePlugin = new FWCam_Capture(akizitor);
                capturePlugin.doCapture();
                // reinit akizitor in case it was ended in doCapture
                if(!akizitor.isUp()) {
                    if(akiz != null) akiz.abort();
                    // Format 7 restarts with a 0,0,0,0 region; other formats restart with the
                    // stored format, mode and rate.
                    if(videoformat==7) akizitor = new FWCamAkiz(0,0,0,0);
                    else akizitor = new FWCamAkiz(videoformat,videomode,videoframerate);
                    akizitor.start();
                    try { akizitor.waitTilUp(); }
                    catch(Exception e) {
                        IJ.error(e.getMessage());
                        // Leaves the loop, so the grabber is aborted and the live window closed below.
                        break;
                        }
                    }
                }
            
            doSnapshot=false;
            doCapture=false;
            doShutter=false;
            doGain=false;
            doOffset=false;
            // The OR keeps a done already set by windowClosing() or quit().
            done|=liveWindow.isClosed();
            }// end for()
        // Setting akizitor to null afterwards is the signal that quit() waits for.
        akizitor.abort();
        debugMsg(1, "akizitor terminated.");
        liveWindow.close();
        akizitor=null;
    }
    
    
    protected void fillControlFrame()
    { 
        Font monoFont = new Font("Monospaced",Font.PLAIN, 12);
        Font sansFont = new Font("SansSerif",Font.PLAIN, 12);
        setLayout(new FlowLayout());
        Panel itrP = new Panel();
        itrP.setLayout(new GridLayout(4,4,5,5));
        
        Label expLabel=new Label("Exposure",Label.LEFT);
        expLabel.setFont(sansFont);
        itrP.add(expLabel);
        
        shutterLabel = new Label("shutter: 0.020 ms",Label.RIGHT);
        shutterLabel.setFont(monoFont);
        itrP.add(shutterLabel);
        // AWT caps a Scrollbar's value at maximum minus visible amount. With a visible amount of
        // 1, passing max+1 lets the slider reach shutterMax itself.
        shutterSlider = new Scrollbar(Scrollbar.HORIZONTAL,shutterValue,1,shutterMin,shutterMax+1);
        itrP.add(shutterSlider);
        shutterSlider.addAdjustmentListener(this);
        // The block step is a tenth of the maximum, with a floor of 1: a maximum of 4095 gives
        // 409, and a maximum of 5 gives 0, which is raised to 1.
        int scrollUnit = shutterMax/10;
        if(scrollUnit<1) scrollUnit=1;
        shutterSlider.setUnitIncrement(1);
        shutterSlider.setBlockIncrement(scrollUnit);
        
        Label conLabel=new Label("Contrast",Label.LEFT);
        conLabel.setFont(sansFont);
        itrP.add(conLabel);
        
        gainLabel = new Label(""+gainMax,Label.RIGHT);
        gainLabel.setFont(monoFont);
        itrP.add(gainLabel);
        gainSlider = new Scrollbar(Scrollbar.HORIZONTAL,gainValue,1,gainMin,gainMax+1);
        itrP.add(gainSlider);
        gainSlider.addAdjustmentListener(this);
        scrollUnit = gainMax/10;
        if(scrollUnit<1) scrollUnit=1;
        gainSlider.setUnitIncrement(1);
        gainSlider.setBlockIncrement(scrollUnit);
        
        Label briLabel=new Label("Brightness",Label.LEFT);
        briLabel.setFont(sansFont);
        itrP.add(briLabel);
        
        offsetLabel = new Label(""+offsetMax,Label.RIGHT);
        offsetLabel.setFont(monoFont);
        itrP.add(offsetLabel);
        offsetSlider = new Scrollbar(Scrollbar.HORIZONTAL,offsetValue,1,offsetMin,offsetMax+1);
        itrP.add(offsetSlider);
        offsetSlider.addAdjustmentListener(this);
        scrollUnit = offsetMax/10;
        if(scrollUnit<1) scrollUnit=1;
        offsetSlider.setUnitIncrement(1);
        offsetSlider.setBlockIncrement(scrollUnit);
        
        snapshotB=new Button("Snapshot");
        snapshotB.addActionListener(this);
        itrP.add(snapshotB);
        
        movieB=new Button("Movie");
        movieB.addActionListener(this);
        itrP.add(movieB);
        
        startstopB=new Button("Start/Stop");
        startstopB.addActionListener(this);
        itrP.add(startstopB);
        
        add(itrP);
        pack();
        show();
    }
    
    /**
     * Only records the new value and marks it pending. The camera is written by the update thread
     * in its next round.
     */
    public synchronized void adjustmentValueChanged( AdjustmentEvent ae)
    {
        Scrollbar bar=(Scrollbar)ae.getSource();
        if(bar==shutterSlider) { 
            shutterValue=shutterSlider.getValue();
            doShutter=true;
            }
        else if(bar==gainSlider) {
            gainValue=gainSlider.getValue();
            doGain=true;
            }
        else if(bar==offsetSlider) {
            offsetValue=offsetSlider.getValue();
            doOffset=true;
            }
        notify();
    }
    
    public synchronized void actionPerformed(ActionEvent ae)
    {
        Button b=(Button)ae.getSource();
        if(b==null) return;
        if(b==snapshotB) {
            doSnapshot=true;
            }
        else if(b==movieB) {
            doCapture=true;
            }
        else if(b==startstopB) {
            // While live is false, no frames are requested or drawn, but pending settings,
            // snapshots and captures are still handled.
            live=!live;
            }
        notify();
    }
    
    /** Stop updating the live image. */
    public void freezeLive() 
    { 
        debugMsg(3, "freezing live window");
        // Calling freezeLive() twice before meltLive() stores false here, so meltLive() then
        // leaves the image frozen.
        liveBeforeIceAge=live;
        live=false;
    }
    
    /** Resume updating the live image if it was live before freezeLive(). */
    public void meltLive() 
    { 
        debugMsg(3, "melting live window");
        live=liveBeforeIceAge; }
    
    
    public synchronized void windowClosing(WindowEvent we) 
    { 
        debugMsg(3,"windowClosing()");
        synchronized(this) {
            // The monitor is already held by this synchronized method, so the nested block simply
            // re-enters it.
            done=true;  
            notify();
            }
    }
    public synchronized void windowClosed(WindowEvent we) {}
    public void windowIconified(WindowEvent we) {} 
    public void windowDeiconified(WindowEvent we) {} 
    public void windowActivated(WindowEvent we) {} 
    public void windowDeactivated(WindowEvent we) {} 
    public void windowOpened(WindowEvent we) {} 
    
    public void quit()
    {
        debugMsg(3,"quit()");
        synchronized(this) {
            done=true;
            notify();
            }
        // wait until akizitor terminated
        while(akizitor != null) {
            try { Thread.sleep(10); }
            catch(InterruptedException e) { debugMsg(1, "siesta interrupted"); }
            }
        // Called directly to dispose the dialog and detach every listener without waiting for the
        // garbage collector.
        try { finalize(); }
        catch(Throwable e) { System.err.println(e.toString()); }
    }
    
    private void debugMsg(int level, String msg)
    {
        if(DEBUG>=level)  System.out.println("FWCamLiveDialog: "+msg); 
    }
    
    /** Called from the garbage collector to clean up. */
    protected void finalize() throws Throwable
    {
        super.finalize();
        debugMsg(3,"finalize()");
        dispose();
        removeWindowListener(this);
        if(shutterSlider != null) shutterSlider.removeAdjustmentListener(this);
        if(gainSlider != null) gainSlider.removeAdjustmentListener(this);
        if(offsetSlider != null) offsetSlider.removeAdjustmentListener(this);
        if(snapshotB != null) snapshotB.removeActionListener(this);
        if(movieB != null) movieB.removeActionListener(this);
        if(startstopB != null) startstopB.removeActionListener(this);
        // After a normal end of run() akizitor is already null, so this abort only happens if the
        // update loop has not finished.
        if(akizitor != null && akizitor.isUp()) {
            debugMsg(1,"finalize(): shutting down akizitor");
            akizitor.abort();
            akizitor=null;
            }
    }
    
}// end of class FWCamLiveDialog
