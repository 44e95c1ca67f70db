/*
 * Starts Jetty on a free port with the quality-rules servlet, then drives each servlet action with
 * JSON posted over HTTP and checks the status and the answer text. The helpers stack: send builds
 * the raw request, post signs in as Creator and asserts the status, and create, fetch, print and
 * connect wrap single actions on top of post. unlisted and creator go around the servlet, calling
 * MqlUtil directly to make objects of a type the servlet refuses. Most answers are dump lines of
 * brace-wrapped values, and lastValue cuts the last value out of them.
 */
package com.lanvebex.quality_rules.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.servlet.annotation.WebServlet;
import matrix.db.Context;

/**
 * The servlet in a real container, over real HTTP, signed in as the people of stubs/persons.properties.
 * The host's store is one for the whole JVM, so each test uses names of its own.
 */
class CATQualityRulesAccessorServletTest {

	/**
	 * The path every action is posted to; signInByBasicAuthOrSession shows that a different path
	 * under the same prefix is refused.
	 */
	private static final String AUTHORING = "/smm/qualityrules/authoring";
	/**
	 * user:password form, which send Base64-encodes into a Basic Authorization header.
	 */
	private static final String CREATOR = "Creator:Creator-pass";
	/**
	 * The default client keeps no cookies, so a session is carried only when a test passes the
	 * cookie to send itself.
	 */
	private static final HttpClient client = HttpClient.newHttpClient();
	/**
	 * Shared by all tests: started once in start and stopped once in stop.
	 */
	private static Server server;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port; send reads the real port back from the first
		// connector.
		server = new Server(0);
		// Sessions are enabled so the servlet can answer with a session cookie, which
		// signInByBasicAuthOrSession then reuses without credentials.
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// Maps the servlet at the first URL pattern of its own @WebServlet annotation, so the test
		// follows the path the servlet declares instead of repeating it.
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
		// Bodies are written with single quotes to avoid escaping in Java, so a value can never
		// carry a literal apostrophe.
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

	/** Posts the body as Creator, checks the status, and answers the body. */
	private static String post(int status, String body) throws Exception {
		HttpResponse<String> response = send(AUTHORING, CREATOR, null, body);
		// The body is the assertion message, so a failure shows which request got the wrong
		// status.
		assertEquals(status, response.statusCode(), body);
		return response.body();
	}

	/**
	 * revision, vault and owner are all '*', so only type and name narrow the search; select is a
	 * comma-separated list of single-quoted selectables.
	 */
	private static String fetch(String type, String name, String select) throws Exception {
		return post(200, "{'action':'fetch','type':'" + type + "','name':'" + name
				+ "','revision':'*','vault':'*','owner':'*','select':[" + select + "]}");
	}

	/** Creates an object of revision A with the attributes and answers its id. */
	private static String create(String type, String name, String attributes) throws Exception {
		// attributes is a flat JSON array of name and value in turn, where a value may itself be
		// an array, as in createWithSingleAndMultipleValues.
		post(200, "{'action':'create','type':'" + type + "','name':'" + name
				+ "','revision':'A','policy':'VPLM_SMB','attributes':" + attributes + "}");
		// With the single select 'id', each fetch line ends in the id, and lastValue takes it from
		// the last line; the names passed here contain no '*', so one line is expected.
		return lastValue(fetch(type, name, "'id'"));
	}

	private static String print(String id, String select) throws Exception {
		return post(200, "{'action':'print','id':'" + id + "','select':[" + select + "]}");
	}

	private static void connect(String fromId, String toId, String relationship) throws Exception {
		post(200, "{'action':'connect','id':'" + fromId + "','toId':'" + toId + "','relName':'" + relationship + "'}");
	}

	/**
	 * A context signed in as Creator, for MQL calls that bypass the servlet.
	 */
	private static Context creator() throws Exception {
		Context context = new Context("");
		context.setUser("Creator");
		context.setPassword("Creator-pass");
		context.connect();
		return context;
	}

