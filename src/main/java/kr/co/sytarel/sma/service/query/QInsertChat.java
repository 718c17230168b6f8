package kr.co.sytarel.sma.service.query;

import android.database.sqlite.SQLiteDatabase;

import kr.co.sytarel.sma.service.IQueryUpdatable;

/**
 * 로컬DB 에 채팅내역을 저장하는 작업을 수행합니다.
 */
public class QInsertChat implements IQueryUpdatable {
    /**
     * When invoked through executeProcedure, this receives the writable database.
     */
    @Override
    public String run(SQLiteDatabase db, String inputString) throws QueryFailedException {
        // TODO: NOT IMPLEMENTED
        return null;
    }
}
