/**
 * Integer maths helpers built on lookup tables: a linear congruential random generator, a sine
 * table in 1/256 units, a tangent-to-angle table for atan2, and a square-root seed table refined
 * by Newton steps. init fills all three tables and must run before sin, cos or atan2; sqrt calls
 * it itself when its table is missing. Angles are whole degrees.
 */
public final class FixedMath {
    private static int seed = (int)System.currentTimeMillis();
    private static int[] sinTable;
    private static short[] sqrtTable;
    private static boolean initialized = false;
    private static int[] atanTable;

    /**
     * Each call steps the shared seed as seed*m + m, wrapping in int, then scales its low 16 bits
     * by bound. This gives 0 to bound-1 for a positive bound and bound+1 to 0 for a negative one;
     * a bound of 0 returns 0.
     */
    public static final int random(int bound) {
        if (bound > 0) {
            seed = -1644122275 * seed - 1644122275;
            return bound * (seed & 0xFFFF) >>> 16;
        }
        seed = -1644122275 * seed - 1644122275;
        return -(-bound * (seed & 0xFFFF) >>> 16);
    }

    public static final int hypot(int x, int y) {
        int shift;
        // Both values are halved together until each fits in ±32767, so x*x + y*y stays below
        // 2^31; the root is then shifted back. Example: (65536, 0) is halved twice to (16384, 0),
        // sqrt gives 16384, and << 2 restores 65536.
        for (shift = 0; x > 32767 || x < -32767; shift++) {
            x >>= 1;
            y >>= 1;
        }
        for (; y > 32767 || y < -32767; shift++) {
            x >>= 1;
            y >>= 1;
        }
        return sqrt(x * x + y * y) << shift;
    }

    public static boolean init() {
        if (initialized) {
            return true;
        }
        int sinValue = 0;
        int cosValue = 32768;
        // step is one degree in radians scaled by 32768, about 571. Each pass rotates the cos/sin
        // pair by that step, so sinTable[i] approximates sin(i degrees) * 32768.
        long step = (32768 * 31416L << 1) / 3600000L;
        sinTable = new int[360];
        for (int i = 0; i < 360; i++) {
            sinTable[i] = sinValue;
            cosValue = (int)(cosValue - (sinValue * step >> 15));
            sinValue = (int)(sinValue + (cosValue * step >> 15));
        }
        for (int i = 0; i < 360; i++) {
            // Dividing by 128 leaves sine in 1/256 units, so sin(90) is about 256.
            sinTable[i] = sinTable[i] >> 7;
        }
        int prev = -1;
        atanTable = new int[65];
        // For each angle up to 45, the tangent is taken in 1/64 units (16384*sin/cos >> 8); 45
        // degrees gives 64. That slot and any skipped slots below it get the angle, so the 65
        // slots map tan*64 to degrees.
        for (int angle = 0; angle <= 45; angle++) {
            int ratio = 16384 * sin(angle) / sin(angle + 90);
            int idx = ratio >> 8;
            atanTable[idx] = angle;
            int k = idx - 1;
            while (k > prev) {
                atanTable[k] = angle;
                k--;
            }
            prev = idx;
        }
        atanTable[atanTable.length - 1] = 45;
        if (sqrtTable == null) {
            sqrtTable = new short[256];
            // Entry i holds floor(sqrt(i*256)), which is 16*sqrt(i), found bit by bit from 256
            // down to 1.
            for (int i = 0; i < 256; i++) {
                int n = i << 8;
                int root = 0;
                for (int bit = 256; bit != 0; bit >>= 1) {
                    root ^= bit;
                    if (root * root > n) {
                        root ^= bit;
                    }
                }
                sqrtTable[i] = (short)root;
            }
        }
        initialized = true;
        // Returns false when it built the tables and true when they already existed.
        return false;
    }

    public static int sin(int angle) {
        int index;
        // Java % keeps the sign, so negative angles use sin(-a) = -sin(a).
        if ((index = angle % 360) < 0) {
            return -sinTable[-index];
        }
        return sinTable[index];
    }

    public static int cos(int angle) {
        return sin(angle + 90);
    }

