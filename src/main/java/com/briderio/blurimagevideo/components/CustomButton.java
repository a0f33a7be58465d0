/*
 * Button that takes its typeface from an asset font named in its layout attributes:
 * readFontAttribute stores the name, then applyFont loads it from the fonts folder of the assets,
 * so title.ttf becomes fonts/title.ttf.
 */
package com.briderio.blurimagevideo.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.ui.styles.StyleableAttrs;

public class CustomButton extends AppCompatButton {
    private String fontName = "";

    public CustomButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readFontAttribute(context, attributeSet);
        applyFont();
    }

    private void applyFont() {
        // Skipped in the layout editor preview and when no font was given, so the default typeface
        // stays; a name with no matching asset makes createFromAsset throw.
        if (!isInEditMode() && this.fontName.length() > 0) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), String.format("fonts/%s", this.fontName)));
        }
    }

    private void readFontAttribute(Context context, AttributeSet attributeSet) {
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, StyleableAttrs.fontAttributes);
        CharSequence font = attributes.getString(0);
        if (font != null) {
            this.fontName = font.toString();
        }
        attributes.recycle();
    }
}
