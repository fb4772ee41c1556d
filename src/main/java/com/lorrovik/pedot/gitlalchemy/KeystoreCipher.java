/*
 * Encrypts and decrypts byte arrays with AES-GCM under one 256-bit key held in the Android
 * Keystore under a fixed alias. Both encrypt and decrypt call getOrCreateKey on every use, which
 * returns the stored key or generates it the first time, so whichever runs first creates the key.
 * encrypt lets the Keystore choose a fresh IV and returns it with the ciphertext in a Sealed.
 * decrypt needs that same IV, key and associated data, so changing the alias or ASSOCIATED_DATA
 * leaves earlier Sealed values undecryptable. INSTANCE is a shared instance for callers.
 */
package com.lorrovik.pedot.gitlalchemy;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-256-GCM with a key generated and kept in Android Keystore; the key material never leaves
 * it.
 */
public final class KeystoreCipher implements SecretCipher {
  private static final String KEY_ALIAS = "gitalchemy_sessions_v1";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final String PROVIDER = "AndroidKeyStore";
  /**
   * Tag length handed to decrypt; it must equal the tag length encrypt produced, or every
   * decryption fails authentication.
   */
  private static final int TAG_BITS = 128;
  /** Associated data bound into every ciphertext. */
  public static final byte[] ASSOCIATED_DATA =
      "gitalchemy.sessions.v2".getBytes(StandardCharsets.UTF_8);

  public static final KeystoreCipher INSTANCE = new KeystoreCipher();

  public static SecretKey getOrCreateKey()
      throws IOException,
          InvalidAlgorithmParameterException,
          KeyStoreException,
          NoSuchAlgorithmException,
          NoSuchProviderException,
          UnrecoverableKeyException,
          CertificateException {
    KeyStore store = KeyStore.getInstance(PROVIDER);
    // The Keystore must be loaded before any lookup; it takes no input stream.
    store.load(null);
    // Null password; an absent alias yields null, which fails the instanceof check and falls
    // through to key generation.
    Key existing = store.getKey(KEY_ALIAS, null);
    if (existing instanceof SecretKey) {
      return (SecretKey) existing;
    }
    KeyGenerator generator = KeyGenerator.getInstance("AES", PROVIDER);
    // Randomized encryption is required, so callers cannot supply their own IV when encrypting;
    // the Keystore generates one per encryption.
    generator.init(
        new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build());
    // Generating the key also stores it under KEY_ALIAS, so later calls take the early return
    // above.
    return generator.generateKey();
  }

  @Override
  public Sealed encrypt(byte[] plaintext)
      throws IOException,
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          KeyStoreException,
          NoSuchAlgorithmException,
          NoSuchProviderException,
          UnrecoverableKeyException,
          CertificateException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    // No IV is passed here, so the Keystore creates a random one, which is why the IV is read back
    // after init.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
    // Associated data must be supplied before doFinal; it is authenticated but not stored in the
    // result.
    cipher.updateAAD(ASSOCIATED_DATA);
    byte[] iv = cipher.getIV();
    byte[] ciphertext = cipher.doFinal(plaintext);
    return new Sealed(iv, ciphertext);
  }

  @Override
  public byte[] decrypt(Sealed sealed)
      throws IOException,
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          KeyStoreException,
          NoSuchAlgorithmException,
          NoSuchProviderException,
          UnrecoverableKeyException,
          CertificateException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(TAG_BITS, sealed.iv));
    cipher.updateAAD(ASSOCIATED_DATA);
    // A changed ciphertext, wrong IV or different associated data makes the tag check fail here
    // with AEADBadTagException, a BadPaddingException.
    return cipher.doFinal(sealed.ciphertext);
  }
}
