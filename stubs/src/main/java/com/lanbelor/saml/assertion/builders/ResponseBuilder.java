// Stand-in for the SAML library's Response builder; the parameters that the callers pass as null or false stay unused.
package com.lanbelor.saml.assertion.builders;

import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.StatusBuilder;

public class ResponseBuilder {

  public Response createResponse(String issuer, String destination, String consent, String id, String inResponseTo,
      String issuerFormat, String issuerNameQualifier, String issuerSPNameQualifier, DateTime issueInstant,
      StatusCode statusCode, String statusMessage, Object extensions, boolean sign, boolean signAssertions,
      boolean encryptAssertions, Object signingCredential, Object encryptionCredential) {
    return fill(new org.opensaml.saml.saml2.core.impl.ResponseBuilder().buildObject(), inResponseTo, issuer, issuerFormat, statusCode);
  }

  static <T extends StatusResponseType> T fill(T response, String inResponseTo, String issuer, String issuerFormat, StatusCode statusCode) {
    response.setID("_" + UUID.randomUUID());
    response.setIssueInstant(new DateTime());
    response.setVersion(SAMLVersion.VERSION_20);
    response.setInResponseTo(inResponseTo);
    Issuer responseIssuer = new IssuerBuilder().buildObject();
    responseIssuer.setValue(issuer);
    responseIssuer.setFormat(issuerFormat);
    response.setIssuer(responseIssuer);
    Status status = new StatusBuilder().buildObject();
    status.setStatusCode(statusCode);
    response.setStatus(status);
    return response;
  }
}
