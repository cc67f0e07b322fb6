// Stand-in for the transaction log: prints each line with its level to standard output.
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLLevel;

public class STL {

  public void info(String text) {
    addContent(STLLevel.INFO, text);
  }

  public void addContent(STLLevel level, Object content) {
    System.out.println("[" + level + "] " + content);
  }
}
