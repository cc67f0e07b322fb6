// Stand-in for the host framework's transaction of a periodic daemon run.
package com.lanbelor.susi.core.service.daemon;

import com.lanbelor.translog.log.msg.STL;

public record DaemonTransactionInstance(STL stl) {
}
