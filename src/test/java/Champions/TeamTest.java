/*
 * Tests Team and Player directly, starting the emulator only where a record store is read. team
 * builds a Team from kind, strength and power triples for its four units. Each test then checks
 * the values that computeStats, initialize, useAction and pickAction derive from them.
 */
package Champions;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The team and player rules that a battle rests on. */
public class TeamTest
{
	static Team team(int... kindStrengthPower)
	{
		Team team = new Team();
		for(int i = 0; i < 4; i++)
		{
			team.units[i].kind = (byte)kindStrengthPower[3 * i];
			team.units[i].strength = (byte)kindStrengthPower[3 * i + 1];
			team.units[i].power = (byte)kindStrengthPower[3 * i + 2];
		}
		return team;
	}

	@Test
	public void computeStatsGivesEachKindItsHpAndDamageRange()
	{
		// A Fighter with strength 60 gets hp 30, spread 10 and base 6; a Ranger with 65 gets 32, 4
		// and 2; a Wizard with 35 and power 35 gets 15, 1 and 0.
		Team team = team(1, 60, 10, 2, 65, 10, 3, 35, 35, 1, 45, 10);
		// Dead unit 3 keeps actionsLeft -1 through computeStats, while the living fighter gets 1.
		team.units[3].alive = false;
		team.units[3].actionsLeft = -1;
		team.computeStats();
		Player fighter = team.units[0], ranger = team.units[1], wizard = team.units[2], weakFighter = team.units[3];
		assertEquals(Arrays.asList(30, 10, 6), Arrays.asList(fighter.hp, (int)fighter.damageSpread, fighter.damageBase));
		assertEquals(Arrays.asList(32, 4, 2), Arrays.asList(ranger.hp, (int)ranger.damageSpread, ranger.damageBase));
		assertEquals(Arrays.asList(15, 1, 0), Arrays.asList(wizard.hp, (int)wizard.damageSpread, wizard.damageBase));
		assertEquals(0, weakFighter.damageBase);
		assertEquals("[1, 3, 2, 3, 0, 0]", Arrays.toString(wizard.durations));
		assertEquals(1, fighter.actionsLeft);
		assertEquals(-1, weakFighter.actionsLeft);

		// Power 95 stretches the Wizard's durations to [1, 9, 4, 9, 0, 0]. A Fighter with strength
		// 46 gets base 3, while Rangers at 40 and 41 get 0.
		team = team(2, 40, 10, 3, 20, 95, 1, 46, 10, 2, 41, 10);
		team.computeStats();
		assertEquals(0, team.units[0].damageBase);
		assertEquals("[1, 9, 4, 9, 0, 0]", Arrays.toString(team.units[1].durations));
		assertEquals(8, team.units[1].hp);
		assertEquals(3, team.units[2].damageBase);
		assertEquals(0, team.units[3].damageBase);
	}

	@Test
	public void anOwnTeamNeverSavedLeavesTheUnitsAsTheyAre()
	{
		Phone.start();
		Team team = team(1, 60, 10, 2, 65, 10, 3, 35, 35, 1, 45, 10);
		team.loadTeam();
		assertEquals(2, team.units[1].kind);
		assertEquals(65, team.units[1].strength);
	}

	@Test
	public void spellChancesStartFromPowerAndShrinkWithUse()
	{
		Player wizard = new Player();
		wizard.power = 30;
		wizard.initialize();
		// Power 30 gives these six chances; power 70 puts index 4 at 90.
		assertEquals("[59, 47, 31, 47, 73, 31]", Arrays.toString(wizard.hitChances));
		wizard.power = 70;
		wizard.initialize();
		assertEquals(90, wizard.hitChances[4]);
		wizard.power = 30;
		wizard.hitChances[0] = 50;
		// One use of action 0 drops its chance from 50 to 5 at power 30, then from 5 to 1 at power
		// 21.
		wizard.useAction((byte)0);
		assertEquals(5, wizard.hitChances[0]);
		wizard.power = 21;
		wizard.useAction((byte)0);
		assertEquals(1, wizard.hitChances[0]);
	}

	@Test
	public void pickActionTakesTheBestChanceNotYetTried()
	{
		Player wizard = new Player();
		wizard.hitChances = new int[] {40, 60, 60, 10, 0, 20};
		// Ties go to the lower index, tried actions are skipped, and a 0 chance is never picked:
		// with only index 4 untried, the result is -1.
		assertEquals(1, wizard.pickAction(new byte[] {0, 0, 0, 0, 0, 0}));
		assertEquals(2, wizard.pickAction(new byte[] {0, 1, 0, 0, 0, 0}));
		assertEquals(5, wizard.pickAction(new byte[] {1, 1, 1, 1, 0, 0}));
		assertEquals(-1, wizard.pickAction(new byte[] {1, 1, 1, 1, 0, 1}));
	}
}
