/*
 * Maps a type name or numeric code to an authenticator, and builds a new instance on every call.
 */
package au.edu.eldevio.authentication;

public class AuthenticationFactory {
	public static final int IMAP = 0;
	public static final int LDAP = 1;

	/**
	 * Positions must match the IMAP and LDAP constants, because the name lookup passes the
	 * matching index on.
	 */
	private static final String[] types = { "IMAP", "LDAP" };

	/**
	 * Looks up the authenticator by its case-insensitive type name.
	 */
	public static Authentication getAuthenticator(String type)
			throws AuthenticationException {
		// For example "Ldap" matches index 1 and yields a new LdapAuthentication.
		for (int i = 0; i < types.length; i++) {
			if (type.equalsIgnoreCase(types[i])) {
				return getAuthenticator(i);
			}
		}
		throw new AuthenticationException("Unsupported authentication type");
	}

	public static Authentication getAuthenticator(int type)
			throws AuthenticationException {
		switch (type) {
		case IMAP:
			return new ImapAuthentication();
		case LDAP:
			return new LdapAuthentication();
		default:
			throw new AuthenticationException("Unsupported authentication type");
		}
	}
}
