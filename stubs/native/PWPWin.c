/*
 * Stands in for PWPWin.dll, PocketHub's Windows library, as libPWPWin (found through
 * java.library.path). Each native method of the tree is handed on to the static method of
 * the same name and signature in com.solvino.stub.PWPWinStandIn, which does the work.
 */
#include <jni.h>

static jmethodID find(JNIEnv *e, jclass *in, const char *name, const char *sig) {
	*in = (*e)->FindClass(e, "com/solvino/stub/PWPWinStandIn");
	return *in ? (*e)->GetStaticMethodID(e, *in, name, sig) : 0;
}

#define FWD(type, call, cls, name, sig, params, args) \
	JNIEXPORT type JNICALL Java_com_solvino_##cls##_##name(JNIEnv *e, jclass k params()) { \
		jclass in; \
		jmethodID m = find(e, &in, #name, sig); \
		return m ? (*e)->call(e, in, m args()) : 0; \
	}
#define OBJ(cls, name, sig, p, a) FWD(jobject, CallStaticObjectMethod, cls, name, sig, p, a)
#define INT(cls, name, sig, p, a) FWD(jint, CallStaticIntMethod, cls, name, sig, p, a)
#define BOOL(cls, name, sig, p, a) FWD(jboolean, CallStaticBooleanMethod, cls, name, sig, p, a)

#define S "Ljava/lang/String;"
#define SA "[Ljava/lang/String;"
#define OA "[Ljava/lang/Object;"
#define NONE()
#define P_I() , jint a
#define P_S() , jstring a
#define P_ISS() , jint a, jstring b, jstring c
#define P_ISSS() , jint a, jstring b, jstring c, jstring d
#define P_MAIL() , jobjectArray a, jobjectArray b, jstring c, jstring d, jobjectArray f
#define A_1() , a
#define A_3() , a, b, c
#define A_4() , a, b, c, d
#define A_MAIL() , a, b, c, d, f
#define MAIL "(" SA SA S S SA ")Z"

OBJ(util_Windows, launch, "(" S ")" S, P_S, A_1)
OBJ(util_Windows, message, "(" S ")" S, P_S, A_1)
OBJ(util_Windows, getDLLVersion, "()" S, NONE, NONE)
OBJ(util_Windows, getDLLNumber, "()" S, NONE, NONE)
OBJ(util_Windows, getDLLDate, "()" S, NONE, NONE)
OBJ(util_Windows, getUserName, "()" S, NONE, NONE)
OBJ(util_Windows, getMyDocuments, "()" S, NONE, NONE)
OBJ(util_Windows, getDesktop, "()" S, NONE, NONE)
OBJ(util_Windows, getMyPictures, "()" S, NONE, NONE)
OBJ(util_Windows, getRecentlyPath, "()" S, NONE, NONE)
OBJ(util_Windows, getShellLink, "(" S ")" S, P_S, A_1)
INT(util_Windows, setGsRegEntry, "(I" S S S ")I", P_ISSS, A_4)
OBJ(util_Windows, getRegEntry, "(I" S S ")" S, P_ISS, A_3)
INT(util_Windows, setRegEntry, "(I" S S S ")I", P_ISSS, A_4)
INT(util_Windows, notifyDllOnWebServerStart, "()I", NONE, NONE)
INT(util_Windows, startHomeRelay, "()I", NONE, NONE)
INT(util_Windows, startWapGateway, "()I", NONE, NONE)

/* the Outlook session notice: nothing to do here */
JNIEXPORT void JNICALL Java_com_solvino_util_Windows_sessionActive(JNIEnv *e, jclass k, jboolean b) {}

BOOL(email_WindowsMapi, isMapiAvailable, "()Z", NONE, NONE)
BOOL(email_WindowsMapi, sendMail, MAIL, P_MAIL, A_MAIL)
OBJ(email_WindowsMapi, getInboxString, "()" OA, NONE, NONE)
BOOL(userapp_mapi_MapiService, sendMail, MAIL, P_MAIL, A_MAIL)
OBJ(userapp_mapi_MapiService, getInboxString, "()" OA, NONE, NONE)
BOOL(userapp_mapi_MapiContacts, isAvailableNativeCheck, "()Z", NONE, NONE)
OBJ(userapp_mapi_MapiContacts, getBasicContacts, "(I)" OA, P_I, A_1)
OBJ(userapp_mapi_MapiContacts, getFullContact, "(" S ")" OA, P_S, A_1)
BOOL(userapp_mapi_MapiEmail, isAvailableNativeCheck, "()Z", NONE, NONE)
OBJ(userapp_mapi_MapiEmail, getBasicEmails, "(I)" OA, P_I, A_1)
OBJ(userapp_mapi_MapiEmail, getFullEmail, "(" S ")" OA, P_S, A_1)

INT(util_telephony_TelephonyModule, startPowaDialinServer, "()I", NONE, NONE)
INT(util_telephony_TelephonyModule, stopPowaDialinServer, "()I", NONE, NONE)
OBJ(util_telephony_TelephonyModule, getModems, "()" OA, NONE, NONE)
