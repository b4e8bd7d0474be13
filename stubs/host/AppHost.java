/*
 * Stand-in for the Android device that hosts the app: it is not a test. It starts the ECU
 * stand-in, plays the host's part in Robolectric (Wi-Fi joined to the ECU's access point,
 * storage mounted, location granted), launches MainActivity and runs the main looper for about
 * 20 seconds with the app's log on stdout. See the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

    @Test
    public void run() throws Exception {
        EcuStandIn ecu = new EcuStandIn(Wifi_Service.TCP_PORT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("WILGER_EFI_0");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(new ArrayList<>());

        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        ecu.stop();
    }
}
