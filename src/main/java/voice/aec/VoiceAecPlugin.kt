/*
 * Connects Flutter channels to Android audio capture and playback with platform echo cancelling.
 * Recording opens a 16 kHz mono PCM16 voice-communication AudioRecord and binds echo, noise and
 * gain effects to its session. Playback builds a 24 kHz mono PCM16 AudioTrack in that session when
 * a record exists, or in a new one otherwise. onMethodCall dispatches calls, and PCM chunks go to
 * one writer thread together with the playGeneration current when they were queued; every flush
 * path (stop, interrupt, rebuild, leaving the speaker) increments that counter. applyRoute picks
 * speaker, earpiece or system routing and rebuilds the track with communication usage for the
 * earpiece, while most state changes hold the plugin monitor and cross-thread fields are volatile.
 */
package voice.aec;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.Executors;

/**
 * 系统级语音输入输出 + 硬件回声消除（AEC）插件。
 *
 * 录音端以 VOICE_COMMUNICATION 打开 [AudioRecord]，并在其 session 上挂
 * {@link AcousticEchoCanceler} / {@link NoiseSuppressor} / {@link AutomaticGainControl}；
 * 播放端 {@link AudioTrack} 在录音运行时复用同一个 session。
 *
 * Channels：
 *  - voice_aec/method: startRecording / stopRecording / startPlayback /
 *    playPcm(data) / stopPlayback / interruptPlayback / getPlaybackProgress /
 *    setSpeaker(on) / resolveDefaultRoute / diagnostic
 *  - voice_aec/audio 事件流: 麦克风 PCM16LE 单声道 16kHz 帧
 *  - voice_aec/route 事件流: 输出路由变化
 */

class VoiceAecPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, StreamHandler {
    /**
     * Channel objects are kept only so onDetachedFromEngine can remove their handlers and drop
     * them.
     */
    private var methodChannel: MethodChannel? = null
    private var audioChannel: EventChannel? = null
    /**
     * Volatile and public so other classes handed this plugin can read it from another thread; it
     * is null whenever Dart has no listener on the audio stream, and diagnostic reports hasSink
     * from it.
     */
    @JvmField @Volatile var eventSink: EventSink? = null
    private var routeChannel: EventChannel? = null
    /**
     * Set and cleared only by the anonymous handler on the route channel; postRouteEvent does
     * nothing while it is null.
     */
    @Volatile private var routeSink: EventSink? = null
    /**
     * Application context from the binding; each AudioManager lookup below returns early or yields
     * null once detach clears it.
     */
    private var context: Context? = null
    private var audioDeviceCallback: AudioDeviceCallback? = null
    /**
     * Main-looper handler that receives device callbacks and runs posted route notifications, so
     * both reach Flutter on the platform thread.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    private var audioRecord: AudioRecord? = null
    /**
     * Null before startPlayback, after stopPlayback and after a failed rebuildTrack; playPcm drops
     * data while it is null.
     */
    @JvmField var audioTrack: AudioTrack? = null
    /**
     * Effect objects bound to the record session; all three are null while no recording runs, and
     * each may stay null on devices without that effect.
     */
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var gainControl: AutomaticGainControl? = null

    /**
     * Cleared first in stopRecording, before its thread is joined.
     */
    @JvmField @Volatile var recording = false
    private var recordThread: Thread? = null

    @JvmField @Volatile var speakerOn = false
    // 当前 AudioTrack 是否以 VOICE_COMMUNICATION 构建
    @JvmField @Volatile var voiceMode = false
    // 播放代次：每次 flush（中断）递增，旧代排队的写入任务据此丢弃
    @JvmField @Volatile var playGeneration = 0
    // 顺序写入线程池：playPcm 可能频繁调用，禁止"每包一条线程"
    private val writeExecutor = Executors.newSingleThreadExecutor(VoicePlayThreadFactory())
    // 最近一次applyRoute写入的输出设备类型（防抖 + 调试），-1 = 未设定
    @JvmField @Volatile var routeType = -1
    /**
     * Text of the last applyRoute decision; postRouteEvent hands it on with each route
     * notification.
     */
    @JvmField @Volatile var routeStatus = ""

