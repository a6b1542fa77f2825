package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/***************************************************************************
 * The LabelInfo structure is used to overlay our label information in the hotlabel message
 **************************************************************************/
public class LabelInfo implements Serializable {

    private static final long serialVersionUID = -572681015214216795L;
    private short labelId;                                 // 2: The Id of the Label.
    private SystemType systemType;                              // 0 - LorleLio, 1 - Telex, 2 - DELC
    private byte systemIndex;                                  // 1: SystemIndex.  Multiplex on Telex system or a DELC remote so it can tell which system it came from.
    private VcomLabelCategory labelCategory;                          // 1: LabelCategory
    private LabelType labelType;                               // 1: The type of label (LabelType)
    private short labelIndex;                                 // 2: LabelIndex
    private byte[] unused;                                    // 6: unused
    private String description;                             // 102: NULL-terminated Unicode Description
    private String selectorName;                            // 42: NULL-terminated Unicode Selector Name
    private String selectorListenOnlyName;                  // 42: NULL-terminated Unicode Selector ListenOnly Name
    private String externalNameLong;                        // 42: NULL-terminated Unicode External Name (Long)
    private String externalNameShort;                       // 18: NULL-terminated Unicode External Name (short)
    private Settings settings;                                // see Settings class
    private VcomClient vcomClient;                            // see VcomClient class

    /**
     * Parses one fixed 300-byte record: a 14-byte header, 246 bytes of text fields, 20 bytes of
     * Settings and 20 of VcomClient. Every field is read at full width so later offsets stay
     * aligned whatever the text length.
     */
    public LabelInfo(ByteBuffer byteBuffer) throws UnsupportedEncodingException {
        // The caller must set the buffer to little endian before parsing
        assert (byteBuffer.order().equals(ByteOrder.LITTLE_ENDIAN));

        // The assert above is checked only when assertions are enabled. Without it, a big-endian
        // buffer silently swaps the shorts, so label id 1 reads as 256.
        labelId = byteBuffer.getShort();                                 // 2: The Id of the Label.
        systemType = SystemType.get(byteBuffer.get());                              // 0 - LorleLio, 1 - Telex, 2 - DELC
        systemIndex = byteBuffer.get();                                  // 1: SystemIndex.  Multiplex on Telex system or a DELC remote so it can tell which system it came from.
        labelCategory = VcomLabelCategory.get(byteBuffer.get());                          // 1: LabelCategory

        labelType = LabelType.get(byteBuffer.get());                               // 1: The type of label (LabelType)
        labelIndex = byteBuffer.getShort();                                 // 2: LabelIndex
        // Kept as read so that the six bytes are consumed.
        unused = new byte[6];
        byteBuffer.get(unused);                                    // 6: unused

        // 102 bytes of UTF-16LE is 51 characters including the NUL terminator, so at most 50 are
        // visible.
        byte[] buffer = new byte[102];
        byteBuffer.get(buffer);

        description = new String(buffer, LorlelioMessages.DEFAULT_CHARSET);
        // Everything after the first NUL is dropped. With no NUL, all 51 characters are kept.
        description = LorlelioMessages.truncateToNull(description);                 // 102: NULL-terminated Unicode Description

        // 42 bytes is 21 characters including the terminator.
        buffer = new byte[42];
        byteBuffer.get(buffer);
        selectorName = new String(buffer, LorlelioMessages.DEFAULT_CHARSET);
        selectorName = LorlelioMessages.truncateToNull(selectorName);            // 42: NULL-terminated Unicode Selector Name

        buffer = new byte[42];
        byteBuffer.get(buffer);
        selectorListenOnlyName = new String(buffer, LorlelioMessages.DEFAULT_CHARSET);
        selectorListenOnlyName = LorlelioMessages.truncateToNull(selectorListenOnlyName); // 42: NULL-terminated Unicode Selector ListenOnly Name
        buffer = new byte[42];
        byteBuffer.get(buffer);
        externalNameLong = new String(buffer, LorlelioMessages.DEFAULT_CHARSET);
        externalNameLong = LorlelioMessages.truncateToNull(externalNameLong);       // 42: NULL-terminated Unicode External Name (Long)

        // 18 bytes is 9 characters including the terminator.
        buffer = new byte[18];
        byteBuffer.get(buffer);
        externalNameShort = new String(buffer, LorlelioMessages.DEFAULT_CHARSET);
        externalNameShort = LorlelioMessages.truncateToNull(externalNameShort);     // 18: NULL-terminated Unicode External Name (short)

        // Settings and VcomClient are inner classes, so each is created bound to this LabelInfo.
        // Each consumes exactly 20 bytes.
        settings = new Settings(byteBuffer);                                // see Settings class
        vcomClient = new VcomClient(byteBuffer);                            // see VcomClient class
    }

