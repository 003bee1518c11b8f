package com.talderia.controls;

/**
 * Implemented by the screen that hosts a NewPage: shows the given page.
 */
public interface IRefresh {
	/**
	 * Receives the page to show and the total number of pages.
	 */
	void Refresh(int pagenow, int pagetotal);
}
