/*
 * An AndroidX switch preference that differs from its parent only in that its row reserves no
 * space for an icon.
 */
package com.pelreren.musictageditor.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.SwitchPreferenceCompat;

/**
 * All four constructors call setIconSpaceReserved(false) after super, so the switch preference starts the same way
 * however it is created.
 */
public class MySwitchPreferenceCompat extends SwitchPreferenceCompat {

    /**
     * Use this constructor to build the switch in code, with no XML attributes.
     */
    public MySwitchPreferenceCompat(@NonNull Context context) {
        super(context);
        // Called after super so it overrides any icon-space value the superclass took from
        // defaults or attributes.
        setIconSpaceReserved(false);
    }

    public MySwitchPreferenceCompat(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setIconSpaceReserved(false);
    }

    public MySwitchPreferenceCompat(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIconSpaceReserved(false);
    }

    public MySwitchPreferenceCompat(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The full style-resource constructor applies the same override.
        setIconSpaceReserved(false);
    }

}
