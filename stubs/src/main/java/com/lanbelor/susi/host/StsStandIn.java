// Stand-in for the security token service: answers a WS-Trust Issue request with an unsigned assertion built from it,
// one attribute per claim and Conditions from the Lifetime; a request without an assertion in wsse:Security gets a fault.
package com.lanbelor.susi.host;

import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.susi.security.cfg.TokenIssuerCfg;
import com.lanbelor.susi.security.saml.TokenIssuerUtil;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.wstrust.claims.ClaimType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.impl.XSStringBuilder;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.soap.soap11.Envelope;
import org.opensaml.soap.soap11.Fault;
import org.opensaml.soap.soap11.FaultCode;
import org.opensaml.soap.soap11.FaultString;
import org.opensaml.soap.soap11.impl.FaultBuilder;
import org.opensaml.soap.soap11.impl.FaultCodeBuilder;
import org.opensaml.soap.soap11.impl.FaultStringBuilder;
import org.opensaml.soap.wssecurity.Security;
import org.opensaml.soap.wstrust.Claims;
import org.opensaml.soap.wstrust.Lifetime;
import org.opensaml.soap.wstrust.RequestSecurityToken;
import org.opensaml.soap.wstrust.RequestSecurityTokenResponse;
import org.opensaml.soap.wstrust.RequestedSecurityToken;
import org.opensaml.soap.wstrust.impl.RequestSecurityTokenResponseBuilder;
import org.opensaml.soap.wstrust.impl.RequestedSecurityTokenBuilder;

class StsStandIn {

  private final String issuer;

  StsStandIn(String issuer) {
    this.issuer = issuer;
  }

  void issue(HttpServletRequest rq, HttpServletResponse rsp) throws Exception {
    Envelope envelope = (Envelope) SAML2Utilities.fromElement(SusiHost.parse(rq.getInputStream()));
    boolean authenticated = envelope.getHeader() != null && envelope.getHeader().getUnknownXMLObjects(Security.ELEMENT_NAME).stream()
        .anyMatch(x -> !((Security) x).getUnknownXMLObjects(Assertion.DEFAULT_ELEMENT_NAME).isEmpty());
    if (!authenticated) {
      Fault fault = new FaultBuilder().buildObject();
      FaultCode code = new FaultCodeBuilder().buildObject();
      code.setValue(new QName(Envelope.DEFAULT_ELEMENT_NAME.getNamespaceURI(), "Client", "soap11"));
      fault.setCode(code);
      FaultString message = new FaultStringBuilder().buildObject();
      message.setValue("No assertion in the wsse:Security header.");
      fault.setMessage(message);
      rsp.setStatus(500);
      SusiHost.writeEnvelope(rsp, fault);
      return;
    }

    RequestSecurityToken rst = (RequestSecurityToken) envelope.getBody().getUnknownXMLObjects().get(0);
    Assertion assertion = new TokenIssuerUtil(new TokenIssuerCfg(issuer), null, new STL()).createAssertion();
    AttributeStatement statement = new AttributeStatementBuilder().buildObject();
    for (XMLObject claims : rst.getUnknownXMLObjects(Claims.ELEMENT_NAME))
      for (XMLObject x : ((Claims) claims).getUnknownXMLObjects()) {
        ClaimType claim = (ClaimType) x;
        Attribute attribute = new AttributeBuilder().buildObject();
        attribute.setName(claim.getName().toString());
        XSString value = new XSStringBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
        value.setValue(claim.getValue().getValue());
        attribute.getAttributeValues().add(value);
        statement.getAttributes().add(attribute);
      }
    assertion.getAttributeStatements().add(statement);
    for (XMLObject x : rst.getUnknownXMLObjects(Lifetime.ELEMENT_NAME)) {
      Lifetime lifetime = (Lifetime) x;
      Conditions conditions = new ConditionsBuilder().buildObject();
      conditions.setNotBefore(lifetime.getCreated() == null ? null : lifetime.getCreated().getDateTime());
      conditions.setNotOnOrAfter(lifetime.getExpires() == null ? null : lifetime.getExpires().getDateTime());
      assertion.setConditions(conditions);
    }

    RequestedSecurityToken token = new RequestedSecurityTokenBuilder().buildObject();
    token.setUnknownXMLObject(assertion);
    RequestSecurityTokenResponse rstr = new RequestSecurityTokenResponseBuilder().buildObject();
    rstr.getUnknownXMLObjects().add(token);
    SusiHost.writeEnvelope(rsp, rstr);
  }
}
