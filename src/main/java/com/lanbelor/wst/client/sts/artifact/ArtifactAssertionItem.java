/*
 * Holds one cached assertion together with its creation time, relay state and a retrieval counter.
 * The cache increments the counter on each lookup and compares it with its limit, and it hands
 * callers a copy made by the copy constructor.
 */
package com.lanbelor.wst.client.sts.artifact;

import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.opensaml.saml.saml2.core.Assertion;
import org.w3c.dom.Element;

public class ArtifactAssertionItem {

  private Assertion assertion;
  private Date creationTime;
  private String relayState;

  /**
   * Atomic, so that concurrent lookups on the same item each get a distinct count from
   * artifactRetrieved.
   */
  private AtomicInteger counter = new AtomicInteger();

  public ArtifactAssertionItem(Assertion assertion, Date creationTime, String relayState) {

    this.assertion = assertion;
    this.creationTime = creationTime;
    this.relayState = relayState;
  }

  /**
   * Deep-copies the assertion by cloning its DOM and unmarshalling the clone, so the caller cannot
   * change the cached assertion. The copy starts with a counter of 0 and shares the creation Date
   * and relay state with the original.
   */
  public ArtifactAssertionItem(ArtifactAssertionItem obj) throws GeneralSAMLException {

    this((Assertion) SAML2Utilities.fromElement((Element) obj.getAssertion().getDOM().cloneNode(true)),
        obj.getCreationTime(), obj.getRelayState());
  }

  public Assertion getAssertion() {

    return assertion;
  }

  public Date getCreationTime() {

    return creationTime;
  }

  public String getRelayState() {

    return relayState;
  }

  public int artifactRetrieved() {

    return counter.incrementAndGet();
  }

  public int getRetrievalCount() {

    return counter.get();
  }


}
