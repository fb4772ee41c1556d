/*
 * Tests the SecureStorePlugin encrypt and decrypt commands, and the SealedText and Base64Text
 * helpers beneath them, using the software AndroidKeyStore provider from stubs. Sealed text is a
 * JSON object with version v, a Base64 iv and a Base64 ct.
 */
package com.lorrovik.pedot.gitlalchemy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStoreProvider;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SecureStorePluginTest {
  private Host host;

  @Before
  public void start() {
    host = Host.start();
  }

  private JSONObject encrypt(String plain) throws Exception {
    String answer =
        host.call("SecureStorePlugin", "encrypt", new JSONObject().put("plain", plain).toString()).answer;
    assertTrue(answer, answer.startsWith("resolve "));
    return new JSONObject(answer.substring("resolve ".length()));
  }

  @Test
  public void sealedTextOpensAgain() throws Exception {
    JSONObject sealed = encrypt("héllo");
    // Version 2 with a 12-byte IV, the usual nonce size for AES-GCM.
    assertEquals(2, sealed.getInt("v"));
    assertEquals(12, Base64Text.decode(sealed.getString("iv")).length);
    assertEquals(
        "resolve {\"plain\":\"héllo\"}",
        host.call("SecureStorePlugin", "decrypt", sealed.toString()).answer);
  }

  @Test
  public void tamperedOrIncompleteTextIsRejected() throws Exception {
    JSONObject sealed = encrypt("secret");
    byte[] ct = Base64Text.decode(sealed.getString("ct"));
    // Flipping one bit must fail the tag check; the reject message is the same as for a missing
    // iv.
    ct[0] ^= 1;
    JSONObject tampered = new JSONObject(sealed.toString()).put("ct", Base64Text.encode(ct));
    assertEquals("reject Could not decrypt", host.call("SecureStorePlugin", "decrypt", tampered.toString()).answer);
    sealed.remove("iv");
    assertEquals("reject Could not decrypt", host.call("SecureStorePlugin", "decrypt", sealed.toString()).answer);
  }

  @Test
  public void sealedTextFraming() throws Exception {
    // Leading spaces, any key order and an empty ct pass. v must be exactly 2, iv must use the
    // standard alphabet without - or _, and an array around the object fails.
    assertTrue(SealedText.isSealedText("  {\"ct\":\"\",\"iv\":\"AA==\",\"v\":2}"));
    assertFalse(SealedText.isSealedText("{\"v\":20,\"iv\":\"AA==\",\"ct\":\"AA==\"}"));
    assertFalse(SealedText.isSealedText("{\"v\":2,\"iv\":\"A-_A\",\"ct\":\"AA==\"}"));
    assertFalse(SealedText.isSealedText("[{\"v\":2,\"iv\":\"AA==\",\"ct\":\"AA==\"}]"));
    try {
      // JSON that is not sealed text, such as a plain session object, throws instead of passing
      // through.
      SealedText.decryptText(KeystoreCipher.INSTANCE, "{\"url\":\"https://gitlab.com\"}");
      fail();
    } catch (IllegalArgumentException expected) {
    }
    String sealed = SealedText.encryptText(KeystoreCipher.INSTANCE, "text");
    assertEquals("text", SealedText.decryptText(KeystoreCipher.INSTANCE, sealed));
    // A new device's keystore has another key.
    AndroidKeyStoreProvider.install();
    try {
      SealedText.decryptText(KeystoreCipher.INSTANCE, sealed);
      fail();
    } catch (javax.crypto.AEADBadTagException expected) {
    }
  }

  @Test
  public void base64Rules() {
    assertEquals("QQ==", Base64Text.encode(new byte[] {'A'}));
    assertEquals("QUI=", Base64Text.encode(new byte[] {'A', 'B'}));
    // The bits 11111011 11111111 split as 111110, 111111 and 1111 plus two zero bits. Indexes 62,
    // 63 and 60 give +, / and 8, followed by one pad.
    assertEquals("+/8=", Base64Text.encode(new byte[] {(byte) 0xfb, (byte) 0xff}));
    assertArrayEquals(new byte[] {'A', 'B'}, Base64Text.decode("QUI="));
    assertArrayEquals(new byte[0], Base64Text.decode(""));
    // Rejects missing padding, a space, the URL-safe -, and = anywhere but the end.
    for (String bad : new String[] {"QUI", "QU I", "Q-I=", "=QUI", "Q=UI", "QQ=Q"}) {
      try {
        Base64Text.decode(bad);
        fail(bad);
      } catch (IllegalArgumentException expected) {
      }
    }
  }
}
