/*
 * Stand-in for the device-message library libBLEcontrol4DataParse, which builds the messages the
 * app sends to S1 security kits and A1 environment sensors and parses their answers. It backs the
 * native methods of cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser in a plain byte format
 * of its own; the simulated devices (cn.com.broadlink.sdk.SimPassthrough) speak the same format.
 *
 * Message:  [cmd u8][status u8][payload length u16 LE][payload]
 *   Requests carry status 0. An answer repeats the request's cmd; status 0 is success, 1 bad
 *   request, 2 no such index, 3 full, 4 unknown command. Parsers return null (or -1) unless the
 *   status is 0 and the payload decodes.
 * Payload values: i32/i64 little-endian; blob = u16 LE length + bytes (names are UTF-8 blobs);
 *   int array = i32 count + i32 values.
 * Records:
 *   sensor  = i32 index, i64 device_id, i64 vendor_id, i64 product_id, i64 private_key,
 *             i32 alarm, i32 protect, blob name, i32 n, n x (i32 alarm, alarm_tread,
 *             alarm_value, delay, len, master, offset, value)
 *   s1 rule = i32 index, blob id, blob url
 *   time    = i32 year, month, day, hour, minute, 7 x i32 weeks
 *   a1 rule = i32 index, eairSensorType, eairTrigger, eairSensorValueInteger, timeEnable,
 *             time start, time end, i32 devType, i32 id, blob mac, blob publicKey, blob data,
 *             blob itemName
 * Commands (request payload -> answer payload):
 *   1 s1 sensor list        -                          -> i32 n, n x sensor
 *   2 s1 add sensor         sensor                     -> sensor list
 *   3 s1 delete sensor      i32 index                  -> sensor list
 *   4 s1 edit sensor name   i32 index, blob name       -> sensor list
 *   5 s1 alarm state        -                          -> i32 n, n x (i32 index, i32 status)
 *   6 s1 get system config  -                          -> int array (0 arm mode: 0 off, 1 home,
 *                                                         2 away; 4/5 entry delay min/sec)
 *   7 s1 set system config  int array                  -> int array
 *   8 s1 work state         -                          -> i32 arm mode, i32 alarming
 *   9 s1 query delay        i32 index                  -> i32 index, int array (seconds)
 *  10 s1 set delay          i32 index, int array       -> same as 9
 *  11 s1 query protect      i32 index                  -> i32 index, i32 attr
 *  12 s1 set protect        i32 index, i32 attr        -> same as 11
 *  13 s1 query protect map  -                          -> i32 type, i32 delayMin, i32 delaySec,
 *                                                         i32 n, n x (i32 index, i32 attr)
 *  14 s1 set protect map    same as answer of 13       -> same as 13
 *  15 s1 get fortify        i32 index                  -> i32 index, i32 fortify
 *  16 s1 set fortify        i32 index, i32 fortify     -> same as 15
 *  17 s1 get use info       i32 index                  -> i32 index, i32 use
 *  18 s1 set use info       i32 index, i32 use         -> same as 17
 *  19 s1 rule list          -                          -> i32 n, n x s1 rule
 *  20 s1 add rule           blob id, blob url          -> i32 index, i32 status (0 done,
 *                                                         1 downloading, other failed)
 *  21 s1 update rule        i32 index, blob id, blob url -> same as 20
 *  22 s1 get alarm notice   -                          -> i32 disable, i32 period (minutes)
 *  23 s1 set alarm notice   i32 disable, i32 period    -> same as 22
 *  24 s1 delete rule        i32 index                  -> s1 rule list
 *  25 s1 clear alarm        -                          -> alarm state
 *  26 s1 rule status        i32 index                  -> same as 20
 *  40 a1 refresh            -                          -> i32 temperature x10, i32 humidity x10,
 *                                                         i32 light, i32 noise, i32 air (0..3)
 *  41 a1 rule list          -                          -> i32 n, n x a1 rule
 *  42 a1 add rule           a1 rule                    -> a1 rule list
 *  43 a1 delete rule        i32 index                  -> a1 rule list
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define PKG "cn/com/broadlink/econtrol/dataparse/data/"
#define FN(name) Java_cn_com_broadlink_econtrol_dataparse_BLNetWorkDataParser_##name

enum {
    S1_SENSOR_LIST = 1, S1_ADD_SENSOR, S1_DELETE_SENSOR, S1_EDIT_NAME, S1_ALARM_STATE,
    S1_GET_CONFIG, S1_SET_CONFIG, S1_WORK_STATE, S1_QUERY_DELAY, S1_SET_DELAY,
    S1_QUERY_PROTECT, S1_SET_PROTECT, S1_QUERY_PROTECT_MAP, S1_SET_PROTECT_MAP,
    S1_GET_FORTIFY, S1_SET_FORTIFY, S1_GET_USE, S1_SET_USE, S1_RULE_LIST, S1_ADD_RULE,
    S1_UPDATE_RULE, S1_GET_NOTICE, S1_SET_NOTICE, S1_DELETE_RULE, S1_CLEAR_ALARM,
    S1_RULE_STATUS,
    A1_REFRESH = 40, A1_RULE_LIST, A1_ADD_RULE, A1_DELETE_RULE
};

/* ---------- writing ---------- */

