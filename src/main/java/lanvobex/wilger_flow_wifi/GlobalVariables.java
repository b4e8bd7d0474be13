/*
 * Holds app-wide state as the Application object, which other classes reach by casting
 * getApplicationContext(), as GpsService and List_Messages do. It carries unit factors, frame type
 * bytes, references to the running services and activity, user settings, live GPS, sensor and loop
 * readings, message adapters and a large logging buffer, all as public fields that any holder
 * reads and writes directly. SaveSettings and RecallSettings copy a fixed set of these settings to
 * and from a SharedPreferences file whose name the caller picks. save_choice and recall_choice put
 * a confirmation dialog in front of them and name the file after the current profile. Two helpers
 * support sensor calibration and the setup screens' input checks.
 */
package lanvobex.wilger_flow_wifi;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.util.ArrayList;

public class GlobalVariables extends Application {

    /**
     * Multiply a value in the first unit by one of these to get the second, for example 500 mL *
     * ML_2_LT = 0.5 L and 10 mph * MPH_2_KPH ≈ 16.09 km/h; divide to go back.
     */
    public static final float ML_2_OZ = 0.033814F;
    public static final float ML_2_LT = 0.001F;
    public static final float MPH_2_KPH = 1.60934F;
    public static final float HA_2_AC = 2.47105F;
    public static final float ML_2_USGAL = 0.000264172F;
    public static final float ML_2_IMPGAL = 0.000219969F;
    public static final float HA_2_1000SQFT = 107.639F;
    public static final float INCH_2_MM = 25.4F;

    // For Loop Communication
    public static final byte SYS_DATA = (byte) 0x20;
    public static final byte REQ_DATA = (byte) 0x30;
    public static final byte IAP_DATA = (byte) 0x50;
    public static final byte USB_DATA = (byte) 0x58;

    /**
     * Null until some other code assigns them, so any caller must cope with the time before a
     * service or the activity has been created and stored here.
     */
    public UsbAccessoryService mUsbAccessoryService = null;
    public Wifi_Service mWifiService = null;
    public GpsService mGpsService = null;
    public File_Service mFileService = null;
    public Audio_Service mAudioService = null;
    public MainActivity mWifiMain = null;

    Snr_Fifo_Buffer PulseCntBuf;

    // Application Data
    public int loggcnt;
    public int mAppUnits;
    public boolean mLoggData;
    public int mCurrentProfile;
    public int mPageNum, mPageScroll;
    public int mGpsEnable, mViewLayout;
    public int mFlowUnits, mSpeedUnit, mSpaceUnit;
    /**
     * Settings for indexes 0..2; SaveSettings and RecallSettings store each entry under its key
     * with the index appended, such as LOOPCAL1.
     */
    public int[] mJetsel = new int[3];
    public float[] mFlowCal = new float[3];
    public float[] mSpacing = new float[3];
    public int[] mAlarm = new int[3];
    public boolean mPrivateUnlocked;
    public boolean mSimpleView;
    public int mPrivatePin;
    public int mHighfilter;

    // Gps Data
    public String mLocked3DSat;
    public String mFixSat, mViewedSat;
    public float mSatSpeed, mAvgSpeed;
    public String mHeading, mLocation;

    // Eye-Star Data
    public int mEcuTemp;
    public int mPulseAccum;
    public int mEcuInVolt, mLpSnrCnt, mSnrCnt;
    /**
     * These three arrays and mSnrText share the 3×10×24 shape, and each cell (j,i,k) is saved
     * under a key such as PAGESNRNODE1_4_23. A full save or recall therefore touches 720 keys per
     * array, 2,880 in all.
     */
    public int[][][] mSnrNode = new int[3][10][24];
    public int[][][] mSnrDiv = new int[3][10][24];
    public int[][][] mSnrCh = new int[3][10][24];
    public String[][][] mSnrText = new String[3][10][24];
    /**
     * Holds ten entries, but only indexes 0..2 are saved and restored, and RecallSettings defaults
     * entry j to j.
     */
    public int[] mSnrLabel = new int[10];
    public int[] mSnrprod = new int[3];
    public int[] mSnralarm = new int[10];
    public float[][] mSeedFlow = new float[3][24];
    public String mBestSSID;
    public String mSSIDSerial;
    public int mLpEnable;
    public int mLpCommDel;

