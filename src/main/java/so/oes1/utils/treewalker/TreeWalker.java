package so.oes1.utils.treewalker;

import java.util.Stack;

/**
 * Receives the elements of a document from OES1XMLParser, in document order.
 * The stack holds the names of the open elements, the current one on top.
 */
public interface TreeWalker
{
	/**
	 * The same stack object is passed to every call and keeps changing, so an implementation must
	 * copy it to keep it.
	 */
	public void startElement(Stack elements);

	public void addAttribute(Stack elements, String name, String value);

	/**
	 * @param value The element's character data, null where it has none.
	 */
	public void addElement(Stack elements, String name, String value);

	public void endElement(Stack elements);

	public Object getResult();

	/**
	 * Read once, after the parse; true makes OES1XMLParser.parse throw.
	 */
	public boolean hasError();
}
