/*
 * Holds one character's attributes and six derived spell chances: initialize seeds hitChances from
 * power, useAction shrinks one chance by a power-based share, and pickAction picks the strongest
 * chance not yet marked used.
 */
package Champions;

public class Player
{
	public byte strength;	
	public byte speed;
	public byte power;
	public byte damageSpread;
	public byte col;
	public byte row;
	public byte actionsLeft = 1;	 
	public byte kind;
	public byte frozenTurns = 0;
	public byte weakTurns = 0;	
	public byte speedTurns = 0;
	public byte gridValue = 0;	
	public byte powerTurns = 0;
	public byte experience = 0;
	public byte[] durations = new byte[6];

	public boolean alive = true;
	public boolean holding = false;
	public boolean extraMove = false;
	
	public int damageBase = 0;
	public int hp;
	public int[] hitChances = new int[6];
	
	public void initialize()
	{
		hitChances[0] = 29;
		hitChances[1] = 17;
		hitChances[2] = 1;
		hitChances[3] = 17;
		hitChances[4] = 43;
		hitChances[5] = 1;		
		
		for(byte i=0;i<6;i++)
		{
			hitChances[i] += power;
			if(hitChances[i] > 90)
				hitChances[i] = 90;
		}
	}
	
	public void useAction(byte i)
	{
		long l = hitChances[i];
		// Keeps roughly (power-20)% of the value; for power 30 and chance 50 it subtracts 50*90/100 =
		// 45, leaving 5.
		l -= (l*(100-(power-20))/100);
		hitChances[i] = (int)l;
	}
	
	public int pickAction(byte[] used)
	{
		int best = 0;
		byte index = -1;
		
		// Strict > keeps the first of equal chances; the result stays -1 when no unused chance is
		// above zero.
		for(byte k = 0;k<6;k++)
			if(used[k] == 0 && hitChances[k] > best)
			{
				index = k;
				best = hitChances[k];
			}				
		return index;
	}
}
