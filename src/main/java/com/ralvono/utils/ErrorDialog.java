package com.ralvono.utils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.ralvono.R;

/**
 * Shows an error message in a dialog with one button that closes it.
 */
public class ErrorDialog {

    public static void showDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
