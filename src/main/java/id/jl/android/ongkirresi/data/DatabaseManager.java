/*
 * Lazily builds one DatabaseHelper from the application context on the first getHelper call, then
 * returns that same helper cast to H on every later call.
 */
package id.jl.android.ongkirresi.data;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * Hands out the database helper, made once per manager.
 */
public class DatabaseManager<H extends OrmLiteSqliteOpenHelper> {

    private H helper;

    @SuppressWarnings("unchecked")
    public H getHelper(Context context) {
        if (helper == null) {
            helper = (H) new DatabaseHelper(context.getApplicationContext());
        }
        return helper;
    }
}
