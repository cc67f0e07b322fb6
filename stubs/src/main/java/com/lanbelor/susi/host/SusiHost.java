// Stand-in for the host program: loads the three handlers from a properties file, serves them and the STS stand-in with Jetty
// on localhost and runs the daemon handler at a fixed period.
package com.lanbelor.susi.host;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.TrustStoreCfg;
import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.susi.core.service.daemon.DaemonTransactionInstance;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.security.cfg.TokenIssuerCfg;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.wst.client.sts.artifact.ArtifactCacheDeamonHandler;
import com.lanbelor.wst.client.sts.artifact.IssueSamlArtifactHandler;
import com.lanbelor.wst.client.sts.artifact.ResolveSamlArtifactHandler;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import net.shibboleth.utilities.java.support.xml.ElementSupport;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.soap.soap11.Body;
import org.opensaml.soap.soap11.Envelope;
import org.opensaml.soap.soap11.impl.BodyBuilder;
import org.opensaml.soap.soap11.impl.EnvelopeBuilder;
import org.w3c.dom.Element;

public class SusiHost {

  interface Call {
    void handle(HttpServletRequest rq, HttpServletResponse rsp) throws Exception;
  }

  public static void main(String[] args) throws Exception {
    Properties properties = new Properties();
    try (Reader reader = new FileReader(args.length > 0 ? args[0] : "stubs/host.properties")) {
      properties.load(reader);
    }
    start(properties).join();
  }

  public static Server start(Properties p) throws Exception {
    Map<String, Object> objects = Map.of(
        "CertificateValidatorTrustStore", new TrustStoreCfg(p.getProperty("truststore.file"), p.getProperty("truststore.password")),
        "stsWse", new WSE(p.getProperty("sts.url")),
        "TokenIssuer", new TokenIssuerCfg(p.getProperty("tokenIssuer")),
        "KVNR", new SusiHandler.Domain(p.getProperty("domain.KVNR")));
    IssueSamlArtifactHandler issue = load(new IssueSamlArtifactHandler(), "issue", p, objects);
    ResolveSamlArtifactHandler resolve = load(new ResolveSamlArtifactHandler(), "resolve", p, objects);
    ArtifactCacheDeamonHandler daemon = load(new ArtifactCacheDeamonHandler(), "daemon", p, objects);

    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(servlet((rq, rsp) ->
        issue.execute(new SusiHttpTransactionInstance(new STL(), new SusiHttpTransactionInstance.Data(rq, rsp))))), "/issue");
    context.addServlet(new ServletHolder(servlet((rq, rsp) -> {
      Element body = (Element) parse(rq.getInputStream()).getElementsByTagNameNS(Body.DEFAULT_ELEMENT_NAME.getNamespaceURI(), "Body").item(0);
      SusiSoapTransactionInstance.Data data = new SusiSoapTransactionInstance.Data(ElementSupport.getFirstChildElement(body));
      resolve.execute(new SusiSoapTransactionInstance(new STL(), data));
      writeEnvelope(rsp, SAML2Utilities.fromElement(data.soapRsp()));
    })), "/resolve");
    context.addServlet(new ServletHolder(servlet(new StsStandIn(p.getProperty("sts.issuer"))::issue)), "/sts");

    Server server = new Server(new InetSocketAddress("localhost", Integer.parseInt(p.getProperty("port"))));
    server.setHandler(context);
    server.start();

    long period = Long.parseLong(p.getProperty("daemon.period"));
    Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
      try {
        daemon.execute(new DaemonTransactionInstance(new STL()));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }, period, period, TimeUnit.SECONDS);
    return server;
  }

  private static <T extends SusiHandlerExecutionCallBack<?>> T load(T handler, String name, Properties p, Map<String, Object> objects)
      throws CodeSystemException {
    Map<String, String> attributes = new HashMap<>();
    for (String key : p.stringPropertyNames())
      if (key.startsWith(name + "."))
        attributes.put(key.substring(name.length() + 1), p.getProperty(key));
    handler.setHandler(new SusiHandler(name, attributes, objects));
    handler.classLoaded();
    return handler;
  }

  /** An exception of the call, an SException among them, becomes HTTP 500 with its message: code and text. */
  private static HttpServlet servlet(Call call) {
    return new HttpServlet() {
      @Override
      protected void service(HttpServletRequest rq, HttpServletResponse rsp) throws IOException {
        try {
          call.handle(rq, rsp);
        } catch (Exception e) {
          e.printStackTrace();
          rsp.setStatus(500);
          rsp.setContentType("text/plain; charset=utf-8");
          rsp.getWriter().print(e.getMessage());
        }
      }
    };
  }

  public static Element parse(InputStream in) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return factory.newDocumentBuilder().parse(in).getDocumentElement();
  }

  static void writeEnvelope(HttpServletResponse rsp, XMLObject content) throws Exception {
    Body body = new BodyBuilder().buildObject();
    body.getUnknownXMLObjects().add(content);
    Envelope envelope = new EnvelopeBuilder().buildObject();
    envelope.setBody(body);
    rsp.setContentType("text/xml; charset=utf-8");
    rsp.getWriter().print(SerializeSupport.nodeToString(SAML2Utilities.toElement(envelope)));
  }
}
