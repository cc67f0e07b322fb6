/*
 * Exercises the global ArtifactAssertionCache singleton: expiry by age, expiry by retrieval count,
 * refusal of non-positive settings, and an item whose count is raised twice per lookup. restore
 * undoes each test's setting changes, using the values read when JUnit built the test instance.
 */
package com.lanbelor.wst.client.sts.artifact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.susi.security.cfg.TokenIssuerCfg;
import com.lanbelor.susi.security.saml.TokenIssuerUtil;
import com.lanbelor.translog.log.msg.STL;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.opensaml.saml.saml2.core.Assertion;

public class ArtifactAssertionCacheTest {

  private final ArtifactAssertionCache cache = ArtifactAssertionCache.getInstance();
  private final long cacheTime = cache.getCacheTime();
  private final int maxRetrievalTimes = cache.getMaxRetrievalTimes();

  @After
  public void restore() {
    cache.setCacheTime(cacheTime);
    cache.setMaxRetrievalTimes(maxRetrievalTimes);
  }

  private static Assertion assertion() throws Exception {
    Assertion assertion = new TokenIssuerUtil(new TokenIssuerCfg("urn:test"), null, new STL()).createAssertion();
    SAML2Utilities.toElement(assertion);
    return assertion;
  }

  @Test
  public void expiresByTimeAndPurgesWhatExpired() throws Exception {
    // A cache time of 1 plus the sleep expires any entries left by earlier tests, and this purge
    // removes them. Later the lookup of "old" drops that entry, so only "older" remains for the
    // final purge to count.
    cache.setCacheTime(1);
    Thread.sleep(5);
    cache.purgeExpiredArtifacts();
    cache.addArtifact("old", assertion(), "r");
    cache.addArtifact("older", assertion(), "r");
    Thread.sleep(5);
    assertNull(cache.getArtifact("old"));
    assertEquals(1, cache.purgeExpiredArtifacts());
  }

  @Test
  public void expiresByRetrievalCount() throws Exception {
    // With a limit of 2, the first two lookups return the item and the third gets null.
    cache.setMaxRetrievalTimes(2);
    Assertion assertion = assertion();
    cache.addArtifact("twice", assertion, "relay");
    assertEquals(assertion.getID(), cache.getArtifact("twice").getAssertion().getID());
    assertEquals("relay", cache.getArtifact("twice").getRelayState());
    assertNull(cache.getArtifact("twice"));
  }

  @Test
  public void settersRefuseNonPositiveValues() {
    assertThrows(IllegalArgumentException.class, () -> cache.setCacheTime(0));
    assertThrows(IllegalArgumentException.class, () -> cache.setMaxRetrievalTimes(0));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void aLookupThatIsCountedSecondGetsNothing() throws Exception {
    // Plants the item straight into the private static map, bypassing addArtifact, so its
    // overridden artifactRetrieved runs on the next lookup.
    Field field = ArtifactAssertionCache.class.getDeclaredField("artifactCache");
    field.setAccessible(true);
    // Another lookup of the artifact counts between this one's expiry check and its own count.
    ((Map<String, ArtifactAssertionItem>) field.get(null)).put("raced", new ArtifactAssertionItem(assertion(), new Date(), "r") {
      @Override
      public int artifactRetrieved() {
        super.artifactRetrieved();
        return super.artifactRetrieved();
      }
    });
    assertNull(cache.getArtifact("raced"));
  }
}
