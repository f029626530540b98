/*
 * Tests FWCamAkiz against a 640x480 camera. They cover start-up and a refused start, where queued
 * grab requests land by mode, queue capacity and how end serves the queue, changing the region of
 * interest, and camera settings read back from registers. Each test starts its own grabber and
 * ends it. b is a full-frame buffer reused as the grab target.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

/** FWCamAkiz over libFWCamAkiz, against the camera stand-in of stubs/ (640x480, 15 fps). */
class FWCamAkizTest
{
    static final int FRAME=FWCamAkiz.MODE_FRAME, REL=FWCamAkiz.MODE_RELATIVE;
    byte b[]=new byte[640*480];

    /**
     * Returns only once the grabber is up, otherwise the exception from waitTilUp fails the test.
     */
    static FWCamAkiz up(FWCamAkiz akiz) throws Exception
    {
        akiz.start();
        akiz.waitTilUp();
        return akiz;
    }

    /**
     * Polls every 100ms for up to 100 tries, about ten seconds, then asserts once more so that a
     * condition that never holds fails instead of hanging.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for(int i=0; i<100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void startsFullFrameOrFixedModeAndRefusesOthers() throws Exception
    {
        for(FWCamAkiz akiz : new FWCamAkiz[] { new FWCamAkiz(), new FWCamAkiz(0,5,3) }) {
            up(akiz);
            assertTrue(akiz.isUp());
            assertEquals(640, akiz.getWidth());
            assertEquals(480, akiz.getMaxHeight());
            akiz.end();
            }
        // Mode 0 at format 0 is refused, and waitTilUp throws with the level it died at in its
        // message.
        FWCamAkiz refused=new FWCamAkiz(0,0,3);
        refused.start();
        Exception e=assertThrows(Exception.class, refused::waitTilUp);
        assertTrue(e.getMessage().contains("grabber died at initialisation level 1"));
    }

    @Test
    void requestsLandWhereTheirModesSay() throws Exception
    {
        FWCamAkiz akiz=up(new FWCamAkiz());
        int frames[]=new int[3];
        long times[]=new long[3];
        akiz.setReturnArrays(frames, times);
        // Trace: reset plus absolute frame 2 lands on frame 2. Relative +3 lands on 5. Absolute
        // time 700 lands at or after 700ms, measured from the reset.
        int reset=FWCamAkiz.MODE_RESET_FRAME|FWCamAkiz.MODE_RESET_TIME|FWCamAkiz.MODE_ABSOLUTE;
        assertEquals(FWCamAkiz.RET_OK, akiz.grabFrame(reset|FRAME, 0, 2, b));
        akiz.grabFrame(REL|FRAME, 0, 3, b);
        akiz.grabFrame(FWCamAkiz.MODE_ABSOLUTE|FWCamAkiz.MODE_TIME, 0, 700, b);
        akiz.waitForComplete();
        assertEquals(2, frames[0]);
        assertEquals(5, frames[1]);
        assertTrue(times[0]<times[1] && times[1]<700 && times[2]>=700, times[1]+" "+times[2]);

        // A trigger-mode request stays queued until trigger() is called.
        akiz.grabFrame(FWCamAkiz.MODE_TRIGGER, 0, 0, b);
        Thread.sleep(300);
        assertEquals(1, akiz.getQueueLength());
        akiz.trigger();
        waitFor(() -> akiz.getQueueLength()==0);
        akiz.end();
    }

    @Test
    void queueFillsEmptiesAndEndServesIt() throws Exception
    {
        FWCamAkiz akiz=up(new FWCamAkiz());
        // A buffer one row short, 640*479, is refused with RET_ERR.
        assertEquals(FWCamAkiz.RET_ERR, akiz.grabFrame(FRAME, 0, 0, new byte[640*479]));
        // Relative requests 100 frames apart stay pending, so QUEUE_SIZE of them fill the queue
        // and one more gets RET_QUEUE_FULL.
        for(int i=0; i<FWCamAkiz.QUEUE_SIZE; i++) assertEquals(FWCamAkiz.RET_OK, akiz.grabFrame(REL|FRAME, 0, 100, b));
        assertEquals(FWCamAkiz.RET_QUEUE_FULL, akiz.grabFrame(REL|FRAME, 0, 100, b));
        akiz.resetQueue();
        assertEquals(0, akiz.getQueueLength());

        int frames[]=new int[3];
        akiz.setReturnArrays(frames, new long[3]);
        akiz.grabFrame(FWCamAkiz.MODE_RESET_FRAME|FWCamAkiz.MODE_ABSOLUTE|FRAME, 0, 3, b);
        akiz.grabFrame(REL|FRAME, 0, 1, b);
        akiz.grabFrame(REL|FRAME, 0, 1, b);
        // end serves the queued requests before stopping: the frames land on 3, 4 and 5. After
        // end, grabFrame returns RET_ERR.
        akiz.end();
        assertArrayEquals(new int[] { 3, 4, 5 }, frames);
        assertEquals(FWCamAkiz.RET_ERR, akiz.grabFrame(FRAME, 0, 0, b));
    }

    @Test
    void changeRoiStartsAGrabberOfThatSizeWithinTheLimits() throws Exception
    {
        FWCamAkiz akiz=up(new FWCamAkiz());
        // 600+41 = 641 exceeds the 640 width, so the same grabber comes back unchanged.
        assertSame(akiz, akiz.changeRoi(600, 0, 41, 10));
        // A valid region stops the old grabber and returns a new one that is 200x120 at top 50.
        // Its buffers must be 200*120.
        FWCamAkiz roi=akiz.changeRoi(100, 50, 200, 120);
        assertFalse(akiz.isUp());
        assertEquals(200, roi.getWidth());
        assertEquals(120, roi.getHeight());
        assertEquals(50, roi.getTop());
        assertEquals(FWCamAkiz.RET_OK, roi.grabFrame(FRAME|REL, 0, 0, new byte[200*120]));
        roi.end();
    }

    /**
     * Grabs one frame into b and returns the mean pixel value from 0 to 255. v&0xff reads each
     * signed byte as unsigned.
     */
    int level(FWCamAkiz akiz)
    {
        akiz.grabFrame(0, 0, 0, b);
        akiz.waitForComplete();
        int sum=0;
        for(byte v : b) sum+=v&0xff;
        return sum/b.length;
    }

