package com.velvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * Runs a smoke run with its output captured, and reads the checks it prints.
 */
public class SmokeRun {

	public interface Run {
		void run() throws Exception;
	}

	public static String capture(Run run) throws Exception {
		
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush is on, and the charset matches the one used to read the buffer back.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			run.run();
		}
		finally {
			// Restored even when the run throws.
			System.setOut(out);
		}
		String output = buffer.toString("UTF-8");
		// Echoed so the output still shows in the test log.
		System.out.print(output);
		
		return output;
	}

	/**
	 * Every one of the twelve value checks is true, each first write true and each second false,
	 * and nothing was logged as an exception.
	 */
	public static void assertAllChecksPass(String output) {
		
		// Any exception logged by the run fails it, with the whole output as the message.
		assertFalse(output, output.contains("Exception"));
		assertEquals(12, count(output, ", equal := true"));
		assertEquals(0, count(output, ", equal := false"));
		for (String kind : new String[] { "binary", "object" }) {
			assertEquals(1, count(output, "write " + kind + " 1st := true"));
			assertEquals(1, count(output, "write " + kind + " 2nd := false"));
		}
		assertEquals(1, count(output, "all test completed"));
	}

	private static long count(String output, String line) {
		
		// The trim drops a trailing "\r", and endsWith ignores any label before the check text.
		return Arrays.stream(output.split("\n")).filter(l -> l.trim().endsWith(line)).count();
	}
}