    /**
     * Registers the three channels first and the device callback last; the callback object is
     * given this plugin and delivers on the main thread.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "voice_aec/method").also { it.setMethodCallHandler(this) }
        audioChannel = EventChannel(binding.binaryMessenger, "voice_aec/audio").also { it.setStreamHandler(this) }
        // 路由变化推送：native 检测 BT/有线设备并主动通知，Dart 不需要轮询 getDevices。
        routeChannel = EventChannel(binding.binaryMessenger, "voice_aec/route").also {
            it.setStreamHandler(object : StreamHandler {
                override fun onListen(arguments: Any?, events: EventSink?) { routeSink = events }
                override fun onCancel(arguments: Any?) { routeSink = null }
            })
        }
        val audioMgr = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audioMgr != null) {
            val cb = AudioDeviceListener(this)
            // Callbacks run on the main thread. Registration also reports the devices already
            // present, which changes nothing while no track exists.
            audioMgr.registerAudioDeviceCallback(cb, mainHandler)
            audioDeviceCallback = cb
        }
        Log.i(TAG, "attached")
    }

    /**
     * Stops recording and playback under one lock so no method call interleaves, then unregisters
     * the device callback and clears channel handlers; after shutdownNow the executor accepts no
     * later tasks for this instance.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        synchronized(this) {
            stopRecording()
            stopPlayback()
        }
        val am = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (am != null) am.unregisterAudioDeviceCallback(audioDeviceCallback)
        audioDeviceCallback = null
        writeExecutor.shutdownNow()
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        audioChannel?.setStreamHandler(null)
        audioChannel = null
        routeChannel?.setStreamHandler(null)
        routeChannel = null
        routeSink = null
        context = null
    }

    // --- EventChannel impl (音频流) ---
    override fun onListen(arguments: Any?, events: EventSink?) {
        // Only one audio listener is kept; a new listen replaces the previous sink.
        eventSink = events
        Log.i(TAG, "event sink listened")
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    // --- MethodChannel impl ---
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any exception from a handler below becomes an AEC_ERROR result carrying its message, so
        // Dart gets a failure instead of no reply.
        try {
            when (call.method) {
                "startRecording" -> result.success(startRecording())
                "stopRecording" -> { stopRecording(); result.success(true) }
                "startPlayback" -> result.success(startPlayback())
                "playPcm" -> {
                    val data = call.argument<ByteArray>("data")
                    if (data != null) {
                        // The track and playGeneration are read before queuing, so the writer is
                        // bound to the track and generation current at call time; with no track
                        // the chunk is dropped and the call still reports true.
                        val track = audioTrack
                        if (track != null) {
                            val gen = playGeneration
                            writeExecutor.execute(PcmWriter(gen, this, track, data))
                        }
                    }
                    result.success(true)
                }
                "stopPlayback" -> { stopPlayback(); result.success(true) }
                "interruptPlayback" -> { interruptPlayback(); result.success(true) }
                "getPlaybackProgress" -> result.success(playbackStats())
                // 诊断：从 native 侧直接读 AudioRecord 状态，定位"没 data 回调"
                "diagnostic" -> {
                    val ar = audioRecord
                    result.success(mapOf(
                        "framesRead" to framesRead,
                        "lastReadRet" to lastReadRet,
                        "isRecording" to recording,
                        "recordState" to recordState,
                        "hasSink" to (eventSink != null),
                        "sessionId" to (ar?.audioSessionId ?: -1),
                    ))
                }
                "setSpeaker" -> {
                    // A missing argument means earpiece-or-headset routing; applyRoute runs
                    // without force, so repeating a setting whose target device type is unchanged
                    // is skipped.
                    val on = call.argument<Boolean>("on") ?: false
                    synchronized(this) {
                        speakerOn = on
                        applyRoute()
                    }
                    result.success(true)
                }
                // 进房前预判 outcome，不开 mic，纯静态判定。
                // shouldUseSpeaker=true 表示当前会路由到扬声器 → 调用方应按 setSpeaker(true)。
                "resolveDefaultRoute" -> {
                    // Uses only the current output device list; any wired or Bluetooth headset in
                    // it makes shouldUseSpeaker false.
                    val hasHeadset = findHeadsetDevice() != null
                    result.success(mapOf(
                        "hasHeadset" to hasHeadset,
                        "shouldUseSpeaker" to !hasHeadset,
                    ))
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            Log.e(TAG, "method ${call.method} failed", e)
            result.error("AEC_ERROR", e.message, null)
        }
    }

    private fun setAudioMode(inCall: Boolean) {
        // Returns silently once context is cleared; a rejected mode change is logged, not thrown,
        // so callers continue either way.
        val am = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val mode = if (inCall) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
        try {
            @Suppress("DEPRECATION")
            am.mode = mode
            Log.i(TAG, "audio mode -> ${if (inCall) "MODE_IN_COMMUNICATION" else "MODE_NORMAL"}")
        } catch (e: Exception) {
            Log.w(TAG, "setMode failed: ${e.message}")
        }
    }

    private fun startRecording(): Map<String, Any> = synchronized(this) {
        // Calling again while recording returns the current session info without reopening
        // anything.
        if (recording) return@synchronized recordSessionInfo()
        setAudioMode(true)

        val sampleRate = 16000
        val channel = AudioFormat.CHANNEL_IN_MONO
        val format = AudioFormat.ENCODING_PCM_16BIT
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, channel, format)
        // A non-positive result is an error code; the communication mode set above is undone
        // before throwing.
        if (minBuf <= 0) { setAudioMode(false); throw IllegalStateException("getMinBufferSize failed: $minBuf") }
        // Example: a minimum of 1280 bytes gives max(2560, 16384) = 16384 bytes, about 0.5 s of 16
        // kHz mono PCM16 at 32000 bytes per second.
        val bufSize = maxOf(minBuf * 2, 16 * 1024)

        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRate, channel, format, bufSize
        )
        // Release and restore the normal mode before throwing, so that a failed start leaves no
        // native resources held and the device out of communication mode.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            setAudioMode(false)
            throw IllegalStateException("AudioRecord init failed")
        }

        val sessionId = rec.audioSessionId
        // Effects are created on the record session before capture starts; startPlayback and
        // rebuildTrack pass this same session id to createTrack while the record exists.
        echoCanceler = createEchoCanceler(sessionId)
        noiseSuppressor = createNoiseSuppressor(sessionId)
        gainControl = createGainControl(sessionId)
        Log.i(TAG, "startRecording session=$sessionId aec=${echoCanceler != null} ns=${noiseSuppressor != null} agc=${gainControl != null}")

        // recordState keeps this value after stopRecording, so diagnostic shows the last session's
        // state.
        recordState = rec.state
        audioRecord = rec
        rec.startRecording()
        recording = true
        framesRead = 0L  // 新会话计数清零，诊断才能反映本次是否有 data 取回

        // The reading work runs on its own thread with this plugin and the record; stopRecording
        // joins it through recordThread.
        recordThread = Thread(VoiceTask(0, this, rec), "voice-aec-rec").also { it.start() }
        recordSessionInfo()
    }

    /** 停录：释放录音与效果器并恢复 mode，保留 track */
    @Synchronized
    private fun stopRecording() {
        // The join waits at most 500 ms, and the record is then stopped and released even if the
        // thread is still alive. The track is not touched, but the mode returns to normal while
        // playback may continue.
        recording = false
        recordThread?.let { try { it.join(500) } catch (_: Exception) {} }
        recordThread = null
        audioRecord?.let {
            try { it.stop() } catch (_: Exception) {}
            it.release()
        }
        audioRecord = null
        echoCanceler?.release();   echoCanceler = null
        noiseSuppressor?.release(); noiseSuppressor = null
        gainControl?.release();    gainControl = null
        // 回到普通模式
        setAudioMode(false)
    }

