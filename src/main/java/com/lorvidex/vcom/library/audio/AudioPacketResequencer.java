package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.types.AudioPacket;

import java.util.ArrayList;

/**
 * Class used for resequencing audio traffic.
 */
public class AudioPacketResequencer
{
    /**
     * Saved packets are kept in arrival order, not sorted, and never more than depth of them.
     */
    private ArrayList<AudioPacket> audioPacketList;
    public final static int        MAX_FRAME_SIZE         = 1400;
    public final static int        MAX_RESEQUENCER_DEPTH  = 10;
    private int                    depth                  = MAX_RESEQUENCER_DEPTH;

    /**
     * Constructor.
     */
    public AudioPacketResequencer()
    {
        audioPacketList = new ArrayList<AudioPacket>(depth);
    }

    /**
     * Constructor
     * 
     */
    public AudioPacketResequencer(byte depth)
    {
        // A depth of zero or less means no packet is ever saved, since size < depth never holds. A
        // negative depth makes the ArrayList constructor throw IllegalArgumentException.
        this.depth = depth;
        audioPacketList = new ArrayList<AudioPacket>(this.depth);
    }

    /**
     * Returns the number of packets the resequencer can hold.
     * 
     * @return
     */
    public int getDepth()
    {
        return depth;
    }

    /**
     * Returns the number of saved packets.
     * 
     * @return
     */
    public int getNumSavedPackets()
    {
        return audioPacketList.size();
    }

    /**
     * Attempt to find a packet using the current sequential packet ID (exact match). Find is performed due to network out of order
     * packet reception. If a match is found, the method will return the packet.
     * 
     * @param wSequentialPacketId The current sequential packet ID received over the network.
     * @return the valid audio packet or null if no packet found.
     */
    public AudioPacket findExactPacket(short wSequentialPacketId)
    {
        AudioPacket foundPacket = null;
        for (AudioPacket packet : audioPacketList)
        {
            // The first match wins. Any later duplicate with the same ID stays saved.
            if (packet.getAudioframe().getSequentialPacketId() == wSequentialPacketId)
            {
                foundPacket = packet;
                break;
            }
        }
        // When nothing matched, foundPacket is null and the remove call changes nothing.
        audioPacketList.remove(foundPacket);
        return foundPacket;
    }

    /**
     * Search the list of currently saved packets and return the closest one still in memory. This is called when meeting a loss of audio
     * packet synchronization loss, i.e., not receiving the next audio packet.
     * 
     * @param wSequentialPacketId The current packet ID that is required to maintain synchronization.
     * @return the closest valid packet or null if no saved packets are available.
     */
    public AudioPacket findClosestPacket(short wSequentialPacketId)
    {
        AudioPacket pAudioOutOfSequencePacket = null;
        int iIndexOfClosestPacket = -1;
        short wSmallestDifferential = Short.MAX_VALUE;
        for (int i = 0; i < audioPacketList.size(); i++)
        {
            // The short cast keeps the difference correct across sequence wrap. For example,
            // wanting 32767 with a saved -32768 gives (short)(-65535) = 1. Negative differences
            // count as smaller, so a saved packet behind the wanted ID is picked before any packet
            // ahead of it.
            short wDifferential = (short) (audioPacketList.get(i).getAudioframe().getSequentialPacketId() - wSequentialPacketId);
            // The comparison is strict, so a packet exactly 32767 ahead is never chosen.
            if (wDifferential < wSmallestDifferential)
            {
                wSmallestDifferential = wDifferential;
                iIndexOfClosestPacket = i;
            }
        }
        // Returns null on an empty list. Otherwise the returned packet is removed from the list.
        if (iIndexOfClosestPacket != -1)
        {
            pAudioOutOfSequencePacket = audioPacketList.get(iIndexOfClosestPacket);
            audioPacketList.remove(pAudioOutOfSequencePacket);
        }

        return pAudioOutOfSequencePacket;
    }

    /**
     * Save off an out of sequence packet in the resequence input buffer. This method would be called whenever a packet is
     * received that does not meet the requirements to be played back, i.e., out of order from last received packet and not required for
     * audio packet synchronization (not meeting the current sequential packet ID).
     * 
     * @param audioReceivePacket The packet.
     */
    public void saveOutOfSequencePacket(AudioPacket audioReceivePacket)
    {
        boolean bSaved = false;
        // A full list causes the packet to be dropped, logged, and the saved IDs dumped. The
        // caller gets no signal.
        if (audioPacketList.size() < depth)
        {
            // Make sure that we are not going over our max payload size
            if (audioReceivePacket.getAudioframe().getFrameSize() <= MAX_FRAME_SIZE)
            {
                audioPacketList.add(audioReceivePacket);
                bSaved = true;
            }
            else
            {
                Debug.outputDebugMessage("ERROR: Source packet size too large!");
            }
        }

        if (!bSaved)
        {
            Debug.outputDebugMessage("ERROR: Unable to save out of sequence packet!");

            // Dump the list
            for (int i = 0; i < audioPacketList.size(); i++)
            {
                Debug.outputDebugMessage(String.format("Postion: %d:, Packet ID: %d", i, audioPacketList.get(i).getAudioframe().getSequentialPacketId()));
            }
        }

    }

    /**
     * Flush out the list.
     */
    public void flush()
    {
        audioPacketList.clear();
    }
}
