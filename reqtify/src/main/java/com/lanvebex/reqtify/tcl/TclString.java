/*
 * Leaf node holding one string, written raw by appendAsStringOn and as a quoted, escaped literal
 * by appendAsJsonOn.
 */
package com.lanvebex.reqtify.tcl;

import java.io.IOException;
import java.io.Serializable;

public final class TclString implements TclObject, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Public and mutable; size and appendAsJsonOn throw NullPointerException if it is null.
   */
  public String value;

  public TclString(String value) {
    this.value = value;
  }

  @Override
  public boolean isString() {
    return true;
  }

  @Override
  public boolean isArray() {
    return false;
  }

  @Override
  public int size() {
    // Counts characters, whereas TclArray's size counts elements.
    return value.length();
  }

  @Override
  public String asString() {
    return value;
  }

  @Override
  public void appendAsStringOn(Appendable appendable) throws IOException {
    appendable.append(value);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    try {
      appendAsJsonOn(builder);
    } catch (IOException e) {
      // never happen
    }
    return builder.toString();
  }

  /**
   * Escapes double quote and backslash, e.g. a"b becomes "a\"b", and writes control characters as
   * JSON unicode escapes.
   */
  @Override
  public void appendAsJsonOn(Appendable appendable) throws IOException {
    appendable.append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // The backslash is written here and the character itself at the shared append below, giving
      // a pair.
      if (c == '"' || c == '\\') {
        appendable.append('\\');
      } else if (c < ' ') {
        appendable.append(String.format("\\u%04x", (int) c));
        continue;
      }
      appendable.append(c);
    }
    appendable.append('"');
  }
}
