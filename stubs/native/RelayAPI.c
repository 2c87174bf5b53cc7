/*
 * Stand-in for libRelayAPI, the native relay library the app loads, which can't be had: the JNI
 * methods of com.lorrozo.commander.RelayAPI.NativeCalls that the app calls, working over the link
 * of link.h. It keeps the last read of the relay (values and parameters), hands them out in the
 * units chosen with SetUnitsJava, changes the kept parameters, range-checks them and writes them
 * back, and sends the relay its commands.
 */
#include <string.h>
#include "link.h"

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_lorrozo_commander_RelayAPI_00024NativeCalls_##name

#define APIVERSION          0x0957
#define APIDATE             0x08312017
#define V9PROTOVER          11
#define NVALS               175
#define NPARMS              171
#define BLOCK               50

#define INFO_APIVER         1
#define INFO_APIDATE        2
#define INFO_HASVALIDDATA   5

#define U_RELAY             1
#define U_PROTECTOR         2
#define U_PERCENT           3
#define CT_STANDARD         1
#define CT_SPECIAL          2

#define ERR_MON_FAIL        2
#define ERR_PARMS_FAIL      3
#define ERR_VAL_NA          7
#define ERR_PARM_NA         8
#define ERR_READ_FAIL       10
#define ERR_NOT_INIT        11
#define ERR_CMD_FAIL        14
#define ERR_WAVE_FAIL       16
#define ERR_LOGO_FAIL       21
#define ERR_PARMRANGE       26
#define ERR_RELAY_TOO_NEW   29
#define ERR_DNPPROFW_FAIL   33

#define PARM_CTRATIO        13
#define VAL_HASDNPPROFILES  98
#define VAL_DNPPROF_R_USERVER 101
#define VAL_DNPPROF_R_HASH_0  106
#define WAVES_SAMPLES       996
#define WAVES_BLOCKS        12

static long vals[NVALS], parms[NPARMS], stash[NPARMS], stash_prof[5];
static unsigned char val_ok[NVALS], parm_ok[NPARMS], stash_ok[NPARMS];
static int has_data, stash_prof_ok, units = U_RELAY, progress_rx;

/* Range and library default of each parameter the app shows, in the relay's own units. */
static const struct { short id; long min, max, def; } ranges[] = {
    {1, 0, 100, 10}, {2, -25, 10, -5}, {3, 10, 10000, 40}, {4, 500, 100000, 20000}, {5, 1, 2000, 10},
    {6, 500, 100000, 5000}, {7, 500, 100000, 50000}, {8, -90, 90, 0}, {9, 0, 255, 0}, {10, 1, 255, 5},
    {11, -90, 90, 0}, {12, 0, 8, 0}, {13, 50, 4500, 800}, {14, 0, 1, 0}, {15, 0, 6, 2}, {16, 60, 90, 90},
    {18, 0, 150, 60}, {19, 0, 10, 0}, {21, 1, 255, 6}, {22, 0, 5, 0}, {23, 85, 95, 90}, {24, 0, 5, 0},
    {31, 0, 1, 0}, {32, 0, 50, 0}, {36, 0, 1, 0}, {37, 1, 10, 3}, {38, 1, 60, 10}, {39, 1, 60, 15},
    {40, 1, 60, 30}, {49, 0, 150, 0}, {50, 0, 1, 0}, {51, 1, 10, 2}, {52, 1, 100, 20}, {53, 0, 99, 5},
    {56, 85, 95, 90}, {59, 0, 3, 0}, {60, 0, 100, 5}, {61, -25, 10, 0}, {62, 1, 200, 30}, {63, 0, 10, 0},
    {64, 125, 400, 125}, {65, 8, 12, 8}, {66, 0, 65535, 1}, {67, 0, 65535, 100}, {68, 0, 1, 0},
    {69, 1, 60, 5}, {71, 0, 12, 0}, {72, 0, 1, 0}, {73, 0, 1, 0}, {74, 0, 1, 0}, {75, 0, 100, 0},
    {77, 0, 12, 0}, {78, 0, 13, 0}, {79, 25000, 75000, 50000}, {134, 0, 100, 50}, {135, 1, 255, 10},
    {136, 0, 1, 0}, {154, 0, 4095, 1}, {155, 0, 1, 0}, {156, 0, 1, 0}, {157, 0, 1, 0}, {158, 0, 1, 0},
    {159, 0, 1, 0}, {160, 0, 1, 0}, {161, 0, 1, 0}, {162, 0, 1, 0}, {163, 0, 1, 0}, {164, 0, 1, 0},
};
#define NRANGES ((int) (sizeof(ranges) / sizeof(ranges[0])))

