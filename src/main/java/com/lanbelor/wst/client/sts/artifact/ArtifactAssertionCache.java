/*
 * Keeps SAML assertions that have been issued, each under its artifact string, in one map for the
 * whole process, so that a later lookup can hand the assertion over. addArtifact stores an item
 * stamped with the current time, and getArtifact returns a deep copy of it while counting
 * retrievals. An entry is dropped once it is older than cacheTime or has been retrieved
 * maxRetrievalTimes times. purgeExpiredArtifacts sweeps out such entries in bulk. The two limits
 * are fields of the single instance, so a setter call changes them for every caller.
 */
package com.lanbelor.wst.client.sts.artifact;

import com.lanbelor.saml.assertion.builders.GeneralSAMLException;

import java.util.Date;
import java.util.Hashtable;

import org.opensaml.saml.saml2.core.Assertion;

public final class ArtifactAssertionCache {

  /**
   * Static, so it is shared by every user of the singleton. Each Hashtable call is synchronized,
   * and a null artifact key makes put or get throw NullPointerException.
   */
  private static final Hashtable<String, ArtifactAssertionItem> artifactCache = new Hashtable<>();

  /**
   * 24 hours in milliseconds (86,400,000). IssueSamlArtifactHandler may replace it with a
   * configured number of seconds times 1000.
   */
  private long cacheTime = 24 * 60 * 60 * 1000;

  private int maxRetrievalTimes = 1;

  private static ArtifactAssertionCache INSTANCE = new ArtifactAssertionCache();

  public static ArtifactAssertionCache getInstance() {

    return INSTANCE;
  }

  private ArtifactAssertionCache() {

  }

  /**
   * Adding the same artifact again replaces the earlier item and its retrieval count.
   */
  public void addArtifact(String artifact, Assertion assertion, String relayState) {

    if (assertion == null || relayState == null)
      throw new NullPointerException("assertion and relyState should not be null!");

    Date creationDate = new Date();

    artifactCache.put(artifact, new ArtifactAssertionItem(assertion, creationDate, relayState));

  }

  /**
   * Returns null when the artifact is unknown, expired or used up, and removes the entry in the
   * last two cases.
   */
  public ArtifactAssertionItem getArtifact(String artifact) throws GeneralSAMLException {

    ArtifactAssertionItem ret = null;

    ArtifactAssertionItem item = artifactCache.get(artifact);

    if (item != null) {

      // isExpired is also true once the retrieval count has reached maxRetrievalTimes, so an entry
      // that was used up but not yet removed counts as gone.
      if (isExpired(item)) {
        artifactCache.remove(artifact);
      } else {
        // The caller gets a deep copy built from the cached item, unless concurrent lookups already
        // used up the count. With the default limit of 1, the first successful lookup also evicts
        // the entry.
        int retrievalTimes = item.artifactRetrieved();

        // With maxRetrievalTimes 2, the first lookup gets count 1, returns a copy and keeps the
        // entry. The second lookup gets count 2, returns a copy and removes it. A racing third
        // lookup gets count 3, receives null and removes the entry again.
        if (retrievalTimes <= maxRetrievalTimes)
          ret = new ArtifactAssertionItem(item);

        if (retrievalTimes >= maxRetrievalTimes)
          artifactCache.remove(artifact);
      }

    }


    return ret;
  }

  public int purgeExpiredArtifacts() {

    // One timestamp is taken for the whole sweep, so every entry is judged against the same
    // instant.
    long currentTimeMillis = new Date().getTime();
    int before = artifactCache.size();

    artifactCache.entrySet().removeIf(x -> isExpired(x.getValue(), currentTimeMillis));

    // The number removed, for example 5 entries before and 2 after gives 3.
    return before - artifactCache.size();
  }

  public long getCacheTime() {

    return cacheTime;
  }

  public void setCacheTime(long cacheTime) {

    if (cacheTime <= 0)
      throw new IllegalArgumentException("The cacheTime should be higher than 0!");

    this.cacheTime = cacheTime;
  }

  public int getMaxRetrievalTimes() {

    return maxRetrievalTimes;
  }

  public void setMaxRetrievalTimes(int maxRetrievalTimes) {

    if (maxRetrievalTimes <= 0)
      throw new IllegalArgumentException("The maxRetrievalTimes should be higher than 0!");

    this.maxRetrievalTimes = maxRetrievalTimes;
  }

  /**
   * Created at t, the entry expires when the current time passes t + cacheTime (strictly later),
   * or as soon as the retrieval count reaches the limit.
   */
  private boolean isExpired(ArtifactAssertionItem item, long currentTimeMillis) {

    return item.getCreationTime().getTime() + cacheTime < currentTimeMillis
        || item.getRetrievalCount() >= maxRetrievalTimes;
  }

  private boolean isExpired(ArtifactAssertionItem item) {

    return isExpired(item, new Date().getTime());
  }

}
