/*
 * Launches MainActivity under Robolectric with a stored profile and checks that onCreate fills
 * GlobalVariables with the recalled settings, the three lists, the pulse buffer and every service,
 * and that it asks for fine location. It then picks each menu item in turn. For each one it checks
 * the started intent's target screen and list extra, builds that screen from the intent, and
 * confirms the screen inflates and lays its content out below the action bar.
 */
package lanvobex.wilger_flow_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRecallsProfileCreatesServicesAndOpensEveryScreen() {
        // A mounted external storage lets the file service set up its log folder during onCreate.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();
        // Profile 0 is the one onCreate recalls here. Its ECUCNT of 5 comes back as mLpInpCnt, and
        // its ECUSSID of 77 becomes the Wi-Fi target WILGER_EFI_77 that onResume connects to.
        app.getSharedPreferences("PROFILE0", 0).edit().putInt("ECUCNT", 5).putString("ECUSSID", "77").commit();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        assertEquals(main, app.mWifiMain);
        assertEquals(5, app.mLpInpCnt);
        assertEquals("WILGER_EFI_77", app.mWifiService.current_ssid);
        assertNotNull(app.mFileService);
        assertNotNull(app.mAudioService);
        assertNotNull(app.mUsbAccessoryService);
        assertNotNull(app.mGpsService);
        assertNotNull(app.mWirelessArrayAdapter);
        assertNotNull(app.mEyeStrArrayAdapter);
        assertNotNull(app.mProdArrayAdapter);
        assertNotNull(app.PulseCntBuf);
        // Robolectric grants no permission unless told to, so onCreate has to request fine
        // location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // The arrays below run in step: menu item, the screen class it starts, the list name it
        // passes (null for screens that take none) and a view that screen must contain.
        int[] items = {R.id.seedersetup, R.id.sensorsetup, R.id.advancesetup, R.id.ecuinfo, R.id.wireless, R.id.eyestr, R.id.proderr};
        Class<?>[] screens = {Seedersetup.class, Sensorsetup.class, Advancesetup.class, EcuInfo.class, List_Messages.class, List_Messages.class, List_Messages.class};
        String[] lists = {null, null, null, null, "Wireless", "EyeStr", "ProdErr"};
        // Each list holds an entry before its message screen is built over it.
        app.mWirelessArrayAdapter.add("Connection: A");
        app.mEyeStrArrayAdapter.add("Eye: A");
        app.mProdArrayAdapter.add("Product: A");
        int[] views = {R.id.FactoryDefault, R.id.sensor1_24, R.id.updatecalc, R.id.ecureset, R.id.ListMessages, R.id.ListMessages, R.id.ListMessages};
        for (int i = 0; i < items.length; i++) {
            main.onOptionsItemSelected(new RoboMenuItem(items[i]));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(lists[i], next.getStringExtra("arrayadapter"));
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
            assertNotNull(screen.findViewById(views[i]));
            // Idling lets the window finish layout so the positions read below are real.
            shadowOf(Looper.getMainLooper()).idle();
            View bar = screen.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
            View first = ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            int[] barAt = new int[2], firstAt = new int[2];
            bar.getLocationInWindow(barAt);
            first.getLocationInWindow(firstAt);
            // The first child of the content layout must start at or below the bottom of the
            // action bar, and the bar must have a height; a failure names the screen.
            assertTrue(screens[i].getSimpleName() + " under the action bar", firstAt[1] >= barAt[1] + bar.getHeight() && bar.getHeight() > 0);
        }
    }
}
