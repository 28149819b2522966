package Champions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Runs the game in MicroEmulator headless, on the game's 96x65 phone with record stores in memory,
 * and drives it as a user does: keys, commands and list choices through the emulator's display.
 */
class Phone
{
	static final int TIMEOUT = 20000;

	static void start()
	{
		Headless.main(new String[] {"--device", "org/microemu/device/default/champions96x65.xml", "--rms", "memory",
			"--appclasspath", "target/classes", "Champions.ChampionsMIDlet"});
		awaitClass("GameCanvas");
	}

	/** Starts the game again after Exit, in the same emulator and so with the same record stores. */
	static void restart()
	{
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		awaitClass("GameCanvas");
	}

	/** Exit on the menu ends the game: the emulator goes back to its own launcher. */
	static void exit()
	{
		command("Exit");
		await("the game's end", new Check()
		{
			public boolean ok(Displayable d)
			{
				return !midlet().getClass().getName().equals("Champions.ChampionsMIDlet");
			}
		});
	}

	static MIDlet midlet()
	{
		return MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current()
	{
		return display().getCurrent();
	}

	interface Check { boolean ok(Displayable d) throws Exception; }

	static Displayable await(String what, Check check)
	{
		long end = System.currentTimeMillis() + TIMEOUT;
		Displayable d = null;
		while(System.currentTimeMillis() < end)
		{
			try
			{
				d = current();
				if(d != null && check.ok(d))
					return d;
				Thread.sleep(20);
			}
			catch(Exception e) {}
		}
		throw new AssertionError("no " + what + " in time; showing " + describe(d));
	}

	static Displayable awaitTitle(final String title)
	{
		return await("screen " + title, new Check() { public boolean ok(Displayable d) { return title.equals(d.getTitle()); } });
	}

	static Displayable awaitClass(final String simpleName)
	{
		return await(simpleName, new Check() { public boolean ok(Displayable d) { return d.getClass().getSimpleName().equals(simpleName); } });
	}

	/** Commands are handled on the emulator's event thread: waits until the screen is replaced. */
	static void awaitChange(final Displayable before)
	{
		await("a new screen after " + describe(before), new Check() { public boolean ok(Displayable d) { return d != before; } });
	}

	static String describe(Displayable d)
	{
		if(d == null) return "nothing";
		String s = d.getClass().getSimpleName() + " \"" + d.getTitle() + "\"";
		if(d instanceof List) s += " " + items((List)d);
		return s;
	}

	static java.util.List<String> items(List list)
	{
		java.util.List<String> items = new java.util.ArrayList<String>();
		for(int i = 0; i < list.size(); i++)
			items.add(list.getString(i));
		return items;
	}

	/** Picks the item that starts with the text on the list shown, as the select key does. */
	static void choose(String item)
	{
		List list = (List)current();
		for(int i = 0; i < list.size(); i++)
			if(list.getString(i).startsWith(item))
			{
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				awaitChange(list);
				return;
			}
		throw new AssertionError("no " + item + " on " + describe(list));
	}

	static java.util.List<String> commands(Displayable d)
	{
		java.util.List<String> labels = new java.util.ArrayList<String>();
		for(Object c : (Vector<?>)call(d, Displayable.class, "getCommands"))
			labels.add(((Command)c).getLabel());
		return labels;
	}

	/** Presses the soft key that carries the command with this label on the screen shown. */
	static void command(String label)
	{
		Displayable d = current();
		for(Object c : (Vector<?>)call(d, Displayable.class, "getCommands"))
			if(((Command)c).getLabel().equals(label))
			{
				display().commandAction((Command)c, d);
				awaitChange(d);
				return;
			}
		throw new AssertionError("no command " + label + " on " + describe(d));
	}

	/** Presses a key and waits until the emulator's event thread has handled it. */
	static void key(int keyCode)
	{
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		sync();
	}

	static void sync()
	{
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		try
		{
			for(Field f : javax.microedition.lcdui.Display.class.getDeclaredFields())
				if(f.getType() == EventDispatcher.class)
				{
					f.setAccessible(true);
					((EventDispatcher)f.get(display().getDisplay())).put(new Runnable() { public void run() { done.countDown(); } });
				}
			if(!done.await(TIMEOUT, java.util.concurrent.TimeUnit.MILLISECONDS))
				throw new AssertionError("the emulator's event thread is stuck");
		}
		catch(Exception e) { throw new AssertionError(e); }
	}

	static String record(String store, int id) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try { return new String(rs.getRecord(id)); }
		finally { rs.closeRecordStore(); }
	}

	static void setRecord(String store, int id, String data) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try { rs.setRecord(id, data.getBytes(), 0, data.length()); }
		finally { rs.closeRecordStore(); }
	}

	static Object field(Object o, String name)
	{
		try
		{
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch(Exception e) { throw new AssertionError(e); }
	}

	/** Sets a byte, int or boolean field (non-zero is true) of a game object. */
	static void set(Object o, String name, int value)
	{
		try
		{
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			if(f.getType() == byte.class) f.setByte(o, (byte)value);
			else if(f.getType() == int.class) f.setInt(o, value);
			else f.setBoolean(o, value != 0);
		}
		catch(Exception e) { throw new AssertionError(e); }
	}

	static Object call(Object o, Class<?> c, String name)
	{
		try
		{
			Method m = c.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(o);
		}
		catch(Exception e) { throw new AssertionError(e); }
	}
}
