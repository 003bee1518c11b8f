/*
 * Holds one app-wide static Android Handler, null until assigned.
 */
package com.talderia.fdmsys;

import android.os.Handler;

public class APPHandler {
	public static Handler handler = null;
	
}
