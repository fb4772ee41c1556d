package com.lorrovik.pedot.gitlalchemy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import app.tauri.biometric.AuthOptions;

import kotlin.UninitializedPropertyAccessException;

import org.junit.Test;

/** Public helpers that no code in this version calls yet. */
public class HelpersWithoutCallerTest {
  @Test
  public void helpersBehaveAsTheirCommentsSay() {
    try {
      new AuthOptions().getReason();
      fail();
    } catch (UninitializedPropertyAccessException expected) {
    }
    TodoNotifier.Todo todo = new TodoNotifier.Todo(1, "Review", "MR !4", "https://gitlab.com/m/4", null);
    assertEquals(todo, new TodoNotifier.Todo(1, "Review", "MR !4", "https://gitlab.com/m/4", null));
    assertEquals(todo.hashCode(), new TodoNotifier.Todo(1, "Review", "MR !4", "https://gitlab.com/m/4", null).hashCode());
    // Only the last field differs, null against a target type, and equality already fails.
    assertNotEquals(todo, new TodoNotifier.Todo(1, "Review", "MR !4", "https://gitlab.com/m/4", "MergeRequest"));
    assertEquals("Review", TodoTitle.INSTANCE.invoke(todo));
    // Both calls join to the same text but split it differently; the hashes must differ, so the
    // split counts.
    assertNotEquals(TodoAccounts.stableKeyHash(1, "ab", "c"), TodoAccounts.stableKeyHash(1, "a", "bc"));
  }
}
