package br.com.melteria.TRest.API;

import br.com.melteria.TRest.Authenticate;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JAX-RS resource exposing appointment creation; every response body after validation is the hex
 * form of a JSON result, optionally prefixed by a readable debug dump when access validation
 * returns a "Debug" key.
 */
@Path("API/Prodoctor")
@Resource(name = "jdbc/TRest_TuoTempo_Prodoctor")
public class Prodoctor {
	/**
	 * ClassID is the key used both for access validation and for locating the class and method
	 * parameter files, so renaming it changes which parameters load.
	 */
	private static String ClassID = "TuoTempo.Prodoctor";

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// addAppointment: Add an appointment to Prodoctor
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	@Path("/addAppointment")
	@POST
	@Produces("application/json")
	public String addAppointment(@DefaultValue("{}") String inputJsonStr,
			@DefaultValue("") @HeaderParam("authorization") String Head_authorization) throws Exception {

		// The anonymous class is used only to read the enclosing method name, so MethodID stays
		// "addAppointment" and must match the method parameter file and access rules.
		String MethodID = new Object() {
		}.getClass().getEnclosingMethod().getName();
		JSONObject inputJsonObj = new JSONObject();
		JSONObject outputJsonObjResult = new JSONObject();
		JSONObject JsonObjClassParameters = new JSONObject();
		JSONObject JsonObjMethodParameters = new JSONObject();
		JSONObject JsonObjValidateAccess = new JSONObject();
		JSONObject JsonObjValidateFilters = new JSONObject();
		JSONObject outputJsonObjDebug = new JSONObject();

		// basic authorization
		String Get_login = null;
		String Get_senha = null;
		try {
			String Get_auth = Authenticate.DecodeBasicAuth(Head_authorization);
			// Splitting on ":" takes only the first two fields; a password containing ":" is cut
			// at its first colon, and a value with no colon throws ArrayIndexOutOfBoundsException,
			// which this catch does not handle.
			Get_login = Get_auth.split(":")[0];
			Get_senha = Get_auth.split(":")[1];
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
			return JsonObjValidateAccess.toString();
		}

		// Parsing failures return a readable JSON error, not hex, so callers must handle both
		// response shapes.
		JSONObject aux1_inputJsonObj = new JSONObject();
		try {
			aux1_inputJsonObj = new JSONObject(inputJsonStr);
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check JSON Input", " ! The Json data you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
			return JsonObjValidateAccess.toString(4);
		}

		// The request is rewrapped as {"data": ..., "auth": {"login", "senha"}} because that is
		// the shape Tools.ValidateAccess receives here.
		inputJsonObj.put("data", aux1_inputJsonObj);
		JSONObject aux2_inputJsonObj = new JSONObject();
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		inputJsonObj.put("auth", aux2_inputJsonObj);
		inputJsonStr = inputJsonObj.toString();
		// Call Access Validation
		JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
		// Any "Error" key stops the request before parameters or the database are touched.
		if (JsonObjValidateAccess.has("Error")) {
			return JsonObjValidateAccess.toString(4);
		} else {
			outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
		}

		// Reparsing the serialized string gives jData as a separate copy from aux1_inputJsonObj.
		inputJsonObj = new JSONObject(inputJsonStr);
		// Load Class Parameters
		JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
		outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
		if (JsonObjClassParameters.has("Error")) {
			return JsonObjClassParameters.toString(4);
		}

		// Load Method Parameters
		JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
		outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
		// This checks the class parameters again, not JsonObjMethodParameters, so a method
		// parameter error falls through; later tuotempo_user_lid is read from the method
		// parameters and throws JSONException if absent.
		if (JsonObjClassParameters.has("Error")) {
			System.out.println(JsonObjClassParameters.toString(4));
			return JsonObjClassParameters.toString(4);
		}

		// ====================================================================================================
		// Starting Custom Validation
		// ====================================================================================================
		// Define validation variables
		String aux_filter = null;
		String aux_filter_value = null;
		String aux_filter_name = null;
		// From here on jData is both the validated input and a scratch area: activity_lid parsing
		// adds aux_activity_table and aux_activity_proc to it.
		JSONObject jData = inputJsonObj.getJSONObject("data");
		// ====================================================================================
		// Validate each filter
		// ====================================================================================

		try {
			// Each filter strips its allowed characters and flags "Invalid Characters" if anything
			// remains; for example "12_34" strips to "" and passes, "12a" leaves "a" and fails.
			aux_filter_name = "resource_lid";
			// jData.get throws JSONException on a missing key, which jumps to the shared catch and
			// skips every later filter, so field order decides which error is reported.
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\_", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			// Only digits and "/" survive, so "25/12/2024" passes but any two-digit-group shape is
			// accepted; the real date check happens in the ::date casts in SQL.
			aux_filter_name = "app_date";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\/", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			// Digits and ":" only; "09:30" passes, and the value is passed to SQL as text without
			// a cast.
			aux_filter_name = "app_start_time";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\:", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			// The \w removal also strips letters and underscore, so the later _ removal never
			// finds anything; after these steps only characters outside word, ".", "-", "\", "/"
			// and "*" remain to fail.
			aux_filter_name = "activity_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\w", "");
				aux_filter = aux_filter.replaceAll("\\_", "");
				aux_filter = aux_filter.replaceAll("\\.", "");
				aux_filter = aux_filter.replaceAll("\\-", "");
				aux_filter = aux_filter.replaceAll("\\\\", "");
				aux_filter = aux_filter.replaceAll("\\/", "");
				aux_filter = aux_filter.replaceAll("\\*", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
				// activity_lid is "<table>_<procedure>"
				String aux_activity_lid[] = aux_filter_value.split("_");
				if (aux_activity_lid.length == 2) {
					jData.put("aux_activity_table", aux_activity_lid[0]);
					jData.put("aux_activity_proc", aux_activity_lid[1]);
				} else {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Format");
				}
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			aux_filter_name = "user_lid";
			// The value is trimmed and written back so later SQL sees the trimmed string; a JSON
			// null becomes the text "null" here and is then turned into "", which means "create a
			// new patient".
			jData.put(aux_filter_name, jData.get(aux_filter_name).toString().trim());
			if (jData.get(aux_filter_name).equals("null")) {
				jData.put(aux_filter_name, "");
			}
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
				// An empty user_lid is allowed and sets no "Error", unlike the required fields
				// above.
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			// A valid insurance_lid still records "Not Set" under its message key, but without
			// "Error", so it does not block the request.
			aux_filter_name = "insurance_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				} else {
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
				}
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			aux_filter_name = "insurance_number";
			// insurance_number is the only field read with optString, so a missing key counts as
			// empty instead of ending validation.
			if (!jData.optString(aux_filter_name, "").toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			// user_zip_code, user_address and user_mother_name may be empty but must be present,
			// since get throws on a missing key.
			aux_filter_name = "user_zip_code";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			aux_filter_name = "user_address";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
			} else {
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			aux_filter_name = "user_mother_name";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
			} else {
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

		} catch (JSONException ex) {
			JsonObjValidateFilters.put("Error", "true");
			JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,
					" ! ERROR VALIDANTING FILTER: " + aux_filter_name);
		}
		// Print validate filters result
		System.out.println(JsonObjValidateFilters.toString(4));
		// With debug on, the response holds the whole debug object, including ValidateFilters,
		// instead of only the filter errors.
		if (JsonObjValidateFilters.has("Error")) {
			JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			System.out.println(JsonObjValidateFilters.toString(4));
			if (JsonObjValidateAccess.has("Debug")) {
				return outputJsonObjDebug.toString(4);
			} else {
				return JsonObjValidateFilters.toString(4);
			}
		} else {
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		}

