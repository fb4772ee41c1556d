/*
 * Stand-in for the Android host (Robolectric plays the device): registers what a device provides
 * (the Keystore provider, WorkManager), starts MainActivity, and does for the app what Android and
 * the Tauri web view would: runs plugin commands, hands over intents and broadcasts, runs the
 * scheduled work and taps notifications. The console and the tests share it.
 */
package stubs;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.lorrovik.pedot.gitlalchemy.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
  public final Application app = RuntimeEnvironment.getApplication();
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  /** Finished one-time work already reported by runWork. */
  private final Set<UUID> reported = new HashSet<>();

  private Host(Intent launch) {
    AndroidKeyStoreProvider.install();
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app,
        new Configuration.Builder()
            .setExecutor(new SynchronousExecutor())
            .setMinimumLoggingLevel(Log.INFO)
            .build());
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
  }

  public static Host start() {
    return start(new Intent(Intent.ACTION_MAIN));
  }

  /** Starts MainActivity with the intent that launches it. */
  public static Host start(Intent launch) {
    return new Host(launch);
  }

  /** Runs a plugin command as the web view calls it. */
  public Invoke call(String plugin, String command, String json) throws Exception {
    return activity.pluginManager.run(plugin, command, new JSObject(json));
  }

  /** The next activity that the app started, or null. */
  public Intent nextStartedActivity() {
    return shadowOf(app).getNextStartedActivity();
  }

  /** Hands an intent to the running activity, as Android does for a share or a tapped link. */
  public void deliver(Intent intent) {
    controller.newIntent(intent);
  }

  public void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** {"action","data","component","extras":{…}} as an intent. */
  public static Intent intent(JSONObject json) throws Exception {
    Intent intent = new Intent(json.optString("action", null));
    if (json.has("data")) {
      intent.setData(Uri.parse(json.getString("data")));
    }
    if (json.has("component")) {
      intent.setComponent(ComponentName.unflattenFromString(json.getString("component")));
    }
    JSONObject extras = json.optJSONObject("extras");
    for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
      String key = keys.next();
      Object value = extras.get(key);
      if (value instanceof Boolean) {
        intent.putExtra(key, (Boolean) value);
      } else if (value instanceof Integer) {
        intent.putExtra(key, (Integer) value);
      } else {
        intent.putExtra(key, String.valueOf(value));
      }
    }
    return intent;
  }

  /** Installs a browser for http and https links; the first one installed opens them by default. */
  public void installBrowser(String packageName) {
    ComponentName browser = new ComponentName(packageName, packageName + ".Browser");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addDataScheme("http");
    filter.addDataScheme("https");
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
  }

  public void setNotificationsEnabled(boolean enabled) {
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(enabled);
  }

  public StatusBarNotification[] notifications() {
    return app.getSystemService(NotificationManager.class).getActiveNotifications();
  }

  /** Fires a posted notification's content intent; one that opens MainActivity reaches it anew. */
  public void tap(int id) throws Exception {
    Notification notification =
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    notification.contentIntent.send();
    Intent started = nextStartedActivity();
    if (started != null
        && started.getComponent() != null
        && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
      deliver(started);
    }
  }

  /**
   * Runs the enqueued work, and the periodic work as if its period had passed; waits until each
   * has ended and returns "Worker STATE" for each.
   */
  public List<String> runWork() throws Exception {
    WorkManager workManager = WorkManager.getInstance(app);
    long start = System.currentTimeMillis();
    for (WorkInfo info : allWork(workManager)) {
      if (info.getPeriodicityInfo() != null && info.getState() == WorkInfo.State.ENQUEUED) {
        // Marking the period as met makes the test driver run the periodic work now; WorkManager
        // would wait out the period first.
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(info.getId());
      }
    }
    List<WorkInfo> infos;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      infos = allWork(workManager);
      boolean busy = false;
      for (WorkInfo info : infos) {
        // A periodic run has ended once its next run is a period away again.
        busy |= info.getState() == WorkInfo.State.RUNNING
            || info.getPeriodicityInfo() != null && info.getNextScheduleTimeMillis() <= start;
      }
      if (!busy || System.currentTimeMillis() - start > 30_000) {
        break;
      }
      Thread.sleep(20);
    }
    List<String> lines = new ArrayList<>();
    for (WorkInfo info : infos) {
      if (info.getPeriodicityInfo() != null || reported.add(info.getId())) {
        String worker = info.getTags().iterator().next();
        lines.add(worker.substring(worker.lastIndexOf('.') + 1) + " " + info.getState());
      }
    }
    return lines;
  }

  private static List<WorkInfo> allWork(WorkManager workManager) throws Exception {
    return workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.values())).get();
  }
}
