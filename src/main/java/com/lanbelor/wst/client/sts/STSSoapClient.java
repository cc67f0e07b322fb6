/*
 * Turns a dialect, a token type, claims and an optional lifetime into a WS-Trust Issue request
 * inside a SOAP 1.1 envelope. It logs that request, posts it to the endpoint URL and returns the
 * first SAML 2.0 assertion found in the answer. issueGeneric runs the exchange and calls
 * buildEnvelope, which also puts the constructor's header tokens into a wsse:Security header. Any
 * exception on the way ends as one SException coded STS-ISSUE-FAILED.
 */
package com.lanbelor.wst.client.sts;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;
import com.lanbelor.wstrust.claims.ElgaClaims;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.joda.time.DateTime;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.soap.soap11.Body;
import org.opensaml.soap.soap11.Envelope;
import org.opensaml.soap.soap11.Header;
import org.opensaml.soap.soap11.impl.BodyBuilder;
import org.opensaml.soap.soap11.impl.EnvelopeBuilder;
import org.opensaml.soap.soap11.impl.HeaderBuilder;
import org.opensaml.soap.wssecurity.Created;
import org.opensaml.soap.wssecurity.Expires;
import org.opensaml.soap.wssecurity.Security;
import org.opensaml.soap.wssecurity.impl.CreatedBuilder;
import org.opensaml.soap.wssecurity.impl.ExpiresBuilder;
import org.opensaml.soap.wssecurity.impl.SecurityBuilder;
import org.opensaml.soap.wstrust.Claims;
import org.opensaml.soap.wstrust.Lifetime;
import org.opensaml.soap.wstrust.RequestSecurityToken;
import org.opensaml.soap.wstrust.RequestType;
import org.opensaml.soap.wstrust.RequestedSecurityToken;
import org.opensaml.soap.wstrust.TokenType;
import org.opensaml.soap.wstrust.WSTrustConstants;
import org.opensaml.soap.wstrust.impl.ClaimsBuilder;
import org.opensaml.soap.wstrust.impl.LifetimeBuilder;
import org.opensaml.soap.wstrust.impl.RequestSecurityTokenBuilder;
import org.opensaml.soap.wstrust.impl.RequestTypeBuilder;
import org.opensaml.soap.wstrust.impl.TokenTypeBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WS-Trust 1.3 client over SOAP 1.1: sends an Issue RequestSecurityToken, with the header tokens
 * in a wsse:Security header, to the STS endpoint and returns the assertion it answers.
 */
public class STSSoapClient {

  /**
   * One client serves all instances; java.net.http.HttpClient can handle concurrent requests.
   */
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  private final WSE wse;
  /**
   * Unmarshalled into the wsse:Security header of each request, in array order; an empty array
   * leaves that header empty.
   */
  private final Element[] headerTokens;
  private final STL stl;

  public STSSoapClient(WSE wse, Element[] headerTokens, STL stl, Object transactionData) {

    this.wse = wse;
    this.headerTokens = headerTokens;
    this.stl = stl;
  }

