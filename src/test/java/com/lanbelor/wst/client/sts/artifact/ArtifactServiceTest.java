/*
 * Starts the host once for the class on a free local port, with its properties overridden so that
 * the STS URL points back at the same server, and then drives it over real HTTP. The tests send
 * signed AuthnRequests to /issue and resolve the artifact from the redirect with SOAP
 * ArtifactResolve calls to /resolve. They also check the error code each kind of bad input yields
 * and check that handlers refuse incomplete configuration. All tests share the static config, base
 * URL and request text.
 */
package com.lanbelor.wst.client.sts.artifact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.host.SusiHost;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.wst.client.sts.STSSoapClient;
import com.lanbelor.wstrust.claims.ElgaClaims;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Map;
import java.util.Properties;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.ArtifactResponse;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.soap.soap11.Envelope;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.impl.KeyInfoBuilder;
import org.opensaml.xmlsec.signature.impl.SignatureBuilder;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

/** The three handlers as the host stand-in loads and serves them, with the STS stand-in. */
public class ArtifactServiceTest {

  /**
   * Prefix of every claim type URI in the request; the birthdate check expects the assertion's
   * attribute names to carry it too.
   */
  private static final String CLAIMS = "urn:tiani-spirit:aok:2017:claims:";
  /**
   * A client from newHttpClient does not follow redirects, which lets issue() see the 302 and read
   * its Location.
   */
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  /**
   * Filled in startHost and read afterwards by helpers and assertions, so the expected issuers,
   * destination and domain match what the server was started with.
   */
  private static Properties config = new Properties();
  private static Server server;
  private static String base;
  private static String request;

  @BeforeClass
  public static void startHost() throws Exception {
    try (FileReader reader = new FileReader("stubs/host.properties")) {
      config.load(reader);
    }
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    base = "http://localhost:" + port;
    config.setProperty("port", String.valueOf(port));
    config.setProperty("sts.url", base + "/sts");
    // A small cache time and purge-daemon period make unresolved artifacts expire within seconds;
    // the sleeps in the purge test are sized for these values.
    config.setProperty("issue.cacheTime", "2");
    config.setProperty("daemon.period", "1");
    server = SusiHost.start(config);
    // Carries a wst:Claims extension with a patient id in the configured KVNR domain, purpose of
    // use, document id and birth date. IssueInstant is the current time and Destination is the
    // configured one. The & inside the patient id is escaped as &amp; because this is XML text.
    // Bad requests are made by text replacement on this string.
    request = "<samlp:AuthnRequest xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' ID='_rq' Version='2.0'"
        + " IssueInstant='" + Instant.now() + "' Destination='" + config.getProperty("issue.destination") + "'"
        + " ProtocolBinding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact' AssertionConsumerServiceURL='http://localhost/consumer'>"
        + "<saml:Issuer xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'>urn:example:sp</saml:Issuer><samlp:Extensions>"
        + "<wst:Claims xmlns:wst='http://docs.oasis-open.org/ws-sx/ws-trust/200512' xmlns:auth='http://docs.oasis-open.org/wsfed/authorization/200706'>"
        + claim("patient-id", "123^^^&amp;" + config.getProperty("domain.KVNR") + "&amp;ISO") + claim("purposeofuse", "TREATMENT")
        + claim("document-uniqueid", "1.2.3^42") + claim("birthdate", "19800101") + "</wst:Claims></samlp:Extensions></samlp:AuthnRequest>";
  }

  @AfterClass
  public static void stopHost() throws Exception {
    server.stop();
  }

  private static String claim(String name, String value) {
    return "<auth:ClaimType Uri='" + CLAIMS + name + "'><auth:Value>" + value + "</auth:Value></auth:ClaimType>";
  }

