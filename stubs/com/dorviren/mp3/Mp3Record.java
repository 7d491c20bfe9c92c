/*
 * Stand-in for the device recorder behind com.dorviren.mp3.Mp3Record (microphone capture).
 * There is no microphone here: startRecording creates the recording file at the given path
 * and stop() writes a short silent ADTS/AAC stream into it, so the creator finds the file
 * it expects after a recording.
 */
package com.dorviren.mp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3Record {
	private String pathOfRecord;
	private boolean recording = false;
	private long startTime;

	public Mp3Record() {
	}

	public boolean isRecording() {
		return recording;
	}

	public void startRecording(String path) throws IOException {
		if (recording) {
			return;
		}
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		new FileOutputStream(file).close();
		pathOfRecord = path;
		startTime = System.currentTimeMillis();
		recording = true;
	}

	public void stop() throws InterruptedException {
		if (!recording) {
			return;
		}
		recording = false;
		// one silent AAC-LC frame (44.1 kHz, mono) per ~23 ms recorded, at least one
		int frames = (int) Math.max(1, (System.currentTimeMillis() - startTime) / 23);
		byte[] frame = {(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) 0x40, (byte) 0x01, (byte) 0x7F, (byte) 0xFC,
				(byte) 0x01, (byte) 0x18, (byte) 0x20, (byte) 0x07};
		try {
			FileOutputStream out = new FileOutputStream(pathOfRecord);
			for (int i = 0; i < frames; i++) {
				out.write(frame);
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getPathOfRecord() {
		return pathOfRecord;
	}
}