    /** startPlayback：建 AudioTrack */
    private fun startPlayback(): Map<String, Any> = synchronized(this) {
        // Idempotent: an existing track is reported, not replaced.
        if (audioTrack != null) return@synchronized playbackSessionInfo()
        // session 选择：
        //  - 录音运行中：复用 rec session
        //  - 录音未运行：session=0(AUDIO_SESSION_ID_GENERATE) → 系统自分配
        val rec = audioRecord
        val sessionId = if (rec != null) rec.audioSessionId else 0
        val shared = sessionId != 0
        // 路由目标靠 setPreferredDevice（applyRoute）生效，usage 仅定音频属性语义。
        val track = createTrack(sessionId, false)
        if (track == null) throw IllegalStateException("AudioTrack init failed")
        track.play()
        audioTrack = track
        voiceMode = false
        framesWritten = 0L  // 新播放会话计数清零，进度基线从 0 起
        writeCount = 0
        lastWriteMs = 0L
        routeType = -1
        // 建毕立即应用路由
        applyRoute(force = true)
        Log.i(TAG, "startPlayback session=${track.audioSessionId} sharedWithRec=$shared")
        mapOf("session" to track.audioSessionId, "sharedWithRec" to shared, "sampleRate" to 24000)
    }

    /** 停播：停 track + 释放 */
    private fun stopPlayback() = synchronized(this) {
        // The generation moves first, so any chunk queued before this call carries an older value.
        playGeneration++
        audioTrack?.let {
            try { it.pause() } catch (_: Exception) {}
            try { it.flush() } catch (_: Exception) {}
            it.release()
        }
        audioTrack = null
        voiceMode = false
        framesWritten = 0L
        writeCount = 0
        lastWriteMs = 0L
        routeType = -1
    }

