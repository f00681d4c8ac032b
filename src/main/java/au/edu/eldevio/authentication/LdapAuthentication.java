/*
 * Checks credentials by a simple bind over LDAPS as the user's own entry, then copies that entry's
 * attributes into the caller's map. A successful bind means valid even if reading the attributes
 * fails. Invalid-credential errors return false, and other directory errors become
 * AuthenticationException.
 */
package au.edu.eldevio.authentication;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

public class LdapAuthentication implements Authentication {
	/**
	 * Server host, read once from a system property when the class loads.
	 */
	public static final String ldapServer = System.getProperty("ldap.server", "ldap.university.example");

	public boolean isValidPassword(String username, String password)
			throws IOException, AuthenticationException {
		// The attributes are collected into a table that is then discarded.
		return isValidPassword(username, password, new Hashtable<String,String>());
	}
	
	public boolean isValidPassword(String username, String password,	Map<String, String> attributes)
		throws IOException, AuthenticationException {
		
		// Escaping stops special characters in the username from changing the DN; for example a,b
		// becomes uid=a\,b,ou=people,o=unimelb.
		String userDn = "uid=" + Rdn.escapeValue(String.valueOf(username))
				+ ",ou=people,o=unimelb";
		// An empty password would make the simple bind unauthenticated and succeed, so it is
		// rejected first.
		if (password.length() == 0) {
			return false;
		}
		try {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldaps://" + ldapServer);
			env.put(Context.SECURITY_PRINCIPAL, userDn);
			env.put(Context.SECURITY_CREDENTIALS, password);
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			DirContext ctx = new InitialDirContext(env);
			try {
				Attributes result = ctx.getAttributes(userDn);
				NamingEnumeration<? extends Attribute> items = result.getAll();
				while (items.hasMore()) {
					Attribute item = items.next();
					// Binary certificate data is not copied
					if (item.getID().equalsIgnoreCase("usercertificate")) {
						continue;
					}
					// Attribute.get returns a single value, so only one value of a multi-valued
					// attribute is kept.
					attributes.put(item.getID(), item.get().toString());
				}
				
			} catch (NamingException e) {
				// This is reached only after the bind succeeded, so the failure is printed and
				// true is still returned.
				e.printStackTrace();
			} finally {
				ctx.close();
			}
			
			return true;
		} catch (NamingException e) {
			// Certificate path failures in the TLS handshake get a clearer message.
			if (e.getRootCause() != null
					&& e
							.getRootCause()
							.getMessage()
							.contains(
									"unable to find valid certification path to requested target")) {
				throw new AuthenticationException(
						"Unable to find matching SSL Certificate for authentication server.");
			}
			if (e.getRootCause() != null)
				throw new AuthenticationException(e.getRootCause().getMessage()
						+ "|" + e.getMessage() + "|" + e.toString() + "|"
						+ e.getExplanation());
			else if (e.getMessage().contains(
					"LDAP: error code 49 - Invalid Credentials"))
				return false;
			else
				throw new AuthenticationException(e.getMessage() + "|"
						+ e.toString() + "|" + e.getExplanation());
		}
	}
}
