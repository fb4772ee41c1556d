/*
 * Loads the background polling session from bg_session.json in a given directory. readSession
 * reads the file and opens it with the cipher if it is sealed. If it is plain JSON, readSession
 * tries to replace it with a sealed copy through a temp file and then keeps parsing the plain
 * text. The text then yields a polling interval, and parseAccounts builds the account list from
 * it. Read, open and parse failures are logged with only the exception class name, and readSession
 * returns null.
 */
package com.lorrovik.pedot.gitlalchemy;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.collections.IntIterator;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundSessionFile {
  /**
   * Shared instance for calling readSession; parseAccounts is static and needs no instance.
   */
  public static final BackgroundSessionFile INSTANCE = new BackgroundSessionFile();

  /** Data class for session */
  public static final class Session {
    public final List<BackgroundAccount> accounts;
    /**
     * 15 when the JSON has no pollingIntervalMinutes key, null when the key holds JSON null.
     */
    public final Long intervalMinutes;

    public Session(List accounts, Long intervalMinutes) {
      this.accounts = accounts;
      this.intervalMinutes = intervalMinutes;
    }

    public final boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof Session)) {
        return false;
      }
      Session session = (Session) obj;
      if (!Intrinsics.areEqual(this.accounts, session.accounts) || !Intrinsics.areEqual(this.intervalMinutes, session.intervalMinutes)) {
        return false;
      }
      return true;
    }

    public final int hashCode() {
      int hashCode = this.accounts.hashCode() * 31;
      Long intervalMinutes = this.intervalMinutes;
      return hashCode + (intervalMinutes == null ? 0 : intervalMinutes.hashCode());
    }

    public final String toString() {
      return "Session(accounts=" + this.accounts + ", intervalMinutes=" + this.intervalMinutes + ")";
    }
  }

  /**
   * Accepts either an "accounts" array or a single top-level url and token. optString yields an
   * empty string for a missing key, so empty is treated as absent. For example,
   * {"url":"u","token":""} gives an empty list.
   */
  public static List parseAccounts(JSONObject json) {
    JSONArray accountArray = json.optJSONArray("accounts");
    if (accountArray == null) {
      // Single-account layout: the url doubles as the account key
      String url = json.optString("url");
      if (url.length() <= 0) {
        url = null;
      }
      if (url != null) {
        String token = json.optString("token");
        if (token.length() <= 0) {
          token = null;
        }
        if (token != null) {
          return Collections.singletonList(new BackgroundAccount(url, token, url, null));
        }
      }
      return Collections.emptyList();
    }
    // Entries that are not objects give null from optJSONObject and are skipped, as are objects
    // that lack a url or token.
    IntRange indices = RangesKt.until(0, accountArray.length());
    ArrayList accounts = new ArrayList();
    IntIterator iterator = indices.iterator();
    while (iterator.hasNext()) {
      JSONObject accountObject = accountArray.optJSONObject(iterator.nextInt());
      BackgroundAccount backgroundAccount = null;
      if (accountObject != null) {
        String url = accountObject.optString("url");
        if (url.length() <= 0) {
          url = null;
        }
        if (url != null) {
          String token = accountObject.optString("token");
          if (token.length() <= 0) {
            token = null;
          }
          if (token != null) {
            String accountKey = accountObject.optString("accountKey");
            if (accountKey.length() <= 0) {
              accountKey = null;
            }
            // An entry without its own accountKey is keyed by its url, as in the single-account
            // layout.
            if (accountKey == null) {
              accountKey = url;
            }
            // isNull is checked first so a JSON null becomes a Java null rather than being turned
            // into text by optString.
            String displayName = accountObject.isNull("displayName") ? null : accountObject.optString("displayName");
            if (displayName != null) {
              if (displayName.length() <= 0) {
                displayName = null;
              }
            }
            backgroundAccount = new BackgroundAccount(url, token, accountKey, displayName);
          }
        }
      }
      if (backgroundAccount != null) {
        accounts.add(backgroundAccount);
      }
    }
    return accounts;
  }

  /**
   * With a null secretCipher, a sealed file gives null, while a plain JSON file is parsed but
   * stays unsealed.
   */
  public final Session readSession(File filesDir, SecretCipher secretCipher) {
    Long intervalMinutes;
    File sessionFile = new File(filesDir, "bg_session.json");
    // Invoked below with the file text; its Boolean result decides whether unsealed text is
    // accepted as plain JSON.
    JsonObjectCheck isJsonObject =
        new JsonObjectCheck(
            1,
            this,
            BackgroundSessionFile.class,
            "isJsonObject",
            "isJsonObject(Ljava/lang/String;)Z",
            0,
            0);
    String text;
    try {
      // A missing file gives null text, so readSession returns null without logging.
      text = sessionFile.exists() ? FilesKt.readText(sessionFile, StandardCharsets.UTF_8) : null;
    } catch (Exception e) {
      String message = "Unreadable " + sessionFile.getName() + ": " + e.getClass().getSimpleName();
      // Logging failures are ignored
      try {
        Log.w("SecretFile", message);
      } catch (RuntimeException ignored) {
      }
      text = null;
    }
    if (text != null) {
      if (SealedText.isSealedText(text)) {
        String opened = null;
        if (secretCipher != null) {
          try {
            opened = SealedText.decryptText(secretCipher, text);
          } catch (Exception e) {
            String message = "Could not open " + sessionFile.getName() + ": " + e.getClass().getSimpleName();
            try {
              Log.w("SecretFile", message);
            } catch (RuntimeException ignored) {
            }
          }
        }
        // Null when there is no cipher or opening failed, which makes readSession return null.
        text = opened;
      } else if (((Boolean) isJsonObject.invoke(text)).booleanValue()) {
        // Plain JSON is sealed in place, only if it round-trips and the file is unchanged
        if (secretCipher != null) {
          File tempFile =
              new File(
                  sessionFile.getParentFile(),
                  sessionFile.getName() + ".tmp");
          try {
            String encryptText = SealedText.encryptText(secretCipher, text);
            // Writes nothing unless decrypting the sealed copy gives back the exact original text.
            if (SealedText.decryptText(secretCipher, encryptText).equals(text)) {
              FilesKt.writeText(tempFile, encryptText, StandardCharsets.UTF_8);
              // Re-reads the file so that a change made after the first read is not overwritten;
              // in that case the temp copy is discarded.
              if (!FilesKt.readText(sessionFile, StandardCharsets.UTF_8).equals(text)) {
                tempFile.delete();
              } else if (!tempFile.renameTo(sessionFile)) {
                tempFile.delete();
              }
            }
          } catch (Exception e) {
            String message = "Could not encrypt " + sessionFile.getName() + ": " + e.getClass().getSimpleName();
            try {
              Log.w("SecretFile", message);
            } catch (RuntimeException ignored) {
            }
            tempFile.delete();
          }
        }
      } else {
        // Text that is neither sealed nor a JSON object is treated as no session.
        text = null;
      }
    }
    if (text == null) {
      return null;
    }
    try {
      JSONObject json = new JSONObject(text);
      // Three cases: key absent gives 15, JSON null gives null, and otherwise getLong, which
      // throws on a non-numeric value and ends in the catch below.
      if (!json.has("pollingIntervalMinutes")) {
        intervalMinutes = 15L;
      } else if (json.isNull("pollingIntervalMinutes")) {
        intervalMinutes = null;
      } else {
        intervalMinutes = Long.valueOf(json.getLong("pollingIntervalMinutes"));
      }
      return new Session(parseAccounts(json), intervalMinutes);
    } catch (Exception e) {
      Log.w(
          "BackgroundSessionFile",
          "Unreadable session file: " + e.getClass().getSimpleName());
      return null;
    }
  }
}
