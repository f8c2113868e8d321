/*
 * Wraps the video player layout, giving typed access to its RelativeLayout root and nine children:
 * the back and play/pause buttons, the control panel, the seek bar, four text views and the
 * VideoView. Either inflate overload builds R.layout.activity_video_player and passes the root to
 * bind. bind looks the nine IDs up one by one and stops at the first that is absent, throwing
 * NullPointerException with that view's resource name. Only a complete set of views reaches the
 * private constructor, so every field of a returned binding is non-null.
 */
package mediaplayer.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import mediaplayer.app.R;

/**
 Auto-generated ViewBinding class
 */

public final class ActivityVideoPlayerBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final Button btnBack;
    public final Button btnPlayPause;
    public final LinearLayout controlPanel;
    public final SeekBar seekBar;
    public final TextView tvCurrentTime;
    public final TextView tvFileName;
    public final TextView tvSeparator;
    public final TextView tvTotalTime;
    public final VideoView videoView;

    private ActivityVideoPlayerBinding(
            RelativeLayout rootView,
            Button btnBack,
            Button btnPlayPause,
            LinearLayout controlPanel,
            SeekBar seekBar,
            TextView tvCurrentTime,
            TextView tvFileName,
            TextView tvSeparator,
            TextView tvTotalTime,
            VideoView videoView) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnPlayPause = btnPlayPause;
        this.controlPanel = controlPanel;
        this.seekBar = seekBar;
        this.tvCurrentTime = tvCurrentTime;
        this.tvFileName = tvFileName;
        this.tvSeparator = tvSeparator;
        this.tvTotalTime = tvTotalTime;
        this.videoView = videoView;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityVideoPlayerBinding inflate(LayoutInflater inflater) {
        // Same as inflating with a null parent and no attachment.
        return inflate(inflater, null, false);
    }

    public static ActivityVideoPlayerBinding inflate(LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // Inflation never attaches here; the explicit addView below does, and it needs a non-null
        // parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_video_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityVideoPlayerBinding bind(View rootView) {
        int id;
        // id always holds the ID being resolved, so after a break it names the view that failed;
        // the search runs btn_back, btn_play_pause, control_panel, seek_bar, then the four text
        // views, then video_view.
        missingId: {
            id = R.id.btn_back;
            Button btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btn_play_pause;
            Button btnPlayPause = ViewBindings.findChildViewById(rootView, id);
            if (btnPlayPause == null) {
                break missingId;
            }

            id = R.id.control_panel;
            LinearLayout controlPanel = ViewBindings.findChildViewById(rootView, id);
            if (controlPanel == null) {
                break missingId;
            }

            id = R.id.seek_bar;
            SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
            if (seekBar == null) {
                break missingId;
            }

            id = R.id.tv_current_time;
            TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
            if (tvCurrentTime == null) {
                break missingId;
            }

            id = R.id.tv_file_name;
            TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
            if (tvFileName == null) {
                break missingId;
            }

            id = R.id.tv_separator;
            TextView tvSeparator = ViewBindings.findChildViewById(rootView, id);
            if (tvSeparator == null) {
                break missingId;
            }

            id = R.id.tv_total_time;
            TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
            if (tvTotalTime == null) {
                break missingId;
            }

            // Example: if every earlier lookup succeeds and video_view is absent, id is
            // R.id.video_view and the exception message ends with that ID's resource name.
            id = R.id.video_view;
            VideoView videoView = ViewBindings.findChildViewById(rootView, id);
            if (videoView == null) {
                break missingId;
            }

            // Reached only when all nine lookups succeed; the cast requires the root view to be a
            // RelativeLayout.
            return new ActivityVideoPlayerBinding(
                    (RelativeLayout) rootView,
                    btnBack,
                    btnPlayPause,
                    controlPanel,
                    seekBar,
                    tvCurrentTime,
                    tvFileName,
                    tvSeparator,
                    tvTotalTime,
                    videoView);
        }
        // getResourceName turns the integer ID into a readable resource name for the message.
        throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));
    }
}
