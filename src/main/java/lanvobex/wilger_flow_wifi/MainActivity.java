package lanvobex.wilger_flow_wifi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Launcher screen. It recalls the current profile, creates the message lists, the pulse buffer and
 * the services that every other screen reads through GlobalVariables, and opens those screens from
 * its menu.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    /**
     * Folder under the app's external files folder that File_Service writes into.
     */
    public static final String LOG_DIR = "FlowLog";
    protected GlobalVariables MyVar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "+++ ON CREATE +++");

        MyVar = (GlobalVariables) getApplicationContext();
        MyVar.mWifiMain = this;
        // GPS listens only while this screen exists; onDestroy stops it.
        MyVar.mGpsService = new GpsService(this);
        // The other services live as long as the application, so a recreated screen reuses them.
        if (MyVar.mWifiService != null) return;

        MyVar.RecallSettings(String.format("PROFILE%d", MyVar.mCurrentProfile));

        MyVar.mWirelessArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        MyVar.mEyeStrArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        MyVar.mProdArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        MyVar.PulseCntBuf = new Snr_Fifo_Buffer(100, MyVar.mSeedCnt.length);

        MyVar.mFileService = new File_Service(this, LOG_DIR);
        MyVar.mAudioService = new Audio_Service(this);
        MyVar.mUsbAccessoryService = new UsbAccessoryService(this);
        // Last: its timer reads the USB service and logs through the file service and the lists.
        MyVar.mWifiService = new Wifi_Service(this);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // GpsService registers its listeners only when built with the permission granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MyVar.mGpsService = new GpsService(this);
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");
        MyVar.mMyAppVisible = true;
        // A serial changed in seeder setup switches the Wi-Fi target to that ECU.
        String ssid = "WILGER_EFI_" + MyVar.mSSIDSerial;
        if (!ssid.equals(MyVar.mWifiService.current_ssid)) MyVar.mWifiService.switchconnect(ssid);
        MyVar.mUsbAccessoryService.ResumeAccessory();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        Log.e(TAG, "- ON PAUSE -");
        MyVar.mMyAppVisible = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "--- ON DESTROY ---");
        MyVar.mGpsService.StopGps();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.seedersetup) startActivity(new Intent(this, Seedersetup.class));
        else if (id == R.id.sensorsetup) startActivity(new Intent(this, Sensorsetup.class));
        else if (id == R.id.advancesetup) startActivity(new Intent(this, Advancesetup.class));
        else if (id == R.id.ecuinfo) startActivity(new Intent(this, EcuInfo.class));
        else if (id == R.id.wireless) startActivity(new Intent(this, List_Messages.class).putExtra("arrayadapter", "Wireless"));
        else if (id == R.id.eyestr) startActivity(new Intent(this, List_Messages.class).putExtra("arrayadapter", "EyeStr"));
        else if (id == R.id.proderr) startActivity(new Intent(this, List_Messages.class).putExtra("arrayadapter", "ProdErr"));
        else return super.onOptionsItemSelected(item);
        return true;
    }
}
