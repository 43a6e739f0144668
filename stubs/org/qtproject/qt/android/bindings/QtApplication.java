// Stand-in for Qt's org.qtproject.qt.android.bindings.QtApplication: a plain Application that
// holds the activity delegate object, as Qt's does.
package org.qtproject.qt.android.bindings;

import android.app.Application;

public class QtApplication extends Application
{
    public static Object m_delegateObject;
}
