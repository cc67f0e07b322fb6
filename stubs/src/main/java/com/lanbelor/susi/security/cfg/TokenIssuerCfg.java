// Stand-in for the host configuration of the name this service issues its own assertions under.
package com.lanbelor.susi.security.cfg;

public record TokenIssuerCfg(String issuer) {
}
