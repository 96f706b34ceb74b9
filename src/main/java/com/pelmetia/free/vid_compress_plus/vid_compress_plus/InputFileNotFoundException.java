/*
 * Checked exception type that adds no members beyond those of Exception.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

public class InputFileNotFoundException extends Exception {

}
