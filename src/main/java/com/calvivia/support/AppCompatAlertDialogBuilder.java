/*
 * Adapts the AppCompat AlertDialog.Builder to AlertDialogBuilderAdapter, so dialog-building code
 * is written once against the adapter whichever builder is in use. Each setter forwards to the
 * wrapped builder and drops the builder's return value, so calls are made one after another
 * instead of chained. create returns the AppCompat dialog as a plain Dialog.
 */
package com.calvivia.support;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

//! \addtogroup android
//! @{

/**
 * Hands each call on to the AppCompat AlertDialog.Builder.
 */
public class AppCompatAlertDialogBuilder extends AlertDialogBuilderAdapter
{
    /**
     * Given by the caller, who picks its context and theme; every set call before create lands on
     * this one builder.
     */
    private final androidx.appcompat.app.AlertDialog.Builder builder;

    public AppCompatAlertDialogBuilder(androidx.appcompat.app.AlertDialog.Builder builder) {
        this.builder = builder;
    }

    @Override
    public void setTitle(CharSequence title) {
        builder.setTitle(title);
    }

    @Override
    public void setMessage(CharSequence message) {
        builder.setMessage(message);
    }

    @Override
    public void setView(View view) {
        builder.setView(view);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    @Override
    public void setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        builder.setItems(items, listener);
    }

    @Override
    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
    }

    @Override
    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
    }

    @Override
    public Dialog create() {
        // Builds from whatever settings were made so far; settings not made keep the builder's own
        // defaults.
        return builder.create();
    }
}

//! @}
