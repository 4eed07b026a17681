/*
 * JUnit tests that drive MenuScreen by hand: Emulator.newGame resets the record store and
 * settings, Emulator.menu stops the screen's thread, and press also paints a frame. Private fields
 * such as state and menuCursor are read by reflection, and restarts check what saveConfiguration
 * kept.
 */
package game;

import static game.Emulator.get;
import static game.Emulator.press;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.ScoreData;

public class MenuTest {
	private IsoRace app;
	private MenuScreen menu;

	private void open() throws Exception {
		app = Emulator.newGame();
		menu = Emulator.menu(app);
	}

	private void key(int gameAction) {
		press(menu, menu.getKeyCode(gameAction));
	}

	private byte state() throws Exception {
		return ((Byte) get(menu, "state")).byteValue();
	}

	private byte cursor() throws Exception {
		return ((Byte) get(menu, "menuCursor")).byteValue();
	}

	@Test
	public void splashThenMenuWithContinueOnlyWhenSaved() throws Exception {
		app = Emulator.newGame();
		menu = (MenuScreen) Emulator.shown(app, MenuScreen.class);
		assertEquals(0, state());
		// The screen's own thread still runs here, since the splash leaves for the main menu on
		// its timer; the cursor lands on row 1 with nothing saved and on row 0 once the continue
		// flag is saved.
		Thread.sleep(3300);
		assertEquals(1, state());
		assertEquals(1, cursor());
		menu.stopThread();

		IsoRace.cfg_kontynuacja = true;
		app.saveConfiguration(false);
		menu = Emulator.menu(Emulator.restart());
		assertEquals(0, cursor());
	}

	@Test
	public void mainMenuMovesWrapsAndOpens() throws Exception {
		open();
		menu.setState((byte) 1);
		// From row 1, UP wraps to row 7, the last of the eight rows, and DOWN wraps back; then
		// keypad 8 moves down and 5 opens row 2.
		key(Canvas.UP);
		assertEquals(7, cursor());
		key(Canvas.DOWN);
		assertEquals(1, cursor());
		press(menu, Canvas.KEY_NUM8);
		press(menu, Canvas.KEY_NUM5);
		assertEquals(GameData.menuStates[2], state());
	}

	@Test
	public void settingsToggleVibration() throws Exception {
		open();
		menu.setState((byte) 2);
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertFalse(IsoRace.cfg_vibration);
		assertEquals(0, Emulator.vibrated);
		key(Canvas.FIRE);
		assertTrue(IsoRace.cfg_vibration);
		assertEquals(300, Emulator.vibrated);
		press(menu, IsoRace.L_FUNCTION);
		assertEquals(1, state());
	}

	@Test
	public void helpIsWrappedToTheScreenAndScrolls() throws Exception {
		open();
		menu.setState((byte) 3);
		Vector lines = (Vector) get(menu, "textLines");
		assertTrue(lines.size() > 10);
		for (int i = 0; i < lines.size(); ++i) {
			String line = lines.elementAt(i).toString().trim();
			assertTrue(line, MenuFonts.smallFont.textWidth(line.toCharArray()) <= menu.getWidth());
		}
		menu.paint(Emulator.screen());
		key(Canvas.DOWN);
		assertEquals(1, ((Byte) get(menu, "scrollIndex")).byteValue());

		menu.setState((byte) 6);
		assertTrue(((Vector) get(menu, "textLines")).size() > 5);
	}

	@Test
	public void languageSwitchesTextsAndIsKept() throws Exception {
		open();
		menu.setState((byte) 4);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertEquals(1, IsoRace.cfg_lang);
		assertEquals("Nowa gra", IsoRace.getString("m_newgame"));
		assertEquals("Nowa gra", ((String[]) get(menu, "menuItems"))[1]);
		app.saveConfiguration(false);
		// The static is reset before the restart, so the language seen after it can come only from
		// the store.
		IsoRace.cfg_lang = 0;
		Emulator.restart();
		assertEquals(1, IsoRace.cfg_lang);
		assertEquals("Nowa gra", IsoRace.getString("m_newgame"));
	}

