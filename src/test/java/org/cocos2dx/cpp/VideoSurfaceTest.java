/*
 * Drives VideoSurface under Robolectric on a short clip, using the page's jsBridge object or the
 * ffmpegWrapper singleton, then checks what the video thread last sent to the page. Each test
 * reads that state through state(). Because the decoder moves its play position by SystemClock,
 * advancing the main looper's clock with idleMainLooper moves the reported cur by the same number
 * of milliseconds.
 */
package org.cocos2dx.cpp;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.webkit.WebView;

import com.generalplus.ffmpegLib.ffmpegWrapper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoSurfaceTest {

	private ActivityController<VideoSurface> screen;
	private VideoSurface activity;
	private WebView page;
	private VideoSurface jsBridge;

	@Before
	public void open() {
		Intent intent = new Intent().putExtra("name", "src/test/resources/clip.mp4");
		screen = Robolectric.buildActivity(VideoSurface.class, intent).setup();
		activity = screen.get();
		page = ReflectionHelpers.getField(activity, "mWebView");
		jsBridge = (VideoSurface) shadowOf(page).getJavascriptInterface("jsBridge");
	}

	/** The state that the video thread sent last, after this call. */
	private JSONObject state() throws Exception {
		// The first idle runs work already queued, the sleep gives the video thread time to
		// report, and the second idle runs what that report queued on the main looper.
		idleMainLooper();
		Thread.sleep(400);
		idleMainLooper();
		String url = shadowOf(page).getLastLoadedUrl();
		// Keeps only the argument of the last URL, so "javascript:setVideoState({\"cur\":0})"
		// parses as {"cur":0}.
		return new JSONObject(url.replaceAll("javascript:setVideoState\\((.*)\\)", "$1"));
	}

	@Test
	public void opensTheVideoUnderItsControlPage() throws Exception {
		int flags = activity.getWindow().getAttributes().flags;
		assertEquals(FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON, flags & (FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON));
		Object surface = ReflectionHelpers.getField(activity, "surfaceView");
		// The surface must draw through the shared decoder singleton, not a fresh instance.
		assertSame(ffmpegWrapper.getInstance(), ReflectionHelpers.getField(surface, "mRenderer"));
		assertEquals("file:///android_asset/web_video/html/video_play.html?url=src/test/resources/clip.mp4",
				((LoadedUrls) shadowOf(page)).urls.get(0));
		// open throws if the asset is missing, so this proves the control page ships with the app.
		activity.getAssets().open("web_video/html/video_play.html").close();
		assertEquals(3000, state().getInt("total"));
	}

	@Test
	public void sendsThePlayingStateToThePage() throws Exception {
		JSONObject state = state();
		assertEquals(1, state.getInt("isPlaying"));
		idleMainLooper(500, MILLISECONDS);
		// While playing, naGetPosition adds the uptime elapsed since playingSince, so a 500 ms
		// idle moves cur by exactly 500.
		assertEquals(state.getInt("cur") + 500, state().getInt("cur"));
	}

	@Test
	public void rewindsAndPausesInTheLastSecond() throws Exception {
		// 2100 ms puts playback past 2000 of the 3000 total, inside the last second.
		idleMainLooper(2100, MILLISECONDS);
		JSONObject state = state();
		assertEquals(0, state.getInt("cur"));
		assertEquals(0, state.getInt("isPlaying"));
	}

	@Test
	public void seeksClampedToTheVideo() throws Exception {
		state();
		jsBridge.videoSetTime(1500);
		assertEquals(1500, state().getInt("cur"));
		jsBridge.videoSetTime(-20);
		assertEquals(1, state().getInt("cur"));
	}

	@Test
	public void pausesAndResumes() throws Exception {
		jsBridge.videoPause();
		JSONObject paused = state();
		assertEquals(0, paused.getInt("isPlaying"));
		idleMainLooper(500, MILLISECONDS);
		assertEquals(paused.getInt("cur"), state().getInt("cur"));
		jsBridge.videoResume();
		idleMainLooper(500, MILLISECONDS);
		JSONObject resumed = state();
		assertEquals(1, resumed.getInt("isPlaying"));
		assertEquals(paused.getInt("cur") + 500, resumed.getInt("cur"));
	}

	@Test
	public void backStopsTheVideoAndCloses() throws Exception {
		idleMainLooper(500, MILLISECONDS);
		jsBridge.videoBack();
		assertTrue(activity.isFinishing());
		JSONObject state = state();
		assertEquals(0, state.getInt("cur"));
		assertEquals(0, state.getInt("isPlaying"));
		// The thread is read before destroy so it can still be joined afterwards; the one-second
		// bound turns a hung thread into a failed assertion.
		Thread video = ReflectionHelpers.getField(activity, "mVideoThread");
		screen.destroy();
		video.join(1000);
		assertFalse(video.isAlive());
	}

	@Test
	public void decoderStatusSetsIsPlaying() throws Exception {
		// This calls the decoder directly, so isPlaying can only change through its messages to
		// the view handler: what 1 for paused, what 0 for playing.
		ffmpegWrapper.getInstance().naPause();
		assertEquals(0, state().getInt("isPlaying"));
		ffmpegWrapper.getInstance().naResume();
		assertEquals(1, state().getInt("isPlaying"));
	}
}
