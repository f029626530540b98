/* Stand-in for libdc1394 (built as libdc1394.so.25) with one simulated IIDC camera, for machines
 * without a camera: LD_LIBRARY_PATH pointing at it swaps it in for the real library. It holds only
 * the functions that libFWCamAkiz calls. The camera offers format 0 mode 5 (640x480 MONO8) at the
 * fixed rates and format 7 mode 0 (MONO8, any ROI inside 640x480), and refuses other modes. Its
 * frames come at the set rate (15 fps in format 7) and show a pattern that moves with the frame
 * number, its level following the brightness, shutter and gain registers. */
#include <stdlib.h>
#include <unistd.h>
#include <sys/time.h>
#include <dc1394/dc1394.h>

#define GUID 0x0814436102000001ULL
#define REG(offset) regs[(offset)/4]

struct __dc1394_t { int unused; };

static dc1394video_mode_t mode=DC1394_VIDEO_MODE_640x480_MONO8;
static dc1394framerate_t rate=DC1394_FRAMERATE_15;
static int32_t roiLeft, roiTop, roiWidth=640, roiHeight=480;
static int64_t start, count;
static dc1394video_frame_t frame;
/* control registers: inquiry ranges (minimum in bits 12-23, maximum in bits 0-11) and values */
static uint32_t regs[0x400] = {
    [0x500/4]=0x800000ff, [0x51c/4]=0x800013e8, [0x520/4]=0x800000ff,
    [0x800/4]=64, [0x81c/4]=400, [0x820/4]=128 };

static int64_t now_us(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec*1000000LL+tv.tv_usec;
}

dc1394_t *dc1394_new(void) { return calloc(1, sizeof(dc1394_t)); }

void dc1394_free(dc1394_t *d) { free(d); }

dc1394error_t dc1394_camera_enumerate(dc1394_t *d, dc1394camera_list_t **list)
{
    *list=calloc(1, sizeof(dc1394camera_list_t));
    (*list)->num=1;
    (*list)->ids=calloc(1, sizeof(dc1394camera_id_t));
    (*list)->ids[0].guid=GUID;
    return DC1394_SUCCESS;
}

void dc1394_camera_free_list(dc1394camera_list_t *list)
{
    free(list->ids);
    free(list);
}

dc1394camera_t *dc1394_camera_new(dc1394_t *d, uint64_t guid)
{
    dc1394camera_t *camera=NULL;
    if(guid==GUID) {
        camera=calloc(1, sizeof(dc1394camera_t));
        camera->guid=guid;
        }
    return camera;
}

void dc1394_camera_free(dc1394camera_t *camera) { free(camera); }

dc1394error_t dc1394_video_set_mode(dc1394camera_t *camera, dc1394video_mode_t m)
{
    if(m!=DC1394_VIDEO_MODE_640x480_MONO8 && m!=DC1394_VIDEO_MODE_FORMAT7_0) return DC1394_INVALID_VIDEO_MODE;
    mode=m;
    return DC1394_SUCCESS;
}

dc1394error_t dc1394_video_set_framerate(dc1394camera_t *camera, dc1394framerate_t r)
{
    if(r<DC1394_FRAMERATE_MIN || r>DC1394_FRAMERATE_MAX) return DC1394_INVALID_FRAMERATE;
    rate=r;
    return DC1394_SUCCESS;
}

dc1394error_t dc1394_format7_get_max_image_size(dc1394camera_t *camera, dc1394video_mode_t m,
    uint32_t *w, uint32_t *h)
{
    if(m!=DC1394_VIDEO_MODE_FORMAT7_0) return DC1394_INVALID_VIDEO_MODE;
    *w=640;
    *h=480;
    return DC1394_SUCCESS;
}

dc1394error_t dc1394_format7_set_roi(dc1394camera_t *camera, dc1394video_mode_t m, dc1394color_coding_t coding,
    int32_t packet_size, int32_t left, int32_t top, int32_t width, int32_t height)
{
    if(m!=DC1394_VIDEO_MODE_FORMAT7_0) return DC1394_INVALID_VIDEO_MODE;
    if(coding!=DC1394_COLOR_CODING_MONO8) return DC1394_INVALID_COLOR_CODING;
    if(left<0 || top<0 || width<1 || height<1 || left+width>640 || top+height>480) return DC1394_INVALID_ARGUMENT_VALUE;
    roiLeft=left;
    roiTop=top;
    roiWidth=width;
    roiHeight=height;
    return DC1394_SUCCESS;
}

