package com.lorrovik.pedot.gitlalchemy;

import C0.E_2;
import C0.i_2;
import C0.w_2;
import C0.x_2;

import D0.s_2;

import L0.o_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import k2.h_2;

/** Enqueues the todo mark-done worker for a todo picked from a notification. */
public final class MarkTodoDoneReceiver extends BroadcastReceiver {
  static final String ACTION_MARK_DONE = "org.example.gitlalchemy.MARK_TODO_DONE";
  /** Account the todo belongs to. */
  static final String EXTRA_ACCOUNT_KEY = "org.example.gitlalchemy.ACCOUNT_KEY";
  static final String EXTRA_TODO_ID = "org.example.gitlalchemy.TODO_ID";
  static final String EXTRA_TODO_TITLE = "org.example.gitlalchemy.TODO_TITLE";

  @Override
  public void onReceive(Context context, Intent intent) {
    h_2.e("context", context);
    h_2.e("intent", intent);
    // Broadcasts with any other action are ignored.
    if (!h_2.a(intent.getAction(), ACTION_MARK_DONE)) {
      return;
    }
    String accountKey = intent.getStringExtra(EXTRA_ACCOUNT_KEY);
    if (accountKey == null) {
      return;
    }
    int todoId = intent.getIntExtra(EXTRA_TODO_ID, -1);
    // A missing id reads as -1. Zero and negative ids are rejected too, and the broadcast is
    // dropped.
    Integer id = todoId > 0 ? Integer.valueOf(todoId) : null;
    if (id == null) {
      return;
    }
    String title = intent.getStringExtra(EXTRA_TODO_TITLE);
    E_2 data =
        new w_2(MarkTodoDoneWorker.class, 0);
    X1.c_2[] entries = {
      new X1.c_2("account", accountKey), new X1.c_2("todo_id", id), new X1.c_2("title", title)
    };
    C0.h_2 input = new C0.h_2(0);
    for (X1.c_2 entry : entries) {
      input.c((String) entry.l, entry.m);
    }
    i_2 inputData = new i_2(input.m);
    i_2.b(inputData);
    ((o_2) data.b).e = inputData;
    x_2 request = (x_2) data.b();
    s_2.A(context).e(request);
  }

  public static final class Companion {}
}
