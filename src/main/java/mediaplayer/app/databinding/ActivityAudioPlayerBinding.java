/*
 * Wraps the audio player layout so callers reach its root and three child views as typed fields
 * rather than by ID lookups. Both inflate overloads build R.layout.activity_audio_player and pass
 * the root to bind. bind checks each required child and either returns a binding or throws. The
 * constructor is private and is only reached after those null checks, so every instance holds
 * non-null, final view references.
 */
package mediaplayer.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import mediaplayer.app.R;

/**
 Auto-generated ViewBinding class
 */

public final class ActivityAudioPlayerBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final Button audioBack;
    public final ImageView audioIcon;
    public final TextView audioTitle;

    private ActivityAudioPlayerBinding(
            RelativeLayout rootView,
            Button audioBack,
            ImageView audioIcon,
            TextView audioTitle) {
        this.rootView = rootView;
        this.audioBack = audioBack;
        this.audioIcon = audioIcon;
        this.audioTitle = audioTitle;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityAudioPlayerBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent and never attaches the result.
        return inflate(inflater, null, false);
    }

    public static ActivityAudioPlayerBinding inflate(LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false here and addView below does the attaching, so parent must be
        // non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_audio_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAudioPlayerBinding bind(View rootView) {
        int id;
        // Each failed lookup breaks out with id still naming that view, so the message reports the
        // first missing one; if only audio_title is absent, the message ends with the resource
        // name of R.id.audio_title.
        missingId: {
            id = R.id.audio_back;
            Button audioBack = ViewBindings.findChildViewById(rootView, id);
            if (audioBack == null) {
                break missingId;
            }

            id = R.id.audio_icon;
            ImageView audioIcon = ViewBindings.findChildViewById(rootView, id);
            if (audioIcon == null) {
                break missingId;
            }

            id = R.id.audio_title;
            TextView audioTitle = ViewBindings.findChildViewById(rootView, id);
            if (audioTitle == null) {
                break missingId;
            }

            // The cast assumes the layout root is a RelativeLayout; any other root type throws
            // ClassCastException here.
            return new ActivityAudioPlayerBinding(
                    (RelativeLayout) rootView,
                    audioBack,
                    audioIcon,
                    audioTitle);
        }
        throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));
    }
}
