/*
 * Holds the audio format and per-frame sizes a codec works with: 16-bit mono samples, a separate
 * band and sample rate for the encoder and the decoder, and frames of 5 or 20 ms. The constructor
 * fixes the sample format and then runs the encoder and decoder updates for the starting band.
 * Each update first maps the band in Hz to a Band and a sample rate through updateSettings, then
 * derives the PCM frame size in bytes from the band and the frame length. Subclasses can override
 * updateSettings to add codec-specific sizes, and that override is also reached from this
 * constructor.
 */
package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.types.LorlelioDefines;

    public class CodecHandler {
    	public enum FrameSizeInMs {
    		MS_05, MS_20;
    	}
    	
    	public enum Band {
            NARROW_BAND,
            WIDE_BAND,
            ULTRA_WIDE_BAND
        }
    	
    	protected static final boolean bigEndian = false; // byte order for 16-bit data. false = little endian
    	protected int frameSize; // frame size in bytes - probably always 2
    	
        // update encoder settings when band changes
        protected int encodedSize; // encoded array size
        protected int codedFrameSizeInShorts; // number of samples in the frame post encoding
        protected Band bandEncoder; // band for encoder
        protected int sampleRateEncoder; // sample rate for encoder (and input)
        protected int frameSizeEncoder;  // number of bytes per encoded frame.

        // separate decoder and encoder settings
        protected Band bandDecoder; // band for decoder
        protected int sampleRateDecoder; // sample rate for decoder (and output)
        protected int frameSizeDecoder; // number of bytes per decoded frame (samples)
        
        protected int sampleSizeInBits;
        protected int channels;
        protected FrameSizeInMs frameSizeInMs;
        protected LorlelioDefines.AudioCodec mAudioCodec;
        
        public LorlelioDefines.AudioCodec getAudioCodec() {
        	return mAudioCodec;
        }

        public int getCodedFrameSizeInShorts() {
            return codedFrameSizeInShorts;
        }

        public int getEncodedSize() {
            return encodedSize;
        }

        public Band getBandEncoder() {
            return bandEncoder;
        }

        public Band getBandDecoder() {
            return bandDecoder;
        }

        public int getSampleRateEncoder() {
            return sampleRateEncoder;
        }

        public int getSampleRateDecoder() {
            return sampleRateDecoder;
        }

        public int getSampleSizeInBits() {
            return sampleSizeInBits;
        }

        public void setSampleSizeInBits(int sampleSizeInBits) {
            this.sampleSizeInBits = sampleSizeInBits;
        }

        public int getChannels() {
            return channels;
        }

        public void setChannels(int channels) {
            this.channels = channels;
        }

        public int getFrameSizeDecoder() {
            return frameSizeDecoder;
        }
        
        public int getFrameSizeEncoder() {
        	return frameSizeEncoder;
        }
        
        /**
         * Maps the enum to milliseconds: MS_05 gives 5 and MS_20 falls through to the default of
         * 20; a null frameSizeInMs makes the switch throw NullPointerException.
         */
        public int getFrameSizeInMs() {
        	int result = 20;
        	switch(frameSizeInMs) {
        		case MS_05 :
        			result = 5;
        			break;
        	}
        	return result;
        }
        
        /**
         * Only stores the value; frameSizeEncoder and frameSizeDecoder keep their old sizes until
         * updateEncoderSettings or updateDecoderSettings runs again.
         */
        public void setFrameSizeInMs(FrameSizeInMs milliSec) {
        	frameSizeInMs = milliSec;
        }

        public CodecHandler(LorlelioDefines.AudioCodec audioCodec, short initialBandInHz, FrameSizeInMs frameSizeInMs) {
        	mAudioCodec = audioCodec;
        	frameSize = 2; // 16-bit audio samples
            setSampleSizeInBits(frameSize * 8);
            setChannels(1);
            this.frameSizeInMs = frameSizeInMs;

            // Channels and frameSizeInMs must already be set here, because both updates read them;
            // a null frameSizeInMs throws at equals.
            updateEncoderSettings(initialBandInHz);
            updateDecoderSettings(initialBandInHz);
        }

        public void updateEncoderSettings(short bandHz) {
            updateSettings(bandHz, true);
            // PCM bytes per frame are channels × 2 bytes × samples, with bandHz/200 samples for 5
            // ms and bandHz/50 for 20 ms: at 16000 Hz mono that gives 160 bytes for 5 ms and 640
            // bytes for 20 ms.
            if(frameSizeInMs.equals(FrameSizeInMs.MS_05))
            	this.frameSizeEncoder = this.getChannels() * 2 * (bandHz/200);
            else if(frameSizeInMs.equals(FrameSizeInMs.MS_20))
            	this.frameSizeEncoder = this.getChannels() * 2 * (bandHz/50);
        }
        
        public void updateDecoderSettings(short bandHz) {
            updateSettings(bandHz, false);
            // Uses the same formula as the encoder, so with one band both sizes match; a band
            // change on one side leaves the other side's size alone.
            if(frameSizeInMs.equals(FrameSizeInMs.MS_05))
            	this.frameSizeDecoder = this.getChannels() * 2 * (bandHz/200);
            else if(frameSizeInMs.equals(FrameSizeInMs.MS_20))
            	this.frameSizeDecoder = this.getChannels() * 2 * (bandHz/50);
        }

        protected void updateSettings(short bandHz, boolean isEncoder) {
            if (isEncoder) {
                // The sample counts 160, 320 and 640 are 20 ms of samples at each rate, whatever
                // frameSizeInMs is; any other bandHz matches no case and leaves band, rate and
                // sample count unchanged.
                switch (bandHz) {
                case 8000:
                    codedFrameSizeInShorts = 160;
                    bandEncoder = Band.NARROW_BAND;
                    sampleRateEncoder = 8000;
                    break;
                case 16000:
                    codedFrameSizeInShorts = 320;
                    bandEncoder = Band.WIDE_BAND;
                    sampleRateEncoder = 16000;
                    break;
                case 32000:
                    codedFrameSizeInShorts = 640;
                    bandEncoder = Band.ULTRA_WIDE_BAND;
                    sampleRateEncoder = 32000;
                    break;
                }
                // Runs even when no case matched, so it then doubles the previous sample count,
                // which is 0 before any match; 320 shorts at 16000 Hz give 640 bytes.
                encodedSize = codedFrameSizeInShorts * 2;
            } else {
                // This base branch leaves codedFrameSizeInShorts and encodedSize alone; those come
                // only from the encoder branch.
                switch (bandHz) {
                case 8000:
                    bandDecoder = Band.NARROW_BAND;
                    sampleRateDecoder = 8000;
                    break;
                case 16000:
                    bandDecoder = Band.WIDE_BAND;
                    sampleRateDecoder = 16000;
                    break;
                case 32000:
                    bandDecoder = Band.ULTRA_WIDE_BAND;
                    sampleRateDecoder = 32000;
                    break;
                }
            }
        }

        public int getFrameSize() {
            return frameSize;
        }

    	/**
    	 * sampleSizeInBits is derived from frameSize only in the constructor and is not recomputed
    	 * here.
    	 */
    	public void setFrameSize(int frameSize) {
    		this.frameSize = frameSize;
    	}
    }
