package ch.dunes.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts the passwords kept in the configuration files. The key is built into the class, so that an exported
 * configuration imports on another install.
 */
public final class EncryptHelper {

	private static final byte[] KEY = "vco-configurator".getBytes(StandardCharsets.UTF_8);

	private EncryptHelper() {
	}

	public static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		return Base64.encodeBase64String(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String text) {
		if (text == null) {
			return null;
		}
		return new String(run(Cipher.DECRYPT_MODE, Base64.decodeBase64(text)), StandardCharsets.UTF_8);
	}

	private static byte[] run(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " the text", e);
		}
	}
}
