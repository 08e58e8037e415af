package id.jl.android.ongkirresi.models;

import java.util.ArrayList;

/**
 * The "rajaongkir" object of an API answer: its status and its list of results.
 */
public class Rajaongkir<T> {
    private Status status;
    private ArrayList<T> results;

    public Status getStatus() {
        return status;
    }

    public ArrayList<T> getResults() {
        return results;
    }

    public static class Status {
        private String code;

        public String getCode() {
            return code;
        }
    }
}
