/*
 * Same shape as the read contract, kept separate so write queries go to a writable database.
 */
package kr.co.sytarel.sma.service;

import android.database.sqlite.SQLiteDatabase;

import kr.co.sytarel.sma.service.query.QueryFailedException;

public interface IQueryUpdatable {
    String run(SQLiteDatabase db, String inputString) throws QueryFailedException;
}
