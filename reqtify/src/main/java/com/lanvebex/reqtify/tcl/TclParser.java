package com.lanvebex.reqtify.tcl;

import com.lanvebex.reqtify.accessor.enovia.util.ParserInput;
import com.lanvebex.reqtify.accessor.enovia.util.StringParserInput;

import java.io.IOException;

public final class TclParser {

  private ParserInput input;

  public TclParser(ParserInput input) {
    this.input = input;
  }

  public TclParser(String text) {
    this.input = new StringParserInput(text);
  }

  public TclArray read_array() throws IOException {
    if (predict() == 0) {
      return read_array_nocheck();
    } else {
      throw newSyntaxException("array expected");
    }
  }

  public TclArray read_array_elements() throws IOException {
    TclArray array = new TclArray();
    for (;;) {
      switch (predict()) {
      case 0:
        array.add(read_array_nocheck());
        break;
      case 1:
        array.add(new TclString(read_string_nocheck()));
        break;
      case 2:
      case 3:
        return array;
      default:
        throw newSyntaxException("array or string expected");
      }
    }
  }

  public String read_string() throws IOException {
    if (predict() == 1) {
      return read_string_nocheck();
    } else {
      throw newSyntaxException("string expected");
    }
  }

  // Returns 0 for an array, 1 for a string, 2 for an end of array, 3 for the end of input, -1 otherwise
  public int predict() throws IOException {
    char prefetch = input.peek(0);
    if (prefetch == '{') {
      if (input.peek(1) == '{') {
        // prefetch == '{{'
        return 0;
      } else {
        // prefetch == '{' + string
        return 1;
      }
    } else if (prefetch == '}') {
      return 2;
    } else if (prefetch == ParserInput.EOT) {
      return 3;
    } else {
      return -1;
    }
  }

  protected TclArray read_array_nocheck() throws IOException {
    input.skip(1);
    TclArray array = read_array_elements();
    input.skip(1);
    read_separators();
    return array;
  }

  protected String read_string_nocheck() throws IOException {
    int offset = 1;
    for (;;) {
      char read = input.peek(offset);
      if (read == '}' || read == ParserInput.EOT) {
        break;
      } else if (read == '\\') {
        return read_string_handling_esc(offset);
      }
      offset++;
    }
    String s = input.peek(1, offset);
    input.skip(offset + 1);
    read_separators();
    return s;
  }

  private String read_string_handling_esc(int inoffset) throws IOException {
    int offset = inoffset;
    StringBuilder sb = new StringBuilder(input.peek(1, offset));
    for (;;) {
      char read = input.peek(offset);
      if (read == '}' || read == ParserInput.EOT) {
        break;
      } else if (read == '\\') {
        offset++;
        read = input.peek(offset);
        if (read == 'n') {
          sb.append('\n');
        } else {
          // unescape
          sb.append(read);
        }
        offset++;
      } else {
        sb.append(read);
        offset++;
      }
    }
    input.skip(offset + 1);
    read_separators();
    return sb.toString();
  }

  private void read_separators() throws IOException {
    int offset = 0;
    for (;;) {
      char read = input.peek(offset);
      if ('\u0001' <= read && read <= ' ') {
        offset++;
      } else {
        break;
      }
    }
    input.skip(offset);
  }

  private IOException newSyntaxException(String message) {
    return new IOException(message);
  }
}
