/*
 * Checked IOException subtype for authentication failures other than a plain wrong password.
 */
package au.edu.eldevio.authentication;

import java.io.IOException;

public class AuthenticationException extends IOException {
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
