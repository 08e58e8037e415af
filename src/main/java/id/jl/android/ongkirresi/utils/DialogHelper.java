/*
 * Displays a simple message dialog with a single positive button, building and showing it in one
 * chained call on the given Context.
 */
package id.jl.android.ongkirresi.utils;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogHelper {

    public static void dialogBasic(Context context, String content, String buttonTitle){
        new MaterialDialog.Builder(context)
                .content(content)
                .positiveText(buttonTitle)
                .show();
    }
}
