/*
 * Repeating timer task that runs one tick of the attack swing.
 */
package Champions;

import java.util.TimerTask;

class AttackAnimTask extends TimerTask
{
	private final BattleCanvas battle;

	AttackAnimTask(BattleCanvas battle)
	{
		this.battle = battle;
	}

	public void run()
	{
		battle.stepAttackAnim();
	}
}
