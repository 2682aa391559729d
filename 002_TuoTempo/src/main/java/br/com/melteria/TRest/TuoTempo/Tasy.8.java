package br.com.melteria.TRest.TuoTempo;

import br.com.melteria.TRest.Authenticate;
import br.com.melteria.TRest.TRestAdmin;
import br.com.melteria.TRest.Tools;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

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
import javax.ws.rs.core.MediaType;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST resource for TuoTempo bookings against Tasy tables. It reads the jdbc/TRest_TuoTempo_Tasy
 * data source from JNDI and answers every request with a JSON string.
 */
@SuppressWarnings("deprecation")
@Path("TuoTempo/Tasy")
@Resource(name = "jdbc/TRest_TuoTempo_Tasy")
public class Tasy {
	private static String ClassID = "TuoTempo.Tasy";

	/**
	 * Books an availability slot for a person. It checks credentials and input fields, then either
	 * creates the person with two complement rows or checks an existing one. It then claims the
	 * slot by updating its row and reports the resulting ids. Validation failures return plain
	 * JSON. Database outcomes return hex-encoded JSON.
	 */
	@Path("/addAppointment")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public String addAppointment(@DefaultValue("{}")String inputJsonStr, 
								 @DefaultValue("") @HeaderParam("authorization") String Head_authorization ) 
	throws Exception
	{
		/* Standard Parameters
		 * inputJsonStr - Input JSON
		 * Head_authorization - Autorization Header
		 * ClassID - Id for This Class (@ top of Class) 
		 * MethodID - Name of this Method - Automatic Detection Below
		 * JsonObjClassParameters - Parameters for this Class (defaults to empty JSON Object)
		 * JsonObjMethodParameters - Parameters for this Method (defaults to empty JSON Object)
		 * JsonObjValidateAccess - Results of Access Validation (defaults to empty JSON Object)
		 * JsonObjValidateFilters - Results of Filter Validation (defaults to empty JSON Object)
		 * outputJsonObjDebug - Holds debug info to be returned as a JSON Object 
		 **/
		String MethodID 		= new Object() {}.getClass().getEnclosingMethod().getName();
		// All result holders start as empty objects, so a "has(\"Error\")" test on one that was
		// never filled is false.
		JSONObject inputJsonObj = new JSONObject();
		JSONObject outputJsonObjResult = new JSONObject();
		JSONObject JsonObjClassParameters   = new JSONObject();
		JSONObject JsonObjMethodParameters  = new JSONObject();
		JSONObject JsonObjValidateAccess    = new JSONObject();
		JSONObject JsonObjValidateFilters   = new JSONObject();
		JSONObject outputJsonObjDebug = new JSONObject();
		String Get_login =null;
		String Get_senha =null;
		
/* ******************************************************************************************************* */
/* &PP - Conversion and Formatting Parameters                                                              */
/* ******************************************************************************************************* */		
		/* Get Autorization Header and decode Login and Password */
		try {
			// The Basic header is decoded to "login:password". Only the first two ":"-separated
			// parts are used, so any text after a second ":" is not part of the password.
			String decodedAuth 	= Authenticate.DecodeBasicAuth(Head_authorization);
			String[] authParts 	= decodedAuth.split(":");
			Get_login      		= authParts[0]; 
			Get_senha 	   		= authParts[1]; 
		} catch (org.json.JSONException err) {
				JsonObjValidateAccess.put("Error", "true");
				JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");
				System.out.println(JsonObjValidateAccess.toString(4));
				JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
				return JsonObjValidateAccess.toString();
		    }

		JSONObject aux1_inputJsonObj = new JSONObject();
		try {
			// Only a syntax error in the body is reported here. Missing fields are caught by the
			// filter checks.
			aux1_inputJsonObj  = new JSONObject(inputJsonStr);			
		} catch (org.json.JSONException err) {
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check JSON Input", " ! The Json data you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
			return JsonObjValidateAccess.toString(4);
		    }

		JSONObject aux2_inputJsonObj    = new JSONObject();
		// The request is rewrapped as {"data": <body>, "auth": {"login", "senha"}}, the shape
		// Tools.ValidateAccess reads. The string is rebuilt so that the validation call and the
		// later reparse see the same content.
		inputJsonObj.put("data", aux1_inputJsonObj);
		
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		
		inputJsonObj.put("auth", aux2_inputJsonObj);
		inputJsonStr = inputJsonObj.toString();

/* ******************************************************************************************************* */
/* &VA - Validate User and Password                                                                        */
/* ******************************************************************************************************* */
		JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
		// Any "Error" key from the access check ends the request before parameters or the database
		// are touched.
		if ( JsonObjValidateAccess.has("Error") ) {
			return JsonObjValidateAccess.toString(4);
		}
		/* OK Access */
		outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
		// The combined string is parsed again, so jData below is read from the validated request.
		inputJsonObj= new JSONObject(inputJsonStr);

/* ******************************************************************************************************* */
/* &LP - Load Parameters for Class and Method                                                              */
/* ******************************************************************************************************* */
		JsonObjClassParameters   = TRestAdmin.LoadParamFile(ClassID, "Class");
		outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
		// The class parameter file must load without error. activity_lid_consulta is read from it
		// when a C booking is confirmed.
		if ( JsonObjClassParameters.has("Error") ) { 
			return JsonObjClassParameters.toString(4); 
		}

		JsonObjMethodParameters  = TRestAdmin.LoadParamFile(ClassID, MethodID);
		outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
		if ( JsonObjClassParameters.has("Error") ) { 
			System.out.println(JsonObjClassParameters.toString(4)); 
			return JsonObjClassParameters.toString(4); 
		}

		
/* ******************************************************************************************************* */
/* &IP - Input Parameters                                                                                   */
/* ******************************************************************************************************* */
		String aux_filter = null;
		String aux_filter_value = null;
		String aux_filter_name = null;
		JSONObject jData = inputJsonObj.getJSONObject("data");

		/* Validate Filters */
		try {
		
		/* Required: */
			aux_filter_name = "availability_lid";
			if ( !jData.optString(aux_filter_name).isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				// Every allowed character class is stripped in turn: upper-case letters, digits,
				// "_", "-", ".", ":" and "/". Whatever remains is illegal. Lower-case letters and
				// spaces therefore make the id invalid, and so does any other character.
				aux_filter = aux_filter_value.replaceAll("[A-Z]","");
				aux_filter = aux_filter.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\_","");
				aux_filter = aux_filter.replaceAll("\\-","");
				aux_filter = aux_filter.replaceAll("\\.","");
				aux_filter = aux_filter.replaceAll("\\:","");
				aux_filter = aux_filter.replaceAll("\\/","");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
				/* Process Values */
				String[] aux_app_lid = aux_filter_value.split("_"); 
				// Only two shapes are accepted. A "C" id must split on "_" into exactly six parts:
				// C, agenda, date, time, slot sequence and status. An "E" id must split into
				// exactly five parts: E, agenda, date, start time and status. The date and time
				// land in separate parts because the lookup query below builds its ids with
				// 'DD/MM/YYYY_HH24:MI' for C and 'DD/MM/YYYY' plus '_' plus 'HH24:MI' for E. Any
				// other prefix or part count is reported as Invalid Format.
				if (aux_app_lid[0].equals("C") && aux_app_lid.length == 6)  {
					jData.put("aux_app_tipo", 		aux_app_lid[0]);
					jData.put("aux_app_cd_agenda", 	aux_app_lid[1]);
					jData.put("aux_app_dt_agenda", 	aux_app_lid[2]);
					jData.put("aux_app_hr_agenda", 	aux_app_lid[3]);
					jData.put("aux_app_nr_seq_hora",aux_app_lid[4]);
					jData.put("aux_app_ie_status", 	aux_app_lid[5]);
				} else 
				if (aux_app_lid[0].equals("E") && aux_app_lid.length == 5)  {
					jData.put("aux_app_tipo", 		aux_app_lid[0]);
					jData.put("aux_app_cd_agenda", 	aux_app_lid[1]);
					jData.put("aux_app_dt_agenda", 	aux_app_lid[2]);
					jData.put("aux_app_hr_inicio", 	aux_app_lid[3]);
					jData.put("aux_app_ie_status",	aux_app_lid[4]);
				} else {
						JsonObjValidateFilters.put("Error", "true");
						JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Format");
				}
			} else {
					JsonObjValidateFilters.put("Filter " + aux_filter_name, "Not Set !");
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			aux_filter_name = "activity_lid";
			if ( !jData.optString(aux_filter_name).isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("[A-Z]","");
				aux_filter = aux_filter.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\_","");
				aux_filter = aux_filter.replaceAll("\\.","");
				aux_filter = aux_filter.replaceAll("\\-","");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}

				/* Process Values */
				String[] aux_activity_lid = aux_filter_value.split("_"); 
				if (aux_activity_lid[0].equals("P") && aux_activity_lid.length == 3)  {
					jData.put("aux_activity_tipo", 		aux_activity_lid[0]);
					jData.put("aux_activity_proc", 		aux_activity_lid[1]);
					jData.put("aux_activity_origem", 	aux_activity_lid[2]);
				} else 
				if (aux_activity_lid[0].equals("I") && aux_activity_lid.length == 2)  {
					jData.put("aux_activity_tipo", 		aux_activity_lid[0]);
					jData.put("aux_activity_proc_int", 	aux_activity_lid[1]);
				} else
				if (aux_activity_lid.length == 1) {
					jData.put("aux_activity_consulta", 	aux_activity_lid[0]);
				} else {
						JsonObjValidateFilters.put("Error", "true");
						JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Format");
				}
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, "Not Set !");
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}


			aux_filter_name = "insurance_lid";
			if ( !jData.optString(aux_filter_name).isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				// insurance_lid must be digits only. A number sent as JSON is accepted too,
				// because get(...).toString() turns it into its digit text.
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
					JsonObjValidateFilters.put("Filter " + aux_filter_name, "Not Set !");
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			aux_filter_name = "user_lid";
			/* Check if Empty - Strips whitespaces */
			jData.put(aux_filter_name,jData.optString(aux_filter_name).trim()); 
			if (jData.get(aux_filter_name).equals("null")) {
				/* Replaces the literal string "null" with an empty value */ 
				jData.put(aux_filter_name,""); 
			}

			if ( !jData.optString(aux_filter_name).isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
					JsonObjValidateFilters.put("Filter " + aux_filter_name, "Not Set !");
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			aux_filter_name = "user_first_name";
			if ( !jData.optString(aux_filter_name).isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				// Names may hold only ASCII letters and spaces, so accented letters are reported
				// as Invalid Characters.
				aux_filter = aux_filter_value.replaceAll("[a-zA-Z ]","");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
					JsonObjValidateFilters.put("Filter " + aux_filter_name, "Not Set !");
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}


			aux_filter_name = "user_second_name";
			if ( !jData.optString(aux_filter_name).isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("[a-zA-Z ]","");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
					JsonObjValidateFilters.put("Filter " + aux_filter_name, "Not Set !");
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}


			aux_filter_name = "insurance_lid";
			if ( !jData.optString(aux_filter_name).isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
					JsonObjValidateFilters.put("Filter " + aux_filter_name, "Not Set !");
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}
			
			aux_filter_name = "user_id_number";
			if ( !jData.optString(aux_filter_name).isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				// user_id_number must be digits only. It is compared as-is with nr_cpf in the
				// duplicate checks, while the insert binds it through regexp_replace.
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
					JsonObjValidateFilters.put("Filter " + aux_filter_name, "Not Set !");
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}


			aux_filter_name = "user_date_of_birth";
			if ( !jData.optString(aux_filter_name).isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\/","");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				// The calendar check runs only when nothing but digits and "/" remain. For
				// example, "31/02/1990" passes the character test but fails isDateValid with the
				// dd/MM/yyyy pattern.
				if (aux_filter.length() <= 0) {
					if (!Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") ) {
						JsonObjValidateFilters.put("Error", "true");
						JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Date");
					}
				} else {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
					JsonObjValidateFilters.put("Filter " + aux_filter_name, "Not Set !");
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}
		
/* ****************************************************************** */
/* Error during Filter Validation */
/* ****************************************************************** */
		} catch (JSONException ex) {
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, " ! ERROR VALIDANTING FILTER: " + aux_filter_name);
        } 

		/* Abort on Error */
		System.out.println(JsonObjValidateFilters.toString(4));
		// Any field error stops the request here, after every field has been checked, so the
		// response lists all failing fields at once.
		if ( JsonObjValidateFilters.has("Error") ) {
			JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			System.out.println(JsonObjValidateFilters.toString(4));
			// Callers whose access record carries "Debug" get the whole debug object. Everyone
			// else gets only the filter errors.
			return JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4); 
		}
		/* OK Filters */		
		outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		
/* ******************************************************************************************************* */
/* Result   																								   */
/* ******************************************************************************************************* */
		JSONObject resultData = new JSONObject();
		try {

    		// The data source is looked up in the component's java:comp/env context under the same
    		// name declared in @Resource. A lookup failure lands in the NamingException handler,
    		// where no connection exists yet.
    		Context initContext = new InitialContext();
    		Context envContext  = (Context)initContext.lookup("java:comp/env");
    		javax.sql.DataSource ds = (javax.sql.DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
    		Connection conn = ds.getConnection();
    		

    		try {
    			// Auto-commit is off, so the person rows and the appointment update are one unit
    			// of work. Every error return below rolls back before closing, and only the path
    			// at the end commits.
    			conn.setAutoCommit(false);
    			int user_lid_insert = 0;
    			// An empty user_lid becomes 0, which selects the new-person branch. Filter
    			// validation has already limited a non-empty user_lid to digits.
    			int user_lid = Integer.parseInt(jData.get("user_lid").toString().isEmpty()?"0": jData.get("user_lid").toString());
    			int user_lid_update = 0;
    			int user_lid_update_dup = 0;
				PreparedStatement select_app_stmt = null;
				PreparedStatement insert_app_stmt = null;

    			resultData.put("ADD_RESULT", "");
    			resultData.put("ERROR_MESSAGE", "");
    			resultData.put("APP_LID", "");
    			resultData.put("USER_LID", "");

    			outputJsonObjResult.put("result", "OK");
				outputJsonObjResult.put("return", resultData);
    			outputJsonObjResult.put("msg", "");
    			
		 		/* ****************************************************************************************************** */
		 		/* Check & Insert/Update User*/
		 		/* ****************************************************************************************************** */
		 		if (user_lid == 0) {
			 		/* ****************************************************************************************************** */
			 		/* Adding New User */
			 		/* ****************************************************************************************************** */
	    			outputJsonObjDebug.put("User: user_lid", user_lid);
	    			outputJsonObjDebug.put("User: Inserting User", "");

		 			outputJsonObjDebug.put("User: Checking User id_number and birthdate", "");
					// Before a new person is inserted, an existing match on both birth date and
					// CPF (nr_cpf) stops the request and returns that person's id as USER_LID,
					// instead of creating a duplicate.
					String sql_select_user = ""
				    		+ "select \n"
				    		+ "  pf.cd_pessoa_fisica user_lid, \n"
				    		+ "  pf.nm_pessoa_fisica, \n"
				    		+ "  pf.dt_nascimento, \n"
				    		+ "  pf.nr_cpf \n"
				    		+ "from tasy.pessoa_fisica pf \n"
				    		+ "where 1=1 \n"
				    		+ "and dt_nascimento = to_date(?,'DD/MM/YYYY') \n"
				    		+ "and nr_cpf = ? \n"
				    	;
					PreparedStatement select_user_stmt = conn.prepareStatement(sql_select_user);
					select_user_stmt.setString(1, jData.get("user_date_of_birth").toString());
					select_user_stmt.setString(2, jData.get("user_id_number").toString());
					System.out.println(sql_select_user);
	    			ResultSet select_user_rs = select_user_stmt.executeQuery();
	    			if (select_user_rs.next()) {
	    				user_lid_update = select_user_rs.getInt(1);
		    			outputJsonObjDebug.put("User: found user by  birthdate + user_id_number", user_lid_update);
		    			resultData.put("ADD_RESULT", "ERR");
		    			resultData.put("ERROR_MESSAGE", "User with same  birthdate and id_number already exists");
		    			resultData.put("APP_LID", "");
		    			resultData.put("USER_LID", select_user_rs.getInt("user_lid"));
		    			outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);
		    			outputJsonObjResult.put("msg", "");

		    			select_user_rs.close();
						select_user_stmt.close();
		    			conn.rollback();
		    			conn.close();
		    			
		    			// The result JSON is returned hex-encoded by Tools.stringToHex. In debug
		    			// mode the readable debug JSON is placed in front of it, so a debug
		    			// response is not a single JSON document.
		    			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
	    			}
	    			select_user_rs.close();
					select_user_stmt.close();

					// The insert is wrapped in a PL/SQL block so RETURNING ... INTO can hand the
					// new cd_pessoa_fisica back through out-parameter 11.
					String sql_insert_user = ""
							+ "BEGIN \n"
					+ "insert into tasy.pessoa_fisica ( \n"
							+ "cd_pessoa_fisica, \n"
							+ "nm_pessoa_fisica, \n"
							+ "dt_nascimento, \n"
							+ "nr_ddd_celular, \n"
							+ "nr_telefone_celular, \n"
							+ "ie_sexo,  \n"
							+ "nr_cpf,  \n"
							+ "ie_perm_sms_email, \n"
							+ "ds_observacao, \n"
							+ "ie_tipo_pessoa, \n"
							+ "nm_usuario, \n"
							+ "dt_atualizacao \n"
					+ ") values ( \n"
							+ " tasy.pessoa_fisica_seq.nextval, \n"
							+ " ?, \n" 
							+ " to_date(?,'DD/MM/YYYY'), \n"
							+ " substr(regexp_replace(?,'[^0-9]',''),0,2), \n"
							+ " substr(regexp_replace(?,'[^0-9]',''),3), \n"
							+ " upper(?), \n"
							+ " regexp_replace(?,'[^0-9]',''), \n"
							+ " ?,\n"
							+ " ?,\n"
							+ " ?,\n"
							+ " ?,\n"
							+ " sysdate ) \n"
							+ " RETURNING cd_pessoa_fisica INTO ?; \n"
							+ "END;"
					;		
					CallableStatement insert_user_stmt = conn.prepareCall(sql_insert_user);
					insert_user_stmt.setString(1, (jData.get("user_first_name").toString() + " " + 
							jData.get("user_second_name").toString() + " " + 
							jData.optString("user_third_name")).trim());
					insert_user_stmt.setString(2, jData.get("user_date_of_birth").toString());
					insert_user_stmt.setString(3, jData.optString("user_mobile_phone"));
					insert_user_stmt.setString(4, jData.optString("user_mobile_phone"));
					insert_user_stmt.setString(5, jData.optString("user_gender").toString());
					insert_user_stmt.setString(6, jData.get("user_id_number").toString());
					insert_user_stmt.setString(7, jData.optString("user_privacy").toString());
					insert_user_stmt.setString(8, "Cadastro via TuoTempo");
					insert_user_stmt.setString(9, "2");
					insert_user_stmt.setString(10, "TuoTempo");
					insert_user_stmt.registerOutParameter(11, Types.INTEGER);
					// insert_cnt == 1 and a non-zero generated id are both required. A zero id
					// would link the complement rows and the appointment to no person.
					int insert_cnt = insert_user_stmt.executeUpdate();
					System.out.println(sql_insert_user);
					user_lid_insert = insert_user_stmt.getInt(11);
					if (insert_cnt != 1 || user_lid_insert == 0) {
						outputJsonObjDebug.put("User: Error Registering new User", "");
						resultData.put("ERROR_MESSAGE", "Error Registering new User");
						resultData.put("APP_LID", "");
						resultData.put("USER_LID", jData.get("user_lid").toString());
		    			outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);
		    			outputJsonObjResult.put("msg", "");

		    			insert_user_stmt.close();
		    			conn.rollback();
		    			conn.close();

		    			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
					}
					insert_user_stmt.close();
					
					/*
					 *  Complemento de Endereço 
					 *  Address Complement
					 */

					sql_insert_user = ""
							+ "BEGIN \n"
					+ "insert into tasy.compl_pessoa_fisica ( \n"
							+ "cd_pessoa_fisica, \n"
							+ "nr_sequencia, \n"
							+ "ie_tipo_complemento, \n"
							+ "dt_atualizacao, \n"
							+ "nm_usuario, \n"
							+ "ds_endereco, \n"
							+ "cd_cep, \n"
							+ "nr_ddd_telefone, \n"
							+ "nr_telefone, \n"
							+ "ds_email) values ( \n"
							+ " ?, \n" 
							+ " ?, \n" 
							+ " ?, \n" 
							+ " sysdate, \n"
							+ " ?, \n"
							+ " ?, \n"
							+ " regexp_replace(?,'[^0-9]',''), \n"
							+ " substr(regexp_replace(?,'[^0-9]',''),0,2), \n"
							+ " substr(regexp_replace(?,'[^0-9]',''),3), \n"
							+ " ?); \n"
					+ "END;"
					;		
					insert_user_stmt = conn.prepareCall(sql_insert_user);
					// The address complement is stored as nr_sequencia 1 with ie_tipo_complemento
					// 1. This is the row the later lookup joins as CPFR and the address update
					// targets.
					insert_user_stmt.setString(1, user_lid_insert + "");
					insert_user_stmt.setString(2, "1");
					insert_user_stmt.setString(3, "1");
					insert_user_stmt.setString(4, "TuoTempo");
					insert_user_stmt.setString(5, jData.optString("user_address"));
					insert_user_stmt.setString(6, jData.optString("user_zip_code"));
					insert_user_stmt.setString(7, jData.optString("user_landline_phone"));
					insert_user_stmt.setString(8, jData.optString("user_landline_phone"));
					insert_user_stmt.setString(9, jData.optString("user_email"));
					int insert_2_cnt = insert_user_stmt.executeUpdate();
					System.out.println(sql_insert_user);
					insert_user_stmt.close();

					if (insert_2_cnt != 1) {
						outputJsonObjDebug.put("User: Error Registering User Aditional Info", "");
						resultData.put("ERROR_MESSAGE", "Error Registering User Aditional Info");
						resultData.put("APP_LID", "");
						resultData.put("USER_LID", jData.get("user_lid").toString());
		    			outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);
		    			outputJsonObjResult.put("msg", "");

		    			insert_user_stmt.close();
		    			conn.rollback();
		    			conn.close();

		    			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
					}
					insert_user_stmt.close();

					/*
					 *  Complemento de Contato Principal 
					 *  Main Contact Complement
					 */

					sql_insert_user = ""
							+ "BEGIN \n"
					+ "insert into tasy.compl_pessoa_fisica ( \n"
							+ "cd_pessoa_fisica, \n"
							+ "nr_sequencia, \n"
							+ "ie_tipo_complemento, \n"
							+ "dt_atualizacao, \n"
							+ "nm_usuario, \n"
							+ "nm_contato \n"
					+ ") values ( \n"
							+ " ?, \n" 
							+ " ?, \n" 
							+ " ?, \n" 
							+ " sysdate, \n"
							+ " ?, \n"
							+ " ? ); \n" 
					+ "END;"
					;		
					insert_user_stmt = conn.prepareCall(sql_insert_user);
					// The main-contact complement (mother's name) is stored as nr_sequencia 2 with
					// ie_tipo_complemento 5. The contact-name update uses the same type.
					insert_user_stmt.setString(1, user_lid_insert + "");
					insert_user_stmt.setString(2, "2");
					insert_user_stmt.setString(3, "5");
					insert_user_stmt.setString(4, "TuoTempo");
					insert_user_stmt.setString(5, jData.optString("user_mother_name"));
					int insert_3_cnt = insert_user_stmt.executeUpdate();
					System.out.println(sql_insert_user);

					if (insert_3_cnt != 1) {
						outputJsonObjDebug.put("User: Error Registering User Aditional Info", "");
						resultData.put("ERROR_MESSAGE", "Error Registering User Aditional Info");
						resultData.put("APP_LID", "");
						resultData.put("USER_LID", jData.get("user_lid").toString());
		    			outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);
		    			outputJsonObjResult.put("msg", "");

		    			insert_user_stmt.close();
		    			conn.rollback();
		    			conn.close();

		    			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
					}
					insert_user_stmt.close();
			 		/* ****************************************************************************************************** */
					/* Adding New User End */
			 		/* ****************************************************************************************************** */
		 		} else {
			 		/* ****************************************************************************************************** */
			 		/* User Already Registered */
			 		/* ****************************************************************************************************** */
	    			outputJsonObjDebug.put("User: user_lid", user_lid);
	    			outputJsonObjDebug.put("User: Checking User1", "");
    				// The existing person is loaded by id. Birth date and a combined phone text
    				// are kept in jData under user_found_*. Each phone is shown as "(ddd) number"
    				// only when the number column is not empty.
    				String sql_select_user = ""
    			    		+ "select \n"
    			    		+ "  pf.cd_pessoa_fisica user_lid, \n"
    			    		+ "  to_char(pf.dt_nascimento,'DD/MM/YYYY') dt_nascimento, \n"
    			    		+ "  decode(pf.nr_telefone_celular,'','','(' || pf.NR_DDD_CELULAR || ') ' ||pf.nr_telefone_celular) \n"
    			    		+ "  || ' ' || decode(cpfr.nr_telefone,'','','(' || cpfr.NR_DDD_TELEFONE || ') ' ||cpfr.nr_telefone) \n"
    			    		+ "  || ' ' || decode(cpfc.nr_telefone,'','','(' || cpfc.NR_DDD_TELEFONE || ') ' ||cpfc.nr_telefone ) telefones \n"
    			        	+ "FROM tasy.PESSOA_FISICA PF\n"
    			        	+ "     LEFT JOIN tasy.COMPL_PESSOA_FISICA CPFR on cpfr.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfr.ie_tipo_complemento = 1 \n"
    			        	+ "     LEFT JOIN tasy.COMPL_PESSOA_FISICA CPFC on cpfc.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfc.ie_tipo_complemento = 2 \n"
    			        	+ "where pf.cd_pessoa_fisica = ? "
    			    	;
				PreparedStatement select_user_stmt = conn.prepareStatement(sql_select_user);
				select_user_stmt.setString(1, jData.get("user_lid").toString());
				System.out.println(select_user_stmt.toString());
    			ResultSet select_user_rs = select_user_stmt.executeQuery();
    			if (! select_user_rs.next()) {
	    			outputJsonObjDebug.put("User: not found user_lid", user_lid_update);
	    			resultData.put("ERROR_MESSAGE", "Specified user not found");
	    			resultData.put("APP_LID", "");
	    			resultData.put("USER_LID", jData.get("user_lid").toString());
	    			outputJsonObjResult.put("result", "ERR");
					outputJsonObjResult.put("return", resultData);
	    			outputJsonObjResult.put("msg", "");

	    			select_user_rs.close();
					select_user_stmt.close();
	    			conn.rollback();
	    			conn.close();
	    			
	    			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
    			} 
				System.out.println(select_user_stmt.toString());
    			user_lid_update = select_user_rs.getInt(1);
		    	jData.put("user_found_dt_nascimento", select_user_rs.getString("dt_nascimento"));
		    	jData.put("user_found_telefones", select_user_rs.getString("telefones"));
    			outputJsonObjDebug.put("User: found user_lid", user_lid_update);
    			select_user_rs.close();
				select_user_stmt.close();

    			outputJsonObjDebug.put("User: user_lid", user_lid);
    			outputJsonObjDebug.put("User: Checking User birthdate and id_number", "");
				// The request is rejected if a different person already has the same birth date
				// and CPF, because binding this one would duplicate that identity.
				sql_select_user = ""
			    		+ "select   pf.cd_pessoa_fisica user_lid, \n"
			    		+ "  pf.nm_pessoa_fisica, \n"
			    		+ "  pf.dt_nascimento, \n"
			    		+ "  pf.nr_cpf \n"
			    		+ "from tasy.pessoa_fisica pf \n"
			    		+ "where \n"
			    		+ "cd_pessoa_fisica <> ? \n"
			    		+ "and dt_nascimento = to_date(?,'DD/MM/YYYY') \n"
			    		+ "and nr_cpf = ? \n"
			    	;
				select_user_stmt = conn.prepareStatement(sql_select_user);
				select_user_stmt.setString(1, jData.get("user_lid").toString());
				select_user_stmt.setString(2, jData.get("user_date_of_birth").toString());
				select_user_stmt.setString(3, jData.get("user_id_number").toString());
				System.out.println(sql_select_user);
    			select_user_rs = select_user_stmt.executeQuery();
    			if (select_user_rs.next()) {
	    			user_lid_update_dup = select_user_rs.getInt("user_lid");
	    			outputJsonObjDebug.put("User: found user with same birthdate + id_number", user_lid_update);
	    			resultData.put("ADD_RESULT", "ERR");
	    			resultData.put("ERROR_MESSAGE", "User with same birthdate and id_number already exists");
	    			resultData.put("APP_LID", "");
	    			resultData.put("USER_LID", select_user_rs.getInt("user_lid"));
	    			outputJsonObjResult.put("result", "ERR");
					outputJsonObjResult.put("return", resultData);
	    			outputJsonObjResult.put("msg", "");

	    			select_user_rs.close();
					select_user_stmt.close();
	    			conn.rollback();
	    			conn.close();
	    			
	    			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
    			}
    			select_user_rs.close();
				select_user_stmt.close();

    			outputJsonObjDebug.put("User: user_lid", user_lid);
    			outputJsonObjDebug.put("User: Checking User birthdate and id_number", "");
				// The request is also rejected if the given id exists but its birth date or CPF
				// differs from the request, so an appointment can't be booked under a mismatched
				// person.
				sql_select_user = ""
			    		+ "select   pf.cd_pessoa_fisica user_lid, \n"
			    		+ "  pf.nm_pessoa_fisica, \n"
			    		+ "  pf.dt_nascimento, \n"
			    		+ "  pf.nr_cpf \n"
			    		+ "from tasy.pessoa_fisica pf \n"
			    		+ "where \n"
			    		+ "cd_pessoa_fisica = ? \n"
			    		+ "and (   dt_nascimento <> to_date(?,'DD/MM/YYYY') or \n"
			    		+ "  nr_cpf <> ? \n"
			    		+ ") \n"
			    	;
				select_user_stmt = conn.prepareStatement(sql_select_user);
				select_user_stmt.setString(1, jData.get("user_lid").toString());
				select_user_stmt.setString(2, jData.get("user_date_of_birth").toString());
				select_user_stmt.setString(3, jData.get("user_id_number").toString());
				System.out.println(sql_select_user);
    			select_user_rs = select_user_stmt.executeQuery();
    			if (select_user_rs.next()) {
	    			user_lid_update_dup = select_user_rs.getInt("user_lid");
	    			outputJsonObjDebug.put("User: user_lid does not correspond to user info:  birthdate + id_number", user_lid_update);
	    			resultData.put("ADD_RESULT", "ERR");
	    			resultData.put("ERROR_MESSAGE", "User with same user_lid but different  birthdate + id_number already exists");
	    			resultData.put("APP_LID", "");
	    			resultData.put("USER_LID", select_user_rs.getInt("user_lid"));
	    			outputJsonObjResult.put("result", "ERR");
					outputJsonObjResult.put("return", resultData);
	    			outputJsonObjResult.put("msg", "");

	    			select_user_rs.close();
					select_user_stmt.close();
	    			conn.rollback();
	    			conn.close();
	    			
	    			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
    			}
    			select_user_rs.close();
				select_user_stmt.close();

				/* ****************************************************************************************************** */
				/* Update existing User */
				/* ****************************************************************************************************** */
				if (user_lid_update > 0 && user_lid_update_dup == 0) {
	    			outputJsonObjDebug.put("User: Updating User", user_lid_update);					
	    			String sql_update_user = ""
	    					+ "update tasy.pessoa_fisica set \n"
	    		    		+ "  nr_ddd_celular = substr(regexp_replace(?,'[^0-9]',''),0,2), \n"
	    		    		+ "  nr_telefone_celular = substr(regexp_replace(?,'[^0-9]',''),3), \n"
	    		    		+ "  ie_sexo = ?,  \n"
	    		    		+ "  ie_perm_sms_email = ?, \n"
	    		    		+ "  ds_observacao = ds_observacao||chr(10)||?,  \n"
	    		    		+ "  nm_usuario = ?, \n"
	    					+ "  dt_atualizacao = sysdate \n"
	    					+ " where \n"
	    					+ "   cd_pessoa_fisica = ? \n"
	    			;
	    			System.out.println(sql_update_user);
	    			PreparedStatement update_user_stmt = conn.prepareStatement(sql_update_user);
	    			update_user_stmt.setString(1, jData.optString("user_mobile_phone"));
	    			update_user_stmt.setString(2, jData.optString("user_mobile_phone"));
	    			update_user_stmt.setString(3, jData.optString("user_gender"));
	    			update_user_stmt.setString(4, jData.optString("user_privacy"));
	    			update_user_stmt.setString(5, "Cadastro atualizado via TuoTempo");
	    			update_user_stmt.setString(6, "TuoTempo");
	    			update_user_stmt.setString(7, jData.get("user_lid").toString());
	    			update_user_stmt.close();
	    			System.out.println(sql_update_user);
					/* Endereço */
	    			sql_update_user = ""
	    					+ "update tasy.compl_pessoa_fisica set \n"
	    		    		+ "  ds_endereco = ?, \n"
	    		    		+ "  cd_cep = regexp_replace(?,'[^0-9]',''), \n"
	    		    		+ "  nr_ddd_telefone = substr(regexp_replace(?,'[^0-9]',''),0,2), \n"
	    		    		+ "  nr_telefone = substr(regexp_replace(?,'[^0-9]',''),3), \n"
	    		    		+ "  ds_email = ?, \n"
	    		    		+ "  nm_usuario = ?, \n"
	    					+ "  dt_atualizacao = sysdate \n"
	    					+ " where \n"
	    					+ "   cd_pessoa_fisica = ? \n"
	    					+ "   and ie_tipo_complemento = ? \n"
	    			;
	    			update_user_stmt = conn.prepareStatement(sql_update_user);
	    			update_user_stmt.setString(1, jData.optString("user_address"));
	    			update_user_stmt.setString(2, jData.optString("user_zip_code"));
	    			update_user_stmt.setString(3, jData.optString("user_landline_phone"));
	    			update_user_stmt.setString(4, jData.optString("user_landline_phone"));
	    			update_user_stmt.setString(5, jData.optString("user_email"));
	    			update_user_stmt.setString(6, "TuoTempo");
	    			update_user_stmt.setString(7, jData.get("user_lid").toString());
	    			update_user_stmt.setString(8, "1");
	    			System.out.println(sql_update_user);
	    			update_user_stmt.close();
	    			System.out.println(sql_update_user);
					/* Contato Principal */
	    			sql_update_user = ""
	    					+ "update tasy.compl_pessoa_fisica set \n"
	    		    		+ "  nm_contato = ?, \n"
	    		    		+ "  nm_usuario = ?, \n"
	    					+ "  dt_atualizacao = sysdate \n"
	    					+ " where \n"
	    					+ "   cd_pessoa_fisica = ? \n"
	    					+ "   and ie_tipo_complemento = ? \n"
	    			;
	    			update_user_stmt = conn.prepareStatement(sql_update_user);
	    			update_user_stmt.setString(1, jData.optString("user_mother_name"));
	    			update_user_stmt.setString(2, "TuoTempo");
	    			update_user_stmt.setString(3, jData.get("user_lid").toString());
	    			update_user_stmt.setString(4, "5");
	    			update_user_stmt.close();
	    			System.out.println(sql_update_user);

	    			outputJsonObjDebug.put("User: updated user_lid", user_lid_update);					
				}
		 		/* ****************************************************************************************************** */
		 		/* User Already Registered End */
		 		/* ****************************************************************************************************** */
		 		}
	 		

