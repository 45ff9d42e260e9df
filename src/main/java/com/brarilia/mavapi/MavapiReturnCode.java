package com.brarilia.mavapi;

/**
 * This class is used by {@link MavapiException} and other functions that report the state of the code.
 * It defines integer constants for return values
 */
public class MavapiReturnCode
{
    /// <summary>
    /// General.
    /// </summary>
    public static final int   OK =                    0,
    INVALID_PARAMETER =       1,
    ALREADY_INITIALIZED =     2,
    NOT_INITIALIZED =         3,
    NO_MEMORY =               7,

    /// <summary>Vdf.</summary>
    VDF_NOT_FOUND =           8,
    VDF_READ_ERROR =          9,
    VDF_CRC_ERROR =           10,
    VDF_INCONSISTENT_VDF_VERSION = 11,

    /// <summary>Engine.</summary>
    WRONG_ENGINE_VERSION =    12,
    ENGINE_NOT_FOUND =        13,
    WRONG_MAVAPI =            14,

    /// <summary>Selfcheck.</summary>
    SELFCHK_PATCHED =         15,
    SELFCHK_FILE_ERR =        16,
    SELFCHK_FILE_CRC =        17,

    INTERNAL_ERROR =          19,
    NOT_SUPPORTED =           20,
    RESULT_ERROR =            21,
    MAVAPI_E_RESULT_FILE_NOT_FOUND =  22,
    OPTION_NOT_SUPPORTED =    23,

    /// <summary>Object scan return codes.</summary>
    HIT_MAX_REC =             24,
    HIT_MAX_SIZE =            25,
    HIT_MAX_RATIO =           26,
    ENCRYPTED =               27,

    UNSUPPORTED =             28,
    PROC_ERROR =              29,
    INCOMPLETE =              30,

    PARTIAL =                 31,
    HIT_MAX_COUNT =           32,
    ABORTED =                 33,
    TIMEOUT =                 34,

    FILE_OPEN =               40,     //File could not be opened
    FILE_READ_ERROR =         41,
    FILE_WRITE_ERROR =        42,

    /// <summary>Invalid value.</summary>
    INVALID_VALUE =           65,

    /// <summary>There was configured an absolute path but relative have been given.</summary>
    NOT_ABSOLUTE_PATH =       67,
    DIR_NOT_EXISTS =          68,
    MATCHED =                 69,

    OPTION_VALUE_INVALID =    76, //when a set Option has an invalid/unsupported value

    FILE_CREATE_ERROR =       78,
    FILE_DELETE_ERROR =       79,
    FILE_CLOSE_ERROR =        80,

    UNKNOWN_ERROR =           81,

    /// <summary>loading prefixes</summary>
    PREFIX_SET_ERROR =        90,
    E_PREFIX_GET_ERROR =      91,

    /// <summary>Key file not found / Not allowed.</summary>
    KEY_NO_KEYFILE =            101,
    KEY_ACCESS_DENIED =         102,
    KEY_INVALID_HEADER =        103,
    KEY_KEYFILE_VERSION =       104,
    KEY_NO_LICENSE =            105,
    KEY_FILE_INVALID =          106,
    KEY_RECORD_INVALID =        107,
    KEY_EVAL_VERSION =          108,
    KEY_DEMO_VERSION =          109,
    KEY_ILLEGAL_LICENSE =       110,
    KEY_NO_FUP_LICENSE =        111,
    KEY_NO_FUP2_KEYFILE =       112,
    KEY_EXPIRED =               113,
    KEY_READ =                  114,

    LICENSE_RESTRICTION =     120,
    LOADING_ENGINE_MODULES_ERROR =121,
    BUSY =                    122,
    MEMORY_LIMIT_REACHED =    125,

    /// <summary>
    /// Archive Handler.
    /// </summary>
    PROC_INCOMPLETE_BLOCK_READ_ERROR = 150,
    PROC_BAD_HEADER_ERROR = 151,
    PROC_INVALID_COMPRESSED_DATA = 152,
    PROC_OBSOLETE = 153,
    PROC_BAD_FORMAT = 154,
    PROC_HEADER_CRC = 155,
    PROC_DATA_CRC = 156,
    PROC_FILE_CRC = 157,
    PROC_BAD_TABLE = 158,
    PROC_UNEXPECTED_EOF = 159,

    PROC_ARCHIVE_HANDLE = 160,
    PROC_NO_FILES_TO_EXTRACT = 161,
    PROC_CALLBACK = 162,
    PROC_TOTAL_LOSS = 163
    ;
}
