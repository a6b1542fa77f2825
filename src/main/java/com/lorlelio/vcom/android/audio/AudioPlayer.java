/*
 * Plays decoded 16-bit mono PCM from a shared buffer through an AudioTrack on the voice-call
 * stream, driven by a worker thread. openAndStartAudioPlayback must run before run, because it
 * creates the track and sets the buffer size that run depends on. run reads one decoder frame at a
 * time and writes it to the track, and calls play only once the bytes written exceed the track
 * buffer size. A pause for buffering pauses and flushes the track and resets that count, so the
 * same fill threshold applies again. Setting the inherited stop flag ends the loop, and the track
 * is then released on the same thread.
 */
package com.lorlelio.vcom.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.lorvidex.vcom.library.audio.AbstractAudioPlayer;
import com.lorvidex.vcom.library.audio.CodecHandler;
import com.lorvidex.vcom.library.common.BufferQueue;

/**
 * Handles audio playback
 *
 */
public class AudioPlayer extends AbstractAudioPlayer implements Runnable {
	
	private static final String LOG_TAG = "AudioPlayer";
	
	private final int streamType;
	private final int channelConfig;
	private final int audioFormat;
	private final int mode;
	
	/**
	 * Set to twice the device minimum in openAndStartAudioPlayback, and used both to size the
	 * track and as the threshold for starting playback.
	 */
	private int bufferSizeInBytes;
	private AudioTrack audioTrack = null;
	/**
	 * Shared by run and openAndStartAudioPlayback; both reset these two fields together so that
	 * each new start waits for the fill threshold.
	 */
	private boolean playCalled = false;
	private int bytesWritten = 0;
	
	public AudioPlayer(CodecHandler codecHandler, BufferQueue sharedBuffer, boolean initialPlayState) {
		super(sharedBuffer, codecHandler, initialPlayState);
        this.streamType = AudioManager.STREAM_VOICE_CALL;
		this.channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		this.mode = AudioTrack.MODE_STREAM;
	}

	public void run() {
		Log.d(LOG_TAG, "AudioPlayer has started");
		
		// Sized to one decoder frame, so each read and write moves exactly one frame.
		byte rawData[] = new byte[codecHandler.getFrameSizeDecoder()];
		
		while(!stopThread) {
			if (isPausedForBuffering()) {
				// Runs only on the first pass after playback started, so repeated buffering pauses
				// do not pause and flush the track again.
				if (playCalled) {
					audioTrack.pause();
                    audioTrack.flush();
					playCalled = false;
					bytesWritten = 0;
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {e.printStackTrace();}
				continue;
			}
			
			// The test is strictly greater, so a buffer that holds exactly one frame waits: with
			// 320-byte frames, a count of 320 sleeps and a count of 321 reads.
			if(sharedBuffer.getCount() > rawData.length) {
				sharedBuffer.read(rawData);
				
				// This check runs before the frame is written. With a minimum of 1024 bytes the
				// threshold is 2048; seven 320-byte writes reach 2240, so play is called while
				// handling the eighth frame.
				if (!playCalled && bytesWritten > bufferSizeInBytes && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					audioTrack.play();
					playCalled = true;
				}
				
				// bytesWritten grows only while isPlaying holds, so the start threshold counts
				// only frames actually written.
				if (isPlaying() && audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			        audioTrack.write(rawData, 0, rawData.length);
					bytesWritten += rawData.length;
				}
			} else {
				try { Thread.sleep(10); } catch (InterruptedException ex) {}
			}
		}

        closeAudioPlayback();
		Log.d(LOG_TAG, "AudioPlayback has ended");		
	}

    @Override
    protected void log(String message) {
        Log.d(LOG_TAG, message);
    }

    @Override
	public void openAndStartAudioPlayback(CodecHandler codecHandler) {
        // Replaces the handler given at construction, so the sample rate comes from this codec.
        this.codecHandler = codecHandler;
		
		// Get the minimum buffer size that the playback device can accept
		bufferSizeInBytes = AudioTrack.getMinBufferSize(codecHandler.getSampleRateDecoder(), channelConfig, audioFormat);
		
		// Use twice the minimum buffer size
		bufferSizeInBytes *= 2;

		audioTrack = new AudioTrack(streamType, codecHandler.getSampleRateDecoder(), channelConfig, audioFormat, bufferSizeInBytes, mode);
		
		if (audioTrack == null) {
			Log.w(LOG_TAG, "Unable to get open audiotrack");
			return;
		}

		playCalled = false;
		bytesWritten = 0;
		
		Log.d(LOG_TAG, "Opening source data line with band = " + codecHandler.getBandDecoder());
	}
	
	/**
	 * Closes the output device -- does nothing if no device is opened.
	 */
	public void closeAudioPlayback() {
		// Any track is released, also one that failed to initialize, which never plays. The field
		// is then nulled, so a second call does nothing.
		if (audioTrack != null) {
			// A track that is paused or stopped skips stop and flush and is released directly.
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				Log.d(LOG_TAG, "Stopping audioTrack.");
				audioTrack.stop();

				Log.d(LOG_TAG, "Flushing audioTrack.");
				audioTrack.flush();
			}
			Log.d(LOG_TAG, "Releasing audioTrack.");
			audioTrack.release();
			
			audioTrack = null;
			Log.d(LOG_TAG, "Done releasing audioTrack.");
		}
	}

    public void setVolume(float volume) {
    }

    /**
     * Drops queued, unplayed data without pausing the track or resetting bytesWritten.
     */
    public void cleanLine() {
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            Log.d(LOG_TAG, "Flushing audioTrack.");
            audioTrack.flush();
        }
    }
}
