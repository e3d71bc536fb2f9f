/*
 * Saves each head's screen bounds and display name to a properties file named infoHead plus the
 * head number, and reads them back. The file sits under /data/ except on development systems. When
 * the file can't be read, the display name falls back to a platform-specific device ID string. The
 * bounds then come from the local screen device whose ID equals that hardcoded default.
 * getGraphicsDevice resolves the name through getDisplayName first, so a stored DisplayName wins
 * over the default there.
 */
package com.briberia.commons.display;

import com.briberia.commons.lang.NativeInfo;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DisplayInfoHelper {
	private static final Log log = LogFactory.getLog(DisplayInfoHelper.class);
	
/**
 * An IOException is only logged, so callers cannot tell whether the file was written;
 * getDisplayBounds and getDisplayName later read back the keys set here.
 */
public static void storeDisplayInfo(int headNumber, String displayName, Rectangle bound) {
		
		Properties props = new Properties();
		props.setProperty("x", String.valueOf(bound.x));
		props.setProperty("y", String.valueOf(bound.y));
		props.setProperty("width", String.valueOf(bound.width));
		props.setProperty("height", String.valueOf(bound.height));
		props.setProperty("DisplayName", displayName);
		
		String path = "";
		if (!NativeInfo.isDevelopmentSystem()) {
			path = "/data/";
		}
		// For head 2 this gives /data/infoHead2 on a non-development system, or infoHead2 relative
		// to the working directory otherwise.
		File save = new File(path + "infoHead" + headNumber);
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(save))) {
            props.store(out, "Information about head " + headNumber);
        } catch (IOException e) {
            log.error("storeDisplayInfo - Cannot store the head " + headNumber + " information.", e);
        }
        
	}

	public static Rectangle getDisplayBounds(int headNumber) {
		
		Properties props = new Properties();
		String path = "";
		if (!NativeInfo.isDevelopmentSystem()) {
			path = "/data/";
		}
		File saved = new File(path + "infoHead" + headNumber);
		Rectangle bound = null;
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(saved))) {
			props.load(in);
			int x = Integer.parseInt(props.getProperty("x"));
			int y = Integer.parseInt(props.getProperty("y"));
			int width = Integer.parseInt(props.getProperty("width"));
			int height = Integer.parseInt(props.getProperty("height"));
			bound = new Rectangle(x, y, width, height);
		} catch (IOException ex) {
			log.debug("Cannot read the head " + headNumber + " info. Will return null.", ex);
		}
		// Reached when the file could not be opened or read. This builds the default ID rather
		// than a stored DisplayName; for example, head 1 matches "\Display1" on Windows and ":0.1"
		// on other non-AXO systems. The result stays null when no device matches.
		if (bound == null) {
    		String displayName = "";
    		if (NativeInfo.isWindows()) {
    			displayName = "\\Display" + headNumber;
    		} else if (NativeInfo.isAXO() || NativeInfo.isAXO2()) {
    			displayName = ":0";
    		} else {
    			displayName = ":0."+headNumber;
    		}
    		GraphicsDevice[] gds = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
    		for(GraphicsDevice gd : gds) {
    			if (gd != null && gd.getIDstring().equals(displayName)) {
    				bound = gd.getDefaultConfiguration().getBounds();
    				return bound;
    			}
    		}	
		}
		return bound;
	}
	
	public static String getDisplayName(int headNumber) {
		Properties props = new Properties();
		String path = "";
		if (!NativeInfo.isDevelopmentSystem()) {
			path = "/data/";
		}
		File saved = new File(path + "infoHead" + headNumber);
		String displayName = null;
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(saved))) {
			props.load(in);
			displayName = props.getProperty("DisplayName");			
		} catch (IOException ex) {
			log.debug("Cannot read the head " + headNumber + " info. Will return hardcoded default displayName.", ex);
		}
		// Also taken when the file loads but has no DisplayName key.
		if (displayName == null) {
			if (NativeInfo.isWindows()) {
				displayName = "\\Display" + headNumber;
			} else if (NativeInfo.isAXO() || NativeInfo.isAXO2()) {
				displayName = ":0";
			} else {
				displayName = ":0."+headNumber;
			}
		}
		return displayName;
	}

	/**
	 * Returns null when no screen device's ID string equals the resolved name.
	 */
	public static GraphicsDevice getGraphicsDevice(int headNumber) {
        String displayName = getDisplayName(headNumber);
        GraphicsDevice[] gds = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        GraphicsDevice device = null;
        for(GraphicsDevice gd : gds) {
        	if (gd != null && gd.getIDstring().equals(displayName)) {
        		device = gd;
        		break;
        	}
        }
        return device;
    }	
}
