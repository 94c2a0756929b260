/*
 * Stand-in for libTFSC, the native library of the TF (microSD) secure card, a device that is not
 * rebuilt here. It holds the JNISDSC* functions of com.QUALARO.TFSCSD.SDSCObj over one simulated
 * device, "SDSC0", and sets SDSCObj's errno field itself (0, or an SDSC_* error code).
 *
 * Behind SDSCTransmitEx sits the secure-channel applet that CardChannel talks to. A command APDU
 * is 80 INS P1 P2 [Lc data] (Lc 00 hi lo when the data is longer than 255 bytes), with
 * INS = C0 + 2 * command number; the answer is data followed by SW1 SW2. Every answer comes from
 * the input and the applet's state. Its digest (32 bytes) is four FNV-1a-64 passes with
 * different seeds, its "MAC" the digest of key || label, and its cipher an XOR keystream drawn
 * from the session key, so that encryption and decryption undo each other.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SDSC_ERROR_BASE 0x0F000000
#define SDSC_PARAM_ERROR (SDSC_ERROR_BASE + 0x01)
#define SDSC_BUFFER_SMALL_ERROR (SDSC_ERROR_BASE + 0x04)
#define SDSC_DEV_NOT_READY_ERROR (SDSC_ERROR_BASE + 0x06)
#define SDSC_DATA_LEN_ERROR (SDSC_ERROR_BASE + 0x0A)
#define SDSC_DEV_STATE_ERROR (SDSC_ERROR_BASE + 0x0C)
#define SDSC_DEV_NOT_EXIST_ERROR (SDSC_ERROR_BASE + 0x0E)

#define DEVICE_NAME "SDSC0"
#define DEVICE_HANDLE 1
#define MAX_DATA 4096

static int initialized;
static int connected;
static int in_transaction;
static char package_name[256];

/* applet state */
static unsigned char client_random[32];
static unsigned char server_cert_digest[32];
static int server_cert_hashed;
static unsigned char master_key[16];
static int master_exported;
static unsigned char session_key[32];
static int session_ready;
static unsigned char loaded_keys[4][32];
static int loaded_key_len[4];

static void set_errno(JNIEnv *env, jobject obj, int code) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID fid = (*env)->GetFieldID(env, cls, "errno", "I");
    (*env)->SetIntField(env, obj, fid, code);
}

static void digest(const unsigned char *data, int len, unsigned char out[32]) {
    for (int pass = 0; pass < 4; pass++) {
        unsigned long long h = 0xcbf29ce484222325ULL ^ (pass * 0x9E3779B97F4A7C15ULL);
        for (int i = 0; i < len; i++) {
            h ^= data[i];
            h *= 0x100000001b3ULL;
        }
        for (int i = 0; i < 8; i++) {
            out[pass * 8 + i] = (unsigned char) (h >> (56 - 8 * i));
        }
    }
}

static void mac(const unsigned char *key, int key_len, const char *label, unsigned char out[32]) {
    unsigned char buf[64];
    int label_len = (int) strlen(label);
    memcpy(buf, key, key_len);
    memcpy(buf + key_len, label, label_len);
    digest(buf, key_len + label_len, out);
}

static void random_bytes(unsigned char *out, int len) {
    static int seeded;
    if (!seeded) {
        srand((unsigned) time(NULL) ^ (unsigned) clock());
        seeded = 1;
    }
    for (int i = 0; i < len; i++) {
        out[i] = (unsigned char) (rand() >> 7);
    }
}

static void keystream_xor(unsigned char *data, int len) {
    unsigned char block[32];
    unsigned char seed[36];
    for (int off = 0, counter = 0; off < len; off += 32, counter++) {
        memcpy(seed, session_key, 32);
        seed[32] = (unsigned char) (counter >> 24);
        seed[33] = (unsigned char) (counter >> 16);
        seed[34] = (unsigned char) (counter >> 8);
        seed[35] = (unsigned char) counter;
        digest(seed, 36, block);
        for (int i = 0; i < 32 && off + i < len; i++) {
            data[off + i] ^= block[i];
        }
    }
}

