/*
 * Lets GSON carry String64 values as Base64 strings, with JSON null and a null value mapping to
 * each other.
 */
package kr.co.sytarel.sma.vo.type;

import android.util.Base64;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a String64 in JSON as its Base64 string (without line breaks, so the JSON holds no escapes)
 * and reads one back from it.
 */
public class String64TypeAdapter extends TypeAdapter<String64> {
  @Override
  public void write(JsonWriter out, String64 value) throws IOException {
    if(value == null) {
      out.nullValue();
    } else {
      // Example: valueOf of "hi" is "aGk=" with a newline, so "aGk=" is written; removing the
      // breaks also joins the 76-character lines of longer texts.
      out.value(value.valueOf().replaceAll("\n", ""));
    }
  }
  @Override
  public String64 read(JsonReader in) throws IOException {
    if(in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    // Decoding with Base64.DEFAULT accepts both wrapped and unwrapped input; text that is not
    // Base64 throws IllegalArgumentException.
    return new String64(new String(Base64.decode(in.nextString(), Base64.DEFAULT), StandardCharsets.UTF_8));
  }
} //class
