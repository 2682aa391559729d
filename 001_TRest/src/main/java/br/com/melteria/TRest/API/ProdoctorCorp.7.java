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

/**
 * REST endpoints of the ProdoctorCorp integration. This part holds the class identifier
 * and the appointment-deletion endpoint, which validates access and filters before
 * logging the appointment to the history table and deleting it.
 */
@Path("API/ProdoctorCorp")
@Resource(name = "jdbc/TRest_TuoTempo_ProdoctorCorp")
public class ProdoctorCorp {

	/**
	 * The key under which ValidateAccess checks rights and LoadParamFile finds this class's
	 * parameter files.
	 */
	private static String ClassID = "TuoTempo.ProdoctorCorp";

	/**
	 * Deletes an Appointment.
	 * 
	 * Sample:
	 * 
	 * This is a sample of the JSON built internally from the basic authorization
	 * header and the request body ( Try not to include CamelCase which may cause 
	 * troubles due to the JSON-java library) 
	 * <p>
	 * Fixed parameters are referred as 1st level, <br>
	 *  1st level with subordinated are called as top level, and<br>
	 *  1st levels without subordinated are aka no top level.<br><br>
	 *  
	 * 
	 * {<br>
	 *   "auth":{<br>
	 *      "login":"user.example", 	<span style="color: blue;">// 1st level</span><br>
	 *      "senha":"PASSWORD_PLACEHOLDER"<br>
	 *      }, 				<span style="color: blue;">// Top level</span> <br>				
	 *   "data":{  <span style="color: blue;">//Top level</span> <br>
	 *   "location_lid":"3514",   <span style="color: blue;">//No top level</span> <br>
	 *   "user_lid":"575722"     <span style="color: blue;">//No top level</span> <br>
	 *   "app_lid":"16/09/2018_142900_10"     <span style="color: blue;">//No top level</span> <br>
	 *   }<br>   <span style="color: blue;">// Top level</span>  
	 * }<br><br>
	 * 
	 * @param	inputJsonStr	
	 * 		
		Example: <code> { "location_lid": "...", "user_lid": "...", "app_lid": "..." } </code>
	 * @param	Head_authorization	basic authorization header
	 * @throws Exception
	 * 
	 * @return (result, error)<br>
	    → result contains a hex encoded JSONObject with fields and values<br>
	    Field : Type : Function<br>
	    <div style="margin-left:8px"> 
	    	<code>result</code> : String : OK or ERROR <br>
	 		<code>msg</code> : String : Error Description<br>
	    	<code>return</code> : JSONObject <br>
	    		 → return subfields <br>
	    		⇾ return can have one or more pair[field,value] <br>
		    	<div style="margin-left:15px">
		    	<code>field </code>: String : description of the field<br>
		    	<code>value</code> : String : description of the value<br> 
		    	</div>
	 	</div> 
	 */
	@POST
	@Path("/deleteAppointment")
	@Produces("application/json")
	public String deleteAppointment(@DefaultValue("{}") String inputJsonStr,
			@DefaultValue("") @HeaderParam("authorization") String Head_authorization )  throws Exception {

		//*************************************************************************************
		//Mandatory Authentication procedures
		//*************************************************************************************

		final String MethodID = new Object(){}.getClass().getEnclosingMethod().getName(); //Name of this method

		JSONObject inputJsonObj = new JSONObject();
		JSONObject outputJsonObjResult  = new JSONObject();
		JSONObject JsonObjClassParameters  = new JSONObject();
		JSONObject JsonObjMethodParameters  = new JSONObject();
		JSONObject JsonObjValidateAccess  = new JSONObject();
		JSONObject JsonObjValidateFilters  = new JSONObject();
		// This collects each stage's output and is returned only when ValidateAccess reports
		// "Debug".
		JSONObject outputJsonObjDebug  = new JSONObject();

		String Get_login  = null;
		String Get_senha  = null;

		//*************************************************************************************
		//User-Password check area
		//*************************************************************************************
		try	{
			//Decodes basic authorization information
			String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
			String[] authParts = decodedAuth.split(":"); 
			Get_login =authParts[0] ;
			Get_senha= authParts[1];	
		}
		catch( JSONException err ) {
			JsonObjValidateAccess.put("Error","true");	
			JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");	
			System.out.println( JsonObjValidateAccess.toString(4) ); //Debugging only
			JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");	
			// Credential errors go back as plain JSON, not hex, and never include debug data.
			return JsonObjValidateAccess.toString();//Output User error, no debug allowed
		}

		JSONObject aux1_inputJsonObj = new JSONObject();
		JSONObject aux2_inputJsonObj = new JSONObject();
		try	{
			//Parses the data json object
			aux1_inputJsonObj = new JSONObject(inputJsonStr);
			
		}	
		catch( JSONException err ) {
			JsonObjValidateAccess.put("Error","true");	
			JsonObjValidateAccess.put("Check JSON Input", " ! The Json data you supplied were not correct");	
			System.out.println( JsonObjValidateAccess.toString(4) ); //Debugging only
			JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");	
			// Parse errors of the body are also returned as plain, indented JSON.
			return JsonObjValidateAccess.toString(4);//Output User error, no debug allowed
		}
		
		//Creates the input json object with data and auth
		inputJsonObj.put("data", aux1_inputJsonObj);
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		inputJsonObj.put("auth", aux2_inputJsonObj);
		
		// The request string is replaced by the combined object, so ValidateAccess sees the
		// credentials under "auth" and the body under "data" in one JSON string. It is parsed
		// again after validation.
		inputJsonStr = inputJsonObj.toString();

		//*************************************************************************************
		//Validate processing access and check preconditions
		JsonObjValidateAccess= new JSONObject ( Tools.ValidateAccess(inputJsonStr, ClassID, MethodID) );

		//Stop process in case of errors, outputs to user
		if ( JsonObjValidateAccess.has("Error")) {
			// An access error returns before any debug data is collected, so debug output never
			// reaches an unauthorized caller.
			return JsonObjValidateAccess.toString(4);//Output User error, no debug allowed
		}
		
		outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);	

