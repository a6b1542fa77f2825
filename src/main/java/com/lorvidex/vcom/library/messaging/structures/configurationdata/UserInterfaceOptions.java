/*
 * Holds the colors, spacing and image file references used to draw selectors, along with the
 * selector style and size. The constructor sets default colors. updateOptions then overwrites the
 * colors, the spacing, two file names and their checksums by reading fixed fields from a
 * ByteBuffer. Colors arrive laid out as 0xAABBGGRR and are stored as ARGB ints that are either
 * fully opaque or fully transparent. Style and size come only from the constructor or
 * setSelectorSize.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Holds the user interface options.
 */

public class UserInterfaceOptions
{
    /**
     * These constants use the 0xAARRGGBB layout, and only COLOR_TRANSPARENT has a zero alpha byte.
     */
    public static final int COLOR_TRANSPARENT = 0x00000000;
    public static final int COLOR_DARK_BLUE = 0xFF000040;
    public static final int COLOR_GRAY = 0xFFAAAAAA;
    public static final int COLOR_BLACK = 0xFF000000;
    public static final int COLOR_WHITE = 0xFFFFFFFF;
    public static final int COLOR_YELLOW = 0xFFF7F431;
    public static final int COLOR_CLASSIC_BARS = 0xFF3F3F3F;
    public static final int COLOR_CLASSIC_SELECTOR_BLUE_BACKGROUND = 0xFF294963;
    public static final int COLOR_CLASSIC_GRID_BACKGROUND = 0xFFDDE5F1;

    /**
     * The masks also drop the sign extension that occurs when a negative int from getInt is
     * widened to long.
     */
    private static int convertColorRefToArgb(long colorRef)
    {
        // Converts a color laid out as 0xAABBGGRR to an argb color (0xAARRGGBB)
        int r = (int)(colorRef & 0x000000FF);
        int g = (int)((colorRef >> 8) & 0x000000FF);
        int b = (int)((colorRef >> 16) & 0x000000FF);
        int a = (int)((colorRef >> 24) & 0x000000FF);
        int argb =(a << 24) | (r << 16) | (g << 8) | b;

        // if the entire "color" value is zero and the alpha value was zero in the colorRef param
        // then this should by transparent.
        if(argb == 0){
            argb = COLOR_TRANSPARENT;
        }
        else{
            // If this is not a transparent color, force the alpha to be 0xFF
            argb = 0xFF000000 | (r << 16) | (g << 8) | b;
        }

        return argb;
    }

    /**
     * Returns false for COLOR_TRANSPARENT and true for every other value that
     * convertColorRefToArgb can produce.
     */
    public static boolean isAlphaSet(int argbColor)
    {
        int a = ((argbColor >> 24) & 0xFF);
        return (a != 0);
    }

    /**
     * Matching is exact and case-sensitive, so "modern" or any unknown name falls back to MODERN,
     * and a null name throws NullPointerException from equals.
     */
    public static SelectorStyle getSelectorStyle(String styleName)
    {
        if(styleName.equals("Modern"))
        {
            return SelectorStyle.MODERN;
        }
        else if(styleName.equals("Classic"))
        {
            return SelectorStyle.CLASSIC;
        }
        else
        {
            return SelectorStyle.MODERN;
        }
    }

    public void setSelectorSize(SelectorSize selectorSize)
    {
        this.mSelectorSize = selectorSize;
    }

    public enum SelectorStyle
    {
        MODERN,
        CLASSIC
    }

    public enum SelectorSize
    {
        SCALED,
        SMALL,
        MEDIUM,
        LARGE
    }

    private SelectorStyle mSelectorStyle;
    private SelectorSize mSelectorSize;

    private int mArgbTopBorderBackground;
    private int mArgbBottomBorderBackground;

    private int mArgbNormalTextForeground;
    private int mArgbNormalTextBackground;

    private int mArgbDisableTextForeground;
    private int mArgbDisableTextBackground;

    private int mArgbSelectorWindowBackground;

    private int mArgbIlluminateTextForeground;
    private int mArgbIlluminateTextBackground;

    private int mVerticalSelectorSpacing;
    private int mHorizontalSelectorSpacing;

    private String mSelectorWindowBackgroundFilename;
    private int mSelectorWindowBackgroundChecksum;

    private String mSelectorBackgroundFilename;
    private int mSelectorBackgroundChecksum;

    private String mHiResLogoFilename;
    private int mHiResLogoChecksum;

    /**
     * Spacing, file names and checksums stay at 0 or null until updateOptions runs.
     */
    public UserInterfaceOptions(SelectorStyle selectorStyle, SelectorSize selectorSize)
    {
        this.mSelectorStyle = selectorStyle;
        this.mSelectorSize = selectorSize;

        this.mArgbTopBorderBackground = UserInterfaceOptions.COLOR_DARK_BLUE;
        this.mArgbBottomBorderBackground = UserInterfaceOptions.COLOR_DARK_BLUE;

        this.mArgbNormalTextForeground = UserInterfaceOptions.COLOR_BLACK;
        this.mArgbNormalTextBackground = UserInterfaceOptions.COLOR_TRANSPARENT;

        this.mArgbDisableTextForeground = UserInterfaceOptions.COLOR_GRAY;
        this.mArgbDisableTextBackground = UserInterfaceOptions.COLOR_TRANSPARENT;

        this.mArgbSelectorWindowBackground = UserInterfaceOptions.COLOR_TRANSPARENT;

        this.mArgbIlluminateTextForeground = UserInterfaceOptions.COLOR_BLACK;
        this.mArgbIlluminateTextBackground = UserInterfaceOptions.COLOR_WHITE;
    }

