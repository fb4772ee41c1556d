package com.lorrovik.pedot.gitlalchemy;

import java.net.URI;

import kotlin.text.StringsKt;

/**
 * Presentation and key helpers for background accounts.
 */
public final class TodoAccounts {
    private TodoAccounts() {
    }

    /**
     * Host when the URL parses, else the raw URL; the username suffix only when
     * present and non-blank.
     */
    public static String displayName(BackgroundAccount account) {
        String host = null;
        try {
            // A URL with no scheme parses with a null host and falls back to the raw URL. Syntax
            // errors are swallowed and fall back the same way.
            host = new URI(account.url).getHost();
        } catch (Exception ignored) {
        }
        String name = host != null ? host : account.url;
        String user = account.displayName;
        if (user != null && !StringsKt.isBlank(user)) {
            name += " · @" + user;
        }
        return name;
    }

    /** Stable int key built from the given parts and the upstream id. */
    public static int stableKeyHash(int upstreamId, String baseUrl, String accountKey) {
        // The "|" separators keep ("ab", "c") apart from ("a", "bc"). Different keys can still
        // collide as String hashes.
        String key = baseUrl + "|" + accountKey + "|" + upstreamId;
        return key.hashCode();
    }
}
