// Stand-in for the host configuration of a web service endpoint: its URL.
package com.lanbelor.config.interfaces;

public record WSE(String url) {
}