    // Loop Data
    public float[] mLtpm = new float[3];
    /**
     * mLt is persisted as TOTALLITRE0..2, so these totals survive a restart; SaveSettings does not
     * store mLtpm, mLtpmAvg or mLtAvg.
     */
    public float[] mLt = new float[3];
    public float[] mLtpmAvg = new float[3];
    public float[] mLtAvg = new float[3];

    // Loop Status
    public int[] mSnrSw = new int[33];
    public int[] mSnrHw = new int[33];
    public int[] mType = new int[33];
    public int[] mSeedCnt = new int[513];
    public int[] mSeedCntBuf = new int[513];
    public float[] mSeedRate = new float[513];

    public int[] mSnrVin = new int[33];
    public int[] mSnrTemp = new int[33];
    public int[] mSnrVreg = new int[33];
    public int[] mSnrTime = new int[33];
    public int[] mRxMsgCnt = new int[33];
    public int[] mTxMsgCnt = new int[33];
    public int[] mFwdMsgCnt = new int[33];
    public int[] mRevMsgCnt = new int[33];

    public int[] mFwdTx = new int[2];
    public int[] mRevTx = new int[2];
    public int[] mFwdRx = new int[2];
    public int[] mRevRx = new int[2];
    public int[] mFwdCrc = new int[2];
    public int[] mRevCrc = new int[2];

    /**
     * RecallSettings rebuilds this list on every call from the six product labels, in order.
     */
    public ArrayList<CharSequence> LabelList;
    /**
     * The same adapter objects are shown, saved and cleared by List_Messages, so a clear there
     * empties them for every screen that holds them.
     */
    public ArrayAdapter<String> mWirelessArrayAdapter;
    public ArrayAdapter<String> mEyeStrArrayAdapter;
    public ArrayAdapter<String> mProdArrayAdapter;
    public int mProdNum;
    public int mErrHist, mErrBuff;
    public int mEcuRegVolt;
    public boolean mMyAppVisible;
    public int mLpOverld;
    public int mLpFwdLast;
    public int mLpRevLast;
    public int mWifiRx, mWifiTx;
    public int mWifiTXMark;
    public int mLpFwdMsgCnt, mLpRevMsgCnt, mLpInpCnt;
    public int mLpDataCnt, mLpVersion;
    public int mLpAmp;
    public int mCalCh;
    public int mCalNode;
    public int mCalDiv;
    public int mCalAccum;
    /**
     * Six labels: SaveSettings writes all six as LABEL0..LABEL5, and RecallSettings fills any
     * missing one with "default k".
     */
    public String[] mProdLabel = new String[6];
    public int Display_width, Display_height;
    public int ActionBar_height;


