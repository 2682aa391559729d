package br.com.melteria.TRest.API;

import br.com.melteria.TRest.Authenticate;
import br.com.melteria.TRest.Rs2Json;
import br.com.melteria.TRest.TRestAdmin;
import br.com.melteria.TRest.Tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.Resource;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("API/ProdoctorCorp")
@Resource(name = "jdbc/TRest_TuoTempo_ProdoctorCorp")
public class ProdoctorCorp {
	private static String ClassID = "TuoTempo.ProdoctorCorp";
	
	@Path("/updateAppointmentStatus")
	@POST
	@Produces("application/json")
	public String updateAppointmentStatus(@DefaultValue("{}") String inputJsonStr,
			@DefaultValue("") @HeaderParam("authorization") String Head_authorization)
			throws Exception {
		// The anonymous class gives the enclosing method's name, which is the key for access
		// validation and the method parameter file, so renaming the method changes which
		// parameters load.
		String MethodID = new Object() {
		}.getClass().getEnclosingMethod().getName();
		// :#Prep
		JSONObject inputJsonObj = new JSONObject(); // input data from the JSON
													// sent to the API data
		JSONObject outputJsonObjResult = new JSONObject(); // formatted output
															// data result
		JSONObject JsonObjClassParameters = new JSONObject(); // Class
																// Parameters
																// from JSON
		JSONObject JsonObjMethodParameters = new JSONObject(); // Method
																// Parameters
																// from JSON
		JSONObject JsonObjValidateAccess = new JSONObject(); // Validate Method
																// Execution
		JSONObject JsonObjValidateFilters = new JSONObject(); // Validate input
																// Filters JSON
		JSONObject outputJsonObjDebug = new JSONObject(); // Debug information
															// (only if enabled
															// in "Access"
															// section)
		// client credentials
		String Get_login = null;
		String Get_senha = null;

		// Basic Auth Decode
		try {
			String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
			// A password containing ":" is cut at the first colon, and a value with no colon
			// throws ArrayIndexOutOfBoundsException, which this catch does not handle.
			String[] authParts = decodedAuth.split(":");
			Get_login = authParts[0];
			Get_senha = authParts[1];
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check Credentials",
					" ! The credentials you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access",
					" ! ERROR VALIDANTING ACCESS");
			return JsonObjValidateAccess.toString();
		}

