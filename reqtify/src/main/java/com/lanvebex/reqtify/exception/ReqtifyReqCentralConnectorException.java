/*
 * Checked exception for connector failures. Wrapping constructors print the cause's stack trace
 * unless it is already this type, and toString prefixes the message with ERROR:.
 */
package com.lanvebex.reqtify.exception;

public final class ReqtifyReqCentralConnectorException extends Exception {
  private static final long serialVersionUID = 1L;

  public ReqtifyReqCentralConnectorException(String message) {
    super(message);
  }

  /**
   * The message is the method name given, and the cause is not chained.
   */
  public ReqtifyReqCentralConnectorException(Exception exc, String methodName) {
    super(methodName);
    if (!(exc instanceof ReqtifyReqCentralConnectorException)) {
      exc.printStackTrace();
    }
  }

  public ReqtifyReqCentralConnectorException(Exception exc) {
    super(exc.getMessage());
    if (!(exc instanceof ReqtifyReqCentralConnectorException)) {
      exc.printStackTrace();
    }
  }

  @Override
  public String toString() {
    return ("ERROR: " + super.getMessage());
  }
}
