package lanvobex.wilger_flow_wifi;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class Audio_Service{	

	public static final int	GPS_NMEA_GGA=1;
	public static final int	GPS_NMEA_GSV=2;
	public static final int	GPS_NMEA_RMC=3;

	private static final String TAG = "Audio_Service";
	private Context			mMainAct;

	private MediaPlayer	mMediaPlayer;
	private int			mCurrentBeep;

	public Audio_Service(Context context){
		Log.i(TAG, "Service Started");
		mMainAct=context;
	};

	public Audio_Service() {

	}

	/**
	 * Starts a sound only when none is playing. A nonzero mCurrentBeep marks a sound in progress
	 * and is cleared on completion. Passing 0 while a sound is playing releases the current
	 * player and clears it too, so the next sound plays.
	 */
	public void playAudio(int soundResId) {

		if (mCurrentBeep == 0) {					//not now playing

			try {
				mCurrentBeep = soundResId;
				mMediaPlayer = MediaPlayer.create(mMainAct, mCurrentBeep);
				mMediaPlayer.setLooping(false);
				mMediaPlayer.start();
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (mMediaPlayer != null) {
							mMediaPlayer.release();
							mMediaPlayer = null;
							mCurrentBeep = 0;
						}
					}
				});
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// No sound is playing, so the next call may start one.
				mCurrentBeep = 0;
			}
		} else if(soundResId==0) {
			if (mMediaPlayer != null){
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			mCurrentBeep = 0;
		}
	}
}
