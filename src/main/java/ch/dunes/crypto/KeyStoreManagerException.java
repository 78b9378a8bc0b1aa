package ch.dunes.crypto;

/**
 * A key store operation refused (e.g. a certificate that is not for the stored key).
 */
public class KeyStoreManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public KeyStoreManagerException(String message) {
		super(message);
	}
}
