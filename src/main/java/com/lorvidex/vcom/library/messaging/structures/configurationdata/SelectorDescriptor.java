/*
 * Holds one 10-byte selector record: label id, selector type, option flags, a two-byte hot key, a
 * signed 4-bit gain step and three reserved bytes. The buffer constructor decodes the record, and
 * toByteArray writes it back in little-endian order. equals and hashCode compare only the label id
 * and the type, which is how SelectorConfiguration matches records across reconfigurations.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents a SelectorDescriptor.
 */
public class SelectorDescriptor {
    public short labelId;
    public SelectorType selectorType;
    public boolean latchDisable;
    public boolean ifbDestination;
    public boolean isoDestination;
    public boolean noSpeakerDim;
    public boolean alwaysOnVisible;
    public boolean alwaysOnInvisible;
    public HotKey hotKey;
    public byte audioReceiveLevelGainStep;
    byte[] ucReserved = new byte[3];

    public SelectorDescriptor() {
    }

    public SelectorDescriptor(ByteBuffer byteBuffer)
    {
        labelId     = byteBuffer.getShort();
        selectorType = SelectorType.get( byteBuffer.get() );
        // A label id of -1 marks a spacer; its type byte is overridden, so every spacer has the
        // SPACER type.
        if ( labelId == -1 )  {
            this.selectorType = SelectorType.SPACER;
        }
        // Bits 0x01 through 0x20 give the six options in field order; higher bits are ignored.
        byte buttonOptions  = byteBuffer.get();
        latchDisable            = ( buttonOptions & 0x01 ) != 0;
        ifbDestination          = ( buttonOptions & 0x02 ) != 0;
        isoDestination          = ( buttonOptions & 0x04 ) != 0;
        noSpeakerDim            = ( buttonOptions & 0x08 ) != 0;
        alwaysOnVisible         = ( buttonOptions & 0x10 ) != 0;
        alwaysOnInvisible       = ( buttonOptions & 0x20 ) != 0;
        hotKey                  = new HotKey(byteBuffer);
        byte audioReceiveLevelGainByte = byteBuffer.get();
        // Only the low nibble carries the gain step. For example, byte 0x0E keeps nibble 0x0E, is
        // above 7, and is sign-extended with 0xF0 to 0xFE, which is -2; byte 0x03 stays 3.
        byte audioReceiveLevelGainNibble = (byte) (audioReceiveLevelGainByte & 0x0f );

        // check for negative [step change]
        if ( audioReceiveLevelGainByte > 0x7 ) {
            // Convert to negative value from 4-bit 2's complement
            audioReceiveLevelGainStep = (byte)( audioReceiveLevelGainNibble | 0xf0);
        } else {
            audioReceiveLevelGainStep       = audioReceiveLevelGainNibble;
        }

        // skip the reserved bytes
        byteBuffer.get( new byte[3] );
    }

    public byte[] toByteArray () {
        ByteBuffer bb = ByteBuffer.allocate( 10 );
        bb.order( ByteOrder.LITTLE_ENDIAN );
        bb.putShort( labelId );
        // selectorType and hotKey must be set before this call, because the no-argument
        // constructor leaves both null.
        bb.put( selectorType.toByte() );
        byte buttonOptions = 0;

        if( latchDisable ) {
            buttonOptions |= 0x01;
        }
        if( ifbDestination ) {
            buttonOptions |= 0x02;
        }
        if( isoDestination ) {
            buttonOptions |= 0x04;
        }
        if( noSpeakerDim ) {
            buttonOptions |= 0x08;
        }
        if( alwaysOnVisible ) {
            buttonOptions |= 0x10;
        }
        if( alwaysOnInvisible ) {
            buttonOptions |= 0x20;
        }
        bb.put( buttonOptions );
        bb.put( hotKey.toByteArray() );
        byte audioReceiveLevelGainByte;
        // A negative step keeps only its low nibble, the inverse of the decoding in the
        // constructor: -2 becomes 0x0E.
        if ( (int) audioReceiveLevelGainStep < 0 ) {
            // Convert to 4-bit 2's complement value
            audioReceiveLevelGainByte = (byte)( audioReceiveLevelGainStep & 0x0f);
        } else {
            audioReceiveLevelGainByte = audioReceiveLevelGainStep;
        }
        bb.put( audioReceiveLevelGainByte );
        bb.put( new byte[3] );
        return bb.array();
    }

    public boolean isSpacer ( ) {
        return ( labelId == -1 );
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal descriptors always produce the
        // same hash.
        final int prime = 31;

        int result = 1;
        result = prime * result + labelId;
        result = prime * result + ( ( selectorType == null ) ? 0 : selectorType.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // The classes must match exactly, so a plain SelectorDescriptor never equals a
        // ClientSelectorDescriptor with the same label and type.
        if( getClass() != obj.getClass() )
            return false;
        SelectorDescriptor other = (SelectorDescriptor)obj;
        if( labelId != other.labelId )
            return false;
        if( selectorType != other.selectorType )
            return false;
        return true;
    }
};
