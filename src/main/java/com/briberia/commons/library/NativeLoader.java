package com.briberia.commons.library;

import com.briberia.commons.lang.NativeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for extracting and loading the JNI shared libraries.
 */
public class NativeLoader
{
  private final static Log log = LogFactory.getLog(NativeLoader.class);

  public static final String SKIP_JAR_EXTRACTION_PROPERTY = "com.briberia.commons.library.NativeLoader.loadFromSystemPath";
  public static final String DEBUG_LIBRARY_PROPERTY_PREFIX = "com.briberia.commons.library.NativeLoader.debug.";
    
  private static File jniFolder;

  /**
   * Loads the library with a given name.
   *
   * @param libraryName the name of the library as specified in <code>System.mapLibraryName()</code>
   * @throws NullPointerException          if <code>libname</code> is null
   * @throws SecurityException             if a security manager exists and its <code>checkLink</code> method doesn't
   *                                       allow loading of libraries.
   * @throws java.lang.UnsatisfiedLinkError if the library does not exist.
   */
  public static void loadLibrary(String libraryName)
    throws NullPointerException, SecurityException, UnsatisfiedLinkError
  {
    // Either the global property or a per-library one, e.g. "...loadFromSystemPath.foo=true",
    // skips extraction and loads from java.library.path.
    if (Boolean.getBoolean(SKIP_JAR_EXTRACTION_PROPERTY) ||
        Boolean.getBoolean(SKIP_JAR_EXTRACTION_PROPERTY + "." + libraryName)) {

      log.info("loadLibrary - The library ["
               + libraryName + "] will be loaded from the java.library.path"
               + " since the property '" + SKIP_JAR_EXTRACTION_PROPERTY
               + "' has been set to true.");
      log.debug("java.library.path = " + System.getProperty("java.library.path"));
      System.loadLibrary(libraryName);
    } else {
      try {
        // extract the lib from the jar to a temp folder
        File libraryFile = extractJni(libraryName);
        log.debug("loadLibrary - the Library [" + libraryName +
                   "] has been extracted to " + libraryFile);
        // load the lib from the newly created file location
        System.load(libraryFile.getAbsolutePath());
      } catch (IOException ex) {
        log.info("Could not extract the library [" + libraryName +
                 "]. We will load it from the java.library.path.", ex);
        log.debug("java.library.path = " + System.getProperty("java.library.path"));
        // load the lib from the java.library.path
        System.loadLibrary(libraryName);
      }
    }
  }

  /**
   * Gets the temp folder to extract the JNI libraries to.
   *
   * @return the temp folder
   * @throws IOException if the temp folder cannot be created
   */
  private static File getTempFolder() throws IOException
  {
    if (jniFolder == null || !jniFolder.exists()) {
      // Made once and cached, inside java.io.tmpdir (the relative "tmplib" folder only when
      // java.io.tmpdir is unset), and made again if it has gone. The folder gets a fresh name and
      // only its owner may use it, so no other user can put a library where it will be loaded.
      File tempFolder = new File(System.getProperty("java.io.tmpdir", "tmplib"));

      if (!tempFolder.exists()) {
        if (!tempFolder.mkdirs()) throw new IOException("Unable to create JNI library temp directory " + tempFolder);
      }
      jniFolder = Files.createTempDirectory(tempFolder.toPath(), "jni").toFile();

      if (log.isDebugEnabled())
        log.debug("getTempFolder - Will extract JNI libraries to '" + jniFolder + "'");
    }

    return jniFolder;
  }

  /**
   * Extract a library file from the native library jar.
   *
   * @param libname the library name (without extension)
   * @return the extracted library
   * @throws IOException if the file is not found or could not be extracted for some reason
   */
  private static File extractJni(String libname) throws IOException
  {
    // Example: Linux, os.arch "amd64", a 64-bit JVM and library "foo" give
    // "META-INF/lib/linux/amd64_64/libfoo.so"; 32-bit Windows on i386 gives
    // "META-INF/lib/Win32/x86/foo.dll".
    String mappedLibraryName = System.mapLibraryName(libname);

    // determine subfolder in jar with lib for the current OS
    String path = "META-INF/lib/";

    if (NativeInfo.isWindows()) path += "Win32/";
    else if (NativeInfo.isLinux()) path += "linux/";
    else throw new UnsatisfiedLinkError("OS [" + System.getProperty("os.name") + "] is not supported.");

    String osArch = System.getProperty("os.arch");

    if (StringUtils.equals(osArch, "i386")) path += "x86";
    else path += osArch;

    // If sun.arch.data.model is absent or not "64", no suffix is added.
    if ( StringUtils.equals( System.getProperty( "sun.arch.data.model"), "64") )
        path += "_64";

    path += "/";

    // Support looking for debug JNI libraries, for example
    // with a property com.briberia.commons.library.NativeLoader.debug.com.apps.axlp.NetNMOS
    // set to debug - the library is then looked up in that subfolder
    String debugPath =  System.getProperty( DEBUG_LIBRARY_PROPERTY_PREFIX + libname, "");
    // A value of "debug" or "debug/" both give ".../debug/libfoo.so"; a blank value adds nothing.
    if ( StringUtils.isNotBlank( debugPath ) && !debugPath.endsWith( "/" ) )
        debugPath += "/";
    path += debugPath;

    path += mappedLibraryName;
    return extractResource(path, mappedLibraryName);
  }

  /**
   * Extract a library file from the native library jar.
   *
   * @param resourcename the name of the native library in the jar
   * @param outputname   the name of the extracted file
   * @return the extracted library
   * @throws IOException if the file is not found or could not be extracted for some reason
   */
  private static File extractResource(String resourcename, String outputname) throws IOException
  {
    InputStream in = NativeLoader.class.getClassLoader().getResourceAsStream(resourcename);
    
    if (in == null) throw new IOException("Unable to find library " + resourcename + " on classpath");

    try {
      // The file is named only by the mapped name, in this process's own temp folder, so an
      // earlier extraction of the same library is overwritten.
      File outfile = new File(getTempFolder(), outputname);

      if (log.isDebugEnabled())
        log.debug("extractResource - Extracting '" + resourcename + "' to '" + outfile.getAbsolutePath() + "'");

      OutputStream out = new FileOutputStream(outfile);
      try {
        copy(in, out);
      } finally {
        out.close();
      }
      return outfile;
    } finally {
      in.close();
    }
  }

  /**
   * Copies the content of the InputStream to the OutputStream.
   *
   * @param in  the InputStream to copy from
   * @param out the OutputStream to copy to
   * @throws IOException if there is a problem accessing one of the streams
   */
  private static void copy(InputStream in, OutputStream out) throws IOException
  {
    // Reads until read returns -1 at end of stream; neither stream is closed here, and the caller
    // closes both.
    byte[] tmp = new byte[8192];
    int len;
    while (true) {
      len = in.read(tmp);
      if (len <= 0) {
        break;
      }
      out.write(tmp, 0, len);
    }
  }
}