typedef struct {
    unsigned char *p;
    int len;
    int cap;
} Out;

static void out_put(Out *o, const void *src, int n) {
    if (o->len + n > o->cap) {
        int cap = o->cap ? o->cap : 64;
        while (cap < o->len + n) cap *= 2;
        o->p = (unsigned char *) realloc(o->p, cap);
        o->cap = cap;
    }
    if (n > 0) memcpy(o->p + o->len, src, n);
    o->len += n;
}

static void put_u8(Out *o, int v) {
    unsigned char b = (unsigned char) v;
    out_put(o, &b, 1);
}

static void put_i32(Out *o, jint v) {
    int i;
    for (i = 0; i < 4; i++) put_u8(o, (int) (((unsigned int) v >> (8 * i)) & 0xff));
}

static void put_i64(Out *o, jlong v) {
    int i;
    for (i = 0; i < 8; i++) put_u8(o, (int) (((unsigned long long) v >> (8 * i)) & 0xff));
}

static void put_blob(Out *o, const void *src, int n) {
    if (n > 0xffff) n = 0xffff;
    put_u8(o, n & 0xff);
    put_u8(o, (n >> 8) & 0xff);
    out_put(o, src, n);
}

static void put_jbytes(JNIEnv *env, Out *o, jbyteArray arr) {
    jint n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    jbyte *b;
    if (n == 0) {
        put_blob(o, NULL, 0);
        return;
    }
    b = (*env)->GetByteArrayElements(env, arr, NULL);
    put_blob(o, b, n);
    (*env)->ReleaseByteArrayElements(env, arr, b, JNI_ABORT);
}

/* Strings travel as UTF-8 blobs, converted by java.lang.String itself. */
static void put_jstring(JNIEnv *env, Out *o, jstring s) {
    jclass c;
    jbyteArray b;
    jstring charset;
    if (s == NULL) {
        put_blob(o, NULL, 0);
        return;
    }
    c = (*env)->FindClass(env, "java/lang/String");
    charset = (*env)->NewStringUTF(env, "UTF-8");
    b = (jbyteArray) (*env)->CallObjectMethod(env, s,
            (*env)->GetMethodID(env, c, "getBytes", "(Ljava/lang/String;)[B"), charset);
    if ((*env)->ExceptionCheck(env)) b = NULL;
    put_jbytes(env, o, b);
    if (b) (*env)->DeleteLocalRef(env, b);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, c);
}

static void put_jints(JNIEnv *env, Out *o, jintArray arr, int fixed) {
    jint n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    jint *v = n ? (*env)->GetIntArrayElements(env, arr, NULL) : NULL;
    int i;
    if (fixed < 0) put_i32(o, n);
    for (i = 0; i < (fixed < 0 ? n : fixed); i++) put_i32(o, i < n ? v[i] : 0);
    if (v) (*env)->ReleaseIntArrayElements(env, arr, v, JNI_ABORT);
}

/* Wraps a payload into a request message and frees it. */
static jbyteArray finish(JNIEnv *env, int cmd, Out *o) {
    unsigned char head[4];
    int n = o->len > 0xffff ? 0xffff : o->len;
    jbyteArray arr = (*env)->NewByteArray(env, n + 4);
    head[0] = (unsigned char) cmd;
    head[1] = 0;
    head[2] = (unsigned char) (n & 0xff);
    head[3] = (unsigned char) ((n >> 8) & 0xff);
    if (arr) {
        (*env)->SetByteArrayRegion(env, arr, 0, 4, (jbyte *) head);
        if (n > 0) (*env)->SetByteArrayRegion(env, arr, 4, n, (jbyte *) o->p);
    }
    free(o->p);
    return arr;
}

static jbyteArray request_int(JNIEnv *env, int cmd, int count, jint a, jint b) {
    Out o = {0};
    if (count > 0) put_i32(&o, a);
    if (count > 1) put_i32(&o, b);
    return finish(env, cmd, &o);
}

/* ---------- reading ---------- */

typedef struct {
    jbyte *base;
    jbyteArray arr;
    const unsigned char *p;
    int len;
    int pos;
    int err;
    int cmd;
} In;