    /**
     * Leaves every field null or zero until the setters fill it.
     */
    public LabelInfo() {

    }

    /**
     * Maps an LORLELIO label to a flat id: clients keep their index, party lines add 200 and fixed
     * groups add 250, so party line index 5 gives 205. Any other system or category gives -1.
     * systemType must be non-null, and for LORLELIO labelCategory must be non-null too.
     */
    static public int getOldLabelId(LabelInfo labelInfo) {
        int oldLabelID = -1;
        if (labelInfo.systemType.equals(SystemType.LORLELIO)) {
            if (labelInfo.labelCategory.equals(VcomLabelCategory.VCOM_CLIENT)) {
                oldLabelID = labelInfo.labelIndex;
            } else if (labelInfo.labelCategory.equals(VcomLabelCategory.VCOM_PARTY_LINE)) {
                oldLabelID = labelInfo.labelIndex + LorlelioDefines.PARTY_LINE_1;
            } else if (labelInfo.labelCategory.equals(VcomLabelCategory.VCOM_FIXED_GROUP)) {
                oldLabelID = labelInfo.labelIndex + LorlelioDefines.GROUP_1;
            }
        }
        return oldLabelID;
    }

    public class LabelCategory {
        protected byte value;                  // Used in sub-labels like LorleLio, Telex and DELC
    }

    public class Settings {
        public boolean latchDisable;			    // true: the client cannot latch Key Selectors that belong to this Key Label
        public boolean labelDisable;			    // true: label is always disabled and cannot be targeted even by panel selectors
        public byte selectorNameRestrictions;	// restrictions to selector names

        /**
         * Consumes 20 bytes: a flag byte, the name-restriction byte and 18 skipped bytes.
         */
        public Settings(ByteBuffer byteBuffer) {
            byte settings = byteBuffer.get();
            // Bit 0 is latchDisable and bit 1 is labelDisable. The other six bits are ignored.
            latchDisable = (settings & 0x01) == 0x01;
            labelDisable = (settings & 0x02) == 0x02;
            selectorNameRestrictions = byteBuffer.get();

            final byte[] bytes = new byte[18];
            byteBuffer.get(bytes);
        }
    }

    public enum SystemType {
        UNKNOWN((byte) -1),
        LORLELIO((byte) 0),
        TELEX((byte) 1),
        DELC((byte) 2);

        private final byte value;

        SystemType(byte value) {
            this.value = value;
        }

        private static final HashMap<Byte, SystemType> mapping = new HashMap<>();

        static {
            for (SystemType code : SystemType.values()) {
                mapping.put(code.value, code);
            }
        }

