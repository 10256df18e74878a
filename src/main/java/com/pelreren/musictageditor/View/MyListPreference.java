/*
 * Subclasses the AndroidX list preference only to turn off the space a preference row keeps for an
 * icon, so the row has no empty icon column.
 */
package com.pelreren.musictageditor.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.ListPreference;

/**
 * Every constructor calls setIconSpaceReserved(false) after super, so each creation path gets the same setup.
 */
public class MyListPreference extends ListPreference {

    public MyListPreference(@NonNull Context context) {
        super(context);
        // Runs after super so it replaces any icon-space value the superclass read during
        // construction.
        setIconSpaceReserved(false);
    }

    public MyListPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setIconSpaceReserved(false);
    }

    public MyListPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIconSpaceReserved(false);
    }

    /**
     * The style arguments pass through unchanged; only icon spacing differs from the parent.
     */
    public MyListPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setIconSpaceReserved(false);
    }

}
