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
import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Resource(name = "jdbc/TRest_TuoTempo_Prodoctor")
@Path("API/Prodoctor")
public class Prodoctor {

	private static String ClassID = "TuoTempo.Prodoctor";

	/**
	 * Deletes a single appointment: checks access and filters, looks the
	 * appointment up, copies it to the history table, removes it, and returns
	 * the outcome as JSON.
	 */
	@POST
	@Path("/deleteAppointment")
	@Produces(MediaType.APPLICATION_JSON)
	public String deleteAppointment(@DefaultValue("{}") String inputJsonStr,  @DefaultValue("")@HeaderParam("authorization") String Head_authorization) throws Exception {
		// The anonymous class yields this method's name, "deleteAppointment", used to select the
		// access rule and the method parameter file.
		String MethodID =  new Object(){}.getClass().getEnclosingMethod().getName();
		
		JSONObject inputJsonObj = new JSONObject();
		JSONObject outputJsonObjResult = new JSONObject();
		JSONObject JsonObjClassParameters = new JSONObject();
		JSONObject JsonObjMethodParameters = new JSONObject();
		JSONObject JsonObjValidateAccess = new JSONObject();
		JSONObject JsonObjValidateFilters = new JSONObject();
		JSONObject outputJsonObjDebug = new JSONObject();


		// Processar parametros
		String Get_login = null;
		String Get_senha = null;
		
		try {
			// Expects Basic credentials of the form login:password. An exception other than
			// JSONException, such as a missing colon, is not caught here and propagates out of the
			// method.
			String auth = Authenticate.DecodeBasicAuth(Head_authorization);
			String[] user = auth.split(":");		
			Get_login = user[0];
			Get_senha = user[1];
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true"); 
			JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");	
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
			return JsonObjValidateAccess.toString();
		}
		
		//Input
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
		
		
		JSONObject aux2_inputJsonObj = new JSONObject();		
		// Input is wrapped as {"data": body, "auth": {"login", "senha"}}, the shape
		// Tools.ValidateAccess receives.
		inputJsonObj.put("data", aux1_inputJsonObj);
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		inputJsonObj.put("auth", aux2_inputJsonObj);
		inputJsonStr = inputJsonObj.toString(); 

		// Validando Acesso
		JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));	
		// Any "Error" key from access validation ends the request before parameters or filters are
		// read.
		if (JsonObjValidateAccess.has("Error")) {
			return JsonObjValidateAccess.toString(4);
		} else {
			outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
		}
		
		// inputJsonObject
		inputJsonObj = new JSONObject(inputJsonStr);

		// Carregar parametros da Classe.Class
		JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID,"Class");
		outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
		if (JsonObjClassParameters.has("Error"))
		{
			return JsonObjClassParameters.toString(4);
		}

		// Carregar parametros do Metodo
		JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
		outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);				
		if (JsonObjMethodParameters.has("Error"))
		{
			System.out.println(JsonObjMethodParameters.toString(4));
			return JsonObjMethodParameters.toString(4);
		}
		
		
		// Validar Filtros
	    String aux_filter = null;  	
		String aux_filter_value = null;		
		String aux_filter_name = null;
		
		// objeto data - input
		JSONObject jData = inputJsonObj.getJSONObject("data");
		
		//Conversao/Validacao dos filtros.
		try {
			//Global
			aux_filter_name = "app_lid";
			// jData.get throws JSONException when the key is absent, and the catch below turns
			// that into a filter error naming the key being checked.
			if(!jData.get(aux_filter_name).toString().isEmpty()) {
		    	aux_filter_value = jData.get(aux_filter_name).toString();
		    	// After removing digits, underscore, dash, dot, colon and slash, anything left
		    	// marks app_lid invalid, e.g. "05/03/2024_14:30_7" leaves "" and passes, while
		    	// "05/03 x" leaves " x" and fails.
		    	aux_filter = aux_filter_value.replaceAll("\\d+", ""); //Numeros
		    	aux_filter = aux_filter.replaceAll("\\_", ""); 
				aux_filter = aux_filter.replaceAll("\\-", ""); //Traco
				aux_filter = aux_filter.replaceAll("\\.", ""); //Ponto
				aux_filter = aux_filter.replaceAll("\\:", ""); //Dois Pontos
				aux_filter = aux_filter.replaceAll("\\/", ""); //Barra
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
	          	if (aux_filter.length() > 0 ) {
	                JsonObjValidateFilters.put("Error", "true");	
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
	           	}
			} else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}		
            aux_filter_name = "user_lid";
			if(!jData.get(aux_filter_name).toString().isEmpty()) {
		    	aux_filter_value = jData.get(aux_filter_name).toString();
		    	// user_lid may hold only digits, because the SQL casts it with ?::integer; a sign
		    	// or space is rejected here.
		    	aux_filter = aux_filter_value.replaceAll("\\d+", ""); //Numeros
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
	          	if (aux_filter.length() > 0 ) {
	                JsonObjValidateFilters.put("Error", "true");	
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
	           	}
			} else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}		
		} catch(JSONException ex) {
			JsonObjValidateFilters.put("Error", "true");
			JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);
		}
		System.out.println(JsonObjValidateFilters.toString(4));
		if (JsonObjValidateFilters.has("Error")) 
		{
			JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			System.out.println(JsonObjValidateFilters.toString(4));
			// The debug dump is returned instead of the filter errors only when access validation
			// set "Debug".
			return JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): JsonObjValidateFilters.toString(4);
		}else
		{
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		}
		
		JSONObject resultData = new JSONObject();

		try {
			// Obtem o contexto inicial JNDI
			Context initContext = new InitialContext();
			Context envContext = (Context) initContext.lookup("java:comp/env");
			DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");
			
			// Obtem um conexão com a fonte de dados
			Connection conn = ds.getConnection(); 
			// Query
			
			String sql1 = "select \n  concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',ac.usuario) app_lid, \n  numeroprontuario user_lid \nfrom t_agendaconsultas ac \nwhere \n  ac.numeroprontuario = ?::integer \n  and concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',ac.usuario) = ? \n";
			
			//Verifica se o app_lid pertence ao user_lid
			PreparedStatement statement = conn.prepareStatement(sql1);  

			//Input	
			statement.setString(1, jData.get("user_lid").toString());
			statement.setString(2, jData.get("app_lid").toString());

			System.out.println(statement.toString());
			// Executa a query
			ResultSet rs = statement.executeQuery();			
				
			JSONArray rsJsonArr = new JSONArray();
			JSONObject rsJsonObject = new JSONObject();

			// Formata o rs em um array de objetos Json
			rsJsonArr = Rs2Json.convertToJSON(rs);
			
			// fecha o rs
			rs.close();
			
			if (rsJsonArr.length() > 0)
			{
				// Resultado em objeto Json				
				rsJsonObject = rsJsonArr.getJSONObject(0);	
			}
			
			// Both ids are compared again as strings, so an empty result set (rsJsonObject left
			// empty) falls to the "APP_LID not FOUND" branch.
			if (
				rsJsonObject.optString("app_lid").equals(jData.get("app_lid").toString())			
			    &&
			    rsJsonObject.optString("user_lid").equals(jData.get("user_lid").toString())	
			  )
			{
				
				resultData.put("APP_LID", rsJsonObject.optString("app_lid").toString());
				resultData.put("USER_LID", rsJsonObject.optString("user_lid").toString());
				
				
				//Se o AppLID pertence ao user, grava-o no historico e remove-o da agenda.
				conn.setAutoCommit(false);
				PreparedStatement log_statement = null;  
				PreparedStatement delete_statement = null; 
				
				// The history row is the current time, the configured tuotempo_user_lid, the
				// constant 4, then every column of the appointment; "limit 1" keeps a single
				// history row even when several appointments match the key.
				String sql2 = "insert into h_agendaconsultas (  select now(), \n   ?::integer, \n   4, \n   ac.*  \n from t_agendaconsultas ac\n where " +
				        "  ac.numeroprontuario = ?::integer " + 
				        "  and concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',ac.usuario) = ? limit 1 ) \n";

				// The delete uses the same key as the lookup and the history insert, so every row
				// sharing that date, time and usuario for this record number is removed, not just
				// the one copied to history.
				String sql3 = "delete from t_agendaconsultas ac \nwhere \n  ac.numeroprontuario = ?::integer \n  and concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',ac.usuario) = ? \n";			
				
				log_statement = conn.prepareStatement(sql2);  
				// tuotempo_user_lid must exist in the method parameter file; if it is absent, get
				// throws JSONException, which none of the catch blocks below handle.
				log_statement.setString(1, JsonObjMethodParameters.get("tuotempo_user_lid").toString());
				log_statement.setString(2, jData.get("user_lid").toString());
				log_statement.setString(3, jData.get("app_lid").toString());
				System.out.println(log_statement.toString());
				
								
				delete_statement = conn.prepareStatement(sql3);  
				delete_statement.setString(1, jData.get("user_lid").toString());
				delete_statement.setString(2, jData.get("app_lid").toString());
				System.out.println(sql3);
				
				//Log
				log_statement.executeUpdate();
				//Delete do registro.
				delete_statement.executeUpdate();
				conn.commit();				
				
				resultData.put("DELETE_RESULT", "OK");
				resultData.put("ERROR_MESSAGE", "");				
			}
			else
			{
				resultData.put("APP_LID", "");
				resultData.put("USER_LID", "");
				resultData.put("DELETE_RESULT", "ERR");
				resultData.put("ERROR_MESSAGE", "APP_LID not FOUND");
			}			

			outputJsonObjResult.put("result", "OK");
			outputJsonObjResult.put("return", resultData);	
			outputJsonObjResult.put("msg", "");						
			conn.close();
			System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
			// The result JSON is returned hex-encoded; with "Debug" the readable debug JSON is
			// prepended without a separator.
			return (JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): "")+Tools.stringToHex(outputJsonObjResult.toString());
			
				
		} catch (NamingException ex) { //Falha de JNDI lookup
			outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");			
			System.out.println(outputJsonObjDebug.toString(4));
			System.err.println(ex);
			
			resultData.put("DELETE_RESULT", "ERR");
			resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR PREPARING TO QUERY");					

			// Return Error Msg
			outputJsonObjResult.put("return", resultData);			
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
			
			return (JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): "")+Tools.stringToHex(outputJsonObjResult.toString());			
			
		} catch (SQLException ex) { //Falha de query
			outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");			
			System.out.println(outputJsonObjDebug.toString(4));		
			System.err.println(ex);
						
			resultData.put("DELETE_RESULT", "ERR");
			resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR QUERYING RESULT");				
			
			// Return Error Msg
			outputJsonObjResult.put("return", resultData);			
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");		
			
			return (JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): "")+Tools.stringToHex(outputJsonObjResult.toString());			
		}
	
	}
}
