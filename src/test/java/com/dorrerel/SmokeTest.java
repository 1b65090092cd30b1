package com.dorrerel;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.dorrerel.activities.MainActivity;
import com.melreza.askprice.R;

import org.junit.Test;

public class SmokeTest extends AppTestBase {
	@Test
	public void mainOpens() {
		MainActivity a = start(MainActivity.class, new Intent());
		assertNotNull(a.findViewById(R.id.menu_bottom));
		loginAs("13800000001", "甲");
	}
}
