/*
 * Serialises every non-null element and attribute value, in the order the parser reports them,
 * into one in-memory byte buffer whose contents become the data to be signed. Values are written
 * with DataOutputStream.writeUTF, and getResult returns the bytes gathered so far.
 */
package so.oes1.dvsk;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;

import so.oes1.utils.treewalker.TreeWalker;

public class DVSKTreeWalker implements TreeWalker
{
	/**
	 * Read once from the system property so.treewalker.debug when the class loads.
	 */
	private static boolean DEBUG = Boolean.getBoolean("so.treewalker.debug");

	private ByteArrayOutputStream baos;
	private DataOutputStream dos;
	private boolean hasError = false;
	
	public DVSKTreeWalker()
	{
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream( baos );
	}

	/**
	 * writeUTF prefixes each value with its two-byte encoded length, so ab is written as 00 02 61
	 * 62. Names are not written, so an element and an attribute with the same value produce the
	 * same bytes. A value over 65535 encoded bytes throws, which is caught, sets hasError and
	 * skips that value.
	 */
	public void addElement(Stack elements, String name, String value)
	{
		try
		{
			if (value == null) return;
			if( DEBUG ) {
				System.out.println("Value \"" + elements.peek() + "\"" + " = " + value );
			}
			dos.writeUTF(value);
		}
		catch (IOException e)
		{
			hasError = true;
			e.printStackTrace();
		}
	}

	
	public void addAttribute(Stack elements, String name, String value)
	{
		try
		{
			if (value == null) return;
			if( DEBUG ) {
				System.out.println("Value \"" + elements.peek() + "\"" + " = " + value );
			}
			dos.writeUTF(value);
		}
		catch (IOException e)
		{
			hasError = true;
			e.printStackTrace();
		}
	}

	public void startElement(Stack elements)
	{
	}

	public void endElement(Stack elements)
	{
	}

	public Object getResult()
	{
		return baos.toByteArray();
	}
	
	/**
	 * True once any value failed to write; nothing in this class resets it.
	 */
	public boolean hasError()
	{
		return hasError;
	}

}
