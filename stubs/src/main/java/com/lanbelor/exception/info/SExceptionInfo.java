// Stand-in for the host framework's error description: level, text and code.
package com.lanbelor.exception.info;

import com.lanbelor.translog.log.obj.STLLevel;

public record SExceptionInfo(STLLevel level, String text, String code) {
}