	/** Adds an object of a type that the servlet does not serve, straight to the host, and answers its id. */
	private static String unlisted(String name) throws Exception {
		Context context = creator();
		// Type Unlisted with policy P is written straight to the store; the servlet answers 401
		// for objects of this type, which copy, print and cloneparameters tests rely on.
		MqlUtil.mqlCommand(context, "add bus $1 $2 $3 policy $4", Arrays.asList("Unlisted", name, "A", "P"));
		// The dump answers a single "{id}", from which lastValue takes the id.
		return lastValue(MqlUtil.mqlCommand(context, "print bus $1 $2 $3 select $4 dump $5 tcl", Arrays.asList("Unlisted", name, "A", "id", " ")));
	}

	/**
	 * The text between the last '{' and the last '}', e.g. "{PLMCheck} {x} {A} {42}" gives "42";
	 * an answer with no braces makes substring throw, because lastIndexOf then gives -1.
	 */
	private static String lastValue(String dump) {
		return dump.substring(dump.lastIndexOf('{') + 1, dump.lastIndexOf('}'));
	}

	@Test
	void signInByBasicAuthOrSession() throws Exception {
		String fetch = "{'action':'fetch','type':'PLMRuleSet','name':'*','revision':'*','vault':'*','owner':'*'}";
		// Without credentials or a cookie the request is refused as unauthenticated.
		assertEquals(401, send(AUTHORING, null, null, fetch).statusCode());
		assertEquals(401, send(AUTHORING, "Creator:wrong", null, fetch).statusCode());
		// Guest is answered 400, not 401, so this status is kept apart from failed sign-in.
		assertEquals(400, send(AUTHORING, "Guest:Guest-pass", null, fetch).statusCode());
		HttpResponse<String> first = send(AUTHORING, "Leader:Leader-pass", null, fetch);
		assertEquals(200, first.statusCode());
		// Only name=value before the first ';' is kept, which drops cookie attributes such as
		// Path; orElseThrow fails the test when no session cookie was set.
		String session = first.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
		assertEquals(200, send(AUTHORING, null, session, fetch).statusCode());
		// Valid credentials on a path other than AUTHORING still get 401.
		assertEquals(401, send("/smm/qualityrules/other", CREATOR, null, fetch).statusCode());
	}

	@Test
	void createWithSingleAndMultipleValues() throws Exception {
		create("PLMCheck", "createOne", "['attrA','v']");
		// A value array is stored as one comma-joined value, which the fetch shows as {x,y}.
		create("PLMCheck", "createTwo", "['attrA',['x','y']]");
		// With no attributes key, the fetched attribute comes back empty.
		post(200, "{'action':'create','type':'PLMCheck','name':'createBare','revision':'A','policy':'VPLM_SMB'}");
		// Lines come back in creation order, and "create*" matches all three names.
		assertEquals("{PLMCheck} {createOne} {A} {v}\n{PLMCheck} {createTwo} {A} {x,y}\n{PLMCheck} {createBare} {A} {}",
				fetch("PLMCheck", "create*", "'attribute[attrA]'"));
		// create with attributes [] passes in deleteById, so the 500 here follows from the missing
		// policy.
		post(500, "{'action':'create','type':'PLMCheck','name':'createThree','revision':'A','attributes':[]}");
	}

	@Test
	void modifyByIdAndByTypeNameRevision() throws Exception {
		String id = create("PLMRuleset", "modifyMe", "['attrA','old']");
		post(200, "{'action':'modify','id':'" + id + "','attributes':['attrA','byId']}");
		// description is a field rather than an attribute, yet modify sets it through the same
		// attributes array.
		post(200, "{'action':'modify','type':'PLMRuleset','name':'modifyMe','revision':'A','attributes':['description','byTNR']}");
		// The 'default' delimiter switches print from dump lines to the multi-line "business
		// object" form, with one "key = value" line per select.
		assertEquals("business object PLMRuleset modifyMe A\n    attribute[attrA] = byId\n    description = byTNR",
				post(200, "{'action':'print','id':'" + id + "','select':['attribute[attrA]','description'],'delimiter':'default'}"));
	}

