package Champions;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class GameTest
{
	@Before
	public void startGame()
	{
		Phone.start();
	}

	@Test
	public void startShowsTitleThenMenu()
	{
		assertEquals(96, Phone.current().getWidth());
		assertEquals(65, Phone.current().getHeight());
		Phone.key(53);
		List menu = (List)Phone.awaitTitle("Champions");
		assertEquals(java.util.Arrays.asList("New Game", "Instructions", "About"), Phone.items(menu));
	}
}
