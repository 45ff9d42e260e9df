package com.brarilia.mavapi;

/**
 * The results returned by the engine/VDF update call
 */
public enum UpdaterResult
{
    /**
     * This result is received when the engine performed a check and no updates were available
     */
    UP_TO_DATE,

    /**
     * Internal error
     */
    ERROR_INTERNAL,

    /**
     * Initialization is required
     */
    ERROR_INITIALIZATION_REQUIRED,

    /**
     * The license is invalid
     */
    ERROR_INVALID_LICENSE,

    /**
     * The update configuration is invalid
     */
    ERROR_BAD_CONFIGURATION,

    /**
     * Unable to backup old files
     */
    ERROR_BACKUP,

    /**
     * Unable to download the update package
     */
    ERROR_DOWNLOAD,

    /**
     * Unable to parse the update package
     */
    ERROR_PARSE,

    /**
     * The update package failed validation
     */
    ERROR_VALIDATION,

    /**
     * The update package's definitions file is incompatible with the existing definitions file
     */
    ERROR_INCOMPATIBLE_VDF,

    /**
     * Invalid definitions file content
     */
    ERROR_INVALID_VDF,

    /**
     * Invalid update package engine
     */
    ERROR_INVALID_ENGINE,

    /**
     * SSL certificate validation failed
     */
    ERROR_SSL_PINNING_FAILED,

    /**
     * This result is received when the update was explicitly stopped
     */
    ERROR_USER_ABORT,

    /**
     * Result for an update requested while a scan is running; the shown code gives it no further
     * meaning.
     */
    ERROR_UPDATE_DURING_SCAN,

    /**
     * This result is received when a new definitions file was successfully loaded
     */
    DONE
}
