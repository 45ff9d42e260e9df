/*
 * Built from the call-site name that ApcClient.query passes in.
 */
package com.brarilia.mavapi.apc.api;

public class ApcSource
{
    public ApcSource(String s)
    {

    }
}
