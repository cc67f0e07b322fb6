// Stand-in for the transaction log's levels.
package com.lanbelor.translog.log.obj;

public enum STLLevel {
  ERROR, INFO
}
