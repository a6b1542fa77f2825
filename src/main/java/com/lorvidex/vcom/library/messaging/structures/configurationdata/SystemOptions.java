package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

/**
 * Holds system-wide configuration values. Nothing in this class assigns the fields, so until they
 * are set elsewhere every number is 0, and szSipDomainName and eAutomaticFailbackType are null.
 */
public class SystemOptions {

    /**
     * Ports are kept in int and addresses in long, wide enough for unsigned 16-bit and 32-bit
     * values, so the full unsigned ranges fit without going negative.
     */
    protected int wIpPortForAudio;

    /**
     * Sample rate for audio mixing, in Hz.
     */
    protected int wAudioMixSampleRateInHz;

    /**
     * Text color of the voice activity indication.
     */
    protected long dwVoiceActivityIndicationTextColor;

    /**
     * Background color of the voice activity indication.
     */
    protected long dwVoiceActivityIndicationBackgroundColor;

    /**
     * User's audio output level gain step.
    */
    protected byte cAudioOutputLevelGainStep;

    /**
     * The SIP server port.
     */
    protected int wIpPortForSip;

    /**
     * SIP domain name
     */
    protected String szSipDomainName;

    protected long dwIpAddress;

    /**
     * The server's data port.
     */
    protected int wIpPortForData;

    /**
     * The backup server address.
     */
    protected long dwIpAddressForSecondaryServer;

    /**
     * The backup server's data port.
     */
    protected int wIpPortForSecondaryServerData;

    /**
     * The backup server's audio port.
     */
    protected int wIpPortForSecondaryServerAudio;

    /**
     * The base port for RTP audio.
     */
    protected int wIpPortForRtpAudioBase;

    /**
     * The Fail Over Server data port.
     */
    protected int wIpPortForFailoverData;

    /**
     * The NAT address of the primary server
     */
    protected long dwIpAddressOfNatForPrimaryServer;

    /**
     * The NAT address of the secondary server
     */
    protected long dwIpAddressOfNatForSecondaryServer;

    /**
     * The network interface address for the Telex trunk master
     */
    protected long dwIpAddressOfInterfaceForTelexTrunkMaster;

    /**
     *  IP Address of telex trunk master
     */
    protected long dwIpAddressForTelexTrunkMasterMain;

    /**
     * Port of telex trunk master
     */
    protected int wIpPortForTelexTrunkMasterMain;

    /**
     * The network interface address for Delec Oratis
     */
    protected long dwIpAddressOfInterfaceForDelecOratis;

    /**
     * The Delec Oratis Server Address
     */
    protected long dwIpAddressForDelecOratis;

    /**
     * The Delec Oratis Server Port
     */
    protected int wIpPortForDelecOratisData;

    /**
     * Master VCOM Trunking Server IP address
     */
    protected long dwIpAddressForMasterVcomTrunkingServer;

    /**
     * Master VCOM Trunking Server Port
     */
    protected int wIpPortForMasterVcomTrunkingServerData;

    /**
     * Delay before failover to the backup server
     */
    protected int wFailoverActivationDelay;

    /**
     * Automatic Failback Type
     * (Off | Relative | Fixed-Time);
     * valid values = 0 (Off); = 1 (relative) ; = 2 (fixed)
     */
    protected AutomaticFailbackType eAutomaticFailbackType;

    /**
     * hour to do auto failback
     */
    protected int wAutomaticFailbackTimeHours ;

    /**
     * min to do auto failback
     */
    protected int wAutomaticFailbackTimeMinutes;

    protected long dwIpAddressForVcomVideoRouter;
    protected int wIpPortForVcomVideoRouterRtsp;
    protected int wIpPortForVcomVideoRouterRtspAndRtpOverHttp;

    /**
     * Backup Telex trunk master server address
     */
    protected long dwIpAddressForTelexTrunkMasterBackup;

    /**
     * Backup Telex trunk master server port
     */
    protected int wIpPortForTelexTrunkMasterBackup;

    /**
     * The IP Address of GEO Mapping Server
     */
    protected long dwIpAddressForGeoMappingServer;

    /**
     * The IP Port of GEO Mapping Server
     */
    protected int wIpPortForGeoMappingServer;

    //System Options constructor
    public SystemOptions()
    {
    };

    public int getwIpPortForAudio() { return wIpPortForAudio; }

    public int getwAudioMixSampleRateInHz() { return wAudioMixSampleRateInHz; }

    /**
     * Colors are returned as stored, with no byte reordering or alpha handling applied here.
     */
    public long getDwVoiceActivityIndicationTextColor() { return dwVoiceActivityIndicationTextColor; }

    public long getDwVoiceActivityIndicationBackgroundColor() { return dwVoiceActivityIndicationBackgroundColor; }

    /**
     * Byte codes 0, 1 and 2 match the values listed on eAutomaticFailbackType. UNKNOWN is the
     * fallback for unrecognised codes.
     */
    public enum AutomaticFailbackType
    {
        UNKNOWN((byte)-1),
        FAILBACK_OFF((byte)0x00),
        FAILBACK_RELATIVE((byte)0x01),
        FAILBACK_FIXED((byte)0x02);

