/*
 * Plays whole battles through the emulator's keys and checks the score and saved state that
 * follow. fight opens a battle from the menu and dismisses its intro. awaitPlayerTurn polls the
 * battle's fields until a player unit may act. act picks keys for that unit by its kind, with
 * stepKey choosing a Fighter's step, and playToEnd repeats the two until the battle screen gives
 * way to the result. League points and season state are read from and written to the "vara kamaa"
 * record store as colon-separated fields.
 */
package Champions;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Battles from Fight to their result, and what follows them, as a user plays them. */
public class BattleTest
{
	/**
	 * Keypad codes of the keys 1 to 9, laid out as on the keypad and indexed [dy + 1][dx + 1]. The
	 * centre 0 is never returned, since a zero step is never free.
	 */
	static final int[][] MOVE_KEYS = {{49, 50, 51}, {52, 0, 54}, {55, 56, 57}};
	/**
	 * Counts Fighter turns that changed the unit's square; the test that reads it resets it first.
	 */
	static int moves;

	@Before
	public void startGame()
	{
		Phone.start();
		GameTest.toMenu("Champions");
	}

	static Object[] units(Object battle, String team)
	{
		return (Object[])Phone.field(Phone.field(battle, team), "units");
	}

	/**
	 * Reads a byte, int or boolean field as an int, with booleans as 1 or 0.
	 */
	static int num(Object o, String name)
	{
		Object v = Phone.field(o, name);
		return v instanceof Boolean ? ((Boolean)v ? 1 : 0) : ((Number)v).intValue();
	}

	static Object fight(String party, String opponent)
	{
		// After checking the two team names on the intro, key 53 (the 5 key) closes it, and the
		// call waits for the first player turn.
		Phone.choose("Fight");
		Object battle = Phone.awaitClass("BattleCanvas");
		assertEquals(party, Phone.field(battle, "topName"));
		assertEquals(opponent, Phone.field(battle, "bottomName"));
		assertEquals(1, num(battle, "introShowing"));
		Phone.key(53);
		assertTrue(awaitPlayerTurn(battle));
		return battle;
	}

	/** Waits, at most a minute, for a player's unit to be asked to act; false once the battle has ended. */
	static boolean awaitPlayerTurn(final Object battle)
	{
		long end = System.currentTimeMillis() + 60000;
		while(System.currentTimeMillis() < end)
		{
			// The battle leaves the display once it ends, which is how false is returned.
			if(Phone.current() != battle)
				return false;
			// Keys are only sent when the battle waits for input, shows no animation and has input
			// unlocked; otherwise a sync lets the event thread run first.
			if(num(battle, "awaitingInput") == 1 && num(battle, "animating") == 0 && num(battle, "inputLocked") == 0)
				return true;
			Phone.sync();
		}
		throw new AssertionError("the battle stalled");
	}

	/** The key that steps the active unit toward the nearest living enemy, or * to pass when every way is blocked. */
	static int stepKey(Object battle, Object unit)
	{
		// best starts at 99, above any distance on the 9 by 6 grid.
		int col = num(unit, "col"), row = num(unit, "row"), best = 99, dx = 0, dy = 0;
		for(Object enemy : units(battle, "enemyTeam"))
		{
			// Chebyshev distance, so a diagonal step counts as one; on a tie the first living
			// enemy in the array is kept.
			int distance = Math.max(Math.abs(num(enemy, "col") - col), Math.abs(num(enemy, "row") - row));
			if(num(enemy, "alive") == 1 && distance < best)
			{
				best = distance;
				dx = Integer.signum(num(enemy, "col") - col);
				dy = Integer.signum(num(enemy, "row") - row);
			}
		}
		byte[][] grid = (byte[][])Phone.field(battle, "grid");
		// The direct step is tried first, then each axis alone, then sidesteps. For an enemy up
		// and to the right (dx 1, dy -1), a free diagonal maps to MOVE_KEYS[0][2], key 51.
		int[][] steps = {{dx, dy}, {dx, 0}, {0, dy}, {dx, 1}, {dx, -1}, {1, dy}, {-1, dy}};
		for(int[] step : steps)
		{
			int c = col + step[0], r = row + step[1];
			// A square is free when the step moves, stays within 9 columns and 6 rows, and holds
			// no tree (cell 20). Living own units block it too; enemy squares are not excluded.
			boolean free = (step[0] != 0 || step[1] != 0) && c >= 0 && c < 9 && r >= 0 && r < 6 && grid[r][c] != 20;
			for(Object own : units(battle, "playerTeam"))
				if(num(own, "alive") == 1 && num(own, "col") == c && num(own, "row") == r)
					free = false;
			if(free)
				return MOVE_KEYS[step[1] + 1][step[0] + 1];
		}
		// 42 is the * key, which passes the turn.
		return 42;
	}