    /** interruptPlayback：丢弃当前播放缓冲，track 保持可用 */
    private fun interruptPlayback() = synchronized(this) {
        // Does nothing without a track; otherwise buffered audio is discarded while the same track
        // object, session and route stay in place.
        val track = audioTrack ?: return@synchronized
        playGeneration++
        try {
            track.pause()
            track.flush()
            track.play()  // pause 后显式恢复播放
        } catch (e: Exception) { Log.w(TAG, "interruptPlayback failed: ${e.message}") }
        framesWritten = 0L
        writeCount = 0
        lastWriteMs = 0L
    }

    /** getPlaybackProgress：已写/已播 PCM16 帧数 */
    private fun playbackStats(): Map<String, Any> = synchronized(this) {
        val now = System.currentTimeMillis()
        // -1 means no write since the last reset; otherwise it is the milliseconds since the last
        // completed write.
        val ageMs = if (lastWriteMs == 0L) -1L else now - lastWriteMs
        // playedTs 取 getTimestamp（真实渲染位置），取不到为 -1
        val lastTs = audioTrack?.let {
            val t = AudioTimestamp()
            // getTimestamp can return false, for example before any frame has been rendered, and
            // then playedTs is -1.
            val ok = it.getTimestamp(t)
            if (ok) t else null
        }
        val playedTs = lastTs?.framePosition ?: -1L
        // Example: written 24000 with played 12000 means about 0.5 s of the 24 kHz audio has not
        // yet been played.
        mapOf(
            "written" to framesWritten,
            "played" to (audioTrack?.playbackHeadPosition?.toLong() ?: 0L),
            "playedTs" to playedTs,
            "writeCount" to writeCount,
            "lastWriteAgoMs" to ageMs,
            "playState" to (audioTrack?.playState ?: 0),
        )
    }

    private fun playbackSessionInfo(): Map<String, Any> {
        // sharedWithRec is true whenever both a track and a record exist now; session ids are not
        // compared.
        val track = audioTrack
        val sessionId = track?.audioSessionId ?: -1
        val shared = track != null && audioRecord != null
        return mapOf("session" to sessionId, "sharedWithRec" to shared, "sampleRate" to 24000)
    }

    /** 耳机类输出：有线耳机 / 有线耳麦 / BT A2DP / BT SCO。 */
    fun isHeadsetType(t: Int): Boolean = t == AudioDeviceInfo.TYPE_WIRED_HEADSET
        || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
        || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
        || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO

    /** 找在线耳机类输出设备（有线 / 蓝牙）。 */
    fun findHeadsetDevice(): AudioDeviceInfo? {
        // Returns the first headset-type output in the order AudioManager lists them, or null when
        // none exists or context is cleared.
        val am = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { isHeadsetType(it.type) }
    }

    private companion object { const val TAG = "VoiceAecPlugin" }

    /** 路由变化主动推给 Dart。 */
    fun postRouteEvent(hasHeadset: Boolean) {
        // routeStatus is read on the calling thread, so the notification carries the status as of
        // this call even if applyRoute changes it before the main thread runs.
        val sink = routeSink ?: return
        val status = routeStatus
        mainHandler.post(RouteChangeNotifier(sink, hasHeadset, this, status))
    }

