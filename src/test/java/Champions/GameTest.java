/*
 * Walks the menus from the title screen as a user would, through Phone, and checks the screens and
 * the records they save. newParty and randomParty, also used by the battle tests, build a party
 * from a name and four class choices and leave the game on its Season 1 menu. Members are saved in
 * "oma_joukkue" as one record of seven digits each: the kind, then Str, Dex and Int as two digits
 * apiece.
 */
package Champions;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus' jobs, from the title screen on, as a user runs them. */
public class GameTest
{
	@Before
	public void startGame()
	{
		Phone.start();
	}

	static List toMenu(String title)
	{
		// Key 53, the 5 key, leaves the title screen; the caller names the menu it expects.
		Phone.key(53);
		return (List)Phone.awaitTitle(title);
	}

	/** New Game through party name and classes; each kind is picked by pressing Choose kind times. */
	static void newParty(String name, int... kinds)
	{
		Phone.choose("New Game");
		Phone.awaitTitle("New party");
		Phone.command("Yes");
		((TextBox)Phone.awaitTitle("Party name")).setString(name);
		Phone.command("Done");
		// For each member the selection moves to that row and Choose is pressed kind times, so 1,
		// 2 and 3 give Fighter, Ranger and Wizard, and 0 leaves the slot empty.
		for(int member = 0; member < 4; member++)
			for(int press = 0; press < kinds[member]; press++)
			{
				List list = (List)Phone.awaitTitle("Choose");
				list.setSelectedIndex(member, true);
				Phone.command("Choose");
			}
	}

	static void randomParty(String name, int... kinds)
	{
		newParty(name, kinds);
		// Done is pressed after the four classes are set, when the command has appeared.
		Phone.command("Done");
		Phone.awaitTitle("Choose");
		Phone.choose("Random points");
		Phone.awaitTitle("Season 1");
	}

	@Test
	public void startShowsTitleThenMenu()
	{
		assertEquals("GameCanvas", Phone.current().getClass().getSimpleName());
		// The game's screen is 96 by 65 pixels.
		assertEquals(96, Phone.current().getWidth());
		assertEquals(65, Phone.current().getHeight());
		assertEquals(Arrays.asList("New Game", "Instructions", "About"), Phone.items(toMenu("Champions")));
	}

	@Test
	public void newGameNoGoesBackToMenu()
	{
		toMenu("Champions");
		Phone.choose("New Game");
		Phone.awaitTitle("New party");
		Phone.command("No");
		Phone.awaitTitle("Champions");
	}

	@Test
	public void classesCycleAndDoneComesOnceAllFourHaveOne()
	{
		toMenu("Champions");
		newParty("Heroes", 1, 2, 3, 0);
		List list = (List)Phone.awaitTitle("Choose");
		assertEquals(Arrays.asList("1 Fighter", "2 Ranger", "3 Wizard", "4 -------"), Phone.items(list));
		assertFalse(Phone.commands(list).contains("Done"));
		// Four presses on the empty slot cycle through Fighter, Ranger and Wizard and back to
		// Fighter.
		for(int press = 0; press < 4; press++)
		{
			((List)Phone.current()).setSelectedIndex(3, true);
			Phone.command("Choose");
		}
		list = (List)Phone.current();
		assertEquals("4 Fighter", list.getString(3));
		assertTrue(Phone.commands(list).contains("Done"));
		Phone.command("Done");
		assertEquals(Arrays.asList("Random points", "Own points"), Phone.items((List)Phone.awaitTitle("Choose")));
	}

	@Test
	public void randomPointsSavesPartyAndSeason() throws Exception
	{
		toMenu("Champions");
		randomParty("Heroes", 1, 2, 3, 1);
		assertEquals(Arrays.asList("Fight", "Situation", "Characters", "Highscore", "New Game", "Instructions", "About"),
			Phone.items((List)Phone.current()));
		String team = Phone.record("oma_joukkue", 1);
		// Member kinds 1, 2, 3 and 1, each followed by six stat digits.
		assertTrue(team, team.matches("1\\d{6}2\\d{6}3\\d{6}1\\d{6}"));
		// Round 1, season 1, highscore 100 and Heroes at 0 points; record 2 keeps the party name.
		assertTrue(Phone.record("vara kamaa", 1).startsWith("5:1:1:100:0:"));
		assertEquals("Heroes", Phone.record("vara kamaa", 2));
	}

