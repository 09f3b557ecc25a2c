/*
 * Stand-in for the game's engine, the native library that MainActivity loads ("legends"). It
 * defines every native method that the Java classes declare; each writes one line with the call's
 * name and arguments (objects as their toString), "Class.method(a, b)", to android.util.Log under
 * the tag "Engine". Nothing more.
 */
#include <jni.h>

typedef struct { JNIEnv *e; jobject sb; int n; } line;

static void append(line *l, const char *signature, jvalue value) {
    JNIEnv *e = l->e;
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, l->sb), "append", signature);
    (*e)->DeleteLocalRef(e, (*e)->CallObjectMethodA(e, l->sb, m, &value));
}

static void text(line *l, const char *s) {
    append(l, "(Ljava/lang/String;)Ljava/lang/StringBuilder;", (jvalue){.l = (*l->e)->NewStringUTF(l->e, s)});
}

static line begin(JNIEnv *e, const char *name) {
    jclass c = (*e)->FindClass(e, "java/lang/StringBuilder");
    line l = {e, (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V")), 0};
    text(&l, name);
    return l;
}

static void obj(line *l, jobject o) {
    if (l->n++) text(l, ", ");
    append(l, "(Ljava/lang/Object;)Ljava/lang/StringBuilder;", (jvalue){.l = o});
}

static void num(line *l, jlong v) {
    if (l->n++) text(l, ", ");
    append(l, "(J)Ljava/lang/StringBuilder;", (jvalue){.j = v});
}

static void end(line *l) {
    JNIEnv *e = l->e;
    text(l, ")");
    jmethodID toString = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, l->sb), "toString", "()Ljava/lang/String;");
    jclass log = (*e)->FindClass(e, "android/util/Log");
    (*e)->CallStaticIntMethod(e, log, (*e)->GetStaticMethodID(e, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
                              (*e)->NewStringUTF(e, "Engine"), (*e)->CallObjectMethod(e, l->sb, toString));
}

/* NATIVE(class, method, what the line shows, the method's parameters) */
#define NATIVE(cls, method, args, ...) \
    JNIEXPORT void JNICALL Java_com_rennevik_legends_##cls##_##method(JNIEnv *e, jobject self, ##__VA_ARGS__) \
    { line l = begin(e, #cls "." #method "("); args; end(&l); }
#define O(x) obj(&l, x)
#define N(x) num(&l, x)

NATIVE(AppsFlyerService, nativeInit, )
NATIVE(BillingDataSource, nativeInit, )
NATIVE(BillingDataSource, pyLogNative, O(message), jstring message)
NATIVE(BillingDataSource, onPurchaseUpdated, O(sku); O(token); O(orderId); N(state), jstring sku, jstring token, jstring orderId, jint state)
NATIVE(BillingDataSource, onQueryPurchasesResponse, O(purchases); N(error); N(requestId), jobject purchases, jint error, jlong requestId)
NATIVE(BillingDataSource, onQueryProductsResponse, O(products); N(error); N(requestId), jobject products, jint error, jlong requestId)
NATIVE(ContentDownloadManager, nativeInit, )
NATIVE(ContentDownloadManager, onBytesDownloaded, N(bytes), jlong bytes)
NATIVE(ContentDownloadManager, onFileDownloaded, O(name); N(error); O(description), jstring name, jint error, jstring description)
NATIVE(DeepLinkDelegate, handleDeepLink, O(path); O(query), jstring path, jstring query)
NATIVE(FacebookManager, nativeInit, )
NATIVE(FacebookManager, onGotLoginToken, O(token); N(error), jstring token, jint error)
NATIVE(FirebaseService, writeToLog, O(message), jstring message)
NATIVE(FirebaseService, onGotFCMToken, O(token), jstring token)
NATIVE(GoogleManager, nativeInit, )
NATIVE(GoogleManager, onGotLoginToken, O(token); N(status), jstring token, jint status)
NATIVE(NetworkManager, nativeInit, )
NATIVE(NetworkManager, onNetworkTypeChanged, N(type), jint type)
NATIVE(PyLog, pyLogNative, O(tag); O(message), jstring tag, jstring message)
NATIVE(UpdateServiceBackend, nativeInit, )
NATIVE(UpdateServiceBackend, onGotUpdateAvailability, N(availability); N(requestCode), jint availability, jint requestCode)
NATIVE(UpdateServiceBackend, onUpdateFlowFinished, N(result); N(requestCode), jint result, jint requestCode)
NATIVE(WebLoginManager, nativeInit, )
NATIVE(WebLoginManager, onGotLoginToken, O(token); N(error); O(description), jstring token, jint error, jstring description)
NATIVE(WebManager, nativeInit, )
