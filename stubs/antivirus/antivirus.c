/*
 * STAND-IN for the vendor's native antivirus engine libantivirus.so, which cannot be had.
 * A plain JNI library with the natives of com.brarilia.mavapi.MavapiScanner and
 * com.brarilia.mavapi.update.SecurityCheck. It loads the signature files (*.vdf) of the VDF path
 * and really scans files for their byte patterns.
 *
 * Licence: the engine refuses to start (KEY_NO_KEYFILE) unless the key path holds a regular *.key
 * file. The vendor's licence records cannot be verified here, so a key file present counts as the
 * licence.
 *
 * Signature file (text): first line "VDF <version> <date>", then one "<name> <hex-bytes>" a line;
 * empty lines and lines starting with '#' are ignored.
 * Integrity rule of .info files: the last line is the lower-case hex md5 of every byte before it.
 *
 * Locking is done on the Java side (synchronized natives); this file keeps no locks of its own.
 */
#include <jni.h>
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* MavapiReturnCode */
#define RC_OK 0
#define RC_INVALID_PARAMETER 1
#define RC_NOT_INITIALIZED 3
#define RC_NO_MEMORY 7
#define RC_VDF_NOT_FOUND 8
#define RC_VDF_READ_ERROR 9
#define RC_ABORTED 33
#define RC_FILE_OPEN 40
#define RC_FILE_READ_ERROR 41
#define RC_KEY_NO_KEYFILE 101

#define ENGINE_VERSION "8.3.60.22"
#define CHUNK (64 * 1024)

struct signature {
    char *name;
    unsigned char *bytes;
    size_t len;
};

struct scanner {
    volatile int stop;
};

static struct signature *sigs;
static size_t sig_count;
static size_t sig_max_len;
static char vdf_version[64];
static char vdf_date[64];
static int engine_loaded;

/* ---- signature files ---- */

static void free_signatures(void)
{
    for (size_t i = 0; i < sig_count; i++) {
        free(sigs[i].name);
        free(sigs[i].bytes);
    }
    free(sigs);
    sigs = NULL;
    sig_count = 0;
    sig_max_len = 0;
    vdf_version[0] = vdf_date[0] = 0;
    engine_loaded = 0;
}

/* Dotted numeric versions: <0, 0, >0 like strcmp. */
static int version_cmp(const char *a, const char *b)
{
    while (*a || *b) {
        unsigned long x = strtoul(a, (char **) &a, 10), y = strtoul(b, (char **) &b, 10);
        if (x != y)
            return x < y ? -1 : 1;
        if (*a == '.')
            a++;
        if (*b == '.')
            b++;
        if ((*a && (*a < '0' || *a > '9')) || (*b && (*b < '0' || *b > '9')))
            return strcmp(a, b);
    }
    return 0;
}

static int hex_value(char c)
{
    if (c >= '0' && c <= '9')
        return c - '0';
    if (c >= 'a' && c <= 'f')
        return c - 'a' + 10;
    if (c >= 'A' && c <= 'F')
        return c - 'A' + 10;
    return -1;
}

static void chomp(char *line)
{
    size_t n = strlen(line);
    while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r' || line[n - 1] == ' ' || line[n - 1] == '\t'))
        line[--n] = 0;
}

/* One signature line "<name> <hex>"; 0 when it does not parse. */
static int add_signature(char *line)
{
    char *hex = strpbrk(line, " \t");
    if (hex == NULL || hex == line)
        return 0;
    *hex++ = 0;
    while (*hex == ' ' || *hex == '\t')
        hex++;
    size_t hlen = strlen(hex);
    if (hlen == 0 || hlen % 2 != 0)
        return 0;

    unsigned char *bytes = malloc(hlen / 2);
    if (bytes == NULL)
        return 0;
    for (size_t i = 0; i < hlen / 2; i++) {
        int hi = hex_value(hex[2 * i]), lo = hex_value(hex[2 * i + 1]);
        if (hi < 0 || lo < 0) {
            free(bytes);
            return 0;
        }
        bytes[i] = (unsigned char) (hi << 4 | lo);
    }
    struct signature *grown = realloc(sigs, (sig_count + 1) * sizeof *sigs);
    char *name = strdup(line);
    if (grown == NULL || name == NULL) {
        free(bytes);
        free(name);
        if (grown)
            sigs = grown;
        return 0;
    }
    sigs = grown;
    sigs[sig_count].name = name;
    sigs[sig_count].bytes = bytes;
    sigs[sig_count].len = hlen / 2;
    sig_count++;
    if (hlen / 2 > sig_max_len)
        sig_max_len = hlen / 2;
    return 1;
}

