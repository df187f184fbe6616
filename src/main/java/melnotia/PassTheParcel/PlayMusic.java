/*
 * TimerTask that stops and releases a player, then ends the activity's round.
 */
package melnotia.PassTheParcel;

import android.media.MediaPlayer;

import java.util.TimerTask;

final class PlayMusic extends TimerTask {
	
	private MediaPlayer _mp;
	private PassTheParcelActivity _context;
		
	public void run() {
		_mp.stop();
		_mp.release();
		
		_context.StopScreenAnimation();
	}
	
	/**
	 * Must be called before the task runs, since run uses both fields.
	 */
	public void SetUpMedia(MediaPlayer mp, PassTheParcelActivity context)
	{
		_mp = mp;
		_context = context;
	}
}
