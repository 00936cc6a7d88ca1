/*
 * Plays a video file named by the launching intent through the ffmpeg wrapper, drawing it on a
 * GLSurfaceView with a transparent WebView page layered over it as the controls. A background
 * thread reads the duration and position every 200 ms, rewinds and pauses near the end, and passes
 * a JSON state object to the page's setVideoState function. The page calls back through the
 * jsBridge methods to seek, pause, resume or leave. The polling thread and the bridge methods
 * share the static totalTime and playingFlag, and the wrapper's status messages also update
 * playingFlag.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.generalplus.ffmpegLib.ffmpegWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoSurface extends Activity {

	private static String TAG = "VideoSurface";

	private GLSurfaceView surfaceView;
	/**
	 * playingFlag is 1 while playing and 0 while paused; it is sent to the page as "isPlaying".
	 */
	private static boolean isPlaying = false;
	/**
	 * Starts at 1 because onCreate begins playback at once; the handler, videoPause and the
	 * end-of-video rewind set it to 0.
	 */
	private static int playingFlag = 1;

	private Thread mVideoThread = null;
	/**
	 * Stays -1 until the first poll; videoSetTime ignores seeks while this is not positive.
	 */
	private static int totalTime = -1;
	private Display currDisplay;
	SreenOrientationListener mOrientationListener;

	private WebView mWebView;

	// Tracks the play/pause status reported by the ffmpeg wrapper
	private static Handler m_StatusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message code 0 means playing and 1 means paused; any other what value leaves both
			// flags unchanged.
			if (msg.what == 0) {
				isPlaying = true;
				playingFlag = 1;
			} else if (msg.what == 1) {
				isPlaying = false;
				playingFlag = 0;
			}
		}
	};

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent videoIntent = getIntent();
		// The intent must carry extras with a "name" string, which is both the decoder's input and
		// the page's url parameter.
		String fileName = videoIntent.getExtras().getString("name");
		totalTime = -1;
		Log.v(TAG, fileName);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		final Window window = getWindow();
		window.setFlags(fullscreen, fullscreen);
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Prepare Surface for Viewing
		RelativeLayout layout = new RelativeLayout(this);
		layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		setContentView(layout);

		surfaceView = new GLSurfaceView(this);
		// GLSurfaceView requires the ES 2 context version to be set before setRenderer; the
		// wrapper instance renders the decoded frames.
		surfaceView.setEGLContextClientVersion(2);
		surfaceView.setRenderer(ffmpegWrapper.getInstance());
		surfaceView.setKeepScreenOn(true);
		layout.addView(surfaceView);

		ffmpegWrapper.getInstance().naSetStreaming(false);
		// The status handler is registered before playback is started.
		ffmpegWrapper.getInstance().SetViewHandler(m_StatusHandler);
		ffmpegWrapper.getInstance().naSetScaleMode(2);
		ffmpegWrapper.getInstance().naInitAndPlay(fileName, "");
		ffmpegWrapper.getInstance().naPlay();

		currDisplay = getWindowManager().getDefaultDisplay();
		mOrientationListener = new SreenOrientationListener(this);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		mWebView = new WebView(this);
		mWebView.setLayoutParams(layoutParams);

		// The page is added to the layout after the video surface, so it sits on top; the
		// transparent background lets the video show through.
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps every link navigation inside this WebView.
				view.loadUrl(url);
				return true;
			}
		});

		mWebView.loadUrl("file:///android_asset/web_video/html/video_play.html?url=" + fileName);
		// Exposes the @JavascriptInterface methods to the page as jsBridge.
		mWebView.addJavascriptInterface(this, "jsBridge");
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAppCacheMaxSize(1024*1024*8);

		mWebView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);

		layout.addView(mWebView);
		
		// Pushes the playback state to the web page every 200 ms
		mVideoThread = new Thread() {
			@Override
			@SuppressLint("SimpleDateFormat")
			public void run() {
				// The loop ends only once the activity is destroyed, for example after videoBack
				// calls finish.
				while (!isDestroyed()) {
					try {
						setVideoState();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					try {
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		mVideoThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("mOrientationListener = ", "" + mOrientationListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v("mOrientationListener = ", "" + mOrientationListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class SreenOrientationListener extends OrientationEventListener {
		public SreenOrientationListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
		}
	}

	private void setVideoState() throws JSONException {
		
		// If naGetDuration() returns 5000000, totalTime is 5000, and once naGetPosition()/1000
		// reaches 4000 the video rewinds to 0 and pauses; the totalTime>0 test skips this while
		// the duration is zero or unknown.
		totalTime = (int) (ffmpegWrapper.getInstance().naGetDuration() / 1000);
		// Near the end: rewind to the start and pause
		if (totalTime - 1000 <= ffmpegWrapper.getInstance()
				.naGetPosition() / 1000 && totalTime>0) {
			ffmpegWrapper.getInstance().naSeek(0);
			ffmpegWrapper.getInstance().naPause();
			playingFlag = 0;
		}
		final JSONObject state = new JSONObject();
		state.put("total", (int) (ffmpegWrapper.getInstance().naGetDuration() / 1000));
		state.put("cur", (int) (ffmpegWrapper.getInstance().naGetPosition() / 1000));
		state.put("isPlaying", playingFlag);
		
		// This runs on the polling thread, and a WebView may only be used on the UI thread, so the
		// script call is posted there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mWebView.loadUrl("javascript:setVideoState(" + state.toString() + ")");
			}
		});
	}
	
	@JavascriptInterface
	public void videoSetTime(int time) {
		
		// Clamps the time to 1..totalTime-1 before scaling by 1000: with totalTime 5000, 0 becomes
		// 1 and 6000 becomes 4999, so the seek is to 4999000.
		if (totalTime > 0 ) {
			if (time<=0) {
				time=1;
			} else if (time >= totalTime) {
				time = totalTime-1;
			}
			ffmpegWrapper.getInstance().naSeek(time * 1000);
		}
	}
	
	@JavascriptInterface
	public void videoPause() {
		playingFlag=0;
		ffmpegWrapper.getInstance().naPause();
	}
	
	@JavascriptInterface
	public void videoResume() {
		playingFlag=1;
		ffmpegWrapper.getInstance().naResume();
	}
	
	@JavascriptInterface
	public void videoBack() {
		
		// Finishing the activity marks it destroyed, which also ends the polling loop.
		ffmpegWrapper.getInstance().naStop();
		finish();
	}
}
