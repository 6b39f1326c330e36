/*
 * Shared keystore and signing helpers for both signers, plus the command-line prefixes they parse.
 * Each helper prints the stack trace and wraps checked library exceptions in DVSKException.
 * Callers use them in the order getKeyStore, getCertificate, checkCertificate, getPrivateKey,
 * getSignature and getCertPath, each step taking the keystore or alias used by the step before.
 */
package so.oes1.dvsk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;

public class DVSKSignerUtil
{
	/**
	 * Each prefix ends in = and is stripped from the argument to leave the value, so -alias=signer
	 * gives signer.
	 */
	static final String XML_PATH = "-xmlPath=";
	static final String COMMAND_XML = "-commandXml=";
	static final String DOC_XML = "-docXml=";
	static final String SIGN_XML = "-signXml=";
	static final String AUDIT_XML = "-auditXml=";
	static final String DTD_PATH = "-dtdPath=";
	static final String DTD_NAME = "-dtdName=";
	static final String SCHEMA_PATH = "-schemaPath=";
	static final String SCHEMA_NAME = "-schemaName=";
	static final String KEYSTORE = "-keystore=";
	static final String ALIAS = "-alias=";
	static final String KEYSTORE_PASS = "-keystorePass=";
	static final String ALIAS_PASS = "-aliasPass=";
	/**
	 * Printed to standard output by both main methods on failure.
	 */
	static final String ERROR = "ERROR";

	/**
	 * Loads a JKS keystore from the file. A wrong password surfaces from load as an IOException
	 * and a missing file as FileNotFoundException, and both are rewrapped with the same message.
	 */
	KeyStore getKeyStore(File file, char[] pass) throws DVSKException
	{
		try
		{
			KeyStore keystore = KeyStore.getInstance("JKS");
			keystore.load(new FileInputStream(file), pass);
			return keystore;
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
			throw new DVSKException("Error loading keystore", e );
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			throw new DVSKException("Error loading keystore", e );
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new DVSKException("Error loading keystore", e );
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			throw new DVSKException("Error loading keystore", e );
		}
		catch (CertificateException e)
		{
			e.printStackTrace();
			throw new DVSKException("Error loading keystore", e );
		}
	}
	
	/**
	 * An alias with no certificate yields null from the keystore, which becomes a DVSKException;
	 * that exception is thrown inside the try but is not a KeyStoreException, so it propagates
	 * unchanged.
	 */
	X509Certificate getCertificate(KeyStore keystore, String sAlias) throws DVSKException
	{
		try
		{
			X509Certificate cert = (X509Certificate) keystore.getCertificate(sAlias);
			if (cert == null)
			{
				throw new DVSKException("Wrogn alias. Can't find certificate!");
			}
			return cert;
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
			throw new DVSKException("Error loading certificate", e );
		}
	}
	
	/**
	 * Compares against the current time. Only a moment strictly after notAfter or strictly before
	 * notBefore is rejected, so a time exactly equal to either bound passes.
	 */
	void checkCertificate(X509Certificate cert) throws DVSKException
	{
		//let's be sure that certificate is valid
		Date date = new Date();
		if (date.after(cert.getNotAfter()) )
		{
			throw new DVSKException( "The certificate has been expired!" );
		}
		else if (date.before(cert.getNotBefore()))
		{
			throw new DVSKException( "The certificate has not been active yet!" );
		}		
	}
	
	/**
	 * KeyStore.getKey returns null when the alias has no key entry; that null is returned as is
	 * and then fails in getSignature as an unsupported algorithm. A wrong key password raises
	 * UnrecoverableKeyException, which is wrapped here.
	 */
	PrivateKey getPrivateKey(KeyStore keystore, String sAlias, char[] pass) throws DVSKException
	{
		try
		{
			return (PrivateKey) keystore.getKey(sAlias, pass);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DVSKException("Error loading private key", e );
		}
	}

	/**
	 * Makes the same algorithm choice and does the same rewrapping as the streaming signer in
	 * DVSKMessageSigner, but signs the whole array in one update; signAlg must be empty on entry.
	 */
	byte[] getSignature(PrivateKey privateKey, byte[] walkedValues, StringBuffer signAlg) throws DVSKException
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
			signature.update(walkedValues);
			return signature.sign();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DVSKException("Error signing.", e);
		}
		
	}
	
	
	/**
	 * May return null when the alias has no certificate chain.
	 */
	Certificate[] getCertPath(KeyStore keystore, String sAlias) throws DVSKException
	{
		try
		{
			return keystore.getCertificateChain(sAlias);
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
			throw new DVSKException("Error loading Certificate chain", e );
		}
	}

}
