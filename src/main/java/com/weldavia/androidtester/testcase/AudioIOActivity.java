/*
 * Abstract base for audio test activities that records microphone input to WAV files and plays
 * synthesized stereo tones. Recording starts the prepared AudioRecord and a background thread that
 * reads 16-bit samples while isRecording is set; stopRecording clears the flag and joins the
 * thread, which by then has wrapped the PCM in a WAV header and saved it under currentFile. For
 * playback, createTemporaryWavFile writes a tone built from leftFrequencies and rightFrequencies,
 * prepareMplayer loads the file in mTempWavFile into a looping MediaPlayer, and startPlayback
 * starts it on a new thread. The playback paths release the shared semaphore when they finish.
 */
package com.weldavia.androidtester.testcase;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class AudioIOActivity extends TestCaseActivity {

	public class WavGenerator {
		public byte[] convertToWav(final byte[] audio, int samplerate, int numChannels, int bitsPerSample) {
			// The sample count assumes 2 bytes per sample, so 4096 bytes of stereo audio give
			// 4096/2/2 = 1024 samples. The header and audio are then copied into one array.
			final byte[] header = generateHeader(samplerate,(short)numChannels, audio.length /numChannels/2, (short)bitsPerSample);
			byte[] wavfile = new byte[header.length + audio.length];
			System.arraycopy(header, 0, wavfile, 0, header.length);
			System.arraycopy(audio, 0, wavfile, header.length, audio.length);
			return wavfile;
		}

		private byte[] generateHeader(int samplerate, short numChannels, int numSamples, short bitsPerSample) {
			//Typical values for the header. All in little endian
			short audioFormat = 1; // PCM, non compressed
			short subChunk1Size = 16; // 16 for PCM
			// For 1024 stereo 16-bit samples, the data size is 1024*2*16/8 = 4096 bytes and the
			// chunk size is 16+8+4+4096+8 = 4132. At 44100 Hz the byte rate is 176400 and the
			// block align is 4.
			int subChunk2Size = (numSamples * numChannels * bitsPerSample / 8);
			int byteRate = samplerate * numChannels * bitsPerSample / 8;
			short blockAlign =(short) (numChannels * bitsPerSample / 8);
			int chunkSize = subChunk1Size + 8 + 4 + (subChunk2Size + 8);

			Log.d(TAG, "Subchunk 1 size is " + String.valueOf(subChunk1Size));
			Log.d(TAG, "Subchunk 2 size is " + String.valueOf(subChunk2Size));
			Log.d(TAG, "Chunk size is " + String.valueOf(chunkSize));
			Log.d(TAG, "Bits per sample is " + String.valueOf(bitsPerSample));
			Log.d(TAG, "Num channels is " + String.valueOf(numChannels));
			Log.d(TAG, "Num of samples is " + String.valueOf(numSamples));
			Log.d(TAG, "Block align is " + String.valueOf(blockAlign));
			Log.d(TAG, "Byte rate is " + String.valueOf(byteRate));
			// The header is always 44 bytes, and the ByteBuffer's byte order only changes how the
			// multi-byte fields are written.
			ByteBuffer header = ByteBuffer.allocate(44);
			header.order(ByteOrder.LITTLE_ENDIAN);
			// "RIFF"
			header.put((byte)82);
			header.put((byte)73);
			header.put((byte)70);
			header.put((byte)70);
			header.putInt(chunkSize);
			// "WAVE"
			header.put((byte)87);
			header.put((byte)65);
			header.put((byte)86);
			header.put((byte)69);
			// "fmt "
			header.put((byte)102);
			header.put((byte)109);
			header.put((byte)116);
			header.put((byte)32);
			header.putInt(subChunk1Size);
			header.putShort(audioFormat);
			header.putShort(numChannels);
			header.putInt(samplerate);
			header.putInt(byteRate);
			header.putShort(blockAlign);
			header.putShort(bitsPerSample);
			// "data"
			header.put((byte)100);
			header.put((byte)97);
			header.put((byte)116);
			header.put((byte)97);
			header.putInt(subChunk2Size);
			return header.array();
		}
	}

	private final String mPlayerAudioFileName = "sample.wav";
	private final String mPythiaFolder = "/PythiaAppFolder";
	protected ProgressDialog progressDialog;
	protected AudioRecord mAudioRecord = null;
	protected volatile boolean isRecording = false;
	protected Thread recordingThread = null;
	protected boolean playbackOn = false;
	/**
	 * The recorder and the speaker both use 44100 Hz. That rate goes into every WAV header and
	 * into the tone math.
	 */
	protected static final int RECORDER_SAMPLERATE = 44100;
	protected static final int SPEAKER_SAMPLERATE = 44100;
	protected static final int CHANNELS = 2;
	/**
	 * Each read fills 1024 shorts, which become 2048 bytes of little-endian audio.
	 */
	protected static final int BUFFER_ELEMENTS = 1024;
	protected static final int BYTES_PER_ELEMENT = 2;
	/**
	 * The duration is in seconds and is truncated to a whole number before it becomes a sample
	 * count.
	 */
	protected double duration = 10;
	protected AudioTrack audioTrack;
	/**
	 * Passed to MediaPlayer and AudioManager as the audio stream type for playback.
	 */
	protected int streamSource ;
	protected double [] leftFrequencies;
	protected double [] rightFrequencies;
	protected String currentFile;
	/**
	 * A fair semaphore with one permit, which the playback methods release when they finish.
	 */
	protected Semaphore semaphore = new Semaphore(1, true);
	protected MediaPlayer mPlayer = null;
	protected ArrayList<String> recordedFiles;
	protected File mTempWavFile = null;




	/**
	 * mAudioRecord must already be set up before this is called. The recording thread captures
	 * numChannels so the WAV header matches the recorded layout.
	 */
	protected void startRecording(final int numChannels) {
		progressDialog = ProgressDialog.show(this, "Recording", "Waiting for continue");

		isRecording = true;
		try {
			mAudioRecord.startRecording();
			recordingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					writeAudioDataToFile(BUFFER_ELEMENTS, numChannels);
				}
			}, "AudioRecorder Thread");
			recordingThread.start();
		}
		catch (IllegalStateException e) {
			Log.e(TAG, "Unable to start audio recording");
			Log.e(TAG, e.toString());
		}

	}

	//convert short to byte
	protected void writeAudioDataToFile(int numSamples, int numChannels) {
		short sData[] = new short[numSamples];
		ByteArrayOutputStream audioStream = new ByteArrayOutputStream();
		int count = 0;
		// isRecording is volatile, so this thread sees it when stopRecording clears it, and leaves
		// the loop. Each pass appends one full buffer, and count records how many passes were
		// made.
		while (isRecording) {
			mAudioRecord.read(sData, 0, numSamples);
			ByteBuffer leBuffer = ByteBuffer.allocate(sData.length*2);
			leBuffer.order(ByteOrder.LITTLE_ENDIAN);
			for (short s: sData) {
				leBuffer.putShort(s);
			}
			try {
				audioStream.write(leBuffer.array());
			} catch (IOException e) {
				Log.e(TAG, "Error when writing audio stream");
				e.printStackTrace();
			}
			count++;
		}
		try {
			audioStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Log.d(TAG, "Recorded loops: "+ count);
		final byte[] audiobytes = audioStream.toByteArray();
		// All the captured bytes are held in memory until recording stops. Only then are they
		// written, with 16 bits per sample.
		final byte[] wavfile = new WavGenerator().convertToWav(audiobytes, RECORDER_SAMPLERATE, numChannels, 16);
		try {
			// MODE_PRIVATE replaces any earlier file with the same currentFile name.
			final FileOutputStream os = openFileOutput(currentFile, Context.MODE_PRIVATE);
			os.write(wavfile);
			os.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found when making mic data");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "IOException in wav file reading or writing");
			e.printStackTrace();
		}

	}

	protected void stopRecording() {
		Log.d(TAG, "stopping record");
		// Cleared first so the recording thread leaves its loop and writes the file. It is joined
		// before the recorder is stopped, so its last read gets whole samples.
		isRecording = false;
		if (recordingThread != null) {
			try {
				recordingThread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "Interrupted while waiting for the recording thread");
			}
		}

		if (mAudioRecord != null) {
			try {
				mAudioRecord.stop();
				mAudioRecord.release();
			}
			catch (IllegalStateException e) {
				Log.e(TAG, "Unable to stop audio recording");
				Log.e(TAG, e.toString());
			}
			// Clearing the recorder means a new AudioRecord must be assigned before startRecording
			// is called again.
			mAudioRecord = null;
			recordingThread = null;
		}
		if (progressDialog != null)     	progressDialog.cancel();
	}

	/**
	 * mPlayer must already be prepared, for example by prepareMplayer. The player is started on a
	 * separate thread so that waiting for a message reply does not block the caller.
	 */
	protected void startPlayback(final float streamVolCoeff, final String messageId) {
		playbackOn = true;
		Log.d(TAG, "Init playback");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Thread running");
				try {
					playSound(streamVolCoeff, messageId);
				} catch (IllegalStateException e) {
					Log.e(TAG, "Unable to play audio");
					Log.e(TAG, e.toString());
				}
			}
		}).start();
		Log.d(TAG, "Is mplayer playing " + mPlayer.isPlaying());
	}

	/**
	 * Releases the player and hands back a semaphore permit, whether or not a player existed.
	 */
	protected void stopPlayback() {
		playbackOn = false;
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		} else {
			Log.w(TAG, "try to release mPlayer which is null");
		}
		semaphore.release();
		Log.d(TAG, "semaphore released in stopPlayback");
	}

	/**
	 * Maps 1 and 2 to the AudioRecord channel masks. Any other count is returned unchanged.
	 */
	protected int numInputChannelsToKey(int numChannels) {
		switch(numChannels) {
		case 1:
			return AudioFormat.CHANNEL_IN_MONO;
		case 2:
			return AudioFormat.CHANNEL_IN_STEREO;
		default:
			return numChannels;
		}

	}
	// interleaves the 16 bit samples of both channels
	public byte[] combineChannels(byte [] left, byte[] right, int len) {
		byte[] result = new byte[len * 2];
		for (int i = 0; i < len; i+=2) {
			result[i*2 + 0] = left[i];
			result[i*2 + 1] = left[i+1];
			result[i*2 + 2] = right[i];
			result[i*2 + 3] = right[i+1];
		}
		return result;
	}
	public byte[] genTone(int numSamples, double [] frequencies){
		double[] sample = new double[numSamples];
		byte[] generatedSnd = new byte[numSamples * 2];

		for (double freq: frequencies) {
			for (int i = 0; i < numSamples; ++i) {
				// This is sin(2π·freq·i/44100), so a 441 Hz tone repeats every 100 samples. Each
				// frequency adds its own sine into the same sample.
				sample[i] += Math.sin(i * 2 * Math.PI / (SPEAKER_SAMPLERATE /freq));
			}
		}

		int idx = 0;
		for (final double dVal: sample) {
			// scale to maximum amplitude
			final short val = (short) ((dVal * Short.MAX_VALUE) / frequencies.length);
			// in 16 bit wav PCM, first byte is the low order byte
			generatedSnd[idx++] = (byte) (val & 0x00ff);
			generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
		}
		Log.d(TAG, String.valueOf(generatedSnd.length));
		return generatedSnd;
	}

	public byte[] createStereoTone() {
		// With duration 10, each channel gets 441000 samples, or 882000 bytes. The interleaved
		// result is 1764000 bytes.
		final int numSamples = ((int)duration)*SPEAKER_SAMPLERATE;
		Log.d(TAG, String.valueOf(leftFrequencies.length));
		Log.d(TAG, String.valueOf(rightFrequencies.length));
		final byte[] leftTone = genTone(numSamples, leftFrequencies);
		final byte[] rightTone = genTone(numSamples, rightFrequencies);
		return combineChannels(leftTone,rightTone,numSamples*2);
	}


	/**
	 * Plays a raw resource on a loop instead of a generated file. Any failure is only logged, and
	 * the semaphore is released either way.
	 */
	protected void playDebugSound(final Integer resourceId, float streamVolCoeff,  int playbackLength) {

		// turn on the flag
		playbackOn = true;

		try {
			mPlayer = MediaPlayer.create(this, resourceId);
			mPlayer.setVolume(streamVolCoeff, streamVolCoeff);
			mPlayer.setLooping(true);
			Log.d(TAG, "Created media player.");
			mPlayer.start();
		}catch (final Exception e) {
			Log.e(TAG, "IOException when playing MediaPlayer", e);
		}

		// release the semaphore
		semaphore.release();
		Log.d(TAG, "semaphore released in playSound");
	}

	File createTemporaryWavFile(final int numChannels) {
		final byte [] sound = createStereoTone();
		final byte[] wavfile = new WavGenerator().convertToWav(sound, SPEAKER_SAMPLERATE, numChannels, 16);


		// The tone file lives in a folder on external storage, which is created if it is missing.
		final File appDirectory = new File(Environment.getExternalStorageDirectory() + mPythiaFolder);

		if (!appDirectory.exists()) {
			Log.d(TAG, "app dir does not exist, creating directory");
			appDirectory.mkdirs();
		}
		final File tempWavFile = new File(appDirectory, mPlayerAudioFileName);
		try {
			if(!tempWavFile.exists()) {
				tempWavFile.createNewFile();
			}
			// The stream opens without append, so any earlier sample.wav is overwritten. The File
			// is returned even when writing failed.
			final FileOutputStream os = new FileOutputStream(tempWavFile, false);
			Log.d(TAG, "length of wavFile is " + wavfile.length);
			os.write(wavfile);
			os.flush();
			os.close();
		} catch (final FileNotFoundException e) {
			Log.e(TAG, "File not found when making mic data");
			e.printStackTrace();
		} catch (final IOException e) {
			Log.e(TAG, "IOException when making wav file");
			e.printStackTrace();
		}
		return tempWavFile;
	}

	public void prepareMplayer(final float streamVolCoeff){
		mPlayer = new MediaPlayer();
		if (mPlayer == null) {
			Log.w(TAG, "MediaPlayer creation failed");
			semaphore.release();
			Log.d(TAG, "semaphore released in playSound");
			return;
		}
		try {
			@SuppressWarnings("resource")
			final
			FileInputStream inputStream = new FileInputStream(mTempWavFile);
			mPlayer.reset();
			mPlayer.setAudioStreamType(streamSource);
			mPlayer.setDataSource(inputStream.getFD());
			// The stream is closed right after setDataSource, before prepare is called.
			inputStream.close();
			mPlayer.prepare();
			mPlayer.setLooping(true);
			final AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			final int maxVolume = mAudioManager.getStreamMaxVolume(streamSource);
			// The stream is set to its maximum volume with no flags. The per-player volume below
			// then scales output by streamVolCoeff.
			mAudioManager.setStreamVolume(streamSource,
					maxVolume,
					0);
			Log.d(TAG, "Preset mplayer volume to " + streamVolCoeff);
			mPlayer.setVolume(streamVolCoeff, streamVolCoeff);
		}catch (final Exception e) {
			Log.e(TAG, "Exception when preparing MediaPlayer");
			e.printStackTrace();
		}
	}

	private void playSound(final float streamVolCoeff,final  String messageId) {


		try {
			Log.d(TAG, "Set mplayer volume to " + streamVolCoeff);
			mPlayer.setVolume(streamVolCoeff, streamVolCoeff);
			mPlayer.start();
		} catch (final Exception e) {
			Log.e(TAG, "IOException when playing MediaPlayer");
			e.printStackTrace();
		} finally {
			// When a messageId is given, it waits half a second after starting playback and then
			// passes the id to replyToContinueMessage. This runs even if starting the player
			// threw.
			if (messageId != null) {
				// give it some extra time to ensure the sound is played
				try {
					TimeUnit.MILLISECONDS.sleep(500);
				} catch (InterruptedException e) {
					// do nothing
				}
				replyToContinueMessage(messageId);
			}
		}
		// release the semaphore
		semaphore.release();
		Log.d(TAG, "semaphore released in playSound");
	}



}
