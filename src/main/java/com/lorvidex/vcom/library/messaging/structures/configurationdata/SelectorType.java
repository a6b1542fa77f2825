/*
 * Maps each one-byte selector code to its enum constant and back. The static block fills a
 * byte-keyed table once at class load. get looks a code up in that table, and toByte returns a
 * constant's code.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

public enum SelectorType
{
    UNKNOWN((byte)-1),
    SPACER( (byte)0x00 ),
    TALK( (byte)0x01 ),
    LISTEN( (byte)0x02 ),
    TALK_LISTEN( (byte)0x03 );

    private final byte value;

    SelectorType( byte val )
    {
    value = val;
    }

    private static final HashMap<Byte, SelectorType> mapping = new HashMap<Byte, SelectorType>();

    static
    {
    for ( SelectorType code : SelectorType.values() )
        {
            mapping.put( code.value, code );
        }
    }

    /**
     * Any byte without a constant, such as 0x04, logs a warning and yields UNKNOWN, so the result
     * is never null.
     */
    public static SelectorType get( byte val )
    {
    SelectorType code = mapping.get( val );

    if ( code == null )
        {
            Debug.outputDebugMessage("Warning: unknown SelectorType");
        code = UNKNOWN;
        }

    return code;
    }

    public byte toByte()
    {
    return value;
    }
}
