/*
 * Handles an HTTP POST carrying a signed SAML AuthnRequest and answers with a redirect that
 * carries a SAML artifact. classLoaded reads the handler configuration once: destination, trust
 * store, issuer settings, STS endpoint, trusted issuers, required claims and the claim validators.
 * It also pushes the cache limits into the shared ArtifactAssertionCache. execute parses the
 * request and checks its semantics, issuer and signature. It then takes WS-Trust claims from the
 * request extensions, validates them and obtains an assertion from the STS. That assertion is
 * cached under a new artifact, and the client is sent to the assertion consumer URL with SAMLart
 * and RelayState. Any failure surfaces as an SException with an error code.
 */
package com.lanbelor.wst.client.sts.artifact;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.TrustStoreCfg;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.generalpurpose.utils.hl7.datetime.CommonTS;
import com.lanbelor.saml.ArtifactUtils;
import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.security.soap.wsse11.saml.processor.validation.BasicSignatureValidation;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.security.cfg.TokenIssuerCfg;
import com.lanbelor.susi.security.saml.TokenIssuerUtil;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;
import com.lanbelor.wst.client.sts.STSSoapClient;
import com.lanbelor.wstrust.claims.ClaimType;
import com.lanbelor.wstrust.claims.ElgaClaims;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.client.utils.URIBuilder;
import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.soap.wstrust.Claims;
import org.w3c.dom.Element;

public class IssueSamlArtifactHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance> {

  enum KnownClaim {
    PatientId("urn:tiani-spirit:aok:2017:claims:patient-id"),
    PurposeOfUse("urn:tiani-spirit:aok:2017:claims:purposeofuse"),
    DocUniqueId("urn:tiani-spirit:aok:2017:claims:document-uniqueid"),
    BirthDate("urn:tiani-spirit:aok:2017:claims:birthdate");

    public String value;

    private KnownClaim(String value) {

      this.value = value;
    }

  }

  /**
   * All four KnownClaim URNs joined with commas. It is the default for requiredClaims, so without
   * configuration every one of them must appear in the request.
   */
  private String DEFAULT_REQUIRED_CLAIMS = Stream.of(KnownClaim.values()).map(x -> x.value).collect(Collectors.joining(","));

  private static final String ARTIFACT_PROTOCOL_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";

  /**
   * Five minutes (300,000 ms), the oldest issue instant validateSemantics accepts.
   */
  private static final long MAX_REQUEST_AGE = 5 * 60 * 1000;

  /**
   * Only PatientId and BirthDate get a validator. PurposeOfUse and DocUniqueId are checked only
   * for presence, through requiredClaims.
   */
  private Hashtable<KnownClaim, Predicate<String>> claimValidators = null;

  private String destination;

  private TrustStoreCfg validateTrustStoreCfg;

  private TokenIssuerCfg issuerCfg = null;

  private URI tokenType = null;

  private transient WSE stsWse = null;

  /**
   * -1 means no lifetime is set, and generateAssertion then passes null creation and expiry times
   * to the STS call.
   */
  private long assertionLifeTime = -1;

  private String wsTrustDialect = null;

  private List<String> requiredClaims = null;

  private List<String> trustedIssuers = null;

