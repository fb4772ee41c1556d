package com.lorrovik.pedot.gitlalchemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginTest {
  private static final String PACKAGE = "com.lorrovik.pedot.gitlalchemy";
  private Host host;

  @Before
  public void start() {
    host = Host.start();
  }

  /**
   * Undoes the \/ escaping of slashes in the JSON answer, so the expected strings can hold plain
   * links.
   */
  private String call(String command, String json) throws Exception {
    return host.call("DevicePlugin", command, json).answer.replace("\\/", "/");
  }

  @Test
  public void batteryStateHasThreeAnswers() throws Exception {
    // Order matters: a fresh app is optimized, and the exemption makes it unrestricted. Background
    // restriction then wins, although the exemption still holds.
    assertEquals("resolve {\"state\":\"optimized\"}", call("batteryState", "{}"));
    shadowOf(host.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(PACKAGE, true);
    assertEquals("resolve {\"state\":\"unrestricted\"}", call("batteryState", "{}"));
    shadowOf(host.app.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
    assertEquals("resolve {\"state\":\"restricted\"}", call("batteryState", "{}"));
  }

  @Test
  public void settingsScreensAreStarted() throws Exception {
    assertEquals("resolve {}", call("openBatterySettings", "{}"));
    Intent started = host.nextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    assertEquals(Uri.parse("package:" + PACKAGE), started.getData());
    assertEquals("resolve {}", call("openLinkSettings", "{}"));
    started = host.nextStartedActivity();
    assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, started.getAction());
    assertEquals(Uri.parse("package:" + PACKAGE), started.getData());
  }

  @Test
  public void linkHandlingReportsTheManifestHost() throws Exception {
    assertEquals("resolve {\"hosts\":{\"gitlab.com\":true}}", call("linkHandling", "{}"));
  }

  @Test
  public void openInBrowserWithoutDefaultOffersAChooserWithoutThisApp() throws Exception {
    String url = "https://gitlab.com/g/p/-/issues/1";
    assertEquals("resolve {}", call("openInBrowser", "{\"url\":\"" + url + "\"}"));
    Intent chooser = host.nextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser carries the VIEW intent for the link in EXTRA_INTENT.
    assertEquals(Uri.parse(url), chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getData());
    // MainActivity is excluded so the chooser cannot offer this app, which handles these links
    // itself.
    assertEquals(
        Arrays.asList(new ComponentName(PACKAGE, MainActivity.class.getName())),
        Arrays.asList(chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)));
  }

  @Test
  public void openInBrowserPinsTheDefaultBrowserOrRejects() throws Exception {
    host.installBrowser("org.example.browser");
    assertEquals("resolve {}", call("openInBrowser", "{\"url\":\"https://gitlab.com/g/p\"}"));
    Intent view = host.nextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // With a default browser present, the VIEW intent is pinned to its package instead of going
    // through a chooser.
    assertEquals("org.example.browser", view.getPackage());
    // checkActivities(true) makes Robolectric throw ActivityNotFoundException when nothing
    // resolves an intent; no handler takes an ftp link, so the plugin rejects.
    shadowOf(host.app).checkActivities(true);
    assertEquals("reject No browser can open this link", call("openInBrowser", "{\"url\":\"ftp://x.org/\"}"));
  }

  @Test
  public void announcedTodoIsTakenOnceAfterItsTap() throws Exception {
    String target = "{\"url\":\"https://gitlab.com/g/p/-/merge_requests/4\",\"targetType\":\"MergeRequest\"}";
    assertEquals("resolve {}", call("announce", "{\"title\":\"Review\",\"body\":\"MR !4 needs you\",\"target\":" + target + "}"));
    Notification notification = host.notifications()[0].getNotification();
    // Announcing creates the gitlalchemy_todos channel if needed and posts on it.
    assertEquals("gitlalchemy_todos", notification.getChannelId());
    assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("gitlalchemy_todos"));
    assertEquals("Review", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    host.tap(host.notifications()[0].getId());
    // The tap hands the target back once; the second take resolves an empty object.
    assertEquals("resolve {\"opened\":{\"target\":" + target + "}}", call("takeOpenedTodo", "{}"));
    assertEquals("resolve {}", call("takeOpenedTodo", "{}"));
  }

  @Test
  public void announceRejectsWhileNotificationsAreOff() throws Exception {
    host.setNotificationsEnabled(false);
    assertEquals("reject Notifications are turned off for this app", call("announce", "{\"title\":\"t\",\"body\":\"b\"}"));
    // The reject comes before anything is posted.
    assertEquals(0, host.notifications().length);
  }

  @Test
  public void tapWithoutTargetGivesAnEmptyOpenedObject() throws Exception {
    host.deliver(new Intent().putExtra("org.example.gitlalchemy.OPENED_TODO", true));
    assertEquals("resolve {\"opened\":{}}", call("takeOpenedTodo", "{}"));
  }

  @Test
  public void sharedLinksAreCapturedOnce() throws Exception {
    host = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gitlab.com/g/p")));
    // Having captured the launch link, the plugin swaps the activity's intent for a plain MAIN one
    // without data.
    assertEquals(Intent.ACTION_MAIN, host.activity.getIntent().getAction());
    assertNull(host.activity.getIntent().getData());
    // A launch without a link keeps the uncollected one.
    host.deliver(new Intent(Intent.ACTION_MAIN));
    // This plain-http VIEW link does not take the uncollected one's place: the answer below still
    // holds the launch link.
    host.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("http://gitlab.com/g/other")));
    assertEquals("resolve {\"opened\":{\"url\":\"https://gitlab.com/g/p\",\"source\":\"view\"}}", call("takeOpenedLink", "{}"));
    assertEquals("resolve {}", call("takeOpenedLink", "{}"));

    Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "see (http://x.org/a).");
    host.deliver(share);
    // The plugin removes the text extra from a share it captured.
    assertNull(share.getStringExtra(Intent.EXTRA_TEXT));
    // A newer link replaces the uncollected one.
    host.deliver(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://x.org/b\", ok"));
    // Only the link is taken from shared text: it ends at the quote mark, so the comma and the
    // trailing word are dropped.
    assertEquals("resolve {\"opened\":{\"url\":\"https://x.org/b\",\"source\":\"share\"}}", call("takeOpenedLink", "{}"));
  }
}