static int is_current_val(int id) { return id >= 7 && id <= 9; }
static int is_current_parm(int id) { return id == 3 || id == 4 || id == 6 || id == 7 || id == 79; }

/* Primary amps per relay amp: the CT ratio over its 5 A secondary. */
static long ct_factor(void)
{
    return parm_ok[PARM_CTRATIO] ? parms[PARM_CTRATIO] / 5 : 160;
}

/* Currents are kept in 0.1 mA of relay current: mA x10, protector A x100, or percent of 5 A x1000. */
static long to_units(long raw)
{
    if (units == U_PROTECTOR) return raw * ct_factor() / 100;
    if (units == U_PERCENT) return raw * 2;
    return raw;
}

static long from_units(long v)
{
    if (units == U_PROTECTOR) return v * 100 / ct_factor();
    if (units == U_PERCENT) return v / 2;
    return v;
}

static jlongArray answer(JNIEnv *env, long status, long value)
{
    jlong pair[2] = {status, value};
    jlongArray a = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, a, 0, 2, pair);
    return a;
}

static void purge(void)
{
    has_data = 0;
    memset(val_ok, 0, sizeof(val_ok));
    memset(parm_ok, 0, sizeof(parm_ok));
}

/* Reads one table of the relay (0 values, 1 parameters) into kept and ok. */
static int read_table(int table, long *kept, unsigned char *ok, int n)
{
    unsigned char req[3], reply[260];
    int first, i, len;
    for (first = 1; first < n; first += BLOCK) {
        req[0] = (unsigned char) table;
        req[1] = (unsigned char) first;
        req[2] = (unsigned char) (first + BLOCK <= n ? BLOCK : n - first);
        if (lk_xfer(lk_send_bytes, 'G', req, 3, reply, &len) != 0 || len != req[2] * 5) return -1;
        for (i = 0; i < req[2]; i++) {
            ok[first + i] = reply[i * 5];
            kept[first + i] = lk_int32(reply + i * 5 + 1);
        }
    }
    return 0;
}

JNI(jint, InitRelayJava)(JNIEnv *env, jclass cls)
{
    purge();
    stash_prof_ok = 0;
    memset(stash_ok, 0, sizeof(stash_ok));
    units = U_RELAY;
    progress_rx = 0;
    return 0;
}

JNI(void, PurgeData)(JNIEnv *env, jclass cls)
{
    purge();
}

JNI(jint, ReadRelayJava)(JNIEnv *env, jclass cls)
{
    unsigned char reply[260];
    int len;
    lk_attach(env, cls);
    purge();
    if (lk_xfer(lk_send_bytes, 'I', NULL, 0, reply, &len) != 0 || len < 1) return ERR_READ_FAIL;
    if (reply[0] > V9PROTOVER) return ERR_RELAY_TOO_NEW;
    if (read_table(0, vals, val_ok, NVALS) != 0) {
        purge();
        return ERR_MON_FAIL;
    }
    if (read_table(1, parms, parm_ok, NPARMS) != 0) {
        purge();
        return ERR_PARMS_FAIL;
    }
    has_data = 1;
    return 0;
}

/* Reads the values again (monitor readings and status flags), keeping the parameters. */
JNI(jint, ReadMonStatJava)(JNIEnv *env, jclass cls)
{
    lk_attach(env, cls);
    if (!has_data) return ERR_NOT_INIT;
    return read_table(0, vals, val_ok, NVALS) == 0 ? 0 : ERR_MON_FAIL;
}

JNI(jint, ProgRelayJava)(JNIEnv *env, jclass cls)
{
    unsigned char req[2 + BLOCK * 4], reply[260];
    int first, i, count, len;
    lk_attach(env, cls);
    if (!has_data) return ERR_NOT_INIT;
    for (first = 1; first < NPARMS; first += BLOCK) {
        count = first + BLOCK <= NPARMS ? BLOCK : NPARMS - first;
        req[0] = (unsigned char) first;
        req[1] = (unsigned char) count;
        for (i = 0; i < count; i++) lk_put32(req + 2 + i * 4, parms[first + i]);
        if (lk_xfer(lk_send_bytes, 'S', req, 2 + count * 4, reply, &len) != 0 || len < 1 || reply[0] != 0)
            return ERR_PARMS_FAIL;
    }
    return 0;
}

JNI(jint, SetProgressCallbackRX)(JNIEnv *env, jclass cls)
{
    progress_rx = 1;
    return 0;
}

JNI(jint, StopProgressCallback)(JNIEnv *env, jclass cls)
{
    progress_rx = 0;
    return 0;
}

