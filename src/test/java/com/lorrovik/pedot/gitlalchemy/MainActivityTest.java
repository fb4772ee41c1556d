/*
 * Starts MainActivity through stubs.Host and checks which plugins are loaded, in load order, and
 * that exactly one unique periodic sync exists.
 */
package com.lorrovik.pedot.gitlalchemy;

import static org.junit.Assert.assertEquals;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startLoadsBothPluginsAndSchedulesTheSync() throws Exception {
    Host host = Host.start();
    assertEquals(
        Arrays.asList("DevicePlugin", "SecureStorePlugin"),
        List.copyOf(host.activity.pluginManager.plugins.keySet()));
    List<WorkInfo> sync =
        WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(MainActivity.TODO_SYNC_WORK).get();
    assertEquals(1, sync.size());
    // 15 minutes is 900,000 ms.
    assertEquals(15 * 60_000L, sync.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    // A periodic worker goes back to ENQUEUED after a run, not to SUCCEEDED.
    assertEquals(Arrays.asList("TodoSyncWorker ENQUEUED"), host.runWork());
  }
}
