/*
 * Wraps the image player layout, exposing its RelativeLayout root, the control panel, the back
 * button and the image view as typed final fields. Inflation goes through
 * R.layout.activity_image_player and then bind. bind resolves the three children in a fixed order
 * and throws on the first one it cannot find. Instances come only from bind, so no field of a
 * returned binding is null.
 */
package mediaplayer.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import mediaplayer.app.R;

/**
 Auto-generated ViewBinding class
 */

public final class ActivityImagePlayerBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final LinearLayout controlPanel;
    public final Button imageBack;
    public final ImageView imageView;

    private ActivityImagePlayerBinding(
            RelativeLayout rootView,
            LinearLayout controlPanel,
            Button imageBack,
            ImageView imageView) {
        this.rootView = rootView;
        this.controlPanel = controlPanel;
        this.imageBack = imageBack;
        this.imageView = imageView;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityImagePlayerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityImagePlayerBinding inflate(LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // With attachToRoot false, the parent only supplies layout parameters; the root is added
        // to it below when attachToParent is true, which needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_image_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityImagePlayerBinding bind(View rootView) {
        int id;
        missingId: {
            // control_panel is checked first, so when several views are missing the message names
            // it before image_back or image_view.
            id = R.id.control_panel;
            LinearLayout controlPanel = ViewBindings.findChildViewById(rootView, id);
            if (controlPanel == null) {
                break missingId;
            }

            id = R.id.image_back;
            Button imageBack = ViewBindings.findChildViewById(rootView, id);
            if (imageBack == null) {
                break missingId;
            }

            id = R.id.image_view;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            // The cast assumes the layout root is a RelativeLayout; another root type throws
            // ClassCastException.
            return new ActivityImagePlayerBinding(
                    (RelativeLayout) rootView,
                    controlPanel,
                    imageBack,
                    imageView);
        }
        throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));
    }
}
