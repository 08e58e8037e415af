/*
 * Wraps an ORMLite DAO for City rows with create, update, delete and lookup methods. Each method
 * catches SQLException, prints it and returns a fallback: 0 for counts and row results, null for
 * queries. Callers therefore cannot tell a failure from "no rows" for counts. A null can mean an
 * error for lists or a missing row for single lookups.
 */
package id.jl.android.ongkirresi.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import id.jl.android.ongkirresi.models.City;

import java.sql.SQLException;
import java.util.List;

public class RepoCities {

    /**
     * This stays null if getCityDao fails in the constructor, and every later call then throws
     * NullPointerException, which the catches do not handle.
     */
    Dao<City, String> cityDao;

    // Column flagging cities that are international origins
    private String TAG_INTERNATIONAL_ORIGINS = "isInternational";

    public RepoCities(DatabaseHelper db) {
        try {
            cityDao = db.getCityDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the row count ORMLite reports for the insert, normally 1, or 0 when an SQLException
     * is caught.
     */
    public int create(City city) {
        int result = 0;

        try {
            result = cityDao.create(city);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int update(City city) {
        int result = 0;

        try {
            result = cityDao.update(city);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int delete(City city) {
        int result = 0;

        try {
            result = cityDao.delete(city);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Loads every City and then deletes that collection, which takes two database round trips.
     */
    public void deleteAll() {
        try {
            List<City> allCities = cityDao.queryForAll();
            cityDao.delete(allCities);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public City getByCityId(int cityId) {
        City city = null;

        try {
            QueryBuilder<City, String> qb = cityDao.queryBuilder();
            // The int id is compared as a String against the cityId column.
            qb.where().eq("cityId", String.valueOf(cityId));
            PreparedQuery<City> pq = qb.prepare();
            city = cityDao.queryForFirst(pq);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return city;
    }

    public City getByCityName(String cityname) {
        City city = null;

        try {
            QueryBuilder<City, String> qb = cityDao.queryBuilder();
            qb.where().eq("cityName", String.valueOf(cityname));
            PreparedQuery<City> pq = qb.prepare();
            city = cityDao.queryForFirst(pq);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return city;
    }

    public List<City> getAll() {
        // Returns null only when the query fails; an empty table gives an empty list.
        List<City> cities = null;

        try {
            cities = cityDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return cities;
    }

    /**
     * Selects rows whose isInternational column equals 1.
     */
    public List<City> getAllInternationalOrigins() {
        List<City> cities = null;

        try {
            cities = cityDao.queryForEq(TAG_INTERNATIONAL_ORIGINS, 1);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return cities;
    }

    /**
     * Counts by loading every row into memory and taking the list size.
     */
    public int countCities() {
        int result = 0;
        try {
            result = cityDao.queryForAll().size();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Counts every row with this exact name, whereas getByCityName returns only the first match.
     */
    public int getByCityNameCount(String cityname) {
        int result = 0;

        try {
            QueryBuilder<City, String> qb = cityDao.queryBuilder();
            qb.where().eq("cityName", String.valueOf(cityname));
            PreparedQuery<City> pq = qb.prepare();
            result = cityDao.query(pq).size();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }
}
