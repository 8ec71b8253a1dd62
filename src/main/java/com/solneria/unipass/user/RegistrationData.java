/*
 * Wraps one JSON object of registration fields as nine strings that are read once in the
 * constructor and never change; the getters only hand them back. optString gives an empty string
 * for a missing key, so a field the server leaves out reads as empty rather than null.
 */
package com.solneria.unipass.user;

import org.json.JSONObject;

/**
 * The account's registration data as the server sends it. Missing fields are empty.
 */
public class RegistrationData {
    private final String name;
    private final String email;
    private final String phone;
    private final String registered;
    private final String country;
    private final String postal;
    private final String city;
    private final String street;
    private final String number;

    /**
     * json must not be null, because the first optString call would then throw a
     * NullPointerException. A value that is not a JSON string, such as a number, is kept as its
     * text form.
     */
    public RegistrationData(JSONObject json) {
        name = json.optString("name");
        email = json.optString("email");
        phone = json.optString("phone");
        registered = json.optString("registered");
        country = json.optString("country");
        postal = json.optString("postal");
        city = json.optString("city");
        street = json.optString("street");
        number = json.optString("number");
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getRegistered() {
        return registered;
    }

    public String getCountry() {
        return country;
    }

    public String getPostal() {
        return postal;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getNumber() {
        return number;
    }
}
