/*
 * Starts the app's main activity under Robolectric, runs pending services, and prints the title
 * and each entry of its playlist list.
 */
package com.mivorio.dev628627.app955116;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in Robolectric and prints what its screen lists:
 * mvn -q test -Dtest=RunApp
 */
public class RunApp extends HostedTest
{
	@Test
	public void start() throws Exception
	{
		bindCache();
		Audio516026 activity = Robolectric.buildActivity(Audio516026.class).setup().get();
		runServices();
		ListView list = activity.findViewById(R.id.playlist);
		System.out.println(activity.getTitle());
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("  " + list.getItemAtPosition(i));
	}
}
