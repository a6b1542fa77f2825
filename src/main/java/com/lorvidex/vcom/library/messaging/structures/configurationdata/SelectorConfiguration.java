/*
 * Decodes a selector configuration message: a fixed header followed by selector records. The
 * records rebuild the caller's master descriptor list in place, so every holder of that list sees
 * the new layout. State from the previous list is carried over to matching entries, and selectors
 * that disappear while listening or talking lower the client's listen and talk counts. toByteArray
 * re-encodes only the header, in little-endian order.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.types.LabelInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class represents the SelectorConfigurationMessage.
 */
public class SelectorConfiguration {
    private byte                    selectorActivationMethod;
    private short                   selectorActivationDetail;
    private byte                    ucReserved[] = new byte[20];
    private short                   numSelectors;
    private short                   buttonsPerRow;

    /**
     * This is constructor for SelectorConfiguration.
     *
     * @param byteBuffer the message data
     * @param masterSelectorDescriptorList the master list of selector descriptors
     * @param client the client this applies to
     */
    public SelectorConfiguration ( ByteBuffer byteBuffer, CopyOnWriteArrayList< ClientSelectorDescriptor > masterSelectorDescriptorList, Client client ) {
        // The header holds the activation method, one padding byte, the activation detail, 20
        // reserved bytes, the selector count and buttons per row, 28 bytes in all. Multi-byte
        // fields use whatever byte order the caller set on the buffer.
        selectorActivationMethod = byteBuffer.get();
        // padding byte
        byteBuffer.get();
        selectorActivationDetail = byteBuffer.getShort();
        byteBuffer.get( ucReserved );
        numSelectors = byteBuffer.getShort();
        buttonsPerRow = byteBuffer.getShort();
        @SuppressWarnings( "unchecked" )
        LinkedHashMap< Short, LabelInfo > labelInfomap = (LinkedHashMap< Short, LabelInfo >)client.getClientData( ClientMessageType.GET_LABEL_INFO_MAP, null );

        //we need a copy of the masterSelectorDescriptorList (with the rx/tx information intact)
        @SuppressWarnings( "unchecked" )
        CopyOnWriteArrayList< ClientSelectorDescriptor > savedSelectorDescriptorList = (CopyOnWriteArrayList< ClientSelectorDescriptor >) masterSelectorDescriptorList.clone();

        //clear the masterSelectorDescriptorList for recreating
        masterSelectorDescriptorList.clear();

        // Every remaining byte is read as selector records, so the buffer's limit must end at the
        // last record; numSelectors from the header does not bound this loop.
        while( byteBuffer.remaining() > 0 ) {
            SelectorDescriptor selectorDescriptor = new ClientSelectorDescriptor( byteBuffer );
            ClientSelectorDescriptor clientSelectorDescriptor;
            if ( selectorDescriptor.labelId != -1 ) {
                // A record equal to one already added in this pass is merged into that entry
                // through update rather than added again, so repeats collapse into one entry.
                if ( masterSelectorDescriptorList.contains ( selectorDescriptor ) ) {
                    clientSelectorDescriptor = masterSelectorDescriptorList.get ( masterSelectorDescriptorList.indexOf( selectorDescriptor ) );
                    clientSelectorDescriptor.update ( selectorDescriptor );
                } else {
                    masterSelectorDescriptorList.add( new ClientSelectorDescriptor( selectorDescriptor ) );
                }
            } else {
                // Spacers, with label id -1, are appended every time, so each keeps its own
                // position in the layout.
                masterSelectorDescriptorList.add( new ClientSelectorDescriptor( selectorDescriptor ) );
            }
        }

        //loop through the new masterSelectorDescriptorList and pull rx/tx data from the savedSelectorDescriptorList into it
        for ( ClientSelectorDescriptor clientSelectorDescriptor : masterSelectorDescriptorList ) {
            // Matching uses equals against the snapshot taken before the clear. The snapshot still
            // holds the old descriptor objects, so their state can be copied into the new ones.
            if ( savedSelectorDescriptorList.contains ( clientSelectorDescriptor ) ) {
                ClientSelectorDescriptor savedSelectorDescriptor = savedSelectorDescriptorList.get( savedSelectorDescriptorList.indexOf( clientSelectorDescriptor ) );
                clientSelectorDescriptor.copyFrom( savedSelectorDescriptor );
                // After the copy, a lock is kept only on selectors flagged always-on visible or
                // always-on invisible; any other locked selector is unlocked.
                if ( clientSelectorDescriptor.isLocked() && !clientSelectorDescriptor.alwaysOnInvisible && !clientSelectorDescriptor.alwaysOnVisible ) {
                    clientSelectorDescriptor.setLocked( false );
                }
            }
        }

        //loop through the savedSelectorDescriptorList and see if we are dropping any selector that was being listened or talked
        for ( ClientSelectorDescriptor clientSelectorDescriptor : savedSelectorDescriptorList ) {
            // Each former selector with no equal in the new list gives back its listen and talk
            // counts. Without this, the client's counters would keep counting selectors that are
            // no longer listed.
            if ( !masterSelectorDescriptorList.contains( clientSelectorDescriptor ) ) {
                if( clientSelectorDescriptor.isRxOn() ) {
                    client.modifyListenOn ( -1 );
                }
                if( clientSelectorDescriptor.isTxOn() ) {
                    client.modifyTalkOn ( -1 );
                }
            }
        }
    }

    public byte getSelectorActivationMethod() {
        return this.selectorActivationMethod;
    }

    public short getSelectorActivationDetail() {
        return this.selectorActivationDetail;
    }

    /**
     * Returns the internal array, so changes made through it appear in the next toByteArray.
     */
    public byte[] getUcReserved() {
        return this.ucReserved;
    }

    public short getNumSelectors() {
        return this.numSelectors;
    }

    public short getButtonsPerRow() {
        return this.buttonsPerRow;
    }

    public void setButtonsPerRow( short buttonsPerRow ) {
        this.buttonsPerRow = buttonsPerRow;
    }

    /**
     * Changes only the header count; the master descriptor list is not touched.
     */
    public void incrementNumSelectors() {
        this.numSelectors ++;
    }

    public byte[] toByteArray () {
        // 28 bytes matches the header the constructor reads: 1 + 1 padding + 2 + 20 + 2 + 2.
        ByteBuffer byteBuffer = ByteBuffer.allocate( 28 );
        byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

        byteBuffer.put( selectorActivationMethod );
        byteBuffer.put( ( byte ) 0 );
        byteBuffer.putShort( selectorActivationDetail );
        byteBuffer.put( ucReserved );
        byteBuffer.putShort( numSelectors );
        byteBuffer.putShort( buttonsPerRow );
        return byteBuffer.array();
    }
}