        private final byte value;

        /**
         * Package-private, so only classes in this package can read the raw byte.
         */
        final byte value() {
            return value;
        }

        AutomaticFailbackType( byte val )
        {
            value = val;
        }

        private static final HashMap<Byte, AutomaticFailbackType> mapping = new HashMap<Byte, AutomaticFailbackType>();

        static
        {
            // Codes must be unique, or a duplicate would overwrite the earlier constant in the
            // map.
            for ( AutomaticFailbackType code : AutomaticFailbackType.values() )
            {
                mapping.put( code.value, code );
            }
        }

        /**
         * Get the correct Automatic Failback type given the byte code.
         *
         * @param val - code that represents the fail back type.
         *
         * @return AutomaticFailbackType - the correct fail back type based on the byte code.
         */
        public static AutomaticFailbackType get( byte val )
        {
            AutomaticFailbackType code = mapping.get( val );

            // Unrecognised codes give UNKNOWN rather than null, after a debug warning. 0xFF is
            // UNKNOWN's own code, so it maps to UNKNOWN without a warning.
            if ( code == null )
            {
                Debug.outputDebugMessage("Warning: unknown AutomaticFailbackType");
                code = UNKNOWN;
            }

            return code;
        }
    }

    // System Options getters

    public int getwIpPortForData() { return wIpPortForData; }

    //service IP address
    public long getDwIpAddress() { return dwIpAddress; }

    //secondary server details for fail over

    public int getwIpPortForSecondaryServerData() {
        return wIpPortForSecondaryServerData;
    }
    public long getDwIpAddressForSecondaryServer() { return dwIpAddressForSecondaryServer; }

    /**
     * Java bytes are signed, so a stored value above 127 reads back negative. Mask with 0xFF to
     * get the 0 to 255 range.
     */
    public byte getcAudioOutputLevelGainStep() {
        return cAudioOutputLevelGainStep;
    }

    public int getwIpPortForSecondaryServerAudio() {
        return wIpPortForSecondaryServerAudio;
    }

    public int getwIpPortForSip() {
        return wIpPortForSip;
    }

    //get Sip domain name
    public String getSzSipDomainName() {
        return szSipDomainName;
    }

    public int getwIpPortForRtpAudioBase() {
        return wIpPortForRtpAudioBase;
    }

    public int getwIpPortForFailoverData() {
        return wIpPortForFailoverData;
    }

    public long getDwIpAddressOfNatForPrimaryServer() { return dwIpAddressOfNatForPrimaryServer; }

    public long getDwIpAddressOfNatForSecondaryServer() { return dwIpAddressOfNatForSecondaryServer; }

    public long getDwIpAddressOfInterfaceForTelexTrunkMaster() { return dwIpAddressOfInterfaceForTelexTrunkMaster; }

    public long getDwIpAddressForTelexTrunkMasterMain() { return dwIpAddressForTelexTrunkMasterMain; }

    public int getwIpPortForTelexTrunkMasterMain() { return wIpPortForTelexTrunkMasterMain; }

    public long getDwIpAddressOfInterfaceForDelecOratis() { return dwIpAddressOfInterfaceForDelecOratis; }

    public long getDwIpAddressForDelecOratis() { return dwIpAddressForDelecOratis; }

    public int getwIpPortForDelecOratisData() { return wIpPortForDelecOratisData; }

    public long getDwIpAddressForMasterVcomTrunkingServer() { return dwIpAddressForMasterVcomTrunkingServer; }

    public int getwIpPortForMasterVcomTrunkingServerData() { return wIpPortForMasterVcomTrunkingServerData; }

    public int getwFailoverActivationDelay() { return wFailoverActivationDelay; }

    /**
     * Returns null, not UNKNOWN, while the field has not been assigned.
     */
    public AutomaticFailbackType geteAutomaticFailbackType() { return eAutomaticFailbackType; }

    public int getwAutomaticFailbackTimeHours() {
        return wAutomaticFailbackTimeHours;
    }

    public int getwAutomaticFailbackTimeMinutes() {
        return wAutomaticFailbackTimeMinutes;
    }

    public long getDwIpAddressForVcomVideoRouter() {
        return dwIpAddressForVcomVideoRouter;
    }

    public int getwIpPortForVcomVideoRouterRtsp() {
        return wIpPortForVcomVideoRouterRtsp;
    }

    public int getwIpPortForVcomVideoRouterRtspAndRtpOverHttp() {
        return wIpPortForVcomVideoRouterRtspAndRtpOverHttp;
    }

    public long getDwIpAddressForTelexTrunkMasterBackup() {
        return dwIpAddressForTelexTrunkMasterBackup;
    }

    public int getwIpPortForTelexTrunkMasterBackup() {
        return wIpPortForTelexTrunkMasterBackup;
    }

    public long getDwIpAddressForGeoMappingServer() {
        return dwIpAddressForGeoMappingServer;
    }

    public int getwIpPortForGeoMappingServer() {
        return wIpPortForGeoMappingServer;
    }

}
