/*
 * Drives each setup and list screen through its own views, against a GlobalVariables that
 * MainActivity has just filled, and checks the stored values and shown text. The before step
 * creates the services anew for each test. The helpers wrap Robolectric steps: open builds a
 * screen from the intent MainActivity would send, and tick advances the main looper so posted and
 * delayed screen work runs. choose and answer each idle 50 ms, so spinner and dialog callbacks
 * land before the next assertion.
 */
package lanvobex.wilger_flow_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Each screen driven through its own views, as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private GlobalVariables app;

    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (GlobalVariables) RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        Robolectric.buildActivity(MainActivity.class).setup();
        // An ECU on USB keeps the Wi-Fi task from starting while the clock runs.
        app.mUsbAccessoryService.EcuComm = true;
    }

    /**
     * The list name travels as the extra List_Messages reads; other screens get a null extra.
     */
    private <T extends Activity> T open(Class<T> screen, String list) {
        Intent intent = new Intent(app, screen).putExtra("arrayadapter", list);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Tests advance 1000 ms wherever a screen must pick up changed globals or typed input.
     */
    private static void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void choose(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        tick(50);
    }

    /**
     * Clicks the given button of the most recently shown AlertDialog.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        tick(50);
    }

    /**
     * Expects the view's background to be a plain ColorDrawable and returns its ARGB value.
     */
    private static int colour(Activity a, int id) {
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void ecuInfoShowsLiveValuesAndResets() {
        app.mEcuInVolt = 13250;
        app.mEcuTemp = 31;
        app.mWifiTx = 500;
        app.mWifiTXMark = 480;
        app.mFwdTx[0] = 3;
        app.mFwdTx[1] = 4;
        EcuInfo screen = open(EcuInfo.class, null);
        // The test expects 13250 to show as 13.3, that is, the value divided by a thousand with
        // one decimal.
        assertEquals("13.3", text(screen, R.id.ecuinvolt));
        assertEquals("31", text(screen, R.id.ecutemp));
        // The transmit count shown is mWifiTx minus mWifiTXMark, 500 - 480 = 20. The forward count
        // adds both mFwdTx entries, 3 + 4 = 7.
        assertEquals("20", text(screen, R.id.wifitxcnt));
        assertEquals("7", text(screen, R.id.fwdtxcnt1));
        app.mEcuTemp = 40;
        // The new temperature shows only after the looper has run for a second.
        tick(1000);
        assertEquals("40", text(screen, R.id.ecutemp));
        // Reset brings both shown counters to zero on the next refresh.
        screen.findViewById(R.id.ecureset).performClick();
        tick(1000);
        assertEquals("0", text(screen, R.id.wifitxcnt));
        assertEquals("0", text(screen, R.id.fwdtxcnt1));
    }

    @Test
    public void messageListsShowSaveAndClear() throws Exception {
        app.mWirelessArrayAdapter.add("Connection: A");
        app.mWirelessArrayAdapter.add("Lost connection: A");
        List_Messages screen = open(List_Messages.class, "Wireless");
        // The list binds the very adapter named by the extra, so entries added elsewhere appear in
        // it.
        assertSame(app.mWirelessArrayAdapter, ((ListView) screen.findViewById(R.id.ListMessages)).getAdapter());
        shadowOf(screen).clickMenuItem(R.id.savemsg);
        // Save writes Wireless.txt in the file service folder: a dated header line, then each
        // entry in adapter order.
        List<String> saved = Files.readAllLines(new File(app.mFileService.getassetdir(), "Wireless.txt").toPath());
        assertTrue(saved.get(0).startsWith("Message log  date:"));
        assertEquals(List.of("Connection: A", "Lost connection: A"), saved.subList(1, 3));
        // Clearing empties the shared adapter itself, not just the view.
        shadowOf(screen).clickMenuItem(R.id.clrscr);
        assertEquals(0, app.mWirelessArrayAdapter.getCount());

        assertSame(app.mEyeStrArrayAdapter, ((ListView) open(List_Messages.class, "EyeStr").findViewById(R.id.ListMessages)).getAdapter());
        assertSame(app.mProdArrayAdapter, ((ListView) open(List_Messages.class, "ProdErr").findViewById(R.id.ListMessages)).getAdapter());
    }

    @Test
    public void seederSetupStoresTypedValuesInItsUnits() {
        ActivityController<Seedersetup> controller = Robolectric.buildActivity(Seedersetup.class).setup();
        Seedersetup screen = controller.get();
        type(screen, R.id.input1, "25");
        screen.findViewById(R.id.speedkphunits).performClick();
        type(screen, R.id.input7, "20");
        screen.findViewById(R.id.prod1_space_mmunit).performClick();
        type(screen, R.id.prod1_space, "406,4");
        type(screen, R.id.prod2_alarm, "150");
        tick(1000);
        // The row count typed as 25 reads back as 20 in both the field and mLpInpCnt. The speed of
        // 20 typed with km/h chosen is stored divided by 1.60934. The spacing of 406,4 with
        // millimetres chosen is read with the comma as a decimal point and stored as 406.4 / 25.4
        // = 16. The alarm typed as 150 is held at 100.
        assertEquals(20, app.mLpInpCnt);
        assertEquals("20", text(screen, R.id.input1));
        assertEquals(20 / 1.60934f, app.mAvgSpeed, 0.001f);
        assertEquals(16.0f, app.mSpacing[0], 0.001f);
        assertEquals(100, app.mAlarm[1]);

        // Jet position 2 on product 3 sets its calibration to 3.367 and shows it with three
        // decimals.
        choose(screen, R.id.prod3_jet, 2);
        assertEquals(3.367f, app.mFlowCal[2], 0f);
        assertEquals("3.367", text(screen, R.id.prod3_cal));

        // Factory defaults reset the calibration to 11.792, the speed unit to 0 and the row count
        // to 8.
        screen.findViewById(R.id.FactoryDefault).performClick();
        tick(1000);
        assertEquals(11.792f, app.mFlowCal[2], 0.0001f);
        assertEquals(0, app.mSpeedUnit);
        assertEquals(8, app.mLpInpCnt);

        // A cleared field or one that holds no number keeps the value, on the tick and at the end.
        type(screen, R.id.input3, "");
        type(screen, R.id.prod1_cal, "abc");
        tick(1000);
        controller.pause().stop().destroy();
        assertEquals(120, app.mErrHist);
        assertEquals(11.792f, app.mFlowCal[0], 0.0001f);
    }

    @Test
    public void seederSetupThreePageLayoutAsksFirst() {
        // Product 0 gets nodes at page entries 5 and 2 before the layout changes.
        app.mSnrNode[0][5][0] = 3;
        app.mSnrNode[0][2][0] = 4;
        ActivityController<Seedersetup> controller = Robolectric.buildActivity(Seedersetup.class).setup();
        Seedersetup screen = controller.get();
        choose(screen, R.id.inputviewtype, 1);
        // Confirming the three-page layout clears the node at entry 5 but keeps the one at entry
        // 2.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, app.mViewLayout);
        assertEquals(0, app.mSnrNode[0][5][0]);
        assertEquals(4, app.mSnrNode[0][2][0]);

        // After a return to layout 0 and a pause and resume, picking layout 1 must ask again.
        // Declining leaves mViewLayout at 0.
        choose(screen, R.id.inputviewtype, 0);
        controller.pause().resume();
        choose(screen, R.id.inputviewtype, 1);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, app.mViewLayout);
    }

    @Test
    public void sensorSetupMapsRowsAndFlagsClashes() {
        app.mLpInpCnt = 8;
        app.mType[1] = 0x81;
        app.mSnrNode[1][0][0] = 5;
        app.mSnrText[1][0][0] = "Row five";
        Sensorsetup screen = open(Sensorsetup.class, null);
        choose(screen, R.id.node1_1, 3);
        choose(screen, R.id.divide1_1, 2);
        // Spinner positions are stored as picked: node 3 and divider 2 for product 0, entry
        // [0][0][0].
        assertEquals(3, app.mSnrNode[0][0][0]);
        assertEquals(2, app.mSnrDiv[0][0][0]);
        choose(screen, R.id.node1_2, 3);
        choose(screen, R.id.divide1_2, 2);
        // Giving row 2 the same node and divider as row 1 puts both rows' node and sensor views in
        // the clash colour.
        assertEquals(0xFFFF8080, colour(screen, R.id.node1_1));
        assertEquals(0xFFFF8080, colour(screen, R.id.sensor1_2));
        // Node position 9, with mLpInpCnt at 8, is expected in the other warning colour.
        choose(screen, R.id.node1_3, 9);
        assertEquals(0xFFFFFF00, colour(screen, R.id.node1_3));
        // Node 2 with divider 1 on row 4 puts that same warning colour on the divider, and divider
        // 0 returns it to the plain colour.
        choose(screen, R.id.node1_4, 2);
        choose(screen, R.id.divide1_4, 1);
        assertEquals(0xFFFFFF00, colour(screen, R.id.divide1_4));
        choose(screen, R.id.divide1_4, 0);
        assertEquals(0xFFD0D0D0, colour(screen, R.id.divide1_4));

        type(screen, R.id.nodetxt_2, "Row two");
        // Clicking product 2 saves the typed text of row 2 under product 0 before switching. After
        // that, row 1 shows product 1's node 5 and its text.
        screen.findViewById(R.id.prod2).performClick();
        assertEquals("Row two", app.mSnrText[0][0][1]);
        tick(50);
        assertEquals(5, ((Spinner) screen.findViewById(R.id.node1_1)).getSelectedItemPosition());
        assertEquals("Row five", text(screen, R.id.nodetxt_1));
        // Page 3 of product 1 has no nodes set, so row 1 falls back to position 0.
        screen.findViewById(R.id.page3).performClick();
        tick(50);
        assertEquals(0, ((Spinner) screen.findViewById(R.id.node1_1)).getSelectedItemPosition());

        // With mViewLayout at 1, the next refresh hides page 4 and keeps page 3 visible.
        app.mViewLayout = 1;
        tick(1000);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.page4).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.page3).getVisibility());

        // The dialog's text is stored in mProdLabel at the slot mSnrLabel gives for product 1, and
        // it appears as the label spinner's selection.
        screen.findViewById(R.id.pagelabelAalter).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Wheat");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wheat", app.mProdLabel[app.mSnrLabel[1]]);
        assertEquals("Wheat", ((Spinner) screen.findViewById(R.id.pagelabelA)).getSelectedItem().toString());
    }

    @Test
    public void sensorSetupLabelsGpsSpeedInItsUnit() {
        app.mGpsEnable = 1;
        app.mViewedSat = "7";
        app.mSatSpeed = 9.2f;
        app.mSpeedUnit = 1;
        // With GPS on and satellites in view, the label shows mSatSpeed followed by km/h when
        // mSpeedUnit is 1.
        assertEquals("9.2 km/h", text(open(Sensorsetup.class, null), R.id.app_speed));
    }

    @Test
    public void advancedSetupSavesAndRecallsProfiles() {
        Advancesetup screen = open(Advancesetup.class, null);
        // Profile position 2 saves into the PROFILE2 preferences. A recall after mLpInpCnt is
        // changed to 11 restores 6.
        choose(screen, R.id.profile, 2);
        app.mLpInpCnt = 6;
        screen.findViewById(R.id.profilesave).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, app.getSharedPreferences("PROFILE2", 0).getInt("ECUCNT", 0));
        app.mLpInpCnt = 11;
        screen.findViewById(R.id.profilerecall).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, app.mLpInpCnt);

        screen.findViewById(R.id.simplemode).performClick();
        assertTrue(app.mSimpleView);
        // A typed filter value is taken on the tick. Emptying the field keeps the 3000 already
        // stored.
        type(screen, R.id.highfilter, "3000");
        tick(1000);
        assertEquals(3000, app.mHighfilter);
        type(screen, R.id.highfilter, "");
        tick(1000);
        assertEquals(3000, app.mHighfilter);
    }

    @Test
    public void advancedSetupCalibratesFromCountedPulses() {
        // The sensor at entry [1][4][7] is mapped to node 2, divider 1, channel 3.
        app.mSnrNode[1][4][7] = 2;
        app.mSnrDiv[1][4][7] = 1;
        app.mSnrCh[1][4][7] = 3;
        app.mFlowUnits = 2;
        Advancesetup screen = open(Advancesetup.class, null);
        // With node 5 chosen, start shows the calibration error toast.
        choose(screen, R.id.node, 5);
        screen.findViewById(R.id.accumstart).performClick();
        assertEquals(screen.getText(R.string.advsetup_calerror), ShadowToast.getTextOfLatestToast());

        choose(screen, R.id.node, 2);
        choose(screen, R.id.div, 1);
        choose(screen, R.id.ch, 3);
        screen.findViewById(R.id.accumstart).performClick();
        // Seed slot (2 - 1) * 16 + 1 * 4 + 3 = 23, decoded from the ECU's running counts.
        app.mUsbAccessoryService.chk_accum(23, 1000);
        // Counts for slot 23 arrive over both USB and Wi-Fi, and the shown total reads 3000. The
        // count for slot 22 is left out.
        app.mWifiService.chk_accum(23, 3000);
        app.mUsbAccessoryService.chk_accum(22, 5000);
        tick(1000);
        assertEquals("3000", text(screen, R.id.pulseaccum));
        // After stop, a later count for the same slot leaves the total unchanged.
        screen.findViewById(R.id.accumstop).performClick();
        app.mUsbAccessoryService.chk_accum(23, 4000);
        tick(1000);
        assertEquals("3000", text(screen, R.id.pulseaccum));

        // An empty volume leaves both buttons without effect.
        screen.findViewById(R.id.accumcalc).performClick();
        screen.findViewById(R.id.updatecalc).performClick();
        assertEquals(11.792f, app.mFlowCal[1], 0.0001f);
        // A volume of 1,5 with 3000 counted pulses gives a calculated value that reads 2.000.
        type(screen, R.id.actvolume, "1,5");
        screen.findViewById(R.id.accumcalc).performClick();
        assertEquals("2.000", text(screen, R.id.calnum));
        // Update stores that value as product 1's calibration and sets its jet selection to 4.
        screen.findViewById(R.id.updatecalc).performClick();
        assertEquals(2.0f, app.mFlowCal[1], 0.0001f);
        assertEquals(4, app.mJetsel[1]);
    }
}
