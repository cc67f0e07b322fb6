// Stand-in for the host framework's handler base: the host hands in the configuration, loads, then executes.
package com.lanbelor.susi.core.service.handler.callback;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.SusiHandler;

public abstract class SusiHandlerExecutionCallBack<T> {

  private SusiHandler handler;

  public void setHandler(SusiHandler handler) {
    this.handler = handler;
  }

  public SusiHandler handler() {
    return handler;
  }

  public void classLoaded() throws CodeSystemException {
  }

  public abstract HandlerTerminationCondition execute(T trans) throws SException;
}
