package com.lorrovik.pedot.gitlalchemy;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GitLabServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MarkTodoDoneTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private GitLabServer gitlab;
  private Host host;

  @Before
  public void start() throws Exception {
    File todos = folder.newFile("todos.json");
    Files.writeString(todos.toPath(), "{\"alice\":[{\"id\":5,\"body\":\"b\"},{\"id\":6,\"body\":\"c\"}]}");
    gitlab = new GitLabServer(0, todos.toPath());
    host = Host.start();
    // Account key a uses token alice, and key b uses token bob.
    Files.writeString(new File(host.activity.getFilesDir(), "bg_session.json").toPath(),
        "{\"accounts\":[{\"url\":\"" + gitlab.url() + "\",\"token\":\"alice\",\"accountKey\":\"a\"},"
            + "{\"url\":\"" + gitlab.url() + "\",\"token\":\"bob\",\"accountKey\":\"b\"}]}");
    host.runWork();
  }

  @After
  public void stop() {
    gitlab.stop();
  }

  private static Intent markDone(String action, String accountKey, int id) {
    return new Intent(action)
        .setComponent(new ComponentName("com.lorrovik.pedot.gitlalchemy", MarkTodoDoneReceiver.class.getName()))
        .putExtra("org.example.gitlalchemy.ACCOUNT_KEY", accountKey)
        .putExtra("org.example.gitlalchemy.TODO_ID", id)
        .putExtra("org.example.gitlalchemy.TODO_TITLE", "Review");
  }

  private int pending() throws Exception {
    java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
        new java.net.URL(gitlab.url() + "/api/v4/todos?state=pending").openConnection();
    connection.setRequestProperty("PRIVATE-TOKEN", "alice");
    return new JSONArray(new String(connection.getInputStream().readAllBytes())).length();
  }

  /** What the mark-done work that ran ended in. */
  private List<String> markDoneResults() throws Exception {
    List<String> results = new ArrayList<>(host.runWork());
    // The periodic sync reports ENQUEUED after every run, so it is dropped to leave only the
    // mark-done results.
    results.remove("TodoSyncWorker ENQUEUED");
    return results;
  }

  @Test
  public void broadcastMarksTheTodoDoneOnItsServer() throws Exception {
    host.broadcast(markDone(MarkTodoDoneReceiver.ACTION_MARK_DONE, "a", 5));
    assertEquals(Arrays.asList("MarkTodoDoneWorker SUCCEEDED"), markDoneResults());
    assertEquals(1, pending());
  }

  @Test
  public void broadcastsWithoutAValidTodoAreDropped() throws Exception {
    host.broadcast(markDone(MarkTodoDoneReceiver.ACTION_MARK_DONE, "a", 0));
    host.broadcast(markDone(MarkTodoDoneReceiver.ACTION_MARK_DONE, null, 5));
    host.broadcast(markDone("org.example.gitlalchemy.OTHER", "a", 5));
    assertEquals(Collections.emptyList(), markDoneResults());
    assertEquals(2, pending());
  }

  @Test
  public void anUnknownAccountOrARefusingServerFails() throws Exception {
    host.broadcast(markDone(MarkTodoDoneReceiver.ACTION_MARK_DONE, "nobody", 5));
    host.broadcast(markDone(MarkTodoDoneReceiver.ACTION_MARK_DONE, "b", 5));
    assertEquals(Arrays.asList("MarkTodoDoneWorker FAILED", "MarkTodoDoneWorker FAILED"), markDoneResults());
    assertEquals(2, pending());
  }
}
