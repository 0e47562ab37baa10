/*
 * A stateless bean that checks a user id and password against a fixed in-memory table and returns
 * that user's groups. A fallback login is only logged, with the user name and the group list as
 * the two log parameters.
 */
package de.taltetia.auth.example;

import de.taltetia.auth.ComboAuthInterface;

import jakarta.ejb.Stateless;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * The example application's auth bean, over a small table of its own users.
 */
@Stateless
public class ExampleAuthBean implements ComboAuthInterface {

	private static final Logger LOG = Logger.getLogger(ExampleAuthBean.class.getName());

	/** user id to password, then groups */
	private static final Map<String, String[]> USERS = Map.of(
			"alice", new String[] { "alice-pw", "staff", "admin" },
			"bob", new String[] { "bob-pw", "staff" });

	@Override
	public String[] authenticateUser(String uid, String passwd) throws LoginException {
		String[] user = USERS.get(uid);
		// An unknown id throws an unchecked exception rather than a LoginException, which keeps it
		// apart from a wrong password.
		if (user == null) throw new IllegalArgumentException("Unknown user " + uid);
		if (!user[0].equals(passwd)) throw new FailedLoginException("Wrong password for " + uid);
		// Drops the password at index 0, so alice yields staff and admin.
		return Arrays.copyOfRange(user, 1, user.length);
	}

	@Override
	public void fallbackLoginPerformed(String username, String[] groups) {
		// The groups go in as one string, so the parameters print as "[carol, [guest, external]]".
		LOG.log(Level.INFO, "Fallback login of {0} with groups {1}", new Object[] { username, Arrays.toString(groups) });
	}
}
