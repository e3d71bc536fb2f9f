package com.briberia.commons.ui.transparency;

import com.briberia.commons.util.MicroTimer;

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
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the one handling the pixel based KX transparency.
 */
public class KxTransparencyHelper implements TransparencyHelperDelegate {

    /**
     * Only used for the debug statistics and the configuration lookup error.
     */
    private static Log logger = LogFactory.getLog(KxTransparencyHelper.class);

    /**
     * This method uses the encodeTransparencyARGBPixel method to determine if it should return the
     * provided color untouched or not. It implies a little bit of overhead for the creation of the
     * Color object to be returned, but this is to minimize the number of Color object that are
     * instanciated in the client API. The transparency is encoded in the lowest bit of each RGB
     * component and the resulting color is opaque.
     * 
     * @param colorToConvert The color to use
     * @param transparency The percentage of the transparency (0,100)
     */
    public Color computeTransparency(Color colorToConvert, int transparency)
    {
        // A null color gives null rather than an exception.
        if (colorToConvert == null)
        {
            return null;
        }
        int argb = colorToConvert.getRGB();
        argb = encodeTransparencyARGBPixel(argb, transparency);
        // getRGB includes alpha, so the original instance comes back only when it is already
        // opaque and its low bits already hold the level. Otherwise a new opaque Color is made.
        if (argb == colorToConvert.getRGB())
        {
            return colorToConvert;
        }
        else
        {
            // hasalpha is true so the 0xFF alpha written by the encoding is kept.
            return new Color(argb, true);
        }

    }

    /**
     * This method is used to extract the transparency of the specified color.
     * 
     * @param color The color to decode
     * @return Returns the transparency as specified with this color. This will be one of eight
     *         levels between 0 and 100
     */
    public int decodeTransparency(Color color)
    {
        // The blue low bit holds bit 2 of the level, green bit 1 and red bit 0, matching
        // encodeTransparency(int, int).
        int transparency = (color.getBlue() & 1) << 2;
        transparency += (color.getGreen() & 1) << 1;
        transparency += (color.getRed() & 1);
        // Level 0..7 is scaled back to a percentage, rounding up: 3 gives ceil(42.86) = 43, 6
        // gives 86 and 7 gives 100. The round trip is lossy, since 50 percent encodes to level 3
        // and decodes as 43.
        return (int) Math.ceil(transparency * (100.0 / 7.0));
    }

    /**
     * This method is an helper to encode transparencies in the ARGB values of the specified color.
     * 
     * @param argb The color in ARGB format to encode transparency on
     * @param transparency The transparency on the final color
     * @return Returns the new color in ARGB format with the encoded transparency
     * @see #computeTransparency(java.awt.Color, int)
     */
    public int encodeTransparencyARGBPixel(int argb, int transparency)
    {
        // The transparency for a color has to be one of the known one... We
        // transform it from the percentage to the scale of the transparencies
        int level = transparency * 7 / 100;
        // Integer division maps 0..14 to level 0, 15..28 to 1, 43..57 to 3 and 86..99 to 6. Only
        // exactly 100 reaches level 7.
        return encodeTransparency(argb, level);
    }

    /**
     * This method is used to encode the transparency of the specified blue, green and red components
     * of a color.
     * 
     * @param argb The color in ARGB format to encode transparency on
     * @param level The transparency level in interval 0 to 7
     * @return Returns the new color in ARGB format with the encoded transparency
     */
    private int encodeTransparency(int argb, int level)
    {
        // All the bits of the specified transparency are extracted to then
        // change the rgb values of the specified color. It is assumed that the
        // transparency is a value between 0 (included) and 7 (included)
        int lBLevel = (level >> 2) & 1;
        // Only the low three bits of level are used, so a level outside 0..7 wraps: 8 encodes as
        // 0.
        int lGLevel = (level >> 1) & 1;
        int lRLevel = (level) & 1;

        // We must also make sure that the pixel is actually opaque. Some
        // pre-transparency pixels may have an alpha value that is not equal to
        // 0.
        int alphaMask = (255 << 24);
        // For example, level 5 (binary 101) gives the mask 0xFF010001, and argb 0x80123457 becomes
        // 0xFF133457. The result is always opaque whatever the input alpha.
        int lTransMask = alphaMask | (lRLevel << 16) | (lGLevel << 8) | lBLevel;

        // We remove 1 bit at each color so that the 3 last encoded bits
        // represent exactly the selected transparency levels
        argb &= 0x00FEFEFE;

        // Finally, we apply the mask to the pixel
        argb = argb | lTransMask;

        return argb;
    }