  /**
   * Each call writes cacheTime and maxRetrievalTimes into the singleton cache, so the values from
   * the handler loaded last apply to all of its users.
   */
  @Override
  public void classLoaded() throws CodeSystemException {

    super.classLoaded();

    destination = this.handler().getAttrVal("destination");
    validateTrustStoreCfg = (TrustStoreCfg) this.handler().filter().resolveHierarchical("CertificateValidatorTrustStore");

    String cacheTime = this.handler().getAttrVal("cacheTime");

    // Configured in seconds, for example "600" gives 600,000 ms. A non-numeric value throws
    // NumberFormatException, and 0 or less makes setCacheTime throw.
    if (cacheTime != null)
      ArtifactAssertionCache.getInstance().setCacheTime(Long.parseLong(cacheTime) * 1000);

    String maxRetrievalTimes = this.handler().getAttrVal("maxRetrievalTimes");

    if (maxRetrievalTimes != null)
      ArtifactAssertionCache.getInstance().setMaxRetrievalTimes(Integer.parseInt(maxRetrievalTimes));

    issuerCfg = (TokenIssuerCfg) this.handler().filter().findObject(new COBIteratorFilterClass(TokenIssuerCfg.class), false, true);

    stsWse = (WSE) this.handler().filter().resolveHierarchical("stsWse");

    // The default dialect, used unless the request's Claims element carries its own.
    wsTrustDialect = this.handler().getAttrVal("wsTrustDialect", "urn:tiani-spirit:aok:2017:claims");

    String lifeTime = this.handler().getAttrVal("assertionLifeTime", null);

    if (lifeTime != null) {
      try {
        assertionLifeTime = SUtil.toMillis(lifeTime);
      } catch (Exception e) {
        throw new CodeSystemException(e);
      }

    }

    try {
      tokenType = new URI(this.handler().getAttrValNotNull("tokenType"));
    } catch (URISyntaxException e) {
      throw new CodeSystemException(e);
    }

    trustedIssuers = this.handler().getAttrValStrgList("trustedIssuers", null);

    // An empty or missing list stops loading, so execute always has issuers to match against.
    if (trustedIssuers == null || trustedIssuers.size() == 0)
      throw new CodeSystemException("trustedIssuers should be defined in the Handler.");

    requiredClaims = this.handler().getAttrValStrgList("requiredClaims", DEFAULT_REQUIRED_CLAIMS);


    // Looked up once here and captured by the PatientId validator below.
    final String kvnrDomain = this.handler().filter().domain("KVNR").domain();

    claimValidators = new Hashtable<>();

    // Expects an HL7-style id, for example "123^^^&1.2.3&ISO". That gives extension "123" and root
    // "1.2.3", and the root must equal the KVNR domain. The value is HTML-unescaped first so
    // "&amp;" becomes "&". Fewer than four "^" parts, or no "&" in the fourth, fails through the
    // catch.
    claimValidators.put(KnownClaim.PatientId, x -> {

      if (x == null || x.trim().length() == 0)
        return false;

      String root = null;
      String extension = null;

      try {
        String[] components = StringEscapeUtils.unescapeHtml4(x).split("\\^");
        extension = components[0];
        root = components[3].split("&")[1];

      } catch (Exception donothing) {
        return false;
      }

      if (extension == null || extension.trim().length() == 0)
        return false;

      if (root == null || root.trim().length() == 0)
        return false;

      if (root.equals(kvnrDomain))
        return true;

      return false;


    });

    // A birth date is valid exactly when CommonTS can be built from it; any exception from the
    // constructor yields false.
    claimValidators.put(KnownClaim.BirthDate, x -> {
      if (x == null)
        return false;

      try {
        new CommonTS(x);

        return true;

      } catch (Exception e) {

        return false;
      }

    });

  }

