package com.lorrovik.pedot.gitlalchemy;

/** The shape of sealed data: an IV and a ciphertext that carries its own auth tag. */
public final class Sealed {
  public final byte[] iv;
  public final byte[] ciphertext;

  /**
   * Both arrays are kept as given. Neither is copied.
   */
  public Sealed(byte[] iv, byte[] ciphertext) {
    this.iv = iv;
    this.ciphertext = ciphertext;
  }
}
