package unnamed;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: one MIDP media Player at a time on a resource path such as "/music/m0.mid"
 * (content type from the extension). Media errors are swallowed; a missing file plays nothing.
 * lastTrack and lastLoop keep the last requested track so a pause can resume it.
 */
public class MusicPlayer {
	public String lastTrack;
	public boolean lastLoop;
	private Player player;
	private String current;

	/** Prepares the track without starting it; a later play of the same name starts it. */
	public void load(String name, boolean loop, int n) {
		// Any current player is closed, even for the same name; n is not used here, since play
		// sets the loop count.
		stop();
		player = create(name);
		current = name;
		lastTrack = name;
		lastLoop = loop;
	}

	/** Starts the track, looping forever or n times; nothing if it is already playing. */
	public void play(String name, boolean loop, int n) {
		// A track that is already started is left alone, so play can be called every frame without
		// restarting it.
		if (name == null || player != null && name.equals(current) && player.getState() == Player.STARTED) {
			return;
		}
		// Only a different name, or no player at all, builds a new one; a prepared player of the
		// same name is started as is.
		if (player == null || !name.equals(current)) {
			stop();
			player = create(name);
			current = name;
		}
		lastTrack = name;
		lastLoop = loop;
		if (player != null) {
			try {
				// -1 loops forever; n below 1 plays once.
				player.setLoopCount(loop ? -1 : Math.max(1, n));
				player.start();
			} catch (Exception e) {
			}
		}
	}

	/** Story music (opcode 3): as play, but only with sound on, since the story does not check. */
	public void playIfSoundOn(String name, boolean loop, int n) {
		if (main.Game.soundOn) {
			play(name, loop, n);
		}
	}

	/** Stops and frees the player; lastTrack and lastLoop stay for a resume. */
	public void stop() {
		if (player != null) {
			// close releases the player's media resources; a closed player cannot be started
			// again, hence the null.
			player.close();
		}
		player = null;
		current = null;
	}

	private Player create(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(name);
			if (in == null) {
				System.out.println("no music " + name);
				return null;
			}
			// Only ".wav" is played as wave audio; any other extension is treated as MIDI.
			Player p = Manager.createPlayer(in, name.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
			p.realize();
			p.prefetch();
			return p;
		} catch (Exception e) {
			return null;
		}
	}
}
