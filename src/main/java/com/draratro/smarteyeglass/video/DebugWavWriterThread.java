/*
 * Records PCM audio into a WAV file on external storage from a dedicated thread with its own
 * Looper. startRecode builds the file name and starts the thread. run writes the 44-byte header
 * with zeroed size fields, and a handler on that thread then appends every chunk sent through
 * postPcmData. Calling interrupt quits the looper, after which run reads the final file size,
 * closes the stream and patches the RIFF and data size fields in place through a RandomAccessFile.
 */
package com.draratro.smarteyeglass.video;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class DebugWavWriterThread extends Thread {
	private static final String LOG_TAG = "DebugWavWriterThread";
	/**
	 * Stays null until run has prepared the looper, and interrupt resets it; postPcmData checks
	 * it, so chunks posted before the thread is ready or after it stops are dropped.
	 */
	private SaveAudioHandler saveAudioHandler = null;
	private RandomAccessFile randomAccessFile = null;
	private String saveFilePrefix = "";
	private String mName = "";
	private File mSaveFolder;
	private long channelSize = 0;
	private FileOutputStream fileOutputStream;

	// @formatter:off
	private static final byte[] WAV_HEADER = {
		/*00-03*/'R', 'I', 'F', 'F',
		/*04-07*/0x00, 0x00, 0x00, 0x00, // FileSize-8
		/*08-11*/'W', 'A', 'V', 'E',
		/*12-15*/'f', 'm', 't', ' ',
		/*16-19*/0x10, 0x00, 0x00, 0x00, // FMT Chunk size
		/*20-21*/0x01, 0x00, 				// 0x0001:PCM
		/*22-23*/0x01, 0x00, 				// 0x0001:MONO
		/*24-27*/0x40, 0x1f, 0x00, 0x00, 	// 8000:SamplingRate
		/*28-31*/(byte) 0x80, 0x3e, 0x00, 0x00, 	// BytePerSec(16000:8kHz*2)
		/*32-33*/0x02, 0x00, 				// BlockSize(2:16bit*monoral)
		/*34-35*/0x10, 0x00, 				// BitPerSample(0x0010: 16bit)
		/*36-39*/'d', 'a', 't', 'a',
		/*40-43*/0x00, 0x00, 0x00, 0x00, 	// DataSize
	 };
	// @formatter:on

	public DebugWavWriterThread(String name) {
		super();
		mName = name;
	}

	/** Write PCM data */
	public void postPcmData(byte[] pcmData) {
		if (saveAudioHandler != null) {
			// The copy keeps the queued chunk intact if the caller reuses its array before the
			// writer thread handles it.
			byte[] data = pcmData.clone();
			saveAudioHandler.obtainMessage(0, data).sendToTarget();
		}
	}

	/** Start recording */
	public void startRecode() {
		// Create folder for save file
		mSaveFolder = new File(Environment.getExternalStorageDirectory(), "DebugWavWriter");
		mSaveFolder.mkdir();

		Time now = new Time();
		now.setToNow();
		saveFilePrefix = "DebugWavWriter_" + now.format2445() + "_" + mName;

		// A Thread can be started only once, so calling startRecode a second time throws
		// IllegalThreadStateException.
		this.start();
	}

	/** The thread run to save raw files */
	@Override
	public void run() {
		saveAudioHandler = null;
		fileOutputStream = null;
		Log.e(LOG_TAG, "start SaveAudioThread");
		File destFile = new File(mSaveFolder, saveFilePrefix + ".wav");
		Log.e(LOG_TAG, destFile.getPath());
		if (fileOutputStream == null) {
			createWAVFile(destFile);
		}
		// Without a file no handler is made, so postPcmData drops every chunk.
		if (fileOutputStream == null) {
			return;
		}
		// The looper must exist before the handler, because the handler binds to the current
		// thread's looper; loop then blocks until interrupt quits it.
		Looper.prepare();
		saveAudioHandler = new SaveAudioHandler();
		Looper.loop();
		Log.e(LOG_TAG, "exit SaveAudioThread");

		// Write WAV data
		try {
			// The size is taken before closing; with 16000 bytes of PCM it is 16044, header
			// included.
			channelSize = fileOutputStream.getChannel().size();
			fileOutputStream.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "exception", e);
		}
		try {
			randomAccessFile = new RandomAccessFile(destFile, "rw");
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "exception", e);
		}
		if (randomAccessFile != null) {
			writeWAVData(channelSize);
		}
	}

	/**
	 * Create a WAV file
	 * 
	 * @param filePath
	 *            destination file path
	 */
	private void createWAVFile(File filePath) {
		Log.e(LOG_TAG, "create wav file");
		try {
			// Opening truncates any existing file of that name; if opening fails the stream stays
			// null and run returns.
			fileOutputStream = new FileOutputStream(filePath);
			fileOutputStream.write(WAV_HEADER);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/** Write WAV data */
	private void writeWAVData(final long filesize) {
		Log.e(LOG_TAG, "filesize = " + Long.toString(filesize));
		ByteBuffer bytebuffer = ByteBuffer.allocate(4);
		// overwrite RIFF length
		longToBytes(filesize - 8, bytebuffer);  // filesize-8
		Log.e(LOG_TAG, "RIFF size" + dumpBin(bytebuffer.array()));
		try {
			// Offset 4 is the RIFF size field and offset 40 is the data size field in WAV_HEADER.
			randomAccessFile.seek(4);
			randomAccessFile.write(bytebuffer.array());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "exception", e);
		}
		// overwrite DATA length
		longToBytes(filesize - 44, bytebuffer); // filesize-44
		Log.e(LOG_TAG, "data size" + dumpBin(bytebuffer.array()));
		try {
			randomAccessFile.seek(40);
			randomAccessFile.write(bytebuffer.array());
			randomAccessFile.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "exception", e);
		}
	}

	/**
	 * Stop saving to the thread
	 */
	@Override
	public void interrupt() {
		if (saveAudioHandler != null) {
			// Quitting ends Looper.loop in run so the header patch can proceed; Looper.quit drops
			// any messages still pending.
			saveAudioHandler.getLooper().quit();
		}
		saveAudioHandler = null;

		super.interrupt();
	}

	/**
	 * Thread save audio handler
	 */
	private class SaveAudioHandler extends Handler {
		public SaveAudioHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			byte[] audioData = (byte[]) msg.obj;
			try {
				Log.e(LOG_TAG, "write wav file");
				fileOutputStream.write(audioData);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Convert long to little-endian 4 byte array */
	private static void longToBytes(long length, ByteBuffer b) {
		// Writes the low byte first, so 16036 (0x3EA4) becomes a4 3e 00 00; bits above 32 are
		// discarded.
		int st = 0;
		((Buffer) b).clear();
		b.put((byte) ((length >> st) & 0xFF));
		st += 8;
		b.put((byte) ((length >> st) & 0xFF));
		st += 8;
		b.put((byte) ((length >> st) & 0xFF));
		st += 8;
		b.put((byte) ((length >> st) & 0xFF));
		((Buffer) b).flip();
	}

	/** For debug logging, string conversion of byte array */
	private String dumpBin(byte[] b) {
		StringBuffer wptr = new StringBuffer();
		for (byte c : b) {
			// Each byte prints as two hex digits, negative bytes included, so 0x80 shows as 80.
			wptr.append(String.format(" %02x", c));
		}
		return wptr.toString();
	}

}
