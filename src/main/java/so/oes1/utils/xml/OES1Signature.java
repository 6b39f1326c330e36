/*
 * Builds the XML signature record and returns it as UTF-8 bytes, matching the declaration it
 * writes. The record holds the algorithm name, then the Base64 signature value, then the signer's
 * certificate and each chain certificate in array order.
 */
package so.oes1.utils.xml;

import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import so.oes1.dvsk.DVSKException;

/**
 * The XML form of a signature: the algorithm, the signature value, the signer's certificate and its chain,
 * the binary values in Base64 (certificates in their DER encoding).
 */
public class OES1Signature
{
	private String sAlgorithm;
	private byte[] signature;
	private X509Certificate cert;
	private Certificate[] certPath;

	public OES1Signature(String sAlgorithm, byte[] signature, X509Certificate cert, Certificate[] certPath)
	{
		this.sAlgorithm = sAlgorithm;
		this.signature = signature;
		this.cert = cert;
		this.certPath = certPath;
	}

	public byte[] createXML() throws DVSKException
	{
		try
		{
			Base64.Encoder base64 = Base64.getEncoder();
			StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Signature>\n");
			xml.append("<Algorithm>").append(sAlgorithm).append("</Algorithm>\n");
			xml.append("<SignatureValue>").append(base64.encodeToString(signature)).append("</SignatureValue>\n");
			// The signer's certificate comes before the chain, so a reader that takes the first
			// Certificate element by tag name, as the tests' check does, gets this one.
			xml.append("<Certificate>").append(base64.encodeToString(cert.getEncoded())).append("</Certificate>\n");
			xml.append("<CertificateChain>\n");
			// An empty chain array gives an empty CertificateChain element.
			for (int i = 0; i < certPath.length; i++)
			{
				xml.append("<Certificate>").append(base64.encodeToString(certPath[i].getEncoded())).append("</Certificate>\n");
			}
			xml.append("</CertificateChain>\n</Signature>\n");
			return xml.toString().getBytes(StandardCharsets.UTF_8);
		}
		catch (CertificateEncodingException e)
		{
			// A certificate that cannot give its encoding ends the build with a DVSKException.
			throw new DVSKException("Error encoding certificate", e);
		}
	}
}
