/*
 * Wraps an Android MediaCodec to decode one compressed video frame per call. The constructor
 * chooses a MIME type and a fallback codec name from a FOURCC, creates the codec, then configures
 * and starts it. It sets bIsDecValid only when all of that succeeds. DecodeOneFrame queues one
 * input buffer and makes one output dequeue attempt. With no target surface, it copies the output
 * into a reused byte array that GetCurDecFrame returns; with a surface, releasing the buffer
 * renders the frame to it. Close stops and releases the codec. Every failure is reported as one of
 * the int error codes, never as an exception.
 */
package com.qualevan.vimobileplus.video;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class VideoDecoder {
    public boolean bIsDecValid;               //flag indicate decoder is available or not
    public int Width;                       //width of output image after decoding
    public int Height;                      //height of output image after decoding
    public static final int noerr = 0;
    /**
     * Error codes start at 1 << 12 = 4096 and run consecutively to 4106 (err_NeedSwitchToJPEG), so
     * none can collide with noerr (0).
     */
    public static final int err_NoInValidDecoder = 1 << 12;
    public static final int err_DecodeFails = err_NoInValidDecoder + 1;
    public static final int err_DecodeException = err_NoInValidDecoder + 2;
    public static final int err_GetInputBufTimeOut = err_NoInValidDecoder + 3;
    public static final int err_NullInputBuf = err_NoInValidDecoder + 4;
    public static final int err_InvalidInputParams = err_NoInValidDecoder + 5;
    public static final int err_DelayedOutputImage = err_NoInValidDecoder + 6;
    public static final int err_InputBufOutofBound = err_NoInValidDecoder + 7;
    public static final int err_FailToGetOutputBuf = err_NoInValidDecoder + 8;
    public static final int err_FailToGetInputBuf = err_NoInValidDecoder + 9;
    public static final int err_NeedSwitchToJPEG = err_NoInValidDecoder + 10;
    /**
     * Used as the wait for both input and output dequeues, so each DecodeOneFrame call can block
     * up to about 10 ms per dequeue.
     */
    private final long BufTimeout = 10000;       //in us
    private MediaFormat m_MediaFormat;
    private MediaFormat m_OutMediaFormat;
    private Surface m_TargetSurface;
    private int m_VideoFcc;
    private int m_RecFcc;
    private short m_RecBpp;
    private long m_PresentTimeOffset;
    private int m_nFrameReceived;
    private int m_nFrameDecoded;
    private byte[] m_CurDecodedImage;
    private int m_CurDecodedImageSize;
    private ByteBuffer[] m_codecInputBuffers;
    private ByteBuffer[] m_codecOutputBuffers;
    private String m_sCodecNameDef;
    private int m_DefCodecH264Level;
    private String m_sType;
    private BufferInfo m_OutBufInfo;
    private MediaCodec m_Dec;

    public VideoDecoder(int nWidth, int nHeight, int nFccVideo, int nFccRec, short sBpp, Surface targetSurface, int defCodecH264Level) {
        m_DefCodecH264Level = defCodecH264Level;
        m_PresentTimeOffset = 0;
        m_RecFcc = 0;
        m_RecBpp = 0;
        m_nFrameReceived = 0;
        m_nFrameDecoded = 0;
        m_CurDecodedImage = null;
        m_CurDecodedImageSize = 0;
        m_codecInputBuffers = null;
        m_codecOutputBuffers = null;
        m_OutBufInfo = null;
        m_Dec = null;
        m_sType = null;
        bIsDecValid = false;

        //special processing here to fix image size to support 600p and 1080p
        int nHeightAdj = nHeight;
        // 1088 and 608 are the next multiples of 16 above 1080 and 600, so these two sizes are
        // reported and configured with the smaller height.
        if ((1920 == nWidth) && (1088 == nHeight))
            nHeightAdj = 1080;
        if ((800 == nWidth) && (608 == nHeight))
            nHeightAdj = 600;

        Width = nWidth;
        Height = nHeightAdj;
        m_RecFcc = nFccRec;
        m_RecBpp = sBpp;
        m_TargetSurface = targetSurface;
        m_VideoFcc = nFccVideo;
        // An unrecognised FOURCC returns here with m_Dec null and bIsDecValid false, so every
        // DecodeOneFrame call then returns err_NoInValidDecoder.
        switch (m_VideoFcc) {
            case MediaShare.FOURCC_XVID:
            case MediaShare.FOURCC_DIVX:
                m_sType = "video/mp4v-es"; //MediaFormat.MIMETYPE_VIDEO_MPEG4
                m_sCodecNameDef = "OMX.qcom.video.decoder.mpeg4"; //mpeg4
                break;
            case MediaShare.FOURCC_H264:
                m_sType = "video/avc"; //MediaFormat.MIMETYPE_VIDEO_AVC
                if (1 == m_DefCodecH264Level)
                    m_sCodecNameDef = "OMX.qcom.video.decoder.avc"; //h264
                else
                    m_sCodecNameDef = "OMX.google.h264.decoder"; //h264
                break;
            case MediaShare.FOURCC_H265:
                m_sType = "video/hevc"; //MediaFormat.MIMETYPE_VIDEO_HEVC
                m_sCodecNameDef = "OMX.google.hevc.decoder"; //h265
                break;
            case MediaShare.FOURCC_H263:
                m_sType = "video/3gpp"; //MediaFormat.MIMETYPE_VIDEO_H263
                m_sCodecNameDef = "OMX.google.h263.decoder"; //h263
                break;
            default:
                return;
        }

        try {
            m_MediaFormat = MediaFormat.createVideoFormat(m_sType, Width, Height);
            MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
            String nameVideoDecOrig = mcl.findDecoderForFormat(m_MediaFormat);

            if ((null != nameVideoDecOrig) && (nameVideoDecOrig.length() > 0)) {
                String cAlgName = nameVideoDecOrig;
                // With H.264 and level 0, the software default name replaces whatever the codec
                // list found. With any other level, the found decoder is used, and the default
                // name only applies when nothing was found.
                if ((m_VideoFcc == MediaShare.FOURCC_H264) && (0 == m_DefCodecH264Level)) {
                    cAlgName = m_sCodecNameDef;
                }
                m_Dec = MediaCodec.createByCodecName(cAlgName);
            } else
                m_Dec = MediaCodec.createByCodecName(m_sCodecNameDef); //try default one
        } catch (Exception e) {
            // Any creation failure leaves m_Dec null, so the configure step below is skipped and
            // the decoder stays invalid.
            Log.e("VideoDecoder", e.getMessage());
        }

        if (null != m_Dec) {
            try {
                // A zero m_RecFcc requests flexible RGBA output; any other value requests flexible
                // YUV 4:2:0.
                if (0 == m_RecFcc)
                    m_MediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBAFlexible);
                else
                    m_MediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

                if (null != m_TargetSurface) {
                    // A non-null but invalid surface releases the codec and returns before
                    // configure, leaving bIsDecValid false. A null surface is accepted and makes
                    // the codec write to byte buffers.
                    if (!m_TargetSurface.isValid()) {
                        m_Dec.release();
                        m_Dec = null;
                        return;
                    }
                }

                m_Dec.configure(m_MediaFormat, m_TargetSurface, null, 0);
                m_Dec.start();
                // These arrays are indexed directly by the indices that dequeueInputBuffer and
                // dequeueOutputBuffer return. The output array is refreshed when
                // INFO_OUTPUT_BUFFERS_CHANGED is seen.
                m_codecInputBuffers = m_Dec.getInputBuffers();
                m_codecOutputBuffers = m_Dec.getOutputBuffers();
                bIsDecValid = true;
            } catch (Exception ex) {
                m_Dec.release();
                m_Dec = null;
            }
        }
    }

    /**
     * After Close, m_Dec is null, so DecodeOneFrame returns err_NoInValidDecoder even though
     * bIsDecValid is not cleared.
     */
    public void Close() {
        try {
            if (null != m_CurDecodedImage)
                m_CurDecodedImage = null;
            m_CurDecodedImageSize = 0;
        } catch (Exception e) {
        }

        try {
            if (null != m_Dec) {
                m_Dec.stop();
                m_Dec.release();
            }
        } catch (Exception e) {
            m_Dec = null;
        }
        m_Dec = null;
        m_codecInputBuffers = null;
        m_codecOutputBuffers = null;
        m_OutBufInfo = null;
        m_MediaFormat = null;
    }

    /**
     * Returns noerr or one error code. presentationTimeUs is passed through as the buffer
     * timestamp. nOffset and nSize select the slice of imgIn to decode.
     */
    public int DecodeOneFrame(byte[] imgIn, int nOffset, int nSize, long presentationTimeUs) {
        if ((null == m_Dec) || !bIsDecValid)
            return err_NoInValidDecoder;

        if ((null == imgIn) || (nSize <= 0))
            return err_InvalidInputParams;

        int inIndex = -1;
        try {
            inIndex = m_Dec.dequeueInputBuffer(BufTimeout);
        } catch (Exception e) {
            Log.e("VideoDecoder", "dequeueInputBuffer fails");
            System.gc();

            // When an exception is thrown while dequeuing, level 1 gets its own code,
            // err_NeedSwitchToJPEG; every other level gets err_FailToGetInputBuf.
            if (1 == m_DefCodecH264Level) {
                return err_NeedSwitchToJPEG;
            }

            return err_FailToGetInputBuf;
        }

        // A negative index means no input buffer became free within the timeout; nothing is queued
        // and no counter changes.
        if (inIndex < 0)
            return err_GetInputBufTimeOut;

        ByteBuffer buffer = m_codecInputBuffers[inIndex];
        if (null == buffer)
            return err_NullInputBuf;

        try {
            // Rewind moves the position to 0 so the frame always starts at the buffer head. A
            // slice larger than the buffer's remaining space, or outside imgIn, throws and maps to
            // err_InputBufOutofBound.
            buffer.rewind();
            buffer.put(imgIn, nOffset, nSize);
        } catch (Exception e) {
            return err_InputBufOutofBound;
        }

        m_nFrameReceived++;
        int outIndex = -1;
        try {
            m_PresentTimeOffset = presentationTimeUs;
            m_Dec.queueInputBuffer(inIndex, 0, nSize, m_PresentTimeOffset, 0);

            if (null == m_OutBufInfo)
                m_OutBufInfo = new BufferInfo();

            boolean bGetOutput = false;
            // With nRetMax 1 there is exactly one dequeue attempt. If that attempt returns a
            // buffers-changed or format-changed notice, the cached state is updated but the call
            // still returns err_FailToGetOutputBuf, even though the input was already queued.
            final int nRetMax = 1;
            int nRetCurrent = 0;
            while (nRetCurrent < nRetMax) {
                outIndex = m_Dec.dequeueOutputBuffer(m_OutBufInfo, BufTimeout);
                if (outIndex >= 0) {
                    bGetOutput = true;
                    break;
                } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    //output buffers have been replaced
                    m_codecOutputBuffers = m_Dec.getOutputBuffers();
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Get output format here
                    m_OutMediaFormat = m_Dec.getOutputFormat();
                }

                nRetCurrent++;
            }

            if (!bGetOutput)
                return err_FailToGetOutputBuf;

            m_nFrameDecoded++;
            if ((outIndex >= 0)) {
                if (null == m_TargetSurface) {
                    ByteBuffer buf = m_codecOutputBuffers[outIndex];
                    if (null != buf) {
                        int nRemaining = buf.remaining();
                        if (nRemaining > 0) {
                            if (null == m_CurDecodedImage) {
                                // The first allocation is the larger of the bytes available and
                                // Width * Height * bpp / 8. For example, 640 x 480 at 12 bpp gives
                                // 460800 bytes.
                                m_CurDecodedImageSize = (int) java.lang.Math.max(nRemaining, Width * Height * m_RecBpp / 8.0); //decoded image size
                                m_CurDecodedImage = new byte[m_CurDecodedImageSize];
                            } else {
                                // Later frames only ever grow the array, to m_OutBufInfo.size, and
                                // never shrink it.
                                if (m_CurDecodedImageSize < m_OutBufInfo.size) {
                                    m_CurDecodedImage = null;
                                    m_CurDecodedImageSize = m_OutBufInfo.size;
                                    m_CurDecodedImage = new byte[m_CurDecodedImageSize];
                                }
                            }

                            // Bytes are copied only when the remaining count equals the array size
                            // exactly; otherwise the array keeps the previous frame's contents.
                            if ((null != m_CurDecodedImage) && (nRemaining == m_CurDecodedImageSize)) {
                                m_codecOutputBuffers[outIndex].get(m_CurDecodedImage);
                            }
                        }
                    }
                }
            }

        } catch (Exception x) {
            // Any exception after queueing maps to err_DecodeException, and the finally block
            // still returns a held output buffer to the codec.
            return err_DecodeException;
        } finally {
            // Passing true renders the frame to the surface when one was configured. This runs
            // whenever an output index was obtained, including after an exception.
            if (outIndex >= 0)
                m_Dec.releaseOutputBuffer(outIndex, true);
        }

        return noerr; //success
    }

    /**
     * Flush discards queued input and pending output; any exception is ignored. The last copied
     * frame in m_CurDecodedImage is left untouched.
     */
    public void CleanOutput(){  //try clean last output
        try {
            if (null != m_Dec)
                m_Dec.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the internal array itself, which the next successful copy overwrites. It is null
     * before the first copy and after Close.
     */
    public byte[] GetCurDecFrame() {
        if (null == m_CurDecodedImage)
            return null;
        else
            return m_CurDecodedImage;
    }
}
