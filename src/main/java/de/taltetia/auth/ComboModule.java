package de.taltetia.auth;

import com.sun.appserv.security.AppservPasswordLoginModule;
import com.sun.enterprise.security.auth.login.common.PasswordCredential;
import com.sun.enterprise.security.auth.realm.Realm;

import java.util.Arrays;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class ComboModule extends AppservPasswordLoginModule {

	@Override
	protected void authenticateUser() throws LoginException {

		ComboRealm realm;
		try {
			realm = (ComboRealm) getCurrentRealm();
		} catch (Exception ex) {
			_logger.log(Level.SEVERE, "Wrong realm related to this module", ex);
			throw new LoginException("Internal realm error");
		}
		

		_logger.log(Level.INFO, "Trying to authenticate user: {0}", _username);

		// search EJB
		String[] groups = null;
		ComboAuthInterface authBean = null;
		try {
			String name = getCurrentRealm().getProperty(ComboRealm.PARAM_AUTH_BEAN);
			_logger.log(Level.INFO, "JNDI EJB Bean {0}", name);
			
			// Use the InitialContext to perform the JNDI lookup,
			// and cast the returned reference to the EJB's local
			// component interface type.
			authBean = InitialContext.doLookup(name);
			groups = authBean.authenticateUser(_username, new String(_passwd));
			// A non-null array marks the bean login as successful, so a null result must become
			// empty here rather than trigger the fallback.
			if (groups==null) groups = new String[0];

		} catch (Exception ex) {
			// a LoginException as root cause means the bean rejected the credentials;
			// anything else falls back to the secondary realm
			Class<?> clazz = getRootCauseClass(ex);
			// Only a LoginException at the root of the cause chain rejects the user; any other
			// failure, including a failed lookup, leaves groups null and tries the fallback realm.
			if (LoginException.class.isAssignableFrom(clazz))
					throw new LoginException("Wrong credentials for " + _username);
		
			_logger.log(Level.INFO, "EJB didn''t know the user. Fallback to secondary authentification (if available) ({0})",ex.toString());
		}
		
		if (groups == null && !realm.hasFallbackRealm()) {
			// no fallback, break up
			_logger.log(Level.INFO, "Cannot fallback: not configured");
			throw new LoginException("Invalid user credentials");
		}

		if (groups == null) {
			try {
				String fallbackRealm = realm.getFallbackRealm();

				_logger.log(Level.INFO, "Using fallback realm {0}", fallbackRealm);
		
				Realm realm2 = Realm.getInstance(fallbackRealm);

				PasswordCredential credential = new PasswordCredential(_username, _passwd, fallbackRealm);
				// The credential names the fallback realm and is put into the subject before
				// login() so that realm's JAAS login module can check it.
				LoginContext ctx = new LoginContext(realm2.getJAASContext(), new Subject());
				ctx.getSubject().getPrivateCredentials().add(credential);

				ctx.login(); // throws a LoginException on failure
				
				// use the configured fallback groups
				groups = realm.getFallbackGroups();
				
				// inform the bean about the user
				if (authBean==null) {
					// authBean is still null here when the JNDI lookup itself failed.
					_logger.log(Level.SEVERE, "Cannot inform EJB bean - no reference via JDNI available");
				} else {
					authBean.fallbackLoginPerformed(_username, groups);
				}

			} catch (LoginException ex) {
				// a LoginException was caught, throw the exception up to the container
				throw ex;
			
			} catch (Exception ex) {
				// another exception - fatal error
				_logger.log(Level.SEVERE, "Secondary login failed:", ex);
				throw new LoginException("Internal login error");
			}
		}

		if (groups == null) {
			groups = new String[0];
			_logger.log(Level.WARNING, "No groups set for user {0}", _username);
		} else {
			_logger.log(Level.INFO, "Success! (Groups: {0})",Arrays.toString(groups));
		}
		
		// Groups are cached before commit so getGroupNames can return them for this user; without
		// this it yields an empty enumeration.
		realm = (ComboRealm) getCurrentRealm();
		realm.cacheUserGroups(_username, groups);
		commitUserAuthentication(groups);
	}

	/**
	 * Search the reason of an exception.
	 * 
	 * @param t exception to inspect
	 * @return class of the innermost cause, or null if t is null
	 */
	public static final Class<?> getRootCauseClass(Throwable t) {
		// A null input yields null, so callers must not dereference the result unchecked.
		if (t == null) {
			return null;
		} else {
			Throwable cause = t;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}

			return cause.getClass();
		}
	}

	
}
