/*
 * Plays the file that MainActivity hands over in its extras: extra_file_path, extra_file_type (a
 * MediaType name), EXTRA_FILE_NAME and resume_position. Videos use activity_video_player with a
 * VideoView, play/pause, a SeekBar and the two times; audio plays through a MediaPlayer behind
 * activity_audio_player; images show in activity_image_player. While a video or audio file plays,
 * its position and duration are written once a second, and on leaving, to the "play_state"
 * preferences that MainActivity's continue button reads.
 */
package mediaplayer.app

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.io.File
import mediaplayer.app.databinding.ActivityAudioPlayerBinding
import mediaplayer.app.databinding.ActivityImagePlayerBinding
import mediaplayer.app.databinding.ActivityVideoPlayerBinding

class MediaPlayerActivity : ComponentActivity() {

    /**
     * Set only by playVideo; it stays null for audio and images, which is how currentPosition and
     * updateProgress tell a video session apart.
     */
    private var videoBinding: ActivityVideoPlayerBinding? = null
    /**
     * Created by playAudio and released and cleared in onDestroy; it stays null if the MediaPlayer
     * setup throws.
     */
    private var audioPlayer: MediaPlayer? = null
    /**
     * Duration in milliseconds, 0 until a prepared listener fills it; onPause reads 0 as nothing
     * playable loaded, so images and unprepared media save no state.
     */
    private var duration = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Started from a prepared listener; each run reposts itself 1000 ms later, so it keeps ticking
     * and saving, even while paused, until onDestroy removes it.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filePath = intent.getStringExtra("extra_file_path")
        val fileName = intent.getStringExtra("EXTRA_FILE_NAME") ?: "未知文件"
        val fileType = intent.getStringExtra("extra_file_type")
        // -1 when the extra is absent; only values above 0 cause a seek, so 0 and -1 both start
        // from the beginning.
        val resumePosition = intent.getIntExtra("resume_position", -1)
        // Without a path nothing can be played, so the activity closes before any layout is set.
        if (filePath == null) {
            finish()
            return
        }
        val uri = if (filePath.startsWith("content://")) Uri.parse(filePath) else Uri.fromFile(File(filePath))
        // The extra must match an enum name exactly; null, UNKNOWN or any other text shows the
        // toast and closes.
        when (fileType) {
            MediaType.VIDEO.name -> playVideo(uri, fileName, resumePosition)
            MediaType.AUDIO.name -> playAudio(uri, fileName, resumePosition)
            MediaType.IMAGE.name -> showImage(uri)
            else -> {
                Toast.makeText(this, "不支持的媒体格式", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun playVideo(uri: Uri, fileName: String, resumePosition: Int) {
        val binding = ActivityVideoPlayerBinding.inflate(layoutInflater)
        videoBinding = binding
        setContentView(binding.root)
        binding.tvFileName.text = fileName
        binding.btnBack.setOnClickListener { finish() }
        // All listeners are attached before setVideoURI at the end starts preparation, so the
        // prepared callback cannot come before them.
        binding.videoView.setOnPreparedListener { player ->
            duration = player.duration
            // The bar works in milliseconds, so progress and position are the same number: 30_000
            // means 00:30.
            binding.seekBar.max = duration
            binding.tvTotalTime.text = formatTime(duration)
            if (resumePosition > 0) {
                binding.videoView.seekTo(resumePosition)
            }
            binding.videoView.start()
            binding.btnPlayPause.text = "暂停"
            handler.post(progressUpdater)
        }
        binding.videoView.setOnCompletionListener { binding.btnPlayPause.text = "播放" }
        binding.btnPlayPause.setOnClickListener {
            if (binding.videoView.isPlaying) {
                binding.videoView.pause()
                binding.btnPlayPause.text = "播放"
                // Pausing writes the position at once instead of waiting for the next tick.
                savePlayState(binding.videoView.currentPosition)
            } else {
                binding.videoView.start()
                binding.btnPlayPause.text = "暂停"
            }
        }
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // updateProgress sets progress every second; without the fromUser check each tick
                // would seek the video to where it already is.
                if (fromUser) {
                    binding.videoView.seekTo(progress)
                    binding.tvCurrentTime.text = formatTime(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        binding.videoView.setVideoURI(uri)
    }

    private fun playAudio(uri: Uri, fileName: String, resumePosition: Int) {
        val binding = ActivityAudioPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.audioTitle.text = fileName
        binding.audioBack.setOnClickListener { finish() }
        try {
            audioPlayer = MediaPlayer().apply {
                setDataSource(this@MediaPlayerActivity, uri)
                setOnPreparedListener { player ->
                    this@MediaPlayerActivity.duration = player.duration
                    if (resumePosition > 0) {
                        player.seekTo(resumePosition)
                    }
                    player.start()
                    handler.post(progressUpdater)
                }
                // Preparation runs in the background; playback and the ticker start only in the
                // prepared listener above.
                prepareAsync()
            }
        } catch (e: Exception) {
            // The audio screen stays open with no player, so currentPosition yields null and
            // nothing is saved.
            Toast.makeText(this, "无法播放音频: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun showImage(uri: Uri) {
        val binding = ActivityImagePlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.imageView.setImageURI(uri)
        binding.imageBack.setOnClickListener { finish() }
    }

    /**
     * Video is asked first; with neither a video nor an audio player, as for images, the result is
     * null.
     */
    private fun currentPosition(): Int? =
        videoBinding?.videoView?.currentPosition ?: audioPlayer?.currentPosition

    private fun updateProgress() {
        val position = currentPosition() ?: return
        // Only the video layout has a bar and time text bound here; audio ticks just save state.
        videoBinding?.let {
            it.seekBar.progress = position
            it.tvCurrentTime.text = formatTime(position)
        }
        savePlayState(position)
    }

    /**
     * apply writes in the background and changes only these two keys, leaving any other play_state
     * entries as they are.
     */
    private fun savePlayState(position: Int) {
        getSharedPreferences("play_state", Context.MODE_PRIVATE).edit()
            .putInt("last_position", position)
            .putInt("last_duration", duration)
            .apply()
    }

    /**
     * Whole seconds, minutes not wrapped into hours: 65_000 gives "01:05" and 3_600_000 gives
     * "60:00".
     */
    private fun formatTime(milliseconds: Int): String {
        val seconds = milliseconds / 1000
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    override fun onPause() {
        super.onPause()
        // Saving on leaving means the resume point is not up to a second behind the last tick.
        if (duration > 0) {
            currentPosition()?.let { savePlayState(it) }
        }
    }

    override fun onDestroy() {
        // The ticker is removed first so no pending run reads a video or player that the next
        // lines stop and release.
        handler.removeCallbacks(progressUpdater)
        videoBinding?.videoView?.stopPlayback()
        audioPlayer?.release()
        audioPlayer = null
        super.onDestroy()
    }
}
