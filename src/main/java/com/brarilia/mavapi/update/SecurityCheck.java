/*
 * Native test of whether the file at a given path passes an integrity check.
 */
package com.brarilia.mavapi.update;

class SecurityCheck
{
    static native boolean checkIntegrity(String filePath);
}
