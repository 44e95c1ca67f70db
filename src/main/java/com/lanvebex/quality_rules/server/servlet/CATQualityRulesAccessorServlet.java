package com.lanvebex.quality_rules.server.servlet;

import com.lanvebex.system_cockpit.server.servlet.Json;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;
import com.matrixone.servlet.Framework;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.BatchCloneReviseInputs;
import matrix.db.BusinessObject;
import matrix.db.CloneParameters;
import matrix.db.ComposeeProperty;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The persistance layer servlet, accepting read, write and delete operations on the persistence layer
 */
@WebServlet(urlPatterns = { "/smm/qualityrules/*" })//$NON-NLS-1$
public class CATQualityRulesAccessorServlet extends HttpServlet {

    /**
     * The null constructor; as a servlet, it is constructed by the application server.
     */
    public CATQualityRulesAccessorServlet() {
        super();
    }

    // Matching uses String.equals, so it is case-sensitive. That is why "PLMRuleset" and
    // "PLMRuleSet" are both listed.
    private static final String[] myAuthorisedTypes = new String[]{
    		"PLMProfile",
    		"PLMProfileCheckInstance",
    		"PLMProfileProcessingGroup",
    		"PLMStopCondition",
    		"PLMCheck",
    		"PLMRuleset",
    		"PLMRuleSet",
    		"PLMCheckInstance",
    		"PLMPreCondCheck",
    		"PLMFilteringCheck",
    		"PlmParameter",
    		"DesignQualityResult",
    		"VPMReference",
    		"PLMCoreReference"
    };

    // Relationship names are accepted as a request "type" just like the business types above.
    private static final String[] myAuthorisedRelationShips = new String[]{
    		"PLMProfileCheckInstancetoPLMCheckInstance",
    		"PLMProfiletoPLMProfileCheckInstance",
    		"PLMProfiletoPLMProfileProcessingGroup",
    		"PLMProfileProcessingGrouptoPLMStopCondition",
    		"PLMProfileProcessingGrouptoPLMPreCondCheck",
    		"PLMProfileCheckInstancetoPLMFilteringCheck",
    		"PLMProfileCheckInstancetoPLMCheck",
    		"PLMProfileCheckInstancetoPLMPreCondCheck",
    		"DesignQualityResultToReference"
    };

    public static void assignCurrentSecurityContext(Context cxt) throws MatrixException {
        String securityContextName = PersonUtil.getDefaultSecurityContext(cxt);
        // With no default security context, this falls back to the first assignment and strips its
        // "ctx::" prefix, so that the prefix is not doubled when it is added back below. For
        // example, "ctx::X" becomes "X", and the role set is "ctx::X".
        if (securityContextName == null || securityContextName.isEmpty()) {
            Iterator it = PersonUtil.getSecurityContextAssignments(cxt).iterator();
            if (it.hasNext()) {
                securityContextName = it.next().toString();
                String ctxPrefix = "ctx::";
                if (securityContextName.startsWith(ctxPrefix)) {
                    securityContextName = securityContextName.substring(ctxPrefix.length());
                }
            }
        }
        // A user without any security context cannot proceed. The exception stops context
        // creation.
        if (securityContextName == null || securityContextName.isEmpty()) {
            throw new MatrixException("No security context found for this user");
        } else {
            changeRole(cxt, "ctx::" + securityContextName);
        }
    }

    // The call does nothing when the role already matches. An initialised context needs resetRole,
    // while one not yet initialised takes setRole.
    protected static void changeRole(Context cxt, String role) throws MatrixException {
        String currentRole = cxt.getRole();
        if (!role.equals(currentRole)) {
            if (cxt.isInitialized()) {
                cxt.resetRole(role);
            } else {
                cxt.setRole(role);
            }
        }
    }

    /**
     * Tries to create an ENOVIA context from session data
     *
     * @param session The HttpSession object
     * @return The ENOVIA context
     * @throws Exception If the context could not be obtained for any reason
     */
    protected Context getContext(HttpSession session) throws Exception {
    	// Any failure is rethrown as a plain Exception. A null frame context is also treated as a
    	// failure.
    	Context context = null;
        try {
        	context = Framework.getFrameContext(session);
        } catch (Exception e) {
            throw new Exception(e);
        }

        if(context == null) {
            throw new Exception("ENOVIA: context is null");
        }

        try {
        	// The security context is applied before the context is returned, so callers always
        	// get a context with a role set.
        	assignCurrentSecurityContext(context);
        } catch (MatrixException e) {
            throw new Exception(e);
        }

        return context;
    }

