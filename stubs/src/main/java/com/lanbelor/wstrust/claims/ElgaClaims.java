// Stand-in for the maker's claim set: the claim XMLObjects handed to the security token service.
package com.lanbelor.wstrust.claims;

import java.util.ArrayList;
import java.util.List;

import org.opensaml.core.xml.XMLObject;

public class ElgaClaims {

  private final List<XMLObject> claims = new ArrayList<>();

  public List<XMLObject> getXMLObject() {
    return claims;
  }
}
