package com.bbpos.cswiper;

import android.os.Build;

final class SwipeDataParser {
    private static final int[] ATTEMPT_INDEXES = new int[]{1, 2, 3};
    private static final char[] EMPTY_CHARS = new char[0];

    private static String bytesToHex(byte[] bytes) {
        String hex = "";
        if (bytes != null) {
            StringBuilder stringBuilder = new StringBuilder(bytes.length);
            for (byte b : bytes) {
                stringBuilder.append(Integer.toString((b & 255) + 256, 16).substring(1));
            }
            hex = stringBuilder.toString();
        }
        return hex;
    }

    static char[] findValidFrame(short[] samples) {
        char[] frame;
        if (samples == null) {
            frame = EMPTY_CHARS;
        } else {
            // Leading character of each attempt that did not yield a complete frame
            char[] leadingChars = new char[3];
            try {
                for (int i : ATTEMPT_INDEXES) {
                    char[] decodeSamples = SwipeDecoder.decodeSamples(samples, samples.length, i);
                    if (decodeSamples == null) {
                        return EMPTY_CHARS;
                    }
                    if ((i == 1 && decodeSamples[0] == 'ð') || decodeSamples[0] == 'ÿ') {
                        return decodeSamples;
                    }
                    int length = decodeSamples.length;
                    if ((decodeSamples[0] == '\u0002' && length >= 13)
                            || (decodeSamples[0] == '\u0006' && length >= 5)
                            || (decodeSamples[0] == '1' && length >= 176)
                            || (decodeSamples[0] == '4' && length >= 174)
                            || (decodeSamples[0] == '6' && length >= 168)
                            || (decodeSamples[0] == '8' && length >= 168)
                            || (decodeSamples[0] == '9' && length >= 188)
                            || (decodeSamples[0] == '@' && length >= 179)) {
                        return decodeSamples;
                    }
                    if (decodeSamples != null && decodeSamples.length > 0) {
                        leadingChars[i - 1] = decodeSamples[0];
                    }
                }
            } catch (Exception unused) {
                return EMPTY_CHARS;
            }
            // No complete frame: report the leading character of one attempt, chosen by manufacturer
            frame = new char[1];
            if (Build.MANUFACTURER.equalsIgnoreCase("motorola")) {
                frame[0] = leadingChars[1];
            } else {
                frame[0] = leadingChars[0];
            }
        }
        return frame;
    }

    static boolean isSuccessFrame(char[] frame) {
        return frame[0] == 'ð';
    }

    static boolean isAckFrame(char[] frame) {
        return frame[0] == '\u0006';
    }

    static CSwiperController.DecodeResult toDecodeResult(char c) {
        CSwiperController.DecodeResult decodeResult;
        if (c == 'ý') {
            decodeResult = CSwiperController.DecodeResult.DECODE_COMM_ERROR;
        } else if (c == 'þ') {
            decodeResult = CSwiperController.DecodeResult.DECODE_CRC_ERROR;
        } else if (c != 'ÿ') {
            decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
        } else {
            decodeResult = CSwiperController.DecodeResult.DECODE_SWIPE_FAIL;
        }
        return decodeResult;
    }

    static String firstByteToHex(char[] frame) {
        return new String(Integer.toString((frame[0] & 255) + 256, 16).substring(1));
    }

    static String extractHexField(char[] frame) {
        char length = '\b';
        final int offset;
        if (frame[0] == '\u0002') {
            // A declared length of 0x10 falls back to the default of 8
            char declaredLength = frame[1];
            if (declaredLength == 16) {
                declaredLength = 8;
            }
            offset = 2;
            length = declaredLength;
        } else {
            if (frame[0] == '4') {
                length = '\n';
                offset = 9;
            } else if (frame[0] == '1' || frame[0] == '6' || frame[0] == '8') {
                length = '\n';
                offset = 35;
            } else if (frame[0] == '9') {
                offset = 17;
            } else if (frame[0] == '@') {
                length = '\n';
                offset = 14;
            } else {
                return "";
            }
        }
        if (length + offset > frame.length) {
            return "";
        }
        byte[] bytes = new byte[length];
        for (int j = offset; j < offset + length; j++) {
            bytes[j - offset] = (byte) frame[j];
        }
        return bytesToHex(bytes);
    }

    static String extractEncryptedTrack(char[] frame) {
        int offset = 47;
        int length = 152;
        if (frame[0] == '1') {
            length = 128;
        } else if (frame[0] == '4') {
            offset = 21;
        } else if (frame[0] == '6' || frame[0] == '8') {
            length = 120;
        } else if (frame[0] == '9') {
            offset = 35;
            // Both track lengths in bytes plus 4, rounded up to a multiple of 8
            length = ((((((getPrimaryCounterByte(frame) + 1) / 2) + ((getSecondaryCounterByte(frame) + 1) / 2)) + 4) + 7) / 8) << 3;
        } else if (frame[0] == '@') {
            offset = 26;
        } else {
            return "";
        }
        if (length + offset > frame.length) {
            return "";
        }
        byte[] bytes = new byte[length];
        for (int j = offset; j < offset + length; j++) {
            bytes[j - offset] = (byte) frame[j];
        }
        return bytesToHex(bytes);
    }

