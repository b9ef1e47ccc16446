/*
 * Runs a lane-based driving game on a GameCanvas. A game thread in run() steps the intro screens,
 * checks collisions, respawns sprites that have left the screen and detects the win, while paint()
 * and drawGame() draw the current screen and move the sprites by the current scroll speed. Both
 * threads and the key handlers share the gameState, paused, crashed and speed fields: steering,
 * braking, pausing and menu moves all work by changing them. A level is built in two steps:
 * resetLevel() loads the shared sprites and oncoming cars, then setupLevel() adds that level's
 * hurdles, crossing roads, oil, poles and rain from fixed tables. Progress is kept as three
 * records (level, lives, kilometres left), written on exit or when the canvas is hidden and read
 * back once at construction.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Also listens to the crash-sound player, so the background music can restart when that clip ends.
 */
public final class AmbulanceCanvas extends GameCanvas implements Runnable, PlayerListener {
    /**
     * The menu maps selection n straight onto gameState n: 1 CONTINUE is INIT_SCREEN, 2 START is
     * PLAY_STATE, 3 SOUND, 4 HELP, 5 ABOUT and 6 EXIT is END_STATE, so these first six values must
     * stay in this order.
     */
    private static final int INIT_SCREEN = 1, PLAY_STATE = 2, SOUND_SCREEN = 3, HELP_SCREEN = 4, ABOUT_SCREEN = 5,
    		END_STATE = 6, BLANK_SCREEN = 7, MIDLET_LOGO_STATE = 8, MENU_SCREEN = 9, GAME_SPLASH_STATE = 10;
    private SaveStore store;
    private EMidlet midlet;
    private Thread thread = null;
    /**
     * Static, so every instance of the canvas shares the current screen; the game thread and the
     * paint and key callbacks all read and write it.
     */
    private static int gameState;
    private Image background = null;
    private Sprite bgSpriteTop = null, bgSpriteBottom = null;
    /**
     * carSpeed is the downward step of oncoming cars per frame (scrollLimit + 2). healthBarLength
     * is the life-bar width in 3 px units, fixed to lives at level start so the red part shrinks
     * as lives drop. tempY carries a computed spawn y into the setPosition call after the
     * branches.
     */
    private int carSpeed,lives = 8,animFrames=0,healthBarLength,tempY;
    /**
     * Index of the car the player last hit, or -1; drawGame does not move the car at this index.
     */
    int hitCar;
    private int frameTicks = 0;
    /**
     * X positions of the four lanes for the player and oncoming cars. laneOffsets holds the hurdle
     * x values, and collisionCheck relies on each hurdle lane plus 38 px landing on a car lane (45
     * to 83, 81 to 119, 117 to 155).
     */
    int laneX[] = {47, 83,119,155};
    private int laneOffsets[] = {45,81, 117, 150};
    private String menuItems[] = {"CONTINUE","START","SOUND","HELP","ABOUT","EXIT"};
    /**
     * menuSelection runs 1..6 when CONTINUE is offered and 2..6 otherwise; it doubles as the
     * target state code.
     */
    private int menuY,menuSpacing=35,menuSelection = 1;
    /**
     * In this class it is only set to 0, by resetLevel; drawGame holds the car with a start hint
     * while it is below 2 and releases it at 3.
     */
    int startCountdown = 0;
    private int screenWidth,screenHeight,scrollLimit;
    /**
     * paused freezes all movement. pausedByKey marks a pause from STAR or POUND, and hidden marks
     * one from hideNotify. brakeHeld and frameHeld follow the DOWN and UP keys. crashing slows
     * traffic, and transitioning makes the level-up swap run once. carHit keeps one flag per car
     * index and must have at least as many entries as cars.
     */
    private boolean paused, pausedByKey,running,soundOn,hidden,brakeHeld,
    									frameHeld,crashing,
    									transitioning,carHit[] = {false,false,false,false,false,false,false,
    									false,false,false,false};
    /**
     * True while the player is braking, crashed or held at the start; drawGame then slows the car
     * instead of speeding it up.
     */
    public boolean crashed = false;
    private Timer timer;private TickTask ticker;
    private Vector savedData;
    /**
     * seedRng picks lanes and car colours and is reseeded from the clock on each asset load; rng
     * picks the vertical gaps.
     */
    private Random rng,seedRng;
    private Vector cars;
    /**
     * kmLeft starts at 800 and drops by one for each background screen scrolled, never below 0.
     */
    private int level = 1, carCount,hurdleCount,trafficCount,crashTimer,kmLeft = 800;
    /**
     * Length of the current level in background screens, 25 + 10 × level: level 1 lasts 35 screens
     * and level 10 lasts 125.
     */
    private int levelDistance;
	private Image carUpImage;
    private Sprite playerCar;
    private Image carsImage;
    private Sprite carSprite;
    /**
     * distance counts the background screens passed in this level; scrollOffset is the current
     * scroll speed in px per frame, kept in 0..scrollLimit.
     */
    private int carFrame,distance,scrollOffset;
    int speedLevel = 1;
    private Image steeringImage;
    private Sprite steeringWheel;
    private Image exitImage,noImage,yesImage;
    private Image hurdleImage;
    private Sprite hurdleSprite;
	private Vector hurdles,roads;
	private Vector roadCars;
	private Image trafficImage;
	private Sprite trafficSprite;
	private Image oilImage;
	private Sprite oilSprite;
	private Image roadImage;
	private Sprite roadSprite;
	private Image smashImage;
	private Sprite smashSprite;
	private Image poleImage,rainImage,milestoneImage,levelUpImage;
	private Sprite poleFarLow,poleFarHigh,poleNearLow,poleNearHigh,rainA,rainB,levelUpSprite;
	private Vector extras;
	private Image lifeImage;
	private Sprite lifeSprite;
	private Image warningImage;
	/**
	 * roadY holds the start y of each crossing road; its four slots cover the at most three roads
	 * of level 10. These initialisers call getHeight() before the constructor body runs.
	 */
	private int roadCount,laneIndex=1,crashes = 0,roadY[] = {(-2*getHeight()),(-5*getHeight()),(-5*getHeight()),(-7*getHeight())};
	/**
	 * Default hurdle layout. setupLevel overwrites the first hurdleCount entries for each level,
	 * so both 17-entry tables must cover the largest count, 15 on level 10.
	 */
	private int hurdleX[] = {laneOffsets[2],laneOffsets[1],laneOffsets[3],laneOffsets[0],laneOffsets[2],laneOffsets[3],laneOffsets[1],laneOffsets[0],laneOffsets[1],laneOffsets[3],
			laneOffsets[1],laneOffsets[2],laneOffsets[3],laneOffsets[0],laneOffsets[0],laneOffsets[0],laneOffsets[1]};
	private int hurdleY[] = {-getHeight(),-4*getHeight(),-8*getHeight(),-12*getHeight(),-16*getHeight(),-18*getHeight(),-22*getHeight(),-24*getHeight(),-28*getHeight(),-32*getHeight(),
			-35*getHeight(),-38*getHeight(),-40*getHeight(),-42*getHeight(),-44*getHeight(),-44*getHeight()-100,-45*getHeight()};
	/**
	 * bgMusic is the looping background track; fallMusic is the crash sound, and this canvas is
	 * its listener.
	 */
	private Player bgMusic, fallMusic;
	private Image volumeOnImage,volumeOffImage,smashEffectImage,hospitalImage;
	/**
	 * Volume step 0..5; both players are set to 20 × volume, so 5 gives 100, the top of
	 * VolumeControl's range.
	 */
	private int volume = 5;
	private VolumeControl bgVolume, fallVolume;
	private Sprite smashEffect,hospital;

	public AmbulanceCanvas(EMidlet m) {
	    // false keeps key events going to keyPressed and keyReleased rather than suppressing them.
	    super(false);
	    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	    System.out.println(" init method ");
		savedData = new Vector();
	    midlet = m;
	    setFullScreenMode(true);
	    store = new SaveStore();
	    screenWidth = getWidth();
		// menuY is the top of the menu column; item i is drawn at menuY + 35 × i + 20.
		screenHeight = getHeight();menuY=getHeight()/3-50;
		// Start on the logo screen; run() then steps to the splash and the menu.
		cars = new Vector();seedRng= new Random();hurdles = new Vector();roads = new Vector();roadCars = new Vector();extras = new Vector();gameState = MIDLET_LOGO_STATE;
		rng = new Random();
		// resetLevel runs before the saved records are read, because it replaces savedData with an
		// empty vector.
		resetLevel();
		store.openStore("AmbulanceGame");
		// The records are read once into savedData and deleteStore is called straight after; the
		// menu and INIT_SCREEN work from this in-memory copy.
		savedData = store.readRecords();
		store.closeStore();
		SaveStore.deleteStore("AmbulanceGame");
		soundOn = true;
		try
		{
			InputStream bgStream = getClass().getResourceAsStream("/sound/bgsound.mid");
			InputStream fallStream = getClass().getResourceAsStream("/sound/fallsound.mid");

			bgMusic = Manager.createPlayer(bgStream, "audio/midi");
			bgMusic.realize();
			// -1 makes the background track repeat with no end.
			bgMusic.setLoopCount(-1);
			fallMusic = Manager.createPlayer(fallStream, "audio/midi");
			fallMusic.realize();
			fallMusic.addPlayerListener(this);
			fallVolume = (VolumeControl)fallMusic.getControl("VolumeControl");
            fallVolume.setLevel(20*volume);
			bgVolume = (VolumeControl)bgMusic.getControl("VolumeControl");
            bgVolume.setLevel(20*volume);
          }catch(Exception e){
			  e.printStackTrace();}
	}

