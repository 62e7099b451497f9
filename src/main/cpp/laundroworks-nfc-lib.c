/*
 * laundroworks-nfc-lib: the reader protocol of HostAPDUService (JNI).
 *
 * SELECT (reader -> phone): 00 A4 04 00 09 F0 4C 41 55 4E 44 52 59 01 00 (15 bytes, AID of apduservice.xml).
 * Reader -> phone frame (command APDU), INS 0xD0:
 *   [0] CLA 0x80  [1] INS 0xD0  [2] P1 = key  [3] P2 = header check  [4] Lc = n  [5..5+n-1] payload
 *   header check = ((key + n + payload[0]) & 0xFF) ^ 0xA5, payload[0] taken in plain.
 *   The plain payload is iData: iData[0] = command, iData[n-1] = checksum.
 *   decryptData gives iData, or {0x84} when the length is off (< 7 bytes or Lc != length - 5),
 *   or {0x85} when the header check fails.
 * Scrambling (reversible, both ways): s = key; for each byte i: s = (5 * s + 0x3B) & 0xFF; out[i] = in[i] ^ s.
 * Checksum: last byte = ~(sum of the bytes before it) & 0xFF (auditChecksum: sum of all == 0xFF mod 256).
 * Numbers are big-endian; money is in cents.
 *
 * Reader frames (iData; [1] protocol version 0x01 unless said otherwise):
 *   error (0x88..0xB1)          [0] code [1] ck                                                 (7 bytes)
 *   0x30 BASIC_INFO             [2] reader type [3] number id [4..6] customer id [7..9] location id
 *                               ([10] status (0x64 = value-added card reader) [11] mode) ck     (16 or 18)
 *   0x21 MACHINE_MY_INFO        [2] type [3] number id [4..6] customer [7..9] location [10] status
 *                               [11] unit [12] mode [13] 0 [14..16] cost, ck                    (23)
 *   0x23 MACHINE_PAYMENT_FOR_CYCLE_OK  [2] type [3] number id [4] unit [5..7] amount paid
 *                               [8..10] new balance [11..13] new free balance [14..15] new VSN
 *                               [16] status [17] activation type [18] follow-up type
 *                               [19..21] follow-up cost [22] follow-up minutes, ck             (29)
 *   0x41 VAC_MY_INFO            [2..12] as MACHINE_MY_INFO, ck                                  (19)
 *   0x44 VAC_RELOAD_REQUEST_OK  [2] type [3] number id [4] status [5] internet available
 *                               [6] reload options (bit 0 cash, bit 1 payment card), ck        (13)
 *
 * Phone -> reader answer (response APDU): [0] key, scrambled payload, 0x90 0x00.
 *   payload = [0] status, data..., ck.  Status: 0x01 MY_INFO, 0x02 GET_INFO, 0x03 go on to payment,
 *   0x04 done, 0x05 nobody signed in, 0x44 send the reload request (0x03, 0x04, 0x44 may echo the
 *   reader's iData as data), 0x64 bad SELECT, 0x65 header missing, 0x66 unknown command, 0x67 frame size,
 *   0x68 frame checksum, 0x70 negative balance, 0xBB abort.
 *   MY_INFO (answer to SELECT): [1..4] account [5..7] customer id [8..10] primary location
 *     [11..13] balance [14..16] free balance [17..18] VSN [19] open-loop payment [20..22] open-loop balance
 *   GET_INFO: [1..4] account.
 * The reader moves its validation sequence number (VSN) to (VSN + 1) mod 65536 with each payment.
 */
#include <jni.h>
#include <stdlib.h>

static unsigned char responseKey = 0x17;

static void scramble(unsigned char key, const int *in, int *out, int n) {
    unsigned int s = key;
    for (int i = 0; i < n; i++) {
        s = (5 * s + 0x3B) & 0xFF;
        out[i] = (in[i] ^ s) & 0xFF;
    }
}

static int checksum(const int *data, int n) {
    unsigned int sum = 0;
    for (int i = 0; i < n; i++) sum += data[i];
    return ~sum & 0xFF;
}

static int put(int *p, int at, long long value, int size) {
    for (int i = size - 1; i >= 0; i--, value >>= 8) p[at + i] = (int)(value & 0xFF);
    return at + size;
}

static jbyteArray answer(JNIEnv *env, int status, const int *data, int n) {
    int plain[n + 2], coded[n + 2];
    jbyte out[n + 5];
    unsigned char key = responseKey;
    responseKey = (unsigned char)(responseKey * 37 + 11);

    plain[0] = status;
    for (int i = 0; i < n; i++) plain[1 + i] = data[i] & 0xFF;
    plain[n + 1] = checksum(plain, n + 1);
    scramble(key, plain, coded, n + 2);

    out[0] = (jbyte)key;
    for (int i = 0; i < n + 2; i++) out[1 + i] = (jbyte)coded[i];
    out[n + 3] = (jbyte)0x90;
    out[n + 4] = 0x00;
    jbyteArray result = (*env)->NewByteArray(env, n + 5);
    (*env)->SetByteArrayRegion(env, result, 0, n + 5, out);
    return result;
}

