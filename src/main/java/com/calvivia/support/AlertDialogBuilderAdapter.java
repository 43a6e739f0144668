package com.calvivia.support;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

//! \addtogroup android
//! @{

/**
 * The alert dialog builder calls that NativeUtils makes, served by either the AppCompat or the
 * framework AlertDialog.Builder.
 */
public abstract class AlertDialogBuilderAdapter
{
    public abstract void setTitle(CharSequence title);

    public abstract void setMessage(CharSequence message);

    public abstract void setView(View view);

    public abstract void setCancelable(boolean cancelable);

    public abstract void setItems(CharSequence[] items, DialogInterface.OnClickListener listener);

    public abstract void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener);

    public abstract void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener);

    public abstract void setOnCancelListener(DialogInterface.OnCancelListener listener);

    public abstract Dialog create();
}

//! @}
