/*
 * Captures System.out in a buffer while App.main runs, restoring the real stream in finally even
 * if main throws, and expects exactly Hello World! once surrounding whitespace is trimmed.
 */
package com.veldetro.sso.core;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppTest {

	@Test
	public void printsHelloWorld() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			App.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("Hello World!", printed.toString().trim());
	}
}