		////////////////////////////////////////////////////
		// Start database connection

		JSONObject resultData = new JSONObject();
		// --------------------------------------------------------
		try {
			// The JNDI name must match the @Resource name on the class; a lookup failure is
			// reported by the NamingException handler at the end.
			Context initContext = new InitialContext();
			Context envContext = (Context) initContext.lookup("java:comp/env");
			DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");
			// The connection is not closed if a non-SQL exception such as JSONException is thrown
			// inside the inner try.
			Connection conn = ds.getConnection();
			try {
				// Auto-commit is off so the patient insert or update and the appointment plus
				// history rows commit together or are rolled back together.
				conn.setAutoCommit(false);
				// An empty user_lid maps to 0, meaning "insert a patient"; validation allowed only
				// digits, but a value above Integer.MAX_VALUE throws NumberFormatException.
				int user_lid = Integer.parseInt(jData.get("user_lid").toString().isEmpty() ? "0" : jData.get("user_lid").toString());
				int user_lid_insert = 0;
				int user_lid_update = 0;
				int user_lid_update_dup = 0;

				// These defaults make the result well formed even on paths that never set the
				// fields.
				resultData.put("ADD_RESULT", "");
				resultData.put("ERROR_MESSAGE", "");
				resultData.put("APP_LID", "");
				resultData.put("USER_LID", "");
				outputJsonObjResult.put("result", "OK");
				outputJsonObjResult.put("return", resultData);
				outputJsonObjResult.put("msg", "");

				// INSERT PATIENT
				if (user_lid == 0) {
					// User not specified, check if user exists using name+birthdate
					outputJsonObjDebug.put("User: user_lid", user_lid);
					outputJsonObjDebug.put("User: Inserting User", "");
					outputJsonObjDebug.put("User: Checking User name and birthdate", "");
					// ----------------------------------------------------------
					// ------ PRE VALIDATION - CHECK EXISTING PATIENT
					String sql_select_user = "select "
							+ "  codigo, \n" + "  nome, \n" + "  datanascimento \n" + "from t_pacientes \n"
							+ "where upper(nome) = upper(?) and datanascimento = ?::date ";
					PreparedStatement select_user_stmt = conn.prepareStatement(sql_select_user);
					// trim removes the trailing spaces left when the second or third name is
					// empty, so "Ana", "", "" matches stored "Ana".
					select_user_stmt
							.setString(1, (jData.get("user_first_name").toString() + " "
									+ jData.get("user_second_name").toString() + " " + jData.get("user_third_name").toString())
									.trim());
					select_user_stmt.setString(2, jData.get("user_date_of_birth").toString());
					System.out.println(select_user_stmt.toString());
					ResultSet select_user_rs = select_user_stmt.executeQuery();
					if (select_user_rs.next()) {
						user_lid_update = select_user_rs.getInt(1);

						// ----------------------------------------------------------
						// FOUND EXISTING USER
						outputJsonObjDebug.put("User: found user by name + birthdate", user_lid_update);
						resultData.put("ADD_RESULT", "ERR");
						resultData.put("ERROR_MESSAGE", "User with same name and birthdate already exists");
						resultData.put("APP_LID", "");
						resultData.put("USER_LID", select_user_rs.getInt("codigo"));
						outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);
						outputJsonObjResult.put("msg", "");
						// ----------------------------------------------------------
						select_user_rs.close();
						select_user_stmt.close();
						// Rollback comes before close so the duplicate check leaves no open
						// transaction on a pooled connection.
						conn.rollback();
						conn.close();
						// ------ FINAL OUTPUT
						return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")
								+ Tools.stringToHex(outputJsonObjResult.toString());
					} else {
						// ------ USER DO NOT EXISTS - INSERT USER
						select_user_rs.close();
						select_user_stmt.close();
						// ----------------------------------------------------------
						// OUTPUT INSERT NEW USER
						String sql_insert_user = "insert into t_pacientes ( \n" + "codigo, \n" + "nome, \n"
								+ "datanascimento, \n" + "inativo,  \n" + "tipotelefone_1, \n" + "telefone_1,  \n"
								+ "tipotelefone_2,  \n" + "telefone_2,  \n" + "correioeletronico, \n" + "sexo,  \n" + "cpf,  \n"
								+ "datacadastro, \n" + "convenio_1, \n" + "sms, \n" + "observacoes, \n"
								+ "numeromatricula_1, \n" + "r_cep, \n" + "r_logradouro," + "mae_nome \n" + ") values ( \n"
								+ " (select max(codigo)+1 as codigo from t_pacientes), \n" + " ?, ?::date, 0, 13, ?, 2, ?, ?, ?, "
								+ "regexp_replace(?,'\\D','','g'), now(), ?::integer, ?::integer, ?, \n"
								+ " ?, \n" + " ?, \n" + " ?, \n" + " ? ) \n" + " RETURNING codigo \n";

						PreparedStatement insert_user_stmt = conn.prepareStatement(sql_insert_user);

						insert_user_stmt.setString(1, (jData.get("user_first_name").toString() + " "
								+ jData.get("user_second_name").toString() + " " + jData.get("user_third_name").toString()).trim());
						insert_user_stmt.setString(2, jData.get("user_date_of_birth").toString());
						insert_user_stmt.setString(3, jData.get("user_landline_phone").toString());
						insert_user_stmt.setString(4, jData.get("user_mobile_phone").toString());
						insert_user_stmt.setString(5, jData.get("user_email").toString());
						// Any gender other than exactly "M", including an empty value, is stored
						// as 1.
						insert_user_stmt.setInt(6, jData.get("user_gender").toString().equals("M") ? 0 : 1);
						insert_user_stmt.setString(7, jData.get("user_id_number").toString());
						insert_user_stmt.setString(8, jData.get("insurance_lid").toString());
						insert_user_stmt.setString(9, jData.get("user_privacy").toString());
						insert_user_stmt.setString(10, jData.get("user_tid").toString());
						insert_user_stmt.setString(11, jData.get("insurance_number").toString());
						insert_user_stmt.setString(12, jData.get("user_zip_code").toString());
						insert_user_stmt.setString(13, jData.get("user_address").toString());
						insert_user_stmt.setString(14, jData.get("user_mother_name").toString());
						System.out.println(insert_user_stmt.toString());
						ResultSet insert_user_rs = insert_user_stmt.executeQuery();
						if (insert_user_rs.next()) {
							// If RETURNING gives no row, user_lid_insert stays 0 and the
							// appointment would be linked to patient 0.
							user_lid_insert = insert_user_rs.getInt("codigo");
						}
						System.out.println("user_lid_insert: " + user_lid_insert);
						insert_user_rs.close();
						insert_user_stmt.close();
						// ----------------------------------------------------------
					}
					// ----------------------------------------------------------
					// INSERT PATIENT - END

					// ----------------------------------------------------------
					// UPDATE PATIENT
				} else {
					// User specified, check if user exists using user_lid

					outputJsonObjDebug.put("User: user_lid", user_lid);
					outputJsonObjDebug.put("User: Checking User1", "");
					String sql_select_user = "select \n" + "  codigo \n" + "from t_pacientes \n"
							+ "where codigo = ?::integer ";
					PreparedStatement select_user_stmt = conn.prepareStatement(sql_select_user);
					select_user_stmt.setString(1, jData.get("user_lid").toString());
					System.out.println(select_user_stmt.toString());
					ResultSet select_user_rs = select_user_stmt.executeQuery();

					// A numeric user_lid that does not exist is an error; the service never
					// creates a patient with a caller-chosen id.
					if (!select_user_rs.next()) {

						// ----------------------------------------------------------
						// NOT FOUND USER_LID
						outputJsonObjDebug.put("User: not found user_lid", user_lid_update);
						resultData.put("ADD_RESULT", "ERR");
						resultData.put("ERROR_MESSAGE", "Specified user not found");
						resultData.put("APP_LID", "");
						resultData.put("USER_LID", jData.get("user_lid").toString());
						outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);
						outputJsonObjResult.put("msg", "");

						// ----------------------------------------------------------
						select_user_rs.close();
						select_user_stmt.close();
						conn.rollback();
						conn.close();
						// ------ FINAL OUTPUT
						return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")
								+ Tools.stringToHex(outputJsonObjResult.toString());
					} else {

						// ------ USER_LID FOUND
						System.out.println(select_user_stmt.toString());
						user_lid_update = select_user_rs.getInt(1);
						outputJsonObjDebug.put("User: found user_lid", user_lid_update);
						select_user_rs.close();
						select_user_stmt.close();

						// ----------------------------------------------------------
						// ------ CHECK OTHER USER WITH SAME NAME + DOB
						outputJsonObjDebug.put("User: user_lid", user_lid);
						outputJsonObjDebug.put("User: Checking User name and birthdate", "");
						sql_select_user = "select "
								+ "  codigo, \n" + "  nome, \n" + "  datanascimento \n" + "from t_pacientes \n"
								+ "where codigo <> ?::integer and upper(nome) = upper(?) and datanascimento = ?::date ";
						select_user_stmt = conn.prepareStatement(sql_select_user);
						select_user_stmt.setString(1, jData.get("user_lid").toString().trim());
						select_user_stmt.setString(2,
								(jData.get("user_first_name").toString() + " " + jData.get("user_second_name").toString() + " "
										+ jData.get("user_third_name").toString()).trim());
						select_user_stmt.setString(3, jData.get("user_date_of_birth").toString());
						System.out.println(select_user_stmt.toString());
						select_user_rs = select_user_stmt.executeQuery();
						if (select_user_rs.next()) {
							user_lid_update_dup = select_user_rs.getInt("codigo");
							// ----------------------------------------------------------
							// FOUND DUPLICATED USER
							outputJsonObjDebug.put("User: found user with same name + birthdate", user_lid_update);
							resultData.put("ADD_RESULT", "ERR");
							resultData.put("ERROR_MESSAGE", "User with same name and birthdate already exists");
							resultData.put("APP_LID", "");
							resultData.put("USER_LID", select_user_rs.getInt("codigo"));
							outputJsonObjResult.put("result", "ERR");
							outputJsonObjResult.put("return", resultData);
							outputJsonObjResult.put("msg", "");
							// ----------------------------------------------------------
							select_user_rs.close();
							select_user_stmt.close();
							conn.rollback();
							conn.close();
							// ------ FINAL OUTPUT
							return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")
									+ Tools.stringToHex(outputJsonObjResult.toString());
						} else {
							// ------ NO DUPLICATED USER - UPDATE USER
							select_user_rs.close();
							select_user_stmt.close();
							// Reaching this branch means the duplicate query found nothing, so
							// user_lid_update_dup is always 0 here.
							if (user_lid_update > 0 && user_lid_update_dup == 0) {
								// ----------------------------------------------------------
								// ------ UPDATE EXISTING USER
								outputJsonObjDebug.put("User: Updating User", user_lid_update);
								String sql_update_user = "update t_pacientes set \n" + "  nome = ?, \n"
										+ "  datanascimento = ?::date, \n" + "  inativo = ?,  \n"
										+ "  tipotelefone_1 = ?, \n" + "  telefone_1 = ?,  \n" + "  tipotelefone_2 = ?,  \n"
										+ "  telefone_2 = ?,  \n" + "  correioeletronico = ?, \n" + "  sexo = ?,  \n"
										+ "  cpf = regexp_replace(?,'\\\\D','','g'),  \n" + "  convenio_1 = ?::integer, \n"
										+ "  sms = ?::integer, \n" + "  observacoes = concat(observacoes,chr(10),?), \n"
										+ "  numeromatricula_1=? \n" + " where    codigo = ? \n";
								PreparedStatement update_user_stmt = conn.prepareStatement(sql_update_user);

								update_user_stmt.setString(1, (jData.get("user_first_name").toString() + " "
										+ jData.get("user_second_name").toString() + " " + jData.get("user_third_name").toString())
										.trim());
								update_user_stmt.setString(2, jData.get("user_date_of_birth").toString());
								update_user_stmt.setInt(3, 0);
								update_user_stmt.setInt(4, 13);
								update_user_stmt.setString(5, jData.get("user_landline_phone").toString());
								update_user_stmt.setInt(6, 2);
								update_user_stmt.setString(7, jData.get("user_mobile_phone").toString());
								update_user_stmt.setString(8, jData.get("user_email").toString());
								update_user_stmt.setInt(9, jData.get("user_gender").toString().equals("M") ? 0 : 1);
								update_user_stmt.setString(10, jData.get("user_id_number").toString());
								update_user_stmt.setString(11, jData.get("insurance_lid").toString());
								update_user_stmt.setString(12, jData.get("user_privacy").toString());
								update_user_stmt.setString(13, jData.get("user_lid").toString());
								update_user_stmt.setString(14, jData.optString("insurance_number", "").toString());
								update_user_stmt.setInt(15, user_lid_update);
								System.out.println(update_user_stmt.toString());
								update_user_stmt.executeUpdate();
								update_user_stmt.close();
								outputJsonObjDebug.put("User: updated user_lid", user_lid_update);
								// ----------------------------------------------------------
							} // update existing user
						}
					}
				} // if user_lid

