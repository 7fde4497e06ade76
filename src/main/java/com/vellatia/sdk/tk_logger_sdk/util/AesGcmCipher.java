/*
 * Packs a UTF-8 message and its own random AES-256 key into one Base64 string and unpacks it again
 * with AES-GCM. encrypt writes key (32 bytes), IV (12 bytes), then the ciphertext with its 16-byte
 * tag appended. decrypt slices the decoded bytes at the same offsets, so both methods must keep
 * this layout and these lengths in step.
 */
package com.vellatia.sdk.tk_logger_sdk.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesGcmCipher {

    public static String decrypt(String encryptedPayload)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Decode Base64 payload
        byte[] decoded = Base64.decode(encryptedPayload, Base64.NO_WRAP);

        // Extract components: key | IV | ciphertext | tag
        final int AES_KEY_LENGTH_BYTES = 32; // 256 bits = 32 bytes
        final int GCM_IV_LENGTH_BYTES = 12; // 96 bits = 12 bytes
        final int GCM_TAG_LENGTH_BYTES = 16; // 128 bits = 16 bytes
        // A 5-byte message gives 32+12+5+16 = 65 bytes: the key is bytes 0–31, the IV 32–43, the
        // ciphertext 44–48 and the tag 49–64. Inputs shorter than 60 bytes make one of these
        // copyOfRange calls throw before any decryption.
        byte[] keyBytes = Arrays.copyOfRange(decoded, 0, AES_KEY_LENGTH_BYTES);
        byte[] ivBytes = Arrays.copyOfRange(decoded, AES_KEY_LENGTH_BYTES, AES_KEY_LENGTH_BYTES + GCM_IV_LENGTH_BYTES);
        byte[] ciphertextBytes = Arrays.copyOfRange(decoded, AES_KEY_LENGTH_BYTES + GCM_IV_LENGTH_BYTES, decoded.length - GCM_TAG_LENGTH_BYTES);
        byte[] tagBytes = Arrays.copyOfRange(decoded, decoded.length - GCM_TAG_LENGTH_BYTES, decoded.length);

        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        // Create cipher and init for decryption
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 bits is the same 16-byte tag length used to split off the tag above.
        GCMParameterSpec spec = new GCMParameterSpec(128, ivBytes);
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        // GCM decryption buffers the ciphertext; the plaintext is returned by doFinal
        cipher.update(ciphertextBytes);
        // The tag is checked here; a wrong key, IV or altered byte makes doFinal throw
        // AEADBadTagException, which is a BadPaddingException.
        byte[] plaintext = cipher.doFinal(tagBytes);

        return new String(plaintext, "UTF-8");
    }

    public static String encrypt(String message)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        final int AES_KEY_LENGTH_BYTES = 32; // 256 bits = 32 bytes
        final int GCM_IV_LENGTH_BYTES = 12; // 96 bits = 12 bytes
        final int GCM_TAG_LENGTH_BITS = 128; // 128 bits = 16 bytes

        byte[] binMessage = message.getBytes("UTF-8");

        // Each call draws a fresh 12-byte IV, so the same message encrypts differently every time.
        SecureRandom secureRandomIV = new SecureRandom();
        byte[] ivBytes = new byte[GCM_IV_LENGTH_BYTES];
        secureRandomIV.nextBytes(ivBytes);

        // Generate 32 random bytes using a secure RNG (cryptographically strong).
        // RNG = random number generator.
        SecureRandom secureRandomKey = new SecureRandom();
        // Each call also draws a fresh key, which is written into the output so that decrypt can
        // read it back.
        byte[] keyBytes = new byte[AES_KEY_LENGTH_BYTES];
        secureRandomKey.nextBytes(keyBytes);

        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        // Create cipher and init for encryption
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, ivBytes);
        cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        // GCM's doFinal returns the ciphertext followed by the 16-byte tag, which is the tail that
        // decrypt splits off.
        byte[] encryptedMessage = cipher.doFinal(binMessage);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The raw 32 key bytes go first because decrypt reads the key from offset 0.
        outputStream.write(key.getEncoded());
        outputStream.write(ivBytes);
        outputStream.write(encryptedMessage);

        // Return base64 encoded message
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

}
