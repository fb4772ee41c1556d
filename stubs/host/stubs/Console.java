/*
 * Stand-in for the Tauri web view: starts the app (MainActivity under Robolectric, through Host)
 * and reads lines from standard input, one a command:
 *
 *   PLUGIN COMMAND JSON      runs a plugin command; prints its answer and any activity it started
 *   intent JSON              hands {"action","data","extras"} to the running activity
 *   broadcast JSON           sends {"action","component","extras"} to the app
 *   file NAME TEXT           writes TEXT to NAME in the app's files folder
 *   work                     runs the enqueued and the periodic work; prints each worker's result
 *   notifications [on|off]   lists the posted notifications, or turns the app's notifications on or off
 *   tap ID                   fires that notification's content intent
 *   browser PACKAGE          installs a browser app on the device
 *
 * Start: mvn -q test-compile exec:java
 */
package stubs;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import app.tauri.plugin.Invoke;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Console {
  public static void main(String[] args) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    Result result = JUnitCore.runClasses(Console.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    Host host = Host.start();
    System.out.println("MainActivity started; plugins " + host.activity.pluginManager.plugins.keySet());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      String[] words = line.trim().split(" ", 3);
      try {
        run(host, words);
      } catch (Exception e) {
        System.out.println("error " + e);
      }
    }
  }

  private static void run(Host host, String[] words) throws Exception {
    String rest = words.length > 1 ? words[1] + (words.length > 2 ? " " + words[2] : "") : "";
    switch (words[0]) {
      case "":
        return;
      case "intent":
        host.deliver(Host.intent(new JSONObject(rest)));
        System.out.println("delivered");
        return;
      case "broadcast":
        host.broadcast(Host.intent(new JSONObject(rest)));
        System.out.println("sent");
        return;
      case "file":
        Files.writeString(new File(host.activity.getFilesDir(), words[1]).toPath(), words[2]);
        System.out.println("written");
        return;
      case "work":
        host.runWork().forEach(System.out::println);
        return;
      case "notifications":
        if (words.length > 1) {
          host.setNotificationsEnabled(words[1].equals("on"));
        }
        for (StatusBarNotification posted : host.notifications()) {
          Notification n = posted.getNotification();
          System.out.println("notification " + posted.getId() + " channel="
              + n.getChannelId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
              + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return;
      case "tap":
        host.tap(Integer.parseInt(words[1]));
        System.out.println("tapped");
        return;
      case "browser":
        host.installBrowser(words[1]);
        System.out.println("installed");
        return;
      default:
        // The answer is printed as soon as the command method returns, so a command that resolves
        // later, from a callback or another thread, shows null here; in Tauri the web view waits
        // for the answer whenever it comes.
        Invoke invoke = host.call(words[0], words[1], words.length > 2 ? words[2] : "{}");
        System.out.println(invoke.answer);
        for (Intent i; (i = host.nextStartedActivity()) != null; ) {
          System.out.println("started " + describe(i));
          if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
            System.out.println("  of " + describe(i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class))
                + " excluding " + Arrays.toString(i.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)));
          }
        }
    }
  }

  private static String describe(Intent intent) {
    return intent.getAction() + " data=" + intent.getData() + " package=" + intent.getPackage();
  }
}
