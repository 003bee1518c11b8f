package com.talderia.fdmsys;

import static com.talderia.AppRun.Open;
import static com.talderia.AppRun.OpenProtected;
import static com.talderia.AppRun.Tap;
import static com.talderia.AppRun.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.AppRun;
import com.talderia.controls.RecordListItem;
import com.talderia.fdm.entities.ExceptionEventsView;
import com.talderia.fdm.LoopCard;
import com.talderia.mcframe.MCFacade;
import com.talderia.stubs.LoopCardStandIn;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RecordsScreensTest {
	/**
	 * Holds the pseudo-terminal links, so each test gets its own pair.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private LoopCardStandIn loopCards;
	private MainActivity main;
	private ActivityController<MainActivity> app;

	@Before
	public void start() throws Exception {
		loopCards = new LoopCardStandIn(dir.getRoot());
		// Card values are set before the app starts, so its first polls read them.
		loopCards.Set(1, 0x6701, 0x10);
		loopCards.Set(1, 1541, 123);
		loopCards.Set(1, 1547, 2);
		loopCards.Set(1, 1548, 50);
		ActivityController<MainActivity> start = AppRun.Start(loopCards);
		AppRun.AddDoor(1, 1, 10001, 1, "一楼", "东门");
		AppRun.AddDoor(1, 2, 10002, 2, "一楼", "西门");
		// Restarts so the doors added above are loaded.
		app = AppRun.Restart(start);
		main = app.get();
	}

	@After
	public void stop() {
		// Stops the loop-card process even when a test fails.
		AppRun.Stop(loopCards);
	}

	/**
	 * A row is either a plain text line or a record item reduced to its description and position.
	 */
	private static String Texts(LinearLayout rows) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (row instanceof TextView)
				sb.append(((TextView) row).getText()).append('\n');
			else
				sb.append(((TextView) row.findViewById(R.id.TextViewfaultdesc)).getText()).append(' ')
						.append(((TextView) row.findViewById(R.id.TextViewinstallposition)).getText()).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void historyListsTheAlarmAndAWiringFaultAndFiltersByAddress() throws Exception {
		loopCards.Set(1, 1641, 0x08);
		loopCards.Set(1, 0x6700, 0x10);
		// The list is opened only after all three events are stored.
		WaitFor(() -> AppRun.Count("select count(*) from ExceptionEvents") == 3, 10000);
		main.findViewById(R.id.imghistiry).performClick();
		RecordListActivity history = Open(main);
		LinearLayout rows = history.findViewById(R.id.gridView1);
		assertEquals(3, rows.getChildCount());
		((RecordListItem) history.findViewById(R.id.recordlisttitle)).getCheckBox().setChecked(true);
		for (int i = 0; i < 3; i++)
			assertTrue("the title's box checks every row", ((RecordListItem) rows.getChildAt(i)).getCheckBox().isChecked());
		assertTrue(Texts(rows), Texts(rows).contains("余压报警 一楼西门"));
		assertTrue(Texts(rows).contains("控制器接线故障"));
		((TextView) history.findViewById(R.id.editTextpagenow)).setText("12345678901");
		// 12345678901 is more than the pages and more than an int holds, so the jump must refuse
		// it with the toast.
		Tap(history.findViewById(R.id.buttonjump));
		assertEquals("超出总页数", ShadowToast.getTextOfLatestToast());
		((Spinner) history.findViewById(R.id.spinner1)).setSelection(1);
		((Spinner) history.findViewById(R.id.spinner2)).setSelection(2);
		Tap(history.findViewById(R.id.buttonselect));
		// The two filters leave only the 西门 alarm.
		assertEquals("余压报警 一楼西门\n", Texts(rows));
		ExceptionEventsView later = new ExceptionEventsView();
		Calendar nextDay = Calendar.getInstance();
		nextDay.setTime(MainActivity.date);
		nextDay.add(Calendar.DAY_OF_MONTH, 1);
		// Counts records from one day after the app's date onward, and none may be that late.
		later.setHappenedTimeStart(nextDay);
		assertEquals("no record happened after the next day", 0, later.GetCount());
		// a second, healthy loop card
		loopCards.Serve(2);
		MCFacade.Instance().SetSysCfgAttr("busAmount", "2");
		MCFacade.Instance().SaveSysCfg("FDMSys.xml");
		// The restart picks up the second bus.
		main = AppRun.Restart(app).get();
		main.findViewById(R.id.imgnow).performClick();
		FaultNowActivity now = Open(main);
		LinearLayout faults = now.findViewById(R.id.gridView1);
		WaitFor(() -> Texts(faults).contains("回路卡短路故障"), 10000);
		// Sampled ten times over about a second, so a healthy poll of bus 2 clearing bus 1's fault
		// would show.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			AppRun.WaitFor(() -> true, 0);
			assertTrue("bus 2's healthy card leaves bus 1's fault listed", Texts(faults).contains("回路卡短路故障"));
		}
		now.findViewById(R.id.textViewexit).performClick();
	}

	@Test
	public void aDoorsParametersOpenFromItsCellAndAreWrittenToTheLoopCard() throws Exception {
		// The card's values reach the device's parameter map, keyed by register number as text,
		// only after a poll.
		WaitFor(() -> (int) MCFacade.Instance().GetDevice(1, 1).getMapParms().get("1541") == 123, 10000);
		// Taps the cell of the door at address 2, as the intent check confirms.
		Tap(main.findViewById(R.id.mainview), 86 + 40, 36 + 18);
		ParmsActivity parms = Open(main);
		assertEquals(2, parms.getIntent().getIntExtra("address", 0));
		parms.findViewById(R.id.buttonclose1).performClick();
		Tap(parms.findViewById(R.id.buttonok));
		int type = ((LoopCard) MCFacade.Instance().GetDevice(1, 1)).getDeviceNodes().get(2).getTypeID();
		// After the change, the low two bits of the type are both set.
		assertEquals(3, type & 3);
		// Address 2's type is expected at register 0x201. The write reaches the card after the tap
		// returns, so the table is polled.
		WaitFor(() -> loopCards.Get(1, 0x200 + 1) == type, 5000);
		parms.findViewById(R.id.textViewexit).performClick();
	}

	@Test
	public void theLoopCardProtocolAndAutoFindSettingsReachTheCard() throws Exception {
		// Unset, the register reads 0.
		assertEquals(0, loopCards.Get(1, 0x061A));
		SeniorManageActivity senior = OpenProtected(main, R.id.imgsetting);
		Tap(senior.findViewById(R.id.imgfunction));
		Function_Activity function = Open(senior);
		function.findViewById(R.id.buttonautofind).performClick();
		((Spinner) function.findViewById(R.id.lpspinner1)).setSelection(2);
		Tap(function.findViewById(R.id.buttonok));
		// List position 2 goes to the card as 2 and is saved as "2".
		assertEquals(2, loopCards.Get(1, 0x061C));
		assertEquals("2", MCFacade.Instance().GetSysCfgNode("loopcardpro"));
		// A new start is expected to send the saved auto-find setting to the card as 1.
		AppRun.Start(null);
		WaitFor(() -> loopCards.Get(1, 0x061A) == 1, 5000);
	}

	@Test
	public void selfTestAndSystemInfoReportTheLoopCard() throws Exception {
		// Waits for 100 messages so the self-test and the counters have traffic to report.
		WaitFor(() -> ((LoopCard) MCFacade.Instance().GetDevice(1, 1)).totalMsgCnt >= 100, 10000);
		main.findViewById(R.id.imgselftest).performClick();
		SendMessageActivity report = Open(main);
		assertTrue(((TextView) report.findViewById(R.id.textview)).getText().toString().contains("控制器1:通信正常"));
		SeniorManageActivity senior = OpenProtected(main, R.id.imgsetting);
		Tap(senior.findViewById(R.id.imginfo));
		SystemInfoActivity info = Open(senior);
		// Register 1541 set to 123 shows as VA1.23.
		assertEquals("VA1.23", ((TextView) info.findViewById(R.id.editTextversion2)).getText().toString());
		WaitFor(() -> Long.parseLong(((TextView) info.findViewById(R.id.editTextmsgcnt)).getText().toString()) >= 100, 5000);
		long lost = Long.parseLong(((TextView) info.findViewById(R.id.editTextlostmsgcnt)).getText().toString());
		assertTrue(lost > 0 && lost % 2 == 0);
		info.findViewById(R.id.textViewexit).performClick();
	}
}
