/*
 * Maps a LongDate to a bare JSON number and back, e.g. LongDate(1700) to 1700, with null on either
 * side becoming null on the other.
 */
package kr.co.sytarel.sma.vo.type;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes a LongDate in JSON as its epoch milliseconds and reads one back from that number.
 */
public class LongDateTypeAdapter extends TypeAdapter<LongDate> {
  @Override
  public void write(JsonWriter out, LongDate value) throws IOException {
    if(value == null) {
      out.nullValue();
    } else {
      out.value(value.getTime());
    }
  }
  @Override
  public LongDate read(JsonReader in) throws IOException {
    if(in.peek() == JsonToken.NULL) {
      // nextNull consumes the token; returning without it would leave the reader stuck on the
      // null.
      in.nextNull();
      return null;
    }
    // A quoted number such as "1700" is also accepted; a fraction or a non-number throws
    // NumberFormatException.
    return new LongDate(in.nextLong());
  }
} //class
