// Stand-in for the host framework's configuration exception.
package com.lanbelor.codesystem.exception;

public class CodeSystemException extends Exception {

  public CodeSystemException(String message) {
    super(message);
  }

  public CodeSystemException(Throwable cause) {
    super(cause);
  }
}
