package lanvobex.wilger_flow_wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import ecu.EcuStandIn;

@RunWith(RobolectricTestRunner.class)
public class UsbAccessoryServiceTest {

    @Test
    public void onlyTheFt312dIsOpened() {
        GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, app.mUsbAccessoryService.ResumeAccessory());
        shadowOf(app.getSystemService(UsbManager.class)).setAttachedUsbAccessory(
                new UsbAccessory("FTDI", "Other Accessory", "", "1.0", "", "1"));
        assertEquals(1, app.mUsbAccessoryService.ResumeAccessory());
    }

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
            byte[] good = ecu.usbFrame(3);
            assertEquals(13200, decode(app, good));
            assertEquals(3, app.mSnrCnt);
            assertEquals(1, app.PulseCntBuf.isSize());

            byte[] badSum = good.clone();
            badSum[badSum.length - 1] ^= 1;
            assertEquals(0, decode(app, badSum));
            byte[] otherId = good.clone();
            otherId[3] = 0x57;
            assertEquals(0, decode(app, otherId));
            byte[] otherType = good.clone();
            otherType[6] = 0x02;
            otherType[otherType.length - 1] += 1;
            assertEquals(0, decode(app, otherType));
            assertEquals(1, app.PulseCntBuf.isSize());
        } finally {
            ecu.stop();
        }
    }
}
