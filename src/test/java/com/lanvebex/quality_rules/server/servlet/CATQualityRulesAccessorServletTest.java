package com.lanvebex.quality_rules.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jakarta.servlet.annotation.WebServlet;

/** The servlet in a real container, over real HTTP, signed in as the people of stubs/persons.properties. */
class CATQualityRulesAccessorServletTest {

	private static final String AUTHORING = "/smm/qualityrules/authoring";
	private static final String CREATOR = "Creator:Creator-pass";
	private static final HttpClient client = HttpClient.newHttpClient();
	private static Server server;

	@BeforeAll
	static void start() throws Exception {
		server = new Server(0);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.addServlet(CATQualityRulesAccessorServlet.class,
				CATQualityRulesAccessorServlet.class.getAnnotation(WebServlet.class).urlPatterns()[0]);
		server.setHandler(handler);
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/** Posts the body, its single quotes turned into double ones, with the credentials and cookie that are not null. */
	private static HttpResponse<String> send(String path, String credentials, String cookie, String body) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
				.POST(HttpRequest.BodyPublishers.ofString(body.replace('\'', '"')));
		if (credentials != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
		}
		if (cookie != null) {
			request.header("Cookie", cookie);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void signInByBasicAuthOrSession() throws Exception {
		String noTarget = "{'action':'fetch'}";
		assertEquals(401, send(AUTHORING, null, null, noTarget).statusCode());
		assertEquals(401, send(AUTHORING, "Creator:wrong", null, noTarget).statusCode());
		assertEquals(400, send(AUTHORING, "Guest:Guest-pass", null, noTarget).statusCode());
		HttpResponse<String> first = send(AUTHORING, "Leader:Leader-pass", null, noTarget);
		assertEquals(500, first.statusCode());
		String session = first.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
		assertEquals(500, send(AUTHORING, null, session, noTarget).statusCode());
		assertEquals(401, send("/smm/qualityrules/other", CREATOR, null, noTarget).statusCode());
	}
}
