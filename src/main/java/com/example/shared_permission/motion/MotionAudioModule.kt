/*
 * Bridges uni-app JavaScript calls to a MotionManager: startPlayer passes a command string and the
 * page context to it, and releaseRes tears it down. State changes reported through the manager's
 * listener come back to JavaScript as the global event "audioModuleStateEvent". Its data holds
 * audioState (prepare, complete or error) and behavior, which is the task's eventName or null.
 */
package com.example.shared_permission.motion

import android.util.Log

import com.example.shared_permission.motion.bean.AudioTaskBean
import com.example.shared_permission.motion.listener.AudioStateListener

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.common.UniModule

class MotionAudioModule : UniModule() {

    private var motionManager: MotionManager? = null

    init {
        motionManager = MotionManager()
        initAudioStateListener()
    }

    fun initAudioStateListener() {
        motionManager?.setAudioStateListener(object : AudioStateListener{
            override fun onComplete(currentTask: AudioTaskBean?) {
                val data = mapOf<String, String?>("audioState" to "complete", "behavior" to currentTask?.eventName)
                mUniSDKInstance.fireGlobalEventCallback("audioModuleStateEvent", data)
            }

            override fun onError(currentTask: AudioTaskBean?, errorDesc: String?) {
                val data = mapOf<String, String?>("audioState" to "error", "behavior" to currentTask?.eventName)
                mUniSDKInstance.fireGlobalEventCallback("audioModuleStateEvent", data)
            }

            override fun onPrepared(currentTask: AudioTaskBean?) {
                val data = mapOf<String, String?>("audioState" to "prepare", "behavior" to currentTask?.eventName)
                mUniSDKInstance.fireGlobalEventCallback("audioModuleStateEvent", data)
            }

        })

    }

    @UniJSMethod(uiThread = true)
    fun startPlayer(data: String) {
        Log.d("MotionAudioModule", "startPlayer " + data // 指令名
        )
        // Without an SDK instance there is no context to give the player, so the command is
        // dropped.
        if (mUniSDKInstance == null) {
            return
        }
        // The context is set first because AudioPlayer needs it to open resource clips for tasks
        // that are not connect tasks.
        motionManager?.audioPlayer?.setContext(mUniSDKInstance.context)
        motionManager?.receiveEvent(data, mUniSDKInstance.context)
    }

    @UniJSMethod(uiThread = true)
    fun releaseRes(){
        motionManager?.onDestroy()
    }


    override fun onActivityDestroy() {
        super.onActivityDestroy()

    }
}
