package lanvobex.wilger_flow_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ecu.EcuStandIn;
import host.AppHost;

/** The Wi-Fi task never ends, so this class keeps the only test that starts it. */
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {

    /**
     * Checks up to 300 times, each time running 100 ms of main-looper time and sleeping 100 ms of
     * real time, so about 30 seconds at most; the final assertion fails the test if the condition
     * never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void pollsTheEcuAndDecodesEachReply() throws Exception {
        GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();
        AppHost.joinEcuWifi();
        EcuStandIn ecu = new EcuStandIn(Wifi_Service.TCP_PORT);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            Intent wireless = new Intent(app, List_Messages.class).putExtra("arrayadapter", "Wireless");
            ListView list = Robolectric.buildActivity(List_Messages.class, wireless).setup().get().findViewById(R.id.ListMessages);
            await(() -> app.mWifiRx >= 2);
            // Read between the second and fourth reply, so the later check shows that the count
            // grew across replies.
            int count = app.mSeedCnt[16];
            await(() -> app.mWifiRx >= 4);

            assertEquals(13200, app.mEcuInVolt);
            assertEquals(31, app.mEcuTemp);
            assertEquals(8, app.mSnrCnt);
            assertEquals(0x81, app.mType[0]);
            assertEquals(0x82, app.mType[1]);
            assertEquals(0x80, app.mType[2]);
            assertTrue(app.mSeedCnt[16] > count);
            assertEquals(0f, app.mSeedRate[3], 0f);
            assertEquals(4.0f, app.mSeedRate[16], 0f);
            assertEquals(8.0f, app.mSeedRate[32], 0f);
            assertTrue(app.PulseCntBuf.size() >= 4);
            assertEquals(View.VISIBLE, app.mWifiService.UpdateTCPConnectionImage());
            assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("Connection: WILGER_EFI_0"));
            File log = new File(app.mFileService.getassetdir(), "AutoErrLogg.csv");
            assertTrue(Files.readString(log.toPath()).startsWith("Connect,WiFi,WILGER_EFI_0"));
        } finally {
            ecu.stop();
        }
    }
}
