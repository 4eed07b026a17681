/*
 * Stops a player and rewinds it to the start when it reports end of media, so a later start
 * replays from the beginning. Exceptions from stop or rewind are ignored.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener{

	public final void playerUpdate(Player player, String event, Object eventData){
		if(event == PlayerListener.END_OF_MEDIA){
			try{
				player.stop();
				player.setMediaTime(0);
			}
			catch(Exception ignored){}
		}
	}
	
	public final void startPlayback(){
		Player activePlayer = null;
		if(activePlayer != null) {
			if(activePlayer.getState() == Player.PREFETCHED){
				try{
					activePlayer.start();
				}
				catch(Exception ignored){}
			}
		}
	}
	
}
