/*
 * Shared constants for the video code: FOURCC codes naming stream formats, with FOURCC_RGB as 0
 * for frames whose mode maps to no codec, playback status enums and a YUV-to-RGB pixel helper.
 */
package com.qualevan.vimobileplus.video;

public class MediaShare {
    public static final int FOURCC_YV12 = 0x32315659;
    public static final int FOURCC_YUY2 = 0x32595559;
    public static final int FOURCC_I420 = 0x30323449;
    public static final int FOURCC_UYVY = 0x59565955;
    public static final int FOURCC_MJPG = 0x47504a4d;
    public static final int FOURCC_RGB=0;
    public static final int FOURCC_H263 = 0x33363248;
    public static final int FOURCC_H264 = 0x34363248;
    public static final int FOURCC_H265 = 0x43564548;
    public static final int FOURCC_XVID = 0x44495658;
    public static final int FOURCC_DIVX = 0x58564944;

    public enum PlaybackFileListStatus {
        InFileListRange,	    // this request is within file range
        NoMoreOldFiles,		    // no more old files than this request
        NoMoreNewFiles,		    // no more new files than this request
        ConnectionBroken,	    // connection broken, need to create a new connection
        Unknown					// PlaybackGetFileList is not called yet
    }

    public enum PlayStatus {
        unknown,
        play,
        pause,
        stop,
        fastforward,
        fastbackward,
        stepforward,
        stepbackward,
        peek
    };

    /**
     * Integer conversion with coefficients scaled by 256 after removing the 16 and 128 offsets;
     * each channel is clamped to 0..255 and packed as 0xRRGGBB with a zero top byte. For y=235,
     * u=v=128: c=219 and (298*219+128)>>8 is 255 on every channel, giving 0xFFFFFF.
     */
    public static int GetARGBFromYUV(int y,int u,int v){
        int c=y-16;
        int d=u-128;
        int e=v-128;

        // >> keeps the sign of the left operand; >>> would shift in zeros
        int r=(298*c+409*e+128)>>(8);
        int g=(298*c-100*d-208*e+128)>>(8);
        int b=(298*c+516*d+128)>>(8);

        r=r>255?255:r;g=g>255?255:g;b=b>255?255:b;
        r=r<0?0:r;g=g<0?0:g;b=b<0?0:b;

        return (r<<(16))+(g<<(8))+b;
    }
}
