/* Stand-in for the Tauri runtime (the Tauri host is served by no registry): the loaded plugins, their commands run by name. */
package app.tauri.plugin;

import android.content.Intent;
import android.webkit.WebView;

import app.tauri.annotation.Command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class PluginManager {
  private final WebView webView;
  /** Loaded plugins by their class's simple name. */
  public final Map<String, Plugin> plugins = new LinkedHashMap<>();

  public PluginManager(WebView webView) {
    this.webView = webView;
  }

  public void load(Plugin plugin) {
    plugins.put(plugin.getClass().getSimpleName(), plugin);
    plugin.load(webView);
  }

  /** Runs a plugin's @Command method and returns the call with its answer. */
  public Invoke run(String pluginName, String command, JSObject args) throws Exception {
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null) {
      throw new IllegalArgumentException("No plugin " + pluginName);
    }
    Method method = plugin.getClass().getMethod(command, Invoke.class);
    if (!method.isAnnotationPresent(Command.class)) {
      throw new IllegalArgumentException(command + " is no command");
    }
    Invoke invoke = new Invoke(args);
    try {
      method.invoke(plugin, invoke);
    } catch (InvocationTargetException e) {
      invoke.reject(String.valueOf(e.getCause()));
    }
    return invoke;
  }

  public void onNewIntent(Intent intent) {
    for (Plugin plugin : plugins.values()) {
      plugin.onNewIntent(intent);
    }
  }
}
