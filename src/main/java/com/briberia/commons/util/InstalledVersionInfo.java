package com.briberia.commons.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/**
 * This class can be used to get information for the KXS version and the MEdit version on the current machine.
 * If they have not been installed or an error occurs when retrieving the version string then null is returned.
 */
public class InstalledVersionInfo
{
  //
  // P R I V A T E   F I E L D S
  //
  private static final String KXS_DEPLOYMENT_INFO = "/usr/local/k3/conf/kxs-deployment-info.properties";

  private static final String KXS_VERSION_PROPERTY = "kxs.version";


  private static final String MEDIT_STRING_PROPERTIES_PATH = "com/briberia/medit/strings.properties";

  private static final String MEDIT_VERSION_PROPERTY = "version";


  private static final String MEDIT_LIB_PATH = "/usr/local/k3/lib/xedit/";

  private static final String MEDIT_JNLP_FILE = "/usr/local/k3/lib/xedit/MEdit.jnlp";

  private static final Pattern MEDIT_JAR_PATTERN = Pattern.compile("\\s*<jar.*(MEdit-Common-.*\\.jar).*>.*");


  //
  // P U B L I C   M E T H O D S
  //
  /**
   * This method will return the version string from the installed KXS or null if the version cannot
   * be determined.
   *
   * @return the version of the KXS that is installed or null if a version cannot be determined
   */
  public static String getInstalledKXSVersion()
  {
    String kxsVersion = null;

    try
    {
      // This should be pulled from the kxs-deployment info in the /usr/local/k3/conf directory
      Properties versionInfo = new Properties();
      // A missing or unreadable file throws here; the catch below turns that into a null result.
      FileInputStream deploymentInfo = new FileInputStream(KXS_DEPLOYMENT_INFO);
      try
      {
        versionInfo.load(deploymentInfo);
      }
      finally
      {
        deploymentInfo.close();
      }

      kxsVersion = versionInfo.getProperty(KXS_VERSION_PROPERTY);
      // An empty value is treated like an absent one, so callers only have to test for null.
      if ((kxsVersion == null) || (kxsVersion.length() == 0))
      {
        kxsVersion = null;
      }
    }
    catch (Exception e)
    {
      // We will just return null if the version string cannot be found.
    }

    return kxsVersion;
  }

  /**
   * This method will return the version string from the installed MEdit or null if the version
   * cannot be determined.  Please note, the version number is collected from the jar files located
   * in /usr/local/k3/lib/xedit, along with the MEdit.jnlp file.
   *
   * @return the version of MEdit that is installed or null if a version cannot be determined
   */
  public static String getInstalledMEditVersion()
  {
    String meditVersion = null;
    String meditJarFile = null;

    //
    // Get the jar file name from the MEdit.jnlp file
    //
    try
    {
      // One matcher is created once and reset for each line, so no matcher is built per line.
      Matcher jarMatcher = MEDIT_JAR_PATTERN.matcher("");

      BufferedReader jnlpReader = new BufferedReader(new FileReader(MEDIT_JNLP_FILE));
      while(jnlpReader.ready())
      {
        String line = jnlpReader.readLine();

        jarMatcher.reset(line);

        // matches() requires the whole line to fit the pattern. Group 1 is the jar file name, for
        // example the line <jar href="MEdit-Common-1.2.jar"/> yields MEdit-Common-1.2.jar. Only
        // the first matching line is used.
        if (jarMatcher.matches())
        {
          meditJarFile = jarMatcher.group(1);

          break;
        }
      }

      jnlpReader.close();
    }
    catch (Exception e)
    {
      // We will just return null if the version string cannot be found.
    }

    // This step only runs when a jar name was found in the JNLP file; otherwise the method returns
    // null.
    try
    {
      //
      // Get the version string from the properties file in the jar
      //
      if ((meditJarFile != null) && (meditJarFile.length() != 0))
      {
        // The JNLP entry is only a file name, so it is resolved against the lib directory.
        JarFile jarFile = new JarFile(MEDIT_LIB_PATH + meditJarFile);
        // The version is read from a properties entry packed inside the jar, not from the jar's
        // manifest.
        ZipEntry versionPropertyEntry = jarFile.getEntry(MEDIT_STRING_PROPERTIES_PATH);

        Properties versionInfo = new Properties();
        // A jar without that entry leaves the properties empty, so the version is null. Closing
        // the jar closes the entry stream too.
        try
        {
          if (versionPropertyEntry != null)
          {
            versionInfo.load(jarFile.getInputStream(versionPropertyEntry));
          }
        }
        finally
        {
          jarFile.close();
        }
        meditVersion = versionInfo.getProperty(MEDIT_VERSION_PROPERTY);

        if ((meditVersion == null) || (meditVersion.length() == 0))
        {
          meditVersion = null;
        }
      }
    }
    catch (IOException e)
    {
      // We will just return null if the version string cannot be found.
    }

    return meditVersion;
  }


  /**
   * Test main routine.
   *
   * @param args command line arguments
   */
  public static void main(String[] args)
  {
    String kxsVersion = InstalledVersionInfo.getInstalledKXSVersion();
    String meditVersion = InstalledVersionInfo.getInstalledMEditVersion();

    // Null results are shown as Unknown.
    System.out.println("KXS version: " + (kxsVersion != null ? kxsVersion : "Unknown"));
    System.out.println("MEdit Version: " + (meditVersion != null ? meditVersion : "Unknown"));
  }
}
