package com.brarilia.mavapi.apc.api;

/**
 * Takes the locale fields but does not store them.
 */
public class ApcLocaleInfo
{
    public ApcLocaleInfo(String language, String city, String state, String country)
    {

    }
}
