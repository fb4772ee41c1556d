/*
 * Hand-written Base64 codec using the standard alphabet with '+', '/' and '=' padding. encode
 * turns each group of three bytes into four characters, and decode reverses this one
 * four-character group at a time.
 */
package com.lorrovik.pedot.gitlalchemy;

import java.io.ByteArrayOutputStream;

import kotlin.jvm.internal.Intrinsics;

public final class Base64Text {
  public static String encode(byte[] bytes) {
    // Exact output size, since every started group of 3 bytes becomes 4 characters: 4 bytes give
    // (6/3)*4 = 8 characters, and an empty array gives "".
    StringBuilder sb = new StringBuilder(((bytes.length + 2) / 3) * 4);
    for (int i = 0; i < bytes.length; i += 3) {
      int first = bytes[i] & 255;
      int secondIndex = i + 1;
      // Missing trailing bytes count as 0 for the bit shifts, and the positions they would fill
      // are written as '=' below; one byte 0x4D encodes as "TQ==".
      int second = secondIndex < bytes.length ? bytes[secondIndex] & 255 : 0;
      int thirdIndex = i + 2;
      int third = thirdIndex < bytes.length ? bytes[thirdIndex] & 255 : 0;
      String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
      sb.append(alphabet.charAt(first >> 2));
      sb.append(alphabet.charAt(((first & 3) << 4) | (second >> 4)));
      sb.append(secondIndex < bytes.length ? alphabet.charAt(((second & 15) << 2) | (third >> 6)) : '=');
      sb.append(thirdIndex < bytes.length ? alphabet.charAt(third & 63) : '=');
    }
    String result = sb.toString();
    return result;
  }

  public static byte[] decode(String text) {
    Intrinsics.checkNotNullParameter(text, "text");
    // Input without padding or with whitespace fails here unless its length happens to be a
    // multiple of 4; an empty string decodes to an empty array.
    if (text.length() % 4 != 0) {
      throw new IllegalArgumentException("Bad base64 length");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream((text.length() / 4) * 3);
    int i = 0;
    while (i < text.length()) {
      // Padding characters are stored as -1
      int[] values = new int[4];
      for (int j = 0; j < 4; j++) {
        char charAt = text.charAt(i + j);
        int value;
        if (charAt == '=') {
          value = -1;
        } else {
          // indexOf returns -1 for any character outside the alphabet, which is rejected.
          value = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(charAt, 0);
          if (value < 0) {
            throw new IllegalArgumentException("Bad base64");
          }
        }
        values[j] = value;
      }
      int first = values[0];
      // Each group needs real characters in its first two positions, and a padded third position
      // cannot be followed by a real fourth; "TQ==" gives one byte, "TWE=" gives the two bytes of
      // "Ma", and a full group gives three.
      if (first >= 0) {
        int second = values[1];
        if (second >= 0) {
          out.write((first << 2) | (second >> 4));
          int third = values[2];
          if (third >= 0) {
            out.write(((second & 15) << 4) | (third >> 2));
          }
          int fourth = values[3];
          if (fourth >= 0) {
            int thirdValue = values[2];
            if (thirdValue < 0) {
              throw new IllegalArgumentException("Bad base64 padding");
            }
            out.write(((thirdValue & 3) << 6) | fourth);
          }
          i += 4;
        } else {
          throw new IllegalArgumentException("Bad base64 padding");
        }
      } else {
        throw new IllegalArgumentException("Bad base64 padding");
      }
    }
    byte[] byteArray = out.toByteArray();
    return byteArray;
  }
}
