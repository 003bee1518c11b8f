/*
 * Renders a 10-column grid of device cells for the selected bus into two offscreen bitmaps: one
 * shows pressure and MAC address, the other shows installation position. onDraw blits one of them,
 * chosen by useState and scrolled up by y pixels. Refresh must be called once to paint blank cells
 * and then again for device content. Each later pass fetches the bus device from MCFacade and
 * redraws a cell only when its cached status changed or the node asks for it. A touch turns the
 * press into a node address, and the click that follows opens ParmsActivity for that address when
 * the node exists.
 */
package com.talderia.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;

import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.LoopCard;
import com.talderia.fdm.entities.Group;
import com.talderia.fdmsys.MainActivity;
import com.talderia.fdmsys.ParmsActivity;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.device.DeviceStat;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MainView extends View implements OnTouchListener,OnClickListener{

    /**
     * Node address computed by onTouch and read by onClick; the touch listener runs before the
     * click is delivered, so onClick sees the latest press.
     */
    private int address = 0;
    /**
     * Grid column and row of the last press, or -1 when it fell outside a cell or in a gap between
     * cells.
     */
    private int CoordinateX = 0;
    private int CoordinateY = 0;
    private Device dev = null;
    private String controlState = "";
    private String devState = "";

	private Paint p = new Paint();
	private RectF oval3 = new RectF(0, 0, 0, 0);
	private RectF oval4 = new RectF(0, 0, 0, 0);
	/**
	 * Fixed size of both offscreen bitmaps; the grid uses at most 10 × 86 = 860 px of width and 20
	 * × 36 = 720 px of height.
	 */
	private final int VIEW_WIDTH = 1089, VIEW_HEIGHT = 1200;
	private Bitmap cacheBitmap = null;
	private Bitmap newBitmap = null;
	private Bitmap cachePositionMap = null;
	/**
	 * Single canvas retargeted between cacheBitmap and cachePositionMap with setBitmap, so every
	 * drawing step depends on which bitmap it currently points at.
	 */
	private Canvas cacheCanvas = null;
	/**
	 * True until the first Refresh pass finishes; that pass only paints empty gray cells.
	 */
	private boolean firstLoad = true;
	private int statusIndex = 0;

	/**
	 * Chooses which offscreen bitmap onDraw shows: status (true) or position (false).
	 */
	public boolean useState=true;
	
	public Map<Integer, Group> groups = new HashMap<Integer, Group>();
	
	/**
	 * Row offset set by SetBitmap; onTouch adds x * 10 to the address, while Draw does not use it.
	 */
	private int x = 0;
	/**
	 * Vertical pixel scroll set by SetBitmap; onDraw places the bitmap at -y.
	 */
	private int y = 0;

	private Map<Integer, DeviceNode> nodes = new HashMap<Integer, DeviceNode>();
	private DeviceNode deviceNode;
	
	public boolean showGroup = false;
	public int baseGroup=0;

	public void setDevices(Map<Integer, DeviceNode> nodes) {
		this.nodes = nodes;
	}

	public Map<Integer, DeviceNode> getDevices() {
		return this.nodes;
	}

	private Context context;

	private long[] starttime;
    /**
     * Last drawn status per node, indexed (busNo - 1) * 256 + uiPosition - 1, so 12800 slots cover
     * 50 buses of 256 nodes; -1 forces a redraw.
     */
    private int[] lastStatuses;
    private int[] back;
    
    private Bitmap close1;
    private Bitmap close2;
    private Bitmap open1;
    private Bitmap open2;
    private Bitmap redlight;
    private Bitmap yellowlight;
    private Bitmap graylight;
    private Bitmap linkage;
    
    public MainView(Context context) {
		super(context);
	}

	/**
	 * Only this constructor, used when inflating from a layout, registers the listeners, allocates
	 * the caches and loads the icons.
	 */
	@SuppressLint("DrawAllocation")
	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
        this.setOnTouchListener(this);
        this.setOnClickListener(this);
		cacheBitmap = Bitmap.createBitmap(VIEW_WIDTH, VIEW_HEIGHT,
				Bitmap.Config.ARGB_8888);
		cachePositionMap = Bitmap.createBitmap(VIEW_WIDTH, VIEW_HEIGHT,
				Bitmap.Config.ARGB_8888);
		cacheCanvas = new Canvas();
		// The canvas starts on cacheBitmap, so the first Refresh pass paints only the status
		// bitmap.
		cacheCanvas.setBitmap(cacheBitmap);

        starttime = new long[12800];
        lastStatuses = new int[12800];
        // The first real pass sees a change for every node unless the node's own status is -1.
        for(int i = 0; i < lastStatuses.length; i++){
            lastStatuses[i] = -1;        
        }
        
        back = new int[12800];
        
        
        try{
            // Icons are decoded in order; if one fails, it and those after it stay null.
            AssetManager am = context.getAssets();
            InputStream is = am.open("close1.png");
            close1 = BitmapFactory.decodeStream(is);               
            is.close();
            is = am.open("close2.png");
            close2 = BitmapFactory.decodeStream(is);               
            is.close();
            is = am.open("open1.png");
            open1 = BitmapFactory.decodeStream(is);               
            is.close();
            is = am.open("open2.png");
            open2 = BitmapFactory.decodeStream(is);               
            is.close();
            is = am.open("red.png");
            redlight = BitmapFactory.decodeStream(is);               
            is.close();
            is = am.open("yellowon.png");
            yellowlight = BitmapFactory.decodeStream(is);               
            is.close();
            is = am.open("gray.png");
            graylight = BitmapFactory.decodeStream(is);               
            is.close();
            is = am.open("graydoor.png");
            linkage = BitmapFactory.decodeStream(is);               
            is.close();
        }catch(Exception ex){
            
        }
	}

    /**
     * Forces a redraw of one bus's 256 slots; busNo is 1-based, so bus 2 clears indices 256 to
     * 511.
     */
    public void ClearLastStatue(int busNo){
        for(int i = 0; i < 256; i++){
            lastStatuses[(busNo-1) * 256 + i] = -1;
        }
    }
    
    /**
     * Resets every slot on every bus, so all cells repaint on the next Refresh.
     */
    public void ClearStatue(){
        for(int i = 0; i < lastStatuses.length; i++){
            lastStatuses[i] = -1;
        }
    }
    
    @SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The negative y offset scrolls the grid up, hiding its top y pixels.
		if (useState)
			canvas.drawBitmap(cacheBitmap, 0, -y, p);
		else
			canvas.drawBitmap(cachePositionMap, 0, -y, p);
	}

	// 逐格重绘 10 列、第 1 至 19 行
	public void Refresh() {
		// Paint state is reset here because Draw leaves the text size, colour and antialiasing
		// changed.
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(12);
		p.setColor(Color.LTGRAY);
		p.setAntiAlias(true);

		try {
			// Row 0 is the header strip, so rows 1 to 19 hold node keys 1 to 190.
			for (int j = 1; j < 20; j++) {
				for (int i = 0; i < 10; i++) {
					Draw(i, j);
				}
			}
			// Set only after a full pass; an exception stops the pass at the failing cell, logs
			// it, and the remaining cells keep their previous image.
			firstLoad = false;
		} catch (Exception ex) {
			Log.i("mainview", "Refresh");
		}
	}

	/**
	 * Paints the cell in column i, row j at x = i * 86, y = j * 36, 84 × 34 px with 7 px corners;
	 * the node key is (j - 1) * 10 + i + 1, so i = 2, j = 3 gives 23.
	 */
	private void Draw(int i, int j) {
		if (firstLoad) {
			p.setColor(Color.argb(255, 235, 235, 235));
			oval3.left = i * 86 + 0;
			oval3.top = j * 36 + 0;
			oval3.right = i * 86 + 84;
			oval3.bottom = j * 36 + 34;
			cacheCanvas.drawRoundRect(oval3, 7, 7, p);
		} else {
		    // The displayed bus number is passed as both arguments to fetch the bus's controller
		    // device.
		    int bus = MainActivity.basebusNo;
			dev = MCFacade.Instance().GetDevice(bus, bus);
			if (dev != null) { // 设备存在
				// Retarget to the status bitmap, because the previous cell's call may have left
				// the canvas on the position bitmap.
				cacheCanvas.setBitmap(cacheBitmap);
				// A null node means no device at this key; the cell is then blanked on both
				// bitmaps below.
				deviceNode = ((LoopCard) dev).getDeviceNodes().get(
                        (j - 1) * 10 + i + 1);
				
            	// Header strip across the top is repainted light gray on every cell call.
            	oval3.left = 0;
				oval3.top = 0;
				oval3.right = 858;
				oval3.bottom = 34;
				p.setColor(Color.argb(255, 235, 235, 235));
				cacheCanvas.drawRoundRect(oval3, 7, 7, p);
				p.setColor(Color.BLUE);
				p.setAntiAlias(false);
				p.setTextSize(18);
				
				
				
	            // Key 1641 bit flags: 4 (timeout) wins over 8 (wiring fault); without either, 1
	            // means fully closed and 2 fully open. So 12 shows timeout and 3 shows fully
	            // closed.
	            if((dev.getMapParms().get("1641").intValue()&4) == 4 || (dev.getMapParms().get("1641").intValue()&8) == 8){
	                if((dev.getMapParms().get("1641").intValue()&4) == 4){
	                    controlState = "动作超时";
	                }else{
	                    controlState = "接线故障";
	                }
	            }else{
	                if((dev.getMapParms().get("1641").intValue()&1) == 1){
	                    controlState = "完全关闭";
	                }else if((dev.getMapParms().get("1641").intValue()&2) == 2){
	                    controlState = "完全打开";
	                }else{
	                    controlState = "";
	                }
	            }
	            
	            // A state that is neither Online nor Offline leaves devState at its previous
	            // value, which starts empty.
	            if(dev.getDevStat() == DeviceStat.Online){
	                devState = "在线";
	            }else if(dev.getDevStat() == DeviceStat.Offline){
	                devState = "离线";
	            }
				
				// With no control state, the header shows the actuator opening angle from key 1642
				// instead, e.g. 45 ends the text with "45°".
				cacheCanvas.drawText("控制器状态:"+devState+","+(controlState.equals("") ? "执行器开启角度:" + String.valueOf(dev.getMapParms().get("1642")) + "°" : controlState), 9, 22, p);
				
				p.setTextSize(12);
				p.setAntiAlias(true);
				
				// Bounds of this cell, reused for both the status and the position rectangle.
				oval3.left = i * 86 + 0;
                oval3.top = j * 36 + 0;
                oval3.right = i * 86 + 84;
                oval3.bottom = j * 36 + 34;
                
				if(deviceNode!=null){
				    // Cache slot from the node's own bus and UI position, e.g. bus 2, position 5
				    // gives 256 + 4 = 260.
				    statusIndex = (deviceNode.getBusNo()-1)*256+deviceNode.getUiPosition()-1;
				        // A cell is redrawn on a status change, while closing, for a disconnect
				        // not yet drawn, while the controller is offline, or when the node flags
				        // changed data. Otherwise both bitmaps keep the old cell.
				        if((lastStatuses[statusIndex] != deviceNode.getLastStatus()) || deviceNode.isClosing() || (deviceNode.isDisconnect() && !deviceNode.disconnectDraw) || dev.getDevStat() == DeviceStat.Offline || deviceNode.dataChange){
				            
				            // Recorded before drawing, so the next pass skips this cell unless
				            // something changes.
				            lastStatuses[statusIndex] = deviceNode.getLastStatus();
				            
				            // Demo mode (config "demo" value "Y") paints every node green.
				            if(MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")){
                                p.setColor(Color.GREEN);
                            }else if(deviceNode.isLeftDoorClose() || dev.getDevStat() == DeviceStat.Offline){
                                // An offline controller or connection fault resets the whole
                                // cache, so every cell repaints on the next pass, not just this
                                // one.
                                if(dev.getDevStat() == DeviceStat.Offline || ((LoopCard)dev).getConnectFault()){
                                    ClearStatue();
                                }
                                if(deviceNode.isDisconnect()){
                                    // Marks the disconnect as drawn so it alone doesn't trigger
                                    // another redraw; the flag is cleared when the node next draws
                                    // green.
                                    deviceNode.disconnectDraw = true;
                                }
                                p.setColor(Color.RED);
                            }else{
                                deviceNode.disconnectDraw = false;
                                p.setColor(Color.GREEN);
                            }
				            
				            cacheCanvas.drawRoundRect(oval3, 7, 7, p);
	                        p.setColor(Color.BLUE);
	                      
                            // The pressure key is address + 0x6800 - 1 in decimal, so address 1
                            // reads "26624". The value is taken as signed 16-bit tenths of a
                            // pascal, so raw 65526 becomes -10 and prints "-1.0Pa".
                            cacheCanvas.drawText(String.format("%.1f", (short)dev.getMapParms().get(String.valueOf(deviceNode.getAddress()+0x6800-1)).intValue()*0.1f)+"Pa", i * 86 + 9, j * 36 + 14, p);
	                        // The MAC is zero-padded to eight digits, e.g. 1234 prints 00001234.
	                        cacheCanvas.drawText(String.format("%08d", deviceNode.getMacAddr()), i * 86 + 9, j * 36 + 29, p);
	                        
	                        // Switch to the position bitmap and repaint its header, which omits
	                        // the online state text.
	                        cacheCanvas.setBitmap(cachePositionMap);
	                        
	                        oval3.left = 0;
	                        oval3.top = 0;
	                        oval3.right = 858;
	                        oval3.bottom = 34;
	                        p.setColor(Color.argb(255, 235, 235, 235));
	                        cacheCanvas.drawRoundRect(oval3, 7, 7, p);
	                        p.setColor(Color.BLUE);
	                        p.setAntiAlias(false);
	                        p.setTextSize(18);
	                        cacheCanvas.drawText("控制器状态:"+(controlState.equals("") ? "执行器开启角度:" + String.valueOf(dev.getMapParms().get("1642")) + "°" : controlState), 9, 22, p);
	                        
	                        p.setTextSize(12);
	                        p.setAntiAlias(true);
	                        
	                        oval3.left = i * 86 + 0;
	                        oval3.top = j * 36 + 0;
	                        oval3.right = i * 86 + 84;
	                        oval3.bottom = j * 36 + 34;
	                        if(MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")){
                                p.setColor(Color.GREEN);
	                        }else{
                                // Red for a closed left door, an offline controller or a
                                // connection fault; unlike the status bitmap, this branch does not
                                // reset the cache.
                                if((deviceNode.isLeftDoorClose() || dev.getDevStat() == DeviceStat.Offline || ((LoopCard)dev).getConnectFault())){
                                    p.setColor(Color.RED);
                                }else{
                                    p.setColor(Color.GREEN);
                                }
                                // Nodes with 0x05 in type ID bits 8 to 15, e.g. 0x0512, override
                                // that colour: blue when closed and green otherwise, even while
                                // offline.
                                if((((deviceNode.getTypeID()>>8)&0xFF) == 0x05) ){
                                    if(deviceNode.isLeftDoorClose()){
                                        p.setColor(Color.BLUE);
                                    }else{
                                        p.setColor(Color.GREEN);
                                    }
                                }
	                        }
	                        cacheCanvas.drawRoundRect(oval3, 7, 7, p);
                            p.setColor(Color.BLUE);
                            // Position text is split into 7-character lines: over 14 characters
                            // gives three lines (0–7, 7–14, rest), 8 to 14 gives two, and up to 7
                            // gives one lower line. A 20-character name shows as 7, 7 and 6.
                            if(!deviceNode.getPosition().trim().equals("-")){
                                if (deviceNode.getPosition().length() > 14) {
                                    cacheCanvas.drawText(
                                            deviceNode.getPosition()
                                                    .substring(0, 7), i * 86 + 3,
                                            j * 36 + 12, p);
                                    cacheCanvas.drawText(
                                            deviceNode.getPosition().substring(7,
                                                    14), i * 86 + 3,
                                            j * 36 + 24, p);
                                    cacheCanvas.drawText(
                                            deviceNode.getPosition().substring(
                                                    14, deviceNode.getPosition().length()),
                                            i * 86 + 3, j * 36 + 34, p);
                                } else if (deviceNode.getPosition()
                                        .length() > 7) {
                                    cacheCanvas.drawText(
                                            deviceNode.getPosition()
                                                    .substring(0, 7), i * 86 + 3,
                                            j * 36 + 12, p);
                                    cacheCanvas.drawText(
                                            deviceNode.getPosition().substring(7,
                                                    deviceNode.getPosition().length()),
                                            i * 86 + 3, j * 36 + 24, p);
                                } else {
                                    cacheCanvas.drawText(deviceNode.getPosition(),
                                            i * 86 + 3, j * 36 + 24, p);
                                }
                            }else{
                                // A position of "-" shows a not-yet-edited placeholder instead.
                                cacheCanvas.drawText("暂未编辑", i * 86 + 3, j * 36 + 12, p);
                            }
	                        cacheCanvas.drawText(String.format("%08d", deviceNode.getMacAddr()), i * 86 + 9, j * 36 + 29, p);
				        }
                    } else {
        
                        // With no node at this key, both bitmaps are blanked so no earlier content
                        // stays in the cell.
                        p.setColor(Color.argb(255, 235, 235, 235));
                        cacheCanvas.setBitmap(cacheBitmap);
                        cacheCanvas.drawRoundRect(oval3, 7, 7, p);
                        
                        cacheCanvas.setBitmap(cachePositionMap);
                        cacheCanvas.drawRoundRect(oval3, 7, 7, p);
                    } 

			} else {
				// With no controller for the bus, every cell is blanked on both bitmaps, but the
				// header keeps its last text.
				oval3.left = i * 86 + 0;
				oval3.top = j * 36 + 0;
				oval3.right = i * 86 + 84;
				oval3.bottom = j * 36 + 34;
				p.setColor(Color.argb(255, 235, 235, 235));
				cacheCanvas.setBitmap(cacheBitmap);
				cacheCanvas.drawRoundRect(oval3, 7, 7, p);
				
				cacheCanvas.setBitmap(cachePositionMap);
				cacheCanvas.drawRoundRect(oval3, 7, 7, p);
			}
		}
	}

	/**
	 * Strict bounds leave the 2 px gaps unmatched: x = 100 gives column 1, but x = 85 gives -1.
	 */
	private int getCoordinateX(float x) {
		int CoordX = -1;
		for (int i = 0; i < 10; i++) {
			if ((x > (i * 86 + 0)) && (x < (i * 86 + 84))) {
				CoordX = i;
			}
		}
		return CoordX;
	}

	/**
	 * Rows are hit-tested on the drawing pitch: 36 px rows with 34 px tall cells.
	 */
	private int getCoordinateY(float y) {
		int CoordY = -1;
		for (int i = 0; i < 20; i++) {
			if ((y > (i * 36 + 0)) && (y < (i * 36 + 34))) {
				CoordY = i;
			}
		}
		return CoordY;
	}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float positionx = event.getX();
        float positiony = event.getY();
        
        this.CoordinateX = getCoordinateX(positionx);
        this.CoordinateY = getCoordinateY(positiony);
        
        // Row 0 is the header strip, so column 2, row 3 with x = 0 gives address 2 + 20 + 1 = 23,
        // the node drawn there. Each unit of x shifts the address by one row of 10.
        this.address = CoordinateX + (CoordinateY - 1)*10 + 1 + this.x*10;
        
        // Returning false lets the view's normal touch handling run, so the click listener still
        // fires.
        return false;
    }
    
    
    /**
     * Opens the door parameters of the touched node on the shown bus.
     */
    @Override
    public void onClick(View v) {
        Device dev = MCFacade.Instance().GetDevice(MainActivity.basebusNo, MainActivity.basebusNo);
        // The press must land inside a cell, and the address must be a key among the shown bus's
        // nodes; presses in gaps or on empty cells do nothing.
        if (CoordinateX >= 0 && CoordinateY >= 0 && dev != null && ((LoopCard) dev).getDeviceNodes().containsKey(address)) {
            Intent intent = new Intent(context, ParmsActivity.class);
            // ParmsActivity receives the node address under the extra "address".
            intent.putExtra("address", address);
            context.startActivity(intent);
        }
    }

    /**
     * y is the pixel offset for onDraw and x the row offset added to touched addresses; neither
     * triggers a redraw.
     */
    public void SetBitmap(int x,int y){
        this.y = y;
        this.x = x;
    }
}
