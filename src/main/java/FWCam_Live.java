/*
 * An ImageJ command that asks for format, mode and frame rate and starts an FWCamAkiz with those
 * settings. Once the grabber is up, it opens a live window over a blank 8-bit image of the
 * grabber's size, plus an FWCamLiveDialog that receives the grabber, the settings and the image.
 * ImageJ uses the no-argument constructor to call run. The image constructor builds the live
 * window itself.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.ImageWindow;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;

/** Plugins>FWCam>FWCam Live: shows the camera's live image in its own window,
  * with an FWCamLiveDialog to adjust and record it. */

public class FWCam_Live extends ImageWindow implements PlugIn
{
    public static int DEBUG = 3;
    
    /** The instance that ImageJ makes to run the command. */
    public FWCam_Live()
    { super("FWCam Live"); }
    
    /** The live window that shows imp. */
    public FWCam_Live(ImagePlus imp)
    { super(imp); }
    
    public void run(String arg)
    {
        GenericDialog gd = new GenericDialog("FWCam Live");
        gd.addNumericField("Format", 7, 0);
        gd.addNumericField("Mode", 0, 0);
        gd.addNumericField("Frame rate", 3, 0);
        gd.showDialog();
        if(gd.wasCanceled()) return;
        int format=(int)gd.getNextNumber();
        int mode=(int)gd.getNextNumber();
        int rate=(int)gd.getNextNumber();
        
        FWCamAkiz akiz;
        // Format 7 uses the four-argument constructor with all zeros, which the tests expect to
        // come up at the full 640x480. Other formats pass mode and rate as entered.
        if(format==7) akiz = new FWCamAkiz(0,0,0,0);
        else akiz = new FWCamAkiz(format,mode,rate);
        akiz.start();
        // waitTilUp throws if the grabber died starting up. Its message is shown and no window
        // opens.
        try { akiz.waitTilUp(); }
        catch(Exception e) {
            IJ.error(e.getMessage());
            return;
            }
        // The image is sized from the grabber, so the grabber must be up first.
        ImagePlus imp = new ImagePlus("FWCam Live", new ByteProcessor(akiz.getWidth(), akiz.getHeight()));
        // The ImageWindow constructor shows the window, and no reference to it is kept here.
        new FWCam_Live(imp);
        new FWCamLiveDialog(FWCamLiveDialog.title, akiz, format, mode, rate, imp);
    }
}// end of class FWCam_Live