	/** Plays the active unit's turn: a Fighter steps or strikes, a Ranger shoots, a Wizard casts Fire. */
	static void act(Object battle)
	{
		Object unit = units(battle, "playerTeam")[num(battle, "activeUnit")];
		int kind = num(unit, "kind");
		if(kind == 1)
		{
			// col * 10 + row identifies a square uniquely, since row stays below 6.
			int from = num(unit, "col") * 10 + num(unit, "row");
			Phone.key(stepKey(battle, unit));
			if(num(unit, "col") * 10 + num(unit, "row") != from)
				moves++;
			return;
		}
		// Rangers press 5 twice; a Wizard first presses key 56 (the 8 key) until selectedAction is
		// 5, and confirms with 5 before the final 5.
		Phone.key(53);
		if(kind == 3)
		{
			while(num(battle, "selectedAction") != 5)
				Phone.key(56);
			Phone.key(53);
		}
		Phone.key(53);
	}

	static void playToEnd(Object battle)
	{
		// The 300-turn bound makes a battle that never ends fail rather than hang.
		for(int turn = 0; turn < 300 && awaitPlayerTurn(battle); turn++)
			act(battle);
		// The result is a new GameCanvas, distinct from the battle object.
		assertNotSame(battle, Phone.awaitClass("GameCanvas"));
	}

	@Test
	public void fightPlaysToItsResult()
	{
		GameTest.randomParty("Heroes", 1, 2, 3, 1);
		Object battle = fight("Heroes", "Loosers");
		byte[][] grid = (byte[][])Phone.field(battle, "grid");
		int trees = 0;
		for(byte[] row : grid)
			for(byte cell : row)
				if(cell == 20) trees++;
		// Between 4 and 7 tree cells (value 20) are accepted.
		assertTrue("trees: " + trees, trees >= 4 && trees <= 7);
		// Each unit's square holds kind * 4 - 4 for the player's units and kind * 4 - 2 for the
		// enemy's, so a Wizard (kind 3) shows 8 or 10.
		for(Object unit : units(battle, "playerTeam"))
			assertEquals(num(unit, "kind") * 4 - 4, grid[num(unit, "row")][num(unit, "col")]);
		for(Object unit : units(battle, "enemyTeam"))
			assertEquals(num(unit, "kind") * 4 - 2, grid[num(unit, "row")][num(unit, "col")]);

		Object[] own = units(battle, "playerTeam"), enemies = units(battle, "enemyTeam");
		Object holder = own[num(battle, "activeUnit")];
		// Key 35, the # key, makes the active unit hold, so the next unit asked is a different
		// one. The * key then spends that unit's action.
		Phone.key(35);
		assertEquals(1, num(holder, "holding"));
		assertTrue(awaitPlayerTurn(battle));
		Object passer = own[num(battle, "activeUnit")];
		assertNotSame(holder, passer);
		Phone.key(42);
		assertEquals(0, num(passer, "actionsLeft"));
		moves = 0;
		playToEnd(battle);
		assertTrue(moves > 0);
		int ownAlive = 0, enemiesAlive = 0;
		for(int i = 0; i < 4; i++)
		{
			ownAlive += num(own[i], "alive");
			enemiesAlive += num(enemies[i], "alive");
		}
		assertTrue(ownAlive == 0 || enemiesAlive == 0);
		// The result screen keeps the score in mode, with state -1. A loss scores 4 minus the
		// enemies left and a win 6 plus own survivors; for example, 3 survivors give 9.
		Object result = Phone.current();
		int score = num(result, "mode");
		assertEquals(-1, num(result, "state"));
		assertEquals(ownAlive == 0 ? 4 - enemiesAlive : 6 + ownAlive, score);
	}

