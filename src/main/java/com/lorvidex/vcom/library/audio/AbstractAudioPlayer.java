package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.BufferQueue;

/**
 * Base for a Runnable player that takes audio from sharedBuffer and plays it through a subclass.
 * The flags below are shared with the run loop.
 */
public abstract class AbstractAudioPlayer
    implements Runnable
{
    /** Set to stop the player thread. */
    protected boolean    stopThread;

    /** Buffering flag if we are done playing audio. */
    protected boolean    pausedForBuffering;

    /** The buffer that holds the audio to be played. */
    protected BufferQueue sharedBuffer;

    /** True while audio is being played. */
    protected boolean    playing;

    /**
     * Supplied at construction and passed to openAndStartAudioPlayback by subclasses.
     */
    protected CodecHandler codecHandler;

    /**
     * @return the pausedForBuffering flag
     */
    public boolean isPausedForBuffering()
    {
        return pausedForBuffering;
    }

    /**
     * @param pausedForBuffering the pausedForBuffering flag to set
     */
    public void setPausedForBuffering(boolean pausedForBuffering)
    {
        this.pausedForBuffering = pausedForBuffering;
    }

    /**
     * @return the playing flag
     */
    public boolean isPlaying()
    {
        return playing;
    }

    /**
     * @param playing the playing flag to set
     */
    public void setPlaying(boolean playing)
    {
        this.playing = playing;
    }
    
    public boolean isStopped()
    {
        return stopThread;
    }
    
    /**
     * Setting true asks the run loop to end. When it is checked is left to the subclass run
     * method.
     */
    public void setStopped(boolean stop)
    {
        stopThread = stop;
    }

    /**
     * Instantiates a new audio player thread.
     * 
     * @param sharedBuffer BufferQueue that contains the data that needs to be played
     * @param codecHandler The audio codec handler
     * @param playing Enter true if the next intended action is to start playing.
     */
    public AbstractAudioPlayer(BufferQueue sharedBuffer, CodecHandler codecHandler, boolean playing)
    {
        // The stop and buffering flags always start false. Only the playing flag comes from the
        // caller, so a player can be created idle.
        this.sharedBuffer = sharedBuffer;
        this.codecHandler = codecHandler;

        stopThread = false;
        pausedForBuffering = false;

        this.playing = playing;
    }

    
    /**
     * Class run method.
     */
    public abstract void run();

    protected abstract void log(String message);

    /**
     * Open and start audio playback.
     * 
     */
    public abstract void openAndStartAudioPlayback(CodecHandler codecHandler);


    /**
     * Close audio playback.
     */
    public abstract void closeAudioPlayback();


    /**
     * Clean line.
     */
    public abstract void cleanLine();


    /**
     * Sets the volume.
     * 
     * @param iVolume the new volume
     */
    public abstract void setVolume(float iVolume);

}
