/*
 * Runs the game through whole user journeys: logo and splash, menu moves, driving, crashes,
 * levels, winning, game over, pausing, sound, help and the saved game. Keys are fed to the canvas,
 * and its private fields are read and overwritten by reflection. Each check compares the gameState
 * value, a screen pixel or the AmbulanceGame record store. Every test builds on start, then menu,
 * then play, and waits for the game thread through await. The static hostUp flag makes only the
 * first test launch the headless emulator. @Before deletes the save, and @After stops the game
 * thread.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// Runs the game in MicroEmulator's headless runner, started through EMidlet as the host starts it.
public class GameTest {
	/**
	 * Values of the canvas's gameState field for each screen, compared against state().
	 */
	static final int PLAY = 2, SOUND = 3, HELP = 4, MENU = 9, LOGO = 8, SPLASH = 10;
	/**
	 * Static so it outlives the per-test instances JUnit creates, so Headless.main runs once per
	 * JVM.
	 */
	static boolean hostUp;
	EMidlet midlet;
	AmbulanceCanvas game;

	@Before
	public void noSave() {
		// Each test starts without continue data.
		SaveStore.deleteStore("AmbulanceGame");
	}

	@After
	public void stopGame() throws Exception {
		set("running", false);
		((Thread) get("thread")).join(3000);
		set("gameState", 0);
	}

	// the host starts the MIDlet: the first time in a new headless emulator, then again in the same one
	void start() throws Exception {
		if (!hostUp) {
			hostUp = true;
			// The 240x320 screen sets the range of every coordinate passed to screen().
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "EMidlet"});
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		midlet = (EMidlet) MIDletBridge.getCurrentMIDlet();
		await(() -> Display.getDisplay(midlet).getCurrent() instanceof AmbulanceCanvas);
		game = (AmbulanceCanvas) Display.getDisplay(midlet).getCurrent();
	}

	void menu() throws Exception {
		start();
		await(() -> state() == MENU);
	}

	void play() throws Exception {
		menu();
		// FIRE on the default selection, 2, starts play.
		press(game.getKeyCode(Canvas.FIRE));
		assertEquals(PLAY, state());
	}

	void await(Callable<Boolean> c) throws Exception {
		// Polls every 5 ms for up to 20 s and fails the test with "timed out" once the deadline
		// passes.
		long end = System.currentTimeMillis() + 20000;
		while (!c.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	Object get(String name) throws Exception {
		// getDeclaredField finds only fields declared in AmbulanceCanvas itself. setAccessible
		// lets the tests reach private ones.
		Field f = AmbulanceCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	void set(String name, Object value) throws Exception {
		Field f = AmbulanceCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(game, value);
	}

	int num(String name) throws Exception {
		return ((Integer) get(name)).intValue();
	}

	boolean flag(String name) throws Exception {
		return ((Boolean) get(name)).booleanValue();
	}

	int state() throws Exception {
		return num("gameState");
	}

	Sprite sprite(String name) throws Exception {
		return (Sprite) get(name);
	}

	Player player(String name) throws Exception {
		return (Player) get(name);
	}

	/**
	 * Sends both events so no key stays held into the next step.
	 */
	void press(int key) {
		game.keyPressed(key);
		game.keyReleased(key);
	}

	void action(int gameAction) {
		press(game.getKeyCode(gameAction));
	}

	// a pixel of what the host's screen shows
	int screen(int x, int y) {
		int[] rgb = new int[1];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, so only RGB is compared.
		return rgb[0] & 0xFFFFFF;
	}

	static int colour(Image image) {
		int[] rgb = new int[1];
		// Only the top-left pixel stands for the whole picture.
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static int colour(String picture) throws Exception {
		return colour(Image.createImage(picture));
	}

	/**
	 * Waits until the screen pixel matches the picture's top-left colour.
	 */
	void awaitScreen(final int x, final int y, String picture) throws Exception {
		final int c = colour(picture);
		await(() -> screen(x, y) == c);
	}

	void assertPlaying(int level, int lives, int kmLeft) throws Exception {
		assertEquals(PLAY, state());
		assertEquals(level, num("level"));
		assertEquals(lives, num("lives"));
		assertEquals(kmLeft, num("kmLeft"));
	}

	void crash() throws Exception {
		// Puts the first car, set to frame 3, 20 px above the player, then waits for the game to
		// take a life.
		Sprite car = (Sprite) AmbulanceCanvas.getCars(game).elementAt(0), me = sprite("playerCar");
		final int lives = num("lives");
		car.setFrame(3);
		car.setPosition(me.getX(), me.getY() - 20);
		await(() -> num("lives") < lives);
	}

	// drives to the end of the level: the next one begins
	void nextLevel() throws Exception {
		final int next = num("level") + 1;
		set("distance", num("levelDistance") - 1);
		await(() -> num("level") == next && num("levelDistance") == 25 + 10 * next);
	}

	void crashSoundEnds() throws Exception {
		crash();
		// The crash-sound player is closed once the sound has played.
		await(() -> player("fallMusic").getState() == Player.CLOSED);
	}

	// the saved records, or null when there is no save
	static String saved() throws Exception {
		// listRecordStores gives null when no store exists. The check comes before openStore,
		// which would otherwise create the store.
		String[] names = RecordStore.listRecordStores();
		if (names == null || !Arrays.asList(names).contains("AmbulanceGame")) {
			return null;
		}
		SaveStore s = new SaveStore();
		s.openStore("AmbulanceGame");
		Vector v = s.readRecords();
		s.closeStore();
		// Vector.toString gives the "[a, b, c]" form the tests compare against.
		return v.toString();
	}

	@Test
	public void logoThenSplashThenMenu() throws Exception {
		start();
		assertEquals(LOGO, state());
		final int logo = colour("/logo.png");
		// a restart in the same emulator shows its launcher first: ask the host to paint the canvas again
		await(() -> {
			game.repaint();
			return screen(120, 160) == logo;
		});
		long t = System.currentTimeMillis();
		awaitScreen(120, 160, "/splash.png");
		assertEquals(SPLASH, state());
		// The splash appears more than 1.5 s after the logo.
		assertTrue(System.currentTimeMillis() - t > 1500);
		awaitScreen(10, 160, "/menu.png");
		assertEquals(MENU, state());
	}

	@Test
	public void menuMovesWrapsAndOpens() throws Exception {
		menu();
		assertEquals(2, num("menuSelection"));
		// Menu rows are 35 px apart from y 41, so selection 2 is sampled at y 126.
		awaitScreen(200, 41 + 35 * 2 + 15, "/menu/img7.png");
		action(Canvas.UP);
		// UP from 2 wraps to 6.
		assertEquals(6, num("menuSelection"));
		awaitScreen(200, 41 + 35 * 6 + 15, "/menu/img11.png");
		action(Canvas.DOWN);
		assertEquals(2, num("menuSelection"));
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		assertEquals(SOUND, state());
	}

	@Test
	public void driveStartsAtLevelOneAndRuns() throws Exception {
		play();
		assertEquals(1, num("level"));
		assertEquals(8, num("lives"));
		assertEquals(800, num("kmLeft"));
		awaitScreen(192, 140, "/pop.png");
		final Sprite car = (Sprite) AmbulanceCanvas.getCars(game).elementAt(0);
		final int y = car.getY();
		await(() -> car.getY() > y);
		Sprite me = sprite("playerCar");
		game.keyPressed(game.getKeyCode(Canvas.RIGHT));
		assertEquals(game.laneX[2], me.getX());
		assertEquals(2, sprite("steeringWheel").getFrame());
		game.keyReleased(game.getKeyCode(Canvas.RIGHT));
		assertEquals(1, sprite("steeringWheel").getFrame());
		game.keyPressed(game.getKeyCode(Canvas.LEFT));
		assertEquals(game.laneX[1], me.getX());
		assertEquals(0, sprite("steeringWheel").getFrame());
		await(() -> num("kmLeft") < 800 && num("scrollOffset") == 10);
		game.keyPressed(game.getKeyCode(Canvas.DOWN));
		await(() -> num("scrollOffset") < 10);
		game.keyReleased(game.getKeyCode(Canvas.DOWN));
		game.keyPressed(game.getKeyCode(Canvas.UP));
		assertTrue(flag("frameHeld"));
		game.keyReleased(game.getKeyCode(Canvas.UP));
		assertFalse(flag("frameHeld"));
	}

	@Test
	public void crashCostsALifeWithSmashAndSound() throws Exception {
		play();
		assertEquals(Player.STARTED, player("bgMusic").getState());
		int x = sprite("playerCar").getX();
		crash();
		assertEquals(x + 15, sprite("smashSprite").getX());
		assertNotEquals(Player.STARTED, player("bgMusic").getState());
		final int lives = num("lives");
		// After a crash, the pixel at x 21 is red and the pixel at 20 + 3 * lives + 1 is white.
		// For 7 lives that is x 42.
		await(() -> screen(21, 11) == 0xFF0000 && screen(20 + 3 * lives + 1, 11) == 0xFFFFFF);
		await(() -> player("fallMusic").getState() == Player.CLOSED && player("bgMusic").getState() == Player.STARTED);
		// the host closes the crash-sound player once it has played: the music goes on at the next crash
		crash();
		assertEquals(Player.STARTED, player("bgMusic").getState());
	}

	@Test
	public void levelsBringTheirLivesBackgroundsAndHazards() throws Exception {
		play();
		// Expected healthBarLength per level. Index 0 is unused.
		int[] lives = {0, 8, 8, 10, 10, 10, 12, 12, 12, 14, 14};
		for (int level = 2; level <= 10; level++) {
			nextLevel();
			assertEquals(lives[level], num("healthBarLength"));
			// The background index is level - 1 + level % 2, so levels 3 and 4 both expect
			// bg3.png, and level 2 expects bg1.png.
			assertEquals(colour("/bg" + (level - 1 + level % 2) + ".png"), colour((Image) get("background")));
			assertTrue(sprite("levelUpSprite").isVisible());
			assertTrue(((Vector) get("hurdles")).size() > 0);
			assertEquals(level == 2 || level == 6, get("rainA") != null);
			assertEquals(level == 3 || level == 4, get("poleFarLow") != null);
			assertEquals(level >= 7, ((Vector) get("roads")).size() > 0 && ((Vector) get("roadCars")).size() > 0);
			assertEquals(level >= 5, get("oilSprite") != null);
			if (level == 5) {
				Sprite me = sprite("playerCar");
				// Cleared so that only the oil under the car can set it again.
				game.crashed = false;
				sprite("oilSprite").setPosition(me.getX(), me.getY());
				await(() -> game.crashed);
			}
		}
	}

	@Test
	public void hospitalEndsLevelTenWithYouWon() throws Exception {
		// Stores level 9, lives 14 and 130 as the save that the menu then continues.
		SaveStore s = new SaveStore();
		s.openStore("AmbulanceGame");
		s.addRecord("9");
		s.addRecord("14");
		s.addRecord("130");
		s.closeStore();
		menu();
		action(Canvas.UP);
		action(Canvas.FIRE);
		// The continued game starts at level 9, taken from the first record.
		await(() -> state() == PLAY && num("level") == 9);
		nextLevel();
		assertEquals(PLAY, state());
		assertFalse(sprite("hospital").isVisible());
		set("distance", 119);
		await(() -> sprite("hospital").isVisible());
		awaitScreen(120, 160, "/youwon.png");
		await(() -> state() == MENU);
		assertEquals(1, num("level"));
		// Winning clears the save data, and the next game starts at level 1.
		assertEquals(0, ((Vector) get("savedData")).size());
		assertFalse(flag("paused"));
	}

	@Test
	public void lastLifeLostShowsGameOverThenANewGame() throws Exception {
		play();
		set("lives", 1);
		crash();
		awaitScreen(120, 160, "/gameover.png");
		long t = System.currentTimeMillis();
		await(() -> state() == MENU);
		// The game-over picture stays more than 1.5 s before the menu.
		assertTrue(System.currentTimeMillis() - t > 1500);
		action(Canvas.FIRE);
		assertPlaying(1, 8, 800);
	}

	@Test
	public void starPausesAndResumes() throws Exception {
		play();
		// Waits until startCountdown passes 2 before pausing.
		await(() -> game.startCountdown > 2);
		game.keyPressed(Canvas.KEY_STAR);
		assertTrue(flag("paused"));
		assertNotEquals(Player.STARTED, player("bgMusic").getState());
		awaitScreen(120, 160, "/gamepaused.png");
		final int kmLeft = num("kmLeft");
		game.keyPressed(Canvas.KEY_STAR);
		assertFalse(flag("paused"));
		assertEquals(Player.STARTED, player("bgMusic").getState());
		await(() -> num("kmLeft") < kmLeft);
	}

	@Test
	public void poundGoesToTheMenuAndContinueResumesAfterACrash() throws Exception {
		play();
		crashSoundEnds();
		game.keyPressed(Canvas.KEY_POUND);
		assertEquals(MENU, state());
		int lives = num("lives"), kmLeft = num("kmLeft");
		awaitScreen(200, 90, "/menu/img0.png");
		action(Canvas.UP);
		// After the pound key, UP from the menu reaches 1, and UP again wraps to 6.
		assertEquals(1, num("menuSelection"));
		action(Canvas.UP);
		assertEquals(6, num("menuSelection"));
		action(Canvas.DOWN);
		assertEquals(1, num("menuSelection"));
		action(Canvas.FIRE);
		await(() -> state() == PLAY);
		assertFalse(flag("paused"));
		// Continuing keeps the lives and distance left that were current at the pound key.
		assertPlaying(1, lives, kmLeft);
	}

	@Test
	public void soundScreenStepsTheVolume() throws Exception {
		menu();
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		assertEquals(SOUND, state());
		awaitScreen(140, 160, "/vol1.png");
		action(Canvas.LEFT);
		// The volume starts at 5, so one LEFT gives 4.
		assertEquals(4, num("volume"));
		awaitScreen(140, 160, "/vol0.png");
		awaitScreen(130, 160, "/vol1.png");
		// Four presses bring 4 to 0, so the fifth shows the volume stays at 0. At 0 soundOn is
		// false, and RIGHT sets it back to 1 with soundOn true.
		for (int i = 0; i < 5; i++) {
			action(Canvas.LEFT);
		}
		assertEquals(0, num("volume"));
		assertFalse(flag("soundOn"));
		awaitScreen(100, 160, "/vol0.png");
		action(Canvas.RIGHT);
		assertEquals(1, num("volume"));
		assertTrue(flag("soundOn"));
		awaitScreen(100, 160, "/vol1.png");
		action(Canvas.FIRE);
		assertEquals(MENU, state());
		action(Canvas.UP);
		action(Canvas.FIRE);
		assertEquals(PLAY, state());
		// the background music plays from its start again when it reaches its end
		final long[] last = {0};
		await(() -> {
			long t = player("bgMusic").getMediaTime();
			boolean looped = t < last[0];
			last[0] = t;
			return looped;
		});
	}

	@Test
	public void helpAndAboutShowTheirPicturesAndGoBack() throws Exception {
		menu();
		action(Canvas.DOWN);
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		assertEquals(HELP, state());
		awaitScreen(120, 160, "/helptxt.png");
		// KEY_NUM5 leaves help, and the pound key leaves about.
		press(Canvas.KEY_NUM5);
		assertEquals(MENU, state());
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		awaitScreen(120, 160, "/abttxt.png");
		press(Canvas.KEY_POUND);
		assertEquals(MENU, state());
	}

	void exitWith(int level, int lives, int kmLeft) throws Exception {
		// Goes to the menu, overrides the progress to be saved, then two UPs reach 6, whose FIRE
		// ends the game loop.
		game.keyPressed(Canvas.KEY_POUND);
		set("level", level);
		set("lives", lives);
		set("kmLeft", kmLeft);
		action(Canvas.UP);
		action(Canvas.UP);
		assertEquals(6, num("menuSelection"));
		action(Canvas.FIRE);
		await(() -> !flag("running"));
	}

	@Test
	public void exitSavesAndTheNextStartContinuesTheNewestSave() throws Exception {
		play();
		exitWith(3, 5, 650);
		menu();
		// Restarting loads the values saved at exit. By the time the menu shows, no AmbulanceGame
		// store exists.
		assertEquals("[3, 5, 650]", get("savedData").toString());
		assertNull(saved());
		action(Canvas.FIRE);
		exitWith(4, 6, 500);
		menu();
		assertEquals("[4, 6, 500]", get("savedData").toString());
		assertNull(saved());
		// UP then FIRE continues the newest save, not the first one.
		action(Canvas.UP);
		action(Canvas.FIRE);
		await(() -> state() == PLAY);
		assertPlaying(4, 6, 500);
	}

	@Test
	public void interruptionPausesSavesAndShowsTheExitDialogAfterACrash() throws Exception {
		play();
		crashSoundEnds();
		// An interruption pauses the game, stops the music and saves level, lives and distance
		// left.
		game.hideNotify();
		assertTrue(flag("paused"));
		assertNotEquals(Player.STARTED, player("bgMusic").getState());
		assertEquals("[1, " + num("lives") + ", " + num("kmLeft") + "]", saved());
		awaitScreen(120, 170, "/exit.png");
		awaitScreen(10, 310, "/no.png");
		// Star resumes the game, and the save is removed again.
		game.keyPressed(Canvas.KEY_STAR);
		assertFalse(flag("paused"));
		assertEquals(Player.STARTED, player("bgMusic").getState());
		assertNull(saved());
		game.hideNotify();
		// The pound key on the exit dialog ends the game.
		game.keyPressed(Canvas.KEY_POUND);
		await(() -> !flag("running"));
	}
}
