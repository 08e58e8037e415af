/*
 * Holds a stored tracking-number record: a generated id, the number itself and an integer status.
 * save and delete pass the record to the History repository inside the given Repo.
 */
package id.jl.android.ongkirresi.models;

import com.j256.ormlite.field.DatabaseField;

import id.jl.android.ongkirresi.data.Repo;

public class History {
    /**
     * The database assigns resiId on insert, so a new object stays at 0 until create runs or save
     * copies an id.
     */
    @DatabaseField(generatedId = true)
    int resiId;

    @DatabaseField
    String resiNo;

    @DatabaseField
    int statusResi;

    /**
     * ORMLite builds rows from the database with this no-argument constructor.
     */
    public History() {

    }

    public History(String resiNo, int statusResi) {
        this.resiNo = resiNo;
        this.statusResi = statusResi;
    }

    public int getResiId() {
        return resiId;
    }

    public void setResiId(int resiId) {
        this.resiId = resiId;
    }

    public String getResiNo() {
        return resiNo;
    }

    public void setResiNo(String resiNo) {
        this.resiNo = resiNo;
    }

    public int getStatusResi() {
        return statusResi;
    }

    public void setStatusResi(int statusResi) {
        this.statusResi = statusResi;
    }

    /**
     * Creates the row if no row has this resiNo, otherwise updates. The update matches on resiId,
     * so this object takes the stored row's id first.
     */
    public int save(Repo repo) {
        History stored = repo.History.getByResiNo(resiNo);
        if (stored == null) {
            return repo.History.create(this);
        } else {
            resiId = stored.getResiId();
            return repo.History.update(this);
        }
    }

    public int delete(Repo repo) {
        return repo.History.delete(this);
    }

    /**
     * Ignores this object's fields and returns the count of all stored History rows.
     */
    public int countHistory(Repo repo) {
        return repo.History.countHistories();
    }

    /**
     * Returning resiNo lets the object be shown directly as its tracking number, for example in
     * list adapters.
     */
    @Override
    public String toString() {
        return resiNo;
    }
}
