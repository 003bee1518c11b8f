/*
 * A tile that draws one door device's state as a border, a door icon, an address label and three
 * indicator lamps. The owner hands in a Device with SetDevice and then calls Paint, which reads
 * that device's general and door status and sets each image; with no device it draws an empty gray
 * tile. SetDoorView picks the door icon from a type id on its own, and SetFireOn and SetFireOff
 * override two lamps until the next Paint.
 */
package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.fdm.FDMDoorStat;
import com.talderia.fdm.FDMStat;
import com.talderia.fdm.IFDM;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.device.DeviceStat;

public class FdmLabel extends LinearLayout {
	private TextView tvaddress;
	private ImageView ivlight1;//火警状态
	private ImageView ivlight2;//开关状态
	private ImageView ivlight3;//设备状态
	private ImageView ivdoor;

	/**
	 * Null means the tile is empty; Paint, SetFireOn and SetFireOff all check it first.
	 */
	private Device dev;
	
	public FdmLabel(Context context) {
		super(context);
	}

	public FdmLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fdmlabel, this,true);
		tvaddress=(TextView)findViewById(R.id.textViewaddress);
		ivlight1=(ImageView)findViewById(R.id.imagelight1);
		ivlight2=(ImageView)findViewById(R.id.imagelight2);
		ivlight3=(ImageView)findViewById(R.id.imagelight3);
		ivdoor=(ImageView)findViewById(R.id.imagedoor);
	}

	/**
	 * Parses the label text; after Paint with no device the label is empty and this throws
	 * NumberFormatException.
	 */
	public int getNumTextViewText() {
		return Integer.parseInt(tvaddress.getText().toString());
	}
	public void SetNumTextViewText(String string) {
		tvaddress.setText(string);
	}	
	public Device GetDevice(){
		return dev;
	}

	public void SetDevice(Device dev){
		this.dev = dev;
	}

    /**
     * 根据设备类型绘制门图标
     */
    public void SetDoorView(int typeId) {
        // Type ids 0x11 and 0x12 share one icon, 0x13 and 0x14 share another, and 0x15 and 0x16
        // each have their own; any other id leaves the current icon in place.
        switch(typeId){
            case 0x11:
                ivdoor.setImageDrawable(getResources().getDrawable(R.drawable.open2));
                break;
            case 0x12:
                ivdoor.setImageDrawable(getResources().getDrawable(R.drawable.open2));
                break;
            case 0x13:
                ivdoor.setImageDrawable(getResources().getDrawable(R.drawable.open1));
                break;
            case 0x14:
                ivdoor.setImageDrawable(getResources().getDrawable(R.drawable.open1));
                break;
            case 0x15:
                ivdoor.setImageDrawable(getResources().getDrawable(R.drawable.close2));
                break;
            case 0x16:
                ivdoor.setImageDrawable(getResources().getDrawable(R.drawable.close1));
                break;
        }
    }
	
	public void Paint(){
		if(dev==null)
		{
			this.setBackground(getResources().getDrawable(R.drawable.layout_border));
			SetNumTextViewText("");
            ivdoor.setImageDrawable(getResources().getDrawable(R.drawable.graydoor));
			ivlight1.setImageDrawable(getResources().getDrawable(R.drawable.gray));
			ivlight2.setImageDrawable(getResources().getDrawable(R.drawable.gray));
			ivlight3.setImageDrawable(getResources().getDrawable(R.drawable.gray));
			ivlight1.setVisibility(View.VISIBLE);
			return;
		}
		this.setEnabled(true);
		
		this.setBackground(getResources().getDrawable(R.drawable.layout_border_green));
		
		
		// The device must also implement IFDM, or this cast throws ClassCastException.
		IFDM f_dev=(IFDM)dev;
		//设置设备状态灯
		if(dev.getDevStat()==DeviceStat.Offline){
			ivlight3.setImageDrawable(getResources().getDrawable(R.drawable.yellowon));
		}
		else{
			ivlight3.setImageDrawable(getResources().getDrawable(R.drawable.gray));
			if(f_dev.GetFDMStat() !=FDMStat.NORMAL){
				ivlight3.setImageDrawable(getResources().getDrawable(R.drawable.yellowon));
			}
			else
				ivlight3.setImageDrawable(getResources().getDrawable(R.drawable.gray));
		}
		//设置系统状态灯
		if(f_dev.GetFDMDoorStat(FDMDoorStat.CLOSING))
			ivlight1.setImageDrawable(getResources().getDrawable(R.drawable.red));
		else
			ivlight1.setImageDrawable(getResources().getDrawable(R.drawable.gray));
		
		// Lamp 2 tests the open flags for type ids 0x15 and 0x16 and the close flags for every
		// other type, turning red if any of the left, right or single flags is set.
		if(dev.getTypeId()==0x15||dev.getTypeId()==0x16){
			if(f_dev.GetFDMDoorStat(FDMDoorStat.LEFTDOOROPEN)||
				f_dev.GetFDMDoorStat(FDMDoorStat.RIGHTDOOROPEN)||
				f_dev.GetFDMDoorStat(FDMDoorStat.SINGLEDOOROPEN))
				ivlight2.setImageDrawable(getResources().getDrawable(R.drawable.red));
			else
				ivlight2.setImageDrawable(getResources().getDrawable(R.drawable.gray));
		}
		else{
			if(f_dev.GetFDMDoorStat(FDMDoorStat.LEFTDOORCLOSE)||
				f_dev.GetFDMDoorStat(FDMDoorStat.RIGHTDOORCLOSE)||
				f_dev.GetFDMDoorStat(FDMDoorStat.SINGLEDOORCLOSE))
				ivlight2.setImageDrawable(getResources().getDrawable(R.drawable.red));
			else
				ivlight2.setImageDrawable(getResources().getDrawable(R.drawable.gray));

		}
	}

	/**
	 * Not remembered: the next Paint recomputes lamps 1 and 2 from the device state.
	 */
	public void SetFireOn(){
		if(dev==null)return;
		ivlight1.setImageDrawable(getResources().getDrawable(R.drawable.red));
		ivlight2.setImageDrawable(getResources().getDrawable(R.drawable.red));
	}

	public void SetFireOff(){
		if(dev==null)return;
		ivlight1.setImageDrawable(getResources().getDrawable(R.drawable.gray));
		ivlight2.setImageDrawable(getResources().getDrawable(R.drawable.gray));
	}

}