/* Opens an answer; fails unless its status is 0 and its length fits. */
static int in_open(JNIEnv *env, In *in, jbyteArray arr) {
    int total, n;
    memset(in, 0, sizeof(*in));
    in->err = 1;
    if (arr == NULL) return 0;
    total = (*env)->GetArrayLength(env, arr);
    if (total < 4) return 0;
    in->arr = arr;
    in->base = (*env)->GetByteArrayElements(env, arr, NULL);
    in->p = (const unsigned char *) in->base;
    n = in->p[2] | (in->p[3] << 8);
    if (in->p[1] != 0 || n > total - 4) return 0;
    in->cmd = in->p[0];
    in->p += 4;
    in->len = n;
    in->err = 0;
    return 1;
}

static void in_close(JNIEnv *env, In *in) {
    if (in->base) (*env)->ReleaseByteArrayElements(env, in->arr, in->base, JNI_ABORT);
    in->base = NULL;
}

static jint get_i32(In *in) {
    unsigned int v = 0;
    int i;
    if (in->err || in->pos + 4 > in->len) {
        in->err = 1;
        return 0;
    }
    for (i = 0; i < 4; i++) v |= (unsigned int) in->p[in->pos + i] << (8 * i);
    in->pos += 4;
    return (jint) v;
}

static jlong get_i64(In *in) {
    unsigned long long v = 0;
    int i;
    if (in->err || in->pos + 8 > in->len) {
        in->err = 1;
        return 0;
    }
    for (i = 0; i < 8; i++) v |= (unsigned long long) in->p[in->pos + i] << (8 * i);
    in->pos += 8;
    return (jlong) v;
}

static jbyteArray get_blob(JNIEnv *env, In *in) {
    int n;
    jbyteArray arr;
    if (in->err || in->pos + 2 > in->len) {
        in->err = 1;
        return NULL;
    }
    n = in->p[in->pos] | (in->p[in->pos + 1] << 8);
    in->pos += 2;
    if (in->pos + n > in->len) {
        in->err = 1;
        return NULL;
    }
    arr = (*env)->NewByteArray(env, n);
    if (arr && n > 0) (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *) (in->p + in->pos));
    in->pos += n;
    return arr;
}

/* Reads a count that must fit in what is left, given each item takes at least min bytes. */
static int get_count(In *in, int min) {
    jint n = get_i32(in);
    if (in->err || n < 0 || (long) n * min > in->len - in->pos) {
        in->err = 1;
        return 0;
    }
    return n;
}

static jintArray get_ints(JNIEnv *env, In *in) {
    int n = get_count(in, 4), i;
    jintArray arr;
    jint *v;
    if (in->err) return NULL;
    arr = (*env)->NewIntArray(env, n);
    if (arr == NULL) return NULL;
    v = (*env)->GetIntArrayElements(env, arr, NULL);
    for (i = 0; i < n; i++) v[i] = get_i32(in);
    (*env)->ReleaseIntArrayElements(env, arr, v, 0);
    return arr;
}

/* ---------- Java objects ---------- */

static jobject new_obj(JNIEnv *env, const char *cls) {
    jclass c = (*env)->FindClass(env, cls);
    jobject o;
    if (c == NULL) return NULL;
    o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, c);
    return o;
}

static jfieldID fid(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return f;
}

static jint geti(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetIntField(env, o, fid(env, o, name, "I"));
}

static void seti(JNIEnv *env, jobject o, const char *name, jint v) {
    (*env)->SetIntField(env, o, fid(env, o, name, "I"), v);
}

static jlong getl(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetLongField(env, o, fid(env, o, name, "J"));
}

static void setl(JNIEnv *env, jobject o, const char *name, jlong v) {
    (*env)->SetLongField(env, o, fid(env, o, name, "J"), v);
}

static jobject geto(JNIEnv *env, jobject o, const char *name, const char *sig) {
    return (*env)->GetObjectField(env, o, fid(env, o, name, sig));
}

/* Sets a field to a new local reference and lets go of that reference. */
static void seto(JNIEnv *env, jobject o, const char *name, const char *sig, jobject v) {
    (*env)->SetObjectField(env, o, fid(env, o, name, sig), v);
    if (v) (*env)->DeleteLocalRef(env, v);
}

static jobject new_list(JNIEnv *env) {
    return new_obj(env, "java/util/ArrayList");
}

static void list_add(JNIEnv *env, jobject list, jobject item) {
    jclass c = (*env)->FindClass(env, "java/util/List");
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z"), item);
    (*env)->ExceptionCheck(env);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, item);
}

static int list_size(JNIEnv *env, jobject list) {
    jclass c;
    int n;
    if (list == NULL) return 0;
    c = (*env)->FindClass(env, "java/util/List");
    n = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, c, "size", "()I"));
    if ((*env)->ExceptionCheck(env)) n = 0;
    (*env)->DeleteLocalRef(env, c);
    return n;
}

