/*
 * Delayed enemy-side task: turnPhase 1 runs the enemy unit's action, and turnPhase 0 only advances
 * the turn.
 */
package Champions;

import java.util.TimerTask;

class TurnTask extends TimerTask
{
	private final BattleCanvas battle;

	TurnTask(BattleCanvas battle)
	{
		this.battle = battle;
	}

	public void run()
	{
		battle.turnTask.cancel();
		battle.turnTask = null;
		if(battle.turnPhase == 0)
		{
			battle.nextTurn();
		}
		else if(battle.turnPhase == 1)
		{
			battle.runEnemyTurn();
		}
	}
}
