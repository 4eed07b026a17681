/*
 * JUnit tests that start a race as the menu's last screen does, stop its thread and call tick by
 * hand. moveTo puts the car straight onto a tile of a given type, so laps, checkpoints and
 * off-road are reached without steering.
 */
package game;

import static game.Emulator.get;
import static game.Emulator.press;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.FixedPoint;
import unnamed.ScoreData;

public class RaceTest {
	private IsoRace app;
	private GameState race;

	// a race started from the menu, as its last screen starts it
	private void start(int mode, int car, int track) throws Exception {
		app = Emulator.newGame();
		IsoRace.cfg_game_mode = (byte) mode;
		IsoRace.selectedCar = car;
		IsoRace.currentSelectedTrack = track;
		Emulator.menu(app).setState((byte) 11);
		race = Emulator.race(app);
		// counted from here: the race's own thread may have ticked before the test took over
		race.car.tick = 0;
	}

	private int tile() {
		return race.camera.tileAt(race.carX >> 16, race.carY >> 16);
	}

	// the car on the middle of the first tile of a type
	private void moveTo(int type) {
		int[][] map = GameData.loadTrackMap(IsoRace.cfg_game_mode == 1 ? IsoRace.championshipTrack : IsoRace.currentSelectedTrack);
		for (int row = 0; row < map.length; ++row) {
			for (int col = 0; col < map[row].length; ++col) {
				if (map[row][col] == type) {
					// Tile centre as Camera lays tiles out: row 1, column 3 gives x = 192 + 32 +
					// 32 = 256 and y = 16 + 16 = 32. Only carX and carY move; the next tick places
					// the sprite.
					race.carX = FixedPoint.fromInt(col * Camera.tileWidth + (row & 1) * Camera.tileWidth / 2 + Camera.tileWidth / 2);
					race.carY = FixedPoint.fromInt(row * Camera.tileHeight / 2 + Camera.tileHeight / 2);
					return;
				}
			}
		}
	}

	private void lap() {
		moveTo(GameData.CHECKPOINT);
		race.tick();
		moveTo(GameData.START);
		race.tick();
	}

	private void finish() {
		// The car starts on lap 1, so three laps take it past LAPS and finishRace runs, six ticks
		// in all.
		for (int i = 0; i < 3; ++i) {
			lap();
		}
	}

	private byte state() throws Exception {
		return ((Byte) get(race, "state")).byteValue();
	}

	private void hold(int gameAction, int ticks) {
		race.keyPressed(race.getKeyCode(gameAction));
		for (int i = 0; i < ticks; ++i) {
			race.tick();
		}
		race.keyReleased(race.getKeyCode(gameAction));
	}

	// the speed the car reaches on the start tile, and after five ticks from standing
	private int[] speeds() {
		int[] speeds = new int[2];
		race.keyPressed(race.getKeyCode(Canvas.UP));
		for (int i = 0; i < 200; ++i) {
			// Kept on the start tile, the car stays on the road for all 200 ticks and reaches top
			// speed; i == 4 is the speed after five ticks.
			moveTo(GameData.START);
			race.tick();
			if (i == 4) {
				speeds[1] = race.car.velocity;
			}
		}
		speeds[0] = race.car.velocity;
		race.keyReleased(race.getKeyCode(Canvas.UP));
		return speeds;
	}

	@Test
	public void singleRaceStartsOnTheStartLineAndTheViewFollowsTheCar() throws Exception {
		start(0, 2, 1);
		assertEquals(GameData.START, tile());
		race.paint(Emulator.screen());
		int scrollX = Camera.scrollX, scrollY = Camera.scrollY;
		hold(Canvas.UP, 40);
		assertEquals(GameData.ROAD, tile());
		assertTrue(Camera.scrollX > scrollX && Camera.scrollY > scrollY);
		assertEquals((race.carX >> 16) - IsoRace.SCREEN_WIDTH / 2, Camera.scrollX);
	}

	@Test
	public void drivingSpeedsUpBrakesAndTurns() throws Exception {
		start(0, 0, 0);
		int top = speeds()[0];
		assertEquals((GameData.carTopSpeed[0]) / 25, top);
		hold(Canvas.DOWN, 3);
		assertTrue(race.car.velocity < top);
		// The test expects four ticks right to end at heading step 8 and two ticks left to return
		// to step 6, whole multiples of speedFactor.
		hold(Canvas.RIGHT, 4);
		assertEquals(8 * GameData.speedFactor, race.car.angle);
		assertTrue(race.car.stepY > race.car.stepX);
		hold(Canvas.LEFT, 2);
		assertEquals(6 * GameData.speedFactor, race.car.angle);
	}

	@Test
	public void upgradesRaiseSpeedAccelerationAndSteering() throws Exception {
		start(0, 3, 0);
		int[] plain = speeds();
		hold(Canvas.RIGHT, 4);
		int plainTurn = race.car.angle;
		ScoreData.levels = new int[]{3, 3, 3};
		// setState(20) reloads the race, so the level 3 upgrades recompute car 3's top speed,
		// acceleration and turn rate from the start line.
		race.setState((byte) 20);
		int[] upgraded = speeds();
		hold(Canvas.RIGHT, 4);
		assertTrue(upgraded[0] > plain[0]);
		assertTrue(upgraded[1] > plain[1]);
		assertTrue(race.car.angle > plainTurn);
	}

	@Test
	public void offTheRoadTheCarSlows() throws Exception {
		start(0, 0, 0);
		race.car.velocity = FixedPoint.fromInt(4);
		// One tick on the road with no key applies only drag; the tick off the road must take a
		// further 0.8 on top of it.
		race.tick();
		int onRoad = race.car.velocity;
		moveTo(GameData.OFF_ROAD);
		race.tick();
		assertEquals(FixedPoint.mul(FixedPoint.mul(onRoad, GameData.drag), FixedPoint.fromString("0.8")), race.car.velocity);
	}

