/*
 * Runs a calibration and settings screen that reads and writes shared state in the
 * application-wide GlobalVariables object. onCreate wires the views, spinners and click handlers,
 * and onStart schedules the update runnable, which reposts itself each second until onDestroy
 * removes it. The sensor spinners pick a node, divider and channel, and ActSnr_2_Product maps that
 * triple to a product index mCalProd, which selects the mFlowCal entry used by the volume display,
 * the calibration number and the update button. While accumulation is on, each tick copies the
 * live pulse count into mCalAccum; entering the real volume then turns that count into a new
 * calibration factor.
 */
package lanvobex.wilger_flow_wifi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;

public class Advancesetup extends Activity implements AdapterView.OnItemSelectedListener {

	/**
	 * Created on the thread that builds the activity, so the update runnable posted here runs on
	 * that same thread and may touch the views.
	 */
	private final Handler mHandler = new Handler();
	private final static String TAG = "Advancesetup";
	/**
	 * The application object cast to GlobalVariables; every setting this screen changes lives
	 * there, not in the activity.
	 */
	protected GlobalVariables MyVar;

	private Context mMainAct;

	private TextView	mSimpleMode;
	private TextView	mNormalMode;
	private TextView	mcalcvolumetitle;
	private TextView	mactvolumetitle;

	private Spinner mProfile;
	private TextView	mProfileSave;
	private TextView	mProfileRecall;
	private EditText mHighPassFilter;
	private TextView	mPulseAccum;
	private TextView	mPulseAccumStart;
	private TextView	mPulseAccumStop;
	private TextView	mPulseAccumCalc;

	private TextView	mCalUpdate;

	private TextView	mCalVal;
	private TextView	mCalcVolume;
	private EditText	mRealVolume;

	private Spinner mSnrNode;
	private Spinner mSnrDiv;
	private Spinner mSnrCh;
	private ArrayAdapter<CharSequence> SnrNodeAdapter, SnrDivAdapter, SnrChAdapter;

