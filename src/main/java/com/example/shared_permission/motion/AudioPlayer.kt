/*
 * Plays one voice clip at a time through a single reused MediaPlayer and reports its life cycle to
 * an AudioStateListener. prepareAudio stores the task in currentTask, resets the player, sets
 * either a file path or a resource URI, and prepares asynchronously. The listeners registered in
 * init then start playback and report prepare, completion or error for whatever currentTask holds
 * at that moment. setContext must come before any task that is not a connect task, and after
 * onDestroy the player cannot be used again.
 */
package com.example.shared_permission.motion

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

import com.example.shared_permission.motion.bean.AudioTaskBean
import com.example.shared_permission.motion.listener.AudioStateListener

import java.lang.ref.WeakReference

class AudioPlayer {
    private val mediaPlayer: MediaPlayer = MediaPlayer()
    var currentTask: AudioTaskBean? = null
    private var listener: AudioStateListener? = null

    private var weakReference: WeakReference<Context>? = null

    init {
        initAudioListener()
    }


    fun setContext(context: Context) {
        // Keeps the first context while it is still alive; a later context is ignored until the
        // held one is collected.
        if (weakReference == null || weakReference?.get() == null) {
            weakReference = WeakReference(context)
        }
    }

    fun setAudioStateListener(listener: AudioStateListener) {
        this.listener = listener
    }

    fun prepareAudio(currentTask: AudioTaskBean) {
        try {
            this.currentTask = currentTask
            // Returns the player to idle so a new data source can be set; setDataSource on a
            // player that already has a source throws IllegalStateException.
            mediaPlayer.reset()
            if (currentTask.isConnect()) {
                mediaPlayer.setDataSource(currentTask.getResFile())
            } else {
                val context = weakReference?.get()
                // If no context is set or it was collected, !! throws here, and the catch reports
                // it as an error of this task.
                mediaPlayer.setDataSource(context!!, currentTask.getResUri())
            }
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onError(currentTask, "AudioPlayer prepare error = $e")
        }
    }

    private fun initAudioListener() {
        mediaPlayer.setOnPreparedListener {
            Log.d(TAG, "准备完成啦")
            mediaPlayer.start()
            listener?.onPrepared(currentTask)
        }
        mediaPlayer.setOnCompletionListener {
            Log.d(TAG, "播放完成啦" + currentTask?.getResFile())
            listener?.onComplete(currentTask)
        }
        mediaPlayer.setOnErrorListener { mp, what, extra ->
            Log.d(TAG, "播放失败啦 what = $what extra = $extra")
            listener?.onError(currentTask, "AudioPlayer play error code = $what extraCode = $extra")
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
    }


    fun isPlaying(): Boolean {
        return mediaPlayer.isPlaying
    }

    fun onDestroy() {
        try {
            mediaPlayer.stop()
        } catch (e: IllegalStateException) {
            // Before a clip is prepared, or while one is preparing, there is nothing to stop.
            e.printStackTrace()
        }
        mediaPlayer.release()
    }

    companion object {
        const val TAG = "AudioPlayer"
    }
}
