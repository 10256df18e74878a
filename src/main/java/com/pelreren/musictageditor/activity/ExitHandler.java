/*
 * Holds a single stateless static helper, used by screens that want to leave through the same path
 * as a back press.
 */
package com.pelreren.musictageditor.activity;

import androidx.activity.ComponentActivity;

/**
 * Leaves a screen the way the default back key does, once the screen's own back handling has
 * nothing left to close.
 */
public class ExitHandler {
    public static void exit(ComponentActivity activity) {
        // The dispatcher runs what the activity's default onBackPressed runs: registered callbacks
        // first, else the plain back press that finishes the screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
    }
}
