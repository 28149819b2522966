/*
 * Models a four-player team. The default constructor makes blank units; the other shuffles four
 * col/row slots among the units, fills kind, strength, speed and power either from the
 * record store or from a text resource, and then derives hp, damageSpread, damageBase and durations by kind.
 * generateRatings creates random values for a new own team and persists them through saveTeam,
 * which writes the fixed-width digit record that loadTeam parses back. Every loop assumes exactly
 * four units.
 */
package Champions;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public class Team 
{	
	public Player[] units;
	private RecordStore store = null;
	private String storeName = "oma_joukkue"; 
	
	public byte aliveCount = 4;				
	
	public Team()
	{
		units = new Player[4];

		for(byte i = 0; i < 4; i++)	 		
		units[i] = new Player();		
	}
	
	/**
	 * Which branch fills the attributes depends only on opponent.
	 */
	public Team(byte column,byte opponent) // opponent -1 loads the own team, any other number that opponent's file
	{
		int k = 0;
		int m = 0;		
		int[] a = {0,1,2,3};
		int[] b = {0,1,2,3};		
		Random r = new Random();
		
		for(byte i = 3;i>=0;i--)
		{
			// Shuffle: <<1>>>1 clears the sign bit so the modulo is 0..i; the chosen b[k] is taken
			// and b[i] moves into its place, so each index 0 to 3 is used exactly once.
			k = (r.nextInt()<<1>>>1)%(i+1);		
			a[m] = b[k];
			b[k] = b[i];
			b[i] = 0;
			m++;
		}			
		
		// Entries of c hold (col, row): entries 0 and 2 get rows 0-2, entries 1 and 3 get rows 3-5; the
		// own team uses cols 0, 0 and 1-2 twice, opponents use 8, 8 and 6-7 twice.
		byte[][] c = {{0,0},{0,0},{0,0},{0,0}};		
		
			if(opponent == -1)
			{		
			c[0][0] = 0;		
			c[0][1] = (byte)(((r.nextInt()<<1)>>>1)%3);
			c[1][0] = 0;		
			c[1][1] = (byte)(((r.nextInt()<<1)>>>1)%3+3);
			c[2][0] = (byte)(((r.nextInt()<<1)>>>1)%2+1);		
			c[2][1] = (byte)(((r.nextInt()<<1)>>>1)%3);			
			c[3][0] = (byte)(((r.nextInt()<<1)>>>1)%2+1);		
			c[3][1] = (byte)(((r.nextInt()<<1)>>>1)%3+3);
			}
			else
			{		
			c[0][0] = 8;		
			c[0][1] = (byte)(((r.nextInt()<<1)>>>1)%3);
			c[1][0] = 8;		
			c[1][1] = (byte)(((r.nextInt()<<1)>>>1)%3+3);
			c[2][0] = (byte)(((r.nextInt()<<1)>>>1)%2+6);		
			c[2][1] = (byte)(((r.nextInt()<<1)>>>1)%3);			
			c[3][0] = (byte)(((r.nextInt()<<1)>>>1)%2+6);		
			c[3][1] = (byte)(((r.nextInt()<<1)>>>1)%3+3);
			}		
		
		units = new Player[4];		
		
		for(byte i = 0; i < 4; i++)	 
		{	
			units[i] = new Player();		
			units[i].col = c[a[i]][0];
			units[i].row = c[a[i]][1];
		}
	
		if(opponent == -1)
		loadTeam();
		
		else 
		loadOpponent(opponent);

		computeStats();
	}
	
	public void loadOpponent(byte number)
	{
		InputStream area = null;
		InputStreamReader reader;
	
		Object o = new Object(); 
		
		try
		{
			// Resource name is "/vieras" followed by the number and ".txt".
			area = o.getClass().getResourceAsStream("/vieras" + number + ".txt");
			reader = new InputStreamReader (area);
			
			int p = 0; 			
			
			for(byte i=0;i<4;i++)
			{
				// Subtracting 48 turns an ASCII digit into its value. Each player takes a
				// one-digit kind and three two-digit numbers, each followed by two skipped
				// separator characters; any exception is swallowed, leaving the fields not yet
				// read unchanged.
				p = reader.read()-48; 				
				reader.skip(2);
				
				units[i].kind = (byte)p;
					
				p = (reader.read()-48)*10 + reader.read()-48; 				
				reader.skip(2);
				
				units[i].strength = (byte)p;
		
				p = (reader.read()-48)*10 + reader.read()-48; 				
				reader.skip(2);	
				
				units[i].speed = (byte)p;
		
				p = (reader.read()-48)*10 + reader.read()-48; 				
				reader.skip(2);	
				
				units[i].power = (byte)p;
			}
			reader.close();
		}
		catch(Exception e)
		{}			
	}
	
	public void computeStats()
	{	
		for(byte i=0;i<4;i++)
		{
			switch(units[i].kind)
			{	
				// Strength 60 gives hp 30 and damageBase (60-30)/5 = 6; strength 45 or less gives
				// 0.
				case 1: 
				
				units[i].hp = units[i].strength / 2;		
				units[i].damageSpread = 10;
				
				if(units[i].strength <= 45)
				units[i].damageBase = 0;
				
				else				
				units[i].damageBase = (units[i].strength-30)/5;				
				break;
				
				// Strength 65 gives damageBase (65-40)/10 = 2.
				case 2: 				
			
				units[i].damageSpread = 4;
				units[i].hp = units[i].strength / 2;			
					
				if(units[i].strength <= 40)
				units[i].damageBase = 0;
				
				else				
				units[i].damageBase = (units[i].strength-40)/10;	
				break;
				
				// Durations come from power: power 35 gives 1, 3, 2, 3, each capped at 9.
				case 3: 
				
				units[i].hp = (units[i].strength / 2)-2;	
				units[i].damageSpread = 1;			
				
				units[i].durations[0] = 1;		
				units[i].durations[1] = (byte)(units[i].power / 10);
				units[i].durations[2] = (byte)(units[i].power / 30 +1);
				units[i].durations[3] = (byte)(units[i].power / 10);									
				
				for(byte k=0;k<4;k++)
				{
					if(units[i].durations[k] > 9)
					units[i].durations[k] = 9;
				}
				
				break;				
			}	
		}	
		// Kinds other than 1 to 3 keep their earlier hp, damageSpread, damageBase and durations, but
		// every call still restores actionsLeft.
		refillActions();
	}	
	
	public void refillActions()
	{
		for(byte m=0;m<4;m++)
		{						
			// Dead units keep their current actionsLeft.
			if(units[m].alive)
			units[m].actionsLeft = 1;
		}	
	}
		
	
	public void generateRatings(byte[] types)
	{
		Random r = new Random();	
		
		int a = 10;		
		int b = 10;
		int c = 10;
	
		int d = 0;
		
		byte[][] ratings = {{0,0,0},{0,0,0},{0,0,0},{0,0,0}};
		
		for(byte i=0;i<4;i++)
		{
			a = 10;		
			b = 10;
			c = 10;
			
			// Bonuses add 20 to the base of 30, so before the random points every type except the
			// default totals 50.
			if(types[i] == 1)
			{
				a += 15;
				b += 5;
			}
			else if(types[i] == 2)
			{
				a += 5;
				b += 15;
			}		
			else if(types[i] == 3)
			{
				a += 3;
				b += 2;
				c += 15;
			}
			
			// Twenty single points are spread at random, so each value ends between 10 and 45 and
			// always has two digits, as the record format requires.
			for(byte k = 0;k<20;k++)
			{	
				d = (r.nextInt()<<1>>>1)%3;			
				if(d == 0)	a++;
				if(d == 1)	b++;
				if(d == 2) 	c++;
			}	
			
			// Slots 0, 1 and 2 are read back by loadTeam as strength, speed and power.
			ratings[i][0] = (byte)a;		
			ratings[i][1] = (byte)b;
			ratings[i][2] = (byte)c;			
		}
		saveTeam(types,ratings);
	}
	
	public void loadTeam()
	{
		String s = "";
		byte[] data = null;
				
		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			data = store.getRecord(1);			
			store.closeRecordStore();					
		}
		catch (Exception e)
		{
			try { store.closeRecordStore(); } catch (Exception e2) {}
		}
		
		// An empty store or a failed read leaves the units as they are.
		if(data == null)
		return;
		
		// The record holds 7 characters per player, a one-digit kind followed by two-digit
		// strength, speed and power, read in this order by p.
		s = new String(data);
		String t = null;
		byte p = 0;
		
		for(byte i=0;i<4;i++)
		{
			t = String.valueOf(s.charAt(p++));			
			units[i].kind = (byte)Integer.valueOf(t).shortValue();
			
			t = String.valueOf(s.charAt(p++));			
			t += String.valueOf(s.charAt(p++));				
			
			units[i].strength = (byte)Integer.valueOf(t).shortValue();
			
			t = String.valueOf(s.charAt(p++));			
			t += String.valueOf(s.charAt(p++));			
					
			units[i].speed = (byte)Integer.valueOf(t).shortValue();
			
			t = String.valueOf(s.charAt(p++));			
			t += String.valueOf(s.charAt(p++));			
							
			units[i].power = (byte)Integer.valueOf(t).shortValue();
		}
	}
	
	public void saveTeam(byte[] types,byte[][] ratings)
	{
		String s = "";		
		
		// Each player adds 7 characters, 28 in all; s.length() matches the byte count because
		// every character is a digit.
		for(byte i=0;i<4;i++)
		s += String.valueOf(types[i])+String.valueOf(ratings[i][0])+String.valueOf(ratings[i][1])+String.valueOf(ratings[i][2]);			
	
		byte[] data = s.getBytes();
		
		try
		{
			store = RecordStore.openRecordStore(storeName, true);

				// Only a store with exactly one record is overwritten in place; otherwise the
				// store is rebuilt so the new record gets ID 1, the one loadTeam reads.
				if(store.getNumRecords() == 1)		
				store.setRecord(1, data, 0, s.length());		
			
				else
				{
				store.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
				store = RecordStore.openRecordStore(storeName, true);
				store.addRecord(data, 0, s.length());		
				}
			store.closeRecordStore();
		}
		catch (Exception e) {}
	}
}
