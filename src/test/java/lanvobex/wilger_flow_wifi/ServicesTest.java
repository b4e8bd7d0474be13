/*
 * Runs MainActivity with fine location granted and an empty Wi-Fi scan list, then exercises the
 * services it stores in GlobalVariables. GPS is fed simulated NMEA sentences. The file service is
 * tested for log writing, asset copy with a viewer intent, zipping and hex reading. The audio
 * service runs against Robolectric's media player. Each test reads its results back from
 * GlobalVariables fields, the log folder or the shadows.
 */
package lanvobex.wilger_flow_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/** GPS, file, firmware image and sound, through the services MainActivity creates. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private GlobalVariables app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (GlobalVariables) RuntimeEnvironment.getApplication();
        // Granted before setup, so the GpsService built in onCreate registers its listeners.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /**
     * Hands one sentence to the shadow location manager, then idles the main looper so the
     * listener's work is done before the assertions.
     */
    private void nmea(String sentence) {
        shadowOf(app.getSystemService(LocationManager.class)).simulateNmeaMessage(sentence, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsDecodesNmeaSentences() {
        // GGA yields the fix quality "1" and the satellites in use "08", kept as strings.
        nmea("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        assertEquals("1", app.mLocked3DSat);
        assertEquals("08", app.mFixSat);
        // GSV yields the total in view, 11.
        nmea("$GNGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00*74");
        assertEquals("11", app.mViewedSat);
        // RMC speed 5.0 knots is 5.754 mph at speed unit 0 and reads 5.7, so tenths are cut rather
        // than rounded. Latitude and longitude are each joined to their hemisphere letter.
        nmea("$GPRMC,123519,A,4807.038,N,01131.000,E,005.0,084.4,230394,003.1,W*6A");
        assertEquals(5.7f, app.mSatSpeed, 0.0001f);
        assertEquals("084.4", app.mHeading);
        assertEquals("4807.038N , 01131.000E", app.mLocation);
        app.mSpeedUnit = 1;
        // A GN talker is read too. At speed unit 1, 5.0 knots is 9.26 km/h and reads 9.2, and an
        // empty heading becomes "0".
        nmea("$GNRMC,123519,A,4807.038,N,01131.000,E,005.0,,230394,003.1,W*6A");
        assertEquals(9.2f, app.mSatSpeed, 0.0001f);
        assertEquals("0", app.mHeading);
        // A speed of 0.1 knot reads as zero.
        nmea("$GPRMC,123519,A,4807.038,N,01131.000,E,000.1,084.4,230394,003.1,W*6A");
        assertEquals(0f, app.mSatSpeed, 0f);

        // GPS listens only while MainActivity exists, and again once it is created anew.
        controller.pause().stop().destroy();
        // The same 09 sentence is sent before and after the re-creation, so only the second one
        // may change mFixSat.
        nmea("$GPGGA,123520,4807.038,N,01131.000,E,1,09,0.9,545.4,M,46.9,M,,*47");
        assertEquals("08", app.mFixSat);
        Robolectric.buildActivity(MainActivity.class).setup();
        nmea("$GPGGA,123520,4807.038,N,01131.000,E,1,09,0.9,545.4,M,46.9,M,,*47");
        assertEquals("09", app.mFixSat);
    }

    @Test
    public void fileLogAppendsOrStartsAnew() throws Exception {
        File_Service files = app.mFileService;
        File log = new File(files.getassetdir(), "test.csv");
        // The third argument of write_logg appends when true and replaces the file when false. The
        // fourth adds a two-space "date:" stamp of time and day. write_var appends a plain line.
        files.write_logg("one", "test.csv", true, false);
        files.write_logg("two", "test.csv", true, true);
        files.write_var("a,b", "test.csv");
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals("one", lines.get(0));
        assertTrue(lines.get(1).matches("two  date:\\d\\d:\\d\\d:\\d\\d @ \\d\\d-\\d\\d-\\d{4}"));
        assertEquals("a,b", lines.get(2));
        files.write_logg("three", "test.csv", false, false);
        assertEquals(List.of("three"), Files.readAllLines(log.toPath()));
        // The log folder is LOG_DIR under the app's external files folder.
        assertEquals(new File(app.getExternalFilesDir(null), MainActivity.LOG_DIR), log.getParentFile());
    }

    @Test
    public void openFileCopiesFromAssetsAndStartsAViewer() {
        // open_file copies the asset into the log folder and sends a view intent with a content
        // URI from the app's provider, granting the viewer read access.
        app.mFileService.open_file("text/plain", "ecuupdate.hex");
        assertTrue(new File(app.mFileService.getassetdir(), "ecuupdate.hex").exists());
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("wilger.flow.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With activity checking on and no viewer registered, a toast replaces the started
        // activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        app.mFileService.open_file("text/plain", "ecuupdate.hex");
        assertEquals("No Application Available to View File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zipPacksTheWorkingFolder() throws Exception {
        app.mFileService.write_logg("x", "a.txt", true, false);
        app.mFileService.write_logg("y", "b.txt", true, false);
        // zipworkingdir writes name.zip under the external files folder. A folder that does not
        // exist still yields a zip with no entries.
        File_Service.zipworkingdir(main, MainActivity.LOG_DIR, "logs");
        try (ZipFile zip = new ZipFile(new File(app.getExternalFilesDir(null), "logs.zip"))) {
            assertTrue(zip.getEntry("a.txt") != null && zip.getEntry("b.txt") != null);
        }
        File_Service.zipworkingdir(main, "NoSuchFolder", "none");
        try (ZipFile zip = new ZipFile(new File(app.getExternalFilesDir(null), "none.zip"))) {
            assertEquals(0, zip.size());
        }
    }

    @Test
    public void hexImageBecomesFlashRows() {
        File_Service files = app.mFileService;
        // ReadHexFile turns the bundled image into rows of mIAPbuf. The assertions put the full
        // address in entries 2 to 5, high byte first, the byte count in 6 and data from 7 on, so
        // row 4's four bytes end at 10. mIAPendidx holds the last row's index.
        files.ReadHexFile();
        assertEquals(1, files.mIAPbuf[1][1]);
        // Data at 0x0010 with the type 04 offset 0x0800 is flashed at 0x08000010.
        int[] row = files.mIAPbuf[3];
        assertEquals(36, row[1]);
        assertEquals(0x08, row[2]);
        assertEquals(0x00, row[3]);
        assertEquals(0x00, row[4]);
        assertEquals(0x10, row[5]);
        assertEquals(16, row[6]);
        assertEquals(0x20, row[7]);
        assertEquals(4, files.mIAPbuf[4][6]);
        assertEquals(0xEF, files.mIAPbuf[4][10]);
        assertEquals(5, files.mIAPendidx);
        assertEquals(8, files.mIAPbuf[5][1]);
        assertEquals(3, files.mIAPflag);
    }

    @Test
    public void alarmPlaysOnceAndStops() throws Exception {
        // Registers a 60-second length for raw resources 1 and 2 so the shadow player can prepare
        // and play them.
        for (int sound = 1; sound <= 2; sound++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The player field is private, so it is read by reflection.
        Field player = Audio_Service.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        Audio_Service audio = app.mAudioService;
        audio.playAudio(1);
        MediaPlayer first = (MediaPlayer) player.get(audio);
        assertTrue(shadowOf(first).isReallyPlaying());
        // A request while a sound plays keeps the same player. A request for 0 stops it and clears
        // the field, and the next request builds a new player for the resource asked for.
        audio.playAudio(2);
        assertEquals(first, player.get(audio));
        audio.playAudio(0);
        assertNull(player.get(audio));
        audio.playAudio(2);
        MediaPlayer next = (MediaPlayer) player.get(audio);
        assertEquals(2, shadowOf(next).getSourceResId());
        assertFalse(next == first);
    }
}
