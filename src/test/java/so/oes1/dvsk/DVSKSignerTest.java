/*
 * Runs DVSKSigner on an order document validated against a DTD or an XML schema. It checks the
 * printed signature against the values the walker is expected to write: attribute values and item
 * texts in document order, each as writeUTF output. Invalid documents, a value too long for
 * writeUTF and unusable keys must each make it print ERROR.
 */
package so.oes1.dvsk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DVSKSignerTest
{
	private static final String DTD = "<!ELEMENT order (item+)>\n<!ATTLIST order id CDATA #REQUIRED>\n"
			+ "<!ELEMENT item (#PCDATA)>\n<!ATTLIST item qty CDATA #REQUIRED>\n";
	private static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
			+ "<xs:element name=\"order\"><xs:complexType><xs:sequence>\n"
			+ "<xs:element name=\"item\" maxOccurs=\"unbounded\"><xs:complexType><xs:simpleContent><xs:extension base=\"xs:string\">\n"
			+ "<xs:attribute name=\"qty\" type=\"xs:int\" use=\"required\"/></xs:extension></xs:simpleContent></xs:complexType></xs:element>\n"
			+ "</xs:sequence><xs:attribute name=\"id\" type=\"xs:string\" use=\"required\"/></xs:complexType></xs:element>\n</xs:schema>\n";
	private static final String DOCTYPE = "<!DOCTYPE order SYSTEM \"order.dtd\">\n";
	private static final String ORDER = "<order id=\"A-17\">\n  <item qty=\"2\">Pens</item>\n  <item qty=\"1\">Paper</item>\n</order>\n";

	@Test
	void signsTheValuesOfADocumentValidatedAgainstItsDtd() throws Exception
	{
		String[][] keys = { { "rsa", "SHA256withRSA" }, { "dsa", "SHA1withDSA" } };
		for (int i = 0; i < keys.length; i++)
		{
			String printed = sign(DOCTYPE + ORDER, "dtd", "order.dtd", DTD, keys[i][0]);
			assertTrue(printed.contains("<Algorithm>" + keys[i][1] + "</Algorithm>"), printed);
			// The expected order is the order id, then for each item its qty before its text; the
			// whitespace between elements is not among the expected values.
			assertTrue(TestKeys.verifies(printed, walked("A-17", "2", "Pens", "1", "Paper")));
		}
	}

	@Test
	void signsTheValuesOfADocumentValidatedAgainstItsSchema() throws Exception
	{
		// ORDER has no DOCTYPE, so the schema reaches the signer only through the options.
		String printed = sign(ORDER, "schema", "order.xsd", XSD, "rsa");
		assertTrue(TestKeys.verifies(printed, walked("A-17", "2", "Pens", "1", "Paper")));
	}

	@Test
	void printsErrorAndSignsNothingItCannotSign() throws Exception
	{
		// note is not declared in the DTD and order needs at least one item, so validation fails.
		assertEquals("ERROR", sign(DOCTYPE + ORDER.replace("item", "note"), "dtd", "order.dtd", DTD, "rsa").trim());
		assertEquals("ERROR", sign(ORDER.replace("\"1\"", "\"one\""), "schema", "order.xsd", XSD, "rsa").trim());
		// 70000 one-byte characters are more than the 65535 bytes that writeUTF can hold for one
		// string.
		assertEquals("ERROR", sign(DOCTYPE + ORDER.replace("Pens", "P".repeat(70000)), "dtd", "order.dtd", DTD, "rsa").trim());
		assertEquals("ERROR", sign(DOCTYPE + ORDER, "dtd", "order.dtd", DTD, "nobody").trim());
		assertEquals("ERROR", sign(DOCTYPE + ORDER, "dtd", "order.dtd", DTD, "old").trim());
		// The test expects the EC key to be refused, as an unknown alias or an expired certificate
		// is.
		assertEquals("ERROR", sign(DOCTYPE + ORDER, "dtd", "order.dtd", DTD, "ec").trim());
	}

	private static String sign(String sXml, String sKind, String sSchemaName, String schema, String sAlias) throws Exception
	{
		String xmlPath = Files.writeString(TestKeys.dir().resolve("document.xml"), sXml).toString();
		// The schema file is written beside document.xml under the name the DOCTYPE gives, so the
		// relative system id also points at it; both files are overwritten on each call.
		String schemaPath = Files.writeString(TestKeys.dir().resolve(sSchemaName), schema).toString();
		return TestKeys.run(DVSKSigner::main, sAlias, "-xmlPath=" + xmlPath, "-" + sKind + "Path=" + schemaPath, "-" + sKind + "Name=" + sSchemaName);
	}

	/** The bytes DVSKTreeWalker writes for these values. */
	private static byte[] walked(String... values) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		for (int i = 0; i < values.length; i++)
		{
			// Each value becomes a two-byte length followed by its modified UTF-8 bytes; Pens
			// gives 00 04 and then four bytes.
			data.writeUTF(values[i]);
		}
		return bytes.toByteArray();
	}
}
