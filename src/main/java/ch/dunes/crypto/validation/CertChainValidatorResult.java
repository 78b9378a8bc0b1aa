package ch.dunes.crypto.validation;

/**
 * What {@link CertChainValidator} found wrong with a server's certificate chain.
 */
public class CertChainValidatorResult {

	boolean wrongDomain;
	boolean certificateExpired;
	boolean noChainOfTrust;
	String certificateHostName;

	public boolean isWrongDomain() {
		return wrongDomain;
	}

	public boolean isCertificateExpired() {
		return certificateExpired;
	}

	public boolean isNoChainOfTrust() {
		return noChainOfTrust;
	}

	/** @return the name the certificate is made for (its common name, else its first subject alternative name) */
	public String getCertificateHostName() {
		return certificateHostName;
	}
}
