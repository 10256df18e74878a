/*
 * A plain AndroidX preference changed only so that its row reserves no space for an icon.
 */
package com.pelreren.musictageditor.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;

/**
 * Each constructor calls setIconSpaceReserved(false) after super, so inflation from XML and creation in code behave
 * alike.
 */
public class MyPreference extends Preference {

    public MyPreference(@NonNull Context context) {
        super(context);
        // Set after super so the superclass setup cannot leave icon space reserved.
        setIconSpaceReserved(false);
    }

    /**
     * XML inflation uses this constructor; attrs may be null, as the annotation allows.
     */
    public MyPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setIconSpaceReserved(false);
    }

    public MyPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIconSpaceReserved(false);
    }

    public MyPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The style arguments are handed to the superclass unchanged.
        super(context, attrs, defStyleAttr, defStyleRes);
        setIconSpaceReserved(false);
    }

}
