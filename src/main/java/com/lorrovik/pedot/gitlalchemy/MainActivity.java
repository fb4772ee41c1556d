package com.lorrovik.pedot.gitlalchemy;

import android.os.Bundle;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.tauri.TauriActivity;

import java.util.concurrent.TimeUnit;

/** The app's start: the web view's activity with both plugins loaded, and the todo sync scheduled. */
public class MainActivity extends TauriActivity {
  /**
   * With KEEP below, each onCreate leaves a sync already enqueued under this name untouched, so a
   * restart does not reset its period.
   */
  static final String TODO_SYNC_WORK = "todo_sync";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    pluginManager.load(new DevicePlugin(this));
    pluginManager.load(new SecureStorePlugin(this));
    // 15 minutes is the worker's own default; the worker itself decides from the session whether
    // a run is due.
    WorkManager.getInstance(this)
        .enqueueUniquePeriodicWork(
            TODO_SYNC_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            new PeriodicWorkRequest.Builder(TodoSyncWorker.class, 15, TimeUnit.MINUTES).build());
  }
}