	@Test
	void fetchByPatternWhereAndSelect() throws Exception {
		create("PLMPreCondCheck", "fetchOne", "['attrB','keep']");
		create("PLMPreCondCheck", "fetchTwo", "['attrB','keep']");
		create("PLMPreCondCheck", "fetchThree", "['attrB','drop']");
		create("PLMFilteringCheck", "fetchFour", "['attrB','keep']");
		// Four objects are created, but fetchFour drops out on type, fetchThree on the where
		// attribute, and fetchTwo on the name term, leaving one line: type, name and revision
		// first, then the selects in their order.
		assertEquals("{PLMPreCondCheck} {fetchOne} {A} {keep} {Creator}", post(200, "{'action':'fetch','type':'PLMPreCondCheck',"
				+ "'name':'fetch*','revision':'*','vault':'vplm','owner':'*','where':'attribute[attrB] == \\\"keep\\\" && name != fetchTwo',"
				+ "'select':['attribute[attrB]','owner']}"));
		// A fetch that matches nothing answers an empty body with status 200, not an error.
		assertEquals("", fetch("PLMPreCondCheck", "fetchNone*", "'id'"));
	}

	@Test
	void printSelectedConnectionWordsOrEverything() throws Exception {
		String id = create("PLMProfileCheckInstance", "printMe", "['attrC','c']");
		// A print in dump form has no type, name or revision head, unlike fetch, only the selects
		// in their order.
		assertEquals("{printMe} {c}", print(id, "'name','attribute[attrC]'"));
		// Selecting by type, name and revision with a 'connection' word list instead of select
		// gives the same value.
		assertEquals("{c}", post(200, "{'action':'print','type':'PLMProfileCheckInstance','name':'printMe','revision':'A',"
				+ "'connection':['select','attribute[attrC]']}"));
		// With no select, every field is printed, followed by the attributes.
		String all = post(200, "{'action':'print','id':'" + id + "','delimiter':'default'}");
		// Only the head and the id are checked exactly, because physicalid between them differs on
		// each run.
		assertTrue(all.startsWith("business object PLMProfileCheckInstance printMe A\n    id = " + id + "\n"), all);
		// The vault is vplm and the owner is the signed-in user; fields that were never set print
		// empty.
		assertTrue(all.endsWith("\n    vault = vplm\n    owner = Creator\n    project = \n    organization = \n"
				+ "    description = \n    attribute[attrC] = c"), all);
	}

	@Test
	void copyOnlyAuthorisedObjects() throws Exception {
		String id = create("PLMStopCondition", "copyMe", "['attrD','d']");
		// The copy keeps the attributes of its source, which is why attrD is still d under the new
		// name and revision.
		post(200, "{'action':'copy','id':'" + id + "','name':'copied','revision':'B'}");
		assertEquals("{PLMStopCondition} {copied} {B} {d}", fetch("PLMStopCondition", "copied", "'attribute[attrD]'"));

		// The request names an allowed type, but the object is Unlisted, so the servlet refuses
		// it; the query below proves nothing was copied.
		post(401, "{'action':'copy','type':'PLMStopCondition','id':'" + unlisted("copyMeNot") + "','name':'copiedNot','revision':'B'}");
		assertEquals("", MqlUtil.mqlCommand(creator(), "temp query bus $1 $2 $3 vault $4 owner $5 dump $6 tcl",
				Arrays.asList("*", "copiedNot", "*", "*", "*", " ")));
	}

	@Test
	void deleteById() throws Exception {
		String id = create("PLMCheckInstance", "deleteMe", "[]");
		post(200, "{'action':'delete','id':'" + id + "'}");
		// After the delete, fetching by the exact name finds nothing.
		assertEquals("", fetch("PLMCheckInstance", "deleteMe", "'id'"));
	}