		//*************************************************************************************
		//End of Mandatory Authentication procedures
		//*************************************************************************************

		inputJsonObj = new JSONObject(inputJsonStr);

		// Class parameters are loaded before method parameters, and either one's "Error" stops
		// processing and is returned as-is.
		JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class"); 
		outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);

		//Check PARAMETERS
		if ( JsonObjClassParameters.has("Error")) {
			return JsonObjClassParameters.toString(4);//Stop here
		}

		JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
		outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);

		//Check PARAMETERS
		if ( JsonObjMethodParameters.has("Error")) {
			System.out.println( JsonObjMethodParameters.toString(4) );
			return JsonObjMethodParameters.toString(4);//Stop here
		}

		//*************************************************************************************
		//Start of Filter Validation 
		//*************************************************************************************

		String aux_filter = null;
		String aux_filter_value = null;
		String aux_filter_name = null;

		// "data" always exists here, because it was put into the combined object before
		// serialization.
		JSONObject jData  = inputJsonObj.getJSONObject("data");

		try {


			aux_filter_name="location_lid";

			// jData.get throws JSONException when the key is absent. The catch below records
			// aux_filter_name, so the error names the first missing field, and the fields after it
			// are not checked. The order checked is location_lid, app_lid, user_lid. An empty
			// value is only reported as "Not Set" and does not set "Error".
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value= jData.get(aux_filter_name).toString();

				//Filter invalid characters here
				aux_filter=aux_filter_value;
				// All digit runs are stripped, and anything left means a non-digit character. For
				// example "3514" leaves "", which passes, while "35a4" leaves "a", which is
				// flagged as "Invalid Characters".
				aux_filter = aux_filter.replaceAll("\\d+","");

				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);	
					
				if ( aux_filter.length()>0){			
					JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}


			aux_filter_name="app_lid";

			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value= jData.get(aux_filter_name).toString();

				//Filter invalid characters here
				aux_filter=aux_filter_value;
				// app_lid may hold digits and the separators _ - . : / only. The sample
				// "16/09/2018_142900_10" reduces to "" and passes.
				aux_filter = aux_filter.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\_","");
				aux_filter = aux_filter.replaceAll("\\-","");
				aux_filter = aux_filter.replaceAll("\\.","");
				aux_filter = aux_filter.replaceAll("\\:","");
				aux_filter = aux_filter.replaceAll("\\/","");

				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);	
					
				if ( aux_filter.length()>0){			
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}

			aux_filter_name="user_lid";
	
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value= jData.get(aux_filter_name).toString();
				
				//Filter invalid characters here
				aux_filter=aux_filter_value;
				aux_filter = aux_filter.replaceAll("\\d+","");
				
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);	
					
				if ( aux_filter.length()>0){			
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
		} 
		catch( JSONException ex) {
			JsonObjValidateFilters.put("Error", "true");
			JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);	
		}	

		System.out.println( JsonObjValidateFilters.toString(4) ); //Debugging only

		//Stop process in case of errors, outputs to user
		if  ( (JsonObjValidateFilters.has("Error"))  ) {
			JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");	
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);	
			System.out.println( JsonObjValidateFilters.toString(4) ); //Debugging only
			// The "Debug" flag comes from ValidateAccess and decides whether the full debug dump
			// or only the filter result is returned.
			return   ( JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4)   : JsonObjValidateFilters.toString(4) );
		}

		outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		//*************************************************************************************
		//  End of Filter Validation 
		//*************************************************************************************		

				
		//************************************************************************************* 
		// Start of QUERY PROCESSING
		//*************************************************************************************
		Connection 			conn = null;
		PreparedStatement 	scn = null;
		JSONObject resultData = new JSONObject();
		
		try {
			  Context initContext = new InitialContext();
			  // The "java:comp/env" context must be looked up first. The resource name below
			  // matches the class's @Resource annotation.
			  Context envContext = 
			    (Context) initContext.lookup("java:comp/env"); // Mandatory
			  DataSource ds = (DataSource) 
			    envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
			  conn = ds.getConnection();

			//***********************************************************************************
			//START SELECT
			//***********************************************************************************

			String sql1 =  new StringBuilder()
			
					.append( "select \n" )
					.append( "  concat(to_char(ac.data,'DD/MM/YYYY'),'_',replace(ac.hora,':',''),'_',ac.usuario) app_lid, \n" )
					.append( "  numeroprontuario user_lid \n" )
					.append( "from t_agendaconsultas ac \n" )
					.append( "where \n" )
					.append( "  ac.localprodoctor = ?::integer " )
					.append( "  and ac.numeroprontuario = ?::integer \n" )
					.append( "  and concat(to_char(ac.data,'DD/MM/YYYY'),'_',replace(ac.hora,':',''),'_',ac.usuario) = ? \n")
	        .toString(); 

			  scn = conn.prepareStatement(sql1);
			  
			  //Set the parameters of sql1	
			  scn.setString(1,jData.get("location_lid").toString());
			  scn.setString(2,jData.get("user_lid").toString());
			  scn.setString(3,jData.get("app_lid").toString());

			  System.out.println(scn.toString());
			  
			  ResultSet rs = scn.executeQuery();

			  //***********************************************************************************
			  //Build JsonRecordSet
			  JSONArray rsJsonArr = new JSONArray(); 
			  JSONObject rsJsonObject = new JSONObject(); 

			  //Convert ResultSet to JSONObject but gets only first index
			  rsJsonArr  = Rs2Json.convertToJSON(rs);
			  // The result set is converted fully before closing, so rsJsonArr no longer depends
			  // on it.
			  rs.close();

			  // Only the first row is used. With no rows, rsJsonObject stays empty, optString
			  // returns "", and the comparison below does not match a non-empty app_lid.
			  if (rsJsonArr.length()>0) 
			  	{rsJsonObject=   rsJsonArr.getJSONObject(0) ;}	

			  //Check that the appointment found matches the requested app_lid and user_lid
			  if ( (rsJsonObject.optString("app_lid").equals(jData.get("app_lid").toString()) ) &&  
				   (rsJsonObject.optString("user_lid").equals(jData.get("user_lid").toString())) )
			  {
				  	resultData.put("APP_LID",rsJsonObject.optString("app_lid").toString());
				  	resultData.put("USER_LID",rsJsonObject.optString("user_lid").toString());

					//*************************************************************************************
				    //TRANSACTION CONTROL STARTS HERE
				    //*************************************************************************************
				    conn.setAutoCommit(false);
				    		
				    PreparedStatement log_statement = null;
				    PreparedStatement delete_statement = null;				    

				    //***********************************************************************************
					// INSERT into history
					//***********************************************************************************
				    String sql2 =  new StringBuilder()
					    	.append( "insert into h_agendaconsultas (" )
					    	.append( "  select now(), \n" )
					    	.append( "   ?::integer, \n" ) //userId
					    	.append( "   4, \n" )
					    	.append( "   ac.*  \n" )
					    	.append( " from t_agendaconsultas ac\n" )
					    	.append( " where ")
					    	.append( "  ac.localprodoctor = ?::integer ")
							.append( "  and ac.numeroprontuario = ?::integer ")
							.append( "  and concat(to_char(ac.data,'DD/MM/YYYY'),'_',replace(ac.hora,':',''),'_',ac.usuario) = ? ")
					    	.append( "limit 1 ) \n" )
					    	.toString();  
						
				    String sql3 = new StringBuilder()
							.append( "delete from t_agendaconsultas ac \n" )
							.append( "where \n")
							.append( "  ac.localprodoctor = ?::integer " )
							.append( "  and ac.numeroprontuario = ?::integer \n" )
							.append( "  and concat(to_char(ac.data,'DD/MM/YYYY'),'_',replace(ac.hora,':',''),'_',ac.usuario) = ? \n")
							.toString();

		    		//prepare the statement
				    log_statement = conn.prepareStatement(sql2);
					// tuotempo_user_lid comes from the method parameter file. If the key is
					// absent, get throws JSONException, which none of the catches below handle, so
					// it propagates out of the method.
					log_statement.setString(1,JsonObjMethodParameters.get("tuotempo_user_lid").toString()); //Set 1st parameter with userId
					log_statement.setString(2,jData.get("location_lid").toString());
					log_statement.setString(3,jData.get("user_lid").toString());
					log_statement.setString(4,jData.get("app_lid").toString());

					System.out.println(log_statement.toString());

				    //***********************************************************************************
				    //DELETE
				    //***********************************************************************************
					delete_statement = conn.prepareStatement(sql3);
					//Set the parameters of sql3	
					delete_statement.setString(1,jData.get("location_lid").toString());
					delete_statement.setString(2,jData.get("user_lid").toString());
					delete_statement.setString(3,jData.get("app_lid").toString());

					System.out.println(sql3);

					// Carry out the following transactions
					log_statement.executeUpdate();
					
				    //Runs the DELETE statement
				    delete_statement.executeUpdate();

				    
				    conn.commit();

				    
					resultData.put("DELETE_RESULT","OK");
					resultData.put("ERROR_MESSAGE","");	

			  } 
			  else {
					// The empty APP_LID and USER_LID keep the "return" object's shape the same as
					// on success.
					resultData.put("APP_LID","");
					resultData.put("USER_LID","");	
					resultData.put("DELETE_RESULT","ERR");
					resultData.put("ERROR_MESSAGE","APP_LID not FOUND");

			  }
				  
				//Output result block

				outputJsonObjResult.put("result", "OK");
				outputJsonObjResult.put("return" ,resultData);
				outputJsonObjResult.put("msg", "");	


			  conn.close();		


		}//End of Try		
		
		catch(NamingException ex){

			//Handle errors for the JNDI lookup	
			outputJsonObjDebug.put("Query Result"," ! ERROR PREPARING TO QUERY");	
			System.out.println( outputJsonObjDebug.toString(4) ); //Debugging only
			System.err.println( ex );	
			resultData.put("DELETE_RESULT","ERR");
			resultData.put("ERROR_MESSAGE","Query Result : ! ERROR PREPARING TO QUERY");
			outputJsonObjResult.put("return" ,resultData);
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");	
			

			// In debug mode the readable debug JSON is placed directly before the hex text, with
			// no separator, so a client must know where the hex part starts.
			return   JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) +  Tools.stringToHex(outputJsonObjResult.toString()) : Tools.stringToHex(outputJsonObjResult.toString());
		}
		catch(SQLException ex){
			//Handle errors for JDBC
			outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");	
			System.out.println( outputJsonObjDebug.toString(4) ); //Debugging only
			System.err.println( ex );	
			resultData.put("DELETE_RESULT","ERR");
			resultData.put("ERROR_MESSAGE","Query Result : ! ERROR QUERYING RESULT");	
			outputJsonObjResult.put("return" ,resultData);
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");	

			return  JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) +  Tools.stringToHex(outputJsonObjResult.toString()) : Tools.stringToHex(outputJsonObjResult.toString());
		}

		//Return hex encoded result
		System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
		// The success response is the hex of the result JSON. In debug mode the pretty-printed
		// debug JSON precedes it.
		return    (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());

	}
	
}
