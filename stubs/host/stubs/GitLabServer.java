/*
 * Stand-in for a GitLab API server (a server that can't be had here), on a port of this machine.
 * Its todos come from a JSON file, read again on each request, that maps each access token to
 * that user's todos: {"TOKEN": [{"id":1,"action_name":"assigned","body":"…",
 * "target":{"title":"…"},"target_url":"…","target_type":"MergeRequest"}, …], …}.
 *
 *   GET  /api/v4/todos?state=pending&per_page=100   the token's todos not marked done
 *   POST /api/v4/todos/ID/mark_as_done              marks one done, so it leaves that list
 *
 * Both take the token from the PRIVATE-TOKEN header: 401 for a token the file lacks, 404 for an
 * id the token's pending todos lack.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.GitLabServer -Dexec.args="PORT FILE"
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GitLabServer {
  private static final Pattern MARK_DONE = Pattern.compile("/api/v4/todos/(\\d+)/mark_as_done");

  private final Path todosFile;
  /** "TOKEN/ID" of each todo marked done. */
  private final Set<String> done = ConcurrentHashMap.newKeySet();
  private final HttpServer server;

  public GitLabServer(int port, Path todosFile) throws IOException {
    this.todosFile = todosFile;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/v4/todos", this::handle);
    server.start();
  }

  /** The base URL for a session file's "url". */
  public String url() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      // Only the PRIVATE-TOKEN header is read; GitLab also accepts a token sent as Authorization:
      // Bearer, which gets 401 here.
      String token = exchange.getRequestHeaders().getFirst("PRIVATE-TOKEN");
      JSONObject users = new JSONObject(Files.readString(todosFile));
      if (token == null || !users.has(token)) {
        answer(exchange, 401, "{\"message\":\"401 Unauthorized\"}");
        return;
      }
      JSONArray pending = new JSONArray();
      JSONArray todos = users.getJSONArray(token);
      for (int i = 0; i < todos.length(); i++) {
        if (!done.contains(token + "/" + todos.getJSONObject(i).getInt("id"))) {
          pending.put(todos.getJSONObject(i));
        }
      }
      String path = exchange.getRequestURI().getPath();
      Matcher markDone = MARK_DONE.matcher(path);
      if (exchange.getRequestMethod().equals("GET") && path.equals("/api/v4/todos")) {
        answer(exchange, 200, pending.toString());
      } else if (exchange.getRequestMethod().equals("POST") && markDone.matches()) {
        for (int i = 0; i < pending.length(); i++) {
          JSONObject todo = pending.getJSONObject(i);
          if (String.valueOf(todo.getInt("id")).equals(markDone.group(1))) {
            done.add(token + "/" + markDone.group(1));
            answer(exchange, 200, todo.put("state", "done").toString());
            return;
          }
        }
        answer(exchange, 404, "{\"message\":\"404 Not found\"}");
      } else {
        answer(exchange, 404, "{\"message\":\"404 Not found\"}");
      }
    } catch (Exception e) {
      answer(exchange, 500, "{\"message\":\"" + e.getClass().getSimpleName() + "\"}");
    }
  }

  private static void answer(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    GitLabServer server = new GitLabServer(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("GitLab stand-in on " + server.url() + ", todos from " + args[1]);
  }
}
