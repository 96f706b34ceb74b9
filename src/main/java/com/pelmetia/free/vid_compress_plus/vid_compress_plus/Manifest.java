/*
 * Holds the package-qualified C2D_MESSAGE permission name as a string constant.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelmetia.free.vid_compress_plus.vid_compress_plus.permission.C2D_MESSAGE";
    }
}
