// Stand-in for the SAML library's utilities: OpenSAML and the claim type set up once, (un)marshalling, schema validation.
package com.lanbelor.saml;

import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.wstrust.claims.ClaimType;

import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;

import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLSchemaBuilder;
import org.w3c.dom.Element;

public final class SAML2Utilities {

  private static final Schema SCHEMA;

  static {
    try {
      InitializationService.initialize();
      ClaimType.register();
      SCHEMA = new SAMLSchemaBuilder(SAMLSchemaBuilder.SAML1Version.SAML_11).getSAMLSchema();
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public static XMLObject fromElement(Element element) throws GeneralSAMLException {
    try {
      return XMLObjectSupport.getUnmarshaller(element).unmarshall(element);
    } catch (Exception e) {
      throw new GeneralSAMLException(e);
    }
  }

  public static Element toElement(XMLObject object) throws GeneralSAMLException {
    try {
      return XMLObjectSupport.marshall(object);
    } catch (Exception e) {
      throw new GeneralSAMLException(e);
    }
  }

  public static void validateCoreSchema(XMLObject object) throws Exception {
    SCHEMA.newValidator().validate(new DOMSource(toElement(object)));
  }
}