    /**
     * 应用音频输出路由：外放开 → 扬声器；无耳机 → 听筒；有耳机 → 不指定设备，交由系统路由。
     * force=false 时目标设备类型未变即跳过（防抖）。
     */
    fun applyRoute(force: Boolean = false, fromClose: Boolean = false, forceRebuild: Boolean = false) {
        // Locks the same monitor as the method calls; rebuildTrack is synchronized on this object
        // too, and the lock is reentrant, so calling it from inside is allowed.
        synchronized(this) {
            val track = audioTrack ?: return@synchronized
            val am = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return@synchronized
            val speakerNow = speakerOn
            val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            // Example: speaker off with a Bluetooth A2DP output listed gives a null target and
            // targetType -1, so the track falls back to system routing.
            val target: AudioDeviceInfo? =
                if (speakerNow) devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                else if (findHeadsetDevice() == null) devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                else null
            val targetType = target?.type ?: -1
            // Debounce: without force, an unchanged target type ends here, so repeated calls with
            // the same outcome do nothing.
            if (!force && targetType == routeType) return@synchronized
            // 听筒：以 VOICE_COMMUNICATION 重建 track
            if (!speakerNow && target?.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                && (forceRebuild || !voiceMode)) {
                // rebuildTrack sets routeType itself, so the assignment below is skipped on this
                // path; when it fails, routeType keeps its old value and no track remains.
                val ok = rebuildTrack(target, true)
                val epInOuts = devices.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                val hsInOuts = devices.any { isHeadsetType(it.type) }
                routeStatus = "REBUILD f=$force sp=$speakerNow t=$targetType ok=$ok epInOuts=$epInOuts hsInOuts=$hsInOuts"
                Log.i(TAG, "applyRoute $routeStatus")
                return@synchronized
            }
            // 原地 setPreferredDevice；从扬声器切走时先丢弃旧 buffer。
            val leavingSpeaker = routeType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            // routeType is stored before the calls below, so if they throw, the next unforced call
            // with the same target is still skipped.
            routeType = targetType
            try {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = speakerNow
                val ok = if (leavingSpeaker) {
                    // Moving the generation and flushing drops audio queued for the speaker so it
                    // does not play on the new device; the counters restart because framesWritten
                    // no longer matches what the track holds.
                    playGeneration++
                    try { track.pause() } catch (_: Exception) {}
                    try { track.flush() } catch (_: Exception) {}
                    framesWritten = 0L; writeCount = 0; lastWriteMs = 0L
                    // setPreferredDevice(null) clears any preference; ok records only whether the
                    // device request was accepted.
                    target?.let { track.setPreferredDevice(it) } ?: track.setPreferredDevice(null)
                } else {
                    target?.let { track.setPreferredDevice(it) } ?: track.setPreferredDevice(null)
                }
                val epInOuts = devices.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                val hsInOuts = devices.any { isHeadsetType(it.type) }
                routeStatus = "f=$force s=$fromClose sp=$speakerNow t=$targetType flush=$leavingSpeaker ok=$ok epInOuts=$epInOuts hsInOuts=$hsInOuts"
                Log.i(TAG, "applyRoute $routeStatus")
                // The track was paused above only when leaving the speaker, so playback resumes
                // only in that case.
                if (leavingSpeaker) { track.play() }
            } catch (e: Exception) { Log.w(TAG, "applyRoute failed: ${e.message}") }
        }
    }

