/*
 * Applies the Roboto Light or Roboto Black typeface from the app's assets/fonts folder to a view.
 * The Button overloads behave the same as the TextView ones, since Button is a TextView. Each call
 * loads the font file again with Typeface.createFromAsset, which throws if the asset is missing.
 */
package it.prinodor.syncmail.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

public class FontUtils {

    public static void useRobotoLight(Context context, TextView view){
        Typeface typeFace= Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        view.setTypeface(typeFace);
    }

    public static void useRobotoLight(Context context, Button btnView){
        Typeface typeFace= Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        btnView.setTypeface(typeFace);
    }

    public static void useRobotoBlack(Context context, TextView view){
        Typeface typeFace= Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
        view.setTypeface(typeFace);
    }

    public static void useRobotoBlack(Context context, Button view){
        Typeface typeFace= Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
        view.setTypeface(typeFace);
    }
}
