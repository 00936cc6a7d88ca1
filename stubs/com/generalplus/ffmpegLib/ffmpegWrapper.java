/*
 * Stand-in for the native ffmpeg decoder and GL renderer, which can't be had here. It draws no
 * frames: it reads the video's length from its MP4 header and moves the play position with
 * SystemClock, telling the view handler playing (what 0) or paused (what 1). Times are in us.
 */
package com.generalplus.ffmpegLib;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;

public class ffmpegWrapper implements GLSurfaceView.Renderer {

	private static final ffmpegWrapper instance = new ffmpegWrapper();

	private Handler viewHandler;
	private long duration, position, playingSince;
	private boolean playing;

	public static ffmpegWrapper getInstance() {
		return instance;
	}

	// These only set how the native decoder fetches and draws frames.
	public void naSetStreaming(boolean streaming) {
	}

	public void naSetScaleMode(int mode) {
	}

	public synchronized void SetViewHandler(Handler handler) {
		viewHandler = handler;
	}

	public synchronized void naInitAndPlay(String file, String options) {
		duration = 0;
		try (IsoFile iso = new IsoFile(file)) {
			MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
			duration = header.getDuration() * 1000000 / header.getTimescale();
		} catch (Exception e) {
			Log.w("ffmpegWrapper", "cannot read " + file, e);
		}
		playing = false;
		position = 0;
		naPlay();
	}

	public synchronized void naPlay() {
		position = naGetPosition();
		playingSince = SystemClock.uptimeMillis();
		playing = true;
		viewHandler.sendEmptyMessage(0);
	}

	public void naResume() {
		naPlay();
	}

	public synchronized void naPause() {
		position = naGetPosition();
		playing = false;
		viewHandler.sendEmptyMessage(1);
	}

	public synchronized void naStop() {
		naPause();
		position = 0;
	}

	public synchronized void naSeek(long time) {
		position = Math.max(0, Math.min(time, duration));
		playingSince = SystemClock.uptimeMillis();
	}

	public synchronized long naGetDuration() {
		return duration;
	}

	public synchronized long naGetPosition() {
		long run = playing ? (SystemClock.uptimeMillis() - playingSince) * 1000 : 0;
		return Math.min(duration, position + run);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrame(GL10 gl) {
	}
}