static jobject list_get(JNIEnv *env, jobject list, int i) {
    jclass c = (*env)->FindClass(env, "java/util/List");
    jobject o = (*env)->CallObjectMethod(env, list, (*env)->GetMethodID(env, c, "get", "(I)Ljava/lang/Object;"), i);
    if ((*env)->ExceptionCheck(env)) o = NULL;
    (*env)->DeleteLocalRef(env, c);
    return o;
}

/* Closes the answer and returns obj, or null when decoding failed. */
static jobject done(JNIEnv *env, In *in, jobject obj) {
    int err = in->err;
    in_close(env, in);
    return err ? NULL : obj;
}

static const char *SUB_FIELDS[8] = {"alarm", "alarm_tread", "alarm_value", "delay", "len", "master", "offset", "value"};
static const char *TIME_FIELDS[5] = {"year", "month", "day", "hour", "minute"};
#define LIST_SIG "Ljava/util/ArrayList;"
#define TIME_SIG "L" PKG "A1IFTTT$EairTimeInfo;"

/* ---------- S1 sensors ---------- */

static void put_sensor(JNIEnv *env, Out *o, jobject s) {
    jobject sub = geto(env, s, "sub", LIST_SIG);
    jbyteArray name = (jbyteArray) geto(env, s, "name", "[B");
    int n = list_size(env, sub), i, k;
    put_i32(o, (jint) getl(env, s, "index"));
    put_i64(o, getl(env, s, "device_id"));
    put_i64(o, getl(env, s, "vendor_id"));
    put_i64(o, getl(env, s, "product_id"));
    put_i64(o, getl(env, s, "private_key"));
    put_i32(o, geti(env, s, "alarm"));
    put_i32(o, geti(env, s, "protect"));
    put_jbytes(env, o, name);
    put_i32(o, n);
    for (i = 0; i < n; i++) {
        jobject item = list_get(env, sub, i);
        for (k = 0; k < 8; k++) put_i32(o, item ? geti(env, item, SUB_FIELDS[k]) : 0);
        if (item) (*env)->DeleteLocalRef(env, item);
    }
    if (sub) (*env)->DeleteLocalRef(env, sub);
    if (name) (*env)->DeleteLocalRef(env, name);
}

static jobject get_sensor(JNIEnv *env, In *in) {
    jobject s = new_obj(env, PKG "S1SensorInfo");
    jobject sub = new_list(env);
    jbyteArray name;
    int n, i, k;
    setl(env, s, "index", (jlong) get_i32(in));
    setl(env, s, "device_id", get_i64(in));
    setl(env, s, "vendor_id", get_i64(in));
    setl(env, s, "product_id", get_i64(in));
    setl(env, s, "private_key", get_i64(in));
    seti(env, s, "alarm", get_i32(in));
    seti(env, s, "protect", get_i32(in));
    name = get_blob(env, in);
    seto(env, s, "name", "[B", name);
    n = get_count(in, 32);
    for (i = 0; i < n && !in->err; i++) {
        jobject item = new_obj(env, PKG "S1SubSensorInfo");
        for (k = 0; k < 8; k++) seti(env, item, SUB_FIELDS[k], get_i32(in));
        list_add(env, sub, item);
    }
    seto(env, s, "sub", LIST_SIG, sub);
    return s;
}

JNIEXPORT jbyteArray JNICALL FN(s1GetSensorList)(JNIEnv *env, jobject self) {
    return request_int(env, S1_SENSOR_LIST, 0, 0, 0);
}

JNIEXPORT jbyteArray JNICALL FN(s1AddNewSensor)(JNIEnv *env, jobject self, jobject sensor) {
    Out o = {0};
    if (sensor == NULL) return NULL;
    put_sensor(env, &o, sensor);
    return finish(env, S1_ADD_SENSOR, &o);
}

JNIEXPORT jbyteArray JNICALL FN(s1DeleteOldSensor)(JNIEnv *env, jobject self, jlong index) {
    return request_int(env, S1_DELETE_SENSOR, 1, (jint) index, 0);
}

JNIEXPORT jbyteArray JNICALL FN(s1EditSensorName)(JNIEnv *env, jobject self, jint index, jbyteArray name) {
    Out o = {0};
    put_i32(&o, index);
    put_jbytes(env, &o, name);
    return finish(env, S1_EDIT_NAME, &o);
}

JNIEXPORT jobject JNICALL FN(s1ParseSensorList)(JNIEnv *env, jobject self, jbyteArray answer) {
    In in;
    jobject list;
    int n, i;
    if (!in_open(env, &in, answer)) return done(env, &in, NULL);
    list = new_list(env);
    n = get_count(&in, 50);
    for (i = 0; i < n && !in.err; i++) list_add(env, list, get_sensor(env, &in));
    return done(env, &in, list);
}

