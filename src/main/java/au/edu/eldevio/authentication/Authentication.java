/*
 * Contract for checking a username and password against a source; the three-argument form also
 * fills a caller-supplied map with the user's attributes.
 */
package au.edu.eldevio.authentication;

import java.io.IOException;
import java.util.Map;

public interface Authentication {
	boolean isValidPassword(String username, String password)
			throws IOException, AuthenticationException;
	
	/**
	 * Checks the password and fills the given map with the user's attributes.
	 */
	boolean isValidPassword(String username, String password,
			Map<String, String> attributes) throws IOException,
			AuthenticationException;
}
