// Stand-in for the host configuration of a trust store: the certificates of a keystore file.
package com.lanbelor.config.interfaces.security;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public record TrustStoreCfg(String file, String password) {

  public List<X509Certificate> trustedCertificates() throws Exception {
    KeyStore keyStore = KeyStore.getInstance(new File(file), password.toCharArray());
    List<X509Certificate> certificates = new ArrayList<>();
    for (String alias : Collections.list(keyStore.aliases()))
      certificates.add((X509Certificate) keyStore.getCertificate(alias));
    return certificates;
  }
}
