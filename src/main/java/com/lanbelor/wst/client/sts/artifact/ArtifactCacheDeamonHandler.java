/*
 * Daemon callback that removes expired or used-up artifacts from ArtifactAssertionCache on each
 * run. It logs how many were deleted and always lets the handler chain continue.
 */
package com.lanbelor.wst.client.sts.artifact;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.daemon.DaemonTransactionInstance;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;

public class ArtifactCacheDeamonHandler extends SusiHandlerExecutionCallBack<DaemonTransactionInstance> {

  @Override
  public HandlerTerminationCondition execute(DaemonTransactionInstance trans) throws SException {

    trans.stl().info("Deleting expired Artifacts from the DataBank");

    // Entries that are never looked up leave the map only through this sweep.
    int count = ArtifactAssertionCache.getInstance().purgeExpiredArtifacts();

    trans.stl().info(count + " expired Artifacts were deleted");

    return HandlerTerminationCondition.CONTINUE;
  }

}
