/*
 * Replaces the message text of one chat row, chosen by seq, and answers that row as it is stored
 * after the change.
 */
package kr.co.sytarel.sma.service.query;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;

import kr.co.sytarel.sma.ext.SMAScriptBridge;
import kr.co.sytarel.sma.service.IQueryUpdatable;

/**
 * 업데이트 쿼리를 처리합니다.
 */
public class QUpdateChat implements IQueryUpdatable {

    @Override
    public String run(SQLiteDatabase db, String inputString) throws QueryFailedException {
        // Input: {"seq", "message"}. Answers the changed row, or 404 when there is no such seq.
        JsonObject input = SMAScriptBridge.GSON.fromJson(inputString, JsonObject.class);
        String seq = ChatRows.required(input, "seq").getAsString();
        ContentValues values = new ContentValues();
        values.put("message", ChatRows.required(input, "message").getAsString());
        // update returns the number of rows changed; seq is the primary key, so the count is 1 on
        // a hit and 0 otherwise.
        if (db.update("chat", values, "seq = ?", new String[]{seq}) == 0)
            throw new QueryFailedException(404, "채팅내역이 없습니다.");
        return SMAScriptBridge.GSON.toJson(ChatRows.select(db, "seq = ?", seq).get(0));
    }
}
