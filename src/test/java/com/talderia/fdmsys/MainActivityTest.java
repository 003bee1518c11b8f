package com.talderia.fdmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.mcframe.MCFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MainActivityTest {
	@Test
	public void opensOnBusOneWithItsFaultCount() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		LinearLayout busList = activity.findViewById(R.id.ll1);
		assertEquals(1, busList.getChildCount());
		assertEquals(1, MainActivity.basebusNo);
		assertTrue(((TextView) activity.findViewById(R.id.fault)).getText().toString().startsWith("故障:0"));
		assertTrue(MCFacade.Instance().GetDevice(1, 1) != null);
	}
}
