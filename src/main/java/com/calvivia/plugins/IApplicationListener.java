package com.calvivia.plugins;

import android.app.Application;

//! \addtogroup android
//! @{

/**
 * Told by CalviviaHelper once the application has been created.
 */
public interface IApplicationListener
{
    void onApplicationCreate(Application application);
}

//! @}
