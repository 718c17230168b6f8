/*
 * Exercises the chat store behind SMAScriptBridge's executeProcedure and executeQuery, reading
 * each JSON answer that the bridge sends the page under that call's name. Rows are inserted with
 * insert-chat, changed with update-chat, and read with select-chat's chat-list and chat-search
 * commands. Failures are told apart by the numeric code in the answer.
 */
package kr.co.sytarel.sma.service;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.sytarel.sma.MainActivity;
import kr.co.sytarel.sma.Page;
import kr.co.sytarel.sma.ext.SMAScriptBridge;

@RunWith(RobolectricTestRunner.class)
public class LocalCacheServiceTest {
  private MainActivity activity;
  private SMAScriptBridge bridge;

  @Before
  public void start() {
    activity = Page.start();
    bridge = Page.bridge(activity);
  }

  private JsonElement procedure(String name, String input) {
    bridge.executeProcedure(name, input);
    return Page.response(activity, "executeProcedure");
  }

  private JsonElement query(String name, String input) {
    bridge.executeQuery(name, input);
    return Page.response(activity, "executeQuery");
  }

  private JsonObject store(String room, String sender, String message, long createdAt) {
    // The JSON is built by concatenation, so the values must hold no double quotes or backslashes.
    return procedure("insert-chat", "{\"room\":\"" + room + "\",\"sender\":\"" + sender
        + "\",\"message\":\"" + message + "\",\"createdAt\":" + createdAt + "}").getAsJsonObject();
  }

  @Test
  public void chatsAreStoredListedSearchedAndUpdated() {
    long first = store("lobby", "kim", "안녕하세요", 1000).get("seq").getAsLong();
    store("garden", "lee", "flowers", 2000);
    // The apostrophe checks that a single quote survives storage and the answer to the page.
    JsonObject third = store("lobby", "park", "it's raining", 3000);
    assertEquals("park", third.get("sender").getAsString());
    assertEquals(3000, third.get("createdAt").getAsLong());

    JsonArray lobby = query("select-chat", "{\"command\":\"chat-list\",\"room\":\"lobby\"}").getAsJsonArray();
    // Only the two lobby chats come back, in insertion order, so the seq of the first insert sits
    // at index 0.
    assertEquals(2, lobby.size());
    assertEquals(first, lobby.get(0).getAsJsonObject().get("seq").getAsLong());
    assertEquals("it's raining", lobby.get(1).getAsJsonObject().get("message").getAsString());

    // The keyword ower matches inside flowers, so the search matches part of a word.
    JsonArray found = query("select-chat", "{\"command\":\"chat-search\",\"keyword\":\"ower\"}").getAsJsonArray();
    assertEquals(1, found.size());
    assertEquals("garden", found.get(0).getAsJsonObject().get("room").getAsString());

    JsonObject updated = procedure("update-chat", "{\"seq\":" + first + ",\"message\":\"반갑습니다\"}").getAsJsonObject();
    assertEquals("반갑습니다", updated.get("message").getAsString());
    assertEquals("반갑습니다", query("select-chat", "{\"command\":\"chat-list\",\"room\":\"lobby\"}")
        .getAsJsonArray().get(0).getAsJsonObject().get("message").getAsString());
  }

  @Test
  public void failuresAnswerTheirCodes() {
    // An unknown name gives 404, whether it is a query or a procedure. Input that is empty or
    // lacks a needed field gives 400, and a seq with no row gives 404.
    assertEquals(404, query("select-message", "{}").getAsJsonObject().get("code").getAsInt());
    assertEquals(404, procedure("delete-chat", "{}").getAsJsonObject().get("code").getAsInt());
    assertEquals(400, query("select-chat", "").getAsJsonObject().get("code").getAsInt());
    assertEquals(400, query("select-chat", "{\"command\":\"chat-list\"}").getAsJsonObject().get("code").getAsInt());
    assertEquals(400, procedure("insert-chat", "{\"room\":\"lobby\"}").getAsJsonObject().get("code").getAsInt());
    assertEquals(404, procedure("update-chat", "{\"seq\":999,\"message\":\"x\"}").getAsJsonObject().get("code").getAsInt());
  }
}
