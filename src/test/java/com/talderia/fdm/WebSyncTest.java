package com.talderia.fdm;

import static com.talderia.AppRun.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talderia.AppRun;
import com.talderia.fdmsys.InputingActivity;
import com.talderia.fdmsys.MainActivity;
import com.talderia.mcframe.MCFacade;
import com.talderia.stubs.LoopCardStandIn;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** WebServer (positions with a sync client) and WebClient (door states to a server), on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class WebSyncTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * The socket thread adds messages while the test thread reads them, hence the copy-on-write
	 * list.
	 */
	private final List<String> received = new CopyOnWriteArrayList<>();

	/**
	 * One device row as the sync client sends it. The mac is both device_no and part of
	 * device_name.
	 */
	private static String Device(int mac, String group, String door) throws Exception {
		return new JSONObject().put("door_name", door).put("door_no", "1").put("group_name", group).put("device_no", "" + mac)
				.put("group_no", "2").put("cust_no", "C1").put("project_no", "P1").put("project_name", "大楼")
				.put("device_name", "门" + mac).put("device_style", "").put("device_type", "常开双门").put("status", "0")
				.put("record_at", "2026-12-01 10:00:00.000").toString();
	}

	@Test
	public void aClientSyncsTwoDevicesIntoPositionsAndGetsTheRowsBack() throws Exception {
		MainActivity main = AppRun.Start(null).get();
		WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + MainActivity.WEB_PORT)) {
			public void onOpen(ServerHandshake handshake) {
			}

			public void onMessage(String message) {
				received.add(message);
				if (message.startsWith("["))
					send("continue");
			}

			public void onClose(int code, String reason, boolean remote) {
			}

			public void onError(Exception ex) {
			}
		};
		assertTrue(client.connectBlocking());
		// The server greets with start and opens the inputting screen with State true.
		WaitFor(() -> received.contains("start"), 5000);
		Intent sync = shadowOf(main).getNextStartedActivity();
		assertEquals(InputingActivity.class.getName(), sync.getComponent().getClassName());
		assertTrue(sync.getBooleanExtra("State", false));
		// a device saved since the start: the loop card has no node for it yet
		AppRun.AddDoor(1, 5, 60001, 5, "二层", "南门");
		// 60001 is already saved and 60002 is not. 60002 becomes a Positions row, and cust_no is
		// saved as custno.
		client.send(new JSONObject().put("list", "[" + Device(60001, "二层", "南门") + "," + Device(60002, "二层", "北门") + "]").toString());
		WaitFor(() -> received.contains("continue"), 5000);
		assertEquals(1, AppRun.Count("select count(*) from Positions where MacAddr = 60002 and GroupDesc = '二层' and DeviceDesc = '北门'"));
		assertEquals("C1", MCFacade.Instance().GetSysCfgNode("custno"));
		client.send("end");
		WaitFor(() -> received.contains("end"), 5000);
		// The reply to end is the rows array followed by end, so the rows are second last: both
		// devices, in the order sent.
		JSONArray rows = new JSONArray(received.get(received.size() - 2));
		assertEquals(2, rows.length());
		assertEquals("60001", rows.getJSONObject(0).getString("device_no"));
		assertEquals("北门", rows.getJSONObject(1).getString("door_name"));
		client.closeBlocking();
	}

	@Test
	public void theClientPushesTheDoorStatesOfBusOneToTheServerAtTheIpSetting() throws Exception {
		int port;
		// Binding port 0 yields a free port, which is released before the server binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			public void onMessage(WebSocket conn, String message) {
				received.add(message);
			}

			public void onError(WebSocket conn, Exception ex) {
			}
		};
		server.start();
		LoopCardStandIn loopCards = new LoopCardStandIn(dir.getRoot());
		try {
			// 0x10 for address 2 should arrive as stat:16 for mac 70002.
			loopCards.Set(1, 0x6701, 0x10);
			ActivityController<MainActivity> app = AppRun.Start(loopCards);
			AppRun.AddDoor(1, 1, 70001, 1, "一层", "东门");
			AppRun.AddDoor(1, 2, 70002, 2, "一层", "西门");
			MCFacade.Instance().SetSysCfgAttr("ip", "127.0.0.1:" + port);
			MCFacade.Instance().SaveSysCfg("FDMSys.xml");
			AppRun.Restart(app);
			WaitFor(() -> received.stream().anyMatch(m -> m.contains("rqc:70002") && m.contains("stat:16")), 15000);
			// The comma keeps out longer macs that begin with 70002, and reduce keeps the latest
			// matching message.
			JSONObject poll = new JSONObject(received.stream().filter(m -> m.contains("rqc:70002,")).reduce((a, b) -> b).get());
			assertEquals("poll", poll.getString("type"));
			assertEquals("00000000", poll.getString("id"));
			assertTrue(poll.getString("lines"), poll.getString("lines").startsWith("[{ln:1,"));
		} finally {
			AppRun.Stop(loopCards);
			// stop() holds the connection set while it closes each connection, and a close that the
			// selector is handling then waits for that set: the connections are closed first.
			for (WebSocket conn : new ArrayList<>(server.connections()))
				conn.close();
			WaitFor(() -> server.connections().isEmpty(), 5000);
			server.stop();
		}
	}
}
