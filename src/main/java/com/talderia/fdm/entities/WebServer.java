/*
 * Exchanges door and device position records with a WebSocket client in both directions and
 * mirrors them into the local database and the loop cards. synchronize sends "start" to the latest
 * connected client, which answers with batches of JSON lists; onMessage stores each entry through
 * UpdateDB, updates the matching loop card nodes and replies "continue". When the client sends
 * "end", Commit starts a ThreadCommit that sends the stored positions back in batches, waiting on
 * the shared lock object until "continue" or a close notifies it, then sends "end". The handler
 * receives message 0 when a client connects and 1 when the upload finishes.
 */
package com.talderia.fdm.entities;

import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.talderia.fdm.LoopCard;
import com.talderia.mcframe.MCFacade;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer extends WebSocketServer {
	/**
	 * Only the most recently connected client is kept; synchronize, Commit and the replies in
	 * onMessage all talk to it.
	 */
	private WebSocket ws;
	/**
	 * Lock the commit thread waits on after each batch; onMessage notifies it on "continue", and
	 * onClose notifies it when a client leaves.
	 */
	private Object object = new Object();
	private boolean timeOut = false;
	private SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");
	private Handler handler;

	/**
	 * Must be set before a client connects, since onOpen and the commit thread call it without a
	 * null check.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Cached count of stored positions per group number; synchronize clears it, and a group's
	 * entry is seeded from the database count the first time that group is seen.
	 */
	private Map<Integer, Integer> groups = new HashMap<Integer, Integer>();

	public WebServer(int port) throws UnknownHostException {
		super(new InetSocketAddress(port));
	}

	public WebServer(InetSocketAddress address) {
		super(address);
	}

	/* 客户端上线 */
	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		Log.i("webserver", "客户端上线ip:"
				+ conn.getRemoteSocketAddress().getAddress().toString());
		ws = conn;
		handler.sendEmptyMessage(0);
	}

	/* 客户端下线 */
	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		Log.i("webserver", "客户端下线ip:"
				+ conn.getRemoteSocketAddress().getAddress().toString() + ",原因"
				+ reason);
		// Releases a commit thread that is waiting for a "continue" from a client that has left.
		synchronized (object) {
			object.notify();
		}
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		Log.i("message", message);
		try {
			if (message.equals("end")) {
				// 所有信息接收完毕
				Commit();
			} else if (message.equals("continue")) {
				// 未发送完
				synchronized (object) {
					object.notify();
				}
			} else {
				JSONObject jo = new JSONObject(message);
				JSONArray ja = new JSONArray(jo.getString("list"));
				for (int i = 0; i < ja.length(); i++) {
					JSONObject temp = ja.getJSONObject(i);
					Positions p = new Positions();
					p.setDeviceDesc(temp.getString("door_name"));
					// An empty door_no is stored as 0; the other numeric fields must parse, or the
					// rest of the message is abandoned in the catch below and no "continue" is
					// sent.
					p.setDeviceNo(Integer.parseInt(temp.getString("door_no")
							.equals("") ? "0" : temp.getString("door_no")));
					p.setGroupDesc(temp.getString("group_name"));
					p.setMacAddr(Integer.parseInt(temp.getString("device_no")));
					p.setGroupNo(Integer.parseInt(temp.getString("group_no")));
					// Customer and project settings come from each entry and are written only when
					// they differ from the stored value, so the last entry of a download wins.
					if (!MCFacade.Instance()
							.GetSysCfgAttr("custno", "value").equals(temp.getString("cust_no")))  {
						MCFacade.Instance()
								.SetSysCfgAttr("custno",  temp.getString("cust_no"));
					}
					if (!MCFacade.Instance()
							.GetSysCfgAttr("projectno", "value").equals(temp.getString("project_no")))  {
						MCFacade.Instance()
								.SetSysCfgAttr("projectno",  temp.getString("project_no"));
					}
					if (!MCFacade.Instance()
							.GetSysCfgAttr("projectname", "value").equals(temp.getString("project_name")))  {
						MCFacade.Instance()
								.SetSysCfgAttr("projectname",  temp.getString("project_name"));
					}
					
					p.setCustNo(temp.getString("cust_no"));
					p.setDeviceName(temp.getString("device_name"));
					p.setDeviceStyle(temp.getString("device_style"));
					p.setDeviceType(temp.getString("device_type"));
					p.setProjectName(temp.getString("project_name"));
					p.setProjectNo(temp.getString("project_no"));
					p.setStatus(Integer.parseInt(temp.getString("status")));
					p.setEditTime(temp.getString("record_at"));
					// Groups are capped at 200 positions: below the cap a newly saved position
					// raises the cached count, and at the cap UpdateDB moves the entry to group 0.
					// For example, group 7 cached at 199 takes one new device and reaches 200; the
					// next new device of group 7 is stored ungrouped.
					if (groups.containsKey(p.getGroupNo())) {
						if (groups.get(p.getGroupNo()) < 200) {
							if (UpdateDB(p, false))
								groups.put(p.getGroupNo(),
										groups.get(p.getGroupNo()) + 1);
						} else {
							UpdateDB(p, true);

						}
					} else {
						// When a group is first seen, its stored count seeds the cache; with no
						// count row the entry is saved and the group starts at 1.
						Cursor countCursor = Positions.p.CountOfGroup(p
								.getGroupNo());
						if (countCursor.moveToNext()) {
							if (countCursor.getInt(countCursor
									.getColumnIndex("count")) < 200) {
								if (UpdateDB(p, false))
									groups.put(
											p.getGroupNo(),
											countCursor.getInt(countCursor
													.getColumnIndex("count")) + 1);
							} else {
								UpdateDB(p, true);

							}
						} else {
							UpdateDB(p, false);
							groups.put(p.getGroupNo(), 1);
						}
						countCursor.close();
					}
					// Each physical device row with this MAC address, and there may be several,
					// gets the new group and descriptions on its loop card node.
					Cursor cursor = PhyDevices.pd
							.ResearchDev(p.getMacAddr());
					while (cursor.moveToNext()) {
						int address = cursor.getInt(cursor
								.getColumnIndex("UIPosition"));
						int busno = cursor.getInt(cursor
								.getColumnIndex("BusNo"));
						// a device without a node on its loop card has nothing to update
						if (!((LoopCard) MCFacade.Instance().GetDevice(busno, busno)).getDeviceNodes().containsKey(address))
							continue;
						int typeid = ((LoopCard) MCFacade.Instance().GetDevice(
								busno, busno)).getDeviceNodes().get(address)
								.getTypeID();
						((LoopCard) MCFacade.Instance().GetDevice(busno, busno))
								.getDeviceNodes().get(address).setPosition(p
								.getGroupDesc()
								+ p.getDeviceDesc());
						((LoopCard) MCFacade.Instance().GetDevice(busno, busno))
								.getDeviceNodes().get(address).setGroupNo(p
								.getGroupNo());
						((LoopCard) MCFacade.Instance().GetDevice(busno, busno))
								.getDeviceNodes().get(address).setGroupDesc(p
								.getGroupDesc());
						((LoopCard) MCFacade.Instance().GetDevice(busno, busno))
								.getDeviceNodes().get(address).setDeviceDesc(p
								.getDeviceDesc());
						((LoopCard) MCFacade.Instance().GetDevice(busno, busno))
								.getDeviceNodes().get(address).setDeviceNo(p
								.getDeviceNo());
						// The device_type text adjusts the low two type bits: "常开" clears 0x2 and
						// "常闭" sets it; "双门" clears 0x1 and "单门" sets it. The 0xFFFD and 0xFFFE
						// masks also drop bits above 15. For example, typeid 0x10 with "常闭单门"
						// becomes 0x13.
						if (p.getDeviceType().indexOf("常开") >= 0)
							typeid = typeid & 0xFFFD;
						if (p.getDeviceType().indexOf("常闭") >= 0)
							typeid = typeid | 0x2;
						if (p.getDeviceType().indexOf("双门") >= 0)
							typeid = typeid & 0xFFFE;
						if (p.getDeviceType().indexOf("单门") >= 0)
							typeid = typeid | 0x1;

						((LoopCard) MCFacade.Instance()
								.GetDevice(busno, busno)).SetNodeType(
								typeid + "", address, false);
						((LoopCard) MCFacade.Instance().GetDevice(busno,
								busno)).getDeviceNodes().get(address)
								.setTypeID(typeid);
					}
					cursor.close();

					// The 100 ms pause per entry runs inside onMessage, so a 50-entry batch takes
					// at least 5 s before "continue" is sent.
					Thread.sleep(100);
				}
				// "continue" asks the client for its next batch; an empty list gets this reply as
				// well.
				if (ws.isOpen())
					ws.send("continue");
			}

		} catch (Exception e) {
			Log.i("error", e.getMessage());
		}
	}

	// 更新数据库
	private boolean UpdateDB(Positions p, boolean noGroup) {
		// Returns true only when a new record was saved, which is what lets onMessage count it
		// toward its group.
		boolean isNew = false;
		Cursor c = null;
		try {
			// 根据mac地址获取记录
			c = Positions.p.ResearchPosition(p.getMacAddr());
			// An existing record keyed by MAC address is overwritten only if its EditTime is empty
			// or not later than record_at. When the stored Statue is not 1, the incoming status is
			// reset to 0 unless it is -2; when Statue is 1, the incoming status is kept.
			if (c.moveToNext()) {
				if (noGroup) {
					p.setGroupNo(0);
					p.setGroupDesc("未分组");
				}
				if (c.getString(c.getColumnIndex("EditTime")).equals("")) {
					if (p.getStatus()!=-2)
					p.setStatus(0);
					p.UpdateInfo();

				} else {
					// Both times are parsed with the yyyy-MM-dd HH:mm:ss.SSS pattern; a value
					// without the millisecond part raises ParseException, which skips the update
					// and returns false.
					if ((sdf.parse(
							c.getString(c.getColumnIndex("EditTime")))
							.before(sdf.parse(p.getEditTime())) || sdf
							.parse(c.getString(c.getColumnIndex("EditTime")))
							.equals(sdf.parse(p.getEditTime())))
							&& c.getInt(c.getColumnIndex("Statue")) != 1) {
						if (p.getStatus()!=-2)
						p.setStatus(0);
						p.UpdateInfo();
					} else {
						if ((sdf.parse(
								c.getString(c.getColumnIndex("EditTime")))
								.before(sdf.parse(p.getEditTime())) || sdf
								.parse(c.getString(c.getColumnIndex("EditTime")))
								.equals(sdf.parse(p.getEditTime())))
								&& c.getInt(c.getColumnIndex("Statue")) == 1) {
							p.UpdateInfo();
						}
					}
				}

			} else {
				// A MAC address not yet stored is saved as a new record, moved to group 0 when its
				// group is full.
				if (noGroup) {
					p.setGroupNo(0);
					p.setGroupDesc("未分组");
				}
				p.SavePosition();
				isNew = true;
			}
		} catch (ParseException pe) {
		} finally {
			if (c != null)
				c.close();
		}
		return isNew;

	}

	@Override
	public void onError(WebSocket conn, Exception ex) {

	}

	/**
	 * Starting a download resets the group cache so counts are reloaded from the database; nothing
	 * is sent while the client is closed.
	 */
	public void synchronize() {
		if (ws.isOpen()) {
			groups.clear();
			ws.send("start");

		}
	}

	public void Commit() {

		// The upload runs on its own thread because it blocks on object.wait between batches, and
		// onMessage must return to deliver the "continue" that releases each wait.
		Thread thr = new ThreadCommit(ws);
		thr.start();
	}

	private class ThreadCommit extends Thread {

		WebSocket ws;
		private JSONObject json = new JSONObject();
		private int count = 0;
		private JSONArray jsons = new JSONArray();

		public ThreadCommit(WebSocket ws) {
			this.ws = ws;
		}

		@Override
		public void run() {
			try {
				Positions p;
				Cursor cursor;
				cursor = Positions.p.LoadAll();
				while (cursor.moveToNext()) {
					p = new Positions();
					p.UnPack(cursor);
					JSONObject temp = new JSONObject();
					// Customer and project values come from the system settings rather than the
					// stored row, and group -1 is sent as "未分组".
					temp.put("device_no", p.getMacAddr() + "");
					temp.put("device_name", p.getDeviceName());
					temp.put("cust_no",MCFacade.Instance()
									.GetSysCfgAttr("custno", "value"));
					temp.put("device_style", p.getDeviceStyle());
					temp.put("device_type", p.getDeviceType());
					temp.put("project_no",MCFacade.Instance()
									.GetSysCfgAttr("projectno", "value"));
					temp.put("project_name", MCFacade.Instance()
							.GetSysCfgAttr("projectname", "value"));
					temp.put("group_no", p.getGroupNo());
					temp.put("group_name",
							p.getGroupNo() == -1 ? "未分组" : p.getGroupDesc());
					temp.put("door_no", p.getDeviceNo());
					temp.put("door_name", p.getDeviceDesc());
					temp.put("status", p.getStatus() + "");
					// Rows without an EditTime are sent with the current time in the same
					// millisecond format.
					temp.put("record_at",
							p.getEditTime().equals("") ? sdf.format(new Date())
									: p.getEditTime());
					jsons.put(temp);
					// Batch trace: count is checked before it is incremented, so the first batch
					// sends rows 1 to 51 and later batches 50 rows each. After each send the
					// thread waits on object, then sleeps 1 s.
					if (count == 50) {
						count = 0;
						if (ws.isOpen()) {
							synchronized (object) {
								Log.i("send", jsons.toString());
								ws.send(jsons.toString());
								jsons = new JSONArray();
								object.wait();
							}
						}
						Thread.sleep(1000);
					}

					count++;
					if (timeOut)
						break;
				}
				if (!timeOut) {
					// count is at least 1 once any row was read, so the remaining rows go out as a
					// final batch that waits for one more "continue" before "end" is sent.
					if (count > 0) {
						if (ws.isOpen()) {
							synchronized (object) {
								Log.i("send", jsons.toString());
								ws.send(jsons.toString());
								object.wait();
							}
						}
					}
					// Message 1 tells the handler the upload is over; it is also sent when the
					// loop stopped early on timeOut.
					if (ws.isOpen()) {
						ws.send("end");
						handler.sendEmptyMessage(1);
					}
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (WebsocketNotConnectedException el) {
				// These errors end the upload without sending "end" or messaging the handler; each
				// is only logged.
				Log.i("websocket", "lost Connection");
			} catch (InterruptedException eInterruptedException) {
				Log.i("websocket", "Thread Interrupted");
			} catch (JSONException ej) { // json异常
				Log.i("websocket", "json Exception");
			} catch (NullPointerException en) {
				Log.i("websocket", "NullPointerException");
			}

		}
	}

}
