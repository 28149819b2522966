/*
 * Repeating task for ranged attacks: draws one segment per run and resolves the hit once the shot
 * reaches or passes the target column.
 */
package Champions;

import java.util.TimerTask;

class ProjectileTask extends TimerTask
{
	private final BattleCanvas battle;

	ProjectileTask(BattleCanvas battle)
	{
		this.battle = battle;
	}

	public void run()
	{
		battle.moveProjectile();
		if(battle.cursorX <= battle.targetX && battle.moveDir == 1 ||
			battle.cursorX >= battle.targetX && battle.moveDir == -1)
		{
			battle.animTask.cancel();
			battle.animTask = null;
			battle.redrawBoard(true);
			battle.resolveAttack();
			return;
		}
		// Catches same-column shots, where moveDir is 0.
		if(battle.cursorX == battle.targetX)
		{
			battle.animTask.cancel();
			battle.animTask = null;
			battle.redrawBoard(true);
			battle.resolveAttack();
			return;
		}
	}
}