  @Override
  public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException {

    try {

      // The IllegalArgumentException is not an SException, so the outer catch reports it under
      // ASSERTION-GEN-FAILED.
      if (!"POST".equals(trans.data().httpRq().getMethod()))
        throw new IllegalArgumentException("Only Post Method is processed by the Handler!");

      trans.stl().info("Parsing and validating the Request");

      AuthnRequest rq = null;

      try {

        rq = parseInput(trans.data().httpRq().getInputStream(), trans.stl());
      } catch (Exception e) {
        throw new SException(new SExceptionInfo(STLLevel.ERROR, "Unable to parse the Request.", "RQ-PARSE"), this.handler().buildCfgHierarchyInfo(), e);
      }

      trans.stl().info("Request Parsed.");

      trans.stl().info("Validating the Request Content.");

      try {
        validateSemantics(rq, destination);
      } catch (Exception e) {
        throw new SException(new SExceptionInfo(STLLevel.ERROR, "Semantic Validation failed.", "SEM-VAL-FAILED"), this.handler().buildCfgHierarchyInfo(), e);
      }

      trans.stl().info("extracting AssertionConsumerServiceURL.");

      // Must be present and parse as a URL, because it becomes the base of the redirect Location.
      String assertionConsumerServiceURL =
          validateAttribute(rq.getAssertionConsumerServiceURL(), "assertionConsumerServiceURL", x -> {
           
            try {
              new URL(x);
              return true;
            } catch (MalformedURLException e) {
              return false;
            }

          }, "assertionConsumerServiceURL should be a valid URL!");

      trans.stl().info("extracting relayState.");

      // Taken from the HTTP parameters, not from the AuthnRequest. It must be non-null because
      // addArtifact rejects null and the redirect echoes it back.
      String relayState = trans.data().httpRq().getParameter("RelayState");

      if (relayState == null)
        throw new SException(new SExceptionInfo(STLLevel.ERROR, "Semantic Validation failed.",
            "SEM-VAL-FAILED"), this.handler().buildCfgHierarchyInfo(),
            new IllegalArgumentException("RelayState shound not be NULL!"));

      trans.stl().info("Validating Issuer.");

      if (trustedIssuers != null) {
        if (rq.getIssuer() == null || rq.getIssuer().getValue() == null || rq.getIssuer().getValue().trim().length() == 0)
          throw new SException(new SExceptionInfo(STLLevel.ERROR, "Semantic Validation failed.",
              "SEM-VAL-FAILED"), this.handler().buildCfgHierarchyInfo(),
              new IllegalArgumentException("Issuer shound not be NULL!"));

        // Exact, case-sensitive string match against the configured list.
        if (!trustedIssuers.contains(rq.getIssuer().getValue()))
          throw new SException(new SExceptionInfo(STLLevel.ERROR, "Semantic Validation failed.",
              "SEM-VAL-FAILED"), this.handler().buildCfgHierarchyInfo(),
              new IllegalArgumentException("Issuer not Recognized!"));
      }

      trans.stl().info("Validating The signature.");

      try {
        // Checked against the certificates of the configured trust store. Any failure, whatever
        // its cause, becomes SIG-VAL-FAILED.
        new BasicSignatureValidation(rq, validateTrustStoreCfg.trustedCertificates()).validate();
      } catch (Exception e) {
        throw new SException(new SExceptionInfo(STLLevel.ERROR, "Signature Validation failed.",
            "SIG-VAL-FAILED"), this.handler().buildCfgHierarchyInfo(), e);
      }

      trans.stl().info("Parsing the Claims into ElgaClaims.");

      ElgaClaims elgaClaims = null;
      String dialect = wsTrustDialect;

      // Only the first Claims element among the extensions is used. If there is none, elgaClaims
      // stays null and validateClaims rejects the request with "No Claims Provided!".
      if (rq.getExtensions() != null && rq.getExtensions().getOrderedChildren() != null) {

        Optional<Claims> claims = rq.getExtensions().getOrderedChildren().stream().filter(Claims.class::isInstance).map(Claims.class::cast).findFirst();

        if (claims.isPresent()) {
          elgaClaims = new ElgaClaims();

          for (XMLObject claim : claims.get().getOrderedChildren()) {

            claim.detach(); // detaching from original document
            elgaClaims.getXMLObject().add(claim);
          }

          trans.stl().info("Extracting Dialect from Request.");

          // A dialect in the request overrides the configured wsTrustDialect.
          if (claims.get().getDialect() != null) {
            trans.stl().info("Dialect not Null, use request Dialect instead of Configuration.");
            dialect = claims.get().getDialect();
          }

        }

      }

      trans.stl().info("Validating the Claims.");

      try {
        validateClaims(elgaClaims);
      } catch (Exception e) {
        throw new SException(new SExceptionInfo(STLLevel.ERROR, "Semantic Validation failed.",
            "SEM-VAL-FAILED"), this.handler().buildCfgHierarchyInfo(), e);
      }

      trans.stl().info("Generating the assertion.");

      Assertion assertion = generateAssertion(trans, dialect, elgaClaims);

      trans.stl().info("Generating the artificat.");

      // The artifact string is the cache key that the redirect carries as SAMLart.
      String artifact = new ArtifactUtils().createArtifact(null, null, null);

      trans.stl().info("Caching the artificat/assertion.");

      // Stored before the redirect is sent, so that a lookup following the redirect can find the
      // assertion.
      ArtifactAssertionCache.getInstance().addArtifact(artifact, assertion, relayState);

      trans.stl().info("Returning Response.");

      // A 302 redirect. URIBuilder keeps any query already on the consumer URL and appends SAMLart
      // and RelayState as encoded parameters.
      trans.data().httpRsp().setStatus(HttpServletResponse.SC_FOUND);

      String location = new URIBuilder(assertionConsumerServiceURL).addParameter("SAMLart", artifact).addParameter("RelayState", relayState)
          .build().toString();

      trans.data().httpRsp().addHeader("Location", location);

      trans.data().httpRsp().setContentType("text/html; charset=iso-8859-1");


    } catch (Exception e) {

      // SExceptions raised above keep their own error code, and everything else is wrapped as
      // ASSERTION-GEN-FAILED.
      if (e instanceof SException)

        throw (SException) e;

      throw new SException(new SExceptionInfo(STLLevel.ERROR, "Unable to generate Assertion.", "ASSERTION-GEN-FAILED"),
          this.handler().buildCfgHierarchyInfo(), e);
    }


    return HandlerTerminationCondition.CONTINUE;
  }


