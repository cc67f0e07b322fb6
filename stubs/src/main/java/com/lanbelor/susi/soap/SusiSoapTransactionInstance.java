// Stand-in for the host framework's SOAP transaction: the request's Body element in, the response's out.
package com.lanbelor.susi.soap;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;

import org.w3c.dom.Element;

public record SusiSoapTransactionInstance(STL stl, Data data) {

  public static class Data {

    private final Element soapRqBodyRootElem;
    private Element soapRsp;

    public Data(Element soapRqBodyRootElem) {
      this.soapRqBodyRootElem = soapRqBodyRootElem;
    }

    public Element soapRqBodyRootElem() {
      return soapRqBodyRootElem;
    }

    public Element soapRsp() {
      return soapRsp;
    }

    public void createSetSoapRsp(Element body, STL stl) {
      stl.addContent(STLLevel.INFO, new STLXmlElemContent(body, "SOAP response body"));
      soapRsp = body;
    }
  }
}
