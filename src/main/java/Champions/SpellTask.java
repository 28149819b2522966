/*
 * Repeating task that flashes the spell image five times, then clears the spell state, unlocks
 * input and starts the next turn.
 */
package Champions;

import java.util.TimerTask;

class SpellTask extends TimerTask
{
	private final BattleCanvas battle;

	SpellTask(BattleCanvas battle)
	{
		this.battle = battle;
	}

	public void run()
	{
		battle.drawSpellEffect();
		battle.flashStep++;
		if(battle.flashStep > 5)
		{
			cancel();
			battle.spellTask = null;
            battle.actionSucceeded = false;
			battle.redrawBoard(true);
			battle.inputLocked = false;
			battle.nextTurn();
			return;
		}
	}
}
