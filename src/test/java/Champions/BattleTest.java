package Champions;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Battles from Fight to their result, and what follows them, as a user plays them. */
public class BattleTest
{
	static final int[][] MOVE_KEYS = {{49, 50, 51}, {52, 0, 54}, {55, 56, 57}};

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

	static int num(Object o, String name)
	{
		Object v = Phone.field(o, name);
		return v instanceof Boolean ? ((Boolean)v ? 1 : 0) : ((Number)v).intValue();
	}

	static Object fight(String party, String opponent)
	{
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
			if(Phone.current() != battle)
				return false;
			if(num(battle, "awaitingInput") == 1 && num(battle, "animating") == 0 && num(battle, "inputLocked") == 0)
				return true;
			Phone.sync();
		}
		throw new AssertionError("the battle stalled");
	}

	/** The key that steps the active unit toward the nearest living enemy, or * to pass when every way is blocked. */
	static int stepKey(Object battle, Object unit)
	{
		int col = num(unit, "col"), row = num(unit, "row"), best = 99, dx = 0, dy = 0;
		for(Object enemy : units(battle, "enemyTeam"))
		{
			int distance = Math.max(Math.abs(num(enemy, "col") - col), Math.abs(num(enemy, "row") - row));
			if(num(enemy, "alive") == 1 && distance < best)
			{
				best = distance;
				dx = Integer.signum(num(enemy, "col") - col);
				dy = Integer.signum(num(enemy, "row") - row);
			}
		}
		byte[][] grid = (byte[][])Phone.field(battle, "grid");
		int[][] steps = {{dx, dy}, {dx, 0}, {0, dy}, {dx, 1}, {dx, -1}, {1, dy}, {-1, dy}};
		for(int[] step : steps)
		{
			int c = col + step[0], r = row + step[1];
			boolean free = (step[0] != 0 || step[1] != 0) && c >= 0 && c < 9 && r >= 0 && r < 6 && grid[r][c] != 20;
			for(Object own : units(battle, "playerTeam"))
				if(num(own, "alive") == 1 && num(own, "col") == c && num(own, "row") == r)
					free = false;
			if(free)
				return MOVE_KEYS[step[1] + 1][step[0] + 1];
		}
		return 42;
	}

	/** Plays the active unit's turn: a Fighter steps or strikes, a Ranger shoots, a Wizard casts Fire. */
	static void act(Object battle)
	{
		Object unit = units(battle, "playerTeam")[num(battle, "activeUnit")];
		int kind = num(unit, "kind");
		if(kind == 1)
		{
			Phone.key(stepKey(battle, unit));
			return;
		}
		Phone.key(53);
		while(kind == 3 && num(battle, "selectedAction") != 5)
			Phone.key(56);
		if(kind == 3)
			Phone.key(53);
		Phone.key(53);
	}

	static void playToEnd(Object battle)
	{
		for(int turn = 0; turn < 300 && awaitPlayerTurn(battle); turn++)
			act(battle);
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
		assertTrue("trees: " + trees, trees >= 4 && trees <= 7);
		for(Object unit : units(battle, "playerTeam"))
			assertEquals(num(unit, "kind") * 4 - 4, grid[num(unit, "row")][num(unit, "col")]);
		for(Object unit : units(battle, "enemyTeam"))
			assertEquals(num(unit, "kind") * 4 - 2, grid[num(unit, "row")][num(unit, "col")]);

		Object[] own = units(battle, "playerTeam"), enemies = units(battle, "enemyTeam");
		playToEnd(battle);
		int ownAlive = 0, enemiesAlive = 0;
		for(int i = 0; i < 4; i++)
		{
			ownAlive += num(own[i], "alive");
			enemiesAlive += num(enemies[i], "alive");
		}
		assertTrue(ownAlive == 0 || enemiesAlive == 0);
		Object result = Phone.current();
		int score = num(result, "mode");
		assertEquals(-1, num(result, "state"));
		assertEquals(ownAlive == 0 ? 4 - enemiesAlive : 6 + ownAlive, score);
	}
}