/* Loads one .vdf file; 0 when it cannot be read or parsed. */
static int load_vdf(const char *path)
{
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return 0;

    char *line = NULL;
    size_t cap = 0;
    int ok = 0, header = 0;
    char version[64], date[64], rest[2];
    while (getline(&line, &cap, f) != -1) {
        chomp(line);
        if (!header) {
            if (sscanf(line, "VDF %63s %63s %1s", version, date, rest) != 2)
                break;
            header = 1;
            ok = 1;
            continue;
        }
        if (line[0] == 0 || line[0] == '#')
            continue;
        if (!add_signature(line)) {
            ok = 0;
            break;
        }
    }
    if (ferror(f))
        ok = 0;
    free(line);
    fclose(f);

    if (ok && (vdf_version[0] == 0 || version_cmp(version, vdf_version) > 0)) {
        strcpy(vdf_version, version);
        strcpy(vdf_date, date);
    }
    return ok;
}

static int has_suffix(const char *name, const char *suffix)
{
    size_t n = strlen(name), s = strlen(suffix);
    return n > s && strcmp(name + n - s, suffix) == 0;
}

/* Writes dir/name into path; 1 when it names a regular file. */
static int regular_file(const char *dir_path, const char *name, char *path, size_t size)
{
    struct stat st;
    snprintf(path, size, "%s/%s", dir_path, name);
    return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

/* 1 when the folder holds a regular *.key file. */
static int has_key_file(const char *dir_path)
{
    DIR *dir = opendir(dir_path);
    struct dirent *entry;
    char path[4096];
    int found = 0;
    while (dir != NULL && !found && (entry = readdir(dir)) != NULL)
        found = has_suffix(entry->d_name, ".key") && regular_file(dir_path, entry->d_name, path, sizeof path);
    if (dir != NULL)
        closedir(dir);
    return found;
}

static jstring call_string(JNIEnv *env, jobject obj, const char *method)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "()Ljava/lang/String;");
    return id ? (jstring) (*env)->CallObjectMethod(env, obj, id) : NULL;
}

JNIEXPORT jint JNICALL
Java_com_brarilia_mavapi_MavapiScanner_initializeNative(JNIEnv *env, jclass cls, jobject config)
{
    if (config == NULL)
        return RC_INVALID_PARAMETER;
    jstring jkey = call_string(env, config, "getKeyPath");
    if ((*env)->ExceptionCheck(env) || jkey == NULL)
        return RC_INVALID_PARAMETER;
    const char *key_path = (*env)->GetStringUTFChars(env, jkey, NULL);
    if (key_path == NULL)
        return RC_NO_MEMORY;
    int licensed = has_key_file(key_path);
    (*env)->ReleaseStringUTFChars(env, jkey, key_path);
    if (!licensed)
        return RC_KEY_NO_KEYFILE;

    jstring jpath = call_string(env, config, "getVDFPath");
    if ((*env)->ExceptionCheck(env) || jpath == NULL)
        return RC_INVALID_PARAMETER;
    const char *dir_path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (dir_path == NULL)
        return RC_NO_MEMORY;

    free_signatures();
    int found = 0, rc = RC_OK;
    DIR *dir = opendir(dir_path);
    struct dirent *entry;
    while (dir != NULL && rc == RC_OK && (entry = readdir(dir)) != NULL) {
        char path[4096];
        if (!has_suffix(entry->d_name, ".vdf") || !regular_file(dir_path, entry->d_name, path, sizeof path))
            continue;
        found = 1;
        if (!load_vdf(path))
            rc = RC_VDF_READ_ERROR;
    }
    if (dir != NULL)
        closedir(dir);
    (*env)->ReleaseStringUTFChars(env, jpath, dir_path);

    if (rc == RC_OK && !found)
        rc = RC_VDF_NOT_FOUND;
    if (rc != RC_OK)
        free_signatures();
    else
        engine_loaded = 1;
    return rc;
}

JNIEXPORT jint JNICALL
Java_com_brarilia_mavapi_MavapiScanner_uninitializeNative(JNIEnv *env, jclass cls)
{
    free_signatures();
    return RC_OK;
}

JNIEXPORT jlong JNICALL
Java_com_brarilia_mavapi_MavapiScanner_createNativeObject(JNIEnv *env, jobject thiz)
{
    if (!engine_loaded)
        return 0;
    return (jlong) (intptr_t) calloc(1, sizeof(struct scanner));
}

