/*
 * Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: the interface
 * that the generated binding classes in mediaplayer.app.databinding implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
