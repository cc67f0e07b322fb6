// Stand-in for the host framework's HTTP transaction: the log and the servlet request and response.
package com.lanbelor.susi.http;

import com.lanbelor.translog.log.msg.STL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public record SusiHttpTransactionInstance(STL stl, Data data) {

  public record Data(HttpServletRequest httpRq, HttpServletResponse httpRsp) {
  }
}
