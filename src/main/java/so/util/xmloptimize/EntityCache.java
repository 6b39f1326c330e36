package so.util.xmloptimize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;

/**
 * Keeps the bytes of an entity (such as a DTD) under its name, so that it is read only once.
 */
public class EntityCache
{
	/**
	 * Shared by all callers for the life of the class; entries are never removed.
	 */
	private static HashMap entities = new HashMap();

	/**
	 * @return A fresh stream over the bytes kept under the name; the first call reads them from the given stream.
	 */
	public static InputStream getResourceInputStream(String sName, InputStream input)
	{
		byte[] entity = (byte[]) entities.get(sName);
		// Once a name is cached, later calls do not read the given stream. Closing it stays with
		// the caller.
		if (entity == null)
		{
			try
			{
				entity = input.readAllBytes();
			}
			catch (IOException e)
			{
				throw new UncheckedIOException("Error reading entity " + sName, e);
			}
			entities.put(sName, entity);
		}
		// A new stream on each call, so every reader starts at the first byte.
		return new ByteArrayInputStream(entity);
	}
}
