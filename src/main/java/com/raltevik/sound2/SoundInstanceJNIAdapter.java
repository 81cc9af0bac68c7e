/*
 * Wraps one Android MediaPlayer for one sound instance, which the native side names by an integer
 * index, and reports playback completion and errors back to native code with that index. The
 * expected order is load, which resets the player and sets the data source; then attach, which
 * starts asynchronous preparation; then play, pause, resume, stop and setVolume; and release at
 * the end. Because preparation finishes on a callback, play before onPrepared only records a start
 * request, and onPrepared starts the player then. The prepared, start-requested and completed
 * flags are shared between the calls and the listeners under a lock on this object.
 */
package com.raltevik.sound2;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * SoundInstanceJNIAdapter class to bind between SoundInstance C++ part and Java part.
 */
public class SoundInstanceJNIAdapter {

    /** Constants. */
    private static final String TAG = "sound2.MediaPlayer.java";

    /**
     * Member variables.
     */
    private MediaPlayer _mediaPlayer;
    /**
     * Index passed back to the native callbacks; release sets it to -1.
     */
    private int _soundInstanceIdx;
    /**
     * Gates pause, resume and stop so the player is only driven once preparation has finished.
     */
    private boolean _isPrepareCompleted;
    /**
     * Set when play arrives before preparation finishes; onPrepared consumes it, and stop clears
     * it.
     */
    private boolean _isStartRequested;
    /**
     * Together with the prepared flag, lets attach skip preparing again for a sound that is
     * prepared and has finished playing.
     */
    private boolean _isPlaybackCompleted;
	private Activity _activity;




    /**
     * Constructor.
     */
    public SoundInstanceJNIAdapter(Activity activity, int soundInstanceIdx) {

        // set member variables
		this._activity = activity;
        this._soundInstanceIdx = soundInstanceIdx;

        // create media player
        _mediaPlayer = new MediaPlayer();
        _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // setup callback listeners
        _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                synchronized(SoundInstanceJNIAdapter.this) {
                    _isPlaybackCompleted = true;
					// The native callback runs while this object's lock is held.
					SoundInstanceJNIAdapter.onCompletion(_soundInstanceIdx);
                }
            }
        });
        _mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {

                synchronized(SoundInstanceJNIAdapter.this) {
                    // After an error, a later attach will prepare again even if the sound had
                    // completed before.
                    _isPlaybackCompleted = false;
                }

                SoundInstanceJNIAdapter.onError(_soundInstanceIdx);
                mp.reset();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        _mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                boolean isStart = false;
                synchronized(SoundInstanceJNIAdapter.this) {
                    _isPrepareCompleted = true;
                    if (_isStartRequested) {
                        // The request is consumed under the lock, so only one start comes from a
                        // single prepare.
                        _isStartRequested = false;
                        isStart = true;
                    }
                }

				// start is called outside the lock; isStart only carries the decision out of the
				// synchronized block.
				if (isStart) {
                    mp.start();
                }
            }
        });
        _mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // intentionally do nothing
            }
        });
    }

    public void release() {
        _mediaPlayer.release();
        _mediaPlayer = null;
        // -1 marks the adapter as released; the player reference is gone, so no other method may
        // be called afterwards.
        _soundInstanceIdx = -1;
		_activity = null;
    }

    public void load(String path) {
        // reset media player
        unload();

        // setup data source
        try {
            _mediaPlayer.setDataSource(path);
        } catch (Exception ex) {
            // The failure is only logged; the player keeps no data source, and a later attach will
            // fail to prepare.
            Log.e(TAG, "setDataSource failed: " + path + ": " + ex.toString());
        }
    }

    public void unload() {
        // reset variables
        _isPrepareCompleted = false;
        _isStartRequested = false;
        _isPlaybackCompleted = false;

        // reset media player
        _mediaPlayer.reset();
    }

    public void attach() {
        try {
            synchronized(this) {
                // Preparation is skipped only when both flags are true, that is, when a prepared
                // sound has played to the end.
                if (!_isPrepareCompleted || !_isPlaybackCompleted) {
                    _isPrepareCompleted = false;
                    _isPlaybackCompleted = false;
                    _mediaPlayer.prepareAsync();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "prepare failed: " + ex.toString());
            // Marking the sound as prepared makes play, pause, resume and stop call the player
            // directly instead of queuing a start.
            _isPrepareCompleted = true;
        }
    }

    public void detach() {
    }

    public void play(boolean isLooping) {
        synchronized(this) {
            _isPlaybackCompleted = false;
            // Looping is set on every play, so the same loaded sound can be played looped or once.
            _mediaPlayer.setLooping(isLooping);
            if (_isPrepareCompleted) {
                _mediaPlayer.start();
            } else {
                _isStartRequested = true;
            }
        }
    }

    public void pause() {
        synchronized(this) {
            if (_isPrepareCompleted) {
                _mediaPlayer.pause();
            }
        }
    }

    public void resume() {
        synchronized(this) {
            if (_isPrepareCompleted) {
                _mediaPlayer.start();
            }
        }
    }

    public void stop() {
        synchronized(this) {
            _isPlaybackCompleted = false;
            if (_isPrepareCompleted) {
                _mediaPlayer.stop();
            } else {
                // Before preparation has finished, stopping only cancels the pending start, so
                // onPrepared will not start playback.
                _isStartRequested = false;
            }
        }
    }

    public void setVolume(float volume) {
        _mediaPlayer.setVolume(volume, volume);
    }

    // callback native functions
    public static native void onCompletion(int soundInstanceIdx);
    public static native void onError(int soundInstanceIdx);
}
