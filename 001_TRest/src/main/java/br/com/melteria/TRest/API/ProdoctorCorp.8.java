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
 * The resource name declared here is the same name looked up under java:comp/env when the
 * connection is opened, so the two must change together.
 */
@Path("API/ProdoctorCorp")
@Resource(name="jdbc/TRest_TuoTempo_ProdoctorCorp")
public class ProdoctorCorp {
	
	/**
	 * Key passed to Tools.ValidateAccess and TRestAdmin.LoadParamFile; the class-level parameters
	 * are loaded under this key with "Class".
	 */
	private static String ClassID = "TuoTempo.ProdoctorCorp";
	
	@POST
	@Path("/addAppointment")
	@Produces("application/json")
	public String addAppointment(
			@DefaultValue("{}") String inputJsonStr,
			@DefaultValue("") @HeaderParam("authorization") String Head_authorization
		) throws Exception {
		// Reads the enclosing method's name at runtime ("addAppointment"). It is the key for
		// access validation and for loading the method parameter file, so renaming the method
		// changes which parameters are loaded.
		String MethodID =  new Object(){}.getClass().getEnclosingMethod().getName();

        JSONObject inputJsonObj  = new JSONObject();
		JSONObject outputJsonObjResult = new JSONObject();
		JSONObject JsonObjClassParameters  = new JSONObject();
		JSONObject JsonObjMethodParameters  = new JSONObject();
		JSONObject JsonObjValidateAccess = new JSONObject();
		JSONObject JsonObjValidateFilters = new JSONObject();
		JSONObject outputJsonObjDebug = new JSONObject();
		
		String Get_login = null;
		String Get_senha = null; 
		
		// Get Authorization
		try {
			// Get Credentials
			String [] credentials = Authenticate.DecodeBasicAuth(Head_authorization).split(":");
			// The decoded Basic header is split on every ":"; index 0 becomes the login and index
			// 1 becomes the password.
			Get_login = credentials[0];
			Get_senha = credentials[1];
		} catch (JSONException err) {
			// Fail
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check Credentials"," ! The credentials you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
			return (JsonObjValidateAccess.toString());		
		}		
		
		// Get JSON Data
		JSONObject aux1_inputJsonObj  = new JSONObject();
		JSONObject aux2_inputJsonObj  = new JSONObject();
		try {
			aux1_inputJsonObj = new JSONObject(inputJsonStr);
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check JSON Input"," ! The Json data you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
			return (JsonObjValidateAccess.toString(4));
		}    	
		
		// Input Data
		inputJsonObj.put("data", aux1_inputJsonObj);
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		inputJsonObj.put("auth", aux2_inputJsonObj);
		// Rebuilds the request as {"data":…, "auth":{"login","senha"}} so that ValidateAccess
		// receives the body and the credentials as a single string.
		inputJsonStr = inputJsonObj.toString();				
		
		// Check Credentials
		JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));
		// Any "Error" key from ValidateAccess stops the request. Otherwise the access object is
		// kept, and its "Debug" key later decides whether the debug dump is prepended to every
		// response.
		if (JsonObjValidateAccess.has("Error")) {
			return (JsonObjValidateAccess.toString(4));
		} else {
			outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
		}
		
		// Return Parameters
		inputJsonObj         =  new JSONObject(inputJsonStr);
		JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID,"Class");
		outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
		if (JsonObjClassParameters.has("Error")) {
			return (JsonObjClassParameters.toString(4));
		}
		// The method parameters must load without error, because "tuotempo_user_lid" is read from
		// them when the history row is written.
		JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
		outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
		if (JsonObjMethodParameters.has("Error")) {
			System.out.println(JsonObjMethodParameters.toString(4));
			return (JsonObjMethodParameters.toString(4));
		}
		
		// Validate Filters
		String aux_filter = null;
		String aux_filter_value = null;
		String aux_filter_name = null;
		
		JSONObject jData    = inputJsonObj.getJSONObject("data");
		
		// Every get() below throws JSONException when its key is absent. The catch then records an
		// error against aux_filter_name, which at that point names the first missing field.
		try {
						
			// Filter location_lid
			aux_filter_name = "location_lid";
			// An empty location_lid is only recorded as "Not Set". It does not set "Error".
			if (! (jData.get(aux_filter_name).toString().isEmpty())) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				// Removing every digit leaves only the illegal characters, so a non-empty
				// remainder means the value was not all digits. For example, "12a" leaves "a",
				// which is rejected.
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
				}
			} else {
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
			}
			
			// Filter resource_lid
			aux_filter_name = "resource_lid";
			if (! (jData.get(aux_filter_name).toString().isEmpty())) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				// resource_lid may contain only digits and "_".
				aux_filter = aux_filter.replaceAll("\\_", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
				}
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
			}

			// Filter app_date
			aux_filter_name = "app_date";
			if (! (jData.get(aux_filter_name).toString().isEmpty())) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				// app_date may contain only digits and "/".
				aux_filter = aux_filter.replaceAll("\\/", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
				}
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
			}
			
			// Filter app_start_time
			aux_filter_name = "app_start_time";
			if (! (jData.get(aux_filter_name).toString().isEmpty())) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				// app_start_time may contain only digits and ":". For example, "09:30" leaves
				// nothing and passes.
				aux_filter = aux_filter.replaceAll("\\:", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
				}
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
			}
			
			// Filter activity_lid
			aux_filter_name = "activity_lid";
			if (! (jData.get(aux_filter_name).toString().isEmpty())) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				// \w already removes letters, digits and "_". The removals that follow also allow
				// ".", "-", "\", "/" and "*".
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
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
				}
				// activity_lid must split on "_" into exactly two parts. For example, "A1_7" gives
				// table "A1" and procedure "7". Both parts are stored back into jData for the
				// appointment insert.
				String [] aux_activity_lid = aux_filter_value.split("_");
				if (aux_activity_lid.length == 2 ) {
					jData.put("aux_activity_table",aux_activity_lid[0]);
					jData.put("aux_activity_proc", aux_activity_lid[1]);
				} else {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Format");
				}					
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
			}
			
			// Filter user_lid
			aux_filter_name = "user_lid";
			// user_lid is trimmed, and the literal text "null" is treated as empty. An empty
			// user_lid later parses as 0, which selects the new-patient path.
			jData.put(aux_filter_name,jData.get(aux_filter_name).toString().trim());
			if (jData.get(aux_filter_name).equals("null")) {
				jData.put(aux_filter_name,"");
			}
			if (! (jData.get(aux_filter_name).toString().isEmpty())) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
				}
			} else {
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
			}
			
			// Filter insurance_lid
			aux_filter_name = "insurance_lid";
			// insurance_lid is required. A missing value sets "Error".
			if (! (jData.get(aux_filter_name).toString().isEmpty())) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
				} else {
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
				}
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
			}
			
			// Filter insurance_number
			aux_filter_name = "insurance_number";
			// optString lets insurance_number be absent without raising JSONException, unlike the
			// get() calls used for the other fields.
			if (! (jData.optString(aux_filter_name,"").toString().isEmpty())) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
				}
			} else {
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
			}

			// Filter  user_zip_code
			aux_filter_name = "user_zip_code";
			if (! (jData.get(aux_filter_name).toString().isEmpty())) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
				}
			} else {
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
			}
			
			// Filter  user_address (no character check)
			aux_filter_name = "user_address";
			// Only emptiness is checked here. The stored value is whatever aux_filter_value held
			// from the previous filter.
			if (! (jData.get(aux_filter_name).toString().isEmpty())) {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
			} else {
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
			}			
			
			// Filter  user_mother_name (no character check)
			aux_filter_name = "user_mother_name";
			if (! (jData.get(aux_filter_name).toString().isEmpty())) {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
			} else {
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
			}			

		} catch (JSONException ex) {
			JsonObjValidateFilters.put("Error", "true");
			JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name," ! ERROR VALIDANTING FILTER: " + aux_filter_name);
		}
		System.out.println(JsonObjValidateFilters.toString(4));	
		
		// With "Debug" set, the whole debug object is returned instead of the filter report alone.
		if (JsonObjValidateFilters.has("Error")) {
			JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			System.out.println(JsonObjValidateFilters.toString(4));
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4));
		} else {
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		}
		
		// Prepare Result Structure
		JSONObject resultData = new JSONObject();
		
		// Prepare Resource
		try {
			
			// Connect
			Context initContext = new InitialContext();
			Context envContext 	= (Context)initContext.lookup("java:comp/env");
			DataSource ds 		= (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
			// From here to commit, every early return rolls back and closes this connection.
			Connection conn 	= ds.getConnection();
			
			// Query Result
			try {
				
				// Connection - Define autocommit
				conn.setAutoCommit(false);				
				// An empty user_lid becomes 0, which means "create a patient". Any other value
				// must parse as an int.
				int user_lid = Integer.parseInt(jData.get("user_lid").toString().isEmpty() ? "0" : jData.get("user_lid").toString());
				int user_lid_insert = 0;
				int user_lid_update = 0;
				int user_lid_update_dup = 0;
				// Add User TuoTempo
				resultData.put("ADD_RESULT", "");
				resultData.put("ERROR_MESSAGE", "");
				resultData.put("APP_LID", "");
				resultData.put("USER_LID", "");
				outputJsonObjResult.put("result", "OK");
				outputJsonObjResult.put("return", resultData);
				outputJsonObjResult.put("msg", "");
				
				
				// User Insert
				if (user_lid == 0) {
					outputJsonObjDebug.put("User: user_lid", user_lid);
					outputJsonObjDebug.put("User: Inserting User", "");
					outputJsonObjDebug.put("User: Checking User name and birthdate", "");
					String sql_select_user   = 
							"select " +
					        "  codigo, \n" +
					        "  nome, \n" +
					        "  datanascimento \n" +
					        "from t_pacientes \n" +
							"where upper(nome) = upper(?) and datanascimento = ?::date ";
					
					PreparedStatement select_user_stmt = conn.prepareStatement(sql_select_user);
					// The full name is the three name parts joined with single spaces and trimmed.
					// The same expression is used in every query, so matching stays consistent.
					select_user_stmt.setString(1, ((jData.get("user_first_name").toString() + " " + jData.get("user_second_name").toString() + " " +  jData.get("user_third_name").toString()).trim()));
					select_user_stmt.setString(2, jData.get("user_date_of_birth").toString());
					System.out.println(select_user_stmt.toString());
					ResultSet select_user_rs = select_user_stmt.executeQuery();
					if (select_user_rs.next()) {
						user_lid_update = select_user_rs.getInt(1);
						outputJsonObjDebug.put("User: found user by name + birthdate", user_lid_update);
						resultData.put("ADD_RESULT", "ERR");
						resultData.put("ERROR_MESSAGE", "User with same name and birthdate already exists");
						resultData.put("APP_LID", "");
						resultData.put("USER_LID", select_user_rs.getInt("codigo"));
						outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);
						outputJsonObjResult.put("msg", "");	
						select_user_rs.close();
						select_user_stmt.close();
						// Disconnect and quit
						conn.rollback();
						conn.close();
						// The result JSON is returned hex-encoded. When "Debug" is set, the
						// pretty-printed debug JSON is placed in front of it.
						return (
				        		(JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
				        		Tools.stringToHex(outputJsonObjResult.toString())
				        	);
					} else {
						select_user_rs.close();
						select_user_stmt.close();
					}
					String sql_insert_user   = 
							"insert into t_pacientes ( \n" +
							"codigo, \n" +
							"nome, \n" +
							"datanascimento, \n" +
							"inativo,  \n" +
							"tipotelefone_1, \n" +
							"telefone_1,  \n" +
							"tipotelefone_2,  \n" +
							"telefone_2,  \n" +
							"correioeletronico, \n" +
							"sexo,  \n" +
							"cpf,  \n" +
							"datacadastro, \n" +
							"convenio_1, \n" +
							"sms, \n" +
							"observacoes, \n" +
							"numeromatricula_1, \n" +
							"r_cep, \n" +
							"r_logradouro,"+
							"mae_nome \n"+
							") values ( \n" + 
							" (select max(codigo)+1 as codigo from t_pacientes), \n" + // codigo
							" ?, ?::date, 0, 13, ?, 2, ?, ?, ?, regexp_replace(?,'\\D','','g'), now(), ?::integer, ?::integer, ?, \n" +
							" ?, \n" +
							" ?, \n" +
							" ?, \n" +
							" ? ) \n" +
							" RETURNING codigo \n"; 					
					PreparedStatement insert_user_stmt = conn.prepareStatement(sql_insert_user);
					insert_user_stmt.setString(1, ((jData.get("user_first_name").toString() + " " + jData.get("user_second_name").toString() + " " +  jData.get("user_third_name").toString()).trim()));
					insert_user_stmt.setString(2, jData.get("user_date_of_birth").toString());
					insert_user_stmt.setString(3, jData.get("user_landline_phone").toString());
					insert_user_stmt.setString(4, jData.get("user_mobile_phone").toString());
					insert_user_stmt.setString(5, jData.get("user_email").toString());
					// Gender "M" is stored as 0. Any other value, including empty, is stored as 1.
					insert_user_stmt.setInt(6, ((jData.get("user_gender").toString()).equals("M"))?(0):(1));
					insert_user_stmt.setString(7, jData.get("user_id_number").toString());
					insert_user_stmt.setString(8, jData.get("insurance_lid").toString());
					insert_user_stmt.setString(9, jData.get("user_privacy").toString());
					insert_user_stmt.setString(10, jData.get("user_tid").toString()); // user_tid
					insert_user_stmt.setString(11, jData.get("insurance_number").toString());
					insert_user_stmt.setString(12, jData.get("user_zip_code").toString());
					insert_user_stmt.setString(13, jData.get("user_address").toString());
					insert_user_stmt.setString(14, jData.get("user_mother_name").toString()); 
					System.out.println(insert_user_stmt.toString());
					// executeQuery is used because the insert has RETURNING codigo, which yields
					// the new patient id.
					ResultSet insert_user_rs = insert_user_stmt.executeQuery();
					if (insert_user_rs.next()) {
						user_lid_insert = insert_user_rs.getInt("codigo");
					}
					System.out.println("user_lid_insert: " + user_lid_insert);
					insert_user_rs.close();
					insert_user_stmt.close();

				} else {
					// Existing patient: the given user_lid must exist, otherwise the request ends
					// with "Specified user not found".
					outputJsonObjDebug.put("User: user_lid", user_lid);
					// Check user_lid
					outputJsonObjDebug.put("User: Checking User1", "");
					String sql_select_user   = 
							"select \n" +
					        "  codigo \n" +
					        "from t_pacientes \n" +
					        "where codigo = ?::integer ";
					PreparedStatement select_user_stmt = conn.prepareStatement(sql_select_user);
					select_user_stmt.setString(1, jData.get("user_lid").toString());
					System.out.println(select_user_stmt.toString());
					ResultSet select_user_rs = select_user_stmt.executeQuery();
					if (select_user_rs.next()) {
						// Continue
					} else {
						outputJsonObjDebug.put("User: not found user_lid", user_lid_update);
						resultData.put("ERROR_MESSAGE", "Specified user not found");
						resultData.put("APP_LID", "");
						resultData.put("USER_LID", jData.get("user_lid").toString());
						outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);
						outputJsonObjResult.put("msg", "");	
						select_user_rs.close();
						select_user_stmt.close();
						// Disconnect and quit
				
						conn.rollback();
						conn.close();
						return (
				        		(JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
				        		Tools.stringToHex(outputJsonObjResult.toString())
				        	);
					}
					System.out.println(select_user_stmt.toString());
					user_lid_update = select_user_rs.getInt(1);
					outputJsonObjDebug.put("User: found user_lid", user_lid_update);
					select_user_rs.close();
					select_user_stmt.close();		
					// Update User				
					outputJsonObjDebug.put("User: user_lid", user_lid);
					// Check if same name and birthdate
					outputJsonObjDebug.put("User: Checking User name and birthdate", "");
					// Same duplicate rule as for inserts, but the patient's own row is excluded,
					// so keeping an unchanged name and birth date is allowed.
					sql_select_user   = 
							"select " +
					        "  codigo, \n" +
					        "  nome, \n" +
					        "  datanascimento \n" +
					        "from t_pacientes \n" +
					        "where codigo <> ?::integer and upper(nome) = upper(?) and datanascimento = ?::date ";
					select_user_stmt = conn.prepareStatement(sql_select_user);
					select_user_stmt.setString(1, jData.get("user_lid").toString().trim());
					select_user_stmt.setString(2, ((jData.get("user_first_name").toString() + " " + jData.get("user_second_name").toString() + " " +  jData.get("user_third_name").toString()).trim()));
					select_user_stmt.setString(3, jData.get("user_date_of_birth").toString());
					System.out.println(select_user_stmt.toString());
					select_user_rs = select_user_stmt.executeQuery();
					if (select_user_rs.next()) {
						user_lid_update_dup = select_user_rs.getInt("codigo");
						outputJsonObjDebug.put("User: found user with same name + birthdate", user_lid_update);
						resultData.put("ADD_RESULT", "ERR");
						resultData.put("ERROR_MESSAGE", "User with same name and birthdate already exists");
						resultData.put("APP_LID", "");
						resultData.put("USER_LID", select_user_rs.getInt("codigo"));
						outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);
						outputJsonObjResult.put("msg", "");	
						select_user_rs.close();
						select_user_stmt.close();
						// Disconnect and quit
						conn.rollback();
						conn.close();
						return (
				        		(JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
				        		Tools.stringToHex(outputJsonObjResult.toString())
				        	);
					} else {
						select_user_rs.close();
						select_user_stmt.close();
					} 
					// Reached only when the patient exists and no other patient has the same name
					// and birth date, because the duplicate branch returns.
					if ((user_lid_update > 0) && (user_lid_update_dup == 0)) {
						outputJsonObjDebug.put("User: Updating User", user_lid_update);
						String sql_update_user   = 
								"update t_pacientes set \n" +
						        "  nome = ?, \n" +
						        "  datanascimento = ?::date, \n" +
						        "  inativo = ?,  \n" +
						        "  tipotelefone_1 = ?, \n" +
						        "  telefone_1 = ?,  \n" +
						        "  tipotelefone_2 = ?,  \n" +
						        "  telefone_2 = ?,  \n" +
						        "  correioeletronico = ?, \n" +
						        "  sexo = ?,  \n" +
						        "  cpf = regexp_replace(?,'\\\\D','','g'),  \n" +
						        "  convenio_1 = ?::integer, \n" +
						        "  sms = ?::integer, \n" +
						        "  observacoes = concat(observacoes,chr(10),?), \n" +
						        "  numeromatricula_1=? \n" +
						        " where    codigo = ? \n"; 
						PreparedStatement update_user_stmt = conn.prepareStatement(sql_update_user);
						update_user_stmt.setString(1, ((jData.get("user_first_name").toString() + " " + jData.get("user_second_name").toString() + " " +  jData.get("user_third_name").toString()).trim()));
						update_user_stmt.setString(2, jData.get("user_date_of_birth").toString());
						update_user_stmt.setInt(3,0); 
						update_user_stmt.setInt(4,13);
						update_user_stmt.setString(5, jData.get("user_landline_phone").toString());
						update_user_stmt.setInt(6, 2);
						update_user_stmt.setString(7, jData.get("user_mobile_phone").toString());
						update_user_stmt.setString(8, jData.get("user_email").toString());
						update_user_stmt.setInt(9, ((jData.get("user_gender").toString()).equals("M"))?(0):(1));
						update_user_stmt.setString(10, jData.get("user_id_number").toString());
						update_user_stmt.setString(11, jData.get("insurance_lid").toString());
						update_user_stmt.setString(12, jData.get("user_privacy").toString());
						update_user_stmt.setString(13, jData.get("user_lid").toString());
						update_user_stmt.setString(14, jData.optString("insurance_number","").toString());
						update_user_stmt.setInt(15, user_lid_update);
						System.out.println(update_user_stmt.toString());
						update_user_stmt.executeUpdate();
						update_user_stmt.close();
						outputJsonObjDebug.put("User: updated user_lid", user_lid_update);
					}
				}
				// Get User
				user_lid = (user_lid_insert > 0 ? user_lid_insert : user_lid_update);
				// App Insert
				String app_lid = "0";
				PreparedStatement select_app_stmt = null;
				outputJsonObjDebug.put("App", jData.get("availability_lid").toString());
				// Check app_lid
				outputJsonObjDebug.put("User: Checking Availability", "");
				// app_lid is built as date in DD/MM/YYYY, "_", time with ":" removed, "_",
				// resource. For example, time "09:30" and resource 12 give "<date>_0930_12".
				String sql_select_app = 
						"select \n" +
						"concat(to_char(data,'DD/MM/YYYY'),'_',replace(hora,':',''),'_',usuario) app_lid, \n" +
						"data, \n" +
						"hora, \n" +
						"usuario resource_lid, \n" +
						"tabela, \n" +
						"convenio, \n" +
						"concat(tabela,'_',convenio) insurance_lid, \n" +
						"numeroprontuario user_lid \n" +
						"from t_agendaconsultas \n" +
						"where localprodoctor = ?::integer \n" +
						"and data = ?::date \n" +
						"and hora = ? \n" +
						"and usuario = ?::integer \n" ;
				select_app_stmt = conn.prepareStatement(sql_select_app);
				select_app_stmt.setString(1, jData.get("location_lid").toString().trim());
				select_app_stmt.setString(2, jData.get("app_date").toString().trim());
				select_app_stmt.setString(3,jData.get("app_start_time").toString());
				select_app_stmt.setString(4,jData.get("resource_lid").toString());
				System.out.println(select_app_stmt.toString());
				ResultSet select_app_rs = select_app_stmt.executeQuery();
				// An existing slot at the same location, date, time and resource rejects the
				// booking. The rollback also undoes any patient insert or update made above.
				if (select_app_rs.next()) {
					// return App Lid
					app_lid = select_app_rs.getString("app_lid");
					outputJsonObjDebug.put("App: found app with same lid", app_lid);
					resultData.put("ADD_RESULT", "ERR");
					resultData.put("ERROR_MESSAGE", "App found with same app_lid");
					resultData.put("APP_LID", app_lid);
					resultData.put("USER_LID", user_lid);
					outputJsonObjResult.put("result", "ERR");
					outputJsonObjResult.put("return", resultData);
					outputJsonObjResult.put("msg", "");	
					select_app_rs.close();
					select_app_rs.close();
					// Disconnect and quit
					conn.rollback();
					conn.close();
					return (
			        		(JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
			        		Tools.stringToHex(outputJsonObjResult.toString())
			        	);
				} else {
	        		select_app_rs.close();
					select_app_stmt.close();
				}
				// Insert ?
				if (app_lid ==  "0")  {
					String sql_insert_app   = 
							"insert into t_agendaconsultas ( \n" +
					        "localprodoctor,\n" +
					        "usuario,\n" +
					        "data,\n" +
					        "hora,\n" +
					        "encaixe, confirmado, confirmadosms, consulta, retorno, \n" +
					        "exame, cirurgia, \n" +
					        "compareceu, atrasado, atendimento, examesituacao, atendido, \n" +
					        "nomepaciente, \n" +
					        "numeroprontuario, \n" +
					        "tipotelefone, situacao, naoenviarsms, \n" +
					        "convenio, \n" +
					        "tabela, \n" +
					        "codigoprocprincipal, \n" +
					        "anotacoes, \n" +
					        "telefone \n" +
					        ") values ( \n" +
					        "?::integer, \n" +
					        "?::integer, \n" +
					        "?::date, \n" +
					        "?, \n" +
					        "0,0,0,1,0, \n" +
					        "0,0, \n" +
					        "0,0,0,0,0, \n" +
					        "?, \n" +
					        "?, \n" +
					        "-1,-1,0, \n" +
					        "?::integer, \n"+
					        "?::integer, \n"+
					        "?, \n"+
					        "?, \n"+
					        "? \n"+
					        ") \n";
					PreparedStatement insert_app_stmt = conn.prepareStatement(sql_insert_app);
					insert_app_stmt.setString(1, jData.get("location_lid").toString());
					insert_app_stmt.setString(2, jData.get("resource_lid").toString());
					insert_app_stmt.setString(3, jData.get("app_date").toString());
					insert_app_stmt.setString(4, jData.get("app_start_time").toString());
					insert_app_stmt.setString(5, (jData.get("user_first_name").toString() + " " + jData.get("user_second_name").toString() + " " +  jData.get("user_third_name").toString()).trim());
					insert_app_stmt.setInt(6, user_lid);
					insert_app_stmt.setString(7, jData.get("insurance_lid").toString());
					insert_app_stmt.setString(8, jData.get("aux_activity_table").toString());
					insert_app_stmt.setString(9, jData.get("aux_activity_proc").toString());
					insert_app_stmt.setString(10, "Agendamento realizado pelo Tuotempo");
					// The mobile phone is preferred. The landline is used only when the mobile is
					// empty or absent.
					insert_app_stmt.setString(11, (jData.optString("user_mobile_phone","").isEmpty()? jData.optString("user_landline_phone","") : jData.optString("user_mobile_phone","")));
					System.out.println(insert_app_stmt.toString());
					insert_app_stmt.executeUpdate();
					insert_app_stmt.close();
					
					// Insert H_Agendaconsultas
					String sql_insert_h_app = "insert into h_agendaconsultas ( \n" +
							"  select now(), \n" +
							" ?::integer, \n " + // userlid
							"?::integer, \n" +
							" ag.* \n" +
							"from t_agendaconsultas ag \n" +
							"where \n" + 
							"usuario = ?::integer \n";
					sql_insert_h_app += "and data = ?::date \n" +
							"and hora = ? \n" +
							"and numeroprontuario = ? ) \n " ;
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
					select_app_stmt = null;
					// Check app_lid
					sql_select_app = 
							"select \n" +
							"concat(to_char(data,'DD/MM/YYYY'),'_',replace(hora,':',''),'_',usuario) app_lid, \n" +
							"numeroprontuario user_lid \n" +
							"from t_agendaconsultas \n" +
							"where localprodoctor = ?::integer \n" +
							"and data = ?::date \n" +
							"and hora = ? \n" +
							"and usuario = ?::integer \n" ;
					// The slot is read back so that the response carries the app_lid and patient
					// id as stored.
					select_app_stmt = conn.prepareStatement(sql_select_app);
					select_app_stmt.setString(1, jData.get("location_lid").toString().trim());
					select_app_stmt.setString(2, jData.get("app_date").toString().trim());
					select_app_stmt.setString(3,jData.get("app_start_time").toString());
					select_app_stmt.setString(4,jData.get("resource_lid").toString());
					System.out.println(select_app_stmt.toString());
					select_app_rs = select_app_stmt.executeQuery();
					if (select_app_rs.next()) {
						// return App Lid
						outputJsonObjDebug.put("App: check after add", app_lid);
						resultData.put("ADD_RESULT", "OK");
						resultData.put("ERROR_MESSAGE", "");
						resultData.put("APP_LID", select_app_rs.getString("app_lid"));
						resultData.put("USER_LID", select_app_rs.getString("user_lid"));
						outputJsonObjResult.put("result", "OK");
						outputJsonObjResult.put("return", resultData);
						outputJsonObjResult.put("msg", "");						
					} else {
						outputJsonObjDebug.put("App: check after add", "Not Found");
						resultData.put("ADD_RESULT", "ERR");
						resultData.put("ERROR_MESSAGE", "Not Found After Added");
						resultData.put("APP_LID", "");
						resultData.put("USER_LID", "");
						outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);					
						outputJsonObjResult.put("msg", "");		
					}
					select_app_rs.close();
	        		select_app_stmt.close();
				}
				
				// Assemble Result
				conn.commit();
				conn.close();
				System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
				
			    	return (
			        		(JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
			        		Tools.stringToHex(outputJsonObjResult.toString())
			        	);
		        } catch (SQLException ex) {
		        	// Disconnect and quit
		        	conn.rollback();
					conn.close();					
		        	// Assemble Result
		        	outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
		        	System.out.println(outputJsonObjDebug.toString(4));
		            System.err.println(ex);
		            resultData.put("DELETE_RESULT", "ERR");
		            resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR QUERYING RESULT");
		            outputJsonObjResult.put("return", resultData);
					outputJsonObjResult.put("result", "ERROR");
					outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
		        }   
	     } catch (NamingException ex) {
	    	// Assemble Result
	        outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
	        System.out.println(outputJsonObjDebug.toString(4));
	        System.err.println(ex);
			resultData.put("DELETE_RESULT", "ERR");
			resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR PREPARING TO QUERY");
			outputJsonObjResult.put("return", resultData);
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
	     }		
		return (
        		(JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
        		Tools.stringToHex(outputJsonObjResult.toString())
        	);
	}		
}