/* ---------- S1 alarm, config and per-sensor settings ---------- */

JNIEXPORT jbyteArray JNICALL FN(s1GetSensorAlarmState)(JNIEnv *env, jobject self) {
    return request_int(env, S1_ALARM_STATE, 0, 0, 0);
}

JNIEXPORT jobject JNICALL FN(s1ParseGetSensorAlarmState)(JNIEnv *env, jobject self, jbyteArray answer) {
    In in;
    jobject state, list;
    int n, i;
    if (!in_open(env, &in, answer)) return done(env, &in, NULL);
    state = new_obj(env, PKG "S1AlarmState");
    list = new_list(env);
    n = get_count(&in, 8);
    for (i = 0; i < n && !in.err; i++) {
        jobject item = new_obj(env, PKG "S1SensorAlarmState");
        seti(env, item, "index", get_i32(&in));
        seti(env, item, "status", get_i32(&in));
        list_add(env, list, item);
    }
    seto(env, state, "statusList", LIST_SIG, list);
    return done(env, &in, state);
}

JNIEXPORT jbyteArray JNICALL FN(s1GetSystemConfig)(JNIEnv *env, jobject self) {
    return request_int(env, S1_GET_CONFIG, 0, 0, 0);
}

JNIEXPORT jbyteArray JNICALL FN(s1SetSystemConfig)(JNIEnv *env, jobject self, jintArray config) {
    Out o = {0};
    put_jints(env, &o, config, -1);
    return finish(env, S1_SET_CONFIG, &o);
}

JNIEXPORT jintArray JNICALL FN(s1parseSystemConfig)(JNIEnv *env, jobject self, jbyteArray answer) {
    In in;
    jintArray arr;
    if (!in_open(env, &in, answer)) return (jintArray) done(env, &in, NULL);
    arr = get_ints(env, &in);
    return (jintArray) done(env, &in, arr);
}

JNIEXPORT jbyteArray JNICALL FN(s1GetWorkState)(JNIEnv *env, jobject self) {
    return request_int(env, S1_WORK_STATE, 0, 0, 0);
}

JNIEXPORT jbyteArray JNICALL FN(s1SetAlarmNoticeTime)(JNIEnv *env, jobject self, jint disable, jint period) {
    return request_int(env, S1_SET_NOTICE, 2, disable, period);
}

JNIEXPORT jobject JNICALL FN(s1ParseGetAlarmNoticeTime)(JNIEnv *env, jobject self, jbyteArray answer) {
    In in;
    jobject t;
    if (!in_open(env, &in, answer)) return done(env, &in, NULL);
    t = new_obj(env, PKG "S1AlarmNoticeTime");
    seti(env, t, "disable", get_i32(&in));
    seti(env, t, "period", get_i32(&in));
    return done(env, &in, t);
}

JNIEXPORT jbyteArray JNICALL FN(s1QuerySensorDelayInfo)(JNIEnv *env, jobject self, jint index) {
    return request_int(env, S1_QUERY_DELAY, 1, index, 0);
}

JNIEXPORT jbyteArray JNICALL FN(s1SetSensorDelay)(JNIEnv *env, jobject self, jint index, jintArray delays) {
    Out o = {0};
    put_i32(&o, index);
    put_jints(env, &o, delays, -1);
    return finish(env, S1_SET_DELAY, &o);
}

JNIEXPORT jobject JNICALL FN(s1SensorDelayParse)(JNIEnv *env, jobject self, jbyteArray answer) {
    In in;
    jobject d;
    if (!in_open(env, &in, answer)) return done(env, &in, NULL);
    d = new_obj(env, PKG "S1SensorDelayInfo");
    seti(env, d, "index", get_i32(&in));
    seto(env, d, "delays", "[I", get_ints(env, &in));
    return done(env, &in, d);
}

JNIEXPORT jbyteArray JNICALL FN(s1QuerySensorProtect)(JNIEnv *env, jobject self, jint index) {
    return request_int(env, S1_QUERY_PROTECT, 1, index, 0);
}

JNIEXPORT jbyteArray JNICALL FN(s1SetSensorProtect)(JNIEnv *env, jobject self, jint index, jint attr) {
    return request_int(env, S1_SET_PROTECT, 2, index, attr);
}

JNIEXPORT jobject JNICALL FN(s1ParseSensorProtect)(JNIEnv *env, jobject self, jbyteArray answer) {
    In in;
    jobject p;
    if (!in_open(env, &in, answer)) return done(env, &in, NULL);
    p = new_obj(env, PKG "S1SensorProtect");
    seti(env, p, "index", get_i32(&in));
    seti(env, p, "attr", get_i32(&in));
    return done(env, &in, p);
}

