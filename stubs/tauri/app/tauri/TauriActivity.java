/* Stand-in for the Tauri runtime (the Tauri host is served by no registry): the activity that holds the web view and its plugins. */
package app.tauri;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import app.tauri.plugin.PluginManager;

public abstract class TauriActivity extends Activity {
  public PluginManager pluginManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    pluginManager = new PluginManager(webView);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    pluginManager.onNewIntent(intent);
  }
}