	/**
	 * Restores per-level state for a fresh run at the current level: it clears savedData and the
	 * pause and crash flags, sets the level length and speeds, reloads every shared sprite through
	 * loadAssets and starts the music. It is called at construction, after game over or a win, and
	 * by START.
	 */
	private void resetLevel() {
		try
		{
		savedData = new Vector();
		cars = new Vector();
		startCountdown = 0;hitCar = -1;
		// Example: level 1 gives 35 screens and level 3 gives 55.
		levelDistance = 25 +level*10;
		crashing = false;transitioning = false;running = true;pausedByKey = false;brakeHeld = false;hidden = false;frameHeld = false;frameTicks = 0;
		paused = false;distance = 0;scrollOffset = 0;carCount = 4;healthBarLength = lives;
		// Base scroll cap is 10 px per frame, and oncoming cars move 2 px faster so they close in
		// on the player; setupLevel raises both from level 4.
		scrollLimit = 10;
		carSpeed = scrollLimit + 2;
		// savedData was just emptied, so this always moves the highlight back to START (2).
		if (savedData.size() <= 0|| !paused) {menuSelection = 2;}
		// assets
			loadAssets();
			try {if (soundOn && bgMusic != null) {bgMusic.start(); System.out.println(" bg sound start ");}} catch (MediaException mediaex) {soundOn = false;}
		}catch(Exception e){}
	}

	/**
	 * Loads the images shared by all levels and lays out start positions; each call builds new
	 * Sprite objects in place of the previous ones.
	 */
	private void loadAssets() {try {
		// BACKGROUND
		background = Image.createImage("/bg1.png");
		bgSpriteTop = new Sprite(background);
		bgSpriteBottom = new Sprite(background);
		bgSpriteTop.setPosition(0, 0);
		// The two background copies are stacked, the second one screen height higher, and run()
		// leapfrogs them as they scroll down.
		bgSpriteBottom.setPosition(0, -getHeight());
		//-----CAR UP------
		carUpImage = Image.createImage("/carUp.png");
		// carUp.png holds four frames side by side; carFrame cycles through them for the driving
		// animation.
		playerCar = new Sprite(carUpImage, carUpImage.getWidth() / 4, carUpImage.getHeight());
		playerCar.setPosition(laneX[laneIndex], getHeight() - playerCar.getHeight());
		playerCar.setFrame(carFrame);
		//---STEERING WHEEL---
		steeringImage = Image.createImage("/steering.png");
		// Three frames: 0 turned left, 1 straight and 2 turned right, as set by the key handlers.
		steeringWheel = new Sprite(steeringImage, steeringImage.getWidth() / 3, steeringImage.getHeight());
		steeringWheel.setPosition(getWidth() - steeringImage.getWidth() / 3, getHeight() - steeringImage.getHeight());
		steeringWheel.setFrame(1);
		//-----EXIT-----
		exitImage = Image.createImage("/exit.png");
		noImage = Image.createImage("/no.png");
		yesImage = Image.createImage("/yes.png");
		//-----CARS LOAD-----
		seedRng.setSeed(System.currentTimeMillis());
		for (int i = 0; i < carCount; i++) {
		carsImage = Image.createImage("/cars.png");
		// cars.png has 13 frames; at load only the first 8 are used, and ROT180 turns the cars to
		// face the player.
		carSprite = new Sprite(carsImage, carsImage.getWidth() / 13, carsImage.getHeight());
		carSprite.setFrame(Math.abs(seedRng.nextInt() % 8));
		carSprite.setTransform(Sprite.TRANS_ROT180);
		cars.addElement(carSprite);}
		for (int i = 0; i < cars.size(); i++) {
			int lane = Math.abs(seedRng.nextInt() % laneX.length);
			// The first car starts one to two screen heights above the top. Each later car sits
			// two car heights plus up to one more screen height above the one before, so cars
			// never overlap. Example with height 320 and car height 60: car 0 at -500 is followed
			// by car 1 at -620 - r, with r in 0..319.
			if (i == 0) {
				int y = Math.abs(rng.nextInt() % getHeight());
				y += getHeight();
				tempY = -y;
			} else {
				int y = ((Sprite) cars.elementAt(i - 1)).getY()
						- 2 * ((Sprite) cars.elementAt(i - 1)).getHeight();
				y -= Math.abs(rng.nextInt() % getHeight());
				tempY = y;
			}
			((Sprite) cars.elementAt(i)).setPosition(laneX[lane], tempY);}
		//---SMASH---
		smashImage = Image.createImage("/smash.png");
		smashSprite = new Sprite(smashImage);
		smashSprite.setVisible(false);
		//---SMASH EFFECT---
        smashEffectImage = Image.createImage("/smash.png");
        smashEffect = new Sprite(smashEffectImage);
        smashEffect.setFrame(0);
        smashEffect.setVisible(false);
        //-----Life bar-------
        lifeImage = Image.createImage("/life1.png");
		// Two frames, which drawGame alternates every 11 calls.
		lifeSprite = new Sprite(lifeImage, lifeImage.getWidth() / 2, lifeImage.getHeight());
		//----Warning------
		warningImage = Image.createImage("/warning.png");
		//VOLUME
        volumeOnImage = Image.createImage("/vol1.png");
        volumeOffImage = Image.createImage("/vol0.png");
        //HOSPITAL
        hospitalImage = Image.createImage("/hospital.png");
        hospital = new Sprite(hospitalImage);
        // Parked one sprite height above the top and hidden until the final level's approach in
        // run().
        hospital.setPosition(0,-hospital.getHeight());
        hospital.setVisible(false);
        milestoneImage = Image.createImage("/milestone.png");
        //level up
        levelUpImage = Image.createImage("/imglevelup.PNG");
        levelUpSprite = new Sprite(levelUpImage);
        // Kept hidden above the screen until a level change reveals it.
        levelUpSprite.setPosition(0,-50);
        levelUpSprite.setVisible(false);
		}catch(Exception ex){ex.printStackTrace();}
	}