		 		/* ****************************************************************************************************** */
		 		/* Check & Insert Appointment*/
		 		/* ****************************************************************************************************** */
				String sql_select_app = null;
				String sql_insert_app = null;
				String app_lid = "0";
				String nr_sequencia = null;
/* ****************************************************************************************************** */
/*	Updating Consulta existing appointment																*/
/*	Updating Exame existing appointment																	*/
/***************************************************************************************************** */
    			outputJsonObjDebug.put("App", jData.get("availability_lid").toString());
    			outputJsonObjDebug.put("User: Checking User name and birthdate", "");
	    		// This query rebuilds availability ids in the same "_"-separated format the caller
	    		// sent, so ag.app_lid = ? is an exact string match. Any change to the to_char
	    		// masks here must stay in step with the part counts checked for availability_lid.
	    		// Only slots in status 'L' match, so a slot already taken is reported as "not
	    		// found or already in use".
	    		sql_select_app = ""
    			+ "select \n"
    			+ "ag.tipo_agenda, \n"
    			+ "ag.cd_agenda, \n"
    			+ "to_char(ag.dt_agenda,'DD/MM/YYYY') dt_agenda, \n"
    			+ "ag.nr_sequencia nr_sequencia, \n"
    			+ "ag.app_lid app_lid, \n"
    			+ "a.cd_estabelecimento, \n"
    			+ "ag.user_lid, \n"
    			+ "a.ie_feriado, \n"
    			+ "a.ie_gerar_sobra_horario from \n"
    			+ "  ( select\n"
    			+ "      'C' TIPO_AGENDA,\n"
    			+ "      agc.cd_agenda CD_AGENDA,\n"
    			+ "      agc.dt_agenda DT_AGENDA, \n"
    			+ "      agc.nr_sequencia NR_SEQUENCIA,\n"
    			+ "      'C_'||agc.CD_AGENDA||'_'||to_char(agc.DT_AGENDA,'DD/MM/YYYY_HH24:MI')||'_'||agc.NR_SEQ_HORA||'_'||agc.IE_STATUS_AGENDA APP_LID, \n"
    			+ "      agc.cd_pessoa_fisica USER_LID,\n"
    			+ "      agc.ie_status_agenda STATUS \n"
    			+ "    from tasy.agenda_consulta agc \n"
    			+ "    union\n"
    			+ "    select\n"
    			+ "      'E' TIPO_AGENDA,\n"
    			+ "      agp.cd_agenda CD_AGENDA,\n"
    			+ "      agp.dt_agenda DT_AGENDA, \n"
    			+ "      agp.nr_sequencia NR_SEQUENCIA,\n"
    			+ "      'E_'||agp.CD_AGENDA||'_'||to_char(agp.DT_AGENDA,'DD/MM/YYYY')||'_'||to_char(agp.HR_INICIO,'HH24:MI')||'_'||agp.IE_STATUS_AGENDA APP_LID, \n"
    			+ "      agp.cd_pessoa_fisica user_lid, \n"
    			+ "      agp.ie_status_agenda STATUS \n"
    			+ "    from tasy.agenda_paciente agp \n"
    			+ "  ) ag \n"
    			+ "  left join tasy.agenda a on a.cd_agenda = ag.cd_agenda \n"
    			+ "where \n"
    			+ "  ag.status = 'L' \n"
    			+ "  and ag.cd_agenda = ? \n"
    			+ "  and ag.app_lid = ? \n"
    		;
    		// The first parameter narrows the union by agenda before the string comparison.
    		// aux_app_cd_agenda was set during filter validation and exists only when
    		// availability_lid had a valid shape.
    		select_app_stmt = conn.prepareStatement(sql_select_app);
			select_app_stmt.setString(1, jData.get("aux_app_cd_agenda").toString());
			select_app_stmt.setString(2, jData.get("availability_lid").toString());
			System.out.println(sql_select_app);
			nr_sequencia = null;
			ResultSet select_app_rs = select_app_stmt.executeQuery();
			// No matching free slot means nothing has been written for the appointment yet. A
			// person inserted earlier in this request is discarded by the rollback.
			if (! select_app_rs.next()) {
    			outputJsonObjDebug.put("Availability: not found ", jData.get("availability_lid").toString());
    			resultData.put("ADD_RESULT", "ERR");
    			resultData.put("ERROR_MESSAGE", "Availability not found or already in use");
    			resultData.put("APP_LID", jData.get("availability_lid").toString());
    			resultData.put("USER_LID", jData.get("user_lid").toString());
    			outputJsonObjResult.put("result", "ERR");
				outputJsonObjResult.put("return", resultData);
    			outputJsonObjResult.put("msg", "");

    			select_app_rs.close();
    			select_app_rs.close();
    			conn.rollback();
    			conn.close();
    			
    			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
			} 
			app_lid = select_app_rs.getString("app_lid");
			nr_sequencia = select_app_rs.getString("nr_sequencia");
			outputJsonObjDebug.put("Availability: found", app_lid);
			select_app_rs.close();
			select_app_stmt.close();

