/*
 * Looks up a version string in a resource bundle whose base name and key come from system
 * properties, defaulting to kxs-deployment-info and kxs.version, and returns null with a logged
 * warning when either is missing.
 */
package com.briberia.commons.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Compute string representation for Version Information.
 */
public class VersionInfo
{
   private static final Log log = LogFactory.getLog(VersionInfo.class);
   private static final String  VERSION_INFO_PROPERTY_FILE_KEY="com.briberia.commons.util.VersionInfoPropertyFile";
   private static final String  VERSION_INFO_PROPERTY_NAME_KEY="com.briberia.commons.util.VersionInfoPropertyName";


   /**
    * Compute string representation for versioning information
    * @return String representation for versoin information
    */
   public static String getSoftwareVersion()
   {
      String versionInfoFile = System.getProperty(VERSION_INFO_PROPERTY_FILE_KEY,"kxs-deployment-info");
      String propertyName= System.getProperty(VERSION_INFO_PROPERTY_NAME_KEY,"kxs.version");
      try
      {
         // getBundle searches the classpath by base name, so a kxs-deployment-info properties file
         // there satisfies the default.
         ResourceBundle bundle = ResourceBundle.getBundle(versionInfoFile);
         return bundle.getString(propertyName);
      }
      catch(MissingResourceException ex)
      {
         log.warn("Unable to retrieve the "+propertyName+" string from the "+
                  versionInfoFile+" bundle",ex);
         // Callers must handle null here, since a missing bundle and a missing key both end in
         // this branch.
         return null;
      }
   }
}