  /**
   * Builds an assertion from the issuer configuration and passes its element to the STS client.
   * The assertion the STS returns for the dialect, token type and claims is the one that gets
   * cached.
   */
  private Assertion generateAssertion(SusiHttpTransactionInstance trans, String dialect, ElgaClaims claims) throws SException {

    TokenIssuerUtil issuerUtil = new TokenIssuerUtil(issuerCfg, trans.data(), trans.stl());

    WrappedSAMLAssertion wa = new WrappedSAMLAssertion(issuerUtil.createAssertion(), trans.stl());

    STSSoapClient stsClient = new STSSoapClient(stsWse, new Element[] {wa.assertionElement()}, trans.stl(), trans.data());

    DateTime created = null;
    DateTime expires = null;

    // With a lifetime of 3,600,000 ms, expires is one hour after created. Otherwise both stay
    // null.
    if (assertionLifeTime > 0) {

      created = new DateTime();
      expires = created.plus(assertionLifeTime);
    }

    return stsClient.issueGeneric(dialect, tokenType, claims, created, expires).assertion();

  }


  /**
   * Throws on the first problem: no claims, a required claim missing, or a claim that fails its
   * validator. The caller turns this into SEM-VAL-FAILED.
   */
  private void validateClaims(ElgaClaims claims) throws Exception {

    if (claims == null || claims.getXMLObject() == null)
      throw new Exception("No Claims Provided!");

    // Every child is cast to ClaimType, so a child of any other type fails with ClassCastException
    // and the claims are rejected.
    List<ClaimType> claimTypes =
        claims.getXMLObject().stream().map(ClaimType.class::cast).collect(Collectors.toList());

    List<String> availableClaims =
        claimTypes.stream().map(ClaimType::getName).map(URI::toString).collect(Collectors.toList());

    if (requiredClaims != null)
      for (String claim : requiredClaims) {
        // Compared by the full URN string, so a claim name has to match the configured value
        // exactly.
        if (!availableClaims.contains(claim))
          throw new Exception("Claim " + claim + " is required!");
      }

    if (claimValidators != null) {

      Enumeration<KnownClaim> keys = claimValidators.keys();

      while (keys.hasMoreElements()) {

        KnownClaim key = keys.nextElement();

        // Every claim whose name matches the key is tested, so a repeated claim is validated each
        // time. A validated claim that is absent is skipped here and caught only if it is
        // required.
        for (ClaimType claim : claimTypes) {
          if (claim.getName().toString().equals(key.value)) {

            if (!claimValidators.get(key).test(claim.getValue().getValue()))
              throw new Exception("Claim " + claim.getName() + " is not valid!");
          }

        }


      }


    }



  }

