package com.lorrovik.pedot.gitlalchemy;

import j2.l_2;

import k2.g_2;
import k2.h_2;

import org.json.JSONObject;

/**
 * Function wrapper for isJsonObject. It returns true exactly when the text parses as a JSON object
 * and false on any parse error.
 */
final class BackgroundSessionFile$read$text$1 extends g_2 implements l_2 {
  public BackgroundSessionFile$read$text$1(int arity, Object receiver, Class owner, String name, String signature, int flags, int options) {
    super(arity, receiver, owner, name, signature, flags, options);
  }

  @Override
  public final Object d(Object obj) {
    String text = (String) obj;
    h_2.e("p0", text);
    ((BackgroundSessionFile) this.m).getClass();
    try {
      new JSONObject(text);
      return Boolean.TRUE;
    } catch (Exception ignored) {
      return Boolean.FALSE;
    }
  }
}
