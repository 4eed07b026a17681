/*
 * Runs a race on its own thread at 25 ticks a second and, between championship races, hands
 * painting and keys to the upgrade shop. setState(RACE) builds a Camera over the track map, puts
 * the car on the START tile and derives its per-tick speed, acceleration and turn rate from the
 * car and the bought levels. The key handlers set car.keyHeld, which each tick reads before it
 * moves carX and carY and tests the tile under the car.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.AnimatedImage;
import unnamed.CarView;
import unnamed.FixedPoint;
import unnamed.ImageLoader;
import unnamed.ScoreData;
import unnamed.UpgradeMenu;

// the race, and between championship races the upgrade shop
public final class GameState extends Canvas implements Runnable {
	private static final int LAPS = 3;
	private static final int TICKS_A_SECOND = 25;
	// the heading of a car on the start line: down the road, to the screen's lower right
	private static final int START_HEADING = 4;
	private static final byte RACE = 20, LOADING = -25, SHOP = 30, CHAMPIONSHIP_OVER = 33;

	// championship races done
	public int stateIndex;
	private byte state = LOADING;
	private final IsoRace app;
	private final UpgradeMenu upgradeMenu;
	private Thread thread;
	CarView car;
	Camera camera;
	// the point the car stands on, the middle of its sprite's bottom edge, in FixedPoint world pixels
	int carX, carY;
	private int topSpeed, acceleration, turnRate;
	/**
	 * Set on a CHECKPOINT tile and cleared when a lap is counted, so rolling over START again
	 * without the checkpoint counts nothing.
	 */
	private boolean passedCheckpoint;

	public GameState(IsoRace app) {
		this.app = app;
		setFullScreenMode(true);
		stateIndex = IsoRace.championshipTrack;
		// Only a new championship clears the cash, levels and total; a continued one keeps what
		// was loaded.
		if (IsoRace.cfg_game_mode == 1 && !IsoRace.cfg_kontynuacja) {
			ScoreData.cash = 0;
			ScoreData.levels = new int[3];
			ScoreData.total = 0;
		}
		upgradeMenu = new UpgradeMenu(app.soundPlayer);
	}

	public final void setState(byte newState) {
		state = newState;
		if (newState == RACE) {
			loadRace();
		} else if (newState == CHAMPIONSHIP_OVER) {
			ScoreData.lastScore = ScoreData.total;
			IsoRace.cfg_kontynuacja = false;
			app.saveConfiguration(false);
			stopThread();
			app.showMenu(true);
		}
	}

	private void loadRace() {
		int[][] map = GameData.loadTrackMap(IsoRace.cfg_game_mode == 1 ? IsoRace.championshipTrack : IsoRace.currentSelectedTrack);
		camera = new Camera(map);
		car = new CarView(camera, AnimatedImage.cut(ImageLoader.loadImage("/car_" + IsoRace.selectedCar + ".png"),
				GameData.carWidth, GameData.carHeight));
		for (int row = 0; row < map.length; ++row) {
			for (int col = 0; col < map[row].length; ++col) {
				if (map[row][col] == GameData.START) {
					car.setPosition(col, row);
				}
			}
		}
		car.setFrame(START_HEADING);
		car.updatePosition();
		// The car's point is the middle of the sprite's bottom edge, the inverse of the
		// setPosition in tick: a sprite at (100, 40) puts the car at (112, 56).
		carX = FixedPoint.fromInt(car.sprite.drawX + GameData.carWidth / 2);
		carY = FixedPoint.fromInt(car.sprite.drawY + GameData.carHeight);
		// the upgrades: engine raises the top speed, nitro the acceleration, suspension the steering
		int[] levels = ScoreData.levels;
		// Per-tick top speed: car 0 with no engine level gives fromInt(100) / 25, four pixels a
		// tick, and each engine level adds ten to the hundred.
		topSpeed = (GameData.carTopSpeed[IsoRace.selectedCar] + FixedPoint.fromInt(10 * levels[0])) / TICKS_A_SECOND;
		acceleration = GameData.accel * (GameData.carAcceleration[IsoRace.selectedCar] + 2 * levels[1]);
		turnRate = GameData.speedFactor * (100 - GameData.carSteering[IsoRace.selectedCar] + levels[2]) / 8;
		passedCheckpoint = false;
		camera.follow(carX >> 16, carY >> 16);
	}

	final synchronized void tick() {
		if (state != RACE) {
			return;
		}
		boolean[] held = car.keyHeld;
		// UP adds acceleration up to topSpeed, DOWN takes off twice as much down to zero, and with
		// neither the speed keeps 0.97 of itself a tick.
		if (held[0]) {
			car.velocity = Math.min(car.velocity + acceleration, topSpeed);
		} else if (held[1]) {
			car.velocity = Math.max(car.velocity - 2 * acceleration, 0);
		} else {
			car.velocity = FixedPoint.mul(car.velocity, GameData.drag);
		}
		if (held[2]) {
			car.angle -= turnRate;
		}
		if (held[3]) {
			car.angle += turnRate;
		}
		car.stepAngle();
		carX += FixedPoint.mul(car.velocity, car.stepX);
		carY += FixedPoint.mul(car.velocity, car.stepY);
		int x = carX >> 16, y = carY >> 16;
		car.sprite.setPosition(x - GameData.carWidth / 2, y - GameData.carHeight);
		camera.follow(x, y);
		++car.tick;

		int tile = camera.tileAt(x, y);
		if (tile == GameData.OFF_ROAD) {
			car.adjustSpeed();
		} else if (tile == GameData.CHECKPOINT) {
			passedCheckpoint = true;
		} else if (tile == GameData.START && passedCheckpoint) {
			passedCheckpoint = false;
			if (++car.lap > LAPS) {
				finishRace();
			}
		}
	}

	// a single race goes back to the menu; a championship race pays and opens the shop
	private void finishRace() {
		car.setFinished(true);
		// The +1 keeps a zero tick count from dividing by zero; the division comes first, so six
		// ticks give 3000000 / 7 = 428571, then times the combo.
		ScoreData.lastScore = 3000000 / (car.tick + 1) * car.combo;
		if (IsoRace.cfg_game_mode == 0) {
			stopThread();
			app.showMenu(true);
			return;
		}
		ScoreData.cash += GameData.upgradeTiers[stateIndex];
		ScoreData.total += ScoreData.lastScore;
		// Both indexes advance before the shop opens, so leaving it loads the next track; after
		// the third race stateIndex reaches the length of upgradeTiers and the continue flag turns
		// false.
		++stateIndex;
		++IsoRace.championshipTrack;
		IsoRace.cfg_kontynuacja = stateIndex < GameData.upgradeTiers.length;
		upgradeMenu.loadResources();
		state = SHOP;
	}

	protected final void paint(Graphics g) {
		if (state == SHOP) {
			upgradeMenu.paint(g);
			return;
		}
		if (state != RACE) {
			g.setColor(0);
			g.fillRect(0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);
			MenuFonts.normalFont.drawText(g, IsoRace.getCharArray("loading"), IsoRace.SCREEN_WIDTH >> 1,
					IsoRace.SCREEN_HEIGHT >> 1, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		camera.paint(g);
		car.paint(g);
		MenuFonts.smallFont.drawText(g, (IsoRace.getString("lap") + " " + Math.min(car.lap, LAPS) + "/" + LAPS).toCharArray(),
				5, 5, Graphics.TOP | Graphics.LEFT);
		MenuFonts.smallFont.drawText(g, (IsoRace.getString("time") + " " + car.tick / TICKS_A_SECOND).toCharArray(),
				IsoRace.SCREEN_WIDTH - 5, 5, Graphics.TOP | Graphics.RIGHT);
	}

	private int action(int keyCode) {
		int action = 0;
		try {
			// getGameAction may throw for a code with no game action; then, or when it returns 0,
			// the raw code is used, so soft keys and digits reach the shop as they are.
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		return action == 0 ? keyCode : action;
	}

	protected final synchronized void keyPressed(int keyCode) {
		int action = action(keyCode);
		if (state == SHOP) {
			upgradeMenu.handleInput(action, true, this, app);
		} else if (state == RACE) {
			hold(action, true);
			car.handleKey(action);
		}
	}

	protected final synchronized void keyReleased(int keyCode) {
		if (state == RACE) {
			hold(action(keyCode), false);
		}
	}

	private void hold(int action, boolean down) {
		switch (action) {
			case UP:
				car.keyHeld[0] = down;
				break;
			case DOWN:
				car.keyHeld[1] = down;
				break;
			case LEFT:
				car.keyHeld[2] = down;
				break;
			case RIGHT:
				car.keyHeld[3] = down;
				break;
		}
	}

	public final synchronized void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	public final synchronized void stopThread() {
		// Clearing thread ends run at its next check, since the loop runs only while thread is the
		// running thread.
		thread = null;
	}

	public final void run() {
		while (thread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			tick();
			repaint();
			// serviceRepaints returns after the frame is painted, so the frame's time includes
			// painting; the wait fills the rest of 40 ms, at least 2: a 15 ms frame waits 25.
			serviceRepaints();
			long spent = System.currentTimeMillis() - start;
			try {
				synchronized (this) {
					wait(Math.max(2, 1000 / TICKS_A_SECOND - spent));
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