	@Test
	void fetchProfilesWeightMode() throws Exception {
		String first = create("PLMProfile", "weightOne", "['attrPLMProfile_weightConfig','Uniform']");
		String second = create("PLMProfile", "weightTwo", "['attrPLMProfile_weightConfig','Weighted']");
		// The answer is a JSON object from each profile id to its attrPLMProfile_weightConfig
		// value.
		String modes = post(200, "{'action':'fetchProfilesWeightMode','type':'PLMProfile','profiles':['" + first + "','" + second + "']}");
		assertEquals(Map.of(first, "Uniform", second, "Weighted"), new JSONObject(modes).toMap());
	}

	@Test
	void servletChecksTypeAndAction() throws Exception {
		String id = create("PLMProfileProcessingGroup", "checkMe", "[]");
		// Printing by id alone, without a type, is allowed.
		assertEquals("{checkMe}", print(id, "'name'"));
		// The same object is refused once the request names a type the servlet does not serve.
		post(401, "{'action':'print','type':'Unlisted','id':'" + id + "','select':['name']}");
		post(401, "{'action':'print','type':'PLMProfileProcessingGroup','id':'" + unlisted("checkMeNot") + "','select':['name']}");
		// An action the servlet does not know is also answered 401.
		post(401, "{'action':'rename','type':'PLMProfileProcessingGroup','id':'" + id + "'}");
	}

	@Test
	void connectByIdOrTypeNameRevision() throws Exception {
		String profile = create("PLMProfile", "connectProfile", "[]");
		String group = create("PLMProfileProcessingGroup", "connectGroup", "[]");
		create("PLMProfileProcessingGroup", "connectOther", "[]");
		connect(profile, group, "PLMProfiletoPLMProfileProcessingGroup");
		// Both ends are named by type, name and revision here, the target through the to-prefixed
		// keys.
		post(200, "{'action':'connect','type':'PLMProfile','name':'connectProfile','revision':'A','toType':'PLMProfileProcessingGroup',"
				+ "'toName':'connectOther','toRevision':'A','relName':'PLMProfiletoPLMProfileProcessingGroup'}");
		// The to names come back in the order the connections were made.
		assertEquals("{connectGroup} {connectOther}", print(profile, "'from[PLMProfiletoPLMProfileProcessingGroup].to.name'"));
	}

	@Test
	void disconnectOneOfTwo() throws Exception {
		String instance = create("PLMProfileCheckInstance", "disconnectFrom", "[]");
		String kept = create("PLMCheck", "disconnectKept", "[]");
		String gone = create("PLMCheck", "disconnectGone", "[]");
		connect(instance, kept, "PLMProfileCheckInstancetoPLMCheck");
		connect(instance, gone, "PLMProfileCheckInstancetoPLMCheck");
		// For disconnect, the relationship is given under 'name' rather than 'relName'; only the
		// connection to gone is removed.
		post(200, "{'action':'disconnect','id':'" + instance + "','name':'PLMProfileCheckInstancetoPLMCheck','toId':'" + gone + "'}");
		assertEquals("{disconnectKept}", print(instance, "'from[PLMProfileCheckInstancetoPLMCheck].to.name'"));
		// Without relName, connect fails with 500.
		post(500, "{'action':'connect','id':'" + instance + "','toId':'" + gone + "'}");
	}

	@Test
	void addConnectionToAConnection() throws Exception {
		String profile = create("PLMProfile", "addProfile", "[]");
		String instance = create("PLMProfileCheckInstance", "addInstance", "[]");
		String check = create("PLMCheckInstance", "addCheck", "[]");
		connect(profile, instance, "PLMProfiletoPLMProfileCheckInstance");
		// The dump holds a single "{connectionId}"; lastValue strips the braces for toRelId.
		String connection = print(profile, "'from[PLMProfiletoPLMProfileCheckInstance].id'");
		post(200, "{'action':'addConnection','id':'" + check + "','toRelId':'" + lastValue(connection)
				+ "','name':'PLMProfileCheckInstancetoPLMCheckInstance'}");
		String added = print(check, "'from[PLMProfileCheckInstancetoPLMCheckInstance].id'");
		// The new connection gets a numeric id of its own, different from the connection it points
		// to.
		assertTrue(added.matches("\\{\\d+\\}") && !added.equals(connection), added);
	}

