/*
 * Runs a USB accessory link to a UART device: it finds and checks the accessory, gets permission,
 * opens its file descriptor, then polls the device and unpacks each reply into the shared
 * GlobalVariables application object. The constructor registers a receiver for permission results
 * and detach events. ResumeAccessory then either opens the accessory or requests permission, and
 * both paths reach OpenAccessory, which starts a read thread and a write thread. Each write pass
 * resets writeIndex and sends a request. The read thread appends incoming bytes to myrxdata, and
 * the write thread polls that buffer until a whole reply is there, then UpdateVarViaUsb checks and
 * decodes it. The threads share readEnable, the readThread and writeThread fields, the streams and
 * myrxdata, and DestroyAccessory ends both loops before closing the link.
 */
package lanvobex.wilger_flow_wifi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UsbAccessoryService
{
    private static final String TAG = "Usb_Accessory_Service";
    /**
     * Substrings that ResumeAccessory looks for in the accessory's toString text; the accessory is
     * opened only if the manufacturer, one of the two models and the version all appear.
     */
    public static String ManufacturerString = "mManufacturer=FTDI";
    public static String ModelString1 = "mModel=FTDIUARTDemo";
    public static String ModelString2 = "mModel=Android Accessory FT312D";
    public static String VersionString = "mVersion=1.0";
    /**
     * Size of all three byte buffers; the read thread wraps writeIndex at this value, and a reply
     * length must stay below it.
     */
    private static final int MAX_USB_BUF = 11000;
    // Written by the read thread and polled by the write thread, so each must see the other's
    // latest value.
    private volatile int writeIndex;
    /**
     * Action of the permission-result broadcast; the same string is used for the PendingIntent and
     * the receiver filter, so the system's answer reaches mUsbAccessoryReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.UARTLoopback.USB_PERMISSION";
    public UsbAccessory usbaccessory;
    public PendingIntent mPermissionIntent;
    public UsbManager usbmanager;
    public ParcelFileDescriptor filedescriptor = null;
    public FileInputStream inputstream = null;
    public FileOutputStream outputstream = null;
    /**
     * Set when a permission request is sent and cleared when the answer arrives, so repeated
     * ResumeAccessory calls don't stack up dialogs; it is read and written only under the
     * receiver's monitor.
     */
    public boolean mPermissionRequestPending = false;
    /**
     * Outgoing frame buffer, used first by SetConfig for the 8-byte UART config and then reused
     * for every request frame.
     */
    private byte[] mytx = new byte[MAX_USB_BUF];
    /**
     * Scratch buffer for one read of up to 1024 bytes before they are copied into myrxdata.
     */
    private byte[] myrx = new byte[MAX_USB_BUF];
    /**
     * Reply buffer that the write thread decodes from index 0; its monitor also guards every
     * change to writeIndex.
     */
    private byte[] myrxdata = new byte[MAX_USB_BUF];
    private int readcount;
    /**
     * False until the write thread has sent the UART config; DestroyAccessory clears it, so the
     * next link is configured again.
     */
    private boolean setupflag;
    private Context mMainAct;
	public boolean EcuComm = false;
	private static final int USB_MSG_ERR_TOLERANCE = 10;
	/**
	 * The application object, cast in the constructor; the cast fails unless the app's Application
	 * class is GlobalVariables.
	 */
	protected GlobalVariables MyVar;
	public boolean readEnable = false;
    
    /**
     * Sets none of the fields, so usbmanager, mMainAct and MyVar stay null and any method that
     * uses them would throw.
     */
    public UsbAccessoryService()
    {
    	
    }

	public UsbAccessoryService(Context context) {
		Log.i(TAG, "Service Started");
		mMainAct = context;
		MyVar = (GlobalVariables) mMainAct.getApplicationContext();
		setupflag = false;
		usbmanager = (UsbManager) mMainAct.getSystemService(Context.USB_SERVICE);
		Intent intent = new Intent(ACTION_USB_PERMISSION);
		intent.setPackage(mMainAct.getPackageName());
		// On Android 12 and later the PendingIntent must be mutable, because the system adds the
		// accessory and the grant result as extras when it fires it.
		mPermissionIntent = PendingIntent.getBroadcast(mMainAct, 0,
				intent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0
		);
		// Define and register USB-related broadcast actions
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
		// Android 13 and later require an exported flag for receivers registered at run time; not
		// exporting it keeps other apps from sending these actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mMainAct.registerReceiver(mUsbAccessoryReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mMainAct.registerReceiver(mUsbAccessoryReceiver, filter);
		}
	}
	
	/**
	 * Packs an 8-byte UART config into mytx[0..7] with the baud rate little-endian; for 500000
	 * (0x0007A120) bytes 0 to 3 are 0x20, 0xA1, 0x07, 0x00.
	 */
	public void SetConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl)
	{
		mytx[0] = (byte) baud;
		mytx[1] = (byte) (baud >> 8);
		mytx[2] = (byte) (baud >> 16);
		mytx[3] = (byte) (baud >> 24);
		mytx[4] = dataBits; // data bits
		mytx[5] = stopBits; // stop bits
		mytx[6] = parity;   // parity
		mytx[7] = flowControl; // flow control
	}

	private final BroadcastReceiver mUsbAccessoryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Inside the anonymous class this is the receiver itself, the same monitor
				// ResumeAccessory takes, so mPermissionRequestPending is read and set under one
				// lock.
				synchronized (this) {
					UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
					// A missing grant extra defaults to false and is handled as a denial.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						Toast.makeText(mMainAct, "Allow USB Permission", Toast.LENGTH_SHORT).show();
						OpenAccessory(accessory);
					}
					else {
						Toast.makeText(mMainAct, "Deny USB Permission", Toast.LENGTH_SHORT).show();
						Log.d("LED", "permission denied for accessory " + accessory);
					}
					// Cleared on both outcomes so a later ResumeAccessory can ask again.
					mPermissionRequestPending = false;
				}
			} 
			else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
				// Any accessory detach tears the link down; the intent's accessory is not compared
				// with usbaccessory.
				DestroyAccessory();
			} 
			else {
				Log.d("LED", "....");
			}
		}
	};

	/**
	 * Returns 1 if the streams are already open or the identity check fails, 2 if the system
	 * reports no accessory list, and 0 once an accessory was opened or permission was requested.
	 */
	public int ResumeAccessory()
	{
		Log.i(TAG, "Resume Accessory");   	
		int retval = 1;
		// Both streams present means OpenAccessory already ran, so the threads are left as they
		// are.
		if ((inputstream != null) && (outputstream != null)) 
		{
			return retval;
		}
		UsbAccessory[] accessories = usbmanager.getAccessoryList();
		retval = 2;
		if (accessories != null) 
		{
			Toast.makeText(mMainAct, "Accessory Attached", Toast.LENGTH_SHORT).show();
			// Only the first accessory in the list is checked.
			UsbAccessory accessory = (accessories == null ? null : accessories[0]);
			if (accessory != null) 
			{
				// Each test is a plain substring search in toString, so any accessory whose text
				// contains the three strings passes.
				if (accessory.toString().indexOf(ManufacturerString) == -1){
					Toast.makeText(mMainAct, "Manufacturer is not matched!", Toast.LENGTH_SHORT).show();
					return 1;
				}

				if ((accessory.toString().indexOf(ModelString1) == -1) &&
						(accessory.toString().indexOf(ModelString2) == -1)) {
					Toast.makeText(mMainAct, "Model is not matched!", Toast.LENGTH_SHORT).show();
					return 1;
				}

				if (accessory.toString().indexOf(VersionString) == -1) {
					Toast.makeText(mMainAct, "Version is not matched!", Toast.LENGTH_SHORT).show();
					return 1;
				}
				
				Toast.makeText(mMainAct, "Manufacturer, Model & Version are matched!", Toast.LENGTH_SHORT).show();
				// With permission held the link opens at once; otherwise the answer arrives later
				// in mUsbAccessoryReceiver, which calls OpenAccessory on a grant.
				if (usbmanager.hasPermission(accessory)){
					OpenAccessory(accessory);
				}
				else{
					synchronized (mUsbAccessoryReceiver){
						if (!mPermissionRequestPending) 
						{
							Toast.makeText(mMainAct, "Request USB Permission", Toast.LENGTH_SHORT).show();
							usbmanager.requestPermission(accessory,mPermissionIntent);
							mPermissionRequestPending = true;
						}
					}
				}
			} 
			// Reached when an accessory list exists, whether the link is open now or still waits
			// for the permission answer.
			retval = 0;
		} 
		return retval;
	}

	public void DestroyAccessory()
	{
        Log.i(TAG, "Destroy Accessory");   	
		// readEnable is cleared before the streams close, so both thread loops end. The short
		// sleep comes before CloseAccessory.
		readEnable = false;
		// Clearing setupflag makes the write thread of the next link send the UART config again
		// before any request.
		setupflag = false;
		try { Thread.sleep(10); } catch (Exception e) { }
		CloseAccessory();
	}

	/**
	 * Opens the accessory and builds both streams on its single file descriptor, so reads and
	 * writes share it; if openAccessory yields null nothing changes and no thread starts.
	 */
	public void OpenAccessory(UsbAccessory accessory)
	{
        Log.i(TAG, "Open Accessory");   	
		filedescriptor = usbmanager.openAccessory(accessory);
		if (filedescriptor != null) 
		{
			usbaccessory = accessory;
			FileDescriptor fd = filedescriptor.getFileDescriptor();
			outputstream = new FileOutputStream(fd);
			inputstream = new FileInputStream(fd);
			// Threads start only while readEnable is false. A pair left from before a detach ends at
			// its next pass, since it is no longer readThread and writeThread.
			if ((outputstream != null) && (readEnable == false)) 
			{
				readEnable = true;
				readThread = new read_thread();
				readThread.start();
				writeThread = new write_thread();     
				writeThread.start();
				EcuComm = true;
			}
		}
	}
	
    /**
     * Closes the descriptor and both streams, ignoring close errors, then nulls them so
     * ResumeAccessory's already-open check fails and the read thread stops reading.
     */
    private void CloseAccessory()
    {
        Log.i(TAG, "Close Accessory");   	
    	if (filedescriptor != null){
    		try{
    			filedescriptor.close();
    		}
    		catch (IOException e){
    		}
    	}
    	if (inputstream != null){
    		try{
    			inputstream.close();
    		}
    		catch (IOException e){
    		}
    	}
    	if (outputstream != null){
    		try{
    			outputstream.close();
    		}
    		catch (IOException e){
    		}
    	}
    	filedescriptor = null;
    	inputstream = null;
    	outputstream = null;
    	// Cleared here even though only a good reply or the error tolerance changes it inside the
    	// write loop.
    	EcuComm = false;
    }

    /**
     * Copies incoming bytes into myrxdata for readInputStreamWithTimeout to find.
     */
    private class read_thread extends Thread
    {
        public void run()
        {
            // A read error is logged and the loop keeps going until readEnable is cleared or a
            // reopened accessory starts a new thread.
            while(readEnable && readThread == this){
                try{  
                	if (inputstream != null){
                		// Each read takes at most 1024 bytes. They are copied into myrxdata at
                		// writeIndex, which wraps at MAX_USB_BUF, so the 11000-byte buffers are
                		// never indexed past their end. The write thread resets writeIndex under the
                		// same lock.
                		readcount = inputstream.read(myrx,0,1024);
                		// A read that returns 0 or -1 copies nothing and the loop reads again.
                		if(readcount > 0){
                			synchronized (myrxdata) {
                				for(int i=0; i< readcount; i++){
                					myrxdata[writeIndex] = myrx[i];
                					writeIndex++;
                					writeIndex %= MAX_USB_BUF;
                				}
                			}
                		}
                	}
                }
                catch(IOException e){
                	Log.e(TAG, "Msg Rx Error");   	
                }
            }
        	Log.i(TAG, "Exit Rx Thread");   	
        }

        read_thread(){
            this.setPriority(Thread.MAX_PRIORITY);
        }
    }

    /**
     * Returns the payload length of a complete reply in myrxdata, or -1 if the length field is out
     * of range or no full reply arrives within timeoutMillis.
     */
    private int readInputStreamWithTimeout(int timeoutMillis)
    {
    	int             len;
    	
    	long timeout = System.currentTimeMillis()+timeoutMillis;
    	// writeIndex was reset before the request went out, so the read thread writes the reply
    	// from myrxdata[0] and the header below is read at fixed offsets. A reply needs 3 header
    	// bytes plus len payload bytes. The loop polls without sleeping until then or until the
    	// timeout passes.
    	while(System.currentTimeMillis()<timeout)
    	{
        	if(writeIndex >= 3)
        	{
        		// Length is bytes 1 and 2, little-endian; for example 0x20 then 0x01 gives 288, so
        		// the reply is complete once writeIndex reaches 291.
        		len = (0x000000ff&myrxdata[1]) | ((0x000000ff&myrxdata[2])<<8);
            	// Zero or a length that cannot fit the buffer fails at once instead of waiting out
            	// the timeout.
            	if((len <=0) || (len >= MAX_USB_BUF))            		
            	{
            		Log.e(TAG, "Msg Size Error");   	
            		return -1;
            	}

        		if(writeIndex >= len+3)
        		{
                    Log.i(TAG, "Rx'd Message: "+(0x0ff&myrxdata[0])+" Size: "+len+" bytes");   	
                	return len;
        		}
        	}
    	}

    	Log.e(TAG, "Timeout Reading Msg Stream");   	
    	return -1;
    }

    /**
     * Decodes a status reply read from index 0 of the buffer. Byte 3 is the message ID, bytes 4
     * and 5 a little-endian size, byte 6 a subtype and then fixed fields followed by one block per
     * sensor. A wrong ID, size, checksum or subtype returns early and leaves MyVar unchanged.
     */
    private void UpdateVarViaUsb(byte [] byteData) 
    {
        int msgID = (0x00ff&byteData[3]);
        if(msgID != GlobalVariables.USB_DATA)
        {
            Log.i(TAG, "Unknown Message Rx'd");
            return;
        }

        int msgSize = (0x00ff&byteData[4]) | ((0x00ff&byteData[5])<<8);  
        int msgChk = 0;
        int buffMsgChk;

        // The checksum byte sits at msgSize+2, so that index must be inside the array.
        if(msgSize + 2 >= byteData.length)
        {
            Log.e(TAG, "Msg Size Error");
            return;
        }

        // Checksum is the low 8 bits of the sum of bytes 6 through msgSize+1; with msgSize 10
        // bytes 6 to 11 are added and compared with byte 12.
        for(int i=6; i<msgSize+2; i++)
        {
        	msgChk += (0x00ff&byteData[i]);
        }
        buffMsgChk = (0x00ff&byteData[msgSize+2]);
                
        if(buffMsgChk != (msgChk&0x00ff))
        {
            Log.i(TAG, "CRC Error: "+(msgChk&0x00ff)+" Calc vs "+(0x00ff&byteData[msgSize+2]));   	
        	return;
        }
        else
        {
            Log.i(TAG, "Processed Msg: "+(0x00ff&byteData[0])+" Size: "+msgSize+" bytes");   	
        }

        // Only subtype 0x01 is decoded; any other value returns after the checksum passed.
        switch((0x00ff&byteData[6]))
        {
            case 0x01:  break;
            default:
                return;
        }

        // Two-byte fields are little-endian: low byte first, high byte shifted up by 8.
        MyVar.mEcuInVolt = (0x00ff&byteData[7]) | ((0x00ff&byteData[8])<<8);
        MyVar.mEcuTemp = (0x00ff&byteData[9]) | ((0x00ff&byteData[10])<<8);
        MyVar.mEcuRegVolt = (0x00ff&byteData[11]) | ((0x00ff&byteData[12])<<8);

        MyVar.mLpEnable = (0x00ff&byteData[13]);
        // These six counts are added to running totals in element 0 rather than stored.
        MyVar.mFwdTx[0] += (0x00ff&byteData[14]);
        MyVar.mRevTx[0] += (0x00ff&byteData[15]);
        MyVar.mFwdRx[0] += (0x00ff&byteData[16]);
        MyVar.mRevRx[0] += (0x00ff&byteData[17]);
        MyVar.mFwdCrc[0] += (0x00ff&byteData[18]);
        MyVar.mRevCrc[0] += (0x00ff&byteData[19]);

        MyVar.mLpFwdLast = (0x00ff&byteData[20]);
        MyVar.mLpRevLast = (0x00ff&byteData[21]);
        MyVar.mLpSnrCnt = (0x00ff&byteData[22]);
        MyVar.mLpDataCnt = (0x00ff&byteData[23]);
        MyVar.mLpCommDel = (0x00ff&byteData[24]);
        MyVar.mLpOverld = (0x00ff&byteData[25]);
        MyVar.mLpAmp = (0x00ff&byteData[26]) | ((0x00ff&byteData[27])<<8);

        // The count is capped at 20 and then at maxSensorCount, so the loops below stay inside
        // every per-sensor array.
        MyVar.mSnrCnt = (0x00ff&byteData[28]);
        if(MyVar.mSnrCnt > 20) MyVar.mSnrCnt = 20;
        int maxSnrCnt = maxSensorCount();
        if(MyVar.mSnrCnt > maxSnrCnt) MyVar.mSnrCnt = maxSnrCnt;
        
        // pntr walks the sensor blocks; each starts with software, hardware and type bytes, and
        // its length depends on the type.
        int pntr = 29;

    	for(int i=0; i<MyVar.mSnrCnt; i++)
    	{
            MyVar.mSnrSw[i] = (0x00ff&byteData[pntr]);
            MyVar.mSnrHw[i] = (0x00ff&byteData[pntr+1]);
            MyVar.mType[i] = (0x00ff&byteData[pntr+2]);
            // Type 0x81 carries four channels of a 4-byte count and a 4-byte rate, so the block is
            // 3 + 4 × 8 = 35 bytes. Sensor i owns entries i*16 to i*16+15 of the seed arrays.
            if(MyVar.mType[i] == 0x81){
                // The raw value is a running total; chk_accum turns it into the increase since the
                // last reply, which is what gets added.
                MyVar.mSeedCnt[(i*16)] += chk_accum((i*16),((0x00ff&byteData[pntr+3])|((0x00ff&byteData[pntr+4])<<8)|((0x00ff&byteData[pntr+5])<<16)|((0x00ff&byteData[pntr+6])<<24)));
                MyVar.mSeedRate[i*16] = ((0x00ff&byteData[pntr+7])|((0x00ff&byteData[pntr+8])<<8)|((0x00ff&byteData[pntr+9])<<16)|((0x00ff&byteData[pntr+10])<<24));
                // The rate arrives in thousandths, and results of 1.0 or less are forced to 0; raw
                // 2500 gives 2.5 and raw 800 gives 0.
                MyVar.mSeedRate[i*16] = (float)(MyVar.mSeedRate[i*16] / 1000.0);
                if(MyVar.mSeedRate[i*16] <= 1.0F) MyVar.mSeedRate[i*16] = 0.0F;

                MyVar.mSeedCnt[(i*16)+1] += chk_accum(((i*16)+1),((0x00ff&byteData[pntr+11])|((0x00ff&byteData[pntr+12])<<8)|((0x00ff&byteData[pntr+13])<<16)|((0x00ff&byteData[pntr+14])<<24)));
                MyVar.mSeedRate[(i*16)+1] = ((0x00ff&byteData[pntr+15])|((0x00ff&byteData[pntr+16])<<8)|((0x00ff&byteData[pntr+17])<<16)|((0x00ff&byteData[pntr+18])<<24));
                MyVar.mSeedRate[(i*16)+1] = (float)(MyVar.mSeedRate[(i*16)+1] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+1] <= 1.0F) MyVar.mSeedRate[(i*16)+1] = 0.0F;

                MyVar.mSeedCnt[(i*16)+2] += chk_accum(((i*16)+2),((0x00ff&byteData[pntr+19])|((0x00ff&byteData[pntr+20])<<8)|((0x00ff&byteData[pntr+21])<<16)|((0x00ff&byteData[pntr+22])<<24)));
                MyVar.mSeedRate[(i*16)+2] = ((0x00ff&byteData[pntr+23])|((0x00ff&byteData[pntr+24])<<8)|((0x00ff&byteData[pntr+25])<<16)|((0x00ff&byteData[pntr+26])<<24));
                MyVar.mSeedRate[(i*16)+2] = (float)(MyVar.mSeedRate[(i*16)+2] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+2] <= 1.0F) MyVar.mSeedRate[(i*16)+2] = 0.0F;

                MyVar.mSeedCnt[(i*16)+3] += chk_accum(((i*16)+3),((0x00ff&byteData[pntr+27])|((0x00ff&byteData[pntr+28])<<8)|((0x00ff&byteData[pntr+29])<<16)|((0x00ff&byteData[pntr+30])<<24)));
                MyVar.mSeedRate[(i*16)+3] = ((0x00ff&byteData[pntr+31])|((0x00ff&byteData[pntr+32])<<8)|((0x00ff&byteData[pntr+33])<<16)|((0x00ff&byteData[pntr+34])<<24));
                MyVar.mSeedRate[(i*16)+3] = (float)(MyVar.mSeedRate[(i*16)+3] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+3] <= 1.0F) MyVar.mSeedRate[(i*16)+3] = 0.0F;

                pntr += 35;
            }
            else if(MyVar.mType[i] == 0x82)
            {
                MyVar.mSeedCnt[(i*16)] += chk_accum((i*16),((0x00ff&byteData[pntr+3])|((0x00ff&byteData[pntr+4])<<8)|((0x00ff&byteData[pntr+5])<<16)|((0x00ff&byteData[pntr+6])<<24)));
                MyVar.mSeedRate[(i*16)] = ((0x00ff&byteData[pntr+7])|((0x00ff&byteData[pntr+8])<<8)|((0x00ff&byteData[pntr+9])<<16)|((0x00ff&byteData[pntr+10])<<24));
                MyVar.mSeedRate[(i*16)] = (float)(MyVar.mSeedRate[(i*16)] / 1000.0);
                if(MyVar.mSeedRate[(i*16)] <= 1.0F) MyVar.mSeedRate[(i*16)] = 0.0F;

                MyVar.mSeedCnt[(i*16)+1] += chk_accum(((i*16)+1),((0x00ff&byteData[pntr+11])|((0x00ff&byteData[pntr+12])<<8)|((0x00ff&byteData[pntr+13])<<16)|((0x00ff&byteData[pntr+14])<<24)));
                MyVar.mSeedRate[(i*16)+1] = ((0x00ff&byteData[pntr+15])|((0x00ff&byteData[pntr+16])<<8)|((0x00ff&byteData[pntr+17])<<16)|((0x00ff&byteData[pntr+18])<<24));
                MyVar.mSeedRate[(i*16)+1] = (float)(MyVar.mSeedRate[(i*16)+1] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+1] <= 1.0F) MyVar.mSeedRate[(i*16)+1] = 0.0F;

                MyVar.mSeedCnt[(i*16)+2] += chk_accum(((i*16)+2),((0x00ff&byteData[pntr+19])|((0x00ff&byteData[pntr+20])<<8)|((0x00ff&byteData[pntr+21])<<16)|((0x00ff&byteData[pntr+22])<<24)));
                MyVar.mSeedRate[(i*16)+2] = ((0x00ff&byteData[pntr+23])|((0x00ff&byteData[pntr+24])<<8)|((0x00ff&byteData[pntr+25])<<16)|((0x00ff&byteData[pntr+26])<<24));
                MyVar.mSeedRate[(i*16)+2] = (float)(MyVar.mSeedRate[(i*16)+2] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+2] <= 1.0F) MyVar.mSeedRate[(i*16)+2] = 0.0F;

                MyVar.mSeedCnt[(i*16)+3] += chk_accum(((i*16)+3),((0x00ff&byteData[pntr+27])|((0x00ff&byteData[pntr+28])<<8)|((0x00ff&byteData[pntr+29])<<16)|((0x00ff&byteData[pntr+30])<<24)));
                MyVar.mSeedRate[(i*16)+3] = ((0x00ff&byteData[pntr+31])|((0x00ff&byteData[pntr+32])<<8)|((0x00ff&byteData[pntr+33])<<16)|((0x00ff&byteData[pntr+34])<<24));
                MyVar.mSeedRate[(i*16)+3] = (float)(MyVar.mSeedRate[(i*16)+3] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+3] <= 1.0F) MyVar.mSeedRate[(i*16)+3] = 0.0F;

                MyVar.mSeedCnt[(i*16)+4] += chk_accum(((i*16)+4),((0x00ff&byteData[pntr+35])|((0x00ff&byteData[pntr+36])<<8)|((0x00ff&byteData[pntr+37])<<16)|((0x00ff&byteData[pntr+38])<<24)));
                MyVar.mSeedRate[(i*16)+4] = ((0x00ff&byteData[pntr+39])|((0x00ff&byteData[pntr+40])<<8)|((0x00ff&byteData[pntr+41])<<16)|((0x00ff&byteData[pntr+42])<<24));
                MyVar.mSeedRate[(i*16)+4] = (float)(MyVar.mSeedRate[(i*16)+4] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+4] <= 1.0F) MyVar.mSeedRate[(i*16)+4] = 0.0F;

                MyVar.mSeedCnt[(i*16)+5] += chk_accum(((i*16)+5),((0x00ff&byteData[pntr+43])|((0x00ff&byteData[pntr+44])<<8)|((0x00ff&byteData[pntr+45])<<16)|((0x00ff&byteData[pntr+46])<<24)));
                MyVar.mSeedRate[(i*16)+5] = ((0x00ff&byteData[pntr+47])|((0x00ff&byteData[pntr+48])<<8)|((0x00ff&byteData[pntr+49])<<16)|((0x00ff&byteData[pntr+50])<<24));
                MyVar.mSeedRate[(i*16)+5] = (float)(MyVar.mSeedRate[(i*16)+5] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+5] <= 1.0F) MyVar.mSeedRate[(i*16)+5] = 0.0F;

                MyVar.mSeedCnt[(i*16)+6] += chk_accum(((i*16)+6),((0x00ff&byteData[pntr+51])|((0x00ff&byteData[pntr+52])<<8)|((0x00ff&byteData[pntr+53])<<16)|((0x00ff&byteData[pntr+54])<<24)));
                MyVar.mSeedRate[(i*16)+6] = ((0x00ff&byteData[pntr+55])|((0x00ff&byteData[pntr+56])<<8)|((0x00ff&byteData[pntr+57])<<16)|((0x00ff&byteData[pntr+58])<<24));
                MyVar.mSeedRate[(i*16)+6] = (float)(MyVar.mSeedRate[(i*16)+6] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+6] <= 1.0F) MyVar.mSeedRate[(i*16)+6] = 0.0F;

                MyVar.mSeedCnt[(i*16)+7] += chk_accum(((i*16)+7),((0x00ff&byteData[pntr+59])|((0x00ff&byteData[pntr+60])<<8)|((0x00ff&byteData[pntr+61])<<16)|((0x00ff&byteData[pntr+62])<<24)));
                MyVar.mSeedRate[(i*16)+7] = ((0x00ff&byteData[pntr+63])|((0x00ff&byteData[pntr+64])<<8)|((0x00ff&byteData[pntr+65])<<16)|((0x00ff&byteData[pntr+66])<<24));
                MyVar.mSeedRate[(i*16)+7] = (float)(MyVar.mSeedRate[(i*16)+7] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+7] <= 1.0F) MyVar.mSeedRate[(i*16)+7] = 0.0F;

                MyVar.mSeedCnt[(i*16)+8] += chk_accum(((i*16)+8),((0x00ff&byteData[pntr+67])|((0x00ff&byteData[pntr+68])<<8)|((0x00ff&byteData[pntr+69])<<16)|((0x00ff&byteData[pntr+70])<<24)));
                MyVar.mSeedRate[(i*16)+8] = ((0x00ff&byteData[pntr+71])|((0x00ff&byteData[pntr+72])<<8)|((0x00ff&byteData[pntr+73])<<16)|((0x00ff&byteData[pntr+74])<<24));
                MyVar.mSeedRate[(i*16)+8] = (float)(MyVar.mSeedRate[(i*16)+8] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+8] <= 1.0F) MyVar.mSeedRate[(i*16)+8] = 0.0F;

                MyVar.mSeedCnt[(i*16)+9] += chk_accum(((i*16)+9),((0x00ff&byteData[pntr+75])|((0x00ff&byteData[pntr+76])<<8)|((0x00ff&byteData[pntr+77])<<16)|((0x00ff&byteData[pntr+78])<<24)));
                MyVar.mSeedRate[(i*16)+9] = ((0x00ff&byteData[pntr+79])|((0x00ff&byteData[pntr+80])<<8)|((0x00ff&byteData[pntr+81])<<16)|((0x00ff&byteData[pntr+82])<<24));
                MyVar.mSeedRate[(i*16)+9] = (float)(MyVar.mSeedRate[(i*16)+9] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+9] <= 1.0F) MyVar.mSeedRate[(i*16)+9] = 0.0F;

                MyVar.mSeedCnt[(i*16)+10] += chk_accum(((i*16)+10),((0x00ff&byteData[pntr+83])|((0x00ff&byteData[pntr+84])<<8)|((0x00ff&byteData[pntr+85])<<16)|((0x00ff&byteData[pntr+86])<<24)));
                MyVar.mSeedRate[(i*16)+10] = ((0x00ff&byteData[pntr+87])|((0x00ff&byteData[pntr+88])<<8)|((0x00ff&byteData[pntr+89])<<16)|((0x00ff&byteData[pntr+90])<<24));
                MyVar.mSeedRate[(i*16)+10] = (float)(MyVar.mSeedRate[(i*16)+10] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+10] <= 1.0F) MyVar.mSeedRate[(i*16)+10] = 0.0F;

                MyVar.mSeedCnt[(i*16)+11] += chk_accum(((i*16)+11),((0x00ff&byteData[pntr+91])|((0x00ff&byteData[pntr+92])<<8)|((0x00ff&byteData[pntr+93])<<16)|((0x00ff&byteData[pntr+94])<<24)));
                MyVar.mSeedRate[(i*16)+11] = ((0x00ff&byteData[pntr+95])|((0x00ff&byteData[pntr+96])<<8)|((0x00ff&byteData[pntr+97])<<16)|((0x00ff&byteData[pntr+98])<<24));
                MyVar.mSeedRate[(i*16)+11] = (float)(MyVar.mSeedRate[(i*16)+11] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+11] <= 1.0F) MyVar.mSeedRate[(i*16)+11] = 0.0F;

                MyVar.mSeedCnt[(i*16)+12] += chk_accum(((i*16)+12),((0x00ff&byteData[pntr+99])|((0x00ff&byteData[pntr+100])<<8)|((0x00ff&byteData[pntr+101])<<16)|((0x00ff&byteData[pntr+102])<<24)));
                MyVar.mSeedRate[(i*16)+12] = ((0x00ff&byteData[pntr+103])|((0x00ff&byteData[pntr+104])<<8)|((0x00ff&byteData[pntr+105])<<16)|((0x00ff&byteData[pntr+106])<<24));
                MyVar.mSeedRate[(i*16)+12] = (float)(MyVar.mSeedRate[(i*16)+12] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+12] <= 1.0F) MyVar.mSeedRate[(i*16)+12] = 0.0F;

                MyVar.mSeedCnt[(i*16)+13] += chk_accum(((i*16)+13),((0x00ff&byteData[pntr+107])|((0x00ff&byteData[pntr+108])<<8)|((0x00ff&byteData[pntr+109])<<16)|((0x00ff&byteData[pntr+110])<<24)));
                MyVar.mSeedRate[(i*16)+13] = ((0x00ff&byteData[pntr+111])|((0x00ff&byteData[pntr+112])<<8)|((0x00ff&byteData[pntr+113])<<16)|((0x00ff&byteData[pntr+114])<<24));
                MyVar.mSeedRate[(i*16)+13] = (float)(MyVar.mSeedRate[(i*16)+13] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+13] <= 1.0F) MyVar.mSeedRate[(i*16)+13] = 0.0F;

                MyVar.mSeedCnt[(i*16)+14] += chk_accum(((i*16)+14),((0x00ff&byteData[pntr+115])|((0x00ff&byteData[pntr+116])<<8)|((0x00ff&byteData[pntr+117])<<16)|((0x00ff&byteData[pntr+118])<<24)));
                MyVar.mSeedRate[(i*16)+14] = ((0x00ff&byteData[pntr+119])|((0x00ff&byteData[pntr+120])<<8)|((0x00ff&byteData[pntr+121])<<16)|((0x00ff&byteData[pntr+122])<<24));
                MyVar.mSeedRate[(i*16)+14] = (float)(MyVar.mSeedRate[(i*16)+14] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+14] <= 1.0F) MyVar.mSeedRate[(i*16)+14] = 0.0F;

                MyVar.mSeedCnt[(i*16)+15] += chk_accum(((i*16)+15),((0x00ff&byteData[pntr+123])|((0x00ff&byteData[pntr+124])<<8)|((0x00ff&byteData[pntr+125])<<16)|((0x00ff&byteData[pntr+126])<<24)));
                MyVar.mSeedRate[(i*16)+15] = ((0x00ff&byteData[pntr+127])|((0x00ff&byteData[pntr+128])<<8)|((0x00ff&byteData[pntr+129])<<16)|((0x00ff&byteData[pntr+130])<<24));
                MyVar.mSeedRate[(i*16)+15] = (float)(MyVar.mSeedRate[(i*16)+15] / 1000.0);
                if(MyVar.mSeedRate[(i*16)+15] <= 1.0F) MyVar.mSeedRate[(i*16)+15] = 0.0F;

                pntr += 131;
            }
            else
            {
                // Any other type carries a single channel, 3 + 8 = 11 bytes.
                MyVar.mSeedCnt[(i*16)] += chk_accum((i*16),((0x00ff&byteData[pntr+3])|((0x00ff&byteData[pntr+4])<<8)|((0x00ff&byteData[pntr+5])<<16)|((0x00ff&byteData[pntr+6])<<24)));
                MyVar.mSeedRate[(i*16)] = ((0x00ff&byteData[pntr+7])|((0x00ff&byteData[pntr+8])<<8)|((0x00ff&byteData[pntr+9])<<16)|((0x00ff&byteData[pntr+10])<<24));
                MyVar.mSeedRate[(i*16)] = (float)(MyVar.mSeedRate[(i*16)] / 1000.0);
                if(MyVar.mSeedRate[(i*16)] <= 1.0F) MyVar.mSeedRate[(i*16)] = 0.0F;

                pntr += 11;
            }
            
            // Every block ends with 23 more bytes: input voltage, temperature and regulator
            // voltage as one byte each, then five 4-byte little-endian values.
            MyVar.mSnrVin[i] = (0x00ff&byteData[pntr]);
            MyVar.mSnrTemp[i] = (0x00ff&byteData[pntr+1]); 
            MyVar.mSnrVreg[i] = (0x00ff&byteData[pntr+2]);

            MyVar.mSnrTime[i] = (0x00ff&byteData[pntr+3])|((0x00ff&byteData[pntr+4])<<8)|((0x00ff&byteData[pntr+5])<<16)|((0x00ff&byteData[pntr+6])<<24);

            MyVar.mRxMsgCnt[i] = ((0x00ff&byteData[pntr+7])|((0x00ff&byteData[pntr+8])<<8)|((0x00ff&byteData[pntr+9])<<16)|((0x00ff&byteData[pntr+10])<<24));
            MyVar.mTxMsgCnt[i] = ((0x00ff&byteData[pntr+11])|((0x00ff&byteData[pntr+12])<<8)|((0x00ff&byteData[pntr+13])<<16)|((0x00ff&byteData[pntr+14])<<24));
            MyVar.mFwdMsgCnt[i] = ((0x00ff&byteData[pntr+15])|((0x00ff&byteData[pntr+16])<<8)|((0x00ff&byteData[pntr+17])<<16)|((0x00ff&byteData[pntr+18])<<24));
            MyVar.mRevMsgCnt[i] = ((0x00ff&byteData[pntr+19])|((0x00ff&byteData[pntr+20])<<8)|((0x00ff&byteData[pntr+21])<<16)|((0x00ff&byteData[pntr+22])<<24));

            pntr += 23;
    	}

    	// Slots from mSnrCnt up to 15 are zeroed, so sensors missing from this reply show no stale
    	// values or seed data.
    	for(int i=MyVar.mSnrCnt; i<16; i++)
    	{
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
            for(int x=0; x<16; x++){
            	MyVar.mSeedCnt[(i*16)+x] = 0;
            	MyVar.mSeedRate[(i*16)+x] = 0.0F;
            }
    	}

    	// Adds the mSeedCnt array to PulseCntBuf after every reply that was decoded in full.
    	MyVar.PulseCntBuf.add(MyVar.mSeedCnt);

        return;  
    }        	
    
    /**
     * Returns the number of sensors every per-sensor array can hold; the seed arrays are divided
     * by 16 because each sensor takes 16 entries, so a length of 320 allows 20.
     */
    private int maxSensorCount()
    {
        int max = Math.min(MyVar.mSnrSw.length, MyVar.mSnrHw.length);
        max = Math.min(max, MyVar.mType.length);
        max = Math.min(max, MyVar.mSnrVin.length);
        max = Math.min(max, MyVar.mSnrTemp.length);
        max = Math.min(max, MyVar.mSnrVreg.length);
        max = Math.min(max, MyVar.mSnrTime.length);
        max = Math.min(max, MyVar.mRxMsgCnt.length);
        max = Math.min(max, MyVar.mTxMsgCnt.length);
        max = Math.min(max, MyVar.mFwdMsgCnt.length);
        max = Math.min(max, MyVar.mRevMsgCnt.length);
        max = Math.min(max, MyVar.mSeedCnt.length / 16);
        max = Math.min(max, MyVar.mSeedRate.length / 16);
        max = Math.min(max, MyVar.mSeedCntBuf.length / 16);
        return max;
    }

    /**
     * Turns a device running total for channel ndx into the increase since the previous reply, and
     * also passes that increase to addCalPulses.
     */
    public int chk_accum(int ndx, int instant_accum)
    {
    	int new_accum = 0;
    	
		// A total that fell below the stored one is taken as a counter restart, so the new total
		// itself is the increase; stored 1000 then 1040 gives 40, stored 1040 then 15 gives 15.
		if(instant_accum >= MyVar.mSeedCntBuf[ndx]) new_accum = (instant_accum - MyVar.mSeedCntBuf[ndx]);
		else new_accum = instant_accum;
		// The raw total is stored before filtering so the next reply is compared with what the
		// device sent.
		MyVar.mSeedCntBuf[ndx] = instant_accum;

		// Increases at or above mHighfilter count as 0, both for addCalPulses and for the value
		// returned.
		if(new_accum >= MyVar.mHighfilter) new_accum = 0;
		MyVar.addCalPulses(ndx, new_accum);

		return(new_accum);
    }

    /**
     * Sends the config once, then one request per pass, waits for the reply and tracks how many
     * passes in a row failed.
     */
    private class write_thread extends Thread
    {
    	/**
    	 * errCnt counts failed passes in a row and is reset only by a decoded reply.
    	 */
    	int             num,len, errCnt = 0;

        write_thread(){
            this.setPriority(Thread.MAX_PRIORITY);
        }

        public void run()
        {        
        		
        	// The first write happens 2 s after the thread starts.
        	try{Thread.sleep(2000);} catch (InterruptedException e) { Log.e(TAG, "Thread Failed to Sleep");   	  }

        	while(readEnable && writeThread == this)
        	{
              	// If the config write throws, setupflag stays false and the config is tried again
              	// next pass; a null stream still sets it true.
              	if(!setupflag)
                {        
                	SetConfig(500000, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
            		try 
    				{
    					if(outputstream != null)
    					{
    						outputstream.write(mytx,0,8);
    					}
                        Log.i(TAG, "UART Init");   	
						setupflag = true;
    				}
    				catch (IOException e)
    				{
                        Log.e(TAG, "UART Init TX Error");   	
    					errCnt++;
    				}
                    try{Thread.sleep(2500);} catch (InterruptedException e) { Log.e(TAG, "Thread Failed to Sleep");   	  }
            		// With num at 0 the framing steps below turn this pass into one byte, mytx[0]
            		// set to 0, which is still sent and answered like a request.
            		num = 0;
                }
                else
                {
            		// Twelve request bytes; bytes 1 and 2 are replaced by the length below, and
            		// the value written in bytes 8 and 9 is cut to its low 8 bits.
            		num = 0;
                	mytx[num++] = (byte) 'X';
                	mytx[num++] = (byte) 0;
                	mytx[num++] = (byte) 0;
                	mytx[num++] = (byte) 0xff;
                	mytx[num++] = (byte) 'X';
                	mytx[num++] = (byte) 0xff;
                	mytx[num++] =  (byte) 10;
                	mytx[num++] = (byte) 0xff;
                	mytx[num++] = (byte) (MyVar.mLpInpCnt+1);
                	mytx[num++] = (byte)(MyVar.mLpInpCnt+1);
                	mytx[num++] = (byte) (1);
                	mytx[num++] = (byte) 0;
                }
    			
            	// The length goes little-endian into bytes 1 and 2; a 12-byte request gives 12 and
            	// 0.
            	mytx[1] = (byte)(num);
            	mytx[2] = (byte)(num>>8);
            	
    			// The checksum goes at mytx[num] and is the byte-wrapped sum of bytes 8 through
    			// num-2. With mLpInpCnt 4, bytes 8 to 10 are 5, 5 and 1, so byte 12 becomes 11 and
    			// 13 bytes are sent.
    			mytx[num] = 0;
    			for(int x=8; x<(num-1); x++) mytx[num] += mytx[x];
    			num++;
    			
        		try 
				{                            
					// The reply is read from myrxdata[0], so the index is reset before the request
					// goes out; a reply as quick as the write is kept.
					synchronized (myrxdata) { writeIndex = 0; }
					if(outputstream != null)
					{
						outputstream.write(mytx,0,num);                                              
					}
                    Log.i(TAG, "FM200 Tx Data Msg "+num+" bytes");   	
					
                    // The reply must be complete within 3000 ms or this returns -1.
                    len = readInputStreamWithTimeout(3000);
                    // Only lengths above 3 are decoded; -1 and short replies count as a failure.
                    if(len > 3)
                    {
                        Log.i(TAG, "Process Msg "+len+" bytes");   	
                        UpdateVarViaUsb(myrxdata); 
                        errCnt = 0;
                    }
					else
					{
	                    Log.i(TAG, "Failed to Rx Msg "+len+" bytes");   	
						errCnt++;
					}
				}
				catch (IOException e)
				{
                    Log.e(TAG, "RK100 Data TX Error");   	
					errCnt++;
				}
    			
        		// EcuComm follows each pass: a good reply sets it, and USB_MSG_ERR_TOLERANCE failures
        		// in a row clear it so the Wi-Fi link may take over. With 1 to 9 errors it keeps
        		// its earlier value.
        		if(errCnt == 0) 
        		{
        			EcuComm = true;
        			Log.i(TAG, "Ecu Communicating well");   	
        		}
        		else if(errCnt >= USB_MSG_ERR_TOLERANCE)
        		{
        			EcuComm = false;
        			Log.i(TAG, "Ecu Fails to Communicate");   	
        		}

        		// A timed-out pass lasts about 3.5 s with this pause, so ten failures in a row
        		// take about 35 s before EcuComm clears.
        		try{Thread.sleep(500);} catch (InterruptedException e) { Log.e(TAG, "Thread Failed to Sleep");   	  }
        	}
        	
        	Log.i(TAG, "Exit Tx Thread");   	
        } 
    }
    
    /**
     * Each thread loop compares itself with these fields, so storing a new pair here retires the
     * old pair at its next pass.
     */
    public read_thread readThread;
    public write_thread writeThread;    
	public int current_iap_idx;
}
