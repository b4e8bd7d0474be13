package lanvobex.wilger_flow_wifi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class File_Service extends FileProvider {
    private static final String TAG = "File_Service";
	public static final int GPS_NMEA_GGA  = 1;
	public static final int GPS_NMEA_GSV  = 2;
	public static final int GPS_NMEA_RMC  = 3;
	
	public static final int MAX_IAP_LINES = 65536;
	//IAP variables
	public  int [][]mIAPbuf = new int[MAX_IAP_LINES][24];
	public  int mIAPidx=0,mIAPextaddr,mIAPflag,mIAPendidx;

	private Context mMainAct;
	
	public boolean mPermission=false;
	
	private String mFilePath = null;
	
	public File_Service() {
	}
	
	public File_Service(Context mainActivity, String dir) {
		Log.i(TAG, "Service Started");
		mMainAct = mainActivity;
		//Create the working folder on external storage if it is mounted
		final String state = Environment.getExternalStorageState();
		// mPermission becomes true only if storage is mounted when this object is built; otherwise
		// every file method does nothing.
		if(Environment.MEDIA_MOUNTED.equals(state)){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// On API 29 and later the app-specific folder is used, which needs no storage
				// permission.
				mFilePath = mMainAct.getExternalFilesDir(null).getAbsolutePath() + "/" + dir + "/";
			} else {
				// The trailing slash lets later code join mFilePath and a file name by simple
				// concatenation.
				mFilePath = Environment.getExternalStorageDirectory() + "/Lanvobex/" + dir + "/";
			}
			File f2 = new File(mFilePath);
			f2.mkdirs(); //create folder
			mPermission=true;
		}		
	}
	
	//
	// Write A Single Variable To File
	//
	public void write_var(String strname, String filename){
		if(mPermission){
			File file = new File(mFilePath, filename);
			final String state = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(state)){
				try{
					//create file
					file.createNewFile();
					FileWriter filewriter;
					try{
						// Always appends, and adds no line ending, so callers supply their own
						// separators.
						filewriter = new FileWriter(file, true);
						try{
							//append to file in queue
							filewriter.write(strname);
						} catch (IOException e) {
							Log.e(TAG, "Error writing to file", e);
						}
						try{
							filewriter.close();
						} catch (IOException e) {
							Log.e(TAG, "Error closing file", e);
						}
					} catch (IOException e) {
						Log.e(TAG, "Error opening file", e);
					}
				} catch (IOException e) {
					Log.e(TAG, "Error creating file", e);
				}	
			}
		}
	}

	//
	// Write A Line To File If True, It Will Append The Date
	//	
	public void write_logg(String strname, String filename, boolean append, boolean showdate){
		if(mPermission){
			// "hh" is a 12-hour hour with no AM or PM marker.
			CharSequence date = DateFormat.format("hh:mm:ss @ dd-MM-yyyy", new java.util.Date().getTime());
			File file = new File(mFilePath, filename);
			final String state = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(state)){
				try{
					//create file
					file.createNewFile();
					FileWriter filewriter;
					try{
						// When append is false, the file is truncated and holds only this line.
						filewriter = new FileWriter(file,append);
						try{
							if (showdate){
								//append date to file
								filewriter.write(strname + "  " + "date:" + date + "\r\n");
							} else {
								//append to file in queue a carriage return to start on nex new line
								filewriter.write(strname + "\r\n");
							}
						} catch (IOException e) {
							Log.e(TAG, "Error writing to file", e);
						}
						try{
							filewriter.close();
						} catch (IOException e) {
							Log.e(TAG, "Error closing file", e);
						}
					} catch (IOException e) {
						Log.e(TAG, "Error opening file", e);
					}
				} catch (IOException e) {
					Log.e(TAG, "Error creating file", e);
				}	
			}
		}
	}	

	//
	// Open A File Using Intent
	//	
	public void open_file(String type, String filename){
		if(mPermission){
			File file = new File(mFilePath, filename);
			final String state = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(state)){
				if(file.exists()){
					// The authority must match the FileProvider declared for this package, or
					// getUriForFile throws.
					Uri contentUri = FileProvider.getUriForFile(mMainAct, mMainAct.getApplicationContext().getPackageName() + ".provider", file);
					Intent viewInt = new Intent(Intent.ACTION_VIEW);
					viewInt.setDataAndType(contentUri, type);
					viewInt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The viewing app can read the content URI only because of this grant.
					viewInt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					try{
						mMainAct.startActivity(viewInt);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(mMainAct, "No Application Available to View File", Toast.LENGTH_SHORT).show();
					} catch (RuntimeException e) {
						Log.e(TAG, e.getMessage());
					}	
				} else {
					//file does not exist, copy it from the assets first
					AssetManager assetManager = mMainAct.getAssets();
					byte[] buffer = new byte[1024];
					try{
						InputStream in = assetManager.open(filename);
						OutputStream out = new FileOutputStream(mFilePath + filename);
						int read;
						while((read = in.read(buffer)) != -1){
							out.write(buffer, 0, read);
						}

						in.close();
						out.flush();
						out.close();

						Uri contentUri = FileProvider.getUriForFile(mMainAct, mMainAct.getApplicationContext().getPackageName() + ".provider", file);
						Intent viewInt = new Intent(Intent.ACTION_VIEW);
						viewInt.setDataAndType(contentUri, type);
						viewInt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						viewInt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						try{
							mMainAct.startActivity(viewInt);
						} catch (ActivityNotFoundException anfe) {
							Toast.makeText(mMainAct, "No Application Available to View File", Toast.LENGTH_SHORT).show();
						} catch (RuntimeException e) {
							Log.e(TAG, e.getMessage());
						}	
					} catch(IOException e){
						Log.e(TAG, e.getMessage());
					}
				}
			}
		}
	}
	
	
    //
    // Creates a zip file of a directory
    //
	static public void zipworkingdir(Context mainact,String foldername,String zipname) {
		String source;
		String zipdirfilename;
		
		// Creates a zip of the folder and names it specifically
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Get App Folder
			String appfile = mainact.getExternalFilesDir(null).getAbsolutePath();
			// The zip is written one level above the source folder, so it never ends up inside its
			// own archive.
			zipdirfilename = appfile + "/" + zipname + ".zip";
			source = appfile + "/" + foldername;
		} else {
			zipdirfilename = Environment.getExternalStorageDirectory() + "/Lanvobex/" + zipname + ".zip";
			source = Environment.getExternalStorageDirectory() + "/Lanvobex/" + foldername;
		}
		
        try {
            int BUFFER = 1024;
            FileOutputStream dest = new FileOutputStream(zipdirfilename);
            ZipOutputStream out = new ZipOutputStream(dest);
            byte data[] = new byte[BUFFER];

			File f = new File(source);
			// Only files directly in the folder are added, and each is stored under its bare name.
			// A folder that is missing or can't be listed gives null, and then an empty zip.
			File files[] = f.listFiles();

            for (int i = 0; files != null && i < files.length; i++) {
                System.out.println("Adding file: " + files[i].getName());
                FileInputStream fi = new FileInputStream(files[i]);

                ZipEntry entry = new ZipEntry(files[i].getName());
                out.putNextEntry(entry);

                int count;
                while ((count = fi.read(data)) > 0) {
                    out.write(data, 0, count);
                }
                out.closeEntry();
                fi.close();
            }

            out.close();
        } catch (IOException e) {
            System.out.println("Error creating zip file" + e);
        }
	}	

	//
	//return asset path
	//	
	public String getassetdir(){
		return mFilePath;
	}
	

	//
	//READ HEX FILE
	//
	public void ReadHexFile(){
		BufferedReader reader = null;
        try {
			int bytecnt,idx,cmd,addr;
            reader = new BufferedReader(
                new InputStreamReader(mMainAct.getAssets().open( "ecuupdate.hex"), StandardCharsets.UTF_8));

            // read the Intel HEX records until end of file
			mIAPidx=0;
			mIAPbuf[mIAPidx][0]=0; //byte count
			mIAPbuf[mIAPidx][1]=0; //command
			mIAPidx++;

			mIAPbuf[mIAPidx][0]=0; //byte count
			mIAPbuf[mIAPidx][1]=1; //command
			mIAPidx++;
			
			String mLine;
			String myhex;
            while ((mLine = reader.readLine()) != null) {

				//GET COMMAND
				myhex = "0x" + mLine.substring(1,3);
				bytecnt = Integer.decode(myhex);
				myhex = "0x" + mLine.substring(3,7);
				addr = Integer.decode(myhex);
				// The offset from the last type 04 record is still held here and is added to each
				// data record that follows it.
				addr += mIAPextaddr;		
				myhex = "0x" + mLine.substring(7,9);
				cmd = Integer.decode(myhex);
				
				switch (cmd) {
					case 0x0:  //data
						//store record
						idx=0;
						// Each row has 7 header slots and then the data bytes, so a 24-slot row
						// holds at most 17 data bytes.
						mIAPbuf[mIAPidx][0]=0;  //FIRMWARE FOR M4
						mIAPbuf[mIAPidx][1]=36; //FL_WRITE
						mIAPbuf[mIAPidx][2]=(addr>>24)&0xff; //Address
						mIAPbuf[mIAPidx][3]=(addr>>16)&0xff; //Address
						mIAPbuf[mIAPidx][4]=(addr>>8)&0xff;  //Address
						mIAPbuf[mIAPidx][5]=addr&0xff;		 //Address
						mIAPbuf[mIAPidx][6]=bytecnt&0xff; //byte count
						while(idx < bytecnt){
							myhex = "0x" + mLine.substring(9+(idx*2),11+(idx*2));
							mIAPbuf[mIAPidx][7+idx]=Integer.decode(myhex);
							idx++;
						}
						//increment index
						mIAPidx++;
						
						Log.i(TAG, "IAP File Prep Record: " + mIAPidx);
						
					break;
					// Type 02 records are skipped and do not change the address offset.
					case 0x2:  //extended addressed
					break;
					// Type 04 sets the upper 16 address bits: a value of 0x0800 gives an offset of
					// 0x0800 * 65536 = 0x08000000.
					case 0x4:  //extended addressed
						myhex = "0x" + mLine.substring(9,13);
						mIAPextaddr = Integer.decode(myhex);
						mIAPextaddr *= 65536;
						Log.i(TAG, "IAP File Ready");
					break;
					default:
					break;
				}
			}	
			
			//store flash
			mIAPbuf[mIAPidx][0]=0; //FIRMWARE FOR M4
			mIAPbuf[mIAPidx][1]=8; //FL_OPEN
			mIAPendidx = mIAPidx;

			//INIT FLAGS
			// Set only once the whole file has been read.
			mIAPidx=0;
			mIAPflag=3;
			
        } catch (IOException e) {
            // A read error leaves the image not ready, even after an earlier good read.
            mIAPflag=0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
	}
	
}
