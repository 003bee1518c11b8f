package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Image with a text label for the large screen; the same views as NewButton8c.
 */
public class NewButton extends NewButton8c {

	/**
	 * Adds nothing; all views and behaviour come from NewButton8c.
	 */
	public NewButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
