package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.BufferQueue;

/**
 * Base class for recording audio captured by the microphone into a shared buffer.
 * 
 */
public abstract class AbstractAudioRecorder
implements Runnable
{
    /** True while audio is being recorded. */
    protected boolean            recording = false;

    /** The codec handler used for encoding. */
    protected CodecHandler codecHandler;

    /** The buffer that receives the recorded audio. */
    protected BufferQueue        sharedBuffer;

    /** Set to stop the recorder thread. */
    protected boolean             stopThread;

    /**
     * Instantiates a new audio recorder.
     * 
     * @param codecHandler Contains encoder that handles audio compression
     * @param sharedBuffer This buffer receives outgoing audio.
     */
    public AbstractAudioRecorder(CodecHandler codecHandler, BufferQueue sharedBuffer)
    {
        // recording and stopThread start false, so a new recorder is neither sending nor stopping
        // until told to.
        this.codecHandler = codecHandler;
        this.sharedBuffer = sharedBuffer;

    }
    
    /**
     * Setting true asks the run loop to end. Subclasses decide when the flag is read.
     */
    public void setStopped(boolean stopped)
    {
        stopThread = stopped;
    }

    /**
     * Check to see if this client is actively sending audio.
     * @return true if actively sending
     */
    public boolean isRecording()
    {
        return recording;
    }

    /**
     * Sets whether this client is actively sending audio.
     * @param bRecording
     */
    public void setRecording(boolean bRecording)
    {
         this.recording = bRecording;
    }


    /**
     * Open and start recording audio.
     * 
     */
    protected abstract void openAndStartAudioRecording();


    /**
     * Open and start recording.
     * 
     * @param nCodecHandler the codec handler (unused)
     */
    protected void openAndStartAudioRecording(CodecHandler nCodecHandler)
    {
        // The argument is ignored. The encoder used is whatever codecHandler holds, set by the
        // constructor or setCodecHandler.
        openAndStartAudioRecording();
    }
    
    public void setCodecHandler(CodecHandler codecHandler)
    {
        // Replacing the handler affects encoding only where the subclass reads the field again
        // after this call.
        this.codecHandler = codecHandler;
    }


    public abstract void closeAudioRecording();
    

    /**
     * @param message String
     */
    protected abstract void log(String message);


    /**
     * Class run method, this thread will process all audio from the mic.
     */
    public abstract void run();

}
