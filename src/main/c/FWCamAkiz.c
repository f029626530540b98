/* libFWCamAkiz: the native side of FWCamAkiz.java. It grabs frames from the first IIDC camera
 * that libdc1394 finds and serves them in order to the requests that grabFrame() queues.
 * One grabber runs at a time, so its state is static. */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <sys/time.h>
#include <dc1394/dc1394.h>
#include "FWCamAkiz.h"

typedef struct { jbyteArray b; int mode; int64_t target; } request_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static request_t queue[FWCamAkiz_QUEUE_SIZE];
static int qlen, debug, running, width, height;
static volatile int stop;
static dc1394camera_t *camera;
/* frames counts the frames taken since startLoop(); frame numbers count from frameBase */
static int64_t frames, frameBase, timeBase, lastTarget, firstStamp;
static float fps, nominalFps;
static jintArray intA;
static jlongArray longA;
static jint *intR;
static jlong *longR;
static int intLen, longLen, served;

static void msg(int level, const char *fmt, ...)
{
    va_list ap;
    if(debug<level) return;
    va_start(ap, fmt);
    printf("FWCamAkiz.c: ");
    vprintf(fmt, ap);
    printf("\n");
    fflush(stdout);
    va_end(ap);
}

static int64_t now_us(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec*1000000LL+tv.tv_usec;
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name)
{ return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"); }

static int getInt(JNIEnv *env, jobject obj, const char *name)
{ return (*env)->GetIntField(env, obj, field(env, obj, name)); }

static void setInt(JNIEnv *env, jobject obj, const char *name, int value)
{ (*env)->SetIntField(env, obj, field(env, obj, name), value); }

static void dropQueue(JNIEnv *env)
{
    while(qlen>0) (*env)->DeleteGlobalRef(env, queue[--qlen].b);
}

/* Copies the frame into each waiting request, in order, whose target it reaches. */
static void serve(JNIEnv *env, dc1394video_frame_t *frame)
{
    pthread_mutex_lock(&lock);
    int64_t num=frames-frameBase, ms=((int64_t)frame->timestamp-timeBase)/1000;
    if(frames++==0) firstStamp=frame->timestamp;
    else if((int64_t)frame->timestamp>firstStamp)
        fps=(frames-1)*1e6f/((int64_t)frame->timestamp-firstStamp);
    while(qlen>0) {
        request_t *r=queue;
        if(r->mode&FWCamAkiz_MODE_TRIGGER) break;
        int64_t at=r->target;
        if(r->mode&FWCamAkiz_MODE_TIME) at=ms;
        else if(r->mode&FWCamAkiz_MODE_FRAME) at=num;
        if(at<r->target) break;
        (*env)->SetByteArrayRegion(env, r->b, 0, width*height, (jbyte*)frame->image);
        (*env)->DeleteGlobalRef(env, r->b);
        if(served<intLen) intR[served]=(jint)num;
        if(served<longLen) longR[served]=ms;
        served++;
        memmove(queue, queue+1, --qlen*sizeof(request_t));
        msg(4, "frame %lld at %lld ms served", (long long)num, (long long)ms);
        }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_FWCamAkiz_startLoop(JNIEnv *env, jobject obj)
{
    int format=getInt(env, obj, "videoFormat"), mode=getInt(env, obj, "videoMode");
    int rate=getInt(env, obj, "videoFrameRate");
    int left=getInt(env, obj, "roiLeft"), top=getInt(env, obj, "roiTop");
    int w=getInt(env, obj, "roiWidth"), h=getInt(env, obj, "roiHeight");
    uint32_t maxW=0, maxH=0, l=0, t=0, wi=0, he=0, packet;
    dc1394color_coding_t coding;
    dc1394video_mode_t vmode;
    dc1394camera_list_t *list=NULL;
    dc1394video_frame_t *frame;
    dc1394error_t err;
    dc1394_t *d=dc1394_new();
    
    if(d==NULL || dc1394_camera_enumerate(d, &list)!=DC1394_SUCCESS || list->num==0) {
        msg(0, "no IIDC camera found");
        if(list) dc1394_camera_free_list(list);
        if(d) dc1394_free(d);
        return FWCamAkiz_RET_ERR;
        }
    camera=dc1394_camera_new(d, list->ids[0].guid);
    dc1394_camera_free_list(list);
    if(camera==NULL) {
        msg(0, "camera could not be opened");
        dc1394_free(d);
        return FWCamAkiz_RET_ERR;
        }
    setInt(env, obj, "state", 1);
    
    nominalFps=1.875f*(1<<rate);
    if(format==7) {
        vmode=DC1394_VIDEO_MODE_FORMAT7_0+mode;
        err=dc1394_video_set_mode(camera, vmode);
        if(!err) err=dc1394_format7_get_max_image_size(camera, vmode, &maxW, &maxH);
        if(!err) err=dc1394_format7_set_roi(camera, vmode, DC1394_COLOR_CODING_MONO8,
            DC1394_USE_MAX_AVAIL, left, top, w ? w : (int)maxW-left, h ? h : (int)maxH-top);
        if(!err) err=dc1394_format7_get_roi(camera, vmode, &coding, &packet, &l, &t, &wi, &he);
        }
    else {
        vmode=DC1394_VIDEO_MODE_160x120_YUV444+(format==0 ? 0 : format==1 ? 7 : 15)+mode;
        err=dc1394_video_set_mode(camera, vmode);
        if(!err) err=dc1394_video_set_framerate(camera, DC1394_FRAMERATE_1_875+rate);
        if(!err) err=dc1394_get_image_size_from_video_mode(camera, vmode, &maxW, &maxH);
        wi=maxW;
        he=maxH;
        }
    if(!err) err=dc1394_capture_setup(camera, 4, DC1394_CAPTURE_FLAGS_DEFAULT);
    if(!err) err=dc1394_video_set_transmission(camera, DC1394_ON);
    if(err) {
        msg(0, "format %d mode %d rate %d ROI %dx%d+%d+%d refused by the camera (dc1394 error %d)",
            format, mode, rate, w, h, left, top, err);
        goto close;
        }
    setInt(env, obj, "maxWidth", maxW);
    setInt(env, obj, "maxHeight", maxH);
    setInt(env, obj, "roiLeft", l);
    setInt(env, obj, "roiTop", t);
    setInt(env, obj, "roiWidth", wi);
    setInt(env, obj, "roiHeight", he);
    pthread_mutex_lock(&lock);
    width=wi;
    height=he;
    frames=frameBase=lastTarget=0;
    fps=0;
    timeBase=now_us();
    stop=0;
    pthread_mutex_unlock(&lock);
    msg(2, "grabbing %dx%d+%d+%d of %dx%d", wi, he, l, t, maxW, maxH);
    
    while(!stop) {
        if(dc1394_capture_dequeue(camera, DC1394_CAPTURE_POLICY_WAIT, &frame)!=DC1394_SUCCESS || !frame) {
            msg(0, "no frame from the camera");
            break;
            }
        serve(env, frame);
        dc1394_capture_enqueue(camera, frame);
        if(!running) {
            running=1;
            setInt(env, obj, "state", 2);
            }
        }
    
    pthread_mutex_lock(&lock);
    running=0;
    dropQueue(env);
    pthread_mutex_unlock(&lock);
    dc1394_video_set_transmission(camera, DC1394_OFF);
close:
    dc1394_capture_stop(camera);
    dc1394_camera_free(camera);
    camera=NULL;
    dc1394_free(d);
    return !err && stop ? FWCamAkiz_RET_OK : FWCamAkiz_RET_ERR;
}

JNIEXPORT void JNICALL Java_FWCamAkiz_endLoop(JNIEnv *env, jobject obj)
{ stop=1; }

JNIEXPORT jint JNICALL Java_FWCamAkiz_grabFrame(JNIEnv *env, jobject obj, jint mode, jint flag0,
    jlong offset, jbyteArray b)
{
    int ret=FWCamAkiz_RET_OK;
    mode|=flag0;
    pthread_mutex_lock(&lock);
    if(!running || (*env)->GetArrayLength(env, b)<width*height) ret=FWCamAkiz_RET_ERR;
    else if(qlen==FWCamAkiz_QUEUE_SIZE) ret=FWCamAkiz_RET_QUEUE_FULL;
    else {
        request_t *r=&queue[qlen++];
        if(mode&FWCamAkiz_MODE_RESET_FRAME) frameBase=frames;
        if(mode&FWCamAkiz_MODE_RESET_TIME) timeBase=now_us();
        if(mode&FWCamAkiz_MODE_RELATIVE) offset+=lastTarget;
        r->target=lastTarget=offset;
        r->mode=mode;
        r->b=(*env)->NewGlobalRef(env, b);
        }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* Releases the first request that waits for a trigger: the next frame serves it. */
JNIEXPORT void JNICALL Java_FWCamAkiz_trigger(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    for(int i=0; i<qlen; i++)
        if(queue[i].mode&FWCamAkiz_MODE_TRIGGER) {
            queue[i].mode=0;
            break;
            }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_FWCamAkiz_getQueueLength(JNIEnv *env, jobject obj)
{ return qlen; }

JNIEXPORT void JNICALL Java_FWCamAkiz_resetQueue(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    dropQueue(env);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloat JNICALL Java_FWCamAkiz_getFramesPerSecond(JNIEnv *env, jobject obj)
{ return fps>0 ? fps : nominalFps; }

JNIEXPORT jint JNICALL Java_FWCamAkiz_setReturnArrays(JNIEnv *env, jobject obj, jintArray ia, jlongArray la)
{
    pthread_mutex_lock(&lock);
    if(intA) (*env)->DeleteGlobalRef(env, intA);
    if(longA) (*env)->DeleteGlobalRef(env, longA);
    intA=(*env)->NewGlobalRef(env, ia);
    longA=(*env)->NewGlobalRef(env, la);
    intLen=(*env)->GetArrayLength(env, ia);
    longLen=(*env)->GetArrayLength(env, la);
    intR=realloc(intR, intLen*sizeof(jint)+1);
    longR=realloc(longR, longLen*sizeof(jlong)+1);
    served=0;
    pthread_mutex_unlock(&lock);
    return FWCamAkiz_RET_OK;
}

JNIEXPORT void JNICALL Java_FWCamAkiz_syncReturnArrays(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    if(intA) (*env)->SetIntArrayRegion(env, intA, 0, intLen, intR);
    if(longA) (*env)->SetLongArrayRegion(env, longA, 0, longLen, longR);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_FWCamAkiz_readFWRegister(JNIEnv *env, jobject obj, jint reg)
{
    uint32_t value=0;
    if(camera && dc1394_get_control_register(camera, reg, &value)) msg(1, "reading register 0x%x failed", reg);
    return value;
}

JNIEXPORT void JNICALL Java_FWCamAkiz_writeFWRegister(JNIEnv *env, jobject obj, jint reg, jint value)
{
    if(camera && dc1394_set_control_register(camera, reg, value)) msg(1, "writing register 0x%x failed", reg);
}

JNIEXPORT void JNICALL Java_FWCamAkiz_setDebug(JNIEnv *env, jobject obj, jint d)
{ debug=d; }
