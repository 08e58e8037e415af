/*
 * Wraps an ORMLite DAO for History rows holding tracking numbers and their status. It offers
 * create, update and delete, a lookup by resiNo, a newest-first listing and a count. SQLException
 * is printed and replaced by 0 or null.
 */
package id.jl.android.ongkirresi.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import id.jl.android.ongkirresi.models.History;

import java.sql.SQLException;
import java.util.List;

public class RepoHistory {

    Dao<History, String> historyDao;

    public RepoHistory(DatabaseHelper db) {
        try {
            historyDao = db.getHistoryDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int create(History history) {
        int result = 0;

        try {
            result = historyDao.create(history);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int update(History history) {
        int result = 0;

        try {
            result = historyDao.update(history);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int delete(History history) {
        int result = 0;

        try {
            result = historyDao.delete(history);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * History.save calls this to choose between insert and update, so it returns the first row
     * with this resiNo, or null.
     */
    public History getByResiNo(String resiNo) {
        History history = null;

        try {
            QueryBuilder<History, String> qb = historyDao.queryBuilder();
            qb.where().eq("resiNo", String.valueOf(resiNo));
            PreparedQuery<History> pq = qb.prepare();
            history = historyDao.queryForFirst(pq);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return history;
    }

    public List<History> getAll() {
        List<History> histories = null;

        try {
            QueryBuilder<History, String> qb = historyDao.queryBuilder();
            // The descending resiId order puts the most recently created rows first, since resiId
            // is generated on insert.
            qb.orderBy("resiId", false);
            PreparedQuery<History> pq = qb.prepare();
            histories = historyDao.query(pq);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return histories;
    }

    /**
     * Counts by loading every row into memory and taking the list size.
     */
    public int countHistories() {
        int result = 0;
        try {
            result = historyDao.queryForAll().size();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }
}
