package com.talderia.fdmsys;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.entities.Area;
import com.talderia.fdm.entities.Linkage;
import com.talderia.mcframe.MCFacade;

/**
 * 添加联动规则(没有"id"), 或修改"id"指定的规则
 */
public class LinkageEditActivity extends Activity {
	private EditText etBusNo, etAddress, etPosition, etRules;
	private Spinner spArea;
	private List<String> areas = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleColor(Color.BLACK);
		setFinishOnTouchOutside(false);
		if (((FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen())
			setContentView(R.layout.activity_linkageedit_td_8);
		else
			setContentView(R.layout.activity_linkageedit);
		etBusNo = (EditText) findViewById(R.id.editTextbusno);
		etAddress = (EditText) findViewById(R.id.editTextaddress);
		etPosition = (EditText) findViewById(R.id.editTextposition);
		etRules = (EditText) findViewById(R.id.editTextrules);
		spArea = (Spinner) findViewById(R.id.spinner1);
		// Area 0 is always the first choice, before the areas read from the table.
		areas.add("0");
		Cursor c = Area.area.LoadAllArea();
		while (c.moveToNext())
			areas.add("" + c.getInt(c.getColumnIndex("AreaNum")));
		c.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, areas);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spArea.setAdapter(adapter);
		etBusNo.setText(getIntent().getStringExtra("busno"));
		etAddress.setText(getIntent().getStringExtra("address"));
		etPosition.setText(getIntent().getStringExtra("position"));
		String rules = getIntent().getStringExtra("rules");
		// 规则是以逗号结尾的MAC地址列表, 编辑时去掉末尾的逗号
		etRules.setText(rules != null && rules.endsWith(",") ? rules.substring(0, rules.length() - 1) : rules);
		// The stored area is selected only if it is still listed; otherwise the first entry, 0,
		// stays selected.
		if (areas.contains(getIntent().getStringExtra("areanum")))
			spArea.setSelection(areas.indexOf(getIntent().getStringExtra("areanum")));
		((TextView) findViewById(R.id.textViewexit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ImageView) findViewById(R.id.buttonok)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageResource(R.drawable.ok1g);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageResource(R.drawable.ok1w);
					// Saves on release, after the image is set back.
					Save();
				}
				// Returning false lets the view go on handling the touch.
				return false;
			}
		});
	}

	private void Save() {
		Linkage lin = new Linkage();
		try {
			lin.setBusNo(Integer.parseInt(etBusNo.getText().toString()));
			lin.setAddress(Integer.parseInt(etAddress.getText().toString()));
		} catch (NumberFormatException e) {
			// An empty or non-numeric bus number or address stops the save here.
			new AlertDialog.Builder(this).setTitle("提示").setMessage("请输入总线号和地址").setPositiveButton("确定", null).create().show();
			return;
		}
		// Every spinner entry is a number, so this parse cannot fail.
		lin.setAreaNum(Integer.parseInt(spArea.getSelectedItem().toString()));
		lin.setInstallPosition(etPosition.getText().toString());
		// Spaces are dropped and a trailing comma added, so a stored list always ends with a
		// comma; an empty list stays empty.
		String rules = etRules.getText().toString().replace(" ", "");
		if (!rules.equals("") && !rules.endsWith(","))
			rules += ",";
		// 每个规则列最多200个字符
		lin.setRules1(rules.substring(0, Math.min(200, rules.length())));
		// For example, 450 characters give 0..199 in Rules1, 200..399 in Rules2 and 400..449 in
		// Rules3; a shorter list leaves the later columns empty.
		lin.setRules2(rules.substring(Math.min(200, rules.length()), Math.min(400, rules.length())));
		lin.setRules3(rules.substring(Math.min(400, rules.length())));
		// New rules start enabled; an edited rule keeps its stored State, read below.
		lin.setState(1);
		if (getIntent().hasExtra("id")) {
			lin.setId(getIntent().getIntExtra("id", 0));
			Cursor c = Linkage.lin.LinkageSelect(lin.getId());
			if (c.moveToNext())
				lin.setState(c.getInt(c.getColumnIndex("State")));
			c.close();
			lin.UpdateLinkage();
		} else {
			lin.SaveLinkage();
		}
		// Result 1 tells the caller a rule was saved.
		setResult(1);
		finish();
	}
}
