/*
 * Plays one video address through MediaPlayer onto a SurfaceView, with a bottom overlay holding a
 * title and a play/pause text button; a tap on the view shows or hides it. initPlayer must be
 * called first: it creates the player and starts asynchronous preparation, and onPrepared then
 * seeks to the requested or saved position and starts playback. The state field (-1, 0, 1) gates
 * play, pause and stop, and leaveState adds the elapsed playing time to the learning-time counter.
 * Pausing and stopping save the position to the play history and report it, with the learning
 * seconds, to the PlayListener. That listener is called without null checks, so it must be set
 * before playback events arrive.
 */
package com.daldeno.playerlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornero.playerlibrary.db.DBUtil;
import com.dornero.playerlibrary.db.PlayHistory;

import java.io.File;

/**
 * 视频播放器：MediaPlayer 播放到 SurfaceView，点击显示/隐藏标题与播放/暂停
 */
public class PlayerView extends FrameLayout implements OnChangeListener, SurfaceHolder.Callback,
		View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener
{
	private final LinearLayout overlay;
	private final TextView titleView;
	private final TextView playButton;
	/**
	 * Null until surfaceCreated and again after surfaceDestroyed; initPlayer passes whatever is
	 * held, and surfaceCreated attaches it later if a player already exists.
	 */
	private SurfaceHolder holder;
	private MediaPlayer mediaPlayer;
	private PlayListener listener;
	private Activity activity;
	private String url;
	private String id;
	private int startTime;
	/**
	 * Set by onLoadComplet and cleared by stop, release and errors; play and getTime check it
	 * before touching the MediaPlayer.
	 */
	private boolean prepared;
	// -1 停止, 0 暂停, 1 播放中
	private int state = -1;
	// 已累计的播放时长（毫秒）及本次开始播放的时刻
	private long learnTime;
	private long playingSince;
	/**
	 * The height saved on entering landscape so that portrait can restore it; 0 means nothing has
	 * been saved yet.
	 */
	private int portraitHeight;

	public PlayerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		SurfaceView surfaceView = new SurfaceView(context);
		surfaceView.getHolder().addCallback(this);
		addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		overlay = new LinearLayout(context);
		overlay.setBackgroundColor(0x80000000);
		overlay.setVisibility(GONE);
		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		overlay.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		playButton = new TextView(context);
		playButton.setTextColor(Color.WHITE);
		playButton.setText("播放");
		playButton.setOnClickListener(this);
		overlay.addView(playButton);
		addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		// Taps on the view itself toggle the overlay, while taps on playButton reach onClick with
		// v == playButton.
		setOnClickListener(this);
	}

	public void setPlayerListener(PlayListener listener)
	{
		this.listener = listener;
	}

	public void initPlayer(String url, Activity activity, String title, String id, boolean showTitle, int startTime)
	{
		initPlayer(url, activity, title, id, showTitle, startTime, false);
	}

	/**
	 * @param showTitle 点击时是否显示标题
	 * @param startTime 开始位置（毫秒），-1 从该 id 的播放记录处继续
	 * @param landscape 是否横屏全屏播放
	 */
	public void initPlayer(String url, Activity activity, String title, String id, boolean showTitle, int startTime,
			boolean landscape)
	{
		this.url = url;
		this.activity = activity;
		this.id = id;
		this.startTime = startTime;
		titleView.setText(title);
		titleView.setVisibility(showTitle ? VISIBLE : GONE);
		if (landscape)
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		try
		{
			mediaPlayer.setDataSource(url);
			// holder is still null if the surface does not exist yet; surfaceCreated then sets the
			// display.
			mediaPlayer.setDisplay(holder);
			// If setDataSource or prepareAsync throws, the catch routes it to onError, which
			// leaves state at -1 and notifies the listener.
			mediaPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			onError(String.valueOf(e));
		}
	}

	/**
	 * 本地文件路径转成播放地址，网络地址不变
	 */
	public String pathToUrl(String path)
	{
		return path.contains("://") ? path : Uri.fromFile(new File(path)).toString();
	}

	public void play()
	{
		// Does nothing before preparation or while already playing, so a repeated call cannot
		// reset playingSince and count the same time twice.
		if (prepared && state != 1)
		{
			mediaPlayer.start();
			playingSince = SystemClock.elapsedRealtime();
			state = 1;
			playButton.setText("暂停");
			listener.onPlayerPlaying();
		}
	}

	public void onPause()
	{
		// Pausing only happens from the playing state, and the history is saved after leaveState
		// so the listener receives the updated learning time.
		if (state == 1)
		{
			mediaPlayer.pause();
			leaveState(0);
			listener.onPlayerPaused();
			savePlayHistory((int) getTime());
		}
	}

	public void stop()
	{
		if (state != -1)
		{
			// The history is saved before mediaPlayer.stop and before prepared is cleared, because
			// getTime returns 0 once prepared is false.
			leaveState(-1);
			listener.onPlayerStoped();
			savePlayHistory((int) getTime());
			mediaPlayer.stop();
			prepared = false;
		}
	}

	public boolean isPlaying()
	{
		return state == 1;
	}

	/**
	 * 放开当前视频，之后可再 initPlayer
	 */
	public void releaseOperate()
	{
		// stop runs first so that the position is saved while the player is still prepared.
		stop();
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
	}

	public void onDestroy()
	{
		releaseOperate();
	}

	/**
	 * @return 播放位置（毫秒）
	 */
	public long getTime()
	{
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * @return setLearnTime 以来实际播放的秒数
	 */
	public long getLearnTime()
	{
		// Adds the running stretch while playing, then truncates to whole seconds; e.g. 2500 ms
		// stored plus 1800 ms playing gives 4.
		long time = learnTime;
		if (state == 1)
		{
			time += SystemClock.elapsedRealtime() - playingSince;
		}
		return time / 1000;
	}

	public void setLearnTime(long seconds)
	{
		learnTime = seconds * 1000;
		// playingSince is restarted as well, so a stretch already in progress is counted only from
		// now.
		playingSince = SystemClock.elapsedRealtime();
	}

	private void leaveState(int newState)
	{
		// Only leaving the playing state adds time, so a pause followed by stop does not count the
		// paused gap.
		if (state == 1)
		{
			learnTime += SystemClock.elapsedRealtime() - playingSince;
		}
		state = newState;
		playButton.setText("播放");
	}

	private void savePlayHistory(int position)
	{
		// The position is written to the database under id, and then the listener receives the
		// learning seconds, the position and the id.
		DBUtil.createOrUpdate(getContext(), new PlayHistory(id, url, position));
		listener.onSavePlayHistory((int) getLearnTime(), position, id);
	}

	/**
	 * 横屏时隐藏其他视图、播放器铺满屏幕，竖屏时恢复
	 */
	public void onConfigurationChanged(Configuration newConfig, View[] others)
	{
		boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (others != null)
		{
			for (View view : others)
			{
				view.setVisibility(landscape ? GONE : VISIBLE);
			}
		}
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (landscape)
		{
			// Only a height other than MATCH_PARENT is remembered, so a second landscape change
			// cannot replace the portrait height with MATCH_PARENT.
			if (lp.height != LayoutParams.MATCH_PARENT)
			{
				portraitHeight = lp.height;
			}
			lp.height = LayoutParams.MATCH_PARENT;
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			// 0 means landscape was never entered here, so the current height is kept.
			if (portraitHeight != 0)
			{
				lp.height = portraitHeight;
			}
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setLayoutParams(lp);
	}

	@Override
	public void onClick(View v)
	{
		if (v == playButton)
		{
			if (isPlaying())
			{
				onPause();
			}
			else
			{
				play();
			}
		}
		else if (overlay.getVisibility() == VISIBLE)
		{
			overlay.setVisibility(GONE);
			listener.onHideOverlay();
		}
		else
		{
			overlay.setVisibility(VISIBLE);
			listener.onShowOverlay();
		}
	}

	@Override
	public void onLoadComplet()
	{
		prepared = true;
		int position = startTime;
		// -1 resumes from the saved history, or from 0 when there is no record for this id; any
		// position of 0 or less skips the seek.
		if (startTime == -1)
		{
			PlayHistory history = DBUtil.getPlayHistory(getContext(), id);
			position = history == null ? 0 : history.position;
		}
		if (position > 0)
		{
			mediaPlayer.seekTo(position);
		}
		play();
	}

	@Override
	public void onError(String message)
	{
		Log.e("PlayerView", "play " + url + " failed: " + message);
		// Clearing prepared stops play and getTime from using the player, and leaveState also adds
		// any running learning time.
		prepared = false;
		leaveState(-1);
		listener.onPlayerError();
	}

	@Override
	public void onBufferChanged(float pos)
	{
		// 网络视频的缓冲进度，界面不显示
	}

	@Override
	public void onPlayCompleted()
	{
		leaveState(-1);
		// The finished video's history is deleted, so a later -1 start begins at 0.
		DBUtil.delete(getContext(), id);
		listener.onPlayerCompleted();
		listener.onSavePlayHistory((int) getLearnTime(), (int) getTime(), id);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		onLoadComplet();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		onError("what=" + what + " extra=" + extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// percent runs from 0 to 100 and becomes a fraction from 0 to 1.
		onBufferChanged(percent / 100f);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		onPlayCompleted();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		this.holder = holder;
		if (mediaPlayer != null)
		{
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		this.holder = null;
		if (mediaPlayer != null)
		{
			// Only the display is detached; playback state and the prepared flag are left as they
			// are.
			mediaPlayer.setDisplay(null);
		}
	}
}
