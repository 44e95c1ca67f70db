/*
 * Stand-in for the PLM host's web framework: a signed-in session holds its context.
 */
package com.matrixone.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import matrix.db.Context;

public class Framework {

	private static final String CONTEXT = "matrix.db.Context";

	public static boolean isLoggedIn(HttpServletRequest request) {
		return getFrameContext(request.getSession(false)) != null;
	}

	public static Context getFrameContext(HttpSession session) {
		return session == null ? null : (Context) session.getAttribute(CONTEXT);
	}

	public static void setContext(HttpSession session, Context context) {
		session.setAttribute(CONTEXT, context);
	}
}
