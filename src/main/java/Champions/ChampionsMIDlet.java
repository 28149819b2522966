/*
 * Runs a four-league season game and keeps its state in a RecordStore with two records: a
 * colon-separated state string and the party name. The constructor loads that store, or recreates
 * it with defaults, and then shows a GameCanvas; later calls to startApp show the main menu.
 * commandAction handles every list selection by its entry text and every other command by
 * identity, and screenState decides where Back leads. A new party goes from the name TextBox to
 * the class list to random or own points, is saved through Team, and sets gameMode to 5, which
 * unlocks Fight. After a battle, laskepisteet scores the round, closes the season after round six
 * and shows the result.
 */
package Champions;

import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;


/**
 * Champions -- fantasy fighting game
 * Play four different leagues: Bronce, Silver, Gold and Champions
 */
public class ChampionsMIDlet extends MIDlet implements CommandListener {
	/**
	 * Battle screen currently in use
	 */
	private BattleCanvas battle;

	/**
	 * Class names chosen for the four party members
	 */
	private String[] teamTypes = {"-------", "-------", "-------", "-------"};
	/**
	 * Character class names
	 */
	private String[] classNames = {"Fighter", "Ranger", "Wizard"};
	/**
	 * Team names, index 0 is the player's party
	 */
	private String[] labels = {"Champion", "Loosers", "Beginners", "Freshman", "Apprentices", "Killer", "Annihilation","Catastrophe","Animosity","Grudge","Unbeatable","Winner","Fighter Kings","Archer Lords","Magic Master","Lucky Ones"};
	/**
	 * Class currently chosen for the selected party member (1-3)
	 */
	private byte typeChoice = 0;
	/**
	 * Row 0: points of each team, row 1: league of each team
	 */
	public byte[][] pisteet_sarja = {
		{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
		{0,0,0,0,1,1,1,1,2,2,2,2,3,3,3,3}};
		
	/**
	 * Opponents in the player's league
	 */
	private byte[] teamIndices = {0,0,0};
	/**
	 * Round number
	 */
	private byte round = 1;
	/**
	 * Season number
	 */
	private byte season = 1;
	/**
	 * Points left to distribute
	 */
	private byte pointsLeft = 40;
	/**
	 * Party member whose points are being set
	 */
	private byte charIndex = 0;
	/**
	 * Index of the current opponent team
	 */
	private byte fightIndex = 0;
	/**
	 * Selected list index
	 */
	private byte selectedIndex = 0;
	/**
	 * Experience points waiting to be added
	 */
	private byte pendingPoints = 0;
	/**
	 * Game mode, 5 when a party exists
	 */
	private byte gameMode = 0;
	/**
	 * Set while a party is built, scores are counted or the store is written; commandAction
	 * returns at once while it is true, so commands arriving then are dropped.
	 */
	private boolean busy = false;
	/**
	 * Set by pauseApp; while it is true and a battle exists startApp leaves the screen alone, and
	 * the surrender Yes and No commands act only while it is true.
	 */
	private boolean paused = false;

	/**
	 * 
	 * Command 'Exit'
	 */	
	private Command exitCommand;
	/**
	 * 
	 * Command 'Back'
	 */	
	private Command backCommand;
	/**
	 * 
	 * Command 'Back'
	 */	
	private Command backToListCommand;
	/**
	 * 
	 * Command 'Plus'
	 */	
	private Command plusCommand;
	/**
	 * 
	 * Command 'Minus'
	 */	
	private Command minusCommand;
	/**
	 * 
	 * Command 'Done'
	 */	
	private Command doneCommand;
	/**
	 * 
	 * Command 'Choose'
	 */	
	private Command chooseCommand;
	/**
	 * 
	 * Command 'Choose'
	 */	
	private Command chooseCharCommand;
	/**
	 * 
	 * Command 'Done'
	 */	
	private Command finishCommand;
	/**
	 * 
	 * Command 'Choose'
	 */	
	private Command chooseAltCommand;
	/**
	 * 
	 * Command 'Plus'
	 */	
	private Command plusPointCommand;
	/**
	 * 
	 * Command 'YES'
	 */	
	private Command confirmNewPartyCommand;
	/**
	 * 
	 * Command 'NO'
	 */	
	private Command cancelNewPartyCommand;
	/**
	 * 
	 * Command 'YES'
	 */	
	private Command confirmSurrenderCommand;
	/**
	 * 
	 * Command 'NO'
	 */	
	private Command cancelSurrenderCommand;
	/**
	 * 
	 * Display
	 */	
	private Display display;
	/**
	 * 
	 * Screen state used by the back command
	 */	
	private byte screenState;
	/**
	 * 
	 * first Start
	 */	
	private boolean firstStart = true;
    
	
	/**
	 * 
	 * Party members' classes
	 */	
	private byte[] memberTypes = {-1,-1,-1,-1};
	/**
	 * 
	 * Players Attributes
	 */	
	private byte[][] attributes = {
        {10, 10, 10},
        {10, 10, 10},
        {10, 10, 10},
        {10, 10, 10}
    };
	
	/**
	 * Created by kysy_joukkueen_nimi; the doneCommand branch reads its text into labels[0], and it
	 * is set to null once a points mode is chosen.
	 */
	TextBox kysy_nimi=null;
    /**
     * Opened and closed around each access; record 1 holds the state string and record 2 the party
     * name.
     */
    private RecordStore recordStore = null;
	/**
	 * Shared by the constructor and tallenna_koko_roska; the constructor deletes and recreates
	 * this store whenever it does not hold exactly two records.
	 */
	private String recordStoreName = "vara kamaa";
	/**
	 * Fewest seasons taken to win the Champions league; starting at 100 means the first title is
	 * always lower, and laskepisteet replaces it only when the current season is smaller.
	 */
	private byte highscore = 100;

    
	/**
	 * Member class list; rebuilt by kysy_pelaajat, and chooseCommand reads its selected row as the
	 * member to change.
	 */
	List type_list_ukot = new List("Choose",Choice.IMPLICIT);
	/**
	 * Attribute list used while own points are spent; plusCommand reads its selected row as the
	 * attribute to raise.
	 */
	List team_list_att = new List("Choose",Choice.IMPLICIT);
	/**
	 * Member list of Characters; plusPointCommand and chooseCharCommand read its selected row as
	 * the member index.
	 */
	List type_cha_list_ukot = new List("Characters",Choice.IMPLICIT);
	/**
	 * Attribute list built by lisaa_arvot; its selected row picks which attribute a spent point
	 * raises.
	 */
	List type_list_arvot;
	
	/** MIDlet starts by this
	*/
	public ChampionsMIDlet() {
        // Fetched once for the menus and dialogs; some other paths call Display.getDisplay(this)
        // again, which works on the same display.
        display = Display.getDisplay(this);

		//setup commands for game
		exitCommand = new Command("Exit", Command.EXIT, 1);
		// Several commands share a label ("Back", "Done", "Choose", "+++", "Yes", "No"), but
		// commandAction compares command objects, so each one leads to its own branch, for example
		// backCommand versus backToListCommand.
		backCommand = new Command("Back", Command.EXIT, 1);
		doneCommand = new Command("Done", Command.OK, 1);
		plusCommand = new Command("+++", Command.OK, 2);
		minusCommand = new Command("---", Command.OK, 1);
		chooseCommand = new Command("Choose", Command.BACK, 0);
		finishCommand = new Command("Done", Command.EXIT, 1);
		chooseAltCommand = new Command("Choose", Command.EXIT, 1);
		chooseCharCommand = new Command("Choose", Command.OK, 1);
		backToListCommand = new Command("Back", Command.BACK, 0);
		plusPointCommand = new Command("+++", Command.OK, 2);
		confirmNewPartyCommand = new Command("Yes", Command.OK, 1);
		cancelNewPartyCommand = new Command("No", Command.EXIT, 2);
		confirmSurrenderCommand = new Command("Yes", Command.OK, 1);
		cancelSurrenderCommand = new Command("No", Command.EXIT, 2);
		
		// Ends up holding either the loaded state string or the default just written; it is parsed
		// only when a save was found.
		String recordData = "";
		boolean savedGameFound = false;
        try {
        	recordStore = RecordStore.openRecordStore(recordStoreName, true); 
			// Exactly two records means a saved game; any other count, including the empty store
			// of a first run, is treated as no save.
			if(recordStore.getNumRecords()==2){
				//jos löyty tallennettu peli niin ladataan se
	 			byte [] bytes = null;
				bytes = recordStore.getRecord(1);
				// Decoded with the default encoding, matching getBytes in tallenna_koko_roska.
				recordData = new String(bytes);
				bytes = recordStore.getRecord(2);
				// The saved party name becomes team 0's label, the name shown for the player's
				// party.
				labels[0] = new String(bytes);
				savedGameFound = true;
			}
        	else{
				//jos ei löytynyt, nullataan roska
				recordStore.closeRecordStore();
				// Deleting and reopening with create set to true gives an empty store, so the two
				// addRecord calls below get IDs 1 and 2, which setRecord in tallenna_koko_roska
				// relies on.
				recordStore.deleteRecordStore(recordStoreName);
				recordStore = RecordStore.openRecordStore(recordStoreName, true); 
				
				//lisätään tietuet
				byte [] bytes = null;
				recordData = "";
				// Layout: gameMode:round:season:highscore: and then the 16 points of row 0 and the
				// 16 leagues of row 1, each followed by ':'; the defaults give "0:1:1:100:" plus
				// sixteen "0:" and then "0:0:0:0:1:1:1:1:2:2:2:2:3:3:3:3:".
				recordData += gameMode+":";
				recordData += round+":";
				recordData += season+":";
				recordData += highscore+":";
				
				for(byte sarja = 0; sarja < 2; sarja++){
					for(byte joukk = 0; joukk < 16; joukk++){
						recordData += ""+pisteet_sarja[sarja][joukk];
						recordData += ":";						
					}
				}
				bytes = recordData.getBytes();
				// The string holds only digits, minus signs and colons, so its character count
				// equals its byte count.
				recordStore.addRecord(bytes, 0, recordData.length());			
				bytes = labels[0].getBytes();
				recordStore.addRecord(bytes, 0, labels[0].length());			
			}
			recordStore.closeRecordStore();
        }
        catch (Exception error) {     	notifyDestroyed();        }
		// Without a save the field initializers already hold the values that were just written, so
		// nothing needs parsing.
		if(savedGameFound == true){
			restoreState(recordData);
		}
        // The first screen is a GameCanvas rather than the menu; startApp's first call returns
        // early so that this screen stays up.
        GameCanvas screen = new GameCanvas(this, (byte)0, (byte)-1,false);
        Display.getDisplay(this).setCurrent(screen);
		screen = null;
	}
	/**
	* Parse the saved state string into variables
	*/	
	private void restoreState(String stateData) {
		// Walks the string one token at a time: offstr points at the next ':' in temp, the token
		// before it is parsed, and temp is cut just past it; a missing ':' or a non-number throws,
		// and the catch leaves the fields parsed so far set and the rest unchanged.
		try{
			String tavara = null;
			tavara = "";
			int offstr = stateData.indexOf(":");
	   	   	tavara = stateData.substring(0,offstr);
			// Going through Integer and then casting means a value outside -128..127 wraps around
			// rather than failing.
			gameMode = (byte)(Integer.valueOf(tavara).shortValue());
			String temp = stateData;
			temp = temp.substring(offstr+1);
			offstr = temp.indexOf(":");
	   	   	tavara = temp.substring(0,offstr);
			round = (byte)(Integer.valueOf(tavara).shortValue());
			temp = temp.substring(offstr+1);
			offstr = temp.indexOf(":");
	   	   	tavara = temp.substring(0,offstr);
			season = (byte)(Integer.valueOf(tavara).shortValue());
	
			temp = temp.substring(offstr+1);
			offstr = temp.indexOf(":");
	   	   	tavara = temp.substring(0,offstr);
			highscore = (byte)(Integer.valueOf(tavara).shortValue());
	
			// Fills row 0 and then row 1 in the order tallenna_koko_roska writes them; the
			// trailing ':' after the last value lets indexOf find an end for that token too.
			for(byte sarja = 0; sarja < 2; sarja++){
				for(byte joukk = 0; joukk < 16; joukk++){
					temp = temp.substring(offstr+1);
					offstr = temp.indexOf(":");
					tavara = temp.substring(0,offstr);
					pisteet_sarja[sarja][joukk] = (byte)(Integer.valueOf(tavara).shortValue());
				}
			}
				
		}
		catch (Exception error) {
			System.out.println("jee    "+error);
		}
	}
	/**
	* Write record to RecordStore
	*/
	public void tallenna_koko_roska(){
		// Blocks commandAction until the write ends, so no command runs halfway through the save.
		busy = true;
		// Builds the same colon layout as the constructor, so restoreState can read it back.
		String recordData = "";
		recordData += gameMode+":";
		recordData += round+":";
		recordData += season+":";
		recordData += highscore+":";
		
		for(byte sarja = 0; sarja < 2; sarja++){
			for(byte joukk = 0; joukk < 16; joukk++){
				recordData += ""+pisteet_sarja[sarja][joukk];
				recordData += ":";						
			}
		}
		
	    byte [] bytes = null;
	    bytes = recordData.getBytes();
	    // The   data that we want to save.
	    
	    try{
	    	recordStore = RecordStore.openRecordStore(recordStoreName, true); 
	    	// Overwrites records 1 and 2, which the constructor ensures exist; any failure is
	    	// caught and the store is closed so the next open still succeeds.
	    	recordStore.setRecord(1, bytes, 0, recordData.length());
			bytes = labels[0].getBytes();
			recordStore.setRecord(2, bytes, 0, bytes.length);
			recordStore.closeRecordStore();
		} 
	    catch(Exception e) {
	    	System.out.println(String.valueOf(e) + " koko roska tallennus ei onnistunut");
	    	try{ recordStore.closeRecordStore(); } catch(Exception closeError) {}
	    }
		System.out.println(" koko roska tallennus ei onnistunut");
		busy = false;
	    System.gc();

	}

	/**
	* This method is called after class constructor, after start or after resume
	*/	
    protected void startApp() {
		System.gc();
		// The constructor has already shown the score screen, so the first call does nothing; a
		// resume during a battle keeps the surrender dialog; other calls, for example on resume,
		// reload the party and show the menu.
		if(firstStart==true){//jos homma vasta käynnistynyt, ei suoriteta
		// yhtään mitään
			firstStart = false;
			return;
		}
		else if(paused && battle != null){
			return;
		}
		else if(gameMode==5){
			//lasketaan taulukot baattelua varten
			alkulataukset(true);
		}
		// Reached by every call that passes the checks above, whether or not a party exists; the
		// menu then shows only the entries suited to gameMode.
		Play();
	}
	/**
	* Calcultate settings, before fight
	*/	
	public void alkulataukset(boolean start){
		// With start set, copies the saved Team into memberTypes and attributes; in every case it
		// then rebuilds teamIndices from the league in row 1 of pisteet_sarja.
		byte opponent = 0;
		if(start){
	        Team rooster = new Team();
	
			// The unit fields kind, strength, speed and power fill memberTypes and attribute
			// columns 0 to 2, which the screens label Str, Dex and Int.
			rooster.loadTeam();
			for (byte i = 0; i < 4; i++) {
				memberTypes[i] = rooster.units[i].kind;
				attributes[i][0] = rooster.units[i].strength;
				attributes[i][1] = rooster.units[i].speed;
				attributes[i][2] = rooster.units[i].power;
			}
			rooster = null;
		}
		//opponent iteroi tiimin jäsenet
		for (byte i = 1; i < 16; i++) {
			//jos sattuu oiken tiimin jäseneksi
			if (pisteet_sarja[1][0] == pisteet_sarja[1][i]) {
				// teamIndices has three slots; with four teams per league, as set at a new game
				// and kept by the league swaps in laskepisteet, the other three teams of team 0's
				// league fill it in index order.
				teamIndices[opponent] = i;
				opponent++;
			}
		}
		System.gc();

	}
	/**
	  * Shows the surrender dialog when paused
	  */	
    protected void pauseApp() {
		System.gc();
		// Set before the dialog appears, because its Yes and No branches act only while paused is
		// true.
		paused = true;
		surrender();
		
	}
	/**
	  * Not implemented
	  */	
    protected void destroyApp(boolean unconditional) {
    }
	/**
	  * Call destroyApp and exit	
	  */	
   public void quit() {
    	// destroyApp does nothing, so this simply ends the MIDlet.
    	destroyApp( false );
    	notifyDestroyed();
    }
		
	/**
	  * Main menu
	  */	
	public void Play(){
		// With a party, the title shows the season and four entries are placed ahead of the three
		// shared ones; commandAction matches entries by their text, so any renamed entry must be
		// renamed there too.
		String title = "Champions";
		if(gameMode == 5){
			title = "Season "+season;
		}
		List listi = new List(title,Choice.IMPLICIT);
		if(gameMode == 5){
			listi.append("Fight", null);
			listi.append("Situation", null);
			listi.append("Characters", null);
			listi.append("Highscore", null);
		}
		listi.append("New Game", null);
		listi.append("Instructions", null);
		listi.append("About", null);
		listi.addCommand(exitCommand);
		listi.setCommandListener(this);
		display.setCurrent(listi);
	}
	
	/**
	  * Calulate points	
	  */	
	public void laskepisteet(byte hpt) {
		// hpt becomes pendingPoints, and whether it is below 5 decides who wins the player's
		// battle.
		busy = true;
		if(battle != null){
			battle = null;
		}
		System.gc();
		
		// The ceilings go by team index in blocks of four (50, 150, 250, 350), not by each team's
		// current league.
		Random generator2 = new Random();
		int kokoluku=-1;
		int scores[] = new int[]{50,50,50,50,150,150,150,150,250,250,250,250,350,350,350,350};
				
		// random non-negative result for every team, higher leagues get a wider range
		for(byte team=0;team<16;team++){
			kokoluku = generator2.nextInt();
			// Shifting left and then unsigned right clears the sign bit, so the remainder is never
			// negative; for example -5 becomes 2147483643, and for team 5, whose ceiling is 150,
			// the result lies in 0..149.
			kokoluku = kokoluku << 1;	
			kokoluku = kokoluku >>> 1;
			kokoluku = kokoluku%scores[team];
		 	scores[team]=kokoluku;
		}
		generator2=null;
		kokoluku=-1;
		byte resultCode = -1;
		System.gc();

		// Below 5 the opponent gets the two points, otherwise team 0 does; for example hpt 3 adds
		// 2 to pisteet_sarja[0][fightIndex].
		if(hpt < 5){
			pisteet_sarja[0][fightIndex] += 2;
		}
		else{
			pisteet_sarja[0][0] += 2;
		}
		pendingPoints = hpt;
		// Gathers the teams of each league that still have to play this round; fightIndex is left
		// out because its match was decided above.
		byte others[] = {0,0,0,0};

		for(byte league = 0; league < 4; league++){
			byte found=0;
			for(byte team = 1; team < 16; team++){
				if(league == pisteet_sarja[1][team] && fightIndex!= team){
					// A league without fightIndex gives four teams here; in team 0's league, team
					// 0 (the loop starts at 1) and fightIndex are both skipped, which leaves two.
					others[found++]=team;
				}
			}
			
			// In the player's own league only others[0] and others[1] are filled, and they
			// always meet, whatever the round.
			if(league == pisteet_sarja[1][0]){
				if(scores[others[0]]>scores[others[1]]){
					pisteet_sarja[0][others[0]] += 2;
				}
				else{
					pisteet_sarja[0][others[1]] += 2;
				}
			}
			else if(round==1 || round==4){
				if(scores[others[0]]>scores[others[1]]){
					pisteet_sarja[0][others[0]] += 2;
				}
				else{
					pisteet_sarja[0][others[1]] += 2;
				}
		
					if(scores[others[2]]>scores[others[3]]){
						pisteet_sarja[0][others[2]] += 2;
					}
					else{
						pisteet_sarja[0][others[3]] += 2;
					}
	
			}
			else if(round==2 || round == 5){
				if(scores[others[0]]>scores[others[2]]){
					pisteet_sarja[0][others[0]] += 2;
				}
				else{
					pisteet_sarja[0][others[2]] += 2;
				}
		
					if(scores[others[1]]>scores[others[3]]){
						pisteet_sarja[0][others[1]] += 2;
					}
					else{
						pisteet_sarja[0][others[3]] += 2;
					}
	
			}
			else if(round==3 || round == 6){
				if(scores[others[0]]>scores[others[3]]){
					pisteet_sarja[0][others[0]] += 2;
				}
				else{
					pisteet_sarja[0][others[3]] += 2;
				}
		
					if(scores[others[1]]>scores[others[2]]){
						pisteet_sarja[0][others[1]] += 2;
					}
					else{
						pisteet_sarja[0][others[2]] += 2;
					}
	
			}
		
			found=0;
		}
		
		others = null;
		scores = null;
		// Reaching 7 means six rounds have been played and the season ends below.
		round++;
		// per league: index 0 = last place, index 1 = leader
		byte bronze[]={0,0};
		byte silver[]={0,0};
		byte gold[]={0,0};
		byte champions[]={0,0};
		byte bro=0;
		byte sil=0;
		byte fg=0;
		byte cnl=0;
		// Maxima start at 0 and minima at 100, which is above any season total (at most 6 wins
		// times 2 points); strict comparisons keep the lower-index team on a tie.
		byte bro_=100;
		byte sil_=100;
		byte fg_=100;
		byte cnl_=100;

		if(round == 7){
			for(byte team=0;team<16;team++){
				if(pisteet_sarja[1][team] == 0){
					if(pisteet_sarja[0][team] > bro){
						bronze[1]=team;
						bro=pisteet_sarja[0][team];
					}
					if(pisteet_sarja[0][team] < bro_){
						bronze[0]=team;
						bro_=pisteet_sarja[0][team];
					}
				}
				else if(pisteet_sarja[1][team] == 1){
					if(pisteet_sarja[0][team] > sil){
						silver[1]=team;
						sil=pisteet_sarja[0][team];
					}
					if(pisteet_sarja[0][team] < sil_){
						silver[0]=team;
						sil_=pisteet_sarja[0][team];
					}
					
				}
				else if(pisteet_sarja[1][team] == 2){
					if(pisteet_sarja[0][team] > fg){
						gold[1]=team;
						fg=pisteet_sarja[0][team];
					}
					if(pisteet_sarja[0][team] < fg_){
						gold[0]=team;
						fg_=pisteet_sarja[0][team];
					}
					
				}
				else if(pisteet_sarja[1][team] == 3){
					if(pisteet_sarja[0][team] > cnl){
						champions[1]=team;
						cnl=pisteet_sarja[0][team];
					}
					if(pisteet_sarja[0][team] < cnl_){
						champions[0]=team;
						cnl_=pisteet_sarja[0][team];
					}
					
				}
			}
			// season result of the player's party (team 0)
			if(bronze[1] == 0)	resultCode=-7;
			else if(silver[1] == 0)	resultCode=-8;
			else if(gold[1] == 0)	resultCode=-9;
			else if(champions[1] == 0){
				resultCode=-20;
				if(season<highscore){					
					resultCode=(byte)(season-111);
					highscore = season;
				}
			}
			else if(silver[0]==0)	resultCode=-10;
			else if(gold[0]==0)	resultCode=-11;
			else if(champions[0]==0)	resultCode=-12;
			else resultCode=-2;
			// promote each league leader and relegate the last team of the league above
			byte swap=pisteet_sarja[1][silver[0]];
			// Each swap trades the league numbers of the leader below and the last team above, so
			// every league keeps four teams; the Champions leader and the Bronze last team stay
			// where they are.
			pisteet_sarja[1][silver[0]]=pisteet_sarja[1][bronze[1]];
			pisteet_sarja[1][bronze[1]]=swap;
			
			swap=pisteet_sarja[1][gold[0]];
			pisteet_sarja[1][gold[0]]=pisteet_sarja[1][silver[1]];
			pisteet_sarja[1][silver[1]]=swap;
	
			swap=pisteet_sarja[1][champions[0]];
			pisteet_sarja[1][champions[0]]=pisteet_sarja[1][gold[1]];
			pisteet_sarja[1][gold[1]]=swap;
			
			// Points reset for the new season, and teamIndices is rebuilt because team 0 may have
			// changed league.
			for(byte sarjan_nollaus=0; sarjan_nollaus < 16; sarjan_nollaus++){
					pisteet_sarja[0][sarjan_nollaus]=0;
			}
			byte opponent=0;
			for(byte team = 1; team < 16; team++){
				if (pisteet_sarja[1][0] == pisteet_sarja[1][team]) {
					teamIndices[opponent] = team;
					opponent++;
				}
			}	
					
			round = 1;
			season++;
		}
		try {
			GameCanvas screen;
			
			// resultCode stays -1 when the season goes on; pendingPoints carries this battle's
			// points to the screen.
			screen = new GameCanvas(this, resultCode,pendingPoints,false);

	        Display.getDisplay(this).setCurrent(screen);
			screen = null;
			System.gc();
		}
		catch (Exception error) {     	notifyDestroyed();        }
		busy = false;
	}

	/**
	 * Is a way out of the result screen: leftover points lead to the member list, where they must
	 * be spent, and otherwise the menu is shown.
	 */
	public void lis_char() {
		System.gc();
		if(pendingPoints > 0){
			// Starts the attribute list at Str and reloads the saved team so the values shown are
			// current.
			selectedIndex = (byte)(0);
			alkulataukset(true);

			Characters();
		}
		else{
			Play();
		}			
	}

	/**
	 * Choose game start mode by random or own points
	 */

	public void Create_party(){
		// With state 0, Back runs startApp, which reloads a saved party when gameMode is 5 and
		// then shows the menu.
		screenState = 0;
		List listi = new List("Choose",Choice.IMPLICIT);
		listi.append("Random points", null);
		listi.append("Own points", null);
		listi.addCommand(backCommand);
		listi.setCommandListener(this);
		display.setCurrent(listi);
	}
	/**
	 * Menu for game situation info
	 */

	public void Situation(){
		// State 1 makes Back return to the menu; commandAction maps these four entries to leagues
		// 3 down to 0.
		screenState = 1;
		List listi = new List("Choose",Choice.IMPLICIT);
		listi.append("Champions", null);
		listi.append("Gold", null);
		listi.append("Silver", null);
		listi.append("Bronze", null);
		listi.addCommand(backCommand);
		listi.setCommandListener(this);
		display.setCurrent(listi);
	}
	/**
	 * Choose players types for party
	 */
	
	public void kysy_pelaajat() {
		// Rebuilt on every call so its rows show the current teamTypes.
		type_list_ukot = new List("Choose",Choice.IMPLICIT);
		byte unchosen = 0;
	
		for (byte i = 0; i < 4; i++) {
			type_list_ukot.append(""+(i+1)+" "+teamTypes[i],null);
		}
		type_list_ukot.addCommand(chooseCommand);
	
		
		for (byte i = 0; i < 4; i++) {
				if(memberTypes[i] == -1){
                    // The loop stops at the first unset member, so unchosen is only ever 0 or 1;
                    // Done is offered only when all four members have a class.
                    unchosen++;
					break;
				}	
		}
		
		if(unchosen == 0){
			type_list_ukot.addCommand(finishCommand);
		}
		type_list_ukot.setCommandListener(this);
		display.setCurrent(type_list_ukot);
		type_list_ukot.setSelectedIndex(selectedIndex,true);
		
		// Clears the busy flag set by the doneCommand branch, which ends the name step.
		busy = false;
		
	}
	/**
	 * Text input to ask party name
	 */

	public void kysy_joukkueen_nimi() {
		// The party name is limited to 8 characters of any kind.
		kysy_nimi = new TextBox("Party name","", 8, TextField.ANY);
		kysy_nimi.addCommand(doneCommand);
			kysy_nimi.setCommandListener(this);
			display.setCurrent(kysy_nimi);
		
	}
	/**
	 * Show Instructions
	 */
	public void ins2(String header, int type){
		String text = "";
		// State 4 makes Back return to the instructions list; About resets it to 0 so that Back
		// goes through startApp, and a type outside 0 to 4 leaves the text empty.
		screenState = 4;
		if(type == 0){
			text = "Create a party of four from fighters, archers and/or magicians. Fight your way up to the highly honoured Champions league and try to be the champion of the Champions.There are four different leagues Bronze, Silver, Gold and Champions. Your party will start from the bottom. By the end of the season if your party is at the top of your league your team will rise to the next league. From every battle you fight you get more experience to your party members depending on the result of your battle.";
		}
		if(type == 1){
			text = "Move with keys 1 2 3 4 6 7 8 9. # = wait. * = pass. Key 5 is used to fire arrows or spells and to select target character. Choose spell with keys 2 and 8";
		}
		if(type == 2){
			text = "Speed: Gives an extra move to the character. Duration depends on the spell casters intelligence.\nFireball: Damage depends on the casters intelligence and the target characters intelligence.\nMagic arrow: Does 1-4 damage to target character. Hit 100%.\nPower: Target character does maximum damage. Duration depends on the spell casters intelligence.\nWeak: Target character does minimum damage. Duration depends on the spell casters intelligence.\nHold: Target character cant move. Duration depends on the spell casters intelligence.";
		}
		if(type == 3){
			text = "Every character has three attributes: Strength: Affects on the characters hitpoints and the damage character makes. Dexterity: Affects on the chance to hit target and how other hit you. Intelligence: Affects on the success of spells.";
		}
		if(type == 4){
			text = "Champions v1.0 Copyright 2003 Northwind Games Ltd. www.northwindgames.example";
			screenState = 0;
		}
		Form listi;
		listi = new Form(header);
		listi.append(text);

		display.setCurrent(listi);
		listi.addCommand(backCommand);
		listi.setCommandListener(this);
	}
	
	public void ohjeet(){
		// Back from here goes through startApp; each entry is mapped to an ins2 type in
		// commandAction.
		screenState = 0;
		List listi = new List("Choose",Choice.IMPLICIT);
		listi.append("Goal", null);
		listi.append("Movement", null);
		listi.append("Spells", null);
		listi.append("Attributes", null);
		listi.addCommand(backCommand);
		listi.setCommandListener(this);
		display.setCurrent(listi);

	}
	/**
	 * Show Team and their points
	 */
	
	
	public void etsi_joukkueet(int league)
	{
		// State 3 makes Back return to the Situation list.
		screenState = 3;
		byte teams[] = {0,0,0,0};
		byte count=0;
	
		List listi = new List("Team",Choice.IMPLICIT);
		
		for(byte i = 0; i < 16; i++){
			if(pisteet_sarja[1][i]==league){
				// teams has four slots, one for each team of a four-team league.
				teams[count++]=i;
			}
		}
		byte swap=0;
		// Exchange sort by points, highest first; for example points 2, 6, 4, 0 are listed as 6,
		// 4, 2, 0.
		for(byte i=0;i<(4-1);i++){
	
			for(byte j=(byte)(i+1);j<4;j++){
				if(pisteet_sarja[0][teams[i]] < pisteet_sarja[0][teams[j]]){
					swap = teams[i];
					teams[i] = teams[j];
					teams[j] = swap;
				}
			}
		}
		for(byte i = 0; i < 4; i++){
			listi.append(""+(i+1)+" "+labels[teams[i]]+" "+pisteet_sarja[0][teams[i]], null);
		}
		listi.addCommand(backCommand);

		listi.setCommandListener(this);
		display.setCurrent(listi);

	}
	/**
	 * Set point event handler
	 */
	
	
	public void anna_pisteet() {
		// The title shows the member's class and the points left; the list is rebuilt on every
		// press so the new values appear.
		team_list_att = new List(teamTypes[charIndex]+" "+pointsLeft,Choice.IMPLICIT);

		team_list_att.append("Str:\t "+attributes[charIndex][0], null);
		team_list_att.append("Dex:\t "+attributes[charIndex][1], null);
		team_list_att.append("Int:\t "+attributes[charIndex][2], null);

		team_list_att.addCommand(plusCommand);
		team_list_att.setCommandListener(this);
		team_list_att.setSelectedIndex(selectedIndex,true);
		display.setCurrent(team_list_att);
	}
	/**
	 * Add point event handler
	 */
	
	
	public void lisaa_pisteet(){
		
		// plusCommand lowers pointsLeft before this call; after 40 presses that each add a point,
		// the 41st press gives -1, which moves to the next member without adding, so every member
		// gets exactly 40 points above the base of 10.
		if(pointsLeft==-1){
			charIndex++;
			pointsLeft=40;
		}
		else{
			selectedIndex = (byte)team_list_att.getSelectedIndex();
			attributes[charIndex][selectedIndex]++;	
		}
		if(charIndex < 4){
			
			anna_pisteet();
		}
		else{
			// Once all four members are done, the team is saved, gameMode 5 unlocks the season
			// entries, teamIndices is built, the store is written and the menu is shown.
			busy = true;
			Team rooster = new Team();
			rooster.saveTeam(memberTypes, attributes);
			
			rooster = null;
			gameMode = 5;
			alkulataukset(false);
			tallenna_koko_roska();
			Play();
			busy = false;

		}
	}
	/**
	 * Attributes list event handler
	 */
	
	
	public void lisaa_arvot(int member) {
		// memberTypes holds 1 to 3, hence the -1 to index classNames; "+++" is offered only while
		// points remain, and the previous attribute row is selected again.
		type_list_arvot = new List(classNames[memberTypes[member]-1]+" "+pendingPoints,Choice.IMPLICIT);
		type_list_arvot.append("Str:\t"+attributes[member][0], null);
		type_list_arvot.append("Dex:\t"+attributes[member][1], null);
		type_list_arvot.append("Int:\t"+attributes[member][2], null);
		if(pendingPoints > 0)	type_list_arvot.addCommand(plusPointCommand);
		type_list_arvot.addCommand(backToListCommand);
		type_list_arvot.setCommandListener(this);
		display.setCurrent(type_list_arvot);
		type_list_arvot.setSelectedIndex(selectedIndex,true);
	}
	
	public void kato_arvot(int member) {
		List listi;
		
		// View-only version of lisaa_arvot, with just a Back command to the member list.
		listi = new List(classNames[memberTypes[member]-1],Choice.IMPLICIT);
		listi.append("Str:\t"+attributes[member][0], null);
		listi.append("Dex:\t"+attributes[member][1], null);
		listi.append("Int:\t"+attributes[member][2], null);
		listi.addCommand(backToListCommand);
		listi.setCommandListener(this);
		display.setCurrent(listi);
	}
	
	public void Characters() {
		screenState = 1;
		// While points remain, the title asks for them and no Back command is added, so the player
		// can only choose a member to raise.
		if(pendingPoints > 0){
			type_cha_list_ukot = new List("Add "+pendingPoints+" points",Choice.IMPLICIT);
		}
		else{
			type_cha_list_ukot = new List(labels[0],Choice.IMPLICIT);
		}
		for (byte i = 0; i < 4; i++) {
			// Every member must already hold a class from 1 to 3 here, or the index into
			// classNames goes out of range.
			type_cha_list_ukot.append(""+(i+1)+" "+classNames[memberTypes[i]-1], null);
		}
		type_cha_list_ukot.addCommand(chooseCharCommand);
		if(pendingPoints < 1){
			screenState = 1;
			type_cha_list_ukot.addCommand(backCommand);
		}
		type_cha_list_ukot.setCommandListener(this);
		display.setCurrent(type_cha_list_ukot);
	}
	
	public void surrender() {
		// State 0 only affects Back, which this dialog does not offer.
		screenState = 0;
		String surrender = "SURRENDER?";
		Form form;
		form = new Form("PAUSE");
		form.append(surrender);

		display.setCurrent(form);
			form.addCommand(confirmSurrenderCommand);		
			form.addCommand(cancelSurrenderCommand);		
	
		form.setCommandListener(this);
	}

	public void varmistus() {
		// The old party is cleared only by the Yes command; No returns to the menu.
		screenState = 0;
		String text = "Create new party. Old Party will be destroyed.";
		Form form;
		form = new Form("New party");
		form.append(text);
		display.setCurrent(form);
			form.addCommand(confirmNewPartyCommand);		
			form.addCommand(cancelNewPartyCommand);		
	
		form.setCommandListener(this);
	}

	public void commandAction(Command cmd, Displayable nowShown) {
		System.gc();
		// Commands that arrive while busy is set are dropped rather than queued.
		if( busy ) { return; }
		if( cmd == List.SELECT_COMMAND ) {
			List list = (List) nowShown;
	        // Dispatch goes by entry text; rows such as "1 Fighter" or the team standings match no
	        // branch and fall through to the command checks below, which ignore them.
	        String choice = list.getString(list.getSelectedIndex());

	        if(choice.equals("New Game")){
				varmistus();
			}

	        else if(choice.equals("Instructions")){
	        	ohjeet();
	        }
			else if(choice.equals("About")){
				ins2("About", 4);
			}
			else if(choice.equals("Random points")){
				busy = true;
				// generateRatings receives memberTypes, and the result is read back through
				// loadTeam; alkulataukset(false) here only rebuilds teamIndices.
				Team rooster = new Team();
		        rooster.generateRatings(memberTypes);
				gameMode = 5;
				alkulataukset(false);
				kysy_nimi = null;
				rooster.loadTeam();
			
				for (byte i = 0; i < 4; i++) {
					memberTypes[i] = rooster.units[i].kind;
					attributes[i][0] = rooster.units[i].strength;
					attributes[i][1] = rooster.units[i].speed;
					attributes[i][2] = rooster.units[i].power;
				}
				rooster = null;
			//tietojen talteen laitto
				tallenna_koko_roska();
				Play();
				busy = false;
			}
	
			else if(choice.equals("Own points")){
				// Resets every attribute to 10 and gives the first member 40 points before
				// anna_pisteet shows the first list.
				for(byte member = 0; member < 4; member++){
					for(byte attribute = 0; attribute < 3;	attribute++){
						attributes[member][attribute] = 10;
					}				
				}
				pointsLeft = 40;
				selectedIndex = 0;
				charIndex = 0;
				kysy_nimi = null;
				anna_pisteet();
				return;
			}
			else if(choice.equals("Situation")){
				Situation();
			}
			else if(choice.equals("Characters")){
				Characters();
			}
	
	        else if(choice.equals("Champions")){
	        	etsi_joukkueet(3);
			}
	        else if(choice.equals("Gold")){
	    	    etsi_joukkueet(2);
			}		
	        else if(choice.equals("Silver")){
	    		etsi_joukkueet(1);
			}			
	        else if(choice.equals("Bronze")){
	    		etsi_joukkueet(0);
			}	
			else if(choice.equals("Movement")){
				ins2("Movement", 1);
			}			
	        else if(choice.equals("Spells")){
	        	ins2("Spells", 2);
			}	
	        else if(choice.equals("Goal")){
	        	ins2("Goal", 0);
			}	
	        else if(choice.equals("Attributes")){
	        	ins2("Attributes", 3);
			}
			else if(choice.equals("Highscore")){
  				try {
					// highscore is passed to the same GameCanvas constructor used for results,
					// with the last flag set to true.
					GameCanvas screen = new GameCanvas(this, highscore,(byte)-1,true);
					Display.getDisplay(this).setCurrent(screen);
					screen = null;
				}
				catch (Exception error) {	notifyDestroyed();        }
				return;
			}
			else if(choice.equals("Fight")){
				// The opponent follows the same round rotation as the pairings in laskepisteet, so
				// the other two teams of the league play each other that round.
				if(round==1 || round==4){
					fightIndex = teamIndices[0];
				}		
				else if(round==2 || round == 5){
					fightIndex = teamIndices[1];
				}		
				else if(round==3 || round == 6){
					fightIndex = teamIndices[2];
				}		
				
				System.gc();
				battle = null;
					battle = new BattleCanvas(this, fightIndex,labels[0],labels[fightIndex]);
					Display.getDisplay(this).setCurrent(battle);
					return;
			}
		
		}
		 // screenState is set by whichever screen was shown last and decides where Back leads.
		 if(cmd == backCommand){
			switch(screenState)
			{
				case 0:
					startApp();
					break;
				case 1:
					Play();
					break;
				case 2:
					Create_party();
					break;
				case 3:
					Situation();
					break;
				case 4:
					ohjeet();
					break;
			}
			return;
	     }
		      
	    if(cmd == exitCommand){
			quit();
		}
        else if(cmd == cancelNewPartyCommand){
        	Play();
        }

		else if(cmd == confirmNewPartyCommand){
			// Members return to unset so that Done stays hidden until all four have a class again.
			for(byte member = 0; member < 4; member++){
				memberTypes[member] = -1;
				teamTypes[member] = "-------";
			}
			byte league = 0;
			for (byte i = 0; i < 16; i++) {
				pisteet_sarja[0][i] = 0;
				pisteet_sarja[1][i] = league;
				// The league number rises after indices 3, 7 and 11, which rebuilds four teams per
				// league: 0-3 Bronze, 4-7 Silver, 8-11 Gold, 12-15 Champions.
				if(i == 3 || i == 7 || i == 11)league++;
			}
			season = 1;
			round = 1;
			pointsLeft = 40;
			labels[0] = "";
			// teamIndices becomes 1, 2 and 3 for the reset Bronze league before the name box
			// opens.
			alkulataukset(false);
		
			kysy_joukkueen_nimi();
		}
	    else if(cmd == plusCommand){
	    	selectedIndex = (byte)team_list_att.getSelectedIndex();
			// The decrement comes before lisaa_pisteet, whose -1 check relies on it.
			pointsLeft--;
			lisaa_pisteet();
		}
	    
		else if(cmd == cancelSurrenderCommand){
			if(paused == true){
	        	paused = false;
		System.gc();
				// Returns to the running battle without changing its state.
				Display.getDisplay(this).setCurrent(battle);
	        	return;
			}
		}
	    else if(cmd == confirmSurrenderCommand){
			if(paused == true && battle != null){
				// Acts only when paused with a live battle; it hands off to the battle's
				// saveResult with 0.
				battle.showSaving();
	        	paused = false;
				System.gc();
	battle.saveResult((byte)0);
	        	return;
			}
		}
		else if( cmd == doneCommand ) {
			// Stays set until kysy_pelaajat clears it, so no command runs in between.
			busy = true;
			labels[0] = kysy_nimi.getString();
			
			kysy_pelaajat();
			return;
		}
		
	    else if(cmd == backToListCommand){
					Characters();
			return;
		}
	    if( cmd == plusPointCommand ) {
			if(pendingPoints > 0 ) {
				// Each attribute is capped at 90; a press on a capped attribute spends nothing,
				// and when the last point is spent the team is saved.
				if(attributes[type_cha_list_ukot.getSelectedIndex()][type_list_arvot.getSelectedIndex()]<90) {
				attributes[type_cha_list_ukot.getSelectedIndex()][type_list_arvot.getSelectedIndex()]++;
				pendingPoints--;
				}
				if(pendingPoints==0){
				
					busy = true;
					Team rooster = new Team();
					rooster.saveTeam(memberTypes, attributes);
					rooster = null;
					busy = false;
					
				}
				// Rebuilds the attribute list on the same row; once points run out, "+++" is no
				// longer added.
				selectedIndex = (byte)type_list_arvot.getSelectedIndex();
				lisaa_arvot(type_cha_list_ukot.getSelectedIndex());
			}
			return;
		}
	    
	    if( cmd == chooseCharCommand ){
			byte hahmoindeksi = (byte)type_cha_list_ukot.getSelectedIndex();
			int totalSum = 0;
			for(byte member = 0; member < 4; member++){
				for(byte attribute = 0; attribute < 3;	attribute++){
					totalSum += attributes[member][attribute];
				}				
			}
		
			// 1080 is 12 attributes times 90, so every attribute is capped and the leftover
			// points, which could not be spent, are dropped.
			if(totalSum >= 1080)pendingPoints = 0;
			
			if(pendingPoints < 1)kato_arvot(hahmoindeksi);
			else lisaa_arvot(hahmoindeksi);
 			return;
		}

		else if(cmd == chooseCommand){
			// cycle through the classes when the same member is chosen again
			if(typeChoice > 2)	typeChoice = 0;

			// Trace: choosing a new row resets to 1 (Fighter); choosing the same row again gives 2
			// (Ranger) and then 3 (Wizard), and the next choice wraps back to 1 because values
			// above 2 are reset to 0 before the increment.
			typeChoice++;
			
			if(type_list_ukot.getSelectedIndex() != selectedIndex){
					typeChoice = 1;
			}
			selectedIndex = (byte)type_list_ukot.getSelectedIndex();
			teamTypes[selectedIndex] = classNames[typeChoice-1];
			memberTypes[selectedIndex] = typeChoice;
			kysy_pelaajat();
			return;
		}
	    else if(cmd == finishCommand){
			// Done leads to the choice between random and own points.
			Create_party();

			return;
		}
	}
}
