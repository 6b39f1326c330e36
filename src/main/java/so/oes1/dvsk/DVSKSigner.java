/*
 * Signs an XML document by reducing it to a byte sequence of its element and attribute values and
 * signing that sequence with a keystore key. getWalkedValues parses the XML with an OES1XMLParser
 * and collects values with a DVSKTreeWalker. It validates against a DTD through a custom entity
 * resolver or against an XSD through parser properties, chosen by the schema type inherited from
 * C_DVSK. sign then follows the same keystore, certificate check, signature and XML packaging
 * steps as the message signer, using the byte-array signing method of DVSKSignerUtil. The schema
 * type must be set before sign is called; main derives it from the schema name argument.
 */
package so.oes1.dvsk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import so.oes1.utils.treewalker.OES1XMLParser;
import so.oes1.utils.xml.OES1Signature;
import so.util.xmloptimize.EntityCache;

public class DVSKSigner extends C_DVSK
{
	/**
	 * Parsers are cached per schema name in a static map shared by all instances. The first call
	 * for a name creates the parser and later calls reuse it, along with any features and
	 * properties already set on it.
	 */
	private static HashMap parsers = new HashMap();

	/**
	 * dtdReader supplies the DTD or XSD content; sDtdName keys the parser cache and is passed on
	 * to EntityCache. The parse runs before the keystore is opened, so a malformed or invalid
	 * document fails before any key material is loaded.
	 */
	public void sign(InputStream xmlReader, InputStream dtdReader, final String sDtdName, File fKeystore, 
			String sAlias, char[] keystorePass, char[] aliasPass, OutputStream result) throws DVSKException
	{
		DVSKSignerUtil util = new DVSKSignerUtil();

		byte[] walkedValues = getWalkedValues(xmlReader, dtdReader, sDtdName);
		
		KeyStore keystore = util.getKeyStore(fKeystore, keystorePass);
		X509Certificate cert = util.getCertificate(keystore, sAlias);
		util.checkCertificate(cert);
		
		PrivateKey privateKey = util.getPrivateKey(keystore, sAlias, aliasPass);
		
		StringBuffer signAlg = new StringBuffer();
		// Unlike the stream signer, the whole walked byte array is signed in one update.
		byte[] signature = util.getSignature(privateKey, walkedValues, signAlg);
		
		Certificate[] certPath = util.getCertPath(keystore, sAlias);
		OES1Signature xmlCreator = new OES1Signature(signAlg.toString(), signature, cert, certPath);

		// The output stream is flushed but left open; main passes System.out here.
		try
		{
			result.write(xmlCreator.createXML());
			result.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new DVSKException("Error writting result!", e);
		}
		
		
		
	}
	
	/**
	 * Returns the bytes the tree walker gathered during the parse. With a schema type that is
	 * neither DTD nor XSD, such as -1 from a name ending in .xml, no resolver and no validation
	 * settings are applied and the document is parsed as is.
	 */
	private byte[] getWalkedValues(InputStream xmlReader, final InputStream dtdReader, final String sDtdName) throws DVSKException
	{
		try
		{
			OES1XMLParser parser = (OES1XMLParser)parsers.get(sDtdName);
			if( parser == null ) {
				parser = new OES1XMLParser(true);
				parsers.put(sDtdName, parser);
			}
			EntityResolver resolver = null;

			// In DTD mode any system id ending in .dtd is answered with the stream EntityCache
			// returns for sDtdName and dtdReader, so the supplied DTD stands in for the one the
			// document references; returning null lets the parser resolve other entities in its
			// default way.
			if (getSchemaType() == XML_DTD) {
				resolver = new EntityResolver()
					{
						public InputSource resolveEntity(String publicId, String systemId)
						{
							if (systemId != null && systemId.endsWith(".dtd"))
							{
								return new InputSource(EntityCache.getResourceInputStream(sDtdName, dtdReader));
							}
							return null;
						}
					};		
				
				
				
			} else if  (getSchemaType() == XML_XSD) {
	
				// XSD mode turns on validation and schema checking and hands the schema stream to
				// the parser through the JAXP schemaSource property, so no resolver is used.
				parser.setFeature("http://xml.org/sax/features/validation", true);
				parser.setFeature("http://apache.org/xml/features/validation/schema", true);
				parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
	
				parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
				parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaSource", dtdReader );
				
				
				
			}
			
			// A new tree walker per call keeps each result separate even though the parser is
			// reused.
			parser.parse(xmlReader, new DVSKTreeWalker(), resolver);
			return (byte[]) parser.getResult();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			throw new DVSKException("Error creating tree walker", e);
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			throw new DVSKException("Error creating tree walker", e);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new DVSKException("Error creating tree walker", e);
		}
	}
	
