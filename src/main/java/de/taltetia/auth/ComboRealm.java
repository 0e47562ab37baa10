/*
 * Holds the settings a login module needs and the groups of users who have logged in. init checks
 * that the JAAS context and bean name are both given, stores them as realm properties, and reads
 * the optional fallback realm and fallback groups. cacheUserGroups stores each user's groups after
 * login, and getGroupNames returns them from that cache. A user not yet cached gets an empty
 * enumeration. init must run first because it creates the cache.
 */
package de.taltetia.auth;

import com.sun.appserv.security.AppservRealm;
import com.sun.enterprise.security.auth.realm.BadRealmException;
import com.sun.enterprise.security.auth.realm.InvalidOperationException;
import com.sun.enterprise.security.auth.realm.NoSuchRealmException;
import com.sun.enterprise.security.auth.realm.NoSuchUserException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class ComboRealm extends AppservRealm {
	/**
	 * The JAAS context of this realm.
	 */
	public static final String PARAM_JAAS_CONTEXT = "jaas-context";
	
	/**
	 * The JNDI of the EJB.
	 */
	public static final String PARAM_AUTH_BEAN = "jndi-auth-bean";

	/**
	 * Name of the realm used for the authentication if the auth bean doesn't know the user.
	 */
	public static final String PARAM_FALLBACK_REALM = "fallback-realm"; 

	/**
	 * Value may hold several group names separated by commas; these groups are given to users who
	 * log in through the fallback realm.
	 */
	public static final String PARAM_FALLBACK_GROUP = "fallback-group"; 

	private String fallbackRealm;
	private String[] fallbackGroups;
	
	/**
	 * Maps a user name to the groups from that user's latest login; entries are only added or
	 * replaced, never removed.
	 */
	private Map<String, List<String>> userCache;

	public void init(Properties properties) throws BadRealmException, NoSuchRealmException {
		_logger.log( Level.INFO, "Creating realm \"{0}\"... ", this.getClass().getName());
		    
		for(Object key : properties.keySet() ) {
			_logger.log( Level.INFO, "{0} = {1}", new Object[] { key, properties.get(key) });
		}
		
		// Realm creation fails unless both keys are present, whatever the optional fallback keys
		// hold.
		if (!(properties.containsKey(PARAM_JAAS_CONTEXT) && properties.containsKey(PARAM_AUTH_BEAN))) {
			throw new BadRealmException("JAAS context or EJB auth bean not given!");
		}

		// now copy those properties
		setProperty(PARAM_JAAS_CONTEXT, properties.getProperty(PARAM_JAAS_CONTEXT));
		setProperty(PARAM_AUTH_BEAN, properties.getProperty(PARAM_AUTH_BEAN));

		// checking fall back 
		if (properties.containsKey(PARAM_FALLBACK_REALM)) {
			fallbackRealm = properties.getProperty(PARAM_FALLBACK_REALM);
			_logger.log(Level.INFO,"Using fallback realm: {0}",fallbackRealm);
		}

		if (properties.containsKey(PARAM_FALLBACK_GROUP)) {
			String fg = properties.getProperty(PARAM_FALLBACK_GROUP);
			fallbackGroups = new String[]{fg};
			if (fg.indexOf(',') > -1){
				// Runs of commas count as one separator: "a,,b" gives [a, b], and "a," gives [a]
				// because split drops trailing empty strings.
				fallbackGroups = fg.split(",+");
			}
			_logger.log(Level.INFO,"Using fallback group: {0}",Arrays.toString(fallbackGroups));
		}
		// Created only here, so calling getGroupNames or cacheUserGroups before init throws a
		// NullPointerException.
		userCache=new ConcurrentHashMap<String, List<String>>();
	}

    public String getAuthType()
    {
        return "Authentication done by a bean called via JNDI or - as fallback - by an other realm.";
    }

	public Enumeration<?> getGroupNames(String usid) throws InvalidOperationException, NoSuchUserException {
		_logger.log(Level.INFO,"Groups for {0} requested",usid);
		if (userCache.containsKey(usid)) {
			_logger.log(Level.INFO,	" --> Delivering from cache");
			return Collections.enumeration(userCache.get(usid));
		} 

		_logger.log(Level.INFO,	" --> Not available yet");
		return Collections.emptyEnumeration();
	}

	public void cacheUserGroups(String username, String[] groups) {
		// Replaces any earlier entry; the stored list is a fixed-size view backed by the caller's
		// array.
		userCache.put(username, Arrays.asList(groups));
	}

	public boolean hasFallbackRealm() {
		 return (fallbackRealm != null);
	}

	public String getFallbackRealm() {
		return fallbackRealm;
	}

	public String[] getFallbackGroups() {
		if (fallbackGroups == null) return new String[0];
		return fallbackGroups;
	}
	
}
