/*
 * Device block of each item, built once per ApcClient.query from Build fields and the os.arch
 * property, and shared by every item of that query.
 */
package com.brarilia.mavapi.apc.api;

import com.google.gson.annotations.SerializedName;

/**
 * The device fields of a query.
 */
public class DeviceInfo
{
    @SerializedName("code_name")
    String codeName;

    @SerializedName("device_model")
    String deviceModel;

    /**
     * The os.arch system property, while device_abi carries Build.CPU_ABI.
     */
    @SerializedName("architecture")
    String architecture;

    @SerializedName("device_abi")
    String deviceAbi;

    @SerializedName("firmware_version")
    String firmwareVersion;

    public DeviceInfo(String codeName, String deviceModel, String architecture, String deviceAbi, String firmwareVersion)
    {
        this.codeName = codeName;
        this.deviceModel = deviceModel;
        this.architecture = architecture;
        this.deviceAbi = deviceAbi;
        this.firmwareVersion = firmwareVersion;
    }
}