    /**
     * This method actually encodes the three transparency values of an image into that image. It is
     * important to notice that the image must first be converted to an image of type TYPE_INT. This
     * method will not work with images of TYPE_INT_PRE. In the case the image has been opened with
     * the standard Java methods, convert it first to ARGB and then, if ARGB_PRE is a requirement,
     * operate the conversion at the end on the final result only, not on each step.
     * 
     * @param img A BufferedImage of data type TYPE_INT_ARGB with alpha on.
     * @param frontColor The color to perform the "chroma keying". The alpha on this color is not taken
     *        into account.
     * @param frontTransparency The transparency of the front color
     * @param backColor The other color to perform the "chroma keying". The alpha on this color is not
     *        taken into account either.
     * @param backTransparency The transparency of the back color
     */
    public void encodeTransparency(BufferedImage img, Color frontColor, int frontTransparency,
            Color backColor, int backTransparency)
    {
        // The assert only runs with assertions enabled. Without them, other TYPE_INT layouts are
        // processed too, and non-int buffers reach the UnsupportedOperationException below.
        assert ((img.getType() == BufferedImage.TYPE_INT_ARGB) || (img.getType() == BufferedImage.TYPE_INT_RGB));
        if (frontColor == null || backColor == null)
        {
            throw new IllegalArgumentException("The front color and the back color must be non-null");
        }

        // Let us find the RGB component that is the furthest away from the
        // other color. If two are the same, any will do fine. If the colors are
        // identical, the red component of the front color is shifted so that
        // they can be told apart.
        if (frontColor.getRGB() == backColor.getRGB())
        {
            int r = frontColor.getRed();
            // Red moves by 2, not 1, because the comparisons below ignore the lowest bit of each
            // component, and a 1-step change could leave both colors equal after masking. 253 is
            // the highest red that can take +2 and stay within 0..255.
            if (r > 253)
            {
                r -= 2;
            }
            else
            {
                r += 2;
            }
            frontColor =
                    new Color(r, frontColor.getGreen(), frontColor.getBlue(), frontColor.getAlpha());
        }
        int mask = 0xFF;
        int offset = 0;
        int backComp = 0;
        int frontComp = 0;
        // Starting at -1 makes the first component (blue, offset 0) always taken. Ties keep the
        // earlier component because the comparison is strict, so black against white picks blue
        // with delta 255.
        int delta = -1;
        int backRGB = backColor.getRGB();
        int frontRGB = frontColor.getRGB();
        for (int toffset = 0; toffset < 24; toffset += 8)
        {
            int tmask = 0xFF << toffset;
            // Offsets 0, 8 and 16 are blue, green and red. The masks never reach the alpha byte,
            // so the shifted value stays non-negative.
            int backComponent = (backRGB & tmask) >> toffset;
            int frontComponent = (frontRGB & tmask) >> toffset;
            if (Math.abs(frontComponent - backComponent) > delta)
            {
                delta = Math.abs(frontComponent - backComponent);
                offset = toffset;
                mask = tmask;
                backComp = backComponent;
                frontComp = frontComponent;
            }
        }

        // Maintaining the transparent pixels
        // We go through the pixels to find the background and foreground color
        // equivalent with the transparency value.
        DataBuffer buff = img.getRaster().getDataBuffer();
        // The encoded colors are built from the full values, before the low bits are cleared
        // below.
        int encodedBackColor = encodeTransparencyARGBPixel(backRGB, backTransparency);
        int encodedFrontColor = encodeTransparencyARGBPixel(frontRGB, frontTransparency);

        // Make sure the encoded colors don't intersect what we're computing
        // here.
        backRGB &= 0x00FEFEFE;
        // With the low bit cleared on both sides, pixels whose low bits already carry a level
        // still match a key color.
        frontRGB &= 0x00FEFEFE;

        if (buff.getDataType() == DataBuffer.TYPE_INT)
        {
            DataBufferInt intBuff = (DataBufferInt) buff;
            int[] data = intBuff.getData();
            // The timer and the three counters only feed the debug log below.
            double startTotalLoopTime = MicroTimer.queryTimer();
            int backPixels = 0;
            int frontPixels = 0;
            int blendedPixels = 0;
            for (int i = 0; i < data.length; i++)
            {
                // Is the current pixel even non-transparent?
                if (img.getType() == BufferedImage.TYPE_INT_ARGB
                        && ((data[i] & 0xFF000000) == 0))
                {
                    // Zero alpha is only skipped for TYPE_INT_ARGB. For other types the top byte
                    // is not treated as alpha.
                    continue;
                }
                // Remove the alpha component of the color for the comparisons.
                if ((data[i] & 0x00FEFEFE) == backRGB)
                {
                    backPixels++;
                    // The back color is tested first, so it wins when both key colors are equal
                    // after masking.
                    data[i] = encodedBackColor;
                }
                else if ((data[i] & 0x00FEFEFE) == frontRGB)
                {
                    frontPixels++;
                    data[i] = encodedFrontColor;
                }
                else
                {
                    blendedPixels++;
                    // First, we have to extract the component that have to
                    // decide the transparency level and compute its "strength"
                    // which is the percentage of which we have to use the back
                    // color or the front color.
                    int pixelComp = (data[i] & mask) >> offset;
                    float pixelPercent = 0.0f;
                    if (backComp < frontComp)
                    {
                        pixelPercent = ((float) (pixelComp - backComp)) / delta;
                    }
                    else
                    {
                        pixelPercent = ((float) (backComp - pixelComp)) / delta;
                    }

                    // We try to normalize the percent just in case, assuming,
                    // of course that the provided image is using a chroma
                    // keying effect using gray
                    if (pixelPercent < 0)
                    {
                        // Clamping gives pixels outside the range between the two key components
                        // the transparency of the nearer key color.
                        pixelPercent = 0;
                    }
                    else if (pixelPercent > 1)
                    {
                        pixelPercent = 1;
                    }
                    // For example, with back black at 100 and front white at 0, a pixel whose blue
                    // is 51 has pixelPercent 0.2. It gets 100 + 0.2 * (0 - 100) = 80, which
                    // encodes as level 5.
                    int level =
                            (int) (backTransparency + pixelPercent * (frontTransparency - backTransparency));
                    // The pixel keeps the high 7 bits of each component and becomes opaque.
                    data[i] = encodeTransparencyARGBPixel(data[i], level);
                }
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("Back pixels : " + backPixels + ", front pixels : " + frontPixels + ", blended pixels : "
                        + blendedPixels);
                double endTotalLoopTime = MicroTimer.queryTimer();
                logger.debug("Time to loop " + (endTotalLoopTime - startTotalLoopTime));
            }
        }
        else
        {
            throw new UnsupportedOperationException(
                    "The data format of the image is not supported! Only TYPE_INT images are supported for now.");
        }
    }