    /**
     * Writes the listed settings into the preferences file named by file, one key per field, with
     * array entries keyed by their indexes. commit() writes synchronously on the calling thread,
     * so a RecallSettings call made right after it sees the new values. The boolean that commit()
     * returns is ignored. Live readings, adapters and other unlisted fields are not persisted.
     */
    public void SaveSettings(String file) {
        SharedPreferences mPrefs = getSharedPreferences(file, MODE_PRIVATE);
        SharedPreferences.Editor mEdit = mPrefs.edit();

        mEdit.putInt("ERRHIST", mErrHist);
        mEdit.putInt("ECUCNT", mLpInpCnt);
        mEdit.putInt("ERRHIST", mErrHist);
        mEdit.putInt("ERRBUFF", mErrBuff);
        mEdit.putInt("VIEWLAY", mViewLayout);
        mEdit.putString("ECUSSID", mSSIDSerial);
        mEdit.putFloat("AVGSPEED", mAvgSpeed);

        mEdit.putInt("FLOWUNITS", mFlowUnits);
        mEdit.putInt("APPUNITS", mAppUnits);
        mEdit.putInt("PAGENUM", mPageNum);
        mEdit.putInt("PAGESCROLL", mPageScroll);
        mEdit.putInt("PASSWORD", mPrivatePin);
        mEdit.putBoolean("SIMPLEVIEW", mSimpleView);
        mEdit.putInt("HIGHFILTER", mHighfilter);


        mEdit.putInt("PROFILE", mCurrentProfile);
        mEdit.putInt("SPEEDUNIT", mSpeedUnit);
        mEdit.putInt("SPACEUNIT", mSpaceUnit);
        mEdit.putInt("GPSENABLE", mGpsEnable);

        // For each index 0..2 this writes the per-index keys plus the 720 cells of each page
        // array. For example, j=2, i=0, k=5 gives PAGESNRCH2_0_5.
        for (int j = 0; j < 3; j++) {
            mEdit.putFloat("TOTALLITRE" + j, mLt[j]);
            mEdit.putString("LABEL" + j, mProdLabel[j]);
            mEdit.putInt("LOOPJET" + j, mJetsel[j]);
            mEdit.putFloat("LOOPCAL" + j, mFlowCal[j]);
            mEdit.putFloat("LOOPSPACE" + j, mSpacing[j]);
            mEdit.putInt("LOOPALARM" + j, mAlarm[j]);
            mEdit.putInt("PAGELABEL" + j, mSnrLabel[j]);
            for (int i = 0; i < 10; i++) {
                for (int k = 0; k < 24; k++) {
                    mEdit.putInt("PAGESNRNODE" + j + "_" + i + "_" + k, mSnrNode[j][i][k]);
                    mEdit.putInt("PAGESNRDIV" + j + "_" + i + "_" + k, mSnrDiv[j][i][k]);
                    mEdit.putInt("PAGESNRCH" + j + "_" + i + "_" + k, mSnrCh[j][i][k]);
                    mEdit.putString("PAGESNRTXT" + j + "_" + i + "_" + k, mSnrText[j][i][k]);
                }
            }
        }

        // This loop stores all six labels, because the loop above only reaches indexes 0..2.
        for (int k = 0; k < 6; k++) {
            mEdit.putString("LABEL" + k, mProdLabel[k]);
        }

        mEdit.commit();
    }

