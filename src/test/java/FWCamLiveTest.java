/*
 * Drives the FWCam Live command through ImageJ in real AWT windows. Before each test, runLive
 * opens the live window and its controls, and startLive waits until the dialog's loop writes its
 * first offset label. After each test, quit stops the dialog and all windows are closed. Helpers
 * press buttons and move sliders by dispatching AWT events directly, and compare copies of the
 * dialog's pixel array to tell a moving image from a still one. Together the tests cover start-up
 * and its error, start/stop and freeze, sliders, snapshots, closing, and movies at full size and
 * for a selection.
 */
import static org.junit.jupiter.api.Assertions.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import java.awt.Button;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.util.Arrays;
import java.util.Scanner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FWCam Live as ImageJ runs it, in real windows under Xvfb, against the camera stand-in of stubs/. */
class FWCamLiveTest
{
    /**
     * The controls of the current live window, replaced each time startLive runs.
     */
    FWCamLiveDialog dialog;

    /** Runs the command that plugins.config registers, its GenericDialog answered by macro options. */
    static void runLive(String options)
    {
        // Only the first line of plugins.config is read, and the class name is taken from after
        // its last comma.
        String config=new Scanner(FWCamLiveTest.class.getResourceAsStream("/plugins.config")).nextLine();
        assertTrue(config.startsWith("Plugins>FWCam, \"FWCam Live\", "), config);
        // ImageJ hands macro options only to threads whose names start with "Run$_", so this
        // thread is renamed to let the options answer the dialog.
        Thread.currentThread().setName("Run$_FWCamLiveTest");
        Macro.setOptions(options);
        IJ.runPlugIn(config.substring(config.lastIndexOf(',')+1).trim(), "");
        // Options are cleared so that later dialogs such as FWCam Capture show normally and wait
        // for input.
        Macro.setOptions(null);
    }

    @BeforeEach
    void startLive() throws InterruptedException
    {
        runLive("format=7 mode=0 frame=3");
        // The controls dialog is the first window owned by the live window.
        dialog=(FWCamLiveDialog)WindowManager.getImage("FWCam Live").getWindow().getOwnedWindows()[0];
        // run() clears done when it starts: a quit() before that would wait for ever
        FWCamAkizTest.waitFor(() -> dialog.offsetLabel.getText().startsWith("offset: "));
    }

    @AfterEach
    void quit()
    {
        dialog.quit();
        WindowManager.closeAllWindows();
    }

