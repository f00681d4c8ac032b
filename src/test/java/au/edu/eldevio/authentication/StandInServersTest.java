package au.edu.eldevio.authentication;

import static au.edu.eldevio.authentication.CommandLineAuthenticatorTest.run;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

import university.Servers;

/**
 * Each test runs on its own thread, so a server that never answers fails the test after a minute
 * instead of hanging the build.
 */
@Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD)
class StandInServersTest {
	static final String VALID = "That username or password is valid.", NOT_VALID = "That username or password is not valid.";

	@BeforeAll
	static void startServers() throws Exception {
		Servers.start();
	}

	@Test
	void imapCommandLineTellsRightFromWrongPassword() {
		assertEquals(VALID, run("imap", "alice", "wonderland")[0]);
		assertEquals(VALID, run("imap", "bob", "say \"hi\"\\now")[0]);
		assertEquals(NOT_VALID, run("imap", "alice", "rabbit")[0]);
	}

	@Test
	void ldapCommandLineTellsRightFromWrongOrEmptyPasswordAndUnknownUser() {
		// Ten logins in a row against a limit of eight pass only if each login closes its
		// directory connection before the next one starts.
		for (int login = 0; login < 10; login++) { // more than the directory's connection limit
			assertEquals(VALID, run("ldap", "alice", "wonderland")[0]);
		}
		assertEquals(NOT_VALID, run("ldap", "alice", "rabbit")[0]);
		assertEquals(NOT_VALID, run("ldap", "alice", "")[0]);
		assertEquals(NOT_VALID, run("ldap", "mallory", "wonderland")[0]);
	}

	@Test
	void attributesAreFilled() throws Exception {
		Map<String, String> attributes = new HashMap<>();
		assertTrue(new LdapAuthentication().isValidPassword("alice", "wonderland", attributes));
		assertEquals("Alice Able", attributes.get("cn"));
		assertEquals("alice@university.example", attributes.get("mail"));
		assertFalse(attributes.containsKey("userCertificate"));
		attributes.clear();
		assertTrue(new ImapAuthentication().isValidPassword("alice", "wonderland", attributes));
		assertEquals(Map.of("username", "alice"), attributes);
	}

	/** Points imap.port at the server, which sends the greeting to its next client. */
	static void greetOnce(ServerSocket server, String greeting) {
		// The socket is already bound, so a client that connects before the thread calls accept
		// waits in the backlog instead of being refused.
		System.setProperty("imap.port", String.valueOf(server.getLocalPort()));
		new Thread(() -> {
			try (Socket client = server.accept()) {
				client.getOutputStream().write(greeting.getBytes());
				// Reading once keeps the connection open until the client sends something or
				// closes, so an early close does not cut the greeting short.
				client.getInputStream().read(new byte[4096]);
			} catch (Exception e) {
			}
		}).start();
	}

	@Test
	void imapRefusesLineBreaksAnUnexpectedGreetingAndAServerWithoutTlsOrForAnotherHost() throws Exception {
		String port = System.getProperty("imap.port"), host = System.getProperty("imap.host");
		try (ServerSocket tls = Servers.serverSocketFactory().createServerSocket(0); ServerSocket plain = new ServerSocket(0)) {
			greetOnce(tls, "* BYE busy\r\n");
			// The single greeting is still unused by the next call, so the username with a line
			// break is refused before any connection is made.
			assertFalse(new ImapAuthentication().isValidPassword("alice\r\na02 logout", "wonderland"));
			assertEquals("Authentication source did not respond as expected.",
					assertThrows(AuthenticationException.class,
							() -> new ImapAuthentication().isValidPassword("alice", "wonderland")).getMessage());
			greetOnce(plain, "* OK ready\r\n");
			assertThrows(SSLException.class, () -> new ImapAuthentication().isValidPassword("alice", "wonderland"));
			greetOnce(tls, "* OK ready\r\n");
			System.setProperty("imap.host", "127.0.0.1");
			assertThrows(SSLHandshakeException.class, () -> new ImapAuthentication().isValidPassword("alice", "wonderland"));
		} finally {
			System.setProperty("imap.port", port);
			System.setProperty("imap.host", host);
		}
	}
}
