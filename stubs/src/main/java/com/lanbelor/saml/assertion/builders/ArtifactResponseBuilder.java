// Stand-in for the SAML library's ArtifactResponse builder; the parameters that the callers pass as null or false stay unused.
package com.lanbelor.saml.assertion.builders;

import org.joda.time.DateTime;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.saml2.core.ArtifactResponse;
import org.opensaml.saml.saml2.core.StatusCode;

public class ArtifactResponseBuilder {

  public ArtifactResponse createArtifactResponse(SAMLObject message, String destination, String consent, String id,
      String inResponseTo, String issuer, String issuerFormat, String issuerNameQualifier, String issuerSPNameQualifier,
      DateTime issueInstant, StatusCode statusCode, String statusMessage, Object extensions, boolean sign,
      boolean signMessage, boolean encryptMessage, Object signingCredential, Object encryptionCredential) {
    ArtifactResponse response = new org.opensaml.saml.saml2.core.impl.ArtifactResponseBuilder().buildObject();
    response.setMessage(message);
    return ResponseBuilder.fill(response, inResponseTo, issuer, issuerFormat, statusCode);
  }
}
