// Stand-in for the host's token issuer: the assertion with which this service identifies itself to the STS.
package com.lanbelor.susi.security.saml;

import com.lanbelor.susi.security.cfg.TokenIssuerCfg;
import com.lanbelor.translog.log.msg.STL;

import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;

public record TokenIssuerUtil(TokenIssuerCfg cfg, Object transactionData, STL stl) {

  public Assertion createAssertion() {
    stl.info("Creating the assertion of issuer " + cfg.issuer());
    Assertion assertion = new AssertionBuilder().buildObject();
    assertion.setID("_" + UUID.randomUUID());
    assertion.setIssueInstant(new DateTime());
    Issuer issuer = new IssuerBuilder().buildObject();
    issuer.setValue(cfg.issuer());
    assertion.setIssuer(issuer);
    return assertion;
  }
}