JNIEXPORT jbyteArray JNICALL FN(s1QuerySensorPritectMap)(JNIEnv *env, jobject self) {
    return request_int(env, S1_QUERY_PROTECT_MAP, 0, 0, 0);
}

JNIEXPORT jbyteArray JNICALL FN(s1SetQuerySensorPritectMap)(JNIEnv *env, jobject self, jobject map) {
    Out o = {0};
    jobject list;
    int n, i;
    if (map == NULL) return NULL;
    list = geto(env, map, "map", LIST_SIG);
    n = list_size(env, list);
    put_i32(&o, geti(env, map, "type"));
    put_i32(&o, geti(env, map, "delayMin"));
    put_i32(&o, geti(env, map, "delaySec"));
    put_i32(&o, n);
    for (i = 0; i < n; i++) {
        jobject p = list_get(env, list, i);
        put_i32(&o, p ? geti(env, p, "index") : 0);
        put_i32(&o, p ? geti(env, p, "attr") : 0);
        if (p) (*env)->DeleteLocalRef(env, p);
    }
    if (list) (*env)->DeleteLocalRef(env, list);
    return finish(env, S1_SET_PROTECT_MAP, &o);
}

JNIEXPORT jobject JNICALL FN(s1ParseQuerySensorPritectMap)(JNIEnv *env, jobject self, jbyteArray answer) {
    In in;
    jobject map, list;
    int n, i;
    if (!in_open(env, &in, answer)) return done(env, &in, NULL);
    map = new_obj(env, PKG "S1SensorProtectMap");
    list = new_list(env);
    seti(env, map, "type", get_i32(&in));
    seti(env, map, "delayMin", get_i32(&in));
    seti(env, map, "delaySec", get_i32(&in));
    n = get_count(&in, 8);
    for (i = 0; i < n && !in.err; i++) {
        jobject p = new_obj(env, PKG "S1SensorProtect");
        seti(env, p, "index", get_i32(&in));
        seti(env, p, "attr", get_i32(&in));
        list_add(env, list, p);
    }
    seto(env, map, "map", LIST_SIG, list);
    return done(env, &in, map);
}

JNIEXPORT jbyteArray JNICALL FN(s1GetSensorFortify)(JNIEnv *env, jobject self, jint index) {
    return request_int(env, S1_GET_FORTIFY, 1, index, 0);
}

JNIEXPORT jbyteArray JNICALL FN(s1SetSensorFortify)(JNIEnv *env, jobject self, jobject info) {
    if (info == NULL) return NULL;
    return request_int(env, S1_SET_FORTIFY, 2, geti(env, info, "index"), geti(env, info, "fortify"));
}

JNIEXPORT jobject JNICALL FN(s1ParseSensorFortify)(JNIEnv *env, jobject self, jbyteArray answer) {
    In in;
    jobject f;
    if (!in_open(env, &in, answer)) return done(env, &in, NULL);
    f = new_obj(env, PKG "S1SensorFortifyInfo");
    seti(env, f, "index", get_i32(&in));
    seti(env, f, "fortify", get_i32(&in));
    return done(env, &in, f);
}

JNIEXPORT jbyteArray JNICALL FN(s1GetSensorUseInfo)(JNIEnv *env, jobject self, jint index) {
    return request_int(env, S1_GET_USE, 1, index, 0);
}

JNIEXPORT jbyteArray JNICALL FN(s1SetSensorUseInfo)(JNIEnv *env, jobject self, jobject info) {
    if (info == NULL) return NULL;
    return request_int(env, S1_SET_USE, 2, geti(env, info, "index"), geti(env, info, "use"));
}

JNIEXPORT jobject JNICALL FN(s1ParseGetSensorUseInfo)(JNIEnv *env, jobject self, jbyteArray answer) {
    In in;
    jobject u;
    if (!in_open(env, &in, answer)) return done(env, &in, NULL);
    u = new_obj(env, PKG "S1SensorUseInfo");
    seti(env, u, "index", get_i32(&in));
    seti(env, u, "use", get_i32(&in));
    return done(env, &in, u);
}

/* ---------- S1 rules ---------- */

JNIEXPORT jbyteArray JNICALL FN(s1GetIfttt)(JNIEnv *env, jobject self) {
    return request_int(env, S1_RULE_LIST, 0, 0, 0);
}

JNIEXPORT jbyteArray JNICALL FN(s1AddIfttt)(JNIEnv *env, jobject self, jbyteArray id, jbyteArray url) {
    Out o = {0};
    put_jbytes(env, &o, id);
    put_jbytes(env, &o, url);
    return finish(env, S1_ADD_RULE, &o);
}