	/**
	 * The validation mode is fixed from the schema name before signing: a name ending in .dtd
	 * selects DTD and one ending in .xsd selects XSD. The finally block wipes the passwords
	 * whether signing succeeded or failed.
	 */
	public static void main(String[] args)
	{
		HashMap params = getParams(args);
		DVSKSigner dvskSigner = new DVSKSigner();
		try
		{
			dvskSigner.setSchemaType( (String)params.get(DVSKSignerUtil.DTD_NAME) );
			dvskSigner.sign( 
					new FileInputStream( (File)params.get(DVSKSignerUtil.XML_PATH) ), 
					new FileInputStream( (File)params.get(DVSKSignerUtil.DTD_PATH) ), 
					(String)params.get(DVSKSignerUtil.DTD_NAME),
					(File)params.get( DVSKSignerUtil.KEYSTORE), 
					(String)params.get( DVSKSignerUtil.ALIAS), 
					(char[])params.get( DVSKSignerUtil.KEYSTORE_PASS), 
					(char[])params.get( DVSKSignerUtil.ALIAS_PASS), 
					System.out );
		}
		catch (DVSKException e)
			{
				e.printStackTrace();
				System.out.println( DVSKSignerUtil.ERROR );
			}
		catch (FileNotFoundException e)
			{
				e.printStackTrace();
				System.out.println( DVSKSignerUtil.ERROR );
			}
		finally {
				clean( params );
		}
		
	}
	
	/**
	 * Overwrites both password arrays and empties the map, so the parsed arguments are not kept
	 * after the run.
	 */
	private static void clean(HashMap params)
		{
			char[] pass = (char[]) params.get(DVSKSignerUtil.KEYSTORE_PASS);
			cleanPass( pass );
			pass = (char[]) params.get(DVSKSignerUtil.ALIAS_PASS);
			cleanPass( pass );
			
			params.clear();
		}

	private static void cleanPass(char[] pass)
		{
			// Each character is replaced by the digit 0, so a three-character password becomes
			// 000.
			for( int i = 0; i < pass.length; pass[i]='0', i++ );
		}

	/**
	 * Works like the message signer's parser, with two extra prefixes: -schemaPath= and
	 * -schemaName= are stored under the DTD path and DTD name keys, so whichever of -dtdName= or
	 * -schemaName= comes later on the command line wins.
	 */
	private static HashMap getParams(String[] args)
	{
		HashMap result = new HashMap();
		for (int i = 0; i < args.length; i++) {		    
		    if (args[i].startsWith( DVSKSignerUtil.XML_PATH)) {
				String sXml = args[i].substring(DVSKSignerUtil.XML_PATH.length());
		        result.put(DVSKSignerUtil.XML_PATH, new File(sXml));
		    } else if (args[i].startsWith( DVSKSignerUtil.DTD_PATH)) {
				String sDtd = args[i].substring(DVSKSignerUtil.DTD_PATH.length());
		        result.put(DVSKSignerUtil.DTD_PATH, new File(sDtd));
		    } else if (args[i].startsWith( DVSKSignerUtil.DTD_NAME)) {
				String sName = args[i].substring(DVSKSignerUtil.DTD_NAME.length());
		        result.put(DVSKSignerUtil.DTD_NAME, sName);
		    } else if (args[i].startsWith( DVSKSignerUtil.SCHEMA_PATH)) {
			String sSchema = args[i].substring(DVSKSignerUtil.SCHEMA_PATH.length());
			result.put(DVSKSignerUtil.DTD_PATH, new File(sSchema));
		    } else if (args[i].startsWith( DVSKSignerUtil.SCHEMA_NAME)) {
			String sName = args[i].substring(DVSKSignerUtil.SCHEMA_NAME.length());
			result.put(DVSKSignerUtil.DTD_NAME, sName);
		    } else if (args[i].startsWith( DVSKSignerUtil.KEYSTORE)) {
				String sKeystore = args[i].substring(DVSKSignerUtil.KEYSTORE.length());
		        result.put(DVSKSignerUtil.KEYSTORE, new File(sKeystore));
		    } else if (args[i].startsWith( DVSKSignerUtil.ALIAS)) {
				String sAlias = args[i].substring(DVSKSignerUtil.ALIAS.length());
		        result.put(DVSKSignerUtil.ALIAS, sAlias);
		    } else if (args[i].startsWith( DVSKSignerUtil.KEYSTORE_PASS)) {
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