dc1394error_t dc1394_format7_get_roi(dc1394camera_t *camera, dc1394video_mode_t m, dc1394color_coding_t *coding,
    uint32_t *packet_size, uint32_t *left, uint32_t *top, uint32_t *width, uint32_t *height)
{
    if(m!=DC1394_VIDEO_MODE_FORMAT7_0) return DC1394_INVALID_VIDEO_MODE;
    *coding=DC1394_COLOR_CODING_MONO8;
    *packet_size=4096;
    *left=roiLeft;
    *top=roiTop;
    *width=roiWidth;
    *height=roiHeight;
    return DC1394_SUCCESS;
}

dc1394error_t dc1394_get_image_size_from_video_mode(dc1394camera_t *camera, dc1394video_mode_t m,
    uint32_t *w, uint32_t *h)
{
    if(m!=DC1394_VIDEO_MODE_640x480_MONO8 && m!=DC1394_VIDEO_MODE_FORMAT7_0) return DC1394_INVALID_VIDEO_MODE;
    *w=m==DC1394_VIDEO_MODE_FORMAT7_0 ? roiWidth : 640;
    *h=m==DC1394_VIDEO_MODE_FORMAT7_0 ? roiHeight : 480;
    return DC1394_SUCCESS;
}

dc1394error_t dc1394_capture_setup(dc1394camera_t *camera, uint32_t num_dma_buffers, uint32_t flags)
{
    dc1394error_t err=dc1394_get_image_size_from_video_mode(camera, mode, &frame.size[0], &frame.size[1]);
    if(err) return err;
    frame.position[0]=mode==DC1394_VIDEO_MODE_FORMAT7_0 ? roiLeft : 0;
    frame.position[1]=mode==DC1394_VIDEO_MODE_FORMAT7_0 ? roiTop : 0;
    frame.stride=frame.size[0];
    frame.image_bytes=frame.total_bytes=frame.size[0]*frame.size[1];
    frame.image=malloc(frame.image_bytes);
    frame.color_coding=DC1394_COLOR_CODING_MONO8;
    frame.data_depth=8;
    frame.video_mode=mode;
    frame.camera=camera;
    return DC1394_SUCCESS;
}

dc1394error_t dc1394_capture_stop(dc1394camera_t *camera)
{
    if(!frame.image) return DC1394_CAPTURE_IS_NOT_SET;
    free(frame.image);
    frame.image=NULL;
    return DC1394_SUCCESS;
}

dc1394error_t dc1394_video_set_transmission(dc1394camera_t *camera, dc1394switch_t on)
{
    start=now_us();
    count=0;
    return DC1394_SUCCESS;
}

/* Waits for the next frame time (POLL: returns no frame before it) and draws the frame. */
dc1394error_t dc1394_capture_dequeue(dc1394camera_t *camera, dc1394capture_policy_t policy,
    dc1394video_frame_t **f)
{
    float fps=mode==DC1394_VIDEO_MODE_FORMAT7_0 ? 15 : 1.875f*(1<<(rate-DC1394_FRAMERATE_MIN));
    int64_t due=start+(int64_t)((count+1)*1e6f/fps), now=now_us();
    *f=NULL;
    if(!frame.image) return DC1394_CAPTURE_IS_NOT_SET;
    if(now<due) {
        if(policy==DC1394_CAPTURE_POLICY_POLL) return DC1394_SUCCESS;
        usleep(due-now);
        }
    int brightness=REG(0x800)&0xfff, shutter=REG(0x81c)&0xfff, gain=REG(0x820)&0xfff;
    for(uint32_t y=0; y<frame.size[1]; y++)
        for(uint32_t x=0; x<frame.size[0]; x++) {
            int p=(x+frame.position[0]+y+frame.position[1]+4*count)&0xff;
            int v=p*shutter/1000*(gain+64)/128+brightness-64;
            frame.image[y*frame.size[0]+x]=v<0 ? 0 : v>255 ? 255 : v;
            }
    frame.timestamp=now_us();
    frame.id=count++%4;
    *f=&frame;
    return DC1394_SUCCESS;
}

dc1394error_t dc1394_capture_enqueue(dc1394camera_t *camera, dc1394video_frame_t *f)
{ return f==&frame ? DC1394_SUCCESS : DC1394_INVALID_ARGUMENT_VALUE; }

dc1394error_t dc1394_get_control_registers(dc1394camera_t *camera, uint64_t offset, uint32_t *value, uint32_t num)
{
    if(offset+4*num>sizeof(regs)) return DC1394_INVALID_ARGUMENT_VALUE;
    for(uint32_t i=0; i<num; i++) value[i]=regs[offset/4+i];
    return DC1394_SUCCESS;
}

dc1394error_t dc1394_set_control_registers(dc1394camera_t *camera, uint64_t offset, const uint32_t *value, uint32_t num)
{
    if(offset+4*num>sizeof(regs)) return DC1394_INVALID_ARGUMENT_VALUE;
    for(uint32_t i=0; i<num; i++) regs[offset/4+i]=value[i];
    return DC1394_SUCCESS;
}
