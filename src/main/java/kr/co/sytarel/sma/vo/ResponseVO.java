/*
 * Setters only; GSON writes code as a plain number and message through String64TypeAdapter as
 * Base64 of its UTF-8 bytes.
 */
package kr.co.sytarel.sma.vo;

import kr.co.sytarel.sma.vo.type.String64;

/**
 * An answer with a code and a message, as GSON writes it to the page.
 */
public class ResponseVO {
  private int code;
  private String64 message;

  public void setCode(int _code) { code = _code; }
  public void setMessage(String64 _message) { message = _message; }
} //class
