package com.obnomex.uilib;

import android.view.View;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Stops an AppBarLayout from scrolling away, e.g. while the list below it is empty. Locking expands
 * the bar and clears the scroll flags of its children; unlocking gives back the flags they had when
 * the lock was created.
 */
public class AppBarScrollLock {
	protected final AppBarLayout appBarLayout;
	protected final int[] scrollFlags;

	protected AppBarScrollLock(AppBarLayout aAppBarLayout) {
		appBarLayout = aAppBarLayout;
		scrollFlags = new int[aAppBarLayout.getChildCount()];
		for (int i = 0; i < scrollFlags.length; i++) {
			scrollFlags[i] = ((AppBarLayout.LayoutParams) aAppBarLayout.getChildAt(i).getLayoutParams()).getScrollFlags();
		}
	}

	public static AppBarScrollLock create(AppBarLayout aAppBarLayout) {
		return new AppBarScrollLock(aAppBarLayout);
	}

	public static AppBarScrollLock forAppBarLayout(AppBarLayout aAppBarLayout) {
		return create(aAppBarLayout);
	}

	public static AppBarScrollLock attach(AppBarLayout aAppBarLayout) {
		return create(aAppBarLayout);
	}

	/**
	 * @param aLocked true to lock, false to unlock
	 * @param aAnimate whether expanding the bar on lock is animated
	 */
	public void setLocked(boolean aLocked, boolean aAnimate) {
		if (aLocked) {
			appBarLayout.setExpanded(true, aAnimate);
		}
		for (int i = 0; i < scrollFlags.length && i < appBarLayout.getChildCount(); i++) {
			View lChild = appBarLayout.getChildAt(i);
			AppBarLayout.LayoutParams lParams = (AppBarLayout.LayoutParams) lChild.getLayoutParams();
			lParams.setScrollFlags(aLocked ? 0 : scrollFlags[i]);
			lChild.setLayoutParams(lParams);
		}
	}

	public void setScrollLocked(boolean aLocked, boolean aAnimate) {
		setLocked(aLocked, aAnimate);
	}
}
