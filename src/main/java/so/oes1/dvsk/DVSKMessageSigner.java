/*
 * Signs a raw byte stream with a key from a JKS keystore and returns or writes an XML signature
 * document built by OES1Signature. Each public sign method loads the keystore through
 * DVSKSignerUtil, checks the certificate's validity dates and fetches the private key. It then
 * streams the input through a Signature chosen by key type and packs the algorithm name, signature
 * bytes, certificate and chain into XML. The command-line entry point parses prefixed arguments,
 * builds a list of four files handed to FilesInputStream, and writes the result to standard
 * output.
 */
package so.oes1.dvsk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import so.oes1.utils.FilesInputStream;
import so.oes1.utils.xml.OES1Signature;

public class DVSKMessageSigner
{
	/**
	 * The certificate lookup and date check run before the private key is fetched and before any
	 * input is read, so an unknown alias or an expired certificate fails without consuming the
	 * stream; the signing step reads the input to its end.
	 */
	public byte[] sign(InputStream input, File fKeystore, String sAlias, char[] keystorePass, char[] aliasPass) throws DVSKException
	{
		DVSKSignerUtil util = new DVSKSignerUtil();
		KeyStore keystore = util.getKeyStore(fKeystore, keystorePass);
		X509Certificate cert = util.getCertificate(keystore, sAlias);
		util.checkCertificate(cert);
		
		PrivateKey privateKey = util.getPrivateKey(keystore, sAlias, aliasPass);

		// Filled by getSignature with the algorithm name it picked, so the XML records the same
		// algorithm that produced the signature bytes.
		StringBuffer signAlg = new StringBuffer();
		byte[] signature = getSignature(privateKey, input, signAlg);

		// The chain comes straight from the keystore entry and may be null if the alias holds no
		// chain.
		Certificate[] certPath = util.getCertPath(keystore, sAlias);
		OES1Signature xmlCreator = new OES1Signature(signAlg.toString(), signature, cert, certPath);
		return xmlCreator.createXML();
	}

	/**
	 * Same as the byte-returning overload, but writes the finished XML to the given stream, which
	 * is flushed and not closed.
	 */
	public void sign(InputStream input, OutputStream output, File fKeystore, String sAlias, char[] keystorePass, char[] aliasPass) throws DVSKException
	{
		byte[] xmlSign = sign(input, fKeystore, sAlias, keystorePass, aliasPass);
		writeResult(xmlSign, output);
	}

	private void writeResult(byte[] result, OutputStream output) throws DVSKException
	{
		try
			{
				output.write(result);
				output.flush();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw new DVSKException("Error writing result!", e);
			}
	}

	/**
	 * signAlg is an output parameter and must arrive empty, since the chosen name is appended to
	 * it. DSA keys get SHA1withDSA and RSA keys SHA256withRSA; any other key type, including a
	 * null key, throws. That inner DVSKException is caught by the catch below and rewrapped as
	 * "Error signing." with it as the cause.
	 */
	private byte[] getSignature(PrivateKey privateKey, InputStream input, StringBuffer signAlg) throws DVSKException
	{
		try
		{
			if( privateKey instanceof DSAPrivateKey ) {
				signAlg.append("SHA1withDSA");
			} else if( privateKey instanceof RSAPrivateKey ) {
				signAlg.append("SHA256withRSA");
			} else {
				throw new DVSKException("Unsupported singature algorithm!");
			}
			
			Signature signature = Signature.getInstance(signAlg.toString());
			signature.initSign(privateKey);
			// Reads in 1024-byte blocks and feeds only the bytes actually read; a 2500-byte input
			// gives updates of 1024, 1024 and 452 bytes.
			byte[] block = new byte[1024];
			int iLen;
			while ((iLen = input.read(block)) != -1) {
				signature.update(block, 0, iLen);
			}

			return signature.sign();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DVSKException("Error signing.", e);
		}
		
	}
	
