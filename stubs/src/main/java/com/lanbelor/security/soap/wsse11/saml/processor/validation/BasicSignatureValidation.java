// Stand-in for the maker's signature check: a valid XML signature made with a trusted certificate from its KeyInfo.
package com.lanbelor.security.soap.wsse11.saml.processor.validation;

import java.security.cert.X509Certificate;
import java.util.List;

import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

public class BasicSignatureValidation {

  private final SignableSAMLObject object;
  private final List<X509Certificate> trustedCertificates;

  public BasicSignatureValidation(SignableSAMLObject object, List<X509Certificate> trustedCertificates) {
    this.object = object;
    this.trustedCertificates = trustedCertificates;
  }

  public void validate() throws Exception {
    Signature signature = object.getSignature();
    if (signature == null)
      throw new SecurityException("The message is not signed.");
    new SAMLSignatureProfileValidator().validate(signature);
    X509Certificate certificate = KeyInfoSupport.getCertificates(signature.getKeyInfo()).get(0);
    if (!trustedCertificates.contains(certificate))
      throw new SecurityException("The signing certificate is not trusted.");
    SignatureValidator.validate(signature, new BasicX509Credential(certificate));
  }
}