			// nr_sequencia is the row key in agenda_consulta or agenda_paciente that the booking
			// overwrites. The update sets ie_status_agenda to 'N', and the follow-up select looks
			// for that exact status to confirm the write took effect.
			if (nr_sequencia != null) {
				sql_insert_app = null;
				if (jData.get("aux_app_tipo").equals("C")) {				
					sql_insert_app = ""
							+ "update tasy.agenda_consulta set \n"
							+ "cd_convenio         = ?,  \n"
							+ "cd_usuario_convenio = ?, \n"
							+ "nm_paciente         = ?, \n"
							+ "nr_telefone         = ?, \n"
							+ "dt_nascimento_pac   =  to_date(?,'DD/MM/YYYY'), \n"
							+ "ie_status_agenda    = ?, \n"
							+ "cd_pessoa_fisica    = ?, \n"
							+ "nm_usuario          = 'TuoTempo', \n"
							+ "nm_usuario_origem   = 'TuoTempo' \n"
							+ "where nr_sequencia  = ?  \n"
				;
					insert_app_stmt = conn.prepareStatement(sql_insert_app);
					insert_app_stmt.setString(1, jData.get("insurance_lid").toString());
					insert_app_stmt.setString(2, jData.get("insurance_number").toString());
					insert_app_stmt.setString(3, (jData.get("user_first_name").toString() + " " + 
							jData.get("user_second_name").toString() + " " + 
							jData.optString("user_third_name")).trim());
					insert_app_stmt.setString(4, jData.optString("user_landline_phone") + " " + jData.optString("user_mobile_phone"));
					insert_app_stmt.setString(5, jData.get("user_date_of_birth").toString());
					insert_app_stmt.setString(6, "N");
					// A freshly inserted person takes precedence. Otherwise the caller's user_lid
					// is used, which the checks above have already matched to birth date and id
					// number.
					insert_app_stmt.setString(7, (user_lid_insert > 0 ? user_lid_insert + "" :  jData.get("user_lid").toString()));
					insert_app_stmt.setString(8, nr_sequencia);
			    	System.out.println(sql_insert_app);
			    	System.out.println(insert_app_stmt);
			    	insert_app_stmt.executeUpdate();
					insert_app_stmt.close();
					select_app_stmt = null;

			    	// The returned C id is built from the row sequence plus activity_lid_consulta
			    	// from the class parameter file. That value is joined straight into the SQL
			    	// text rather than bound, so it has to come from that file.
			    	sql_select_app = ""
	    					+ "select     'C_'||agc.nr_sequencia || '_' || '" + JsonObjClassParameters.get("activity_lid_consulta").toString() +"' APP_LID, \n"
	    					+ "    cd_pessoa_fisica USER_LID \n"
	    					+ "from tasy.agenda_consulta agc \n"
	    					+ "where 1=1 "
	    					+ "  and ie_status_agenda    = ? \n"
	    					+ "  and nr_sequencia        = ? \n"
				;
			    	select_app_stmt = conn.prepareStatement(sql_select_app);
			    	select_app_stmt.setString(1, "N");
			    	select_app_stmt.setString(2, nr_sequencia);
			    	System.out.println(sql_select_app);
			    	select_app_rs = select_app_stmt.executeQuery();
			    	// If the re-read finds no row with status 'N' under this sequence, the update
			    	// did not take effect, and the whole request, including any new person, is
			    	// rolled back.
			    	if (! select_app_rs.next() ) {
				    	outputJsonObjDebug.put("App: check after add", "Not Found");
		    			resultData.put("ADD_RESULT", "ERR");
		    			resultData.put("ERROR_MESSAGE", "Appointment Not Found after Added");
		    			resultData.put("APP_LID", "");
		    			resultData.put("USER_LID", "");
		    			outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);
		    			outputJsonObjResult.put("msg", "");
		    			
		    			conn.rollback();
		    			conn.close();
		    			
		    			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
			    	}

			    	outputJsonObjDebug.put("App: check after add", app_lid);
	    			resultData.put("ADD_RESULT", "OK");
	    			resultData.put("ERROR_MESSAGE", "");
	    			resultData.put("APP_LID", select_app_rs.getString("app_lid"));
	    			resultData.put("USER_LID", select_app_rs.getString("user_lid"));
	    			outputJsonObjResult.put("result", "OK");
	    			outputJsonObjResult.put("return", resultData);
	    			outputJsonObjResult.put("msg", "");
	    			
	    			select_app_rs.close();
			    	select_app_stmt.close();
				} else if (jData.get("aux_app_tipo").equals("E")) {
	    			select_app_rs.close();
	    			select_app_stmt.close();
					
					sql_insert_app = ""
							+ "update tasy.agenda_paciente set \n"
							+ "cd_convenio         = ?, \n"
							+ "cd_usuario_convenio = ?, \n"
							+ "nm_paciente         = ?, \n"
							+ "nr_telefone         = ?, \n"
							+ "dt_nascimento_pac   =  to_date(?,'DD/MM/YYYY'), \n"
							+ "ie_status_agenda    = ?, \n"
							+ "cd_procedimento     = ?, \n"
							+ "ie_origem_proced    = ?, \n"
							+ "nr_seq_proc_interno = ?, \n"
							+ "cd_pessoa_fisica    = ?,  \n"
							+ "nm_usuario          = 'TuoTempo', \n"
							+ "nm_usuario_origem   = 'TuoTempo' \n"
							+ "where nr_sequencia  = ?  \n"
				;
					insert_app_stmt = conn.prepareStatement(sql_insert_app);
					insert_app_stmt.setString(1, jData.get("insurance_lid").toString());
					insert_app_stmt.setString(2, jData.get("insurance_number").toString());
					insert_app_stmt.setString(3, (jData.get("user_first_name").toString() + " " + 
							jData.get("user_second_name").toString() + " " + 
							jData.optString("user_third_name")).trim());
					insert_app_stmt.setString(4, jData.get("user_landline_phone").toString() + " " + jData.get("user_mobile_phone").toString());
					insert_app_stmt.setString(5, jData.get("user_date_of_birth").toString());
					insert_app_stmt.setString(6, "N");
					// Only one activity form is stored. A "P" activity fills cd_procedimento and
					// ie_origem_proced. An "I" activity fills nr_seq_proc_interno. The unused
					// columns are bound as null. A bare single-part activity id sets neither
					// column.
					insert_app_stmt.setString(7, (jData.get("aux_activity_tipo").equals("P") ? jData.get("aux_activity_proc").toString()  : null));
					insert_app_stmt.setString(8, (jData.get("aux_activity_tipo").equals("P") ? jData.get("aux_activity_origem").toString() : null));
					insert_app_stmt.setString(9, (jData.get("aux_activity_tipo").equals("I") ? jData.get("aux_activity_proc_int").toString() : null));
					insert_app_stmt.setString(10, (user_lid_insert > 0 ? user_lid_insert + "" :  jData.get("user_lid").toString()));
					insert_app_stmt.setString(11, nr_sequencia);
			    	System.out.println(sql_insert_app);
			    	System.out.println(insert_app_stmt);
			    	insert_app_stmt.executeUpdate();
					insert_app_stmt.close();
					select_app_stmt = null;

					   // The E id reported back depends on which activity column is set. With an
					   // internal procedure it becomes E_<seq>_I_<proc_int>. Otherwise it becomes
					   // E_<seq>_P_<procedure>_<origin>. The inner join to procedimento means a
					   // row with neither column set is not found, which is reported as
					   // "Appointment Not Found after Added".
					   sql_select_app = 
					    		"select     'E_'||agp.nr_sequencia || '_' || decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno)  APP_LID,\n"
					        	+ "    cd_pessoa_fisica USER_LID \n"
					        	+ "from tasy.agenda_paciente agp \n"
					        	+ "  left join tasy.proc_interno pi on pi.nr_sequencia = agp.nr_seq_proc_interno \n"
					        	+ "  inner join tasy.procedimento p on \n"
					        	+ "    (agp.nr_seq_proc_interno is null and agp.cd_procedimento is not null and \n"
					        	+ "       p.cd_procedimento = agp.cd_procedimento AND p.ie_origem_proced = agp.ie_origem_proced) \n"
					        	+ "    or \n"
					        	+ "    (agp.nr_seq_proc_interno is not null and \n"
					        	+ "     pi.nr_sequencia is not null and \n"
					        	+ "       p.cd_procedimento = pi.cd_procedimento AND p.ie_origem_proced = pi.ie_origem_proced)\n"
					        	+ "where 1=1 "
					        	+ "  and agp.ie_status_agenda    = ? \n"
					        	+ "  and agp.nr_sequencia        = ? \n"
					    ;
					   select_app_stmt = conn.prepareStatement(sql_select_app);
					   select_app_stmt.setString(1, "N");
					   select_app_stmt.setString(2, nr_sequencia);
					   System.out.println(sql_select_app);
					   select_app_rs = select_app_stmt.executeQuery();
				    	if (! select_app_rs.next() ) {
					    	outputJsonObjDebug.put("App: check after add", "Not Found");
			    			resultData.put("ADD_RESULT", "ERR");
			    			resultData.put("ERROR_MESSAGE", "Appointment Not Found after Added");
			    			resultData.put("APP_LID", "");
			    			resultData.put("USER_LID", "");
			    			outputJsonObjResult.put("result", "ERR");
							outputJsonObjResult.put("return", resultData);
			    			outputJsonObjResult.put("msg", "");
			    			
			    			conn.rollback();
			    			conn.close();
			    			
			    			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
				    	}

				    	outputJsonObjDebug.put("App: check after add", app_lid);
		    			resultData.put("ADD_RESULT", "OK");
		    			resultData.put("ERROR_MESSAGE", "");
		    			resultData.put("APP_LID", select_app_rs.getString("app_lid"));
		    			resultData.put("USER_LID", select_app_rs.getString("user_lid"));
		    			outputJsonObjResult.put("result", "OK");
	    				outputJsonObjResult.put("return", resultData);
		    			outputJsonObjResult.put("msg", "");
		    			
		    			select_app_rs.close();
				    	select_app_stmt.close();
				}

			}

    			// This is the only commit. It runs after the appointment was updated and re-read
    			// with status 'N'. If aux_app_tipo is neither C nor E, nothing is written to the
    			// agenda, yet this still commits and returns the default OK result.
    			conn.commit();
    			conn.close();
    		
    			System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
				return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
    		}catch(SQLException ex) {
   			 outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
   			 System.out.println(outputJsonObjDebug.toString(4));
   			 System.err.println(ex);
   			 resultData.put("DELETE_RESULT", "ERR");
   			 resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR QUERYING RESULT");
   			 outputJsonObjResult.put("return", resultData);
   			 outputJsonObjResult.put("result", "ERROR");
   			 outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
   			 conn.rollback();
   			 conn.close();
   			 return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
   	    	}
		} catch(javax.naming.NamingException ex) {
			 outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
			 System.out.println(outputJsonObjDebug.toString(4));
			 System.err.println(ex);
			 resultData.put("DELETE_RESULT", "ERR");
			 resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR PREPARING TO QUERY");
			 outputJsonObjResult.put("return", resultData);
			 outputJsonObjResult.put("result", "ERROR");
			 outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
			 return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
		}
	}
}
