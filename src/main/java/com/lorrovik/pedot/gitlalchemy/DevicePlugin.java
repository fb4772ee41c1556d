package com.lorrovik.pedot.gitlalchemy;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.tauri.annotation.Command;
import app.tauri.annotation.InvokeArg;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.util.ArrayList;
import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/** Bridges Android capabilities the browser WebView does not expose to the webview. */
@TauriPlugin
public final class DevicePlugin extends Plugin {
  /**
   * Every system service lookup and activity start below goes through this activity.
   */
  public final Activity activity;

  /** Todo-notification tap awaiting JS retrieval. */
  public JSObject openedTodo;

  /** A captured shared link awaiting JS retrieval. */
  public JSObject openedLink;

  public DevicePlugin(Activity activity) {
    super(activity);
    this.activity = activity;
  }

  /** Picks up a todo tap or a shared link from the intent that launched the activity. */
  @Override
  public void load(WebView webView) {
    handleOpenedTodo(activity.getIntent());
    captureSharedLink(activity.getIntent());
  }

  /** Reports whether Android restricts, optimizes or leaves unrestricted this app's battery use. */
  @Command
  public void batteryState(Invoke invoke) {
    Context context = activity;
    ActivityManager activityManager = context.getSystemService(ActivityManager.class);
    PowerManager power = context.getSystemService(PowerManager.class);
    String state;
    // isBackgroundRestricted exists from API 28 only. A background restriction wins over an
    // exemption from battery optimization.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activityManager.isBackgroundRestricted()) {
      state = "restricted";
    } else if (power.isIgnoringBatteryOptimizations(context.getPackageName())) {
      state = "unrestricted";
    } else {
      state = "optimized";
    }
    invoke.resolve(new JSObject().put("state", state));
  }

  /** Picks up a todo tap or a shared link from an intent delivered to the running activity. */
  @Override
  public void onNewIntent(Intent intent) {
    handleOpenedTodo(intent);
    captureSharedLink(intent);
  }

  public void handleOpenedTodo(Intent intent) {
    if (intent != null && intent.getBooleanExtra("org.example.gitlalchemy.OPENED_TODO", false)) {
      String url = intent.getStringExtra("org.example.gitlalchemy.TARGET_URL");
      String targetType = intent.getStringExtra("org.example.gitlalchemy.TARGET_TYPE");
      JSObject opened = new JSObject();
      // The target is added only when both URL and type are present. Otherwise an empty object
      // still tells the webview a tap happened.
      if (url != null && targetType != null) {
        opened.put("target", new JSObject().put("url", url).put("targetType", targetType));
      }
      openedTodo = opened;
      // Only the flag is removed. The leftover URL and type extras are ignored without it, so a
      // later reload does not report the tap again.
      intent.removeExtra("org.example.gitlalchemy.OPENED_TODO");
    }
  }

  /**
   * Captures an https link opened with this app, or the first web URL in shared text, for the
   * webview to retrieve.
   */
  public void captureSharedLink(Intent intent) {
    if (intent == null) {
      return;
    }
    Pair<String, String> shared;
    String action = intent.getAction();
    if (action != null) {
      switch (action) {
        case Intent.ACTION_VIEW:
          {
            String dataString = intent.getDataString();
            // Only https links are captured.
            shared =
                new Pair<>(
                    dataString == null || !dataString.startsWith("https://") ? null : dataString,
                    "view");
            break;
          }
        case Intent.ACTION_SEND:
          {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            MatchResult match;
            String found;
            // Shared text accepts http as well as https. The URL runs up to the next whitespace.
            if (text != null && (match = new Regex("https?://\\S+").find(text, 0)) != null) {
              // Trailing punctuation of the surrounding sentence is not part of the URL.
              found = StringsKt.trimEnd(match.getValue(), '.', ',', ')', ']', '>', '"', '\'');
            } else {
              found = null;
            }
            shared = new Pair<>(found, "share");
            break;
          }
        default:
          shared = new Pair<>(null, "");
      }
    } else {
      shared = new Pair<>(null, "");
    }
    String url = shared.getFirst();
    String source = shared.getSecond();
    // A launch without a link keeps any earlier link that has not been collected yet.
    if (url == null) {
      return;
    }
    // A newer link replaces one that has not been collected yet.
    openedLink = new JSObject().put("url", url).put("source", source);
    // Consume the action: a webview reload must not recapture the same share.
    intent.setAction(Intent.ACTION_MAIN);
    intent.setData(null);
    intent.removeExtra(Intent.EXTRA_TEXT);
  }

  /** Returns the captured shared link once, then forgets it. */
  @Command
  public void takeOpenedLink(Invoke invoke) {
    // Read then clear, so each link is delivered at most once. The result is {} when nothing is
    // pending.
    JSObject link = openedLink;
    openedLink = null;
    JSObject result = new JSObject();
    if (link != null) {
      result.put("opened", link);
    }
    invoke.resolve(result);
  }

  /** Returns the pending todo tap once, then forgets it. */
  @Command
  public void takeOpenedTodo(Invoke invoke) {
    // Read then clear, so each tap is delivered at most once. The result is {} when nothing is
    // pending.
    JSObject opened = openedTodo;
    openedTodo = null;
    JSObject result = new JSObject();
    if (opened != null) {
      result.put("opened", opened);
    }
    invoke.resolve(result);
  }

  /** Opens this app's App info screen, where battery use can be changed. */
  @Command
  public void openBatterySettings(Invoke invoke) {
    Intent intent =
        new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
    // Resolves as soon as the screen is started. It does not wait for the user.
    invoke.resolve();
  }

  /**
   * Opens a web URL in a browser rather than in this app, even where this app handles the link.
   */
  @Command
  public void openInBrowser(Invoke invoke) {
    BrowserArgs args = invoke.parseArgs(BrowserArgs.class);
    Intent view =
        new Intent(Intent.ACTION_VIEW, Uri.parse(args.getUrl()))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // A neutral web link, to ask Android which browser opens links by default.
    Intent probe =
        new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
    // With no default chosen, Android resolves to its own chooser, whose package is "android".
    ResolveInfo resolved =
        activity.getPackageManager().resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
    ActivityInfo resolvedActivity = resolved == null ? null : resolved.activityInfo;
    String browser = resolvedActivity == null ? null : resolvedActivity.packageName;
    try {
      // This app's own package appears here when it is itself the default handler for web links.
      if (browser == null
          || browser.equals("android")
          || browser.equals(activity.getPackageName())) {
        // No usable default browser: offer a chooser that leaves out this app's own handlers.
        ArrayList<ResolveInfo> own = new ArrayList<>();
        // These are the handlers for this exact URL, which may include this app through its
        // declared hosts.
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(view, 0)) {
          if (activity.getPackageName().equals(info.activityInfo.packageName)) {
            own.add(info);
          }
        }
        ArrayList<ComponentName> excluded = new ArrayList<>();
        for (ResolveInfo info : own) {
          excluded.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        ComponentName[] names = excluded.toArray(new ComponentName[0]);
        activity.startActivity(
            Intent.createChooser(view, null)
                .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, (Parcelable[]) names)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } else {
        // Pinning the package keeps this app's link handler from catching the URL.
        activity.startActivity(view.setPackage(browser));
      }
      invoke.resolve();
    } catch (Exception e) {
      invoke.reject("No browser can open this link");
    }
  }

  /**
   * Opens the per-app "open by default" screen on Android 12+, and the App info page before that.
   */
  @Command
  public void openLinkSettings(Invoke invoke) {
    // Build.VERSION_CODES.S is Android 12, the first release with the per-app open-by-default
    // screen.
    String action =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS
            : Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
    Intent intent =
        new Intent(action, Uri.parse("package:" + activity.getPackageName()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
    invoke.resolve();
  }

  /** Reports, per declared host, whether this app may open its links (Android 12+ only). */
  @Command
  public void linkHandling(Invoke invoke) {
    // Below Android 12 the result has no "hosts" key at all. From Android 12 on it always has one,
    // possibly empty.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      invoke.resolve(new JSObject());
      return;
    }
    var manager = activity.getSystemService(DomainVerificationManager.class);
    DomainVerificationUserState state = null;
    try {
      state = manager.getDomainVerificationUserState(activity.getPackageName());
    } catch (PackageManager.NameNotFoundException ignored) {
      // No state: report no hosts.
    }
    JSObject hosts = new JSObject();
    Map<String, Integer> hostStates =
        state == null ? null : state.getHostToStateMap();
    if (hostStates != null) {
      for (Map.Entry<String, Integer> entry : hostStates.entrySet()) {
        // Any state other than DOMAIN_STATE_NONE counts as handled, so a host that is selected or
        // verified counts. A null state also counts as handled.
        Integer value = entry.getValue();
        hosts.put(
            entry.getKey(), value == null || value != DomainVerificationUserState.DOMAIN_STATE_NONE);
      }
    }
    invoke.resolve(new JSObject().put("hosts", hosts));
  }

  /**
   * Deserialized from the invoke arguments. The URL is passed to Uri.parse as given.
   */
  @InvokeArg
  public static final class BrowserArgs {
    public String url;

    public String getUrl() {
      return url;
    }

    public void setUrl(String url) {
      this.url = url;
    }
  }

  /**
   * Deserialized from the invoke arguments. The target is optional, and without it the tap opens
   * nothing specific.
   */
  @InvokeArg
  public static final class AnnounceArgs {
    public String title;
    public String body;
    private TargetArg target;

    public String getTitle() {
      return title;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public String getBody() {
      return body;
    }

    public void setBody(String body) {
      this.body = body;
    }

    public TargetArg getTarget() {
      return target;
    }

    public void setTarget(TargetArg target) {
      this.target = target;
    }
  }

  @InvokeArg
  public static final class TargetArg {
    public String url;
    public String targetType;

    public String getUrl() {
      return url;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public String getTargetType() {
      return targetType;
    }

    public void setTargetType(String targetType) {
      this.targetType = targetType;
    }
  }

  /** Posts a todo announcement notification, or rejects when notifications are turned off. */
  @Command
  public void announce(Invoke invoke) {
    Context context = activity;
    // Checked before the arguments are read, so a disabled app rejects without parsing them.
    boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
    if (!enabled) {
      invoke.reject("Notifications are turned off for this app");
      return;
    }
    AnnounceArgs args = invoke.parseArgs(AnnounceArgs.class);
    String title = args.getTitle();
    String body = args.getBody();
    TargetArg target = args.getTarget();
    String url = target == null ? null : target.getUrl();
    String targetType = target == null ? null : target.getTargetType();
    Intrinsics.checkNotNullParameter(title, "title");
    Intrinsics.checkNotNullParameter(body, "body");
    // The channel is created before the notification that names "gitlalchemy_todos" is built.
    TodoNotifier.createChannel(context);
    int requestCode = 0;
    PendingIntent contentIntent =
        TodoNotifier.createOpenIntent(context, requestCode, url, targetType);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "gitlalchemy_todos");
    builder.setSmallIcon(android.R.drawable.ic_popup_reminder);
    builder.setContentTitle(title);
    builder.setContentText(body);
    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
    style.bigText(body);
    builder.setStyle(style);
    // 16 is Notification.FLAG_AUTO_CANCEL: the notification goes away when tapped.
    builder.setAutoCancel(true);
    builder.setContentIntent(contentIntent);
    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
    Notification notification = builder.build();
    // One constant id: each announcement replaces the last.
    context.getSystemService(NotificationManager.class).notify(42, notification);
    invoke.resolve();
  }
}
