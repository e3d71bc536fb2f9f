package com.briberia.commons.ui.transparency;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Window;
import java.awt.image.BufferedImage;

/**
 * Strategy used to encode transparency into colors and images and to configure the windows and
 * graphics that render them.
 */
public interface TransparencyHelperDelegate {
    /**
     * Every transparency argument in this interface is a percentage from OPAQUE to TRANSPARENT.
     * AlphaTransparencyHelperDelegate maps 0 to alpha 255 and 100 to alpha 0, or 1 on Windows.
     * KxTransparencyHelper maps 0 to level 0 and 100 to level 7 of its low-bit encoding. Neither
     * implementation checks that a value lies within 0..100.
     */
    int OPAQUE = 0;

    /**
     * Decoding may not return exactly this value. The alpha helper decodes 100 as 99 on Windows,
     * and the low-bit helper only reaches it at level 7, with 86..99 all decoding as 86.
     */
    int TRANSPARENT = 100;

    /**
     * This method is used to compute the specified color transparency. Whenever an operation can be
     * computed on a particular value set instead of using a generic method, such an implementation
     * gives a lot more performance so the implementation should try to implement the lightest possible
     * operation in order to avoid bottleneck when managing the color transparency.
     * 
     * @param colorToConvert The color to apply the transparency on
     * @param transparency the transparency in percentage (0,100)
     * @return Returns a new color based on the computation of the specified color with the specified
     *         transparency.
     */
    Color computeTransparency(Color colorToConvert, int transparency);

    /**
     * This method is used to decode the transparency of the specified color. <b>WARNING!</b> Always
     * make sure that you process this method with the exact same Graphics object that you used to
     * perform your Graphics operation and <b>ALSO</b> always make sure that you do not call this
     * method if the Graphics context was modified (such as drawing images or changing colors).
     * 
     * @param color The Color to decode
     * @return Returns the transparency level associated with the specified Color
     */
    int decodeTransparency(Color color);

    /**
     * This method is used to encode the alpha transparency values of the specified image. By setting
     * the transparency this way, the image now has absolutely no transparency on the content but the
     * pixels having with alpha transparency now have a specific transparency level encoded in them.
     * The alpha of the pixel is never set to 0 and is ignored later on. This means that this image can
     * be directly mixed with other images, which is mostly likely not very clean but is the closest
     * thing to real transparency. Depending on the transparency filters used, this operation might not
     * work.
     * 
     * @param img A BufferedImage to use to get transparency. The raster of the BufferedImage can be
     *        directly modified.
     * @param transparency The level of transparency (0,100)
     * @return Returns a BufferedImage which may be the same instance passed as the first argument or
     *         any other image that is now ready for transparent encoding.
     */
    BufferedImage encodeTransparencyFromAlpha(BufferedImage img, int transparency);

    /**
     * This method is a helper to encode transparencies in the ARGB values of the specified color.
     * 
     * @param argb The color in ARGB format to encode transparency on
     * @param transparency The transparency on the final color
     * @return Returns the new color in ARGB format with the encoded transparency
     */
    int encodeTransparencyARGBPixel(int argb, int transparency);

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
    void encodeTransparency(BufferedImage img, Color frontColor, int frontTransparency,
            Color backColor, int backTransparency);

    /**
     * This method actually encodes the three transparency values of an image into that image. It is
     * important to notice that the image must first be converted to an image of type TYPE_INT. This
     * method will not work with images of TYPE_INT_PRE. In the case the image has been opened with
     * the standard Java methods, convert it first to ARGB and then, if ARGB_PRE is a requirement,
     * operate the conversion at the end on the final result only, not on each step.
     * 
     * @param img A BufferedImage of data type TYPE_INT_ARGB with alpha on.
     * @param transparencyLevel
     * @return Returns the encoded image (may or may not be the same image, it all depends on the
     *         helper and the instance of the image passed in parameter)
     */
    BufferedImage encodeTransparency(BufferedImage img, int transparencyLevel);

    /**
     * This method is used to configure a window that will be used to render transparent operations.
     * 
     * @param window The window to configure
     */
    void configureWindow(Window window);

    /**
     * This method is used to configure the Graphics context that will be used to perform the
     * transparency rendering.
     * 
     * @param g The graphics to configure
     */
    void configureGraphics(Graphics2D g);

    /**
     * This method will return a BufferedImage of the specified size that has the properties (format,
     * etc) needed by this helper.
     * 
     * @param width The width of the returned image
     * @param height The height of the returned image
     * @return Returns a compatible image for a proper transparency rendering
     */
    BufferedImage getCompatibleImage(int width, int height);

    /**
     * This method will return a GraphicsConfiguration that can be used to render the graphics in the
     * context of transparency.
     * 
     * @param device The GraphicsDevice to use to get the compatible graphics configuration.
     * @return Returns a compatible GraphicsConfiguration for the specified GraphicsDevice and the
     *         specified transparency. This method might return null if a compatible configuration
     *         could not be found for this helper.
     */
    GraphicsConfiguration getCompatibleGraphicsConfiguration(GraphicsDevice device);

    /**
     * This method tells whether this helper renders transparency through the alpha channel.
     * 
     * @return Returns true if alpha is used, false if the implementation uses a non alpha based
     *         transparency system.
     */
    boolean useAlpha();
}
