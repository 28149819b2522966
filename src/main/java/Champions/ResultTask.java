/*
 * One-shot task after a hit message: redraws the board, starts the next turn, then re-enables
 * keys.
 */
package Champions;

import java.util.TimerTask;

class ResultTask extends TimerTask
{
	private final BattleCanvas battle;

	ResultTask(BattleCanvas battle)
	{
		this.battle = battle;
	}

	public void run()
	{
		cancel();
		battle.redrawBoard(true);
		battle.nextTurn();
		battle.animating = false;
	}
}
