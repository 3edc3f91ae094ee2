/*
 * Callbacks for load completion, error messages, buffer position changes and playback completion.
 */
package com.daldeno.playerlibrary;

public  interface OnChangeListener
{
	void onLoadComplet();
	void onError(String message);
	void onBufferChanged(float pos);
	void onPlayCompleted();
}
