/*
 * Checks that AuthenticationFactory.getAuthenticator returns the matching authenticator class for
 * a type name in any letter case or for the LDAP constant. It also checks that an unknown name or
 * number is refused with an AuthenticationException carrying a fixed message.
 */
package au.edu.eldevio.authentication;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AuthenticationFactoryTest {
	@Test
	void typeNameInAnyCaseOrNumberGivesTheMatchingClass() throws Exception {
		assertInstanceOf(ImapAuthentication.class, AuthenticationFactory.getAuthenticator("iMaP"));
		assertInstanceOf(LdapAuthentication.class, AuthenticationFactory.getAuthenticator(AuthenticationFactory.LDAP));
	}

	@Test
	void unknownTypeIsRefused() {
		assertEquals("Unsupported authentication type", assertThrows(AuthenticationException.class,
				() -> AuthenticationFactory.getAuthenticator("kerberos")).getMessage());
		assertEquals("Unsupported authentication type", assertThrows(AuthenticationException.class,
				() -> AuthenticationFactory.getAuthenticator(2)).getMessage());
	}
}
