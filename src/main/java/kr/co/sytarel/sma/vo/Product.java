/*
 * Filled through its setters and never read back here; GSON serializes the private fields
 * directly, so the field names are the JSON keys, and renaming one changes what the page receives.
 */
package kr.co.sytarel.sma.vo;

import kr.co.sytarel.sma.vo.type.String64;

/**
 * A product that the page can buy, as GSON writes it to the page.
 */
public class Product {
  private String billType;
  private String status;
  private String platform;
  private int paymentCycle;
  private String paymentId;
  /**
   * The titles are String64, so through String64TypeAdapter the page receives them as Base64
   * without line breaks.
   */
  private String64 titleEN;
  private String64 titleKO;
  /**
   * price is a whole number; priceFormatted and currencyCode are plain strings and pass through
   * unchanged.
   */
  private long price;
  private String priceFormatted;
  private String currencyCode;

  public void setBillType(String _billType) { billType = _billType; }
  public void setStatus(String _status) { status = _status; }
  public void setPlatform(String _platform) { platform = _platform; }
  public void setPaymentCycle(int _paymentCycle) { paymentCycle = _paymentCycle; }
  public void setPaymentId(String _paymentId) { paymentId = _paymentId; }
  public void setTitleEN(String64 _titleEN) { titleEN = _titleEN; }
  public void setTitleKO(String64 _titleKO) { titleKO = _titleKO; }
  public void setPrice(long _price) { price = _price; }
  public void setPriceFormatted(String _priceFormatted) { priceFormatted = _priceFormatted; }
  public void setCurrencyCode(String _currencyCode) { currencyCode = _currencyCode; }
} //class
