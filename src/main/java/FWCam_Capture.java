/*
 * Records a chosen number of frames from an already running FWCamAkiz into an ImageJ stack. The
 * constructor only stores the grabber. doCapture asks for a frame count and gives the grabber one
 * slice buffer per frame as a grab request. It then waits for the queue to drain and labels each
 * slice from the frame number and time the grabber reported. setReturnArrays must be called before
 * the grabs so that every request has somewhere to report to.
 */
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;

/** Records a stack from a running FWCamAkiz. FWCamLiveDialog's Movie button uses it. */

public class FWCam_Capture
{
    protected FWCamAkiz akiz;
    
    public FWCam_Capture(FWCamAkiz akiz)
    { this.akiz=akiz; }
    
    /** Asks the number of frames, grabs them into a stack and shows it as "FWCam Movie".
      * The grabber keeps running. */
    public void doCapture()
    {
        GenericDialog gd = new GenericDialog("FWCam Capture");
        gd.addNumericField("Frames", 10, 0);
        gd.showDialog();
        if(gd.wasCanceled()) return;
        int n=(int)gd.getNextNumber();
        // The grabber fills index i of both arrays for request i, so they are complete only after
        // waitForComplete.
        int frames[]=new int[n];
        long times[]=new long[n];
        ImageStack stack=new ImageStack(akiz.getWidth(), akiz.getHeight());
        akiz.setReturnArrays(frames, times);
        for(int i=0; i<n; i++) {
            // A fresh buffer per frame goes into the stack and to grabFrame, so the grabber writes
            // straight into the stack's pixels.
            byte b[]=new byte[akiz.getWidth()*akiz.getHeight()];
            stack.addSlice(null, b);
            // The first frame resets frame count and time, each next one is the frame after.
            int mode=FWCamAkiz.MODE_RELATIVE|FWCamAkiz.MODE_FRAME;
            if(i==0) mode=FWCamAkiz.MODE_RESET_FRAME|FWCamAkiz.MODE_RESET_TIME|FWCamAkiz.MODE_ABSOLUTE|FWCamAkiz.MODE_FRAME;
            // The first request lands on absolute frame 0 after the resets, and each later one
            // lands 1 frame after the previous, so the frames are consecutive. When the queue is
            // full, the loop waits about one frame period and retries.
            while(akiz.grabFrame(mode, 0, i==0?0:1, b)==FWCamAkiz.RET_QUEUE_FULL) {
                try { Thread.sleep(Math.round(akiz.getMilliSecondsPerFrame())); }
                catch(InterruptedException e) {}
                }
            }
        akiz.waitForComplete();
        // Slice indices start at 1.
        for(int i=0; i<n; i++) stack.setSliceLabel("frame "+frames[i]+", "+times[i]+"ms", i+1);
        new ImagePlus("FWCam Movie", stack).show();
    }
}// end of class FWCam_Capture
