/*
 * Callbacks a player view reports through: state changes, errors, completion, play-history saves
 * with time, position and id, and overlay visibility.
 */
package com.daldeno.playerlibrary;

public  interface PlayListener
{
	void onPlayerStoped();
	
	void onPlayerPlaying();
	
	void onPlayerPaused();
	
	void onPlayerError();
	
	void onPlayerCompleted();
	
	void  onSavePlayHistory(int time,int pointPosition,String id);
	
	void  onHideOverlay();
	
	void  onShowOverlay();
	
	
}