	/**
	 * Builds the layer that belongs to the current level: scroll speeds, hurdles from the tables,
	 * crossing roads with side traffic, oil, poles and rain. It replaces the hurdle, road, traffic
	 * and extras vectors even on level 1, where they stay empty. Poles are placed relative to
	 * bgSpriteBottom, so that sprite must exist first.
	 */
	private void setupLevel() {try{
		// Speed tiers: levels 2-3 cap at 10, 4-6 at 11 and 7-10 at 12; level 1 keeps the values
		// resetLevel set.
		if (level == 2|| level == 3){scrollLimit = 10;carSpeed = scrollLimit + 2;}
		if (level == 4 || level == 5||level == 6){scrollLimit = 11;carSpeed = scrollLimit + 2;}
		if (level == 7 || level == 8||level == 9||level == 10){scrollLimit = 12;carSpeed = scrollLimit + 2;}
		hurdles = new Vector();roads = new Vector();roadCars = new Vector();extras = new Vector();
		// Each level's block overwrites only the first hurdleCount slots. Hurdle y values are
		// whole screen heights above the top, with 100-250 px extra offsets for close pairs.
		if(level==2){hurdleCount = 7; hurdleX[0] = laneOffsets[2];hurdleX[1] = laneOffsets[0];hurdleX[2] = laneOffsets[3];hurdleX[3] = laneOffsets[1];hurdleX[4] = laneOffsets[2];
		hurdleX[5] = laneOffsets[3];hurdleX[6] = laneOffsets[1];hurdleY[0] = -3*getHeight();hurdleY[1] = -4*getHeight();hurdleY[2] = -8*getHeight();hurdleY[3] = -12*getHeight();
		hurdleY[4] = -16*getHeight();hurdleY[5] = -18*getHeight();hurdleY[6] = -22*getHeight();}
		if(level==3){hurdleCount = 10; hurdleX[0] = laneOffsets[2];hurdleX[1] = laneOffsets[1];hurdleX[2] = laneOffsets[3];hurdleX[3] = laneOffsets[0];hurdleX[4] = laneOffsets[2];
		hurdleX[5] = laneOffsets[3];hurdleX[6] = laneOffsets[1];hurdleX[7] = laneOffsets[2];hurdleX[8] = laneOffsets[0];hurdleX[9] = laneOffsets[3];hurdleY[0] = -3*getHeight();
		hurdleY[1] = -3*getHeight()-150;hurdleY[2] = -5*getHeight();hurdleY[3] = -7*getHeight();hurdleY[4] = -9*getHeight();
		hurdleY[5] = -11*getHeight();hurdleY[6] = -13*getHeight();hurdleY[7] = -15*getHeight();hurdleY[8] = -17*getHeight();hurdleY[9] = -21*getHeight();}
		if(level==4){hurdleCount = 10; hurdleX[0] = laneOffsets[1];hurdleX[1] = laneOffsets[2];hurdleX[2] = laneOffsets[0];hurdleX[3] = laneOffsets[0];hurdleX[4] = laneOffsets[1];
		hurdleX[5] = laneOffsets[3];hurdleX[6] = laneOffsets[2];hurdleX[7] = laneOffsets[1];hurdleX[8] = laneOffsets[3];hurdleX[9] = laneOffsets[2];hurdleY[0] = -3*getHeight();
		hurdleY[1] = -3*getHeight()-200;hurdleY[2] = -5*getHeight();hurdleY[3] = -7*getHeight();hurdleY[4] = -7*getHeight()-200;hurdleY[5] = -10*getHeight();hurdleY[6] = -13*getHeight();
		hurdleY[7] = -15*getHeight();hurdleY[8] = -19*getHeight();hurdleY[9] = -19*getHeight()-200;}
		if(level==5){hurdleCount = 10; hurdleX[0] = laneOffsets[0];hurdleX[1] = laneOffsets[2];hurdleX[2] = laneOffsets[1];hurdleX[3] = laneOffsets[3];hurdleX[4] = laneOffsets[2];
		hurdleX[5] = laneOffsets[0];hurdleX[6] = laneOffsets[0];hurdleX[7] = laneOffsets[3];hurdleX[8] = laneOffsets[1];hurdleX[9] = laneOffsets[2];hurdleY[0] = -2*getHeight();
		hurdleY[1] = -5*getHeight();hurdleY[2] = -5*getHeight()-100;hurdleY[3] = -9*getHeight();hurdleY[4] = -9*getHeight()-100;hurdleY[5] = -12*getHeight();hurdleY[6] = -14*getHeight();
		hurdleY[7] = -14*getHeight();hurdleY[8] = -17*getHeight();hurdleY[9] = -17*getHeight() - 100;}
		if(level==6){hurdleCount = 10; hurdleX[0] = laneOffsets[0];hurdleX[1] = laneOffsets[1];hurdleX[2] = laneOffsets[2];hurdleX[3] = laneOffsets[3];hurdleX[4] = laneOffsets[1];
		hurdleX[5] = laneOffsets[0];hurdleX[6] = laneOffsets[3];hurdleX[7] = laneOffsets[1];hurdleX[8] = laneOffsets[2];hurdleX[9] = laneOffsets[3];hurdleY[0] = -3*getHeight()-100;
		hurdleY[1] = -3*getHeight()-250;hurdleY[2] = -5*getHeight()-100;hurdleY[3] = -8*getHeight();hurdleY[4] = -13*getHeight();hurdleY[5] = -16*getHeight();hurdleY[6] = -16*getHeight();
		hurdleY[7] = -18*getHeight();hurdleY[8] = -22*getHeight();hurdleY[9] = -22*getHeight() - 100;}
		if(level==7){hurdleCount = 12;roadCount = 2;trafficCount = 2; hurdleX[0] = laneOffsets[1];hurdleX[1] = laneOffsets[3];hurdleX[2] = laneOffsets[0];hurdleX[3] = laneOffsets[2];hurdleX[4] = laneOffsets[1];
		hurdleX[5] = laneOffsets[2];hurdleX[6] = laneOffsets[1];hurdleX[7] = laneOffsets[0];hurdleX[8] = laneOffsets[2];hurdleX[9] = laneOffsets[1];hurdleX[10] = laneOffsets[0];hurdleX[11] = laneOffsets[2];
		hurdleY[0] = -3*getHeight();hurdleY[1] = -3*getHeight();hurdleY[2] = -5*getHeight();hurdleY[3] = -5*getHeight();hurdleY[4] = -11*getHeight();hurdleY[5] = -11*getHeight() - 150;
		hurdleY[6] = -11*getHeight() - 250;hurdleY[7] = -16*getHeight();hurdleY[8] = -16*getHeight();hurdleY[9] = -18*getHeight();hurdleY[10] = -22*getHeight();hurdleY[11] = -22*getHeight();
		// Roads start a whole number of background heights above the top, so a road reaches the
		// player after about that many screens.
		roadY[0] = -7*bgSpriteTop.getHeight()-10;roadY[1] = -31*bgSpriteTop.getHeight()-10;	}
		if(level==8){hurdleCount = 12;roadCount = 2;trafficCount = 2; hurdleX[0] = laneOffsets[1];hurdleX[1] = laneOffsets[3];hurdleX[2] = laneOffsets[2];hurdleX[3] = laneOffsets[2];hurdleX[4] = laneOffsets[1];
		hurdleX[5] = laneOffsets[1];hurdleX[6] = laneOffsets[3];hurdleX[7] = laneOffsets[1];hurdleX[8] = laneOffsets[2];hurdleX[9] = laneOffsets[1];hurdleX[10] = laneOffsets[3];hurdleX[11] = laneOffsets[2];
		hurdleY[0] = -5*getHeight();hurdleY[1] = -5*getHeight();hurdleY[2] = -8*getHeight();hurdleY[3] = -8*getHeight()-150;hurdleY[4] = -11*getHeight();hurdleY[5] = -15*getHeight();hurdleY[6] = -15*getHeight();
		hurdleY[7] = -17*getHeight();hurdleY[8] = -17*getHeight();hurdleY[9] = -23*getHeight();hurdleY[10] = -23*getHeight();hurdleY[11] = -25*getHeight();
		roadY[0] = -19*bgSpriteTop.getHeight()-5;roadY[1] = -27*bgSpriteTop.getHeight()-5;	}
		if(level==9){hurdleCount = 13;roadCount = 2;trafficCount = 2; hurdleX[0] = laneOffsets[1];hurdleX[1] = laneOffsets[2];hurdleX[2] = laneOffsets[0];hurdleX[3] = laneOffsets[2];hurdleX[4] = laneOffsets[3];
		hurdleX[5] = laneOffsets[1];hurdleX[6] = laneOffsets[3];hurdleX[7] = laneOffsets[1];hurdleX[8] = laneOffsets[3];hurdleX[9] = laneOffsets[1];hurdleX[10] = laneOffsets[0];hurdleX[11] = laneOffsets[3];hurdleX[12] = laneOffsets[1];
		hurdleY[0] = -5*getHeight();hurdleY[1] = -5*getHeight()-200;hurdleY[2] = -8*getHeight();hurdleY[3] = -8*getHeight()-150;hurdleY[4] = -10*getHeight();hurdleY[5] = -18*getHeight();hurdleY[6] = -18*getHeight()-150;
		hurdleY[7] = -21*getHeight();hurdleY[8] = -21*getHeight();hurdleY[9] = -26*getHeight();hurdleY[10] = -26*getHeight()-150;hurdleY[11] = -26*getHeight()-150;hurdleY[12] = -27*getHeight();
		roadY[0] = -13*bgSpriteTop.getHeight();roadY[1] = -31*bgSpriteTop.getHeight();}
		if(level==10){hurdleCount = 15;roadCount = 3;trafficCount = 3; hurdleX[0] = laneOffsets[1];hurdleX[1] = laneOffsets[3];hurdleX[2] = laneOffsets[0];hurdleX[3] = laneOffsets[2];hurdleX[4] = laneOffsets[3];
		hurdleX[5] = laneOffsets[2];hurdleX[6] = laneOffsets[2];hurdleX[7] = laneOffsets[3];hurdleX[8] = laneOffsets[2];hurdleX[9] = laneOffsets[1];hurdleX[10] = laneOffsets[3];hurdleX[11] = laneOffsets[0];hurdleX[12] = laneOffsets[1];
		hurdleX[13] = laneOffsets[2];hurdleX[14] = laneOffsets[1];hurdleY[0] = -8*getHeight();hurdleY[1] = -8*getHeight();hurdleY[2] = -11*getHeight();hurdleY[3] = -11*getHeight();hurdleY[4] = -11*getHeight()-150;
		hurdleY[5] = -17*getHeight();hurdleY[6] = -18*getHeight();hurdleY[7] = -18*getHeight();hurdleY[8] = -20*getHeight();hurdleY[9] = -26*getHeight();hurdleY[10] = -26*getHeight()-150;
		hurdleY[11] = -28*getHeight();hurdleY[12] = -33*getHeight();hurdleY[13] = -33*getHeight()-150;hurdleY[14] = -33*getHeight()-250;roadY[0] = -5*getHeight();roadY[1] = -31*getHeight();roadY[2] = -36*getHeight();	}
		// Poles sit a quarter and three quarters of the way down the upper background copy: one
		// pair at the left eighth, and a mirrored pair near the right edge.
		if (level== 3 || level == 4) {
			poleImage = Image.createImage("/pole.png");
            poleFarLow = new Sprite(poleImage);
            poleFarLow.setPosition(getWidth() / 8, bgSpriteBottom.getY()+3 * bgSpriteBottom.getHeight() / 4);
            poleFarHigh = new Sprite(poleImage);
            poleFarHigh.setPosition(getWidth() / 8, bgSpriteBottom.getY()+bgSpriteBottom.getHeight() / 4);
            poleNearLow = new Sprite(poleImage);
            poleNearLow.setTransform(Sprite.TRANS_MIRROR);
            poleNearLow.setPosition(getWidth() - 2 * poleNearLow.getWidth() + 15, bgSpriteBottom.getY()+ 3 * bgSpriteBottom.getHeight() / 4);
            poleNearHigh = new Sprite(poleImage);
            poleNearHigh.setTransform(Sprite.TRANS_MIRROR);
            poleNearHigh.setPosition(getWidth() - 2 * poleNearLow.getWidth() + 15, bgSpriteBottom.getY()+ bgSpriteBottom.getHeight() / 4);}
		// Hurdle.png has two frames: 0 is a live hurdle and 1 one already hit; only frame 0
		// collides.
		if(level>=2&&level<=10){for (int i = 0; i < hurdleCount; i++) {hurdleImage = Image.createImage("/Hurdle.png");
		hurdleSprite = new Sprite(hurdleImage, hurdleImage.getWidth() / 2, hurdleImage.getHeight());
		hurdleSprite.setFrame(0);hurdles.addElement(hurdleSprite);}
		for (int i = 0; i < hurdles.size(); i++) {((Sprite) hurdles.elementAt(i)).setPosition(hurdleX[i], hurdleY[i]);}	}
		if(level==7||level==8){for (int i = 0; i < roadCount; i++) {roadImage = Image.createImage("/road1.png");
		roadSprite = new Sprite(roadImage);roads.addElement(roadSprite);}}
		if(level==9||level==10){for (int i = 0; i < roadCount; i++) {roadImage = Image.createImage("/road11.png");
		roadSprite = new Sprite(roadImage);roads.addElement(roadSprite);}}
		// Side traffic uses the car sheet turned to drive sideways, starting 10 px past the right
		// edge and 55 px below its road's top. Traffic car i rides road i, so roadCount and
		// trafficCount must match.
		if(level>=7&&level<=10){for (int i = 0; i < trafficCount; i++) {trafficImage = Image.createImage("/cars.png");
		trafficSprite = new Sprite(trafficImage, trafficImage.getWidth() / 13, trafficImage.getHeight());
		trafficSprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
		trafficSprite.setFrame(Math.abs(seedRng.nextInt() % 8));
		roadCars.addElement(trafficSprite);}
		for (int i = 0; i < roads.size(); i++) {((Sprite) roads.elementAt(i)).setPosition(0, roadY[i]);}
		for (int i = 0; i < roadCars.size(); i++) {((Sprite) roadCars.elementAt(i)).setPosition(
				getWidth()+10, ((Sprite) roads.elementAt(i)).getY() + 55);}
		}
		// From level 5 there is one oil patch, in a random lane up to one screen above the top;
		// run() recycles it once it is five screens below.
		if(level>=5&&level<=10){oilImage = Image.createImage("/oil.png");
		oilSprite = new Sprite(oilImage);
		int lane = Math.abs(seedRng.nextInt() % laneX.length);
		int y = Math.abs(rng.nextInt() % getHeight());
		oilSprite.setPosition(laneX[lane], -y);}
		// Two rain sheets sit side by side; drawGame slides them left and wraps each one behind
		// the other.
		if(level==2||level==6){rainImage = Image.createImage("/rain.png");
		rainA = new Sprite(rainImage);rainB = new Sprite(rainImage);
		rainA.setPosition(0, 0);rainB.setPosition(getWidth(), 0);}
	}catch(Exception ex){}}

