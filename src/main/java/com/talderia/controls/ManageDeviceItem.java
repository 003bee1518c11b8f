/*
 * A list row that inflates the managedeviceitem layout and shows one device's bus, address, MAC
 * and other columns in a single text view. Its checkbox state is mirrored into the selected flag.
 * setTextViewTextAll parses the numeric fields from a 7-element array and skips header labels, so
 * a title row can use the same view; the getters return the parsed values.
 */
package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;

public class ManageDeviceItem extends LinearLayout {
    private TextView tvNo = null;
	private TextView tvInstallPosition = null;
	private int busNo;
    private int address;
    private int macAddr;

	private boolean selected = false;

	private int typeId;

    private CheckBox selectcb;
    
    public ManageDeviceItem(Context context) {
        super(context);
    }

    public ManageDeviceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mInflater.inflate(R.layout.managedeviceitem, this);
        tvNo = (TextView) findViewById(R.id.TextViewNo);
        tvInstallPosition = (TextView) findViewById(R.id.TextViewinstallposition);
        selectcb = (CheckBox) findViewById(R.id.checkBox1);

        // Each tick or untick updates selected, so getSelected follows the checkbox.
        selectcb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                selected = isChecked;
            }
        });
    }

    public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	private int typeIDTotal;

	public void setTypeIDTotal(int typeIDTotal) {
		this.typeIDTotal = typeIDTotal;
	}

	public int getTypeIDTotal() {
		return typeIDTotal;
	}

	public boolean getSelected() {
		return this.selected;
	}

	/**
	 * Neither calls the View implementation nor updates the checkbox; only the flag changes.
	 */
	@Override
	public void setSelected(boolean bool) {
		this.selected = bool;
	}

	public boolean setTextViewTextAll(String[] strings) {
	    boolean res = false;
        // Arrays of any other length leave the fields and text unchanged and return false.
        if (strings.length == 7) {
            
            if(!strings[3].equals("总线")){
                busNo = Integer.parseInt(strings[3].trim());
            }
            
            if(!strings[4].equals("物理地址")){
                address = Integer.parseInt(strings[4].trim());
            }
            
            // A value with the illegal marker after the number loses its last three characters
            // before parsing, e.g. "1234 非法" gives 1234; a marker at index 0 is not matched.
            if(strings[5].indexOf("非法")>0){
                macAddr = Integer.parseInt(strings[5].trim().substring(0, strings[5].trim().length()-3));
            }else if(!strings[5].equals("地址")){
                macAddr = Integer.parseInt(strings[5].trim());
            }
            
            // Columns 3, 4, 5, 1 and 6 are shown three spaces apart; columns 0 and 2 are not
            // displayed.
            tvNo.setText(strings[3] + "   " + strings[4] + "   "
                    + strings[5] + "   " + strings[1] + "   " + strings[6]);
            res = true;
        }
        return res;
    }

	public CheckBox getCheckBox() {
		return selectcb;
	}

	public String[] getTextViewStrings() {
		// Returns the combined row text as a single-element array.
		String[] resultString = { tvNo.getText().toString() };
		return resultString;
	}
	
	public int getBusNo(){
	    return busNo;
	}
	
	public int getAddress(){
	    return address;
	}
	
	public int getMacAddr(){
	    return macAddr;
	}
}