JNIEXPORT void JNICALL
Java_com_brarilia_mavapi_MavapiScanner_destroyNativeObject(JNIEnv *env, jobject thiz, jlong handle)
{
    free((struct scanner *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL
Java_com_brarilia_mavapi_MavapiScanner_getEngineVersionNative(JNIEnv *env, jobject thiz, jlong handle)
{
    return (*env)->NewStringUTF(env, ENGINE_VERSION);
}

JNIEXPORT jstring JNICALL
Java_com_brarilia_mavapi_MavapiScanner_getVdfVersionNative(JNIEnv *env, jobject thiz, jlong handle)
{
    return (*env)->NewStringUTF(env, vdf_version);
}

JNIEXPORT jstring JNICALL
Java_com_brarilia_mavapi_MavapiScanner_getVdfDateNative(JNIEnv *env, jobject thiz, jlong handle)
{
    return (*env)->NewStringUTF(env, vdf_date);
}

JNIEXPORT jint JNICALL
Java_com_brarilia_mavapi_MavapiScanner_stop(JNIEnv *env, jobject thiz, jlong handle)
{
    struct scanner *scanner = (struct scanner *) (intptr_t) handle;
    if (scanner == NULL)
        return RC_NOT_INITIALIZED;
    scanner->stop = 1;
    return RC_OK;
}

/* ---- scanning ---- */

static const unsigned char *find(const unsigned char *hay, size_t n, const unsigned char *needle, size_t len)
{
    const unsigned char *end = hay + n;
    while (n >= len) {
        const unsigned char *p = memchr(hay, needle[0], n - len + 1);
        if (p == NULL)
            return NULL;
        if (memcmp(p, needle, len) == 0)
            return p;
        hay = p + 1;
        n = (size_t) (end - hay);
    }
    return NULL;
}

/* Calls the scanner's private onScanComplete / onScanError (by class, so subclasses do too). */
static void callback(JNIEnv *env, jobject thiz, jobject data, const char *method)
{
    jclass cls = (*env)->FindClass(env, "com/brarilia/mavapi/MavapiScanner");
    jmethodID id = cls ? (*env)->GetMethodID(env, cls, method, "(Lcom/brarilia/mavapi/MavapiCallbackData;)V") : NULL;
    if (id != NULL)
        (*env)->CallVoidMethod(env, thiz, id, data);
}

static jint scan_error(JNIEnv *env, jobject thiz, jobject data, jint code)
{
    jclass cls = (*env)->FindClass(env, "com/brarilia/mavapi/MavapiCallbackData");
    jmethodID id = cls ? (*env)->GetMethodID(env, cls, "setErrorCode", "(I)V") : NULL;
    if (id != NULL)
        (*env)->CallVoidMethod(env, data, id, code);
    if (!(*env)->ExceptionCheck(env))
        callback(env, thiz, data, "onScanError");
    return code;
}

static int report_hit(JNIEnv *env, jobject data, jmethodID add, const char *name)
{
    char message[512];
    snprintf(message, sizeof message, "Contains recognition pattern of %s", name);
    jstring jname = (*env)->NewStringUTF(env, name);
    jstring jdetection = (*env)->NewStringUTF(env, "virus");
    jstring jtype = (*env)->NewStringUTF(env, "virus");
    jstring jmessage = (*env)->NewStringUTF(env, message);
    if (jname && jdetection && jtype && jmessage)
        (*env)->CallVoidMethod(env, data, add, jname, jdetection, jtype, jmessage);
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, jdetection);
    (*env)->DeleteLocalRef(env, jtype);
    (*env)->DeleteLocalRef(env, jmessage);
    return !(*env)->ExceptionCheck(env);
}

JNIEXPORT jint JNICALL
Java_com_brarilia_mavapi_MavapiScanner_scan(JNIEnv *env, jobject thiz, jobject data, jlong handle)
{
    struct scanner *scanner = (struct scanner *) (intptr_t) handle;
    if (data == NULL)
        return RC_INVALID_PARAMETER;
    if (scanner == NULL || !engine_loaded)
        return RC_NOT_INITIALIZED;
    scanner->stop = 0;

    jclass data_cls = (*env)->FindClass(env, "com/brarilia/mavapi/MavapiCallbackData");
    jmethodID add = data_cls == NULL ? NULL : (*env)->GetMethodID(env, data_cls, "addMalwareInfo",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (add == NULL)
        return RC_INVALID_PARAMETER;

    FILE *f = NULL;
    jstring jpath = call_string(env, data, "getFilePath");
    if ((*env)->ExceptionCheck(env))
        return RC_INVALID_PARAMETER;
    if (jpath != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
        if (path == NULL)
            return RC_NO_MEMORY;
        f = fopen(path, "rb");
        (*env)->ReleaseStringUTFChars(env, jpath, path);
    }
    if (f == NULL)
        return scan_error(env, thiz, data, RC_FILE_OPEN);

    /* The file is read in chunks; the last (longest signature - 1) bytes of each window are kept
     * in front of the next chunk so a pattern that spans two chunks is found. */
    size_t keep = sig_max_len > 0 ? sig_max_len - 1 : 0;
    unsigned char *buf = malloc(keep + CHUNK);
    char *hit = calloc(sig_count + 1, 1);
    if (buf == NULL || hit == NULL) {
        free(buf);
        free(hit);
        fclose(f);
        return RC_NO_MEMORY;
    }

    jint rc = RC_OK;
    size_t have = 0, n;
    while ((n = fread(buf + have, 1, CHUNK, f)) > 0) {
        have += n;
        for (size_t i = 0; i < sig_count; i++) {
            if (hit[i] || !find(buf, have, sigs[i].bytes, sigs[i].len))
                continue;
            hit[i] = 1;
            if (!report_hit(env, data, add, sigs[i].name)) {
                rc = RC_INVALID_PARAMETER; /* a Java exception is pending */
                goto done;
            }
        }
        if (scanner->stop) {
            rc = RC_ABORTED;
            break;
        }
        size_t tail = have < keep ? have : keep;
        memmove(buf, buf + have - tail, tail);
        have = tail;
    }
    if (rc == RC_OK && ferror(f))
        rc = RC_FILE_READ_ERROR;

    if (rc == RC_OK)
        callback(env, thiz, data, "onScanComplete");
    else
        scan_error(env, thiz, data, rc);
done:
    free(buf);
    free(hit);
    fclose(f);
    return rc;
}

/* ---- md5 (RFC 1321) and the .info integrity rule ---- */

struct md5 {
    uint32_t h[4];
    uint64_t len;
    unsigned char block[64];
};

static const uint32_t md5_k[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
};
static const unsigned char md5_r[16] = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

static void md5_block(struct md5 *m, const unsigned char *p)
{
    uint32_t w[16], a = m->h[0], b = m->h[1], c = m->h[2], d = m->h[3];
    for (int i = 0; i < 16; i++)
        w[i] = (uint32_t) p[4 * i] | (uint32_t) p[4 * i + 1] << 8 | (uint32_t) p[4 * i + 2] << 16 | (uint32_t) p[4 * i + 3] << 24;
    for (int i = 0; i < 64; i++) {
        uint32_t f;
        int g;
        if (i < 16) {
            f = (b & c) | (~b & d);
            g = i;
        } else if (i < 32) {
            f = (d & b) | (~d & c);
            g = (5 * i + 1) % 16;
        } else if (i < 48) {
            f = b ^ c ^ d;
            g = (3 * i + 5) % 16;
        } else {
            f = c ^ (b | ~d);
            g = (7 * i) % 16;
        }
        uint32_t t = a + f + md5_k[i] + w[g];
        int s = md5_r[(i / 16) * 4 + i % 4];
        a = d;
        d = c;
        c = b;
        b += t << s | t >> (32 - s);
    }
    m->h[0] += a;
    m->h[1] += b;
    m->h[2] += c;
    m->h[3] += d;
}

static void md5_hex(const unsigned char *data, size_t n, char out[33])
{
    struct md5 m = {{0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476}, 0, {0}};
    m.len = (uint64_t) n * 8;
    for (; n >= 64; n -= 64, data += 64)
        md5_block(&m, data);
    unsigned char last[128] = {0};
    memcpy(last, data, n);
    last[n] = 0x80;
    size_t total = n + 9 <= 64 ? 64 : 128;
    for (int i = 0; i < 8; i++)
        last[total - 8 + i] = (unsigned char) (m.len >> (8 * i));
    md5_block(&m, last);
    if (total == 128)
        md5_block(&m, last + 64);
    for (int i = 0; i < 16; i++)
        sprintf(out + 2 * i, "%02x", (m.h[i / 4] >> (8 * (i % 4))) & 0xff);
}

JNIEXPORT jboolean JNICALL
Java_com_brarilia_mavapi_update_SecurityCheck_checkIntegrity(JNIEnv *env, jclass cls, jstring jpath)
{
    if (jpath == NULL)
        return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL)
        return JNI_FALSE;
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (f == NULL)
        return JNI_FALSE;

    /* .info files are small: read the whole file */
    unsigned char *content = NULL;
    size_t size = 0, cap = 0, n;
    int ok = 1;
    do {
        if (size == cap) {
            unsigned char *grown = realloc(content, cap = cap ? cap * 2 : 4096);
            if (grown == NULL) {
                ok = 0;
                break;
            }
            content = grown;
        }
        n = fread(content + size, 1, cap - size, f);
        size += n;
    } while (n > 0);
    if (ferror(f))
        ok = 0;
    fclose(f);

    jboolean result = JNI_FALSE;
    if (ok) {
        size_t end = size;
        if (end > 0 && content[end - 1] == '\n')
            end--;
        size_t start = end;
        while (start > 0 && content[start - 1] != '\n')
            start--;
        char md5[33];
        md5_hex(content, start, md5);
        if (end - start == 32 && memcmp(content + start, md5, 32) == 0)
            result = JNI_TRUE;
    }
    free(content);
    return result;
}
