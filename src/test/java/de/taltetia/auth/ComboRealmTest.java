package de.taltetia.auth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import de.taltetia.auth.example.ExampleServer;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;

import org.glassfish.embeddable.GlassFish;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the realm in embedded GlassFish with the example application.
 */
public class ComboRealmTest {

	private static GlassFish glassfish;
	private static String page;

	@BeforeClass
	public static void start() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			page = "http://localhost:" + socket.getLocalPort() + "/example/";
		}
		glassfish = ExampleServer.start(new URL(page).getPort());
	}

	@AfterClass
	public static void stop() throws Exception {
		glassfish.dispose();
	}

	/** A bean user gets the bean's roles with the right password, 401 with a wrong one. */
	@Test
	public void beanUserLogsIn() throws Exception {
		assertEquals("user: alice\nstaff: true\nadmin: true\nguest: false\nexternal: false\n", get("alice", "alice-pw"));
		assertEquals("401", get("alice", "wrong"));
	}

	/** The example page as the user sees it, or the HTTP status when it is refused. */
	private static String get(String user, String password) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8)));
		if (connection.getResponseCode() != 200) return String.valueOf(connection.getResponseCode());
		return new String(connection.getInputStream().readAllBytes(), UTF_8);
	}
}