	/**
	 * Index into mFlowCal and mJetsel. Values of 3 or more from ActSnr_2_Product are reset to 0
	 * before use, so it stays within 0 to 2.
	 */
	private int mCalProd;
	/**
	 * While true, each update tick copies MyVar.mPulseAccum into MyVar.mCalAccum, so the shown
	 * count follows the live pulses.
	 */
	private boolean mAccumEn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "+++ ON CREATE +++");

		// Set up the window layout
		setContentView(R.layout.advance_setup);

		// draw edge to edge
		WindowCompat.enableEdgeToEdge(getWindow());

		// connection to global variables
		MyVar =(GlobalVariables)getApplicationContext();

		mSimpleMode = findViewById(R.id.simplemode);
		mSimpleMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyVar.mSimpleView=true;
			}
		});
		mNormalMode = findViewById(R.id.normalmode);
		mNormalMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyVar.mSimpleView=false;
			}
		});
		mcalcvolumetitle = findViewById(R.id.calcvolumetitle);
		mactvolumetitle = findViewById(R.id.actvolumetitle);

		mProfile = findViewById(R.id.profile);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.profile_arrays, R.layout.nodespinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mProfile.setAdapter(adapter);
		mProfile.setOnItemSelectedListener(this);
		mProfile.setSelection(MyVar.mCurrentProfile);

		mProfileSave = findViewById(R.id.profilesave);
		mProfileSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyVar.save_choice(Advancesetup.this);
			}
		});
		mProfileRecall = findViewById(R.id.profilerecall);
		mProfileRecall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyVar.recall_choice(Advancesetup.this);
			}
		});

		mHighPassFilter = findViewById(R.id.highfilter);
		mPulseAccum = findViewById(R.id.pulseaccum); // read-only

		mPulseAccumStart = findViewById(R.id.accumstart);
		mPulseAccumStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The product is recomputed from the current sensor triple. 0xff means no sensor
				// matched, so accumulation is refused with a toast and the index falls back to 0.
				// The live pulse counter is cleared in both branches, so any later count starts
				// from zero.
				mCalProd=ActSnr_2_Product();
				if(mCalProd<3){
					mAccumEn=true;
					MyVar.mPulseAccum=0;
				} else {
					Toast.makeText(Advancesetup.this, getText(R.string.advsetup_calerror), Toast.LENGTH_LONG).show();
					mAccumEn=false;
					MyVar.mPulseAccum=0;
					mCalProd=0;
				}
			}
		});
		mPulseAccumStop = findViewById(R.id.accumstop);
		mPulseAccumStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mAccumEn=false;
			}
		});

		mCalcVolume = findViewById(R.id.estvolume);		// read-only
		mRealVolume = findViewById(R.id.actvolume);
		mCalVal = findViewById(R.id.calnum);			// read-only
		mPulseAccumCalc = findViewById(R.id.accumcalc);
		mPulseAccumCalc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float mActvol;
				// Accepts a decimal comma as well as a point before parsing. An empty field or other
				// text leaves the click without effect.
				if(!GlobalVariables.isNumber(mRealVolume, false)) return;
				if(mRealVolume.getText().toString().contains(",")){ 			// need to replace "," by "."
					mActvol=Float.valueOf(mRealVolume.getText().toString().replace(',', '.'));
				} else {
					mActvol=Float.valueOf(mRealVolume.getText().toString());
				}
				// Divides by the same factor the update runnable multiplies by, so the entered
				// figure returns to the unit in which mFlowCal is kept.
				switch(MyVar.mFlowUnits){
					case 0:
						mActvol=mActvol/GlobalVariables.ML_2_USGAL;
						break;
					case 1:
						mActvol=mActvol/GlobalVariables.ML_2_IMPGAL;
						break;
					case 2:
						mActvol=mActvol/GlobalVariables.ML_2_LT;
						break;
					default:
						mActvol=mActvol/GlobalVariables.ML_2_OZ;
						break;
				}
				// Rejects zero, negative and tiny volumes, so the division below never runs by
				// zero. Example: 5000 pulses against a converted volume of 2000 shows 2.500. The
				// value is only shown here; the update button stores it.
				if(mActvol>0.1){
					mCalVal.setText(String.format("%.3f",(MyVar.mCalAccum/mActvol)));
				}
			}
		});

		mHighPassFilter.setText(String.format("%d",MyVar.mHighfilter));
		mPulseAccum.setText(String.format("%d",MyVar.mCalAccum));
		// mCalProd still holds its default 0 here. No unit factor is applied, and the first update
		// tick rewrites this field with the converted value.
		mCalcVolume.setText(String.format("%.2f", MyVar.mCalAccum/MyVar.mFlowCal[mCalProd]));

		mCalUpdate = findViewById(R.id.updatecalc);
		mCalUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float mActvol;
				if(!GlobalVariables.isNumber(mRealVolume, false)) return;
				if(mRealVolume.getText().toString().contains(",")){ 			// need to replace "," by "."
					mActvol=Float.valueOf(mRealVolume.getText().toString().replace(',', '.'));
				} else {
					mActvol=Float.valueOf(mRealVolume.getText().toString());
				}
				switch(MyVar.mFlowUnits){
					case 0:
						mActvol=mActvol/GlobalVariables.ML_2_USGAL;
						break;
					case 1:
						mActvol=mActvol/GlobalVariables.ML_2_IMPGAL;
						break;
					case 2:
						mActvol=mActvol/GlobalVariables.ML_2_LT;
						break;
					default:
						mActvol=mActvol/GlobalVariables.ML_2_OZ;
						break;
				}
				if(mActvol>0.1){
					// Stores the new factor for the selected product and sets its mJetsel entry to
					// 4. The same 0.1 guard keeps a zero or empty volume from writing an infinite
					// factor.
					MyVar.mJetsel[mCalProd]=4;
					MyVar.mFlowCal[mCalProd]=MyVar.mCalAccum/mActvol;
				}
			}
		});

		mSnrNode = findViewById(R.id.node);
		SnrNodeAdapter = ArrayAdapter.createFromResource(this,R.array.node_arrays, R.layout.nodespinner);
		SnrNodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSnrNode.setAdapter(SnrNodeAdapter);
		mSnrNode.setOnItemSelectedListener(this);


		mSnrDiv = findViewById(R.id.div);
		SnrDivAdapter = ArrayAdapter.createFromResource(this,R.array.divide_arrays, R.layout.nodespinner);
		SnrDivAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSnrDiv.setAdapter(SnrDivAdapter);
		mSnrDiv.setOnItemSelectedListener(this);

		mSnrCh = findViewById(R.id.ch);
		SnrChAdapter = ArrayAdapter.createFromResource(this,R.array.sensor_arrays, R.layout.nodespinner);
		SnrChAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSnrCh.setAdapter(SnrChAdapter);
		mSnrCh.setOnItemSelectedListener(this);
		// Calibration always starts on product 0 with accumulation off. The spinners later
		// reselect the product through onItemSelected.
		mCalProd=0;
		mAccumEn=false;
		mCalVal.setText(String.format("%.3f",(MyVar.mFlowCal[mCalProd])));
	}

	@Override
	public void onStart(){
		super.onStart();
		Log.e(TAG, "++ ON START ++");
		// Runs on each start. startTimer clears any pending post first, so restarts keep a single
		// refresh chain.
		startTimer();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.e(TAG, "+ ON RESUME +");
		MyVar.mMyAppVisible=true;
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		Log.e(TAG, "- ON PAUSE -");
		MyVar.mMyAppVisible=false;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG, "-- ON STOP --");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "--- ON DESTROY ---");
		// Ends the self-reposting chain, since the runnable keeps a reference to this activity.
		mHandler.removeCallbacks(update);			// stop the periodic refresh
		finish();
	}

	/**
	 * Scans the 3 by 10 by 24 sensor tables in node, divider, channel order and returns the first
	 * index of the first entry whose node, divider and channel all equal the selected calibration
	 * triple. A calibration node of 0, or no match, gives 0xff. Example: if the first match is at
	 * mSnrNode[1][4][7], the result is 1.
	 */
	public int ActSnr_2_Product() {
		int		mpNode, mpSensor, mpDiv;
		int		mActiveProduct;
		if (MyVar.mCalNode==0) {
			mActiveProduct=0xff;
		} else {
			mActiveProduct=0xff; 									// no product
			for (mpNode = 0; mpNode < 3; mpNode++) {
				for (mpDiv = 0; mpDiv < 10; mpDiv++) {
					for (mpSensor = 0; mpSensor < 24; mpSensor++) {
						if (    (MyVar.mSnrNode[mpNode][mpDiv][mpSensor]==MyVar.mCalNode)
								&& (MyVar.mSnrDiv[mpNode][mpDiv][mpSensor]==MyVar.mCalDiv)
								&& (MyVar.mSnrCh[mpNode][mpDiv][mpSensor]==MyVar.mCalCh)) {
							return mpNode;
						}
					}
				}
			}
		}
		return mActiveProduct;
	}

	// general update routine to refresh values
	private Runnable update = new Runnable() {
		@Override
		public void run() {
			// Copies the count before the display below reads mCalAccum, so the shown volume
			// matches this tick's count.
			if(mAccumEn){
				MyVar.mCalAccum=MyVar.mPulseAccum;
			}

			// Estimated volume is pulses divided by the product's factor, times the display unit
			// factor. Example: 5000 pulses with a factor of 2.5 gives 2000 before the unit factor.
			// The titles carry the same unit label, so both fields read in one unit.
			switch(MyVar.mFlowUnits){
				case 0:
					mcalcvolumetitle.setText(getText(R.string.advsetup_estvol)+" ( "+getText(R.string.gal)+" ) :");
					mactvolumetitle.setText(getText(R.string.advsetup_actvol)+" ( "+getText(R.string.gal)+" ) :");
					mCalcVolume.setText(String.format("%.2f", (MyVar.mCalAccum/MyVar.mFlowCal[mCalProd]*GlobalVariables.ML_2_USGAL)));
					break;
				case 1:
					mcalcvolumetitle.setText(getText(R.string.advsetup_estvol)+" ( "+getText(R.string.imp)+" ) :");
					mactvolumetitle.setText(getText(R.string.advsetup_actvol)+" ( "+getText(R.string.imp)+" ) :");
					mCalcVolume.setText(String.format("%.2f",(MyVar.mCalAccum/MyVar.mFlowCal[mCalProd]*GlobalVariables.ML_2_IMPGAL)));
					break;
				case 2:
					mcalcvolumetitle.setText(getText(R.string.advsetup_estvol)+" ( "+getText(R.string.liter)+" ) :");
					mactvolumetitle.setText(getText(R.string.advsetup_actvol)+" ( "+getText(R.string.liter)+" ) :");
					mCalcVolume.setText(String.format("%.2f", (MyVar.mCalAccum/MyVar.mFlowCal[mCalProd]*GlobalVariables.ML_2_LT)));
					break;
				default:
					mcalcvolumetitle.setText(getText(R.string.advsetup_estvol)+" ( "+getText(R.string.oz)+" ) :");
					mactvolumetitle.setText(getText(R.string.advsetup_actvol)+" ( "+getText(R.string.oz)+" ) :");
					mCalcVolume.setText(String.format("%.2f", (MyVar.mCalAccum/MyVar.mFlowCal[mCalProd]*GlobalVariables.ML_2_OZ)));
					break;
			}
			// Bold italic marks the active choice, following the shared flag that the two mode
			// buttons set.
			if(MyVar.mSimpleView){
				mSimpleMode.setTypeface(null, Typeface.BOLD_ITALIC);
				mNormalMode.setTypeface(null, Typeface.NORMAL);				
			} else {
				mSimpleMode.setTypeface(null, Typeface.NORMAL);							
				mNormalMode.setTypeface(null, Typeface.BOLD_ITALIC);				
			}

			// The start and stop buttons show the accumulation state the same way.
			if(mAccumEn){
				mPulseAccumStart.setTypeface(null, Typeface.BOLD_ITALIC);
				mPulseAccumStop.setTypeface(null, Typeface.NORMAL);				
			} else {
				mPulseAccumStop.setTypeface(null, Typeface.BOLD_ITALIC);
				mPulseAccumStart.setTypeface(null, Typeface.NORMAL);				
			}

			// Parsed only while the field isn't being edited, so half-typed text isn't read, and
			// only when it holds a whole number; else the filter keeps its value.
			if(!mHighPassFilter.isInputMethodTarget() && GlobalVariables.isNumber(mHighPassFilter, true)){
				MyVar.mHighfilter = Integer.valueOf(mHighPassFilter.getText().toString());
			}

			mPulseAccum.setText(String.format("%d",MyVar.mCalAccum));
			// Reposts itself, which gives the one-second refresh until the callbacks are removed.
			mHandler.postDelayed(update, 1000L);
		}
	};
	private void startTimer() {
		// Removing first ensures only one chain runs, and the 1 ms delay makes the first refresh
		// almost immediate.
		mHandler.removeCallbacks(update);
		mHandler.postDelayed(update, 1L);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// One listener serves all four spinners, told apart by identity. The list position is
		// stored directly as the profile, node, divider or channel index.
		if(parent == mProfile){
			MyVar.mCurrentProfile=position;
		} else{
			if(parent == mSnrNode){
				MyVar.mCalNode=position;
			} else {
				if(parent == mSnrDiv){
					MyVar.mCalDiv=position;
				} else {
					if(parent == mSnrCh){
						MyVar.mCalCh=position;
					};
				};
			};
		}
		// Every selection, even a profile change, recomputes the product, and a missing match
		// falls back to product 0 so the array read below stays in range.
		mCalProd=ActSnr_2_Product();
		if(mCalProd>=3){
			mCalProd=0;
		}

		mCalVal.setText(String.format("%.3f",(MyVar.mFlowCal[mCalProd])));


	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}


	/**
	 * Shows a long toast with the text of the selected item, read from the adapter at that
	 * position.
	 */
	public class Spinner_Listener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
			Toast.makeText(parent.getContext(),"On Item Select : \n" + parent.getItemAtPosition(position).toString(),Toast.LENGTH_LONG).show();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {         

		}
	}
}
