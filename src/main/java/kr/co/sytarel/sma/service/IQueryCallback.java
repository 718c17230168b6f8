/*
 * Receives the JSON text a local query answers, errors included.
 */
package kr.co.sytarel.sma.service;

public interface IQueryCallback {
    void onComplete(String output);
}
