/*
 * Wraps a JSON-object test as a Kotlin one-argument function reference: invoke builds an org.json
 * JSONObject from the string and answers a boxed Boolean.
 */
package com.lorrovik.pedot.gitlalchemy;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Function wrapper for isJsonObject. It returns true exactly when the text parses as a JSON object
 * and false on any parse error.
 */
final class JsonObjectCheck extends FunctionReferenceImpl implements Function1 {
  public JsonObjectCheck(int arity, Object receiver, Class owner, String name, String signature, int flags, int options) {
    super(arity, receiver, owner, name, signature, flags);
  }

  @Override
  public final Object invoke(Object obj) {
    String text = (String) obj;
    // A null or non-string argument throws here or on the cast above, outside the try, rather than
    // giving false.
    Intrinsics.checkNotNullParameter(text, "text");
    try {
      new JSONObject(text);
      return Boolean.TRUE;
    } catch (Exception ignored) {
      return Boolean.FALSE;
    }
  }
}