	@Test
	void modifyConnectionMovesItsEnd() throws Exception {
		String group = create("PLMProfileProcessingGroup", "moveGroup", "[]");
		String oldEnd = create("PLMStopCondition", "moveOld", "[]");
		String newEnd = create("PLMStopCondition", "moveNew", "[]");
		connect(group, oldEnd, "PLMProfileProcessingGrouptoPLMStopCondition");
		String connection = lastValue(print(group, "'from[PLMProfileProcessingGrouptoPLMStopCondition].id'"));
		// For modifyConnection, 'type' holds the relationship name and 'to' the new far end; after
		// the move the old end sees no connection.
		post(200, "{'action':'modifyConnection','type':'PLMProfileProcessingGrouptoPLMStopCondition','id':'" + connection
				+ "','to':'" + newEnd + "'}");
		assertEquals("{moveGroup}", print(newEnd, "'to[PLMProfileProcessingGrouptoPLMStopCondition].from.name'"));
		assertEquals("", print(oldEnd, "'to[PLMProfileProcessingGrouptoPLMStopCondition].from.name'"));
	}

	@Test
	void expandBothDirections() throws Exception {
		String result = create("DesignQualityResult", "expandResult", "[]");
		connect(result, create("VPMReference", "expandOne", "['attrE','e1']"), "DesignQualityResultToReference");
		connect(result, create("VPMReference", "expandTwo", "['attrE','e2']"), "DesignQualityResultToReference");
		// 'DesignQuality*' is matched against the relationship name; the where clause keeps only
		// expandTwo. The line reads level 1, relationship, direction 'to' (the result is the from
		// side), type, name, revision, then the selects.
		assertEquals("{1} {DesignQualityResultToReference} {to} {VPMReference} {expandTwo} {A} {e2}", post(200, "{'action':'expand',"
				+ "'type':'DesignQualityResult','name':'expandResult','revision':'A','toType':'DesignQuality*',"
				+ "'select':['attribute[attrE]'],'where':'attribute[attrE] == e2'}"));
		// From the reference side the direction reads 'from', and with no select the line stops
		// after the revision.
		assertEquals("{1} {DesignQualityResultToReference} {from} {DesignQualityResult} {expandResult} {A}", post(200,
				"{'action':'expand','type':'VPMReference','name':'expandOne','revision':'A','toType':'DesignQualityResultToReference'}"));
		// Without toType, expand fails with 500.
		post(500, "{'action':'expand','type':'VPMReference','name':'expandOne','revision':'A'}");
	}

	@Test
	void cloneParametersUnderTheirComposer() throws Exception {
		String composer = create("PLMCheck", "cloneComposer", "[]");
		String first = create("PlmParameter", "cloneFirst", "['attrF','f1']");
		String second = create("PlmParameter", "cloneSecond", "['attrF','f2']");
		// The list mixes a missing id and an Unlisted object between two valid parameters, so the
		// whole call answers 500; the checks below show both valid ones were still cloned.
		post(500, "{'action':'cloneparameters','type':'PlmParameter','fromId':'" + composer + "','parameters':['" + first
				+ "','missing','" + unlisted("cloneMeNot") + "','" + second + "']}");
		String clones = print(composer, "'from[ParameterAggregation].to.name'");
		// Each clone is named PlmParameter followed by eight digits.
		assertTrue(clones.matches("\\{PlmParameter\\d{8}\\} \\{PlmParameter\\d{8}\\}"), clones);
		// Revisions come before attributes because each select is expanded in full before the next
		// one; each clone has revision A.1 and its source's attrF.
		assertEquals("{A.1} {A.1} {f1} {f2}",
				print(composer, "'from[ParameterAggregation].to.revision','from[ParameterAggregation].to.attribute[attrF]'"));
	}
}
