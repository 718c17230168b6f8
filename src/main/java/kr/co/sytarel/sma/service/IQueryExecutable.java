/*
 * Read query: runs JSON input against a database, answering JSON or throwing QueryFailedException.
 */
package kr.co.sytarel.sma.service;

import android.database.sqlite.SQLiteDatabase;

import kr.co.sytarel.sma.service.query.QueryFailedException;

public interface IQueryExecutable {
    String run(SQLiteDatabase db, String inputString) throws QueryFailedException;
}
