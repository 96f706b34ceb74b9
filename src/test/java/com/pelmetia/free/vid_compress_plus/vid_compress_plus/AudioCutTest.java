/*
 * Drives the audio wizards end to end under Robolectric. Each wizard is opened from MainAct, given
 * its files through the chooser or the sound player, run with the external ffmpeg, and checked
 * with ffprobe for the output's codecs and durations. The shadow media player is given a sound
 * length instead of decoding the file. A last test checks that the wrong file kinds are refused
 * with an error dialog.
 */
package com.pelmetia.free.vid_compress_plus.vid_compress_plus;

import static com.pelmetia.free.vid_compress_plus.vid_compress_plus.EffectsWizTest.checkMenu;
import static com.pelmetia.free.vid_compress_plus.vid_compress_plus.WizardFlowTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Audio cut with the sound player, and Replace sound with a picked sound or with a cut made in Audio cut. */
public class AudioCutTest extends AppTest {

	/**
	 * ffprobe prints the container duration in seconds on a single line.
	 */
	private static double duration(File file) throws Exception {
		return Double.parseDouble(probe(file, "format=duration"));
	}

	/**
	 * One codec name per stream, in stream order, joined by spaces, e.g. "h264 mp3".
	 */
	private static String codecs(File file) throws Exception {
		return probe(file, "stream=codec_name").replace('\n', ' ');
	}

	@Test
	public void cutsTheTimesPickedInTheSoundPlayer() throws Exception {
		AudioSegmentWiz wizard = openWizard(R.id.startAudioSegmentWiz, AudioSegmentWiz.class);
		checkMenu(wizard, 32, R.string.help_31);
		// The back button is hidden when Audio cut is opened from MainAct; the Replace sound test
		// below expects it shown.
		assertEquals(View.GONE, wizard.findViewById(R.id.back_to_sound_replace_button).getVisibility());
		wizard.findViewById(R.id.prev_button1).performClick();
		// no playback here: the shadow media player is told the sound's length
		String sound = shadowOf(wizard).peekNextStartedActivity().getStringExtra("inputFilePath");
		// Registers a 3000 ms duration with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(3000, 0));
		SoundplayerActivity player = startNext(wizard, SoundplayerActivity.class);
		assertEquals("end time: 00:00:03.000", text(player, R.id.endEdit));

		setText(player, R.id.startEdit, "start time: 00:00:01.000");
		SeekBar end = (SeekBar) player.findViewById(R.id.seekBarEnd);
		// setProgress moves endPos to 1500 ms, and the explicit stop-tracking call makes the end
		// text follow it.
		end.setProgress(50);
		shadowOf(end).getOnSeekBarChangeListener().onStopTrackingTouch(end);
		player.findViewById(R.id.doneButton).performClick();

		wizard = startNext(player, AudioSegmentWiz.class);
		// Trimmed because the player passes on the space left after the label is stripped.
		assertEquals("00:00:01.000", text(wizard, R.id.start_time_edit).trim());
		assertEquals("00:00:01.500", text(wizard, R.id.end_time_edit).trim());
		runWizard(wizard);
		assertEquals("mp3", codecs(outputOf(wizard)));
		// From 1.0 s to 1.5 s leaves 0.5 s, within 0.1 s.
		assertEquals(0.5, duration(outputOf(wizard)), 0.1);
	}

	/** Opens Replace sound and picks a 3 s video with aac sound, picks/v.mp4, in the built-in chooser. */
	private SoundReplaceWiz openReplaceSoundOnAPickedVideo() throws Exception {
		SoundReplaceWiz wizard = openWizard(R.id.startSoundReplaceWiz, SoundReplaceWiz.class);
		// A 3 s video with h264 picture and aac sound, written under the sdcard root.
		File video = ffmpeg(new File(Base.sdcardRootPath, "picks/v.mp4"), "-f", "lavfi", "-i", "testsrc=s=160x120:r=10:d=3",
				"-f", "lavfi", "-i", "sine=f=1000:d=3", "-c:v", "libx264", "-c:a", "aac");
		// Switches the wizard to the chooser that chooserReturns answers.
		useBuiltInChooser(wizard);
		wizard.findViewById(R.id.select_button_sr).performClick();
		chooserReturns(wizard, video);
		return wizard;
	}

