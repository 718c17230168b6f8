/*
 * Keeps the chat queries consistent: required guards a query's JSON input before it is used, and
 * select reads matching rows of table chat straight into a JsonArray of one object per row.
 */
package kr.co.sytarel.sma.service.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * What the chat queries share: their input's values and the rows of the table chat as JSON.
 */
class ChatRows {
    /**
     * The order matters: select reads these columns by index 0 to 4 in exactly this order.
     */
    private static final String[] COLUMNS = {"seq", "room", "sender", "message", "created_at"};

    /**
     * The input's value for key. A missing input or value fails with 400.
     */
    static JsonElement required(JsonObject input, String key) throws QueryFailedException {
        // A null input, an absent key and an explicit JSON null all count as missing.
        JsonElement value = input == null ? null : input.get(key);
        if (value == null || value.isJsonNull())
            throw new QueryFailedException(400, "파라미터가 없습니다.");
        return value;
    }

    /**
     * The rows that match where (its values given as args), in seq order.
     */
    static JsonArray select(SQLiteDatabase db, String where, String... args) {
        JsonArray rows = new JsonArray();
        // A null where selects every row; each ? in where takes the next of args, and rows come in
        // ascending seq.
        Cursor cursor = db.query("chat", COLUMNS, where, args, null, null, "seq");
        try {
            while (cursor.moveToNext()) {
                JsonObject row = new JsonObject();
                row.addProperty("seq", cursor.getLong(0));
                row.addProperty("room", cursor.getString(1));
                row.addProperty("sender", cursor.getString(2));
                row.addProperty("message", cursor.getString(3));
                // The column created_at becomes createdAt in the JSON.
                row.addProperty("createdAt", cursor.getLong(4));
                rows.add(row);
            }
        } finally {
            // Closed even when a getter throws, so a failed read does not leave the cursor open.
            cursor.close();
        }
        return rows;
    }
}
