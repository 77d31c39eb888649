/*
 * Holds a credit amount with its denomination, currency and a text summary, and can be stored with
 * Java serialization.
 */
package com.pridatec.android.sdk.models;

import java.io.Serializable;

public class Credits implements Serializable {

    public static final long serialVersionUID = 1113799434508676095L;

    /**
     * The fields are public as well as reachable through getters and setters, so code may change
     * them directly.
     */
    public double value;
    public double denomination;
    public String currency;
    public String overview;

    /**
     * There is no no-argument constructor, so every instance must receive all four values when it
     * is created.
     */
    public Credits(double value, double denomination, String currency, String overview) {
        this.value = value;
        this.denomination = denomination;
        this.currency = currency;
        this.overview = overview;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getDenomination() {
        return denomination;
    }

    public void setDenomination(double denomination) {
        this.denomination = denomination;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }
}
