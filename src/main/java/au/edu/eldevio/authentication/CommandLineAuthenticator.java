/*
 * Command-line tool that takes a method, username and password, checks them with the chosen
 * authenticator and prints whether they are valid.
 */
package au.edu.eldevio.authentication;

import java.io.IOException;

public class CommandLineAuthenticator {
	public static void main(String[] arg) {
		System.out.println("Command Line Authenticator.");
		System.out.println("Copyright (c)2007. Example University.");
		System.out.println();
		if (arg.length != 3) {
			System.err
					.println("java Authentication.jar <method> <username> <password>");
			return;
		}
		Authentication auth = null;
		// Method names match case-insensitively; any name other than imap or ldap leaves auth
		// null.
		if (arg[0].equalsIgnoreCase("imap")) {
			auth = new ImapAuthentication();
		}
		if (arg[0].equalsIgnoreCase("ldap")) {
			auth = new LdapAuthentication();
		}
		if (auth == null) {
			System.err
					.println("Acceptable authentication methods include imap, and ldap");
			return;
		}

		boolean result = false;
		try {
			// The AuthenticationException handler must come before the IOException one because it
			// is a subclass; both print the message and exit without a verdict.
			result = auth.isValidPassword(arg[1], arg[2]);
		} catch (AuthenticationException e) {
			System.err.println("ERROR: " + e.getMessage());
			return;
		} catch (IOException e) {
			System.err.println("ERROR: " + e.getMessage());
			return;
		}

		// A false result does not say whether the username or the password was wrong.
		if (result) {
			System.out.println("That username or password is valid.");
		} else {
			System.out.println("That username or password is not valid.");
		}
	}
}
