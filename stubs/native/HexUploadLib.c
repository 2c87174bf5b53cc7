/*
 * Stand-in for libHexUploadLib, the native firmware upload library the app loads, which can't be
 * had: the JNI methods of com.lorrozo.commander.HexUploadLib.NativeCalls that the app calls. It
 * reads the header of a firmware file, and uploads the file a line at a time over the link of
 * link.h, reporting progress and messages and stopping when the user cancels.
 *
 * A firmware file is text: a header line "$FRW,<major>,<minor>,<date>" in hex digits (the minor
 * version carries one more digit than is shown, the date is MMDDYYYY), then Intel HEX lines.
 */
#include <stdio.h>
#include <string.h>
#include "link.h"

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_lorrozo_commander_HexUploadLib_00024NativeCalls_##name

#define HEXLIBVERSION       0x0101
#define HEXLIBDATE          0x08242017
#define HEXLIBPROTOVER      4
#define HEXLIB_ERR_VAL_NA   1
#define FILETYPE_UNKNOWN    0
#define FILETYPE_FRWFILE    3
#define MSGTYPE_STATUS      1
#define MSGTYPE_LOG         2
#define LANGUAGE_PTBR       2
#define MAX_RETRY           5
#define UPLOAD_FAIL         1
#define UPLOAD_CANCELED     2

static long meta_major, meta_minor, meta_date;
static int meta_ok, language, progress_cb, message_cb;

enum { MSG_START, MSG_DONE, MSG_CANCELED, MSG_FAILED };
static const char *messages[2][4] = {
    {"Uploading firmware", "Firmware upload complete", "Firmware upload canceled", "Firmware upload failed"},
    {"Enviando firmware", "Envio de firmware concluído", "Envio de firmware cancelado", "Falha no envio de firmware"},
};

static jlongArray longs(JNIEnv *env, const jlong *v, int n)
{
    jlongArray a = (*env)->NewLongArray(env, n);
    (*env)->SetLongArrayRegion(env, a, 0, n, v);
    return a;
}

/* Sends a whole packet through putnJavaWrapper, which puts the '[' in front. */
static void send_putn(const unsigned char *pkt, int n)
{
    jmethodID putn = (*lk_env)->GetStaticMethodID(lk_env, lk_cls, "putnJavaWrapper", "([BB)V");
    jbyteArray a = (*lk_env)->NewByteArray(lk_env, n);
    (*lk_env)->SetByteArrayRegion(lk_env, a, 0, n, (const jbyte *) pkt);
    (*lk_env)->CallStaticVoidMethod(lk_env, lk_cls, putn, a, (jbyte) 1);
    (*lk_env)->DeleteLocalRef(lk_env, a);
}

static void message(int type, int which)
{
    jmethodID m;
    jstring s;
    if (!message_cb) return;
    m = (*lk_env)->GetStaticMethodID(lk_env, lk_cls, "messageJavaWrapper", "(BLjava/lang/String;)S");
    s = (*lk_env)->NewStringUTF(lk_env, messages[language == LANGUAGE_PTBR][which]);
    (*lk_env)->CallStaticShortMethod(lk_env, lk_cls, m, (jbyte) type, s);
    lk_failed();
    (*lk_env)->DeleteLocalRef(lk_env, s);
}

/* Sends one request and answers the relay's status byte, or -1 when the link fails. */
static int request(int cmd, const unsigned char *data, int len)
{
    unsigned char reply[260];
    int rlen;
    if (lk_xfer(send_putn, cmd, data, len, reply, &rlen) != 0 || rlen < 1) return -1;
    return reply[0];
}

