/*
 * Parses an XML stream with a SAX parser and reports each element to a TreeWalker through a
 * private handler, which keeps a stack of open element names and a matching stack of text buffers.
 * For each element the walker gets startElement, one addAttribute per attribute, addElement with
 * its text, then endElement, all with the same live stack. A validation error ends the parse by
 * being rethrown. After a clean parse the walker's own error flag is checked before its result is
 * kept.
 */
package so.oes1.utils.treewalker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A namespace-aware SAX parser (the JDK's JAXP) that drives a TreeWalker through a document.
 * A validation error or a walker error ends the parse with a SAXException.
 */
public class OES1XMLParser
{
	private SAXParser parser;
	private Object result;

	public OES1XMLParser(boolean validating) throws ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(validating);
		factory.setNamespaceAware(true);
		parser = factory.newSAXParser();
	}

	public void setFeature(String name, boolean value) throws SAXException
	{
		parser.getXMLReader().setFeature(name, value);
	}

	public void setProperty(String name, Object value) throws SAXException
	{
		parser.setProperty(name, value);
	}

	public void parse(InputStream input, TreeWalker walker, EntityResolver resolver) throws SAXException, IOException
	{
		// A new handler per call, so both stacks start empty on each parse.
		parser.parse(input, new Handler(walker, resolver));
		if (walker.hasError())
		{
			throw new SAXException("Error walking the document!");
		}
		// Kept only when the walker reports no error; a failed parse leaves the earlier value in
		// place, which is null before any parse.
		result = walker.getResult();
	}

	public Object getResult()
	{
		return result;
	}

	private static class Handler extends DefaultHandler
	{
		private TreeWalker walker;
		private EntityResolver resolver;
		private Stack elements = new Stack();
		private Stack texts = new Stack();

		Handler(TreeWalker walker, EntityResolver resolver)
		{
			this.walker = walker;
			this.resolver = resolver;
		}

		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
		{
			// Returning null lets the parser resolve the entity by itself, as SAX defines.
			return resolver == null ? null : resolver.resolveEntity(publicId, systemId);
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			elements.push(qName);
			texts.push(new StringBuffer());
			walker.startElement(elements);
			for (int i = 0; i < attributes.getLength(); i++)
			{
				walker.addAttribute(elements, attributes.getQName(i), attributes.getValue(i));
			}
		}

		/**
		 * Text goes to the innermost open element only and may come in several chunks; for
		 * <a>x<b/>y</a>, a collects xy and b collects none.
		 */
		public void characters(char[] ch, int start, int length)
		{
			((StringBuffer) texts.peek()).append(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName)
		{
			StringBuffer text = (StringBuffer) texts.pop();
			// addElement runs while this element's name is still on top of the stack; an element
			// with no characters at all gets null, not an empty string, while whitespace counts as
			// text.
			walker.addElement(elements, qName, text.length() == 0 ? null : text.toString());
			walker.endElement(elements);
			elements.pop();
		}

		public void error(SAXParseException e) throws SAXException
		{
			throw e;
		}
	}
}
