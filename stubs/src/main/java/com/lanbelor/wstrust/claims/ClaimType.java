// Stand-in for the maker's WS-Trust claim: <auth:ClaimType Uri="..."><auth:Value>...</auth:Value></auth:ClaimType>,
// registered with OpenSAML when SAML2Utilities sets it up, so that requests unmarshal to it.
package com.lanbelor.wstrust.claims;

import java.net.URI;
import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.AbstractXMLObject;
import org.opensaml.core.xml.AbstractXMLObjectBuilder;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.AbstractXMLObjectMarshaller;
import org.opensaml.core.xml.io.AbstractXMLObjectUnmarshaller;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.impl.XSStringBuilder;
import org.opensaml.core.xml.schema.impl.XSStringMarshaller;
import org.opensaml.core.xml.schema.impl.XSStringUnmarshaller;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class ClaimType extends AbstractXMLObject {

  public static final String AUTH_NS = "http://docs.oasis-open.org/wsfed/authorization/200706";
  public static final QName ELEMENT_NAME = new QName(AUTH_NS, "ClaimType", "auth");
  public static final QName VALUE_NAME = new QName(AUTH_NS, "Value", "auth");

  private String uri;
  private XSString value;

  ClaimType(String namespaceURI, String localName, String prefix) {
    super(namespaceURI, localName, prefix);
  }

  public URI getName() {
    return URI.create(uri);
  }

  public void setName(String uri) {
    this.uri = prepareForAssignment(this.uri, uri);
  }

  public XSString getValue() {
    return value;
  }

  public void setValue(XSString value) {
    this.value = prepareForAssignment(this.value, value);
  }

  @Override
  public List<XMLObject> getOrderedChildren() {
    return value == null ? null : List.of(value);
  }

  static class Builder extends AbstractXMLObjectBuilder<ClaimType> {

    @Override
    public ClaimType buildObject(String namespaceURI, String localName, String prefix) {
      return new ClaimType(namespaceURI, localName, prefix);
    }
  }

  static class Marshaller extends AbstractXMLObjectMarshaller {

    @Override
    protected void marshallAttributes(XMLObject object, Element element) {
      element.setAttributeNS(null, "Uri", ((ClaimType) object).uri);
    }
  }

  static class Unmarshaller extends AbstractXMLObjectUnmarshaller {

    @Override
    protected void processAttribute(XMLObject object, Attr attribute) {
      if ("Uri".equals(attribute.getLocalName()))
        ((ClaimType) object).setName(attribute.getValue());
    }

    @Override
    protected void processChildElement(XMLObject parent, XMLObject child) {
      ((ClaimType) parent).setValue((XSString) child);
    }
  }

  public static void register() {
    XMLObjectProviderRegistrySupport.registerObjectProvider(ELEMENT_NAME, new Builder(), new Marshaller(), new Unmarshaller());
    XMLObjectProviderRegistrySupport.registerObjectProvider(VALUE_NAME, new XSStringBuilder(), new XSStringMarshaller(), new XSStringUnmarshaller());
  }
}
