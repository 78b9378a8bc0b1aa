/*
 * Keeps accounts in a properties file that maps each user name to "salt:hash" in Base64. The hash
 * is PBKDF2 with HMAC-SHA256, 10000 iterations and 256 bits over a 16-byte random salt. getFactory
 * re-reads the file on every call and seeds it with the default account when the file is absent.
 * authenticate recomputes the hash with the stored salt, and changePassword authenticates first,
 * then rewrites the whole file.
 */
package ch.dunes.vso.configuration.web.commons.login;

import ch.dunes.vso.configuration.web.commons.ConfigElement;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * The configurator's accounts, kept in conf/users.properties as salted password hashes. The account vmware / vmware
 * is created when the file is missing.
 */
public class UserFactory {

	private static final String DEFAULT_USER = "vmware";

	private final File file;
	private final Properties users;

	private UserFactory(File file) throws IOException {
		this.file = file;
		this.users = ConfigElement.loadProperties(file);
	}

	/**
	 * @return the accounts of the current install path
	 */
	public static synchronized UserFactory getFactory() throws IOException {
		// A new instance is built on each call, so a change written by another instance is seen on
		// the next call. Being synchronized, two first calls in this process cannot both seed the
		// file.
		UserFactory factory = new UserFactory(ConfigElement.getConfFile("users.properties"));
		if (!factory.file.isFile()) {
			factory.users.setProperty(DEFAULT_USER, hash(DEFAULT_USER));
			factory.store();
		}
		return factory;
	}

	/**
	 * @return the user name when the password is right, null otherwise
	 */
	public String authenticate(String user, String password) {
		// An unknown user, a null user or a null password all give null rather than an exception.
		String stored = user == null ? null : users.getProperty(user);
		if (stored == null || password == null) {
			return null;
		}
		String[] saltAndHash = stored.split(":");
		byte[] expected = Base64.decodeBase64(saltAndHash[1]);
		// MessageDigest.isEqual takes a time that does not depend on where the bytes first differ.
		return MessageDigest.isEqual(expected, hash(Base64.decodeBase64(saltAndHash[0]), password)) ? user : null;
	}

	public synchronized void changePassword(String user, String oldPassword, String newPassword) throws IOException {
		if (authenticate(user, oldPassword) == null) {
			throw new IllegalArgumentException("The current password is wrong.");
		}
		// A fresh salt is drawn here, so the same password stored twice gives different entries.
		users.setProperty(user, hash(newPassword));
		store();
	}

	private void store() throws IOException {
		ConfigElement.storeProperties(file, users);
	}

	private static String hash(String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return Base64.encodeBase64String(salt) + ":" + Base64.encodeBase64String(hash(salt, password));
	}

	private static byte[] hash(byte[] salt, String password) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