	/**
	 * Arguments look like -keystore=path or -alias=name; a missing one leaves a null in the file
	 * list or a null parameter. On failure a stack trace goes to standard error and the word ERROR
	 * is printed to standard output, which is also where a successful result goes.
	 */
	public static void main(String[] args)
	{
		HashMap params = getParams(args);
		// The four files are added in a fixed order, command, document, signature, audit, and that
		// is the order given to FilesInputStream, so it decides the byte sequence being signed.
		List files = new ArrayList();
		files.add(params.get(DVSKSignerUtil.COMMAND_XML));
		files.add(params.get(DVSKSignerUtil.DOC_XML));
		files.add(params.get(DVSKSignerUtil.SIGN_XML));
		files.add(params.get(DVSKSignerUtil.AUDIT_XML));

		try
		{
			DVSKMessageSigner signer = new DVSKMessageSigner();
			FilesInputStream filesIS = new FilesInputStream(files);
			byte[] result = signer.sign( filesIS, (File) params.get(DVSKSignerUtil.KEYSTORE), 
					(String) params.get(DVSKSignerUtil.ALIAS), (char[]) params.get(DVSKSignerUtil.KEYSTORE_PASS), (char[]) params.get(DVSKSignerUtil.ALIAS_PASS));

			// Written as raw bytes; PrintStream.write(byte[]) declares IOException, hence the
			// catch below.
			System.out.write(result);
		}
		catch (FileNotFoundException e)
			{
				e.printStackTrace();
				System.out.println( DVSKSignerUtil.ERROR );
			}
		catch (DVSKException e)
			{
				e.printStackTrace();
				System.out.println( DVSKSignerUtil.ERROR );
			}
		catch (IOException e)
			{
				e.printStackTrace();
				System.out.println( DVSKSignerUtil.ERROR );
			}
		
	}

	/**
	 * Each argument is matched by prefix and the rest of it becomes the value; a repeated prefix
	 * overwrites the earlier value and unrecognised arguments are ignored. Paths become File
	 * objects, the alias stays a String, and passwords are copied into char arrays.
	 */
	private static HashMap getParams(String[] args)
	{
		HashMap result = new HashMap();
		for (int i = 0; i < args.length; i++) {
		    if (args[i].startsWith( DVSKSignerUtil.COMMAND_XML)) {
				String sFile = args[i].substring(DVSKSignerUtil.COMMAND_XML.length());
		        result.put(DVSKSignerUtil.COMMAND_XML, new File(sFile));
		    } else if (args[i].startsWith( DVSKSignerUtil.DOC_XML)) {
				String sFile = args[i].substring(DVSKSignerUtil.DOC_XML.length());
		        result.put(DVSKSignerUtil.DOC_XML, new File(sFile));
		    } else if (args[i].startsWith( DVSKSignerUtil.SIGN_XML)) {
				String sFile = args[i].substring(DVSKSignerUtil.SIGN_XML.length());
		        result.put(DVSKSignerUtil.SIGN_XML, new File(sFile));
		    } else if (args[i].startsWith( DVSKSignerUtil.AUDIT_XML)) {
				String sFile = args[i].substring(DVSKSignerUtil.AUDIT_XML.length());
		        result.put(DVSKSignerUtil.AUDIT_XML, new File(sFile));
		    } else if (args[i].startsWith( DVSKSignerUtil.KEYSTORE)) {
				String sKeystore = args[i].substring(DVSKSignerUtil.KEYSTORE.length());
		        result.put(DVSKSignerUtil.KEYSTORE, new File(sKeystore));
		    } else if (args[i].startsWith( DVSKSignerUtil.ALIAS)) {
				String sAlias = args[i].substring(DVSKSignerUtil.ALIAS.length());
		        result.put(DVSKSignerUtil.ALIAS, sAlias);
		    } else if (args[i].startsWith( DVSKSignerUtil.KEYSTORE_PASS)) {
				// For -keystorePass=abc the length is 17 minus 14, giving 3, and getChars copies
				// from index 14 to the end, yielding the array a, b, c.
				int iLength = args[i].length() - DVSKSignerUtil.KEYSTORE_PASS.length();
		        char[] keystorePass = new char[iLength];
				args[i].getChars(DVSKSignerUtil.KEYSTORE_PASS.length(), args[i].length(), keystorePass, 0);
		        result.put(DVSKSignerUtil.KEYSTORE_PASS, keystorePass);
		    } else if (args[i].startsWith( DVSKSignerUtil.ALIAS_PASS)) {
				int iLength = args[i].length() - DVSKSignerUtil.ALIAS_PASS.length();
                char[] aliasPass = new char[iLength];
				args[i].getChars(DVSKSignerUtil.ALIAS_PASS.length(), args[i].length(), aliasPass, 0);
				result.put(DVSKSignerUtil.ALIAS_PASS, aliasPass);
		    }
		}

		return result;
	}
}
