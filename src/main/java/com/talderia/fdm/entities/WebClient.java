/*
 * Pushes changed device states to a WebSocket server. Once the connection opens, onOpen starts a
 * ThreadCommit that loops until StopCommit is called or a send finds the socket not connected.
 * Each pass walks the buses from 1 to GetBusAmount, collects the nodes whose dataChange flag is
 * set, clears those flags and sends one JSON poll message for each bus that had a change. The
 * fields json, poll, device, it, entry, dn and hasDevice are scratch state of that thread and are
 * overwritten for every bus.
 */
package com.talderia.fdm.entities;

import android.util.Log;

import com.talderia.fdm.DeviceNode;
import com.talderia.fdm.LoopCard;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.DeviceStat;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WebClient extends WebSocketClient {
	private LoopCard device;// 线路
	private Iterator<Map.Entry<Integer, DeviceNode>> it;
	private Map.Entry<Integer, DeviceNode> entry;
	private DeviceNode dn;
	/**
	 * Volatile so that StopCommit, called from another thread, ends the ThreadCommit loop; the
	 * loop also sets it itself when the socket is not connected.
	 */
	private volatile boolean stopCommit = false;
	private URI uri;
	private boolean hasDevice = false;
	String poll = "";
	JSONObject json = new JSONObject();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Draft draft;

	public WebClient(URI serverURI) {
		super(serverURI);
	}

	public WebClient(URI serverUri, Draft draft) {
		super(serverUri, draft);
		this.uri = serverUri;
		this.draft = draft;
	}

	public WebClient(URI serverUri, Draft draft, Map<String, String> headers,
			int connecttimeout) {
		super(serverUri, draft, headers, connecttimeout);
	}
	public void StopCommit()
	{
		stopCommit = true;
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		System.out.println("opened connection");
		// Each opened connection starts its own polling thread, which stops only through
		// stopCommit.
		ThreadCommit tc = new ThreadCommit(this);
		tc.start();
	}

	@Override
	public void onMessage(String message) {
		System.out.println("received: " + message);
	}

	/* 通讯异常提示 */
	@Override
	public void onError(Exception ex) {
	}

	/* 通讯终断提示 */
	@Override
	public void onClose(int code, String reason, boolean remote) {
		System.out.println("Connection closed by "
				+ (remote ? "remote peer" : "us") + ";" + reason);
	}

	private class ThreadCommit extends Thread {
		WebClient webClient;

		public ThreadCommit(WebClient webClient) {
			this.webClient = webClient;
		}

		@Override
		public void run() {
			// 监听数据改变
			while (!stopCommit) {
				try {
					// Buses are numbered from 1, and each bus i is fetched as GetDevice(i, i) and
					// cast to LoopCard.
					for (int i = 1; i <= MCFacade.Instance().GetBusAmount(); i++) {
						json.put("id", MCFacade.Instance().GetSysCfgAttr(
								"guid", "value"));
						json.put("series", "F200");
						json.put("type", "poll");
						json.put("timestamp", sdf.format(new Date()));
						// poll and hasDevice are reset per bus, so each bus yields a separate
						// message; a bus with no changed node leaves poll as "[" and nothing is
						// sent for it.
						poll = "[";
						hasDevice = false;
						device = (LoopCard) MCFacade.Instance().GetDevice(i, i);
						if (device != null) {
							it = device.getDeviceNodes().entrySet().iterator();
							while (it.hasNext()) {
								entry = it.next();
								dn = entry.getValue();
								// The flag is cleared before the message is sent, so a change is
								// reported once; if that send then throws, the change is not
								// picked up again.
								if (dn.dataChange) {
									dn.dataChange = false;

									// 设备
									if (!hasDevice) {
										hasDevice = true;
										poll += "{ln:"
												+ i
												+ ",faults:"
												+ MCFacade.Instance()
														.GetFaultNum(i)
												+ ", devs:[";
									}
									// the node's status word, as DataToNodeState reads it
									int state = device.getMapParms()
											.get(dn.getAddress() + 0x66FF + "");
									// The state is read from getMapParms under the decimal string
									// of address + 0x66FF, so address 1 gives key "26368"; when
									// the loop card is offline, bit 0x80 is added to every node's
									// state.
									if (device.getDevStat() == DeviceStat.Offline) {
										state = state | 0x80;
									}
									poll += "{adr:" + dn.getUiPosition()
											+ ",rqc:" + dn.getMacAddr()
											+ ",model:" + dn.getTypeID()
											+ ",stat:" + state + "},";

								}

							}
							// Trace for one changed node on bus 1: poll grows to "[{ln:1,faults:F,
							// devs:[{adr:..,rqc:..,model:..,stat:..},", the trailing comma is cut,
							// "]}" closes the line and "]" closes the list.
							if (hasDevice) {
								if (poll.length() > 1) {
									poll = poll.substring(0, poll.length() - 1);
								}
								poll += "]}";
							}
							if (poll.length() > 1) {
								poll += "]";
							}
							if (hasDevice) {
								// lines is put as a String, so the receiver gets the array text
								// quoted inside the JSON object rather than as a nested array.
								json.put("lines", poll);
								webClient.send(json.toString());
							}

						}

					}
				} catch (WebsocketNotConnectedException el) { // 没有链接上
					// A lost connection ends the loop; JSON, null-pointer and other exceptions are
					// only logged, and polling carries on with the next pass.
					stopCommit = true;
					Log.i("websocket", "lost Connection");
				} catch (JSONException ej) { // json异常
					Log.i("websocket", "json Exception");
				} catch (NullPointerException en) {
					Log.i("websocket", "NullPointerException");
				} catch (Exception ee) {
					Log.i("websocket", "Exception " + ee);
				}
			}
		}
	}
}