	@Test
	public void everyLanguageHasEveryText() throws Exception {
		open();
		app.getBoundleFile("/text/app_en.txt.JUTF");
		// The English table is copied before the other languages load, and each of its keys must
		// then be found in each of them.
		java.util.Hashtable english = (java.util.Hashtable) ((java.util.Hashtable) get(app, "texts")).clone();
		for (int i = 1; i < GameData.langCodes.length; ++i) {
			app.getBoundleFile("/text/app_" + GameData.langCodes[i] + ".txt.JUTF");
			for (java.util.Enumeration keys = english.keys(); keys.hasMoreElements(); ) {
				String key = (String) keys.nextElement();
				assertNotNull(GameData.langCodes[i] + " " + key, IsoRace.getString(key));
			}
		}
	}

	@Test
	public void newGameChoosesModeCarAndTrack() throws Exception {
		open();
		menu.setState((byte) 1);
		key(Canvas.FIRE);
		// FIRE on row 1 opens screen 7 and FIRE there opens 9; RIGHT then FIRE picks car 1 and
		// opens 8, where LEFT from track 0 wraps to the last track.
		assertEquals(7, state());
		key(Canvas.FIRE);
		assertEquals(9, state());
		key(Canvas.RIGHT);
		key(Canvas.FIRE);
		assertEquals(1, IsoRace.selectedCar);
		assertEquals(8, state());
		key(Canvas.LEFT);
		assertEquals(GameData.tracks.length - 1, ((Byte) get(menu, "selection")).byteValue());
		key(Canvas.FIRE);
		assertEquals(GameData.tracks.length - 1, IsoRace.currentSelectedTrack);
		assertTrue(Emulator.race(app) instanceof GameState);
	}

	@Test
	public void exitAsksThenSaves() throws Exception {
		open();
		menu.setState((byte) 10);
		press(menu, IsoRace.L_FUNCTION);
		assertEquals(1, state());
		menu.setState((byte) 10);
		IsoRace.cfg_lang = 2;
		press(menu, IsoRace.R_FUNCTION);
		// On screen 10 the left soft key goes back to the menu and the right one saves, so the
		// language set just before survives the restart.
		IsoRace.cfg_lang = 0;
		Emulator.restart();
		assertEquals(2, IsoRace.cfg_lang);
	}

	@Test
	public void nameEntryPutsTheScoreInItsPlaceAndKeepsIt() throws Exception {
		open();
		ScoreData.lastScore = 4200;
		menu.setState((byte) 12);
		press(menu, IsoRace.R_FUNCTION);
		assertEquals(12, state());
		// The right soft key with no letters stays on entry; 2 twice gives B, 9 starts a new
		// letter, the left soft key deletes it and 7 adds P.
		press(menu, Canvas.KEY_NUM2);
		press(menu, Canvas.KEY_NUM2);
		press(menu, Canvas.KEY_NUM9);
		press(menu, IsoRace.L_FUNCTION);
		press(menu, Canvas.KEY_NUM7);
		press(menu, IsoRace.R_FUNCTION);
		assertEquals(1, state());
		Emulator.restart();
		assertEquals("BP", IsoRace.cfg_nicks[2]);
		assertEquals(4200, IsoRace.cfg_scores[2]);
		// 4200 goes in at third place, pushing 4000 to fourth and dropping the old last 500, so
		// the tenth becomes 1000.
		assertEquals(4000, IsoRace.cfg_scores[3]);
		assertEquals(1000, IsoRace.cfg_scores[9]);
	}

	@Test
	public void highScoresAreDrawnAndBelowTheTableNothingChanges() throws Exception {
		open();
		menu.setState((byte) 5);
		menu.paint(Emulator.screen());
		app.putHighScore("LOW", 500);
		// 500 only ties the last score and changes nothing; 9000 goes first and pushes JET off,
		// leaving IRON last.
		assertEquals("JET", IsoRace.cfg_nicks[9]);
		app.putHighScore("TOP", 9000);
		assertEquals("TOP", IsoRace.cfg_nicks[0]);
		assertEquals("IRON", IsoRace.cfg_nicks[9]);
	}
}