				// After either path exactly one of the two ids is positive, and that id is used
				// for the appointment.
				user_lid = user_lid_insert > 0 ? user_lid_insert : user_lid_update;
				String app_lid = "0";
				PreparedStatement select_app_stmt = null;
				ResultSet select_app_rs = null;
				// INSERT APPOINTMENT
				if (true) {
					outputJsonObjDebug.put("App", jData.get("app_date").toString() + "_"
							+ jData.get("app_start_time").toString() + "_" + jData.get("resource_lid").toString());
					outputJsonObjDebug.put("User: Checking User name and birthdate", "");
					// An appointment slot is identified by date, time and resource; app_lid has
					// the form "DD/MM/YYYY_hora_usuario", for example "25/12/2024_09:30_7".
					String sql_select_app = "select \n"
							+ "concat(to_char(data,'DD/MM/YYYY'),'_',hora,'_',usuario) app_lid, \n" + "data, \n"
							+ "hora, \n" + "usuario resource_lid, \n" + "tabela, \n" + "convenio, \n"
							+ "concat(tabela,'_',convenio) insurance_lid, \n" + "numeroprontuario user_lid \n"
							+ "from t_agendaconsultas \n" + "where data = ?::date \n" + "and hora = ? \n"
							+ "and usuario = ?::integer \n";
					select_app_stmt = conn.prepareStatement(sql_select_app);
					select_app_stmt.setString(1, jData.get("app_date").toString().trim());
					select_app_stmt.setString(2, jData.get("app_start_time").toString());
					select_app_stmt.setString(3, jData.get("resource_lid").toString());
					System.out.println(select_app_stmt.toString());
					select_app_rs = select_app_stmt.executeQuery();
					// An existing row in the slot is rejected and the whole transaction is rolled
					// back, including a patient inserted or updated above.
					if (select_app_rs.next()) {
						app_lid = select_app_rs.getString("app_lid");

						// ----------------------------------------------------------
						// OUTPUT APP FOUND - NOT BOOKED
						outputJsonObjDebug.put("App: found app with same lid", app_lid);
						resultData.put("ADD_RESULT", "ERR");
						resultData.put("ERROR_MESSAGE", "App found with same app_lid");
						resultData.put("APP_LID", app_lid);
						resultData.put("USER_LID", user_lid);
						outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);
						outputJsonObjResult.put("msg", "");
						// ----------------------------------------------------------
						select_app_rs.close();
						select_app_stmt.close();
						conn.rollback();
						conn.close();
						// ------ FINAL OUTPUT
						return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")
								+ Tools.stringToHex(outputJsonObjResult.toString());
					} else {
						select_app_rs.close();
						select_app_stmt.close();
						// This uses reference comparison, which holds only because app_lid is
						// still the same "0" literal when no slot was found.
						if (app_lid == "0") {
							// ----------------------------------------------------------
							// INSERT APPOINTMENT
							String sql_insert_app = "insert into t_agendaconsultas ( \n" + "usuario,\n" + "data,\n"
									+ "hora,\n" + "encaixe, confirmado, confirmadosms, consulta, retorno, \n"
									+ "exame, cirurgia, \n" + "compareceu, atrasado, atendimento, examesituacao, atendido, \n"
									+ "nomepaciente, \n" + "numeroprontuario, \n"
									+ "tipotelefone, situacao, naoenviarsms, \n" + "convenio, \n" + "tabela, \n"
									+ "codigoprocprincipal, \n" + "anotacoes, \n" + "telefone \n" + ") values ( \n"
									+ "?::integer, \n" + "?::date, \n" + "?, \n" + "0,0,0,1,0, \n" + "0,0, \n"
									+ "0,0,0,0,0, \n" + "?, \n" + "?, \n" + "-1,-1,0, \n" + "?::integer, \n"
									+ "?::integer, \n" + "?, \n" + "?, \n" + "? \n" + ") \n";

							PreparedStatement insert_app_stmt = conn.prepareStatement(sql_insert_app);

							insert_app_stmt.setString(1, jData.get("resource_lid").toString());
							insert_app_stmt.setString(2, jData.get("app_date").toString());
							insert_app_stmt.setString(3, jData.get("app_start_time").toString());
							insert_app_stmt.setString(4, (jData.get("user_first_name").toString() + " "
									+ jData.get("user_second_name").toString() + " " + jData.get("user_third_name").toString())
									.trim());
							insert_app_stmt.setInt(5, user_lid);
							// convenio takes the whole insurance_lid and tabela takes the table
							// part of activity_lid, both cast to integer in SQL.
							insert_app_stmt.setString(6, jData.get("insurance_lid").toString());
							insert_app_stmt.setString(7, jData.get("aux_activity_table").toString());
							insert_app_stmt.setString(8, jData.get("aux_activity_proc").toString());
							insert_app_stmt.setString(9, "Agendamento realizado pelo Tuotempo");
							// The mobile number is preferred; the landline is used only when the
							// mobile number is missing or empty.
							insert_app_stmt.setString(10, jData.optString("user_mobile_phone", "").isEmpty()
									? jData.optString("user_landline_phone", "")
									: jData.optString("user_mobile_phone", ""));
							System.out.println(insert_app_stmt.toString());
							insert_app_stmt.executeUpdate();
							insert_app_stmt.close();

							// Appointment history record
							String sql_insert_h_app = "insert into h_agendaconsultas ( \n" + "  select now(), \n" + " ?::integer, \n"
									+ " ?::integer, \n" + " ag.* \n" + "from t_agendaconsultas ag \n" + "where \n"
									+ "usuario = ?::integer \n" + "and data = ?::date \n" + "and hora = ? \n"
									+ "and numeroprontuario = ? ) \n ";

							PreparedStatement insert_h_app_stmt = conn.prepareStatement(sql_insert_h_app);
							insert_h_app_stmt.setString(1, JsonObjMethodParameters.get("tuotempo_user_lid").toString());
							insert_h_app_stmt.setString(2, "2");
							insert_h_app_stmt.setString(3, jData.get("resource_lid").toString().toString());
							insert_h_app_stmt.setString(4, jData.get("app_date").toString().toString());
							insert_h_app_stmt.setString(5, jData.get("app_start_time").toString().toString());
							insert_h_app_stmt.setInt(6, user_lid);
							System.out.println(insert_h_app_stmt.toString());
							insert_h_app_stmt.executeUpdate();
							insert_h_app_stmt.close();

							// Re-reading the slot confirms the insert and returns the stored ids
							// rather than the request values.
							select_app_stmt = null;
							sql_select_app = "select \n" + "concat(to_char(data,'DD/MM/YYYY'),'_',hora,'_',usuario) app_lid, \n"
									+ "numeroprontuario user_lid \n" + "from t_agendaconsultas \n" + "where data = ?::date \n"
									+ "and hora = ? \n" + "and usuario = ?::integer \n";
							select_app_stmt = conn.prepareStatement(sql_select_app);
							select_app_stmt.setString(1, jData.get("app_date").toString().trim());
							select_app_stmt.setString(2, jData.get("app_start_time").toString());
							select_app_stmt.setString(3, jData.get("resource_lid").toString());
							System.out.println(select_app_stmt.toString());
							select_app_rs = select_app_stmt.executeQuery();
							if (select_app_rs.next()) {

								// ----------------------------------------------------------
								// OUTPUT NO ERROR OK
								outputJsonObjDebug.put("App: check after add", app_lid);
								resultData.put("ADD_RESULT", "OK");
								resultData.put("ERROR_MESSAGE", "");
								resultData.put("APP_LID", select_app_rs.getString("app_lid"));
								resultData.put("USER_LID", select_app_rs.getString("user_lid"));
								outputJsonObjResult.put("result", "OK");
								outputJsonObjResult.put("return", resultData);
								outputJsonObjResult.put("msg", "");
								// ----------------------------------------------------------
							} else {
								// ----------------------------------------------------------
								// OUTPUT NOT FOUND AFTER ADDED
								outputJsonObjDebug.put("App: check after add", "Not Found");
								// Even when the row is not found, execution still reaches the
								// commit below, so the patient change is kept.
								resultData.put("ADD_RESULT", "ERR");
								resultData.put("ERROR_MESSAGE", "Not Found After Added");
								resultData.put("APP_LID", "");
								resultData.put("USER_LID", "");
								outputJsonObjResult.put("result", "ERR");
								outputJsonObjResult.put("return", resultData);
								outputJsonObjResult.put("msg", "");
								// ----------------------------------------------------------
							}
							select_app_rs.close();
							select_app_stmt.close();

							// ----------------------------------------------------------
							// INSERT APPOINTMENT - END
						} // if(app_lid = 0)
					}
				}

				// ----------------------------------------------------------
				conn.commit();
				conn.close();
				System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
				if (JsonObjValidateAccess.has("Debug")) {
					return outputJsonObjDebug.toString(4) + Tools.stringToHex(outputJsonObjResult.toString());
				} else {
					return Tools.stringToHex(outputJsonObjResult.toString());
				}

			} catch (SQLException ex) {
				// Any SQL failure undoes the whole transaction, so neither the patient nor the
				// appointment is kept.
				conn.rollback();
				conn.close();
				outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
				System.out.println(outputJsonObjDebug.toString(4));
				System.err.println(ex);
				resultData.put("ADD_RESULT", "ERR");
				resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR QUERYING RESULT");
				outputJsonObjResult.put("return", resultData);
				// SQL and lookup failures use result "ERROR", while business rejections use "ERR".
				outputJsonObjResult.put("result", "ERROR");
				outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
				if (JsonObjValidateAccess.has("Debug")) {
					return outputJsonObjDebug.toString(4) + Tools.stringToHex(outputJsonObjResult.toString());
				} else {
					return Tools.stringToHex(outputJsonObjResult.toString());
				}
			}
		} catch (NamingException ex) {
			// Lookup fails before a connection exists, so there is nothing to roll back here.
			outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
			System.out.println(outputJsonObjDebug.toString(4));
			System.err.println(ex);
			resultData.put("ADD_RESULT", "ERR");
			resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR PREPARING TO QUERY");
			outputJsonObjResult.put("return", resultData);
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
			if (JsonObjValidateAccess.has("Debug")) {
				return outputJsonObjDebug.toString(4) + Tools.stringToHex(outputJsonObjResult.toString());
			} else {
				return Tools.stringToHex(outputJsonObjResult.toString());
			}
		}
	}

}
