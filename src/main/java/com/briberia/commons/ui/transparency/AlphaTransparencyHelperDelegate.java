package com.briberia.commons.ui.transparency;

import com.briberia.commons.lang.NativeInfo;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to manage transparent color through alpha channel. The non-opaque that this
 * class is dealing with is always understood as with an alpha value comprised between 0 to 255.
 */
public class AlphaTransparencyHelperDelegate implements TransparencyHelperDelegate {

    /**
     * Failures in this helper, such as a missing AWTUtilities class, are only logged here and
     * never thrown to the caller.
     */
    private static final Log log = LogFactory.getLog(AlphaTransparencyHelperDelegate.class);

    /**
     * This method is used to convert a transparency that is in percentage of transparency to its ARGB
     * form (with alpha). This method also supports that obtained color (with the transparency) is
     * equal to zero, which might represent total transparency and can be an issue for some platform
     * (Windows at least).
     * 
     * @param colorToConvert The color to use to compute the new color (with alpha)
     * @param transparency The percentage of transparency (0,100)
     * @return Returns the converted color
     */
    public Color computeTransparency(Color colorToConvert, int transparency)
    {
        // The color that will represent this color and transparency.
        Color processedColor = null;
        // A null color gives null rather than an exception. The transparency is not checked: a
        // value outside 0..100 gives an alpha outside 0..255, which the Color constructor rejects
        // with IllegalArgumentException.
        if (colorToConvert != null)
        {
            // Integer division truncates: 50 percent gives 255 - 12750 / 100 = 255 - 127 = 128, 0
            // gives 255 (opaque) and 100 gives 0.
            int alpha = ((255 - (transparency * 255) / 100));
            // Zero alpha can be an issue on Windows, so a fully transparent request is raised to
            // alpha 1 there. decodeTransparency then reads it back as 254 * 100 / 255 = 99, not
            // 100.
            if (NativeInfo.isWindows() && (alpha == 0))
            {
                alpha = 1;
            }
            processedColor = new Color(colorToConvert.getRed(), colorToConvert.getGreen(),
                    colorToConvert.getBlue(), alpha);
        }
        return processedColor;
    }

    /**
     * This method is used to decode the transparency of the specified color. Always make sure if you
     * use this method that you are using a color that is known to be the exact background color. If
     * you are rendering that color on a window or a panel, always make sure that the graphics used to
     * render that color is not affected by any sort of filtering (such as KX transparency helpers).
     * 
     * @param color The color to decode
     * @return Returns the transparency (in percentage) decoded from the alpha channel
     */
    public int decodeTransparency(Color color)
    {
        // This is the reverse of computeTransparency, but truncation makes it lossy: 50 percent
        // encodes to alpha 128, which decodes to 127 * 100 / 255 = 49. A null color throws
        // NullPointerException.
        return ((255 - color.getAlpha()) * 100) / 255;
    }

    /**
     * Not implemented here.
     * 
     * @param img A BufferedImage of one of the following type: TYPE_INT_ARGB, TYPE_INT_ARGB_PRE
     * @param frontColor
     * @param frontTransparency
     * @param backColor
     * @param backTransparency
     */
    public void encodeTransparency(BufferedImage img, Color frontColor, int frontTransparency,
            Color backColor, int backTransparency)
    {
        // Nothing to do here...
    }

