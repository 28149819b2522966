/*
 * Checks the battle rules on a live battle screen. Each test starts a new game with a Fighter,
 * Ranger, Wizard, Fighter party and enters the first fight. It then sets unit and battle fields
 * through Phone and calls the battle's methods resolveAttack, nextTurn and pickActiveUnit
 * directly. Results are read back with BattleTest.num.
 */
package Champions;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The battle rules, on a battle that the game has started and that waits for the player's move. */
public class BattleRulesTest
{
	/**
	 * battle is the BattleCanvas; own and enemies are the units arrays of its two teams, indexed
	 * as activeUnit and selectedUnit are.
	 */
	Object battle;
	Object[] own, enemies;

	@Before
	public void startBattle()
	{
		Phone.start();
		GameTest.toMenu("Champions");
		GameTest.randomParty("Heroes", 1, 2, 3, 1);
		battle = BattleTest.fight("Heroes", "Loosers");
		own = BattleTest.units(battle, "playerTeam");
		enemies = BattleTest.units(battle, "enemyTeam");
	}

	/**
	 * Invokes a no-argument method declared on the battle's own class, private or not.
	 */
	void call(String method)
	{
		Phone.call(battle, battle.getClass(), method);
	}

	/** Player unit 0 attacks enemy unit 0 a hundred times; returns the damage of each hit, 0 for a miss. */
	int[] attacks(int speed, int targetSpeed, int weak, int power)
	{
		// Fixes the attacker as player unit 0 and the target as enemy unit 0 before resolveAttack
		// runs.
		Phone.set(battle, "ended", 1);
		Phone.set(battle, "playerTurn", 1);
		Phone.set(battle, "activeUnit", 0);
		Phone.set(battle, "selectedUnit", 0);
		Phone.set(own[0], "speed", speed);
		// With damageBase 6 and damageSpread 10, the tests below expect every hit to deal between
		// 7 and 16.
		Phone.set(own[0], "damageSpread", 10);
		Phone.set(own[0], "damageBase", 6);
		Phone.set(own[0], "weakTurns", weak);
		Phone.set(own[0], "powerTurns", power);
		Phone.set(enemies[0], "speed", targetSpeed);
		Phone.set(enemies[0], "alive", 1);
		int[] damage = new int[100];
		for(int i = 0; i < damage.length; i++)
		{
			// hp is reset to 1000 before each attack, so the drop measures that single hit, and 0
			// means a miss.
			Phone.set(enemies[0], "hp", 1000);
			call("resolveAttack");
			damage[i] = 1000 - BattleTest.num(enemies[0], "hp");
		}
		return damage;
	}

	@Test
	public void hitChanceIsClampedAndDamageStaysInTheAttackersRange()
	{
		// least starts at 99, above any hit this attacker can deal.
		int misses = 0, least = 99, most = 0;
		// Three rounds of attacks give 300 attacks at speed 90 against speed 10. At a chance of 90
		// that is about 30 misses, so 1 to 59 misses passes, while a sure hit or a coin flip
		// fails.
		for(int i = 0; i < 3; i++)
			for(int damage : attacks(90, 10, 0, 0))
			{
				if(damage == 0) misses++;
				else { least = Math.min(least, damage); most = Math.max(most, damage); }
			}
		assertTrue("a 90% chance misses now and then", misses > 0 && misses < 60);
		assertEquals(7, least);
		assertEquals(16, most);
		int hits = 0;
		for(int i = 0; i < 3; i++)
			for(int damage : attacks(10, 90, 0, 0))
				if(damage > 0) hits++;
		assertTrue("a 10% chance hits now and then", hits > 0 && hits < 60);
		// weakTurns 1 pins every hit to the bottom of the range, 7; powerTurns 1 pins it to the
		// top, 16.
		for(int damage : attacks(90, 10, 1, 0))
			assertTrue(damage == 0 || damage == 7);
		for(int damage : attacks(90, 10, 0, 1))
			assertTrue(damage == 0 || damage == 16);
	}

	/** Leaves player unit 0 the only one with an action, the enemy slower than every player unit. */
	void onlyFirstUnitToAct()
	{
		// Every status is cleared on all eight units, so settings from an earlier case in the same
		// test do not carry over.
		for(int i = 0; i < 4; i++)
		{
			Phone.set(own[i], "actionsLeft", i == 0 ? 1 : 0);
			Phone.set(enemies[i], "actionsLeft", 0);
			Phone.set(own[i], "speed", 50);
			Phone.set(enemies[i], "speed", 0);
			for(String status : new String[] {"holding", "extraMove", "speedTurns", "weakTurns", "powerTurns", "frozenTurns"})
			{
				Phone.set(own[i], status, 0);
				Phone.set(enemies[i], status, 0);
			}
		}
	}