	@Test
	public void aLapCountsAtTheStartLineOnlyAfterTheCheckpoint() throws Exception {
		start(0, 0, 2);
		moveTo(GameData.ROAD);
		// Reaching START without the checkpoint leaves the lap alone, here and again after the
		// second lap.
		race.tick();
		moveTo(GameData.START);
		race.tick();
		assertEquals(1, race.car.lap);
		lap();
		assertEquals(2, race.car.lap);
		moveTo(GameData.START);
		race.tick();
		assertEquals(2, race.car.lap);
		lap();
		assertFalse(race.car.finished);
		lap();
		assertTrue(race.car.finished);
	}

	@Test
	public void theScoreIsHigherForAFasterRaceAndMultipliedByTheCombo() throws Exception {
		start(0, 0, 0);
		// Each run is six ticks from tick 0, so the score is 3000000 / 7 = 428571 times the combo;
		// GAME_A, GAME_B and FIRE make combo 2 and double it, and 50 braking ticks first lower it.
		finish();
		int fast = ScoreData.lastScore;
		start(0, 0, 0);
		press(race, race.getKeyCode(Canvas.GAME_A));
		press(race, race.getKeyCode(Canvas.GAME_B));
		press(race, race.getKeyCode(Canvas.FIRE));
		assertEquals(2, race.car.combo);
		finish();
		assertEquals(2 * fast, ScoreData.lastScore);
		start(0, 0, 0);
		hold(Canvas.DOWN, 50);
		finish();
		assertTrue(ScoreData.lastScore < fast);
	}

	@Test
	public void aSingleRaceEndsInTheNameEntryWhenItBeatsTheTable() throws Exception {
		start(0, 0, 0);
		finish();
		MenuScreen menu = Emulator.menu(app);
		assertEquals(12, ((Byte) get(menu, "state")).byteValue());

		start(0, 0, 0);
		// 428571 beats the table's last 500 and leads to name entry; with the last score at
		// Integer.MAX_VALUE the race goes back to the main menu.
		IsoRace.cfg_scores[9] = Integer.MAX_VALUE;
		finish();
		menu = Emulator.menu(app);
		assertEquals(1, ((Byte) get(menu, "state")).byteValue());
	}

	@Test
	public void aChampionshipPaysEachRaceAndEndsWithItsTotal() throws Exception {
		start(1, 1, 0);
		int total = 0;
		for (int i = 0; i < GameData.upgradeTiers.length; ++i) {
			assertEquals(i, IsoRace.championshipTrack);
			int cash = ScoreData.cash;
			finish();
			total += ScoreData.lastScore;
			assertEquals(30, state());
			assertEquals(cash + GameData.upgradeTiers[i], ScoreData.cash);
			assertEquals(i + 1, race.stateIndex);
			race.paint(Emulator.screen());
			// The left soft key leaves the shop for the next race, and after the third race ends
			// the championship, whose total becomes lastScore and opens name entry.
			press(race, IsoRace.L_FUNCTION);
		}
		assertEquals(total, ScoreData.lastScore);
		assertFalse(IsoRace.cfg_kontynuacja);
		assertEquals(12, ((Byte) get(Emulator.menu(app), "state")).byteValue());
	}

	@Test
	public void theShopSellsALevelWhenTheCashAllowsThenLoadsTheNextRace() throws Exception {
		start(1, 0, 0);
		finish();
		// The first race pays 1000, which the two FIREs spend on engine level 1; the next purchase
		// fails for lack of cash, and after the '0' key it succeeds with 1000 left.
		press(race, race.getKeyCode(Canvas.FIRE));
		press(race, race.getKeyCode(Canvas.FIRE));
		assertEquals(1, ScoreData.levels[0]);
		assertEquals(0, ScoreData.cash);
		press(race, race.getKeyCode(Canvas.RIGHT));
		press(race, IsoRace.R_FUNCTION);
		assertEquals(1, ScoreData.levels[0]);
		assertTrue(((Boolean) get(get(race, "upgradeMenu"), "insufficientFunds")).booleanValue());
		press(race, '0');
		press(race, IsoRace.R_FUNCTION);
		assertEquals(2, ScoreData.levels[0]);
		assertEquals(1000, ScoreData.cash);
		race.paint(Emulator.screen());

		press(race, '*');
		assertEquals(20, state());
		assertEquals(1, IsoRace.championshipTrack);
		race.paint(Emulator.screen());
		assertEquals(GameData.START, tile());
	}

	@Test
	public void continueStartsTheSavedChampionshipsNextRace() throws Exception {
		start(1, 2, 0);
		finish();
		press(race, IsoRace.L_FUNCTION);
		int cash = ScoreData.cash, total = ScoreData.total;
		IsoRace.championshipTrack = IsoRace.selectedCar = ScoreData.cash = ScoreData.total = 0;

		app = Emulator.restart();
		MenuScreen menu = Emulator.menu(app);
		assertEquals(0, ((Byte) get(menu, "menuCursor")).byteValue());
		menu.setState((byte) 1);
		// The statics were cleared before the restart, so the saved continue flag puts the cursor
		// on row 0 and FIRE resumes at race 1 with car 2, cash and total from the store.
		press(menu, menu.getKeyCode(Canvas.FIRE));
		race = Emulator.race(app);
		assertEquals(1, race.stateIndex);
		assertEquals(1, IsoRace.championshipTrack);
		assertEquals(2, IsoRace.selectedCar);
		assertEquals(cash, ScoreData.cash);
		assertEquals(total, ScoreData.total);
	}
}
