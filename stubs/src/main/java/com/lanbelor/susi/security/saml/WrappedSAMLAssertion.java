// Stand-in for the host's assertion wrapper: the assertion and its marshalled element.
package com.lanbelor.susi.security.saml;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;

import org.opensaml.saml.saml2.core.Assertion;
import org.w3c.dom.Element;

public record WrappedSAMLAssertion(Assertion assertion, STL stl) {

  public Element assertionElement() throws SException {
    try {
      return SAML2Utilities.toElement(assertion);
    } catch (GeneralSAMLException e) {
      throw new SException(new SExceptionInfo(STLLevel.ERROR, "Unable to marshal the assertion.", "ASSERTION-MARSHAL"),
          getClass().getName(), e);
    }
  }
}
