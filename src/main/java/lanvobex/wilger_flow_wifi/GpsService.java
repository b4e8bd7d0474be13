/*
 * Turns the phone's GPS NMEA sentences into display strings and a speed value in the shared
 * GlobalVariables. The Context constructor fetches GlobalVariables, registers a location listener
 * and an NMEA listener when fine location permission is granted, and sets the GPS fields to "0".
 * StopGps removes both listeners. Each incoming sentence is matched on its GGA, GSV or RMC header,
 * and decode_Nmea pulls single comma-separated fields out of it. Sentences of any other type are
 * only logged.
 */
package lanvobex.wilger_flow_wifi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class GpsService {

    private static final String TAG = "Gps_Service";

    public static final int GPS_NMEA_GGA = 1;
    public static final int GPS_NMEA_GSV = 2;
    public static final int GPS_NMEA_RMC = 3;
    public LocationManager mLocationManager;
    private Context mMainAct;

    protected GlobalVariables MyVar;

    /**
     * Registers nothing and sets no fields.
     */
    public GpsService() {
    }

    public GpsService(Context context) {
        Log.i(TAG, "Service Started");
        mMainAct = context;

        MyVar = (GlobalVariables) mMainAct.getApplicationContext();
        mLocationManager = (LocationManager) mMainAct.getSystemService(Context.LOCATION_SERVICE);

        // Without the permission nothing is registered, so the fields keep the "0" values set
        // below. When permission is granted, updates are requested every 500 ms with no minimum
        // distance.
        if (ActivityCompat.checkSelfPermission(mMainAct, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, mLocationListener);
            mLocationManager.addNmeaListener(mOnListener, null);
        }

        MyVar.mLocked3DSat = "0";
        MyVar.mFixSat = "0";
        MyVar.mViewedSat = "0";
        MyVar.mSatSpeed = 0;
        MyVar.mHeading = "0";
        MyVar.mLocation = "0";
    }

    /**
     * Removes the listeners that the Context constructor registered. MainActivity calls it when it
     * is destroyed, and builds a new GpsService when it is created again.
     */
    public void StopGps() {
        mLocationManager.removeUpdates(mLocationListener);
        mLocationManager.removeNmeaListener(mOnListener);
    }


    /**
     * Its callbacks do nothing; the displayed values all come from the NMEA listener.
     */
    public LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onProviderDisabled(String arg0) {
        }

        @Override
        public void onProviderEnabled(String arg0) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onLocationChanged(Location location) {
        }
    };

    /**
     * Parses sentences the same way as mOnListener, but through the older GpsStatus.NmeaListener
     * interface; the constructor registers mOnListener.
     */
    public GpsStatus.NmeaListener mListener = new GpsStatus.NmeaListener() {
        public void onNmeaReceived(long timestamp, String nmea) {
            Log.i(TAG, "GPS Message: " + nmea);
            if (nmea.startsWith("$GPGGA,") || nmea.startsWith("$GNGGA,")) {
                // Satellite Location
                MyVar.mLocked3DSat = decode_Nmea(nmea, 6);
                MyVar.mFixSat = decode_Nmea(nmea, 7);
            } else if (nmea.startsWith("$GPGSV,") || nmea.startsWith("$GNGSV,")) {
                // Satellite Window Size
                MyVar.mViewedSat = decode_Nmea(nmea, 3);

            } else if (nmea.startsWith("$GPRMC,") || nmea.startsWith("$GNRMC,")) {
                // Satellite Speed
                if (MyVar.mSpeedUnit == 0)
                    MyVar.mSatSpeed = (float) ((int) (Float.valueOf(decode_Nmea(nmea, 7))  * 11.5078));
                else
                    MyVar.mSatSpeed = (float) ((int) (Float.valueOf(decode_Nmea(nmea, 7))  * 18.52));
                MyVar.mSatSpeed = MyVar.mSatSpeed / 10;
                if (MyVar.mSatSpeed < 0.3)
                    MyVar.mSatSpeed = 0;

                MyVar.mHeading = decode_Nmea(nmea, 8);
                MyVar.mLocation = decode_Nmea(nmea, 3) + decode_Nmea(nmea, 4) +
                        " , " + decode_Nmea(nmea, 5) + decode_Nmea(nmea, 6);
            }
        }
    };

    public OnNmeaMessageListener mOnListener = new OnNmeaMessageListener() {
        @Override
        public void onNmeaMessage(String nmea, long timestamp) {
            Log.i(TAG, "GPS Message: " + nmea);
            // Under NMEA, GGA fields 6 and 7 are fix quality and satellites in use, and GSV field
            // 3 is satellites in view. RMC fields 3–4 give latitude and hemisphere, 5–6 longitude
            // and hemisphere, 7 speed in knots and 8 course.
            if (nmea.startsWith("$GPGGA,") || nmea.startsWith("$GNGGA,")) {
                // Satellite Location
                MyVar.mLocked3DSat = decode_Nmea(nmea, 6);
                MyVar.mFixSat = decode_Nmea(nmea, 7);
            } else if (nmea.startsWith("$GPGSV,") || nmea.startsWith("$GNGSV,")) {
                // Satellite Window Size
                MyVar.mViewedSat = decode_Nmea(nmea, 3);

            } else if (nmea.startsWith("$GPRMC,") || nmea.startsWith("$GNRMC,")) {
                // Satellite Speed
                if (MyVar.mSpeedUnit == 0)
                    MyVar.mSatSpeed = (float) ((int) (Float.valueOf(decode_Nmea(nmea, 7))  * 11.5078));
                else
                    MyVar.mSatSpeed = (float) ((int) (Float.valueOf(decode_Nmea(nmea, 7))  * 18.52));
                // The factors are ten times mph or km/h per knot, so the int cast followed by
                // division by 10 keeps one truncated decimal: 5.0 knots gives 57.539, then 57,
                // then 5.7 mph. Readings under 0.3 show as 0.
                MyVar.mSatSpeed = MyVar.mSatSpeed / 10;
                if (MyVar.mSatSpeed < 0.3)
                    MyVar.mSatSpeed = 0;

                MyVar.mHeading = decode_Nmea(nmea, 8);
                MyVar.mLocation = decode_Nmea(nmea, 3) + decode_Nmea(nmea, 4) +
                        " , " + decode_Nmea(nmea, 5) + decode_Nmea(nmea, 6);
            }
        }
    };

    /**
     * Returns field number count, where the text after the first comma is field 1: for
     * "$GPGSV,3,1,11,..." count 3 gives "11". It returns "" when the sentence has fewer than count
     * commas. It returns "0" when the field is empty, or when the field is the last one with no
     * comma after it, because end is then -1.
     */
    public String decode_Nmea(String nmea, int count) {
        int start = 0;

        for (int i = 0; i < count; i++) {
            // Stepping one past the previous comma makes indexOf find the next comma rather than
            // the same one again.
            start = start + 1;
            start = nmea.indexOf(",", start);
            if (start < 0)
                return ("");    // No NMEA data
        }
        start = start + 1;    // Remove comma
        int end = nmea.indexOf(",", start);

        if (start >= end)
            return ("0");    // No data

        return nmea.substring(start, end);
    }
}
