/*
 * Local SQLite store for chat history, reached by name. Query objects registered in the
 * constructor are looked up by a string key: read ones run on a readable database through
 * executeQuery, and write ones on a writable database through executeProcedure. Each result
 * becomes JSON and is handed to the callback on the calling thread before the method returns; an
 * unknown key gives 404, and a QueryFailedException gives its own code and message. The open
 * helper's lifecycle hooks only remember the database handle, so the chat table exists only after
 * initDatabase runs, and it must be called before any query.
 */
package kr.co.sytarel.sma.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

import kr.co.sytarel.sma.ext.SMAScriptBridge;
import kr.co.sytarel.sma.service.query.QInsertChat;
import kr.co.sytarel.sma.service.query.QSelectChat;
import kr.co.sytarel.sma.service.query.QUpdateChat;
import kr.co.sytarel.sma.service.query.QueryFailedException;
import kr.co.sytarel.sma.vo.ResponseVO;
import kr.co.sytarel.sma.vo.type.String64;

public class LocalCacheService extends SQLiteOpenHelper {
    private static final String TAG = "LocalCacheService";
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "sma.db";
    private SQLiteDatabase db = null;
    /**
     * Keyed by the names callers pass; a key missing here is answered with code 404.
     */
    private Map<String, IQueryExecutable> executableMap = new HashMap<>();
    private Map<String, IQueryUpdatable> updatableMap = new HashMap<>();

    public LocalCacheService(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        executableMap.put("select-chat", new QSelectChat());
        updatableMap.put("insert-chat", new QInsertChat());
        updatableMap.put("update-chat", new QUpdateChat());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.db = db;

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.db = db;
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.db = db;
    }

    /**
     * Only reruns the existence check and creation; no table is dropped, so existing rows stay.
     */
    public void rebuildDatabase() {
        initDatabase();
    }

    public void initDatabase() {
        if (!isTableExists("chat", true)) {
            // created_at holds a long, as QInsertChat stores it; seq is assigned by SQLite and
            // never reused because of AUTOINCREMENT.
            getWritableDatabase().execSQL("CREATE TABLE chat (seq INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "room TEXT, sender TEXT, message TEXT, created_at INTEGER)");
        }
    }

    public void executeProcedure(String procName, String input, IQueryCallback callback) {
        IQueryUpdatable query = updatableMap.get(procName);
        String output = null;

        if (query == null) {
            ResponseVO vo = new ResponseVO();
            vo.setCode(404);
            vo.setMessage(new String64("실행할 수 없는 동작입니다."));
            output = SMAScriptBridge.GSON.toJson(vo);
        } else {
            // Only QueryFailedException becomes a response; any other exception propagates and the
            // callback is not called.
            try {
                // 모두 기본적으로 Writable 이다.
                SQLiteDatabase db = getWritableDatabase();
                output = query.run(db, input);
            } catch (QueryFailedException e) {
                ResponseVO vo = new ResponseVO();
                vo.setCode(e.getCode());
                vo.setMessage(new String64(e.getMessage()));

                output = SMAScriptBridge.GSON.toJson(vo);
            }
        }
        // Called exactly once, synchronously, on every path that does not throw.
        callback.onComplete(output);
    }

    /**
     * 로컬DB 의 쿼리를 실행합니다.
     *
     * @param queryProc  실행할 쿼리 이름
     * @param queryParam 쿼리에 전달할 파라미터
     * @param callback   결과를 전달받을 콜백
     */
    public void executeQuery(String queryProc, String queryParam, IQueryCallback callback) {
        IQueryExecutable query = executableMap.get(queryProc);
        String output = null;

        if (query == null) {
            ResponseVO vo = new ResponseVO();
            vo.setCode(404);
            vo.setMessage(new String64("실행할 수 없는 동작입니다."));
            output = SMAScriptBridge.GSON.toJson(vo);
        } else {
            try {
                // 모두 기본적으로 ReadOnly 이다.
                SQLiteDatabase db = getReadableDatabase();
                output = query.run(db, queryParam);
            } catch (QueryFailedException e) {
                ResponseVO vo = new ResponseVO();
                vo.setCode(e.getCode());
                vo.setMessage(new String64(e.getMessage()));

                output = SMAScriptBridge.GSON.toJson(vo);
            }
        }
        callback.onComplete(output);
    }

    /**
     * 테이블이 존재하는 지 체크하여, 존재하면, true를 반환함.
     * 지정한 테이블이 존재하지 않을 경우, false 반환.
     */
    private boolean isTableExists(String tableName, boolean reopenReadable) {

        // getReadableDatabase can return a writable handle, so a handle that is not read-only is
        // closed and requested again.
        if (reopenReadable) {
            if (db == null || !db.isOpen()) {
                db = getReadableDatabase();
            }

            if (!db.isReadOnly()) {
                db.close();
                db = getReadableDatabase();
            }
        }

        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{tableName});
            if (cursor == null) {
                return false;
            }
            // Any matching row in sqlite_master means the table exists; a null cursor is treated
            // as absent.
            return cursor.getCount() > 0;

        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

}
