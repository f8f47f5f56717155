/*
 * Runs a 128x128 MIDP game canvas. A background thread in run polls the key state that keyPressed
 * and keyReleased record, applies it to the intro, the menu or the scene according to screenId,
 * steps any running script, and then repaints synchronously through paint. Nearly all state lives
 * in static fields shared with SceneData, MenuScreen, Main and SaveData, so the loop and paint
 * take turns on the same data. Animation tables come from loadSprites. frameAt picks the current
 * frame from time elapsed since SceneData.startMillis, and drawSpriteParts copies each part
 * through a clip rectangle from clipToVisible. The constructor must run before start, because it
 * loads the saved records, the images and the menu that the loop uses.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable
{
	/**
	 * Record store opened by the constructor and deleted when fire is pressed while
	 * playerSprite.state is 16.
	 */
	static final String rmsName = "Pro_Mob_1.0";
	/**
	 * Loop condition of run; start sets it before the thread begins so the loop is entered.
	 */
	public static boolean running = false;
	/**
	 * Selects what run and paint handle: 0 shows the intro pictures, 1 the menu, 2 the scene;
	 * keyPressed also treats 3 to 6 as screens that ignore keys for 1500 ms after lastKeyTime.
	 */
	public static int screenId = 0;
	/**
	 * Held flags: true from keyPressed until keyReleased for the matching key.
	 */
	public static boolean leftHeld, rightHeld, upHeld, downHeld, fireHeld, rightSoftHeld, leftSoftHeld;
	/**
	 * Press counters: set to 1 on a fresh press and advanced by run each time the action fires or
	 * repeats; a press of the opposite direction zeroes them so two opposite moves never both act.
	 */
	public static int leftTicks, rightTicks, upTicks, downTicks, fireTicks, rightSoftTicks, leftSoftTicks;
	/**
	 * repaintNeeded asks run for one repaint this pass; redrawNeeded also turns scene, cursor and
	 * player display back on; refreshNeeded only forces a repaint.
	 */
	public static boolean repaintNeeded = false;
	public static boolean redrawNeeded = false;
	public static boolean refreshNeeded = false;
	
	public static Image logoImage;
	/**
	 * introStage counts the intro pictures; introVariant records which stage logoImage was loaded
	 * for, so paint reloads only when the two differ or the image is gone.
	 */
	public static int introStage;
	public static int introVariant;
	/**
	 * Key repeat timing in ms: the second action comes after more than 250 ms of holding, each
	 * later one after more than 50 ms.
	 */
	public static int[] repeatDelays = {250, 50};
	
	/**
	 * frameStart marks the start of the current loop pass; frameNow is the time used for key
	 * repeat and pacing.
	 */
	public static long frameStart = 0L;
	public static long frameNow;
	/**
	 * When the current intro picture began; 0 means the timer has not started yet.
	 */
	public static long introStart = 0L;
	/**
	 * Time of the last action in each direction, measured against repeatDelays.
	 */
	public static long leftTime = 0L;
	public static long rightTime = 0L;
	public static long upTime = 0L;
	public static long downTime = 0L;
	/**
	 * Reference time for the 1500 ms key lockout in keyPressed.
	 */
	public static long lastKeyTime = 0L;
	
	/**
	 * One row per map object: [1] is the index into sprites (1 marks an exit), [2] a state (the
	 * target state for exits), and [3],[4] to [5],[6] the inclusive pixel rectangle that fire
	 * tests the cursor against; the row with [0] 2 and [1] 0 gives the player's position.
	 */
	public static short[][] mapObjects;
	/**
	 * Scripts indexed by SceneData.matchIndex; each step is read at [0] as event type, [1] and [3]
	 * as its arguments.
	 */
	public static int[][][] scripts;
	/**
	 * Filled in when fire hits an interactive object: [0] event type, [1] sprite id, [2] zero.
	 */
	public static int[] eventArgs;
	public static int[] spriteBuffer;
	/**
	 * Scene state in force before entering state 7, restored when state 7 is left without
	 * travelling.
	 */
	public static int savedScreen;
	/**
	 * Route points for walkerSprite in state 7; index 0 is the start, and travel runs through
	 * segments up to index 5.
	 */
	public static short[][] pathPoints;
	/**
	 * State that a finished trip switches to.
	 */
	public static int targetScreen;
	/**
	 * Sprite index chosen by fire on an interactive object; paint consumes it once the player
	 * stops walking, and 0 means nothing is pending.
	 */
	public static int pendingSpriteId;
	
	/**
	 * Positions the cursor steps through in the paper view; cursorIndex selects the current one,
	 * and rowOffset moves by one when a step changes rows.
	 */
	public static int[][] cursorPositions;
	public static int cursorIndex;
	/**
	 * scrollOffset is zeroed whenever the paper view is drawn.
	 */
	public static int scrollOffset = 0;
	public static int rowOffset = 0;
	/**
	 * Buffer indices still blank in the paper view; a filled entry becomes -1 so it can't match
	 * and be counted again.
	 */
	public static int[] blankOffsets;	
	/**
	 * Frame row used for walkerSprite: 0 and 1 for moves mostly left and right (dx <= 0 gives 0),
	 * 2 and 3 for moves mostly up and down (dy <= 0 gives 2).
	 */
	public static int facing = 0;
	/**
	 * textPage indexes SceneData.dialogText; textDone is set by fire to end the page before its
	 * 5000 ms run out.
	 */
	public static int textPage = 0;
	public static boolean textDone = false;
	/**
	 * Indexes SceneData.dialogIndex to pick the portrait; it advances together with textPage.
	 */
	public int lineIndex = 0;
		
	/**
	 * Running x of the inventory strip, restarted at PlateAreaLeft (37) on every paint.
	 */
	public int menuX = PlateAreaLeft;
	private static final int PlateAreaLeft	= 37;
	
	/**
	 * animating is true while the player walks horizontally from animStartX toward animEndX;
	 * moveFinished becomes true once a walk ends or the left soft key cancels it, and after that
	 * paint stops taking the player position from mapObjects.
	 */
	public boolean animating = false; 
	public static boolean moveFinished = false;
	public int animStartX = 0;
	public int animStartY = 0;
	public int animEndX = 0;
	public int animEndY = 0;

	/**
	 * playerSprite walks in the scene, cursorSprite marks the cursor, and walkerSprite moves along
	 * pathPoints in state 7; sprites is indexed by mapObjects[i][1].
	 */
	public static SceneData playerSprite;
	public static SceneData cursorSprite;
	/**
	 * screenState.state holds the current scene state; state 7 shows the walker and its route, and
	 * the left soft key enters and leaves it.
	 */
	public static SceneData screenState;
	public static SceneData walkerSprite;
	public static SceneData[] sprites;
	
	/**
	 * Draws screen 1 and receives the menu commands 0 to 6 from run.
	 */
	public MenuScreen menu;
	/**
	 * Null when no record store exists or it has no records; run then picks menuId 0 instead of 1.
	 */
	public static byte[][] savedRecords = null;
	
	/**
	 * Loads the saved records and images, then creates the menu. openRecordStore with false throws
	 * when the store does not exist, which skips the load and leaves savedRecords null. Each image
	 * named in Main.imageNames is read from /images/<name>.png; the first failure ends the loop
	 * and leaves the remaining entries null.
	 */
	public GameScreen()
	{
		try
		{
			SaveData.store = RecordStore.openRecordStore(rmsName, false);
			if (SaveData.store.getNumRecords() > 0)
				savedRecords = SaveData.loadRecords();

			SaveData.store.closeRecordStore();
		}
		catch (Exception e) { }
		
		try
		{
			// Main.images is sized to Main.imageNames so each name has a slot even if its load
			// fails.
			Main.images = new Image[Main.imageNames.length];
			for (int i = 0; i < Main.images.length; i++)
				Main.images[i] = Image.createImage(new StringBuffer().append("/images/").append(Main.imageNames[i]).append(".png").toString());
		}
		catch (Exception e) { }
		
		// Clears all key state so no press made before the canvas was shown acts on the first
		// pass.
		resetInput();
		menu = new MenuScreen();
	}
	
	/**
	 * Sets running before the thread starts, so run's loop condition holds on entry.
	 */
	public final void start()
	{
		running = true;
		new Thread(this).start();
	}
	
	// Readies the canvas for play from the menu; the level in memory stays as it is
	public final void prepareGame()
	{
		resetInput();
	}
	
	/**
	 * Clears every held flag and press counter. run and the screen changes call this so that a key
	 * pressed on one screen does not act on the next.
	 */
	public final void resetInput()
	{
		leftHeld		= false;
		rightHeld	= false;
		upHeld		= false;
		downHeld	= false;
		fireHeld	= false;
		rightSoftHeld		= false;
		leftSoftHeld	= false;
		leftTicks	= 0;
		rightTicks	= 0;
		upTicks		= 0;
		downTicks	= 0;
		fireTicks	= 0;
		rightSoftTicks		= 0;
		leftSoftTicks	= 0;
	}
	
	/**
	 * Draws the current screen. Screen 0 shows the intro picture and screen 1 the menu. Screen 2
	 * draws in this order: the background and map objects, the bottom panel and inventory strip,
	 * then the dialog or soft key labels, the player, the walker, the travel step, the paper view
	 * and the cursor. Travel and walking positions are advanced here, on each repaint, from
	 * elapsed time.
	 */
	public final void paint(Graphics g)
	{
		// Resets to the full screen, since sprite drawing leaves a smaller clip behind.
		g.setClip(0, 0, 128, 128);
		if (screenId == 0 || screenId == 1)
		{			
			if (screenId == 0)
			{
				// Reloads only when the stage changed or no picture is held: stage 1 loads the
				// logo and every other stage the other picture; System.gc then frees the image
				// that was replaced.
				if (!(introVariant == introStage) || logoImage == null)
				{
					try
					{						
						introVariant = introStage;
						if (introVariant == 1)
							logoImage = Image.createImage("/images/menu/logo.png");
						else
							logoImage = Image.createImage("/images/menu/zastavka.png");
					}
					catch (Exception e)
					{
						System.err.println("intro");
					}
					System.gc();
				}
				if (logoImage != null)
					g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			
			if (screenId == 1) menu.render(g);
		}
		
	if (screenId == 2)
	{
		if (SceneData.sceneReady)
		{
			// In state 7 and not travelling, the walker faces row 2 when the saved screen was 1 or
			// 2, and row 3 otherwise.
			if (!SceneData.travelling &&
				screenState.state == 7)
			{
				if (savedScreen == 1 || savedScreen == 2)
					facing = 2;
				else
					facing = 3;
			}
			if (SceneData.backgroundImage != null)
				g.drawImage(SceneData.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				
			// Draws each map object whose sprite index is above 2 and not 22, whose sprite mode is
			// 1, 3 or 5, and whose sprite id and state match the row, at the row's top-left
			// corner.
			for (int i = 0; i < mapObjects.length; i++)
			{
				if ((mapObjects[i][1] > 2) && mapObjects[i][1] != 22)
					if (sprites[mapObjects[i][1]].mode == 1 || sprites[mapObjects[i][1]].mode == 3 || sprites[mapObjects[i][1]].mode == 5)
					if (sprites[mapObjects[i][1]].id == mapObjects[i][1] &&
						sprites[mapObjects[i][1]].state == mapObjects[i][2])
					{
						int fr = frameAt(sprites[mapObjects[i][1]].frames[sprites[mapObjects[i][1]].direction], sprites[mapObjects[i][1]].timer, true);
						drawSpriteParts(sprites[mapObjects[i][1]].sprite, mapObjects[i][3], mapObjects[i][4], g, sprites[mapObjects[i][1]].frames[sprites[mapObjects[i][1]].direction][fr]);
					}
			}
			
			// Outside state 7, the bottom panel goes directly below the background, clipped to the
			// panel alone.
			if (screenState.state != 7)
			{
				if (SceneData.bottomImage != null)
				{
					g.setClip(0, SceneData.backgroundImage.getHeight(), SceneData.bottomImage.getWidth(), SceneData.bottomImage.getHeight());
					g.drawImage(SceneData.bottomImage, 0, SceneData.backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				}
					
					menuX = PlateAreaLeft;
					// Sprites 3 to 28 in mode 2 form a strip at y 119, each placed after the
					// previous one's part 1 width plus a 3 px gap; for widths 10 and 12 they land
					// at x 37 and 50, and the next at 65.
					for(int i = 3; i < 29; i++)
						{
							if (sprites[i].mode == 2)
							{	
								int fr = frameAt(sprites[i].frames[sprites[i].direction], sprites[i].timer, true);
								drawSpriteParts(sprites[i].sprite, menuX, 119, g, sprites[i].frames[sprites[i].direction][fr]);
								menuX = menuX + sprites[i].frames[sprites[i].direction][fr][1][2] - sprites[i].frames[sprites[i].direction][fr][1][0] + 3;						
							}
					}
			}
		}
	
	
 
	if (SceneData.dialogActive)
	{
		// The dialog page is drawn at (35,106), with the portrait for dialogIndex[lineIndex] at x
		// 16; neither is drawn in the paper view or before the font image Main.images[0] has
		// loaded.
		if (!SceneData.loaded && Main.images[0] != null)
		{
			String str = new String(SceneData.dialogText[textPage]);
			Main.drawText(str, 35, 106, g, 0);
			
			if (SceneData.characterImages[SceneData.dialogIndex[lineIndex]] != null)
				g.drawImage(SceneData.characterImages[SceneData.dialogIndex[lineIndex]], PlateAreaLeft - 21, 108, Graphics.TOP | Graphics.LEFT);
		}
	}
	else
	{		
		// With no dialog, the right soft label is always drawn; the left label and patch image
		// appear on a scene outside state 7 unless playerSprite.state is 16, and in state 7 a
		// different label appears while not travelling.
		Main.drawText("МЕНЮ", 97, 118, g, 0);
	
		if (screenState.state != 7 &&
			!SceneData.loaded)
		{
			if (playerSprite.state != 16)
			{				
				g.drawImage(SceneData.patchImage, 11, 115, Graphics.TOP | Graphics.LEFT);
				
				Main.drawText("КАРТА", 5, 118, g, 0);
			}
		}
		else if (!SceneData.travelling)
				Main.drawText("НАЗАД", 5, 118, g, 0);						
	}
	
	if (SceneData.playerShown && (screenState.state != 7))
	{
		// Until the first walk finishes, the player's position is taken on every frame from the
		// map row whose [0] is 2 and [1] is 0.
		if (!moveFinished)
		{
			for(int i = 0; i < mapObjects.length; i++)
			{
				if (mapObjects[i][0] == 2 && mapObjects[i][1] == 0)
				{
					playerSprite.posX = mapObjects[i][3];
					playerSprite.posY = mapObjects[i][4];
				}
			}
		}
		
		// Walk step: progress = speedStep * (elapsed - start) / 20 pixels, and x moves by
		// (animEndX - animStartX) * progress / dist while y stays put; with speedStep 2, 200 ms
		// and a 100 px walk, progress is 20 and x has moved 20 px.
		if (animating)
		{
			long elapsed = System.currentTimeMillis() - SceneData.startMillis;
			int dist = SceneData.distance(animStartX, animStartY, animEndX, animEndY);
			int progress = SceneData.speedStep * ((int)elapsed - playerSprite.timer) / 20;
			
			playerSprite.posX = animStartX + ((animEndX - animStartX)) * progress / dist;
			playerSprite.posY = animStartY;
			
			int fr = frameAt(playerSprite.frames[playerSprite.direction], playerSprite.timer, true);
			drawSpriteParts(playerSprite.sprite, playerSprite.posX, playerSprite.posY, g, playerSprite.frames[playerSprite.direction][fr]);
			
			int w1 = playerSprite.frames[playerSprite.direction][fr][1][2] - playerSprite.frames[playerSprite.direction][fr][1][0];
			frameAt(cursorSprite.frames[cursorSprite.direction], cursorSprite.timer, true);
			
			// The walk ends when a rightward walk (direction 0) puts the player's right edge past
			// animEndX, or a leftward walk puts its x below animEndX.
			if (playerSprite.direction == 0 && playerSprite.posX + w1 > animEndX)
			{
				animating = false;
				moveFinished = true;
			}
			else if (playerSprite.direction == 1 && playerSprite.posX < animEndX)
			{
				animating = false;
				moveFinished = true;
			}
			
		}
		
		if (!animating)
		{
			// While idle, the timer is set to now, so frameAt sees about 0 ms elapsed and the
			// player stays on the first frame of its direction.
			playerSprite.timer = (int) (System.currentTimeMillis() - SceneData.startMillis);
			int mFrame = frameAt(playerSprite.frames[playerSprite.direction], playerSprite.timer, true);
			drawSpriteParts(playerSprite.sprite, playerSprite.posX, playerSprite.posY, g, playerSprite.frames[playerSprite.direction][mFrame]);
			
			// Once the player stands still, a pending object of mode 3, 4 or 5 starts its script
			// when no script is running and SceneData.routeFound is set after refreshStates; the
			// pending id is cleared either way, so the script is sought only once.
			if (pendingSpriteId > 2 && (sprites[pendingSpriteId].mode == 4 || sprites[pendingSpriteId].mode == 3 || sprites[pendingSpriteId].mode == 5))
		    {
			    if (!SceneData.scriptRunning)
					{
						SceneData.routeLength = 0;
						SceneData.refreshStates();
						if (SceneData.routeFound)
						{
							SceneData.currentRoute = scripts[SceneData.matchIndex];
							SceneData.scriptRunning = true;
						}
					}
						
					pendingSpriteId = 0;
			}
					// When SceneData.scriptOffset reaches 5, paint fires two fixed events and
					// resets it.
					if (SceneData.scriptOffset == 5)
					{
						SceneData.handleEvent(5, 10, 1);
						SceneData.handleEvent(7, 10, 3);
						SceneData.scriptOffset = 0;
					}
					
		}	
	}
	
	if (SceneData.playerShown && (screenState.state == 7))
	{
		// In state 7 and not travelling, the walker shows the first frame of its facing row,
		// raised by parts[1][2] - parts[1][0] of that frame.
		int h = walkerSprite.frames[facing][0][1][2] - walkerSprite.frames[facing][0][1][0];
		drawSpriteParts(walkerSprite.sprite, walkerSprite.posX, walkerSprite.posY - h, g, walkerSprite.frames[facing][0]);
	}
	
	// Travel: at spawnIndex 0 the walker is placed on pathPoints[0] and its timer is started, and
	// then segment 1 begins.
	if (SceneData.travelling)
	{
		if (SceneData.spawnIndex == 0)
		{ 
			walkerSprite.timer = (int) (System.currentTimeMillis() - SceneData.startMillis);
			walkerSprite.posX = pathPoints[SceneData.spawnIndex][0];
			walkerSprite.posY = pathPoints[SceneData.spawnIndex][1];

			SceneData.spawnIndex++;
		}
		
		// For segments 1 to 5, only the background under the walker's rectangle is redrawn. The
		// walker then either moves to the next segment when SceneData.isNextCloser allows it, or
		// is placed along the segment from point i-1 to point i by elapsed time.
		if (SceneData.spawnIndex < 6)
		{
			g.setClip(0, 0, 128, 128);
			g.clipRect(walkerSprite.posX, walkerSprite.posY, walkerSprite.sprite.getWidth(), walkerSprite.sprite.getHeight());
			g.drawImage(SceneData.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			
			if (SceneData.isNextCloser(SceneData.spawnIndex - 1))
			{
				walkerSprite.timer = (int) (System.currentTimeMillis() - SceneData.startMillis);
				SceneData.spawnIndex++;
			}
			else if (!SceneData.isNextCloser(SceneData.spawnIndex - 1))
			{
				long elapsed = System.currentTimeMillis() - SceneData.startMillis;
				int dist = SceneData.distance(pathPoints[SceneData.spawnIndex - 1][0], pathPoints[SceneData.spawnIndex - 1][1], pathPoints[SceneData.spawnIndex][0], pathPoints[SceneData.spawnIndex][1]);
				// Progress = speedLimit * elapsed / 50 pixels; with speedLimit 5 and 400 ms it is
				// 40, so on a segment from (10,10) to (10,70), which is 60 long, y = 10 + 60*40/60
				// = 50 and facing becomes 3.
				int progress = SceneData.speedLimit * ((int)elapsed - walkerSprite.timer) / 50;

				walkerSprite.posX = pathPoints[SceneData.spawnIndex - 1][0] + (pathPoints[SceneData.spawnIndex][0] - pathPoints[SceneData.spawnIndex - 1][0]) * progress / dist;
				walkerSprite.posY = pathPoints[SceneData.spawnIndex - 1][1] + (pathPoints[SceneData.spawnIndex][1] - pathPoints[SceneData.spawnIndex - 1][1]) * progress / dist;
				
				// The vertical rows are chosen only when |dy| exceeds |dx|; a tie goes to the
				// horizontal rows.
				if (Math.abs(pathPoints[SceneData.spawnIndex][0] - pathPoints[SceneData.spawnIndex - 1][0]) < Math.abs(pathPoints[SceneData.spawnIndex][1] - pathPoints[SceneData.spawnIndex - 1][1]))
				{
					if (pathPoints[SceneData.spawnIndex][1] - pathPoints[SceneData.spawnIndex - 1][1] <= 0)
						facing = 2;
					else if (pathPoints[SceneData.spawnIndex][1] - pathPoints[SceneData.spawnIndex - 1][1] > 0)
						facing = 3;
				}
				else
				{
					if (Math.abs(pathPoints[SceneData.spawnIndex][0] - pathPoints[SceneData.spawnIndex - 1][0]) >= Math.abs(pathPoints[SceneData.spawnIndex][1] - pathPoints[SceneData.spawnIndex - 1][1]))
					{
						if (pathPoints[SceneData.spawnIndex][0] - pathPoints[SceneData.spawnIndex - 1][0] <= 0)
							facing = 0;
							else if (pathPoints[SceneData.spawnIndex][0] - pathPoints[SceneData.spawnIndex - 1][0] > 0)
							facing = 1;	
					}
				}
			}
			
			int mFrame = frameAt(walkerSprite.frames[facing], walkerSprite.timer, true);
			int h = walkerSprite.frames[facing][mFrame][1][2] - walkerSprite.frames[facing][mFrame][1][0];
			drawSpriteParts(walkerSprite.sprite, walkerSprite.posX, walkerSprite.posY - h, g, walkerSprite.frames[facing][mFrame]);
		}
		else if (SceneData.spawnIndex >= 6)
		{
			SceneData.spawnIndex = 0;
			SceneData.travelling = false;
			screenState.state = targetScreen;
			SceneData.handleEvent(0, targetScreen, 0);

			if (!SceneData.scriptRunning)
			{
				SceneData.routeLength = 0;
				SceneData.refreshStates();
				if (SceneData.routeFound)
				{
					SceneData.currentRoute = scripts[SceneData.matchIndex];
					SceneData.scriptRunning = true;
				}
			}
			redrawNeeded = true;
		}
	}
	// In the paper view, the dialog is held open and the paper is drawn over the whole screen,
	// with Main.buffer's characters at (23,18).
	if (SceneData.loaded)
	{
		SceneData.dialogActive = true;
		if (SceneData.paperImage != null)
		{
			scrollOffset = 0; 
			g.setClip(0, 0, 128, 128);
			g.drawImage(SceneData.paperImage, 0, 0, 0);
			if (Main.images[0] != null)
			{																									
				Main.drawChars(Main.buffer, 18 + 5, 17 + 1, g, 0);
			}
		}
	}
	
	// Outside the paper view, the cursor is drawn on a 5 px grid at (cursorX*5, cursorY*5) after
	// SceneData.checkHotspots runs. The clip is then restored and paint returns.
	if (SceneData.cursorShown)
	{
		if (cursorSprite.sprite != null &&
			!SceneData.loaded)
		{
			g.setClip(cursorSprite.posX, cursorSprite.posY, cursorSprite.width, cursorSprite.height);
			cursorSprite.direction = 1;
			SceneData.checkHotspots(mapObjects);	
			int mFrame = frameAt(cursorSprite.frames[cursorSprite.direction], cursorSprite.timer, true);
			drawSpriteParts(cursorSprite.sprite, SceneData.cursorX * 5, SceneData.cursorY * 5, g, cursorSprite.frames[cursorSprite.direction][mFrame]);
			g.setClip(0, 0, 128, 128);
			return;
		}
		else if (SceneData.loaded)
		{
			// In the paper view, the marker is a 5x3 slice of Main.images[0]; drawing the image at
			// (posX-112, posY-17) through a clip at (posX, posY+9) shows the image region starting
			// at (112,26).
			g.setClip(cursorSprite.posX, cursorSprite.posY + 11 - 2, 7 - 2, 4 - 1);
			g.drawImage(Main.images[0], cursorSprite.posX - 140 + 21 + 7, cursorSprite.posY - 26 + 10 - 1, 0);
		}
	}
}
}
	/**
	 * Main loop of about 20 ms per pass. It handles input for the current screen, steps the
	 * running script, turns the redraw and refresh flags into a repaint, repaints synchronously
	 * and then sleeps for the rest of the 20 ms.
	 */
	public final void run()
	{
		frameStart = System.currentTimeMillis();
		
		while(running)
		{	
			// frameNow starts each pass equal to frameStart, so every repeat check in the pass
			// uses the same time.
			frameNow = frameStart;
			
			// On the intro, menuId is chosen by whether saved records exist. Input is cleared on
			// every pass, and logoImage is dropped so paint loads the picture for the current
			// stage again.
			if (screenId == 0)
			{
				logoImage = null;
				if (savedRecords == null)
					MenuScreen.menuId = 0;
				else if (savedRecords != null)
					MenuScreen.menuId = 1;
				
				resetInput();
				
				// Once introVariant is above 0, each picture lasts 3000 ms before introStage
				// advances, and after stage 2 the menu (screen 1) takes over.
				if (introVariant > 0)
				{
					if (introStart == 0L) introStart = System.currentTimeMillis();
					if (3000L < frameNow - introStart)
					{					
					introStart = System.currentTimeMillis();
					introStage++;
						if (introStage > 2)
						{
							logoImage = null;
							screenId = 1;
							resetInput();
						}
					}
				}	
				
				repaintNeeded = true;
			}
			
			if (screenId == 1)
			{
				// Repeat scheme used for every direction: the action fires on a fresh press (ticks
				// 1), again after 250 ms (ticks 2), then every 50 ms. A tap released before this
				// pass still fires once, because its counter stays at 1.
				if (upHeld && !downHeld || (upTicks == 1 && downTicks == 0))
				{
					if (upTicks == 1) upTime = frameNow;
					if (repeatDelays[0] < frameNow - upTime && upTicks == 2 || repeatDelays[1] < frameNow - upTime && upTicks > 2 || upTicks == 1)
					{
						menu.handleCommand(0);
						repaintNeeded = true;
						upTicks++;
						upTime = frameNow;
					}
				}

				if (downHeld && !upHeld || (downTicks == 1 && upTicks == 0))
				{
					if (downTicks == 1) downTime = frameNow;
					if (repeatDelays[0] < frameNow - downTime && downTicks == 2 || repeatDelays[1] < frameNow - downTime && downTicks > 2 || downTicks == 1)
					{
						menu.handleCommand(1);
						repaintNeeded = true;
						downTicks++;
						downTime = frameNow;
					}
				}

				if (leftHeld && !rightHeld || (leftTicks == 1 && rightTicks == 0))
				{
					if (leftTicks == 1) leftTime = frameNow;
					if (repeatDelays[0] < frameNow - leftTime && leftTicks == 2 || repeatDelays[1] < frameNow - leftTime && leftTicks > 2 || leftTicks == 1)
					{
						menu.handleCommand(2);
						repaintNeeded = true;
						leftTicks++;
						leftTime = frameNow;
					}
				}

				if (rightHeld && !leftHeld || (rightTicks == 1 && leftTicks == 0))
				{
					if (rightTicks == 1) rightTime = frameNow;
					if (repeatDelays[0] < frameNow - rightTime && rightTicks == 2 || repeatDelays[1] < frameNow - rightTime && rightTicks > 2 || rightTicks == 1)
					{
						menu.handleCommand(3);
						repaintNeeded = true;
						rightTicks++;
						rightTime = frameNow;
					}
				}
				
				// The soft keys and fire act once per press, because their flag and counter are
				// cleared here; menu codes are 0 to 3 for directions, 4 fire, 5 left soft and 6
				// right soft.
				if (leftSoftHeld || leftSoftTicks == 1)
				{
					menu.handleCommand(5);
					repaintNeeded = true;
					leftSoftHeld = false;
					leftSoftTicks = 0;
				}

				// When the right soft key and fire come in the same pass, the right soft key wins
				// and the fire press is discarded.
				if (rightSoftHeld || (rightSoftTicks == 1 || (fireHeld || fireTicks == 1)) )
				{					
					if (rightSoftHeld || rightSoftTicks == 1)
						menu.handleCommand(6);					
					else if (fireHeld || fireTicks == 1)
						menu.handleCommand(4);
					repaintNeeded = true;
					rightSoftHeld = false;
					rightSoftTicks = 0;
					fireHeld = false;
					fireTicks = 0;
				}
			}
			else if (screenId == 2)
			{
				// On the scene, arrow keys move the cursor by one 5 px cell, and each press or
				// repeat is one step.
				if (upHeld && !downHeld || (upTicks == 1 && downTicks == 0))
				{
					if (upTicks == 1) upTime = frameNow;
					if (repeatDelays[0] < frameNow - upTime && upTicks == 2 || repeatDelays[1] < frameNow - upTime && upTicks > 2 || upTicks == 1)
					{
						if (SceneData.cursorY - 1 >= 0)
						{
						  SceneData.cursorY--;
						  repaintNeeded = true;
						}
						upTicks++;
						upTime = frameNow;
					}
				}
				
				if (downHeld && !upHeld || (downTicks == 1 && upTicks == 0))
				{
					if (downTicks == 1) downTime = frameNow;
					if (repeatDelays[0] < frameNow - downTime && downTicks == 2 || repeatDelays[1] < frameNow - downTime && downTicks > 2 || downTicks == 1)
					{
						// Down is allowed while cursorY - 1 < 22, so cursorY stops at 23; from 22
						// it moves to 23, and from 23 the test fails. The right-hand limit for
						// cursorX works the same way.
						if (SceneData.cursorY - 1 < 22)
						{  
							SceneData.cursorY++;
							repaintNeeded = true;
						}
						downTicks++;
						downTime = frameNow;
					}
				}
				
				if (leftHeld && !rightHeld || (leftTicks == 1 && rightTicks == 0))
				{
					if (leftTicks == 1) leftTime = frameNow;
					if (repeatDelays[0] < frameNow - leftTime && leftTicks == 2 || repeatDelays[1] < frameNow - leftTime && leftTicks > 2 || leftTicks == 1)
					{
						if (SceneData.cursorX - 1 >= 0)
						{
							SceneData.cursorX--;
							repaintNeeded = true;	
						}
						// In the paper view, left also steps cursorSprite back through
						// cursorPositions, with rowOffset decreasing when the new position is on a
						// higher row.
						if (SceneData.loaded)
						{							
							int tempY = cursorSprite.posY;
							
							if (cursorIndex > 0)
							{
								cursorIndex--;
								cursorSprite.posX = cursorPositions[cursorIndex][0];
								cursorSprite.posY = cursorPositions[cursorIndex][1];
								
								if (cursorSprite.posY < tempY)
									rowOffset--;
							}
						}
						leftTicks++;
						leftTime = frameNow;
					}
				}
				
				if (rightHeld && !leftHeld || (rightTicks == 1 && leftTicks == 0))
				{
					if (rightTicks == 1) rightTime = frameNow;
					if (repeatDelays[0] < frameNow - rightTime && rightTicks == 2 || repeatDelays[1] < frameNow - rightTime && rightTicks > 2 || rightTicks == 1)
					{
						if (SceneData.cursorX - 1 < 22)
						{
							SceneData.cursorX++;
							repaintNeeded = true;
						}
						if (SceneData.loaded)
						{
							int tempY = cursorSprite.posY;
							
							if (cursorIndex < cursorPositions.length - 1)
							{
								cursorIndex++;
								cursorSprite.posX = cursorPositions[cursorIndex][0];
								cursorSprite.posY = cursorPositions[cursorIndex][1];
								
								if (cursorSprite.posY > tempY)
									rowOffset++;
							}
						}	
						rightTicks++;
						rightTime = frameNow;
					}
				}
				
				// The left soft key always cancels a walk. It enters state 7 from a scene with no
				// dialog, no paper view and playerSprite.state not 16, and leaves state 7 for
				// savedScreen when not travelling; either change fires event 0 with the new state.
				if (leftSoftHeld || leftSoftTicks == 1)
				{
					
						animating = false;
						moveFinished = true;
					
					if ((!SceneData.dialogActive && (screenState.state != 7) && (playerSprite.state != 16) && !SceneData.loaded)||
					(!SceneData.travelling && (screenState.state == 7)))
					{
						if (screenState.state != 7)
						{
							savedScreen = screenState.state;
							pathPoints = SceneData.findSlots(savedScreen);
							walkerSprite.posX = pathPoints[0][0];
							walkerSprite.posY = pathPoints[0][1];
							
							screenState.state = 7;
						}
						else
						{
							SceneData.spawnIndex = 0;
							SceneData.travelling = false;
							screenState.state = savedScreen;
						}
						SceneData.eventType = 0;
						SceneData.handleEvent(SceneData.eventType, screenState.state, 0);
					
						redrawNeeded = true;
					}

					leftSoftHeld = false;
					leftSoftTicks = 0;
				}			
				
				// The right soft key opens the menu with menuId 1, except during a dialog or in
				// the paper view.
				if (rightSoftHeld || rightSoftTicks == 1 )
				{					
					if (!SceneData.loaded &&
						!(SceneData.dialogActive))
					{		
						MenuScreen.menuId = 1;
						Main.instance.canvas.resetInput();
						screenId = 1;
						
						refreshNeeded = true;
					}

					rightSoftHeld = false;
					rightSoftTicks = 0;
				}	
				
				// Fire in the paper view fills the blank under the cursor with the letter at the
				// same index in Main.letters. With blankOffsets {4,9}, fire at 9 writes letters[1]
				// and counts 1, and only filling 4 as well reaches 2 and closes the view.
				if (fireHeld || fireTicks == 1)
				{					
					if (SceneData.loaded)
					{						
						for (int i = 0; i < blankOffsets.length; i++)
						{						
							if (cursorIndex == blankOffsets[i])
							{
								Main.buffer[cursorIndex] = Main.letters[i];
								blankOffsets[i] = -1;
								Main.filledBlanks++;
							}
						}
						if (Main.filledBlanks == blankOffsets.length)
						{
							SceneData.dialogActive = false;
							SceneData.loaded = false;
							textDone = false;
							Main.filledBlanks = 0;
						}
					}
					
					// With playerSprite.state 16, fire deletes the saved game, drops the level and
					// returns to the menu with menuId 0, the same as having no save.
					if (playerSprite.state == 16)
					{
						try
						{
							RecordStore.deleteRecordStore(rmsName);
						}
						catch (Exception e) { }
						clearLevel();
						
						MenuScreen.menuId = 0;
						Main.instance.canvas.resetInput();
						screenId = 1;
						
						refreshNeeded = true;
					}
					// Starts a walk when the cursor's pixel x, (cursorX-1)*5, does not overlap the
					// player: a player at 40 with width 12 and cursorX 13 gives 60 > 52, so it
					// walks right to 60. An overlapping cursor starts no walk.
					if ((cursorSprite.direction == 0 || cursorSprite.direction == 2) && screenState.state != 7)
					{
						int playerFrame = frameAt(playerSprite.frames[playerSprite.direction], playerSprite.timer, true);
						int playerWidth = playerSprite.frames[playerSprite.direction][playerFrame][1][2] - playerSprite.frames[playerSprite.direction][playerFrame][1][0];
						int cursorFrame = frameAt(cursorSprite.frames[cursorSprite.direction], cursorSprite.timer, true);
						int cursorWidth = cursorSprite.frames[cursorSprite.direction][cursorFrame][1][2] - cursorSprite.frames[cursorSprite.direction][cursorFrame][1][0];
						
						if ((SceneData.cursorX - 1) * 5 + cursorWidth < playerSprite.posX ||
							(SceneData.cursorX - 1) * 5 > playerSprite.posX + playerWidth)
						{
							if ((SceneData.cursorX - 1) * 5 > playerSprite.posX + playerWidth)
							{
								playerSprite.direction = 0;
								animEndX = (SceneData.cursorX - 1) * 5; 
								animEndY = SceneData.cursorY * 5;
								animStartX = playerSprite.posX;
							}
							else if ( (SceneData.cursorX - 1) * 5 + cursorWidth < playerSprite.posX )
							{
								playerSprite.direction = 1;
								animEndX = (SceneData.cursorX - 1) * 5 + cursorWidth; 
								animEndY = SceneData.cursorY * 5;
								animStartX = playerSprite.posX + playerWidth;
							}
							animStartX = playerSprite.posX;
							animStartY = playerSprite.posY;
							playerSprite.timer = (int) (System.currentTimeMillis() - SceneData.startMillis);	
							animating = true;
						}
					}
					
					// During a dialog, fire only ends the current page. Otherwise every map row
					// whose inclusive rectangle holds the cursor point is handled in order, so
					// with overlapping rows the last one's id and event arguments remain.
					if (SceneData.dialogActive)
					{
					   textDone = true;
					}
					else if (mapObjects != null)
					for(int i = 0; i < mapObjects.length; i++)
					{
						if ((SceneData.cursorX * 5) >= mapObjects[i][3] &&
							(SceneData.cursorX * 5) <= mapObjects[i][5] &&
							(SceneData.cursorY * 5) >= mapObjects[i][4] &&
							(SceneData.cursorY * 5) <= mapObjects[i][6])
						{
							// Mode 3 or 4 gives event type 1 and mode 5 gives event type 2; the
							// object waits in pendingSpriteId until paint sees the player stand
							// still.
							if ((sprites[mapObjects[i][1]].mode == 4 ||
								sprites[mapObjects[i][1]].mode == 3 ||
								sprites[mapObjects[i][1]].mode == 5))
							{
								if (sprites[mapObjects[i][1]].mode == 4 || sprites[mapObjects[i][1]].mode == 3)
									SceneData.eventType = 1;
									
								if (sprites[mapObjects[i][1]].mode == 5)
									SceneData.eventType = 2;
									
								eventArgs[0] = SceneData.eventType;
								eventArgs[1] = sprites[mapObjects[i][1]].id;
								eventArgs[2] = 0;
								
								pendingSpriteId = mapObjects[i][1];

								if (!SceneData.dialogActive)
									SceneData.playerShown = true;
							}
							else if ((mapObjects[i][1] == 1) && mapObjects[i][2] != screenState.state)
							{   
								// An exit whose target differs from the current state builds a
								// route to that target.
								pathPoints = SceneData.buildSlots(mapObjects[i][2]);
								targetScreen = mapObjects[i][2];
								
								// In state 7, a target other than the saved screen starts travel
								// with the player hidden, while the saved screen is returned to at
								// once.
								if (screenState.state == 7 && (targetScreen != savedScreen))
								{
									SceneData.playerShown = false;
									SceneData.travelling = true;
								}
								else if (screenState.state == 7 && (targetScreen == savedScreen))
								{
									SceneData.travelling = false;
									SceneData.spawnIndex = 0;
									screenState.state = savedScreen;
									SceneData.handleEvent(0, screenState.state, 0);
								}
							}
							redrawNeeded = true;
						}
					}
					fireHeld = false;
					fireTicks = 0;
				}
			}
			
			// Script stepping: a step of type 4 opens a dialog and runs, and while the dialog
			// stays open no further step runs. Other steps run one per pass.
			if (SceneData.scriptRunning)
			{
				if (SceneData.routeLength < SceneData.currentRoute.length)
				{
					if (SceneData.currentRoute[SceneData.routeLength][0] == 4)
					{
						SceneData.dialogActive = true;
						SceneData.handleEvent
						(
							SceneData.currentRoute[SceneData.routeLength][0],
							SceneData.currentRoute[SceneData.routeLength][1],
							SceneData.currentRoute[SceneData.routeLength][3]									
						);
						
						SceneData.routeLength++;
					}
						
					if (!SceneData.dialogActive)
					{
						SceneData.handleEvent
						(
							SceneData.currentRoute[SceneData.routeLength][0],
							SceneData.currentRoute[SceneData.routeLength][1],
							SceneData.currentRoute[SceneData.routeLength][3]												
						);
						SceneData.routeLength++;
					}
					
					// A dialog page turns after 5000 ms from SceneData.startTime or on fire; after
					// the last page, the counters reset and the dialog closes so the script can
					// continue.
					if (SceneData.dialogActive)
					if (!SceneData.loaded)
					if ((int)System.currentTimeMillis() - SceneData.startTime > 5000 || textDone)
					{
					    if (textPage < SceneData.dialogCount - 1)
							{
							SceneData.startTime = (int) System.currentTimeMillis();
							SceneData.dialogActive = true;
							
							lineIndex++;
							textPage++;
							
							}
							else
							{
								lineIndex = 0;
								textPage = 0;
								SceneData.sceneReady = true;
								
								
								SceneData.dialogActive = false;
							}
							textDone = false;
					}
				}
				else if (SceneData.routeLength >= SceneData.currentRoute.length)
				{
					// A finished route sets routeLength to -1 and clears both flags, so paint may
					// start a new script.
					SceneData.routeLength = -1;
					SceneData.scriptRunning = false;
					SceneData.routeFound = false;
				}
			}
			
			// A redraw shows the scene and cursor again; the player is shown only on screen 2 when
			// its mode is 1 and the state is not 7.
			if (redrawNeeded)
			{
				repaintNeeded = true;
				SceneData.sceneReady = true;
				if (screenId == 2 && playerSprite.mode == 1 && screenState.state != 7)
				SceneData.playerShown = true;	
				SceneData.cursorShown = true;
				redrawNeeded = false;
			}
			
			if (refreshNeeded)
			{
				repaintNeeded = true;
				refreshNeeded = false;
			}

			// Travel, dialogs and a visible cursor force a repaint on every pass, because their
			// movement and timing are worked out in paint.
			if (SceneData.travelling || SceneData.dialogActive || SceneData.cursorShown)
			{
				repaintNeeded = true;
			}
			
			if (repaintNeeded)
			{
				// serviceRepaints returns only after the pending paint has finished, so paint and
				// the next loop pass never run at the same time.
				repaint();
				serviceRepaints();
				repaintNeeded = false;
			}
			
			// Sleeps for the rest of the 20 ms: a 7 ms pass sleeps 13 ms, while a pass of 20 ms or
			// more, or a clock that did not advance, sleeps not at all.
			frameNow = System.currentTimeMillis();
			if ((20L) > frameNow - frameStart && frameNow > frameStart)
			{
				try { Thread.sleep((20L) - (frameNow - frameStart)); }
				catch (Exception e) { }
			}

			frameStart = System.currentTimeMillis();
		}
	}
	
	/**
	 * Drops the level arrays; paint and run index them on screen 2, so they have to be loaded
	 * again before the scene is shown.
	 */
	public final static void clearLevel()
	{
		scripts = null;
		mapObjects = null;
		sprites = null;
	}
	
	// Clips the rectangle to the 128x128 screen; returns false when nothing is visible
	public final static boolean clipToVisible(int x, int y, int w, int h, Graphics g)
	{
		// Intersects the rectangle with the 128x128 screen. For x -5, y 120, w 20, h 16 the clip
		// is (0,120,15,8); a rectangle lying wholly off screen gets an empty clip, so the next
		// draw shows nothing.
		int clipX = x;
		int clipY = y;
		clipX = clipX > 0 ? clipX : 0;
		clipY = clipY > 0 ? clipY : 0;
		int useX = w - Math.abs(x - clipX);
		int useY = h - Math.abs(y - clipY);
		int clipW = clipX + useX < 128 ? 0 : clipX + useX - 128;
		int clipH = clipY + useY < 128 ? 0 : clipY + useY - 128;
		useX -= clipW;
		useY -= clipH;
		
		if (useX > 0 && useY > 0)
		{
			g.setClip(clipX, clipY, useX, useY);
			return true;
		}
		else
		{
			g.setClip(0, 0, 0, 0);
			return false;
		}
	}
	
	/**
	 * Entry 0 of a frame is its duration, so parts start at 1. Each part copies source rectangle
	 * [0],[1] to [2],[3] to offset [4],[5] from (x,y) by clipping to the target and drawing the
	 * whole image shifted; the last part's clip is left in place.
	 */
	public final static void drawSpriteParts(Image image, int x, int y, Graphics g, short[][] parts)
	{
		for (int i = 1; i < parts.length; i++)
		{
			clipToVisible(x + parts[i][4], y + parts[i][5], parts[i][2] - parts[i][0], parts[i][3] - parts[i][1], g);		
			g.drawImage(image, x + parts[i][4] - parts[i][0], y + parts[i][5] - parts[i][1], Graphics.TOP|Graphics.LEFT);
		}
	}
	
	// Reads little-endian 16-bit values; each frame starts with its duration,
	// followed by parts whose draw offsets (indices 4 and 5) are stored shifted by 30000
	public final static short[][][][] loadSprites(String path)
	{
		// Layout is three nested counts, each a little-endian 16-bit value: sequences, then frames
		// per sequence, then entries per frame, where entry 0 is one duration and each later entry
		// holds six values. If reading a count fails, the result is smaller or has null entries.
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		short[][][][] frames = null;
		int numSprites = 0;
		try
		{
			numSprites = (stream.readByte() & 0xff) << 0;
			numSprites += (stream.readByte() & 0xff) << 8;
		}
		catch (IOException e) { e.printStackTrace(); }
		frames = new short[numSprites][][][];
		try
		{
		for (int i = 0; i < numSprites; i++)
		{
			int numDirs = (stream.readByte() & 0xff) << 0;
			numDirs += (stream.readByte() & 0xff) << 8;
			frames[i] = new short[numDirs][][];
			for (int j = 0; j < numDirs; j++)
			{
				int numFrames = (stream.readByte() & 0xff) << 0;
				numFrames += (stream.readByte() & 0xff) << 8;
				frames[i][j] = new short[numFrames + 1][];
				for(int fr = 0; fr < numFrames + 1; fr++)
				{
					if (fr != 0)
					{
						frames[i][j][fr] = new short[6];
						for (int k = 0; k < 6; k++)
						{
							frames[i][j][fr][k] = (short) ((stream.readByte() & 0xff) << 0);
							frames[i][j][fr][k] += (short) ((stream.readByte() & 0xff) << 8);
							// The sum wraps as a 16-bit value, so stored 30010 gives 10, 29990
							// gives -10 and 35000 gives 5000.
							if (k >= 4) frames[i][j][fr][k] += -30000;
						}
					}
					else
					{
						frames[i][j][fr] = new short[1];
						frames[i][j][fr][0] = (short) ((stream.readByte() & 0xff) << 0);
						frames[i][j][fr][0] += (short) ((stream.readByte() & 0xff) << 8);
					}
				}
			}
		}
		stream.close();
		}
		catch (IOException e) { e.printStackTrace(); }
		
		return frames;
	}
	
	/**
	 * Returns the frame index for the time elapsed since animStartTime. With durations 100, 150
	 * and 50 (total 300), 620 ms reduces to 20 and gives frame 0, while 430 ms reduces to 130 and
	 * gives frame 1; a negative elapsed time gives frame 0.
	 */
	public final static int frameAt(short[][][] sequence, int animStartTime, boolean loops)
	{
		int animDuration = 0;
		int currTime = (int) (System.currentTimeMillis() - SceneData.startMillis);
		currTime = currTime - animStartTime;
		if (loops)
		{
			for (int i = 0; i < sequence.length; i++)
				animDuration += sequence[i][0][0];
			
			int loopsDone;
			if ((loopsDone = currTime / animDuration) > 0)
				currTime -= (loopsDone * animDuration);
		}
		
		for (int i = 0; i < sequence.length; i++)
		{
			if (currTime < sequence[i][0][0])
				return i;

			currTime -= sequence[i][0][0];
		}
		
		// Reached only without looping, once the time passes the sequence's total duration.
		return -1;
	}
	
    /**
     * Records presses for run to act on. Keys are ignored on the intro and, on screens 3 to 6,
     * within 1500 ms of lastKeyTime. A counter is set to 1 only on a fresh press, so auto-repeat
     * presses while the key is held do not restart the repeat timing.
     */
    public final void keyPressed(int keyCode)
	{
		if (screenId == 0) 
		{
			return;
		}
		
		if ((screenId == 3 || screenId == 6 || screenId == 4 || screenId == 5) && !(frameNow - lastKeyTime >= 1500L)) return;
					
		if (keyCode == -6)
		{
			if (!leftSoftHeld)
				leftSoftTicks = 1;
			leftSoftHeld = true;

			return;
		}

		else if (keyCode == -7)
		{
			if (!rightSoftHeld)
				rightSoftTicks = 1;
			rightSoftHeld = true;
			
			return;
		}

		else
			switch (keyCode)
			{

				// Diagonal keys 1, 3, 7 and 9 press two directions at once and zero both opposite
				// counters.
				case Canvas.KEY_NUM7:
					if (!leftHeld) leftTicks = 1;
					leftHeld = true;
					rightTicks = 0;
					if (!downHeld) downTicks = 1;
					downHeld = true;
					upTicks = 0;
				return;
				case Canvas.KEY_NUM9:
					if (!rightHeld) rightTicks = 1;
					rightHeld = true;
					leftTicks = 0;
					if (!downHeld) downTicks = 1;
					downHeld = true;
					upTicks = 0;
				return;
				case Canvas.KEY_NUM1:
					if (!leftHeld) leftTicks = 1;
					leftHeld = true;
					rightTicks = 0;
					if (!upHeld) upTicks = 1;
					upHeld = true;
					downTicks = 0;
				return;
				case Canvas.KEY_NUM3:
					if (!rightHeld) rightTicks = 1;
					rightHeld = true;
					leftTicks = 0;
					if (!upHeld) upTicks = 1;
					upHeld = true;
					downTicks = 0;
				return;

					case Canvas.KEY_NUM2:
					if (!upHeld) upTicks = 1;
					upHeld = true;
					downTicks = 0;
				return;
				case Canvas.KEY_NUM8:
					if (!downHeld) downTicks = 1;
					downHeld = true;
					upTicks = 0;
				return;
				case Canvas.KEY_NUM4:
					if (!leftHeld) leftTicks = 1;
					leftHeld = true;
					rightTicks = 0;
				return;
				case Canvas.KEY_NUM6:
					if (!rightHeld) rightTicks = 1;
					rightHeld = true;
					leftTicks = 0;
				return;
				case Canvas.KEY_NUM5:
					if (!fireHeld) fireTicks = 1;
					fireHeld = true;
				return;
				
				// Any other key goes through its game action, so arrow keys and the select key act
				// like 2, 4, 6, 8 and 5.
				default:
				{
					int action = getGameAction(keyCode);
					
					if (action == Canvas.UP)
					{
						if (!upHeld) upTicks = 1;
						upHeld = true;
						downTicks = 0;
					}
					else if (action == Canvas.DOWN)
					{
						if (!downHeld) downTicks = 1;
						downHeld = true;
						upTicks = 0;
					}
					else if (action == Canvas.LEFT)
					{
						if (!leftHeld) leftTicks = 1;
						leftHeld = true;
						rightTicks = 0;
					}
					else if (action == Canvas.RIGHT)
					{
						if (!rightHeld) rightTicks = 1;
						rightHeld = true;
						leftTicks = 0;
					}
					else if (action == Canvas.FIRE)
					{
						if (!fireHeld) fireTicks = 1;
						fireHeld = true;
					}
				}
				break;
			}
	}
	
	/**
	 * Clears only the held flags and leaves the counters alone, so a tap shorter than one loop
	 * pass still acts once through its counter of 1.
	 */
	public final void keyReleased(int keyCode)
	{
		if (screenId == 0) return;
	
		if (keyCode == -6)
			leftSoftHeld = false;

		if (keyCode == -7)
			rightSoftHeld = false;

		else
			switch (keyCode)
			{

				case Canvas.KEY_NUM7:
					leftHeld = false;
					downHeld = false;
				return;
				case Canvas.KEY_NUM9:
					rightHeld = false;
					downHeld = false;
				return;
				case Canvas.KEY_NUM1:
					leftHeld = false;
					upHeld = false;
				return;
				case Canvas.KEY_NUM3:
					rightHeld = false;
					upHeld = false;
				return;
				case Canvas.KEY_NUM2:
					upHeld = false;
				return;
				case Canvas.KEY_NUM8:
					downHeld = false;
				return;
				case Canvas.KEY_NUM4:
					leftHeld = false;
				return;
				case Canvas.KEY_NUM6:
					rightHeld = false;
				return;
				case Canvas.KEY_NUM5:
					fireHeld = false;
				return;
				
				default:
				{
					int action = getGameAction(keyCode);
					
					if (action == Canvas.UP)
						upHeld = false;
					else if (action == Canvas.DOWN)
						downHeld = false;
					else if (action == Canvas.LEFT)
						leftHeld = false;
					else if (action == Canvas.RIGHT)
						rightHeld = false;
					else if (action == Canvas.FIRE)
						fireHeld = false;
				}
				break;
			}
	}
}
