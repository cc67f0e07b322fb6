/*
 * Supplies fixed build metadata to the ReleaseInfo base by overriding each of its getters with a
 * value held in a static field. The main method passes this class to a viewer and chooses text or
 * info output from the command-line arguments.
 */
package com.lanbelor.releaseinfo.stsclient;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
  /**
   * Built once at class load from epoch milliseconds, so every call to getBuildDate returns this
   * same instance.
   */
  private static Date    buildDate      = new Date(1742213119161L);

  @Override    public Date    getBuildDate()      { return  buildDate;  }



  // STSClient
  private static String  project        = "STSClient";

  @Override    public String  getProject()        { return  project;  }



  // 2025-03-17T11:51:09Z
  private static String  buildTimeStamp = "2025-03-17T11:51:09Z";

  @Override    public String  getBuildTimeStamp() { return  buildTimeStamp;  }



  // Example Vendor GmbH.
  private static String  copyright      = "Example Vendor GmbH.";

  @Override    public String  getCopyright()      { return  copyright;  }



  // office@vendor.example
  private static String  mail           = "office@vendor.example";

  @Override    public String  getMail()           { return  mail;  }



  // TRUNK-SNAPSHOT
  private static String  version        = "TRUNK-SNAPSHOT";

  @Override    public String  getVersion()        { return  version; }



  // Example Vendor GmbH.
  private static String  company        = "Example Vendor GmbH.";


  @Override    public String  getCompany()        { return  company;  }



  // build-host.example 203.0.113.10
  private static String  buildHost      = "build-host.example 203.0.113.10";

  @Override    public String  getBuildHost()      { return  buildHost;  }



  // 3128
  private static String  buildNumber   = "3128";

  /**
   * The build number is kept as a string, so callers compare it as text rather than as a number.
   */
  @Override    public String  getBuildNumber()    { return  buildNumber;  }



  // http://www.vendor.example
  private static String home      = "http://www.vendor.example";

  @Override    public String getHome()            { return  home;  }





    public static void main(String[] args) throws Exception
    {

      // Checking the length first means args[0] is only read when an argument exists; no
      // arguments, or any first argument other than "-t", lead to showInfo.
      if (args.length != 0 && args[0].equals("-t"))
      {
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        view.showText();
      }
      else
      {
        JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
        view.showInfo();
      }

    }
}
