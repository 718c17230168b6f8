/*
 * Pairs a numeric code with the message; ChatRows.required throws it with code 400 when a value is
 * missing.
 */
package kr.co.sytarel.sma.service.query;

/**
 * A query that failed: its code and message become the ResponseVO that the page gets.
 */
public class QueryFailedException extends Exception {
    private final int code;

    public QueryFailedException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
