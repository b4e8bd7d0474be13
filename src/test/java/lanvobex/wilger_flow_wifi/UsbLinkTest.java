package lanvobex.wilger_flow_wifi;

import static lanvobex.wilger_flow_wifi.WifiLinkTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ecu.EcuStandIn;
import host.AppHost;

/**
 * The accessory is Robolectric's, opened as the file usb-accessory-file; the host leads that file
 * to a pty that socat bridges to the ECU stand-in's serial side.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {

    @Test
    public void grantedAccessoryPollsTheEcuUntilDetached() throws Exception {
        GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();
        EcuStandIn ecu = new EcuStandIn(Wifi_Service.TCP_PORT);
        UsbAccessory accessory = new UsbAccessory("FTDI", "Android Accessory FT312D", "", "1.0", "", "1");
        // Wi-Fi is joined too: while the ECU talks over USB the Wi-Fi task must stay off.
        AppHost.joinEcuWifi();
        Process socat = AppHost.plugAccessory(ecu, accessory);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            AppHost.allow(accessory);
            ShadowLooper.idleMainLooper();
            UsbAccessoryService usb = app.mUsbAccessoryService;
            assertTrue(usb.EcuComm);

            await(() -> app.mSnrCnt == 8);
            // This count is taken after all 8 sensors are seen, and the next line waits for it to
            // grow, which shows that polling goes on.
            int count = app.mSeedCnt[16];
            await(() -> app.mSeedCnt[16] > count);
            assertTrue(usb.EcuComm);
            assertEquals(13200, app.mEcuInVolt);
            assertEquals(31, app.mEcuTemp);
            assertEquals(0x82, app.mType[1]);
            // Slot 16 runs at 16 * 250 = 4000 thousandths, read as 4.0 pulses a second.
            assertEquals(4.0f, app.mSeedRate[16], 0f);
            assertEquals(0, app.mWifiRx);
            assertEquals(0, app.mWirelessArrayAdapter.getCount());

            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).setPackage(app.getPackageName()));
            ShadowLooper.idleMainLooper();
            // socat is stopped before the wait, so the threads lose the bridge they read and write
            // through.
            socat.destroy();
            Thread read = usb.readThread, write = usb.writeThread;
            await(() -> !read.isAlive() && !write.isAlive());
            assertTrue(!usb.EcuComm);
        } finally {
            socat.destroy();
            ecu.stop();
        }
    }
}