        /**
         * Never returns null: an unmatched byte is logged and mapped to UNKNOWN.
         */
        public static SystemType get(byte val) {
            SystemType code = mapping.get(val);
            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown SystemType");
                code = UNKNOWN;
            }
            return code;
        }
    }

    public enum VcomLabelCategory {
        UNKNOWN((byte) -1),
        VCOM_CLIENT((byte) 0),
        VCOM_PARTY_LINE((byte) 1),
        VCOM_FIXED_GROUP((byte) 2),
        VCOM_ROUTE((byte) 3),
        VCOM_RELAY((byte) 4); // TODO: Does this exist?

        private final byte value;

        VcomLabelCategory(byte value) {
            this.value = value;
        }

        private static final HashMap<Byte, VcomLabelCategory> mapping = new HashMap<>();

        static {
            for (VcomLabelCategory code : VcomLabelCategory.values()) {
                mapping.put(code.value, code);
            }
        }

        /**
         * Same lookup rule as SystemType.get.
         */
        public static VcomLabelCategory get(byte val) {
            VcomLabelCategory code = mapping.get(val);
            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown VcomLabelCategory");
                code = UNKNOWN;
            }
            return code;
        }
    }

    public enum TelexLabelCategory {
        UNKNOWN((byte) -1),
        TELEX_PORT((byte) 0),
        TELEX_PARTY_LINE((byte) 1),
        TELEX_IFB((byte) 2),
        TELEX_SPECIAL_LISTS((byte) 3),
        TELEX_RELAYS((byte) 4),
        TELEX_ISOS((byte) 5),
        TELEX_UPL_RESOURCES((byte) 6),
        TELEX_IFB_SPECIAL_LISTS((byte) 7),
        TELEX_IFB_WITH_AUTO((byte) 8);

        private final byte value;

        TelexLabelCategory(byte value) {
            this.value = value;
        }

        private static final HashMap<Byte, TelexLabelCategory> mapping = new HashMap<>();

        static {
            for (TelexLabelCategory code : TelexLabelCategory.values()) {
                mapping.put(code.value, code);
            }
        }

        /**
         * Same lookup rule as SystemType.get.
         */
        public static TelexLabelCategory get(byte val) {
            TelexLabelCategory code = mapping.get(val);
            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown TelexLabelCategory");
                code = UNKNOWN;
            }
            return code;
        }
    }

    public short getLabelId() {
        return labelId;
    }

    public void setLabelId(short labelId) {
        this.labelId = labelId;
    }

    public SystemType getSystemType() {
        return systemType;
    }

    public void setSystemType(SystemType systemType) {
        this.systemType = systemType;
    }

    public byte getSystemIndex() {
        return systemIndex;
    }

    public void setSystemIndex(byte systemIndex) {
        this.systemIndex = systemIndex;
    }

    public VcomLabelCategory getLabelCategory() {
        return labelCategory;
    }

    public void setLabelCategory(VcomLabelCategory labelCategory) {
        this.labelCategory = labelCategory;
    }

    public LabelType getLabelType() {
        return labelType;
    }

    public void setLabelType(LabelType labelType) {
        this.labelType = labelType;
    }

    public short getLabelIndex() {
        return labelIndex;
    }

    public void setLabelIndex(short labelIndex) {
        this.labelIndex = labelIndex;
    }

    public byte[] getUnused() {
        return unused;
    }

    public void setUnused(byte[] unused) {
        this.unused = unused;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSelectorName() {
        return selectorName;
    }

    public void setSelectorName(String selectorName) {
        this.selectorName = selectorName;
    }

    public String getSelectorListenOnlyName() {
        return selectorListenOnlyName;
    }

    public void setSelectorListenOnlyName(String selectorListenOnlyName) {
        this.selectorListenOnlyName = selectorListenOnlyName;
    }

    public String getExternalNameLong() {
        return externalNameLong;
    }

    public void setExternalNameLong(String externalNameLong) {
        this.externalNameLong = externalNameLong;
    }

    public String getExternalNameShort() {
        return externalNameShort;
    }

    public void setExternalNameShort(String externalNameShort) {
        this.externalNameShort = externalNameShort;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public VcomClient getVcomClient() {
        return vcomClient;
    }

    public void setVcomClient(VcomClient vcomClient) {
        this.vcomClient = vcomClient;
    }

    public class VcomClient {

        public boolean partyLineOperation;				// for Key/Selector info message it is set only when the first KEY_SELECTOR in the list has party line 'on'
        public boolean allowAnonymousLogin;			// if true the client can login anonymously
        public boolean showSelectorWhenOffline;		// if true the selector of this client is shown as always enabled (access new client case)
        public boolean ifbDestination;				    // rest of the vCOM OA key selector related members for IFB and ISO client definitions
        public boolean isoDestination;

        /**
         * Consumes 20 bytes: one flag byte and 19 padding bytes.
         */
        public VcomClient(ByteBuffer byteBuffer) {
            byte vcom = byteBuffer.get();
            // Bits 0 to 4 map to the five flags in declaration order. Bits 5 to 7 are ignored.
            partyLineOperation = (vcom & 0x01) == 0x01;
            allowAnonymousLogin = (vcom & 0x02) == 0x02;
            showSelectorWhenOffline = (vcom & 0x04) == 0x04;
            ifbDestination = (vcom & 0x08) == 0x08;
            isoDestination = (vcom & 0x10) == 0x10;

            // skip the remaining padding bytes
            byte[] bytes = new byte[19];
            byteBuffer.get(bytes);

        }
    }

}