    /**
     * This turns each pixel's alpha, combined with the image-wide transparency, into the low-bit
     * level and makes the pixel opaque. Fully transparent pixels are left unchanged, and the image
     * is modified in place unless the ARGB copy at the end is needed.
     */
    public BufferedImage encodeTransparencyFromAlpha(BufferedImage img, int transparency)
    {
        BufferedImage retImg = null;
        DataBuffer buff = img.getRaster().getDataBuffer();
        int width = img.getWidth();
        if (buff.getDataType() == DataBuffer.TYPE_INT)
        {
            DataBufferInt intBuff = (DataBufferInt) buff;
            int numComponents = img.getColorModel().getNumComponents();
            int[] data = intBuff.getData();
            int alpha = 0;
            int pixelTransparency = 0;
            for (int i = 0; i < data.length; i++)
            {
                // Without alpha, as in TYPE_INT_RGB, every pixel counts as opaque.
                if ((numComponents != 4) || ((data[i] & 0xFF000000) != 0))
                {
                    alpha = (numComponents != 4) ? 0xFF : (data[i] >> 24) & 0xFF;
                    // For example, transparency 0 and alpha 128 give 100 - 100 * 128 / 255 = 49.8,
                    // truncated to 49, which is level 3. Alpha 255 gives back the image
                    // transparency itself.
                    pixelTransparency = (int) (100.0 - ((100 - transparency) * alpha) / 255.0);
                    data[i] = encodeTransparencyARGBPixel(data[i], pixelTransparency);
                    assert (((data[i] >> 24) & 0xFF) == 0xFF);
                }
            }
            retImg = img;
        }
        else if (buff.getDataType() == DataBuffer.TYPE_BYTE)
        {
            DataBufferByte byteBuff = (DataBufferByte) buff;
            byte[] data = byteBuff.getData();
            int alpha = 0;
            int pixelTransparency = 0;
            byte bLevel = 0;
            byte gLevel = 0;
            byte rLevel = 0;
            int height = img.getHeight();
            // Bytes per pixel are deduced from the buffer size. A zero-sized image makes this
            // throw ArithmeticException, and only 3 or 4 bytes per pixel are handled here; other
            // layouts fall back below.
            int numComponents = data.length / (width * height);
            if ((numComponents == 4) || (numComponents == 3))
            {
                // Byte offsets of red, green, blue and alpha within a pixel: 3BYTE_BGR stores
                // blue first and 4BYTE_ABGR stores alpha first.
                int[] band = ((ComponentSampleModel) img.getSampleModel()).getBandOffsets();
                for (int i = 0; i < data.length; i += numComponents)
                {
                    if (numComponents == 4)
                    {
                        // This value is transformed to its unsigned value
                        alpha = data[i + band[3]] & 0xFF;
                    }
                    else
                    {
                        // Without an alpha byte every pixel counts as opaque.
                        alpha = 0xFF;
                    }
                    if (alpha == 0)
                    {
                        continue;
                    }
                    pixelTransparency = (int) (100.0 - ((100 - transparency) * alpha) / 255.0);
                    // The transparency for a color has to be one of the known
                    // one...
                    pixelTransparency = (pixelTransparency) * 7 / 100;
                    // This is the same level mapping and bit split as encodeTransparency(int,
                    // int). Bit 0 goes to the red byte of the pixel, bit 1 to the green one and
                    // bit 2 to the blue one.
                    bLevel = (byte) ((pixelTransparency >> 2) & 1);
                    gLevel = (byte) ((pixelTransparency >> 1) & 1);
                    rLevel = (byte) ((pixelTransparency) & 1);
                    data[i + band[0]] = (byte) ((data[i + band[0]] & 0xFE) | rLevel);
                    data[i + band[1]] = (byte) ((data[i + band[1]] & 0xFE) | gLevel);
                    data[i + band[2]] = (byte) ((data[i + band[2]] & 0xFE) | bLevel);
                    if (numComponents == 4)
                    {
                        // Alpha is forced to opaque, matching the int path.
                        data[i + band[3]] = (byte) 0xFF;
                    }
                }
                retImg = img;
            }
        }

        // The fallback copies the pixels into a new TYPE_INT_ARGB image and recurses once. The
        // original image is left unchanged.
        if (retImg == null)
        {
            // We have to work on an ARGB image
            BufferedImage validImage = new BufferedImage(img.getWidth(), img.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) validImage.getGraphics();
            g2d.drawImage(img, 0, 0, null);
            g2d.dispose();
            retImg = encodeTransparencyFromAlpha(validImage, transparency);
        }
        return retImg;
    }

