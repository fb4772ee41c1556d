package com.lorrovik.pedot.gitlalchemy;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The per-account record of which todos have already been seen, kept in
 * `seen_todos.json` under an `accounts` object keyed by account.
 */
public final class SeenTodosFile {
    public static final SeenTodosFile INSTANCE = new SeenTodosFile();

    private SeenTodosFile() {
    }

    /**
     * Returns the account's seen ids, or `null` when the file has nothing readable
     * recorded for it yet.
     */
    public static Set<Integer> loadSeenTodos(File appDataDirectory, String accountKey) {
        File file = new File(appDataDirectory, "seen_todos.json");
        if (!file.exists()) return null;
        try {
            JSONObject root = new JSONObject(FilesKt.readText(file, StandardCharsets.UTF_8));
            JSONObject accounts = root.optJSONObject("accounts");
            // An account with no entry gives null, the same as an unreadable file. Either way the
            // caller treats it as having no baseline yet.
            if (accounts == null || !accounts.has(accountKey)) return null;
            JSONArray array = accounts.getJSONArray(accountKey);
            ArrayList<Integer> ids = new ArrayList<>();
            // A non-integer entry throws and makes the whole result null.
            for (int i = 0; i < array.length(); i++) ids.add(array.getInt(i));
            return CollectionsKt.toSet(ids);
        } catch (Exception e) {
            Log.w("SeenTodosFile", "Unreadable seen todos file, recording a baseline instead", e);
            return null;
        }
    }

    /** Stores the account's ids, replacing an unreadable file with a fresh one. */
    public final synchronized void saveSeenTodos(File appDataDirectory, String accountKey, Set<Integer> ids) {
        File file = new File(appDataDirectory, "seen_todos.json");
        JSONObject root;
        try {
            // An unreadable file is replaced by a fresh object, which discards every other
            // account's entry.
            root = file.exists() ? new JSONObject(FilesKt.readText(file, StandardCharsets.UTF_8)) : new JSONObject();
        } catch (Exception e) {
            Log.w("SeenTodosFile", "Replacing unreadable seen todos file", e);
            root = new JSONObject();
        }
        try {
            JSONObject accounts = root.optJSONObject("accounts");
            if (accounts == null) {
                accounts = new JSONObject();
                root.put("accounts", accounts);
            }
            accounts.put(accountKey, new JSONArray(CollectionsKt.toList(ids)));
            String text = root.toString();
            FilesKt.writeText(file, text, StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchanged and undeclared.
            throw SeenTodosFile.<RuntimeException>sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