  /**
   * Turns the request body into an AuthnRequest, logs the raw element and checks it against the
   * SAML core schema. Throws on a null stream, bad XML or a wrong root type.
   */
  private static AuthnRequest parseInput(InputStream is, STL log) throws Exception {

    AuthnRequest ret = null;

    if (is == null)
      throw new NullPointerException("A NULL inputStream was provided!");

    log.info("Parsing the XML Document from Request");

    Element requestElement = null;

    try {

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // SAML unmarshalling resolves elements by namespace, so a parser that is not namespace-aware
      // would not produce a usable AuthnRequest.
      dbf.setNamespaceAware(true);
      // the request comes from outside, so DTDs and external entities are refused
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      dbf.setExpandEntityReferences(false);
      requestElement = dbf.newDocumentBuilder().parse(is).getDocumentElement();

    } catch (Exception e) {
      throw new Exception("Unable to read the request from the HTTP RQ", e);
    }

    log.addContent(STLLevel.INFO, new STLXmlElemContent(requestElement, "AuthnRequest"));

    log.info("Marshalling the XML into a AuthnRequest Object");
    try {
      // A well-formed document whose root is not an AuthnRequest fails this cast with
      // ClassCastException.
      ret = (AuthnRequest) SAML2Utilities.fromElement(requestElement);
    } catch (GeneralSAMLException e) {
      throw new Exception("Unable to read the request from xml Element", e);
    }

    log.info("Validating Core Schema");

    SAML2Utilities.validateCoreSchema(ret);

    log.info("Validating Core Spec, skipped!");

    return ret;

  }


  /**
   * Destination must equal the configured value exactly. The issue instant must lie within the last
   * MAX_REQUEST_AGE ms, with no clock-skew allowance, so an old request is not accepted again. The
   * binding must be HTTP-Artifact.
   */
  private void validateSemantics(AuthnRequest rq, String destination) throws Exception {

    if (rq == null)
      throw new NullPointerException("A NULL request provided!");

    validateAttribute(rq.getDestination(), "Destination", x -> {

      return destination.equals(x);

    }, "The provided Destination does not match the configuration!");

    // With now = 1,000,000, issue instants from 700,000 to 1,000,000 are accepted, both ends
    // included.
    long now = new Date().getTime();

    validateAttribute(rq.getIssueInstant().getMillis(), "Issue Instant", x -> {

      return x <= now && x >= now - MAX_REQUEST_AGE;

    }, "The provided issue instant was set in the future or is too old!");

    // A missing binding is rejected by validateAttribute's null check before the comparison runs.
    validateAttribute(rq.getProtocolBinding(), "Protocol Binding",
        x -> x.equals(ARTIFACT_PROTOCOL_BINDING), "The provided Protocol Binding does not match the configuration!");

  }

  /**
   * Returns the value itself so a check can be used inline, as execute does with the consumer URL.
   * A null value throws NullPointerException and a failed predicate throws
   * IllegalArgumentException with the given message.
   */
  private static <T> T validateAttribute(T value, String name, Predicate<T> predicate, String errorMessage) {

    if (value == null)
      throw new NullPointerException("The provided " + name + " should not be NULL!");

    if (!predicate.test(value))
      throw new IllegalArgumentException(errorMessage);

    return value;
  }

}
