/*
 * Callback contract that reports an audio task's preparation, failure and completion.
 */
package com.example.shared_permission.motion.listener

import com.example.shared_permission.motion.bean.AudioTaskBean

interface AudioStateListener {
    fun onPrepared(currentTask: AudioTaskBean?)
    /**
     * Both the task and the error description are nullable.
     */
    fun onError(currentTask: AudioTaskBean?, errorDesc: String?)
    fun onComplete(currentTask: AudioTaskBean?)
}