JNIEXPORT jbyteArray JNICALL FN(s1UpdateIfttt)(JNIEnv *env, jobject self, jint index, jbyteArray id, jbyteArray url) {
    Out o = {0};
    put_i32(&o, index);
    put_jbytes(env, &o, id);
    put_jbytes(env, &o, url);
    return finish(env, S1_UPDATE_RULE, &o);
}

JNIEXPORT jbyteArray JNICALL FN(s1DeleteIfttt)(JNIEnv *env, jobject self, jint index) {
    return request_int(env, S1_DELETE_RULE, 1, index, 0);
}

JNIEXPORT jbyteArray JNICALL FN(s1QueryAddIftttStatus)(JNIEnv *env, jobject self, jint index) {
    return request_int(env, S1_RULE_STATUS, 1, index, 0);
}

/* Reads (index, status) from an add/update/status answer; which = 0 gives index, 1 status. */
static jint rule_status(JNIEnv *env, jbyteArray answer, int which) {
    In in;
    jint index, status;
    if (!in_open(env, &in, answer)) {
        in_close(env, &in);
        return -1;
    }
    index = get_i32(&in);
    status = get_i32(&in);
    if (in.err) {
        in_close(env, &in);
        return -1;
    }
    in_close(env, &in);
    return which == 0 ? index : status;
}

JNIEXPORT jint JNICALL FN(s1ParseAddIftttResult)(JNIEnv *env, jobject self, jbyteArray answer) {
    return rule_status(env, answer, 0);
}

JNIEXPORT jint JNICALL FN(s1ParseAddIftttStatus)(JNIEnv *env, jobject self, jbyteArray answer) {
    return rule_status(env, answer, 1);
}

JNIEXPORT jobject JNICALL FN(s1ParseIftttList)(JNIEnv *env, jobject self, jbyteArray answer) {
    In in;
    jobject list;
    int n, i;
    if (!in_open(env, &in, answer)) return done(env, &in, NULL);
    list = new_list(env);
    n = get_count(&in, 8);
    for (i = 0; i < n && !in.err; i++) {
        jobject r = new_obj(env, PKG "S1IFTTT");
        seti(env, r, "index", get_i32(&in));
        seto(env, r, "id", "[B", get_blob(env, &in));
        seto(env, r, "url", "[B", get_blob(env, &in));
        list_add(env, list, r);
    }
    return done(env, &in, list);
}

/* ---------- A1 ---------- */

JNIEXPORT jbyteArray JNICALL FN(a1RefreshBytes)(JNIEnv *env, jobject self) {
    return request_int(env, A1_REFRESH, 0, 0, 0);
}

JNIEXPORT jobject JNICALL FN(a1RefreshBytesParse)(JNIEnv *env, jobject self, jbyteArray answer) {
    In in;
    jobject a;
    if (!in_open(env, &in, answer)) return done(env, &in, NULL);
    a = new_obj(env, PKG "A1Info");
    (*env)->SetFloatField(env, a, fid(env, a, "temperature", "F"), get_i32(&in) / 10.0f);
    (*env)->SetFloatField(env, a, fid(env, a, "humidity", "F"), get_i32(&in) / 10.0f);
    seti(env, a, "light", get_i32(&in));
    seti(env, a, "voice", get_i32(&in));
    seti(env, a, "air_condition", get_i32(&in));
    return done(env, &in, a);
}

static void put_time(JNIEnv *env, Out *o, jobject t) {
    jintArray weeks = t ? (jintArray) geto(env, t, "weeks", "[I") : NULL;
    int k;
    for (k = 0; k < 5; k++) put_i32(o, t ? geti(env, t, TIME_FIELDS[k]) : 0);
    put_jints(env, o, weeks, 7);
    if (weeks) (*env)->DeleteLocalRef(env, weeks);
    if (t) (*env)->DeleteLocalRef(env, t);
}

/* Writes a byte[] field as a blob. */
static void put_field_bytes(JNIEnv *env, Out *o, jobject obj, const char *name) {
    jbyteArray b = (jbyteArray) geto(env, obj, name, "[B");
    put_jbytes(env, o, b);
    if (b) (*env)->DeleteLocalRef(env, b);
}

static jobject get_time(JNIEnv *env, In *in) {
    jobject t = new_obj(env, PKG "A1IFTTT$EairTimeInfo");
    jintArray weeks = (*env)->NewIntArray(env, 7);
    jint w[7];
    int k;
    for (k = 0; k < 5; k++) seti(env, t, TIME_FIELDS[k], get_i32(in));
    for (k = 0; k < 7; k++) w[k] = get_i32(in);
    (*env)->SetIntArrayRegion(env, weeks, 0, 7, w);
    seto(env, t, "weeks", "[I", weeks);
    return t;
}

