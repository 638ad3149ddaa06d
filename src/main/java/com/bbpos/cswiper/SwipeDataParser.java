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
                    char[] decoded = SwipeDecoder.decodeSamples(samples, samples.length, i);
                    if (decoded == null) {
                        return EMPTY_CHARS;
                    }
                    if ((i == 1 && decoded[0] == '\u00f0') || decoded[0] == '\u00ff') {
                        return decoded;
                    }
                    int length = decoded.length;
                    if ((decoded[0] == '\u0002' && length >= 13)
                            || (decoded[0] == '\u0006' && length >= 5)
                            || (decoded[0] == '1' && length >= 176)
                            || (decoded[0] == '4' && length >= 174)
                            || (decoded[0] == '6' && length >= 168)
                            || (decoded[0] == '8' && length >= 168)
                            || (decoded[0] == '9' && length >= 188)
                            || (decoded[0] == '@' && length >= 179)) {
                        return decoded;
                    }
                    leadingChars[i - 1] = decoded[0];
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
        return frame[0] == '\u00f0';
    }

    static boolean isAckFrame(char[] frame) {
        return frame[0] == '\u0006';
    }

    static CSwiperController.DecodeResult toDecodeResult(char c) {
        CSwiperController.DecodeResult decodeResult;
        if (c == '\u00fd') {
            decodeResult = CSwiperController.DecodeResult.DECODE_COMM_ERROR;
        } else if (c == '\u00fe') {
            decodeResult = CSwiperController.DecodeResult.DECODE_CRC_ERROR;
        } else if (c != '\u00ff') {
            decodeResult = CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
        } else {
            decodeResult = CSwiperController.DecodeResult.DECODE_SWIPE_FAIL;
        }
        return decodeResult;
    }

    static String firstByteToHex(char[] frame) {
        return Integer.toString((frame[0] & 255) + 256, 16).substring(1);
    }

    static String extractKsn(char[] frame) {
        int length = 8;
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
                length = 10;
                offset = 9;
            } else if (frame[0] == '1' || frame[0] == '6' || frame[0] == '8') {
                length = 10;
                offset = 35;
            } else if (frame[0] == '9') {
                offset = 17;
            } else if (frame[0] == '@') {
                length = 10;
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
            length = ((((((getTrack2Length(frame) + 1) / 2) + ((getTrack3Length(frame) + 1) / 2)) + 4) + 7) / 8) << 3;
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

    static int getTrack1Length(char[] frame) {
        return !((frame[0] == '1' || frame[0] == '6' || frame[0] == '8') && 46 <= frame.length) ? 0 : frame[45];
    }

    static int getTrack2Length(char[] frame) {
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

    static int getTrack3Length(char[] frame) {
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
            if (7 > frame.length) {
                return result;
            }
            result = "";
            // Digits hidden between the six leading and four trailing BCD digits
            int maskedCount = (frame[1] - 6) - 4;
            for (int j = 0; j < 3; j++) {
                result += (char) (((frame[j + 2] & 240) >> 4) + 48);
                result += (char) ((frame[j + 2] & 15) + 48);
            }
            for (int j = 0; j < maskedCount; j++) {
                result += 'X';
            }
            for (int j = 0; j < 2; j++) {
                result += (char) (((frame[j + 5] & 240) >> 4) + 48);
                result += (char) ((frame[j + 5] & 15) + 48);
            }
        } else if (frame[0] == '@') {
            if (2 > frame.length) {
                return result;
            }
            int digitCount = frame[1];
            if (((digitCount + 1) / 2) + 2 > frame.length) {
                return result;
            }
            result = "";
            for (int j = 0; j < digitCount; j++) {
                if (j % 2 == 0) {
                    result += (char) (((frame[(j / 2) + 2] & 240) >> 4) + 48);
                } else {
                    result += (char) ((frame[(j / 2) + 2] & 15) + 48);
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
        StringBuilder expiry = new StringBuilder();
        expiry.append((char) (((frame[i + 1] & 240) >> 4) + 48));
        expiry.append((char) ((frame[i + 1] & 15) + 48));
        expiry.append((char) (((frame[i] & 240) >> 4) + 48));
        expiry.append((char) ((frame[i] & 15) + 48));
        return expiry.toString();
    }

    static String getCardholderName(char[] frame) {
        if (frame[0] == '1' || frame[0] == '6' || frame[0] == '8') {
            if (35 > frame.length) {
                return "";
            }
            String result = "";
            for (int i = 0; i < 26; i++) {
                result += frame[i + 9];
            }
            int indexOf = result.indexOf("^");
            return indexOf != -1 ? result.substring(0, indexOf) : result;
        }
        return "";
    }
}
