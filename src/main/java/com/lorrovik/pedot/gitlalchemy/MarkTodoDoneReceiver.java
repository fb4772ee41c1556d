package com.lorrovik.pedot.gitlalchemy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import kotlin.jvm.internal.Intrinsics;

/** Enqueues the todo mark-done worker for a todo picked from a notification. */
public final class MarkTodoDoneReceiver extends BroadcastReceiver {
  static final String ACTION_MARK_DONE = "org.example.gitlalchemy.MARK_TODO_DONE";
  /** Account the todo belongs to. */
  static final String EXTRA_ACCOUNT_KEY = "org.example.gitlalchemy.ACCOUNT_KEY";
  static final String EXTRA_TODO_ID = "org.example.gitlalchemy.TODO_ID";
  static final String EXTRA_TODO_TITLE = "org.example.gitlalchemy.TODO_TITLE";

  @Override
  public void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    if (!Intrinsics.areEqual(intent.getAction(), ACTION_MARK_DONE)) {
      return;
    }
    String accountKey = intent.getStringExtra(EXTRA_ACCOUNT_KEY);
    if (accountKey == null) {
      return;
    }
    // A missing extra gives -1, which the next check rejects.
    int todoId = intent.getIntExtra(EXTRA_TODO_ID, -1);
    // Only positive ids pass: for example, 0 or -1 becomes null and the broadcast is ignored.
    Integer id = todoId > 0 ? Integer.valueOf(todoId) : null;
    if (id == null) {
      return;
    }
    String title = intent.getStringExtra(EXTRA_TODO_TITLE);
    OneTimeWorkRequest.Builder builder =
        new OneTimeWorkRequest.Builder(MarkTodoDoneWorker.class);
    Data inputData =
        new Data.Builder()
            .putString("account", accountKey)
            .putInt("todo_id", id)
            .putString("title", title)
            .build();
    builder.setInputData(inputData);
    OneTimeWorkRequest request = builder.build();
    // Enqueueing only schedules the work; it runs later, outside this receiver's short onReceive
    // call.
    WorkManager.getInstance(context).enqueue(request);
  }

  /**
   * Empty; the constants are declared on the outer class.
   */
  public static final class Companion {}
}
