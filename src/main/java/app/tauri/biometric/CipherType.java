/*
 * Names the two ways a cipher is used: to encrypt or to decrypt.
 */
package app.tauri.biometric;

public enum CipherType {
  ENCRYPT,
  DECRYPT
}
