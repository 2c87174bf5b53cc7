/*
 * Part of the stand-ins for libRelayAPI and libHexUploadLib, the relay libraries the app loads,
 * which can't be had: the link both of them speak to the relay, over the Bluetooth service of the
 * app (the *JavaWrapper callbacks of the class handed to each native call). The relay stand-in
 * (stubs/relay/RelayStandIn.java) speaks the same format.
 *
 * Every packet, either way:   '['  cmd  len  data[len]  csum
 *   cmd   an ASCII letter naming the request; the relay answers with the same letter, or with 'N'
 *         and no data when it cannot take the request
 *   len   0..255 bytes of data; numbers in data are little-endian
 *   csum  (cmd + len + every data byte) & 0xff
 * A receiver reports NOSOH when no byte comes, NOTSOH when the first byte is not '[', NOCMD, NOLEN,
 * NODAT or NOCSUM when the packet stops early and BADCSUM when the sum is wrong (RelayAPI's 1..7).
 *
 * Requests and answers:
 *   'I'                          -> [protocol version]
 *   'G' [table, first id, count] -> count records of [valid, int32]; table 0 values, 1 parameters
 *   'S' [first id, count, count int32]             -> [status]; sets parameters the relay has
 *   'D' [DO_ command, int32 argument]              -> [0 or an ERR_ code]
 *   'W' [which, block]  -> 83 int16 samples; 12 blocks make six traces of 166 samples: three net
 *                          volts x10, then three differential volts x100 (which 2) or currents in
 *                          0.1 mA (which 1)
 *   'L' [0] -> [status, uint16 DNP address]        'L' [1, uint16] -> [status]
 *   'P' [int32 user version, 4 int32 hash]        -> [status]; puts a DNP profile back
 *   'B' [target]  -> [status]; the relay enters its loader for a firmware upload
 *   'H' [one line of the firmware file] -> [0 taken, 1 bad line]
 *   'F'           -> [status]; the relay runs the firmware it was sent
 */
#ifndef LINK_H
#define LINK_H

#include <jni.h>

#define SOH      '['
#define NOSOH    1
#define NOTSOH   2
#define NOCMD    3
#define NOLEN    4
#define NODAT    5
#define NOCSUM   6
#define BADCSUM  7
#define REFUSED  8      /* the relay answered 'N' */
#define TRIES    3

static JNIEnv *lk_env;
static jclass lk_cls;
static jmethodID lk_put, lk_get, lk_flush, lk_progress;

/* Ties the link to the calling thread and the class whose wrappers reach the Bluetooth service. */
static inline void lk_attach(JNIEnv *env, jclass cls)
{
    lk_env = env;
    lk_cls = cls;
    lk_put = (*env)->GetStaticMethodID(env, cls, "putItJavaWrapper", "(B)V");
    lk_get = (*env)->GetStaticMethodID(env, cls, "getItJavaWrapper", "(S)S");
    lk_flush = (*env)->GetStaticMethodID(env, cls, "flushItJavaWrapper", "()V");
    lk_progress = (*env)->GetStaticMethodID(env, cls, "progressJavaWrapper", "(S)S");
}

/* Clears a Java exception left by a callback; the call then counts as failed. */
static inline int lk_failed(void)
{
    if ((*lk_env)->ExceptionCheck(lk_env)) {
        (*lk_env)->ExceptionClear(lk_env);
        return 1;
    }
    return 0;
}

static inline int lk_get_byte(int timeout)
{
    jshort b = (*lk_env)->CallStaticShortMethod(lk_env, lk_cls, lk_get, (jshort) timeout);
    return lk_failed() ? -1 : b;
}

/* Reports progress in percent; non-zero when the user has canceled. */
static inline int lk_report(int percent)
{
    jshort stop = (*lk_env)->CallStaticShortMethod(lk_env, lk_cls, lk_progress, (jshort) percent);
    return lk_failed() || stop != 0;
}

/* Builds cmd, len, data and csum into out (without the '['); returns the packet length. */
static inline int lk_frame(int cmd, const unsigned char *data, int len, unsigned char *out)
{
    int i, sum = cmd + len;
    out[0] = (unsigned char) cmd;
    out[1] = (unsigned char) len;
    for (i = 0; i < len; i++) {
        out[2 + i] = data[i];
        sum += data[i];
    }
    out[2 + len] = (unsigned char) sum;
    return len + 3;
}

/* Receives one packet into cmd, data and len; returns 0 or one of NOSOH..BADCSUM. */
static inline int lk_recv(int *cmd, unsigned char *data, int *len)
{
    int b, i, sum;
    if ((b = lk_get_byte(1000)) < 0) return NOSOH;
    if (b != SOH) return NOTSOH;
    if ((*cmd = lk_get_byte(200)) < 0) return NOCMD;
    if ((*len = lk_get_byte(200)) < 0) return NOLEN;
    sum = *cmd + *len;
    for (i = 0; i < *len; i++) {
        if ((b = lk_get_byte(200)) < 0) return NODAT;
        data[i] = (unsigned char) b;
        sum += b;
    }
    if ((b = lk_get_byte(200)) < 0) return NOCSUM;
    return (b == (sum & 0xff)) ? 0 : BADCSUM;
}

/*
 * Sends a request with send() and takes the answer into reply; a lost or garbled answer is asked
 * for again. Returns 0, REFUSED, or the receive error of the last try.
 */
static inline int lk_xfer(void (*send)(const unsigned char *, int), int cmd, const unsigned char *req, int reqlen,
                   unsigned char *reply, int *replylen)
{
    unsigned char pkt[260];
    int tries, err = NOSOH, rcmd, n = lk_frame(cmd, req, reqlen, pkt);
    for (tries = 0; tries < TRIES; tries++) {
        (*lk_env)->CallStaticVoidMethod(lk_env, lk_cls, lk_flush);
        if (lk_failed()) return NOSOH;
        send(pkt, n);
        err = lk_recv(&rcmd, reply, replylen);
        if (err == 0 && rcmd == 'N') return REFUSED;
        if (err == 0 && rcmd == cmd) return 0;
        if (err == 0) err = NOTSOH;
    }
    return err;
}

/* Sends a packet a byte at a time. */
static inline void lk_send_bytes(const unsigned char *pkt, int n)
{
    int i;
    (*lk_env)->CallStaticVoidMethod(lk_env, lk_cls, lk_put, (jbyte) SOH);
    for (i = 0; i < n; i++)
        (*lk_env)->CallStaticVoidMethod(lk_env, lk_cls, lk_put, (jbyte) pkt[i]);
}

static inline long lk_int32(const unsigned char *p)
{
    return (long) (int) ((unsigned) p[0] | ((unsigned) p[1] << 8) | ((unsigned) p[2] << 16) | ((unsigned) p[3] << 24));
}

static inline void lk_put32(unsigned char *p, long v)
{
    p[0] = (unsigned char) v;
    p[1] = (unsigned char) (v >> 8);
    p[2] = (unsigned char) (v >> 16);
    p[3] = (unsigned char) (v >> 24);
}

#endif