/* Writes the DNP profile kept by StashParms back to the relay. */
JNI(jint, ProgDNPProf)(JNIEnv *env, jclass cls)
{
    unsigned char req[20], reply[260];
    int i, len;
    lk_attach(env, cls);
    if (!stash_prof_ok) return ERR_DNPPROFW_FAIL;
    for (i = 0; i < 5; i++) lk_put32(req + i * 4, stash_prof[i]);
    if (lk_xfer(lk_send_bytes, 'P', req, 20, reply, &len) != 0 || len < 1 || reply[0] != 0) return ERR_DNPPROFW_FAIL;
    return 0;
}

/* Non-zero when the relay read last has DNP profiles and lost the one kept by StashParms. */
JNI(jint, UpdateDNPProfileAfterFWUpgrade)(JNIEnv *env, jclass cls)
{
    int i;
    if (!has_data || !stash_prof_ok || !val_ok[VAL_HASDNPPROFILES] || vals[VAL_HASDNPPROFILES] == 0) return 0;
    if (vals[VAL_DNPPROF_R_USERVER] != stash_prof[0]) return 1;
    for (i = 0; i < 4; i++)
        if (vals[VAL_DNPPROF_R_HASH_0 + i] != stash_prof[1 + i]) return 1;
    return 0;
}

JNI(void, SetUnitsJava)(JNIEnv *env, jclass cls, jint current, jint voltage)
{
    units = current;
}

JNI(jint, GetUnitsJava)(JNIEnv *env, jclass cls)
{
    return units;
}

JNI(jlongArray, GetValJava)(JNIEnv *env, jclass cls, jshort what)
{
    if (!has_data) return answer(env, ERR_NOT_INIT, 0);
    if (what <= 0 || what >= NVALS || !val_ok[what]) return answer(env, ERR_VAL_NA, 0);
    return answer(env, 0, is_current_val(what) ? to_units(vals[what]) : vals[what]);
}

JNI(jlongArray, GetAPIInfoJava)(JNIEnv *env, jclass cls, jshort what)
{
    switch (what) {
    case INFO_APIVER: return answer(env, 0, APIVERSION);
    case INFO_APIDATE: return answer(env, 0, APIDATE);
    case INFO_HASVALIDDATA: return answer(env, 0, has_data);
    default: return answer(env, ERR_VAL_NA, 0);
    }
}

JNI(jlongArray, GetParmJava)(JNIEnv *env, jclass cls, jshort what)
{
    if (!has_data) return answer(env, ERR_NOT_INIT, 0);
    if (what <= 0 || what >= NPARMS || !parm_ok[what]) return answer(env, ERR_PARM_NA, 0);
    return answer(env, 0, is_current_parm(what) ? to_units(parms[what]) : parms[what]);
}

JNI(jint, SetParmJava)(JNIEnv *env, jclass cls, jshort what, jlong val)
{
    if (!has_data) return ERR_NOT_INIT;
    if (what <= 0 || what >= NPARMS || !parm_ok[what]) return ERR_PARM_NA;
    parms[what] = is_current_parm(what) ? from_units((long) val) : (long) val;
    return 0;
}

/*
 * Status, then six traces of 166 samples: net volts x10, then differential volts x100 or currents
 * (mA x10, percent x1000 or protector A x10000). Stops with ERR_WAVE_FAIL when the link fails or,
 * while progress is reported, when the user cancels.
 */
JNI(jlongArray, GetWavesJava)(JNIEnv *env, jclass cls, jshort which)
{
    jlong out[1 + WAVES_SAMPLES];
    unsigned char req[2], reply[260];
    int block, i, len, per = WAVES_SAMPLES / WAVES_BLOCKS;
    jlongArray a;
    lk_attach(env, cls);
    memset(out, 0, sizeof(out));
    for (block = 0; block < WAVES_BLOCKS; block++) {
        req[0] = (unsigned char) which;
        req[1] = (unsigned char) block;
        if (lk_xfer(lk_send_bytes, 'W', req, 2, reply, &len) != 0 || len != per * 2) {
            out[0] = ERR_WAVE_FAIL;
            break;
        }
        for (i = 0; i < per; i++) {
            int n = block * per + i;
            long s = (short) (reply[i * 2] | (reply[i * 2 + 1] << 8));
            if (which == 1 && n >= WAVES_SAMPLES / 2)
                s = (units == U_PROTECTOR) ? s * ct_factor() : to_units(s);
            out[1 + n] = s;
        }
        if (progress_rx && lk_report((block + 1) * 100 / WAVES_BLOCKS)) {
            out[0] = ERR_WAVE_FAIL;
            break;
        }
    }
    a = (*env)->NewLongArray(env, 1 + WAVES_SAMPLES);
    (*env)->SetLongArrayRegion(env, a, 0, 1 + WAVES_SAMPLES, out);
    return a;
}