static int upload(jbyte target)
{
    jmethodID len_m = (*lk_env)->GetStaticMethodID(lk_env, lk_cls, "gethexlenJavaWrapper", "()S");
    jmethodID line_m = (*lk_env)->GetStaticMethodID(lk_env, lk_cls, "gethexlineJavaWrapper", "()[B");
    unsigned char t = (unsigned char) target, line[256];
    int total, i, n, tries, status;
    total = (*lk_env)->CallStaticShortMethod(lk_env, lk_cls, len_m);
    if (lk_failed() || total <= 0 || request('B', &t, 1) != 0) return UPLOAD_FAIL;
    for (i = 0; i < total; i++) {
        jbyteArray a = (jbyteArray) (*lk_env)->CallStaticObjectMethod(lk_env, lk_cls, line_m);
        if (lk_failed() || a == NULL) return UPLOAD_FAIL;
        n = (*lk_env)->GetArrayLength(lk_env, a);
        (*lk_env)->GetByteArrayRegion(lk_env, a, 0, n, (jbyte *) line);
        (*lk_env)->DeleteLocalRef(lk_env, a);
        n = (int) strnlen((const char *) line, n);
        status = 1;
        for (tries = 0; tries < MAX_RETRY && status == 1; tries++) status = request('H', line, n);
        if (status != 0) return UPLOAD_FAIL;
        if (progress_cb && lk_report((i + 1) * 100 / total)) return UPLOAD_CANCELED;
    }
    return request('F', NULL, 0) == 0 ? 0 : UPLOAD_FAIL;
}

JNI(jint, InitJava)(JNIEnv *env, jclass cls, jint lang)
{
    language = lang;
    return 0;
}

/* Uploads the open firmware file to the relay; 0 when the relay runs it. */
JNI(jint, DoHexUploadJava)(JNIEnv *env, jclass cls, jbyte target)
{
    int ret;
    lk_attach(env, cls);
    message(MSGTYPE_STATUS | MSGTYPE_LOG, MSG_START);
    ret = upload(target);
    message(MSGTYPE_LOG, ret == 0 ? MSG_DONE : ret == UPLOAD_CANCELED ? MSG_CANCELED : MSG_FAILED);
    return ret;
}

/* Status, major version, minor version (one digit more than shown), date 0xMMDDYYYY. */
JNI(jlongArray, GetHexFileMetaData)(JNIEnv *env, jclass cls)
{
    jlong v[4] = {meta_ok ? 0 : 1, meta_major, meta_minor, meta_date};
    return longs(env, v, 4);
}

/* Reads the header line of a firmware file; FILETYPE_FRWFILE when it holds its three fields. */
JNI(jint, SetHexFileMetaData)(JNIEnv *env, jclass cls, jbyteArray header)
{
    char line[256];
    int n;
    meta_ok = 0;
    if (header == NULL) return FILETYPE_UNKNOWN;
    n = (*env)->GetArrayLength(env, header);
    if (n > 255) n = 255;
    (*env)->GetByteArrayRegion(env, header, 0, n, (jbyte *) line);
    line[n] = 0;
    meta_ok = sscanf(line, "$FRW,%lx,%lx,%lx", &meta_major, &meta_minor, &meta_date) == 3;
    return meta_ok ? FILETYPE_FRWFILE : FILETYPE_UNKNOWN;
}

JNI(jlongArray, GetAPIInfoJava)(JNIEnv *env, jclass cls, jshort fld)
{
    jlong v[2] = {0, 0};
    switch (fld) {
    case 1: v[1] = HEXLIBVERSION; break;
    case 2: v[1] = HEXLIBDATE; break;
    case 3: v[1] = HEXLIBPROTOVER; break;
    default: v[0] = HEXLIB_ERR_VAL_NA;
    }
    return longs(env, v, 2);
}

JNI(jint, SetMessageCallback)(JNIEnv *env, jclass cls) { message_cb = 1; return 0; }
JNI(jint, StopMessageCallback)(JNIEnv *env, jclass cls) { message_cb = 0; return 0; }
JNI(jint, SetProgressCallback)(JNIEnv *env, jclass cls) { progress_cb = 1; return 0; }
JNI(jint, StopProgressCallback)(JNIEnv *env, jclass cls) { progress_cb = 0; return 0; }
