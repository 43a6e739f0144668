// Stand-in for Qt's org.qtproject.qt.android.bindings.QtActivity: does Qt's part at creation,
// making itself QtNative's activity with a delegate whose plain container view it shows.
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt.android.QtActivityDelegate;
import org.qtproject.qt.android.QtNative;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QtActivityDelegate delegate = new QtActivityDelegate(this);
        QtApplication.m_delegateObject = delegate;
        QtNative.setActivity(this, delegate);
        setContentView(delegate.getView());
    }
}
