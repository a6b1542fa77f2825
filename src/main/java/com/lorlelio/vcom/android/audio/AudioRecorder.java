package com.lorlelio.vcom.android.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.util.Log;

import com.lorvidex.vcom.library.audio.AbstractAudioRecorder;
import com.lorvidex.vcom.library.audio.CodecHandler;
import com.lorvidex.vcom.library.common.BufferQueue;

/**
 * Records audio from the client to be streamed to the server.
 * 
 *
 */
public class AudioRecorder extends AbstractAudioRecorder implements Runnable {

	private static final String TAG_NAME = "AudioRecorder";
    /**
     * Reset to false at the start of run(), so setStopped(true) before the thread starts has no
     * effect.
     */
    private volatile boolean stopThread;
	private final int bufferSizeInBytes;
	private int audioSource = MediaRecorder.AudioSource.MIC;                                     // define the audio capture source
	private final int channelConfig = AudioFormat.CHANNEL_IN_MONO;                               // define the audio capture channel configuration
	private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;                              // define the audio data format for AudioRecord

	private AudioRecord audioRecord = null;                                                      // audio capture device

	private boolean recording = false;
		
	/**
	 * AudioRecorder constructor
	 * 
	 * @param codecHandler Codec handler providing the encoder sample rate and frame size.
	 * @param sharedBuffer Buffer shared between the audio and networking sections.
	 */
	public AudioRecorder(CodecHandler codecHandler, BufferQueue sharedBuffer) {
        // The capture buffer is three times the device minimum for the encoder rate. For example,
        // a 1,280-byte minimum gives 3,840 bytes.
        super(codecHandler, sharedBuffer);
		Log.d(TAG_NAME, "AudioRecorder constructor: codecHandler = " + codecHandler + ", sharedBuffer = " + sharedBuffer);
		
		// Get the minimum buffer size that the recording device can accept
		int minBufferSizeInBytes = AudioRecord.getMinBufferSize(codecHandler.getSampleRateEncoder(), channelConfig, audioFormat);
	
		// Use three times the minimum buffer size.
		bufferSizeInBytes = minBufferSizeInBytes * 3;
	}

    public void setStopped(boolean stopThread) {
        this.stopThread = stopThread;
    }

	public boolean isRecording() {
		return recording;
	}
	
	public void setRecording(boolean recording) {
		this.recording = recording;
	}

    protected void log(String message) {
        Log.d(TAG_NAME, message);
    }
	
	/**
	 * Method representing the thread body.  This will continuously run and add audio data to the shared buffer.
	 */
	public void run() {
		Log.d(TAG_NAME, "AudioRecorder has started: codecHandler = " + codecHandler);
		
        // Cleared here so that a recorder stopped earlier can run again.
        stopThread = false;
		byte rawData[] = new byte[codecHandler.getFrameSizeEncoder()];

		// The device is opened on the recording thread itself. If opening fails, audioRecord stays
		// null and the loop does no work until stopped.
		openAndStartAudioRecording();
		while(!stopThread) {
			if (audioRecord != null) {
				int bytesRead = audioRecord.read(rawData, 0, rawData.length);	
				// Short reads, and frames captured while recording is off, are dropped. The device
				// is still read, so its buffer keeps draining.
				if (isRecording() && bytesRead == rawData.length) {
					sharedBuffer.append(rawData);
				} else {
					try { Thread.sleep(1); } catch (InterruptedException ex) { ex.printStackTrace(); }
				}
			}
		}

        closeAudioRecording();
		Log.d(TAG_NAME, "AudioRecord has ended");
	}
	
	/**
	 * Opens the input device in preparation for capture.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void openAndStartAudioRecording() {
		// Use MIC before SDK 11, VOICE_COMMUNICATION otherwise
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			audioSource = MediaRecorder.AudioSource.MIC;
		else
			audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		
		Log.d(TAG_NAME, "sampleRate = " + codecHandler.getSampleRateEncoder());
		Log.d(TAG_NAME, "channelConfig = " + channelConfig);
		Log.d(TAG_NAME, "audioFormat = " + audioFormat);
		Log.d(TAG_NAME, "bufferSizeInBytes = " + bufferSizeInBytes);
		Log.d(TAG_NAME, "audioSource = " + audioSource);
		// Open a new AudioRecord Android object
		audioRecord = new AudioRecord(audioSource, codecHandler.getSampleRateEncoder(), channelConfig, audioFormat, bufferSizeInBytes);
		
		// On failure the field is left null, so run() and closeAudioRecording() both skip the
		// device.
		if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			// Opening the audioRecord failed.
			if (audioRecord == null)
				Log.e(TAG_NAME, "AudioRecord failed to initialize, could not start recording");
			else {
				Log.e(TAG_NAME, "AudioRecord failed to initialize, could not start recording, state = " + audioRecord.getState());
				audioRecord.release();
				audioRecord = null;
			}
			return;
		}
		
		// AEC is attached to this recorder's audio session and only on API 16 or later. A null
		// from create() just leaves capture without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && AcousticEchoCanceler.isAvailable()) {
			// The device has a hardware AEC -- use it!
			
			Log.d(TAG_NAME, "Creating AEC effect...");
			AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
			if (aec != null) {
				aec.setEnabled(true);
				Log.d(TAG_NAME, "AEC state: " + aec.getEnabled());
			}
		}

		Log.d(TAG_NAME, "AudioRecord startRecording");
		// Capture starts only after initialization succeeded and any AEC has been enabled.
		audioRecord.startRecording();
	}
	
	/**
	 * Closes the input device -- does nothing if no device is opened.
	 */
	public void closeAudioRecording() {
		// Only an initialized recorder is stopped and released. It is nulled afterwards, so
		// repeated calls do nothing.
		if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			// If we're currently recording, stop the audioRecord
			if (audioRecord.getRecordingState() ==  AudioRecord.RECORDSTATE_RECORDING) {
				Log.d(TAG_NAME, "Stopping audioRecord.");				
				audioRecord.stop();
			}
			
			Log.d(TAG_NAME, "Releasing audioRecord.");
			audioRecord.release();
			Log.d(TAG_NAME, "AudioRecord state: " + audioRecord.getState());
			audioRecord = null;
			Log.d(TAG_NAME, "Done releasing audioRecord.");
		}		
	}

}