/* Looks for tag-length-value at data; returns the value offset and sets *value_len, or -1. */
static int tlv_value(const unsigned char *data, int len, int *value_len) {
    if (len < 2) {
        return -1;
    }
    int n = data[1];
    int start = 2;
    if (n & 0x80) {
        int count = n & 0x7F;
        n = 0;
        for (int i = 0; i < count && 2 + i < len; i++) {
            n = (n << 8) | data[2 + i];
        }
        start = 2 + count;
    }
    if (start + n > len) {
        return -1;
    }
    *value_len = n;
    return start;
}

static int sw(unsigned char *out, int pos, int word) {
    out[pos] = (unsigned char) (word >> 8);
    out[pos + 1] = (unsigned char) word;
    return pos + 2;
}

/* Runs one command APDU of the secure-channel applet; returns the response length. */
static int applet(const unsigned char *apdu, int len, unsigned char *out) {
    if (len < 4 || apdu[0] != 0x80) {
        return sw(out, 0, 0x6E00);
    }
    int cmd = (apdu[1] - 0xC0) / 2;
    int p1 = apdu[2];
    const unsigned char *data = apdu + 4;
    int data_len = 0;
    if (len > 4) {
        if (apdu[4] == 0 && len >= 7) {
            data_len = (apdu[5] << 8) | apdu[6];
            data = apdu + 7;
        } else {
            data_len = apdu[4];
            data = apdu + 5;
        }
        if (data + data_len > apdu + len) {
            return sw(out, 0, 0x6700);
        }
    }
    unsigned char tmp[32];
    int vlen;
    switch (cmd) {
    case 0x00: /* load key 4 */
    case 0x06: { /* load key 1..3, slot flag in P1 */
        int slot = cmd == 0 ? 3 : p1 == 0x20 ? 0 : p1 == 0x40 ? 1 : p1 == 0x80 ? 2 : -1;
        if (slot < 0) {
            return sw(out, 0, 0x6A86);
        }
        if (data_len == 0 || data_len > 32) {
            return sw(out, 0, 0x6700);
        }
        memcpy(loaded_keys[slot], data, data_len);
        loaded_key_len[slot] = data_len;
        return sw(out, 0, 0x9000);
    }
    case 0x07: { /* read SE certificate: 30 len "SE" || device name || digest of it */
        int n = 0;
        out[n++] = 0x30;
        out[n++] = 2 + 5 + 32;
        memcpy(out + n, "SE", 2);
        memcpy(out + n + 2, DEVICE_NAME, 5);
        digest(out + n, 7, out + n + 7);
        n += 39;
        return sw(out, n, 0x9000);
    }
    case 0x08: /* client hello */
        random_bytes(client_random, 32);
        server_cert_hashed = 0;
        master_exported = 0;
        session_ready = 0;
        memcpy(out, client_random, 32);
        return sw(out, 32, 0x9000);
    case 0x09: /* hash server certificate: C0 00 || certificate TLV */
        if (data_len < 4 || data[0] != 0xC0 || tlv_value(data + 2, data_len - 2, &vlen) < 0) {
            return sw(out, 0, 0x6A80);
        }
        digest(data + 2, data_len - 2, server_cert_digest);
        server_cert_hashed = 1;
        return sw(out, 0, 0x9000);
    case 0x0A: { /* verify server certificate: C0 00 || digest TLV */
        if (!server_cert_hashed) {
            return sw(out, 0, 0x6985);
        }
        int start = data_len < 4 ? -1 : tlv_value(data + 2, data_len - 2, &vlen);
        if (start < 0 || vlen != 32) {
            return sw(out, 0, 0x6A80);
        }
        return sw(out, 0, memcmp(data + 2 + start, server_cert_digest, 32) == 0 ? 0x9000 : 0x6988);
    }
    case 0x0B: { /* client sign over client random || server hello */
        unsigned char buf[MAX_DATA + 32];
        memcpy(buf, client_random, 32);
        memcpy(buf + 32, data, data_len);
        digest(buf, 32 + data_len, out);
        return sw(out, 32, 0x9000);
    }
    case 0x0C: /* export master key */
        if (!server_cert_hashed) {
            return sw(out, 0, 0x6985);
        }
        random_bytes(master_key, 16);
        master_exported = 1;
        memcpy(out, master_key, 16);
        return sw(out, 16, 0x9000);
    case 0x0D: /* HMAC: 01 verify the server's, 00 make the client's, 02 derive the session key */
        if (!master_exported) {
            return sw(out, 0, 0x6985);
        }
        if (p1 == 0x01) {
            mac(master_key, 16, "server", tmp);
            return sw(out, 0, data_len == 32 && memcmp(data, tmp, 32) == 0 ? 0x9000 : 0x6988);
        }
        if (p1 == 0x00) {
            mac(master_key, 16, "client", out);
            return sw(out, 32, 0x9000);
        }
        if (p1 == 0x02) {
            mac(master_key, 16, "session", session_key);
            session_ready = 1;
            return sw(out, 0, 0x9000);
        }
        return sw(out, 0, 0x6A86);
    case 0x0E: /* 00 decrypt, 01 encrypt with the session key */
        if (!session_ready) {
            return sw(out, 0, 0x6985);
        }
        if (data_len == 0) {
            return sw(out, 0, 0x6700);
        }
        memcpy(out, data, data_len);
        keystream_xor(out, data_len);
        return sw(out, data_len, 0x9000);
    default:
        return sw(out, 0, 0x6D00);
    }
}

