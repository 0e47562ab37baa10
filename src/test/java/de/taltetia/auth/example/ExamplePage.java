/*
 * Serves a plain-text page with the remote user and one line for each role in its own DeclareRoles
 * annotation, telling whether the request's user is in that role.
 */
package de.taltetia.auth.example;

import jakarta.annotation.security.DeclareRoles;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The example page: the remote user and, for each role, whether the user is in it.
 */
@WebServlet("/")
@DeclareRoles({ "staff", "admin", "guest", "external" })
public class ExamplePage extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		out.println("user: " + request.getRemoteUser());
		// The roles are read back from the annotation, so the listed and declared roles stay the
		// same and keep its order.
		for (String role : getClass().getAnnotation(DeclareRoles.class).value()) {
			out.println(role + ": " + request.isUserInRole(role));
		}
	}
}
