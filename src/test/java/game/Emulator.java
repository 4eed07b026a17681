package game;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.ScoreData;

// MicroEmulator's device in the test JVM, with no window and a record store in memory
public final class Emulator {
	/**
	 * Holds the last vibration length asked for; newGame resets it to 0.
	 */
	public static int vibrated;
	private static boolean started;

	// the default device, noting how long it was asked to vibrate
	public static final class Device extends J2SEDevice {
		public boolean vibrate(int millis) {
			vibrated = millis;
			return true;
		}
	}

	/**
	 * Runs once per JVM, so all tests share one device.
	 */
	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Emulator.class.getResourceAsStream(name);
			}

			// Refuses every platform request.
			public boolean platformRequest(String url) {
				return false;
			}
		};
		// "--rms memory" keeps record stores in memory, so they last only for this JVM and are
		// shared between its tests.
		new Common(context).initParams(new ArrayList(Arrays.asList(new String[]{"--rms", "memory"})),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), Device.class);
	}

	// the game as a new phone starts it: nothing saved, the default settings
	public static IsoRace newGame() throws Exception {
		start();
		// listRecordStores gives null when no store exists, and deleting a missing store would
		// throw.
		if (RecordStore.listRecordStores() != null) {
			RecordStore.deleteRecordStore("IsoRace");
		}
		// These statics survive from one test to the next within the JVM, so each one is reset
		// here.
		IsoRace.cfg_lang = 0;
		IsoRace.cfg_game_mode = 0;
		IsoRace.cfg_vibration = true;
		IsoRace.cfg_kontynuacja = false;
		IsoRace.cfg_nicks = new String[]{"ACE", "BOLT", "CRUZ", "DASH", "EDGE", "FLASH", "GRIP", "HAWK", "IRON", "JET"};
		IsoRace.cfg_scores = new int[]{5000, 4500, 4000, 3500, 3000, 2500, 2000, 1500, 1000, 500};
		IsoRace.championshipTrack = IsoRace.currentSelectedTrack = IsoRace.selectedCar = 0;
		ScoreData.cash = ScoreData.lastScore = ScoreData.total = 0;
		ScoreData.levels = new int[3];
		vibrated = 0;
		return restart();
	}

	// the MIDlet started again over what the last one saved
	public static IsoRace restart() {
		// A fresh MIDlet over the same record store, so anything it loads comes from what was
		// saved earlier.
		IsoRace app = new IsoRace();
		app.startApp();
		return app;
	}

	// the screen shown, its thread stopped so that the test drives it
	public static MenuScreen menu(IsoRace app) throws InterruptedException {
		MenuScreen menu = (MenuScreen) shown(app, MenuScreen.class);
		// With the screen's own thread stopped, the test's key presses and paints are the only
		// thing driving the screen.
		menu.stopThread();
		return menu;
	}

	public static GameState race(IsoRace app) throws InterruptedException {
		GameState race = (GameState) shown(app, GameState.class);
		race.stopThread();
		return race;
	}

	// the display shows a screen once its event is handled
	public static Object shown(IsoRace app, Class type) throws InterruptedException {
		// Waits at most 300 × 10 ms = 3 s. After that it returns whatever is showing, so the
		// caller's cast can fail.
		for (int i = 0; i < 300 && !type.isInstance(Display.getDisplay(app).getCurrent()); ++i) {
			Thread.sleep(10);
		}
		return Display.getDisplay(app).getCurrent();
	}

	// a key pressed and released, then a frame painted, as the menu's thread would
	public static void press(MenuScreen menu, int keyCode) {
		menu.keyPressed(keyCode);
		menu.keyReleased(keyCode);
		menu.paint(screen());
	}

	/**
	 * No paint here; race tests call tick and paint themselves.
	 */
	public static void press(GameState race, int keyCode) {
		race.keyPressed(keyCode);
		race.keyReleased(keyCode);
	}

	/**
	 * Only finds fields declared on the object's own class, not inherited ones.
	 */
	public static Object get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	public static Graphics screen() {
		return Image.createImage(IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT).getGraphics();
	}
}
