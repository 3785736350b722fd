/*
 * Builds a one-second horizontal shake for the backup screens.
 */
package com.letv.superbackup.utils;

import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * 备份界面用到的动画
 */
public class BackupAnimationUtils {

	/**
	 * 左右晃动动画，counts 为 1 秒内晃动的次数
	 */
	public static Animation shakeAnimation(int counts) {
		// CycleInterpolator follows a sine wave, so the view swings 10 pixels to each side of its
		// position, counts full cycles per second; counts 3 gives three back-and-forth swings.
		Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
		translateAnimation.setInterpolator(new CycleInterpolator(counts));
		translateAnimation.setDuration(1000);
		return translateAnimation;
	}
}
