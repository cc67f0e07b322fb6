// Stand-in for the SAML library's exception.
package com.lanbelor.saml.assertion.builders;

public class GeneralSAMLException extends Exception {

  public GeneralSAMLException(Throwable cause) {
    super(cause);
  }
}