static jobject field(JNIEnv *env, jobject obj, jclass cls, const char *name, const char *sig) {
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig));
}

static long long number(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    jstring text = (jstring)field(env, obj, cls, name, "Ljava/lang/String;");
    if (text == NULL) return 0;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    long long value = strtoll(chars, NULL, 10);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return value;
}

static double real(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    jobject boxed = field(env, obj, cls, name, "Ljava/lang/Double;");
    if (boxed == NULL) return 0;
    jclass doubleClass = (*env)->GetObjectClass(env, boxed);
    return (*env)->CallDoubleMethod(env, boxed, (*env)->GetMethodID(env, doubleClass, "doubleValue", "()D"));
}

static long long cents(JNIEnv *env, jobject obj, jclass cls, const char *name) {
    double value = real(env, obj, cls, name);
    return value > 0 ? (long long)(value * 100 + 0.5) : 0;
}

JNIEXPORT jboolean JNICALL
Java_com_solrelia_laundrycat_nfc_HostAPDUService_auditChecksum(JNIEnv *env, jobject thiz, jintArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    if (n < 2) return JNI_FALSE;
    jint *d = (*env)->GetIntArrayElements(env, data, NULL);
    jboolean ok = checksum(d, n - 1) == (d[n - 1] & 0xFF);
    (*env)->ReleaseIntArrayElements(env, data, d, JNI_ABORT);
    return ok;
}

JNIEXPORT jintArray JNICALL
Java_com_solrelia_laundrycat_nfc_HostAPDUService_decryptData(JNIEnv *env, jobject thiz, jintArray frame) {
    jsize length = (*env)->GetArrayLength(env, frame);
    jint *c = (*env)->GetIntArrayElements(env, frame, NULL);
    int error = 0, n = length - 5;
    int plain[n > 0 ? n : 1];

    if (length < 7 || c[4] != n) {
        error = 0x84;
    } else {
        scramble((unsigned char)c[2], c + 5, plain, n);
        if (c[3] != ((((c[2] + n + plain[0]) & 0xFF) ^ 0xA5))) error = 0x85;
    }
    (*env)->ReleaseIntArrayElements(env, frame, c, JNI_ABORT);

    jintArray result = (*env)->NewIntArray(env, error ? 1 : n);
    (*env)->SetIntArrayRegion(env, result, 0, error ? 1 : n, error ? &error : plain);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_solrelia_laundrycat_nfc_HostAPDUService_estimateVSN(JNIEnv *env, jobject thiz, jint vsn) {
    return (vsn + 1) & 0xFFFF;
}

JNIEXPORT jbyteArray JNICALL
Java_com_solrelia_laundrycat_nfc_HostAPDUService_getAPDUResponse(JNIEnv *env, jobject thiz, jint status, jintArray data) {
    if (data == NULL) return answer(env, status, NULL, 0);
    jsize n = (*env)->GetArrayLength(env, data);
    jint *d = (*env)->GetIntArrayElements(env, data, NULL);
    jbyteArray result = answer(env, status, d, n);
    (*env)->ReleaseIntArrayElements(env, data, d, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_solrelia_laundrycat_nfc_HostAPDUService_getGetInfoResponse(JNIEnv *env, jobject thiz, jlong account) {
    int data[4];
    put(data, 0, account, 4);
    return answer(env, 0x02, data, 4);
}

JNIEXPORT jbyteArray JNICALL
Java_com_solrelia_laundrycat_nfc_HostAPDUService_getMyInfoResponse(JNIEnv *env, jobject thiz, jobject customer) {
    jclass cls = (*env)->GetObjectClass(env, customer);
    jboolean openLoop = (*env)->GetBooleanField(env, customer, (*env)->GetFieldID(env, cls, "openLoopPayment", "Z"));
    int data[22], at = 0;
    at = put(data, at, number(env, customer, cls, "account"), 4);
    at = put(data, at, number(env, customer, cls, "customerId"), 3);
    at = put(data, at, number(env, customer, cls, "primaryLocation"), 3);
    at = put(data, at, cents(env, customer, cls, "balance"), 3);
    at = put(data, at, cents(env, customer, cls, "freeBalance"), 3);
    at = put(data, at, (long long)real(env, customer, cls, "validationSeqNum"), 2);
    at = put(data, at, openLoop ? 1 : 0, 1);
    at = put(data, at, cents(env, customer, cls, "openLoopBalance"), 3);
    return answer(env, 0x01, data, at);
}
