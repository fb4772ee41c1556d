/* Stand-in for the Tauri runtime (the Tauri host is served by no registry): one call from the web view, answered once by resolve or reject. */
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Invoke {
  private static final ObjectMapper MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final JSObject args;
  /** The answer: "resolve JSON" or "reject MESSAGE", null until the command gives one. */
  public String answer;

  public Invoke(JSObject args) {
    this.args = args;
  }

  /** Parses the arguments into an @InvokeArg class; keys it does not know are ignored. */
  public <T> T parseArgs(Class<T> type) {
    try {
      return MAPPER.readValue(args.toString(), type);
    } catch (Exception e) {
      throw new IllegalArgumentException("Bad arguments for " + type.getSimpleName(), e);
    }
  }

  public void resolve() {
    resolve(new JSObject());
  }

  /**
   * The result is only stored as text; Tauri's Invoke sends it back to the web view's waiting
   * call.
   */
  public void resolve(JSObject result) {
    answer = "resolve " + result;
  }

  public void reject(String message) {
    answer = "reject " + message;
  }
}
