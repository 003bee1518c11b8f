package com.talderia.mcframe.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import android.content.ContextWrapper;

import com.talderia.mcframe.lib.MContext;

/**
 * 系统文件支持
 */
public class SysSupport
{
	/**
	 * 打开配置文件: 文件目录中已保存的副本优先, 否则用安装包中的assets
	 */
	public static InputStream GetInputStream(String fileName)
	{
		ContextWrapper cx = MContext.Instance().GetAndroidContext();
		try
		{
			File saved = new File(cx.getFilesDir(), fileName);
			// A zero-length saved file falls back to the packaged asset.
			if (saved.exists() && saved.length() > 0)
				return new FileInputStream(saved);
			return cx.getAssets().open(fileName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Callers must handle null and close any stream they get.
			return null;
		}
	}
}
