package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.example.fmsys.R;

/**
 * Header row of the linkage list; its check box selects every row.
 */
public class LinkageTitle extends LinearLayout {
	private CheckBox checkBox;

	public LinkageTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.linkagetitle, this, true);
		// Needs the layout inflated above; without it the lookup finds no view and the box stays
		// null.
		checkBox = (CheckBox) findViewById(R.id.checkBox1);
	}

	public CheckBox getCheckBox() {
		return checkBox;
	}
}
