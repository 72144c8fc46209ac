package com.garlalix.defaultapp.customview.pager;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.reflect.Method;

/**
 * The support library's ViewPager, with two of its package-private steps opened to the app:
 * populate() and forceCurrentItem(int).
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates the pages around the current item now, instead of on the next layout pass.
	 */
	public void populate() {
		invokePagerMethod("populate", new Class<?>[] {});
	}

	/**
	 * Makes the given item the current one even if it already is, so that its page is set up again.
	 */
	public void forceCurrentItem(int item) {
		invokePagerMethod("setCurrentItemInternal", new Class<?>[] { int.class, boolean.class, boolean.class },
				item, false, true);
	}

	private void invokePagerMethod(String name, Class<?>[] parameterTypes, Object... args) {
		try {
			Method method = android.support.v4.view.ViewPager.class.getDeclaredMethod(name, parameterTypes);
			method.setAccessible(true);
			method.invoke(this, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
