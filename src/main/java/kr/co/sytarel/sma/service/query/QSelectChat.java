/*
 * Read query that dispatches on the "command" field of its JSON input. "chat-list" answers the
 * rows of one room and "chat-search" the rows matching a keyword, both as a JSON array from
 * ChatRows.select.
 */
package kr.co.sytarel.sma.service.query;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;

import kr.co.sytarel.sma.ext.SMAScriptBridge;
import kr.co.sytarel.sma.service.IQueryExecutable;

/**
 * 로컬DB 에 채팅내역을 조회하는 작업을 수행합니다.
 */
public class QSelectChat implements IQueryExecutable {

    @Override
    public String run(SQLiteDatabase db, String inputString) throws QueryFailedException {

        JsonObject queryJson = SMAScriptBridge.GSON.fromJson(inputString, JsonObject.class);

        // Input with no object is answered with code 400.
        if (queryJson == null || queryJson.isJsonNull())
            throw new QueryFailedException(400, "파라미터가 없습니다.");

        String command = ChatRows.required(queryJson, "command").getAsString();
        // Commands match exactly and case-sensitively; any other value is a 400.
        if (command.equals("chat-list"))
            return handleChatList(db, queryJson);
        else if (command.equals("chat-search"))
            return handleChatSearch(db, queryJson);
        else
            throw new QueryFailedException(400, "처리할 내용이 없습니다.");
    }

    private String handleChatList(SQLiteDatabase db, JsonObject queryJson) throws QueryFailedException {
        // The rows of {"room"} in seq order.
        String room = ChatRows.required(queryJson, "room").getAsString();
        return SMAScriptBridge.GSON.toJson(ChatRows.select(db, "room = ?", room));
    }

    private String handleChatSearch(SQLiteDatabase db, JsonObject queryJson) throws QueryFailedException {
        // The rows whose message holds {"keyword"}.
        String keyword = ChatRows.required(queryJson, "keyword").getAsString();
        // instr gives the 1-based position of the keyword, or 0 when it is absent, so the match is
        // literal and case-sensitive: keyword "ll" in "hello" gives 3 and matches, while "LL"
        // gives 0.
        return SMAScriptBridge.GSON.toJson(ChatRows.select(db, "instr(message, ?) > 0", keyword));
    }
}
