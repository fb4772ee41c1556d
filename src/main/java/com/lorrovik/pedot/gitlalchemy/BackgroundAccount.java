/*
 * Immutable value for one background account: url, token, account key and an optional display
 * name, with equality and hashing over all four fields.
 */
package com.lorrovik.pedot.gitlalchemy;

import kotlin.jvm.internal.Intrinsics;

public final class BackgroundAccount {
  public final String accountKey;
  public final String displayName;
  public final String token;
  public final String url;

  /**
   * Nothing is checked here; parseAccounts passes a null displayName when the JSON has none or an
   * empty one.
   */
  public BackgroundAccount(String url, String token, String accountKey, String displayName) {
    this.url = url;
    this.token = token;
    this.accountKey = accountKey;
    this.displayName = displayName;
  }

  /**
   * Prints a placeholder instead of the token and leaves out displayName.
   */
  public final String toString() {
    return "BackgroundAccount(url=" + this.url + ", accountKey=" + this.accountKey + ", token=<redacted>)";
  }

  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof BackgroundAccount)) {
      return false;
    }
    BackgroundAccount backgroundAccount = (BackgroundAccount) obj;
    if (!Intrinsics.areEqual(this.url, backgroundAccount.url)
        || !Intrinsics.areEqual(this.token, backgroundAccount.token)
        || !Intrinsics.areEqual(this.accountKey, backgroundAccount.accountKey)
        || !Intrinsics.areEqual(this.displayName, backgroundAccount.displayName)) {
      return false;
    }
    return true;
  }

  /**
   * Mixes url, token, accountKey and displayName in that order with multiplier 31; only
   * displayName is null-checked, and it counts as 0.
   */
  public final int hashCode() {
    int hashCode = this.url.hashCode() * 31;
    String displayName = this.displayName;
    return (displayName == null ? 0 : displayName.hashCode()) + ((this.accountKey.hashCode() + ((this.token.hashCode() + hashCode) * 31)) * 31);
  }
}
