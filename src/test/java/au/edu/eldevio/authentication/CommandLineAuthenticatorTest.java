/*
 * Captures what CommandLineAuthenticator.main prints and checks the usage and unknown-method
 * errors it writes to standard error; StandInServersTest reuses run.
 */
package au.edu.eldevio.authentication;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CommandLineAuthenticatorTest {
	/** Runs the command line and returns the last lines it printed on standard output and on standard error. */
	static String[] run(String... arg) {
		// The real streams are saved so the finally block restores them even if main throws, which
		// keeps later tests' output out of these buffers.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printedOut = new ByteArrayOutputStream(), printedErr = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printedOut, true));
		System.setErr(new PrintStream(printedErr, true));
		try {
			CommandLineAuthenticator.main(arg);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Trimming drops the final line break, so the last element is the last line printed.
		String[] lines = printedOut.toString().trim().split("\\R");
		return new String[] { lines[lines.length - 1], printedErr.toString().trim() };
	}

	@Test
	void wrongArgumentCountPrintsUsageOnStandardError() {
		assertEquals("java Authentication.jar <method> <username> <password>", run("imap", "alice")[1]);
	}

	@Test
	void unknownMethodIsRefused() {
		assertEquals("Acceptable authentication methods include imap, and ldap", run("kerberos", "alice", "secret")[1]);
	}
}
