/*
 * Common contract for parsed nodes, strings or nested arrays, each rendered as plain text or
 * quoted output.
 */
package com.lanvebex.reqtify.tcl;

import java.io.IOException;

public interface TclObject {

  boolean isString();

  boolean isArray();

  int size();

  String asString();

  void appendAsStringOn(Appendable appendable) throws IOException;

  void appendAsJsonOn(Appendable appendable) throws IOException;
}