	static int points(int team) throws Exception
	{
		// Fields 4 to 19 of the save record hold the sixteen teams' points, so team 0's points are
		// in field 4.
		return Integer.parseInt(Phone.record("vara kamaa", 1).split(":")[4 + team]);
	}

	@Test
	public void afterTheBattlePointsAreAddedAndTheNextFightMeetsTheNextOpponent() throws Exception
	{
		GameTest.randomParty("Heroes", 1, 1, 1, 1);
		// Each of the four members is a Fighter with Str and Dex 90 and Int 10, seven digits per
		// member, strong enough to win; a win scores at least 7.
		Phone.setRecord("oma_joukkue", 1, "1909010190901019090101909010");
		Object battle = fight("Heroes", "Loosers");
		playToEnd(battle);
		int score = num(Phone.current(), "mode");
		assertTrue("score " + score, score >= 7);
		Phone.key(53);
		Phone.awaitTitle("Add " + score + " points");
		Phone.command("Choose");
		List stats = (List)Phone.awaitTitle("Fighter " + score);
		// Str is already 90, and +++ on it leaves both the stat and the points left unchanged.
		Phone.command("+++");
		stats = (List)Phone.awaitTitle("Fighter " + score);
		assertEquals("Str:\t90", stats.getString(0));
		// All points go into Int, row 2. At 0 points left +++ is gone, and the saved first member
		// shows Int 10 + score.
		for(int point = score; point > 0; point--)
		{
			((List)Phone.current()).setSelectedIndex(2, true);
			Phone.command("+++");
		}
		stats = (List)Phone.awaitTitle("Fighter 0");
		assertEquals("Int:\t" + (10 + score), stats.getString(2));
		assertFalse(Phone.commands(stats).contains("+++"));
		assertEquals("19090" + (10 + score), Phone.record("oma_joukkue", 1).substring(0, 7));
		Phone.command("Back");
		Phone.awaitTitle("Heroes");
		Phone.command("Back");
		Phone.awaitTitle("Season 1");
		// The win gave Heroes two points, shown first in the Bronze table, and the next Fight
		// meets the next opponent.
		assertEquals(2, points(0));
		Phone.choose("Situation");
		Phone.awaitTitle("Choose");
		Phone.choose("Bronze");
		assertEquals("1 Heroes 2", ((List)Phone.awaitTitle("Team")).getString(0));
		Phone.command("Back");
		Phone.awaitTitle("Choose");
		Phone.command("Back");
		Phone.awaitTitle("Season 1");
		fight("Heroes", "Beginners");
	}

	@Test
	public void surrenderAsksAndYesScoresALoss() throws Exception
	{
		GameTest.randomParty("Heroes", 2, 2, 2, 2);
		Object battle = fight("Heroes", "Loosers");
		// Key -6, a soft key, opens the PAUSE form; No returns to the same battle, and pausing the
		// app brings the form up again.
		Phone.key(-6);
		awaitPause();
		Phone.command("No");
		assertSame(battle, Phone.current());
		assertTrue(awaitPlayerTurn(battle));
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		awaitPause();
		Phone.command("Yes");
		Object result = Phone.awaitClass("GameCanvas");
		assertEquals(0, num(result, "mode"));
		// Two matches a league, two points to each winner: the opponent fought took this one.
		assertEquals(2, points(1));
		// Each league's four point totals add up to 4.
		for(int league = 0; league < 4; league++)
			assertEquals(4, points(4 * league) + points(4 * league + 1) + points(4 * league + 2) + points(4 * league + 3));
		Phone.key(53);
		Phone.awaitTitle("Season 1");
	}

