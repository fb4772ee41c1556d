package com.lorrovik.pedot.gitlalchemy;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Marks one todo done on its account's GitLab server, for a todo that MarkTodoDoneReceiver took
 * from a notification.
 */
public final class MarkTodoDoneWorker extends Worker {
  private static final String TAG = "MarkTodoDoneWorker";

  public MarkTodoDoneWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  @Override
  public Result doWork() {
    String accountKey = getInputData().getString("account");
    // A missing id becomes -1 and is still sent; the server's answer decides.
    int todoId = getInputData().getInt("todo_id", -1);
    // The title is only for the log.
    String title = getInputData().getString("title");
    BackgroundSessionFile.Session session =
        BackgroundSessionFile.INSTANCE.readSession(
            getApplicationContext().getFilesDir(), KeystoreCipher.INSTANCE);
    if (session == null) {
      Log.w(TAG, "No session, cannot mark \"" + title + "\" done");
      return Result.failure();
    }
    for (BackgroundAccount account : session.accounts) {
      // A null key matches no account, so it fails below.
      if (account.accountKey.equals(accountKey)) {
        return markDone(account, todoId, title);
      }
    }
    Log.w(TAG, "No account for \"" + title + "\"");
    return Result.failure();
  }

  private static Result markDone(BackgroundAccount account, int todoId, String title) {
    try {
      HttpURLConnection connection =
          (HttpURLConnection)
              new URL(account.url + "/api/v4/todos/" + todoId + "/mark_as_done").openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("PRIVATE-TOKEN", account.token);
      connection.setRequestProperty("Accept", "application/json");
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(10_000);
      // Sends the empty POST and blocks for the status, within the 10 second connect and read
      // limits.
      int status = connection.getResponseCode();
      connection.disconnect();
      // Any 2xx passes, such as 200 or 201; a 404 gives 4 and fails.
      if (status / 100 == 2) {
        Log.d(TAG, "Marked \"" + title + "\" done");
        return Result.success();
      }
      Log.w(TAG, "The server refused to mark \"" + title + "\" done: HTTP " + status);
    } catch (Exception e) {
      Log.w(TAG, "Could not mark \"" + title + "\" done: " + e.getClass().getSimpleName());
    }
    return Result.failure();
  }
}
