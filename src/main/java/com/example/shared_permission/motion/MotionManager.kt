/*
 * Turns motion events, given as JSON, into a queue of voice prompts and plays them one at a time
 * through AudioPlayer. Most events queue one bundled raw resource by URI. A running event instead
 * gathers several raw clips, copies them into the cache on a single worker thread and has FFmpeg
 * concatenate them into one mp3; that task is queued at once but played only when FFmpegHandler
 * posts its finish message. Tasks leave the queue when the player reports completion or error, or
 * when a new event preempts them, and merged files are deleted as they leave. A count of pending
 * merges keeps receiveEvent from starting playback while a merge is still in progress.
 */
package com.example.shared_permission.motion

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.example.shared_permission.R
import com.example.shared_permission.motion.bean.AudioEventBean
import com.example.shared_permission.motion.bean.AudioTaskBean
import com.example.shared_permission.motion.ffmpeg.handle.FFmpegHandler
import com.example.shared_permission.motion.ffmpeg.utils.FFmpegUtil
import com.example.shared_permission.motion.listener.AudioStateListener
import com.google.gson.Gson
import java.io.InputStream
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MotionManager {

    companion object {
        const val TAG = "MotionManager"

        /**
         * 跑者本次运动开始
         *
         * 跑者选择户外，开始本次运动
         */
        const val MOTION_START_OUTDOOR = "MOTION_START_OUTDOOR"

        /**
         * 跑者本次运动开始
         *
         * 跑者选择户内，开始本次运动
         */
        const val MOTION_START_INDOOR = "MOTION_START_INDOOR"

        /**
         * 跑者点击暂停后，暂停本次运动
         */
        const val MOTION_PAUSE = "MOTION_PAUSE"

        /**
         * 跑者点击继续后，继续本次运动
         */
        const val MOTION_CONTINUE = "MOTION_CONTINUE"

        /**
         * 跑者已达运动标准
         */
        const val MOTION_STANDARD = "MOTION_STANDARD"

        /**
         * 跑者重获GPS信号
         */
        const val MOTION_GPS_REGAIN = "MOTION_GPS_REGAIN"

        /**
         * 跑者GPS信号不好
         */
        const val MOTION_GPS_REDUCE = "MOTION_GPS_REDUCE"

        /**
         * 跑者已达运动目标
         */
        const val MOTION_CONTEST_COMPLETE = "MOTION_CONTEST_COMPLETE"

        /**
         * 跑者以达到运动目标，用户选择不结束运动，继续运动
         */
        const val MOTION_CONTEST_BEGIN = "MOTION_CONTEST_BEGIN"

        /**
         * 跑者以达到运动目标，用户选择结束运动
         */
        const val MOTION_CONTEST_END = "MOTION_CONTEST_END"

        /**
         * 未达运动标准，跑者点击结束
         */
        const val MOTION_END = "MOTION_END"

        /**
         * 跑者运动过程中，定时播报
         */
        const val MOTION_RUNNING = "MOTION_RUNNING"

    }

    /**
     * Outside listener that receives the prepare, complete and error callbacks forwarded by
     * initListener; while it is null they are dropped.
     */
    private var audioListener: AudioStateListener? = null
    val audioPlayer = AudioPlayer()
    /**
     * One worker thread, so file copies, FFmpeg command submission and merged-file deletion run in
     * the order they were submitted.
     */
    private val threadPool: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Pending prompts in arrival order; index 0 is the one startAudioTask plays. Removal is by
     * object, so a task stays here until the player or a later event removes it.
     */
    private val taskList = LinkedList<AudioTaskBean>()
    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds
     * MotionManager, so that thread needs a Looper, and FFmpeg results are handled on it.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                // FFmpeg command finished
                FFmpegHandler.MSG_FINISH -> {
                    Log.d(TAG, "FFmpeg message finish")
                    // Order matters: count this merge done first, so receiveEvent can start tasks
                    // again once no other merge is pending, then drop the task that was playing,
                    // then play the new head, which is a merged file now on disk.
                    pendingMerges--
                    removeCurrentTask(audioPlayer.currentTask)
                    startAudioTask()
                }

                // FFmpeg command started
                FFmpegHandler.MSG_BEGIN -> {
                    Log.d(TAG, "FFmpeg message begin")
                }
            }
        }

    }
    /**
     * True from the moment a merge task is queued until FFmpeg reports finish of every merge queued.
     * While true, receiveEvent only queues and leaves playback alone.
     */
    private val isProcessingFFmpeg get() = pendingMerges > 0
    /**
     * Number of merges queued by mergeAudio and not yet finished; it is raised before the merge
     * task is queued and lowered in the MSG_FINISH branch.
     */
    private var pendingMerges = 0
    private var ffmpegHandler: FFmpegHandler? = null

    init {
        // FFmpegHandler gets mHandler so it can post MSG_BEGIN and MSG_FINISH back to this class.
        ffmpegHandler = FFmpegHandler(mHandler)
        initListener()
    }

    private fun initListener() {
        audioPlayer.setAudioStateListener(object : AudioStateListener {
            override fun onPrepared(currentTask: AudioTaskBean?) {
                audioListener?.onPrepared(currentTask)
            }

            // A finished prompt leaves the queue here; no next task is started from this callback.
            override fun onComplete(currentTask: AudioTaskBean?) {
                audioListener?.onComplete(currentTask)
                removeCurrentTask(currentTask)
            }

            // On error the task is dropped before the outside listener hears of it, so the
            // listener already sees the queue without it.
            override fun onError(currentTask: AudioTaskBean?, errorDesc: String?) {
                removeCurrentTask(currentTask)
                audioListener?.onError(currentTask, errorDesc)
            }
        })
    }

    /**
     * Parses data, queues the prompt for its behavior and, unless a merge is pending, drops
     * whatever is playing and plays the queue head. A null or unknown behavior returns without
     * queueing; malformed JSON or a failed lookup ends in the catch and only prints the stack
     * trace. Example: MOTION_PAUSE arriving while MOTION_START_OUTDOOR plays removes the start
     * prompt, so the pause prompt becomes the head and is played.
     */
    fun receiveEvent(data: String, context: Context) {
        try {
            val eventBean: AudioEventBean = Gson().fromJson(data, AudioEventBean::class.java)
            val currentEvent = eventBean.behavior ?: return
            when (currentEvent) {
                MOTION_START_OUTDOOR -> {
                    addSingleTask(context, R.raw.motion_start_outdoor, currentEvent)
                }

                MOTION_START_INDOOR -> {
                    addSingleTask(context, R.raw.motion_start_indoor, currentEvent)
                }

                MOTION_PAUSE -> {
                    addSingleTask(context, R.raw.motion_pause, currentEvent)
                }

                MOTION_CONTINUE -> {
                    addSingleTask(context, R.raw.motion_continue, currentEvent)
                }

                MOTION_STANDARD -> {
                    addSingleTask(context, R.raw.motion_reach, currentEvent)
                }

                MOTION_GPS_REGAIN -> {
                    addSingleTask(context, R.raw.motion_gps_regain, currentEvent)
                }

                MOTION_GPS_REDUCE -> {
                    addSingleTask(context, R.raw.motion_gps_reduce, currentEvent)
                }

                MOTION_RUNNING -> {
                    // Returning here skips playback; the MSG_FINISH branch of mHandler starts the
                    // merged prompt once FFmpeg is done.
                    mergeAudio(context, eventBean, currentEvent)
                    return
                }

                MOTION_CONTEST_COMPLETE -> {
                    addSingleTask(context, R.raw.motion_contest_complete, currentEvent)
                }

                MOTION_CONTEST_BEGIN -> {
                    addSingleTask(context, R.raw.motion_contest_begin, currentEvent)
                }

                MOTION_CONTEST_END -> {
                    addSingleTask(context, R.raw.motion_contest_end, currentEvent)
                }

                MOTION_END -> {
                    addSingleTask(context, R.raw.motion_end, currentEvent)
                }

                else -> {
                    return
                }
            }
            if (isProcessingFFmpeg) {
                return
            }
            // Preemption: the task the player currently holds leaves the queue, so the new head is
            // prepared in its place.
            removeCurrentTask(audioPlayer.currentTask)
            startAudioTask()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setAudioStateListener(listener: AudioStateListener) {
        audioListener = listener
    }

    /**
     * Builds the running prompt from clips in a fixed order: the already-done clip, the kilometre,
     * the total-time label with its hour, minute and second, the average-speed label with its
     * hour, minute and second, and the cheer clip. Empty parts are skipped, so a totalTime with an
     * empty hour adds three clips. Each clip also gets a cache path, so inputs and tempAudioFile
     * stay the same length and order.
     */
    private fun mergeAudio(context: Context, eventBean: AudioEventBean, currentEvent: String) {
        // Temp clips and the merged file share this cache folder; the random UUID name keeps
        // merged files from overwriting each other.
        val tempAudioPath = "${context.cacheDir.absolutePath}/tempAudio/"
        val mergeFileName = UUID.randomUUID().toString() + ".mp3"
        val mergeTargetPath = tempAudioPath + mergeFileName
        val tempAudioFile = ArrayList<String>()
        val inputs = ArrayList<InputStream>()
        //已完成音频
        inputs.add(
            buildStream(
                context, AudioDataManager.instance.alreadyAudioName,
                tempAudioPath, tempAudioFile
            )
        )
        //本次公里数
        eventBean.currentKm?.let {
            // A value missing from the map throws here, before anything is queued. The exception
            // reaches receiveEvent's catch.
            val audioIndex = AudioDataManager.instance.kilometerMap.get(it)!!
            inputs.add(buildStream(context, audioIndex, tempAudioPath, tempAudioFile))
        }
        //总时间
        eventBean.totalTime?.let {
            inputs.add(
                buildStream(
                    context, AudioDataManager.instance.timeAudioName,
                    tempAudioPath, tempAudioFile
                )
            )
            if (!TextUtils.isEmpty(it.hour)) {
                val hour = AudioDataManager.instance.hourMap.get(it.hour)!!
                inputs.add(buildStream(context, hour, tempAudioPath, tempAudioFile))
            }
            if (!TextUtils.isEmpty(it.minute)) {
                val minute = AudioDataManager.instance.minuteMap.get(it.minute)!!
                inputs.add(buildStream(context, minute, tempAudioPath, tempAudioFile))
            }
            if (!TextUtils.isEmpty(it.second)) {
                val second = AudioDataManager.instance.secondMap.get(it.second)!!
                inputs.add(buildStream(context, second, tempAudioPath, tempAudioFile))
            }
        }
        //平均时间
        eventBean.averageTime?.let {
            inputs.add(
                buildStream(
                    context, AudioDataManager.instance.averageSpeedAudioName,
                    tempAudioPath, tempAudioFile
                )
            )
            if (!TextUtils.isEmpty(it.hour)) {
                val hour = AudioDataManager.instance.hourMap.get(it.hour)!!
                inputs.add(buildStream(context, hour, tempAudioPath, tempAudioFile))
            }
            if (!TextUtils.isEmpty(it.minute)) {
                val minute = AudioDataManager.instance.minuteMap.get(it.minute)!!
                inputs.add(buildStream(context, minute, tempAudioPath, tempAudioFile))
            }
            if (!TextUtils.isEmpty(it.second)) {
                val second = AudioDataManager.instance.secondMap.get(it.second)!!
                inputs.add(buildStream(context, second, tempAudioPath, tempAudioFile))
            }
        }
        //加油
        inputs.add(
            buildStream(
                context, AudioDataManager.instance.cheerAudioName,
                tempAudioPath, tempAudioFile
            )
        )
        // The count is raised only after every lookup has succeeded, so a failed lookup leaves no
        // merge counted and no task queued.
        pendingMerges++
        addSingleTask(mergeTargetPath, currentEvent)
        fileConnect(inputs, mergeTargetPath, tempAudioFile)
    }

    /**
     * Runs on the worker: each stream is copied to the path at the same index, then FFmpeg gets a
     * concat command over those paths that writes to mergeTargetPath. The try covers only
     * submitting the job, such as the pool rejecting it after onDestroy; exceptions inside the job
     * are not caught here.
     */
    private fun fileConnect(
        inputs: MutableList<InputStream>,
        mergeTargetPath: String,
        tempAudioFile: MutableList<String>
    ) {
        try {
            threadPool.execute {
                for (item in inputs) {
                    // indexOf matches by equality, which for these streams is identity; each comes
                    // from its own openRawResource call, so each maps to the path added with it.
                    FileUtil.writeFileFromInputStream(
                        item, tempAudioFile[inputs.indexOf(item)]
                    )
                }
                ffmpegHandler!!.executeFFmpegCmd(FFmpegUtil.concatAudio(tempAudioFile, mergeTargetPath))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Task for a merged file, marked connected so removeCurrentTask deletes the file when the task
     * leaves the queue.
     */
    private fun addSingleTask(filePath: String, currentEvent: String) {
        val audioTaskBean = AudioTaskBean()
        audioTaskBean.resFile = filePath
        audioTaskBean.setConnect(true)
        audioTaskBean.eventName = currentEvent
        taskList.add(audioTaskBean)
    }

    /**
     * Task for a bundled raw resource, addressed by an android.resource URI built from the package
     * name and resource id; it is not marked connected here.
     */
    private fun addSingleTask(context: Context, resId: Int, currentEvent: String) {
        val audioTaskBean = AudioTaskBean()
        val path = "android.resource://${context.packageName}/$resId"
        val uri: Uri = Uri.parse(path)
        audioTaskBean.resUri = uri
        audioTaskBean.eventName = currentEvent
        taskList.add(audioTaskBean)
    }

    /**
     * Records the cache path for resId as rootPath plus resId plus .mp3 and opens the raw
     * resource; the same resId used twice gets the same path twice, and that file is written
     * twice.
     */
    private fun buildStream(
        context: Context,
        resId: Int,
        rootPath: String,
        tempPath: java.util.ArrayList<String>
    ): InputStream {
        tempPath.add("$rootPath$resId.mp3")
        return context.resources.openRawResource(resId)
    }

    /**
     * Prepares the head of the queue; the queue must not be empty, since index 0 of an empty
     * LinkedList throws IndexOutOfBoundsException.
     */
    private fun startAudioTask() {
        val audioTaskBean = taskList[0]
        audioTaskBean?.let {
            audioPlayer.prepareAudio(audioTaskBean)
        }
    }

    /**
     * Null means nothing is playing, so there is nothing to remove. Deleting a merged file goes to
     * the worker, so it runs after jobs already submitted there.
     */
    private fun removeCurrentTask(currentTask: AudioTaskBean?) {
        if (currentTask == null) {
            return
        }
        try {
            taskList.remove(currentTask)
            if (!currentTask.isConnect()) {
                return
            }
            threadPool.execute {
                FileUtil.deleteFiles(currentTask.resFile)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Drops pending FFmpeg messages so no late finish touches the queue, releases the player and
     * stops the worker from taking new jobs; jobs already queued may still run.
     */
    fun onDestroy() {
        try {
            mHandler.removeCallbacksAndMessages(null)
            audioPlayer.onDestroy()
            threadPool.shutdown()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
