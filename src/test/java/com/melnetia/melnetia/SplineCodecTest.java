package com.melnetia.melnetia;

import static org.junit.Assert.*;

import org.junit.Test;

public class SplineCodecTest {

    /** A stored route spline (width 1000, height 750, then four points) as the server encodes it for this device key. */
    @Test
    public void decodesTheSizeAndPointsOfARouteSplineWithTheDeviceKey() {
        String key = "0123456789abcdef";
        byte[] spline = SplineCodec.hexToBytes("e881bb4041002f040d01c800c2089202a4812800");
        assertEquals(1000, SplineCodec.decodeByte(spline, 0, key));
        assertEquals(750, SplineCodec.decodeByte(spline, 2, key));
        int[] points = new int[8];
        for (int p = 0; p < 4; p++) {
            points[2 * p] = SplineCodec.decodeEvenByte(spline, p, key);
            points[2 * p + 1] = SplineCodec.decodeOddByte(spline, p, key);
        }
        assertArrayEquals(new int[]{20, 700, 525, 50, 300, 330, 932, 10}, points);
    }
}
