package lanvobex.wilger_flow_wifi;

import static lanvobex.wilger_flow_wifi.WifiLinkTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import ecu.EcuStandIn;

/**
 * The accessory is Robolectric's, opened as the file usb-accessory-file; here that file leads to a
 * pty that socat bridges to the ECU stand-in's serial side.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {

    @Test
    public void grantedAccessoryPollsTheEcuUntilDetached() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();
        EcuStandIn ecu = new EcuStandIn(Wifi_Service.TCP_PORT);
        Path pty = Files.createTempDirectory("ecu").resolve("pty");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pty,
                "tcp:127.0.0.1:" + ecu.serveSerial(0)).inheritIO().start();
        try {
            for (int i = 0; i < 50 && !Files.exists(pty); i++) Thread.sleep(100);
            new ProcessBuilder("stty", "-F", pty.toString(), "raw", "-echo").inheritIO().start().waitFor();
            Files.createSymbolicLink(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory")
                    .resolve("usb-accessory-file"), pty);
            // Wi-Fi is joined too: while the ECU talks over USB the Wi-Fi task must stay off.
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
            shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
            UsbAccessory accessory = new UsbAccessory("FTDI", "Android Accessory FT312D", "", "1.0", "", "1");
            shadowOf(app.getSystemService(UsbManager.class)).setAttachedUsbAccessory(accessory);

            Robolectric.buildActivity(MainActivity.class).setup();
            app.sendBroadcast(new Intent("com.UARTLoopback.USB_PERMISSION").setPackage(app.getPackageName())
                    .putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            ShadowLooper.idleMainLooper();
            UsbAccessoryService usb = app.mUsbAccessoryService;
            assertTrue(usb.EcuComm);

            await(() -> app.mSnrCnt == 8);
            int count = app.mSeedCnt[16];
            await(() -> app.mSeedCnt[16] > count);
            assertTrue(usb.EcuComm);
            assertEquals(13200, app.mEcuInVolt);
            assertEquals(31, app.mEcuTemp);
            assertEquals(0x82, app.mType[1]);
            assertEquals(4.0f, app.mSeedRate[16], 0f);
            assertEquals(0, app.mWifiRx);
            assertEquals(0, app.mWirelessArrayAdapter.getCount());

            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).setPackage(app.getPackageName()));
            ShadowLooper.idleMainLooper();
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
