/*
 * Hosts a full-screen player for the URL passed in the launching intent's "url" extra. onCreate
 * checks the URL, hides the title and status bars, inflates the layout, and attaches a listener
 * that only prints each event. It then initialises the player view with the URL and the intent's
 * "id" extra. Configuration changes are forwarded to the view. Back in landscape rotates to
 * portrait instead of leaving; otherwise Back destroys the view before the default handling runs.
 */
package com.daldeno.playerlibrary;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class PlayerActivity extends Activity
{
	private PlayerView mPlayerView;
	private String mUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mUrl=getIntent().getStringExtra("url");
	    if(TextUtils.isEmpty(mUrl)) {
	     	Toast.makeText(this, "error:no url in intent!", Toast.LENGTH_SHORT).show();
	     	// Returning here leaves no content view and mPlayerView null, which is why
	     	// onConfigurationChanged and onKeyDown check it before use.
	     	return;
	    }
	    // 去掉标题栏
	 	requestWindowFeature(Window.FEATURE_NO_TITLE);
	 	// 全屏
	 	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	 	
	 	// Window features must be requested before setContentView, so the title and fullscreen
	 	// settings above have to come first.
	 	setContentView(R.layout.activity_player);
	 	mPlayerView = (PlayerView) findViewById(R.id.pv_video);
	 	mPlayerView.setPlayerListener(new PlayListener()
		{
			
			@Override
			public void onPlayerStoped()
			{
				System.out.println("activity ================stop");
			}
			
			@Override
			public void onPlayerPlaying()
			{
				System.out.println("activity ================playing");
			}
			
			@Override
			public void onPlayerPaused()
			{
				System.out.println("activity ================pause");
			}
			
			@Override
			public void onPlayerError()
			{
				System.out.println("activity ================error");
			}

			@Override
			public void onPlayerCompleted()
			{
				System.out.println("activity ================onPlayerCompleted");
			}

			@Override
			public void onSavePlayHistory(int time, int pointPosition, String id) {
				System.out.println("activity ================onSavePlayHistory"+time);
			}

			@Override
			public void onHideOverlay() {
				System.out.println("activity ================onHideOverlay");
			}

			@Override
			public void onShowOverlay() {
				System.out.println("activity ================onShowOverlay");
			}

		});
	  	// The "id" extra is passed unchanged and may be null when the intent lacks it.
	  	mPlayerView.initPlayer(mUrl, this, "name", getIntent().getStringExtra("id"), false, -1);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// 没有url时不会创建播放器
		if (mPlayerView != null)
		{
			mPlayerView.onConfigurationChanged(newConfig,null);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// In landscape, Back only switches to portrait and returns true, consuming the event so
		// the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				// The player view is torn down before super.onKeyDown lets the default Back
				// handling finish the activity.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && this.mPlayerView != null)
				{
					this.mPlayerView.onDestroy();
				}
			}
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
}