	/**
	 * Gets a context, reusing the session one or connecting with basic auth credentials.
	 *
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @return Enovia context or null if there is no valid session
	 */
	private Context getEnoviaContext(HttpServletRequest request, HttpServletResponse response) {
		// This returns null after an error status has been written, so callers must stop without
		// writing more. A failed connect gives 401, any other MatrixException gives 400, and
		// everything else gives 500.
		try {
			// Server context reuse
			Context contextENOVIA = null;
			if (Framework.isLoggedIn(request)) {
				contextENOVIA = Framework.getFrameContext(request.getSession(false));
			}

			if (contextENOVIA != null) {
				assignCurrentSecurityContext(contextENOVIA);
				return contextENOVIA;
			}
			
			// Basic auth: new connection
			final String auth = request.getHeader("Authorization");

			if (auth != null && auth.startsWith("Basic ")) {
				// Get credentials
				final String credentialsENOVIA = new String(Base64.getDecoder().decode(auth.substring(6)), "ISO-8859-1");

				// Only the first ':' separates the user from the password, so the password may
				// itself contain colons. A header with no colon makes the substring fail, and the
				// outer catch turns that into a 500.
				final int index = credentialsENOVIA.indexOf(':'); // Cannot use
																	// the common split because the credentials
																	// format is
																	// not
																	// standard
				final String username = credentialsENOVIA.substring(0, index);
				final String password = credentialsENOVIA.substring(index + 1);
				
				request.getReader().close();
				
				// Create new context
				contextENOVIA = new Context("");

				contextENOVIA.setUser(username);
				contextENOVIA.setPassword(password);

				// The role is set before connect(), so the new connection opens under the user's
				// security context.
				assignCurrentSecurityContext(contextENOVIA);

				try {
					contextENOVIA.connect();
				} catch (MatrixException e) {
					CATQualityRulesAccessorStatus.RaiseError(response, HttpServletResponse.SC_UNAUTHORIZED);
					return null;
				}

				Framework.setContext(request.getSession(), contextENOVIA);
			} else {
				CATQualityRulesAccessorStatus.RaiseError(response, HttpServletResponse.SC_UNAUTHORIZED);
				return null;
			}

			return contextENOVIA;

		} catch (MatrixException e) {
			CATQualityRulesAccessorStatus.RaiseError(response, HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			CATQualityRulesAccessorStatus.RaiseError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		return null;
	}

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String pathInfo = null;
		String method = null;

		Context contextENOVIA = null;
		try {
			pathInfo = req.getPathInfo();
			method = req.getMethod();

			// Both a path and a method are required before any authentication is attempted.
			if (pathInfo == null || method == null) {
				CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			contextENOVIA = getEnoviaContext(req, res);

			if (contextENOVIA == null) {
				return;
			}
			
			// The context is obtained before the path is checked, so unauthenticated callers get
			// 401 from getEnoviaContext whatever path they use.
			if (!("/authoring".equals(pathInfo) && "POST".equals(method))) {
				CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			

			//Json as request content
			String requestBody = req.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
			JSONObject body = new JSONObject(requestBody);

			// Entity type
			String type = null;
			if (!body.isNull("type")) {
				type = body.getString("type");
			}
			String id = null;
			if (!body.isNull("id")) {
				id = body.getString("id");
			}
			// Action
			String action = body.getString("action");
			
			// Type of element associated to the action
			if ((null == action)) {
				CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}

			// or Id of element associated to the action
			if ((null == type) && (null == id)) {
				// At least one of type or id must be present, because the type check below needs
				// one of them.
				CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}

			// If the type is not set, fetch it
			if (type == null)
				type = getTypeById(contextENOVIA, id);

			// The type of element associated, and of the business object that the id names when the type was given (a connection for modifyConnection), is supported ?
			if (!Arrays.asList(myAuthorisedTypes).contains(type)
					&& !Arrays.asList(myAuthorisedRelationShips).contains(type)
					|| !body.isNull("type") && isValidArg(id) && !"modifyConnection".equals(action) && !isAuthorizedByIdOrTNR(contextENOVIA, res, id, null, null, null)) {
				CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}

			// Select and where clauses are not mandatory
			JSONArray select = null;

			if (!body.isNull("select")) {
				select = body.getJSONArray("select");
			}

			String where = null;
			if (!body.isNull("where")) {
				where = body.getString("where");
			}

			// Attributes used to create or modify entity
			JSONArray attributes = null;
			if (!body.isNull("attributes")) {
				attributes = body.getJSONArray("attributes");
			}

			// TNR
			String owner = null;
			if (!body.isNull("owner")) {
				owner = body.getString("owner");
			}
			String name = null;
			if (!body.isNull("name")) {
				name = body.getString("name");
			}
			String revision = null;
			if (!body.isNull("revision")) {
				revision = body.getString("revision");
			}
			String vault = null;
			if (!body.isNull("vault")) {
				vault = body.getString("vault");
			}

			// Special treatment
			String delimiter = null;
			if (!body.isNull("delimiter")) {
				delimiter = body.getString("delimiter");
			}

			switch (action) {
			case "create":
				String project = "";
				String organization = "";
				String policy = "";

				if (!body.isNull("project")) {
					project = body.getString("project");
				}
				if (!body.isNull("organization")) {
					organization = body.getString("organization");
				}
				if (!body.isNull("policy")) {
					policy = body.getString("policy");
				}
				createElement(contextENOVIA, res, type, policy, name, revision, project, organization, attributes,
						delimiter);
				break;

			case "modify":
				modifyElement(contextENOVIA, res, id, type, name, revision, attributes, delimiter);
				break;

			case "fetch":
				fetchElement(contextENOVIA, res, type, name, revision, owner, vault, select, where, delimiter);
				break;

			case "print":
				JSONArray connection = null;
				if (!body.isNull("connection")) {
					connection = body.getJSONArray("connection");
				}
				printElement(contextENOVIA, res, id, type, name, revision, select, connection, delimiter);
				break;

			case "copy":
				// Copy and delete check the stored type of the target, given by id or by
				// type/name/revision, before running any MQL.
				if (!isAuthorizedByIdOrTNR(contextENOVIA, res, id, type, name, revision))
					break;
				copyElement(contextENOVIA, res, id, name, revision, delimiter);
				break;

			case "expand":
				String toType = null;
				if (!body.isNull("toType")) {
					toType = body.getString("toType");
				}
				expandElement(contextENOVIA, res, type, name, revision, toType, select, where, delimiter);
				break;

			case "delete":
				if (!isAuthorizedByIdOrTNR(contextENOVIA, res, id, type, name, revision))
					break;
				deleteElement(contextENOVIA, res, id, type, name, revision, delimiter);
				break;

			case "addConnection":
				String toRelId = null;
				if (!body.isNull("toRelId")) {
					toRelId = body.getString("toRelId");
				}
				addConnection(contextENOVIA, res, id, toRelId, name, delimiter);
				break;

			case "modifyConnection":
				String from = null;
				if (!body.isNull("from")) {
					from = body.getString("from");
				}
				String to = null;
				if (!body.isNull("to")) {
					to = body.getString("to");
				}
				String toRel = null;
				if (!body.isNull("toRel")) {
					toRel = body.getString("toRel");
				}
				String fromRel = null;
				if (!body.isNull("fromRel")) {
					fromRel = body.getString("fromRel");
				}
				modifyConnection(contextENOVIA, res, id, from, to, fromRel, toRel, delimiter);
				break;

			case "disconnect":
				String toId = null;
				if (!body.isNull("toId")) {
					toId = body.getString("toId");
				}
				disconnectConnection(contextENOVIA, res, id, name, toId, delimiter);
				break;

			case "connect":
				String _toId = null, _toType, _toName, _toRevision;
				_toType = _toName = _toRevision = null;

				String relName = null;

				if (!body.isNull("toId")) {
					_toId = body.getString("toId");
				}

				if (!body.isNull("toType")) {
					_toType = body.getString("toType");
				}

				if (!body.isNull("toName")) {
					_toName = body.getString("toName");
				}

				if (!body.isNull("toRevision")) {
					_toRevision = body.getString("toRevision");
				}

				if (!body.isNull("relName")) {
					relName = body.getString("relName");
				}

				connectElement(contextENOVIA, res, id, type, name, revision, _toId, _toType, _toName, _toRevision,
						relName, delimiter);
				break;

			// ParameterSet action
			case "cloneparameters":
				if (body.isNull("parameters") || body.isNull("fromId"))
					break;
				JSONArray _ids = body.getJSONArray("parameters");
				String _fromId = body.getString("fromId");

				// The source parameter is checked once. Each target id is then checked on its own,
				// and an id that is empty or not authorised is skipped.
				if (_ids == null || _fromId.isEmpty() || !isAuthorizedByIdOrTNR(contextENOVIA, res, _fromId, null, null, null))
					break;

				for (int i = 0; i < _ids.length(); i++) {
					// A failure on one id writes an error status, but the loop carries on with the
					// remaining ids.
					try {
						String _id = _ids.getString(i);
						if (!_id.isEmpty() && isAuthorizedByIdOrTNR(contextENOVIA, res, _id, null, null, null)) {
							CloneParameter(contextENOVIA, res, _fromId, _id);
						}
					} catch (Exception e) {
						// Error
						CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				}		
				break;

			// Profile Action
			case "fetchProfilesWeightMode":
				// Collect the weight modee of the profiles managed by the Ruleset
				if (body.isNull("profiles"))
					break;
				
				JSONArray _profileIds = body.getJSONArray("profiles");
				// The result maps each profile id to the raw text of its weight-config attribute.
				JSONObject result = new JSONObject();
				
				for (int i = 0; i < _profileIds.length(); i ++ ){
					String _profileId = _profileIds.getString(i);
					result.put(_profileId,getAttributeById(contextENOVIA, _profileId, "attribute[attrPLMProfile_weightConfig]"));
				}
				
				Json.respondString(res, result.toString());
				break;
				
			// Unknown actions are refused with 401, the same status as an unauthorised type.
			default:
				CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_UNAUTHORIZED);
				break;
			}
		} catch (Exception e) {
			CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// A context that the session keeps stays open for the session's next request
			if (contextENOVIA != null && contextENOVIA != Framework.getFrameContext(req.getSession(false))) {
				try {
					contextENOVIA.shutdown();
				} catch (MatrixException e) {
				}
			}
		}
    }

	private String getAttributeById(Context cxt, String id, String attr) throws FrameworkException
	{
		String result = MqlUtil.mqlCommand(cxt, "print bus $1 select $2;", Arrays.asList(new String[]{id, attr}));
		String filter = attr + " = ";
		// The value is everything after "attr = " up to the end of the MQL output.
		return result.substring(result.indexOf(filter) + filter.length(), result.length());
		}

	private String getTypeById(Context cxt, String id) throws FrameworkException
	{
		return getAttributeById(cxt, id, "type");
	}

	private boolean isAuthorizedByIdOrTNR(Context cxt, HttpServletResponse res, String id, String type, String name, String revision) throws FrameworkException
	{
		// Fetch the type corresponding to the Id or TNR
		String authTypeReq = "";
		if (isValidArg(id)) {
			authTypeReq = MqlUtil.mqlCommand(cxt, "print bus $1 select $2;", Arrays.asList(new String[]{id, "type"}));
		}
		else if (isValidArg(type) && isValidArg(name) && isValidArg(revision)) {
			authTypeReq = MqlUtil.mqlCommand(cxt, "print bus $1 $2 $3 select $4;", Arrays.asList(new String[]{type, name, revision, "type"}));
		}
		// Check if the type if authorized
		String authType = authTypeReq.substring(authTypeReq.indexOf("type = ") + 7, authTypeReq.length());
		return Arrays.asList(myAuthorisedTypes).contains(authType) || Arrays.asList(myAuthorisedRelationShips).contains(authType);
	}

	private boolean isValidArg(String str)
	{
		return 	((null != str) && !str.isEmpty());
	}

	private String terminate(String mql, String delimiter)
	{
		// The delimiter is appended only when it consists entirely of whitespace and semicolons;
		// any other text is ignored. For example, "add bus $1" with ";" becomes "add bus $1;".
		// With "x" or null, the command stays "add bus $1".
		if (delimiter == null || !delimiter.matches("[\\s;]*")) {
			return mql;
		}
		return mql + delimiter;
	}

	/**
	 * createElement
	 * Create a new element of a particular type, TNR, policy and optional project, organization and attributes
	 * @param cxt
	 * 		Enovia Session Context
	 * @param res
	 * 		HttpServletResponse
	 * @param type
	 * 		Mandatory Type of element
	 * @param policy
	 * 		Mandatory Policy of element
	 * @param name
	 * 		Mandatory Name of element
	 * @param revision
	 * 		Mandatory Revision of element
	 * @param project
	 * 		Optional Project of element
	 * @param organization
	 * 		Optional Organization of element
	 * @param attributes
	 * 		Optional array to store attribute name and value
	 * @param delimiter
	 * 		String to be added at the end of the MQL command
	 * @throws MatrixException
	 */
	private void createElement(
			Context cxt,
			HttpServletResponse res,
			String type,
			String policy,
			String name,
			String revision,
			String project,
			String organization,
			JSONArray attributes,
			String delimiter) throws MatrixException, IOException
	{
		// Project and organization are optional, but type, name, revision and policy must all be
		// non-empty.
		if (!isValidArg(type) || !isValidArg(name) || !isValidArg(revision) || !isValidArg(policy)) {
			CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		// Build the MQL command		
		String mql = "add bus $1 $2 $3 policy $4";

		List<String> args = new ArrayList<String>();
		args.add(type);
		args.add(name);
		args.add(revision);
		args.add(policy);

		int argIndex = 5;

		if ((null != project) && !project.isEmpty()) {
			mql += " project $" + argIndex;

			args.add(project);
			argIndex++;
		}

		if ((null != organization) && !organization.isEmpty()) {
			mql += " organization $" + argIndex;

			args.add(organization);
			argIndex++;
		}

		if (null != attributes) {
			// Attributes arrive as a flat list of name/value pairs, so the count must be even. A
			// String value takes one placeholder, and a JSONArray value becomes comma-separated
			// placeholders. For example, with a project given and ["attrA","x","attrB",["p","q"]],
			// the command is "add bus $1 $2 $3 policy $4 project $5 $6 $7 $8 $9,$10".
			for (int i = 0; i < attributes.length(); i += 2) {
				args.add(attributes.getString(i));
				mql += " $" + argIndex;
				argIndex++;
				Object value = attributes.get(i + 1);

				if (value instanceof String) {
					mql += " $" + argIndex;
					args.add((String) value);
					argIndex++;
				} else if (value instanceof JSONArray) {
					mql += " ";
					JSONArray array = (JSONArray) value;
					for (int j = 0; j < array.length(); j++) {
						mql += "$" + argIndex;
						args.add(array.getString(j));
						argIndex++;
						if (j < array.length() - 1)
							mql += ",";
					}
				}
			}
		}

		// Execute the MQL command and send the result to Client
		ExecuteAndSendResult(cxt, terminate(mql, delimiter), args, res);
	}

	/**
	 * modifyElement
	 * Modify an element by a mandatory optional attributes
	 * @param cxt
	 * 		Enovia Session Context
	 * @param res
	 * 		HttpServletResponse
	 * @param id
	 * 		Optional Id of element
	 * @param type
	 * 		Optional Type of element
	 * @param name
	 * 		Optional Name of element
	 * @param revision
	 * 		Optional Revision of element
	 * @param attributes
	 * 		Array of attribute names and values to modify
	 * @param delimiter
	 * 		String to be added at the end of the MQL command
	 * @throws MatrixException
	 */
	private void modifyElement(
			Context cxt,
			HttpServletResponse res,
			String id,
			String type,
			String name,
			String revision,
			JSONArray attributes,
			String delimiter) throws MatrixException, IOException
	{
		// Build the MQL command
		List<String> args = new ArrayList<String>();
		// $1 stays in the text in both branches. With an id it is the only object placeholder, and
		// argIndex becomes 2. With type/name/revision, " $2 $3" is added and argIndex becomes 4.
		String mql = "modify bus $1";
		int argIndex = 1;
		if (isValidArg(id)) {
			args.add(id);
			argIndex++;
		} else if (isValidArg(name) && isValidArg(type) && isValidArg(revision)) {
			args.add(type);
			args.add(name);
			args.add(revision);
			mql += " $2 $3";
			argIndex += 3;
		} else {
			CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		// Attributes use the same name/value pair layout as in createElement, with numbering
		// continuing from argIndex.
		if (null != attributes) {
			for (int i = 0; i < attributes.length(); i += 2) {
				args.add(attributes.getString(i));
				mql += " $" + argIndex;
				argIndex++;

				Object value = attributes.get(i + 1);

				if (value instanceof String) {
					mql += " $" + argIndex;
					args.add((String) value);
					argIndex++;
				} else if (value instanceof JSONArray) {
					mql += " ";
					JSONArray array = (JSONArray) value;
					for (int j = 0; j < array.length(); j++) {
						mql += "$" + argIndex;
						args.add(array.getString(j));
						argIndex++;
						if (j < array.length() - 1)
							mql += ",";
					}
				}
			}
		}

		// Execute the MQL command and send the result to Client
		ExecuteAndSendResult(cxt, terminate(mql, delimiter), args, res);
	}

	/**
	 * fetchElement
	 * Search for an element by Type Name Revision or owner, with and optional "where" filter
	 * @param cxt
	 * 		Enovia Session Context
	 * @param res
	 * 		HttpServletResponse
	 * @param type
	 * 		Mandatory Type of element
	 * @param name
	 * 		Mandatory Name of element
	 * @param revision
	 * 		Mandatory Revision of element
	 * @param owner
	 * 		Mandatory Owner of element
	 * @param vault
	 * 		Mandatory Vault of element
	 * @param select
	 * 		Optional Select filter for element search
	 * @param where
	 * 		Optional Where filter for element search
	 * @param delimiter
	 * 		Not used
	 * @throws MatrixException
	 */
	private void fetchElement(
			Context cxt,
			HttpServletResponse res,
			String type,
			String name,
			String revision,
			String owner,
			String vault,
			JSONArray select,
			String where,
			String delimiter) throws MatrixException, IOException
	{
		if (!isValidArg(type) || !isValidArg(name) || !isValidArg(revision) || !isValidArg(vault) || !isValidArg(owner)) {
			CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		// Build the MQL command
		final List<String> args = new ArrayList<String>();
		// All five of type, name, revision, vault and owner are required. Pattern values such as
		// "*" are passed through unchanged as placeholders.
		String mql = "temp query bus $1 $2 $3 vault $4 owner $5";

		args.add(type);
		args.add(name);
		args.add(revision);
		args.add(vault);
		args.add(owner);

		int argIndex = 6;

		// Optional where clause
		if (where != null) {
			mql += " where $" + argIndex;
			// The where clause is wrapped in parentheses so that it stays a single expression
			// within the command.
			args.add("(" + where + ")");
			argIndex++;
		}
		// Optional select clauses
		if (select != null) {
			mql += " select";

			for (int i = 0; i < select.length(); i++) {
				args.add(select.getString(i));
				mql += " $" + argIndex;
				argIndex++;
			}
		}

		// Dump the output in tcl format, separated by spaces
		args.add(" ");
		mql += " dump $" + argIndex + " tcl;";

		// Execute the MQL command and send the result to Client
		ExecuteAndSendResult(cxt, mql, args, res);
	}

	/**
	 * printElement
	 * Get all information about an element
	 * @param cxt
	 * 		Enovia Session Context
	 * @param res
	 * 		HttpServletResponse
	 * @param id
	 * 		Optional Id of element
	 * @param type
	 * 		Optional Type of element
	 * @param name
	 * 		Optional Name of element
	 * @param revision
	 * 		Optional Revision of element
	 * @param select
	 * 		Optional Select filter for element search
	 * @param connection
	 * 		Optional Connection filter for element search
	 * @param delimiter
	 * 		"default" to skip the dump clause
	 * @throws MatrixException
	 */
	void printElement(
			Context cxt,
			HttpServletResponse res,
			String id,
			String type,
			String name,
			String revision,
			JSONArray select,
			JSONArray connection,
			String delimiter) throws MatrixException, IOException
	{
		// Build the MQL command to print an element
		String mql = "print bus $1";

		// Store all arguments of the mql command in a list
		final List<String > args = new ArrayList<String>();

		// Numbering starts at 2, which is the next placeholder after $1 when an id is used. With
		// type/name/revision, $1 to $3 are taken, so argIndex becomes 4.
		int argIndex = 2;

		// Add the object id as argument of the mql command
		if (isValidArg(id)) {
			args.add(id);
		// Add the type, name and revision as arguments of the mql command
		} else if (isValidArg(name) && isValidArg(type) && isValidArg(revision)) {
			mql += " $2 $3";

			args.add(type);
			args.add(name);
			args.add(revision);
			argIndex += 2;
		}
		else {
			CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		// Add the selects or connections filter to the mql command
		if (null != select) {
			mql += " select";

			for (int i = 0; i < select.length(); i++) {
				args.add(select.getString(i));
				mql += " $" + argIndex;
				argIndex++;
			}
		// Add the select or connections filter to the mql command
		} else if (null != connection) {
			for (int i = 0; i < connection.length(); i++) {
				args.add(connection.getString(i));
				mql += " $" + argIndex;
				argIndex++;
			}
		}

		//Add a tcl dump
		if (!"default".equals(delimiter)) {
			args.add(" ");
			mql += " dump $" + argIndex + " tcl;";
		}

		// Execute the mql command and send the result to the client
		ExecuteAndSendResult(cxt, mql, args, res);
	}

	/**
	 * expandElement
	 * Get related objects through a relationship
	 * @param context
	 * 		Enovia Session Context
	 * @param res
	 * 		HttpServletResponse
	 * @param type
	 * 		Mandatory Type of element
	 * @param name
	 * 		Mandatory Name of element
	 * @param revision
	 * 		Mandatory Revision of element
	 * @param toType
	 * 		Relationship to expand
	 * @param select
	 * 		Optional Select filter for element search
	 * @param where
	 * 		Optional Where filter for element search
	 * @param delimiter
	 * 		Not used
	 * @throws MatrixException
	 */
	private void expandElement(
			Context context,
			HttpServletResponse res,
			String type,
			String name,
			String revision,
			String toType,
			JSONArray select,
			String where,
			String delimiter) throws MatrixException, IOException
	{
		// The relationship to follow, toType, is required along with the full type/name/revision
		// of the start object.
		if (!isValidArg(name) || !isValidArg(revision) || !isValidArg(type) || !isValidArg(toType)) {
			CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		// Build the mql command to expand an element through a relationship
		String mql = "expand bus $1 $2 $3 relationship $4";

		// Store all arguments of the mql command in a list
		final List<String> args = new ArrayList<String>();
		args.add(type);
		args.add(name);
		args.add(revision);
		args.add(toType);

		// Select placeholders come before the where placeholder. For example, with two selects the
		// command is "... select $5 $6 where $7 dump $8 tcl;".
		int argIndex = 5;

		// Add the select filter to the mql command
		if (select != null) {
			mql += " select";

			for (int i = 0; i < select.length(); i++) {
				args.add(select.getString(i));
				mql += " $" + argIndex;
				argIndex++;
			}
		}

		// Add the where filter the the mql command
		if (where != null) {
			mql += " where $" + argIndex;
			args.add("(" + where + ")");
			argIndex++;
		}

		// Dump the output in tcl format, separated by spaces
		args.add(" ");
		mql += " dump $" + argIndex + " tcl;";

		// Execute the mql command and send the result to the client
		ExecuteAndSendResult(context, mql, args, res);
		
	}

	/**
	 * copyElement
	 * Copy an object by Id to a new Name and revision
	 * @param cxt
	 * 		Enovia Session Context
	 * @param res
	 * 		HttpServletResponse
	 * @param id
	 * 		Mandatory Id of element
	 * @param name
	 * 		Mandatory Name of element
	 * @param revision
	 * 		Mandatory Revision of element
	 * @param delimiter
	 * 		String to be added at the end of the MQL command
	 * @throws MatrixException
	 */
	private void copyElement(
			Context cxt,
			HttpServletResponse res,
			String id,
			String name,
			String revision,
			String delimiter) throws FrameworkException, IOException
	{
		if (!isValidArg(id) || !isValidArg(name) || !isValidArg(revision)) {
			CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		// Build the mql command to copy an element
		String mql = terminate("copy bus $1 to $2 $3", delimiter);
		// Store all arguments of the mql command in a list
		final List<String> args = Arrays.asList(id, name, revision);

		// Execute the mql command and send the result to the client
		ExecuteAndSendResult(cxt, mql, args, res);
	}

	/**
	 * deleteElement
	 * Delete an object by TNR or by Id
	 * @param cxt
	 * 		Enovia Session Context
	 * @param res
	 * 		HttpServletResponse
	 * @param id
	 * 		Optional Id of element
	 * @param type
	 * 		Optional Type of element
	 * @param name
	 * 		Optional Name of element
	 * @param revision
	 * 		Optional Revision of element
	 * @param delimiter
	 * 		String to be added at the end of the MQL command
	 * @throws MatrixException
	 */
	private void deleteElement(
			Context cxt,
			HttpServletResponse res,
			String id,
			String type,
			String name,
			String revision,
			String delimiter) throws FrameworkException, IOException
	{
		// Build the MQL command to delete an element
		String mql = "delete bus $1";
		// Store all arguments of the mql command in a list
		final List<String> args = new ArrayList<String>();
		// Add the id as argument of the mql command
		if (isValidArg(id)) {
			args.add(id);
		// Add the type, name and revision as arguments of the mql command
		} else if (isValidArg(name) && isValidArg(type) && isValidArg(revision)) {
			args.add(type);
			args.add(name);
			args.add(revision);
			mql += " $2 $3";
		} else {
			CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		// Execute the mql command and send the result to the client
		ExecuteAndSendResult(cxt, terminate(mql, delimiter), args, res);
	}

	/**
	 * addConnection
	 * Connect two elements previously created
	 * @param cxt
	 * 		Enovia Session Context
	 * @param res
	 * 		HttpServletResponse
	 * @param id
	 * 		Element Id to connect
	 * @param toRelId
	 * 		Target Element Id to connect
	 * @param name
	 * 		Relationship name of the new connection
	 * @param delimiter
	 * 		String to be added at the end of the MQL command
	 * @throws MatrixException
	 */
	private void addConnection(
			Context cxt,
			HttpServletResponse res,
			String id,
			String toRelId,
			String name,
			String delimiter) throws FrameworkException, IOException
	{
		// All three values are required. Any missing one gives a 500 before MQL is run.
		if (!isValidArg(id) || !isValidArg(name) || !isValidArg(toRelId)) {
			CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		// Build the MQL command to add connection to an element
		String mql = "add connection $1 from $2 torel $3";
		// Store all arguments of the mql command in a list
		final List<String> args = new ArrayList<String >();
		args.add(name);
		args.add(id);
		args.add(toRelId);

		// Execute the mql command and send the result to the client
		ExecuteAndSendResult(cxt, terminate(mql, delimiter), args, res);
	}

	/**
	 * modifyConnection
	 * Modify connection properties
	 * @param cxt
	 * 		Enovia Session Context
	 * @param res
	 * 		HttpServletResponse
	 * @param id
	 * 		Id of element
	 * @param from
	 * 		From Id of element
	 * @param to
	 * 		To Id of element
	 * @param fromRel
	 * 		Relationship From direction
	 * @param toRel
	 * 		Relationship To direction
	 * @param delimiter
	 * 		String to be added at the end of the MQL command
	 * @throws MatrixException
	 */
	private void modifyConnection(
			Context cxt,
			HttpServletResponse res,
			String id,
			String from,
			String to,
			String fromRel,
			String toRel,
			String delimiter) throws FrameworkException, IOException
	{
		// A connection id is required, while every end is optional.
		if (!isValidArg(id)) {
			CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		} else {
			//Build the MQL command
			String mql = "modify connection $1";

			// Store all arguments of the mql command in a list
			final List<String> args = new ArrayList<String>();
			args.add(id);

			int argIndex = 2;

			// Only the ends that are given are changed. They are always appended in the order
			// from, to, fromRel, toRel. If none is given, the command is just "modify connection
			// $1".
			if (isValidArg(from)) {
				mql += " from $" + argIndex;
				args.add(from);
				argIndex++;
			}

			if (isValidArg(to)) {
				mql += " to $" + argIndex;
				args.add(to);
				argIndex++;
			}

			if (isValidArg(fromRel)) {
				mql += " fromRel $" + argIndex;
				args.add(fromRel);
				argIndex++;
			}

			if (isValidArg(toRel)) {
				mql += " toRel $" + argIndex;
				args.add(toRel);
			}

			// Execute the mql command and send the result to the client
			ExecuteAndSendResult(cxt, terminate(mql, delimiter), args, res);
		}
	}

	/**
	 * disconnectConnection
	 * Disconnect an element from another
	 * @param cxt
	 * 		Enovia Session Context
	 * @param res
	 * 		HttpServletResponse
	 * @param id
	 * 		First Id of element to disconnect
	 * @param relationship
	 * 		Relationship used to disconnect
	 * @param to
	 * 		Second Id to disconnect
	 * @param delimiter
	 * 		String to be added at the end of the MQL command
	 * @throws MatrixException
	 */
	private void disconnectConnection(
			Context cxt,
			HttpServletResponse res,
			String id,
			String relationship,
			String to,
			String delimiter) throws FrameworkException, IOException
	{
		if (!isValidArg(id) || !isValidArg(relationship) || !isValidArg(to)) {
			CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		} else {
			//Build the MQL command
			String mql = "disconnect bus $1 relationship $2 to $3";

			// Store all arguments of the mql command in a list
			final List<String> args = new ArrayList<String>();
			// The relationship comes from the request's "name" field and the other end from
			// "toId".
			args.add(id);
			args.add(relationship);
			args.add(to);

			// Execute the mql command and send the result to the client
			ExecuteAndSendResult(cxt, terminate(mql, delimiter), args, res);
		}
	}

    /**
     * connectElement
     * Connect two elements
     * @param cxt
     * 		Enovia Session Context
     * @param res
     * 		HttpServletResponse
     * @param id
     * 		First Element Id
     * @param type
     * 		First Element Type
     * @param name
     * 		First Element Name
     * @param revision
     * 		First Element Revision
     * @param toId
     * 		Second Element Id
     * @param toType
     * 		Second Element Type
     * @param toName
     * 		Second Element Name
     * @param toRevision
     * 		Second Element Revision
     * @param relName
     * 		Relationship name to connect
     * @param delimiter
     * 		String to be added at the end of the MQL command
     * @throws MatrixException
     */
    private void connectElement(
    		Context cxt,
    		HttpServletResponse res,
    		String id, String type, String name, String revision,
    		String toId, String toType, String toName, String toRevision,
    		String relName,
    		String delimiter) throws FrameworkException, IOException
    {
    	// A relationship name is required, plus an id or a full type/name/revision on each side.
    	if (!isValidArg(relName)) {
    		CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		return;
    	} else {
    		//Build the mql command
    		String mql = "connect bus";

    		// Store all arguments of the mql command in a list
    		List<String > args = new ArrayList<String>();
    		// Placeholders are numbered contiguously across both ends. For example, an id source
    		// with a type/name/revision target gives "connect bus $1 relationship $2 to $3 $4 $5".
    		int argIndex = 1;

    		//If id exists
    		if (isValidArg(id)) {
    			mql += " $" + argIndex;
    			argIndex++;

    			args.add(id);
    		// If type, name and revision exist
    		} else if (isValidArg(type) && isValidArg(name) && isValidArg(revision)) {
    			// Three consecutive placeholders are used for type, name and revision.
    			mql += " $" + argIndex + " $" + (argIndex + 1) + " $" + (argIndex + 2);
    			argIndex += 3;

    			args.add(type);
    			args.add(name);
    			args.add(revision);
    		} else {
    			CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    			return;
    		}

    		mql += " relationship $" + argIndex;
    		argIndex++;
    		args.add(relName);

    		// if toId exists
    		if (isValidArg(toId)) {
    			mql += " to $" + argIndex;
    			argIndex++;

    			args.add(toId);
    			// If type, name and revision exist
    		} else if (isValidArg(toType) && isValidArg(toName) && isValidArg(toRevision)) {
    			mql += " to $" + argIndex + " $" + (argIndex + 1) + " $" + (argIndex + 2);
    			argIndex += 3;
    			args.add(toType);
    			args.add(toName);
    			args.add(toRevision);
    		} else {
    			CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    			return;
    		}

    		// Execute the mql command and send the result to the client
    		ExecuteAndSendResult(cxt, terminate(mql, delimiter), args, res);
    	}
    }

    // This is resolved once, when the class is loaded.
    public static final String RELATIONSHIP_PARAMETER_AGGREGATION = PropertyUtil.getSchemaProperty("relationship_ParameterAggregation");

    private void CloneParameter(Context cxt, HttpServletResponse res, String fromId, String id) throws Exception
    {
    	//Generate an automatic name
    	String newName = DomainObject.getAutoGeneratedName(cxt, "type_PlmParameter","");
    	BusinessObject business = new BusinessObject(fromId);
    	String composerPhyId = business.getPhysicalId(cxt);

    	CloneParameters cloneParameters = CloneParameters.getParams().setNewName(newName).setNewRev("A.1");
    	ComposeeProperty composeeProperty = new ComposeeProperty();
    	BusinessObject.CloneReviseInput[] singleCloneReviseInputs = {new BusinessObject.CloneReviseInput(id, cloneParameters, composeeProperty, RELATIONSHIP_PARAMETER_AGGREGATION)};
    	BusinessObject.CloneReviseRelInput[] singleCloneReviseRelationshipInputs = {};

    	BatchCloneReviseInputs batchCloneReviseInputs = new BatchCloneReviseInputs().
    	setInputs(singleCloneReviseInputs).
    	setRelInputs(singleCloneReviseRelationshipInputs).
    	setTargetComposer(composerPhyId).
    	setRelMode(BusinessObject.CloneReviseRelMode.DEFAULT);

    	var cloneReviseOutputs = BusinessObject.cloneUnderComposer(cxt, batchCloneReviseInputs);

    	// Exactly one output is expected. Otherwise a 500 is written and the exception propagates
    	// to the caller's catch.
    	if (cloneReviseOutputs.size() != 1)
    	{
    		CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		throw new Exception("aggregateCopy method failed: the input Parameter cannot be cloned");
    	}
    	Json.respondString(res, "");
    }

    // A null MQL result is reported as 500. Any other result, including an empty string, is sent
    // as it is.
    private void ExecuteAndSendResult(Context cxt, String mql, List<String> args, HttpServletResponse res) throws FrameworkException, IOException
    {
    	// Execute the mql command
    	String result = MqlUtil.mqlCommand(cxt, mql, args);
    	// Send the result to the client
    	if(result != null) {
    		Json.respondString(res, result);
    	} else {
    		CATQualityRulesAccessorStatus.RaiseError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	}
    }

}