	// render screen
	public final void paint(Graphics g)
	{try
		{switch (gameState) {
		case GAME_SPLASH_STATE:{
				try {g.drawImage(Image.createImage("/splash.png"), getWidth() >> 1,getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
				} catch (Exception exp) {}}break;
		case MENU_SCREEN: {
			// The background music is stopped on every menu repaint.
			try {if (soundOn && bgMusic != null) {bgMusic.stop();}
				g.drawImage(Image.createImage("/menu.png"), screenWidth / 2,
						screenHeight / 2, Graphics.HCENTER
								| Graphics.VCENTER);
			} catch (Exception e) {}
			// CONTINUE (image 0) is drawn only when a paused game or saved progress exists. The
			// highlight image is number menuSelection + 5 and is drawn one row above item
			// menuSelection, so selection 1 marks row 0 (CONTINUE) and selection 2 marks row 1
			// (START).
			if (paused || savedData.size() > 0) {for (int index = 0; index < menuItems.length; index++) {
				try {g.drawImage(Image.createImage("/menu/img" + index + ".png"),
							screenWidth, menuY + menuSpacing * index + 20,
							Graphics.RIGHT | Graphics.TOP);} catch (Exception e) {}
				try {g.drawImage(Image.createImage("/menu/img" + (menuSelection+5) + ".png"),
							screenWidth, menuY - menuSpacing + menuSpacing * menuSelection + 20,
							Graphics.RIGHT | Graphics.TOP);} catch (Exception e) {}}
			} else {
					for (int index = 1; index < menuItems.length; index++) {
					try {g.drawImage(Image.createImage("/menu/img" + index + ".png"),
									screenWidth, menuY + menuSpacing * index + 20,
									Graphics.RIGHT | Graphics.TOP);
					} catch (Exception e) {}
					try {g.drawImage(Image.createImage("/menu/img" + (menuSelection+5) + ".png"),
									screenWidth, menuY - menuSpacing+ menuSpacing * menuSelection + 20,
									Graphics.RIGHT | Graphics.TOP);
					} catch (Exception e) {}}	}
			// Requests another repaint, so the menu keeps redrawing while it is shown.
			repaint();
		} break;
		case MIDLET_LOGO_STATE:{
				try {g.setColor(0xFFFFFF);g.fillRect(0, 0, getWidth(), getHeight());
					g.drawImage(Image.createImage("/logo.png"), getWidth() >> 1,
					getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
				} catch (Exception exp) {}}break;
		case HELP_SCREEN:{
			try {g.drawImage(Image.createImage("/menubg.png"), getWidth() / 2,
									getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			 g.drawImage(Image.createImage("/helptxt.png"),
							getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			} catch (Exception e) {}} break;
		case ABOUT_SCREEN: {
			try {g.drawImage(Image.createImage("/menubg.png"), getWidth() / 2,
								getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				 g.drawImage(Image.createImage("/abttxt.png"),
								getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			} catch (Exception e) {}} break;
		case SOUND_SCREEN: {
			 try{
				g.drawImage(Image.createImage("/menubg.png"), getWidth() / 2,
								getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(volumeOffImage, getWidth() / 2,
						getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				// Clips the "on" image to 10 px per volume step, starting 25 px left of centre,
				// over the "off" image. Volume 3 reveals 30 px; volume 0 shows only "off".
				g.setClip(getWidth() / 2 - 25,getHeight() / 2 - 15,10*volume,40);
				g.drawImage(volumeOnImage, getWidth() / 2,
								getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

            } catch (Exception e) {}} break;
		// CONTINUE switches to play and schedules the tick task every 1000 ms. It then resumes a
		// paused game, starts a fresh run if nothing is saved, or rebuilds the saved level.
		case INIT_SCREEN:
				{
				pausedByKey = false;
				gameState = PLAY_STATE;
				timer = new Timer();
				ticker = new TickTask(this);
				timer.schedule(ticker, 0, 1000);
				// Records are read by position as level, lives and kilometres left, the order in
				// which exitGame and hideNotify write them; only a non-paused start loads them.
				if(!paused && savedData.size()>0){
				level = Integer.parseInt(savedData.elementAt(0).toString());
				lives = Integer.parseInt(savedData.elementAt(1).toString());
				kmLeft = Integer.parseInt(savedData.elementAt(2).toString());
				}
				SaveStore.deleteStore("AmbulanceGame");
				store.closeStore();
				// A paused game only resumes; its sprites and counters are left as they were.
				if (paused){paused = false;repaint();}
				else if(savedData != null && savedData.size() == 0){resetLevel();}
				else if(savedData != null && savedData.size() >0 ){
					// For a saved level, setupLevel builds its layer and the background is picked
					// in level pairs (1-2, 3-4, 5-6, 7-8, 9-10). Both copies are then re-stacked
					// at 0 and one screen up.
					setupLevel();
				switch(level){case 1:background = Image.createImage("/bg1.png");break;case 2:background = Image.createImage("/bg1.png");break;
				case 3:background = Image.createImage("/bg3.png");break;case 4:background = Image.createImage("/bg3.png");break;
				case 5:background = Image.createImage("/bg5.png");break;case 6:background = Image.createImage("/bg5.png");break;
				case 7:background = Image.createImage("/bg7.png");break;
				case 8:background = Image.createImage("/bg7.png");break;
				case 9:background = Image.createImage("/bg9.png");break;
				case 10:background = Image.createImage("/bg9.png");break;
				}
			       bgSpriteTop = new Sprite(background);
			       bgSpriteBottom = new Sprite(background);
			       bgSpriteTop.setPosition(0, 0);
			       bgSpriteBottom.setPosition(0, -getHeight());
				}
				try {
					if (soundOn && bgMusic != null) {
						bgMusic.start();
					}
				} catch (MediaException mediaex) {} }
				break;
		// While paused, the play screen is left to the game thread, which draws the pause or exit
		// overlay itself.
		case PLAY_STATE: if (!paused) { drawGame(g); } else { super.paint(g); }break;
		case END_STATE: exitGame(); break;
		}
	}catch(Exception e){}
	}

	/**
	 * Saves level, lives and kilometres left as three records in that order, clears running so the
	 * game loop ends, and asks the MIDlet to finish. notifyDestroyed is outside the try, so it
	 * runs even if saving throws.
	 */
	private void exitGame() {try{store.openStore("AmbulanceGame");
		store.addRecord(String.valueOf(level));store.addRecord(String.valueOf(lives));
		store.addRecord(String.valueOf(kmLeft));
		store.closeStore();running = false;midlet.destroyApp(false);
		}catch(Exception e){}
		midlet.notifyDestroyed();
	}


	/**
	 * Draws one frame of play and, unless paused, moves every scrolling sprite by the current
	 * speed. It also applies acceleration, braking, the crash timer and the level change, so speed
	 * and level progress advance only as often as it is called. With paused set it only draws.
	 */
	private void drawGame(Graphics g) {try {
		bgSpriteTop.paint(g);
		bgSpriteBottom.paint(g);
		// start-up hint while the countdown is running
		if(startCountdown < 2 &&  savedData.size()  == 0){
			g.drawImage(Image.createImage("/pop.png"), getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
			crashing = true;crashed = true;crashTimer = 0;}
		else if (startCountdown > 2 && startCountdown < 4){
			crashing = false;crashed = false;}
		if(hospital != null){hospital.paint(g);}
		animFrames++;
		// The counter reaches 11 before the life icon steps a frame.
		if(animFrames > 10)
		{if(!paused){
		lifeSprite.nextFrame();}
		animFrames = 0;}
		lifeSprite.paint(g);
		// Normal driving: the car cycles frames 0-3, and scrollOffset grows by 1 every second
		// frame up to scrollLimit. Example: from 0 with a limit of 10, full speed comes after
		// about 20 frames.
		if (!crashed) {
			crashTimer = 0;
			crashing = false;
			carFrame++;
			if (carFrame > 3) {carFrame = 0;}
			playerCar.paint(g);
			if (frameTicks > 20) {frameTicks = 0;}
			frameTicks++;
			if ((frameTicks % 2) == 0) {if ((scrollOffset >= 0 && scrollOffset < scrollLimit)){scrollOffset++;}}
		} else {
			// Crashed or braking: when crashTimer passes 50 a life is lost, so staying crashed or
			// braking for 51 frames costs one life. Speed drops by 1 every second frame and the
			// car animation runs backwards until it stops.
			crashTimer++;
			if(crashTimer > 50)
			{crashTimer = 0;loseLife();}
			crashing = true;
			if (frameTicks > 20) {frameTicks = 0;}
			frameTicks++;
			if (scrollOffset >  0 && (frameTicks % 2)==0) {
				scrollOffset--;carFrame--;
				if (carFrame < 0){carFrame = 3;}
			}else {carFrame=0;}
			playerCar.paint(g);
		}
		// Both background copies move by the same step, so the gap between them stays fixed.
		if (!paused){bgSpriteTop.move(0, scrollOffset);
		bgSpriteBottom.move(0, scrollOffset); }
		// Holding UP freezes the car's animation frame.
		if (!frameHeld && !paused) {playerCar.setFrame(carFrame);}
		// Oncoming cars move carSpeed per frame, or 5 less while crashing; the car at hitCar is
		// not moved here.
		for (int index = 0; index < cars.size(); index++) {if(!paused){
			if(!crashing && hitCar != index) {
				((Sprite)cars.elementAt(index)).move(0, carSpeed);}
			else if(hitCar!= index)
			{((Sprite)cars.elementAt(index)).move(0,carSpeed - 5);}	}
		}
		// Hurdles start scrolling only after more than 3 screens on levels 2-4 and more than 2
		// screens from level 5.
		if (hurdles!=null&&level>=2&&level<=4) {
		if(distance > 3){
			for (int index = 0; index < hurdles.size(); index++) {
				if(!paused){
				((Sprite) hurdles.elementAt(index)).move(0, scrollOffset);}
			}}}
		if (hurdles!=null&&level>=5&&level<=10) {
		if(distance > 2){
			for (int index = 0; index < hurdles.size(); index++) {
				if(!paused){
				((Sprite) hurdles.elementAt(index)).move(0, scrollOffset);}
			}	}}
		// Roads scroll after 3 screens. The warning image shows while a road's top is within 300
		// px above the screen and the road is still wholly above it.
		if (roads!=null&&level>=7&&level<=10) {if(distance > 3){
			if(!paused){
			for (int index = 0; index < roads.size(); index++) {
				((Sprite) roads.elementAt(index)).move(0,scrollOffset);
				if(((Sprite)roads.elementAt(index)).getY() > -300 && ((Sprite)roads.elementAt(index)).getY() + ((Sprite)roads.elementAt(index)).getHeight() < 0){
					g.drawImage(warningImage,  getWidth()/2, getHeight()/4, 0);
				}
			}
			// Side traffic drives 5 px left per frame while scrolling down with its road.
			for (int index = 0; index < roadCars.size(); index++) {
				((Sprite) roadCars.elementAt(index)).move(-5, scrollOffset);	}	}	}}
		if (oilSprite!=null&&level>=5&&level<=10) {
			oilSprite.paint(g);
				if(oilSprite != null)
				{if(!paused)
					{oilSprite.move(0,scrollOffset);}}
				// Driving over oil marks the car crashed. The check below clears the flag once
				// speed has fallen to 0 and the brake is not held, so oil brings the car to a
				// stop.
				if (oilSprite!=null &&playerCar.collidesWith(oilSprite, false)) { 
					crashed = true;}
				if (!brakeHeld && crashed) 
				{if(scrollOffset <= 0){crashed = false; };}}	
			// Paint order, back to front: hurdles, roads, side traffic, oncoming cars, then the
			// player and steering wheel on top.
			if (hurdles!=null) {
			for (int index = 0; index < hurdles.size(); index++) {
				((Sprite) hurdles.elementAt(index)).paint(g);
			}	}
			if (roads!=null) {
				for (int index = 0; index < roads.size(); index++) {
					((Sprite) roads.elementAt(index)).paint(g);
				}	}
			if (roadCars!=null) {
				for (int index = 0; index < roadCars.size(); index++) {
					((Sprite) roadCars.elementAt(index)).paint(g);
				}	}
			if (cars!=null) {
				for (int index = 0; index < cars.size(); index++) {
					((Sprite) cars.elementAt(index)).paint(g);
				}	}
				playerCar.paint(g);steeringWheel.paint(g);
			// side poles
			if ((poleFarLow!=null && level == 3)||level == 4) {
				if(!paused){
			    poleFarLow.move(0,scrollOffset);poleFarHigh.move(0,scrollOffset);poleNearLow.move(0,scrollOffset);poleNearHigh.move(0,scrollOffset);
				}
			poleFarLow.paint(g);poleFarHigh.paint(g);poleNearLow.paint(g);poleNearHigh.paint(g);}
			//-----KM LEFT--------
			g.drawImage(milestoneImage, 100, 0, 0);
			g.setColor(255,255,255);
			// kmLeft is shown as hundreds with two decimals: 800 prints 8.00, 805 is padded to
			// 8.05 and 812 prints 8.12.
			int s = kmLeft % 100;
			if(s > 9)
				g.drawString(" " + kmLeft/100+"."+s, 120, 0, 0);
			else
				g.drawString(" " + kmLeft/100+".0"+s, 120, 0, 0);
			if(level<=10){
			// The white bar is the level's full life width at 3 px per life, and the red bar works
			// out to lives × 3. Example: 5 of 8 lives shows 15 px of red over 24 px of white.
			g.setColor(255,255,255);g.fillRect(20, 10,healthBarLength * 3,4);g.setColor(255,0,0);g.fillRect(20, 10,(healthBarLength*3)-(healthBarLength*3 - lives *3),4);}
			smashSprite.paint(g);
			// The smash sprite hides while it is visible and some car neither overlaps the player
			// nor is flagged as hit.
			for(int index = 0; index<cars.size(); index++)
			{if(smashSprite.isVisible() && !((Sprite)cars.elementAt(index)).collidesWith(playerCar, false) && !carHit[index])
				{smashSprite.setVisible(false);}}//EFFECT
			// smashEffect shows for a single frame and is then hidden; collisionCheck shows it
			// again on each new contact.
			smashEffect.paint(g);
			if(smashEffect.isVisible())
			{smashEffect.setVisible(false);}
			// Rain sheets move 40 px left per frame. A sheet fully past the left edge is placed
			// one screen width right of the other, so the pair covers the screen with no gap.
			if(level==2||level==6)
			{if(rainA != null && rainA.getX() < -getWidth())
			{rainA.setPosition(rainB.getX()+getWidth(),rainA.getY());}
			if(rainB != null && rainB.getX() < -getWidth())
			{rainB.setPosition(rainA.getX()+getWidth(),rainB.getY());}
			rainA.move(-40,0);rainB.move(-40,0);
			rainA.paint(g);rainB.paint(g);}
			levelUpSprite.paint(g);
			if(!paused){levelUpSprite.move(0,scrollOffset);}
			// change level
			if(level<=10){
				if(distance>levelDistance - 2){
				try{
				if (bgSpriteTop.getY() > getHeight()) {
					releaseLevelSprites();
					level++;setupLevel();
					crashing = false;
					// Lives refill for the new level: 8 on levels 1-2, 10 on 3-5, 12 on 6-8 and 14
					// on 9-10; healthBarLength follows so the bar starts full.
					switch(level){case 1:background = Image.createImage("/bg1.png");lives = 8;healthBarLength = lives;break;case 2:background = Image.createImage("/bg1.png");lives = 8;
					healthBarLength = lives;break;case 3:background = Image.createImage("/bg3.png");lives = 10;healthBarLength = lives;break;
					case 4:background = Image.createImage("/bg3.png");lives = 10;healthBarLength = lives;break;case 5:background = Image.createImage("/bg5.png");lives = 10;
					healthBarLength = lives; break;case 6:background = Image.createImage("/bg5.png");lives = 12;healthBarLength = lives;break;
					case 7:background = Image.createImage("/bg7.png");lives = 12;healthBarLength = lives;break;
					case 8:background = Image.createImage("/bg7.png");lives = 12;healthBarLength = lives;break;
					case 9:background = Image.createImage("/bg9.png");lives = 14;healthBarLength = lives;break;
					case 10:background = Image.createImage("/bg9.png");lives = 14;healthBarLength = lives;break;
					}
				}if(distance > levelDistance){
					// Past the level length both copies show the new background, distance
					// restarts, and the next length is 25 + 10 × the new level.
					bgSpriteBottom = new Sprite(background);
					bgSpriteBottom.setPosition(0, bgSpriteTop.getY()-background.getHeight());
						distance = 0;
						levelDistance = 25+10*level;						
						transitioning = false;
				} else if (distance > levelDistance-1 && !transitioning) {	transitioning = true;
					bgSpriteTop = new Sprite(background);
					bgSpriteTop.setPosition(0, bgSpriteBottom.getY()-background.getHeight());
					levelUpSprite.setPosition(0, bgSpriteBottom.getY()-levelUpSprite.getHeight());
					levelUpSprite.setVisible(true);
				}}catch(Exception e){} }}}catch(Exception e){}
		}

	// lose life
	private void loseLife() {
		// Takes one life. At zero it freezes play, shows the game-over image for 2 s on the
		// calling thread, cancels the timer and music, rebuilds level 1 with 8 lives and 800 km,
		// and returns to the menu. It is called from drawGame and collisionCheck, so it can run on
		// either the paint thread or the game thread.
		Graphics g = getGraphics();
		try{
		lives--;
		if (lives <= 0){paused = true;drawGame(g);
			g.drawImage(Image.createImage("/gameover.png"), getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
			flushGraphics();Thread.sleep(2000);timer.cancel();
			if (soundOn && bgMusic != null) {bgMusic.stop();}
			releaseAssets();releaseLevelSprites();scrollOffset = 0;lives = 8;kmLeft = 800;level = 1;resetLevel();gameState = MENU_SCREEN;repaint();}
		}catch(Exception e){}
		}

	/**
	 * Drops every level-specific sprite and empties the hurdle, road, traffic and extras vectors,
	 * leaving them null until setupLevel creates new ones.
	 */
	private void releaseLevelSprites() {//LEVEL
		if (poleNearHigh != null) {	poleNearHigh = null;}
		if (poleFarLow != null) {poleFarLow = null;}
		if (poleNearLow != null) {poleNearLow = null;}
		if (poleFarHigh != null) {poleFarHigh = null;}
		if(hurdleSprite!= null){hurdleSprite=null;}
		if(roadSprite!= null){roadSprite = null;}
		if(trafficSprite!= null){trafficSprite = null;}
		if(oilSprite!= null){oilSprite=null;}
		if(rainA!= null){rainA=null;}
		if(rainB!= null){rainB=null;}
		if(hurdles!= null){hurdles.removeAllElements();hurdles=null;}
		if(roads!= null){roads.removeAllElements();roads=null;}
		if(roadCars!= null){roadCars.removeAllElements();roadCars=null;}
		if(extras!= null){extras.removeAllElements();extras=null;}
		}
	/**
	 * Drops the background and effect sprites and empties the car list; resetLevel rebuilds them
	 * through loadAssets.
	 */
	private void releaseAssets() {background = null;
		if (bgSpriteTop != null) {bgSpriteTop = null;}
		if (bgSpriteBottom != null) {bgSpriteBottom = null;}
		if (cars != null) {cars.removeAllElements();}
		if (smashSprite != null){smashSprite = null;}
		if (smashEffect != null){smashEffect = null;}
		if (levelUpSprite != null){levelUpSprite = null;}
		}

	/**
	 * Runs when the canvas leaves the screen during play. It pauses, cancels the tick timer, saves
	 * level, lives and kilometres left in exitGame's order, and stops both players; keyPressed
	 * then offers resume or exit.
	 */
	protected final void hideNotify() {try
	{if (gameState == PLAY_STATE) {
		hidden = true;paused = true;timer.cancel();store.openStore("AmbulanceGame");
			store.addRecord(String.valueOf(level));store.addRecord(String.valueOf(lives));
			store.addRecord(String.valueOf(kmLeft));
			store.closeStore();
		try {if (soundOn && bgMusic != null) {bgMusic.stop(); fallMusic.stop();}
		} catch (MediaException mediaex) {
				// A media failure turns sound off until the volume is raised again on the sound
				// screen.
				soundOn = false;mediaex.printStackTrace();}}}catch(Exception e){}
	}

	// handle key events
	public final void keyPressed(int keyCode) {
		// Keys are handled in two passes: first the global pause, resume and exit keys, then the
		// handler for the current gameState. The second pass sees any state the first one set, so
		// POUND during play opens the menu and then also reaches the menu handler.
		int gameAction = getGameAction(keyCode);
		try {
		// While hidden, only STAR and POUND act. STAR resumes play and calls deleteStore on the
		// store hideNotify wrote; POUND saves and exits.
		if(hidden)
		{if(keyCode == KEY_STAR && gameState == PLAY_STATE){
			hidden = false;pausedByKey = false;
			paused = false;store.openStore("AmbulanceGame");
			store.closeStore();SaveStore.deleteStore("AmbulanceGame");
			try {if (soundOn && bgMusic != null) {bgMusic.start();} } catch (MediaException mediaex) {}}
		if(keyCode == KEY_POUND)
		{exitGame(); }}
		else if (!paused && !pausedByKey && keyCode == KEY_STAR && gameState == PLAY_STATE) {
			timer.cancel();pausedByKey = true;
			paused = true;
			try {if (soundOn && bgMusic != null) {bgMusic.stop(); fallMusic.stop();} } catch (MediaException mediaex) {}
		}
		else if (pausedByKey && keyCode == KEY_STAR && gameState == PLAY_STATE) {
			pausedByKey = false;
			paused = false;
			try {if (soundOn && bgMusic != null) {bgMusic.start();}} catch (MediaException mediaex) {}
		}
		else if(keyCode == KEY_POUND && gameState == PLAY_STATE){
		try{
		timer.cancel();
		pausedByKey = true;
		paused = true;
		gameState=MENU_SCREEN;
		repaint();
			if (soundOn && bgMusic != null) {
				bgMusic.stop();fallMusic.stop();
			}
		}catch(Exception ex){}
		}
		switch (gameState) {
		case SOUND_SCREEN:
			if (gameAction == Canvas.FIRE||keyCode == Canvas.KEY_NUM5 || keyCode == KEY_POUND)
			{gameState = MENU_SCREEN;
			repaint();}
			// Each LEFT step lowers volume by one and sets both players to 20 × volume, and
			// reaching 0 turns sound off. RIGHT raises it up to 5 and turns sound back on.
			// Example: from 3, LEFT sets both players to 40.
			if (gameAction == Canvas.LEFT ||keyCode == 4){if(volume > 0){volume--;
				bgVolume.setLevel(20*volume);
				fallVolume.setLevel(20*volume);
			}if(volume == 0){soundOn = false;}gameState=SOUND_SCREEN;repaint();}
			else if (gameAction == Canvas.RIGHT||keyCode == 32){if(volume < 5){soundOn = true;volume++;
                bgVolume.setLevel(20*volume);
                fallVolume.setLevel(20*volume);
			}gameState=SOUND_SCREEN;repaint();}
			break;
		case HELP_SCREEN:
			if (gameAction == Canvas.FIRE||keyCode == Canvas.KEY_NUM5 || keyCode == KEY_POUND)
			{gameState = MENU_SCREEN;
			repaint();}
			break;
		case ABOUT_SCREEN:
			if (gameAction == Canvas.FIRE||keyCode == Canvas.KEY_NUM5 || keyCode == KEY_POUND)
			{gameState = MENU_SCREEN;
			repaint();}
			break;
		case BLANK_SCREEN:
			if (gameAction == Canvas.FIRE||keyCode == Canvas.KEY_NUM5 || keyCode == KEY_POUND)
			{gameState = MENU_SCREEN;
			repaint();}
			break;
		case MENU_SCREEN:
		    // DOWN wraps from 6 back to 1 when CONTINUE is shown, and back to 2 otherwise.
		    if (gameAction == Canvas.DOWN) {
		    	if (paused || savedData.size() > 0) {
		    		if (menuSelection > 5){
		    			menuSelection = 1;
		    		} else {
		    			menuSelection++;
		    		}}
		    	else {
		    		if (menuSelection > 5) {
		    			menuSelection = 2;
		    		}else {
		    			menuSelection++;
		    		}}
		    	}
			// UP past the first shown item wraps to EXIT (6).
			if (gameAction == Canvas.UP) {menuSelection--;
				if (paused || savedData.size() > 0) {if (menuSelection <= 0) {menuSelection = 6;}
				} else {if (menuSelection < 2) {menuSelection = 6;}	}	}	
			// the selected item number is the state to switch to; START also resets the game
			if (gameAction == Canvas.FIRE|| keyCode == KEY_NUM5) {gameState = menuSelection;
				// START always begins a new game at level 1 with 8 lives and 800 km, with the tick
				// task every 1500 ms. resetLevel loads the shared sprites, then setupLevel
				// replaces the level vectors.
				if (gameState == PLAY_STATE) {
				if (paused) {paused = false;}
				crashed = false;pausedByKey = false;crashing = false;lives = 8;level = 1;kmLeft = 800;
				timer = new Timer();ticker = new TickTask(this);
				timer.schedule(ticker, 0, 1500);
				resetLevel();setupLevel();
				}
			}
			break;
		case PLAY_STATE:
			switch (gameAction) { 
			// UP only freezes the car's animation frame; it does not change speed.
			case Canvas.UP:
				frameHeld = true;
				break;
			// A lane change jumps the car straight to the next lane's x, clamped to lanes 0-3; the
			// wheel shows the turn until the key is released.
			case Canvas.LEFT:
				if(!paused){if (laneIndex > 0) {laneIndex--;}playerCar.setPosition(laneX[laneIndex], playerCar.getY());
				steeringWheel.setFrame(0);}
				break;
			case Canvas.RIGHT:
				if(!paused){if (laneIndex < 3) {laneIndex++;}playerCar.setPosition(laneX[laneIndex], playerCar.getY());
				steeringWheel.setFrame(2);}break;
			case Canvas.DOWN:
				// DOWN brakes by setting the crashed flag, so drawGame slows the car; brakeHeld
				// stops the oil check and collisionCheck from clearing that flag.
				crashed = true;brakeHeld = true;
				break;
			default:
				break;	}
			break;
		}
		} catch (Exception e) {}
	}

	public final void keyReleased(int keycode) {
		// Undoes held-key effects: it releases the frame freeze and straightens the wheel.
		// Releasing DOWN also clears crashed, which ends any slowdown from a hit as well as the
		// brake.
		switch (getGameAction(keycode)){
		case Canvas.UP:
			frameHeld = false;
			break;
		case Canvas.LEFT:
			steeringWheel.setFrame(1);
			break;
		case Canvas.RIGHT:
			steeringWheel.setFrame(1);
			break;
		case Canvas.DOWN:
			crashed = false;brakeHeld = false;
			break;
		default:
			break;
		}
	}

	public final void startThread() {
		// Starts the game loop; later calls do nothing while a thread exists.
		if (thread == null) {
		thread = new Thread(this);
		thread.start();}
	}

	/**
	 * Sleeps the calling thread; an interruption is ignored.
	 */
	public static void sleepFor(int sleepTime) {
		try {
			Thread.sleep(sleepTime);
		} catch (Exception exp) {}
	}

	public final void run() {
		// Game loop, pausing 20 ms after each pass. During play it checks collisions, recycles
		// sprites that have left the screen and detects the win, then requests a repaint. While
		// paused it draws the pause or exit overlay itself.
		while (running) {
		Graphics g = getGraphics();
		try {
			if (!paused) {
		// The logo and the splash each stay for 2 s on this thread before the menu appears.
		if (gameState == MIDLET_LOGO_STATE) {
				Thread.sleep(2000);gameState = GAME_SPLASH_STATE;repaint();}
		if (gameState == GAME_SPLASH_STATE) {
				Thread.sleep(2000);gameState = MENU_SCREEN;repaint();}
		if (gameState == PLAY_STATE) {
				collisionCheck();
				// The oil patch returns to a random lane within a screen above the top once it is
				// five screens below.
				if(level >=5 && level<=10)
				{if(oilSprite.getY() > 5*getHeight()){oilSprite.setPosition(laneX[Math.abs(seedRng.nextInt() % 4)], -Math.abs(rng.nextInt() % getHeight()));}
					}
		    // Leapfrog: a copy that falls below the screen jumps one image above the other. Each
		    // jump counts one screen of distance and takes one from kmLeft, which stops at 0.
		    if (bgSpriteTop.getY() > getHeight()) {
		    	distance++;
		    	if(kmLeft > 0)
		    	kmLeft--;
				bgSpriteTop.setPosition(0, bgSpriteBottom.getY()-background.getHeight());	}
			if (bgSpriteBottom.getY() > getHeight()) {
				distance++;
				if(kmLeft > 0)
					kmLeft--;
				bgSpriteBottom.setPosition(0, bgSpriteTop.getY()-background.getHeight());}
			// Keeps the car between the outer lanes.
			if(playerCar.getX() <= (laneX[0])){playerCar.setPosition(laneX[0], playerCar.getY());}
			if(playerCar.getX() >= (laneX[laneX.length - 1])){playerCar.setPosition(laneX[laneX.length - 1], playerCar.getY());}
			if (level == 3 || level == 4) {
			if (poleFarLow.getY() > getHeight()) {
				poleFarLow.setPosition(getWidth() / 8, -getHeight() / 4);	}
			if (poleFarHigh.getY() > getHeight()) {
				poleFarHigh.setPosition(getWidth() / 8, -getHeight() / 4);	}
			if (poleNearLow.getY() > getHeight()) {
				poleNearLow.setPosition(getWidth() - 2 * poleNearLow.getWidth() + 15, -getHeight() / 4);}
			if (poleNearHigh.getY() > getHeight()) {
				poleNearHigh.setPosition(getWidth() - 2 * poleNearLow.getWidth() + 15, -getHeight() / 4);	}
			}
			// The whole column of oncoming cars respawns once the last car is two screens below.
			// The colour range widens with level: 4, 8, 10, then all 13 frames. Car 0 returns half
			// to one and a half screens above the top; each later car goes two car heights plus up
			// to half a screen above the one before.
			for (int index = 0; index < cars.size(); index++) {
				if (((Sprite) cars.elementAt(cars.size() - 1)).getY() > 2*getHeight()) {
					int lane = Math.abs(seedRng.nextInt() % laneX.length);
					if (level == 1|| level == 2|| level == 3) {((Sprite) cars.elementAt(index)).setFrame(Math.abs(seedRng.nextInt() % 4));}
					if (level == 4 || level == 5|| level == 6) {((Sprite) cars.elementAt(index)).setFrame(Math.abs(seedRng.nextInt() % 8));}
					if (level == 7 || level == 8) {((Sprite) cars.elementAt(index)).setFrame(Math.abs(seedRng.nextInt() % 10));}
					if (level == 9 || level == 10) {((Sprite) cars.elementAt(index)).setFrame(Math.abs(seedRng.nextInt() % 13));}
					if (index == 0) {int y = Math.abs(rng.nextInt() % getHeight());y += getHeight() / 2;
						tempY = -y;
						} else {int y = ((Sprite) cars.elementAt(index - 1)).getY() -2 *  ((Sprite) cars.elementAt(index - 1)).getHeight();
						y -= Math.abs(rng.nextInt() % getHeight() / 2);
						tempY = y;}
						// On level 10, at two screens before the end, cars are hidden and carSpeed
						// drops to 0; the final setPosition repositions each car either way.
						if (level >= 10) {if (distance == levelDistance - 2){
							((Sprite) cars.elementAt(index)).setVisible(false);carSpeed = 0;} 
							else {
								((Sprite) cars.elementAt(index)).setVisible(true);
						((Sprite) cars.elementAt(index)).setPosition(laneX[lane], tempY);}
						}
						((Sprite) cars.elementAt(index)).setPosition(laneX[lane], tempY);}}
				// Once the last hurdle has passed below the screen, all hurdles return together to
				// their table positions and to frame 0.
				for (int index = 0; index < hurdles.size(); index++) {
					if (((Sprite) hurdles.elementAt(hurdles.size()-1 )).getY() > getHeight()) {((Sprite) hurdles.elementAt(index)).setFrame(0);
						((Sprite) hurdles.elementAt(index)).setPosition(hurdleX[index], hurdleY[index]);}
				}
				// On road levels, when the last road is more than 100 px below the screen, every
				// road and every hurdle restarts from its table.
				if(level>=7&&level<=10)
				{for(int index = 0; index <roads.size() ; index++){if(((Sprite)roads.elementAt(roads.size()-1)).getY()>getHeight()+100){
					((Sprite)roads.elementAt(index)).setPosition(0,roadY[index]);
					for (int index1 = 0; index1 < hurdles.size(); index1++) 
						{((Sprite) hurdles.elementAt(index1)).setFrame(0);
						((Sprite) hurdles.elementAt(index1)).setPosition(hurdleX[index1], hurdleY[index1]);}}
				}
				// Side traffic that has driven 150 px off the left edge returns 5 px past the
				// right edge with a new colour, on its own road.
				for (int index = 0; index < roadCars.size(); index++) 
					{if(((Sprite)roadCars.elementAt(index)).getX()<-150)
						{((Sprite)roadCars.elementAt(index)).setFrame(Math.abs(seedRng.nextInt() % 8));
						((Sprite)roadCars.elementAt(index)).setPosition(getWidth()+5,((Sprite)roads.elementAt(index)).getY()+55);}
					}}
				// the hospital appears near the end of the last level
				if(level >= 10)
				{if(distance == levelDistance - 5)
				{hospital.setPosition(0,-hospital.getHeight());hospital.setVisible(true);}
				// From levelDistance - 4 it scrolls in with the road while the player car climbs 5
				// px per pass.
				if(hospital.isVisible() && distance >= levelDistance - 4 && hospital.getY() < 0)
				{hospital.move(0,scrollOffset);playerCar.move(0,-5);}
				// Once the hospital's top reaches the screen top, play freezes and the win image
				// shows for 2 s; the game then rebuilds level 1 with 800 km and returns to the
				// menu.
				if(hospital.getY() >= 0)
					{try
					{paused = true;drawGame(g);g.drawImage(Image.createImage("/youwon.png"), getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
					flushGraphics();Thread.sleep(2000);scrollOffset = 0;distance = 0;kmLeft = 800;level = 1;
					if (soundOn && bgMusic != null) {bgMusic.stop();}
					releaseAssets();releaseLevelSprites();resetLevel();gameState = MENU_SCREEN;repaint();}
					catch(Exception e){}}}
				repaint();}}
			// The hidden overlay shows the exit prompt with the no and yes images in the bottom
			// corners; a key pause shows the paused image over the frozen game.
			if (hidden){
			drawGame(g);g.drawImage(exitImage, (getWidth() - exitImage.getWidth()) / 2, getHeight() / 2, 0);
			g.drawImage(noImage, 0, getHeight() - noImage.getHeight(), 0);
			g.drawImage(yesImage, getWidth() - yesImage.getWidth(), getHeight() - yesImage.getHeight(), 0);
			flushGraphics();}
		else if (gameState == PLAY_STATE && pausedByKey) {
				Image pauseImage = Image.createImage("/gamepaused.png");
				drawGame(g);g.drawImage(pauseImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
				flushGraphics();
			} sleepFor(20);
		} catch (Exception e) {}
	}
	}

	/**
	 * When a player reports END_OF_MEDIA, background music restarts if sound is on. This listener
	 * is registered only on fallMusic, so the music returns after the crash sound ends.
	 */
	public final void playerUpdate(Player player, String event, Object eventData)
    {if(event == PlayerListener.END_OF_MEDIA)
    {try{if(bgMusic != null && soundOn)
    			{bgMusic.start();}
    	}
    	catch(MediaException e){e.printStackTrace();}
    }}

	/**
	 * Returns the live cars vector rather than a copy, so callers act on the same sprites that
	 * drawGame and run() move.
	 */
	static Vector getCars(AmbulanceCanvas canvas) {
		return canvas.cars;
	}

	/**
	 * Runs once per game-loop pass and handles six kinds of contact: car with next car, player
	 * with car, player with hurdle, hurdle with car, player with side traffic, and side traffic
	 * with car. Each player contact plays the crash sound and calls loseLife; the others only push
	 * sprites apart.
	 */
	private void collisionCheck()
	{	try{
		// Only neighbours in list order are compared; on overlap the later car is pushed 30 px up.
		for (int index = 0; index < cars.size() - 1; index++) {
		if ( ((Sprite) cars.elementAt(index)).collidesWith((Sprite) cars.elementAt(index +1), false)) {
				((Sprite) cars.elementAt(index + 1)).move(0, -30);
				smashEffect.setPosition(((Sprite) cars.elementAt(index)).getX()+10,((Sprite) cars.elementAt(index)).getY());
				smashEffect.setVisible(true);	}	}
		// carHit makes one overlap cost one life. The flag is set on contact and cleared when the
		// sprites separate, or when the hit car has passed below the player, which also ends the
		// crash and drops speed to 0.
		for (int index = 0; index < cars.size(); index++) {if(!carHit[index]){
				if (playerCar.collidesWith((Sprite) cars.elementAt(index), false))
					{try{
                            if (soundOn && bgMusic != null) {
                                fallMusic.start();bgMusic.stop();}
                    }catch (Exception ex) {}
                    smashSprite.setPosition(((Sprite) cars.elementAt(index)).getX()+15,((Sprite) cars.elementAt(index)).getY()+20);
					smashSprite.setVisible(true);crashes++;
					hitCar = index;
					new SpriteMover(this,index).start();
					carHit[index] = true;
					crashed = true;
					loseLife();
					}}
				if(!playerCar.collidesWith((Sprite) cars.elementAt(index), false))
					{carHit[index] = false;}
				if(carHit[index] && ((Sprite) cars.elementAt(index)).getY()>playerCar.getY())
					{carHit[index] = false;crashed = false;smashSprite.setVisible(false);scrollOffset = 0;}
				// After braking ends, crashed clears only once speed has fallen to 0.
				if (!brakeHeld && crashed) 
				{if(scrollOffset <= 0){crashed = false; };}
				}
				for (int index = 0; index < hurdles.size(); index++) {
					int fr = ((Sprite)hurdles.elementAt(index)).getFrame();
					// A live hurdle (frame 0) that the player hits is knocked 100 px up and set to
					// frame 1, so it cannot hit again until run() resets the hurdles.
					if (fr == 0 && (playerCar.collidesWith((Sprite) hurdles.elementAt(index), false)))
					{((Sprite) hurdles.elementAt(index)).move(0,-100);
					((Sprite) hurdles.elementAt(index)).setFrame(1);
                            try {
                                if (soundOn && bgMusic != null) {
                                    fallMusic.start();
                                    bgMusic.stop();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
					loseLife();
					}	}
				for (int index = 0; index < hurdles.size(); index++) {
					for (int j = 0; j < cars.size(); j++) {int x = ((Sprite) hurdles.elementAt(index)).getX();
					int fr = ((Sprite)hurdles.elementAt(index)).getFrame();
					// Oncoming cars swerve round live hurdles: a hurdle in one of the left three
					// lanes pushes a car 38 px right, and one in the rightmost lane pushes it 38
					// px left. Example: a hurdle at 81 moves the car to x 119, the next car lane.
					if(fr == 0&& ((Sprite) hurdles.elementAt(index)).getX()>0)
					{if ((((Sprite) hurdles.elementAt(index)).collidesWith((Sprite) cars.elementAt(j), false))){
							if(x==laneOffsets[0]||x==laneOffsets[1]||x==laneOffsets[2]){((Sprite)cars.elementAt(j)).setPosition(x+38,((Sprite)cars.elementAt(j)).getY());	}
							else{((Sprite)cars.elementAt(j)).setPosition(x-38,((Sprite)cars.elementAt(j)).getY());}
					}	}}	}
				// Touching side traffic shoves that car 70 px right and costs a life; no hit flag
				// is kept for these cars.
				for (int index = 0; index < roadCars.size(); index++) {if ( playerCar.collidesWith((Sprite) roadCars.elementAt(index), false)) {
						smashEffect.setPosition(((Sprite) roadCars.elementAt(index)).getX()+25,((Sprite) roadCars.elementAt(index)).getY());
						smashEffect.setVisible(true);
						((Sprite) roadCars.elementAt(index)).move(70, 0);
						try{
                            if (soundOn && bgMusic != null) {
                                fallMusic.start();
                                bgMusic.stop();}
                        } catch (Exception e) {e.printStackTrace();}
						loseLife();}	}
					// When a side-traffic car meets an oncoming car, the side-traffic car is
					// shoved 50 px left and the oncoming car 50 px up.
					for (int index = 0; index < cars.size(); index++) {
						for (int j = 0; j < roadCars.size(); j++) {if ( ((Sprite) roadCars.elementAt(j)).collidesWith((Sprite) cars.elementAt(index), false)) {
							smashEffect.setPosition(((Sprite) roadCars.elementAt(j)).getX()+50,((Sprite) roadCars.elementAt(j)).getY());
							smashEffect.setVisible(true);
							((Sprite) roadCars.elementAt(j)).move(-50, 0);
							((Sprite) cars.elementAt(index)).setPosition(((Sprite) cars.elementAt(index)).getX(),
									((Sprite) cars.elementAt(index)).getY()-50);	}	}	}
		}catch(Exception ex){}
	}

}
