package so.oes1.dvsk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A JKS keystore made by keytool as the README makes it (aliases rsa, dsa, ec and the expired old,
 * each with the key password alias + "pass"), a run of a signer's main, and the check of the signature it prints.
 */
class TestKeys
{
	private static Path dir;

	/**
	 * Lazy and synchronized, so the keystore is built once per JVM and shared by every test.
	 */
	static synchronized Path dir() throws Exception
	{
		if (dir == null)
		{
			// The directory must exist before keytool runs, because each call puts the keystore
			// inside it.
			dir = Files.createTempDirectory("dvsk");
			keytool("rsa", "RSA", "2048", "-validity", "3650");
			keytool("dsa", "DSA", "1024", "-validity", "3650");
			keytool("ec", "EC", "256", "-validity", "3650");
			// Valid for 365 days from 2000/01/01, so the certificate is expired.
			keytool("old", "RSA", "2048", "-startdate", "2000/01/01", "-validity", "365");
		}
		return dir;
	}

	private static void keytool(String sAlias, String sKeyAlg, String sKeySize, String... validity) throws Exception
	{
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-storetype", "JKS", "-keystore", dir.resolve("keystore.jks").toString(), "-storepass", "storepass",
				"-alias", sAlias, "-keypass", sAlias + "pass", "-keyalg", sKeyAlg, "-keysize", sKeySize, "-dname", "CN=" + sAlias));
		command.addAll(List.of(validity));
		// Errors are merged into the output and the output is discarded. Only the exit code is
		// checked.
		Process keytool = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, keytool.waitFor());
	}

	/** Runs main with the given options and the key options for the alias; returns what it prints. */
	static String run(Consumer<String[]> main, String sAlias, String... options) throws Exception
	{
		List<String> args = new ArrayList<>(List.of(options));
		// The key options come after the caller's options, and each key password is the alias plus
		// "pass".
		args.addAll(List.of("-keystore=" + dir().resolve("keystore.jks"), "-keystorePass=storepass", "-alias=" + sAlias, "-aliasPass=" + sAlias + "pass"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Printed as UTF-8 to match the decoding below. System.out is restored in finally even if
		// main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try
		{
			main.accept(args.toArray(new String[0]));
		}
		finally
		{
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	/** Whether the printed signature verifies over the data, under the certificate it holds. */
	static boolean verifies(String sXml, byte[] data) throws Exception
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(sXml))).getDocumentElement();
		Base64.Decoder base64 = Base64.getDecoder();
		// Takes the first Certificate element, which OES1Signature always writes as the signer's.
		Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(base64.decode(text(root, "Certificate"))));
		// The Algorithm text is used directly as the JCA algorithm name, such as SHA256withRSA.
		Signature signature = Signature.getInstance(text(root, "Algorithm"));
		signature.initVerify(cert);
		signature.update(data);
		return signature.verify(base64.decode(text(root, "SignatureValue")));
	}

	private static String text(Element root, String sName)
	{
		return root.getElementsByTagName(sName).item(0).getTextContent();
	}
}
