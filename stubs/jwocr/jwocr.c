/*
 * Stand-in for the native OCR engine libjwocr, which no registry serves. It implements only what
 * AppCameraModule.localOCR calls: startORC checks the data folder, and processORC hands the RGB
 * pixels to Tesseract (Debian's libtesseract, English data) and returns one OcrResult per
 * non-empty line, its key chosen by plain rules: "@" 6 (email), "www." or "http" 7 (website), at
 * least 7 digits with only + - ( ) and spaces besides 5 (mobile), the first other line 1 (name),
 * later other lines 11 (company).
 */
#include <jni.h>
#include <string.h>
#include <ctype.h>
#include <sys/stat.h>
#include <tesseract/capi.h>

JNIEXPORT jint JNICALL Java_com_jalridex_card_ocr_JwLocalOCR_startORC(JNIEnv *env, jclass cls, jstring path) {
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int ok = stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
    (*env)->ReleaseStringUTFChars(env, path, dir);
    return ok ? 0 : -1;
}

static int line_key(const char *line, int *named) {
    if (strchr(line, '@')) {
        return 6;
    }
    if (strstr(line, "www.") || strstr(line, "http")) {
        return 7;
    }
    int digits = 0, other = 0;
    for (const char *p = line; *p; p++) {
        if (isdigit((unsigned char) *p)) {
            digits++;
        } else if (!strchr("+-() ", *p)) {
            other = 1;
        }
    }
    if (digits >= 7 && !other) {
        return 5;
    }
    if (!*named) {
        *named = 1;
        return 1;
    }
    return 11;
}

JNIEXPORT jobjectArray JNICALL Java_com_jalridex_card_ocr_JwLocalOCR_processORC(JNIEnv *env, jclass cls,
        jint mode, jint width, jint height, jbyteArray imgData, jstring cardName, jboolean needDebug) {
    jclass resultClass = (*env)->FindClass(env, "com/jalridex/card/entity/OcrResult");
    jmethodID init = (*env)->GetMethodID(env, resultClass, "<init>", "()V");
    jfieldID keyField = (*env)->GetFieldID(env, resultClass, "key", "I");
    jfieldID contentField = (*env)->GetFieldID(env, resultClass, "content", "Ljava/lang/String;");

    jbyte *pixels = (*env)->GetByteArrayElements(env, imgData, NULL);
    TessBaseAPI *api = TessBaseAPICreate();
    char *text = NULL;
    if (TessBaseAPIInit3(api, NULL, "eng") == 0) {
        TessBaseAPISetImage(api, (const unsigned char *) pixels, width, height, 3, 3 * width);
        text = TessBaseAPIGetUTF8Text(api);
    }
    (*env)->ReleaseByteArrayElements(env, imgData, pixels, JNI_ABORT);

    jobject items[256];
    int count = 0, named = 0;
    for (char *line = text ? strtok(text, "\n") : NULL; line && count < 256; line = strtok(NULL, "\n")) {
        while (isspace((unsigned char) *line)) {
            line++;
        }
        char *end = line + strlen(line);
        while (end > line && isspace((unsigned char) end[-1])) {
            *--end = '\0';
        }
        if (!*line) {
            continue;
        }
        jobject item = (*env)->NewObject(env, resultClass, init);
        (*env)->SetIntField(env, item, keyField, line_key(line, &named));
        (*env)->SetObjectField(env, item, contentField, (*env)->NewStringUTF(env, line));
        items[count++] = item;
    }
    if (text) {
        TessDeleteText(text);
    }
    TessBaseAPIEnd(api);
    TessBaseAPIDelete(api);

    jobjectArray results = (*env)->NewObjectArray(env, count, resultClass, NULL);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, results, i, items[i]);
    }
    return results;
}
