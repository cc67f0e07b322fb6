// Stand-in for the host framework's service exception: its message carries the code and text.
package com.lanbelor.exception;

import com.lanbelor.exception.info.SExceptionInfo;

public class SException extends Exception {

  public SException(SExceptionInfo info, String cfgHierarchyInfo, Throwable cause) {
    super(info.code() + ": " + info.text() + " [" + cfgHierarchyInfo + "]", cause);
  }
}
