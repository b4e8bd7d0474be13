/*
 * Stand-in for the Android device that hosts the app: it is not a test. It starts the ECU
 * stand-in, plays the host's part in Robolectric (Wi-Fi joined to the ECU's access point,
 * storage mounted, location granted), launches MainActivity and runs the main looper for about
 * 20 seconds with the app's log on stdout. With -Dhost.usb=true it also plugs in the FT312D
 * accessory: Robolectric opens it as the file usb-accessory-file, which here leads to a pty that
 * socat bridges to the ECU stand-in's serial side, and the user's "allow" is the permission
 * broadcast. See the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;

import ecu.EcuStandIn;
import lanvobex.wilger_flow_wifi.MainActivity;
import lanvobex.wilger_flow_wifi.Wifi_Service;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    /** Storage mounted, and Wi-Fi joined to the ECU's access point with nothing else in sight. */
    public static void joinEcuWifi() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("WILGER_EFI_0");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(new ArrayList<>());
    }

    /** Plugs the accessory in, its UART bridged by socat to the ECU's serial side; returns socat. */
    public static Process plugAccessory(EcuStandIn ecu, UsbAccessory accessory) throws Exception {
        Path pty = Files.createTempDirectory("ecu").resolve("pty");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pty,
                "tcp:127.0.0.1:" + ecu.serveSerial(0)).inheritIO().start();
        for (int i = 0; i < 50 && !Files.exists(pty); i++) Thread.sleep(100);
        new ProcessBuilder("stty", "-F", pty.toString(), "raw", "-echo").inheritIO().start().waitFor();
        Files.createSymbolicLink(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory")
                .resolve("usb-accessory-file"), pty);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).setAttachedUsbAccessory(accessory);
        return socat;
    }

    /** The user's answer to the app's USB permission request. */
    public static void allow(UsbAccessory accessory) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.UARTLoopback.USB_PERMISSION")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    @Test
    public void run() throws Exception {
        EcuStandIn ecu = new EcuStandIn(Wifi_Service.TCP_PORT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        joinEcuWifi();
        UsbAccessory accessory = new UsbAccessory("FTDI", "Android Accessory FT312D", "", "1.0", "", "1");
        Process socat = Boolean.getBoolean("host.usb") ? plugAccessory(ecu, accessory) : null;

        Robolectric.buildActivity(MainActivity.class).setup();
        if (socat != null) allow(accessory);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        if (socat != null) socat.destroy();
        ecu.stop();
    }
}