	@Test
	public void ownPointsGivesFortyPointsToEachMember() throws Exception
	{
		toMenu("Champions");
		newParty("Own", 3, 3, 3, 3);
		Phone.command("Done");
		Phone.awaitTitle("Choose");
		Phone.choose("Own points");
		// The phone pausing before the points are given leaves no party: on resume the menu has none.
		Phone.awaitTitle("Wizard 40");
		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.awaitTitle("PAUSE");
		MIDletBridge.getMIDletAccess().startApp();
		Phone.awaitTitle("Champions");
		newParty("Own", 3, 3, 3, 3);
		Phone.command("Done");
		Phone.awaitTitle("Choose");
		Phone.choose("Own points");
		// Rows member % 3 put the points into Str, Dex, Int, then Str again. Each chosen stat goes
		// from 10 to 50, as the saved record shows.
		for(int member = 0; member < 4; member++)
		{
			List list = (List)Phone.awaitTitle("Wizard 40");
			list.setSelectedIndex(member % 3, true);
			for(int point = 0; point < 41; point++)
				Phone.command("+++");
		}
		Phone.awaitTitle("Season 1");
		assertEquals("3501010" + "3105010" + "3101050" + "3501010", Phone.record("oma_joukkue", 1));
	}

	@Test
	public void charactersShowEachMembersPoints() throws Exception
	{
		toMenu("Champions");
		randomParty("Heroes", 1, 2, 3, 1);
		String team = Phone.record("oma_joukkue", 1);
		Phone.choose("Characters");
		assertEquals(Arrays.asList("1 Fighter", "2 Ranger", "3 Wizard", "4 Fighter"), Phone.items((List)Phone.awaitTitle("Heroes")));
		for(int member = 0; member < 4; member++)
		{
			((List)Phone.current()).setSelectedIndex(member, true);
			Phone.command("Choose");
			List stats = (List)Phone.awaitTitle(new String[] {"Fighter", "Ranger", "Wizard", "Fighter"}[member]);
			// Skips the kind digit; the next six digits are Str, Dex and Int, two each.
			String digits = team.substring(member * 7 + 1, member * 7 + 7);
			assertEquals(Arrays.asList("Str:\t" + digits.substring(0, 2), "Dex:\t" + digits.substring(2, 4), "Int:\t" + digits.substring(4)),
				Phone.items(stats));
			Phone.command("Back");
			Phone.awaitTitle("Heroes");
		}
		Phone.command("Back");
		Phone.awaitTitle("Season 1");
	}

	@Test
	public void situationShowsEachLeagueSortedByPoints()
	{
		toMenu("Champions");
		randomParty("Heroes", 1, 1, 1, 1);
		Phone.choose("Situation");
		Phone.awaitTitle("Choose");
		Phone.choose("Bronze");
		// Each row is rank, team name and points, all 0 in round 1.
		assertEquals(Arrays.asList("1 Heroes 0", "2 Loosers 0", "3 Beginners 0", "4 Freshman 0"), Phone.items((List)Phone.awaitTitle("Team")));
		Phone.command("Back");
		Phone.awaitTitle("Choose");
		Phone.choose("Champions");
		assertEquals(Arrays.asList("1 Fighter Kings 0", "2 Archer Lords 0", "3 Magic Master 0", "4 Lucky Ones 0"), Phone.items((List)Phone.awaitTitle("Team")));
		Phone.command("Back");
		Phone.awaitTitle("Choose");
		Phone.command("Back");
		Phone.awaitTitle("Season 1");
	}

	@Test
	public void highscoreShowsOverTitleAndKeyReturns()
	{
		toMenu("Champions");
		randomParty("Heroes", 1, 1, 1, 1);
		Phone.choose("Highscore");
		Object screen = Phone.awaitClass("GameCanvas");
		// The field is a byte, so the expected 100 is cast for the values to compare equal.
		assertEquals((byte)100, Phone.field(screen, "state"));
		assertNotNull(Phone.field(screen, "background"));
		Phone.key(53);
		Phone.awaitTitle("Season 1");
	}

	@Test
	public void instructionsAndAboutEachHaveBack()
	{
		toMenu("Champions");
		Phone.choose("Instructions");
		for(String topic : new String[] {"Goal", "Movement", "Spells", "Attributes"})
		{
			Phone.awaitTitle("Choose");
			Phone.choose(topic);
			Form form = (Form)Phone.awaitTitle(topic);
			// Each topic's text is longer than 50 characters.
			assertTrue(((StringItem)form.get(0)).getText().length() > 50);
			Phone.command("Back");
		}
		Phone.awaitTitle("Choose");
		Phone.command("Back");
		Phone.awaitTitle("Champions");
		Phone.choose("About");
		Phone.awaitTitle("About");
		Phone.command("Back");
		Phone.awaitTitle("Champions");
	}

	@Test
	public void savedGameComesBackAfterRestart() throws Exception
	{
		toMenu("Champions");
		randomParty("Keepers", 2, 2, 2, 2);
		// Exit and restart keep the in-memory record stores, so the menu comes back as Season 1
		// with the same party.
		Phone.exit();
		Phone.restart();
		toMenu("Season 1");
		Phone.choose("Characters");
		assertEquals(Arrays.asList("1 Ranger", "2 Ranger", "3 Ranger", "4 Ranger"), Phone.items((List)Phone.awaitTitle("Keepers")));
	}
}
