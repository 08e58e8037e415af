/*
 * Wraps an ORMLite DAO for Country rows and mirrors the city repository method for method. Every
 * SQLException is printed and turned into a default result: 0 for create, update, delete and
 * counts, and null for lookups and getAll. The DAO is fetched once from the shared DatabaseHelper
 * in the constructor. If that fetch fails the field stays null, and later calls throw
 * NullPointerException outside the catch blocks.
 */
package id.jl.android.ongkirresi.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import id.jl.android.ongkirresi.models.Country;

import java.sql.SQLException;
import java.util.List;

public class RepoCountries {

    Dao<Country, String> countryDao;

    public RepoCountries(DatabaseHelper db) {
        try {
            countryDao = db.getCountryDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Yields the number of inserted rows from ORMLite, or 0 if the insert raised an SQLException.
     */
    public int create(Country country) {
        int result = 0;

        try {
            result = countryDao.create(country);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int update(Country country) {
        int result = 0;

        try {
            result = countryDao.update(country);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int delete(Country country) {
        int result = 0;

        try {
            result = countryDao.delete(country);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Deletes by first querying all countries and then passing that list to the DAO's collection
     * delete.
     */
    public void deleteAll() {
        try {
            List<Country> allCountries = countryDao.queryForAll();
            countryDao.delete(allCountries);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Country getByCountryId(int countryId) {
        Country country = null;

        try {
            QueryBuilder<Country, String> qb = countryDao.queryBuilder();
            // The numeric id is turned into a String before matching the countryId column.
            qb.where().eq("countryId", String.valueOf(countryId));
            PreparedQuery<Country> pq = qb.prepare();
            country = countryDao.queryForFirst(pq);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return country;
    }

    /**
     * Only the first row with an exactly matching countryName is returned, or null when none
     * matches or the query fails.
     */
    public Country getByCountryName(String countryname) {
        Country country = null;

        try {
            QueryBuilder<Country, String> qb = countryDao.queryBuilder();
            qb.where().eq("countryName", String.valueOf(countryname));
            PreparedQuery<Country> pq = qb.prepare();
            country = countryDao.queryForFirst(pq);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return country;
    }

    public List<Country> getAll() {
        List<Country> countries = null;

        try {
            countries = countryDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return countries;
    }

    /**
     * Counts by loading every row into memory and taking the list size.
     */
    public int countCountries() {
        int result = 0;
        try {
            result = countryDao.queryForAll().size();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * May exceed 1 when names repeat, which tells callers whether getByCountryName would pick
     * among several rows.
     */
    public int getByCountryNameCount(String countryname) {
        int result = 0;

        try {
            QueryBuilder<Country, String> qb = countryDao.queryBuilder();
            qb.where().eq("countryName", String.valueOf(countryname));
            PreparedQuery<Country> pq = qb.prepare();
            result = countryDao.query(pq).size();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }
}
