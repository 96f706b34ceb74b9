/*
 * Checks DateUtils and FileUtils under Robolectric: turning a start and end time into a duration
 * or into whole seconds, rejecting text that is not a time, and sorting file paths by extension
 * and splitting them into folder, name and extension.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void durationsAndTimesAsThePlayersWriteThem() throws ParseException {
		assertEquals("00:00:01.500", DateUtils.startEnd2Duration("00:00:00.500", "00:00:02.000"));
		// A time without milliseconds or with a leading space is accepted, and the result still
		// carries milliseconds: 70 s minus 5 s gives 00:01:05.000.
		assertEquals("00:01:05.000", DateUtils.startEnd2Duration("00:00:05", " 00:01:10"));
		// The fraction is dropped, not rounded: 3600 + 120 + 5 = 3725 despite the .900.
		assertEquals(3725, DateUtils.getTimeInSecs("01:02:05.900"));
	}

	@Test(expected = ParseException.class)
	public void aTimeThatIsNoTimeIsAParseError() throws ParseException {
		DateUtils.getTimeInSecs("start time: soon");
	}

	@Test
	public void extensionRules() {
		assertTrue(FileUtils.isValidVideoExtension("/a/b.MKV"));
		assertFalse(FileUtils.isValidVideoExtension("/a/b.mp3"));
		assertTrue(FileUtils.isValidAudioExtension("/a/b.ogg"));
		assertFalse(FileUtils.isValidAudioExtension("/a/b.mp4"));
		assertTrue(FileUtils.isValidMp4Extension("/a/b.MP4"));
		assertFalse(FileUtils.isValidMp4Extension("/a/b.mkv"));
		assertTrue(FileUtils.isValidPicExtension("/a/b.jpg"));
		// A path whose extension is neither video, audio nor picture is expected to give type 3.
		assertEquals(3, FileUtils.getFileTypeFromFile("/a/b.txt"));
	}

	@Test
	public void folderAndNameSplitting() {
		assertEquals("/sd/v/", FileUtils.getInputFolderFromFilePath("/sd/v/a.b.mp4"));
		assertEquals("a.b.mp4", FileUtils.getFileNameFromFilePath("/sd/v/a.b.mp4"));
		// Only the last dot counts, so the dot inside the name a.b stays where it is.
		assertEquals("/sd/v/a.b_rotated.mp4", FileUtils.getNewPathNameAddedBeforeLastDot("/sd/v/a.b.mp4", "_rotated"));
		assertEquals("mp3", FileUtils.getExtentionFromFilePath("/sd/v/a.mp3", 1));
		assertTrue(FileUtils.isFileContainSpaces("/sd/my video.mp4"));
		assertFalse(FileUtils.isFileContainSpaces("/sd/my_video.mp4"));
	}
}
