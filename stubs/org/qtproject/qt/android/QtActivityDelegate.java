// Stand-in for Qt's org.qtproject.qt.android.QtActivityDelegate: holds the soft input mode that
// NativeUtils sets by reflection and the plain container view that Qt would draw into.
package org.qtproject.qt.android;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class QtActivityDelegate
{
    private int m_softInputMode = 0;
    private final FrameLayout m_layout;

    public QtActivityDelegate(Activity activity) {
        m_layout = new FrameLayout(activity);
    }

    public ViewGroup getView() {
        return m_layout;
    }
}