	@Test
	public void replacesThePickedVideosSoundWithThePickedSound() throws Exception {
		SoundReplaceWiz wizard = openReplaceSoundOnAPickedVideo();
		File sound = ffmpeg(new File(Base.sdcardRootPath, "picks/s.mp3"), "-f", "lavfi", "-i", "sine=f=440:d=2");
		wizard.findViewById(R.id.select_sound_button_sr).performClick();
		chooserReturns(wizard, sound);
		assertEquals("v.mp4", text(wizard, R.id.input_file_name_edit_sr));
		assertEquals("s.mp3", text(wizard, R.id.input_sound_file_name_edit_sr));

		runWizard(wizard);
		// The first run keeps h264 and mp3 and takes the 2 s of the sound; with re-encoding
		// enabled, the second run expects mpeg4 and aac.
		assertEquals("h264 mp3", codecs(outputOf(wizard)));
		assertEquals(2.0, duration(outputOf(wizard)), 0.3);
		((CheckBox) wizard.findViewById(R.id.reencode_checkbox_sr)).setChecked(true);
		runWizard(wizard);
		assertEquals("mpeg4 aac", codecs(outputOf(wizard)));
		assertEquals(2.0, duration(outputOf(wizard)), 0.3);
	}

	@Test
	public void replacesTheSoundWithACutMadeInAudioCut() throws Exception {
		SoundReplaceWiz replace = openReplaceSoundOnAPickedVideo();
		checkMenu(replace, 30, R.string.help_29);
		// Menu item 37 must ask for AudioSegmentWiz; the cut itself is then opened with the
		// button.
		replace.onOptionsItemSelected(new RoboMenuItem(37));
		assertEquals(AudioSegmentWiz.class.getName(), shadowOf(replace).getNextStartedActivity().getComponent().getClassName());
		replace.findViewById(R.id.audio_cut_button_sr).performClick();
		AudioSegmentWiz cut = startNext(replace, AudioSegmentWiz.class);
		View back = cut.findViewById(R.id.back_to_sound_replace_button);
		assertEquals(View.VISIBLE, back.getVisibility());
		// A 1 s end time, so the test expects a 1 s cut.
		setText(cut, R.id.end_time_edit, "00:00:01.000");
		((CheckBox) cut.findViewById(R.id.re_encode_audio_checkbox)).setChecked(true);
		runWizard(cut);
		File cutFile = outputOf(cut);
		assertEquals(1.0, duration(cutFile), 0.1);

		// Going back copies the cut into the demo folder as soundCutOutput.mp3; the wait lasts
		// until its size matches the cut's.
		back.performClick();
		replace = startNext(cut, SoundReplaceWiz.class);
		File copied = new File(Base.demoVideoFolder, "soundCutOutput.mp3");
		waitFor(() -> copied.length() == cutFile.length(), 10);
		assertEquals("soundCutOutput.mp3", text(replace, R.id.input_sound_file_name_edit_sr));
		assertEquals("v.mp4", text(replace, R.id.input_file_name_edit_sr));
		// The video picked earlier and its folder are still set after the round trip.
		assertEquals(Base.sdcardRootPath + "picks/", text(replace, R.id.working_folder_view_sr));
		runWizard(replace);
		assertEquals("h264 mp3", codecs(outputOf(replace)));
		// Only the audio stream's duration is checked, since the video stays 3 s long.
		assertEquals(1.0, Double.parseDouble(probe(outputOf(replace), "stream=duration", "-select_streams", "a")), 0.1);
	}

	@Test
	public void rejectsInputsOfTheWrongKind() {
		ExtractSoundWiz extract = openWizard(R.id.startSoundExWiz, ExtractSoundWiz.class);
		setText(extract, R.id.input_file_name_edit_sound, "in.mp3");
		extract.convertButton.performClick();
		// A bare name resolves against the demo folder, as the expected message shows.
		assertEquals("Not a supported video file: " + Base.demoVideoFolder + "in.mp3", errorDialogMessage());

		AudioSegmentWiz cut = openWizard(R.id.startAudioSegmentWiz, AudioSegmentWiz.class);
		setText(cut, R.id.input_file_name_edit_seg, "in.mp4");
		cut.convertButton.performClick();
		assertEquals("Not a supported audio file: " + Base.demoVideoFolder + "in.mp4", errorDialogMessage());
		// The button stays enabled, so the rejected input started no run.
		assertTrue(cut.convertButton.isEnabled());
	}
}
