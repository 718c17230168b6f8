/*
 * Saves one chat message from JSON input into the chat table and answers the stored row as JSON,
 * read back by the seq SQLite assigned.
 */
package kr.co.sytarel.sma.service.query;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;

import kr.co.sytarel.sma.ext.SMAScriptBridge;
import kr.co.sytarel.sma.service.IQueryUpdatable;

/**
 * 로컬DB 에 채팅내역을 저장하는 작업을 수행합니다.
 */
public class QInsertChat implements IQueryUpdatable {
    @Override
    public String run(SQLiteDatabase db, String inputString) throws QueryFailedException {
        // Input: {"room", "sender", "message", "createdAt"}. Answers the stored row with its seq.
        JsonObject input = SMAScriptBridge.GSON.fromJson(inputString, JsonObject.class);
        ContentValues values = new ContentValues();
        values.put("room", ChatRows.required(input, "room").getAsString());
        values.put("sender", ChatRows.required(input, "sender").getAsString());
        values.put("message", ChatRows.required(input, "message").getAsString());
        values.put("created_at", ChatRows.required(input, "createdAt").getAsLong());
        // insertOrThrow reports failure as SQLException rather than QueryFailedException, so the
        // failure bypasses executeProcedure's error response.
        long seq = db.insertOrThrow("chat", null, values);
        // Reading the row back returns what SQLite stored, including the new seq; get(0) relies on
        // the insert having just succeeded.
        return SMAScriptBridge.GSON.toJson(ChatRows.select(db, "seq = ?", String.valueOf(seq)).get(0));
    }
}
