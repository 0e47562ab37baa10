package de.taltetia.auth;

import javax.security.auth.login.LoginException;

/**
 * Contract for the EJB that ComboModule looks up under the realm's jndi-auth-bean name. A
 * LoginException anywhere in the cause chain rejects the login without fallback.
 */
public interface ComboAuthInterface {

	/**
	 * The bean has to authenticate the user with the given credentials and 
	 * returns an array of groups or throws a LoginException.
	 * @param uid user id
	 * @param passwd password
	 * @return groups of the authenticated user; null is treated as no groups
	 */
	public String[] authenticateUser(String uid, String passwd) throws IllegalArgumentException, LoginException;

	/**
	 * Called by the module after a successful login via the fall back realm.
	 * If a user lacks of userids in other systems, the EJB could add them.
	 * @param username user name used at the login
	 * @param groups assigned groups at the successful login
	 */
	public void fallbackLoginPerformed(String username, String[] groups);
}
