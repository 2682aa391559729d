package br.com.melteria.TRest.TuoTempo;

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

@Path("TuoTempo/Tasy")
@Resource(name="jdbc/TRest_TuoTempo_Tasy")
public class Tasy {
	
	private static String ClassID = "TuoTempo.Tasy";

	@Path("/cancelAppointment")
    @POST 
    @Produces("application/json")
    public String cancelAppointment(
			@DefaultValue("{}") String inputJsonStr,
			@DefaultValue("") @HeaderParam("authorization") String Head_authorization
			) throws Exception {
		// The anonymous class yields the enclosing method's name, "cancelAppointment". It is used
		// as the access key and as the name of the method parameter file.
		String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();
		/* Variable Declaration */
		JSONObject inputJsonObj 				= new JSONObject();
		JSONObject outputJsonObjResult 			= new JSONObject();
		JSONObject JsonObjClassParameters 		= new JSONObject();
		JSONObject JsonObjMethodParameters 		= new JSONObject();
		JSONObject JsonObjValidateAccess 		= new JSONObject();
		JSONObject JsonObjValidateFilters 		= new JSONObject();
		JSONObject outputJsonObjDebug 			= new JSONObject();
		String Get_login 				= null;
		String Get_senha 				= null;
		
		/* Validate Authentication Credentials*/
		try {
			String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
			// Only the text before the first ":" becomes the login, and only the text between the
			// first and second ":" becomes the password.
			String[] authParts = decodedAuth.split(":");
			Get_login = authParts[0];
			Get_senha = authParts[1];
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access"," ! ERROR VALIDANTING ACCESS");
	        return JsonObjValidateAccess.toString();
		}
		
		/* Validate inputJsonStr data  */
		JSONObject aux1_inputJsonObj = new JSONObject(); 
		try {
			aux1_inputJsonObj = new JSONObject(inputJsonStr); 
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check JSON Input", " ! The Json data you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access"," ! ERROR VALIDANTING ACCESS");
	        return JsonObjValidateAccess.toString(4);
		}
		JSONObject aux2_inputJsonObj = new JSONObject(); 
		// The body is rewrapped as {"data": body, "auth": {login, senha}} because
		// Tools.ValidateAccess receives this combined string.
		inputJsonObj.put("data", aux1_inputJsonObj);
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		inputJsonObj.put("auth", aux2_inputJsonObj);
		inputJsonStr = inputJsonObj.toString();
		/* Validate Access*/
		JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));
		// Any "Error" key from access validation ends the request before parameters are loaded.
		if(JsonObjValidateAccess.has("Error")) {
			return JsonObjValidateAccess.toString(4);
		} else {
			outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);
		}
		
		/* inputJsonStr Data */
			inputJsonObj = new JSONObject(inputJsonStr);
		
		/* Load Class Parameters */
			JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");		
			outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
			// Class parameters must load first, since activity_lid_consulta from them is embedded
			// in the query's APP_LID.
			if(JsonObjClassParameters.has("Error")) {
				return JsonObjClassParameters.toString(4);
			}
			
		/* Load Method Parameters */
			JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);		
			outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
			if(JsonObjMethodParameters.has("Error")) {
				System.out.println(JsonObjMethodParameters.toString(4));
				return JsonObjMethodParameters.toString(4);
			}		

		/* Validate Filters */
			
			/*Variable Declaration*/
			String aux_filter = null;
			String aux_filter_value = null;
			String aux_filter_name = null;
			/* Get JSON Data Object */
			JSONObject jData = inputJsonObj.getJSONObject("data");
			/* VALIDATE FILTERS */
			try {
				/* app_lid */
				aux_filter_name = "app_lid";
				// jData.get throws JSONException when the key is absent, and the catch below turns
				// that into a filter error. So both keys must be present, while an empty value is
				// only reported as "Not Set".
				if(!jData.get(aux_filter_name).toString().isEmpty()) {
					aux_filter_value = jData.get(aux_filter_name).toString();
					// These replacements strip every character the id may contain: uppercase
					// letters, digits, "_", "-", ".", ":" and "/". Anything left over means a
					// character outside that set. The format check below still runs, so both
					// errors can be reported together.
					aux_filter = aux_filter_value.replaceAll("[A-Z]", "");
					aux_filter = aux_filter.replaceAll("\\d+", "");
					aux_filter = aux_filter.replaceAll("\\_", "");
					aux_filter = aux_filter.replaceAll("\\-", "");
					aux_filter = aux_filter.replaceAll("\\.", "");
					aux_filter = aux_filter.replaceAll("\\:", "");
					aux_filter = aux_filter.replaceAll("\\/", "");
					JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value);
					if(aux_filter.length() > 0) {
						JsonObjValidateFilters.put("Error","true"); 
						JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
					}
					// The format check uses the original value, not the stripped one.
					String[] aux_app_lid = aux_filter_value.split("_");
					// A "C" id splits into three parts, e.g. "C_123_X" gives C, 123, X, matching
					// the APP_LID built in the query. An "E" id has four parts when it names an
					// internal procedure ("E_123_I_9") and five when it names a procedure and
					// origin ("E_123_P_40_1"). Only the type and sequence are kept for the lookup.
					if(aux_app_lid[0].equals("C") && aux_app_lid.length == 3) {
						jData.put("aux_app_tipo", aux_app_lid[0]);
						jData.put("aux_app_nr_sequencia", aux_app_lid[1]);						
					} else if(aux_app_lid[0].equals("E") && (aux_app_lid.length == 4 || aux_app_lid.length == 5)) {
						jData.put("aux_app_tipo", aux_app_lid[0]);
						jData.put("aux_app_nr_sequencia", aux_app_lid[1]);						
					} else {
						JsonObjValidateFilters.put("Error","true"); 
						JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Format");						
					}
				} else {
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");
				}
				/* Patient ID */
				aux_filter_name = "user_lid";
				if(!jData.get(aux_filter_name).toString().isEmpty()) {
					aux_filter_value = jData.get(aux_filter_name).toString();

					// The patient id may contain digits only, so any remaining character fails the
					// filter.
					aux_filter = aux_filter_value.replaceAll("\\d+", "");
					JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value);
					if(aux_filter.length() > 0) {
						JsonObjValidateFilters.put("Error","true"); 
						JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
					}
				} else {
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");
				}
			} catch (JSONException ex) {
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);
			}

			System.out.println(JsonObjValidateFilters.toString(4));
			
			// When a "Debug" key is present in the access result, the whole debug object is
			// returned instead of only the filter result.
			if(JsonObjValidateFilters.has("Error")) {
				JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");	        	
		    	outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
	    		System.out.println(JsonObjValidateFilters.toString(4));
	    		return JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : 
	    			JsonObjValidateFilters.toString(4);
			} else {
				outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			}
	        
		 /* Preparing DATABASE CONNECTION */
			JSONObject resultData 			= new JSONObject();
	
	        try {
	        	Context initContext = new InitialContext();
	    	    Context envContext  = (Context)initContext.lookup("java:comp/env");
	    	    DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
	    	    Connection conn = ds.getConnection();
	    	  
	    	    // The query excludes rows with status 'C' and rebuilds APP_LID in the same shape
	    	    // the client sends. An already cancelled or mismatched appointment therefore
	    	    // yields no row.
	    	    String sql1 = 
	    	    		"select \n" + 
	    	    		"ag.tipo_agenda, \n" +
	    	    		"ag.cd_agenda, \n" + 
	    	    		"to_char(ag.dt_agenda,'DD/MM/YYYY') dt_agenda, \n" + 
	    	    		"ag.nr_sequencia, \n" +  
	    	    		"ag.app_lid app_lid, \n" + 
	    	    		"a.cd_estabelecimento, \n" + 
	    	    		"ag.user_lid, \n" + 
	    	    		"a.ie_feriado, \n" +
	    	    		"a.ie_gerar_sobra_horario from \n" + 	 
	    	    		  "  ( select\n" +
	    	    			  "      'C' TIPO_AGENDA,\n" + 			
	    	    			  "      agc.cd_agenda CD_AGENDA,\n" + 	
	    	    			  "      agc.dt_agenda DT_AGENDA, \n" + 	
	    	    			  "      agc.nr_sequencia NR_SEQUENCIA,\n" + 	 
	    	    			  "      'C_'||agc.nr_sequencia||'_'||'"+JsonObjClassParameters.get("activity_lid_consulta").toString()+"' APP_LID,\n" +
	    	    			  "      agc.cd_pessoa_fisica USER_LID,\n" + 	
	    	    			  "      agc.ie_status_agenda STATUS \n" +
	    	    			
	    	    			"    from tasy.agenda_consulta agc \n" + 	
	    	    			"    union\n" + 
	    	    			"    select\n" +  	
	    	    			"      'E' TIPO_AGENDA,\n" + 
	    	    			"      agp.cd_agenda CD_AGENDA,\n" + 	
	    	    			"      agp.dt_agenda DT_AGENDA, \n" + 	
	    	    			"      agp.nr_sequencia NR_SEQUENCIA,\n" + 
	    	    			"      'E_'||agp.nr_sequencia || '_' || decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno)  APP_LID,\n" +
	    	    			"      agp.cd_pessoa_fisica user_lid, \n" + 
	    	    			"      agp.ie_status_agenda STATUS \n" +
	    	    			"    from tasy.agenda_paciente agp \n" + 	
	    	    			"    left join tasy.proc_interno pi on pi.nr_sequencia = agp.nr_seq_proc_interno \n" + 	
	    	    			"    inner join tasy.procedimento p on \n" + 	
	    	    			"      (agp.nr_seq_proc_interno is null and agp.cd_procedimento is not null and \n" + 	
	    	    			"         p.cd_procedimento = agp.cd_procedimento AND p.ie_origem_proced = agp.ie_origem_proced) \n" + 	
	    	    			"      or \n" + 	
	    	    			"      (agp.nr_seq_proc_interno is not null and \n" + 	
	    	    			"       pi.nr_sequencia is not null and \n" + 	
	    	    			"         p.cd_procedimento = pi.cd_procedimento AND p.ie_origem_proced = pi.ie_origem_proced)\n" + 	
	    	    			"    ) ag \n" + 
	    	    			"  left join tasy.agenda a on a.cd_agenda = ag.cd_agenda \n" + 
	    	    			"where \n" +
	    	    			"  ag.status <> 'C' \n" + 
	    	    			"  and ag.nr_sequencia = ? \n" +
	    	    			"  and ag.user_lid = ? \n" +
	    	    			"  and ag.app_lid = ? \n";
	    	    
		        PreparedStatement statement = conn.prepareStatement(sql1);	        
	        
		        // The sequence bound here is the one taken from app_lid during filtering, not a
		        // separate input field.
		        statement.setString(1, jData.get("aux_app_nr_sequencia").toString());
		        statement.setString(2, jData.get("user_lid").toString());
		        statement.setString(3, jData.get("app_lid").toString());
		        
		        System.out.println(sql1);
		        ResultSet rs = statement.executeQuery();
		        
		        JSONArray rsJsonArr = new JSONArray();
		        JSONObject rsJsonObject = new JSONObject();
		        rsJsonArr = Rs2Json.convertToJSON(rs);
		        rs.close();
		        // Rs2Json output is read as an array of row objects, and only a single-row result
		        // is accepted.
		        if(rsJsonArr.length() == 1) {
		        	rsJsonObject = rsJsonArr.getJSONObject(0);
		        }	        
		        
		        // This matches only when the query returned exactly one row. Otherwise
		        // rsJsonObject stays empty, optString yields "", and the request falls to the "NOT
		        // FOUND OR ALREADY CANCELED" branch.
		        if(rsJsonObject.optString("app_lid").equals(jData.get("app_lid").toString()) &&
		        	rsJsonObject.optString("user_lid").equals(jData.get("user_lid").toString())) {
		        	resultData.put("APP_LID", rsJsonObject.optString("app_lid").toString());
		        	resultData.put("USER_LID", rsJsonObject.optString("user_lid").toString());
		        	
		        	/* Running Consultas - Procedimentos */
		        	conn.setAutoCommit(false);
		        	PreparedStatement cancel_statement = null;
		        	// The block differs by agenda type. "C" calls alterar_status_agecons and
		        	// HORARIO_LIVRE_CONSULTA, anything else calls alterar_status_agenda and
		        	// GERAR_HORARIO_AGENDA_EXAME. Both end with ALTERAR_STATUS_AGENDA_REGRA.
		        	String sql3 = "declare \n" +
		        		"DS_RETORNO_P varchar2(64); \n" +
		        		"BEGIN \n" + 
		        		(rsJsonObject.optString("tipo_agenda").equals("C") ? 
			        		"  tasy.alterar_status_agecons(?,?,'C',?,'','N','TuoTempo',''); \n" + 	
			        		"  tasy.HORARIO_LIVRE_CONSULTA(" + 
			        			rsJsonObject.optString("cd_estabelecimento").toString() + "," + 
			        			rsJsonObject.optString("cd_agenda").toString() + ",'" +
			        			rsJsonObject.optString("ie_feriado").toString() + "',to_date('" + 
			        			rsJsonObject.optString("dt_agenda").toString() + "','DD/MM/YYYY'), 'TuoTempo','S','" +
			        			rsJsonObject.optString("ie_gerar_sobra_horario").toString() + "','N',0,DS_RETORNO_P); \n"
		        		:
			        		"  tasy.alterar_status_agenda(?,?,'C',?,'','N','TuoTempo'); \n" +
			        		"  tasy.GERAR_HORARIO_AGENDA_EXAME(" + 
		        				rsJsonObject.optString("cd_estabelecimento").toString() + "," + 
			        			rsJsonObject.optString("cd_agenda").toString() + ",to_date('" +
			        			rsJsonObject.optString("dt_agenda").toString() + "','DD/MM/YYYY'),'TuoTempo'); \n ") +
		        		"  tasy.ALTERAR_STATUS_AGENDA_REGRA(?,'A');\n" +
		        		"END;\n";
		        	
	 	            cancel_statement = conn.prepareCall(sql3);
	 	           
	 	            // The bind order follows the placeholders in sql3. The first three belong to
	 	            // the status-change call (agenda, sequence, cancel reason from the method
	 	            // parameters), and the fourth belongs to ALTERAR_STATUS_AGENDA_REGRA
	 	            // (establishment).
	 	            cancel_statement.setString(1, rsJsonObject.optString("cd_agenda").toString());
	 	            cancel_statement.setString(2, rsJsonObject.optString("nr_sequencia").toString());
	 	            cancel_statement.setString(3, JsonObjMethodParameters.get("cd_motivo_cancelamento").toString());
	 	            cancel_statement.setString(4, rsJsonObject.optString("cd_estabelecimento").toString());
	 	       
	 	            System.out.println(sql3);
	 	            System.out.println(cancel_statement.toString());
	 	           
	 	            cancel_statement.executeUpdate();
	 	           
	 	            conn.commit();
		        	
		        	resultData.put("CANCEL_RESULT", "OK");
		        	resultData.put("ERROR_MESSAGE", "");
		        } else {
		        	// A failed match still returns result "OK", and the failure is carried only in
		        	// CANCEL_RESULT and ERROR_MESSAGE.
		        	resultData.put("APP_LID", "");
		        	resultData.put("USER_LID", "");
		        	resultData.put("CANCEL_RESULT", "ERR");
		        	resultData.put("ERROR_MESSAGE", "APP_LID NOT FOUND OR ALREADY CANCELED");
		        }		        
		        // Final output
		        outputJsonObjResult.put("result", "OK");
		        outputJsonObjResult.put("return", resultData);
		        outputJsonObjResult.put("msg", "");
		        
		        // Close Connection
				conn.close();
		
		        System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
		        // In debug mode the readable debug JSON is prepended to the result, which is
		        // passed through Tools.stringToHex.
		        return ( (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")  +
		        	Tools.stringToHex(outputJsonObjResult.toString()));
		        
	        } catch (NamingException ex) {
	        	// A failed JNDI lookup of jdbc/TRest_TuoTempo_Tasy lands here. It is reported with
	        	// result "ERROR" in the same output format.
	        	outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
				System.out.println(outputJsonObjDebug.toString(4));
				System.err.println(ex);
				resultData.put("CANCEL_RESULT", "ERR");
				resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR PREPARING TO QUERY");
				outputJsonObjResult.put("return", resultData);
				outputJsonObjResult.put("result", "ERROR");
				outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
		        return ((JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")  +
		        	Tools.stringToHex(outputJsonObjResult.toString()));
	        } catch (SQLException ex) {
	        	// SQL errors from the lookup or the cancel block are reported with result "ERROR".
	        	// No rollback is issued here.
	        	outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
				System.out.println(outputJsonObjDebug.toString(4));
				System.err.println(ex);
				resultData.put("CANCEL_RESULT", "ERR");
				resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR QUERYING RESULT");
				outputJsonObjResult.put("return", resultData);
				outputJsonObjResult.put("result", "ERROR");
				outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
		        return ((JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
		        	Tools.stringToHex(outputJsonObjResult.toString()));
	        }
		}
}
