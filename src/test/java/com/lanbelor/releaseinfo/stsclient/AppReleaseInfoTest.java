/*
 * Runs AppReleaseInfo with -t while capturing standard output, then checks that the text has ten
 * lines and the expected project, version, build number and home values.
 */
package com.lanbelor.releaseinfo.stsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppReleaseInfoTest {

  @Test
  public void printsTheTenReleaseValuesAsText() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    System.setOut(new PrintStream(text, true));
    try {
      AppReleaseInfo.main(new String[] {"-t"});
    } finally {
      // Restores the real System.out even if main throws, so later tests still print to the
      // console.
      System.setOut(out);
    }
    assertEquals(10, text.toString().lines().count());
    assertTrue(text.toString().startsWith("Project: STSClient" + System.lineSeparator() + "Version: TRUNK-SNAPSHOT"));
    assertTrue(text.toString().contains("Build number: 3128"));
    assertTrue(text.toString().contains("Home: http://www.vendor.example"));
  }
}