    /**
     * Angles run from the +y axis toward +x: y>0 with x=0 gives 0, x>0 with y=0 gives 90, y<0 with
     * x=0 gives 180, and x<0 with y=0 gives 270. Inputs are halved until within ±131070 so the <<
     * 14 cannot overflow. Example: y = x = 100 gives index (100<<14)/100 >> 8 = 64, whose table
     * value is 45.
     */
    public static int atan2(int y, int x) {
        while (y > 131070 || y < -131070) {
            y >>= 1;
            x >>= 1;
        }
        while (x > 131070 || x < -131070) {
            y >>= 1;
            x >>= 1;
        }
        if (y > 0) {
            if (x > 0) {
                if (y >= x) {
                    return atanTable[(x << 14) / y >> 8];
                }
                return 90 - atanTable[(y << 14) / x >> 8];
            }
            if (x < 0) {
                if (y >= -x) {
                    return 360 - atanTable[16384 * -x / y >> 8];
                }
                return 270 + atanTable[(y << 14) / -x >> 8];
            }
            return 0;
        }
        if (y < 0) {
            if (x > 0) {
                if (-y >= x) {
                    return 180 - atanTable[(x << 14) / -y >> 8];
                }
                return 90 + atanTable[16384 * -y / x >> 8];
            }
            if (x < 0) {
                if (y < x) {
                    return 180 + atanTable[(x << 14) / y >> 8];
                }
                return 270 - atanTable[(y << 14) / x >> 8];
            }
            return 180;
        }
        if (x > 0) {
            return 90;
        }
        if (x < 0) {
            return 270;
        }
        return 0;
    }

    // table estimate, refined by Newton steps for larger inputs
    public static final int sqrt(int i) {
        // Negative input returns 1.
        if (i < 0) {
            return 1;
        }
        if (sqrtTable == null) {
            init();
        }
        short[] values = sqrtTable;
        // Large inputs pick a table slot from their top bits and scale the seed by the matching
        // shift. One or two Newton steps, (x + 1 + i/x) >> 1, follow, and a final check lowers the
        // result by one if it squares past i. Example: 1048576 takes values[64] = 128, << 3 gives
        // 1024, and (1024 + 1 + 1024) >> 1 = 1024.
        if (i >= 65536) {
            if (i >= 16777216) {
                int value;
                if (i >= 268435456) {
                    if (i >= 1073741824) {
                        value = values[i >> 24] << 8;
                    } else {
                        value = values[i >> 22] << 7;
                    }
                } else if (i >= 67108864) {
                    value = values[i >> 20] << 6;
                } else {
                    value = values[i >> 18] << 5;
                }
                int first = value + 1 + i / value >> 1;
                int second = first + 1 + i / first >> 1;
                int root = second;
                if (second * second > i) {
                    root--;
                }
                return root;
            }
            int value;
            if (i >= 1048576) {
                if (i >= 4194304) {
                    value = values[i >> 16] << 4;
                } else {
                    value = values[i >> 14] << 3;
                }
            } else if (i >= 262144) {
                value = values[i >> 12] << 2;
            } else {
                value = values[i >> 10] << 1;
            }
            int first = value + 1 + i / value >> 1;
            int root = first;
            if (first * first > i) {
                root--;
            }
            return root;
        }
        int value;
        // From 256 to 65535 the scaled table seed alone is used, lowered by one if it squares past
        // i. Below 256, values[i] >> 4 is floor(sqrt(i)) directly.
        if (i >= 256) {
            if (i >= 4096) {
                if (i >= 16384) {
                    value = values[i >> 8] + 1;
                } else {
                    value = (values[i >> 6] >> 1) + 1;
                }
            } else if (i >= 1024) {
                value = (values[i >> 4] >> 2) + 1;
            } else {
                value = (values[i >> 2] >> 3) + 1;
            }
            if (value * value > i) {
                value--;
            }
            return value;
        }
        return values[i] >> 4;
    }

    /**
     * Disposes the sprite when it is non-null; null is ignored.
     */
    public static final void releaseHandle(Sprite handle) {
        if (handle != null) {
            handle.dispose();
        }
    }
}