JNI(jint, ParmsCheckJava)(JNIEnv *env, jclass cls)
{
    int i;
    if (!has_data) return ERR_NOT_INIT;
    for (i = 0; i < NRANGES; i++) {
        short id = ranges[i].id;
        if (parm_ok[id] && (parms[id] < ranges[i].min || parms[id] > ranges[i].max)) return ERR_PARMRANGE;
    }
    return 0;
}

/* Keeps the parameters and the DNP profile of the last read aside, for after a firmware upload. */
JNI(jint, StashParms)(JNIEnv *env, jclass cls)
{
    int i;
    memcpy(stash, parms, sizeof(stash));
    memcpy(stash_ok, parm_ok, sizeof(stash_ok));
    stash_prof_ok = has_data && val_ok[VAL_DNPPROF_R_USERVER];
    stash_prof[0] = vals[VAL_DNPPROF_R_USERVER];
    for (i = 0; i < 4; i++) stash_prof[1 + i] = vals[VAL_DNPPROF_R_HASH_0 + i];
    return 0;
}

JNI(jint, UseStashParms)(JNIEnv *env, jclass cls)
{
    int i;
    for (i = 1; i < NPARMS; i++)
        if (stash_ok[i] && parm_ok[i]) parms[i] = stash[i];
    return 0;
}

/* Dates are hex digits 0xMMDDYYYY: 1 when the first is newer, 0 when the same, -1 when older. */
JNI(jint, DateCompJava)(JNIEnv *env, jclass cls, jlong date1, jlong date2)
{
    long d1 = ((date1 & 0xffff) << 16) | (((date1 >> 24) & 0xff) << 8) | ((date1 >> 16) & 0xff);
    long d2 = ((date2 & 0xffff) << 16) | (((date2 >> 24) & 0xff) << 8) | ((date2 >> 16) & 0xff);
    return (d1 > d2) ? 1 : (d1 == d2) ? 0 : -1;
}

/* CT_SPECIAL when the CT ratio is not one of the standard list; 0 without a read. */
JNI(jint, CTSpecial)(JNIEnv *env, jclass cls)
{
    static const long standard[] = {800, 1200, 1600, 2000, 2500, 3000, 3500};
    int i;
    if (!has_data || !parm_ok[PARM_CTRATIO]) return 0;
    for (i = 0; i < 7; i++)
        if (parms[PARM_CTRATIO] == standard[i]) return CT_STANDARD;
    return CT_SPECIAL;
}

JNI(jint, SetLogoCommJava)(JNIEnv *env, jclass cls, jlong addr, jlong unused)
{
    unsigned char req[3] = {1, (unsigned char) addr, (unsigned char) (addr >> 8)}, reply[260];
    int len;
    lk_attach(env, cls);
    if (lk_xfer(lk_send_bytes, 'L', req, 3, reply, &len) != 0 || len < 1) return ERR_LOGO_FAIL;
    return reply[0];
}

JNI(jlongArray, GetLogoCommJava)(JNIEnv *env, jclass cls)
{
    unsigned char req[1] = {0}, reply[260];
    int len;
    lk_attach(env, cls);
    if (lk_xfer(lk_send_bytes, 'L', req, 1, reply, &len) != 0 || len < 3) return answer(env, ERR_LOGO_FAIL, 0);
    return answer(env, reply[0], reply[1] | (reply[2] << 8));
}

JNI(void, SetToDefaultsJava)(JNIEnv *env, jclass cls)
{
    int i;
    for (i = 0; i < NRANGES; i++)
        if (parm_ok[ranges[i].id]) parms[ranges[i].id] = ranges[i].def;
}

/* Sends a DO_ command; after it succeeds, the values it changed are read again. */
JNI(jint, DoItJava)(JNIEnv *env, jclass cls, jshort what, jlong arg)
{
    unsigned char req[5], reply[260];
    int len;
    lk_attach(env, cls);
    req[0] = (unsigned char) what;
    lk_put32(req + 1, (long) arg);
    if (lk_xfer(lk_send_bytes, 'D', req, 5, reply, &len) != 0 || len < 1) return ERR_CMD_FAIL;
    if (reply[0] == 0 && has_data && read_table(0, vals, val_ok, NVALS) != 0) return ERR_MON_FAIL;
    return reply[0];
}
