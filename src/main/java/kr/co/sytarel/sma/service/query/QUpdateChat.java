package kr.co.sytarel.sma.service.query;

import android.database.sqlite.SQLiteDatabase;

import kr.co.sytarel.sma.service.IQueryUpdatable;

/**
 * 업데이트 쿼리를 처리합니다.
 */
public class QUpdateChat implements IQueryUpdatable {

    /**
     * When invoked through executeProcedure, this receives the writable database.
     */
    @Override
    public String run(SQLiteDatabase db, String inputString) throws QueryFailedException {
        return null;
    }
}
