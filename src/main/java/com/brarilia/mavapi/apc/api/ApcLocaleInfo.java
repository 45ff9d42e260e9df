/*
 * Locale block of each item; ApcClient fills only the language from the default locale and sends
 * "N/A" for city, state and country.
 */
package com.brarilia.mavapi.apc.api;

import com.google.gson.annotations.SerializedName;

/**
 * The locale fields of a query.
 */
public class ApcLocaleInfo
{
    @SerializedName("language")
    String language;

    @SerializedName("city")
    String city;

    @SerializedName("state")
    String state;

    @SerializedName("country")
    String country;

    public ApcLocaleInfo(String language, String city, String state, String country)
    {
        this.language = language;
        this.city = city;
        this.state = state;
        this.country = country;
    }
}
