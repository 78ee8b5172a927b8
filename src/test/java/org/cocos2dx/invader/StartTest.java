package org.cocos2dx.invader;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void game() throws Exception {
		Invader invader = Robolectric.buildActivity(Invader.class).setup().get();
		Thread.sleep(100);
		boolean loop = false;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				loop |= e.getClassName().equals(Invader.class.getName()) && e.getMethodName().equals("run");
			}
		}
		assertTrue(loop);
	}
}
