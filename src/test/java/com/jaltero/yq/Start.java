/*
 * Launches SplashActivity against the stub server, lets real time and then three seconds of looper
 * time pass for the hand-over, and prints the top screen's class and visible texts without
 * asserting anything.
 */
package com.jaltero.yq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jaltero.yq.activity.SplashActivity;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

/**
 * The start: the manifest's launcher under Robolectric, against the stub server, run through the
 * splash's hand-over; prints the screen on top with its visible texts.
 */
public class Start extends AppTest {

	@Test
	public void start() {
		Activity splash = start(SplashActivity.class);
		// A condition that is never true makes waitUntil simply wait its full 1000 ms, giving
		// background work time to finish.
		waitUntil(() -> false, 1000);
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		Activity top = next();
		// If the splash started nothing, the splash's own texts are printed.
		if (top == null)
			top = splash;
		waitUntil(() -> false, 2000);
		System.out.println("Screen on top: " + top.getClass().getName());
		System.out.println(texts(top));
	}
}
