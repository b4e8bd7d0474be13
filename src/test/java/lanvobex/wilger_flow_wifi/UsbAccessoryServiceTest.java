package lanvobex.wilger_flow_wifi;

import static lanvobex.wilger_flow_wifi.WifiLinkTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbAccessory;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ecu.EcuStandIn;
import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class UsbAccessoryServiceTest {

    @Test
    public void onlyTheFt312dIsOpened() {
        GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With nothing attached, ResumeAccessory returns 2. With an accessory of another model
        // attached, it returns 1.
        assertEquals(2, app.mUsbAccessoryService.ResumeAccessory());
        shadowOf(app.getSystemService(UsbManager.class)).setAttachedUsbAccessory(
                new UsbAccessory("FTDI", "Other Accessory", "", "1.0", "", "1"));
        assertEquals(1, app.mUsbAccessoryService.ResumeAccessory());
    }

    /**
     * Calls the private UpdateVarViaUsb on an 11000-byte buffer that begins with the frame.
     * mEcuInVolt is zeroed first, so a result of 0 means the frame was refused.
     */
    private static int decode(GlobalVariables app, byte[] frame) throws Exception {
        Method update = UsbAccessoryService.class.getDeclaredMethod("UpdateVarViaUsb", byte[].class);
        update.setAccessible(true);
        byte[] rx = new byte[11000];
        System.arraycopy(frame, 0, rx, 0, frame.length);
        app.mEcuInVolt = 0;
        update.invoke(app.mUsbAccessoryService, (Object) rx);
        return app.mEcuInVolt;
    }

    @Test
    public void onlyWholeStatusFramesAreDecoded() throws Exception {
        GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        EcuStandIn ecu = new EcuStandIn(0);
        try {
            // usbFrame(3) decodes to a voltage of 13200 and a sensor count of 3, and adds one
            // pulse buffer entry.
            byte[] good = ecu.usbFrame(3);
            assertEquals(13200, decode(app, good));
            assertEquals(3, app.mSnrCnt);
            assertEquals(1, app.PulseCntBuf.size());

            // Flipping the lowest bit of the last byte must stop decoding.
            byte[] badSum = good.clone();
            badSum[badSum.length - 1] ^= 1;
            assertEquals(0, decode(app, badSum));
            // A different value at byte 3 is refused as well.
            byte[] otherId = good.clone();
            otherId[3] = 0x57;
            assertEquals(0, decode(app, otherId));
            // Byte 6 is changed and the last byte is raised by one as well. The frame is still
            // refused, and the pulse buffer keeps its single entry.
            byte[] otherType = good.clone();
            otherType[6] = 0x02;
            otherType[otherType.length - 1] += 1;
            assertEquals(0, decode(app, otherType));
            assertEquals(1, app.PulseCntBuf.size());
        } finally {
            ecu.stop();
        }
    }

    /**
     * Gives the opened accessory an ECU that answers each data request at once: the reply is in
     * the read thread's hands before the app's write returns.
     */
    private static void quickEcu(UsbAccessoryService usb, EcuStandIn ecu, File file) throws IOException {
        // Replies wait here between the fake write and the fake read.
        BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
        // Each read returns one whole reply, or 0 when none arrives within 100 ms.
        usb.inputstream = new FileInputStream(file) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    byte[] reply = replies.poll(100, TimeUnit.MILLISECONDS);
                    if (reply == null) return 0;
                    System.arraycopy(reply, 0, b, off, reply.length);
                    return reply.length;
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        };
        // Only 13-byte writes count as requests. The reply frame is built from byte 8 minus one,
        // and the write returns only after the read has taken the reply and a further 100 ms has
        // passed.
        usb.outputstream = new FileOutputStream(file) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (len != 13) return;
                replies.add(ecu.usbFrame((b[off + 8] & 0xFF) - 1));
                try {
                    while (!replies.isEmpty()) Thread.sleep(5);
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    @Test
    public void quickRepliesAreKeptAndAReopenedAccessoryRunsOnePair() throws Exception {
        GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();
        UsbAccessory accessory = new UsbAccessory("FTDI", "Android Accessory FT312D", "", "1.0", "", "1");
        // A fresh, empty temp file backs both fake streams.
        Path file = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file");
        Files.deleteIfExists(file);
        Files.createFile(file);
        shadowOf(app.getSystemService(UsbManager.class)).setAttachedUsbAccessory(accessory);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        Intent detached = new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).setPackage(app.getPackageName());
        EcuStandIn ecu = new EcuStandIn(0);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            UsbAccessoryService usb = app.mUsbAccessoryService;
            // AppHost.allow is called for the accessory and the looper idled before the streams
            // are swapped. The decoded voltage of 13200 then shows that a reply went through.
            AppHost.allow(accessory);
            ShadowLooper.idleMainLooper();
            quickEcu(usb, ecu, file.toFile());
            await(() -> app.mEcuInVolt == 13200);

            // Detached and plugged in again while the first pair still waits: only the new pair runs.
            Thread read = usb.readThread, write = usb.writeThread;
            app.sendBroadcast(detached);
            ShadowLooper.idleMainLooper();
            AppHost.allow(accessory);
            ShadowLooper.idleMainLooper();
            quickEcu(usb, ecu, file.toFile());
            // The old threads must end while the pair started for the second attach keeps running.
            await(() -> !read.isAlive() && !write.isAlive());
            Thread newRead = usb.readThread, newWrite = usb.writeThread;
            assertTrue(newRead.isAlive() && newWrite.isAlive());

            // A final detach must end the new pair too.
            app.sendBroadcast(detached);
            ShadowLooper.idleMainLooper();
            await(() -> !newRead.isAlive() && !newWrite.isAlive());
        } finally {
            ecu.stop();
        }
    }
}