	/** Starts again from a saved game in round 6, with these points and leagues for the sixteen teams. */
	static void savedAtRound6(int season, int highscore, String points, String leagues) throws Exception
	{
		GameTest.randomParty("Heroes", 1, 2, 3, 1);
		// Field 1 is the round, field 2 the season and field 3 the highscore; the points follow
		// from field 4 and the leagues from field 20.
		Phone.setRecord("vara kamaa", 1, "5:6:" + season + ":" + highscore + ":" + points + leagues);
		// Exit and restart make the game load this record in the same emulator.
		Phone.exit();
		Phone.restart();
		GameTest.toMenu("Season " + season);
	}

	/**
	 * The battle, hidden behind the PAUSE form, pauses the game once more while the emulator's event
	 * thread shows that form, and so shows it again: the second sync comes after that.
	 */
	static void awaitPause()
	{
		Phone.awaitTitle("PAUSE");
		Phone.sync();
		Phone.sync();
		Phone.awaitTitle("PAUSE");
	}

	static void surrender()
	{
		Phone.key(-6);
		awaitPause();
		Phone.command("Yes");
	}

	@Test
	public void seasonEndMovesTheLeagueLeaderUp() throws Exception
	{
		// Heroes lead league 0 with 10 points, so even a loss leaves them first.
		savedAtRound6(1, 100, "10:4:2:0:8:6:4:2:8:6:4:2:8:6:4:2:", "0:0:0:0:1:1:1:1:2:2:2:2:3:3:3:3:");
		fight("Heroes", "Freshman");
		surrender();
		// The season ends after the loss: state -7 shows first, then 0 after one key, then the
		// Season 2 menu.
		assertEquals(-7, num(Phone.awaitClass("GameCanvas"), "state"));
		Phone.key(53);
		assertEquals(0, num(Phone.current(), "state"));
		Phone.key(53);
		Phone.awaitTitle("Season 2");
		String[] state = Phone.record("vara kamaa", 1).split(":");
		// The new season restarts at round 1 with all points at 0, Heroes move to league 1, and
		// every league still has four teams.
		assertEquals("1", state[1]);
		int[] leagueSize = new int[4];
		for(int team = 0; team < 16; team++)
		{
			assertEquals("0", state[4 + team]);
			leagueSize[Integer.parseInt(state[20 + team])]++;
		}
		assertEquals("1", state[20]);
		assertEquals("[4, 4, 4, 4]", Arrays.toString(leagueSize));
		Phone.choose("Situation");
		Phone.awaitTitle("Choose");
		Phone.choose("Silver");
		assertEquals("1 Heroes 0", ((List)Phone.awaitTitle("Team")).getString(0));
	}

	@Test
	public void winningTheChampionsLeagueShowsTheChampionAndANewHighscore() throws Exception
	{
		// Heroes sit in league 3 with 10 points. After the loss they are champion: state 3 - 111
		// shows first, then 3.
		savedAtRound6(3, 100, "10:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:", "3:0:0:0:1:1:1:1:2:2:2:2:0:3:3:3:");
		fight("Heroes", "Lucky Ones");
		surrender();
		Object screen = Phone.awaitClass("GameCanvas");
		assertEquals(3 - 111, num(screen, "state"));
		Phone.key(53);
		assertEquals(3, num(screen, "state"));
		Phone.key(53);
		Phone.awaitTitle("Season 4");
		Phone.choose("Highscore");
		assertEquals(3, num(Phone.awaitClass("GameCanvas"), "state"));
		Phone.key(53);
		Phone.awaitTitle("Season 4");

		// A champion in more seasons than the highscore gets no new highscore.
		Phone.start();
		GameTest.toMenu("Champions");
		// Season 5 with highscore 4: state -20 shows, and the saved record keeps highscore 4 with
		// season 6 and round 1.
		savedAtRound6(5, 4, "10:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:", "3:0:0:0:1:1:1:1:2:2:2:2:0:3:3:3:");
		fight("Heroes", "Lucky Ones");
		surrender();
		screen = Phone.awaitClass("GameCanvas");
		assertEquals(-20, num(screen, "state"));
		Phone.key(53);
		Phone.awaitTitle("Season 6");
		assertTrue(Phone.record("vara kamaa", 1).startsWith("5:1:6:4:"));
	}
}
