/*
 * Generates a 128-bit AES key or loads one from a JCEKS key store, then encrypts and decrypts byte
 * data to and from hexadecimal text with AES/GCM. The key lives in d_key and is shared by every
 * method. It must be set, either by the constructor with true or by readKey, before storeKey,
 * encryptHex or decryptHex are called. Each encryption draws a fresh random IV and writes it ahead
 * of the cipher text, and decryption reads it back from there.
 */
package nl.cyrofen.cea.encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts and decrypts text with a secret (AES) key that is kept in a Java
 * key store file under an alias, protected by a phrase. Encrypted text is
 * written as hexadecimal digits: a random IV, then the AES/GCM cipher text.
 */
public class Encrypter
{
  static final String ALGORITHM = "AES";
  static final String STORE_TYPE = "JCEKS";
  static final String TRANSFORMATION = "AES/GCM/NoPadding";
  /**
   * The IV is 12 bytes long; crypt writes exactly this many bytes at the front of each result and
   * decryption takes the IV from the same 12 bytes.
   */
  static final int IV_LENGTH = 12;

  /** @param generate true: make a new secret key, false: read one with readKey */
  public Encrypter(boolean generate) throws CryptException
  {
    if (generate) {
      try {
        KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
        generator.init(128);
        d_key = generator.generateKey();
      } catch (GeneralSecurityException e) {
        throw new CryptException("unable to generate a key", e);
      }
    }
  }

  /** Stores the key under the alias in the key store file, which is made when missing. */
  public void storeKey(String phrase, String alias, String keystore) throws CryptException
  {
    try {
      KeyStore store = KeyStore.getInstance(STORE_TYPE);
      // An existing store is loaded with the same phrase, so its other aliases are kept when the
      // file is rewritten; a wrong phrase makes load throw, which ends in the CryptException at
      // 206.
      if (new File(keystore).exists()) {
        FileInputStream in = new FileInputStream(keystore);
        try {
          store.load(in, phrase.toCharArray());
        } finally {
          in.close();
        }
      } else {
        // Loading from null initializes an empty store; setEntry needs an initialized store.
        store.load(null, null);
      }
      // One phrase protects both the entry and the whole store; an existing entry under the same
      // alias is replaced.
      store.setEntry(alias, new KeyStore.SecretKeyEntry(d_key), new KeyStore.PasswordProtection(phrase.toCharArray()));
      FileOutputStream out = new FileOutputStream(keystore);
      store.store(out, phrase.toCharArray());
      out.close();
    } catch (Exception e) {
      throw new CryptException("unable to store the key in " + keystore, e);
    }
  }

  public void readKey(String phrase, String alias, String keystore) throws CryptException
  {
    try {
      KeyStore store = KeyStore.getInstance(STORE_TYPE);
      FileInputStream in = new FileInputStream(keystore);
      try {
        store.load(in, phrase.toCharArray());
      } finally {
        in.close();
      }
      // getKey returns null for an unknown alias, so the null check follows outside the try and
      // reports a missing key rather than a read failure.
      d_key = (SecretKey) store.getKey(alias, phrase.toCharArray());
    } catch (Exception e) {
      throw new CryptException("unable to read the key from " + keystore, e);
    }
    if (d_key == null) {
      throw new CryptException("no key " + alias + " in " + keystore);
    }
  }

  public String encryptHex(byte[] data) throws CryptException
  {
    byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, data);
    StringBuffer hex = new StringBuffer();
    for (int i = 0; i < encrypted.length; i++) {
      // Each byte becomes two lowercase digits, high nibble first; the mask drops sign extension,
      // so byte -1 (0xff) gives 15 and 15, "ff". A 2-byte input yields 12 IV + 2 + 16 tag bytes,
      // which is 60 digits.
      hex.append(Character.forDigit((encrypted[i] >> 4) & 0xf, 16)).append(Character.forDigit(encrypted[i] & 0xf, 16));
    }
    return hex.toString();
  }

  public byte[] decryptHex(String hex) throws CryptException
  {
    // Integer division drops an odd last digit: 61 digits give 30 bytes.
    byte[] encrypted = new byte[hex.length() / 2];
    for (int i = 0; i < encrypted.length; i++) {
      // parseInt gives 0 to 255 and the cast wraps, so "ff" becomes 255 and then -1.
      encrypted[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return crypt(Cipher.DECRYPT_MODE, encrypted);
  }

  private byte[] crypt(int mode, byte[] data) throws CryptException
  {
    try {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      if (mode == Cipher.ENCRYPT_MODE) {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV is drawn on every call, so the same data encrypts to different text each time.
        new SecureRandom().nextBytes(iv);
        cipher.init(mode, d_key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
      }
      // The IV comes from the first 12 bytes; the GCM check in doFinal rejects a wrong key or
      // altered text, and the exception is reported as "unable to decrypt".
      cipher.init(mode, d_key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
      return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    } catch (Exception e) {
      throw new CryptException(mode == Cipher.ENCRYPT_MODE ? "unable to encrypt" : "unable to decrypt", e);
    }
  }

  /**
   * Null until the constructor generates a key or readKey sets one.
   */
  private SecretKey d_key = null;
}
