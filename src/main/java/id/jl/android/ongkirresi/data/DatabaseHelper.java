/*
 * Opens the database named GlobalConfig.DB_NAME through ORMLite's Android open helper. On first
 * open it creates one table per model class. When the stored version differs from
 * GlobalConfig.DATABASE_VERSION, onUpgrade drops the three tables and calls onCreate again, so
 * table setup lives in one place. The DAO getters return ORMLite's per-class DAOs for callers that
 * query and save models.
 */
package id.jl.android.ongkirresi.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import id.jl.android.ongkirresi.models.City;
import id.jl.android.ongkirresi.models.Country;
import id.jl.android.ongkirresi.models.History;
import id.jl.android.ongkirresi.utils.GlobalConfig;

import java.sql.SQLException;

/**
 * Opens the app's database and creates the City, Country and History tables.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public DatabaseHelper(Context context) {
        // The null factory gives SQLite's default cursor factory; raising
        // GlobalConfig.DATABASE_VERSION makes the next open call onUpgrade.
        super(context, GlobalConfig.DB_NAME, null, GlobalConfig.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, City.class);
            TableUtils.createTable(connectionSource, Country.class);
            TableUtils.createTable(connectionSource, History.class);
        } catch (SQLException e) {
            // These callbacks cannot throw SQLException, so it is rethrown unchecked and opening
            // the database fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * Master data is downloaded again anyway, so an upgrade drops and recreates every table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors, so a missing table does not stop the rest. History is
            // dropped too, so saved waybills do not survive an upgrade.
            TableUtils.dropTable(connectionSource, City.class, true);
            TableUtils.dropTable(connectionSource, Country.class, true);
            TableUtils.dropTable(connectionSource, History.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<City, String> getCityDao() throws SQLException {
        return getDao(City.class);
    }

    public Dao<Country, String> getCountryDao() throws SQLException {
        return getDao(Country.class);
    }

    public Dao<History, String> getHistoryDao() throws SQLException {
        return getDao(History.class);
    }
}
