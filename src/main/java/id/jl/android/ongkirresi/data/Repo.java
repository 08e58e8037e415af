/*
 * Gets one DatabaseHelper through DatabaseManager and passes it to the city, country and history
 * repositories, so all three share that helper.
 */
package id.jl.android.ongkirresi.data;

import android.content.Context;

public class Repo {

    DatabaseHelper db;

    public RepoCities Cities;
    public RepoCountries Countries;
    public RepoHistory History;

    public Repo(Context context) {
        DatabaseManager<DatabaseHelper> dbm = new DatabaseManager<DatabaseHelper>();
        db = dbm.getHelper(context);

        Cities = new RepoCities(db);
        Countries = new RepoCountries(db);
        History = new RepoHistory(db);
    }
}
