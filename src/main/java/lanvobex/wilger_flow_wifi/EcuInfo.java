/*
 * Shows ECU voltage, temperature, loop amp and Wi-Fi and link counters from the app-wide
 * GlobalVariables object, and refreshes them each second while the screen is in front. onCreate
 * fills the views once and wires the reset button. onStart and onResume arm a Handler chain in
 * which update reposts itself every 1000 ms, and onPause, onStop and onDestroy remove it. The
 * reset button writes straight to the shared object, so the cleared counts live on after this
 * screen closes.
 */
package lanvobex.wilger_flow_wifi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

public class EcuInfo extends Activity {

	private final static String TAG = "Ecuinfo";
	private TextView mecuinvolt,mecutemp,mwifitxcnt,mwifirxcnt,mloopamp1;
	private TextView mCommfwdtx1,mCommrevtx1,mCommfwdrx1,mCommrevrx1,mCommfwdcrc1,mCommrevcrc1;
    protected GlobalVariables MyVar;
	private Button mReset;

	/**
	 * Built while the activity is constructed on the main thread, so update runs there and may
	 * touch the views.
	 */
	private final Handler mHandler = new Handler();	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		Log.e(TAG, "+++ ON CREATE +++");

        // Set up the window layout
        setContentView(R.layout.ecu_info);
        WindowCompat.enableEdgeToEdge(getWindow());

        // The cast holds only if the manifest names GlobalVariables as the application class, or
        // else a ClassCastException is thrown.
        MyVar = (GlobalVariables)getApplicationContext();

		// Initialize the text views
		mecuinvolt = findViewById(R.id.ecuinvolt);
		mecutemp = findViewById(R.id.ecutemp);

		mwifitxcnt = findViewById(R.id.wifitxcnt);
		mwifirxcnt = findViewById(R.id.wifirxcnt);

		mloopamp1 = findViewById(R.id.loopamp1);		
	
		mCommfwdtx1 = findViewById(R.id.fwdtxcnt1);
		mCommrevtx1 = findViewById(R.id.revtxcnt1);
		mCommfwdrx1 = findViewById(R.id.fwdrxcnt1);
		mCommrevrx1 = findViewById(R.id.revrxcnt1);

		mCommfwdcrc1 = findViewById(R.id.fwdcrc1);
		mCommrevcrc1 = findViewById(R.id.revcrc1);

		// The raw value is divided by 1000 and rounded to one decimal, so 12345 shows as "12.3",
		// with the locale's decimal sign.
		mecuinvolt.setText(String.format( "%.1f", (float)(MyVar.mEcuInVolt/1000.0)));
		mecutemp.setText(Integer.toString(MyVar.mEcuTemp));

		// TX is shown relative to a mark, not cleared: with mWifiTx 500 and mark 480 it shows 20.
		mwifitxcnt.setText(Integer.toString(MyVar.mWifiTx - MyVar.mWifiTXMark));
		mwifirxcnt.setText(Integer.toString(MyVar.mWifiRx));

		mloopamp1.setText(Integer.toString(MyVar.mLpAmp));		

		// Each shown count is the sum of two array slots, so reset must zero both.
		mCommfwdtx1.setText(Integer.toString(MyVar.mFwdTx[0] + MyVar.mFwdTx[1]));
		mCommrevtx1.setText(Integer.toString(MyVar.mRevTx[0] + MyVar.mRevTx[1]));
		mCommfwdrx1.setText(Integer.toString(MyVar.mFwdRx[0] + MyVar.mFwdRx[1]));
		mCommrevrx1.setText(Integer.toString(MyVar.mRevRx[0] + MyVar.mRevRx[1]));

		mCommfwdcrc1.setText(Integer.toString(MyVar.mFwdCrc[0] + MyVar.mFwdCrc[1]));
		mCommrevcrc1.setText(Integer.toString(MyVar.mRevCrc[0] + MyVar.mRevCrc[1]));
		
		//RESET BUTTON: clears the communication counters
        mReset = findViewById(R.id.ecureset);
		
        mReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
 
				// mWifiTx itself keeps counting, and the shown TX count restarts at 0 because the
				// mark moves up to it.
				MyVar.mWifiTXMark = MyVar.mWifiTx;
				MyVar.mWifiRx=0;

				MyVar.mFwdTx[0]=MyVar.mFwdTx[1]=0;
				MyVar.mRevTx[0]=MyVar.mRevTx[1]=0;
				MyVar.mFwdRx[0]=MyVar.mFwdRx[1]=0;
				MyVar.mRevRx[0]=MyVar.mRevRx[1]=0;
				MyVar.mFwdCrc[0]=MyVar.mFwdCrc[1]=0;
				MyVar.mRevCrc[0]=MyVar.mRevCrc[1]=0;

			}
        });		

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");

		// Both onStart and onResume call this, and startTimer drops any pending post first, so
		// only one chain runs.
		startTimer();
	
    }
	
    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");
		MyVar.mMyAppVisible=true;
		startTimer();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        Log.e(TAG, "- ON PAUSE -");
		MyVar.mMyAppVisible=false;
		// The refresh stops here and restarts when onResume runs again.
		mHandler.removeCallbacks(update);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "-- ON STOP --");
		mHandler.removeCallbacks(update);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "--- ON DESTROY ---");
		mHandler.removeCallbacks(update);
		finish();
    }

	/**
	 * Repeats the onCreate fill and then reposts itself, so the loop ends only when
	 * removeCallbacks runs.
	 */
	private Runnable update = new Runnable() {
		@Override
		public void run() {

			mecuinvolt.setText(String.format( "%.1f", (float)(MyVar.mEcuInVolt/1000.0)));
			mecutemp.setText(Integer.toString(MyVar.mEcuTemp));

			mwifitxcnt.setText(Integer.toString(MyVar.mWifiTx - MyVar.mWifiTXMark));
			mwifirxcnt.setText(Integer.toString(MyVar.mWifiRx));

			mloopamp1.setText(Integer.toString(MyVar.mLpAmp));		

			mCommfwdtx1.setText(Integer.toString(MyVar.mFwdTx[0] + MyVar.mFwdTx[1]));
			mCommrevtx1.setText(Integer.toString(MyVar.mRevTx[0] + MyVar.mRevTx[1]));
			mCommfwdrx1.setText(Integer.toString(MyVar.mFwdRx[0] + MyVar.mFwdRx[1]));
			mCommrevrx1.setText(Integer.toString(MyVar.mRevRx[0] + MyVar.mRevRx[1]));

			mCommfwdcrc1.setText(Integer.toString(MyVar.mFwdCrc[0] + MyVar.mFwdCrc[1]));
			mCommrevcrc1.setText(Integer.toString(MyVar.mRevCrc[0] + MyVar.mRevCrc[1]));

			//recheck in 1 second
			mHandler.postDelayed(update, 1000);

		}
	};

    /**
     * The first refresh comes 1 s later, and until then the values set in onCreate stay on screen.
     */
    private void startTimer() {
		mHandler.removeCallbacks(update);
        mHandler.postDelayed(update, 1000);
    }  
	
}