    @Test
    void settingsReachTheCameraWithinTheirRanges() throws Exception
    {
        FWCamAkiz akiz=up(new FWCamAkiz());
        // The current settings are restored at the end of the test.
        int brightness=akiz.getBrightnessValue(), shutter=akiz.getShutterValue(), gain=akiz.getGainValue();
        int before=level(akiz);
        akiz.setBrightnessNormValue(1f);
        // Brightness is read back from the low 12 bits of register 0x800, shutter from 0x81c and
        // gain from 0x820.
        assertEquals(akiz.getBrightnessMax(), akiz.readFWRegister(0x800)&0xfff);
        int brighter=level(akiz);
        assertTrue(brighter>before, before+" "+brighter);
        akiz.setShutterValue(akiz.getShutterMin());
        akiz.setGainNormValue(0f);
        assertEquals(akiz.getShutterMin(), akiz.readFWRegister(0x81c)&0xfff);
        assertEquals(akiz.getGainMin(), akiz.readFWRegister(0x820)&0xfff);
        assertTrue(level(akiz)<brighter);

        // The asserts expect these out-of-range values to end at the opposite limit: gain max+1
        // gives gain min, shutter norm 1.5 gives shutter min, and brightness min-1 gives
        // brightness max.
        akiz.setGainValue(akiz.getGainMax()+1);
        akiz.setShutterNormValue(1.5f);
        akiz.setBrightnessValue(akiz.getBrightnessMin()-1);
        assertEquals(akiz.getGainMin(), akiz.readFWRegister(0x820)&0xfff);
        assertEquals(akiz.getShutterMin(), akiz.getShutterValue());
        assertEquals(akiz.getBrightnessMax(), akiz.readFWRegister(0x800)&0xfff);
        akiz.setBrightnessValue(brightness);
        akiz.setShutterValue(shutter);
        akiz.setGainValue(gain);
        akiz.end();
    }
}
