package com.lanvebex.system_cockpit.server.servlet;

import java.io.IOException;

import com.lanvebex.quality_rules.server.servlet.CATQualityRulesAccessorStatus;

import jakarta.servlet.http.HttpServletResponse;

public class Json {

	/**
	 * Writes the string unchanged as the JSON body; the status stays as it was set.
	 */
	public static void respondString(HttpServletResponse resp, String body) throws IOException {
		// Set before getWriter, since a writer already taken keeps its charset whatever type
		// follows.
		resp.setContentType(CATQualityRulesAccessorStatus.JSON_CONTENT_TYPE);
		resp.getWriter().write(body);
	}

}