#define JNI_FN(ret, name) JNIEXPORT ret JNICALL Java_com_QUALARO_TFSCSD_SDSCObj_##name

static int check_handle(JNIEnv *env, jobject obj, jint handle) {
    if (!connected || handle != DEVICE_HANDLE) {
        set_errno(env, obj, connected ? SDSC_PARAM_ERROR : SDSC_DEV_STATE_ERROR);
        return 0;
    }
    return 1;
}

JNI_FN(jint, JNISDSCInitParams)(JNIEnv *env, jobject obj, jint task_count, jstring params) {
    if (task_count <= 0 || params == NULL) {
        set_errno(env, obj, SDSC_PARAM_ERROR);
        return SDSC_PARAM_ERROR;
    }
    initialized = 1;
    set_errno(env, obj, 0);
    return 0;
}

JNI_FN(jint, JNISDSCDestroyParams)(JNIEnv *env, jobject obj) {
    initialized = 0;
    connected = 0;
    set_errno(env, obj, 0);
    return 0;
}

JNI_FN(jstring, JNISDSCGetDevs)(JNIEnv *env, jobject obj) {
    set_errno(env, obj, 0);
    return (*env)->NewStringUTF(env, initialized ? DEVICE_NAME ";" : "");
}

JNI_FN(jstring, JNISDSCListDevs)(JNIEnv *env, jobject obj) {
    if (!initialized) {
        set_errno(env, obj, SDSC_DEV_NOT_READY_ERROR);
        return (*env)->NewStringUTF(env, "");
    }
    set_errno(env, obj, 0);
    return (*env)->NewStringUTF(env, DEVICE_NAME ";");
}

JNI_FN(jint, JNISDSCConnectDev)(JNIEnv *env, jobject obj, jstring name) {
    const char *dev = (*env)->GetStringUTFChars(env, name, NULL);
    int found = strcmp(dev, DEVICE_NAME) == 0;
    (*env)->ReleaseStringUTFChars(env, name, dev);
    if (!initialized || !found) {
        set_errno(env, obj, initialized ? SDSC_DEV_NOT_EXIST_ERROR : SDSC_DEV_NOT_READY_ERROR);
        return -1;
    }
    connected = 1;
    set_errno(env, obj, 0);
    return DEVICE_HANDLE;
}

JNI_FN(jint, JNISDSCDisconnectDev)(JNIEnv *env, jobject obj, jint handle) {
    if (!check_handle(env, obj, handle)) {
        return -1;
    }
    connected = 0;
    set_errno(env, obj, 0);
    return 0;
}

JNI_FN(void, JNISDSCSetPackageName)(JNIEnv *env, jobject obj, jstring name) {
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(package_name, sizeof package_name, "%s", s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    set_errno(env, obj, 0);
}

static jint copy_out(JNIEnv *env, jobject obj, jbyteArray buf, jint cap, const char *value, int len) {
    if (cap < len) {
        set_errno(env, obj, SDSC_BUFFER_SMALL_ERROR);
        return -1;
    }
    (*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *) value);
    set_errno(env, obj, 0);
    return len;
}