    static int getStatusByte(char[] frame) {
        return !((frame[0] == '1' || frame[0] == '6' || frame[0] == '8') && 46 <= frame.length) ? 0 : frame[45];
    }

    static int getPrimaryCounterByte(char[] frame) {
        final int i;
        if (frame[0] == '1' || frame[0] == '6' || frame[0] == '8') {
            i = 46;
        } else if (frame[0] == '4') {
            i = 19;
        } else if (frame[0] == '9') {
            i = 33;
        } else if (frame[0] == '@') {
            i = 24;
        } else {
            return 0;
        }
        return i + 1 > frame.length ? 0 : frame[i];
    }

    static int getSecondaryCounterByte(char[] frame) {
        final int i;
        if (frame[0] == '4') {
            i = 20;
        } else if (frame[0] == '9') {
            i = 34;
        } else if (frame[0] == '@') {
            i = 25;
        } else {
            return 0;
        }
        return i + 1 > frame.length ? 0 : frame[i];
    }

    static String getDeviceIdHex(char[] frame) {
        if (frame[0] != '9' || 17 > frame.length) {
            return "";
        }
        byte[] bytes = new byte[8];
        for (int i = 9; i < 17; i++) {
            bytes[i - 9] = (byte) frame[i];
        }
        return bytesToHex(bytes);
    }

    static String getMaskedCardNumber(char[] frame) {
        String result = "";
        if (frame[0] == '1' || frame[0] == '4' || frame[0] == '6' || frame[0] == '8' || frame[0] == '9') {
            if (5 > frame.length || 7 > frame.length) {
                return result;
            }
            StringBuilder stringBuilder;
            result = new String();
            // Digits hidden between the six leading and four trailing BCD digits
            int maskedCount = (frame[1] - 6) - 4;
            for (int j = 0; j < 3; j++) {
                stringBuilder = new StringBuilder(String.valueOf(result));
                stringBuilder.append((char) (((frame[j + 2] & 240) >> 4) + 48));
                stringBuilder = new StringBuilder(String.valueOf(stringBuilder.toString()));
                stringBuilder.append((char) ((frame[j + 2] & 15) + 48));
                result = stringBuilder.toString();
            }
            for (int j = 0; j < maskedCount; j++) {
                stringBuilder = new StringBuilder(String.valueOf(result));
                stringBuilder.append('X');
                result = stringBuilder.toString();
            }
            for (int j = 0; j < 2; j++) {
                stringBuilder = new StringBuilder(String.valueOf(result));
                stringBuilder.append((char) (((frame[j + 5] & 240) >> 4) + 48));
                stringBuilder = new StringBuilder(String.valueOf(stringBuilder.toString()));
                stringBuilder.append((char) ((frame[j + 5] & 15) + 48));
                result = stringBuilder.toString();
            }
        } else if (frame[0] == '@') {
            if (frame[0] != '@' || 2 > frame.length) {
                return result;
            }
            int digitCount = frame[1];
            if (((digitCount + 1) / 2) + 2 > frame.length) {
                return result;
            }
            result = new String();
            for (int j = 0; j < digitCount; j++) {
                StringBuilder stringBuilder2;
                if (j % 2 == 0) {
                    stringBuilder2 = new StringBuilder(String.valueOf(result));
                    stringBuilder2.append((char) (((frame[(j / 2) + 2] & 240) >> 4) + 48));
                    result = stringBuilder2.toString();
                } else {
                    stringBuilder2 = new StringBuilder(String.valueOf(result));
                    stringBuilder2.append((char) ((frame[(j / 2) + 2] & 15) + 48));
                    result = stringBuilder2.toString();
                }
            }
        }
        return result;
    }

    static String getExpiryDate(char[] frame) {
        final int i;
        if (frame[0] == '1' || frame[0] == '4' || frame[0] == '6' || frame[0] == '8' || frame[0] == '9') {
            i = 7;
        } else if (frame[0] != '@') {
            return "";
        } else {
            i = 12;
        }
        if (i + 2 > frame.length) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder(String.valueOf(new String()));
        stringBuilder.append((char) (((frame[i + 1] & 240) >> 4) + 48));
        stringBuilder = new StringBuilder(String.valueOf(stringBuilder.toString()));
        stringBuilder.append((char) ((frame[i + 1] & 15) + 48));
        StringBuilder stringBuilder2 = new StringBuilder(String.valueOf(stringBuilder.toString()));
        stringBuilder2.append((char) (((frame[i] & 240) >> 4) + 48));
        stringBuilder = new StringBuilder(String.valueOf(stringBuilder2.toString()));
        stringBuilder.append((char) ((frame[i] & 15) + 48));
        return stringBuilder.toString();
    }

    static String getCardholderName(char[] frame) {
        if (frame[0] == '1' || frame[0] == '6' || frame[0] == '8') {
            if (35 > frame.length) {
                return "";
            }
            String result = new String();
            for (int i = 0; i < 26; i++) {
                StringBuilder stringBuilder = new StringBuilder(String.valueOf(result));
                stringBuilder.append(frame[i + 9]);
                result = stringBuilder.toString();
            }
            int indexOf = result.indexOf("^");
            return indexOf != -1 ? result.substring(0, indexOf) : result;
        }
        return "";
    }
}
