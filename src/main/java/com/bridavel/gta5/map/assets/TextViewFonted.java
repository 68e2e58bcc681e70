/*
 * Text view that loads the font asset in its constructor and applies it, keeping any bold or
 * italic style already set.
 */
package com.bridavel.gta5.map.assets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in the app's font asset.
 */
public class TextViewFonted extends TextView {

    public TextViewFonted(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getTypeface() is null when no typeface was set, so the style then falls back to NORMAL.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "ChaletLondonNineteenSixty.ttf"), getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
    }
}
