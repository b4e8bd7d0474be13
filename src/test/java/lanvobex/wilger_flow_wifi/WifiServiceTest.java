/*
 * Tests Wi-Fi service rules that need no ECU: counter deltas, scan rating, a new serial switching
 * the target SSID, network re-requests and the pulse FIFO. Each test starts from a fresh
 * MainActivity whose USB flag is forced on, and scan timing is driven by idling the main looper.
 */
package lanvobex.wilger_flow_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Wi-Fi rules that need no ECU: the timer's task is kept from starting by an ECU on USB. */
@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

    private GlobalVariables app;
    private ActivityController<MainActivity> main;

    @Before
    public void start() {
        app = (GlobalVariables) RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        app.mUsbAccessoryService.EcuComm = true;
    }

    @Test
    public void chkAccumCountsIncreasesOnly() {
        Wifi_Service wifi = app.mWifiService;
        // All calls share the first argument 7, so each delta is taken from the previous call's
        // total: the first call returns the whole 1000, then 1050 - 1000 = 50, then 0 for the same
        // total.
        assertEquals(1000, wifi.chk_accum(7, 1000));
        assertEquals(50, wifi.chk_accum(7, 1050));
        assertEquals(0, wifi.chk_accum(7, 1050));
        // The ECU restarted counting: the new running total is all new.
        assertEquals(30, wifi.chk_accum(7, 30));
        // A jump at or above the high-pass filter is dropped, and the baseline still moves.
        app.mHighfilter = 100;
        // 130 - 30 = 100 meets the filter of 100 and gives 0, yet 135 is then measured from 130,
        // giving 5.
        assertEquals(0, wifi.chk_accum(7, 130));
        assertEquals(5, wifi.chk_accum(7, 135));
    }

    private static ScanResult ap(String ssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.level = level;
        return r;
    }

    @Test
    public void scanRatesTheTargetAndFindsTheStrongestEcu() {
        WifiManager wm = app.getSystemService(WifiManager.class);
        int[] levels = {-90, -80, -70, -60};
        List<ScanResult> scan = new ArrayList<>();
        int sum = 0;
        for (int level : levels) {
            scan.add(ap("WILGER_EFI_0", level));
            // The expected rating is the integer mean of the four WILGER_EFI_0 levels on a 0 to
            // 100 scale.
            sum += WifiManager.calculateSignalLevel(level, 100);
        }
        scan.add(ap("WILGER_EFI_7", -50));
        scan.add(ap("WILGER_EFI_8", -75));
        // HomeNet is the strongest entry but has no WILGER_EFI_ name, so WILGER_EFI_7 at -50 must
        // win over the other WILGER_EFI_ entries.
        scan.add(ap("HomeNet", -30));
        shadowOf(wm).setScanResults(scan);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(sum / 4, app.mWifiService.rssi_percentage);
        assertEquals("WILGER_EFI_7", app.mBestSSID);

        List<ScanResult> none = new ArrayList<>();
        none.add(ap("HomeNet", -30));
        shadowOf(wm).setScanResults(none);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // With no WILGER_EFI_ network left in the scan, five seconds of looper time clear the best
        // SSID.
        assertNull(app.mBestSSID);
    }

    @Test
    public void newSerialSwitchesTheTarget() {
        app.mSSIDSerial = "42";
        // Pausing and resuming makes the app read mSSIDSerial again, and the target name is
        // WILGER_EFI_ followed by the serial.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WILGER_EFI_42", app.mWifiService.current_ssid);
        String last = app.mWirelessArrayAdapter.getItem(app.mWirelessArrayAdapter.getCount() - 1);
        assertTrue(last.startsWith("Reconnection: WILGER_EFI_42"));
    }

    @Test
    public void lostNetworkIsRequestedAgain() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Wifi_Service wifi = app.mWifiService;
        wifi.connectAndroidQ("WILGER_EFI_0");
        wifi.connectAndroidQ("WILGER_EFI_0");
        // Two requests for the same SSID leave a single registered callback.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        shadowOf(cm).getNetworkCallbacks().iterator().next().onLost(null);
        // onLost unregisters the callback, which lets the next request register a new one.
        assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
        wifi.connectAndroidQ("WILGER_EFI_0");
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void pulseFifoDropsTheOldestAndRemovesInOrder() {
        // The third add drops the row holding 1, leaving size 2; because one array is changed
        // between adds, removing 2 then 3 shows that the buffer keeps each row's values as they
        // were when added.
        Snr_Fifo_Buffer fifo = new Snr_Fifo_Buffer(2, 3);
        int[] row = {1, 1, 1};
        fifo.add(row);
        row[0] = 2;
        fifo.add(row);
        row[0] = 3;
        fifo.add(row);
        assertEquals(2, fifo.size());
        assertEquals(2, fifo.remove()[0]);
        assertEquals(3, fifo.remove()[0]);
        assertTrue(fifo.isEmpty());
    }
}
