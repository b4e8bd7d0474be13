/*
 * Edits app-wide settings kept in the GlobalVariables application object, MyVar. onCreate copies
 * MyVar into the text fields, spinners and unit labels, and wires their listeners. onStart then
 * starts a one-second Handler loop that parses the text fields back into MyVar. Spinner choices
 * and unit taps write MyVar at once, through onItemSelected and the click handlers. Speed and
 * spacing stay in MyVar in one unit and are only scaled for display, so every path that writes or
 * reads such a field applies the same factor. onDestroy stops the loop and copies some fields a
 * final time.
 */
package lanvobex.wilger_flow_wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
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

import java.util.ArrayList;

/**
 * Also serves as the selection listener for all six spinners set up in onCreate, and tells them
 * apart by reference in onItemSelected.
 */
public class Seedersetup extends Activity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "Systemsetup";
    /**
     * Assigned from getApplicationContext in onCreate, so it is null until then; every handler and
     * the loop assume onCreate has run.
     */
    protected GlobalVariables MyVar;

    private EditText mCnt;
    private EditText mSerial;
    private EditText mErr;
    private EditText mPageScroll;
    private Spinner mViewLayout;
    private TextView mSpeedmphunit;
    private TextView mSpeedkphunit;
    private TextView mProd1_space_inchunit;
    private TextView mProd1_space_mmunit;
    private TextView mProd2_space_inchunit;
    private TextView mProd2_space_mmunit;
    private TextView mProd3_space_inchunit;
    private TextView mProd3_space_mmunit;
    private Spinner mFlowUnit;
    private TextView mScrollOff;
    private Spinner mAppUnit;
    private EditText mAvgSpeed;
    /**
     * Each of these arrays holds one widget per product row, index 0 to 2, matching the prod1 to
     * prod3 views and the three-entry MyVar arrays they edit.
     */
    private EditText mProdSpacing[] = new EditText[3];
    private EditText mProdAlarm[] = new EditText[3];
    private Spinner mProdJet[] = new Spinner[3];
    private EditText mProdCal[] = new EditText[3];

    private Button mFactoryButton;
    private TextView mGpsEnable;
    /**
     * Boxed and null until onCreate sets it; onItemSelected unboxes it, so it must be assigned
     * before any view layout callback runs.
     */
    private Boolean mInit;

    /**
     * Created with no looper argument while the activity is built on the main thread, so the
     * update loop runs on the UI thread and may touch views directly.
     */
    private final Handler mHandler = new Handler();
    /**
     * Runs every second and copies each field into MyVar, skipping any field the keyboard is
     * currently editing so a half-typed value is not parsed. A field that is empty or holds no
     * number is skipped as well, and MyVar keeps its value.
     */
    private Runnable update = new Runnable()
    {
        public void run() {
            // Example: typing 25 stores 20 and rewrites the field to 20, so the text and MyVar
            // agree; the alarm fields below cap MyVar but leave their text alone.
            if(!mCnt.isInputMethodTarget() && GlobalVariables.isNumber(mCnt, true)) {
                MyVar.mLpInpCnt = Integer.valueOf(mCnt.getText().toString());
                if(MyVar.mLpInpCnt > 20) {
                    MyVar.mLpInpCnt = 20;
                    mCnt.setText(Integer.toString(MyVar.mLpInpCnt));
                }
            }
            // The second isNumber argument is true for the whole-number fields here and false for
            // the decimal ones.
            if(!mErr.isInputMethodTarget() && GlobalVariables.isNumber(mErr, true)) MyVar.mErrHist = Integer.valueOf(mErr.getText().toString());
            // The serial is copied with no check, so an empty field stores an empty string.
            if(!mSerial.isInputMethodTarget()) MyVar.mSSIDSerial = mSerial.getText().toString();
            if(!mPageScroll.isInputMethodTarget() && GlobalVariables.isNumber(mPageScroll, true)) MyVar.mPageScroll = Integer.valueOf(mPageScroll.getText().toString());

            // String.format writes decimals in the default locale, which can give a comma, so a
            // comma is swapped for a point before Float.valueOf. Example: "12,5" becomes 12.5;
            // with mSpeedUnit 1 it is then divided by MPH_2_KPH, so MyVar keeps the unit shown
            // when mSpeedUnit is 0.
            if(!mAvgSpeed.isInputMethodTarget() && GlobalVariables.isNumber(mAvgSpeed, false)) {
                if(MyVar.mSpeedUnit == 0)
                    MyVar.mAvgSpeed = Float.valueOf(mAvgSpeed.getText().toString().contains(",") ? mAvgSpeed.getText().toString().replace(',', '.') : mAvgSpeed.getText().toString());
                else
                    MyVar.mAvgSpeed = Float.valueOf(mAvgSpeed.getText().toString().contains(",") ? mAvgSpeed.getText().toString().replace(',', '.') : mAvgSpeed.getText().toString())/GlobalVariables.MPH_2_KPH;
            }
            // Restyled on every tick, so a unit change made elsewhere, such as by the factory
            // reset, shows within a second.
            if(MyVar.mSpeedUnit == 0) {
                mSpeedmphunit.setTypeface(null, Typeface.BOLD_ITALIC);
                mSpeedkphunit.setTypeface(null, Typeface.NORMAL);
            }
            else {
                mSpeedkphunit.setTypeface(null, Typeface.BOLD_ITALIC);
                mSpeedmphunit.setTypeface(null, Typeface.NORMAL);
            }

            // Calibration has no unit switch and is stored as typed, after the same comma
            // handling.
            if(!mProdCal[0].isInputMethodTarget() && GlobalVariables.isNumber(mProdCal[0], false)) MyVar.mFlowCal[0] = Float.valueOf(mProdCal[0].getText().toString().contains(",") ? mProdCal[0].getText().toString().replace(',', '.') : mProdCal[0].getText().toString());
            // With mSpaceUnit 1 the field shows the stored spacing times INCH_2_MM, so dividing
            // here undoes that; a value shown to two decimals may come back off by that rounding.
            if(!mProdSpacing[0].isInputMethodTarget() && GlobalVariables.isNumber(mProdSpacing[0], false)) {
                if(MyVar.mSpaceUnit == 0)
                    MyVar.mSpacing[0] = Float.valueOf(mProdSpacing[0].getText().toString().contains(",") ? mProdSpacing[0].getText().toString().replace(',', '.') : mProdSpacing[0].getText().toString());
                else
                    MyVar.mSpacing[0] = Float.valueOf(mProdSpacing[0].getText().toString().contains(",") ? mProdSpacing[0].getText().toString().replace(',', '.') : mProdSpacing[0].getText().toString())/GlobalVariables.INCH_2_MM;
            }
            // Capped at 100 in MyVar only; the field keeps the typed text, so 150 stays on screen
            // while 100 is stored on every tick.
            if(!mProdAlarm[0].isInputMethodTarget() && GlobalVariables.isNumber(mProdAlarm[0], true)) {
                if(Integer.valueOf(mProdAlarm[0].getText().toString()) > 100) {
                    MyVar.mAlarm[0] = 100;
                }
                else {
                    MyVar.mAlarm[0] = Integer.valueOf(mProdAlarm[0].getText().toString());
                }
            }

            // Rows 1 and 2 repeat the row 0 steps with their own index.
            if(!mProdCal[1].isInputMethodTarget() && GlobalVariables.isNumber(mProdCal[1], false)) MyVar.mFlowCal[1] = Float.valueOf(mProdCal[1].getText().toString().contains(",") ? mProdCal[1].getText().toString().replace(',', '.') : mProdCal[1].getText().toString());
            if(!mProdSpacing[1].isInputMethodTarget() && GlobalVariables.isNumber(mProdSpacing[1], false)) {
                if(MyVar.mSpaceUnit == 0)
                    MyVar.mSpacing[1] = Float.valueOf(mProdSpacing[1].getText().toString().contains(",") ? mProdSpacing[1].getText().toString().replace(',', '.') : mProdSpacing[1].getText().toString());
                else
                    MyVar.mSpacing[1] = Float.valueOf(mProdSpacing[1].getText().toString().contains(",") ? mProdSpacing[1].getText().toString().replace(',', '.') : mProdSpacing[1].getText().toString())/GlobalVariables.INCH_2_MM;
            }
            if(!mProdAlarm[1].isInputMethodTarget() && GlobalVariables.isNumber(mProdAlarm[1], true)) {
                if(Integer.valueOf(mProdAlarm[1].getText().toString()) > 100) {
                    MyVar.mAlarm[1] = 100;
                }
                else {
                    MyVar.mAlarm[1] = Integer.valueOf(mProdAlarm[1].getText().toString());
                }
            }

            if(!mProdCal[2].isInputMethodTarget() && GlobalVariables.isNumber(mProdCal[2], false)) MyVar.mFlowCal[2] = Float.valueOf(mProdCal[2].getText().toString().contains(",")?mProdCal[2].getText().toString().replace(',', '.'):mProdCal[2].getText().toString());
            if(!mProdSpacing[2].isInputMethodTarget() && GlobalVariables.isNumber(mProdSpacing[2], false)) {
                if(MyVar.mSpaceUnit == 0)
                    MyVar.mSpacing[2] = Float.valueOf(mProdSpacing[2].getText().toString().contains(",") ? mProdSpacing[2].getText().toString().replace(',', '.') : mProdSpacing[2].getText().toString());
                else
                    MyVar.mSpacing[2] = Float.valueOf(mProdSpacing[2].getText().toString().contains(",") ? mProdSpacing[2].getText().toString().replace(',', '.') : mProdSpacing[2].getText().toString())/GlobalVariables.INCH_2_MM;
            }
            if(!mProdAlarm[2].isInputMethodTarget() && GlobalVariables.isNumber(mProdAlarm[2], true)) {
                if(Integer.valueOf(mProdAlarm[2].getText().toString()) > 100) {
                    MyVar.mAlarm[2] = 100;
                }
                else {
                    MyVar.mAlarm[2] = Integer.valueOf(mProdAlarm[2].getText().toString());
                }
            }

            // Exactly one label of each inch and mm pair is bold italic, chosen by mSpaceUnit
            // alone and the same for all three rows.
            if(MyVar.mSpaceUnit == 0) {
                mProd1_space_inchunit.setTypeface(null, Typeface.BOLD_ITALIC);mProd1_space_mmunit.setTypeface(null, Typeface.NORMAL);
                mProd2_space_inchunit.setTypeface(null, Typeface.BOLD_ITALIC);mProd2_space_mmunit.setTypeface(null, Typeface.NORMAL);
                mProd3_space_inchunit.setTypeface(null, Typeface.BOLD_ITALIC);mProd3_space_mmunit.setTypeface(null, Typeface.NORMAL);
            }
            else {
                mProd1_space_inchunit.setTypeface(null, Typeface.NORMAL);mProd1_space_mmunit.setTypeface(null, Typeface.BOLD_ITALIC);
                mProd2_space_inchunit.setTypeface(null, Typeface.NORMAL);mProd2_space_mmunit.setTypeface(null, Typeface.BOLD_ITALIC);
                mProd3_space_inchunit.setTypeface(null, Typeface.NORMAL);mProd3_space_mmunit.setTypeface(null, Typeface.BOLD_ITALIC);
            }

            // Re-posting at the end keeps a single one-second chain; removeCallbacks in startTimer
            // or onDestroy ends it.
            mHandler.postDelayed(update, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Log
        Log.e(TAG, "+++ ON CREATE +++");
        // The layout must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.seeder_setup);

        WindowCompat.enableEdgeToEdge(getWindow());

        //Pointer to Global class
        MyVar = ((GlobalVariables)getApplicationContext());

        mCnt            = findViewById(R.id.input1);
        mSerial         = findViewById(R.id.input2);
        mErr            = findViewById(R.id.input3);
        mPageScroll     = findViewById(R.id.input4);
        mViewLayout     = findViewById(R.id.inputviewtype);
        // Each spinner gets its own adapter built from a string array, with one layout for the
        // closed spinner and the platform layout for its drop-down list.
        ArrayAdapter<CharSequence> viewlayout_adapter = ArrayAdapter.createFromResource(this, R.array.viewlayout_arrays, R.layout.nodespinner);
        viewlayout_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mViewLayout.setAdapter(viewlayout_adapter);
        mViewLayout.setSelection(MyVar.mViewLayout);
        mViewLayout.setOnItemSelectedListener(this);
        // Set false so the first selection callback for mViewLayout, which the spinner fires on
        // its own after setup, opens no dialog. Only a later user choice above 0 shows the
        // disclaimer. It is set here, not on resume, since a resume brings no such callback.
        mInit = false;

        mSpeedmphunit = findViewById(R.id.speedmphunits);
        // Switching units changes only how the speed is shown. MyVar.mAvgSpeed is left as it is
        // and the field is rewritten in the new unit, so the loop's next parse, which now divides
        // or not by the new mSpeedUnit, returns the same stored value. Example: a stored 12.0
        // shows as 12.0 for unit 0, and as 12.0 times MPH_2_KPH to one decimal for unit 1.
        mSpeedmphunit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MyVar.mSpeedUnit = 0;
                mAvgSpeed.setText(String.format("%.1f", MyVar.mAvgSpeed));
            }
        });
        mSpeedkphunit = findViewById(R.id.speedkphunits);
        mSpeedkphunit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MyVar.mSpeedUnit = 1;
                mAvgSpeed.setText(String.format("%.1f", MyVar.mAvgSpeed*GlobalVariables.MPH_2_KPH));
            }
        });

        mProd1_space_inchunit = findViewById(R.id.prod1_space_inchunit);
        // Every inch label does the same thing, and so does every mm label. Each sets the one
        // shared mSpaceUnit and rewrites all three spacing fields, because one unit applies to
        // every row.
        mProd1_space_inchunit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MyVar.mSpaceUnit = 0;
                // The text is rewritten together with the unit change. If only the unit changed,
                // the next tick would scale the old text by the wrong factor: an inch value of 16
                // would be divided by INCH_2_MM as if it were 16 mm.
                mProdSpacing[0].setText(String.format("%.2f", MyVar.mSpacing[0]));
                mProdSpacing[1].setText(String.format("%.2f", MyVar.mSpacing[1]));
                mProdSpacing[2].setText(String.format("%.2f", MyVar.mSpacing[2]));
            }
        });
        mProd1_space_mmunit = findViewById(R.id.prod1_space_mmunit);
        mProd1_space_mmunit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MyVar.mSpaceUnit = 1;
                mProdSpacing[0].setText(String.format("%.2f", MyVar.mSpacing[0]*GlobalVariables.INCH_2_MM));
                mProdSpacing[1].setText(String.format("%.2f", MyVar.mSpacing[1]*GlobalVariables.INCH_2_MM));
                mProdSpacing[2].setText(String.format("%.2f", MyVar.mSpacing[2]*GlobalVariables.INCH_2_MM));
            }
        });
        // Same as the row 1 labels; a label in any row switches every row.
        mProd2_space_inchunit = findViewById(R.id.prod2_space_inchunit);
        mProd2_space_inchunit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MyVar.mSpaceUnit = 0;
                mProdSpacing[0].setText(String.format("%.2f", MyVar.mSpacing[0]));
                mProdSpacing[1].setText(String.format("%.2f", MyVar.mSpacing[1]));
                mProdSpacing[2].setText(String.format("%.2f", MyVar.mSpacing[2]));
            }
        });
        mProd2_space_mmunit = findViewById(R.id.prod2_space_mmunit);
        mProd2_space_mmunit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MyVar.mSpaceUnit = 1;
                mProdSpacing[0].setText(String.format("%.2f", MyVar.mSpacing[0]*GlobalVariables.INCH_2_MM));
                mProdSpacing[1].setText(String.format("%.2f", MyVar.mSpacing[1]*GlobalVariables.INCH_2_MM));
                mProdSpacing[2].setText(String.format("%.2f", MyVar.mSpacing[2]*GlobalVariables.INCH_2_MM));
            }
        });
        mProd3_space_inchunit = findViewById(R.id.prod3_space_inchunit);
        mProd3_space_inchunit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MyVar.mSpaceUnit = 0;
                mProdSpacing[0].setText(String.format("%.2f", MyVar.mSpacing[0]));
                mProdSpacing[1].setText(String.format("%.2f", MyVar.mSpacing[1]));
                mProdSpacing[2].setText(String.format("%.2f", MyVar.mSpacing[2]));
            }
        });
        mProd3_space_mmunit = findViewById(R.id.prod3_space_mmunit);
        mProd3_space_mmunit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MyVar.mSpaceUnit = 1;
                mProdSpacing[0].setText(String.format("%.2f", MyVar.mSpacing[0]*GlobalVariables.INCH_2_MM));
                mProdSpacing[1].setText(String.format("%.2f", MyVar.mSpacing[1]*GlobalVariables.INCH_2_MM));
                mProdSpacing[2].setText(String.format("%.2f", MyVar.mSpacing[2]*GlobalVariables.INCH_2_MM));
            }
        });

        // The flow unit and app unit spinners write their position straight into MyVar in
        // onItemSelected; the loop does not touch them.
        mFlowUnit   = findViewById(R.id.input5);
        ArrayAdapter<CharSequence> flowunit_adapter = ArrayAdapter.createFromResource(this, R.array.flowunit_arrays, R.layout.nodespinner);
        flowunit_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFlowUnit.setAdapter(flowunit_adapter);
        mFlowUnit.setOnItemSelectedListener(this);
        mFlowUnit.setSelection(MyVar.mFlowUnits);

        // Only sets the text; the loop stores 0 in MyVar.mPageScroll on its next tick, or
        // onDestroy does.
        mScrollOff = findViewById(R.id.scrolloff);
        mScrollOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mPageScroll.setText(Integer.toString(0));
            }
        });

        mAppUnit   = findViewById(R.id.input6);
        ArrayAdapter<CharSequence> appunit_adapter = ArrayAdapter.createFromResource(this, R.array.appunit_arrays, R.layout.nodespinner);
        appunit_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAppUnit.setAdapter(appunit_adapter);
        mAppUnit.setOnItemSelectedListener(this);
        mAppUnit.setSelection(MyVar.mAppUnits);

        mAvgSpeed   = findViewById(R.id.input7);
        mProdSpacing[0]   = findViewById(R.id.prod1_space);
        mProdAlarm[0]     = findViewById(R.id.prod1_alarm);
        // Picking a jet in onItemSelected also overwrites this row's calibration field and MyVar
        // value with a fixed number for that position.
        mProdJet[0]       = findViewById(R.id.prod1_jet);
        ArrayAdapter<CharSequence> jetsel1_adapter = ArrayAdapter.createFromResource(this, R.array.jetselect_arrays, R.layout.nodespinner);
        jetsel1_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProdJet[0].setAdapter(jetsel1_adapter);
        mProdJet[0].setOnItemSelectedListener(this);
        mProdJet[0].setSelection(MyVar.mJetsel[0]);
        mProdCal[0]       = findViewById(R.id.prod1_cal);

        mProdSpacing[1]   = findViewById(R.id.prod2_space);
        mProdAlarm[1]     = findViewById(R.id.prod2_alarm);
        mProdJet[1]       = findViewById(R.id.prod2_jet);
        ArrayAdapter<CharSequence> jetsel2_adapter = ArrayAdapter.createFromResource(this, R.array.jetselect_arrays, R.layout.nodespinner);
        jetsel2_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProdJet[1].setAdapter(jetsel2_adapter);
        mProdJet[1].setOnItemSelectedListener(this);
        mProdJet[1].setSelection(MyVar.mJetsel[1]);
        mProdCal[1]       = findViewById(R.id.prod2_cal);

        mProdSpacing[2]   = findViewById(R.id.prod3_space);
        mProdAlarm[2]     = findViewById(R.id.prod3_alarm);
        mProdJet[2]       = findViewById(R.id.prod3_jet);
        ArrayAdapter<CharSequence> jetsel3_adapter = ArrayAdapter.createFromResource(this, R.array.jetselect_arrays, R.layout.nodespinner);
        jetsel3_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProdJet[2].setAdapter(jetsel3_adapter);
        mProdJet[2].setOnItemSelectedListener(this);
        mProdJet[2].setSelection(MyVar.mJetsel[2]);
        mProdCal[2]       = findViewById(R.id.prod3_cal);

        // Fields are filled only after every view is found, since the speed and spacing branches
        // below style labels and write fields across several rows at once.
        mCnt.setText(Integer.toString(MyVar.mLpInpCnt));
        mSerial.setText(MyVar.mSSIDSerial);
        mErr.setText(Integer.toString(MyVar.mErrHist));
        mPageScroll.setText(Integer.toString(MyVar.mPageScroll));
        // mSpeedUnit 0 shows the stored value as it is; any other value shows it times MPH_2_KPH,
        // to one decimal.
        if(MyVar.mSpeedUnit == 0) {
            mAvgSpeed.setText(String.format("%.1f",MyVar.mAvgSpeed));
            mSpeedmphunit.setTypeface(null, Typeface.BOLD_ITALIC);
            mSpeedkphunit.setTypeface(null, Typeface.NORMAL);
        }
        else {
            mAvgSpeed.setText(String.format("%.1f", MyVar.mAvgSpeed*GlobalVariables.MPH_2_KPH));
            mSpeedkphunit.setTypeface(null, Typeface.BOLD_ITALIC);
            mSpeedmphunit.setTypeface(null, Typeface.NORMAL);
        }
        // Spacing uses two decimals, and the mm branch multiplies by INCH_2_MM, the same factor
        // the loop divides by.
        if(MyVar.mSpaceUnit == 0) {
            mProdSpacing[0].setText(String.format("%.2f", MyVar.mSpacing[0]));
            mProdSpacing[1].setText(String.format("%.2f", MyVar.mSpacing[1]));
            mProdSpacing[2].setText(String.format("%.2f", MyVar.mSpacing[2]));
            mProd1_space_inchunit.setTypeface(null, Typeface.BOLD_ITALIC);mProd1_space_mmunit.setTypeface(null, Typeface.NORMAL);
            mProd2_space_inchunit.setTypeface(null, Typeface.BOLD_ITALIC);mProd2_space_mmunit.setTypeface(null, Typeface.NORMAL);
            mProd3_space_inchunit.setTypeface(null, Typeface.BOLD_ITALIC);mProd3_space_mmunit.setTypeface(null, Typeface.NORMAL);
        }
        else {
            mProdSpacing[0].setText(String.format("%.2f", MyVar.mSpacing[0]*GlobalVariables.INCH_2_MM));
            mProdSpacing[1].setText(String.format("%.2f", MyVar.mSpacing[1]*GlobalVariables.INCH_2_MM));
            mProdSpacing[2].setText(String.format("%.2f", MyVar.mSpacing[2]*GlobalVariables.INCH_2_MM));
            mProd1_space_inchunit.setTypeface(null, Typeface.NORMAL); mProd1_space_mmunit.setTypeface(null, Typeface.BOLD_ITALIC);
            mProd2_space_inchunit.setTypeface(null, Typeface.NORMAL); mProd2_space_mmunit.setTypeface(null, Typeface.BOLD_ITALIC);
            mProd3_space_inchunit.setTypeface(null, Typeface.NORMAL); mProd3_space_mmunit.setTypeface(null, Typeface.BOLD_ITALIC);
        }
        // Calibration is shown to three decimals, the same precision as the jet table values in
        // onItemSelected.
        mProdCal[0].setText(String.format("%.3f", MyVar.mFlowCal[0]));
        mProdAlarm[0].setText(Integer.toString(MyVar.mAlarm[0]));
        mProdCal[1].setText(String.format("%.3f", MyVar.mFlowCal[1]));
        mProdAlarm[1].setText(Integer.toString(MyVar.mAlarm[1]));
        mProdCal[2].setText(String.format("%.3f", MyVar.mFlowCal[2]));
        mProdAlarm[2].setText(Integer.toString(MyVar.mAlarm[2]));

        ///////////////////////////////////
        //  FactoryDefault
        ///////////////////////////////////
        mFactoryButton = findViewById(R.id.FactoryDefault);
        // Sets both the field texts and MyVar to the same defaults, since the loop copies the field
        // texts back into MyVar on later ticks. The units are reset to mph and inches, which
        // matches the plain numbers written here.
        mFactoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mSerial.setText("");
                mCnt.setText("8");
                mErr.setText("120");
                mPageScroll.setText("0");
                mAvgSpeed.setText("12.0");
                mProdCal[0].setText("11.792");mProdSpacing[0].setText("16");mProdAlarm[0].setText("20");
                mProdCal[1].setText("11.792");mProdSpacing[1].setText("16");mProdAlarm[1].setText("20");
                mProdCal[2].setText("11.792");mProdSpacing[2].setText("16");mProdAlarm[2].setText("20");

                { MyVar.mViewLayout = 0;mViewLayout.setSelection(MyVar.mViewLayout); }
                { MyVar.mFlowUnits = 0;mFlowUnit.setSelection(MyVar.mFlowUnits); }
                { MyVar.mAppUnits = 0;mAppUnit.setSelection(MyVar.mAppUnits); }
                // Settings that have no field on this screen are reset only in MyVar, among them
                // the PIN, the filter value and the current profile. Moving the view layout
                // spinner to 0 above raises onItemSelected with position 0, which stores 0 and
                // opens no dialog.
                MyVar.mPageNum = 0;
                MyVar.mPageScroll = 0;
                MyVar.mPrivatePin = 1111;
                MyVar.mSimpleView = false;
                MyVar.mHighfilter = 25000;
                MyVar.mCurrentProfile = 0;
                MyVar.mSpeedUnit = 0;
                MyVar.mSpaceUnit = 0;
                // For each of the three rows this clears the whole 10 by 24 sensor table and sets
                // label index ii; the disclaimer's accept button clears only entries 3 to 9.
                for(int ii =0;ii<3;ii++) {
                    MyVar.mLt[ii] = 0.0f;
                    MyVar.mJetsel[ii] = 0;
                    MyVar.mFlowCal[ii] = 11.792f;
                    MyVar.mSpacing[ii] = 16.0f;
                    MyVar.mAlarm[ii] = 20;
                    MyVar.mSnrLabel[ii] = ii;
                    for(int i=0; i<10;i++) {
                        for (int k = 0; k < 24; k++) {
                            MyVar.mSnrNode[ii][i][k] = 0;
                            MyVar.mSnrDiv[ii][i][k] = 0;
                            MyVar.mSnrCh[ii][i][k] = 0;
                            MyVar.mSnrText[ii][i][k] = "";
                        }
                    }
                }
                // A new list replaces the old one rather than clearing it, and is filled with six
                // entries, "default 0" to "default 5", the same strings written to mProdLabel.
                MyVar.LabelList = new ArrayList<>();
                for(int ii =0;ii< 6;ii++) {
                    MyVar.mProdLabel[ii] = String.format("default %d", ii);
                    MyVar.LabelList.add(MyVar.mProdLabel[ii]);
                }
            }
        });
    }

    /**
     * The loop starts here rather than in onCreate, so it restarts each time the activity starts
     * again; startTimer drops any pending run first.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");

        startTimer();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");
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

        // Stop the loop first so it does not touch views while the activity is torn down. After
        // that, the fields that hold a number are copied one last time.
        mHandler.removeCallbacks(update);
        // Only the count, serial, error, page scroll and calibration fields are copied here;
        // speed, spacing and alarms keep whatever the last loop tick stored. The count gets the
        // same cap of 20 as in the loop.
        if(GlobalVariables.isNumber(mCnt, true)) MyVar.mLpInpCnt = Integer.valueOf(mCnt.getText().toString());
        if(MyVar.mLpInpCnt > 20) MyVar.mLpInpCnt = 20;
        MyVar.mSSIDSerial = mSerial.getText().toString();
        if(GlobalVariables.isNumber(mErr, true)) MyVar.mErrHist = Integer.valueOf(mErr.getText().toString());
        if(GlobalVariables.isNumber(mPageScroll, true)) MyVar.mPageScroll = Integer.valueOf(mPageScroll.getText().toString());

        if(GlobalVariables.isNumber(mProdCal[0], false)) MyVar.mFlowCal[0] = Float.valueOf(mProdCal[0].getText().toString().contains(",") ? mProdCal[0].getText().toString().replace(',', '.') : mProdCal[0].getText().toString());
        if(GlobalVariables.isNumber(mProdCal[1], false)) MyVar.mFlowCal[1] = Float.valueOf(mProdCal[1].getText().toString().contains(",") ? mProdCal[1].getText().toString().replace(',', '.') : mProdCal[1].getText().toString());
        if(GlobalVariables.isNumber(mProdCal[2], false)) MyVar.mFlowCal[2] = Float.valueOf(mProdCal[2].getText().toString().contains(",") ? mProdCal[2].getText().toString().replace(',', '.') : mProdCal[2].getText().toString());

        this.finish();
    }

    /**
     * Removing first keeps a single pending run, so calling this from each onStart never doubles
     * the loop; the first tick comes one second later.
     */
    private void startTimer() {

        mHandler.removeCallbacks(update);

        mHandler.postDelayed(update, 1000);
    }

    /**
     * Shows a modal choice after the user picks a view layout above 0. show() returns at once, so
     * onItemSelected has already stored the picked position in MyVar.mViewLayout before either
     * button is pressed. Accept sets layout 1 and Cancel sets layout 0; both then move the spinner
     * to match, which calls onItemSelected again.
     */
    public void Layout_disclaimer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.seedsetup_disclaimer));
        builder.setMessage(getText(R.string.seedsetup_disclaimer2));

        builder.setPositiveButton(getText(R.string.accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MyVar.mViewLayout = 1;

                // Clears entries 3 to 9 of the second index for all three rows and all 24 entries,
                // and keeps 0 to 2.
                for (int ii = 0; ii < 3; ii++) {
                    for (int i = 3; i < 10; i++) {
                        for (int k = 0; k < 24; k++) {
                            MyVar.mSnrNode[ii][i][k] = 0;
                            MyVar.mSnrDiv[ii][i][k] = 0;
                            MyVar.mSnrCh[ii][i][k] = 0;
                            MyVar.mSnrText[ii][i][k] = "";
                        }
                    }
                }
                mViewLayout.setSelection(MyVar.mViewLayout);
            }
        });

        builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MyVar.mViewLayout = 0;
                // Moving the spinner to 0 raises onItemSelected with position 0, which stores 0
                // and opens no second dialog.
                mViewLayout.setSelection(MyVar.mViewLayout);
            }
        });

        AlertDialog dialog = builder.create();
        // Gravity is set on the window attributes before show, so the dialog is centered on
        // screen.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
        dialog.show();

        // The message view is looked up after show(), since the dialog creates its views when
        // first shown and the lookup would return null before then.
        TextView message = dialog.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);
    }

    /**
     * Each branch returns after handling its spinner; a spinner that none of the branches matches
     * changes nothing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mFlowUnit) {
            MyVar.mFlowUnits = position;
            return;
        }
        else if (parent == mViewLayout) {

            // The first callback after onCreate finds mInit false and only stores the position.
            // Later picks above 0 open the disclaimer, while a pick of 0 is stored with no dialog.
            if((position>0) && mInit) {
                Layout_disclaimer();
            }
            MyVar.mViewLayout = position;
            mInit = true;
            return;
        }
        else if (parent == mAppUnit) {
            MyVar.mAppUnits = position;
            return;
        }
        else if (parent == mProdJet[0]) {
            MyVar.mJetsel[0] = position;
            if(MyVar.mJetsel[0] == 0) {
                mProdCal[0].setText("11.792");
                MyVar.mFlowCal[0] = 11.792f;
            }
            else if(MyVar.mJetsel[0] == 1) {
                mProdCal[0].setText("8.591");
                MyVar.mFlowCal[0] = 8.591f;
            }
            else if(MyVar.mJetsel[0] == 2) {
                mProdCal[0].setText("3.367");
                MyVar.mFlowCal[0] = 3.367f;
            }
            else if(MyVar.mJetsel[0] == 3) {
                mProdCal[0].setText("1.573");
                MyVar.mFlowCal[0] = 1.573f;
            }
            return;
        }
        else if (parent == mProdJet[1]) {
            MyVar.mJetsel[1] = position;
            if(MyVar.mJetsel[1] == 0) {
                mProdCal[1].setText("11.792");
                MyVar.mFlowCal[1] = 11.792f;
            }
            else if(MyVar.mJetsel[1] == 1) {
                mProdCal[1].setText("8.591");
                MyVar.mFlowCal[1] = 8.591f;
            }
            else if(MyVar.mJetsel[1] == 2) {
                mProdCal[1].setText("3.367");
                MyVar.mFlowCal[1] = 3.367f;
            }
            else if(MyVar.mJetsel[1] == 3) {
                mProdCal[1].setText("1.573");
                MyVar.mFlowCal[1] = 1.573f;
            }
            return;
        }
        else if (parent == mProdJet[2]) {
            MyVar.mJetsel[2] = position;
            if(MyVar.mJetsel[2] == 0) {
                mProdCal[2].setText("11.792");
                MyVar.mFlowCal[2] = 11.792f;
            }
            else if(MyVar.mJetsel[2] == 1) {
                mProdCal[2].setText("8.591");
                MyVar.mFlowCal[2] = 8.591f;
            }
            else if(MyVar.mJetsel[2] == 2) {
                mProdCal[2].setText("3.367");
                MyVar.mFlowCal[2] = 3.367f;
            }
            else if(MyVar.mJetsel[2] == 3) {
                mProdCal[2].setText("1.573");
                MyVar.mFlowCal[2] = 1.573f;
            }
            return;
        }
    }

    /**
     * Nothing happens when a spinner loses its selection; MyVar keeps its last value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Shows a long toast with the picked item's text for any spinner it is attached to, and writes
     * nothing to MyVar.
     */
    public class Spinner_Listener implements AdapterView.OnItemSelectedListener {


        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // display toast
            Toast.makeText(adapterView.getContext(),
                    "On Item Select : \n" + adapterView.getItemAtPosition(position).toString(),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
}