  public WrappedSAMLAssertion issueGeneric(String dialect, URI tokenType, ElgaClaims claims, DateTime created, DateTime expires) throws SException {

    try {
      // Marshalled once; the same DOM is logged and then serialized as the request body, so the
      // log shows what is sent.
      Element request = SAML2Utilities.toElement(buildEnvelope(dialect, tokenType, claims, created, expires));

      stl.addContent(STLLevel.INFO, new STLXmlElemContent(request, "RequestSecurityToken to " + wse.url()));

      // Blocking POST; the SOAPAction header carries the WS-Trust Issue action URI.
      HttpResponse<String> rsp = HTTP.send(HttpRequest.newBuilder(URI.create(wse.url()))
          .header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", WSTrustConstants.WSA_ACTION_RST_ISSUE)
          .POST(HttpRequest.BodyPublishers.ofString(SerializeSupport.nodeToString(request))).build(), HttpResponse.BodyHandlers.ofString());

      // The body is logged before the status check, so a SOAP fault or error page is recorded even
      // though an exception follows.
      stl.info("The STS answered HTTP " + rsp.statusCode() + ": " + rsp.body());

      // A 500 carrying a SOAP fault ends here, before any search for an assertion.
      if (rsp.statusCode() != 200)
        throw new IOException("The STS answered HTTP " + rsp.statusCode());

      // The parser pool comes from OpenSAML's registry, so OpenSAML must be initialized before
      // this runs.
      Element answer = XMLObjectProviderRegistrySupport.getParserPool().parse(new StringReader(rsp.body())).getDocumentElement();
      // Searches at any depth: first for a wst:RequestedSecurityToken, then for a saml2:Assertion
      // inside it. Further matches are ignored, and if either is absent the IOException below is
      // thrown.
      Node token = answer.getElementsByTagNameNS(WSTrustConstants.WST_NS, RequestedSecurityToken.ELEMENT_LOCAL_NAME).item(0);
      Node assertion = token == null ? null
          : ((Element) token).getElementsByTagNameNS(SAMLConstants.SAML20_NS, Assertion.DEFAULT_ELEMENT_LOCAL_NAME).item(0);

      if (assertion == null)
        throw new IOException("The STS answered no assertion.");

      return new WrappedSAMLAssertion((Assertion) SAML2Utilities.fromElement((Element) assertion), stl);

    } catch (Exception e) {
      // Wraps every exception, including the IOExceptions above, parse errors and an interrupted
      // send, and adds the endpoint URL as context; callers see only SException.
      throw new SException(new SExceptionInfo(STLLevel.ERROR, "Unable to get an assertion from the STS.", "STS-ISSUE-FAILED"), wse.url(), e);
    }
  }

  /**
   * Only builds objects; marshalling happens in issueGeneric. Children go into
   * RequestSecurityToken in the order TokenType, RequestType, Claims, Lifetime, which is their
   * order in the XML.
   */
  private Envelope buildEnvelope(String dialect, URI tokenType, ElgaClaims claims, DateTime created, DateTime expires) throws Exception {

    RequestSecurityToken rst = new RequestSecurityTokenBuilder().buildObject();

    TokenType type = new TokenTypeBuilder().buildObject();
    type.setValue(tokenType.toString());
    rst.getUnknownXMLObjects().add(type);

    RequestType requestType = new RequestTypeBuilder().buildObject();
    requestType.setValue(RequestType.ISSUE);
    rst.getUnknownXMLObjects().add(requestType);

    Claims wstClaims = new ClaimsBuilder().buildObject();
    wstClaims.setDialect(dialect);
    wstClaims.getUnknownXMLObjects().addAll(claims.getXMLObject());
    rst.getUnknownXMLObjects().add(wstClaims);

    // Lifetime is optional: a created time with a null expires gives a Lifetime holding only
    // wsu:Created, and both null leaves Lifetime out.
    if (created != null || expires != null) {
      Lifetime lifetime = new LifetimeBuilder().buildObject();
      if (created != null) {
        Created wsuCreated = new CreatedBuilder().buildObject();
        wsuCreated.setDateTime(created);
        lifetime.setCreated(wsuCreated);
      }
      if (expires != null) {
        Expires wsuExpires = new ExpiresBuilder().buildObject();
        wsuExpires.setDateTime(expires);
        lifetime.setExpires(wsuExpires);
      }
      rst.getUnknownXMLObjects().add(lifetime);
    }

    Security security = new SecurityBuilder().buildObject();
    for (Element token : headerTokens)
      security.getUnknownXMLObjects().add(SAML2Utilities.fromElement(token));

    Header header = new HeaderBuilder().buildObject();
    header.getUnknownXMLObjects().add(security);

    Body body = new BodyBuilder().buildObject();
    body.getUnknownXMLObjects().add(rst);

    Envelope envelope = new EnvelopeBuilder().buildObject();
    envelope.setHeader(header);
    envelope.setBody(body);
    return envelope;
  }
}
