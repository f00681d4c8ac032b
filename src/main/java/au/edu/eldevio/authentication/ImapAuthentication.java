/*
 * Checks credentials over a TLS connection to an IMAP server. It reads the greeting, sends a LOGIN
 * command and reads lines until the tagged reply. A tagged OK means valid. LOGOUT is sent and the
 * socket closed on both outcomes, and only an unusable greeting raises an exception.
 */
package au.edu.eldevio.authentication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ImapAuthentication implements Authentication {
	/**
	 * Host and port come from system properties when they are set, and are read once per instance.
	 */
	private final String host = System.getProperty("imap.host", "mail.university.example");
	private final int port = Integer.getInteger("imap.port", 993);

	/**
	 * Only the username is stored, as IMAP provides no further attributes.
	 */
	public boolean isValidPassword(String username, String password,
			Map<String, String> attributes) throws IOException,
			AuthenticationException {
		attributes.put("username", username);
		return isValidPassword(username, password);
	}

	public boolean isValidPassword(String username, String password)
			throws IOException, AuthenticationException {
		// Line breaks would start a new IMAP command
		if (containsLineBreak(username) || containsLineBreak(password)) {
			return false;
		}

		SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
		SSLParameters parameters = s.getSSLParameters();
		// The HTTPS algorithm makes the TLS handshake check that the server certificate matches
		// host.
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		s.setSSLParameters(parameters);
		
		BufferedReader br = new BufferedReader(new InputStreamReader(s
				.getInputStream()));
		PrintWriter os = new PrintWriter(s.getOutputStream());
		String response = br.readLine();
		// The greeting must begin with "* OK "; a closed connection or any other greeting is
		// treated as an error.
		if (response == null || response.indexOf("* OK ") != 0) {
			try {
				s.close();
			} catch (IOException e) {

			}
			throw new AuthenticationException(
					"Authentication source did not respond as expected.");
		}

		os.println("a01 login " + quote(username) + " " + quote(password));
		os.flush();
		// Untagged "* " lines may come before the reply tagged a01; a null read means the server
		// closed the connection.
		do {
			response = br.readLine();
		} while (response != null && response.indexOf("* ") == 0);
		if (response != null && response.indexOf("a01 OK ") == 0) {
			os.println("a01 logout");
			os.flush();
			try {
				s.close();
			} catch (IOException e) {

			}
			return true;
		} else {
			os.println("a01 logout");
			os.flush();
			try {
				s.close();
			} catch (IOException e) {

			}
			return false;
		}
	}

	private static boolean containsLineBreak(String value) {
		return value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0);
	}

	// Builds an IMAP quoted string
	private static String quote(String value) {
		// Backslashes are escaped before quotes so the added escapes are not doubled: a"b\c
		// becomes "a\"b\\c", and a null value becomes the text null.
		return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
