/*
 * Stand-in for the native engine libYouFace (face detection, beauty and makeup processing, GL camera
 * filters) behind com.prinotra.android.YouFace.NativeFunc. It keeps the photo buffers for real
 * (W x H ARGB, buffers 0 original, 1 committed, 2 working result, 3 editor-start copy), lays one
 * face out from a fixed template scaled to the photo, and lets effects succeed without changing
 * pixels. Camera frames hold no faces. Bitmap and ByteBuffer arguments are never touched.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_prinotra_android_YouFace_NativeFunc_##name

#define NBUF 4
#define FACE_FLOATS 228 /* 16 header floats + 106 (x,y) landmarks */
#define MIN_FACE_PHOTO 100

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int W, H;
static jint *buf[NBUF];

/* the callers hold the lock */
static void free_buffers(void)
{
    for (int i = 0; i < NBUF; i++) {
        free(buf[i]);
        buf[i] = NULL;
    }
    W = H = 0;
}

static void copy_buffer(int from, int to)
{
    if (from < 0 || from >= NBUF || to < 0 || to >= NBUF || from == to || !buf[from] || !buf[to])
        return;
    memcpy(buf[to], buf[from], (size_t)W * H * sizeof(jint));
}

/* one face in a unit box: landmarks 33..105 (0..32 are the contour, computed) */
static const float face_uv[][2] = {
    /* 33..42 image-left eye */
    {.30f, .42f}, {.29f, .39f}, {.21f, .39f}, {.255f, .412f}, {.345f, .412f},
    {.31f, .39f}, {.39f, .39f}, {.30f, .36f}, {.255f, .368f}, {.345f, .368f},
    /* 43..51 image-left brow */
    {.18f, .30f}, {.22f, .31f}, {.27f, .305f}, {.37f, .30f}, {.32f, .30f},
    {.23f, .27f}, {.29f, .255f}, {.42f, .29f}, {.36f, .26f},
    /* 52..71 mouth */
    {.38f, .78f}, {.50f, .83f}, {.45f, .788f}, {.42f, .81f}, {.46f, .825f},
    {.55f, .788f}, {.58f, .81f}, {.54f, .825f}, {.50f, .788f}, {.62f, .78f},
    {.50f, .772f}, {.46f, .745f}, {.42f, .755f}, {.40f, .78f}, {.45f, .772f},
    {.54f, .745f}, {.58f, .755f}, {.60f, .78f}, {.55f, .772f}, {.50f, .75f},
    /* 72..86 nose */
    {.50f, .37f}, {.50f, .43f}, {.50f, .49f}, {.46f, .40f}, {.54f, .40f},
    {.45f, .52f}, {.55f, .52f}, {.42f, .58f}, {.50f, .64f}, {.45f, .61f},
    {.55f, .61f}, {.47f, .63f}, {.53f, .63f}, {.58f, .58f}, {.50f, .59f},
    /* 87..96 image-right eye */
    {.70f, .42f}, {.69f, .39f}, {.61f, .39f}, {.655f, .412f}, {.745f, .412f},
    {.71f, .39f}, {.79f, .39f}, {.70f, .36f}, {.655f, .368f}, {.745f, .368f},
    /* 97..105 image-right brow */
    {.63f, .30f}, {.68f, .30f}, {.73f, .305f}, {.78f, .31f}, {.82f, .30f},
    {.58f, .29f}, {.64f, .26f}, {.71f, .255f}, {.77f, .27f},
};

/* face 0 block: header = face box, landmarks from offset 16 */
static void layout_face(jfloat *f, int w, int h)
{
    float s = 0.6f * (w < h ? w : h);
    float x0 = (w - s) / 2, y0 = (h - s) / 2;
    jfloat *pt = f + 16;

    memset(f, 0, FACE_FLOATS * sizeof(jfloat));
    f[0] = x0;
    f[1] = y0;
    f[2] = x0 + s;
    f[3] = y0 + s;

    pt[0] = x0 + .50f * s;
    pt[1] = y0 + .98f * s;
    /* contour: cos/sin of 90deg*(k-1)/16 by rotating in 5.625deg steps */
    double c = 1, sn = 0;
    for (int k = 1; k <= 16; k++) {
        float v = .36f + .62f * (float)sn;
        pt[2 * k] = x0 + (.5f - .43f * (float)c) * s;
        pt[2 * k + 1] = y0 + v * s;
        pt[2 * (k + 16)] = x0 + (.5f + .43f * (float)c) * s;
        pt[2 * (k + 16) + 1] = y0 + v * s;
        double nc = c * 0.99518472667219693 - sn * 0.098017140329560604;
        sn = sn * 0.99518472667219693 + c * 0.098017140329560604;
        c = nc;
    }
    for (int k = 33; k <= 105; k++) {
        pt[2 * k] = x0 + face_uv[k - 33][0] * s;
        pt[2 * k + 1] = y0 + face_uv[k - 33][1] * s;
    }
}