		// #1: Input Formatting - Adjusting the input to accept TRestTool with
		// URL Parameters replaced by WebServices JSON
		JSONObject aux1_inputJsonObj = new JSONObject();
		try {
			// Verify JSON
			// --Detect JSON
			aux1_inputJsonObj = new JSONObject(inputJsonStr); // Identifies that
																// it is a JSON
																// structure,
																// IF NOT -> ERR
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check JSON Input",
					" ! The Json data you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access",
					" ! ERROR VALIDANTING ACCESS");
			return JsonObjValidateAccess.toString(4);
		}
		// #2: Input Formatting - Adjusting the input to accept TRestTool with
		// URL Parameters replaced by WebServices JSON
		JSONObject aux2_inputJsonObj = new JSONObject();
		// Wraps the request body under "data" and the Basic Auth pair under "auth", the shape
		// Tools.ValidateAccess and the filter block expect.
		inputJsonObj.put("data", aux1_inputJsonObj);
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		inputJsonObj.put("auth", aux2_inputJsonObj);
		// #3: Confirm
		inputJsonStr = inputJsonObj.toString();

		// :#Validate_Access
		// --------------------
		JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(
				inputJsonStr, ClassID, MethodID));
		// NOT Authenticated ?
		if (JsonObjValidateAccess.has("Error")) {
			return JsonObjValidateAccess.toString(4);
		} else {
			outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
		}
		// --------------------
		// :#Validate_Access

		// :#Reprep with authenticated data
		// ---------------------------------
		inputJsonObj = new JSONObject(inputJsonStr);
		// ---------------------------------
		// :#Reprep with authenticated data

		// #Class_Parameters
		// -------------------
		JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
		outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
		if (JsonObjClassParameters.has("Error")) {
			return JsonObjClassParameters.toString(4);
		}
		// -------------------
		// #Class_Parameters

		// #Method_Parameters
		// ------------------------
		// Loading Parameters File
		JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
		outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
		if (JsonObjMethodParameters.has("Error")) {
			System.out.println(JsonObjMethodParameters.toString(4));
			return JsonObjMethodParameters.toString(4);
		}
		// ------------------------
		// #Method_Parameters
		
		// -- Filters - Filters - Filters - Filters - Filters - Filters - Filters 
		// -- Filters - Filters - Filters - Filters - Filters - Filters - Filters
		// ------------------------------
		// #Validation of filters
		String aux_filter = null;
		String aux_filter_value = null;
		String aux_filter_name = null;
		JSONObject jData = inputJsonObj.getJSONObject("data");
		try {
			/* filter name declaration to use at the error message */
			aux_filter_name = "location_lid";
			// Set
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				// Removing every digit run leaves only the offending characters, so any remainder
				// (for example "12a" leaves "a") marks the value invalid; a negative sign or
				// decimal point also fails.
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name,
						aux_filter_value);
				if (aux_filter.length() > 0) {
					// BAD FILTER String
					JsonObjValidateFilters.put("Filter " + aux_filter_name,
							aux_filter_value);
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "
							+ aux_filter_name, "Invalid Characters");
				}
			}
			// Empty or not Set
			else {
				JsonObjValidateFilters.put("Validate Filters: "
						+ aux_filter_name, "Not Set");
			}
			/* next filter name declaration to use at the error message */
			aux_filter_name = "app_lid";
			// Set
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				// strip digits and the allowed separators
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\_", "");
				aux_filter = aux_filter.replaceAll("\\-", "");
				aux_filter = aux_filter.replaceAll("\\.", "");
				aux_filter = aux_filter.replaceAll("\\:", "");
				aux_filter = aux_filter.replaceAll("\\/", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name,
						aux_filter_value);
				if (aux_filter.length() > 0) {
					// BAD FILTER String
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "
							+ aux_filter_name, "Invalid Characters");
				}
			}
			// Empty or not Set
			else {
				JsonObjValidateFilters.put("Validate Filters: "
						+ aux_filter_name, "Not Set");
			}
			/* next filter name declaration to use at the error message */
			aux_filter_name = "user_lid";
			// Set
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name,
						aux_filter_value);
				if (aux_filter.length() > 0) {
					// BAD FILTER String
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "
							+ aux_filter_name, "Invalid Characters");
				}
			}
			// Empty or not Set
			else {
				JsonObjValidateFilters.put("Validate Filters: "
						+ aux_filter_name, "Not Set");
			}
			/* next filter name declaration to use at the error message */
			aux_filter_name = "app_status";
			// Set
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name,
						aux_filter_value);
				if (aux_filter.length() > 0) {
					// BAD FILTER String
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "
							+ aux_filter_name, "Invalid Characters");
				}
			}
			// Empty or not Set
			else {
				JsonObjValidateFilters.put("Validate Filters: "
						+ aux_filter_name, "Not Set");
			}
		} catch (JSONException ex) {
			JsonObjValidateFilters.put("Error", "true");
			JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,
					" ! ERROR VALIDANTING FILTER: " + aux_filter_name);

		}
		// Print to console
		System.out.println(JsonObjValidateFilters.toString(4));
		// --------------------------------
		// #Validation of filters

		//
		// Check for Filter errors
		//
		if ((JsonObjValidateFilters.has("Error"))) {
			JsonObjValidateFilters.put("Validate Filters",
					" ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			// SHOW JSON VALIDATION ERROR
			System.out.println(JsonObjValidateFilters.toString(4));
			// When access validation flagged Debug, the full debug object is returned in place of
			// the filter errors.
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug
					.toString(4) : JsonObjValidateFilters.toString(4));
		}
		// filters OK
		else {
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		}

		// CONNECTION USING THE CLASS RESOURCE TO GET CREDENTIALS
		JSONObject resultData = new JSONObject();
		try {
			Context initContext = new InitialContext();
			Context envContext = (Context) initContext.lookup("java:comp/env");
			DataSource ds = (DataSource) envContext
					.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
			Connection conn = ds.getConnection();

			// The request's app_lid is matched against the same concatenation the query produces,
			// so both the lookup and the update depend on this exact format: date as DD/MM/YYYY,
			// time with colons removed, then the user, joined by underscores.
			String sql1 = "select \n"
					+ "  concat(to_char(ac.data,'DD/MM/YYYY'),'_'"
					+ ",replace(ac.hora,':','')"
					+ ",'_',ac.usuario) app_lid, \n"
					+ "  numeroprontuario user_lid \nfrom t_agendaconsultas ac \n"
					+ "where \n  ac.localprodoctor = ?::integer \n"
					+ "  and ac.numeroprontuario = ?::integer \n"
					+ "  and concat(to_char(ac.data,'DD/MM/YYYY'),'_'"
					+ ",replace(ac.hora,':','')"
					+ ",'_',ac.usuario) = ? \n";
			PreparedStatement statement = conn.prepareStatement(sql1); // create a statement

			statement.setString(1, jData.get("location_lid").toString());
			statement.setString(2, jData.get("user_lid").toString());
			statement.setString(3, jData.get("app_lid").toString());

			System.out.println(statement.toString());

			ResultSet rs = statement.executeQuery(); // execute the query, and get a java resultset

			JSONArray rsJsonArr = new JSONArray();
			JSONObject rsJsonObject = new JSONObject();

			rsJsonArr = Rs2Json.convertToJSON(rs);
			rs.close();

			// Only the first row is used; several matching rows are not detected.
			if (rsJsonArr.length() > 0) {
				rsJsonObject = rsJsonArr.getJSONObject(0);
			}

			// Both identifiers are compared as strings against what the query returned, so leading
			// zeros or a different date format in the request fail the match even if the cast in
			// SQL found the row; optString gives "" when no row came back, so an empty result
			// never matches a non-empty input.
			if ((rsJsonObject.optString("app_lid").equals(jData.get("app_lid").toString()))
					&& (rsJsonObject.optString("user_lid").equals(jData.get("user_lid").toString()))) {

				resultData.put("APP_LID", rsJsonObject.optString("app_lid").toString());
				resultData.put("USER_LID", rsJsonObject.optString("user_lid").toString());

				// The history insert and the status update must land together; with auto-commit
				// off, a failure between them leaves nothing committed, but the SQLException path
				// does not roll back or close the connection.
				conn.setAutoCommit(false);

				PreparedStatement log_statement = null;
				PreparedStatement update_statement = null;

				// Copies the current row into the history table before it changes, prefixed with
				// the timestamp, the configured user id and the constant 3, so the history column
				// order must stay: timestamp, user, 3, then every column of t_agendaconsultas in
				// table order.
				String sql2 = "insert into h_agendaconsultas ("
						+ "  select now(), \n"
						+ "   ?::integer, \n"
						+ "   3, \n"
						+ "   ac.*  \n"
						+ " from t_agendaconsultas ac\n"
						+ " where "
						+ "  ac.numeroprontuario = ?::integer "
						+ "  and concat(to_char(ac.data,'DD/MM/YYYY'),'_',replace(ac.hora,':',''),'_',ac.usuario) = ? "
						+ "limit 1 ) \n";
				log_statement = conn.prepareStatement(sql2);
				// tuotempo_user_lid comes from the method parameter file; if it is absent, get
				// throws JSONException, which none of the catches handle.
				log_statement.setString(1, JsonObjMethodParameters.get("tuotempo_user_lid").toString());
				log_statement.setString(2, jData.get("user_lid").toString());
				log_statement.setString(3, jData.get("app_lid").toString());
				System.out.println(log_statement.toString());

				// Unlike the lookup and history copy, this also filters on localprodoctor,
				// matching the lookup's conditions.
				String sql3 = "update t_agendaconsultas \n"
						+ "set confirmado=?::integer \n"
						+ "where \n  localprodoctor = ?::integer \n"
						+ "  and numeroprontuario = ?::integer \n"
						+ "  and concat(to_char(data,'DD/MM/YYYY'),'_',replace(hora,':',''),'_',usuario) = ? \n";
				update_statement = conn.prepareStatement(sql3); // create a statement
				update_statement.setString(1, jData.get("app_status").toString());
				update_statement.setString(2, jData.get("location_lid").toString());
				update_statement.setString(3, jData.get("user_lid").toString());
				update_statement.setString(4, jData.get("app_lid").toString());

				System.out.println(sql3);

				// The log runs before the update so the history row holds the state prior to the
				// new status.
				log_statement.executeUpdate();
				update_statement.executeUpdate();
				conn.commit();

				resultData.put("UPDATE_RESULT", "OK");
				resultData.put("ERROR_MESSAGE", "");

			} else {
				resultData.put("APP_LID", "");
				resultData.put("USER_LID", "");
				resultData.put("UPDATE_RESULT", "ERR");
				resultData.put("ERROR_MESSAGE", "APP_LID not FOUND");
			}

			// result is "OK" even when no appointment matched; the outcome is in UPDATE_RESULT
			// inside "return".
			outputJsonObjResult.put("result", "OK");
			outputJsonObjResult.put("return", resultData);
			outputJsonObjResult.put("msg", "");

			conn.close();

			System.out.println(Tools.stringToHex(outputJsonObjResult
					.toString()));
			// The payload is hex-encoded by Tools.stringToHex; in debug mode the plain debug JSON
			// is prepended directly, so a client must strip it before decoding.
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug
					.toString(4) : "")
					+ Tools.stringToHex(outputJsonObjResult.toString());
			
		} catch (NamingException ex) {
			outputJsonObjDebug.put("Query Result",
					" ! ERROR PREPARING TO QUERY");
			System.out.println(outputJsonObjDebug.toString(4));
			// Handle the error
			System.err.println(ex);
			resultData.put("UPDATE_RESULT", "ERR");
			resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR PREPARING TO QUERY");
			outputJsonObjResult.put("return", resultData);
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")
					+ Tools.stringToHex(outputJsonObjResult.toString());
			
		} catch (SQLException ex) {
			outputJsonObjDebug.put("Query Result",
					" ! ERROR QUERYING RESULT");
			System.out.println(outputJsonObjDebug.toString(4));
			// Handle the error
			System.err.println(ex);
			resultData.put("UPDATE_RESULT", "ERR");
			resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR QUERYING RESULT");
			outputJsonObjResult.put("return", resultData);
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")
					+ Tools.stringToHex(outputJsonObjResult.toString());
		}

	}
	
}
