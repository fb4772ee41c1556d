/*
 * Converts strings to and from a small JSON-like text holding version 2, a base64 IV and a base64
 * ciphertext, using any SecretCipher. encryptText encodes the plaintext as UTF-8, seals it and
 * writes the fields in a fixed order. decryptText checks the shape with regexes, decodes both
 * fields through Base64Text and hands the resulting Sealed to the cipher. The text is matched by
 * regex rather than parsed as JSON, so field order and extra fields don't matter, but values may
 * hold only base64 characters.
 */
package com.lorrovik.pedot.gitlalchemy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

/**
 * Sealed-text framing: {@code {"v":2,"iv":"…","ct":"…"}}, with the IV and ciphertext in base64.
 */
public final class SealedText {
  /**
   * "v":2 must be followed by optional whitespace and then a comma or closing brace, so "v":20
   * does not match.
   */
  public static final Regex VERSION_PATTERN = new Regex("\"v\"\\s*:\\s*2\\s*[,}]");
  /**
   * Group 1 captures the base64 value; an empty value also matches.
   */
  public static final Regex IV_PATTERN = new Regex("\"iv\"\\s*:\\s*\"([A-Za-z0-9+/=]*)\"");
  public static final Regex CIPHERTEXT_PATTERN = new Regex("\"ct\"\\s*:\\s*\"([A-Za-z0-9+/=]*)\"");

  /**
   * True only when the text, after leading whitespace, starts with "{" and each of the three
   * patterns is found somewhere in it; it does not decode the base64.
   */
  public static boolean isSealedText(String text) {
    Intrinsics.checkNotNullParameter(text, "text");
    // Skip leading whitespace.
    int start = 0;
    while (start < text.length() && CharsKt.isWhitespace(text.charAt(start))) {
      start++;
    }
    String trimmed = text.subSequence(start, text.length()).toString();
    return trimmed.startsWith("{")
        && VERSION_PATTERN.toPattern().matcher(trimmed).find()
        && IV_PATTERN.toPattern().matcher(trimmed).find()
        && CIPHERTEXT_PATTERN.toPattern().matcher(trimmed).find();
  }

  /** Parses sealed text back into parts, or returns null when it is not well-formed. */
  private static Sealed parseSealedText(String text) {
    if (!isSealedText(text)) {
      return null;
    }
    // Searching the untrimmed text finds the same first match as in isSealedText, since none of
    // the patterns can match leading whitespace.
    String iv = group(IV_PATTERN.find(text, 0), 1);
    if (iv == null) {
      return null;
    }
    String ciphertext = group(CIPHERTEXT_PATTERN.find(text, 0), 1);
    if (ciphertext == null) {
      return null;
    }
    // Malformed base64 turns into null, so decryptText reports it as "Not a sealed value".
    try {
      return new Sealed(Base64Text.decode(iv), Base64Text.decode(ciphertext));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private static String group(MatchResult match, int index) {
    if (match == null) {
      return null;
    }
    String value = match.getGroupValues().get(index);
    return value;
  }

  public static String encryptText(SecretCipher cipher, String plaintext)
      throws InvalidAlgorithmParameterException,
          KeyStoreException,
          CertificateException,
          IOException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          NoSuchProviderException,
          UnrecoverableKeyException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    Intrinsics.checkNotNullParameter(cipher, "cipher");
    Sealed sealed = cipher.encrypt(plaintext.getBytes(StandardCharsets.UTF_8));
    // Base64 output holds no quotes or backslashes, so the values need no escaping to stay inside
    // the string literals.
    return "{\"v\":2,\"iv\":\""
        + Base64Text.encode(sealed.iv)
        + "\",\"ct\":\""
        + Base64Text.encode(sealed.ciphertext)
        + "\"}";
  }

  public static String decryptText(SecretCipher cipher, String sealedText)
      throws InvalidAlgorithmParameterException,
          KeyStoreException,
          CertificateException,
          IOException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          NoSuchProviderException,
          UnrecoverableKeyException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    Intrinsics.checkNotNullParameter(cipher, "cipher");
    Intrinsics.checkNotNullParameter(sealedText, "text");
    Sealed sealed = parseSealedText(sealedText);
    if (sealed == null) {
      // Unchecked, so it is absent from the throws clause; authentication failures from the cipher
      // propagate as the cipher's own exceptions.
      throw new IllegalArgumentException("Not a sealed value");
    }
    return new String(cipher.decrypt(sealed), StandardCharsets.UTF_8);
  }
}
