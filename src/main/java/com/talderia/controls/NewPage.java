/*
 * Provides a pager bar with 10 records per page. NewPageSetup takes a record count, resets the
 * current page to 1 and derives pagetotal. Each of the five image buttons swaps to a pressed image
 * on ACTION_DOWN, and on ACTION_UP restores the image, changes pagenow and calls Refresh(pagenow,
 * pagetotal) on the hosting context. The jump button instead reads the page typed into the page
 * field. Until NewPageSetup sets a non-zero pagetotal, navigation does nothing.
 */
package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fmsys.R;

public class NewPage extends LinearLayout {

	private int pagetotal = 0;
	private int recordstotal;
	/**
	 * 1-based. Once set up, the handlers keep it within 1..pagetotal: first and last assign the
	 * bounds, previous and next stop at them, and jump accepts only 1..pagetotal.
	 */
	private int pagenow;
	private int recordsperpage;
	/**
	 * Only the two-argument constructor sets this, and it is cast to IRefresh on each page change,
	 * so the hosting context must implement IRefresh or the cast throws ClassCastException.
	 */
	Context con;

	private EditText editTextPageNow;
	private ImageView buttonfirst;
	private ImageView buttonbefore;
	private ImageView buttonnext;
	private ImageView buttonlast;
	private ImageView buttonjump;
	private TextView textViewtotalrecords;
	private TextView textViewtotalpage;

	public int getPagetotal() {
		return pagetotal;
	}

	public int getPagenow() {
		return pagenow;
	}

	public int getRecordsperpage() {
		return recordsperpage;
	}

	public int getRecordstotal() {
		return recordstotal;
	}

	/**
	 * Inflates no layout and leaves the view fields and con null, so NewPageSetup and navigation
	 * need the two-argument constructor that XML inflation uses.
	 */
	public NewPage(Context context) {
		super(context);
	}

	public NewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		con = context;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.newpage, this);

		editTextPageNow = (EditText) findViewById(R.id.editTextpagenow);
		buttonfirst = (ImageView) findViewById(R.id.buttonfirst);
		buttonbefore = (ImageView) findViewById(R.id.buttonbefore);
		buttonnext = (ImageView) findViewById(R.id.buttonnext);
		buttonlast = (ImageView) findViewById(R.id.buttonlast);
		buttonjump = (ImageView) findViewById(R.id.buttonjump);
		textViewtotalrecords = (TextView) findViewById(R.id.textViewtotalrecords);
		textViewtotalpage = (TextView) findViewById(R.id.textViewtotalpage);

		buttonfirst.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v)
							.setImageDrawable(getResources().getDrawable(
									R.drawable.head1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v)
							.setImageDrawable(getResources().getDrawable(
									R.drawable.head1w));
					if(pagetotal != 0){
						pagenow = 1;
						// Keeps the page field in step with pagenow, because the jump button reads
						// its page from this field.
						editTextPageNow.setText(pagenow + "");
						((IRefresh) con).Refresh(pagenow, pagetotal);
					}					
				}
				return false;
			}
		});

		buttonbefore.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v)
							.setImageDrawable(getResources().getDrawable(
									R.drawable.back1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v)
							.setImageDrawable(getResources().getDrawable(
									R.drawable.back1w));
					// E.g. pagenow 3 becomes 2; on page 1 nothing happens and Refresh is not
					// called.
					if (pagenow != 1 && pagetotal != 0) {
						pagenow -= 1;
						editTextPageNow.setText(pagenow + "");
						((IRefresh) con).Refresh(pagenow, pagetotal);
					}

				}
				return false;
			}
		});

		buttonnext.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v)
							.setImageDrawable(getResources().getDrawable(
									R.drawable.next1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v)
							.setImageDrawable(getResources().getDrawable(
									R.drawable.next1w));
					// E.g. with pagetotal 5, page 4 becomes 5, while page 5 stays put without a
					// Refresh.
					if (pagenow < pagetotal && pagetotal !=0) {
						pagenow += 1;
						editTextPageNow.setText(pagenow + "");
						((IRefresh) con).Refresh(pagenow, pagetotal);
					}

				}
				return false;
			}
		});

		buttonlast.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v)
							.setImageDrawable(getResources().getDrawable(
									R.drawable.last1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v)
							.setImageDrawable(getResources().getDrawable(
									R.drawable.last1w));
					if(pagetotal != 0){
						pagenow = pagetotal;
						editTextPageNow.setText(pagenow + "");
						((IRefresh) con).Refresh(pagenow, pagetotal);
					}					
				}
				return false;
			}
		});

		buttonjump.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v)
							.setImageDrawable(getResources().getDrawable(
									R.drawable.jump1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v)
							.setImageDrawable(getResources().getDrawable(
									R.drawable.jump1w));
					if (editTextPageNow.getText().toString().trim() != "" &&
							pagetotal != 0) {
						// Accepts only positive integers with no leading zero, so "0" and "-1" are
						// rejected. A number of ten digits or more is past any page total, so it is
						// not parsed.
						String rule = "^[1-9]\\d*$";
						if (editTextPageNow.getText().toString().matches(rule)) {
							// The length test runs first and && short-circuits, so parseInt never
							// sees text such as 12345678901, which exceeds int range and would
							// throw NumberFormatException.
							if (editTextPageNow.getText().length() < 10 && Integer.parseInt(editTextPageNow.getText()
									.toString()) <= pagetotal) {
								// The field already shows the typed number, so only pagenow
								// changes; e.g. 4 with pagetotal 5 refreshes page 4.
								pagenow = Integer.parseInt(editTextPageNow
										.getText().toString());
								((IRefresh) con).Refresh(pagenow, pagetotal);
							} else {
								Toast.makeText(con.getApplicationContext(),
										"超出总页数", Toast.LENGTH_SHORT).show();
							}
						} else {
							// Reached for text that fails the rule, such as 0, -1 or a number with
							// surrounding spaces, since the match uses the untrimmed text.
							Toast.makeText(con.getApplicationContext(), "输入错误",
									Toast.LENGTH_SHORT).show();
						}
					}

				}
				return false;
			}
		});

	}

	/**
	 * Computes pagetotal as the ceiling of total/10 and does not call Refresh.
	 */
	public void NewPageSetup(int total) {
		recordstotal = total;
		textViewtotalrecords.setText(total + "");
		pagenow = 1;
		editTextPageNow.setText(pagenow + "");
		// E.g. 20 gives 2 pages, 23 gives 23/10+1 = 3, and 0 gives 0 pages, which disables
		// navigation.
		if (total % 10 == 0) {
			pagetotal = total / 10;
			textViewtotalpage.setText(pagetotal + "");
		} else {
			pagetotal = total / 10 + 1;
			textViewtotalpage.setText(pagetotal + "");
		}
	}
}
