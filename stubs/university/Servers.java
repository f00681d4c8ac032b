// Stand-in for the university's mail server (IMAP over TLS, GreenMail) and directory (LDAPS, UnboundID's in-memory server),
// both on localhost and both knowing the users of stubs/users.ldif.
package university;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLServerSocketFactory;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

public class Servers {
	public static void start() throws Exception {
		Files.deleteIfExists(Path.of("target/stubs.p12"));
		ManageCertificates.main(null, null, System.err, "generate-self-signed-certificate",
				"--keystore", "target/stubs.p12", "--keystore-password", "changeit", "--keystore-type", "PKCS12",
				"--alias", "server", "--subject-dn", "CN=localhost", "--subject-alternative-name-dns", "localhost");

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=unimelb");
		// Setting the schema to null turns off schema checking in the in-memory server, so it
		// accepts the LDIF entries whatever their object classes and attributes, unlike a
		// directory that enforces a schema.
		config.setSchema(null);
		// Like a production directory, it takes only so many connections at once
		config.setMaxConnections(8);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getByName("localhost"), 1636,
				serverSocketFactory(), null));
		// A production directory refuses a bind with code 49 and no diagnostic message
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindResult(InMemoryInterceptedSimpleBindResult bind) {
				BindResult result = bind.getResult();
				if (result.getResultCode() == ResultCode.INVALID_CREDENTIALS) {
					bind.setResult(new BindResult(result.getMessageID(), result.getResultCode(), null, null, null, null));
				}
			}
		});
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, "stubs/users.ldif");
		directory.startListening();

		System.setProperty("greenmail.tls.keystore.file", "target/stubs.p12");
		System.setProperty("greenmail.tls.keystore.password", "changeit");
		GreenMail mail = new GreenMail(new ServerSetup(1993, "localhost", ServerSetup.PROTOCOL_IMAPS));
		// Only entries directly under ou=people are searched (scope ONE). Each one becomes an IMAP
		// account with its mail address, its uid as login and its userPassword.
		for (SearchResultEntry user : directory.search("ou=people,o=unimelb", SearchScope.ONE, "(uid=*)")
				.getSearchEntries()) {
			mail.setUser(user.getAttributeValue("mail"), user.getAttributeValue("uid"),
					user.getAttributeValue("userPassword"));
		}
		mail.start();
	}

	/** Makes server sockets that present the stand-ins' certificate. */
	public static SSLServerSocketFactory serverSocketFactory() throws Exception {
		return new SSLUtil(new KeyStoreKeyManager("target/stubs.p12", "changeit".toCharArray(), "PKCS12", null), null)
				.createSSLServerSocketFactory();
	}

	public static void main(String[] arg) throws Exception {
		start();
		System.out.println("IMAPS on localhost:1993 and LDAPS on localhost:1636; press Enter to stop.");
		System.in.read();
		System.exit(0);
	}
}
