/*
 * An image-and-label button inflated from the newbutton8c layout; setImg and setText replace the
 * icon and caption of the inflated views.
 */
package com.talderia.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;

public class NewButton8c extends LinearLayout {
	private ImageView img;
	private TextView text;

	public NewButton8c(Context context) {
		super(context);
	}

	public NewButton8c(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.newbutton8c, this);

		text = (TextView) findViewById(R.id.tvText);
		img = (ImageView) findViewById(R.id.imgImg);
	}

	/**
	 * Only the attribute constructor finds the views, so these setters need a layout-inflated
	 * instance.
	 */
	public void setImg(Drawable img) {
		this.img.setImageDrawable(img);
	}

	public void setText(String text) {
		this.text.setText(text);
	}
}
