/*
 * Checked exception the signing classes throw, optionally wrapping the lower-level cause.
 */
package so.oes1.dvsk;

public class DVSKException extends Exception {



	public DVSKException() {
		super();
	}

	public DVSKException(String sMessage) {
		super (sMessage);
	}

	public DVSKException(String sMessage, Throwable cause) {
		super(sMessage, cause);
	}

}
