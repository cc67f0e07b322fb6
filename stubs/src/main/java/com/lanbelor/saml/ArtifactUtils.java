// Stand-in for the SAML library's artifact maker: a base64 SAML 2.0 type 0x0004 artifact.
package com.lanbelor.saml;

import java.security.SecureRandom;

import org.opensaml.saml.saml2.binding.artifact.SAML2ArtifactType0004;

public class ArtifactUtils {

  private static final SecureRandom RANDOM = new SecureRandom();

  public String createArtifact(byte[] endpointIndex, byte[] sourceId, byte[] messageHandle) {
    if (messageHandle == null) {
      messageHandle = new byte[20];
      RANDOM.nextBytes(messageHandle);
    }
    return new SAML2ArtifactType0004(endpointIndex != null ? endpointIndex : new byte[2],
        sourceId != null ? sourceId : new byte[20], messageHandle).base64Encode();
  }
}