    /**
     * This method is used to apply the specified transparency to the alpha values of the specified
     * image. The alpha of every pixel that is not fully transparent is scaled down according to the
     * transparency. Images that cannot be handled directly are first drawn into a TYPE_INT_ARGB
     * image.
     * 
     * @param img A BufferedImage of one of the following type: TYPE_INT_ARGB or TYPE_INT_ARGB_PRE
     * @param transparencyLevel The transparency associated with the image
     * @return Returns the image in which the transparency was applied to the alpha values
     */
    public BufferedImage encodeTransparency(BufferedImage img, int transparencyLevel)
    {
        BufferedImage retImg = null;
        // A raster that can be handled directly is changed in place and the same image is
        // returned. Only the fallback at the end returns a new image, so callers must always use
        // the returned value.
        DataBuffer buff = img.getRaster().getDataBuffer();
        int width = img.getWidth();
        // A premultiplied image is scaled as plain alpha, then premultiplied again below.
        boolean premultiplied = img.isAlphaPremultiplied();
        img.coerceData(false);
        if (buff.getDataType() == DataBuffer.TYPE_INT)
        {
            DataBufferInt intBuff = (DataBufferInt) buff;
            int numComponents = img.getColorModel().getNumComponents();
            // Only a 4-component color model, which carries alpha, is scaled here. A TYPE_INT
            // image without alpha falls through to the ARGB conversion below.
            if (numComponents == 4)
            {
                int[] data = intBuff.getData();
                for (int i = 0; i < data.length; i++)
                {
                    // Fully transparent pixels stay at alpha 0. The others keep their RGB and get
                    // a reduced alpha.
                    if ((data[i] & 0xFF000000) != 0)
                    {
                        data[i] = encodeTransparencyARGBPixel(data[i], transparencyLevel);
                    }
                }
                retImg = img;
            }
        }
        else if (buff.getDataType() == DataBuffer.TYPE_BYTE)
        {
            DataBufferByte byteBuff = (DataBufferByte) buff;
            byte[] data = byteBuff.getData();
            int alpha = 0;
            // For example, level 25 gives a factor of 0.75, so a byte alpha of 200 becomes 150.
            // The float product is truncated when cast back to a byte.
            float transparencyFactor = ((float) (100 - transparencyLevel)) / 100;
            int height = img.getHeight();
            // Bytes per pixel are deduced from the buffer size. A zero-sized image makes this
            // division throw ArithmeticException, and any layout other than 4 bytes per pixel goes
            // to the fallback below.
            int numComponents = data.length / (width * height);
            if (numComponents == 4)
            {
                // Alpha is the first byte of a 4BYTE_ABGR pixel.
                int alphaOffset = ((ComponentSampleModel) img.getSampleModel()).getBandOffsets()[3];
                for (int i = 0; i < data.length; i += numComponents)
                {
                    // This value is transformed to its unsigned value
                    alpha = data[i + alphaOffset] & 0xFF;
                    if (alpha != 0)
                    {
                        data[i + alphaOffset] = (byte) (alpha * transparencyFactor);
                    }
                }
                retImg = img;
            }
        }
        img.coerceData(premultiplied);

        // The fallback copies the pixels into a new TYPE_INT_ARGB image and recurses. The
        // recursion stops after one level because that image always takes the 4-component TYPE_INT
        // branch, and the original image is left unchanged.
        if (retImg == null)
        {
            // We have to work on an ARGB image
            BufferedImage validImage = new BufferedImage(img.getWidth(), img.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) validImage.getGraphics();
            g2d.drawImage(img, 0, 0, null);
            g2d.dispose();
            retImg = encodeTransparency(validImage, transparencyLevel);
        }
        return retImg;
    }