JNI_FN(jint, JNISDSCGetFirmwareVer)(JNIEnv *env, jobject obj, jint handle, jbyteArray buf, jint cap) {
    if (!check_handle(env, obj, handle)) {
        return -1;
    }
    return copy_out(env, obj, buf, cap, "SC1.0.00", 8);
}

JNI_FN(jint, JNISDSCGetFlashID)(JNIEnv *env, jobject obj, jint handle, jbyteArray buf, jint cap) {
    if (!check_handle(env, obj, handle)) {
        return -1;
    }
    unsigned char id[32];
    digest((const unsigned char *) DEVICE_NAME, 5, id);
    return copy_out(env, obj, buf, cap, (const char *) id, 16);
}

JNI_FN(jint, JNISDSCResetCard)(JNIEnv *env, jobject obj, jint handle, jbyteArray atr, jint cap) {
    if (!check_handle(env, obj, handle)) {
        return -1;
    }
    server_cert_hashed = master_exported = session_ready = 0;
    return copy_out(env, obj, atr, cap, "\x3B\x02\x53\x43", 4);
}

JNI_FN(jint, JNISDSCResetController)(JNIEnv *env, jobject obj, jint handle, jint power_mode) {
    if (!check_handle(env, obj, handle)) {
        return -1;
    }
    if (power_mode != 1 && power_mode != 2) {
        set_errno(env, obj, SDSC_PARAM_ERROR);
        return -1;
    }
    set_errno(env, obj, 0);
    return 0;
}

JNI_FN(jint, JNISDSCTransmitEx)(JNIEnv *env, jobject obj, jint handle, jbyteArray cmd, jint len,
                                jint timeout_mode, jbyteArray out, jint cap) {
    if (!check_handle(env, obj, handle)) {
        return -1;
    }
    if (len <= 0 || len > MAX_DATA + 7) {
        set_errno(env, obj, SDSC_DATA_LEN_ERROR);
        return -1;
    }
    unsigned char apdu[MAX_DATA + 7];
    unsigned char resp[MAX_DATA + 2];
    (*env)->GetByteArrayRegion(env, cmd, 0, len, (jbyte *) apdu);
    int n = applet(apdu, len, resp);
    return copy_out(env, obj, out, cap, (const char *) resp, n);
}

JNI_FN(jstring, JNISDSCGetSDKVersion)(JNIEnv *env, jobject obj) {
    set_errno(env, obj, 0);
    return (*env)->NewStringUTF(env, "TFSC stand-in 1.0");
}

JNI_FN(jint, JNISDSCBeginTransaction)(JNIEnv *env, jobject obj, jint handle) {
    if (!check_handle(env, obj, handle)) {
        return -1;
    }
    in_transaction = 1;
    set_errno(env, obj, 0);
    return 0;
}

JNI_FN(jint, JNISDSCEndTransaction)(JNIEnv *env, jobject obj, jint handle) {
    if (!check_handle(env, obj, handle)) {
        return -1;
    }
    set_errno(env, obj, in_transaction ? 0 : SDSC_DEV_STATE_ERROR);
    in_transaction = 0;
    return 0;
}

JNI_FN(jint, JNISDSCGetSCIOType)(JNIEnv *env, jobject obj, jint handle) {
    if (!check_handle(env, obj, handle)) {
        return -1;
    }
    set_errno(env, obj, 0);
    return 0x0003; /* SDSC_SCIO_SPI_V2 */
}

JNI_FN(void, JNISDSCSetIOFilePath)(JNIEnv *env, jobject obj, jstring path) {
    set_errno(env, obj, path == NULL ? SDSC_PARAM_ERROR : 0);
}

JNI_FN(void, JNISDSCCreateBigFile)(JNIEnv *env, jobject obj, jstring path, jint mb_size) {
    set_errno(env, obj, path == NULL || mb_size <= 0 ? SDSC_PARAM_ERROR : 0);
}

JNI_FN(jint, JNISDSCGetCreateProgress)(JNIEnv *env, jobject obj) {
    set_errno(env, obj, 0);
    return 100;
}
