/*
 * Holds the plain text, and valueOf recomputes its Base64 on every call.
 */
package kr.co.sytarel.sma.vo.type;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * A text that travels between the page and the app as its Base64 (UTF-8).
 */
public class String64 {
  private String origin;
  public String64(String _origin) {
    origin = _origin;
  }
  // the text itself
  public String originOf() {
    return origin;
  }
  // its Base64 (Base64.DEFAULT, so it may hold line breaks)
  public String valueOf() {
    // Example: "hi" gives "aGk=" plus a trailing newline; a null text makes getBytes throw
    // NullPointerException.
    return Base64.encodeToString(origin.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
  }
} //class
