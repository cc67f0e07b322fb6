// Stand-in for the transaction log's XML content: a named, serialized element.
package com.lanbelor.translog.soap.contents;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.w3c.dom.Element;

public record STLXmlElemContent(Element element, String name) {

  @Override
  public String toString() {
    return name + ": " + SerializeSupport.nodeToString(element);
  }
}
