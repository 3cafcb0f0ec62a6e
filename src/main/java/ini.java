/*
 * Reads single values from the text file dtoc.ini, whose lines take the form KEY=value, choosing
 * the key by an integer constant that indexes propname. Each call reopens the file and scans it
 * from the start, and nothing is cached.
 */
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

class ini
{
	private static final int PROP_SERVER = 0;
	private static final int PROP_USERID = 1;
	private static final int PROP_PASSWD = 2;
	private static final int PROP_LOGON_PORT = 3;
	private static final int PROP_GUEST_SCREEN_WIDTH = 4;
	private static final int PROP_GUEST_SCREEN_HEIGHT = 5;
	private static final int PROP_GUEST_OFFSCREEN_WIDTH = 6;
	private static final int PROP_GUEST_OFFSCREEN_HEIGHT = 7;
	private static final int PROP_GUEST_X = 8;
	private static final int PROP_GUEST_Y = 9;
	private static final int PROP_GUEST_SCROLL_X = 10;
	private static final int PROP_GUEST_SCROLL_Y = 11;
	private static final int PROP_GUEST_MODE = 12;

	String propname[] = { "SERVER", "USERID", "PASSWD", "LOGON_PORT",
			"SCREEN_WIDTH", "SCREEN_HEIGHT", "OFFSCREEN_WIDTH",
			"OFFSCREEN_HEIGHT", "X", "Y", "SCROLL_X", "SCROLL_Y", "MODE" };

	public ini()
	{
	}

	String inifile = "dtoc.ini";

	public String getProperty(int p)
	{
		// p must lie in 0 to 12, the range of the PROP_ indices, or this array access throws.
		String key = propname[p];

		String value = "";

		try
		{
			BufferedReader in = new BufferedReader(new FileReader(inifile));

			String s = "";

			try
			{
				while ((s = in.readLine()) != null)
				{
					if (s.startsWith(key + "="))
					{
						// Drops the key and its '=', so the line 'X=40' gives '40'; the break
						// makes the first matching line win.
						value = s.substring(key.length() + 1);

						break;
					}
				}
			}
			catch (EOFException e)
			{
				System.err.println("EOF found.");
			}
			catch (IOException e)
			{
				System.err.println("IO error.");
			}
			finally
			{
				in.close();
			}
		}
		catch (FileNotFoundException e)
		{
			System.err.println("File not found.");
		}
		catch (IOException e)
		{
			System.err.println("Closing error.");
		}

		// Stays empty if the file is missing, cannot be read or lacks the key.
		return value;
	}

}
