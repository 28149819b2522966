/*
 * Runs a turn-based battle between two teams of four units on a 6-row, 9-column grid, drawing
 * everything into an off-screen buffer that paint copies to the screen. After the intro, nextTurn
 * repeatedly picks the next unit by speed, updates its status counters, and either waits for keys
 * or schedules the enemy logic on the shared Timer. Attacks and spells run as chains of timer
 * tasks that call back into this class and end in nextTurn, reading activeUnit, selectedUnit,
 * selectedAction, playerTurn and the cursor fields. When a team has no living units, a score is
 * saved and all resources are released.
 */
package Champions;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas
{
	/**
	 * Receives pauseApp on soft keys and when the canvas is hidden, notifyDestroyed if an image
	 * fails to load, and the final score.
	 */
	private ChampionsMIDlet midlet;
  	/**
  	 * Every drawing goes to this off-screen image; paintFrame copies it to the screen, and
  	 * saveResult releases it.
  	 */
  	private Image backBuffer;
  	private Graphics backGraphics;
	private Font font;
	/**
	 * One Timer runs every animation and turn task, so all of them share its single background
	 * thread; it is created in setup and cancelled in saveResult.
	 */
	private Timer timer = null;
	private static final int colorBlack = 0x000000;
  	private static final int colorWhite = 0xffffff;
	private static final int colorRed = 0xff0000;
	private static final int colorYellow = 0xffff00;
	private static final int colorPaleGreen = 0xc0ffc0;
    private static int dimColor = 0x94000000;
    private static int textColor = 0xA1ABFF;

	private int height;
  	private int width;

	/**
	 * Indices of the enemy units sorted by row, top first, rebuilt by sortEnemyOrder each time a
	 * target is chosen; orderIndex points into it.
	 */
	private byte[] enemyOrder = {0,0,0,0};
	/**
	 * Indices of the player's own units sorted by row, used when a kind 3 unit casts Speed or
	 * Power on an ally.
	 */
	private byte[] playerOrder = {0,0,0,0};

	/**
	 * Counts the attack swing ticks: 1 raises the attacker's sprite frame, 2 lowers it, and
	 * reaching 3 ends the swing.
	 */
	private byte animStep = 1;
	/**
	 * Tick counter for SpellTask, read by drawSpellEffect; it starts at 1 and the flash stops once
	 * it passes 5.
	 */
	byte flashStep = 1;
	/**
	 * The cursor holds a grid cell while the player moves or a spell flies, but pixel coordinates
	 * while a projectile from startProjectileAnim is in flight.
	 */
	byte cursorX;
	private byte cursorY;
	/**
	 * Index of the targeted unit; its team follows playerTurn, and for spells 0 and 1 it is a unit
	 * of the acting side.
	 */
	byte selectedUnit;
	/**
	 * Position in playerOrder or enemyOrder; it is not reset between selections, so cycling starts
	 * where the last one ended.
	 */
	private byte orderIndex = 0;
	/**
	 * Index of the unit taking its turn, in playerTeam when playerTurn is true and in enemyTeam
	 * otherwise.
	 */
	private byte activeUnit;
	/**
	 * Spell index into actionNames and the units' hitChances and durations arrays; set to -1 after
	 * a failed spell.
	 */
	private byte selectedAction;
	private byte cellSize = 8;
	/**
	 * The map area is the left 76 by 65 pixels, and the info panel is the 19-pixel strip beside it
	 * starting at x 76.
	 */
	private byte mapClipX = 0;
	private byte mapClipY = 0;
	private byte mapClipWidth = 76;
	private byte mapClipHeight = 65;
	private byte infoX = 76;
	private byte infoY = 0;
	private byte infoWidth = 19;
	private byte infoHeight = 65;

	/**
	 * animTask is shared by the attack swing, projectile and spell flight tasks; only one of them
	 * runs at a time, and each cancels and nulls it when done.
	 */
	TimerTask animTask;
	TimerTask spellTask;
	TimerTask turnTask;

	/**
	 * active stays true until saveResult, so hideNotify stops pausing the MIDlet once the battle
	 * is over.
	 */
	private boolean active = true;
	/**
	 * ended makes nextTurn return at once after the result is saved, even if a pending timer task
	 * still calls it.
	 */
	private boolean ended = false;
	/**
	 * True only while the player's unit waits for a move, attack, hold or pass key; keyPressed
	 * clears it before handling the key and sets it again for keys it ignores.
	 */
	private boolean awaitingInput = false;
	boolean playerTurn;
	/**
	 * actionPending routes key presses to handleAction while a target or spell is being chosen.
	 */
	private boolean actionPending = false;
	private boolean spareFlag = false;
	/**
	 * animating is set by applyHit and cleared by ResultTask, so keys stay blocked during the
	 * pause after a hit.
	 */
	boolean animating = false;
	/**
	 * confirmPending is true while a kind 3 unit is still choosing its spell from the menu.
	 */
	private boolean confirmPending = false;
	/**
	 * Holds the spell roll; showActionResult and drawSpellEffect branch on it, and SpellTask
	 * clears it.
	 */
	boolean actionSucceeded = false;
	/**
	 * While true, the next key press loads resources and starts the first turn instead of acting.
	 */
	private boolean introShowing = false;

	private Image backgroundImage;
	private Image swordsImage;
	private Image treeImage;
	private Image bloodImage;
	private Image fireballImage;
	private Image arrowImage;
	private Image shieldImage;
	private Image spellImage;
	private Image graveImage;

	private String topName = "";
	private String bottomName = "";

	Team playerTeam = null;
	Team enemyTeam = null;
	/**
	 * Blocks every key, including the light refresh, from the start of an attack until its hit is
	 * resolved, and for good once the battle ends.
	 */
	boolean inputLocked = false;
	private boolean spellPending = false;

	/**
	 * Board of 6 rows and 9 columns indexed grid[row][col]: -1 is empty, 20 a tree, 21 a grave,
	 * and any other value a unit's gridValue, which redrawBoard uses as a frame index into
	 * swordsImage.
	 */
	private byte[][] grid =
	{
        {-1,-1,-1,-1,-1,-1, -1, -1, -1}, //Rivi 0
        {-1,-1,-1,-1,-1,-1, -1, -1, -1}, //Rivi 1
        {-1,-1,-1,-1,-1,-1, -1, -1, -1}, //Rivi 2
        {-1,-1,-1,-1,-1,-1, -1, -1, -1}, //Rivi 3
        {-1,-1,-1,-1,-1,-1, -1, -1, -1}, //Rivi 4
        {-1,-1,-1,-1,-1,-1, -1, -1, -1}  //Rivi 5
	};

	/**
	 * Pixel origin of each column and row; the constructor overwrites both tables with 8-pixel
	 * steps, giving columns at 0..64 and rows at 18..66, and because they are static every
	 * BattleCanvas shares the new values.
	 */
	public static final byte[] colPixels = {3,17,31,45,59,73,87,101,115 };
    public static final byte[] rowPixels = {18,32,46,60,74,88,102};
	/**
	 * Index order matches selectedAction and the hitChances and durations arrays: 0 and 1 buff the
	 * caster's own side, 2 and 3 affect the other side, and 4 and 5 fly to the target and deal
	 * damage.
	 */
	public static final String[] actionNames = {"Speed", "Power", "Hold", "Weak", "Arrow", "Fire"};

	/**
	 * turnPhase tells TurnTask what to do: 1 runs the enemy move, and 0 only advances the turn.
	 */
	byte turnPhase = 0;

	private byte spareByte1 = 0;
	private byte spareByte2 = 0;
	private byte spareByte3 = 0;
	private byte spareByte4 = 0;
	/**
	 * targetX and targetY are the projectile's end point in pixels, 5 pixels above the victim's
	 * cell; moveDir is 1 when the shot goes left, -1 when it goes right, and 0 when it goes
	 * straight up or down.
	 */
	byte targetX = 0;
	private byte targetY = 0;
	byte moveDir = 0;

    public BattleCanvas(ChampionsMIDlet midlet, byte vastustaja, String topName, String bottomName)
    {
    	this.midlet = midlet;
	    playerTeam = new Team((byte)0, (byte)-1);
        enemyTeam = new Team((byte)8, vastustaja);
        this.topName = topName;
		this.bottomName = bottomName;
        // createBuffer must run before setup, which sets the font on the back buffer's Graphics
        // and draws the intro into it.
        createBuffer();
        setup();
       // Rebuilds the shared pixel tables with 8-pixel cells, so row 2 sits at 18+16=34 and column
       // 3 at 24.
       for(byte i = 0; i < 7;i++)
        {
        	rowPixels[i] = (byte)(18 + i*8);
        }
        for(byte i = 0; i < 9; i++)
        {
        	colPixels[i] = (byte)(0 + i*8);
        }
    }

    public void paint(Graphics g)
    {
		paintFrame(g);
    }

    private void paintFrame(Graphics g)
    {
    	// Draws nothing once saveResult has released the buffer; otherwise fills the screen yellow
    	// and copies the buffer over it.
    	if(backBuffer != null)
    	{
    		g.setColor(colorYellow);
    		g.fillRect(0, 0, width, height);
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    	}
    }

	private void setup()
	{
		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		backGraphics.setFont(font);
		// The Timer is created here, so no task can be scheduled before setup has run.
		timer = new Timer();
		width = this.getWidth();
		height = this.getHeight();
		inputLocked = false;
		showIntro();
	}

    private void createBuffer()
    {
        backBuffer = Image.createImage(getWidth(), getHeight());
        backGraphics = backBuffer.getGraphics();
    }

	/**
	 * Pauses the MIDlet when the canvas is hidden, but only while the battle is still running.
	 */
	public void hideNotify()
	{
		if(active)
		{
			midlet.pauseApp();
		}
	}

	protected void keyPressed(int keyCode)
	{
		// While an attack or spell holds inputLocked, keys are dropped entirely.
		if(inputLocked)
		{
			return;
		}

		// Any key that gets past the lock sets the device lights on.
		enableLights();

		if(animating)
		{
			return;
		}
		// The first key after the intro loads images, builds the board, clears the info panel and
		// starts the first turn; the key itself is not used as a move.
		if(introShowing)
		{
			loadResources();
			showMessage("",  "", "", "", "", "", 0);
			redrawBoard(true);
			nextTurn();
			introShowing = false;
			return;
		}
		// Either soft key code, -6 or -7, pauses the game.
		if(keyCode == -6 || keyCode == -7)
		{
			midlet.pauseApp();
			return;
		}

		this.getGameAction(keyCode);

		// Movement input: the cursor starts on the active unit and each direction key moves it one
		// cell, with 1, 3, 7 and 9 moving diagonally and -1 to -4 acting as up, down, left and
		// right next to 2, 8, 4 and 6.
		if (awaitingInput)
		{
			awaitingInput = false;
			cursorX = playerTeam.units[activeUnit].col;
			cursorY = playerTeam.units[activeUnit].row;
			spellPending = false;

			switch (keyCode)
			{
			case-1:
			case KEY_NUM2:
				cursorY--;
				break;
			case-2:
			case KEY_NUM8:
				cursorY++;
				break;
			case-3:
			case KEY_NUM4:
				cursorX--;
				break;
			case-4:
			case KEY_NUM6:
				cursorX++;
				break;
			case KEY_NUM1:
				cursorY--;
				cursorX--;
				break;
			case KEY_NUM3:
				cursorY--;
				cursorX++;
				break;
			case KEY_NUM7:
				cursorY++;
				cursorX--;
				break;
			case KEY_NUM9:
				cursorY++;
				cursorX++;
				break;
			// The # key holds: the unit keeps its action, and pickActiveUnit passes over holding
			// units until no one else can act.
			case KEY_POUND:
				playerTeam.units[activeUnit].holding = true;
				nextTurn();
				return;
			case KEY_STAR:    //tähti, passaa siirron
                // Zeroing actionsLeft keeps this unit out of pickActiveUnit until the teams are
                // refilled.
                playerTeam.units[activeUnit].actionsLeft = 0;
				playerTeam.units[activeUnit].holding = false;
                nextTurn();
                return;

            case KEY_NUM5:
			    // Kind 1 units ignore key 5 and keep waiting for a move.
			    if(playerTeam.units[activeUnit].kind == 1)
			    {
			      awaitingInput = true;
			      return;
			    }
			    // Kind 3 units are first shown the spell menu, which clearPanel draws.
			    if(playerTeam.units[activeUnit].kind == 3)
			    {
					clearPanel();
				}
			    // spellPending tells stepAttackAnim to run the spell result instead of a melee
			    // hit. It is set for every kind, but only kind 3 checks it.
			    spellPending = true;
			    confirmPending = true;
                // Both order arrays are rebuilt before handleAction, so target cycling follows the
                // units' current rows.
                sortPlayerOrder();
				sortEnemyOrder();
				actionPending = true;
				// KEY_NUM2 stands in for a key press here: cycleSelection then moves to the first
				// live target.
				handleAction(KEY_NUM2);
				return;

			default:
				awaitingInput = true;
				return;
			}

			// A move off the 9 by 6 board is ignored, and the unit keeps waiting.
			if (!isCursorInBounds())
			{
				awaitingInput = true;
				return;
			}

			// Trees and living teammates block the move; graves do not.
			if (isPathBlocked())
			{
				awaitingInput = true;
				return;
			}

			// Stepping onto a living enemy attacks it instead of moving, and the unit stays in its
			// cell.
			if(engageEnemyAtCursor())
			{
				return;
			}

			// The old cell is cleared before the new one is written, and the move spends one
			// action.
			grid[playerTeam.units[activeUnit].row][playerTeam.units[activeUnit].col] = -1;
			playerTeam.units[activeUnit].col = cursorX;
			playerTeam.units[activeUnit].row = cursorY;
			grid[cursorY][cursorX] = playerTeam.units[activeUnit].gridValue;
			playerTeam.units[activeUnit].actionsLeft--;
			redrawBoard(true);
			nextTurn();
		}

		// While a target or spell is being chosen, the same key goes to handleAction.
		if(actionPending)
		{
			handleAction(keyCode);
		}
	}

	/**
	 * Kind 3 units choose a spell first (confirmPending). Once it is confirmed, KEY_NUM2 is forced
	 * so that target selection starts straight away.
	 */
	private void handleAction(int keyCode)
	{
		if(playerTeam.units[activeUnit].kind == 3 && confirmPending)
		{
			actionSucceeded = false;
			if(navigateAction(keyCode))
			{
				actionPending = true;
				return;
			}
			confirmPending = false;
			actionPending = true;
			keyCode = KEY_NUM2;
		}

		switch(keyCode)
		{
		case KEY_NUM2:
			cycleSelection((byte)2);
			return;

		case KEY_NUM5:
			actionPending = false;
			// Speed and Power from a kind 3 unit target the player's own units, and everything
			// else targets an enemy; the index comes from the row-sorted order at orderIndex.
			if(selectedAction < 2 && playerTeam.units[activeUnit].kind == 3)
			{
				selectedUnit = playerOrder[orderIndex];
			}
			else
			{
				selectedUnit = enemyOrder[orderIndex];
			}
			// The action is spent when the target is confirmed, before the animation starts.
			playerTeam.units[activeUnit].actionsLeft--;
			startAttackAnim();
			return;

		case KEY_NUM8:
			cycleSelection((byte)8);
			return;
		}
	}

	/**
	 * Returns true while the spell menu stays open. Keys 2 and 8 move through the six spells and
	 * wrap around between 0 and 5. Key 5 rolls success and closes the menu.
	 */
	private boolean navigateAction(int keyCode)
	{
		switch (keyCode)
		{
		case KEY_NUM5:
			actionPending = false;
			Random random = new Random();
			// Masking the sign bit keeps the remainder non-negative, so the roll is 0..100. A
			// roll >= hitChance fails, so a hitChance of 0 always fails.
			int randomValue = random.nextInt() & Integer.MAX_VALUE;
			// With hitChance 70, the rolls 0 to 69 succeed, which is 70 of the 101 possible
			// values; on failure the caster becomes selectedUnit, and actionSucceeded stays false
			// as handleAction set it.
			if(randomValue % 101 >= playerTeam.units[activeUnit].hitChances[selectedAction])
			{
				selectedUnit = activeUnit;
			}
			else
			{
				actionSucceeded = true;
			}
			return false;

		case KEY_NUM2:
			selectedAction--;
			break;

		case KEY_NUM8:
			selectedAction++;
			break;
	
		default:
			return true;
		}

		if(selectedAction < 0)
		{
			selectedAction = 5;
		}
		else if(selectedAction > 5)
		{
			selectedAction = 0;
		}
		// The menu is redrawn so the yellow highlight follows selectedAction.
		drawStats();
		return true;
	}

	/**
	 * Blanks the map and info area to black and forces it onto the screen before drawStats draws
	 * the spell menu over it.
	 */
	private void clearPanel()
	{
		backGraphics.setClip(0, 0, 96, 65);
		backGraphics.setColor(colorBlack);
		backGraphics.fillRect(0,0,96,65);
		repaint();
		serviceRepaints();
		System.gc();
		drawStats();
	}

	/**
	 * Draws the six spells one per 9-pixel line with hit chance and effect: Speed 1-2 turns,
	 * Power, Hold and Weak their durations, Arrow 1-4 damage, and Fire its halved and full damage,
	 * so power 50 shows 150/10/2 = 7 or 15.
	 */
	private void drawStats()
	{
		backGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		backGraphics.setClip(0,0,96,65);

		for (byte initialAction = 0; initialAction < 6; initialAction++)
		{
			backGraphics.setColor(textColor);
			if (initialAction == selectedAction)
			{
				backGraphics.setColor(colorYellow);
			}
			if (initialAction == 4)
			{
				backGraphics.drawString(actionNames[initialAction]+" "+playerTeam.units[activeUnit].hitChances[initialAction]+"% D: 1-4", 1, 3 + initialAction*9, Graphics.TOP | Graphics.LEFT);
			}
			else if (initialAction == 5)
			{
				backGraphics.drawString(actionNames[initialAction]+" "+playerTeam.units[activeUnit].hitChances[initialAction]+"% D: "+(playerTeam.units[activeUnit].power*3/10/2)+" or "+(playerTeam.units[activeUnit].power*3/10), 1, 3 + initialAction*9, Graphics.TOP | Graphics.LEFT);
			}
			else if (initialAction > 0 && initialAction < 4)
			{
				backGraphics.drawString(actionNames[initialAction]+" "+playerTeam.units[activeUnit].hitChances[initialAction]+"% Du: "+playerTeam.units[activeUnit].durations[initialAction], 1, 3 + initialAction*9, Graphics.TOP | Graphics.LEFT);
			}
			else if (initialAction == 0)
			{
				backGraphics.drawString(actionNames[initialAction]+" "+playerTeam.units[activeUnit].hitChances[initialAction]+"% Du: 1-2", 1, 3 + initialAction*9, Graphics.TOP | Graphics.LEFT);
			}
        }
        repaint();
	}

    /**
     * Looks only at the cursor cell: a tree, or a living unit of the acting side other than the
     * active unit, blocks it; enemy-occupied cells pass here and are handled next by
     * engageEnemyAtCursor.
     */
    private boolean isPathBlocked()
    {
		for (byte index = 0; index < 5; index++)
		{
			if (grid[cursorY][cursorX] == 20)
			{
				return true;
			}
		}
		if (playerTurn)
		{
			for (byte unit = 0; unit < 4; unit++)
			{
				if (cursorX == playerTeam.units[unit].col && cursorY == playerTeam.units[unit].row && unit != activeUnit && playerTeam.units[unit].alive)
				{
					return true;
				}
			}
		}
		if (!playerTurn)
		{
			for (byte unit = 0; unit < 4; unit++) {
				if (cursorX == enemyTeam.units[unit].col && cursorY == enemyTeam.units[unit].row && unit != activeUnit && enemyTeam.units[unit].alive)
				{
					return true;
				}
			}
		}
		return false;
    }

	/**
	 * Returns true and starts an attack on the first living enemy in the cursor cell, spending one
	 * action; returns false when the cell holds none.
	 */
	private boolean engageEnemyAtCursor()
	{
        for(byte index = 0; index < 4; index++)
        {
			if(cursorX == enemyTeam.units[index].col && cursorY == enemyTeam.units[index].row && enemyTeam.units[index].alive)
			{
				playerTeam.units[activeUnit].actionsLeft--;
				selectedUnit = index;
				startAttackAnim();
				return true;
			}
		}
		return false;
	}

	/**
	 * Melee and arrow hit roll. The chance is 50 plus the speed difference, clamped to 10..90. For
	 * example, speeds 30 against 50 give 30%. A weakened attacker deals only base+1 damage. A
	 * powered-up attacker deals exactly base+spread.
	 */
	final void resolveAttack()
	{
		Random random = new Random();

		// Only the branch for the side in play runs, and only when the target is still alive.
		if(!playerTurn && playerTeam.units[selectedUnit].alive)
		{
			int hitChance = 50+(enemyTeam.units[activeUnit].speed - playerTeam.units[selectedUnit].speed);
            if(hitChance >= 90)
			{
				hitChance = 90;
			}
            if(hitChance <= 10)
			{
				hitChance = 10;
			}
			// The roll is 0..99 and hits when it is at most hitChance, so a chance of 30 hits on
			// 31 of the 100 values.
			if(hitChance >= (random.nextInt() & Integer.MAX_VALUE) % 100)
			{
				if(enemyTeam.units[activeUnit].weakTurns > 0)
				{
					applyHit(playerTeam, 1, enemyTeam.units[activeUnit].damageBase+1, false);
				}
				else if(enemyTeam.units[activeUnit].powerTurns > 0)
				{
					applyHit(playerTeam, 1, enemyTeam.units[activeUnit].damageSpread+enemyTeam.units[activeUnit].damageBase, false);
				}
				else
				{
					// Normal damage: applyHit adds base+1 to a roll below damageSpread, giving
					// base+1 to base+spread, so base 2 and spread 4 give 3..6.
					applyHit(playerTeam, enemyTeam.units[activeUnit].damageSpread,enemyTeam.units[activeUnit].damageBase+1, false);
				}
			}
			else
			{
				applyHit(playerTeam, 0,0, true);
			}
		}

		if(playerTurn && enemyTeam.units[selectedUnit].alive)
		{
			int hitChance = 50+(playerTeam.units[activeUnit].speed - enemyTeam.units[selectedUnit].speed);
            if(hitChance >= 90)
			{
				hitChance = 90;
			}
            if(hitChance <= 10)
			{
				hitChance = 10;
			}
			if(hitChance >= (random.nextInt() & Integer.MAX_VALUE) % 100)
			{
				if(playerTeam.units[activeUnit].weakTurns > 0)
				{
					applyHit(enemyTeam, 1, playerTeam.units[activeUnit].damageBase+1, false);
				}
				else if(playerTeam.units[activeUnit].powerTurns > 0)
				{
					applyHit(enemyTeam, 1, playerTeam.units[activeUnit].damageSpread+playerTeam.units[activeUnit].damageBase, false);
				}
				else
				{
					applyHit(enemyTeam, playerTeam.units[activeUnit].damageSpread,playerTeam.units[activeUnit].damageBase+1, false);
				}
			}
			else
			{
				applyHit(enemyTeam, 0,0, true);
			}
		}
		// Unlocks keys, but animating, set by applyHit, still blocks them until ResultTask runs.
		inputLocked = false;
	}

	/**
	 * Columns 0..8 and rows 0..5, the grid's full extent.
	 */
	private boolean isCursorInBounds()
	{
		if(cursorX >= 0 && cursorX <= 8 && cursorY >= 0 && cursorY <= 5)
		{
			return true;
		}
		return false;
	}

	/**
	 * Loads all images, gives each unit its gridValue from its kind and team, and writes the units
	 * onto the grid before trees are placed, so trees only land on free cells; any image that
	 * fails to load destroys the MIDlet.
	 */
	private void loadResources()
	{
		backGraphics.setColor(colorWhite);
		backGraphics.fillRect(0, 0, 128, 128);
        try
        {
            backgroundImage = Image.createImage("/champions_tausta.png");
            swordsImage = Image.createImage("/miekkoset2.png");
            treeImage = Image.createImage("/puu.png");
			graveImage = Image.createImage("/hauta.png");
 			bloodImage = Image.createImage("/veri.png");
			fireballImage = Image.createImage("/fireball.png");
			arrowImage = Image.createImage("/m_arrow.png");
			shieldImage = Image.createImage("/kilpi.png");
			spellImage = Image.createImage("/spell1.png");
        }
        catch(Exception ex)
        {
      		midlet.notifyDestroyed();
        }
	    for(byte index = 0; index < 4; index++)
	    {
        	// Player kinds 1, 2, 3 get 0, 4, 8 and enemy kinds get 2, 6, 10; the value one above
        	// each is the attack frame that stepAttackAnim shows during a swing.
        	if(playerTeam.units[index].kind == 1)
        	{
        		playerTeam.units[index].gridValue = 0;
        	}
        	if(playerTeam.units[index].kind == 2)
        	{
        		playerTeam.units[index].gridValue = 4;
        	}
        	if(playerTeam.units[index].kind == 3)
        	{
        		playerTeam.units[index].gridValue = 8;
	        	playerTeam.units[index].initialize();
        	}

        	if(enemyTeam.units[index].kind == 1)
        	{
        		enemyTeam.units[index].gridValue = 2;
        	}
        	if(enemyTeam.units[index].kind == 2)
        	{
        		enemyTeam.units[index].gridValue = 6;
        	}
        	if(enemyTeam.units[index].kind == 3)
        	{
        		enemyTeam.units[index].gridValue = 10;
	        	enemyTeam.units[index].initialize();
        	}
		}
        for(byte index = 0; index < 4; index++)
        {
        	grid[playerTeam.units[index].row][playerTeam.units[index].col] = playerTeam.units[index].gridValue;
        	grid[enemyTeam.units[index].row][enemyTeam.units[index].col] = enemyTeam.units[index].gridValue;
        }
		placeObstacles();
		System.gc();
	}

	/**
	 * Draws the two names with "vs." between them at 1/5, 2/5 and 3/5 of the screen height;
	 * nothing else happens until a key is pressed.
	 */
	private void showIntro()
	{
		backGraphics.setClip(0,0,width,height);
		backGraphics.setColor(colorBlack);
		backGraphics.fillRect(0,0,width,height);
		backGraphics.setColor(colorWhite);
		backGraphics.drawRect(5,5,width-10,height-10);
		backGraphics.drawString(topName,width/2, height*1/5,Graphics.TOP | Graphics.HCENTER);
		backGraphics.drawString("vs.", width/2, height*2/5,Graphics.TOP | Graphics.HCENTER);
		backGraphics.drawString(bottomName,width/2, height*3/5,Graphics.TOP | Graphics.HCENTER);
		repaint();
		introShowing = true;
	}

    /**
     * Places 4 to 7 trees (grid value 20) at random, retrying a candidate by undoing the loop step
     * when its cell is taken or a neighbour check finds an adjacent tree.
     */
    private void placeObstacles()
	{
		int treeCol = 0;
		int treeRow = 0;
		int indexBefore = 0;
		Random random = new Random();
		int randomValue = random.nextInt() & Integer.MAX_VALUE;

		int treeCount = randomValue % 4;
		treeCount += 4;
		for (byte index = 0; index < treeCount; index++)
		{
			treeCol = (random.nextInt() & Integer.MAX_VALUE) % 8;
            // The column is 1..8, so column 0 never gets a tree.
            treeCol++;
            treeRow = (random.nextInt() & Integer.MAX_VALUE) % 6;
			if(grid[treeRow][treeCol] != -1)
			{
				index--;
				continue;
			}
			// indexBefore records the step, so a neighbour match, which decrements index, can be
			// detected below.
			indexBefore = index;
			// The neighbour checks form a chain: each runs only when the previous one found no
			// tree and its own bound holds.
			if(treeCol < 8)
			{
				if (grid[treeRow][treeCol + 1] == 20)
				{
					index--;
				}
				else if(treeCol > 0)
				{
					if (grid[treeRow][treeCol - 1] == 20)
					{
						index--;
					}
					else if(treeRow > 0)
					{
						if (grid[treeRow - 1][treeCol] == 20)
						{
							index--;
						}
						else if(treeRow < 5)
						{
							if (grid[treeRow + 1][treeCol] == 20)
							{
								index--;
							}
						}
					}
				}
			}
			if(indexBefore == index)
			{
				grid[treeRow][treeCol] = 20;
			}
		}
	}

	/**
	 * Either ends the battle, or selects the next acting unit, updates its status counters and
	 * hands control to the keys or to the enemy logic.
	 */
	final void nextTurn()
	{
		System.gc();

		if(ended)
		{
			return;
		}

		// Game over: a loss scores 4 minus the enemies still alive, so 3 left gives 1, and a win
		// scores 6 plus the survivors, so 2 alive gives 8.
		if(playerTeam.aliveCount == 0 || enemyTeam.aliveCount == 0)
		{
			// inputLocked stays set for good, and ended makes later calls return at once.
			inputLocked = true;
			ended = true;
			byte score = 0;
			if(playerTeam.aliveCount == 0)
			{
				score = (byte)(4 - enemyTeam.aliveCount);
			}
			if(playerTeam.aliveCount > 0)
			{
				score = (byte)(6 + playerTeam.aliveCount);
			}
			saveResult(score);
			return;
		}

		pickActiveUnit();

		if(playerTurn)
		{
			// When extraMove is set from Speed on the unit's previous selection, this selection
			// only clears it, so the weak, power, speed and frozen counters are not reduced a
			// second time.
			if(playerTeam.units[activeUnit].extraMove)
			{
				playerTeam.units[activeUnit].extraMove = false;
			}
			else
			{
				// When weak and power are both active they cancel each other. The smaller count
				// is taken from the larger, so weak 3 and power 1 become weak 2 and power 0.
				if(playerTeam.units[activeUnit].weakTurns > 0 && playerTeam.units[activeUnit].powerTurns > 0 && !playerTeam.units[activeUnit].holding)
				{
					if(playerTeam.units[activeUnit].weakTurns > playerTeam.units[activeUnit].powerTurns)
					{
						playerTeam.units[activeUnit].weakTurns = (byte)(playerTeam.units[activeUnit].weakTurns - playerTeam.units[activeUnit].powerTurns);
						playerTeam.units[activeUnit].powerTurns = 0;
					}
					else
					{
						playerTeam.units[activeUnit].powerTurns = (byte)(playerTeam.units[activeUnit].powerTurns - playerTeam.units[activeUnit].weakTurns);
						playerTeam.units[activeUnit].weakTurns = 0;
					}
				}

				// Holding units keep their weak, power and speed counters unchanged.
				if(playerTeam.units[activeUnit].weakTurns > 0 && !playerTeam.units[activeUnit].holding)
				{
					playerTeam.units[activeUnit].weakTurns--;
				}
				if(playerTeam.units[activeUnit].powerTurns > 0 && !playerTeam.units[activeUnit].holding)
				{
					playerTeam.units[activeUnit].powerTurns--;
				}
				// Speed refunds the action it costs and sets extraMove. The unit's next selection
				// then just clears the flag and acts normally.
				if(playerTeam.units[activeUnit].speedTurns > 0 && !playerTeam.units[activeUnit].holding)
				{
					playerTeam.units[activeUnit].extraMove = true;
					playerTeam.units[activeUnit].speedTurns--;
					playerTeam.units[activeUnit].actionsLeft++;
				}
				// A frozen unit loses all its remaining actions, and the turn passes straight to
				// the next unit through a recursive call; frozenTurns counts down even while the
				// unit holds.
				if(playerTeam.units[activeUnit].frozenTurns > 0)
				{
					playerTeam.units[activeUnit].extraMove = false;
					playerTeam.units[activeUnit].frozenTurns--;
					playerTeam.units[activeUnit].actionsLeft = 0;
					turnPhase = 0;
					nextTurn();
					return;
				}
			}
			// The player's unit is highlighted and its stats shown; keyPressed then takes over.
			showCombatInfo(playerTeam.units[activeUnit].col, playerTeam.units[activeUnit].row, activeUnit, true);
			awaitingInput = true;
			return;
		}

		// Enemy side: the task is created now but scheduled only after the status updates, so a
		// frozen enemy never reaches the schedule.
		turnTask = new TurnTask(this);
		if(enemyTeam.units[activeUnit].extraMove)
		{
			enemyTeam.units[activeUnit].extraMove = false;
		}
		else
		{
			if(enemyTeam.units[activeUnit].weakTurns > 0 && enemyTeam.units[activeUnit].powerTurns > 0 && !enemyTeam.units[activeUnit].holding)
			{
				if(enemyTeam.units[activeUnit].weakTurns > enemyTeam.units[activeUnit].powerTurns)
				{
					enemyTeam.units[activeUnit].weakTurns = (byte)(enemyTeam.units[activeUnit].weakTurns - enemyTeam.units[activeUnit].powerTurns);
					enemyTeam.units[activeUnit].powerTurns = 0;
				}
				else
				{
					enemyTeam.units[activeUnit].powerTurns = (byte)(enemyTeam.units[activeUnit].powerTurns - enemyTeam.units[activeUnit].weakTurns);
					enemyTeam.units[activeUnit].weakTurns = 0;
				}
			}
			if(enemyTeam.units[activeUnit].weakTurns > 0 && !enemyTeam.units[activeUnit].holding)
			{
				enemyTeam.units[activeUnit].weakTurns--;
			}
			if(enemyTeam.units[activeUnit].powerTurns > 0 && !enemyTeam.units[activeUnit].holding)
			{
				enemyTeam.units[activeUnit].powerTurns--;
			}
			if(enemyTeam.units[activeUnit].speedTurns > 0 && !enemyTeam.units[activeUnit].holding)
			{
				enemyTeam.units[activeUnit].extraMove = true;
				enemyTeam.units[activeUnit].speedTurns--;
				enemyTeam.units[activeUnit].actionsLeft++;
			}
			if(enemyTeam.units[activeUnit].frozenTurns > 0)
			{
				enemyTeam.units[activeUnit].extraMove = false;
				enemyTeam.units[activeUnit].frozenTurns--;
				enemyTeam.units[activeUnit].actionsLeft = 0;
				turnPhase = 0;
				nextTurn();
				return;
			}
		}
		// After 500 ms, TurnTask sees turnPhase 1 and runs runEnemyTurn.
		turnPhase = 1;
		timer.schedule(turnTask, 500);
	}

	/**
	 * Chooses activeUnit and playerTurn. Normally the fastest living, non-holding unit with
	 * actions left acts; enemies are checked last with >=, so a speed tie goes to the enemy with
	 * the highest index. When only holding units remain, the slowest unit with actions left acts
	 * instead and its hold is cleared.
	 */
	private void pickActiveUnit()
	{
		byte count = 0;
		byte bestSpeed = 0;
		byte holders = 0;

		for(byte i = 0; i < 4; i++)
		{
            // Units are compared by index across teams, so one slot counts if either side's unit
            // there can still act without holding.
            if((enemyTeam.units[i].actionsLeft > 0 && !enemyTeam.units[i].holding) || (playerTeam.units[i].actionsLeft > 0 && !playerTeam.units[i].holding))
            {
                count++;
            }
            if(enemyTeam.units[i].holding || playerTeam.units[i].holding)
            {
                holders++;
            }
		}
		// With neither, every unit is out of actions: both teams are refilled, and the else branch
		// below then picks from the refreshed units.
		if(count == 0 && holders == 0)
		{
			playerTeam.refillActions();
			enemyTeam.refillActions();
		}
		if(count == 0 && holders != 0)
		{
			bestSpeed = (byte)100;
			for(byte i = 0; i < 4; i++)
			{

                // Dead units have actionsLeft -1 from applyHit, so the actionsLeft > 0 tests skip
                // them.
                if(playerTeam.units[i].actionsLeft > 0)
				{
					if(playerTeam.units[i].speed <= bestSpeed && playerTeam.units[i].alive)
					{
						bestSpeed = playerTeam.units[i].speed;
						activeUnit = i;
						playerTurn = true;
					}
				}
			}
			for(byte i = 0; i < 4; i++)
			{
                if(enemyTeam.units[i].actionsLeft > 0)
				{
					if(enemyTeam.units[i].speed <= bestSpeed && enemyTeam.units[i].alive)
					{
						bestSpeed = enemyTeam.units[i].speed;
						activeUnit = i;
						playerTurn = false;
					}
				}
			}
			if(playerTurn)
			{
				playerTeam.units[activeUnit].holding = false;
			}
			if(!playerTurn)
			{
				enemyTeam.units[activeUnit].holding = false;
			}
		}
		else
		{
			for(byte i = 0; i < 4; i++)
			{

				if(playerTeam.units[i].actionsLeft > 0)
				{
					if(playerTeam.units[i].speed >= bestSpeed && playerTeam.units[i].alive && !playerTeam.units[i].holding)
					{
						bestSpeed = playerTeam.units[i].speed;
						activeUnit = i;
						playerTurn = true;
					}
				}
			}
			for(byte i = 0; i < 4; i++)
			{
				if(enemyTeam.units[i].actionsLeft > 0)
				{
					if(enemyTeam.units[i].speed >= bestSpeed && enemyTeam.units[i].alive && !enemyTeam.units[i].holding)
					{
						bestSpeed = enemyTeam.units[i].speed;
						activeUnit = i;
						playerTurn = false;
					}
				}
			}
		}
	}

	/**
	 * Runs one enemy action from a cursor set to the enemy's cell: kinds 1 and 2 first attack any
	 * adjacent player; otherwise kind 1 walks one step towards the nearest player, kind 2 shoots,
	 * and kind 3 casts a spell, each spending one action.
	 */
	final void runEnemyTurn()
	{
		cursorX = enemyTeam.units[activeUnit].col;
		cursorY = enemyTeam.units[activeUnit].row;

		if(enemyTeam.units[activeUnit].kind != 3)
		{
			if(tryAttackAdjacent())
			{
				enemyTeam.units[activeUnit].actionsLeft--;
				return;
			}
		}
		if(enemyTeam.units[activeUnit].kind == 1)
		{
			selectedUnit = findNearestEnemy();
			findPath(playerTeam.units[selectedUnit].col, playerTeam.units[selectedUnit].row, enemyTeam.units[activeUnit].col, enemyTeam.units[activeUnit].row);
			// A walk has no animation, so the next turn starts directly.
			enemyTeam.units[activeUnit].actionsLeft--;
			nextTurn();
			return;
		}
		if(enemyTeam.units[activeUnit].kind == 2)
		{
			// Kind 2 keeps the lowest-hp unfrozen player chosen by findWeakestUnit when that hp is
			// 4 or less; otherwise it prefers the slowest kind 3 player, and then the nearest one.
			if (findWeakestUnit((byte) 1) > 4)
			{
				selectedUnit = findUnitOfType(playerTeam, (byte) 3);
				if (selectedUnit == -1)
				{
					selectedUnit = findNearestEnemy();
				}
			}
			enemyTeam.units[activeUnit].actionsLeft--;
			startAttackAnim();
			return;
		}
		if(enemyTeam.units[activeUnit].kind == 3)
		{
			enemyTeam.units[activeUnit].actionsLeft--;
			chooseEnemyAction();
			rollEnemyHit();
		}
	}

	/**
	 * Sets selectedUnit to the living player with the lowest hp whose frozenTurns is below max and
	 * returns that hp, so max 1 skips frozen units; with no match it returns 100 and leaves
	 * selectedUnit as it was, and hp ties keep the lower index.
	 */
	private byte findWeakestUnit(byte max)
	{
		byte minHp = 100;
		for(byte index = 0; index < 4; index++)
		{
			if(playerTeam.units[index].hp < minHp)
			{
				if(playerTeam.units[index].alive && playerTeam.units[index].frozenTurns < max)
				{
					minHp = (byte)playerTeam.units[index].hp;
					selectedUnit = index;
				}
			}
		}
		return minHp;
	}

	/**
	 * Picks the kind 3 enemy's spell and target: first Fire or Arrow against findWeakestUnit's
	 * target when it is low, then counters to player Speed and Power and Power for a weakened
	 * ally, and otherwise loops over indices from pickAction(blocked), marking any choice that has
	 * no valid target.
	 */
	private void chooseEnemyAction()
	{
		int attempts = 0;
		byte targetHp = findWeakestUnit((byte)1);
		// Fire's halved damage is power*3/10/2, which is 7 at power 50; Fire is taken only when
		// the weakest target has less hp than that and the caster's Fire hitChance is above 150.
		if(targetHp < (enemyTeam.units[activeUnit].power*3/10/2) && enemyTeam.units[activeUnit].hitChances[5] > 150 )
		{
			selectedAction = (byte)5;
			return;
		}
		if(targetHp < 4 && enemyTeam.units[activeUnit].hitChances[4] > 50 )
		{
			selectedAction = (byte)4;
			return;
		}

        // Scans the slots in order and returns on the first match: an unfrozen player with Speed
        // gets Hold (2), a powered player gets Weak (3), and an own unit that is weak with over 10
        // hp gets Power (1).
        for(int index = 0; index < 4; index++)
        {
            if(playerTeam.units[index].alive && playerTeam.units[index].speedTurns > 0 && playerTeam.units[index].frozenTurns == 0)
            {
                selectedAction = (byte)2;
                selectedUnit = (byte)index;
                return;
            }
            if(playerTeam.units[index].alive && playerTeam.units[index].powerTurns > 0)
            {
                selectedAction = (byte)3;
                selectedUnit = (byte)index;
                return;
            }
            if(enemyTeam.units[index].weakTurns > 0 && enemyTeam.units[index].hp > 10)
            {
                selectedAction = (byte)1;
                selectedUnit = (byte)index;
                return;
            }
        }

        // Arrow (4) starts marked, and the switch has no case for it, so an index of 4 just goes
        // round the loop again.
        byte[] blocked = {0,0,0,0,1,0};


		while(true)
		{
			int actionIndex = enemyTeam.units[activeUnit].pickAction(blocked);
			switch(actionIndex)
			{
			case 0:
	            // Speed and Power go to the slowest unfrozen kind 2 ally; an ally already under
	            // that effect, or no such ally, marks the index and the loop draws again.
	            selectedUnit = findUnitOfType(enemyTeam, (byte)2);
	            if(selectedUnit != -1)
	            {
					selectedAction = (byte)0;
					if(enemyTeam.units[selectedUnit].speedTurns > 0)
					{
	                    blocked[actionIndex] = 1;
						break;
	                }
	                return;
	            }
				blocked[actionIndex] = 1;
	            break;

			case 1:
				selectedUnit = findUnitOfType(enemyTeam, (byte)2);
	            if(selectedUnit != -1)
	            {
					selectedAction = (byte)1;
					if(enemyTeam.units[selectedUnit].powerTurns > 0)
					{
	                    blocked[actionIndex] = 1;
						break;
	                }
	                return;
	            }
				blocked[actionIndex] = 1;
	            break;

			// Hold targets the slowest unfrozen player, trying kind 3, then 2, then 1.
			case 2:
				selectedUnit = findUnitOfType(playerTeam, (byte)3);
		        if (selectedUnit != -1)
				{
				    selectedAction = (byte)2;
				    return;
		        }
		        selectedUnit = findUnitOfType(playerTeam, (byte)2);
		        if (selectedUnit != -1)
				{
				    selectedAction = (byte)2;
				    return;
		        }
		        selectedUnit = findUnitOfType(playerTeam, (byte)1);
		        if (selectedUnit != -1)
				{
				    selectedAction = (byte)2;
				    return;
		        }
				blocked[actionIndex] = 1;
		        break;

			// Weak goes to the slowest unfrozen kind 2 player unless that unit is already
			// weakened.
			case 3:
				selectedUnit = findUnitOfType(playerTeam, (byte)2);
	            if(selectedUnit != -1)
	            {
					selectedAction = (byte)3;
					if(playerTeam.units[selectedUnit].weakTurns <= 0)
					{
		                return;
	                }
                    blocked[actionIndex] = 1;
				}
                blocked[actionIndex] = 1;
	            break;

			// Fire tries kind 2, then 1, then 3 players; if all are frozen or dead, it falls back
			// to the lowest-hp living player through findWeakestUnit with max 100.
			case 5:
				selectedUnit = findUnitOfType(playerTeam, (byte)2);
				if (selectedUnit != -1)
				{
				    selectedAction = (byte)5;
				    return;
		        }
		        selectedUnit = findUnitOfType(playerTeam, (byte)1);
		        if(selectedUnit != -1)
				{
				    selectedAction = (byte)5;
				    return;
		        }
		        selectedUnit = findUnitOfType(playerTeam, (byte)3);
		        if(selectedUnit != -1)
				{
				    selectedAction = (byte)5;
				    return;
		        }
		        selectedAction = (byte)5;
				findWeakestUnit((byte)100);
		        return;

			default:
				continue;
			}
		}
	}

	/**
	 * Rolls 0..100 against the caster's hitChance for the chosen spell, as navigateAction does for
	 * the player, and a miss makes the caster the selected unit; the swing animation then leads to
	 * showActionResult.
	 */
	private void rollEnemyHit()
	{
		Random random = new Random();
        int randomValue = random.nextInt() & Integer.MAX_VALUE;
		if(randomValue % 101 >= enemyTeam.units[activeUnit].hitChances[selectedAction])
		{
			selectedUnit = activeUnit;
			actionSucceeded = false;
		}
		else
		{
			actionSucceeded = true;
		}
		startAttackAnim();
	}

	/**
	 * Returns the index of the slowest living, unfrozen unit of the given kind, keeping the lower
	 * index on ties, or -1 if there is none.
	 */
	private byte findUnitOfType(Team team, byte kind)
	{
		byte choice = -1;
		byte bestSpeed = 101;

		for(byte index = 0; index < 4; index++)
		{
			if(team.units[index].kind == kind)
			{
				if(team.units[index].speed < bestSpeed)
				{
					if(team.units[index].alive && team.units[index].frozenTurns < 1)
					{
						bestSpeed = team.units[index].speed;
						choice = index;
					}
				}
			}
		}
		return choice;
	}

	/**
	 * Returns the living player unit closest to the active enemy by the larger of the column and
	 * row distances, so 3 columns and 1 row away counts 3; ties keep the lower index, and it
	 * returns -1 when no player is alive.
	 */
	private byte findNearestEnemy()
	{
		byte result = -1;
		byte nearest = 10;
		byte distance;

		for(byte index = 0; index < 4; index++)
		{
			if(playerTeam.units[index].alive)
			{
				if(java.lang.Math.abs(playerTeam.units[index].col - enemyTeam.units[activeUnit].col) < java.lang.Math.abs(playerTeam.units[index].row - enemyTeam.units[activeUnit].row))
				{
					distance = (byte)java.lang.Math.abs(playerTeam.units[index].row - enemyTeam.units[activeUnit].row);
				}
				else
				{
					distance = (byte)java.lang.Math.abs(playerTeam.units[index].col - enemyTeam.units[activeUnit].col);
				}
				if(nearest > distance)
				{
					nearest = distance;
					result = index;
				}
			}
		}
		return result;
	}

	// A* search from the source cell towards the target cell; the active enemy then moves one step along the route
	private void findPath(byte targetX, byte targetY, byte sourceX, byte sourceY)
	{
		// Each row is one node: column, row, parent column, parent row, cost so far and distance
		// estimate; options is the open list and route the closed list in closing order, with
		// route[0] the source as its own parent.
		int[][] options = new int[56][6];
		int[][] route = new int[56][6];
		int add = 10;
		byte nodeCount = 0;
		// Index of the last open-list entry; -1 means the list is empty.
		byte lastOption = -1;
		int lowestScore = 10000;
		int targetReached = 0;

		route[0][0] = sourceX;
		route[0][1] = sourceY;
		route[0][2] = sourceX;
		route[0][3] = sourceY;
		route[0][4] = 0;
		route[0][5] = 0;

		while(true)
		{
		    // Expands the 8 neighbours of the node closed last; finding the target cell among them
		    // ends the search at once, with the target appended to route.
		    for(int y = -1; y < 2; y++)
		    {
		    	if(targetReached == 1)
		    	{
		    		break;
		    	}
		        for(int x = -1; x < 2; x++)
		        {
		        	if(route[nodeCount][1]+y > -1 && route[nodeCount][0]+x > -1 && route[nodeCount][1]+y < 6 && route[nodeCount][0]+x < 9)
		        	{
		        		if(route[nodeCount][0]+x == targetX && route[nodeCount][1]+y == targetY)
		        		{
		        			nodeCount++;
		        			route[nodeCount][0] = route[nodeCount-1][0]+x;
		        			route[nodeCount][1] = route[nodeCount-1][1]+y;
		        			route[nodeCount][2] = route[nodeCount-1][0];
		        			route[nodeCount][3] = route[nodeCount-1][1];
		        			targetReached = 1;
		        			break;
		        		}
		        		// Only empty cells and graves can be walked; trees and units block.
		        		if(grid[route[nodeCount][1]+y][route[nodeCount][0]+x] == -1 || grid[route[nodeCount][1]+y][route[nodeCount][0]+x] == 21)
		        		{
		        			// The candidate is written into the first free open slot as scratch
		        			// and only becomes an entry when lastOption is advanced below.
		        			options[lastOption+1][0] = route[nodeCount][0]+x;
		        			options[lastOption+1][1] = route[nodeCount][1]+y;
		        			byte check = 0;
		        			// Cells already in the closed list are skipped.
		        			for(int i = 0; i < nodeCount+1; i++)
		        			{
		        				if(route[i][0] == options[lastOption+1][0] && route[i][1] == options[lastOption+1][1])
		        				{
		        					check = 1;
		        				}
		        			}
		        			if(check == 0)
		        			{
		        				boolean isExisting = false;
		        				// Diagonal steps cost 14 and straight ones 10.
		        				if(java.lang.Math.abs(y)+java.lang.Math.abs(x) == 2)
		        				{
		        					add = 14;
		        				}
		        				else
		        				{
		        					add = 10;
		        				}

		        				// If the cell is already open, its parent and cost are replaced
		        				// when this route reaches it more cheaply.
		        				for(int i = 0; i < lastOption+1; i++)
		        				{
		        					if(options[i][0] == options[lastOption+1][0] && options[i][1] == options[lastOption+1][1] && i != lastOption+1)
		        					{
		        						isExisting = true;
		        						if(route[nodeCount][4]+add < options[i][4])
		        						{
		        							options[i][2] = route[nodeCount][0];
		        							options[i][3] = route[nodeCount][1];
		        							options[i][4] = route[nodeCount][4]+add;
		        							break;
		        						}
		        					}
		        				}
		        				if(!isExisting)
		        				{
									options[lastOption+1][2] = route[nodeCount][0];
									options[lastOption+1][3] = route[nodeCount][1];
									options[lastOption+1][4] = route[nodeCount][4]+add;
									// The estimate is the Manhattan distance times 10, so a cell 3
									// columns and 2 rows from the target gets 50.
									options[lastOption+1][5] = (java.lang.Math.abs(options[lastOption+1][0] - targetX) + java.lang.Math.abs(options[lastOption+1][1] - targetY)) * 10;
									lastOption++;
		        				}
		        			}
		        		}
		        	}
			    }
		    }

		    if(targetReached == 1)
		    {
        		break;
        	}

        	// Moves the open node with the lowest cost plus estimate to the end of route, with
        	// ties going to the earlier entry; an empty open list means no path, and the search
        	// stops without moving the unit.
        	if(lastOption > -1)
        	{
        		lowestScore = 10000;
        		byte option = (byte)-1;
        		for(int i = 0; i < lastOption+1; i++)
        		{
        			if(options[i][4] + options[i][5] < lowestScore)
        			{
        				lowestScore = options[i][4] + options[i][5];
        				option = (byte)i;
        			}
        		}
        		nodeCount++;
        		for(byte k = 0;k < 6; k++)
        		{
        			route[nodeCount][k] = options[option][k];
        		}
        		// Closes the gap left by the removed entry. It reads one row past the last entry,
        		// so the array needs spare room beyond lastOption.
        		for(int k = option;k < lastOption+1;k++)
        		{
        			for(byte o = 0; o < 6; o++)
        			{
        				options[k][o] = options[k+1][o];
        			}
        		}
        		lastOption--;
        	}
        	else
        	{
        		break;
        	}
		}

		// Walks back from the target's parent through route, newest to oldest, following parent
		// coordinates, and the last node matched before the source is the first step; runEnemyTurn
		// calls this only when no player is adjacent, so that step exists.
		if(targetReached == 1)
		{
			int movementX = -1;
			int movementY = -1;
			int x = route[nodeCount][2];
			int y = route[nodeCount][3];

			for(int i = nodeCount-1; i > -1; i--)
			{
				if(route[i][0] == x && route[i][1] == y)
				{
					x = route[i][2];
					y = route[i][3];
					if(i != 0)
					{
						movementX = route[i][0];
						movementY = route[i][1];
					}
				}
			}
			// Moves the enemy one cell along the route, clearing its old cell first.
			grid[enemyTeam.units[activeUnit].row][enemyTeam.units[activeUnit].col] = -1;
			enemyTeam.units[activeUnit].col = (byte)movementX;
			enemyTeam.units[activeUnit].row = (byte)movementY;
			grid[movementY][movementX] = enemyTeam.units[activeUnit].gridValue;
			redrawBoard(true);
		}
	}

	/**
	 * Attacks the first living player unit, in index order, within one cell of the cursor
	 * including diagonals; returns false without side effects when there is none.
	 */
	private boolean tryAttackAdjacent()
	{
		boolean success = false;

        for(byte unit = 0; unit < 4; unit++)
        {
            if(playerTeam.units[unit].alive)
            {

                for(byte rowOffset = -1; rowOffset < 2; rowOffset++)
                {
                    for(byte colOffset = -1; colOffset < 2; colOffset++)
                    {
                        if(cursorX + colOffset == playerTeam.units[unit].col && cursorY + rowOffset == playerTeam.units[unit].row)
                        {
                            success = true;
                            selectedUnit = unit;
                            startAttackAnim();
							return success;
                        }
                    }
                }
            }
        }
		return success;
	}


	/**
	 * serviceRepaints forces the message onto the screen before saveResult releases the buffer.
	 */
	public void showSaving()
	{
		backGraphics.setClip(0,0,width,height);
		backGraphics.setColor(colorBlack);
		backGraphics.fillRect(0,0,width,height);
		backGraphics.setColor(colorWhite);
		backGraphics.drawRect(5,5,width-10,height-10);
		backGraphics.drawString("SAVING...", width/2, height*2/5,Graphics.TOP | Graphics.HCENTER);
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Every buffer and team is released, and the timer cancelled, before the score is handed on. A
	 * timer task already running at that moment would dereference null.
	 */
	public void saveResult(byte score)
	{
		showSaving();
		active = false;
		playerTeam = null;
		enemyTeam = null;
		backGraphics = null;
		backBuffer = null;
		backgroundImage = null;
		swordsImage = null;
		treeImage = null;
		graveImage = null;
		bloodImage = null;
		timer.cancel();
		timer = null;
		fireballImage = null;
		arrowImage = null;
		shieldImage = null;
		spellImage = null;
		animTask = null;
		spellTask = null;
		turnTask = null;
		System.gc();
		midlet.laskepisteet(score);
	}

	/**
	 * Starts the Arrow or Fire flight: MoveAnimTask calls stepTowards every 300 ms, with the
	 * cursor starting on the caster's cell.
	 */
	private void startMoveAnimation()
	{
		animTask = new MoveAnimTask(this);
		timer.schedule(animTask, 0, 300);
	}

	/**
	 * Shows the outcome of one hit on the team's selectedUnit and schedules ResultTask 800 ms
	 * later to continue; damage is a roll modulo range plus offset, so it lies in
	 * offset..offset+range-1, and range 1 gives exactly offset.
	 */
	private void applyHit(Team team, int range, int offset, boolean missed)
	{
		Random random = new Random();
		ResultTask resultTask = new ResultTask(this);

		if(missed)
		{
			backGraphics.drawImage(shieldImage, colPixels[team.units[selectedUnit].col], rowPixels[team.units[selectedUnit].row]-10, Graphics.TOP | Graphics.LEFT);
			repaint();
			showMessage(" M", " I", " S", " S", " E", " D",  colorRed);
		}
		else
		{
	        int randomValue = random.nextInt() & Integer.MAX_VALUE;
            int damage = (randomValue)%range+offset;
            team.units[selectedUnit].hp -= damage;

            // A kill sets actionsLeft to -1 so pickActiveUnit never picks the unit again, clears
            // frozen and holding, and leaves a grave (21) that later moves may walk through.
            if(team.units[selectedUnit].hp <= 0)
            {
                team.units[selectedUnit].alive = false;
                team.units[selectedUnit].actionsLeft = -1;
                team.aliveCount--;
                team.units[selectedUnit].frozenTurns = 0;
                team.units[selectedUnit].holding = false;
                grid[team.units[selectedUnit].row][team.units[selectedUnit].col] = 21;
				backGraphics.drawImage(graveImage, colPixels[team.units[selectedUnit].col], rowPixels[team.units[selectedUnit].row], Graphics.VCENTER | Graphics.LEFT);
                repaint(colPixels[team.units[selectedUnit].col],rowPixels[team.units[selectedUnit].row],cellSize-1,cellSize-1);
            }
            else
            {
				backGraphics.drawImage(bloodImage, colPixels[team.units[selectedUnit].col], rowPixels[team.units[selectedUnit].row]-10, Graphics.TOP | Graphics.LEFT);
				repaint();
				showMessage("Da", "ma", "ge:",  "",  " ".concat(String.valueOf(damage)),  "", colorRed);
            }
        }
		// animating keeps keys blocked until ResultTask has started the next turn.
		animating = true;
		timer.schedule(resultTask, 800);
	}

	/**
	 * Advances the spell cursor one cell towards the target on each tick, diagonally when both
	 * coordinates differ, and draws the arrow or fireball above that cell; on arrival it stops the
	 * task, and Arrow deals 1 to 4 damage.
	 */
	void stepTowards(byte targetX, byte targetY)
	{
		Random random = new Random();

		if(targetX == cursorX && targetY == cursorY)
		{
			animTask.cancel();
			animTask = null;

			if(selectedAction == 4)
			{
				if(playerTurn)
				{
					applyHit(enemyTeam,4,1, false);
				}
				if(!playerTurn)
				{
					applyHit(playerTeam,4,1,false);
				}
			}
			if(selectedAction == 5)
			{
				// Fire deals the caster's power*3/10, halved when a 0..99 roll falls below the
				// target's power, so caster power 60 against target power 40 gives 18, or 9 with a
				// 40% chance.
				int mod = 1;
				if(playerTurn)
				{
					int rnd = random.nextInt() & Integer.MAX_VALUE;
					if(rnd % 100 < enemyTeam.units[selectedUnit].power)
					{
						mod = 2;
					}
					applyHit(enemyTeam,1,playerTeam.units[activeUnit].power*3/10/mod, false);
				}
				if(!playerTurn)
				{
					int rnd = random.nextInt() & Integer.MAX_VALUE;
					if(rnd % 100 < playerTeam.units[selectedUnit].power)
					{
						mod = 2;
					}
					applyHit(playerTeam,1,enemyTeam.units[activeUnit].power*3/10/mod,false);
				}
			}
			inputLocked = false;
			return;
		}

		if(targetX < cursorX)
		{
			cursorX--;
		}
		if(targetY < cursorY)
		{
			cursorY--;
		}
		if(targetX > cursorX)
		{
			cursorX++;
		}
		if(targetY > cursorY)
		{
			cursorY++;
		}
		redrawBoard(true);
		if(selectedAction == 4)
		{
			backGraphics.drawImage(arrowImage, colPixels[cursorX], rowPixels[cursorY]-10, Graphics.TOP | Graphics.LEFT);
		}
		if(selectedAction == 5)
		{
			backGraphics.drawImage(fireballImage, colPixels[cursorX], rowPixels[cursorY]-10, Graphics.TOP | Graphics.LEFT);
		}
		repaint(colPixels[cursorX], (byte)(rowPixels[cursorY]-10), cellSize, cellSize);
	}

	private void enableLights()
	{
		DeviceControl.setLights(0, 100);
	}

	/**
	 * Applies a successful spell: Speed and Power go to the caster's side and Hold and Weak to the
	 * other side, using the caster's duration; it then prints the outcome and starts SpellTask
	 * every 700 ms, which ends the turn.
	 */
	private void showActionResult()
	{
		if(actionSucceeded)
		{
			if(playerTurn)
			{
				playerTeam.units[activeUnit].useAction(selectedAction);
			}
			if(!playerTurn)
			{
				enemyTeam.units[activeUnit].useAction(selectedAction);
			}
			switch (selectedAction)
			{
			case 0:
				if(playerTurn)
				{
					Random random = new Random();
					int chance = 0;
					int randomValue = random.nextInt() & Integer.MAX_VALUE;
					// The chance of a second speed turn is power-30 out of 101. Power 30 or lower
					// gives only a roll of 0, so a single turn is almost certain.
					if(randomValue % 101 <= playerTeam.units[activeUnit].power - 30)
					{
						chance = 1;
					}
					playerTeam.units[selectedUnit].speedTurns =(byte)( 1 + chance);
				}
				if(!playerTurn)
				{
					Random random = new Random();
					int chance = 0;
					int randomValue = random.nextInt() & Integer.MAX_VALUE;
					if(randomValue % 101 <= enemyTeam.units[activeUnit].power - 30)
					{
						chance = 1;
					}
					enemyTeam.units[selectedUnit].speedTurns =(byte)( 1 + chance);
				}
				break;

			case 1:
				if(playerTurn)
				{
					playerTeam.units[selectedUnit].powerTurns = playerTeam.units[activeUnit].durations[selectedAction];
				}
				if(!playerTurn)
				{
					enemyTeam.units[selectedUnit].powerTurns = enemyTeam.units[activeUnit].durations[selectedAction];
				}
				break;

			case 2:
				if(!playerTurn)
				{
					playerTeam.units[selectedUnit].frozenTurns = enemyTeam.units[activeUnit].durations[selectedAction];
				}
				if(playerTurn)
				{
					enemyTeam.units[selectedUnit].frozenTurns = playerTeam.units[activeUnit].durations[selectedAction];
				}
				break;

			case 3:
				if(!playerTurn)
				{
					playerTeam.units[selectedUnit].weakTurns = enemyTeam.units[activeUnit].durations[selectedAction];
				}
				if(playerTurn)
				{
					enemyTeam.units[selectedUnit].weakTurns = playerTeam.units[activeUnit].durations[selectedAction];
				}
                break;

			// Arrow and Fire return early: their damage, message and next turn come from
			// stepTowards and applyHit, not SpellTask.
			case 4:
			case 5:
				startMoveAnimation();
				return;
			}
		}
		if(actionSucceeded)
		{
			// The spell name is printed one letter per line below "Sp:", and four-letter names
			// such as Hold and Weak leave the sixth line blank.
			if(actionNames[selectedAction].length() == 5)
			{
				showMessage("Sp:",  " ".concat(String.valueOf(actionNames[selectedAction].charAt(0))),  " ".concat(String.valueOf(actionNames[selectedAction].charAt(1))), " ".concat(String.valueOf(actionNames[selectedAction].charAt(2))), " ".concat(String.valueOf(actionNames[selectedAction].charAt(3))), " ".concat(String.valueOf(actionNames[selectedAction].charAt(4))), colorRed);
			}
			else
			{
				showMessage("Sp:", " ".concat(String.valueOf(actionNames[selectedAction].charAt(0))),  " ".concat(String.valueOf(actionNames[selectedAction].charAt(1))), " ".concat(String.valueOf(actionNames[selectedAction].charAt(2))), " ".concat(String.valueOf(actionNames[selectedAction].charAt(3))), " ", colorRed);
			}
		}
		if(!actionSucceeded)
		{
			showMessage(" F", " A", " I", " L", " E", " D", colorRed);
			// With -1, no spell line is highlighted when the menu is next drawn.
			selectedAction = -1;
		}

		flashStep = 1;
		spellTask = new SpellTask(this);
		timer.schedule(spellTask, 0, 700);
	}

	private void showMessage(String msg1, String msg2, String msg3, String msg4, String msg5, String msg6, int pixelColor)
	{
		backGraphics.setColor(colorBlack);
		backGraphics.setClip(infoX, infoY, infoWidth, infoHeight);
		backGraphics.fillRect(infoX, infoY, infoWidth, infoHeight);

		backGraphics.setColor(pixelColor);

		backGraphics.drawString(msg1, 78, 1, Graphics.TOP | Graphics.LEFT);
		backGraphics.drawString(msg2, 78, 11, Graphics.TOP | Graphics.LEFT);
		backGraphics.drawString(msg3, 78, 21, Graphics.TOP | Graphics.LEFT);
		backGraphics.drawString(msg4, 78, 31, Graphics.TOP | Graphics.LEFT);
		backGraphics.drawString(msg5, 78, 41, Graphics.TOP | Graphics.LEFT);
		backGraphics.drawString(msg6, 78, 51, Graphics.TOP | Graphics.LEFT);
		repaint(infoX, infoY, infoWidth, infoHeight);
	}

	/**
	 * Draws one frame of the spell flash. On success the image jitters up to 4 pixels each way
	 * over the target, an ally for Speed and Power and an opponent otherwise. On failure it sits
	 * over the caster and slides down 4 pixels per frame, from 6 above its usual offset at step 1
	 * to 10 below at step 5.
	 */
	final void drawSpellEffect()
	{
		int flashX = 0;
		int flashY = 0;
		byte targetX = 0;
		byte targetY = 0;

		if(actionSucceeded)
		{
			Random random = new Random();
			int randomValue = random.nextInt() & Integer.MAX_VALUE;
			flashX = randomValue % 5;
			randomValue = random.nextInt() & Integer.MAX_VALUE;
			flashY = randomValue % 5;
			randomValue = random.nextInt() & Integer.MAX_VALUE;
			if(randomValue % 2 == 0)
			{
				flashX *= -1;
			}
			randomValue = random.nextInt() & Integer.MAX_VALUE;
			if(randomValue % 2 == 0)
			{
				flashY *= -1;
			}
			if(selectedAction < 2)
			{
				if(playerTurn)
				{
					targetX = colPixels[playerTeam.units[selectedUnit].col];
					targetY = rowPixels[playerTeam.units[selectedUnit].row];
				}
				if(!playerTurn)
				{
					targetX = colPixels[enemyTeam.units[selectedUnit].col];
					targetY = rowPixels[enemyTeam.units[selectedUnit].row];
				}
			}
			else
			{
				if(!playerTurn)
				{
					targetX = colPixels[playerTeam.units[selectedUnit].col];
					targetY = rowPixels[playerTeam.units[selectedUnit].row];
				}
				if(playerTurn)
				{
					targetX = colPixels[enemyTeam.units[selectedUnit].col];
					targetY = rowPixels[enemyTeam.units[selectedUnit].row];
				}
			}
		}
		else
		{
			flashY = flashStep*4 - 10;
			if(playerTurn)
			{
			    targetX = colPixels[playerTeam.units[activeUnit].col];
				targetY = rowPixels[playerTeam.units[activeUnit].row];
			}
			if(!playerTurn)
			{
			    targetX = colPixels[enemyTeam.units[activeUnit].col];
				targetY = rowPixels[enemyTeam.units[activeUnit].row];
			}
		}
		redrawBoard(true);
		backGraphics.drawImage(spellImage, targetX+flashX, targetY-10+flashY, Graphics.TOP | Graphics.LEFT);
		repaint();
		serviceRepaints();
	}


	/**
	 * Locks input and starts the swing: AttackAnimTask runs stepAttackAnim at once and again 800
	 * ms later.
	 */
	private void startAttackAnim()
	{
		animStep = 1;
		inputLocked = true;
		animTask = new AttackAnimTask(this);
		timer.schedule(animTask, 0, 800);
	}

	/**
	 * The first tick raises the attacker's grid value by one to show its attack frame, and the
	 * second lowers it back; the effect then follows by kind: kind 1 melee, kind 2 a projectile,
	 * and kind 3 its spell, or a melee hit for a player kind 3 that stepped into an enemy.
	 */
	final void stepAttackAnim()
	{
		if(playerTurn)
		{
			if(animStep == 1)
			{
				grid[playerTeam.units[activeUnit].row][playerTeam.units[activeUnit].col]++;
			}
			else
			{
				grid[playerTeam.units[activeUnit].row][playerTeam.units[activeUnit].col]--;
			}
		}
		if(!playerTurn)
		{
			if(animStep == 1)
			{
				grid[enemyTeam.units[activeUnit].row][enemyTeam.units[activeUnit].col]++;
			}
			else
			{
				grid[enemyTeam.units[activeUnit].row][enemyTeam.units[activeUnit].col]--;
			}
		}
		redrawBoard(true);
		animStep++;
		if(animStep == 3)
		{
			animTask.cancel();
			animTask = null;
			if(playerTurn)
			{
				if(playerTeam.units[activeUnit].kind == 1)
				{
					resolveAttack();
				}
				else if(playerTeam.units[activeUnit].kind == 2)
				{
					startProjectileAnim(colPixels[playerTeam.units[activeUnit].col], rowPixels[playerTeam.units[activeUnit].row]);
				}
				else if(playerTeam.units[activeUnit].kind == 3)
				{
					if(spellPending)
					{
						spellPending = false;
						showActionResult();
					}
					else
					{
						resolveAttack();
					}
				}
			}
			else if(!playerTurn)
			{
				if(enemyTeam.units[activeUnit].kind == 1)
				{
					resolveAttack();
				}
				else if(enemyTeam.units[activeUnit].kind == 2)
				{
					startProjectileAnim(colPixels[enemyTeam.units[activeUnit].col], rowPixels[enemyTeam.units[activeUnit].row]);
				}
				else if(enemyTeam.units[activeUnit].kind == 3)
				{
					showActionResult();
				}
			}
		}
	}

	/**
	 * Switches the cursor to pixel coordinates 5 pixels above the shooter's cell and aims 5 pixels
	 * above the target's; when the columns differ, the start is pushed 10 pixels towards the
	 * target, and moveDir records the direction for ProjectileTask's stop test.
	 */
	private void startProjectileAnim(byte x, byte y)
	{
		backGraphics.setColor(colorRed);
		cursorX = x;
		cursorY = (byte)(y-5);
		if(playerTurn)
		{
			targetX = colPixels[enemyTeam.units[selectedUnit].col];
			targetY = (byte)(rowPixels[enemyTeam.units[selectedUnit].row] - 5);
		}
		else
		{
			targetX = colPixels[playerTeam.units[selectedUnit].col];
			targetY = (byte)(rowPixels[playerTeam.units[selectedUnit].row] - 5);
		}

		if(targetX < cursorX)
		{
			moveDir = 1;
			cursorX-=10;
		}
		else if(targetX > cursorX)
		{
			moveDir = -1;
			cursorX+=10;
		}
		else if(targetX == cursorX)
		{
			moveDir = 0;
		}

		animTask = new ProjectileTask(this);
		timer.schedule(animTask, 0, 300);
	}

	/**
	 * Draws one segment from the cursor towards the target and moves the cursor to its end: the
	 * longer axis moves 15 pixels and the other is scaled by the slope and truncated, so from 10
	 * pixels left and 40 below the target the step is 3 right and 15 up.
	 */
	final void moveProjectile()
	{
		int scaleY = cursorY - targetY;
		int scaleX = cursorX - targetX;
		int distanceX = 15;
		int distanceY = 15;	

		// Same column: a straight vertical step, upwards when the cursor is below the target.
		if(scaleX == 0)
		{
			if(scaleY > 0)
			{
				distanceY = -15;
			}
			distanceX = 0;
		}
		else
		{
			if(scaleX > 0)
			{
				distanceX *= -1;
			}
			if(java.lang.Math.abs(scaleY) > java.lang.Math.abs(scaleX))
			{
				distanceY = distanceX;
				distanceX = distanceY * scaleX / scaleY;
				if(scaleX < 0 && scaleY > 0 || scaleX > 0 && scaleY < 0)
				{
					distanceY *= -1;
					distanceX *= -1;
				}
			}
			else
			{
				distanceY = distanceX * scaleY / scaleX;
			}
		}
		redrawBoard(true);
		backGraphics.drawLine(cursorX, cursorY, cursorX+distanceX, cursorY+distanceY);
		repaint(cursorX, cursorY, cursorX+distanceX, cursorY+distanceY);
		cursorX += distanceX;
		cursorY += distanceY;
	}

	/**
	 * With statusVisible false, shows an enemy's hp and hit chance: 50 plus the speed difference,
	 * or the power difference for a kind 3 Fire, clamped to 10..90, or 100 for a kind 3 Arrow,
	 * while kind 3 Hold and Weak show hp only. With true, shows an own unit's hp and damage. It
	 * then redraws the map, marks the cell red and draws units without a new background, so the
	 * mark stays.
	 */
	private void showCombatInfo(byte x, byte y, byte tunnusId, boolean statusVisible)
	{
		int minRoll = 1;
		int chance = 0;

		String effect = "";

		if(!statusVisible)
		{
	        if(playerTeam.units[activeUnit].kind == 3 && selectedAction == 5)
	        {
	            chance = 50+(playerTeam.units[activeUnit].power - enemyTeam.units[tunnusId].power);
	        }
	        else
	        {
	            chance = 50+(playerTeam.units[activeUnit].speed - enemyTeam.units[tunnusId].speed);
	        }
            if(chance >= 90)
			{
				chance = 90;
			}
            if(chance <= 10)
			{
				chance = 10;
			}
			if(selectedAction == 4 && playerTeam.units[activeUnit].kind == 3)
			{
				chance = 100;
			}
			if(playerTeam.units[activeUnit].kind == 3)
			{
				if(selectedAction != 4 && selectedAction != 5)
				{
					showMessage("Hp:", "".concat(String.valueOf(enemyTeam.units[tunnusId].hp)), "", "", "", "", colorWhite);
				}
				else
				{
					showMessage("Hp:", "".concat(String.valueOf(enemyTeam.units[tunnusId].hp)), "Hit:", "".concat(String.valueOf(chance)), "%", "", colorWhite);
				}
			}
			else
			{
				showMessage("Hp:", "".concat(String.valueOf(enemyTeam.units[tunnusId].hp)), "Hit:", "".concat(String.valueOf(chance)), "%", "", colorWhite);
			}
		}
		else
		{
            if(playerTeam.units[tunnusId].speedTurns > 0)
            {
                effect = " S:".concat(String.valueOf(playerTeam.units[tunnusId].speedTurns));
            }
            if(playerTeam.units[tunnusId].weakTurns > 0)
            {
                effect = effect+" W:".concat(String.valueOf(playerTeam.units[tunnusId].weakTurns));
            }
            if(playerTeam.units[tunnusId].powerTurns > 0)
            {
                effect += " P:".concat(String.valueOf(playerTeam.units[tunnusId].powerTurns));
            }
			// A powered unit deals exactly base+spread, so one value is shown; otherwise the range
			// is base+1 to base+spread, for example 3 - 6 for base 2 and spread 4.
			if(playerTeam.units[tunnusId].powerTurns > 0)
            {
                showMessage("Hp:", "".concat(String.valueOf(playerTeam.units[tunnusId].hp)), " D:", "".concat(String.valueOf(playerTeam.units[tunnusId].damageSpread + playerTeam.units[tunnusId].damageBase)), "", "", colorWhite);
	        }
			else
			{
				showMessage("Hp:", String.valueOf(playerTeam.units[tunnusId].hp), " D:", " "+(minRoll + playerTeam.units[tunnusId].damageBase), " -", " "+(playerTeam.units[tunnusId].damageSpread + playerTeam.units[tunnusId].damageBase), colorWhite);
			}
		}
		backGraphics.setClip(mapClipX, mapClipY, mapClipWidth, mapClipHeight);
		backGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		backGraphics.setColor(colorRed);
		backGraphics.setClip(colPixels[x],rowPixels[y],cellSize+1,cellSize+1);
		backGraphics.fillRect(colPixels[x],rowPixels[y],cellSize,cellSize);
		repaint(colPixels[x],rowPixels[y],cellSize,cellSize);
		redrawBoard(false);
  	}

	/**
	 * Selection sort of the four player unit indices by row, top first: a placed unit's row is set
	 * to 9 so it drops out, and ties keep the lower index, so rows 3, 1, 3, 0 give the order 3, 1,
	 * 0, 2. Dead units are included and skipped later by cycleSelection.
	 */
	private void sortPlayerOrder()
	{
		byte rowOrder = 0;
	  	byte[] rows = {0,0,0,0};
	  	byte workingRow = 0;
		byte placed = 9; 
		for(byte i = 0; i < 4; i++)
		{
	    	rows[i] = playerTeam.units[i].row;
	  	}
	  	for(byte i = 0; i < 4; i++)
	  	{
	    	byte bestRow = 9;
	    	for(byte ii = 0; ii < 4; ii++)
	    	{
	      		if(rows[ii] < bestRow)
	      		{
					workingRow = ii;
					bestRow = playerTeam.units[ii].row;
	      		}
	    	}
			playerOrder[rowOrder] = workingRow;
	    	rows[workingRow] = placed;
	    	rowOrder++;
	  	}
	}

	/**
	 * The same row ordering for the enemy units, filling enemyOrder.
	 */
	private void sortEnemyOrder()
	{
		byte rowOrder = 0;
	  	byte[] rows = {0,0,0,0};
	  	byte workingRow = 0;
		byte placed = 9; 
		for(byte i = 0; i < 4; i++)
		{
	    	rows[i] = enemyTeam.units[i].row;
	  	}
	  	for(byte i = 0; i < 4; i++)
	  	{
	    	byte bestRow = 9;
	    	for(byte ii = 0; ii < 4; ii++)
	    	{
	      		if(rows[ii] < bestRow)
	      		{
					workingRow = ii;
					bestRow = enemyTeam.units[ii].row;
	      		}
	    	}
			enemyOrder[rowOrder] = workingRow;
	    	rows[workingRow] = placed;
	    	rowOrder++;
	  	}
	}

	/**
	 * Moves orderIndex one place, forward for 8 and back for 2, wrapping within 0..3 and repeating
	 * until it lands on a living unit, then shows that unit's info and highlight; it walks own
	 * units for a kind 3 Speed or Power and enemy units otherwise.
	 */
	private void cycleSelection(byte direction)
	{
		if (selectedAction < 2 && playerTeam.units[activeUnit].kind == 3)
		{
			do
			{
				if(direction == 8)
				{
					orderIndex++;
				}
				if(direction == 2)
				{
					orderIndex--;
				}
				if(orderIndex > 3)
				{
					orderIndex = 0;
				}
				if(orderIndex < 0)
				{
					orderIndex = 3;
				}
			}
            while(playerTeam.units[playerOrder[orderIndex]].alive == false);
			showCombatInfo(playerTeam.units[playerOrder[orderIndex]].col, playerTeam.units[playerOrder[orderIndex]].row, playerOrder[orderIndex], true);
		}
		else
		{
			do
			{
				if(direction == 8)
				{
					orderIndex++;
				}
				if(direction == 2)
				{
					orderIndex--;
				}
				if(orderIndex > 3)
				{
					orderIndex = 0;
				}
				if(orderIndex < 0)
				{
					orderIndex = 3;
				}
			}
            while(enemyTeam.units[enemyOrder[orderIndex]].alive == false);
			showCombatInfo(enemyTeam.units[enemyOrder[orderIndex]].col, enemyTeam.units[enemyOrder[orderIndex]].row, enemyOrder[orderIndex], false);
		}
	}

    /**
     * Redraws every occupied cell into the map area, optionally over a fresh background, then
     * repaints the map; units are drawn by clipping a 20 by 20 window and shifting swordsImage
     * left 20 pixels per grid value, so value 6 shows the frame 120 pixels in.
     */
    void redrawBoard(boolean drawBackground)
    {
		if(drawBackground)
		{
  			backGraphics.setClip(mapClipX, mapClipY, mapClipWidth, mapClipHeight);
  			backGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

        for(byte y = 0; y < 6; y++)
        {
            for(byte x = 0; x < 9; x++)
            {
                if(grid[y][x] != -1)
                {
  				    backGraphics.setClip(mapClipX, mapClipY, mapClipWidth, mapClipHeight);
  				    if(grid[y][x] == 20)
  				    {
    					backGraphics.drawImage(treeImage, colPixels[x], rowPixels[y], Graphics.VCENTER | Graphics.LEFT);
  				    }
                    else if (grid[y][x] == 21)
                    {
                        backGraphics.drawImage(graveImage, colPixels[x], rowPixels[y], Graphics.VCENTER | Graphics.LEFT);
                    }
  				    else
  				    {
  				        backGraphics.setClip(colPixels[x]-5,rowPixels[y]-15,20,20);
  				        backGraphics.drawImage(swordsImage, (colPixels[x]-(20*grid[y][x])-5)  , (rowPixels[y]-7), Graphics.VCENTER | Graphics.LEFT);
                      	// The freeze overlay is drawn over every frozen unit of both teams.
                      	for(byte i = 0; i < 4; i++)
                      	{
                    		if(playerTeam.units[i].frozenTurns > 0)
                    		{
                    			backGraphics.drawImage(spellImage, colPixels[playerTeam.units[i].col], rowPixels[playerTeam.units[i].row]-10, Graphics.TOP | Graphics.LEFT);
                    		}
							if(enemyTeam.units[i].frozenTurns > 0)
                    		{
                    			backGraphics.drawImage(spellImage, colPixels[enemyTeam.units[i].col], rowPixels[enemyTeam.units[i].row]-10, Graphics.TOP | Graphics.LEFT);
                    		}
                  		}
  				    }
  				}
              }
        }
  		// Leaves the clip on the map area for whatever draws next.
  		backGraphics.setClip(mapClipX, mapClipY, mapClipWidth, mapClipHeight);

        repaint(mapClipX, mapClipY, mapClipWidth, mapClipHeight);
    }
}
