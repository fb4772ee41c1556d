package com.lorrovik.pedot.gitlalchemy;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/** Seals and opens byte strings. */
public interface SecretCipher {
  /** Seals plaintext into an IV and a ciphertext. */
  Sealed encrypt(byte[] plaintext)
      throws IOException,
          InvalidAlgorithmParameterException,
          CertificateException,
          KeyStoreException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          NoSuchProviderException,
          UnrecoverableKeyException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException;

  /**
   * Open a sealed value that originated from a previous {@link #encrypt} of this key. A tampered or
   * unrelated blob must fail here rather than return plausible content.
   */
  byte[] decrypt(Sealed sealed)
      throws IOException,
          InvalidAlgorithmParameterException,
          CertificateException,
          KeyStoreException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          NoSuchProviderException,
          UnrecoverableKeyException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException;
}
