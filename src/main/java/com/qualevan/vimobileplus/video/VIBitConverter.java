/*
 * Converts between 16-, 32- and 64-bit integers and their byte sequences in either byte order,
 * with getBytes encoding into a new array and the to* methods decoding from a caller-supplied
 * array at a start index. In every method, FLAG_BIGENDIAN selects big-endian order and any other
 * flag value, not only FLAG_LITTLEENDIAN, falls through to the default branch and gives
 * little-endian order.
 */
package com.qualevan.vimobileplus.video;

@SuppressWarnings("ALL")
public class VIBitConverter {
    public static final int FLAG_BIGENDIAN = 16;//0x10;
    public static final int FLAG_LITTLEENDIAN = 17;//0x11;

    /**** Encode *****/

    public static byte[] getBytes(short value, int flag) {
        byte[] data = new byte[2];
        switch (flag) {
            case FLAG_BIGENDIAN:
                data[0] = (byte) ((value >> 8) & 0x00ff);
                data[1] = (byte) (value & 0x00ff);
                break;
            default:
                data[1] = (byte) ((value >> 8) & 0x00ff);
                data[0] = (byte) (value & 0x00ff);
                break;
        }
        return data;
    }

    /**
     * Same layout at four bytes: 0x11223344 big-endian gives {0x11, 0x22, 0x33, 0x44};
     * little-endian reverses it. The arithmetic shift copies the sign bit, but the 0xff mask
     * discards it before each byte is stored.
     */
    public static byte[] getBytes(int value, int flag) {
        byte[] data = new byte[4];
        switch (flag) {
            case FLAG_BIGENDIAN:
                data[0] = (byte) ((value >> 24) & 0x000000ff);
                data[1] = (byte) ((value >> 16) & 0x000000ff);
                data[2] = (byte) ((value >> 8) & 0x000000ff);
                data[3] = (byte) (value & 0x000000ff);
                break;
            default:
                data[3] = (byte) ((value >> 24) & 0x000000ff);
                data[2] = (byte) ((value >> 16) & 0x000000ff);
                data[1] = (byte) ((value >> 8) & 0x000000ff);
                data[0] = (byte) (value & 0x000000ff);
                break;
        }
        return data;
    }

    public static byte[] getBytes(long value, int flag) {
        byte[] data = new byte[8];
        switch (flag) {
            case FLAG_BIGENDIAN:
                data[0] = (byte) ((value >> 56) & 0x00000000000000ff);
                data[1] = (byte) ((value >> 48) & 0x00000000000000ff);
                data[2] = (byte) ((value >> 40) & 0x00000000000000ff);
                data[3] = (byte) ((value >> 32) & 0x00000000000000ff);
                data[4] = (byte) ((value >> 24) & 0x00000000000000ff);
                data[5] = (byte) ((value >> 16) & 0x00000000000000ff);
                data[6] = (byte) ((value >> 8) & 0x00000000000000ff);
                data[7] = (byte) (value & 0x00000000000000ff);
                break;
            default:
                data[7] = (byte) ((value >> 56) & 0x00000000000000ff);
                data[6] = (byte) ((value >> 48) & 0x00000000000000ff);
                data[5] = (byte) ((value >> 40) & 0x00000000000000ff);
                data[4] = (byte) ((value >> 32) & 0x00000000000000ff);
                data[3] = (byte) ((value >> 24) & 0x00000000000000ff);
                data[2] = (byte) ((value >> 16) & 0x00000000000000ff);
                data[1] = (byte) ((value >> 8) & 0x00000000000000ff);
                data[0] = (byte) (value & 0x00000000000000ff);
                break;
        }
        return data;
    }

    /**** Decode *****/

    public static short toShort(byte[] data, int start, int flag) {
        short val = 0;
        switch (flag) {
            case FLAG_BIGENDIAN:
                val = (short) ((data[start] & 0xff) << 8 | (data[start + 1] & 0xff));
                break;
            default:
                val = (short) ((data[start + 1] & 0xff) << 8 | (data[start] & 0xff));
                break;
        }
        return val;
    }

    /**
     * Needs four readable bytes from start. A high byte of 0x80 or more yields a negative int,
     * because bit 31 is set and no further masking happens.
     */
    public static int toInt(byte[] data, int start, int flag) {
        int val = 0;
        switch (flag) {
            case FLAG_BIGENDIAN:
                val = ((data[start] & 0xff) << 24 | (data[start + 1] & 0xff) << 16 | (data[start + 2] & 0xff) << 8 | (data[start + 3] & 0xff));
                break;
            default:
                val = ((data[start + 3] & 0xff) << 24 | (data[start + 2] & 0xff) << 16 | (data[start + 1] & 0xff) << 8 | (data[start] & 0xff));
                break;
        }
        return val;
    }

    public static long toLong(byte[] data, int start, int flag) {
        long val = 0;
        switch (flag) {
            // Each byte is cast to long before shifting, because an int shift uses only the low
            // five bits of the distance: a shift by 56 on an int would act as a shift by 24. Eight
            // bytes from start must be in range.
            case FLAG_BIGENDIAN:
                val = (((long) (data[start] & 0xff)) << 56
                        | ((long) (data[start + 1] & 0xff)) << 48
                        | ((long) (data[start + 2] & 0xff)) << 40
                        | ((long) (data[start + 3] & 0xff)) << 32
                        | ((long) (data[start + 4] & 0xff)) << 24
                        | ((long) (data[start + 5] & 0xff)) << 16
                        | ((long) (data[start + 6] & 0xff)) << 8
                        | (((long) (data[start + 7])) & 0xff));
                break;
            default:
                val = (((long) (data[start + 7] & 0xff)) << 56
                        | ((long) (data[start + 6] & 0xff)) << 48
                        | ((long) (data[start + 5] & 0xff)) << 40
                        | ((long) (data[start + 4] & 0xff)) << 32
                        | ((long) (data[start + 3] & 0xff)) << 24
                        | ((long) (data[start + 2] & 0xff)) << 16
                        | ((long) (data[start + 1] & 0xff)) << 8
                        | (((long) (data[start])) & 0xff));
                break;
        }
        return val;
    }

}
