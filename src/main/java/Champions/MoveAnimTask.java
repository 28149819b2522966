/*
 * Repeating task for the Arrow and Fire spells: each run steps the cursor one cell towards the
 * selected unit on the side opposite the caster.
 */
package Champions;

import java.util.TimerTask;

class MoveAnimTask extends TimerTask
{
	private final BattleCanvas battle;

	MoveAnimTask(BattleCanvas battle)
	{
		this.battle = battle;
	}

	public void run()
	{
		if(battle.playerTurn)
		{
			battle.stepTowards(battle.enemyTeam.units[battle.selectedUnit].col, battle.enemyTeam.units[battle.selectedUnit].row);
		}
		else
		{
			battle.stepTowards(battle.playerTeam.units[battle.selectedUnit].col, battle.playerTeam.units[battle.selectedUnit].row);
		}
	}
}
