package com.brarilia.mavapi.apc.api;

/**
 * Takes the installer hash but does not store it.
 */
public class ApcDetectionName
{
    public ApcDetectionName(String name)
    {

    }
}
