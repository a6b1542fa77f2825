/*
 * Runs the audio transmit loop on its own thread. A separate recorder thread fills a shared buffer
 * with raw frames, and run() takes one encoder frame at a time. It encodes the frame through
 * reflectively invoked encoder methods, or passes raw PCM through unchanged, optionally encrypts
 * it with AES in CTR mode, and sends it over the audio socket as a CRC-stamped packet. Timers
 * drive voice-activity reports to the client, a stop message when transmission pauses, and
 * one-byte keep-alives after idle periods. restartAudio rebuilds the recorder thread, encoder and
 * encryption state, and stopThread ends the loop, which then joins the recorder and releases the
 * encoder.
 */
package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.CRC16;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.common.ElapsedTime;
import com.lorvidex.vcom.library.common.VCOMLogger;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.network.AudioSocket;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.network.ConnectionThread;
import com.lorvidex.vcom.library.types.AudioPacket;
import com.lorvidex.vcom.library.types.EncryptionMethod;
import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AudioTx implements Runnable {
  /**
   * Idle period in milliseconds after which run() sends a keep-alive; every audio packet, stop
   * message or keep-alive restarts this timer.
   */
  private static final int MAX_IDLE_TIME_IN_MS = 1000;

  // Fixed 128-bit AES key
  private static byte[] fixedKey128 = new byte[16];

  // Fixed 256-bit AES key
  private static byte[] fixedKey256 = new byte[32];

  /**
   * The client id as two little-endian bytes, sent alone as the stop message; for example, client
   * id 0x0102 becomes {0x02, 0x01}.
   */
  private byte[] dataStopMessage;

  /**
   * Set by setEncryption; while it is NO_ENCRYPTION, run() skips the encrypt step.
   */
  private EncryptionMethod encryptionMethod;

  /**
   * Last voice-activity state reported to the client; each change is followed by
   * sendVoiceActivity, so the client always receives the new value.
   */
  private boolean m_bVoiceActivityDetected;
  /**
   * Volatile because setRecording sets it from a caller's thread while run() reads and clears it.
   */
  private volatile boolean sendAudioStoppedMessage;
  private boolean sendClosingVoiceActivity;

  /**
   * Read by the run() loop on every iteration; it is set from other threads through stopThread()
   * and by run() itself when a send fails.
   */
  private volatile boolean stopThread;
  private Object speexLoaderInstance = null;

  private Object cryptoInstance = null;

  private AbstractAudioRecorder audioRecorder = null;
  private Thread audioRecordThread = null;
  protected BufferQueue sharedBuffer = null;
  private CodecHandler mCodecHandler = null;
  /**
   * Starts true so the first initEncoder() call really initializes; finalizeEncoder sets it back
   * to true, which pairs each init with one finalize.
   */
  private AtomicBoolean encoderFinalized = new AtomicBoolean(true);

  private final short AES_DEFAULT_KEYLENGTH = 16;

  private final short AES_MIN_KEYLENGTH = 16;

  private final short AES_BLOCKSIZE = 16;
  private final short AES_MAX_KEYLENGTH = 32;

  /**
   * Replaced by setEncryption with either the supplied key or a fixed key, and passed to encrypt
   * for every packet.
   */
  private byte key[] = new byte[AES_MAX_KEYLENGTH];    //32 bytes = 256-bits
  /**
   * Used as the CTR initial counter; setEncryption zeroes it, and every encrypt call starts a
   * fresh cipher from this value.
   */
  private byte counter[] = new byte[AES_BLOCKSIZE];

  // socket for sending audio
  protected AudioSocket audioSocket;
  private short clientId;
  private Client client;
  private ClientStatistics clientStatistics;
  private Method methodInitEncoder, methodEncode, methodFinalizeEncoder, methodEncrypt;
  private VCOMLogger logger;
  /**
   * Starts at 1 and is post-incremented for each packet built; as a short it wraps from 32767 to
   * -32768.
   */
  private short sequentialPacketId;

  public short getSequentialPacketId() {
    return sequentialPacketId;
  }

  public void stopThread() {
    stopThread = true;
  }

  /**
   * Only stores collaborators and builds the stop message. run() must be started on a thread
   * before restartAudio is called, because restartAudio joins the recorder thread that run()
   * creates.
   */
  public AudioTx(AudioSocket audioSocket, short clientId, CodecHandler mCodecHandler, Client client,
      ClientStatistics clientStatistics, Object speexLoaderInstance, Method methodInitEncoder,
      Method methodEncode, Method methodFinalizeEncoder, Object cryptoInstance, Method methodEncrypt,
      AbstractAudioRecorder audioRecorder, VCOMLogger logger, BufferQueue sharedBuffer) {
    this.audioSocket = audioSocket;
    this.mCodecHandler = mCodecHandler;
    this.clientId = clientId;
    this.client = client;
    this.clientStatistics = clientStatistics;
    this.speexLoaderInstance = speexLoaderInstance;
    this.methodInitEncoder = methodInitEncoder;
    this.methodEncode = methodEncode;
    this.methodFinalizeEncoder = methodFinalizeEncoder;
    this.cryptoInstance = cryptoInstance;
    this.methodEncrypt = methodEncrypt;
    this.logger = logger;
    this.audioRecorder = audioRecorder;
    this.sharedBuffer = sharedBuffer;
    sequentialPacketId = 1;
    init();
  }

  /**
   * Encodes the client id into the stop message and clears the voice-activity state.
   */
  private void init() {
    ByteBuffer temporaryBuffer = ByteBuffer.allocate(2);
    temporaryBuffer.order(ByteOrder.LITTLE_ENDIAN);
    temporaryBuffer.putShort(clientId);
    dataStopMessage = temporaryBuffer.array();

    m_bVoiceActivityDetected = false;
    sendClosingVoiceActivity = false;
  }

  public void restartAudio(boolean shouldResetSequentialPacketId) {
    restartAudio(shouldResetSequentialPacketId, null);
  }

  /**
   * Synchronized on the same monitor as encode(), so the transmit loop blocks in encode until the
   * restart finishes. The recorder is stopped and joined before the buffer is cleared, so no frame
   * captured with the old settings can be written after the clear.
   */
  public synchronized void restartAudio(boolean shouldResetSequentialPacketId, CodecHandler mCodecHandlerNew) {
    logger.debug("Restarting audioTx...");
    audioRecorder.setStopped(true);

    try {
      audioRecordThread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    finalizeEncoder();
    logger.debug("Clearing shared buffer");
    sharedBuffer.clear();
    if (shouldResetSequentialPacketId) {
      sequentialPacketId = 1;
    }
    if (mCodecHandlerNew != null) {
      this.mCodecHandler = mCodecHandlerNew;
    }
    // Speex receives the configured quality plus 8; a configured quality of 2, for example, is
    // passed as 10.
    if (mCodecHandler instanceof SpeexHandler) {
      // Configured encoding quality is offset by 8 for the Speex encoder
      ((SpeexHandler) mCodecHandler).updateEncoderSettings(
          client.getConfigurationData().getAudioOptions().getwAudioEncodeSampleRateInHz(),
          client.getConfigurationData().getAudioOptions().getcEncodingQuality() + 8);
    } else {
      mCodecHandler
          .updateEncoderSettings(client.getConfigurationData().getAudioOptions()
              .getwAudioEncodeSampleRateInHz());
    }

    audioRecorder.setCodecHandler(mCodecHandler);

    // This reinitializes the encoder, because finalizeEncoder above has set encoderFinalized to
    // true.
    initEncoder();
    setEncryption(
        client.getConfigurationData().getAudioOptions().getEncryptionMethod(), null, 0);

    audioRecorder.setStopped(false);
    audioRecordThread = new Thread(audioRecorder, "AudioRecord");
    // The new recorder thread runs at maximum priority, while the one run() starts keeps its
    // default priority.
    audioRecordThread.setPriority(Thread.MAX_PRIORITY);
    audioRecordThread.start();
  }

  public boolean isRecording() {
    return audioRecorder.isRecording();
  }

  /**
   * Acts only on a change of state; stopping also flags a stop message, which run() sends on its
   * next iteration before it handles any more frames.
   */
  public void setRecording(boolean start) {
    if (start && !audioRecorder.isRecording()) {
      logger.debug("Starting audio recording");
      audioRecorder.setRecording(true);
    } else if (!start && audioRecorder.isRecording()) {
      logger.debug("Stopping audio recording");
      audioRecorder.setRecording(false);
      sendAudioStoppedMessage = true;
    }
  }

  private void sendVoiceActivity(Client client) {
    HashMap<String, Object> parameterMap = new HashMap<>(1);
    parameterMap.put("isOn", Boolean.valueOf(m_bVoiceActivityDetected));
    client.doClientAction(ClientMessageType.ACTION_SEND_VOICE_ACTIVITY, parameterMap);
  }

  /**
   * Reports voice activity off only when detection time is 0 and activity is currently reported
   * on; in every other case it does nothing.
   */
  public void resetVAD() {
    ConfigurationData mConfigurationData = client.getConfigurationData();
    int m_wVoiceActivityDetectionTimeInMs = mConfigurationData.getClientOptions()
        .getVoiceActivityDetectionTimeInMs();

    if (m_wVoiceActivityDetectionTimeInMs == 0) {
      if (m_bVoiceActivityDetected) {
        m_bVoiceActivityDetected = false;
        sendVoiceActivity(client);
      }
    }
  }

  public void run() {
    logger.debug("Starting audio Tx thread");

    // The encoder and encryption are set up before the recorder thread starts, so the first
    // buffered frame can be encoded.
    initEncoder();
    ConfigurationData mConfigurationData = client.getConfigurationData();
    setEncryption(mConfigurationData.getAudioOptions().getEncryptionMethod(), null, 0);

    ElapsedTime keepAliveMessageTime = new ElapsedTime(MAX_IDLE_TIME_IN_MS);

    audioRecordThread = new Thread(audioRecorder, "AudioRecord");
    audioRecordThread.start();

    boolean voiceActivity = false;
    boolean bSilenceSuppression = false;
    ElapsedTime VADOnTime = new ElapsedTime();
    ElapsedTime VADOffTime = new ElapsedTime();
    ElapsedTime silenceTime = new ElapsedTime();

    // A pending stop message takes priority over frame processing; the loop also ends when every
    // connection thread is told to stop.
    while (!stopThread && !ConnectionThread.getKillAllConnectionThreads()) {
      if (sendAudioStoppedMessage) {
        try {
          audioSocket.send(dataStopMessage);
          logger.trace("Sent audio stop message");
        } catch (Exception e) {
          logger.error("Failed to send audio stop message: " + e.getMessage());
          // A failed send ends the loop; continue goes straight back to the loop condition, which
          // now fails.
          stopThread = true;
          continue;
        }
        keepAliveMessageTime.reset();
        sendAudioStoppedMessage = false;
      } else {
        if (audioRecorder.isRecording()) {
          if (sharedBuffer.getCount() > 0) {
            byte[] inData;
            byte[] encodedData;

            // The raw audio frame is read from the shared buffer
            CodecHandler codecHandler = mCodecHandler;

            // Get some of the audio settings
            int wSilenceSuppressionTimeInMs = mConfigurationData.getAudioOptions()
                .getwSilenceSuppressionTimeInMs();
            // Settings are read again for each frame, so configuration changes take effect without
            // a restart.
            int m_wVoiceActivityDetectionTimeInMs = mConfigurationData.getClientOptions()
                .getVoiceActivityDetectionTimeInMs();

            // Delay of 100 ms before sending the Voice Activity message indicating no more voice activity
            Integer m_wVoiceActivityDetectionOffDelayTimeInMs = 100;

            // Read the raw audio
            inData = new byte[codecHandler.getFrameSizeEncoder()];
            // Reads exactly one encoder frame of raw bytes from the shared buffer.
            sharedBuffer.read(inData);
            clientStatistics.addUiCumulativeSendBytesBeforeResampling(inData.length);

            // Setup the encoding data buffer
            if (codecHandler.getAudioCodec().equals(LorlelioDefines.AudioCodec.SPEEX_AUDIO_CODEC)
                && mConfigurationData.getAudioOptions().isbVariableBitRate()) {
              // With variable bit rate the Speex output size varies from frame to frame, so a
              // fixed 1024-byte buffer is used instead of the codec's encoded size.
              encodedData = new byte[1024];
            } else {
              encodedData = new byte[codecHandler.getEncodedSize()];
            }
            clientStatistics.addUiCumulativeSendBytesBeforeEncoding(inData.length);


            byte[] payload = null;
            int size = 0;
            boolean activityInSample = false;

            if (codecHandler.getAudioCodec().equals(LorlelioDefines.AudioCodec.SPEEX_AUDIO_CODEC)) {
              // encode returns {encoded byte count, voice-activity flag}; any flag value above 0
              // counts as activity.
              int[] encodedSizeAndVad = encode(inData, inData.length, encodedData);
              size = encodedSizeAndVad[0];
              activityInSample = (encodedSizeAndVad[1] > 0) ? true : false;

            } else if (codecHandler.getAudioCodec().equals(LorlelioDefines.AudioCodec.PCM_20MS_CODEC)
                || codecHandler.getAudioCodec().equals(LorlelioDefines.AudioCodec.PCM_5MS_CODEC)) {
              // Raw PCM
              size = inData.length;
              // Raw PCM is sent as read, so activity is judged here by average energy.
              encodedData = inData;
              // Worked example: a 4-byte frame with samples 256 and -256 scores 256 + 256 = 512,
              // which meets the required 4 / 2 * 130 = 260, so the frame counts as activity. The
              // high byte keeps its sign, so bytes 0x00 and 0xFF give -256.
              int threshold = 130;
              int score = 0;

              // Walk the 16-bit little-endian samples
              for (int index = 0; index < encodedData.length; index += 2) {
                // Combine the low and high byte into one sample
                int sample = (encodedData[index] & 0xFF) + (encodedData[index + 1] << 8);

                // Square the sample, scaled down by 8 bits
                score += (sample * sample) >> 8;
              }

              // Compare against the threshold times the number of samples in this time period
              if (score >= encodedData.length / 2 * threshold) {
                // Average score per sample is greater than the threshold - voice activity
                activityInSample = true;
              } else {
                // This is considered silence
                activityInSample = false;
              }
            } else {
              // The frame has already been taken from the buffer, so an unsupported codec drops
              // it.
              logger.error(
                  "Audio error: " + codecHandler.getAudioCodec() + " is not supported");
              continue;
            }

            // encrypt the speech
            if (encryptionMethod != EncryptionMethod.NO_ENCRYPTION) {
              // CTR mode keeps the length, so the first size bytes of the result still match the
              // encoded bytes that are sent.
              encodedData = encrypt(encodedData, key);
            }
            // At the start of activity the on-timer is set to the detection time; activity is
            // reported only if it lasts until that timer elapses. With detection time 0 this path
            // never reports it.
            if (activityInSample) {
              if (!voiceActivity) {
                voiceActivity = true;

                // Time stamp
                VADOnTime.set(m_wVoiceActivityDetectionTimeInMs);

                if (bSilenceSuppression) {
                  bSilenceSuppression = false;
                }
              } else if (!m_bVoiceActivityDetected) {
                if ((m_wVoiceActivityDetectionTimeInMs > 0) && (VADOnTime.isElapsed())) {
                  m_bVoiceActivityDetected = true;
                  sendVoiceActivity(client);
                }
              }
            } else {
              // When activity ends, the off-report is delayed 100 ms. If the encoder produced no
              // bytes, the stop message and suppression start at once; otherwise the silence timer
              // starts.
              if (voiceActivity) {
                voiceActivity = false;
                VADOffTime.set(m_wVoiceActivityDetectionOffDelayTimeInMs);

                if (size == 0) {
                  sendAudioStoppedMessage = true;
                  bSilenceSuppression = true;
                } else {
                  silenceTime.set(wSilenceSuppressionTimeInMs);
                }
              } else {
                // After sustained silence the stop message is sent once; bSilenceSuppression
                // blocks repeats and packet sending until activity resumes.
                if ((wSilenceSuppressionTimeInMs > 0) && (!bSilenceSuppression)
                    && (silenceTime.isElapsed())) {
                  logger.debug("Silence detected ... stopping transmission");
                  sendAudioStoppedMessage = true;

                  bSilenceSuppression = true;
                }

                // Reports voice activity off once the 100 ms off-delay has elapsed with no new
                // activity.
                if ((m_bVoiceActivityDetected) && (m_wVoiceActivityDetectionOffDelayTimeInMs > 0)) {
                  if (VADOffTime.isElapsed()) {
                    m_bVoiceActivityDetected = false;
                    sendVoiceActivity(client);
                  }
                }
              }
            }

            // send audio packet
            if ((bSilenceSuppression == false) && (size > 0)) {
              byte mData[] = new byte[size];
              ByteBuffer temporaryBuffer = ByteBuffer.allocate(size);

              temporaryBuffer.put(encodedData, 0, size);

              payload = temporaryBuffer.array();

              clientStatistics.addUiCumulativeSendBytesAfterEncoding(size);
            }

            if (payload != null) {
              AudioPacket audioPacket;

              try {
                // The id is incremented before the constructor runs, so a frame that fails here
                // still uses up an id.
                audioPacket = new AudioPacket(clientId, 0, sequentialPacketId++, payload);
              } catch (Exception e) {
                logger.error(e.getMessage());
                continue;
              }

              byte[] mData = audioPacket.toByteArray();
              // The CRC is computed over the packet serialized before it is set, and the packet is
              // then serialized again so that the sent bytes carry it.
              audioPacket.setCRC(CRC16.computeCRC16(0, mData));

              try {
                audioSocket.send(audioPacket.toByteArray());
              } catch (Exception e) {
                logger.error(e.getMessage());
                stopThread = true;
                continue;
              }

              keepAliveMessageTime.reset();
            }
          } else {
            // With nothing buffered, a single zero byte keeps the socket alive after the idle
            // period; otherwise the loop sleeps 1 ms to avoid spinning.
            if (keepAliveMessageTime.isElapsed()) {
              byte[] message = new byte[1];
              message[0] = 0x00;

              try {
                audioSocket.send(message);
              } catch (Exception e) {
                logger.error("Failed to transmit keep alive message: " + e.getMessage());
                stopThread = true;
              }

              keepAliveMessageTime.reset();
            } else {
              try {
                Thread.sleep(1);
              } catch (InterruptedException e) {
                logger.error(e.getMessage());
              }
            }
          }
        } else {
          // Drain a frame of audio data while not recording
          if (sharedBuffer.getCount() > 0) {
            // While not recording, frames are still read and thrown away so that the shared buffer
            // does not fill.
            byte[] inData = new byte[mCodecHandler.getFrameSizeEncoder()];
            sharedBuffer.read(inData);
            clientStatistics.addUiCumulativeSendBytesBeforeResampling(inData.length);
          }

          // This is needed to shutoff immediate VAD
          if (m_bVoiceActivityDetected) {
            // Without recording, voice activity is reported off at once instead of after the
            // off-delay.
            m_bVoiceActivityDetected = false;
            sendVoiceActivity(client);
          }

          try {
            if (keepAliveMessageTime.isElapsed()) {
              byte[] message = new byte[1];
              message[0] = 0x00;

              try {
                audioSocket.send(message);
              } catch (Exception e) {
                logger.error("Failed to transmit keep alive message: " + e.getMessage());
                stopThread = true;
              }

              keepAliveMessageTime.reset();
            }
            Thread.sleep(1);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    } // while

    // Clean up
    audioRecorder.setStopped(true);

    try {
      audioRecordThread.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    cleanup();

    logger.debug("AudioTx has ended");
  }

  /**
   * Failures from the reflective call are only printed; the caller still marks the encoder as
   * initialized.
   */
  protected void initEncoder(int sampleRate, int encodingQuality, int encodingComplexity,
      boolean echoCancellationEnabled, boolean variableBitRateEnabled,
      boolean gainControlEnabled, int gainControlThreshold, boolean enableVoiceActivityDetection,
      int codedFrameSizeInShorts, int echoCancellationTailLength) {
    logger.debug("Initializing encoder with sampleRate = " + sampleRate);
    try {
      methodInitEncoder.invoke(speexLoaderInstance, sampleRate, encodingQuality, encodingComplexity,
          echoCancellationEnabled, variableBitRateEnabled, gainControlEnabled, gainControlThreshold,
          enableVoiceActivityDetection, codedFrameSizeInShorts, echoCancellationTailLength);
    } catch (IllegalArgumentException e1) {
      e1.printStackTrace();
    } catch (IllegalAccessException e1) {
      e1.printStackTrace();
    } catch (InvocationTargetException e1) {
      e1.printStackTrace();
    }
  }

  /**
   * Returns null if the reflective call fails. Its synchronization with restartAudio keeps
   * encoding from overlapping a finalize and reinit.
   */
  protected synchronized int[] encode(byte[] rawInputBuffer, int rawInputLength, byte[] encodedData) {
    int[] sizeAndVad = null;
    try {
      // Returns an array of 2 ints: The size of the data encoded and a value indicating voice activity
      sizeAndVad =
          (int[]) methodEncode.invoke(speexLoaderInstance, rawInputBuffer, rawInputLength, encodedData);
    } catch (IllegalArgumentException e1) {
      e1.printStackTrace();
    } catch (IllegalAccessException e1) {
      e1.printStackTrace();
    } catch (InvocationTargetException e1) {
      e1.printStackTrace();
    }

    return sizeAndVad;
  }

  /**
   * Idempotent: the flag makes repeated calls, from restartAudio and from cleanup, finalize only
   * once.
   */
  protected void finalizeEncoder() {
    if (!encoderFinalized.get()) {
      logger.debug("Finalizing encoder");
      try {
        methodFinalizeEncoder.invoke(speexLoaderInstance);
      } catch (IllegalArgumentException e1) {
        e1.printStackTrace();
      } catch (IllegalAccessException e1) {
        e1.printStackTrace();
      } catch (InvocationTargetException e1) {
        e1.printStackTrace();
      }
      encoderFinalized.set(true);
    }

  }

  /**
   * Finalizes first, because the reflective handles it uses are dropped afterwards.
   */
  private void cleanup() {
    finalizeEncoder();
    methodInitEncoder = null;
    methodEncode = null;
    methodFinalizeEncoder = null;
    speexLoaderInstance = null;
  }

  /**
   * Skips initialization when the encoder is already live. The client's voice-activity indication
   * option becomes the encoder's voice-activity switch.
   */
  private void initEncoder() {
    if (encoderFinalized.get()) {
      ConfigurationData mConfigurationData = client.getConfigurationData();
      logger.debug("Initializing encoder");
      initEncoder(mCodecHandler.getSampleRateEncoder(),
          mConfigurationData.getAudioOptions().getcEncodingQuality(),
          mConfigurationData.getAudioOptions().getcEncodingComplexity(),
          mConfigurationData.getAudioOptions().isbEchoCancellation(),
          mConfigurationData.getAudioOptions().isbVariableBitRate(),
          mConfigurationData.getAudioOptions().isbAgcEnable(),
          mConfigurationData.getAudioOptions().getSiAgcThreshold(),
          mConfigurationData.getClientOptions().isShowVoiceActivityIndication(),
          mCodecHandler.getCodedFrameSizeInShorts(),
          mConfigurationData.getAudioOptions().getwEchoCancellationTailLength());
      encoderFinalized.set(false);
    }
  }

  /**
   * With no external encrypt method it uses the JCE AES/CTR/NoPadding cipher from the SunJCE
   * provider; otherwise it invokes the supplied method. Either path returns null on failure. The
   * key must be 16, 24 or 32 bytes long for AES.
   */
  private byte[] encrypt(byte[] plainPacket, byte[] encryptionKey) {
    assert (encryptionKey != null);

    byte[] encryptedPacket = null;
    if (methodEncrypt == null) {
      Cipher cipher;
      try {
        cipher = Cipher.getInstance("AES/CTR/NoPadding", "SunJCE");

        SecretKeySpec secretKey = new SecretKeySpec(encryptionKey, "AES");

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(counter));
        encryptedPacket = cipher.doFinal(plainPacket);
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      } catch (NoSuchProviderException e) {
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
    } else {
      try {
        encryptedPacket = (byte[]) methodEncrypt.invoke(cryptoInstance, plainPacket, encryptionKey);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    }

    return encryptedPacket;
  }

  /**
   * A supplied key takes precedence; otherwise the two fixed-key methods pick their fixed key, and
   * any other method keeps the current key. Every method apart from NO_ENCRYPTION and
   * NUM_ENCRYPTION_METHODS resets the counter.
   */
  private void setEncryption(EncryptionMethod encryptionMethod, byte[] encryptionKey,
      int sizeOfEncryptionKey) {
    this.encryptionMethod = encryptionMethod;

    if ((encryptionMethod != EncryptionMethod.NO_ENCRYPTION)
        && (encryptionMethod != EncryptionMethod.NUM_ENCRYPTION_METHODS)) {
      // get the key for this client
      if (encryptionKey != null) {
        key = encryptionKey;
      } else {
        if (encryptionMethod == EncryptionMethod.AES_FIXED_128_BIT_KEY) {
          key = fixedKey128;
        } else if (encryptionMethod == EncryptionMethod.AES_FIXED_256_BIT_KEY) {
          key = fixedKey256;
        }

      }

      // reset counter
      Arrays.fill(counter, (byte) 0);
    }
  }
}