	@Test
	public void spellTurnsCountDownAndPowerAndWeakCancel()
	{
		onlyFirstUnitToAct();
		// Weak 3 against power 1 ends at 1 and 0: weak drops by two while power is used up, and
		// the reverse case mirrors it.
		Phone.set(own[0], "weakTurns", 3);
		Phone.set(own[0], "powerTurns", 1);
		call("nextTurn");
		assertEquals(1, BattleTest.num(own[0], "weakTurns"));
		assertEquals(0, BattleTest.num(own[0], "powerTurns"));

		onlyFirstUnitToAct();
		Phone.set(own[0], "weakTurns", 1);
		Phone.set(own[0], "powerTurns", 3);
		call("nextTurn");
		assertEquals(0, BattleTest.num(own[0], "weakTurns"));
		assertEquals(1, BattleTest.num(own[0], "powerTurns"));

		onlyFirstUnitToAct();
		// The first nextTurn spends one turn of Speed and gives unit 0 a second action marked as
		// an extra move; the second nextTurn uses that move and leaves speedTurns at 1.
		Phone.set(own[0], "speedTurns", 2);
		call("nextTurn");
		assertEquals(1, BattleTest.num(own[0], "speedTurns"));
		assertEquals(2, BattleTest.num(own[0], "actionsLeft"));
		assertEquals(1, BattleTest.num(own[0], "extraMove"));
		call("nextTurn");
		assertEquals("Speed's extra move does not spend a turn of it", 1, BattleTest.num(own[0], "speedTurns"));

		onlyFirstUnitToAct();
		// Frozen for 2 drops to 1 and unit 0 loses its move, so the active unit becomes player
		// unit 3 instead of staying on unit 0.
		Phone.set(own[0], "frozenTurns", 2);
		call("nextTurn");
		assertEquals(1, BattleTest.num(own[0], "frozenTurns"));
		assertEquals("a held unit loses its move", 3, BattleTest.num(battle, "activeUnit"));
	}

	@Test
	public void fastestActsFirstAndHoldingUnitsLast()
	{
		for(int i = 0; i < 4; i++)
		{
			// Own speeds run 30, 40, 50, 60 and enemy speeds 35, 45, 55, 65, each unit with one
			// action and none holding.
			Phone.set(own[i], "speed", 30 + 10 * i);
			Phone.set(enemies[i], "speed", 35 + 10 * i);
			Phone.set(own[i], "actionsLeft", 1);
			Phone.set(enemies[i], "actionsLeft", 1);
			Phone.set(own[i], "holding", 0);
			Phone.set(enemies[i], "holding", 0);
		}
		// Enemy 3 at 65 is the fastest, so the enemy side (playerTurn 0) moves with unit 3.
		call("pickActiveUnit");
		assertEquals(0, BattleTest.num(battle, "playerTurn"));
		assertEquals(3, BattleTest.num(battle, "activeUnit"));

		// Once enemy 3 holds, the fastest unit not holding is own unit 3 at 60.
		Phone.set(enemies[3], "holding", 1);
		call("pickActiveUnit");
		assertEquals(1, BattleTest.num(battle, "playerTurn"));
		assertEquals(3, BattleTest.num(battle, "activeUnit"));

		for(int i = 0; i < 4; i++)
		{
			Phone.set(own[i], "actionsLeft", 0);
			Phone.set(enemies[i], "actionsLeft", 0);
		}
		// Only enemy 3 (speed 65) and own unit 1 (speed 40) have actions, both holding: the slower
		// one goes, and its holding flag is cleared.
		Phone.set(enemies[3], "actionsLeft", 1);
		Phone.set(own[1], "actionsLeft", 1);
		Phone.set(own[1], "holding", 1);
		call("pickActiveUnit");
		assertEquals("the slowest holder goes first", 1, BattleTest.num(battle, "playerTurn"));
		assertEquals(1, BattleTest.num(battle, "activeUnit"));
		assertEquals(0, BattleTest.num(own[1], "holding"));

		// A holder killed before its held turn holds nobody back: once all are spent, both teams refill.
		Phone.set(enemies[3], "holding", 0);
		Phone.set(enemies[0], "holding", 1);
		Phone.set(battle, "ended", 1);
		Phone.set(battle, "playerTurn", 1);
		Phone.set(battle, "activeUnit", 0);
		Phone.set(battle, "selectedUnit", 0);
		// The attack repeats because it can miss; with hp 1 any hit kills.
		while(BattleTest.num(enemies[0], "alive") == 1)
		{
			Phone.set(enemies[0], "hp", 1);
			call("resolveAttack");
		}
		// Every unit is now out of actions, with enemy 0 dead but still flagged holding. Own unit
		// 0 getting an action back shows the teams were refilled.
		for(int i = 0; i < 4; i++)
		{
			Phone.set(own[i], "actionsLeft", 0);
			if(i > 0) Phone.set(enemies[i], "actionsLeft", 0);
		}
		call("pickActiveUnit");
		assertEquals(1, BattleTest.num(own[0], "actionsLeft"));
	}

	@Test
	public void endScoreCountsKillsInALossAndSurvivorsInAWin() throws Exception
	{
		// No living player units against one enemy: nextTurn ends the battle as a loss scoring 4 -
		// 1 = 3, and opponent team 1 gets two points.
		Phone.set(Phone.field(battle, "playerTeam"), "aliveCount", 0);
		Phone.set(Phone.field(battle, "enemyTeam"), "aliveCount", 1);
		call("nextTurn");
		assertEquals(3, BattleTest.num(Phone.awaitClass("GameCanvas"), "mode"));
		assertEquals(2, BattleTest.points(1));

		// startBattle is run again by hand for a fresh game and battle for the win case.
		startBattle();
		// Three survivors win with 6 + 3 = 9, and team 0, the player's, gets the two points.
		Phone.set(Phone.field(battle, "playerTeam"), "aliveCount", 3);
		Phone.set(Phone.field(battle, "enemyTeam"), "aliveCount", 0);
		call("nextTurn");
		assertEquals(9, BattleTest.num(Phone.awaitClass("GameCanvas"), "mode"));
		assertEquals(2, BattleTest.points(0));
	}
}