  private static Element parse(String xml) throws Exception {
    return SusiHost.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /** Signs the AuthnRequest with the test keystore's key, its certificate in the KeyInfo. */
  private static String sign(String xml) throws Exception {
    KeyStore keyStore = KeyStore.getInstance(new File(config.getProperty("truststore.file")), "changeit".toCharArray());
    X509Certificate certificate = (X509Certificate) keyStore.getCertificate("sp");
    AuthnRequest rq = (AuthnRequest) SAML2Utilities.fromElement(parse(xml));
    Signature signature = new SignatureBuilder().buildObject();
    signature.setSigningCredential(new BasicX509Credential(certificate, (PrivateKey) keyStore.getKey("sp", "changeit".toCharArray())));
    signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
    signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
    KeyInfo keyInfo = new KeyInfoBuilder().buildObject();
    KeyInfoSupport.addCertificate(keyInfo, certificate);
    signature.setKeyInfo(keyInfo);
    rq.setSignature(signature);
    // Marshalling must come before signObject, because OpenSAML signs the DOM that marshalling
    // created; the element serialized afterwards then carries the signature value.
    Element element = XMLObjectSupport.marshall(rq);
    Signer.signObject(signature);
    return SerializeSupport.nodeToString(element);
  }

  private static HttpResponse<String> post(String path, String body) throws Exception {
    return HTTP.send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  /** Issues an artifact for a signed request and gives it from the redirect. */
  private static String issue() throws Exception {
    HttpResponse<String> rsp = post("/issue?RelayState=abc", sign(request));
    assertEquals(rsp.body(), 302, rsp.statusCode());
    String location = rsp.headers().firstValue("Location").orElseThrow();
    // The redirect must target the request's AssertionConsumerServiceURL, with SAMLart first, the
    // RelayState from the query string second, and nothing else.
    assertTrue(location, location.matches("http://localhost/consumer\\?SAMLart=[^&]+&RelayState=abc"));
    // Takes the SAMLart value and URL-decodes it, since base64 characters such as +, / and = may
    // arrive percent-encoded.
    return URLDecoder.decode(location.replaceAll(".*SAMLart=([^&]+).*", "$1"), StandardCharsets.UTF_8);
  }

  private static ArtifactResponse resolve(String artifact) throws Exception {
    HttpResponse<String> rsp = post("/resolve", "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>"
        + "<samlp:ArtifactResolve xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' ID='_resolve' Version='2.0' IssueInstant='2026-01-01T00:00:00Z'>"
        + "<samlp:Artifact>" + artifact + "</samlp:Artifact></samlp:ArtifactResolve></soap:Body></soap:Envelope>");
    // A resolve answers 200 even for an unknown or already used artifact; such cases show up as an
    // ArtifactResponse without a message.
    assertEquals(rsp.body(), 200, rsp.statusCode());
    ArtifactResponse response = (ArtifactResponse) ((Envelope) SAML2Utilities.fromElement(parse(rsp.body()))).getBody().getUnknownXMLObjects().get(0);
    assertEquals(StatusCode.SUCCESS, response.getStatus().getStatusCode().getValue());
    assertEquals("_resolve", response.getInResponseTo());
    assertEquals(config.getProperty("resolve.artifactResponseIssuer"), response.getIssuer().getValue());
    return response;
  }

  /**
   * Failures come back as HTTP 500 with a body that begins with the error code and a colon, such
   * as SIG-VAL-FAILED: followed by text.
   */
  private static void assertFails(String path, String body, String code) throws Exception {
    HttpResponse<String> rsp = post(path, body);
    assertEquals(500, rsp.statusCode());
    assertTrue(rsp.body(), rsp.body().startsWith(code + ":"));
  }

  @Test
  public void issuesAnArtifactAndResolvesItOnce() throws Exception {
    String artifact = issue();
    assertNotEquals(artifact, issue());

    Response response = (Response) resolve(artifact).getMessage();
    assertEquals(config.getProperty("resolve.responseIssuer"), response.getIssuer().getValue());
    assertEquals(config.getProperty("sts.issuer"), response.getAssertions().get(0).getIssuer().getValue());
    assertTrue(response.getAssertions().get(0).getAttributeStatements().get(0).getAttributes().stream()
        .anyMatch(x -> x.getName().equals(CLAIMS + "birthdate")));

    // An artifact resolves only once: the second resolve still succeeds at the SOAP level but
    // carries no message, exactly as for an artifact that was never issued.
    assertNull(resolve(artifact).getMessage());
    assertNull(resolve("unknown").getMessage());
  }

  @Test
  public void daemonPurgesAnArtifactThatNobodyResolved() throws Exception {
    // The wait lets artifacts issued earlier in this class expire and be purged before output is
    // captured, so the logged count can be exactly 1 for the artifact issued here.
    Thread.sleep(3000);
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    try {
      String artifact = issue();
      // Long enough for this artifact to expire and for the daemon to run once more and log its
      // purge.
      Thread.sleep(3500);
      assertTrue(log.toString().contains("1 expired Artifacts were deleted"));
      assertNull(resolve(artifact).getMessage());
    } finally {
      System.setOut(out);
    }
  }

  @Test
  public void issueRefusesBadRequests() throws Exception {
    String signed = sign(request);
    // Case by case: content changed after signing and an unsigned request fail signature
    // validation. Another issuer, no purpose of use, a patient id outside the configured domain,
    // an impossible birth date, another destination, no RelayState and a fixed IssueInstant
    // instead of the current time fail semantic validation. Text that is not XML fails parsing.
    assertFails("/issue?RelayState=abc", signed.replace("19800101", "19800102"), "SIG-VAL-FAILED");
    assertFails("/issue?RelayState=abc", request, "SIG-VAL-FAILED");
    assertFails("/issue?RelayState=abc", sign(request.replace("urn:example:sp", "urn:example:other")), "SEM-VAL-FAILED");
    assertFails("/issue?RelayState=abc", sign(request.replace(claim("purposeofuse", "TREATMENT"), "")), "SEM-VAL-FAILED");
    assertFails("/issue?RelayState=abc", sign(request.replace(config.getProperty("domain.KVNR"), "1.2.3")), "SEM-VAL-FAILED");
    assertFails("/issue?RelayState=abc", sign(request.replace("19800101", "19800230")), "SEM-VAL-FAILED");
    assertFails("/issue?RelayState=abc", sign(request.replace(config.getProperty("issue.destination"), base + "/other")), "SEM-VAL-FAILED");
    assertFails("/issue", signed, "SEM-VAL-FAILED");
    assertFails("/issue?RelayState=abc", sign(request.replaceFirst("IssueInstant='[^']+'", "IssueInstant='2026-01-01T00:00:00Z'")), "SEM-VAL-FAILED");
    assertFails("/issue?RelayState=abc", "no xml", "RQ-PARSE");
    // A GET carries no body, and the test expects ASSERTION-GEN-FAILED for it rather than a parse
    // error.
    HttpResponse<String> get = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/issue")).build(), HttpResponse.BodyHandlers.ofString());
    assertTrue(get.body(), get.statusCode() == 500 && get.body().startsWith("ASSERTION-GEN-FAILED:"));
  }

  @Test
  public void resolveRefusesBadRequests() throws Exception {
    String envelope = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>%s</soap:Body></soap:Envelope>";
    // An ArtifactResolve with no Artifact element fails resolution, while a body element that is
    // not an ArtifactResolve fails parsing.
    assertFails("/resolve", String.format(envelope, "<samlp:ArtifactResolve xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol'"
        + " ID='_r' Version='2.0' IssueInstant='2026-01-01T00:00:00Z'/>"), "ART-RESOLVE-FAILED");
    assertFails("/resolve", String.format(envelope, "<other/>"), "RQ-PARSE");
  }

  @Test
  public void stsClientReportsAFault() {
    // Points the client at /sts on this server with no header tokens, empty claims and no
    // lifetime, and expects whatever goes wrong to surface as STS-ISSUE-FAILED.
    STSSoapClient client = new STSSoapClient(new WSE(base + "/sts"), new Element[0], new STL(), null);
    SException e = assertThrows(SException.class, () -> client.issueGeneric("d", URI.create("urn:t"), new ElgaClaims(), null, null));
    assertTrue(e.getMessage(), e.getMessage().startsWith("STS-ISSUE-FAILED:"));
  }

  @Test
  public void handlersRefuseIncompleteConfigurations() {
    // The issue handler gets only tokenType and the resolve handler gets no settings at all;
    // classLoaded must reject each with CodeSystemException.
    IssueSamlArtifactHandler issue = new IssueSamlArtifactHandler();
    issue.setHandler(new SusiHandler("issue", Map.of("tokenType", "urn:t"), Map.of()));
    assertThrows(CodeSystemException.class, issue::classLoaded);
    ResolveSamlArtifactHandler resolve = new ResolveSamlArtifactHandler();
    resolve.setHandler(new SusiHandler("resolve", Map.of(), Map.of()));
    assertThrows(CodeSystemException.class, resolve::classLoaded);
  }
}