JNIEXPORT jbyteArray JNICALL FN(setIFTTT)(JNIEnv *env, jobject self, jobject r) {
    Out o = {0};
    jstring mac;
    if (r == NULL) return NULL;
    put_i32(&o, geti(env, r, "index"));
    put_i32(&o, geti(env, r, "eairSensorType"));
    put_i32(&o, geti(env, r, "eairTrigger"));
    put_i32(&o, geti(env, r, "eairSensorValueInteger"));
    put_i32(&o, geti(env, r, "timeEnable"));
    put_time(env, &o, geto(env, r, "mStartEairTimeInfo", TIME_SIG));
    put_time(env, &o, geto(env, r, "mEndEairTimeInfo", TIME_SIG));
    put_i32(&o, geti(env, r, "devType"));
    put_i32(&o, geti(env, r, "id"));
    mac = (jstring) geto(env, r, "mac", "Ljava/lang/String;");
    put_jstring(env, &o, mac);
    if (mac) (*env)->DeleteLocalRef(env, mac);
    put_field_bytes(env, &o, r, "publicKey");
    put_field_bytes(env, &o, r, "data");
    put_field_bytes(env, &o, r, "itemName");
    return finish(env, A1_ADD_RULE, &o);
}

JNIEXPORT jbyteArray JNICALL FN(getIFTTT)(JNIEnv *env, jobject self) {
    return request_int(env, A1_RULE_LIST, 0, 0, 0);
}

JNIEXPORT jbyteArray JNICALL FN(deleteIFTTT)(JNIEnv *env, jobject self, jint index) {
    return request_int(env, A1_DELETE_RULE, 1, index, 0);
}

JNIEXPORT jobject JNICALL FN(parseIFTTTList)(JNIEnv *env, jobject self, jbyteArray answer) {
    In in;
    jobject result, list;
    int n, i;
    if (!in_open(env, &in, answer)) return done(env, &in, NULL);
    result = new_obj(env, PKG "A1IFTTTResult");
    list = new_list(env);
    n = get_count(&in, 132);
    for (i = 0; i < n && !in.err; i++) {
        jobject r = new_obj(env, PKG "A1IFTTT");
        jbyteArray mac;
        seti(env, r, "index", get_i32(&in));
        seti(env, r, "eairSensorType", get_i32(&in));
        seti(env, r, "eairTrigger", get_i32(&in));
        seti(env, r, "eairSensorValueInteger", get_i32(&in));
        seti(env, r, "timeEnable", get_i32(&in));
        seto(env, r, "mStartEairTimeInfo", TIME_SIG, get_time(env, &in));
        seto(env, r, "mEndEairTimeInfo", TIME_SIG, get_time(env, &in));
        seti(env, r, "devType", get_i32(&in));
        seti(env, r, "id", get_i32(&in));
        mac = get_blob(env, &in);
        if (mac != NULL) {
            jclass c = (*env)->FindClass(env, "java/lang/String");
            jstring charset = (*env)->NewStringUTF(env, "UTF-8");
            jobject str = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V"),
                    mac, charset);
            seto(env, r, "mac", "Ljava/lang/String;", str);
            (*env)->DeleteLocalRef(env, charset);
            (*env)->DeleteLocalRef(env, mac);
            (*env)->DeleteLocalRef(env, c);
        }
        seto(env, r, "publicKey", "[B", get_blob(env, &in));
        seto(env, r, "data", "[B", get_blob(env, &in));
        seto(env, r, "itemName", "[B", get_blob(env, &in));
        list_add(env, list, r);
    }
    seto(env, result, "iftttList", LIST_SIG, list);
    return done(env, &in, result);
}

/* ---------- any message ---------- */

JNIEXPORT jbyteArray JNICALL FN(setMsgType)(JNIEnv *env, jobject self, jint type) {
    return request_int(env, type, 0, 0, 0);
}

JNIEXPORT jobject JNICALL FN(rokidCmdParse)(JNIEnv *env, jobject self, jbyteArray msg) {
    jobject info;
    jbyteArray data;
    jbyte head[4];
    int total, n;
    if (msg == NULL || (total = (*env)->GetArrayLength(env, msg)) < 4) return NULL;
    (*env)->GetByteArrayRegion(env, msg, 0, 4, head);
    n = (head[2] & 0xff) | ((head[3] & 0xff) << 8);
    if (n > total - 4) return NULL;
    info = new_obj(env, PKG "RokidCmdInfo");
    data = (*env)->NewByteArray(env, n);
    if (n > 0) {
        jbyte *b = (*env)->GetByteArrayElements(env, msg, NULL);
        (*env)->SetByteArrayRegion(env, data, 0, n, b + 4);
        (*env)->ReleaseByteArrayElements(env, msg, b, JNI_ABORT);
    }
    seti(env, info, "cmd", head[0] & 0xff);
    seti(env, info, "status", head[1] & 0xff);
    seto(env, info, "data", "[B", data);
    return info;
}