    /** 建一个 24kHz 单声道 PCM16 的 AudioTrack（voice=true 用通信 usage，可选绑录音 session），失败返 null */
    private fun createTrack(sessionId: Int, voice: Boolean): AudioTrack? {
        // Session 0 lets the system allocate an id; a nonzero id places the track in that existing
        // session.
        val sampleRate = 24000
        val channel = AudioFormat.CHANNEL_OUT_MONO
        val format = AudioFormat.ENCODING_PCM_16BIT
        val minBuf = AudioTrack.getMinBufferSize(sampleRate, channel, format)
        if (minBuf <= 0) return null
        // Example: a minimum of 2000 bytes gives max(4000, 8192) = 8192 bytes, about 0.17 s at
        // 48000 bytes per second for 24 kHz mono PCM16.
        val bufSize = maxOf(minBuf * 2, 8 * 1024)

        val usage = if (voice) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA
        val attrs = AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val fmt = AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setEncoding(format)
            .setChannelMask(channel)
            .build()
        // The constructor can throw for rejected attributes or sizes, or return an uninitialized
        // track; both cases return null, and the latter is released first.
        val track = try {
            AudioTrack(attrs, fmt, bufSize, AudioTrack.MODE_STREAM, sessionId)
        } catch (e: Exception) {
            Log.w(TAG, "createTrack failed: ${e.message}"); null
        }
        if (track == null || track.state != AudioTrack.STATE_INITIALIZED) {
            track?.release()
            return null
        }
        return track
    }

    /**
     * Returns null when the platform lacks the effect, when create returns null or when it throws;
     * a failed enable is only logged and the effect is still returned.
     */
    private fun createEchoCanceler(sessionId: Int): AcousticEchoCanceler? {
        if (!AcousticEchoCanceler.isAvailable()) {
            Log.w(TAG, "AcousticEchoCanceler \u4e0d\u53ef\u7528\uff08\u8bbe\u5907\u4e0d\u652f\u6301\uff09")
            return null
        }
        return try {
            AcousticEchoCanceler.create(sessionId)?.also { aec ->
                val rc = aec.setEnabled(true)
                if (rc != AudioEffect.SUCCESS) Log.w(TAG, "AEC setEnabled failed session=$sessionId")
            }
        } catch (e: Exception) {
            Log.w(TAG, "AEC create failed session=$sessionId: ${e.message}"); null
        }
    }

    /** 当前录音 session 信息 */
    private fun recordSessionInfo(): Map<String, Any> {
        // Reports -1 as the session when no record exists; the effect flags show which effects
        // were obtained, not whether enabling succeeded.
        val sessionId = audioRecord?.audioSessionId ?: -1
        return mapOf(
            "session" to sessionId,
            "aec" to (echoCanceler != null),
            "ns" to (noiseSuppressor != null),
            "agc" to (gainControl != null),
            "sampleRate" to 16000,
        )
    }

    /** 诊断：录音线程读到的 data 包数（0 = 系统没产出有效麦克风数据） */
    @JvmField @Volatile var framesRead = 0L
    /** 诊断：最后一次 audioRecord.read() 返回值（负数 = 错误码，诊断关键） */
    @JvmField @Volatile var lastReadRet = 0
    /** 诊断：startRecording 完成后 audioRecord.state（1=INITIALIZED，其他=半生不熟） */
    @Volatile private var recordState = -1
    /** 诊断：write 调用总次数（含 underrun，衡量喂帧侧） */
    @JvmField @Volatile var writeCount = 0
    /** 诊断：最近一次 write 的墙钟 ms，区分喂包死窗口 vs track 卡渲染 */
    @JvmField @Volatile var lastWriteMs = 0L
    /** 诊断：累计写入 PCM16 帧数，playbackStats 对比 playbackHeadPosition 看是否卡播放 */
    @JvmField @Volatile var framesWritten = 0L

    /**
     * 顺序写入 PCM16（仅 writeExecutor 单线程调用）。
     * write 抛 IllegalStateException = track 被并发 release；统计同步 synchronized(this)。
     */
    private fun safeWrite(track: AudioTrack, data: ByteArray) {
        // An empty chunk returns before touching the track or the counters.
        if (data.isEmpty()) return
        try {
            // The write runs outside the lock, so a blocking write into a full buffer does not
            // hold the monitor that stop, interrupt and rebuild need.
            val written = track.write(data, 0, data.size)
            synchronized(this) {
                writeCount++
                lastWriteMs = System.currentTimeMillis()
                // Bytes become frames by halving for mono 16-bit: a 4800-byte chunk adds 2400
                // frames, 0.1 s at 24 kHz; a negative error code adds nothing but still counts as
                // a write.
                val added = if (written > 0) written / 2 else 0
                framesWritten += added
            }
        } catch (e: IllegalStateException) {
            // Thrown when the track was released between queuing and writing; the chunk is
            // discarded.
            Log.w(TAG, "safeWrite stopped: track released mid-playback")
        } catch (e: Exception) {
            Log.w(TAG, "safeWrite failed: ${e.message}")
        }
    }