    /**
     * dispatchEvent delivers the event synchronously to the component's listeners.
     */
    static void click(Button b)
    { b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())); }

    static void slide(Scrollbar s, int value)
    {
        s.setValue(value);
        // setValue alone fires no event, so the adjustment is sent by hand.
        s.dispatchEvent(new AdjustmentEvent(s, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
    }

    void waitForChange() throws InterruptedException
    {
        // The array is copied because the shown pixels change in place, and the wait ends at the
        // first difference.
        byte shown[]=dialog.pixels.clone();
        FWCamAkizTest.waitFor(() -> !Arrays.equals(shown, dialog.pixels));
    }

    void assertStill() throws InterruptedException
    {
        // Waits for any pending request to finish and the queue to empty, then requires one second
        // of unchanged pixels.
        Thread.sleep(2*dialog.akizitor.RECOMMENDED_SIESTA);
        FWCamAkizTest.waitFor(() -> dialog.akizitor.getQueueLength()==0);
        byte shown[]=dialog.pixels.clone();
        Thread.sleep(1000);
        assertArrayEquals(shown, dialog.pixels);
    }

    @Test
    void opensTheLiveWindowAndControlsOrTheGrabbersError() throws Exception
    {
        ImagePlus imp=WindowManager.getImage("FWCam Live");
        assertTrue(imp.getWindow() instanceof FWCam_Live && imp.getWindow().isShowing());
        assertEquals(640, imp.getWidth());
        assertEquals(480, imp.getHeight());
        assertEquals("FWCam Live controls", dialog.getTitle());
        assertTrue(dialog.isShowing());
        dialog.quit();

        IJ.getErrorMessage();
        // Format 0 with mode 0 is refused as in FWCamAkizTest, so an error is reported and no
        // image opens.
        runLive("format=0 mode=0 frame=3");
        assertTrue(IJ.getErrorMessage().contains("grabber died"));
        assertEquals(0, WindowManager.getImageCount());
    }

    @Test
    void liveImageChangesUntilStoppedOrFrozen() throws Exception
    {
        waitForChange();
        click(dialog.startstopB);
        assertStill();
        click(dialog.startstopB);
        waitForChange();
        dialog.freezeLive();
        assertStill();
        dialog.meltLive();
        waitForChange();
    }

    @Test
    void slidersReachTheCameraAndLabels() throws Exception
    {
        slide(dialog.shutterSlider, 100);
        slide(dialog.gainSlider, 250);
        slide(dialog.offsetSlider, 200);
        // Labels update asynchronously, and offset is the last slider moved, so this wait covers
        // the others. Shutter 100 shows as 2.0ms, while the registers hold the raw slider values.
        FWCamAkizTest.waitFor(() -> dialog.offsetLabel.getText().equals("offset: 200"));
        assertEquals("shutter: 2.0ms", dialog.shutterLabel.getText());
        assertEquals("gain: 250", dialog.gainLabel.getText());
        assertEquals(100, dialog.akizitor.readFWRegister(0x81c)&0xfff);
        assertEquals(250, dialog.akizitor.readFWRegister(0x820)&0xfff);
        assertEquals(200, dialog.akizitor.readFWRegister(0x800)&0xfff);
    }

    @Test
    void snapshotIsACopyThatStaysStill() throws Exception
    {
        click(dialog.snapshotB);
        FWCamAkizTest.waitFor(() -> WindowManager.getImage("FWCam Snapshot")!=null);
        // The snapshot's own array is copied, then the live image must change while the snapshot
        // stays equal. This shows the two do not share pixels.
        byte snapshot[]=(byte[])WindowManager.getImage("FWCam Snapshot").getProcessor().getPixels();
        byte taken[]=snapshot.clone();
        waitForChange();
        assertArrayEquals(taken, snapshot);
    }

    @Test
    void closingTheControlsOrQuitStopsGrabberAndLiveWindow() throws Exception
    {
        FWCamAkiz akiz=dialog.akizitor;
        // Acts like closing the controls window: the test waits until the grabber thread ends and
        // the live window closes, then dispose removes the dialog before the next startLive.
        dialog.windowClosing(null);
        FWCamAkizTest.waitFor(() -> !akiz.isAlive() && dialog.liveWindow.isClosed());
        dialog.dispose();

        startLive();
        FWCamAkiz next=dialog.akizitor;
        // quit is expected to have stopped everything by the time it returns, so the asserts do
        // not wait.
        dialog.quit();
        assertFalse(next.isAlive());
        assertTrue(dialog.liveWindow.isClosed());
        assertFalse(dialog.isShowing());
    }

    /** Clicks Movie and answers the "FWCam Capture" dialog with n frames. */
    ImageStack movie(int n) throws Exception
    {
        click(dialog.movieB);
        // A one-element array lets the lambda store the dialog it finds.
        GenericDialog gd[]=new GenericDialog[1];
        FWCamAkizTest.waitFor(() -> {
            for(Window w : Window.getWindows())
                if(w instanceof GenericDialog && w.isShowing() && ((GenericDialog)w).getTitle().equals("FWCam Capture"))
                    gd[0]=(GenericDialog)w;
            return gd[0]!=null;
            });
        ((TextField)gd[0].getNumericFields().get(0)).setText(""+n);
        // The first numeric field is Frames, and the first button confirms.
        click(gd[0].getButtons()[0]);
        FWCamAkizTest.waitFor(() -> WindowManager.getImage("FWCam Movie")!=null);
        return WindowManager.getImage("FWCam Movie").getStack();
    }

    @Test
    void movieRecordsConsecutiveFramesAndLiveGoesOn() throws Exception
    {
        ImageStack stack=movie(5);
        assertEquals(5, stack.getSize());
        assertEquals(640, stack.getWidth());
        long last[]={ -1, -1 };
        for(int i=1; i<=5; i++) {
            // A label such as "frame 7, 123ms" splits on non-digits into "", "7", "123". Since
            // last starts at -1, the first slice must be frame 0, each later frame must be one
            // more, and times must rise.
            String n[]=stack.getSliceLabel(i).split("\\D+");
            assertEquals(last[0]+1, Long.parseLong(n[1]), stack.getSliceLabel(i));
            assertTrue(Long.parseLong(n[2])>last[1], stack.getSliceLabel(i));
            last=new long[] { Long.parseLong(n[1]), Long.parseLong(n[2]) };
            }
        waitForChange();
    }

    @Test
    void movieOfASelectionHasItsSizeThenLiveRunsFullSize() throws Exception
    {
        // A 200x120 selection makes the movie that size, after which a full-width grabber must be
        // up again.
        WindowManager.getImage("FWCam Live").setRoi(new Roi(100, 50, 200, 120));
        ImageStack stack=movie(3);
        assertEquals(200, stack.getWidth());
        assertEquals(120, stack.getHeight());
        FWCamAkizTest.waitFor(() -> dialog.akizitor.isUp());
        assertEquals(640, dialog.akizitor.getWidth());
        waitForChange();
    }
}
