// Stand-in for the host framework's answer of a handler: go on with the next one.
package com.lanbelor.susi.core.service.handler;

public enum HandlerTerminationCondition {
  CONTINUE
}
