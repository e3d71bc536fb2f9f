package com.briberia.commons.ui;

import com.briberia.commons.ui.transparency.KxTransparencyHelper;
import com.briberia.commons.ui.transparency.TransparencyHelperDelegate;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;

/**
 * Helper class to manage transparency.
 * <p/>
 * The real implementation is done by the {@link TransparencyHelperDelegate}
 * class. This object will instantiate the class name provided in the
 * {@link #TRANSPARENCY_HELPER_CLASS_KEY} value in the
 * {@link System#getProperty(String)}.
 * <p/>
 * The default delegate class is {@link KxTransparencyHelper}.
 * </p>
 * All level of transparency are defined on a baseline of 100.<br/>
 * A level of 0 means opaque and 100 means full transparency.<br/>
 *
 * @see TransparencyHelperDelegate
 */
public class TransparencyHelper
{
    /**
     * Transparency helper delegate implementation.
     */
    private static final TransparencyHelperDelegate delegate;

    /**
     * Transparency helper class key
     */
    public static final String TRANSPARENCY_HELPER_CLASS_KEY =
            "com.briberia.commons.ui.TransparencyHelperDelegate";

    /**
     * Opaque 0% transparency
     */
    public static final int OPAQUE = 0;

    /**
     * Transparent 100% transparency
     */
    public static final int TRANSPARENT = 100;

    /**
     * Initialize the delegate helper class as specify in the
     * {@link #TRANSPARENCY_HELPER_CLASS_KEY} of the system properties.
     */
    static
    {
        // The property is read once, at class initialization, so setting it later has no effect.
        // When it is absent, KxTransparencyHelper is used.
        String transparencyHelperDelegateClassName = System.getProperty(TRANSPARENCY_HELPER_CLASS_KEY, KxTransparencyHelper.class.getCanonicalName());

        try
        {
            // The cast is unchecked. A class that does not implement TransparencyHelperDelegate
            // fails only at the assignment below, with a ClassCastException that the last catch
            // reports.
            Class<TransparencyHelperDelegate> delegateClass = (Class<TransparencyHelperDelegate>)Class.forName(transparencyHelperDelegateClassName);
            // getConstructor finds only public constructors, so the delegate needs a public
            // no-argument constructor.
            Constructor<TransparencyHelperDelegate> delegateConstructor = delegateClass.getConstructor();

            delegate = delegateConstructor.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            // An exception from the static initializer makes the first use of this class throw
            // ExceptionInInitializerError and every later use throw NoClassDefFoundError.
            throw new RuntimeException("<clinit> - Could not find the Class " + transparencyHelperDelegateClassName, e);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException("<clinit> - Could not find the default constructor.", e);
        }
        catch (Exception e)
        {
            throw new RuntimeException("<clinit> - Could not instantiate the TransparencyHelper delegate " + transparencyHelperDelegateClassName, e);
        }
    }

    /**
     * Convert the color from a baseline of 100 transparency level
     *
     * @param colorToConvert the color to convert
     * @param transparency   the wanted transparency (opaque : 0, transparent : 100)
     * @return color with a transparency bit
     */
    public static Color computeTransparency(Color colorToConvert, int transparency)
    {
        // Levels are checked to 0..100 inclusive here, so the delegate never receives a level
        // outside that range.
        if (transparency < OPAQUE || transparency > TRANSPARENT)
        {
            throw new IllegalArgumentException("transparency must be between 0 and 100 : " + transparency);
        }

        return delegate.computeTransparency(colorToConvert, transparency);
    }

    /**
     * Look up the transparency encoded into specified color
     *
     * @param color the color to look up
     * @return the transparency level encoded in the color
     */
    public static int decodeTransparency(Color color)
    {
        return delegate.decodeTransparency(color);
    }

    /**
     * Encode the transparency into an ARGB pixel
     *
     * @param argb  the pixel
     * @param level the transparency level
     * @return the pixel with the transparency encoded
     */
    public static int encodeTransparencyARGBPixel(int argb, int level)
    {
        // The level goes to the delegate without the 0 to 100 check that the other methods apply.
        return delegate.encodeTransparencyARGBPixel(argb, level);
    }

    /**
     * Set a transparency bit to an image
     *
     * @param img               the image to transform
     * @param frontColor        the front color to change
     * @param frontTransparency the front transparency level
     * @param backColor         the back color to change
     * @param backTransparency  the back transparency level
     */
    public static void encodeTransparency(BufferedImage img, Color frontColor, int frontTransparency, Color backColor,
                                          int backTransparency)
    {
        // Both levels are checked before any delegate call, so an out-of-range back level leaves
        // the image untouched.
        if (frontTransparency < OPAQUE || frontTransparency > TRANSPARENT)
        {
            throw new IllegalArgumentException("frontTransparency must be between 0 and 100 : " + frontTransparency);
        }

        if (backTransparency < OPAQUE || backTransparency > TRANSPARENT)
        {
            throw new IllegalArgumentException("backTransparency must be between 0 and 100 : " + backTransparency);
        }

        delegate.encodeTransparency(img, frontColor, frontTransparency, backColor, backTransparency);
    }

    /**
     * Set transparency to an image with a specific alpha
     *
     * @param img          the image to affect
     * @param transparency the wanted transparency
     * @return BufferedImage with the transparency encoded
     */
    public static BufferedImage encodeTransparencyFromAlpha(BufferedImage img, int transparency)
    {
        if (transparency < OPAQUE || transparency > TRANSPARENT)
        {
            throw new IllegalArgumentException("transparency must be between 0 and 100 : " + transparency);
        }

        return delegate.encodeTransparencyFromAlpha(img, transparency);
    }

    /**
     * Set transparency to an image
     *
     * @param img          the image to affect
     * @param transparency the wanted transparency
     * @return BufferedImage with the transparency encoded
     */
    public final static BufferedImage encodeTransparency(final BufferedImage img, int transparency)
    {
        if (transparency < OPAQUE || transparency > TRANSPARENT)
        {
            throw new IllegalArgumentException("transparency must be between 0 and 100 : " + transparency);
        }

        return delegate.encodeTransparency(img, transparency);
    }

    /**
     * Configure a window through the delegate; null is ignored
     *
     * @param window the window to configure
     */
    public static void configureWindow(Window window)
    {
        // A null window is skipped here, so the delegate never receives null.
        if (window != null)
        {
            delegate.configureWindow(window);
        }
    }

    /**
     * Configure a graphics object through the delegate; null is ignored
     *
     * @param g the graphics object to configure
     */
    public static void configureGraphics(Graphics2D g)
    {
        if (g != null)
        {
            delegate.configureGraphics(g);
        }
    }

    /**
     * Create a compatible BufferedImage
     *
     * @param width  the width of the image
     * @param height the height of the image
     * @return the compatible BufferedImage
     */
    public static BufferedImage getCompatibleImage(int width, int height)
    {
        return delegate.getCompatibleImage(width, height);
    }

    /**
     * Get the default TransparencyHelper GraphicsConfiguration
     *
     * @param gd the GraphicDevice
     * @return a GraphicsConfiguration for that GraphicsDevice
     */
    public static GraphicsConfiguration getCompatibleGraphicsConfiguration(GraphicsDevice gd)
    {
        return delegate.getCompatibleGraphicsConfiguration(gd);
    }

    /**
     * Return whether or not alpha is currently enabled
     *
     * @return Whether or not alpha is current enabled
     */
    public static boolean useAlpha()
    {
        return delegate.useAlpha();
    }
}