    /**
     * Reads each key back into its field. When a key is absent, the second argument of the get
     * call is used, so a new file gives defaults such as 11.792 for each LOOPCAL and 20 for each
     * LOOPALARM. mCurrentProfile is read from the same file, so recalling a file can change which
     * profile file later saves and recalls use.
     */
    public void RecallSettings(String file) {
        SharedPreferences mPrefs = getSharedPreferences(file, MODE_PRIVATE);

        mErrHist = mPrefs.getInt("ERRHIST", 25);
        mLpInpCnt = mPrefs.getInt("ECUCNT", 8);
        mErrHist = mPrefs.getInt("ERRHIST", 120);
        mErrBuff = mPrefs.getInt("ERRBUFF", 5);
        mViewLayout = mPrefs.getInt("VIEWLAY", 0);
        mSSIDSerial = mPrefs.getString("ECUSSID", "0");
        mAvgSpeed = mPrefs.getFloat("AVGSPEED", 12);

        mFlowUnits = mPrefs.getInt("FLOWUNITS", 1);
        mAppUnits = mPrefs.getInt("APPUNITS", 1);
        mPageNum = mPrefs.getInt("PAGENUM", 0);
        mPageScroll = mPrefs.getInt("PAGESCROLL", 0);
        mPrivatePin = mPrefs.getInt("PASSWORD", 0);
        mSimpleView = mPrefs.getBoolean("SIMPLEVIEW", false);
        mHighfilter = mPrefs.getInt("HIGHFILTER", 25000);

        mCurrentProfile = mPrefs.getInt("PROFILE", 0);
        mSpeedUnit = mPrefs.getInt("SPEEDUNIT", 0);
        mSpaceUnit = mPrefs.getInt("SPACEUNIT", 0);
        mGpsEnable = mPrefs.getInt("GPSENABLE", 0);

        for (int j = 0; j < 3; j++) {
            mLt[j] = mPrefs.getFloat("TOTALLITRE" + j, 0.0f);
            mJetsel[j] = mPrefs.getInt("LOOPJET" + j, 0);
            mFlowCal[j] = mPrefs.getFloat("LOOPCAL" + j, 11.792f);
            mSpacing[j] = mPrefs.getFloat("LOOPSPACE" + j, 16.0f);
            mAlarm[j] = mPrefs.getInt("LOOPALARM" + j, 20);
            // When nothing is stored, the defaults put the three pages on labels 0, 1 and 2.
            mSnrLabel[j] = mPrefs.getInt("PAGELABEL" + j, j);
            for (int i = 0; i < 10; i++) {
                for (int k = 0; k < 24; k++) {
                    mSnrNode[j][i][k] = mPrefs.getInt("PAGESNRNODE" + j + "_" + i + "_" + k, 0);
                    mSnrDiv[j][i][k] = mPrefs.getInt("PAGESNRDIV" + j + "_" + i + "_" + k, 0);
                    mSnrCh[j][i][k] = mPrefs.getInt("PAGESNRCH" + j + "_" + i + "_" + k, 0);
                    mSnrText[j][i][k] = mPrefs.getString("PAGESNRTXT" + j + "_" + i + "_" + k, "");
                }
            }
        }

        // Each call makes a new list, so code still holding the old list keeps the old labels.
        // Missing labels come back as "default 0" through "default 5".
        LabelList = new ArrayList<CharSequence>();
        for (int k = 0; k < 6; k++) {
            mProdLabel[k] = mPrefs.getString("LABEL" + k, ("default " + k));
            LabelList.add(mProdLabel[k]);
        }
    }

    /**
     * Asks the user before saving. Only the Save button writes, to "PROFILE" plus the
     * mCurrentProfile value at click time; for example, profile 2 gives PROFILE2. Cancel or back
     * leave the file untouched.
     */
    public void save_choice(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Would you like to Save Settings?");
        builder.setCancelable(true);

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SaveSettings(String.format("PROFILE%d", mCurrentProfile));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Has the same dialog shape as save_choice, but Recall overwrites the in-memory fields from
     * the PROFILE<n> file. Nothing here notifies screens that already show those values.
     */
    public void recall_choice(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Would you like to Recall Settings?");
        builder.setCancelable(true);

        builder.setPositiveButton("Recall", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                RecallSettings(String.format("PROFILE%d", mCurrentProfile));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Adds pulses counted on seed slot idx to mPulseAccum when that slot is the sensor chosen for
     * calibration in Advancesetup. Both links' chk_accum call it.
     */
    public void addCalPulses(int idx, int pulses) {
        // Node numbers start at 1, and each node spans 16 slots, 4 per division: node 2, division
        // 1, channel 3 gives 16 + 4 + 3 = 23. An mCalNode of 0 turns counting off.
        if (mCalNode > 0 && idx == (mCalNode - 1) * 16 + mCalDiv * 4 + mCalCh) mPulseAccum += pulses;
    }

    /**
     * True when the field holds what the setup screens' valueOf calls read: a whole number when
     * whole is set, else a decimal with a point or a comma. Empty or other text gives false, so
     * the screens keep the value they have.
     */
    public static boolean isNumber(EditText field, boolean whole) {
        try {
            // Integer.valueOf rejects "1.5" and surrounding spaces, so such text fails when whole
            // is set. In the decimal branch the comma swap lets "1,5" pass as 1.5.
            if (whole) Integer.valueOf(field.getText().toString());
            else Float.valueOf(field.getText().toString().replace(',', '.'));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 1000 rows of 256 ints, about 1 MB, allocated once with the Application and kept for its
     * lifetime.
     */
    public int[][] loggbuffer = new int[1000][256];
}
