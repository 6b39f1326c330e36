/*
 * Runs DVSKMessageSigner over four small files and checks that its signature covers their bytes
 * joined in the order command, doc, sign, audit. The signer must instead print ERROR for a missing
 * file, an unknown alias or an expired certificate.
 */
package so.oes1.dvsk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DVSKMessageSignerTest
{
	private static final String[] PARTS = { "command", "doc", "sign", "audit" };

	@Test
	void signsTheFourFilesOneAfterAnotherInTheirOrder() throws Exception
	{
		String[][] keys = { { "rsa", "SHA256withRSA" }, { "dsa", "SHA1withDSA" } };
		for (int i = 0; i < keys.length; i++)
		{
			String printed = sign(keys[i][0], "");
			assertTrue(printed.contains("<Algorithm>" + keys[i][1] + "</Algorithm>"), printed);
			assertTrue(TestKeys.verifies(printed, "<command/><doc/><sign/><audit/>".getBytes(StandardCharsets.UTF_8)));
			// The same bytes in reverse order must fail, so the order of the files is part of what
			// is signed.
			assertFalse(TestKeys.verifies(printed, "<audit/><sign/><doc/><command/>".getBytes(StandardCharsets.UTF_8)));
		}
	}

	@Test
	void printsErrorForAMissingFileAWrongAliasOrAnExpiredCertificate() throws Exception
	{
		assertEquals("ERROR", sign("rsa", "missing").trim());
		assertEquals("ERROR", sign("nobody", "").trim());
		// TestKeys made old valid for one year from a start long past, so its certificate has
		// expired.
		assertEquals("ERROR", sign("old", "").trim());
	}

	private static String sign(String sAlias, String sMissing) throws Exception
	{
		String[] options = new String[PARTS.length];
		for (int i = 0; i < PARTS.length; i++)
		{
			String path = Files.writeString(TestKeys.dir().resolve(PARTS[i] + ".xml"), "<" + PARTS[i] + "/>").toString();
			// A non-empty sMissing is added to the end of every path, so each one names a file
			// that does not exist.
			options[i] = "-" + PARTS[i] + "Xml=" + path + sMissing;
		}
		return TestKeys.run(DVSKMessageSigner::main, sAlias, options);
	}
}