/* ---- app and photo buffers ---- */

JNIEXPORT jint JNICALL FN(initApp)(JNIEnv *env, jclass cls, jboolean photoMode)
{
#if defined(__aarch64__)
    return 2;
#elif defined(__x86_64__)
    return 4;
#else
    return 0;
#endif
}

JNIEXPORT jint JNICALL FN(exitApp)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    free_buffers();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(initPhoto)(JNIEnv *env, jclass cls, jint width, jint height)
{
    pthread_mutex_lock(&lock);
    free_buffers();
    if (width > 0 && height > 0) {
        int ok = 1;
        for (int i = 0; i < NBUF; i++)
            ok = ok && (buf[i] = calloc((size_t)width * height, sizeof(jint))) != NULL;
        if (ok) {
            W = width;
            H = height;
        } else
            free_buffers();
    }
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT void JNICALL FN(setRowPixels)(JNIEnv *env, jclass cls, jint previewId, jint row, jintArray pixels)
{
    pthread_mutex_lock(&lock);
    if (previewId >= 0 && previewId < NBUF && buf[previewId] && row >= 0 && row < H && pixels) {
        jsize n = (*env)->GetArrayLength(env, pixels);
        if (n > W)
            n = W;
        jint *dst = buf[previewId] + (size_t)row * W;
        (*env)->GetIntArrayRegion(env, pixels, 0, n, dst);
        /* the original seeds the other buffers */
        for (int i = 1; previewId == 0 && i < NBUF; i++)
            memcpy(buf[i] + (size_t)row * W, dst, n * sizeof(jint));
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(getRowPixels)(JNIEnv *env, jclass cls, jint previewId, jint row, jintArray pixels)
{
    pthread_mutex_lock(&lock);
    if (previewId >= 0 && previewId < NBUF && buf[previewId] && row >= 0 && row < H && pixels) {
        jsize n = (*env)->GetArrayLength(env, pixels);
        if (n > W)
            n = W;
        (*env)->SetIntArrayRegion(env, pixels, 0, n, buf[previewId] + (size_t)row * W);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(copyPixels)(JNIEnv *env, jclass cls, jint fromId, jint exchangeId)
{
    pthread_mutex_lock(&lock);
    copy_buffer(fromId, exchangeId);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(onEditorStart)(JNIEnv *env, jclass cls, jint editorId, jboolean resetPanel)
{
    pthread_mutex_lock(&lock);
    copy_buffer(1, 2);
    copy_buffer(1, 3);
    pthread_mutex_unlock(&lock);
    return 1;
}

/* 1 keeps the working result, 0 drops it */
JNIEXPORT void JNICALL FN(onEditorFinish)(JNIEnv *env, jclass cls, jint editorId)
{
    pthread_mutex_lock(&lock);
    if (editorId)
        copy_buffer(2, 1);
    else
        copy_buffer(1, 2);
    pthread_mutex_unlock(&lock);
}

/* one face (face 0) when a photo of at least 100x100 is set, else none */
JNIEXPORT jint JNICALL FN(detectImageLandmark)(JNIEnv *env, jclass cls, jfloatArray levelParams)
{
    jfloat face[FACE_FLOATS];
    int found = 0;

    pthread_mutex_lock(&lock);
    if (buf[0] && W >= MIN_FACE_PHOTO && H >= MIN_FACE_PHOTO && levelParams
            && (*env)->GetArrayLength(env, levelParams) >= FACE_FLOATS) {
        layout_face(face, W, H);
        (*env)->SetFloatArrayRegion(env, levelParams, 0, FACE_FLOATS, face);
        found = 1;
    }
    pthread_mutex_unlock(&lock);
    return found;
}

/* ---- no effect, nothing returned ---- */

JNIEXPORT void JNICALL FN(procMergeInPixels)(JNIEnv *env, jclass cls, jint prewidth, jint preheight, jbyteArray preData, jint width, jint height) {}
JNIEXPORT void JNICALL FN(onAIMakerStart)(JNIEnv *env, jclass cls, jint filterId, jint orientation) {}
JNIEXPORT void JNICALL FN(onAIMakerFinish)(JNIEnv *env, jclass cls, jint filterId) {}
JNIEXPORT void JNICALL FN(setDetType)(JNIEnv *env, jclass cls, jint detType) {}
JNIEXPORT void JNICALL FN(loadAppModel)(JNIEnv *env, jclass cls, jstring appPath, jstring modelName, jboolean picCamera) {}
JNIEXPORT void JNICALL FN(setDbgArea)(JNIEnv *env, jclass cls, jboolean settingPos) {}
JNIEXPORT void JNICALL FN(setLogLevel)(JNIEnv *env, jclass cls, jint nLogLevel) {}
JNIEXPORT void JNICALL FN(onPreviewOpened)(JNIEnv *env, jclass cls, jint previewWidth, jint previewHeight, jint degree, jboolean facing) {}
JNIEXPORT void JNICALL FN(onPreviewStop)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(onCameraExit)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(onCameraGLSurfaceCreated)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(onCameraGLSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height) {}
JNIEXPORT void JNICALL FN(onCameraGLDrawFrame)(JNIEnv *env, jclass cls, jint cameraFace) {}
JNIEXPORT void JNICALL FN(onCameraGLLookupChanged)(JNIEnv *env, jclass cls, jint lookupIndex) {}
JNIEXPORT void JNICALL FN(onCameraGLSeekbarChanged)(JNIEnv *env, jclass cls, jint filterId, jint orientation, jint seekBarId, jint progress) {}
JNIEXPORT void JNICALL FN(onCameraGLApplyFilter)(JNIEnv *env, jclass cls, jintArray filterParams, jint filterId) {}
JNIEXPORT void JNICALL FN(onCameraGLSurfaceStopped)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(doBlurImage)(JNIEnv *env, jclass cls, jintArray pixels, jint width, jint height, jint offset) {}
JNIEXPORT void JNICALL FN(doMosaicImage)(JNIEnv *env, jclass cls, jintArray pixels, jint width, jint height, jint cropWidth) {}

/* ---- effects: succeed (1), pixels unchanged ---- */

JNIEXPORT jint JNICALL FN(procGLBeautyLookupAdj)(JNIEnv *env, jclass cls, jintArray params, jint seekId, jobject filterBitmap) { return 1; }
JNIEXPORT jint JNICALL FN(procGLSlimEnlarge)(JNIEnv *env, jclass cls, jintArray params, jint seekId) { return 1; }
JNIEXPORT jint JNICALL FN(procGLFaceTune)(JNIEnv *env, jclass cls, jintArray params, jint toolId) { return 1; }
JNIEXPORT jint JNICALL FN(procGLFaceReshape)(JNIEnv *env, jclass cls, jintArray params, jint seekId) { return 1; }
JNIEXPORT jint JNICALL FN(procGLAutoBeauty)(JNIEnv *env, jclass cls, jintArray params, jint level, jobject maskBitmap) { return 1; }
JNIEXPORT jint JNICALL FN(procGLAutoYouLook)(JNIEnv *env, jclass cls, jintArray params, jint level, jobject maskBitmap) { return 1; }
JNIEXPORT jint JNICALL FN(procGLIdolStyle)(JNIEnv *env, jclass cls, jfloatArray params, jint orient, jobject filterBitmap) { return 1; }
JNIEXPORT jint JNICALL FN(procGLWaxClean)(JNIEnv *env, jclass cls, jobject filterBitmap, jint filterId, jint width) { return 1; }
JNIEXPORT jint JNICALL FN(procImageAISmooth)(JNIEnv *env, jclass cls, jint width, jint height, jint smoothLevel) { return 1; }
JNIEXPORT jint JNICALL FN(procImageAIEnhance)(JNIEnv *env, jclass cls, jint width, jint height, jint enhanceLevel) { return 1; }
JNIEXPORT jint JNICALL FN(procImageAIHairClr)(JNIEnv *env, jclass cls, jint width, jint height, jintArray pixels) { return 1; }
JNIEXPORT jint JNICALL FN(procImageInpaint)(JNIEnv *env, jclass cls, jint radius, jobject bgBitmap, jint bgWidth, jint transType) { return 1; }
JNIEXPORT jint JNICALL FN(procImageHealAcne)(JNIEnv *env, jclass cls, jint healx, jint healy, jint radius, jint transType, jint prevId) { return 1; }
JNIEXPORT jint JNICALL FN(procImageEffect)(JNIEnv *env, jclass cls, jint effectId, jfloat level, jbyteArray effectData, jint transType) { return 1; }
JNIEXPORT jint JNICALL FN(procImageAICartoon)(JNIEnv *env, jclass cls, jintArray cartoonParams, jint cartoonHats, jobject cartoondata) { return 1; }
JNIEXPORT jint JNICALL FN(procMakeupLipstick)(JNIEnv *env, jclass cls, jfloatArray data, jobject lipBitmap, jobject lipBitmap2, jobject lipBitmap3) { return 1; }
JNIEXPORT jint JNICALL FN(procMakeupTeeth)(JNIEnv *env, jclass cls, jfloatArray data, jobject wtBitmap, jobject wtBitmap2) { return 1; }
JNIEXPORT jint JNICALL FN(procMakeupHairDye)(JNIEnv *env, jclass cls, jfloatArray data) { return 1; }
JNIEXPORT jint JNICALL FN(procMakeupWaBrows)(JNIEnv *env, jclass cls, jfloatArray data, jobject shapeBitmap) { return 1; }
JNIEXPORT jint JNICALL FN(procMakeupDcBrows)(JNIEnv *env, jclass cls, jfloatArray data, jintArray pixels, jobject shapeBitmap) { return 1; }
JNIEXPORT jint JNICALL FN(procCurveFilter)(JNIEnv *env, jclass cls, jfloatArray data, jint count, jint numChannels, jint channels) { return 1; }
JNIEXPORT jint JNICALL FN(onCameraStart)(JNIEnv *env, jclass cls, jboolean resetPanel, jint panelCount) { return 1; }
JNIEXPORT jint JNICALL FN(setReferImage)(JNIEnv *env, jclass cls, jintArray pixels, jint width, jint height, jint areaId) { return 1; }

/* ---- not available here (0): no dye, no capture filter, no camera makeup/debug, no faces in frames ---- */

JNIEXPORT jint JNICALL FN(procImageDyeColor)(JNIEnv *env, jclass cls, jobject dyeBitmap, jint dyeColor, jint dyeLevel) { return 0; }
JNIEXPORT jint JNICALL FN(procGLCameraFilterOnCapture)(JNIEnv *env, jclass cls, jintArray filterParams, jint filterId, jobject bgBitmap, jobject shapeBitmap) { return 0; }
JNIEXPORT jint JNICALL FN(setCameraMakeup)(JNIEnv *env, jclass cls, jboolean enable) { return 0; }
JNIEXPORT jint JNICALL FN(setCameraDebug)(JNIEnv *env, jclass cls, jboolean enable, jboolean overlayOnly, jobject overlay) { return 0; }
JNIEXPORT jint JNICALL FN(onPreviewFrameNv21)(JNIEnv *env, jclass cls, jbyteArray data) { return 0; }
JNIEXPORT jint JNICALL FN(onPreviewFrameYuv420)(JNIEnv *env, jclass cls, jint width, jint height, jobject YBuf, jobject UBuf, jobject VBuf,
        jint YRowStride, jint uvRowStride, jint rotation, jint pixelStride) { return 0; }
JNIEXPORT jint JNICALL FN(convertYuv420ToNv21)(JNIEnv *env, jclass cls, jint width, jint height, jobject YBuf, jobject UBuf, jobject VBuf,
        jint YRowStride, jint uvRowStride, jint rotation, jint pixelStride, jbyteArray nv21Data) { return 0; }
JNIEXPORT jint JNICALL FN(getCameraFaces)(JNIEnv *env, jclass cls, jintArray pixels, jint detectCrop) { return 0; }
JNIEXPORT jint JNICALL FN(detectImageFacial)(JNIEnv *env, jclass cls, jfloatArray facialParams) { return 0; }