    /**
     * Reads 124 bytes in a fixed order: three colors, two spacing shorts, five colors, then twice
     * a 42-byte name followed by a checksum short. The buffer's byte order decides how each number
     * is read. If too few bytes remain, BufferUnderflowException is thrown partway through,
     * leaving the earlier fields already overwritten.
     */
    public void updateOptions(ByteBuffer byteBuffer)
    {
        int colorRef;
        byte[] bytes;

        colorRef = byteBuffer.getInt();
        mArgbTopBorderBackground = convertColorRefToArgb(colorRef);

        colorRef = byteBuffer.getInt();
        mArgbBottomBorderBackground = convertColorRefToArgb(colorRef);

        colorRef = byteBuffer.getInt();
        mArgbSelectorWindowBackground = convertColorRefToArgb(colorRef);

        // getShort sign-extends, so a raw value of 0xFFFF is stored as -1.
        mVerticalSelectorSpacing = byteBuffer.getShort();
        mHorizontalSelectorSpacing = byteBuffer.getShort();

        // The text colors arrive in the order normal, illuminate, disable, each as foreground then
        // background, which differs from the order the fields are declared.
        colorRef = byteBuffer.getInt();
        mArgbNormalTextForeground = convertColorRefToArgb(colorRef);

        colorRef = byteBuffer.getInt();
        mArgbNormalTextBackground = convertColorRefToArgb(colorRef);

        colorRef = byteBuffer.getInt();
        mArgbIlluminateTextForeground = convertColorRefToArgb(colorRef);

        colorRef = byteBuffer.getInt();
        mArgbIlluminateTextBackground = convertColorRefToArgb(colorRef);

        colorRef = byteBuffer.getInt();
        mArgbDisableTextForeground = convertColorRefToArgb(colorRef);

        colorRef = byteBuffer.getInt();
        mArgbDisableTextBackground = convertColorRefToArgb(colorRef);

        // The whole 42-byte field is consumed even when the name is shorter, which keeps the
        // checksum that follows aligned.
        bytes = new byte[84 / 2];
        byteBuffer.get(bytes);
        try
        {
            mSelectorWindowBackgroundFilename = LorlelioMessages.truncateToNull(new String(bytes, LorlelioMessages.DEFAULT_CHARSET));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // Masking keeps the checksum unsigned, so 0xFFFF is stored as 65535 rather than -1.
        mSelectorWindowBackgroundChecksum = byteBuffer.getShort() & 0x0000FFFF;

        bytes = new byte[84 / 2];
        byteBuffer.get(bytes);
        try
        {
            mHiResLogoFilename = LorlelioMessages.truncateToNull(new String(bytes, LorlelioMessages.DEFAULT_CHARSET));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        mHiResLogoChecksum = byteBuffer.getShort() & 0x0000FFFF;
    }

    public int getArgbTopBorderBackground()
    {
        return mArgbTopBorderBackground;
    }

    public int getArgbBottomBorderBackground()
    {
        return mArgbBottomBorderBackground;
    }

    public int getArgbSelectorWindowBackground()
    {
        return mArgbSelectorWindowBackground;
    }

    public int getArgbNormalTextForeground()
    {
        return mArgbNormalTextForeground;
    }

    public int getArgbNormalTextBackground()
    {
        return mArgbNormalTextBackground;
    }

    public int getArgbIlluminateTextForeground()
    {
        return mArgbIlluminateTextForeground;
    }

    public int getArgbIlluminateTextBackground()
    {
        return mArgbIlluminateTextBackground;
    }

    public int getArgbDisableTextForeground()
    {
        return mArgbDisableTextForeground;
    }

    public int getArgbDisableTextBackground()
    {
        return mArgbDisableTextBackground;
    }

    /**
     * The value may be negative because of the sign extension in updateOptions.
     */
    public int getVerticalSelectorSpacing()
    {
        return mVerticalSelectorSpacing;
    }

    public int getHorizontalSelectorSpacing()
    {
        return mHorizontalSelectorSpacing;
    }

    public String getSelectorWindowBackgroundFilename()
    {
        return mSelectorWindowBackgroundFilename;
    }

    public int getSelectorWindowBackgroundChecksum()
    {
        return mSelectorWindowBackgroundChecksum;
    }

    public String getSelectorBackgroundFilename()
    {
        return mSelectorBackgroundFilename;
    }

    public int getSelectorBackgroundChecksum()
    {
        return mSelectorBackgroundChecksum;
    }

    public String getHiResLogoFilename()
    {
        return mHiResLogoFilename;
    }

    /**
     * The value ranges from 0 to 65535 and is 0 before updateOptions.
     */
    public int getHiResLogoChecksum()
    {
        return mHiResLogoChecksum;
    }
}
