package org.cocos2dx.cpp;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Plays -Dname, doing each of -Dtaps as the page would: pause, resume, back or a seek in ms. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideo {

	@Test
	public void play() throws Exception {
		Intent intent = new Intent().putExtra("name", System.getProperty("name"));
		ActivityController<VideoSurface> screen = Robolectric.buildActivity(VideoSurface.class, intent).setup();
		VideoSurface activity = screen.get();
		WebView page = ReflectionHelpers.getField(activity, "mWebView");
		VideoSurface jsBridge = (VideoSurface) shadowOf(page).getJavascriptInterface("jsBridge");
		LoadedUrls loaded = (LoadedUrls) shadowOf(page);
		for (String tap : ("start " + System.getProperty("taps", "")).split("\\s+")) {
			System.out.println("> " + tap);
			if (tap.equals("pause")) {
				jsBridge.videoPause();
			} else if (tap.equals("resume")) {
				jsBridge.videoResume();
			} else if (tap.equals("back")) {
				jsBridge.videoBack();
				System.out.println("finishing: " + activity.isFinishing());
				screen.pause().stop().destroy(); // as Android does once a screen finishes
			} else if (!tap.equals("start")) {
				jsBridge.videoSetTime(Integer.parseInt(tap));
			}
			for (int i = 0; i < 6; i++) { // about a second, as the video thread and the clock move
				Thread.sleep(200);
				idleMainLooper(200, MILLISECONDS);
				loaded.urls.forEach(System.out::println);
				loaded.urls.clear();
			}
		}
	}
}
