/*
 * Edits the sensor assignment table kept in the shared GlobalVariables application object. For
 * each of 3 products and 10 pages there are 24 rows, and each row has a node, divide and sensor
 * spinner plus a text label, stored in MyVar arrays indexed [product][page][row]. Product and page
 * buttons change MyVar.mProdNum or mPageNum, then update_selector copies that slot into the
 * widgets and flag_duplicates colours each row by checking it against the whole table. Spinner
 * picks flow back through onItemSelected, and label text flows back through a TextWatcher and a
 * once-a-second Handler task that also repaints highlights, page visibility and the product
 * summary. A dialog renames entries of the shared label list that one spinner picks for each
 * product.
 */
package lanvobex.wilger_flow_wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;

/**
 * One onItemSelected callback serves all 72 sensor spinners and the label spinner, and it tells
 * them apart by comparing the AdapterView it receives.
 */
public class Sensorsetup extends Activity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "Sensorsetup";
    /**
     * Cast from the application context, so the table it holds lives for the whole process and is
     * shared with the rest of the app; every read and write below goes through the current
     * MyVar.mProdNum and mPageNum.
     */
    protected GlobalVariables MyVar;

	private Spinner mpagelabelA;
    private ArrayAdapter<CharSequence> pagelabelAdapter;

    /**
     * Product summary fields for the current product, filled in onCreate and refreshed by the
     * timer.
     */
    private TextView mprodA_space;
    private TextView mprodA_alarm;
    private TextView mprodA_jet;
    private TextView mprodA_cal;

    private ArrayAdapter<CharSequence> ProdJetadapter;

    /**
     * Set once in onCreate; the timer task does not redraw it, so it keeps the speed from when the
     * screen was created.
     */
    private TextView AppSpeed;
    private Button Labelbutton;

    /**
     * Row cnt of each array is bound to the layout views whose ids end in cnt+1, and to index cnt
     * of the last dimension of the MyVar tables.
     */
    private Spinner[] mSnrNode = new Spinner[24];
    private Spinner[] mSnrDiv = new Spinner[24];
    private Spinner[] mSnrCh = new Spinner[24];

    /**
     * One adapter per spinner; update_selector uses each adapter's getCount as the upper bound for
     * a stored position.
     */
    private ArrayAdapter<CharSequence>[] SnrNodeAdapter = new ArrayAdapter[24];
    private ArrayAdapter<CharSequence>[] SnrDivAdapter = new ArrayAdapter[24];
    private ArrayAdapter<CharSequence>[] SnrChAdapter = new ArrayAdapter[24];

    private EditText[] mSnrLabel = new EditText[24];

    /**
     * Index i is the page that button selects, written to MyVar.mPageNum as i; Prodbutton works
     * the same way for mProdNum.
     */
    private Button[] Pagebutton = new Button[10];
    private Button[] Prodbutton = new Button[3];

    /**
     * Created while the activity is constructed on the main thread, so it uses that thread's
     * Looper and update runs on the UI thread, where it may touch views directly.
     */
    private final Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// *************** Boiler plate start*************** //
		super.onCreate(savedInstanceState);
		Log.e(TAG, "+++ ON CREATE +++");

		// The layout must define ids nodetxt_1 to nodetxt_24 and node1_, divide1_ and sensor1_
		// with the same suffixes; a missing one leaves a null view and the loop below throws
		// NullPointerException.
		setContentView(R.layout.snr_setup);

        // *************** Tell the FW we want to handle the insets
        WindowCompat.enableEdgeToEdge(getWindow()); 

    		// *************** Get our global variable space
    		MyVar=(GlobalVariables)getApplicationContext();

			// Set up a Sensor adapters for the spinner boxes
	    	for (int cnt=0; cnt<24; cnt++) {
	    		// Look up the label text box
	    		mSnrLabel[cnt] = findViewById(getResources().getIdentifier("nodetxt_" + Integer.toString(cnt+1), "id", getPackageName()));
	    		// A typed label is stored as it changes, so a product or page button pressed before
	    		// the next tick keeps it.
	    		final int row = cnt;
	    		mSnrLabel[cnt].addTextChangedListener(new TextWatcher() {
	    			public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
	    			public void onTextChanged(CharSequence text, int start, int before, int count) { }
	    			public void afterTextChanged(Editable text) {
	    				// Writes into whichever product and page are current when the text
	    				// changes, so the setText calls in update_selector, made after the indices
	    				// change, write the loaded text back into its own slot.
	    				MyVar.mSnrText[MyVar.mProdNum][MyVar.mPageNum][row] = text.toString();
	    			}
	    		});

	    		// Set up a listener for spinner boxes
	    		mSnrNode[cnt] = findViewById(getResources().getIdentifier("node1_" + Integer.toString(cnt+1), "id", getPackageName()));
	    		// Spinners store positions, not item text, so MyVar holds indexes into these
	    		// resource arrays.
	    		SnrNodeAdapter[cnt] = ArrayAdapter.createFromResource(this, R.array.node_arrays, R.layout.nodespinner); 
				SnrNodeAdapter[cnt].setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mSnrNode[cnt].setAdapter(SnrNodeAdapter[cnt]);
				// Registering this Activity routes every selection, including changes made by
				// setSelection in update_selector, into onItemSelected, which stores the position
				// and reruns flag_duplicates.
				mSnrNode[cnt].setOnItemSelectedListener(this);

	    		mSnrDiv[cnt] = findViewById(getResources().getIdentifier("divide1_" + Integer.toString(cnt+1), "id", getPackageName()));

	    		SnrDivAdapter[cnt] = ArrayAdapter.createFromResource(this, R.array.divide_arrays, R.layout.nodespinner); 
	    		SnrDivAdapter[cnt].setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mSnrDiv[cnt].setAdapter(SnrDivAdapter[cnt]);
				mSnrDiv[cnt].setOnItemSelectedListener(this);

	    		mSnrCh[cnt] = findViewById(getResources().getIdentifier("sensor1_" + Integer.toString(cnt+1), "id", getPackageName()));

	    		SnrChAdapter[cnt] = ArrayAdapter.createFromResource(this, R.array.sensor_arrays, R.layout.nodespinner); 
				SnrChAdapter[cnt].setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mSnrCh[cnt].setAdapter(SnrChAdapter[cnt]);
				mSnrCh[cnt].setOnItemSelectedListener(this);

			}
          
			// Must run after every spinner has its adapter, since it calls getCount and
			// setSelection on them; it also resets any stored position past the end of its array
			// to 0 before the screen first shows.
			update_selector();

			// 
			// Set up an editable spinner box for the programs label names
			// 
			mpagelabelA = findViewById(R.id.pagelabelA);
			// Backed by MyVar.LabelList, which change_label edits by index before calling
			// notifyDataSetChanged on this adapter.
			pagelabelAdapter = new ArrayAdapter<CharSequence>(this, R.layout.labelspinner, MyVar.LabelList);
			pagelabelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mpagelabelA.setAdapter(pagelabelAdapter); 
			mpagelabelA.setOnItemSelectedListener(this);
			// MyVar.mSnrLabel is one int per product, the chosen position in LabelList; it is not
			// this class's mSnrLabel array of EditText boxes.
			mpagelabelA.setSelection(MyVar.mSnrLabel[MyVar.mProdNum]);

			mprodA_space = findViewById(R.id.prodA_space);
			mprodA_alarm = findViewById(R.id.prodA_alarm);
			mprodA_jet = findViewById(R.id.prodA_jet);
			mprodA_cal = findViewById(R.id.prodA_cal);
        AppSpeed = findViewById(R.id.app_speed);

			// Used only to turn the stored index MyVar.mJetsel[product] into its text and never
			// attached to a view; the index must be within the jetselect array.
			ProdJetadapter = ArrayAdapter.createFromResource(this, R.array.jetselect_arrays, R.layout.nodespinner); 

			// Spacing is held in inches; with mSpaceUnit 0 it is shown as stored, otherwise it is
			// multiplied by INCH_2_MM and labelled mm.
			if (MyVar.mSpaceUnit == 0) {
				mprodA_space.setText(Float.toString(MyVar.mSpacing[MyVar.mProdNum]) + " inch"); 
			} else {
				mprodA_space.setText(Float.toString(MyVar.mSpacing[MyVar.mProdNum]*GlobalVariables.INCH_2_MM) + " mm"); 		}
			mprodA_alarm.setText(Integer.toString(MyVar.mAlarm[MyVar.mProdNum])); 
			mprodA_jet.setText(ProdJetadapter.getItem(MyVar.mJetsel[MyVar.mProdNum]).toString()); 
		    // Float.toString here, but the timer uses %.3f, so a calibration of 1.0 reads 1.0
		    // until the first tick redraws it as 1.000.
		    mprodA_cal.setText(Float.toString(MyVar.mFlowCal[MyVar.mProdNum])); 

        // GPS speed is used only when GPS is enabled and mViewedSat is a nonzero number.
        // mViewedSat must be a decimal integer string, or Integer.valueOf throws. GpsService
        // stores the GPS speed in the unit mSpeedUnit names.
        if ((MyVar.mGpsEnable > 0) && (MyVar.mViewedSat != null) &&
            (Integer.valueOf(MyVar.mViewedSat) != 0)) {
            AppSpeed.setText(String.format("%.1f " + getText(MyVar.mSpeedUnit == 0 ? R.string.mph : R.string.kph),MyVar.mSatSpeed));
        } else {
            if (MyVar.mSpeedUnit == 0) {
                // mAvgSpeed is held in mph and %.1f rounds to one decimal, so 12.36 shows as 12.4
                // mph; the kph branch multiplies by MPH_2_KPH first.
                AppSpeed.setText(String.format("%.1f " + getText(R.string.mph),MyVar.mAvgSpeed));
            } else {
                AppSpeed.setText(String.format("%.1f " + getText(R.string.kph),GlobalVariables.MPH_2_KPH * MyVar.mAvgSpeed));
            }
        }

        Labelbutton = findViewById(R.id.pagelabelAalter);
        // Opens the rename dialog for the LabelList entry currently chosen for this product, not
        // for a row's text box.
        Labelbutton.setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     change_label(MyVar.mSnrLabel[MyVar.mProdNum]);
                                 }
                             });


        // Each product button stores its index, reloads the 24 rows for the new product and
        // current page, recolours them, then reselects that product's label. update_selector goes
        // first because it may reset out-of-range positions to 0, which flag_duplicates then
        // reads. The button highlight is left for the next timer tick to repaint.
        Prodbutton[0] = findViewById(R.id.prod1);
        Prodbutton[0].setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 MyVar.mProdNum=0;
                 update_selector();
                 flag_duplicates();
                 mpagelabelA.setSelection(MyVar.mSnrLabel[MyVar.mProdNum]);
             }
        });
        Prodbutton[1] = findViewById(R.id.prod2);
        Prodbutton[1].setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 MyVar.mProdNum=1;
                 update_selector();
                 flag_duplicates();
                 mpagelabelA.setSelection(MyVar.mSnrLabel[MyVar.mProdNum]);
             }
        });
        Prodbutton[2] = findViewById(R.id.prod3);
        Prodbutton[2].setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 MyVar.mProdNum=2;
                 update_selector();
                 flag_duplicates();
                 mpagelabelA.setSelection(MyVar.mSnrLabel[MyVar.mProdNum]);
             }
        });

        // 
        // Display the pages and set listeners
        // 

        Pagebutton[0] = findViewById(R.id.page1);
        // Page buttons follow the product-button steps with MyVar.mPageNum; the label spinner is
        // reselected too, though its value depends only on the product.
        Pagebutton[0].setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 MyVar.mPageNum=0;
                 update_selector();
                 flag_duplicates();
                 mpagelabelA.setSelection(MyVar.mSnrLabel[MyVar.mProdNum]);
             }
        });
        Pagebutton[1] = findViewById(R.id.page2);
        Pagebutton[1].setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 MyVar.mPageNum=1;
                 update_selector();
                 flag_duplicates();
                 mpagelabelA.setSelection(MyVar.mSnrLabel[MyVar.mProdNum]);
             }
        });
        Pagebutton[2] = findViewById(R.id.page3);
        Pagebutton[2].setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 MyVar.mPageNum=2;
                 update_selector();
                 flag_duplicates();
                 mpagelabelA.setSelection(MyVar.mSnrLabel[MyVar.mProdNum]);
             }
        });
        // Buttons for pages 4 to 10 are hidden and disabled by the timer whenever mViewLayout is
        // not 0, which leaves only pages 1 to 3 to press.
        Pagebutton[3] = findViewById(R.id.page4);
        Pagebutton[3].setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 MyVar.mPageNum=3;
                 update_selector();
                 flag_duplicates();
                 mpagelabelA.setSelection(MyVar.mSnrLabel[MyVar.mProdNum]);
             }
        });
        Pagebutton[4] = findViewById(R.id.page5);
        Pagebutton[4].setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 MyVar.mPageNum=4;
                 update_selector();
                 flag_duplicates();
                 mpagelabelA.setSelection(MyVar.mSnrLabel[MyVar.mProdNum]);
             }
        });
        Pagebutton[5] = findViewById(R.id.page6);
        Pagebutton[5].setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 MyVar.mPageNum=5;
                 update_selector();
                 flag_duplicates();
                 mpagelabelA.setSelection(MyVar.mSnrLabel[MyVar.mProdNum]);
             }
        });
        Pagebutton[6] = findViewById(R.id.page7);
        Pagebutton[6].setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 MyVar.mPageNum=6;
                 update_selector();
                 flag_duplicates();
                 mpagelabelA.setSelection(MyVar.mSnrLabel[MyVar.mProdNum]);
             }
        });
        Pagebutton[7] = findViewById(R.id.page8);
        Pagebutton[7].setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 MyVar.mPageNum=7;
                 update_selector();
                 flag_duplicates();
                 mpagelabelA.setSelection(MyVar.mSnrLabel[MyVar.mProdNum]);
             }
        });
        Pagebutton[8] = findViewById(R.id.page9);
        Pagebutton[8].setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 MyVar.mPageNum=8;
                 update_selector();
                 flag_duplicates();
                 mpagelabelA.setSelection(MyVar.mSnrLabel[MyVar.mProdNum]);
             }
        });
        Pagebutton[9] = findViewById(R.id.page10);
        Pagebutton[9].setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 MyVar.mPageNum=9;
                 update_selector();
                 flag_duplicates();
                 mpagelabelA.setSelection(MyVar.mSnrLabel[MyVar.mProdNum]);
             }
        });

        
		} // *************** End On Create *****************


    @Override
    public void onStart() {
	    super.onStart();
	    // The update task starts here on every start and is removed only in onDestroy, so it keeps
	    // running between onStop and a later onStart.
	    Log.e(TAG, "++ ON START ++");

	    // Start up the repeating update task
	    startTimer();
    }

    @Override
    public synchronized void onResume() {
	    super.onResume();
	    Log.e(TAG, "+ ON RESUME +");

    	    // This screen sets the shared visibility flag while it is in the foreground and clears
    	    // it in onPause.
    	    MyVar.mMyAppVisible = true;
    }

    @Override
    public synchronized void onPause() {
	    super.onPause();
	    Log.e(TAG, "- ON PAUSE -");

    	    MyVar.mMyAppVisible = false;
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
	    // Drops the pending update so the task no longer reposts itself or touches this destroyed
	    // activity's views.
	    mHandler.removeCallbacks(update);

    	    finish();

    }

    /**
     * Runs every second. It repaints the product and page highlights, page button visibility and
     * the product summary. It then copies the 24 label boxes back into mSnrText for the current
     * product and page. The label boxes also store typed text as it changes.
     */
    private Runnable update = new Runnable()
    {
        public void run()
        {
        		int cnt;

	        // Blue 0xFF0000FF marks the selected product and grey 0xFFD0D0D0 marks the others; an
	        // mProdNum outside 0 to 2 matches no branch and leaves the previous colours.
	        if (MyVar.mProdNum == 0) {
				Prodbutton[0].setBackgroundColor(0xFF0000FF);
				Prodbutton[1].setBackgroundColor(0xFFD0D0D0);
				Prodbutton[2].setBackgroundColor(0xFFD0D0D0);
			}
			else if (MyVar.mProdNum == 1) {
				Prodbutton[0].setBackgroundColor(0xFFD0D0D0);
				Prodbutton[1].setBackgroundColor(0xFF0000FF);
				Prodbutton[2].setBackgroundColor(0xFFD0D0D0);
			}
			else if (MyVar.mProdNum == 2) {
				Prodbutton[0].setBackgroundColor(0xFFD0D0D0);
				Prodbutton[1].setBackgroundColor(0xFFD0D0D0);
				Prodbutton[2].setBackgroundColor(0xFF0000FF);
			}


	        // Any mViewLayout other than 0 hides and disables pages 4 to 10 so they cannot be
	        // pressed; pages 1 to 3 are never changed here.
	        if (MyVar.mViewLayout == 0) {
				Pagebutton[3].setVisibility(View.VISIBLE);
				Pagebutton[3].setEnabled(true);
				Pagebutton[4].setVisibility(View.VISIBLE);
				Pagebutton[4].setEnabled(true);
				Pagebutton[5].setVisibility(View.VISIBLE);
				Pagebutton[5].setEnabled(true);
				Pagebutton[6].setVisibility(View.VISIBLE);
				Pagebutton[6].setEnabled(true);
				Pagebutton[7].setVisibility(View.VISIBLE);
				Pagebutton[7].setEnabled(true);
				Pagebutton[8].setVisibility(View.VISIBLE);
				Pagebutton[8].setEnabled(true);
				Pagebutton[9].setVisibility(View.VISIBLE);
				Pagebutton[9].setEnabled(true);
	        } else {
				Pagebutton[3].setVisibility(View.INVISIBLE);
				Pagebutton[3].setEnabled(false);
				Pagebutton[4].setVisibility(View.INVISIBLE);
				Pagebutton[4].setEnabled(false);
				Pagebutton[5].setVisibility(View.INVISIBLE);
				Pagebutton[5].setEnabled(false);
				Pagebutton[6].setVisibility(View.INVISIBLE);
				Pagebutton[6].setEnabled(false);
				Pagebutton[7].setVisibility(View.INVISIBLE);
				Pagebutton[7].setEnabled(false);
				Pagebutton[8].setVisibility(View.INVISIBLE);
				Pagebutton[8].setEnabled(false);
				Pagebutton[9].setVisibility(View.INVISIBLE);
				Pagebutton[9].setEnabled(false);
	        }
	
	        // Exactly one of the ten page buttons is painted blue; an mPageNum outside 0 to 9
	        // matches no branch and leaves the old colours.
	        if (MyVar.mPageNum == 0) {
				Pagebutton[0].setBackgroundColor(0xFF0000FF);
				Pagebutton[1].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[2].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[3].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[4].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[5].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[6].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[7].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[8].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[9].setBackgroundColor(0xFFD0D0D0);
	        }
	        else if (MyVar.mPageNum == 1) {
				Pagebutton[0].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[1].setBackgroundColor(0xFF0000FF);
				Pagebutton[2].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[3].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[4].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[5].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[6].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[7].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[8].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[9].setBackgroundColor(0xFFD0D0D0);
	        }
	        else if (MyVar.mPageNum == 2) {
				Pagebutton[0].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[1].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[2].setBackgroundColor(0xFF0000FF);
				Pagebutton[3].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[4].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[5].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[6].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[7].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[8].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[9].setBackgroundColor(0xFFD0D0D0);
	        }
	        else if (MyVar.mPageNum == 3) {
				Pagebutton[0].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[1].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[2].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[3].setBackgroundColor(0xFF0000FF);
				Pagebutton[4].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[5].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[6].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[7].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[8].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[9].setBackgroundColor(0xFFD0D0D0);
	        }
	        else if (MyVar.mPageNum == 4) {
				Pagebutton[0].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[1].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[2].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[3].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[4].setBackgroundColor(0xFF0000FF);
				Pagebutton[5].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[6].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[7].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[8].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[9].setBackgroundColor(0xFFD0D0D0);
	        }
	        else if (MyVar.mPageNum == 5) {
				Pagebutton[0].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[1].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[2].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[3].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[4].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[5].setBackgroundColor(0xFF0000FF);
				Pagebutton[6].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[7].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[8].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[9].setBackgroundColor(0xFFD0D0D0);
	        }
	        else if (MyVar.mPageNum == 6) {
				Pagebutton[0].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[1].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[2].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[3].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[4].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[5].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[6].setBackgroundColor(0xFF0000FF);
				Pagebutton[7].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[8].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[9].setBackgroundColor(0xFFD0D0D0);
	        }
	        else if (MyVar.mPageNum == 7) {
				Pagebutton[0].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[1].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[2].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[3].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[4].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[5].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[6].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[7].setBackgroundColor(0xFF0000FF);
				Pagebutton[8].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[9].setBackgroundColor(0xFFD0D0D0);
	        }
	        else if (MyVar.mPageNum == 8) {
				Pagebutton[0].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[1].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[2].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[3].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[4].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[5].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[6].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[7].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[8].setBackgroundColor(0xFF0000FF);
				Pagebutton[9].setBackgroundColor(0xFFD0D0D0);
	        }
	        else if (MyVar.mPageNum == 9) {
				Pagebutton[0].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[1].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[2].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[3].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[4].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[5].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[6].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[7].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[8].setBackgroundColor(0xFFD0D0D0);
				Pagebutton[9].setBackgroundColor(0xFF0000FF);
	        }

			// Redrawn every tick, so changes to these MyVar values show within a second.
			if (MyVar.mSpaceUnit == 0) {
				mprodA_space.setText(Float.toString(MyVar.mSpacing[MyVar.mProdNum]) + " inch"); 
			} else {
				mprodA_space.setText(Float.toString(MyVar.mSpacing[MyVar.mProdNum]*GlobalVariables.INCH_2_MM) + " mm"); 		}
			mprodA_alarm.setText(Integer.toString(MyVar.mAlarm[MyVar.mProdNum])); 
			mprodA_jet.setText(ProdJetadapter.getItem(MyVar.mJetsel[MyVar.mProdNum]).toString()); 
		    // Three decimals, so 0.5 becomes 0.500.
		    mprodA_cal.setText(String.format("%.3f",MyVar.mFlowCal[MyVar.mProdNum]));

			// Button clicks and this task both run on the UI thread, so any product or page change
			// has already reloaded the boxes and each box is written back into the slot it was
			// loaded from.
			for (cnt=0; cnt<24; cnt++) {
				MyVar.mSnrText[MyVar.mProdNum][MyVar.mPageNum][cnt] = mSnrLabel[cnt].getText().toString();
			}

	        // Repeat the task
            mHandler.postDelayed(update, 1000); 
        }
    };


	/**
	 * Removing first keeps a single chain; because update reposts itself, two pending posts would
	 * both keep running and repaint twice a second.
	 */
	private void startTimer() {
	    // Remove any old schedule
	    mHandler.removeCallbacks(update);
	    
	    // Start the update every second
	    mHandler.postDelayed(update, 1000);
	    
	}
	

    /**
     * Loads the current product and page into the 24 rows. A stored position at or past its
     * adapter's count is reset to 0 in MyVar as well as on screen, so if an array had 9 entries a
     * stored 12 becomes 0. A null stored label shows as empty text, and the label watcher then
     * stores that empty string.
     */
    public void update_selector() {

        for (int cnt=0; cnt<24; cnt++) {

	    		mSnrLabel[cnt].setText(MyVar.mSnrText[MyVar.mProdNum][MyVar.mPageNum][cnt]);

	    		if (MyVar.mSnrNode[MyVar.mProdNum][MyVar.mPageNum][cnt] < SnrNodeAdapter[cnt].getCount()) {
	    			mSnrNode[cnt].setSelection(MyVar.mSnrNode[MyVar.mProdNum][MyVar.mPageNum][cnt]);
	    		} else  {
	    			MyVar.mSnrNode[MyVar.mProdNum][MyVar.mPageNum][cnt] = 0;
	    			mSnrNode[cnt].setSelection(MyVar.mSnrNode[MyVar.mProdNum][MyVar.mPageNum][cnt]);
	    		}

	    		if (MyVar.mSnrDiv[MyVar.mProdNum][MyVar.mPageNum][cnt] < SnrDivAdapter[cnt].getCount()) {
	    			mSnrDiv[cnt].setSelection(MyVar.mSnrDiv[MyVar.mProdNum][MyVar.mPageNum][cnt]);
	    		} else  {
	    			MyVar.mSnrDiv[MyVar.mProdNum][MyVar.mPageNum][cnt] = 0;
	    			mSnrDiv[cnt].setSelection(MyVar.mSnrDiv[MyVar.mProdNum][MyVar.mPageNum][cnt]);
	    		}

	    		if (MyVar.mSnrCh[MyVar.mProdNum][MyVar.mPageNum][cnt] < SnrChAdapter[cnt].getCount()) {
	    			mSnrCh[cnt].setSelection(MyVar.mSnrCh[MyVar.mProdNum][MyVar.mPageNum][cnt]);
	    		} else  {
	    			MyVar.mSnrCh[MyVar.mProdNum][MyVar.mPageNum][cnt] = 0;
	    			mSnrCh[cnt].setSelection(MyVar.mSnrCh[MyVar.mProdNum][MyVar.mPageNum][cnt]);
	    		}
	    }
    }

    /**
     * Colours the 24 rows of the current page. A row turns red when another row anywhere in the 3
     * products and 10 pages uses the same node, divide and sensor triple. It turns yellow when its
     * node position is above MyVar.mLpInpCnt, or when that node's type entry is 0x81 and its
     * divide is 1 or more. Otherwise it turns grey, and red wins over yellow. Each call reads only
     * MyVar, not the widgets, and makes up to 24 × 720 comparisons.
     */
    public void flag_duplicates() {

        int cnt1,cnt2,cnt3,cnt4;
        int mflag;

        for (cnt1=0; cnt1<24; cnt1++) {

				// First flag if any sensors are set the same
	    			mflag = 0;
				// A row with node position 0 is never tested for duplicates, and rows elsewhere
				// with node 0 are never counted as matches.
				if (MyVar.mSnrNode[MyVar.mProdNum][MyVar.mPageNum][cnt1] != 0) {

					for (cnt2=0; cnt2<3; cnt2++) {
						for (cnt3=0; cnt3<10; cnt3++) {
							for (cnt4=0; cnt4<24; cnt4++) {

								// Skips only the row being tested; an identical triple in the same
								// row number on another page or product still counts.
								if ((MyVar.mProdNum != cnt2) || (MyVar.mPageNum != cnt3) || (cnt1 != cnt4)) {
									if (MyVar.mSnrNode[cnt2][cnt3][cnt4] != 0) {
										if ((MyVar.mSnrNode[MyVar.mProdNum][MyVar.mPageNum][cnt1] == MyVar.mSnrNode[cnt2][cnt3][cnt4]) &&
									    	  	  (MyVar.mSnrDiv[MyVar.mProdNum][MyVar.mPageNum][cnt1] == MyVar.mSnrDiv[cnt2][cnt3][cnt4]) &&
									    	  	  (MyVar.mSnrCh[MyVar.mProdNum][MyVar.mPageNum][cnt1] == MyVar.mSnrCh[cnt2][cnt3][cnt4])) {
										     // Only whether mflag is nonzero matters below; the
										     // exact count is not used.
										     mflag = mflag + 1;
									    }
									}
								}
							}
						}
					}
				}

				if (mflag > 0) {
					mSnrNode[cnt1].setBackgroundColor(0xFFFF8080);
					mSnrDiv[cnt1].setBackgroundColor(0xFFFF8080);
					mSnrCh[cnt1].setBackgroundColor(0xFFFF8080);
				} else if (MyVar.mSnrNode[MyVar.mProdNum][MyVar.mPageNum][cnt1] > MyVar.mLpInpCnt) {
					mSnrNode[cnt1].setBackgroundColor(0xFFFFFF00);
					mSnrDiv[cnt1].setBackgroundColor(0xFFFFFF00);
					mSnrCh[cnt1].setBackgroundColor(0xFFFFFF00);
				} else if ((MyVar.mSnrNode[MyVar.mProdNum][MyVar.mPageNum][cnt1] != 0) && (MyVar.mType[MyVar.mSnrNode[MyVar.mProdNum][MyVar.mPageNum][cnt1]-1] == 0x81) && (MyVar.mSnrDiv[MyVar.mProdNum][MyVar.mPageNum][cnt1] >= 1)) {
					mSnrNode[cnt1].setBackgroundColor(0xFFFFFF00);
					mSnrDiv[cnt1].setBackgroundColor(0xFFFFFF00);
					mSnrCh[cnt1].setBackgroundColor(0xFFFFFF00);
				} else {
					// Rows that no longer match any rule return to grey, which is why the whole
					// page is recomputed after every change.
					mSnrNode[cnt1].setBackgroundColor(0xFFD0D0D0);
					mSnrDiv[cnt1].setBackgroundColor(0xFFD0D0D0);
					mSnrCh[cnt1].setBackgroundColor(0xFFD0D0D0);
				}
        }
    } // **** End of Duplicates Method

    /**
     * Finds which of the 72 sensor spinners fired, stores its position in the current product and
     * page slot and recolours the page, returning at the first match. Otherwise the label
     * spinner's position becomes this product's label choice, and any other AdapterView is
     * ignored.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	      int cntr;

	      for (cntr=0; cntr<24; cntr++) {
	          if (parent == mSnrNode[cntr]) {
				   MyVar.mSnrNode[MyVar.mProdNum][MyVar.mPageNum][cntr] = pos;
				   flag_duplicates();
				   return;
			   }
			   if (parent == mSnrDiv[cntr]) {
				   MyVar.mSnrDiv[MyVar.mProdNum][MyVar.mPageNum][cntr] = pos;
				   flag_duplicates();
				   return;
			   }
			   if (parent == mSnrCh[cntr]) {
				   MyVar.mSnrCh[MyVar.mProdNum][MyVar.mPageNum][cntr] = pos;
				   flag_duplicates();
				   return;
			   }
		    }

		    if (parent == mpagelabelA) {
				MyVar.mSnrLabel[MyVar.mProdNum] = pos;
			}

    }

    /**
     * index is a position in MyVar.LabelList, and the same index is used in MyVar.mProdLabel.
     * Accept with an empty box changes nothing; any other text replaces both entries and refreshes
     * the label spinner.
     */
    public void change_label(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title shows the current name between asterisks.
        builder.setTitle(String.format(getText(R.string.snrsetup_changelabel) + " - *%s*", pagelabelAdapter.getItem(index))); //Shows Field Heading

        // Edit text box to enter the new label
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT );
        builder.setView(input);  //Make that text box a part of the dialog box

        builder.setMessage(getText(R.string.snrsetup_enterlabel) + " : ");  // Tells the user what to do
        builder.setPositiveButton(getText(R.string.accept), new DialogInterface.OnClickListener() { // Tells the code what to do when the yes button is clicked

            @Override
            //when OK button is pressed run this code
            public void onClick(DialogInterface dialog, int which) {
                if (input.getText().length() != 0) {
				             MyVar.LabelList.set(index, input.getText().toString());
				             MyVar.mProdLabel[index] = input.getText().toString();
				             // Dialog button callbacks already run on the UI thread, so
				             // runOnUiThread performs the refresh at once.
				             runOnUiThread(new Runnable() {    
					                 public void run() {
					                     pagelabelAdapter.notifyDataSetChanged();
					                 }
                        });
                }
             }     
         });
         AlertDialog dialog = builder.create();
         // Center the dialog on screen
         WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
         lp.gravity = Gravity.CENTER;
         dialog.getWindow().setAttributes(lp);
         // show it
         dialog.show();
    }

	/**
	 * No stored value changes when a spinner loses its selection.
	 */
	@Override
    public void onNothingSelected(AdapterView<?> parent) { }

        /**
         * Shows a long toast with the text of the chosen item for any AdapterView it is attached
         * to.
         */
        public class Spinner_Listener implements AdapterView.OnItemSelectedListener {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, 
                                           View view, 
                                           int pos, long id) {
                Toast.makeText(adapterView.getContext(), 
                   "On Item Select : \n" + adapterView.getItemAtPosition(pos).toString(),Toast.LENGTH_LONG).show();

            } 
 

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        }

    
}
