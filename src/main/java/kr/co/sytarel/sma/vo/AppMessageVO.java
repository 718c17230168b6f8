/*
 * Only read, never built here: both fields are filled by GSON, and through String64TypeAdapter
 * each arrives decoded, with originOf giving the text.
 */
package kr.co.sytarel.sma.vo;

import kr.co.sytarel.sma.vo.type.String64;

/**
 * A push message's "data": its title and message, each in Base64.
 */
public class AppMessageVO {
  private String64 title;
  private String64 message;

  public String64 getTitle() { return title; }
  public String64 getMessage() { return message; }
} //class
