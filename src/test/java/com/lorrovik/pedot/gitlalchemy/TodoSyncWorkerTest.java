package com.lorrovik.pedot.gitlalchemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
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
public class TodoSyncWorkerTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final JSONObject todos = new JSONObject();
  private File todosFile;
  private GitLabServer gitlab;
  private Host host;
  private File filesDir;

  @Before
  public void start() throws Exception {
    todosFile = folder.newFile("todos.json");
    addTodo("alice", 1, "Old issue");
    addTodo("bob", 10, "Old MR");
    gitlab = new GitLabServer(0, todosFile.toPath());
    host = Host.start();
    filesDir = host.activity.getFilesDir();
  }

  @After
  public void stop() {
    gitlab.stop();
  }

  private void addTodo(String token, int id, String title) throws Exception {
    if (!todos.has(token)) {
      todos.put(token, new JSONArray());
    }
    todos.getJSONArray(token).put(new JSONObject().put("id", id).put("action_name", "assigned")
        .put("body", "body " + id).put("target", new JSONObject().put("title", title)));
    Files.writeString(todosFile.toPath(), todos.toString());
  }

  /**
   * Each token doubles as its account key. The interval is written as raw JSON, so "0" makes every
   * run due and "null" turns syncing off.
   */
  private void writeSession(String interval, String... tokens) throws Exception {
    JSONArray accounts = new JSONArray();
    for (String token : tokens) {
      accounts.put(new JSONObject().put("url", gitlab.url()).put("token", token).put("accountKey", token));
    }
    Files.writeString(new File(filesDir, "bg_session.json").toPath(),
        "{\"accounts\":" + accounts + ",\"pollingIntervalMinutes\":" + interval + "}");
  }

  private Set<Integer> seen(String accountKey) {
    return SeenTodosFile.loadSeenTodos(filesDir, accountKey);
  }

  private void sync() throws Exception {
    // Expects exactly one run, after which the periodic worker is back at ENQUEUED.
    assertEquals(Arrays.asList("TodoSyncWorker ENQUEUED"), host.runWork());
  }

  @Test
  public void newTodosOfAllAccountsShareOneNotification() throws Exception {
    writeSession("0", "alice", "bob");
    sync();
    assertEquals(0, host.notifications().length);
    assertTrue(SealedText.isSealedText(Files.readString(new File(filesDir, "bg_session.json").toPath())));
    assertEquals(Set.of(1), seen("alice"));

    addTodo("alice", 2, "New issue");
    addTodo("bob", 11, "New MR");
    sync();
    StatusBarNotification[] posted = host.notifications();
    assertEquals(1, posted.length);
    assertEquals(42, posted[0].getId());
    Notification notification = posted[0].getNotification();
    assertEquals("gitlalchemy_todos", notification.getChannelId());
    assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("gitlalchemy_todos"));
    assertEquals("2 new GitLab notifications", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("assigned: New issue\nassigned: New MR",
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(Set.of(1, 2), seen("alice"));
    assertEquals(Set.of(10, 11), seen("bob"));

    host.app.getSystemService(NotificationManager.class).cancelAll();
    sync();
    assertEquals(0, host.notifications().length);
  }

  @Test
  public void runsThatAreNotDueOrTurnedOffDoNothing() throws Exception {
    writeSession("60", "alice");
    sync();
    addTodo("alice", 2, "New issue");
    sync();
    assertEquals(Set.of(1), seen("alice"));

    writeSession("null", "bob");
    // Clearing the prefs removes any last check time, so only the null interval keeps bob from
    // being synced.
    host.app.getSharedPreferences("gitlalchemy_prefs", Context.MODE_PRIVATE).edit().clear().commit();
    sync();
    assertNull(seen("bob"));
  }

  @Test
  public void todosAreHeldBackWhileNotificationsAreOff() throws Exception {
    writeSession("0", "alice");
    sync();
    addTodo("alice", 2, "New issue");
    host.setNotificationsEnabled(false);
    sync();
    assertEquals(Set.of(1), seen("alice"));
    host.setNotificationsEnabled(true);
    sync();
    assertEquals("New GitLab notification",
        host.notifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
    assertEquals(Set.of(1, 2), seen("alice"));
  }

  @Test
  public void aFailedFetchLeavesTheLastCheckTime() throws Exception {
    // The server knows no token mallory, so the fetch fails: no check time is stored and no seen
    // entry is made.
    writeSession("0", "mallory");
    sync();
    assertFalse(host.app.getSharedPreferences("gitlalchemy_prefs", Context.MODE_PRIVATE).contains("last_check_ms"));
    assertNull(seen("mallory"));
  }

  @Test
  public void sessionFileLayoutsAndSealing() throws Exception {
    File file = new File(filesDir, "bg_session.json");
    String plain = "{\"url\":\"https://gitlab.com\",\"token\":\"t\"}";
    Files.writeString(file.toPath(), plain);
    BackgroundSessionFile.Session session = BackgroundSessionFile.INSTANCE.readSession(filesDir, KeystoreCipher.INSTANCE);
    // A lone url and token read as one account keyed by its url, with no display name and the
    // 15-minute default interval; reading also seals the file.
    assertEquals(Arrays.asList(new BackgroundAccount("https://gitlab.com", "t", "https://gitlab.com", null)), session.accounts);
    assertEquals(Long.valueOf(15), session.intervalMinutes);
    assertTrue(SealedText.isSealedText(Files.readString(file.toPath())));
    assertEquals(session, BackgroundSessionFile.INSTANCE.readSession(filesDir, KeystoreCipher.INSTANCE));
    // Sealed with no cipher, or neither sealed nor JSON: no session.
    assertNull(BackgroundSessionFile.INSTANCE.readSession(filesDir, null));
    Files.writeString(file.toPath(), "url=https://gitlab.com");
    assertNull(BackgroundSessionFile.INSTANCE.readSession(filesDir, KeystoreCipher.INSTANCE));

    List<BackgroundAccount> accounts = BackgroundSessionFile.parseAccounts(new JSONObject(
        "{\"url\":\"https://ignored\",\"token\":\"t\",\"accounts\":[7,{\"url\":\"https://a\"},"
            + "{\"url\":\"https://b\",\"token\":\"tb\",\"accountKey\":\"\",\"displayName\":\"\"},"
            + "{\"url\":\"https://c\",\"token\":\"tc\",\"accountKey\":\"kc\",\"displayName\":\"carol\"}]}"));
    // The top-level url and token are ignored when accounts exists. The 7 and the tokenless entry
    // are skipped, an empty accountKey falls back to the url, and an empty displayName becomes
    // null.
    assertEquals(Arrays.asList(new BackgroundAccount("https://b", "tb", "https://b", null),
        new BackgroundAccount("https://c", "tc", "kc", "carol")), accounts);
    // An empty token gives no account.
    assertTrue(BackgroundSessionFile.parseAccounts(new JSONObject("{\"url\":\"https://a\",\"token\":\"\"}")).isEmpty());
  }

  @Test
  public void anUnreadableSeenFileIsReplaced() throws Exception {
    Files.writeString(new File(filesDir, "seen_todos.json").toPath(), "{\"accounts\":{\"a\":[\"x\"]");
    // The truncated file reads as no entry, and saving replaces it with a readable one.
    assertNull(seen("a"));
    SeenTodosFile.INSTANCE.saveSeenTodos(filesDir, "b", Set.of(3));
    assertEquals(Set.of(3), seen("b"));
  }

  @Test
  public void accountDisplayName() {
    assertEquals("gitlab.com", TodoAccounts.displayName(new BackgroundAccount("https://gitlab.com/x", "t", "k", null)));
    assertEquals("gitlab.com · @ann", TodoAccounts.displayName(new BackgroundAccount("https://gitlab.com", "t", "k", "ann")));
    // Only the host is kept, and a name adds " · @" followed by the name. A blank name is dropped,
    // and text without a scheme still gives the host.
    assertEquals("gitlab.com", TodoAccounts.displayName(new BackgroundAccount("gitlab.com", "t", "k", "  ")));
  }
}
