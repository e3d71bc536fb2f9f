package com.briberia.commons.library;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Load all native libraries.
 */
public class NativeLibraryLoader {

    private static final Log log = LogFactory.getLog(NativeLibraryLoader.class);

    /**
     * Shared instance. The constructor is public too, and each instance keeps its own set of
     * loaded entries, so duplicate skipping holds only within one instance.
     */
    private static final NativeLibraryLoader instance = new NativeLibraryLoader();

    private static final String CLASS_ID = "class";

    private static final String LIBRARY_ID = "library";

    private final String currentArch;

    /**
     * Keyed by the right part of a line as written, so "Foo" and "Foo#init" are separate entries,
     * and a library and a class with the same name share one entry.
     */
    private Map<String, Boolean> loadedLibraries = new HashMap<String, Boolean>();

    public static NativeLibraryLoader getInstance() {
        return instance;
    }

    public NativeLibraryLoader() {
        currentArch = System.getProperty("os.arch");
    }

    /**
     * Load the native libraries specified by the file which is composed of lines
     * where the line as the following format: {@code <left part>=<right part>}. The
     * right part defines the library name OR class name. The left part defines the type
     * of the line (class or library) optionally followed by a . and the supported
     * architecture that must match the current architecture. The type can be
     * library for a library or class for a java class. The list of supported architectures
     * are the ones defined by the property {@code os.arch}. Here are some examples:<br>
     * <ul>
     * <li>A library:<br>
     * <code>library.i386=missioncritical</code><br>
     * <code>library.i386=mcjni</code><br>
     * </li>
     * <li>A class:<br>
     * <code>class=com.briberia.mc.engine.ContineoNative</code><br>
     * </li>
     * </ul>
     *
     * @param propertyFile The property file specifying the libraries to load.
     * 
     * @throws FileNotFoundException if the property file is not found.
     * @throws IOException if an I/O error occurs reading the property file.
     * @throws LoadException if an error occurs while a native library is loaded.
     */
    public void load(String propertyFile)
            throws FileNotFoundException,
                   IOException,
                   LoadException
    {
        // Lines are processed in file order; the first failing entry throws LoadException, and the
        // lines after it are not processed.
        BufferedReader reader = new BufferedReader(new FileReader(propertyFile));
        try {
            String line;
            int lineNumber = 0;
            while ( (line = reader.readLine()) != null ) {
                lineNumber++;

                if (!StringUtils.isBlank(line) && !line.trim().startsWith("#")) {
                    // Empty tokens are kept, so "library=" yields an empty name while "a=b=c" has
                    // three parts and is skipped. Parts are not trimmed, so spaces around '=' become
                    // part of the name.
                    String[] parts = StringUtils.splitPreserveAllTokens(line, '=');
                    if (parts.length != 2) {
                        log.warn("Skipping malformed line "
                                 + lineNumber
                                 + ": "
                                 + line
                                 + ". The line must have a left part the equals sign '=' and a right part.");
                        continue;
                    }

                    // Held for each line, so two concurrent load calls on one instance cannot both
                    // load the same entry; an entry is marked only after it loads successfully.
                    synchronized( loadedLibraries ) {
                        Boolean loaded = loadedLibraries.get( parts[1] );
                        if(loaded == null || !loaded) {
                            String[] typeParts =
                                StringUtils.splitPreserveAllTokens( parts[0], '.' );
                            // The arch suffix must equal os.arch exactly; a left part with more than
                            // one dot is treated as an arch mismatch and ignored.
                            if (typeParts.length == 1 || (typeParts.length==2 &&
                                    typeParts[1].equals(currentArch))) {
                                if (typeParts[0].equals(LIBRARY_ID)) {
                                    try {
                                        System.loadLibrary( parts[1] );
                                    } catch(Exception | UnsatisfiedLinkError ex) {
                                        throw new LoadException(
                                                "Failed to load the library " + parts[1],
                                                ex);
                                    }
                                    loadedLibraries.put( parts[1], true );
                                } else if (typeParts[0].equals(CLASS_ID)) {
                                    // optional "#method" suffix names a static no-arg method to invoke
                                    String[] classNameParts =
                                    StringUtils.splitPreserveAllTokens( parts[1], '#' );
                                    try {
                                        // forName runs the class's static initialisers. With
                                        // "Name#method", a public static no-argument method is then
                                        // invoked, e.g. "class=a.B#init" calls B.init().
                                        Class<?> c = Class.forName( classNameParts[0] );
                                        if (classNameParts.length==2) {
                                            Method m = c.getMethod(classNameParts[1],
                                                    (Class[]) null );
                                            m.invoke( null );
                                        }
                                    } catch(Exception e) {
                                        throw new LoadException(
                                                "Could not initialize the class " + parts[1],
                                                e );
                                    }
                                    loadedLibraries.put(parts[1], true);
                                } else {
                                    log.warn("Skipping malformed line "
                                             + lineNumber
                                             + ": "
                                             + line
                                             + ". The left part must be either '"
                                             + LIBRARY_ID
                                             + "' or '"
                                             + CLASS_ID
                                             + "' optionnaly followed by a . and the supported architecture"
                                             + " (the current one is [" + currentArch + "]).");
                                }
                            } else {
                                log.info("Ignore the line "
                                        + lineNumber + ": "
                                        + line + " since it specifies the arch"
                                        + " but does not match the current arch ["
                                        + currentArch + "]");
                            }
                        }
                    }
                }
            }
        } finally {
            reader.close();
        }
    }
}
