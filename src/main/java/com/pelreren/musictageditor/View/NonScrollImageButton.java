/*
 * An image button that declines every request to show a rectangle of itself:
 * requestRectangleOnScreen returns false without passing it to parents, so focus does not scroll
 * an enclosing container.
 */
package com.pelreren.musictageditor.View;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class NonScrollImageButton extends AppCompatImageButton {
    public NonScrollImageButton(Context context) {
        super(context);
    }

    public NonScrollImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
        return false;
    }

}
