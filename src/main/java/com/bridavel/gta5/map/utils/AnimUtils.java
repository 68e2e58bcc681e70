package com.bridavel.gta5.map.utils;

import android.view.View;

/**
 * Static class providing simple show/hide animations.
 */
public class AnimUtils {

	public final static float FADE_ALPHA = 0.4f;

	/**
	 * Fade the specified view out to a value of FADE_ALPHA.
	 * 
	 * @param view
	 *            View to animate
	 */
	static public void fadeOut(View view) {
		view.animate().alpha(FADE_ALPHA).setDuration(200).start();
	}

	/**
	 * Fade the specified view in until it reaches an opacity of 1.
	 * 
	 * @param view
	 *            View to animate
	 */
	static public void fadeIn(View view) {
		view.animate().alpha(1).setDuration(200).start();
	}

}
