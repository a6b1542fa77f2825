/*
 * Holds one audio frame: a 4-byte header (total frame size, then a sequence id) followed by raw
 * audio bytes. A frame is either parsed from a ByteBuffer, reading in whatever byte order the
 * caller set on it, or built from an id and payload. toByteArray writes it back out little-endian.
 */
package com.lorvidex.vcom.library.types;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioFrame {
    public static final int AUDIO_PACKET_HEADER_SIZE = 4;
    private short frameSize;
    private short sequentialPacketId;
    private byte[] audioBuffer;

    public short getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(short frameSize) {
        this.frameSize = frameSize;
    }

    public short getSequentialPacketId() {
        return sequentialPacketId;
    }

    public void setSequentialPacketId(short sequentialPacketId) {
        this.sequentialPacketId = sequentialPacketId;
    }

    public byte[] getAudioBuffer() {
        return audioBuffer;
    }

    public void setAudioBuffer(byte[] audio_buffer) {
        this.audioBuffer = audio_buffer;
    }

    public AudioFrame(ByteBuffer byteBuffer) {
        frameSize = byteBuffer.getShort();
        sequentialPacketId = byteBuffer.getShort();

        // The assert runs only when assertions are enabled, so the clamp below is what limits the
        // read to the bytes actually present.
        assert (byteBuffer.remaining() == frameSize - AUDIO_PACKET_HEADER_SIZE);
        // Clamps the payload length between zero and the bytes left in the buffer; e.g. frameSize
        // 164 with 200 bytes remaining reads 160 and leaves 40 unread, while frameSize 2 reads
        // none.
        int audioLength = Math.max(0, Math.min(frameSize - AUDIO_PACKET_HEADER_SIZE, byteBuffer.remaining()));
        audioBuffer = new byte[audioLength];
        byteBuffer.get(audioBuffer);
    }

    public AudioFrame(short sequentialPacketId, byte[] data) throws Exception {
        // The frame size counts the header. Data longer than 32763 bytes wraps the short.
        frameSize = (short)(data.length + AUDIO_PACKET_HEADER_SIZE);
        this.sequentialPacketId = sequentialPacketId;
        audioBuffer = data;
    }

    public final byte[] toByteArray() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(audioBuffer.length + AUDIO_PACKET_HEADER_SIZE);

        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Writes the stored frameSize, not one derived from audioBuffer, so after setAudioBuffer
        // the header matches the payload only if setFrameSize is updated too.
        byteBuffer.putShort(frameSize);
        byteBuffer.putShort(sequentialPacketId);
        byteBuffer.put(audioBuffer);

        return byteBuffer.array();
    }

    /**
     * Header plus payload; e.g. a 160-byte payload gives 164, the same length toByteArray
     * produces.
     */
    public int sizeof() {
        return (audioBuffer.length + AUDIO_PACKET_HEADER_SIZE);
    }
}
