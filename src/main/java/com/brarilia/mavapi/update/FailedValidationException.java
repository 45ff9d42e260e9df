package com.brarilia.mavapi.update;

import java.io.IOException;

/**
 * Downloaded or stored update content that does not match its hash or integrity rule.
 */
public class FailedValidationException extends IOException
{
    /**
     * As an IOException, it passes through methods that declare only IOException.
     */
    public FailedValidationException(String message)
    {
        super(message);
    }
}
