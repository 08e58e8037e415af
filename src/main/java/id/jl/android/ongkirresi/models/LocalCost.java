/*
 * Carries one courier service quote as six strings and implements Parcelable so it can travel in
 * an Intent or a Bundle. A Parcel keeps no field names, so the Parcel constructor must read the
 * fields in the same order that writeToParcel writes them. Android looks up the static CREATOR
 * field to rebuild single instances and arrays.
 */
package id.jl.android.ongkirresi.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One price of one courier service, handed from the tabs to ListCost.
 */
public class LocalCost implements Parcelable {
    private String courierCode;
    private String courierName;
    private String service;
    private String description;
    private String value;
    private String etd;

    public LocalCost() {

    }

    /**
     * The order is courierCode, courierName, service, description, value, etd; a new field must go
     * in at the same spot here and in writeToParcel.
     */
    protected LocalCost(Parcel in) {
        courierCode = in.readString();
        courierName = in.readString();
        service = in.readString();
        description = in.readString();
        value = in.readString();
        etd = in.readString();
    }

    public static final Creator<LocalCost> CREATOR = new Creator<LocalCost>() {
        @Override
        public LocalCost createFromParcel(Parcel in) {
            return new LocalCost(in);
        }

        @Override
        public LocalCost[] newArray(int size) {
            return new LocalCost[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed, because writeString and readString carry null through.
        dest.writeString(courierCode);
        dest.writeString(courierName);
        dest.writeString(service);
        dest.writeString(description);
        dest.writeString(value);
        dest.writeString(etd);
    }

    public String getCourierCode() {
        return courierCode;
    }

    public void setCourierCode(String courierCode) {
        this.courierCode = courierCode;
    }

    public void setCourierName(String courierName) {
        this.courierName = courierName;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getEtd() {
        return etd;
    }

    public void setEtd(String etd) {
        this.etd = etd;
    }
}
