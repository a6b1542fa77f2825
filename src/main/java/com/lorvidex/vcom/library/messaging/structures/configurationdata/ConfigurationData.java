package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.lorvidex.vcom.library.types.LabelType;
import com.lorvidex.vcom.library.types.LorlelioDefines;
import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class manages internal configuration data.  This encapsulates several classes that manage independent pieces
 * of data provided in the configuration message.
 *
 */
public class ConfigurationData {

    private AudioOptions                audioOptions;
    private ClientOptions               clientOptions;
    private SelectorConfiguration       selectorConfiguration;
    private Client                      client;
    private SystemOptions               systemOptions;
    private UserInterfaceOptions        userInterfaceOptions;

    private static String convertIpToString( long ipAddress ) {
        return( ipAddress & 0xff ) + "." + ( ( ipAddress >> 8 ) & 0xff ) + "." + ( ( ipAddress >> 16 ) & 0xff ) + "." + ( ( ipAddress >> 24 ) & 0xff );
    }
    /**
     * This method processes a label info message and updates the label map.
     *
     * @param labelID    the Label ID for the label contained in the message
     * @param byteBuffer the ByteBuffer containing the message
     * @param map        the LinkedHashMap that is to store the information contained in the message
     * @param client     the owner of all this data
     */
    public static void updateLabelMap ( short labelID, ByteBuffer byteBuffer, LinkedHashMap< Short, LabelInfo > map, Client client ) {
        // A label with ID -1 is never stored. A later label with the same ID replaces the earlier
        // map entry. A decoding failure is printed and leaves the map unchanged.
        try {
            LabelInfo labelInfo = new LabelInfo( byteBuffer );
            if( labelInfo.getLabelId() != -1 ) {
                // Look for this client's clientSelectorName
                if( labelInfo.getLabelCategory().equals( LabelInfo.VcomLabelCategory.VCOM_CLIENT ) ) {
                    // This client's own label is found by label index, not by ID. Its name and ID
                    // are then copied onto the client before the label goes into the map.
                    if( labelInfo.getLabelIndex() == client.getClientLabelIndex() ) {
                        Debug.outputDebugMessage( "Found this client's label at label index " + labelInfo.getLabelIndex() + ", name = " + labelInfo.getSelectorName() );
                        client.setClientSelectorName( labelInfo.getSelectorName() );
                        client.setClientLabelId( labelInfo.getLabelId() );
                    }
                }
                map.put( labelInfo.getLabelId(), labelInfo );
            }
        } catch( UnsupportedEncodingException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Audio options, client options and the selector configuration stay null until their setters
     * run. Until then the getters return null, and the byte-array and hide-flag methods throw
     * NullPointerException.
     */
    public ConfigurationData ( Client client, UserInterfaceOptions.SelectorStyle selectorStyle, UserInterfaceOptions.SelectorSize selectorSize ) {
        this.client = client;
        systemOptions = new SystemOptions();
        userInterfaceOptions = new UserInterfaceOptions( selectorStyle, selectorSize );
    }

    public SelectorConfiguration getSelectorConfiguration () {
        return selectorConfiguration;
    }

    public AudioOptions getAudioOptions() {
        return audioOptions;
    }

    public byte[] getClientAudioData() {
        return audioOptions.toByteArray();
    }

    public byte[] getClientOptionData() {
        return clientOptions.toByteArray();
    }

    public ClientOptions getClientOptions() {
        return clientOptions;
    }

    public UserInterfaceOptions getUserInterfaceOptions() {
        return userInterfaceOptions;
    }

    public long getIpAddress() {
        return systemOptions.dwIpAddress;
    }

    public String getIpAddressAsString() {
        return convertIpToString( systemOptions.dwIpAddress );
    }

    public long getIpAddressForSecondaryServer() {
        return systemOptions.dwIpAddressForSecondaryServer;
    }

    public String getIpAddressForSecondaryServerAsString() {
        return convertIpToString( systemOptions.dwIpAddressForSecondaryServer );
    }

    public int getIpPortForAudio() {
        return systemOptions.wIpPortForAudio;
    }

    public int getIpPortForData() {
        return systemOptions.wIpPortForData;
    }

    public int getIpPortForSecondaryServerAudio() {
        return systemOptions.wIpPortForSecondaryServerAudio;
    }

    public int getIpPortForSecondaryServerData() {
        return systemOptions.wIpPortForSecondaryServerData;
    }

    public void setSelectorConfiguration ( SelectorConfiguration selectorConfiguration ) {
        this.selectorConfiguration = selectorConfiguration;
    }

    public SystemOptions getSystemOptions() {
        return systemOptions;
    }

    public void setAudioOptions( ByteBuffer byteBuffer ) {
        audioOptions = new AudioOptions( byteBuffer );
    }

    public void setClientOptions( ByteBuffer byteBuffer ) {
        clientOptions = new ClientOptions( byteBuffer );
    }

    public void setHideDisabledSelectors( boolean hideDisabledSelectors ) {
        clientOptions.setHideDisabledSelectors( hideDisabledSelectors );
    }

    public void setHideSelectorLegends( boolean hideSelectorLegends ) {
        clientOptions.setHideSelectorLegends( hideSelectorLegends );
    }

    public void setIpAddress( int address ) {
        systemOptions.dwIpAddress = address;
    }

    /**
     * This method attempts to resolve the provided IP address using two different methods.
     *   1st: assume the input string is a dot-quad IP-address
     *   2nd: get the IP addresses using a DNS lookup
     * If neither method succeeds, the stored IP address is left unchanged.
     * @param sIpAddress a String that is the URL or dot-quad IP address of the requested IP address
     * @return false if the IP address is resolved, true otherwise
     */
    public boolean setIpAddress ( String sIpAddress ) {
        // The return value is inverted: false means resolved and stored, true means the lookup
        // failed. A null from getByteAddress falls back to InetAddress.getByName, which may block
        // on a DNS query.
        InetAddress inetAddress;
        byte[] address = Client.getByteAddress( sIpAddress );

        try {
            if ( address != null ) {
                inetAddress = InetAddress.getByAddress( address );
            } else {
                inetAddress = InetAddress.getByName( sIpAddress );
            }
        } catch ( UnknownHostException e ) {
            Debug.outputDebugMessage( e.getMessage() );
            return true;
        }

        byte[] addressParts = inetAddress.getAddress();
        int byte1 = Integer.valueOf( addressParts[0] & 0xFF );
        int byte2 = Integer.valueOf( addressParts[1] & 0xFF ) << 8;
        int byte3 = Integer.valueOf( addressParts[2] & 0xFF ) << 16;
        int byte4 = Integer.valueOf( addressParts[3] & 0xFF ) << 24;
        systemOptions.dwIpAddress = byte1 + byte2 + byte3 + byte4;

        return false;
    }

    public void setIpAddressForSecondaryServer( int address ) {
        systemOptions.dwIpAddressForSecondaryServer = address;
    }

    /**
     * Accepts only a dotted quad, with no DNS fallback. A host name throws NumberFormatException,
     * and the four-part check runs only when assertions are enabled.
     */
    public void setIpAddressForSecondaryServer( String sIpAddress ) {
        String[] addressParts = sIpAddress.split( "\\." );
        assert( addressParts.length == 4 );

        int byte1 = Integer.valueOf(addressParts[0]);
        int byte2 = Integer.valueOf(addressParts[1]) << 8;
        int byte3 = Integer.valueOf(addressParts[2]) << 16;
        int byte4 = Integer.valueOf(addressParts[3]) << 24;
        systemOptions.dwIpAddressForSecondaryServer = byte1 + byte2 + byte3 + byte4;
    }

    public void setIpPortForAudio( int port ) {
        systemOptions.wIpPortForAudio = port;
    }

    public void setIpPortForData( int port ) {
        systemOptions.wIpPortForData = port;
    }

    public void setIpPortForSecondaryServerAudio( int port ) {
        systemOptions.wIpPortForSecondaryServerAudio = port;
    }

    public void setIpPortForSecondaryServerData( int port ) {
        systemOptions.wIpPortForSecondaryServerData = port;
    }

    public void setLabelList( short messageDetail, ByteBuffer byteBuffer ) {
        Debug.outputDebugMessage( "Creating " + messageDetail + " labels" );
        for( int i = 0; i < messageDetail; i++ ) {
            try {
                LabelInfo labelInfo = new LabelInfo( byteBuffer );
                Debug.outputDebugMessage( labelInfo.getSelectorName() );
            } catch( UnsupportedEncodingException e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fields are read in fixed wire order with no padding, consuming exactly 145 bytes: 18 shorts,
     * 14 ints, 2 single bytes and the 51-byte domain name. A shorter buffer throws
     * BufferUnderflowException. The caller's buffer order decides endianness.
     */
    public void setSystemOptions( ByteBuffer byteBuffer ) {
        // Shorts are masked to 0..65535 and ints to 0..4294967295 in a long, so ports and
        // addresses are never negative.
        systemOptions.wIpPortForAudio = byteBuffer.getShort() & 0xFFFF;
        systemOptions.wAudioMixSampleRateInHz = byteBuffer.getShort() & 0xFFFF;
        systemOptions.dwVoiceActivityIndicationTextColor = byteBuffer.getInt() & 0xFFFFFFFFL;
        systemOptions.dwVoiceActivityIndicationBackgroundColor = byteBuffer.getInt() & 0xFFFFFFFFL;
        systemOptions.wIpPortForData = byteBuffer.getShort() & 0xFFFF;
        systemOptions.dwIpAddress = byteBuffer.getInt() & 0xFFFFFFFFL;
        systemOptions.wIpPortForSecondaryServerData = byteBuffer.getShort() & 0xFFFF;
        systemOptions.dwIpAddressForSecondaryServer = byteBuffer.getInt() & 0xFFFFFFFFL;
        // The gain step is kept as a signed byte, unlike the surrounding unsigned fields.
        systemOptions.cAudioOutputLevelGainStep = byteBuffer.get();
        systemOptions.wIpPortForSecondaryServerAudio = byteBuffer.getShort() & 0xFFFF;
        systemOptions.wIpPortForSip = byteBuffer.getShort() & 0xFFFF;
        // The 51 bytes are decoded as UTF-8 and cut at the first NUL of the zero padding.
        byte []buffer = new byte[51];
        byteBuffer.get( buffer );
        systemOptions.szSipDomainName = LorlelioMessages.truncateToNull( new String ( buffer, StandardCharsets.UTF_8 ) );
        systemOptions.wIpPortForRtpAudioBase = byteBuffer.getShort() & 0xFFFF;
        systemOptions.wIpPortForFailoverData = byteBuffer.getShort() & 0xFFFF;
        systemOptions.dwIpAddressOfNatForPrimaryServer = byteBuffer.getInt() & 0xFFFFFFFFL;
        systemOptions.dwIpAddressOfNatForSecondaryServer = byteBuffer.getInt() & 0xFFFFFFFFL;
        systemOptions.dwIpAddressOfInterfaceForTelexTrunkMaster = byteBuffer.getInt() & 0xFFFFFFFFL;
        systemOptions.dwIpAddressForTelexTrunkMasterMain = byteBuffer.getInt() & 0xFFFFFFFFL;
        systemOptions.wIpPortForTelexTrunkMasterMain = byteBuffer.getShort() & 0xFFFF;
        systemOptions.dwIpAddressOfInterfaceForDelecOratis = byteBuffer.getInt() & 0xFFFFFFFFL;
        systemOptions.dwIpAddressForDelecOratis = byteBuffer.getInt() & 0xFFFFFFFFL;
        systemOptions.wIpPortForDelecOratisData = byteBuffer.getShort() & 0xFFFF;
        systemOptions.dwIpAddressForMasterVcomTrunkingServer = byteBuffer.getInt() & 0xFFFFFFFFL;
        systemOptions.wIpPortForMasterVcomTrunkingServerData = byteBuffer.getShort() & 0xFFFF;
        systemOptions.wFailoverActivationDelay = byteBuffer.getShort() & 0xFFFF;
        systemOptions.eAutomaticFailbackType = SystemOptions.AutomaticFailbackType.get( byteBuffer.get() );
        systemOptions.wAutomaticFailbackTimeHours = byteBuffer.getShort() & 0xFFFF;
        systemOptions.wAutomaticFailbackTimeMinutes = byteBuffer.getShort() & 0xFFFF;
        systemOptions.dwIpAddressForVcomVideoRouter = byteBuffer.getInt() & 0xFFFFFFFFL;
        systemOptions.wIpPortForVcomVideoRouterRtsp = byteBuffer.getShort() & 0xFFFF;
        systemOptions.wIpPortForVcomVideoRouterRtspAndRtpOverHttp = byteBuffer.getShort() & 0xFFFF;
        systemOptions.dwIpAddressForTelexTrunkMasterBackup = byteBuffer.getInt() & 0xFFFFFFFFL;
        systemOptions.wIpPortForTelexTrunkMasterBackup = byteBuffer.getShort() & 0xFFFF;
        systemOptions.dwIpAddressForGeoMappingServer = byteBuffer.getInt() & 0xFFFFFFFFL;
        systemOptions.wIpPortForGeoMappingServer = byteBuffer.getShort() & 0xFFFF;
    }

    /**
     * This method changes the per-selector audio gain and performs a rollover to other selectors if necessary.
     *
     * @param clientSelectorDescriptor the ClientSelectorDescriptor identifying the selector for which to modify the audio gain
     * @param siVolumeDelta short indicating the change in the audio gain step
     * @return boolean indicating if other selectors were changed due to a rollover
     */
    public boolean changeSelectorAudioReceiveLevelGain( ClientSelectorDescriptor clientSelectorDescriptor, short siVolumeDelta ) {
        // Effective gain is system step + client output level + selector step, and a selector only
        // moves while that sum is inside -3..3. When a selector at +3 or more is raised, or one at
        // -3 or less is lowered while every other label's step is below 0, the other selectors
        // are moved the opposite way instead. Returns true whenever that branch runs, even if
        // clamping left every other selector unchanged.
        @SuppressWarnings( "unchecked" )
        LinkedHashMap< Short, LabelInfo > map = (LinkedHashMap< Short, LabelInfo >)client.getClientData( ClientMessageType.GET_LABEL_INFO_MAP, null );

        // Only fields of the listed descriptors are changed; the list itself is never modified
        // here.
        CopyOnWriteArrayList< ClientSelectorDescriptor > selectorList = client.getDisplayedSelectorList();
        // Check for rollover of any other selectors
        boolean bChangeAllOtherGains = false;
        int systemPlusClientAudioOutputLevelGainStep = systemOptions.cAudioOutputLevelGainStep + audioOptions.cAudioOutputLevel;
        int adjustedSelectorReceiveLevelGainStep = systemPlusClientAudioOutputLevelGainStep + clientSelectorDescriptor.audioReceiveLevelGainStep;

        if( ( siVolumeDelta > 0 ) && ( adjustedSelectorReceiveLevelGainStep >= LorlelioDefines.MAXIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP ) ) {
            bChangeAllOtherGains = true;
        } else if( ( siVolumeDelta < 0 ) && ( adjustedSelectorReceiveLevelGainStep <= LorlelioDefines.MINIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP ) ) {
            bChangeAllOtherGains = true;
            for( int i = 0; i < selectorList.size(); i++ ) {
                if( selectorList.get( i ) != clientSelectorDescriptor ) {
                    if( selectorList.get( i ).labelId != clientSelectorDescriptor.labelId ) {
                        if( selectorList.get( i ).audioReceiveLevelGainStep >= 0 ) {
                            // We have found at least one selector greater than or equal to zero, so don't change all others
                            bChangeAllOtherGains = false;
                            break;
                        }
                    }
                }
            }
        }

        if( bChangeAllOtherGains ) {
            // Change all other selectors simultaneously
            short stepDelta = (short)( - siVolumeDelta );

            for( int i = 0 ; i < selectorList.size() ; i++ ) {
                // Segments that share the target's label are also shifted here, but the final loop
                // overwrites them with the target's value.
                if( selectorList.get( i ) != clientSelectorDescriptor ) {
                    int adjustedOtherSelectorReceiveLevelGainStep = systemPlusClientAudioOutputLevelGainStep + selectorList.get( i ).audioReceiveLevelGainStep;
                    // A step is applied only while the effective gain is still inside the range in
                    // that direction. For example, with system+client at 1, a stored step of 2 is
                    // not raised further.
                    if( (  ( stepDelta < 0 ) && ( adjustedOtherSelectorReceiveLevelGainStep > LorlelioDefines.MINIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP ) ) ||
                        (  ( stepDelta > 0 ) && ( adjustedOtherSelectorReceiveLevelGainStep < LorlelioDefines.MAXIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP ) ) )
                    {
                        selectorList.get( i ).audioReceiveLevelGainStep += stepDelta;
                    }
                }
            }
        } else if( (  ( siVolumeDelta < 0 ) && ( adjustedSelectorReceiveLevelGainStep > LorlelioDefines.MINIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP ) ) ||
                   (  ( siVolumeDelta > 0 ) && ( adjustedSelectorReceiveLevelGainStep < LorlelioDefines.MAXIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP ) ) )
        {
            clientSelectorDescriptor.audioReceiveLevelGainStep += siVolumeDelta;
        }

        // Update all segments of this selector with the new audio receive level gain value
        for( int i = 0; i < selectorList.size(); i++ ) {
            if( selectorList.get( i ) != clientSelectorDescriptor ) {
                if( selectorList.get( i ).labelId == clientSelectorDescriptor.labelId ) {
                    selectorList.get( i ).audioReceiveLevelGainStep = clientSelectorDescriptor.audioReceiveLevelGainStep;
                }
            }
        }
        return bChangeAllOtherGains;
    }

    /**
     * Sets every stored step to 0, so each selector's effective gain becomes system step + client
     * output level.
     */
    public void resetAudioReceiveLevelGain () {
        CopyOnWriteArrayList< ClientSelectorDescriptor > selectorList = client.getDisplayedSelectorList();

        for ( ClientSelectorDescriptor selector : selectorList ) {
            selector.audioReceiveLevelGainStep = 0;
        }
    }

    /**
     * Indicates if the label type is of SIP type.
     *
     * @param labelType  the label type
     * @return boolean indicating if the label is one of the SIP types
     */
    public static boolean IsSipDevice( LabelType labelType ) {
        // A null labelType throws NullPointerException.
        return labelType.equals(  LabelType.SIP_HARDPHONE ) || labelType.equals( LabelType.SIP_SOFTPHONE )
                || labelType.equals( LabelType.SIP_TELEPHONE_ADAPTER ) || labelType.equals( LabelType.SIP_TELEPHONE_INTERFACE );
    }

    /**
     * This method returns the selector name from the label info.  The descending order of search is:
     *   1. Listen only name if the selector type is "listen"
     *   2. Selector Name
     *   3. Long name if it is longer than 4 characters
     *   4. Short name
     *
     *   @param selectorDescriptor the selector descriptor to display
     *   @param labelInfo the label info for the selector
     */
    public static String getLabelSelectorName( SelectorDescriptor selectorDescriptor, LabelInfo labelInfo ) {
        // Returns null for a null labelInfo; selectorDescriptor is not read in that case. A long
        // name of 1 to 4 characters is passed over in favour of the short name.
        String labelName = "";
        if ( labelInfo == null ) {
            labelName = null;
        } else if ( selectorDescriptor.selectorType.equals( SelectorType.LISTEN ) && !labelInfo.getSelectorListenOnlyName().isEmpty() ) {
            labelName = labelInfo.getSelectorListenOnlyName();
        } else if ( !labelInfo.getSelectorName().isEmpty() ) {
            labelName = labelInfo.getSelectorName();
        } else if ( labelInfo.getExternalNameLong().length() > 4 ) {
            labelName = labelInfo.getExternalNameLong();
        } else {
            labelName = labelInfo.getExternalNameShort();
        }
        return labelName;
    }

}
