/*
 * Boots embedded GlassFish, creates a file realm with one user as the fallback and a ComboRealm
 * named combo over the example bean, then deploys the test classes as the example web application.
 * createRealm turns a failed asadmin command into an exception.
 */
package de.taltetia.auth.example;

import com.sun.enterprise.security.auth.realm.Realm;
import com.sun.enterprise.security.auth.realm.file.FileRealm;

import de.taltetia.auth.ComboRealm;

import java.io.File;

import org.glassfish.embeddable.CommandResult;
import org.glassfish.embeddable.GlassFish;
import org.glassfish.embeddable.GlassFishException;
import org.glassfish.embeddable.GlassFishProperties;
import org.glassfish.embeddable.GlassFishRuntime;
import org.glassfish.embeddable.archive.ScatteredArchive;

/**
 * Starts embedded GlassFish with the example application behind the ComboRealm "combo".
 */
public class ExampleServer {

	/** JNDI name of the example's auth bean, escaped for asadmin. */
	public static final String BEAN = "java\\:global/example/ExampleAuthBean";

	/**
	 * Joining the current thread never returns by itself, so the server runs until the process is
	 * killed.
	 */
	public static void main(String[] args) throws Exception {
		start(8080);
		System.out.println("Try: curl -u alice:alice-pw http://localhost:8080/example/ (a bean user)");
		System.out.println("     curl -u carol:carol-pw http://localhost:8080/example/ (a fallback user)");
		System.out.println("Stop with Ctrl+C");
		Thread.currentThread().join();
	}

	/**
	 * Starts GlassFish on the port, sets up the realms as asadmin would and deploys the example.
	 * @param port HTTP port
	 * @return the running server
	 */
	public static GlassFish start(int port) throws Exception {
		// Points JAAS at the bundled login configuration, where the realms' jaas-context names
		// such as fileRealm and comboRealm are looked up.
		System.setProperty("java.security.auth.login.config", ExampleServer.class.getResource("/login.conf").toString());
		GlassFishProperties properties = new GlassFishProperties();
		properties.setPort("http-listener", port);
		GlassFish glassfish = GlassFishRuntime.bootstrap().newGlassFish(properties);
		glassfish.start();

		// A fresh temporary keyfile means the fallback realm starts empty on each run.
		File keyfile = File.createTempFile("fallback", ".keyfile");
		keyfile.deleteOnExit();
		// Created before combo, whose fallback-realm property names this realm.
		createRealm(glassfish, FileRealm.class, "file=" + keyfile + ":jaas-context=fileRealm", "fallback");
		FileRealm fallback = (FileRealm) Realm.getInstance("fallback");
		fallback.addUser("carol", "carol-pw".toCharArray(), new String[0]);
		// Writes the added user to the keyfile.
		fallback.persist();
		// Realm properties are separated by colons, which is why the colon in the JNDI name is
		// escaped. fallback-group lists two groups separated by a comma.
		createRealm(glassfish, ComboRealm.class, "jaas-context=comboRealm:jndi-auth-bean=" + BEAN
				+ ":fallback-realm=fallback:fallback-group=guest,external", "combo");

		ScatteredArchive war = new ScatteredArchive("example", ScatteredArchive.Type.WAR);
		// These relative paths expect the working directory to be the project root with the test
		// classes already compiled.
		war.addClassPath(new File("target/test-classes"));
		war.addMetadata(new File("target/test-classes/web.xml"));
		glassfish.getDeployer().deploy(war.toURI());
		return glassfish;
	}

	/**
	 * Runs asadmin create-auth-realm.
	 * @throws GlassFishException when the command fails
	 */
	public static void createRealm(GlassFish glassfish, Class<?> realm, String properties, String name) throws GlassFishException {
		CommandResult result = glassfish.getCommandRunner().run("create-auth-realm", "--classname", realm.getName(),
				"--property", properties, name);
		// Only FAILURE throws. Any other exit status is let through.
		if (result.getExitStatus() == CommandResult.ExitStatus.FAILURE) {
			throw new GlassFishException(result.getOutput(), result.getFailureCause());
		}
	}
}
