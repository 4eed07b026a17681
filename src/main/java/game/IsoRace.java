/*
 * Runs the game as a MIDlet. startApp reads saved settings from the record store and shows the
 * menu, startRace swaps the menu for a race, and showMenu brings the menu back after a race.
 * Settings, the score table and championship progress live in static fields that the menu and race
 * code read and change directly, and saveConfiguration writes them back on exit. getBoundleFile
 * reads the texts for the current language into a shared table, and getString looks them up by
 * key.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.ScoreData;
import unnamed.SoundPlayer;

public final class IsoRace extends MIDlet {
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;
	public static final int L_FUNCTION = -6;
	public static final int R_FUNCTION = -7;
	private static final String STORE = "IsoRace";

	public static byte cfg_lang = 0;
	public static byte cfg_game_mode = 0;
	public static boolean cfg_vibration = true;
	// a championship is saved and can be continued
	public static boolean cfg_kontynuacja = false;
	/**
	 * There are ten table entries, kept in step by index with the highest score first;
	 * putHighScore and the save and load code rely on both arrays having the same length.
	 */
	public static String[] cfg_nicks = {"ACE", "BOLT", "CRUZ", "DASH", "EDGE", "FLASH", "GRIP", "HAWK", "IRON", "JET"};
	public static int[] cfg_scores = {5000, 4500, 4000, 3500, 3000, 2500, 2000, 1500, 1000, 500};
	public static int currentSelectedTrack = 0;
	public static int championshipTrack = 0;
	public static int selectedCar = 0;

	private static final Hashtable texts = new Hashtable();
	final SoundPlayer soundPlayer = new SoundPlayer();
	private MenuScreen menu;

	/**
	 * Returns null for a key that was not in the last file read, and getCharArray then throws on
	 * it.
	 */
	public static String getString(String key) {
		return (String) texts.get(key);
	}

	public static char[] getCharArray(String key) {
		return getString(key).toCharArray();
	}

	// reads the key=value lines of a UTF-8 text file
	public final void getBoundleFile(String path) {
		// Clearing first means keys from the previous language do not linger.
		texts.clear();
		try {
			Reader reader = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				// End of file counts as a line end, so a last line with no newline is still
				// stored. Splitting only at an index above zero skips blank lines and lines with
				// an empty key, and trim removes a trailing carriage return.
				if (c == '\n' || c == -1) {
					String text = line.toString();
					int split = text.indexOf('=');
					if (split > 0) {
						texts.put(text.substring(0, split).trim(), text.substring(split + 1).trim());
					}
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			} while (c != -1);
			reader.close();
		} catch (Exception e) {
			System.out.println("no texts in " + path);
		}
	}

	protected void startApp() {
		loadConfiguration();
		showMenu(false);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		saveConfiguration(true);
		notifyDestroyed();
	}

	// back from a race the splash is skipped, and a score that beats the table asks for a name
	final void showMenu(boolean resumed) {
		menu = new MenuScreen(this, resumed, soundPlayer);
		if (resumed && ScoreData.lastScore > cfg_scores[cfg_scores.length - 1]) {
			menu.setState((byte) 12);
		}
		menu.loadImages();
		menu.startThread();
		Display.getDisplay(this).setCurrent(menu);
	}

	public final void startRace(byte state) {
		// The menu thread is stopped before the race thread starts, so the two never run at once.
		menu.stopThread();
		GameState race = new GameState(this);
		race.setState(state);
		race.startThread();
		Display.getDisplay(this).setCurrent(race);
	}

	public final void putHighScore(String name, int score) {
		for (int i = 0; i < cfg_scores.length; ++i) {
			// The test is strictly greater, so a tie goes below the older entry. For example, 4200
			// against the starting table matches at i = 2: entries 2..8 move to 3..9, the 500
			// falls off, and ACE and BOLT stay on top.
			if (score > cfg_scores[i]) {
				System.arraycopy(cfg_scores, i, cfg_scores, i + 1, cfg_scores.length - i - 1);
				System.arraycopy(cfg_nicks, i, cfg_nicks, i + 1, cfg_nicks.length - i - 1);
				cfg_scores[i] = score;
				cfg_nicks[i] = name;
				return;
			}
		}
	}

	public final void makeVibra(int millis) {
		Display.getDisplay(this).vibrate(millis);
	}

	// settings, the score table and the championship so far
	public final void saveConfiguration(boolean exiting) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The write order must match loadConfiguration field for field, because the record
			// holds no tags.
			out.writeByte(cfg_lang);
			out.writeByte(cfg_game_mode);
			out.writeBoolean(cfg_vibration);
			out.writeBoolean(cfg_kontynuacja);
			for (int i = 0; i < cfg_scores.length; ++i) {
				out.writeUTF(cfg_nicks[i]);
				out.writeInt(cfg_scores[i]);
			}
			out.writeInt(championshipTrack);
			out.writeInt(selectedCar);
			out.writeInt(ScoreData.cash);
			out.writeInt(ScoreData.total);
			for (int i = 0; i < ScoreData.levels.length; ++i) {
				out.writeInt(ScoreData.levels[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// Only one record is used: on a fresh store addRecord gives it id 1, which setRecord
			// and getRecord then use.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("settings not saved: " + e);
		}
	}

	private void loadConfiguration() {
		try {
			// Opening with create set to true means a first run finds an empty store and keeps the
			// defaults above.
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				cfg_lang = in.readByte();
				cfg_game_mode = in.readByte();
				cfg_vibration = in.readBoolean();
				cfg_kontynuacja = in.readBoolean();
				for (int i = 0; i < cfg_scores.length; ++i) {
					cfg_nicks[i] = in.readUTF();
					cfg_scores[i] = in.readInt();
				}
				championshipTrack = in.readInt();
				selectedCar = in.readInt();
				ScoreData.cash = in.readInt();
				ScoreData.total = in.readInt();
				for (int i = 0; i < ScoreData.levels.length; ++i) {
					ScoreData.levels[i] = in.readInt();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("settings not read: " + e);
		}
	}
}
