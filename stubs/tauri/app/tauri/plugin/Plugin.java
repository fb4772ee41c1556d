/* Stand-in for the Tauri runtime (the Tauri host is served by no registry): the base of a plugin. */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

public abstract class Plugin {
  /** The plugin keeps its own reference to the activity; the base needs none. */
  public Plugin(Activity activity) {}

  /** Called once the web view exists. */
  public void load(WebView webView) {}

  /** Called with each intent delivered to the running activity. */
  public void onNewIntent(Intent intent) {}
}
