/*
 * Keeps the phone joined to a WILGER_EFI_ Wi-Fi access point, polls an ECU over TCP, and decodes
 * each reply into the shared GlobalVariables application object. The constructor starts a timer
 * that runs every 5 s. It averages the target network's signal quality, records the strongest
 * WILGER_EFI_ network seen, and on its first tick without USB ECU traffic starts a NetworkTask.
 * That task loops for good: while Wi-Fi is not ready it joins current_ssid, through network
 * suggestions and connectAndroidQ on Android Q and later or through saved WifiConfiguration
 * entries before that. Once the supplicant reports COMPLETED, it opens one socket per exchange,
 * sends a fixed 6-byte request and passes a reply of the right length to UpdateVarViaTcp.
 * switchconnect changes the target and sets mTcp_state to closed so the loop drops its socket and
 * rejoins, and UpdateNetworkConnection records each connection event on screen and in a CSV log.
 */
package lanvobex.wilger_flow_wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Wifi_Service {
    private static final String TAG = "Wifi_Service";
    private Context mMainAct;
    protected GlobalVariables MyVar;

    /**
     * Set to 1 after a reply of the expected length is decoded, and set to 0 only when the
     * background loop finds Wi-Fi not ready or no target SSID; UpdateTCPConnectionImage turns it
     * into a view visibility.
     */
    public int mTcp_alive;

    /**
     * TCP_PORT_FAIL shares 0 with TCP_PORT_OFF and TCP_PORT_OK shares 1 with TCP_PORT_CLOSED, so a
     * check against TCP_PORT_FAIL is also true in the initial off state.
     */
    public final static int TCP_PORT_FAIL = 0; //Error port
    public final static int TCP_PORT_OK = 1; //Okay port
    private final static int TCP_PORT_OFF = 0; //Port turned off
    private final static int TCP_PORT_CLOSED = 1; //Port is closed
    private final static int TCP_PORT_OPEN = 2; //Port is opening

    public final static int WIFI_UDP_CX = 0; //New UDP Connection
    public final static int WIFI_UDP_DC = 1; //UDP Disconnect
    public final static int WIFI_UDP_RX = 2; //UDP Receive
    public final static int WIFI_UDP_TX = 3; //UDP Transmit

    public final static int WIFI_TCP_RX = 5; //TCP Receive
    public final static int WIFI_TCP_TX = 6; //TCP transmit

    /**
     * Event codes taken by UpdateNetworkConnection; WIFI_CX_AVAILABLE has no case there, so
     * passing it records nothing.
     */
    public final static int WIFI_CX_NONE = 0;
    public final static int WIFI_CX_NEW = 1;
    public final static int WIFI_CX_CHANGE = 2;
    public final static int WIFI_CX_AVAILABLE = 3;
    public final static int WIFI_CX_CLOSED = 5;
    public final static int WIFI_CX_RX_ERROR = 6;
    public final static int WIFI_CX_TX_ERROR = 7;
    public final static int WIFI_CX_PORT_ERROR = 8;

    /**
     * True once connectAndroidQ has filed a network request; cleared only by the onLost callback
     * and by switchconnect.
     */
    public boolean mNetwork_added;

    public boolean wificonnectivity;

    /**
     * Average of calculateSignalLevel with 100 levels, so it stays within 0 to 99; it is set to 0
     * while current_ssid is null.
     */
    public int rssi_percentage;
    private int scan_level_sum;
    private int scan_count;
    private List<ScanResult> results;
    /**
     * Written by the timer tick, by switchconnect and by the background thread; holds 0
     * (off/fail), 1 (closed) or 2 (open).
     */
    private int mTcp_state;

    public String wifi_ip;
    public String wifi_name;

    //Initialize WiFi Classes
    WifiManager wifi = null;

    ConnectivityManager.NetworkCallback WifiConnectCallback = null;
    ConnectivityManager connManager = null;

    public int current_iap_idx;
    /**
     * Target network name; while null, the timer skips scanning and the background loop makes no
     * connection attempt.
     */
    public String current_ssid = null;

    // The ECU's address; the system property "ecu.host" points it elsewhere, such as a stand-in.
    public static final String TCP_HOST = System.getProperty("ecu.host", "1.1.1.1");
    public static final int TCP_PORT = 61121;

    public Wifi_Service() {
    }

    /**
     * Needs an Android context whose application object is a GlobalVariables; all shared state is
     * read from and written to that object.
     */
    public Wifi_Service(Context context) {
        //Start Wifi Service
        Log.i(TAG, "Service Started");

        mMainAct = context;
        // The cast throws ClassCastException if the application class is not GlobalVariables.
        MyVar = (GlobalVariables) mMainAct.getApplicationContext();

        //Load SSID
        current_ssid = "WILGER_EFI_" + MyVar.mSSIDSerial;

        //Get Reference to System WIFI Service
        wifi = (WifiManager) mMainAct.getSystemService(Context.WIFI_SERVICE);
        wificonnectivity = false;

        //Set up connectivity manager
        connManager = (ConnectivityManager) mMainAct.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Starting at 0 is what lets the first timer tick pass the TCP_PORT_FAIL check and start
        // the background task.
        mTcp_state = TCP_PORT_OFF;
        mNetwork_added = false;

        //Register WifiReceiver Service for post connect
        IntentFilter wifi_intent_filter = new IntentFilter();
        wifi_intent_filter.addAction(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);
        BroadcastReceiver broadcastReceiver = new WifiReceiver();
        // The receiver is registered on the given context and stays registered for as long as that
        // context lives.
        mMainAct.registerReceiver(broadcastReceiver, wifi_intent_filter);


        networktask = new NetworkTask();
        // Removing pending callbacks first keeps a single queued tick; the first one runs 1 s
        // after construction and each tick reposts itself 5 s later.
        WiFiTimerHandler.removeCallbacks(update);
        WiFiTimerHandler.postDelayed(update, 1000);
    }

    /**
     * Only logs the post-connection broadcast. Android sends it only for suggestions built with
     * setIsAppInteractionRequired(true), which is how doInBackground builds its suggestion.
     */
    public class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION.equals(action)) {
                Log.i(TAG, "Wifi Suggestion Connected");
            }
        }
    }

    /**
     * Asks the system for a specific Wi-Fi network on Android Q and later. The callback binds the
     * whole process to that network once it comes up, so the TCP socket in NetworkTask travels
     * over it.
     */
    public void connectAndroidQ(String ssid) {
        // While mNetwork_added is true no further request is made, so at most one request from
        // this method is outstanding. A lost network clears it, so the next call asks again.
        if(mNetwork_added)return;
        WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(ssid)
                .build();

        // Dropping NET_CAPABILITY_INTERNET lets a Wi-Fi network with no internet uplink satisfy
        // the request.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(wifiNetworkSpecifier)
                .build();

        WifiConnectCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(TAG, "AndroidQ+ connected to wifi ");
                // bindProcessToNetwork makes new sockets in this process use the ECU network
                // instead of the default route.
                connManager.bindProcessToNetwork(network);
            }

            @Override
            public void onUnavailable() {
                // Unbinds and unregisters but leaves mNetwork_added true, so later calls return
                // early until switchconnect resets the flag.
                connManager.bindProcessToNetwork(null);
                connManager.unregisterNetworkCallback(WifiConnectCallback);
            }

            @Override
            public void onLost(Network network) {
                // Unbinding sends later sockets back to the default network; clearing the flag
                // lets the next pass of the background loop request the network again.
                connManager.bindProcessToNetwork(null);
                connManager.unregisterNetworkCallback(WifiConnectCallback);
                mNetwork_added = false;
            }
        };

        // IllegalArgumentException and SecurityException are both RuntimeExceptions, and all three
        // are logged the same way; none of them stops the flag below from being set.
        try {
            connManager.requestNetwork(networkRequest, WifiConnectCallback);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, String.valueOf(e));
        } catch (SecurityException e) {
            Log.e(TAG, String.valueOf(e));
        } catch (RuntimeException e) {
            Log.e(TAG, String.valueOf(e));
        }
        // Set even when requestNetwork threw, so later calls return early until switchconnect
        // or a lost network clears the flag.
        mNetwork_added = true;
    }

    /**
     * Moves the service to another SSID. It tears down the current Wi-Fi link, logs a reconnection
     * and closes the TCP state so the background loop joins new_ssid on its next passes.
     */
    public void switchconnect(String new_ssid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // API Q
            List<WifiNetworkSuggestion> list = new ArrayList<>();
            // Passing an empty list to removeNetworkSuggestions removes every suggestion this app
            // has added, including the one for the old SSID.
            wifi.removeNetworkSuggestions(list);
            try {
                // Android throws IllegalArgumentException when the callback is not registered, for
                // example after onLost or onUnavailable has already unregistered it, hence the
                // catch.
                connManager.unregisterNetworkCallback(WifiConnectCallback);
            }catch(Exception e){
                Log.e(TAG, String.valueOf(e));
            }
            mNetwork_added = false;
        }else{
            // Before Q, disconnecting leaves the supplicant short of COMPLETED, so the loop takes
            // its join branch and looks for a saved configuration that matches the new SSID.
            wifi.disconnect();
        }
        // The new SSID is written through MyVar.mWifiService, the instance held in the shared
        // globals, which is where the background loop and the log calls read it from.
        MyVar.mWifiService.current_ssid = new_ssid;
        UpdateNetworkConnection(WIFI_CX_CHANGE, MyVar.mWifiService.current_ssid);
        // Value 1 ends the inner socket loop after its current exchange, and the outer loop opens
        // a new one once Wi-Fi completes. Because 1 is not TCP_PORT_FAIL, the timer does not start
        // a second task.
        mTcp_state = TCP_PORT_CLOSED;
    }

    /**
     * Maps the TCP liveness flag to a visibility, so an indicator view shows only after a valid
     * reply.
     */
    public int UpdateTCPConnectionImage() {
        if (mTcp_alive == 1) return View.VISIBLE;
        else return View.INVISIBLE;
    }

    NetworkTask networktask;
    /**
     * Handler() binds to the looper of the thread that builds this service; the timer ticks and
     * the list updates posted by UpdateNetworkConnection all run on that thread.
     */
    private final Handler WiFiTimerHandler = new Handler();
    private Runnable update = new Runnable() {
        @Override
        public void run() {
            //Establish and Maintain TCP Connection
            if(!MyVar.mUsbAccessoryService.EcuComm && mTcp_state == TCP_PORT_FAIL){
                mTcp_state = TCP_PORT_CLOSED;
                // The background loop never returns. On the thread pool it does not hold the
                // shared serial executor that execute() uses for every other AsyncTask.
                new NetworkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }

            if (current_ssid != null) {
                // Reads the results of the last system scan; this code never starts a scan itself.
                results = wifi.getScanResults();
                ScanResult new_scan_result = null;
                for (int i = 0; i < results.size(); i++) {
                    //Set the percentage quality of connected SSID
                    if ((results.get(i).SSID).contains(current_ssid)) {
                        scan_level_sum = scan_level_sum + WifiManager.calculateSignalLevel(results.get(i).level, 100);
                        scan_count++;
                        // Quality is averaged over every 4 matching scan entries. scan_level_sum
                        // and scan_count persist between ticks, so one average can span ticks.
                        // Levels 80, 70, 60, 90 give 300 / 4 = 75. Between averages
                        // rssi_percentage keeps its last value.
                        if (scan_count > 3) {
                            rssi_percentage = scan_level_sum / scan_count;
                            scan_level_sum = 0;
                            scan_count = 0;
                        }
                    }
                    //Check all seen SSIDs for the strongest dongle
                    if ((results.get(i).SSID).contains("WILGER_EFI_")) {
                        if (new_scan_result == null) {
                            new_scan_result = results.get(i);
                        } else {
                            // compareSignalLevel is negative when the first level is weaker, e.g.
                            // kept -70 dBm against new -55 dBm, so the stronger entry replaces the
                            // kept one.
                            if (WifiManager.compareSignalLevel(new_scan_result.level, results.get(i).level) < 0) {
                                new_scan_result = results.get(i);
                            }
                        }
                    }
                }
                // If no matching network was seen in this scan, mBestSSID is cleared to null
                // rather than keeping the previous pick.
                if(new_scan_result != null){
                    MyVar.mBestSSID = new_scan_result.SSID;
                }else{
                    MyVar.mBestSSID = null;
                }
            } else {
                // With no target SSID quality reads 0, but a partial sum in scan_level_sum and
                // scan_count is kept.
                rssi_percentage = 0;
            }
            // Reposting at the end keeps a 5 s gap after each tick's work instead of a fixed rate.
            WiFiTimerHandler.postDelayed(update, 5000);
        }
    };

    /**
     * Runs the connection loop on a pool thread. The TCP socket and its streams live in fields but
     * are recreated for each exchange.
     */
    private class NetworkTask extends AsyncTask<Void, Void, Void> {
        Socket nsocket; //Network Socket
        InputStream nis; //Network Input Stream
        OutputStream nos; //Network Output Stream

        byte[] defbuf = new byte[6];
        int tx_size = 6;
        byte[] tx;

        @Override
        //Before running code in separate thread
        protected void onPreExecute() {
            Log.i(TAG, "Async Thread PreExecuted.");
            //Disconnect WIFI Service
            wifi.disconnect();
        }

        @Override
        protected Void doInBackground(Void... params) { //This runs on a different thread
            // Counts failed socket connects since the last good reply; five of them close the TCP
            // state.
            int tries = 0; //Repeat Tries
            // The loop has no exit, so the task runs for as long as the process does.
            while (true) { //Connection maintenance loop
                //Check if wifi is connected and USB ECU communication is not active
                if (wifi.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED && !MyVar.mUsbAccessoryService.EcuComm) {
                    mTcp_state = TCP_PORT_OPEN;
                    // Logged each time the loop goes from not ready to ready, so every Wi-Fi
                    // rejoin adds a connection line.
                    UpdateNetworkConnection(WIFI_CX_NEW, MyVar.mWifiService.current_ssid);

                    while (mTcp_state == TCP_PORT_OPEN) { //Maintain Wifi Connection Loop
                        int sleep_time; //Delay before the next attempt
                        try {
                            Log.i(TAG, "Creating TCP Socket Attempt Number: " + (tries+1));
                            InetSocketAddress socketaddr = new InetSocketAddress(TCP_HOST, TCP_PORT);
                            nsocket = new Socket();
                            // A connect that fails or takes over 10 s throws IOException, which
                            // lands in the catch below and counts as a try.
                            nsocket.connect(socketaddr, 10000); //Connect to TCP Socket w/ 10s timeout
                            nsocket.setTcpNoDelay(true); //Turn off delay
                            // With a 5 s read timeout a silent ECU makes read throw
                            // SocketTimeoutException, an IOException, which the inner catch turns
                            // into a 2 s delay.
                            nsocket.setSoTimeout(5000); //Rx Timeout of 5s
                            // Linger on with 0 s makes close reset the connection at once and
                            // discard unsent data instead of a graceful shutdown.
                            nsocket.setSoLinger(true, 0); //0s to close the socket after sending/receiving
                            nsocket.setReceiveBufferSize(24000);
                            nis = nsocket.getInputStream();
                            nos = nsocket.getOutputStream();

                            //Transmit Data via TCP Socket
                            byte[] data = new byte[16500];
                            data[0] = (byte) 0xF1;
                            // (byte)0xF1 is -15; negating gives 15, so byte 1 is 0x0F and 0xF1 +
                            // 0x0F = 0x100, whose low byte is 0.
                            data[1] = (byte) (-data[0] & 0xFF); //Make Check Sum
                            // Bytes 2 and 3 repeat the same value truncated to a byte, so a sum of
                            // 256 is sent as 0.
                            data[2] = (byte) (MyVar.mLpInpCnt + 1);
                            data[3] = (byte) (MyVar.mLpInpCnt + 1);
                            data[4] = (byte) 0x01;
                            data[5] = (byte) 0x00;
                            try {
                                nos.write(data, 0, 6);
                                Log.i(TAG, "Tx'd Message Size: " + 6 + " bytes");
                                // After a successful write the next attempt waits 1 s, unless the
                                // read below replaces that with 2 s.
                                sleep_time = 1000;
                            } catch (Exception IOex) {
                                Log.e(TAG, "TCP Port Failed to Write Stream", IOex);
                                UpdateNetworkConnection(WIFI_CX_TX_ERROR, MyVar.mWifiService.current_ssid);
                                // A failed write closes the socket and leaves the inner loop without
                                // counting a try. The outer loop waits 2 s and checks the Wi-Fi state
                                // again.
                                try {nsocket.close();} catch (IOException e) {}
                                break;
                            }

                            //Receive Buffer via TCP Socket
                            byte[] buffer = new byte[24000];
                            int rx_size = 0; //Sum of Rx Bytes
                            int expected_size = 0;
                            try {
                                try {
                                    // The first read returns whatever has arrived, up to the
                                    // buffer size; -1 at end of stream or 0 skips decoding, and
                                    // the socket is simply closed.
                                    rx_size = nis.read(buffer, 0, buffer.length);  //Read the rx_size of bytes from stream
                                    if (rx_size > 0) {
                                        // Bytes 1 and 2 hold the reply length, low byte first:
                                        // 0x10 and 0x02 give 0x0210 = 528.
                                        expected_size = (buffer[2] << 8 & 0xFF00) | (buffer[1] & 0xFF);
                                        int timeout_cnt = 0;
                                        // Keeps reading until at least length-1 bytes are in,
                                        // unless the declared length exceeds the buffer or three
                                        // reads return nothing; a silent peer instead throws after
                                        // the 5 s timeout.
                                        while (rx_size < expected_size - 1 && expected_size <= buffer.length && timeout_cnt <= 2) {
                                            int bytes_read = nis.read(buffer, rx_size, buffer.length - rx_size);
                                            if (bytes_read > 0) {
                                                rx_size = rx_size + bytes_read;
                                            } else {
                                                timeout_cnt++;
                                            }
                                        }
                                        // Accepts exactly the declared length or one byte less:
                                        // with 528 declared, 527 or 528 pass; 529 or 400 are
                                        // logged as bad and not decoded.
                                        if (rx_size == expected_size || rx_size == expected_size - 1) {
                                            mTcp_alive = 1;
                                            Log.i(TAG, "Rx'd Message: Size: " + rx_size + " bytes");
                                            UpdateVarViaTcp(buffer);
                                            // tries is reset only by a decoded reply, so
                                            // successful connects without valid replies never
                                            // reset it.
                                            tries=0;
                                        } else {
                                            Log.i(TAG, "Bad Message: Size: " + rx_size + " bytes of: " + expected_size + " bytes");
                                        }
                                    }
                                } catch (IOException IOex) {
                                    Log.e(TAG, "TCP Socket Rx Timeout Rx'd: " + rx_size + " bytes of: " + expected_size + " bytes", IOex);
                                    // On a read timeout the next attempt waits 2 s; the socket is
                                    // still closed below.
                                    sleep_time = 2000;
                                }
                                // An exception here, or any non-IO exception from the decode
                                // above, is only logged, and the socket is closed below.
                                nos.flush();
                            } catch (Exception e) {
                                Log.e(TAG, "TCP Port Failed to Close Write Stream", e);
                            }

                            try {
                                // Each exchange uses its own connection: connect, send 6 bytes,
                                // read one reply, close.
                                nsocket.close();
                                Log.i(TAG, "Closing TCP Socket");
                            } catch (IOException e) {
                                Log.e(TAG, "TCP Socket Failed to Close", e);
                            }

                        }catch(UnknownHostException uhe){
                            Log.e(TAG, "TCP Host nonresponsive");
                            tries++;
                            sleep_time = 500;
                        }catch(IOException e){
                            Log.e(TAG, "TCP Socket Creation error");
                            tries++;
                            sleep_time = 500;
                        }

                        // Waits 1000 ms after a good exchange, 2000 ms after a read timeout and
                        // 500 ms after a failed connect.
                        try {Thread.sleep(sleep_time);} catch (InterruptedException ie) {
                            Log.e(TAG, "Thread Failed to Sleep", ie);}

                        // Five failed connects take up to about 5 x (10 s + 0.5 s) = 52.5 s. Then
                        // the state is closed, Wi-Fi dropped and tries reset; the outer loop waits
                        // 2 s and reopens once the supplicant reports COMPLETED again.
                        if (tries >= 5) { //If TCP doesn't connect
                            mTcp_state = TCP_PORT_CLOSED;
                            wifi.disconnect();
                            UpdateNetworkConnection(WIFI_CX_NONE, MyVar.mWifiService.current_ssid);
                            tries=0;
                        }
                    }
                } else {
                    // Wi-Fi not ready or USB ECU traffic active: the connection is marked dead
                    // and, if a target exists, a join is attempted.
                    if (current_ssid != null) {
                        // Only the value 4 is moved to 6; any other mIAPflag value is left alone.
                        if (MyVar.mFileService.mIAPflag == 4) {
                            MyVar.mFileService.mIAPflag = 6;
                        }
                        mTcp_alive = 0;

                        //Make Wifi Connection Suggestion:SDK API Level Q = 29
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // API Q
                                // The suggestion is rebuilt and added on every 2 s pass while not
                                // connected; setIsAppInteractionRequired(true) is what makes the
                                // system send the broadcast WifiReceiver listens for.
                                WifiNetworkSuggestion suggestion =
                                        new WifiNetworkSuggestion.Builder()
                                                .setSsid(current_ssid)
                                                .setWpa2Passphrase(current_ssid)
                                                .setIsAppInteractionRequired(true)
                                                .build();

                                final List<WifiNetworkSuggestion> suggestionsList = new ArrayList<>();
                                suggestionsList.add(suggestion);

                                // The status is only logged; a failed add does not stop
                                // connectAndroidQ below from running.
                                int status = wifi.addNetworkSuggestions(suggestionsList);
                                if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                                    Log.i(TAG, current_ssid + "added: " + status);
                                } else {
                                    Log.i(TAG, current_ssid + "Not added: " + status);
                                }
                            // Called on every pass while not connected. The mNetwork_added guard
                            // keeps it to one request until that network is lost.
                            connectAndroidQ(current_ssid);
                        } else { // APIs less than Q
                            //Check for existing WIFI list match
                            boolean net_avail = false;
                            // getConfiguredNetworks can return null, for example while Wi-Fi is
                            // off, hence the check before the loop.
                            List<WifiConfiguration> list = wifi.getConfiguredNetworks();
                            if (list != null) {
                                for (WifiConfiguration i : list) {
                                    // Saved SSIDs carry surrounding quotes (see conf.SSID below),
                                    // so contains matches where equals on the bare name would not.
                                    if (i.SSID.contains(current_ssid)) {
                                        //Try to connect to Wifi
                                        wifi.disconnect();
                                        // Passing true to enableNetwork disables the other saved
                                        // networks so the device joins only this one.
                                        wifi.enableNetwork(i.networkId, true);
                                        wifi.reconnect();
                                        Log.i(TAG, "WiFi Connect to SSID: " + current_ssid + " Passphrase: " + current_ssid);
                                        net_avail = true;
                                        try {
                                            // Waits 10 s for association; then the remaining
                                            // entries are handled and the outer loop waits its 2 s
                                            // before checking the supplicant again.
                                            Thread.sleep(10000);
                                        } catch (InterruptedException e) {
                                            Log.e(TAG, "Thread Failed to Sleep");
                                        }
                                    } else {
                                        // Remove network to replace it
                                        wifi.removeNetwork(i.networkId);
                                    }
                                }
                            }

                            //Add network to wifi manager if not available
                            if (!net_avail) {
                                // Add WPA2-PSK SSID
                                WifiConfiguration conf = new WifiConfiguration();
                                conf.status = WifiConfiguration.Status.ENABLED;
                                // WifiConfiguration expects an ASCII SSID and passphrase wrapped
                                // in double quotes; without the quotes they are read as hex.
                                conf.SSID = "\"" + current_ssid + "\"";
                                conf.preSharedKey = "\"" + current_ssid + "\"";
                                conf.status = WifiConfiguration.Status.ENABLED;
                                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                                wifi.addNetwork(conf);
                            }
                        }
                    } else {
                        mTcp_alive = 0;
                    }
                }

                // Fixed 2 s pause between passes of the outer loop, whichever branch ran.
                try {Thread.sleep(2000);} catch (InterruptedException ie) {
                    Log.e(TAG, "Thread Failed to Sleep");}
            }
        }
        /**
         * Replaces the tx reference and tx_size; the caller's array is stored as is, not copied.
         */
        public void Update_TCP_Data(byte[] tx_buf, int size) {
            tx = tx_buf;
            tx_size = size;
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "Async Thread Cancelled.");
        }
    }
    /**
     * Turns a cumulative counter from the device into an increment, using the last raw value per
     * slot kept in mSeedCntBuf. Stored 1000 and received 1050 returns 50, an unchanged value
     * returns 0. If the received value is lower (the device restarted its count), the whole value
     * is returned: stored 1000, received 30 returns 30.
     */
    public int chk_accum(int idx, int accum) {
        int valid = 0;
        if (accum >= MyVar.mSeedCntBuf[idx]) {
            valid = accum - MyVar.mSeedCntBuf[idx];
        }
        else {
            //Counter went back: take the raw value
            valid = accum;
        }
        MyVar.mSeedCntBuf[idx] = accum;
        // With mHighfilter at 500, stored 1000 and received 1600 give 600, which is dropped to 0.
        // Because 1600 is already stored, the next reply counts from there, so a jump is lost only
        // once.
        if (valid >= MyVar.mHighfilter) {
            valid = 0;
        }
        // The filtered increment is passed on, so a dropped jump adds nothing to the calibration
        // pulses either.
        MyVar.addCalPulses(idx, valid);
        return valid;
    }

    /**
     * Decodes a reply whose length has already been checked. Fields are read at fixed offsets,
     * then a variable run of sensor records follows, and multi-byte values are little-endian. The
     * maximum a reply can describe, 26 + 20 x 154 + 4 = 3110 bytes, stays within the 24000-byte
     * receive buffer.
     */
    private void UpdateVarViaTcp(byte[] rxTcpBuf) {
        int i;
        // Counts every accepted reply, including those whose type is not SYS_DATA and which are
        // otherwise ignored.
        MyVar.mWifiRx++;
        if (rxTcpBuf[0] == GlobalVariables.SYS_DATA) { //0x20 Receive Type
            //Receive Diagnostics from Slave Buffer
            MyVar.mEcuInVolt = (rxTcpBuf[3] & 0xFF) | (rxTcpBuf[4] << 8 & 0xFF00);
            // The raw 16-bit value carries an offset of 50: raw 75 (0x4B, 0x00) becomes 25.
            MyVar.mEcuTemp = ((rxTcpBuf[5] & 0xFF) | (rxTcpBuf[6] << 8 & 0xFF00)) - 50;
            MyVar.mEcuRegVolt = (rxTcpBuf[7] & 0xFF) | rxTcpBuf[8] << 8 & 0xFF00;
            MyVar.mLpVersion = rxTcpBuf[9] & 0xFF;
            MyVar.mLpEnable = rxTcpBuf[10] & 0xFF;
            // Bytes 11 to 16 are added to running totals in element 0 rather than replacing them,
            // so the totals grow with each reply.
            MyVar.mFwdTx[0] = MyVar.mFwdTx[0] + (rxTcpBuf[11] & 0xFF); //Add to past data
            MyVar.mRevTx[0] = MyVar.mRevTx[0] + (rxTcpBuf[12] & 0xFF); //Add to past data
            MyVar.mFwdRx[0] = MyVar.mFwdRx[0] + (rxTcpBuf[13] & 0xFF); //Add to past data
            MyVar.mRevRx[0] = MyVar.mRevRx[0] + (rxTcpBuf[14] & 0xFF); //Add to past data
            MyVar.mFwdCrc[0] = MyVar.mFwdCrc[0] + (rxTcpBuf[15] & 0xFF); //Add to past data
            MyVar.mRevCrc[0] = MyVar.mRevCrc[0] + (rxTcpBuf[16] & 0xFF); //Add to past data
            MyVar.mLpFwdLast = rxTcpBuf[17] & 0xFF;
            MyVar.mLpRevLast = rxTcpBuf[18] & 0xFF;
            MyVar.mLpSnrCnt = rxTcpBuf[19] & 0xFF;
            MyVar.mLpDataCnt = rxTcpBuf[20] & 0xFF;
            MyVar.mLpCommDel = rxTcpBuf[21] & 0xFF;
            MyVar.mLpOverld = rxTcpBuf[22] & 0xFF;
            // Bytes 23 and 24 are the last fixed fields; sensor data starts at byte 25.
            MyVar.mLpAmp = (rxTcpBuf[23] & 0xFF) | rxTcpBuf[24] << 8 & 0xFF00;
            int index = 25;
            // The sensor count is capped at 20, at the length of mSnrSw and at a sixteenth of
            // mSeedCnt; if byte 25 is 30 and mSeedCnt has 256 entries, the count becomes 16.
            MyVar.mSnrCnt = rxTcpBuf[index] & 0xFF;
            if (MyVar.mSnrCnt >  20) {
                MyVar.mSnrCnt = 20;
            }
            if (MyVar.mSnrCnt > MyVar.mSnrSw.length) {
                MyVar.mSnrCnt = MyVar.mSnrSw.length;
            }
            if (MyVar.mSnrCnt > MyVar.mSeedCnt.length / 16) {
                MyVar.mSnrCnt = MyVar.mSeedCnt.length / 16;
            }
            index++;

            // Each sensor record is 3 header bytes, 8 bytes per channel, then 23 trailing bytes:
            // 58 bytes for type 0x81, 154 for 0x82 and 34 for any other type.
            for (i = 0; i < MyVar.mSnrCnt; i++) {
                MyVar.mSnrSw[i] = rxTcpBuf[index] & 0xFF;
                index++;
                MyVar.mSnrHw[i] = rxTcpBuf[index] & 0xFF;
                index++;
                MyVar.mType[i] = rxTcpBuf[index] & 0xFF;
                index++;

                // Type 0x81 carries 4 channels, stored in slots i*16+0 to i*16+3; the sensor's
                // other 12 slots keep their previous values.
                if (MyVar.mType[i] == 0x81) {
                    // Each channel starts with a 4-byte cumulative count; chk_accum turns it into
                    // an increment, which is added to the running total in mSeedCnt.
                    MyVar.mSeedCnt[i * 16 + 0] = MyVar.mSeedCnt[i * 16 + 0] + chk_accum(i * 16 + 0,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 0] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    // The 4-byte rate is scaled by 1/1000: raw 2500 becomes 2.5.
                    MyVar.mSeedRate[i * 16 + 0] = (float) (MyVar.mSeedRate[i * 16 + 0] / 1000.0);
                    // Rates of 1.0 or less read as 0: raw 1000 gives 1.0 and becomes 0, raw 1001
                    // gives 1.001 and is kept.
                    if (MyVar.mSeedRate[i * 16 + 0] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 0] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 1] = MyVar.mSeedCnt[i * 16 + 1] + chk_accum(i * 16 + 1,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 1] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 1] = (float) (MyVar.mSeedRate[i * 16 + 1] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 1] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 1] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 2] = MyVar.mSeedCnt[i * 16 + 2] + chk_accum(i * 16 + 2, (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 2] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 2] = (float) (MyVar.mSeedRate[i * 16 + 2] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 2] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 2] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 3] = MyVar.mSeedCnt[i * 16 + 3] + chk_accum(i * 16 + 3,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 3] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 3] = (float) (MyVar.mSeedRate[i * 16 + 3] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 3] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 3] = 0;
                    }
                } else if (MyVar.mType[i] == 0x82) {
                    MyVar.mSeedCnt[i * 16 + 0] = MyVar.mSeedCnt[i * 16 + 0] + chk_accum(i * 16 + 0,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 0] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 0] = (float) (MyVar.mSeedRate[i * 16 + 0] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 0] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 0] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 1] = MyVar.mSeedCnt[i * 16 + 1] + chk_accum(i * 16 + 1,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 1] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 1] = (float) (MyVar.mSeedRate[i * 16 + 1] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 1] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 1] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 2] = MyVar.mSeedCnt[i * 16 + 2] + chk_accum(i * 16 + 2,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 2] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 2] = (float) (MyVar.mSeedRate[i * 16 + 2] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 2] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 2] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 3] = MyVar.mSeedCnt[i * 16 + 3] + chk_accum(i * 16 + 3,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 3] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 3] = (float) (MyVar.mSeedRate[i * 16 + 3] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 3] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 3] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 4] = MyVar.mSeedCnt[i * 16 + 4] + chk_accum(i * 16 + 4,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 4] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 4] = (float) (MyVar.mSeedRate[i * 16 + 4] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 4] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 4] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 5] = MyVar.mSeedCnt[i * 16 + 5] + chk_accum(i * 16 + 5,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 5] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 5] = (float) (MyVar.mSeedRate[i * 16 + 5] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 5] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 5] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 6] = MyVar.mSeedCnt[i * 16 + 6] + chk_accum(i * 16 + 6,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 6] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 6] = (float) (MyVar.mSeedRate[i * 16 + 6] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 6] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 6] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 7] = MyVar.mSeedCnt[i * 16 + 7] + chk_accum(i * 16 + 7,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 7] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 7] = (float) (MyVar.mSeedRate[i * 16 + 7] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 7] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 7] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 8] = MyVar.mSeedCnt[i * 16 + 8] + chk_accum(i * 16 + 8,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 8] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 8] = (float) (MyVar.mSeedRate[i * 16 + 8] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 8] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 8] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 9] = MyVar.mSeedCnt[i * 16 + 9] + chk_accum(i * 16 + 9,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 9] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 9] = (float) (MyVar.mSeedRate[i * 16 + 9] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 9] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 9] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 10] = MyVar.mSeedCnt[i * 16 + 10] + chk_accum(i * 16 + 10,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 10] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 10] = (float) (MyVar.mSeedRate[i * 16 + 10] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 10] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 10] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 11] = MyVar.mSeedCnt[i * 16 + 11] + chk_accum(i * 16 + 11,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 11] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 11] = (float) (MyVar.mSeedRate[i * 16 + 11] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 11] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 11] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 12] = MyVar.mSeedCnt[i * 16 + 12] + chk_accum(i * 16 + 12,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 12] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 12] = (float) (MyVar.mSeedRate[i * 16 + 12] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 12] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 12] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 13] = MyVar.mSeedCnt[i * 16 + 13] + chk_accum(i * 16 + 13,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 13] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 13] = (float) (MyVar.mSeedRate[i * 16 + 13] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 13] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 13] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 14] = MyVar.mSeedCnt[i * 16 + 14] + chk_accum(i * 16 + 14,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 14] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 14] = (float) (MyVar.mSeedRate[i * 16 + 14] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 14] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 14] = 0;
                    }
                    MyVar.mSeedCnt[i * 16 + 15] = MyVar.mSeedCnt[i * 16 + 15] + chk_accum(i * 16 + 15,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 15] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 15] = (float) (MyVar.mSeedRate[i * 16 + 15] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 15] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 15] = 0;
                    }
                } else {
                    MyVar.mSeedCnt[i * 16 + 0] = MyVar.mSeedCnt[i * 16 + 0] + chk_accum(i * 16 + 0,(rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 0] = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
                    index = index + 4;
                    MyVar.mSeedRate[i * 16 + 0] = (float) (MyVar.mSeedRate[i * 16 + 0] / 1000.0);
                    if (MyVar.mSeedRate[i * 16 + 0] <= 1.0) {
                        MyVar.mSeedRate[i * 16 + 0] = 0;
                    }
                }

                // The 23 trailing bytes of each record are three single-byte readings, then five
                // 4-byte little-endian counters.
                MyVar.mSnrVin[i] = rxTcpBuf[index] & 0xFF;
                index++; //Sensor Input Voltage
                MyVar.mSnrTemp[i] = rxTcpBuf[index] & 0xFF;
                index++; //Sensor Temp
                MyVar.mSnrVreg[i] = rxTcpBuf[index] & 0xFF;
                index++; //Sensor Regulator Voltage
                MyVar.mSnrTime[i] = ((rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                index = index + 4; //Sensor Time
                MyVar.mRxMsgCnt[i] = ((rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                index = index + 4; //Rx Msg Cnt
                MyVar.mTxMsgCnt[i] = ((rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                index = index + 4; //Tx Msg Cnt
                MyVar.mFwdMsgCnt[i] = ((rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                index = index + 4; //Fwd Msg Cnt
                MyVar.mRevMsgCnt[i] = ((rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000));
                index = index + 4; //Rev Msg Cnt
            }
            // Sensors from the reported count up to 15 are cleared, along with all 16 of their
            // channel slots, so a sensor that drops out of a reply reads zero. This loop indexes
            // up to 15 and up to 255, so the arrays must hold at least 16 and 256 entries.
            for (i = MyVar.mSnrCnt; i < 16; i++) {
                MyVar.mSnrSw[i] = 0;
                MyVar.mSnrHw[i] = 0;
                MyVar.mType[i] = 0;
                MyVar.mSnrVin[i] = 0;
                MyVar.mSnrTemp[i] = 0;
                MyVar.mSnrVreg[i] = 0;
                MyVar.mSnrTime[i] = 0;
                MyVar.mRxMsgCnt[i] = 0;
                MyVar.mTxMsgCnt[i] = 0;
                MyVar.mFwdMsgCnt[i] = 0;
                MyVar.mRevMsgCnt[i] = 0;
                for (int j = 0; j < 16; j++) {
                    MyVar.mSeedCnt[i * 16 + j] = 0;
                    MyVar.mSeedRate[i * 16 + j] = 0;
                }
            }
            Log.i(TAG, "SeedCount: " + MyVar.mSeedCnt[0] + " , " + MyVar.mSeedCnt[1] + " , " + MyVar.mSeedCnt[2] + " , " + MyVar.mSeedCnt[3] + " , " + MyVar.mSeedCnt[4] + " , " + MyVar.mSeedCnt[5] + " , " + MyVar.mSeedCnt[6] + " , " + MyVar.mSeedCnt[7] + " , " + MyVar.mSeedCnt[8] + " , " + MyVar.mSeedCnt[9] + " , " + MyVar.mSeedCnt[10] + " , " + MyVar.mSeedCnt[11] + " , " + MyVar.mSeedCnt[12] + " , " + MyVar.mSeedCnt[13] + " , " + MyVar.mSeedCnt[14] + " , " + MyVar.mSeedCnt[15] + " , ");
            // The mSeedCnt array itself is handed to PulseCntBuf after this reply's totals are in.
            MyVar.PulseCntBuf.add(MyVar.mSeedCnt);
            // The 4 bytes after the last sensor record hold mWifiTx. With one sensor of a plain
            // type, that is 26 + 34 = 60, so bytes 60 to 63 are read.
            MyVar.mWifiTx = (rxTcpBuf[index] & 0xFF) | (rxTcpBuf[index + 1] << 8 & 0xFF00) | (rxTcpBuf[index + 2] << 16 & 0xFF0000) | (rxTcpBuf[index + 3] << 24 & 0xFF000000);
            // When the stored mark is above the new value the device counter has restarted, so the
            // mark goes back to 0.
            if (MyVar.mWifiTXMark > MyVar.mWifiTx) {
                MyVar.mWifiTXMark = 0;
            }
        }
    }

    /**
     * Appends a line to mWirelessArrayAdapter, on the main thread that the list on screen needs,
     * and a row to AutoErrLogg.csv. RX and TX errors go to the file only. WIFI_CX_AVAILABLE and
     * unlisted states do nothing. Called from the background task and from switchconnect.
     */
    private void UpdateNetworkConnection(int ConnectState, String ssid) {
        // The time is taken once, when the call is made, so the screen line shows when the event
        // happened and not when the handler runs the post.
        CharSequence dateFormat = DateFormat.format("hh:mm:ss @ dd-MM-yyyy", new Date().getTime());
        switch (ConnectState) {
            case WIFI_CX_NEW: //WIFI_CX_NEW = 1
                //Add data to Wireless queue
                WiFiTimerHandler.post(() -> MyVar.mWirelessArrayAdapter.add("Connection: " + ssid + "  \tdate:" + dateFormat));
                //Write to error log file
                MyVar.mFileService.write_logg(String.format("Connect,WiFi,%s, ,", ssid), "AutoErrLogg.csv", true, true);
                break;
            case WIFI_CX_NONE: //WIFI_CX_NONE = 0
                //Add data to Wireless queue
                WiFiTimerHandler.post(() -> MyVar.mWirelessArrayAdapter.add("Lost connection: " + ssid + "  \tdate:" + dateFormat));
                //Write to error log file
                MyVar.mFileService.write_logg(String.format("Disconnect,WiFi,%s, ,", ssid), "AutoErrLogg.csv", true, true);
                break;
            case WIFI_CX_CHANGE: //WIFI_CX_CHANGE = 2
                //Add data to Wireless queue
                WiFiTimerHandler.post(() -> MyVar.mWirelessArrayAdapter.add("Reconnection: " + ssid + "  \tdate:" + dateFormat));
                //Write to error log file
                MyVar.mFileService.write_logg(String.format("Reconnect,WiFi,%s, ,", ssid), "AutoErrLogg.csv", true, true);
                break;
            case WIFI_CX_CLOSED: //WIFI_CX_CLOSED = 5
                //Add data to Wireless queue
                WiFiTimerHandler.post(() -> MyVar.mWirelessArrayAdapter.add("Connection CLOSED: " + ssid + "  \tdate:" + dateFormat));
                //Write to error log file
                MyVar.mFileService.write_logg(String.format("Closed,WiFi,%s, ,", ssid), "AutoErrLogg.csv", true, true);
                break;
            case WIFI_CX_RX_ERROR: //WIFI_CX_RX_ERROR = 6
                //Write to error log file
                MyVar.mFileService.write_logg(String.format("RXErr,WiFi,%s, ,", ssid), "AutoErrLogg.csv", true, true);
                break;
            case WIFI_CX_TX_ERROR: //WIFI_CX_TX_ERROR = 7
                //Write to error log file
                MyVar.mFileService.write_logg(String.format("TXErr,WiFi,%s, ,", ssid), "AutoErrLogg.csv", true, true);
                break;
            case WIFI_CX_PORT_ERROR: //WIFI_CX_PORT_ERROR = 8
                //Add data to Wireless queue
                WiFiTimerHandler.post(() -> MyVar.mWirelessArrayAdapter.add("TCP Port Error: " + ssid + "  \tdate:" + dateFormat));
                MyVar.mFileService.write_logg(String.format("PORTErr,WiFi,%s, ,", ssid), "AutoErrLogg.csv", true, true);
                break;
        }
    }
}
