package de.taltetia.auth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.enterprise.security.auth.login.common.PasswordCredential;
import com.sun.enterprise.security.auth.realm.Realm;
import com.sun.enterprise.security.auth.realm.file.FileRealm;

import de.taltetia.auth.example.ExampleAuthBean;
import de.taltetia.auth.example.ExampleServer;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.glassfish.embeddable.GlassFish;
import org.glassfish.embeddable.GlassFishException;
import org.glassfish.security.common.Group;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the realm in embedded GlassFish with the example application.
 */
public class ComboRealmTest {

	private static GlassFish glassfish;
	private static String page;
	/** the parameters of what the example bean logged */
	private static final List<String> told = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed before GlassFish binds
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			page = "http://localhost:" + socket.getLocalPort() + "/example/";
		}
		glassfish = ExampleServer.start(new URL(page).getPort());
		// Nothing is written out. The handler only records each log call's parameters, which is
		// how the tests see the bean's fallback call.
		Logger.getLogger(ExampleAuthBean.class.getName()).addHandler(new StreamHandler() {
			@Override
			public synchronized void publish(LogRecord record) {
				// The bean's fallback log gives entries like "[carol, [guest, external]]".
				told.add(Arrays.toString(record.getParameters()));
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		glassfish.dispose();
	}

	/** A bean user gets the bean's roles with the right password, 401 with a wrong one. */
	@Test
	public void beanUserLogsIn() throws Exception {
		// The lines follow the order of the page's DeclareRoles. Alice's staff and admin come from
		// the bean.
		assertEquals("user: alice\nstaff: true\nadmin: true\nguest: false\nexternal: false\n", get("alice", "alice-pw"));
		assertEquals("401", get("alice", "wrong"));
	}

	/** A FailedLoginException of the bean ends the login, though the fallback realm holds the user with that password. */
	@Test
	public void beanRefusalEndsLogin() throws Exception {
		((FileRealm) Realm.getInstance("fallback")).addUser("bob", "fallback-pw".toCharArray(), new String[0]);
		// Bob is a bean user, so the bean's wrong-password refusal wins over the fallback realm.
		assertEquals("401", get("bob", "fallback-pw"));
	}

	/** A user that only the fallback realm knows gets the fallback groups and the bean is told; others get 401. */
	@Test
	public void fallbackLogin() throws Exception {
		// Carol is unknown to the bean. Her roles come from the combo realm's fallback-group
		// setting.
		assertEquals("user: carol\nstaff: false\nadmin: false\nguest: true\nexternal: true\n", get("carol", "carol-pw"));
		// The list is shared by all tests, so this checks only that the entry is there.
		assertTrue(told.contains("[carol, [guest, external]]"));
		assertEquals("401", get("carol", "wrong"));
		// Dave is in neither realm.
		assertEquals("401", get("dave", "dave-pw"));
	}

	/** Without fallback-realm the bean's unknown users are refused; without a bean the fallback still works. */
	@Test
	public void realmSettings() throws Exception {
		// This goes through JAAS directly, since the deployed page uses only the "combo" realm.
		ExampleServer.createRealm(glassfish, ComboRealm.class, "jaas-context=comboRealm:jndi-auth-bean=" + ExampleServer.BEAN, "nofallback");
		assertEquals("Invalid user credentials",
				assertThrows(LoginException.class, () -> login("nofallback", "carol", "carol-pw")).getMessage());
		// The bean name is deliberately unbound. The colon is escaped because asadmin separates
		// properties with ':'.
		ExampleServer.createRealm(glassfish, ComboRealm.class,
				"jaas-context=comboRealm:jndi-auth-bean=java\\:global/none:fallback-realm=fallback:fallback-group=guest", "nobean");
		assertEquals(List.of("guest"), login("nobean", "carol", "carol-pw"));
	}

	/** create-auth-realm fails without jaas-context or jndi-auth-bean. */
	@Test
	public void requiredProperties() {
		assertTrue(assertThrows(GlassFishException.class, () -> ExampleServer.createRealm(glassfish, ComboRealm.class,
				"jndi-auth-bean=" + ExampleServer.BEAN, "nojaas")).getMessage().contains("not given"));
		assertTrue(assertThrows(GlassFishException.class, () -> ExampleServer.createRealm(glassfish, ComboRealm.class,
				"jaas-context=comboRealm", "nojndi")).getMessage().contains("not given"));
	}

	/** getGroupNames gives a logged in user's groups on every call, none for a user who has not logged in. */
	@Test
	public void cachedGroups() throws Exception {
		get("alice", "alice-pw");
		// The groups are read after the HTTP login above, not passed in.
		Realm combo = Realm.getInstance("combo");
		assertEquals(List.of("staff", "admin"), Collections.list(combo.getGroupNames("alice")));
		assertEquals(List.of("staff", "admin"), Collections.list(combo.getGroupNames("alice")));
		assertEquals(List.of(), Collections.list(combo.getGroupNames("nobody")));
	}

	/** Logs in the way GlassFish does; the names of the subject's groups. */
	private static List<String> login(String realm, String user, String password) throws Exception {
		Subject subject = new Subject();
		subject.getPrivateCredentials().add(new PasswordCredential(user, password.toCharArray(), realm));
		// The JAAS context name comes from the realm's jaas-context property.
		new LoginContext(Realm.getInstance(realm).getJAASContext(), subject).login();
		return subject.getPrincipals(Group.class).stream().map(Group::getName).collect(Collectors.toList());
	}

	/** The example page as the user sees it, or the HTTP status when it is refused. */
	private static String get(String user, String password) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8)));
		// A refused login returns only its status, for example "401".
		if (connection.getResponseCode() != 200) return String.valueOf(connection.getResponseCode());
		return new String(connection.getInputStream().readAllBytes(), UTF_8);
	}
}
