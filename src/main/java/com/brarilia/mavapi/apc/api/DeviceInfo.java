package com.brarilia.mavapi.apc.api;

/**
 * Takes the device fields for a query but stores none of them.
 */
public class DeviceInfo
{
    public DeviceInfo(String codeName, String deviceModel, String architecture, String deviceAbi, String firmwareVersion)
    {

    }
}