    /**
     * This method actually encodes the three transparency values of an image into that image. It is
     * important to notice that the image must first be converted to an image of type TYPE_INT. This
     * method will not work with images of TYPE_INT_PRE. In the case the image has been opened with
     * the standard Java methods, convert it first to ARGB and then, if ARGB_PRE is a requirement,
     * operate the conversion at the end on the final result only, not on each step.
     * 
     * @param img A BufferedImage of data type TYPE_INT_ARGB with alpha on.
     * @param transparencyLevel The transparency level of this image
     * @return Returns the image that was encoded for transparency (this might be a newly created image)
     */
    public final BufferedImage encodeTransparency(BufferedImage img, int transparencyLevel)
    {
        BufferedImage retImg = null;
        DataBuffer buff = img.getRaster().getDataBuffer();
        int width = img.getWidth();
        if (buff.getDataType() == DataBuffer.TYPE_INT)
        {
            DataBufferInt intBuff = (DataBufferInt) buff;
            int numComponents = img.getColorModel().getNumComponents();
            int[] data = intBuff.getData();
            for (int i = 0; i < data.length; i++)
            {
                // Without alpha, every pixel is encoded. With alpha, fully transparent pixels are
                // skipped and stay at alpha 0.
                if (numComponents != 4)
                {
                    // The pixel is considered opaque, we don't care about its
                    // alpha value.
                }
                else
                {
                    if ((data[i] & 0xFF000000) == 0)
                    {
                        // Here we continue to the next pixel. The pixel is not
                        // evaluated and/or modified since it carries no
                        // information. Transparent pixels act as if they did
                        // not exist.
                        continue;
                    }
                }
                // Every encoded pixel comes out opaque, which the assert checks when assertions
                // are enabled.
                data[i] = encodeTransparencyARGBPixel(data[i], transparencyLevel);
                assert (((data[i] >> 24) & 0xFF) == 0xFF);
            }
            retImg = img;
        }
        else if (buff.getDataType() == DataBuffer.TYPE_BYTE)
        {
            DataBufferByte byteBuff = (DataBufferByte) buff;
            byte[] data = byteBuff.getData();
            int alpha = 0;
            int pixelTransparency = 0;
            byte bLevel = 0;
            byte gLevel = 0;
            byte rLevel = 0;
            int height = img.getHeight();
            int numComponents = data.length / (width * height);
            if ((numComponents == 4) || (numComponents == 3))
            {
                // Byte offsets of red, green, blue and alpha within a pixel.
                int[] band = ((ComponentSampleModel) img.getSampleModel()).getBandOffsets();
                for (int i = 0; i < data.length; i += numComponents)
                {
                    if (numComponents == 4)
                    {
                        // This value is transformed to its unsigned value
                        alpha = data[i + band[3]] & 0xFF;
                    }
                    else
                    {
                        alpha = 0xFF;
                    }
                    if (alpha == 0)
                    {
                        continue;
                    }
                    // The transparency for a color has to be one of the known
                    // one...
                    pixelTransparency = (transparencyLevel) * 7 / 100;
                    // Unlike encodeTransparencyFromAlpha, the same level goes to every visible
                    // pixel, so 50 percent gives level 3 everywhere.
                    bLevel = (byte) ((pixelTransparency >> 2) & 1);
                    gLevel = (byte) ((pixelTransparency >> 1) & 1);
                    rLevel = (byte) ((pixelTransparency) & 1);
                    data[i + band[0]] = (byte) ((data[i + band[0]] & 0xFE) | rLevel);
                    data[i + band[1]] = (byte) ((data[i + band[1]] & 0xFE) | gLevel);
                    data[i + band[2]] = (byte) ((data[i + band[2]] & 0xFE) | bLevel);
                    if (numComponents == 4)
                    {
                        data[i + band[3]] = (byte) 0xFF;
                    }
                }
                retImg = img;
            }
        }

        // The fallback copies into TYPE_INT_ARGB, which the int branch always accepts, so the
        // recursion stops after one level.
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
     * @see TransparencyHelperDelegate#configureWindow(Window)
     */
    public void configureWindow(Window window)
    {
        // No window setup is done, because the transparency lives in the low RGB bits of opaque
        // pixels.
        return;
    }

    /**
     * @see TransparencyHelperDelegate#configureGraphics(Graphics2D)
     */
    public void configureGraphics(Graphics2D g)
    {
        return;
    }

    /**
     * Always returns a BufferedImage of TYPE_INT_RGB type.
     * 
     * @param width The width of the image
     * @param height The height of the image
     * @return Returns a compatible image that the calling class can use to perform transparency work
     */
    public BufferedImage getCompatibleImage(int width, int height)
    {
        // No alpha channel is needed because every encoded pixel is opaque.
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * @param device
     * @return Returns the configuration array[0] of this device.
     */
    public GraphicsConfiguration getCompatibleGraphicsConfiguration(final GraphicsDevice device)
    {
        FutureTask<GraphicsConfiguration> getConfigurationTask =
                new FutureTask<GraphicsConfiguration>(new Callable<GraphicsConfiguration>()
                {
                    public GraphicsConfiguration call() throws Exception
                    {
                        // This always takes the device's first configuration, with no capability
                        // check.
                        return device.getConfigurations()[0];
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
            // Any failure is logged and null is returned.
            graphicsConfiguration = getConfigurationTask.get();
        }
        catch (Exception e)
        {
            logger.error("Could not get the GraphicsConfiguration", e);
        }
        return graphicsConfiguration;
    }

    /**
     * Since this implementation is using pixel based transparency, this method always returns false.
     * 
     * @return Returns false
     */
    public boolean useAlpha()
    {
        return false;
    }

}