    /**
     * This method is used to apply the transparency to a specified color. The color format <b>must</b>
     * be in ARGB format. The alpha value of that color is scaled down according to the transparency
     * while the RGB values are kept unchanged.
     * 
     * @param argb The color in ARGB format to encode transparency on
     * @param transparency The transparency on the final color
     * @return Returns the new color in ARGB format with the encoded transparency
     */
    public int encodeTransparencyARGBPixel(int argb, int transparency)
    {
        float transparencyFactor = ((float) (100 - transparency)) / 100;
        // The right shift is arithmetic, so the trailing & 0xFF drops the sign bits copied down
        // from the alpha byte.
        short alpha = (short) ((argb & 0xFF000000) >> 24 & 0xFF);
        // For example, 0xFF112233 at 25 percent gives alpha (short) (255 * 0.75) = 191, so the
        // result is 0xBF112233.
        alpha = (short) (alpha * transparencyFactor);
        // Only the low 8 bits of alpha survive the shift. Above 100 percent the factor is
        // negative, so 110 turns alpha 255 into -25, which is stored as 0xE7.
        return (argb & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Delegates to {@link #encodeTransparency(BufferedImage, int)}.
     * 
     * @param img A BufferedImage of one of the following type: TYPE_INT_ARGB, TYPE_INT_ARGB_PRE
     * @param transparency
     */
    public BufferedImage encodeTransparencyFromAlpha(BufferedImage img, int transparency)
    {
        return encodeTransparency(img, transparency);
    }

    /**
     * This method makes the specified window non-opaque through com.sun.awt.AWTUtilities when that
     * class is available. Failures are only logged.
     * 
     * @param window The Window that should be set to Translucent mode.
     */
    public void configureWindow(Window window)
    {
        try
        {
            // AWTUtilities is reached by reflection so this class still loads when it is absent.
            // Any failure is only logged and the window stays as it was.
            Class<?> awtUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
            Method setWindowOpaqueMethod = awtUtilitiesClass.getMethod("setWindowOpaque",
                    Window.class, boolean.class);
            // setWindowOpaque is static, hence the null receiver. Passing false makes the window
            // non-opaque so the per-pixel alpha of its content shows.
            setWindowOpaqueMethod.invoke(null, window, false);
        }
        catch (ClassNotFoundException e)
        {
            log.error(e);
        }
        catch (SecurityException e)
        {
            log.error(e);
        }
        catch (NoSuchMethodException e)
        {
            log.error(e);
        }
        catch (IllegalArgumentException e)
        {
            log.error(e);
        }
        catch (IllegalAccessException e)
        {
            log.error(e);
        }
        catch (InvocationTargetException e)
        {
            log.error(e);
        }
    }

    /**
     * Configure this Graphics2D to always use AlphaComposite.Src.
     * 
     * @param g The Graphics to configure
     */
    public void configureGraphics(Graphics2D g)
    {
        // Src replaces the destination pixel, alpha included, instead of blending. This lets the
        // alpha from computeTransparency reach the window unchanged.
        g.setComposite(AlphaComposite.Src);
    }

    /**
     * Always returns a BufferedImage of TYPE_INT_ARGB type.
     * 
     * @param width The width of the image
     * @param height The height of the image
     * @return Returns a compatible image that the calling class can use to perform transparency work
     */
    public BufferedImage getCompatibleImage(int width, int height)
    {
        // The alpha channel lets encodeTransparency take its direct 4-component path without a
        // copy.
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Looks for a translucency capable GraphicsConfiguration of the specified device.
     * 
     * @param device
     * @return Returns the first translucency capable configuration, or null if none was found
     */
    public GraphicsConfiguration getCompatibleGraphicsConfiguration(final GraphicsDevice device)
    {
        FutureTask<GraphicsConfiguration> getConfigurationTask =
                new FutureTask<GraphicsConfiguration>(new Callable<GraphicsConfiguration>()
                {
                    public GraphicsConfiguration call() throws Exception
                    {
                        GraphicsConfiguration chosenGc = null;
                        Class<?> awtUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
                        Method isTranslucencyCapableMethod =
                                awtUtilitiesClass.getMethod("isTranslucencyCapable",
                                        GraphicsConfiguration.class);
                        GraphicsConfiguration[] confs = device.getConfigurations();
                        // The first capable configuration wins. If none qualifies, the task
                        // returns null.
                        for (GraphicsConfiguration gc : confs)
                        {
                            if ((isTranslucencyCapableMethod != null)
                                    && Boolean.TRUE.equals(isTranslucencyCapableMethod.invoke(null,
                                            gc)))
                            {
                                log
                                        .info("Found a transluency capable GraphicsConfiguration for display "
                                                + device.getIDstring());
                                chosenGc = gc;
                                break;
                            }
                        }
                        if (chosenGc == null)
                        {
                            log
                                    .warn("Cannot find a transluency capable GraphicsConfiguration. Returning a default one");
                        }
                        return chosenGc;
                    }
                });

        // FutureTask implements Runnable: run it directly on the event dispatch thread, otherwise
        // schedule it there and wait on the result.
        if (EventQueue.isDispatchThread())
        {
            // On the dispatch thread the task runs inline, because waiting there for an
            // invokeLater task would never return.
            getConfigurationTask.run();
        }
        else
        {
            SwingUtilities.invokeLater(getConfigurationTask);
        }
        GraphicsConfiguration graphicsConfiguration = null;
        try
        {
            // Elsewhere this blocks until the dispatch thread has run the task. Any failure inside
            // it, such as the AWTUtilities class or method being absent, arrives wrapped in
            // ExecutionException, so the caller gets null instead of an exception.
            graphicsConfiguration = getConfigurationTask.get();
        }
        catch (Exception e)
        {
            log.error(
                    "Cannot find a transluency capable GraphicsConfiguration. Returning a default one",
                    e);
        }
        return graphicsConfiguration;
    }

    /**
     * Since this implementation is using alpha, this method always returns true.
     * 
     * @return Returns true
     */
    public boolean useAlpha()
    {
        return true;
    }

}
