/*
 * Holds one character's attributes and six derived stats: initStats seeds the stats from age,
 * decayStat shrinks one stat by an age-based share, and indexOfBestUnused picks the strongest stat
 * not yet marked used.
 */
package Champions;

public class Player
{
	public byte strength;	
	public byte agility;
	public byte age;
	public byte limit;
	public byte position;
	public byte role;
	public byte energy = 1;	 
	public byte type;
	public byte injury = 0;
	public byte fatigue = 0;	
	public byte fitness = 0;
	public byte morale = 0;	
	public byte form = 0;
	public byte experience = 0;
	public byte[] ratings = new byte[6];

	public boolean active = true;
	public boolean retired = false;
	public boolean selected = false;
	
	public int score = 0;
	public int weight;
	public int[] stats = new int[6];
	
	public void initStats()
	{
		stats[0] = 29;
		stats[1] = 17;
		stats[2] = 1;
		stats[3] = 17;
		stats[4] = 43;
		stats[5] = 1;		
		
		for(byte i=0;i<6;i++)
		{
			stats[i] += age;
			if(stats[i] > 90)
				stats[i] = 90;
		}
	}
	
	public void decayStat(byte i)
	{
		long l = stats[i];
		// Keeps roughly (age-20)% of the value; for age 30 and stat 50 it subtracts 50*90/100 =
		// 45, leaving 5.
		l -= (l*(100-(age-20))/100);
		stats[i] = (int)l;
	}
	
	public int indexOfBestUnused(byte[] used)
	{
		int best = 0;
		byte index = -1;
		
		// Strict > keeps the first of equal stats; the result stays -1 when no unused stat is
		// above zero.
		for(byte k = 0;k<6;k++)
			if(used[k] == 0 && stats[k] > best)
			{
				index = k;
				best = stats[k];
			}				
		return index;
	}
}
