package com.lorrovik.pedot.gitlalchemy

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Polls GitLab for pending todos in the background and posts a notification when new ones appear.
 */
class TodoSyncWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val filesDir = applicationContext.filesDir
            // session file that stores the instance's URL and token
            // read credentials and the user's polling interval setting
            val session = BackgroundSessionFile.INSTANCE.readSession(filesDir, KeystoreCipher.INSTANCE)
            if (session == null) {
                Log.d(TAG, "No session file, skipping")
                return@withContext Result.success()
            }
            // An explicit null turns polling off. A missing key falls through to the 15-minute
            // default that readSession gives.
            val intervalMinutes = session.intervalMinutes
            if (intervalMinutes == null) {
                Log.d(TAG, "Polling is turned off, skipping")
                return@withContext Result.success()
            }
            // For example, 30 minutes gives 1,800,000 ms, and a missing key gives 900,000 ms.
            val intervalMs = intervalMinutes * 60_000L

            // check when we last ran
            val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // With no stored timestamp this reads 0, so elapsed equals now and the first run is
            // always due.
            val elapsed = now - prefs.getLong(KEY_LAST_CHECK_MS, 0L)
            if (elapsed < intervalMs) {
                Log.d(TAG, "Checked ${elapsed / 60_000} minutes ago, not due yet")
                return@withContext Result.success()
            }

            // each account's seen ids once this run is over, and the todos it has not seen yet
            val updates = mutableListOf<Triple<BackgroundAccount, Set<Int>, List<JSONObject>>>()
            for (account in session.accounts) {
                // fetch the current pending todos from GitLab
                // A failed fetch skips this account.
                val todos = fetchPendingTodos(account.url, account.token) ?: continue
                // remember that we just checked
                prefs.edit().putLong(KEY_LAST_CHECK_MS, now).apply()

                val currentIds = todos.map { it.getInt("id") }.toSet()
                val seenIds = SeenTodosFile.loadSeenTodos(filesDir, account.accountKey)
                if (seenIds == null) {
                    // first run for this account: save the current list as a baseline, don't notify for existing items
                    Log.d(TAG, "Recording a baseline of ${currentIds.size} pending todos")
                    SeenTodosFile.INSTANCE.saveSeenTodos(filesDir, account.accountKey, currentIds)
                    continue
                }

                // find todos whose ids we haven't seen before
                val newTodos = todos.filter { it.getInt("id") !in seenIds }
                // combine everything we've seen with this fetch, so old todos don't notify again
                val updatedSeen = seenIds.union(currentIds)
                if (newTodos.isEmpty()) {
                    SeenTodosFile.INSTANCE.saveSeenTodos(filesDir, account.accountKey, updatedSeen)
                    continue
                }
                updates.add(Triple(account, updatedSeen, newTodos))
            }
            val newTodos = updates.flatMap { it.third }
            if (newTodos.isEmpty()) {
                return@withContext Result.success()
            }

            // without permission, pretend we never saw these todos so they retry later
            val nm = NotificationManagerCompat.from(applicationContext)
            if (!nm.areNotificationsEnabled()) {
                Log.w(TAG, "Notifications are turned off, holding ${newTodos.size} todos back")
                // Held-back ids are left out of the seen set so they count as new on the next due
                // run.
                for ((account, updatedSeen, accountTodos) in updates) {
                    SeenTodosFile.INSTANCE.saveSeenTodos(filesDir, account.accountKey, updatedSeen - accountTodos.map { it.getInt("id") }.toSet())
                }
                return@withContext Result.success()
            }

            // The notification is posted before saving, so if posting throws, these ids stay
            // unseen and are offered again later.
            showNotification(newTodos)
            for ((account, updatedSeen) in updates) {
                SeenTodosFile.INSTANCE.saveSeenTodos(filesDir, account.accountKey, updatedSeen)
            }
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Sync failed", e)
            // Every path reports success, so WorkManager never retries or backs off; the next
            // scheduled run is the retry.
            Result.success()
        }
    }

    /** Fetches pending todos from GitLab. Returns null on a failed or invalid request. */
    private fun fetchPendingTodos(baseUrl: String, token: String): List<JSONObject>? {
        return try {
            val connection =
                URL("$baseUrl/api/v4/todos?state=pending&per_page=100").openConnection() as HttpURLConnection
            connection.setRequestProperty("PRIVATE-TOKEN", token)
            connection.setRequestProperty("Accept", "application/json")
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // Any status other than 200 returns null, which leaves the last-check time unchanged.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                return null
            }

            val body = try {
                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            } finally {
                connection.disconnect()
            }

            val array = JSONArray(body)
            (0 until array.length()).map { array.getJSONObject(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Fetch failed", e)
            null
        }
    }

    /**
     * Reads the assumed-shown ids for [baseUrl] from seen_todos.json.
     * Returns null on the very first run for this account — the caller uses that to record a silent
     * baseline instead of treating every existing todo as brand new.
     */
    private fun loadSeenTodos(baseUrl: String): Set<Int>? {
        val file = File(applicationContext.filesDir, SEEN_TODOS_FILE)
        if (!file.exists()) return null
        return try {
            val accounts = JSONObject(file.readText()).optJSONObject("accounts") ?: return null
            // Accounts are keyed by the exact URL string, so two spellings of the same instance
            // get separate baselines.
            if (!accounts.has(baseUrl)) return null
            val list = accounts.getJSONArray(baseUrl)
            (0 until list.length()).map { list.getInt(it) }.toSet()
        } catch (e: Exception) {
            Log.w(TAG, "Unreadable seen todos file, recording a baseline instead", e)
            null
        }
    }

    /** Saves the current assumed-shown ids for [baseUrl] into seen_todos.json. */
    private fun saveSeenTodos(baseUrl: String, ids: Set<Int>) {
        val file = File(applicationContext.filesDir, SEEN_TODOS_FILE)
        val root = try {
            if (file.exists()) JSONObject(file.readText()) else JSONObject()
        } catch (e: Exception) {
            Log.w(TAG, "Replacing unreadable seen todos file", e)
            JSONObject()
        }
        // Other accounts' entries in the file are kept; only this URL's list is replaced.
        val accounts = root.optJSONObject("accounts") ?: JSONObject().also { root.put("accounts", it) }
        accounts.put(baseUrl, JSONArray(ids.toList()))
        // The whole file is rewritten on every save.
        file.writeText(root.toString())
    }

    /**
     * Posts one notification summarizing [todos].
     */
    private fun showNotification(todos: List<JSONObject>) {
        val context = applicationContext
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        TodoNotifier.createChannel(context)

        // this intent opens the app in a fresh task
        val openIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = if (todos.size == 1) "New GitLab notification" else "${todos.size} new GitLab notifications"

        // up to 3 todo titles as a preview, prefixed with the readable action name
        val preview = todos.take(3).joinToString("\n") { todo ->
            val targetTitle = todo.optJSONObject("target")?.optString("title")?.takeIf { it.isNotEmpty() }
                ?: todo.optString("body", "New notification")
            // For example, "directly_addressed" becomes "directly addressed".
            val action = todo.optString("action_name", "").replace("_", " ")
            // Without an action name, the preview line is only the target title, or the body, or
            // "New notification" when both are empty.
            if (action.isNotEmpty()) "$action: $targetTitle" else targetTitle
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(preview)
            .setStyle(NotificationCompat.BigTextStyle().bigText(preview))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        nm.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val TAG = "TodoSyncWorker" // used to tag log lines from this worker
        private const val PREFS_NAME = "gitlalchemy_prefs" // the SharedPreferences file name
        private const val KEY_LAST_CHECK_MS = "last_check_ms" // timestamp of the last real poll
        private const val CHANNEL_ID = "gitlalchemy_todos" // the notification channel
        private const val NOTIFICATION_ID = 42 // a fixed ID means new notifications update the old one
        private const val SEEN_TODOS_FILE = "seen_todos.json" // which todo ids we've already assumed shown, per instance
    }
}
