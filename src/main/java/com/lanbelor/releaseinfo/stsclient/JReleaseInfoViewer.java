/*
 * Instantiates the given ReleaseInfo subclass by reflection, copies its ten values into a fixed
 * label/value table once, and then either prints that table as "label: value" lines or shows it in
 * a two-column Swing table whose window title joins the project and version.
 */
package com.lanbelor.releaseinfo.stsclient;

import com.lanbelor.releaseinfo.ReleaseInfo;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Shows the release values of a ReleaseInfo class, as text on standard output or in a window.
 */
public class JReleaseInfoViewer {

  /**
   * Row order is fixed: showInfo reads the project from row 0 and the version from row 1 for its
   * title, so moving rows changes the title.
   */
  private final String[][] values;

  public JReleaseInfoViewer(Class<? extends ReleaseInfo> releaseInfoClass) throws Exception {

    ReleaseInfo info = releaseInfoClass.getDeclaredConstructor().newInstance();

    values = new String[][] {
        {"Project", info.getProject()},
        {"Version", info.getVersion()},
        {"Build number", info.getBuildNumber()},
        {"Build date", String.valueOf(info.getBuildDate())},
        {"Build time stamp", info.getBuildTimeStamp()},
        {"Build host", info.getBuildHost()},
        {"Company", info.getCompany()},
        {"Copyright", info.getCopyright()},
        {"Mail", info.getMail()},
        {"Home", info.getHome()}};
  }

  public void showText() {

    for (String[] value : values)
      System.out.println(value[0] + ": " + value[1]);
  }

  /**
   * Opens a window with the values; closing it ends the program.
   */
  public void showInfo() {

    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame(values[0][1] + " " + values[1][1]);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.add(new JScrollPane(new JTable(values, new String[] {"Name", "Value"})));
      frame.pack();
      frame.setVisible(true);
    });
  }
}
