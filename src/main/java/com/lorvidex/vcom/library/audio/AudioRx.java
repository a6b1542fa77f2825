package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.CRC16;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.common.ElapsedTime;
import com.lorvidex.vcom.library.common.VCOMLogger;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.network.AudioSocket;
import com.lorvidex.vcom.library.network.ConnectionThread;
import com.lorvidex.vcom.library.types.AudioPacket;
import com.lorvidex.vcom.library.types.EncryptionMethod;
import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AudioRx implements Runnable {
	// Instances whose methods are called through reflection
	private Object /* SpeexLoader */speexLoaderInstance;
	private Object /* CryptoManager */cryptoInstance;

	// Constructor parameters
	private AudioSocket audioSocket;
	private ClientStatistics clientStatistics;
	private ConfigurationData configurationData;
	private CodecHandler mCodecHandler;
	private CodecHandler newCodecHandler;
	private AbstractAudioPlayer audioPlayer;
	private VCOMLogger logger;
	protected BufferQueue sharedBuffer; // Shared with audio player

	// Data used across execution
	private boolean forcePacketDrop;
	private AudioPacket audioPacket;

	private int m_wJitterBufferInitialSizeInMs;
	private int m_wJitterBufferSizeInMs;

	private EncryptionMethod encryptionMethod;
	private boolean initialized;
	private volatile boolean stopThread;

	// Reflection methods
	private Method methodInitDecoder;
	private Method methodDecode;
	private Method methodFinalizeDecoder;
	private Method methodDecrypt;

	private int m_wLargestPacketJitterInMs;
	private boolean m_bJitterBufferDynamicSize;

	private short sequentialPacketId;
	private Thread audioPlaybackThread;
	private boolean packetIdResetIncoming;


	private byte m_ucFramesPerPacket = 1; // AudioTx sends one codec frame per packet
	private int m_wLargestRequiredJitterBufferSizeInMs; 


	private int m_siJitterPacketCount;
	private int m_siAnalysisWithNoJittersInExcessOfBufferSizeCount;
	private int m_siJittersInExcessOfBufferSizeCount;
	private final short AES_DEFAULT_KEYLENGTH = 16;
	private final short AES_MIN_KEYLENGTH = 16;
	private final short AES_BLOCKSIZE = 16;
	private final short AES_MAX_KEYLENGTH = 32;
	private byte[] key = new byte[AES_MAX_KEYLENGTH]; // Assumes max key length possible
	private byte[] counter = new byte[AES_BLOCKSIZE];
	// Placeholder fixed keys
	static private byte fixedKey128[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	static private byte fixedKey256[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	public AudioRx(AudioSocket audioSocket, ClientStatistics clientStatistics, ConfigurationData configurationData, CodecHandler codecHandler, Object speexLoaderInstance, Method methodInitDecoder,
		Method methodDecode, Method methodFinalizeDecoder, Object cryptoInstance, Method methodDecrypt, AbstractAudioPlayer audioPlayer, VCOMLogger logger, BufferQueue sharedBuffer) {
		this.audioSocket = audioSocket;
		this.clientStatistics = clientStatistics;
		this.configurationData = configurationData;
		this.mCodecHandler = codecHandler;
		this.speexLoaderInstance = speexLoaderInstance;
		this.methodInitDecoder = methodInitDecoder;
		this.methodDecode = methodDecode;
		this.methodFinalizeDecoder = methodFinalizeDecoder;
		this.cryptoInstance = cryptoInstance;
		this.methodDecrypt = methodDecrypt;
		this.audioPlayer = audioPlayer;
		this.logger = logger;
		this.sharedBuffer = sharedBuffer;

		// Initialize variables used for operation
		m_wJitterBufferInitialSizeInMs = configurationData.getAudioOptions().getwJitterBufferMinSizeInMs();
		encryptionMethod = EncryptionMethod.NO_ENCRYPTION;
		stopThread = false;
		sequentialPacketId = 1;

	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isPlaying() {
		return audioPlayer.isPlaying();
	}

	public void prepareForPacketIdReset(CodecHandler codecHandler) {
		logger.debug("Setting packetIdResetIncoming to true");
		newCodecHandler = codecHandler;
		packetIdResetIncoming = true;
	}
	
	public void prepareForPacketIdReset(){
	    logger.debug("Setting packetIdResetIncoming to true");
        packetIdResetIncoming = true; 
	}


	/**
	 * @param	sampleRate	[IN] the speex sample rate.
	 */
	protected void initDecoder(int sampleRate) {
		logger.debug("Initializing decoder with sampleRate = " + sampleRate);
		try {
			methodInitDecoder.invoke(speexLoaderInstance, sampleRate);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		}
	}
	
	protected void decode(byte[] frameData, int numBytes, short[] decodedData) {
		try {
			methodDecode.invoke(speexLoaderInstance, frameData, numBytes, decodedData);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		}
	}


	protected void finalizeDecoder() {
		logger.debug("Finalizing decoder");
		try {
			methodFinalizeDecoder.invoke(speexLoaderInstance);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		}
	}

	public void restartAudio(short newPacketId){
		restartAudio(newPacketId, null);
	}
	
	/**
	 * @param newPacketId	packet id to continue with, or -1 to keep the current one
	 * @param codecHandler	new codec handler, or null to keep the current one
	 */
	public void restartAudio(short newPacketId, CodecHandler codecHandler) {
		// Check before shutting down the thread as the case where the thread
		// was already shut down.
		if(!stopThread){
    		logger.debug("Restarting AudioRx");
    		// wait for playback thread to clean up and exit
    		audioPlayer.setStopped(true);
    		try {
    			audioPlaybackThread.join();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}		
    		// reset packet id
    		if(newPacketId!=-1){
    			sequentialPacketId = newPacketId;
    			logger.debug("Resetting packet id to " + newPacketId);
    		}
    		finalizeDecoder();
    		
    		// restart playback thread with new settings
    		if(codecHandler!=null){
    			mCodecHandler = codecHandler;
    		}
    
    		mCodecHandler.updateDecoderSettings(configurationData.getAudioOptions().getwAudioEncodeSampleRateInHz());
    		
    		initDecoder(mCodecHandler.getSampleRateDecoder());
    		setEncryption(configurationData.getAudioOptions().getEncryptionMethod(), null, 0);
    		audioPlayer.openAndStartAudioPlayback(mCodecHandler);
    		audioPlayer.setStopped(false);
    		audioPlaybackThread = new Thread(audioPlayer, "AudioPlayback");	
    		sharedBuffer.clear();
    		audioPlaybackThread.start();
		}
	}
	
	public void setVolume(float gain) {
		if (audioPlayer != null) {
			audioPlayer.setVolume(gain);
		}
	}

	public void setPlaying(boolean playing) {
		if(playing) {
			logger.debug("Starting audio playback");
		} else if (!playing) {
			logger.debug("Stopping audio playback");
		}
		if (audioPlayer != null) {
			audioPlayer.setPlaying(playing);
		}
	}
	
	
	/**
	 * Decrypts and decodes a packet and appends the audio to the shared buffer.
	 * @param audioPacket
	 */
	private void decode(AudioPacket audioPacket) {
		
		short rawBuffer[] = new short[mCodecHandler.getFrameSizeDecoder()/2];
		byte[] audioPayload = audioPacket.getAudioframe().getAudioBuffer();
		clientStatistics.addUiCumulativePacketsReceived(1);
		clientStatistics.addUiCumulativeReceiveBytesBeforeDecoding(audioPayload.length);
		if (encryptionMethod != EncryptionMethod.NO_ENCRYPTION) {
			audioPayload = decrypt(audioPayload, key);
		}

		if (audioPlaybackThread.isAlive() && (audioPayload != null)) {
			LorlelioDefines.AudioCodec codec = mCodecHandler.getAudioCodec();
			switch (codec) {
				case PCM_20MS_CODEC:
				case PCM_5MS_CODEC:
					if (!audioPlayer.isStopped()) {
						sharedBuffer.append(audioPayload);
					}
					break;
					
				case SPEEX_AUDIO_CODEC:
					if (!audioPlayer.isStopped()) {
						decode(audioPayload, audioPayload.length, rawBuffer);
						sharedBuffer.append(getByteArray(rawBuffer));
					}
					break;
					
				default:
					logger.error("Fatal audio error - unhandled codec (" + codec + ")");
					break;
			}	
			clientStatistics.addUiCumulativeReceiveBytesAfterDecoding(rawBuffer.length*2);
			clientStatistics.addUiCumulativeReceiveBytesAfterResampling(rawBuffer.length*2);			
		}
	}

	// Little-endian conversion of 16-bit samples to bytes
	private byte[] getByteArray(short[] buffer) {
		byte[] byteArray = new byte[buffer.length * 2];
		int index = 0;
		for (short s : buffer) {
			byteArray[index++] = (byte) (s & 0x00FF);
			byteArray[index++] = (byte) ((s >> 8) & 0x00FF);
		}
		return byteArray;
	}	

	
	
	private void cleanup() {
		audioPlayer.closeAudioPlayback();
		finalizeDecoder();
		methodInitDecoder = null;
		methodDecode  = null;
		methodFinalizeDecoder = null;
		speexLoaderInstance = null;
	}

	public void run() {
		// Data used within this function
		ByteBuffer receiveBuffer;
		boolean audioStopped;
		long capacityCheckCounter;
		int wCodecFrameSizeInMs;
		int wAudioMixSampleRateInBytesPerMs;
		int wTimeSlicePerPacketInMs; 
		long dwLastTickCountInMs;
		// Packet resequencing stuff
		int iPacketIdDifferential;

		
		sharedBuffer.clear();
		
		
		// Initialize decoder
		initDecoder(mCodecHandler.getSampleRateDecoder());
		setEncryption(configurationData.getAudioOptions().getEncryptionMethod(), null, 0);
		audioPlayer.openAndStartAudioPlayback(mCodecHandler);
		
		capacityCheckCounter = 0;
		audioStopped = true;

		m_bJitterBufferDynamicSize = configurationData.getAudioOptions().isbIsJitterBufferSizeAutomatic();
		audioPlaybackThread = new Thread(audioPlayer, "AudioPlayer");
		audioPlaybackThread.start();
		
		ElapsedTime capacityCheckTime = new ElapsedTime( 500);
		AudioPacketResequencer audioPacketResequencer = new AudioPacketResequencer( configurationData.getAudioOptions().getUcAudioPacketResequencerMaxDepth());

		wCodecFrameSizeInMs = mCodecHandler.getFrameSizeInMs();
		m_wJitterBufferSizeInMs = (m_bJitterBufferDynamicSize? wCodecFrameSizeInMs : m_wJitterBufferInitialSizeInMs);
		clientStatistics.setwJitterBufferSizeInMs( m_wJitterBufferSizeInMs);
		wAudioMixSampleRateInBytesPerMs = (mCodecHandler.getSampleRateDecoder()*mCodecHandler.getFrameSize()/1000);
		wTimeSlicePerPacketInMs = m_ucFramesPerPacket * wCodecFrameSizeInMs; // Calculate once as used often
		m_siJitterPacketCount = 0;
		m_wLargestRequiredJitterBufferSizeInMs = 0; //Initialize the largest required size
		m_siAnalysisWithNoJittersInExcessOfBufferSizeCount = 0;
		m_siJittersInExcessOfBufferSizeCount = 0;

		dwLastTickCountInMs = 0;
		
		initialized = true;
		
		while (!stopThread && !ConnectionThread.getKillAllConnectionThreads()) {
			try {
				receiveBuffer = audioSocket.receive();
				if (receiveBuffer == null ) {
					continue;
				}
			} catch (Exception e) {
				logger.debug("Receive exception (not necessarily an error):" + e.getMessage());
				stopThread = true;
				continue;
			}
			
			if( receiveBuffer.array().length==2){
				logger.trace("Audio Stop detected in receiveBuffer");
				audioPlayer.setPausedForBuffering(true);
				sharedBuffer.clear();
				audioPacketResequencer.flush();
				audioPlayer.cleanLine();
				audioStopped = true;
				continue;
			}

			if (capacityCheckTime.isElapsed()) {
				int iTimeInMs = sharedBuffer.getCount()/wAudioMixSampleRateInBytesPerMs;
				if (iTimeInMs > m_wJitterBufferSizeInMs + wCodecFrameSizeInMs){
					if (++capacityCheckCounter > 5) {
						forcePacketDrop = true;
						logger.debug("Dropping packet for rate stabilization!");
					}
				} else {
					capacityCheckCounter = 0;
				}
				capacityCheckTime.set(200);
			}
			
			if( forcePacketDrop) {
				++sequentialPacketId;
				forcePacketDrop = false;
				continue;
			}

			audioPacket = null;
			try {
				audioPacket = new AudioPacket(receiveBuffer);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			
			// Capture a tick count to support jitter buffer growth and shrinking analysis
			long dwTickCountInMs = System.currentTimeMillis();			
			
			if (audioPacket.getCRC() != 0) {
				short wReceivedCRC = audioPacket.getCRC();
				audioPacket.setCRC((short)0);
				byte[] data = audioPacket.toByteArray();
				short wCalculatedCRC = CRC16.computeCRC16(0, data);
				
				if (wReceivedCRC!=wCalculatedCRC) {
					logger.debug( 
							String.format("***ERROR*** Audio packet CRC invalid ... Bytes Received: %d, Rx CRC: 0x%04x, Calc CRC: 0x%04x",
									data.length, wReceivedCRC, wCalculatedCRC));
					// CRC invalid, discard the packet
					continue;
				}					
			}

			if (audioStopped) {
				// Reset dwLastTickCountInMs to prevent an erroneous set of a new MaxJitterInMs.
				dwLastTickCountInMs = 0;
				audioStopped = false;
			}

			if (packetIdResetIncoming && sequentialPacketId > audioPacket.getAudioframe().getSequentialPacketId()){
				    logger.debug("Packet reset due previous preference change and packet id change");
                    packetIdResetIncoming = false; 
		            //reset so that when value is updated by restartAudio it is not marked invalid
                    sequentialPacketId = (short)(audioPacket.getAudioframe().getSequentialPacketId()+1);
                    restartAudio((short) -1, newCodecHandler);
		            continue;
		    }		
			
			if(packetIdResetIncoming){
			    //Discard packets until appropriate SequentialPacketId has arrived.
			    continue;
			}
			
			if( sequentialPacketId == audioPacket.getAudioframe().getSequentialPacketId()) {
				// Only perform calculations and analysis if this isn't the first buffer received.
				if( dwLastTickCountInMs != 0) {
					int siPacketJitterInMs= calculatePacketJitter(dwTickCountInMs, dwLastTickCountInMs, wTimeSlicePerPacketInMs);
					if (siPacketJitterInMs > m_wLargestPacketJitterInMs ) {
						m_wLargestPacketJitterInMs = siPacketJitterInMs;
						clientStatistics.setMaxJitterInMs(m_wLargestPacketJitterInMs);

					}

					if (m_bJitterBufferDynamicSize ) {
							m_wJitterBufferSizeInMs = checkJitterBufferSize(siPacketJitterInMs
									, wCodecFrameSizeInMs, m_wJitterBufferSizeInMs);
							clientStatistics.setwJitterBufferSizeInMs(	m_wJitterBufferSizeInMs );

						}
				} 
			
				// Update for comparison with next packet's tick count
				dwLastTickCountInMs = dwTickCountInMs;
				
				sequentialPacketId = (short) (audioPacket.getAudioframe().getSequentialPacketId() + 1);
				decode(audioPacket);
										
			} else {
					// Set to 0, which is checked in order to reset the timing analysis performed above.
					// Packet dropped, so the currently received one will be delayed longer than normal.
					dwLastTickCountInMs = 0;

					logger.debug("Received out of sequence packet");
				
					// The first thing to do is see if we have the packet in our circular buffer for saved packets.
					AudioPacket outOfSequenceAudioPacket = audioPacketResequencer.findExactPacket( sequentialPacketId);
				
					while( outOfSequenceAudioPacket != null){
						decode(outOfSequenceAudioPacket);
						outOfSequenceAudioPacket = audioPacketResequencer.findExactPacket( ++sequentialPacketId);
					}
					
					if(sequentialPacketId == audioPacket.getAudioframe().getSequentialPacketId()){
						decode(audioPacket);
						++sequentialPacketId;
					} else {	
						logger.debug(String.format("Received packet ID %d but expected packet ID %d", audioPacket.getAudioframe().getSequentialPacketId(), sequentialPacketId));
						iPacketIdDifferential = audioPacket.getAudioframe().getSequentialPacketId() - sequentialPacketId;
						// Compensate for wrap case. Assume differential will be 'closest' of the pair.
						if( Math.abs(iPacketIdDifferential) > 32768) {
							if( iPacketIdDifferential > 32768) {
								// received sequential id > expected id
								iPacketIdDifferential -= 65536;
							} else {
								// received sequential id < expected id
								iPacketIdDifferential += 65536;
							}
				 			
						}

						if( iPacketIdDifferential <= 0) {
							logger.debug( String.format("ERROR: Packet ID %d received which was already presumed to be lost! (%d)", audioPacket.getAudioframe().getSequentialPacketId(), iPacketIdDifferential));
							
						} else {
							if( iPacketIdDifferential < audioPacketResequencer.getDepth()) {
								// Save the packet if inside the window
								audioPacketResequencer.saveOutOfSequencePacket( audioPacket);
								logger.debug(String.format("Saving out of sequence packet ID %d", audioPacket.getAudioframe().getSequentialPacketId()));
							} else {
					 			clientStatistics.addUiCumulativeReceivePacketsLost( iPacketIdDifferential);
					 			logger.debug(String.format("ERROR: Packet(s) assumed lost at packet ID %d", sequentialPacketId));																					
					 			if(audioPacketResequencer.getNumSavedPackets() == 0){
					 				decode(audioPacket);
					 				sequentialPacketId = (short)(audioPacket.getAudioframe().getSequentialPacketId()+1);
					 				clientStatistics.addUiCumulativePacketsReceived(1);
					 				logger.debug(String.format("Packet resequencing restarted at packet ID %d", sequentialPacketId));
					 			} else {  // Save the packet
				 					audioPacketResequencer.saveOutOfSequencePacket( audioPacket);
					 				logger.debug(String.format("Saving out of sequence packet ID %d", audioPacket.getAudioframe().getSequentialPacketId()));
					 				// Set the oldest packet as the expected packet
					 				outOfSequenceAudioPacket = audioPacketResequencer.findClosestPacket( sequentialPacketId);
					 				if(outOfSequenceAudioPacket != null){
					 					sequentialPacketId = outOfSequenceAudioPacket.getAudioframe().getSequentialPacketId();
					 					logger.debug(String.format("Packet sequencing restarted at packet ID %d", sequentialPacketId));
					 					decode(outOfSequenceAudioPacket);
					 					++sequentialPacketId;
					 					clientStatistics.addUiCumulativePacketsReceived(1);
					 					outOfSequenceAudioPacket = audioPacketResequencer.findExactPacket( sequentialPacketId);
					 					while( outOfSequenceAudioPacket != null){
							 				decode(outOfSequenceAudioPacket);
							 				clientStatistics.addUiCumulativePacketsReceived(1);
					 						clientStatistics.addUiCumulativeReceivePacketsLost(-1); // We reset the loss counter cuz we found the lost packet
					 						++sequentialPacketId;
					 						outOfSequenceAudioPacket = audioPacketResequencer.findExactPacket( sequentialPacketId);
					 						if( outOfSequenceAudioPacket ==null){
					 						    logger.debug("Could not find packet: " + sequentialPacketId);
					 						    logger.debug("Num Saved packets: " + audioPacketResequencer.getNumSavedPackets());
					 						}
					 					}
					 					logger.debug("Currently waiting for packet: "+ sequentialPacketId);
					 				}
					 			}
					 			logger.debug(String.format("Cumulative Packets Received: %d, Cumulative Packets Lost %d", clientStatistics.getUiCumulativePacketsReceived(),clientStatistics.getUiCumulativeReceivePacketsLost()));																																	
							}
						}
					}
			}
		
			// If we're off the jitter buffer, the audio will resume regardless of exact jitter buffer matching
			if (audioPlayer.isPausedForBuffering()) {
				// Calculate buffer level in Milliseconds
				int iTimeInMs = sharedBuffer.getCount() / wAudioMixSampleRateInBytesPerMs;
				if(iTimeInMs > m_wJitterBufferSizeInMs) {
					audioPlayer.setPausedForBuffering(false);
				}
			}	
		}
		
		// Kill audio rendering thread
		audioPlayer.setStopped(true);
		
		// Wait for threads to die
		try {
			audioPlaybackThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Cleanup
		cleanup();
		
		logger.debug( "AudioRx thread has ended");
	}
	
	/**
	 * Computes the deviation of the packet inter-arrival time from the expected time slice.
	 * @param i_dwTickCountInMs			[IN]
	 * @param i_dwLastTickCountInMs		[IN]
	 * @param i_wTimeSlicePerPacketInMs	[IN]
	 * @return the packet jitter in milliseconds
	 */
	private int calculatePacketJitter(
		long i_dwTickCountInMs,
		long i_dwLastTickCountInMs, 
		int i_wTimeSlicePerPacketInMs)
	{
		int o_siPacketJitterInMs;
		if( i_dwTickCountInMs > i_dwLastTickCountInMs) {
			o_siPacketJitterInMs = (short)((i_dwTickCountInMs - i_dwLastTickCountInMs) - i_wTimeSlicePerPacketInMs);
		} else {
			// Difference is negative. Compensate for overflow.
			o_siPacketJitterInMs = (short)((i_dwLastTickCountInMs - i_dwTickCountInMs) - i_wTimeSlicePerPacketInMs);
		 			
		}

		if (o_siPacketJitterInMs > clientStatistics.getMaxJitterInMs()) {
		 		clientStatistics.setMaxJitterInMs(o_siPacketJitterInMs);
		 		
		}
		return o_siPacketJitterInMs;
	}
	private int checkJitterBufferSize(
			int i_siPacketJitterInMs
			, int i_wCodecFrameSizeInMs
			, int io_wJitterBufferSizeInMs
			)
	{
		boolean bJitterBufferSizeChanged = false;
		// Round up the jitter to a multiple of code frame size
	 		int wRequiredJitterBufferSizeInMs = ((Math.abs(i_siPacketJitterInMs) / i_wCodecFrameSizeInMs + 1) * i_wCodecFrameSizeInMs );

		// Track the largest required size; at the end of 100 packets, adjust the jitter buffer size if necessary.
		if( wRequiredJitterBufferSizeInMs > m_wLargestRequiredJitterBufferSizeInMs) {
			m_wLargestRequiredJitterBufferSizeInMs = wRequiredJitterBufferSizeInMs;
		}
		
		if (wRequiredJitterBufferSizeInMs > io_wJitterBufferSizeInMs) {

			++m_siJittersInExcessOfBufferSizeCount; 
			m_siAnalysisWithNoJittersInExcessOfBufferSizeCount = 0;
		}

		if( ++m_siJitterPacketCount >= 100) {
			m_siJitterPacketCount = 0;
			if( m_siJittersInExcessOfBufferSizeCount != 0) {
				m_siAnalysisWithNoJittersInExcessOfBufferSizeCount = 0;
				// Frequency of at least 4%, so increase the buffer. Otherwise, assume a random issue and ignore. 
				if (((m_siJittersInExcessOfBufferSizeCount  * 100)/ 100 )>= 4) {
					logger.trace( String.format("Jitter Buffer Size Increased ... Current Size: %d, New Size: %d "
							, io_wJitterBufferSizeInMs 
							, m_wLargestRequiredJitterBufferSizeInMs 
						) ); 
					io_wJitterBufferSizeInMs = m_wLargestRequiredJitterBufferSizeInMs;
					bJitterBufferSizeChanged = true;
				}
				else
				{
					logger.trace(String.format("CheckJitterBufferSize: current jitter: %d, pending: %d, high count: %d"
								, io_wJitterBufferSizeInMs
								, m_wLargestRequiredJitterBufferSizeInMs
								, m_siJittersInExcessOfBufferSizeCount
							));
				}
				m_siJittersInExcessOfBufferSizeCount = 0 ; // Still need to reset regardless of increment
			}
			else
			{
				
				if( ++m_siAnalysisWithNoJittersInExcessOfBufferSizeCount > 5) {
					m_siAnalysisWithNoJittersInExcessOfBufferSizeCount = 0;
					if( m_wLargestRequiredJitterBufferSizeInMs <  io_wJitterBufferSizeInMs) {
						logger.trace(String.format("Jitter Buffer Size Decreased ... Current Size: %d, New Size: %d "
								, io_wJitterBufferSizeInMs 
								, m_wLargestRequiredJitterBufferSizeInMs
							)); 
						io_wJitterBufferSizeInMs= m_wLargestRequiredJitterBufferSizeInMs;
						bJitterBufferSizeChanged = true;				
					}
				}
			}
			if (bJitterBufferSizeChanged) {
				clientStatistics.setwJitterBufferSizeInMs( io_wJitterBufferSizeInMs );
			}
			m_wLargestRequiredJitterBufferSizeInMs = 0; //Reset value
		}
		return io_wJitterBufferSizeInMs;
	}

	public void stopThread() {
		stopThread = true;
	}
	
	/**
	 * Selects the encryption method and key, and resets the counter.
	 * @param encryptionMethod
	 * @param encryptionKey
	 * @param sizeOfEncryptionKey
	 */
	private void setEncryption(EncryptionMethod encryptionMethod, byte[] encryptionKey, int sizeOfEncryptionKey) {
		this.encryptionMethod = encryptionMethod;
		if( encryptionMethod == EncryptionMethod.NO_ENCRYPTION ||
			encryptionMethod == EncryptionMethod.NUM_ENCRYPTION_METHODS)
		{
			// No operation is needed at this point.
			return;
		}
		// If key passed in, use it
		if( encryptionKey != null) {
			key = encryptionKey;
		} else if( encryptionMethod == EncryptionMethod.AES_FIXED_128_BIT_KEY) {
			key = fixedKey128;
		} else if(encryptionMethod == EncryptionMethod.AES_FIXED_256_BIT_KEY) {
			key =  fixedKey256;
		}
		// Initial counter for new stream uses a new array of 0's
		java.util.Arrays.fill(counter,(byte)0);
	}
	
	
	/**
	 * Decrypts an audio payload, using the reflected decrypt method when available
	 * and otherwise AES/CTR with the current counter.
	 * @param cipherText
	 * @param encryptionKey
	 * @return the plain payload, or null on failure
	 */
	public byte[] decrypt(byte[] cipherText, byte[] encryptionKey) {
		assert(encryptionKey!= null);
		if( methodDecrypt == null) {
			
			try {
				logger.trace("Using Java decrypt");
				Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
				SecretKeySpec key = new SecretKeySpec(encryptionKey, "AES");
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(counter));
				return cipher.doFinal(cipherText);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
			return null;			
		}
		try {
			return  (byte []) methodDecrypt.invoke(cryptoInstance, cipherText, encryptionKey );
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}
}