    /** 按听放目标重建 AudioTrack（换 usage 需新建）；返回是否生效 */
    @Synchronized
    fun rebuildTrack(route: AudioDeviceInfo?, voice: Boolean): Boolean {
        // 递增 generation，丢弃旧 track 上排队的写入任务
        playGeneration++
        audioTrack?.let {
            // release 前 pause+flush，丢弃队列中的旧数据
            try { it.pause() } catch (_: Exception) {}
            try { it.flush() } catch (_: Exception) {}
            it.release()
        }
        // With audioTrack already null, a failed createTrack returns false and leaves no track
        // until startPlayback creates one.
        audioTrack = null
        framesWritten = 0L
        writeCount = 0
        lastWriteMs = 0L
        // 新 track 复用已开 AudioRecord 的 session：同 session 才绑 AEC
        val rec = audioRecord
        // Session 0 asks the system for a new id when no record exists; otherwise the new track
        // joins the record session.
        val sessionId = if (rec != null) rec.audioSessionId else 0
        val newTrack = createTrack(sessionId, voice) ?: return false
        // route == null 时清除首选设备，交由系统路由
        val ok = if (route != null) newTrack.setPreferredDevice(route) else newTrack.setPreferredDevice(null)
        // ok reflects only the device request; the track is started and kept either way.
        newTrack.play()
        audioTrack = newTrack
        // voiceMode lets applyRoute skip another earpiece rebuild unless forceRebuild is set.
        voiceMode = voice
        // applyRoute 的防抖状态也同步（rebuild 绕过了它）
        routeType = route?.type ?: -1
        // 效果器重新挂到录音 session（仅录音运行时）
        if (rec != null) reattachEffects(sessionId)
        Log.i(TAG, "rebuildTrack voice=$voice target=${route?.type} ok=$ok session=${newTrack.audioSessionId}")
        return ok
    }

    /** 换 track 后重新创建并绑定 AEC/NS/AGC */
    private fun reattachEffects(sessionId: Int) {
        // Old effect objects are released, each in its own try so one failure does not stop the
        // others, and new ones are created on the same record session; any that fail become null.
        try { echoCanceler?.release() } catch (_: Exception) {}
        try { noiseSuppressor?.release() } catch (_: Exception) {}
        try { gainControl?.release() } catch (_: Exception) {}
        echoCanceler = createEchoCanceler(sessionId)
        noiseSuppressor = createNoiseSuppressor(sessionId)
        gainControl = createGainControl(sessionId)
        Log.i(TAG, "reattachAudioEffects session=$sessionId aec=${echoCanceler != null} ns=${noiseSuppressor != null} agc=${gainControl != null}")
    }

    /** AGC：自动增益 */
    private fun createGainControl(sessionId: Int): AutomaticGainControl? {
        // Same pattern as createEchoCanceler: null when unavailable, when create returns null or
        // on exception; an enable failure is only logged.
        if (!AutomaticGainControl.isAvailable()) return null
        return try {
            AutomaticGainControl.create(sessionId)?.also { agc ->
                val rc = agc.setEnabled(true)
                if (rc != AudioEffect.SUCCESS) Log.w(TAG, "AGC setEnabled failed session=$sessionId")
            }
        } catch (e: Exception) {
            Log.w(TAG, "AGC create failed session=$sessionId: ${e.message}"); null
        }
    }

    /** 降噪：抑制环境噪声 */
    private fun createNoiseSuppressor(sessionId: Int): NoiseSuppressor? {
        // Mirrors createGainControl for noise suppression, with the same null and logging rules.
        if (!NoiseSuppressor.isAvailable()) return null
        return try {
            NoiseSuppressor.create(sessionId)?.also { ns ->
                val rc = ns.setEnabled(true)
                if (rc != AudioEffect.SUCCESS) Log.w(TAG, "NS setEnabled failed session=$sessionId")
            }
        } catch (e: Exception) {
            Log.w(TAG, "NS create failed session=$sessionId: ${e.message}"); null
        }
    }
}
