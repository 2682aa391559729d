/*
 * Serves JAX-RS endpoints that read and write scheduling data (locations, insurances, resources,
 * activities, persons, appointments and free slots) through the jdbc/TRest_TuoTempo_Tasy data
 * source. Every endpoint follows the same pipeline: decode the Basic authorization header, pack
 * the credentials and inputs into one JSON envelope, pass it to Tools.ValidateAccess, load the
 * class and method parameter files through TRestAdmin.LoadParamFile, check each input against a
 * character whitelist, and only then open a connection and run SQL. Class parameters such as
 * location_lid, insurance_lid, max_return and activity_lid_consulta restrict or shape the queries.
 * Successful replies pass a result/return/msg JSON through Tools.stringToHex, prefixed with the
 * pretty-printed debug object when the access check reports Debug. The three POST endpoints change
 * booking and person rows in one transaction each, so the order of their statements matters.
 */
package br.com.melteria.TRest.TuoTempo;

import br.com.melteria.TRest.Authenticate;
import br.com.melteria.TRest.Rs2Json;
import br.com.melteria.TRest.TRestAdmin;
import br.com.melteria.TRest.Tools;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.Resource;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.bind.annotation.RequestMapping;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import javax.ws.rs.POST;
import java.sql.CallableStatement;
import java.sql.Types;

/**
 * REST endpoints of the TuoTempo integration backed by the Tasy database.
 * Each endpoint authenticates the caller, validates its query parameters,
 * runs a SQL query and returns the rows as JSON.
 */
@SuppressWarnings("deprecation")
@Path("TuoTempo/Tasy")
//JNDI Data Source
@Resource(name = "jdbc/TRest_TuoTempo_Tasy")
public class Tasy {
	//Class label for Access Validation and Load Parameters
	private static String ClassID = "TuoTempo.Tasy";
	
	/**
	 * Lists active establishments as location records. The optional location_lid must be digits
	 * only. It and the class parameters location_lid and max_return narrow the SQL, and each row
	 * is copied to the upper-case keys of the reply.
	 */
	@Path("/getLocations")
    @GET
    @Produces( MediaType.APPLICATION_JSON)
	public String getLocations(
			  @DefaultValue("") @QueryParam("location_lid") String Get_location_lid,
			  @DefaultValue("") @HeaderParam("authorization") String Head_authorization, 
			  @DefaultValue("") @QueryParam("debug") String Get_debug
	) throws Exception{
        //Internal Parameters
		String MethodID = new Object(){}.getClass().getEnclosingMethod().getName(); //Method label used for access validation
		String Get_login = "", Get_senha = "";
		// aux1 becomes the request envelope {auth:{login,senha}, data:{...}, debug}. aux2 is used
		// twice: first for the auth section and then, after being replaced by a new object, for
		// the data section. ValidateAccess receives this shape, and jData is later read from its
		// data key.
		JSONObject aux1_inputJsonObj = new JSONObject();
		JSONObject aux2_inputJsonObj = new JSONObject();
		String inputJsonStr = "";
		JSONObject outputJsonObjResult = new JSONObject(); //Result from API
		JSONObject JsonObjClassParameters = new JSONObject();	//Class parameters
		JSONObject JsonObjMethodParameters = new JSONObject();	//Method parameters
		JSONObject JsonObjValidateFilters = new JSONObject();    //Return Validate Filters
		JSONObject outputJsonObjDebug = new JSONObject(); //Return json object 
		
		//Decode Basic Authorization into array [0]=User and [1]=Password
        String[] authParts = Authenticate.DecodeBasicAuth(Head_authorization).split(":", 2);
		// The decoded credentials are split at the first ":". Index 0 is the login and index 1 the
		// rest. A header with no colon leaves no index 1, so the password is empty.
		Get_login = authParts[0];
		Get_senha = (authParts.length > 1 ? authParts[1] : "");
		
		//Endpoint Input Parameters
		aux2_inputJsonObj.put("login",Get_login);
		aux2_inputJsonObj.put("senha",Get_senha);
		aux1_inputJsonObj.put("auth",aux2_inputJsonObj);
		// aux2 must be replaced, not cleared: aux1 already holds that same object under auth, so
		// clearing it would also wipe the credentials just stored.
		aux2_inputJsonObj = new JSONObject();
		aux2_inputJsonObj.put("location_lid",Get_location_lid);
		aux1_inputJsonObj.put("data",aux2_inputJsonObj);
		aux1_inputJsonObj.put("debug",Get_debug);
		// The envelope is serialized once. The same string goes to ValidateAccess and is parsed
		// back after the check, so inputJsonObj holds exactly what access was checked against.
		inputJsonStr = aux1_inputJsonObj.toString();
		
		//Validate Access
        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));		
		// ValidateAccess answers with a JSON string. Any Error key ends the request at once with
		// that JSON at indent 4, before parameter files or the database are touched. Otherwise the
		// whole access result is kept for the debug reply, and its Debug key decides later whether
		// the debug object is sent.
		if (JsonObjValidateAccess.has("Error")){ //Authentication Error
	        return JsonObjValidateAccess.toString(4); 
		}else{
			outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
		}

		//Load Input Parameters once Access is Validated
		JSONObject inputJsonObj = new JSONObject(inputJsonStr);		
		
		//Load class and method parameter files
		JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
  		// The class parameter file is shared by all endpoints of this class. Its location_lid and
  		// max_return keys are read below with get, which throws JSONException for a missing key,
  		// so the file has to define both, even if empty.
  		outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
		if (JsonObjClassParameters.has("Error")){ //Parameter Load Error
	        return JsonObjClassParameters.toString(4); 
		}

		// Method parameters are looked up by the endpoint name in MethodID. This endpoint only
		// records them in the debug object and reads nothing from them.
		JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
  		outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
		if (JsonObjClassParameters.has("Error")){ //Parameter Load Error
	        System.out.println(JsonObjClassParameters.toString(4));
	        return JsonObjClassParameters.toString(4); 
		}
		
        //Validate Filters According to Input Parameters (digits only)
		String aux_filter = null;
		String aux_filter_value = null;
		String aux_filter_name = null;
		// jData is the data section of the envelope built above, so location_lid is always
		// present. The catch below only runs if reading the key fails.
		JSONObject jData = inputJsonObj.getJSONObject ("data");
		try {
			//Optional parameter
			aux_filter_name = "location_lid";
			// An empty value means the filter was left out. Otherwise every run of digits is
			// stripped and anything left counts as a bad character: "123" leaves "" and passes,
			// "12a" leaves "a" and "-5" leaves "-", and both are rejected.
			if (!jData.get(aux_filter_name).toString().isEmpty()){ //Input is not empty, else is optional
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value);
				if (aux_filter.length()>0){ 
					JsonObjValidateFilters.put("Error","true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
				}
			}else{ 
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");
			}
		} catch (JSONException ex) {
			JsonObjValidateFilters.put("Error","true");
			JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);
		}    
		// The filter report is printed to the console on every request, whether or not it holds an
		// error.
		System.out.println(JsonObjValidateFilters.toString(4));    //Show debug in console
		//Return error message
		if (JsonObjValidateFilters.has("Error")){
			JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			System.out.println(JsonObjValidateFilters.toString(4));    //Show debug in console
		    // On a filter error the request stops before the database. With Debug the reply is the
		    // whole debug object (access result, both parameter files and filter report); without
		    // it, only the filter report.
		    return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4));
		}else{
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		    //Continue to process data if not error
		}

		//Catch Connections, Queries, Messages Errors, etc...
		Connection conn = null;
		// Everything that touches JNDI or JDBC sits in this try, so lookup failures and SQL
		// failures map to the two catches below, and the finally releases conn on every path,
		// including the normal return.
		try {
			// Obtain our environment naming context
			Context initContext = new InitialContext();
			// The data source is looked up under java:comp/env, the component environment where
			// the class-level @Resource declares jdbc/TRest_TuoTempo_Tasy.
			Context envContext = (Context) initContext.lookup("java:comp/env");
	
			// Look up our data source
			DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
	
			// Get a connection from the data source
			conn=ds.getConnection();
			// A plain Statement is enough because the query text is built in full before it runs.
			// The only caller value, location_lid, reaches it as a digit string.
			Statement statement = conn.createStatement();
			
			// Only establishments with ie_situacao 'A' are listed. The left joins keep an
			// establishment even without a matching company, state or complement row, and those
			// columns then come back null. The phone is '0' + area code + '/' + number, so area 12
			// and number 3456 give "012/3456". The address is street + ", " + number.
			String sql = "" + 
					"select \n" + 
					"  e.cd_estabelecimento                    location_lid,\n" + 
					"  e.nm_fantasia_estab                     location_name,\n" + 
					"  ' '                                     location_notice,\n" + 
					"  p.ds_endereco ||', '||p.nr_endereco     location_address,\n" + 
					"  p.cd_cep                                zip_code,\n" + 
					"  p.ds_municipio                          location_city,\n" + 
					"  vd.ds_valor_dominio                     location_province,\n" + 
					"  p.ds_bairro                             location_region,\n" + 
					"  'Brasil'                                location_country,\n" + 
					"  '0'||''||p.nr_ddd_telefone||'/'||p.nr_telefone location_phone,\n" + 
					"  pc.ds_email                             location_email,\n" + 
					"  '1'                                     web_enabled\n" + 
					"from \n" + 
					"  tasy.estabelecimento e \n" + 
					"  left join tasy.pessoa_juridica p on p.cd_cgc = e.cd_cgc \n" + 
					"  left join tasy.valor_dominio vd on vd.cd_dominio = 50 and p.sg_estado = vd.vl_dominio \n" + 
					"  left join tasy.pessoa_juridica_compl pc on pc.cd_cgc = e.cd_cgc and pc.cd_cgc = p.cd_cgc and pc.ie_tipo_complemento = 6 \n" + 
					"where 1=1 \n" + 
					"and e.ie_situacao = 'A' \n" ;

			//Optional Filters
			//(1/N) Verify parameter set 
			sql+=(!Get_location_lid.isEmpty() ? "     and  e.cd_estabelecimento   = " + Get_location_lid + " \n" : "");
			//(2/N) Restrictions set by the class parameters
			sql+=(!JsonObjClassParameters.get("location_lid").equals("") ? " and ( e.cd_estabelecimento IN (" + JsonObjClassParameters.get("location_lid").toString() + ") or '" +JsonObjClassParameters.get("location_lid")+ "' = '0' ) \n" : "")  ; 
			// The caller's location filter and the class restriction are appended just above.
			// max_return then caps rows with Oracle's rownum: "50" ends the WHERE with "and rownum
			// <= 50". An empty max_return adds no cap but still appends the newline.
			sql+=(!JsonObjClassParameters.get("max_return").equals("") ? " and rownum <= " + JsonObjClassParameters.get("max_return").toString() : "") + "\n"; 
	        //Show query
			System.out.println(sql);
			// The assembled SQL is printed to the console before it runs, so the console shows the
			// exact text that reached the database.
			ResultSet rs = statement.executeQuery(sql);
	        
			JSONArray rsJsonArr = new JSONArray();
	        JSONObject rsJsonObject = new JSONObject();
	        // Rs2Json turns the result set into an array of row objects. The result set is closed
	        // right away, because only the array is used from here on.
	        rsJsonArr = Rs2Json.convertToJSON(rs);
	        rs.close();
	        
			//Return result ok
			  //Prepare outputJsonObjResult
			  JSONArray resultData = new JSONArray();
			  // RecordCount is taken from the array before the loop and reported in msg as
			  // "RecordCount: n". Zero rows still give result OK with an empty return array.
			  int RecordCount = rsJsonArr.length();
			  for (int i = 0; i < rsJsonArr.length(); i++){
			      rsJsonObject = rsJsonArr.getJSONObject(i);
				  //Set data result
				  JSONObject resultLocations = new JSONObject();
	  		      // Each row becomes a new object under the upper-case names of the reply.
	  		      // optString gives "" for a null or missing value, so every key is always present
	  		      // as a string.
	  		      resultLocations.put("LOCATION_LID", rsJsonObject.optString("location_lid"));
	  		      resultLocations.put("LOCATION_NAME", rsJsonObject.optString("location_name"));
				  // When the row carries a non-blank complemento, the address gets " - " plus its
				  // trimmed text. Otherwise nothing is appended, since optString yields "" for an
				  // absent or null key.
				  String AuxComplemento = (rsJsonObject.optString("complemento").toString().trim().isEmpty()) ? "" : " - "+rsJsonObject.optString("complemento").toString().trim();
	  		      resultLocations.put("LOCATION_ADDRESS", rsJsonObject.optString("location_address")+AuxComplemento);
	  		      resultLocations.put("ZIP_CODE", rsJsonObject.optString("zip_code"));
	  		      resultLocations.put("LOCATION_CITY", rsJsonObject.optString("location_city"));
	  		      resultLocations.put("LOCATION_PROVINCE", rsJsonObject.optString("location_province"));
	  		      resultLocations.put("LOCATION_REGION", rsJsonObject.optString("location_region"));
	  		      resultLocations.put("LOCATION_COUNTRY", rsJsonObject.optString("location_country"));
		  		  resultLocations.put("LOCATION_PHONE", rsJsonObject.optString("location_phone"));
		  		  resultLocations.put("LOCATION_EMAIL", rsJsonObject.optString("location_email"));
		  		  resultLocations.put("WEB_ENABLED", rsJsonObject.optString("web_enabled"));
				  //Add data result to array
				  resultData.put(resultLocations);
			 }
			//Add to result 
			outputJsonObjResult.put("result", "OK");    //Result condition
			// result, return and msg form the reply shape shared by the read endpoints. The error
			// paths below reuse the same object with result ERROR and no return key.
			outputJsonObjResult.put("return", resultData);    //Return Data
			outputJsonObjResult.put("msg", "RecordCount: "+ RecordCount);    //Message

			//to Disconnect
			conn.close();

			//to Hexadecimal
			System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
	        
		    // The reply is the debug JSON (only when access reported Debug) followed directly by
		    // the stringToHex form of the result, with no separator. Clients without Debug get
		    // only the latter.
		    return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
			
		} catch (NamingException ex) {
			//Add to Debug
			outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
			// A NamingException means the JNDI context or the data source was not found, so no
			// query ran. The reply keeps the usual shape, with result ERROR and a fixed message.
			System.out.println(outputJsonObjDebug.toString(4));    //Show debug in console
	        
		    System.err.println(ex);
	        
			//Return result error
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
			//to Hexadecimal
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
		} catch (SQLException ex) {
			//Add to Debug
			outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
			// SQLException covers the connection, statement and query steps. The cause goes to
			// stderr only, and the client sees just the generic message.
			System.out.println(outputJsonObjDebug.toString(4));    //Show debug in console
	        
		    System.err.println(ex);
	        
			//Return result error
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
			//to Hexadecimal
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
		}
		finally
		{
		  // finally runs after every return in the try and in both catches, so
		  // Tools.closeConnection always receives conn. conn is still null if the failure happened
		  // before getConnection.
		  Tools.closeConnection(conn);
		}
	}	
	
	/**
	 * Lists active insurances linked to active establishments. Unlike the other readers,
	 * insurance_lid and location_lid are bound as int query parameters with default 0, and 0 means
	 * the filter is not applied.
	 */
	@Path("/getInsurances")
    @GET
    @Produces( MediaType.APPLICATION_JSON)
	public String getInsurances(
			  @DefaultValue("0") @QueryParam("insurance_lid") int Get_insurance_lid,
			  @DefaultValue("0") @QueryParam("location_lid") int Get_location_lid,
			  @DefaultValue("") @HeaderParam("authorization") String Head_authorization, 
			  @DefaultValue("") @QueryParam("debug") String Get_debug
	) throws Exception{
        //Internal Parameters
		String MethodID = new Object(){}.getClass().getEnclosingMethod().getName(); //Method label used for access validation
		String Get_login = "", Get_senha = "";
		JSONObject aux1_inputJsonObj = new JSONObject();
		JSONObject aux2_inputJsonObj = new JSONObject();
		String inputJsonStr = "";
		JSONObject outputJsonObjResult = new JSONObject(); //Result from API
		JSONObject JsonObjClassParameters = new JSONObject();	//Class parameters
		JSONObject JsonObjMethodParameters = new JSONObject();	//Method parameters
		JSONObject JsonObjValidateFilters = new JSONObject();    //Return Validate Filters
		JSONObject outputJsonObjDebug = new JSONObject(); //Return json object 
		
		//Decode Basic Authorization into array [0]=User and [1]=Password
        String[] authParts = Authenticate.DecodeBasicAuth(Head_authorization).split(":", 2);
		// The decoded header is split at the first colon only: "user:pa:ss" gives login "user" and
		// Get_senha "pa:ss".
		Get_login = authParts[0];
		Get_senha = (authParts.length > 1 ? authParts[1] : "");
		
		//Endpoint Input Parameters
		aux2_inputJsonObj.put("login",Get_login);
		aux2_inputJsonObj.put("senha",Get_senha);
		aux1_inputJsonObj.put("auth",aux2_inputJsonObj);
		aux2_inputJsonObj = new JSONObject();
		// The ints go into the envelope as JSON numbers, so jData.get(...).toString() later yields
		// "0" for an omitted parameter, never an empty string.
		aux2_inputJsonObj.put("insurance_lid",Get_insurance_lid);
		aux2_inputJsonObj.put("location_lid",Get_location_lid);
		aux1_inputJsonObj.put("data",aux2_inputJsonObj);
		aux1_inputJsonObj.put("debug",Get_debug);
		// From here the flow matches getLocations: access check, parameter files, filters, query.
		// Only the data section differs.
		inputJsonStr = aux1_inputJsonObj.toString();
		
		//Validate Access
        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));		
		// An Error from ValidateAccess returns before the parameter files are read, so a refused
		// caller never causes parameter loading.
		if (JsonObjValidateAccess.has("Error")){ //Authentication Error
	        return JsonObjValidateAccess.toString(4); 
		}else{
			outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
		}

		//Load Input Parameters once Access is Validated
		JSONObject inputJsonObj = new JSONObject(inputJsonStr);		
		
		//Load class and method parameter files
		JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
  		outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
		if (JsonObjClassParameters.has("Error")){ //Parameter Load Error
	        return JsonObjClassParameters.toString(4); 
		}

		JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
  		outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
		if (JsonObjClassParameters.has("Error")){ //Parameter Load Error
	        System.out.println(JsonObjClassParameters.toString(4));
	        return JsonObjClassParameters.toString(4); 
		}
		
        //Validate Filters According to Input Parameters (digits only)
		String aux_filter = null;
		String aux_filter_value = null;
		String aux_filter_name = null;
		// jData holds the two numeric filters exactly as bound by JAX-RS.
		JSONObject jData = inputJsonObj.getJSONObject ("data");
		try {
			//(1/N) Optional parameters 
			aux_filter_name = "insurance_lid";
			// An int's text is digits with an optional minus sign, so -5 leaves "-" after the
			// digits are stripped and is reported as Invalid Characters. A non-numeric query value
			// fails JAX-RS conversion before the method runs.
			if (!jData.get(aux_filter_name).toString().isEmpty()){ //Input is not empty, else is optional
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value);
				if (aux_filter.length()>0){ 
					JsonObjValidateFilters.put("Error","true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
				}
			}else{ 
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");
			}
			//(2/N) Optional Parameters 
			aux_filter_name = "location_lid";
			// Same digits-only rule for location_lid. aux_filter_name is set first so that a
			// JSONException names the field being read.
			if (!jData.get(aux_filter_name).toString().isEmpty()){ //Input is not empty, else is optional
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				//Verify invalid characters
			    JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value);
				if (aux_filter.length()>0){ 
					JsonObjValidateFilters.put("Error","true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
				}
			}else{ 
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");
			}
		} catch (JSONException ex) {
			JsonObjValidateFilters.put("Error","true");
			JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);
		}    
		// The filter report is printed before the error test, and printed again inside it when
		// there is an error.
		System.out.println(JsonObjValidateFilters.toString(4));    //Show debug in console
		//Return error message
		if (JsonObjValidateFilters.has("Error")){
			JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			System.out.println(JsonObjValidateFilters.toString(4));    //Show debug in console
		    return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4));
		}else{
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		    //Continue to process data if not error
		}

		//Catch Connections, Queries, Messages Errors, etc...
		Connection conn = null;
		// As in getLocations, JNDI and JDBC failures map to the two catches, and the finally
		// closes the connection.
		try {
			// Obtain our environment naming context
			Context initContext = new InitialContext();
			Context envContext = (Context) initContext.lookup("java:comp/env");
	
			// Look up our data source
			DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
	
			// Get a connection from the data source
			conn=ds.getConnection();
			Statement statement = conn.createStatement();
			// distinct collapses an insurance linked to several establishments into one row.
			// Because the WHERE requires e.ie_situacao = 'A', the left joins act like inner joins:
			// an insurance with no link to an active establishment is dropped. Commented-out
			// columns keep the reply free of location data.
			String sql = "" + 
					"select distinct \n" + 
					"  c.cd_convenio insurance_lid, \n" + 
					"  c.ds_convenio insurance_name, \n" + 
					"  --e.cd_estabelecimento location_lid, \n" + 
					"  --e.nm_fantasia_estab location_name, \n" + 
					"  '1' web_enabled \n" +
					"from tasy.convenio c \n" + 
					"  left join tasy.convenio_estabelecimento ce on ce.cd_convenio = c.cd_convenio  \n" +
					"  left join tasy.estabelecimento e on e.cd_estabelecimento = ce.cd_estabelecimento  \n" +  
					"where 1=1 and c.ie_situacao = 'A'\n" + 
					"and e.ie_situacao = 'A'";
            
			//Optional Filters
			//(1/N) Verify parameter set 
			sql+=(Get_insurance_lid > 0 ? "    and c.cd_convenio = " + Get_insurance_lid + " \n" : "");
			//(2/N) Verify parameter set 
			sql+=(Get_location_lid > 0 ? "     and ce.cd_estabelecimento = " + Get_location_lid + " \n" : "");
			//(3/N) Restrictions set by the class parameters
			sql+=(!JsonObjClassParameters.get("location_lid").equals("") ? " and ( ce.cd_estabelecimento IN (" + JsonObjClassParameters.get("location_lid").toString() + ") or '" +JsonObjClassParameters.get("location_lid")+ "' = '0' ) \n" : "")  ; 
			// Class restrictions use the pattern "col IN (list) or 'list' = '0'". A parameter
			// "3,7" keeps only ids 3 and 7. A parameter "0" makes the second test true, so nothing
			// is excluded. An empty parameter leaves the clause out. The list is copied verbatim
			// into IN (...), so it has to be a comma-separated list of numbers.
			sql+=(!JsonObjClassParameters.get("insurance_lid").equals("") ? " and ( c.cd_convenio IN (" + JsonObjClassParameters.get("insurance_lid").toString() + ") or '" +JsonObjClassParameters.get("insurance_lid")+ "' = '0' ) \n" : "")  ; 
			// rownum is appended last, after every other condition. The caller's location filter
			// above tests ce.cd_estabelecimento on the link table, since the establishment columns
			// are not selected.
			sql+=(!JsonObjClassParameters.get("max_return").equals("") ? " and rownum <= " + JsonObjClassParameters.get("max_return").toString() : "") + "\n"; 
	        //Show query
			System.out.println(sql);
			// The numeric filters are only appended when greater than 0, so the default 0 leaves
			// the query unfiltered.
			ResultSet rs = statement.executeQuery(sql);
	        
			JSONArray rsJsonArr = new JSONArray();
	        JSONObject rsJsonObject = new JSONObject();
	        rsJsonArr = Rs2Json.convertToJSON(rs);
	        rs.close();
	        
			//Return result ok
			  //Prepare outputJsonObjResult
			  JSONArray resultData = new JSONArray();
			  // RecordCount equals the number of distinct insurances returned and goes into msg.
			  int RecordCount = rsJsonArr.length();
			  for (int i = 0; i < rsJsonArr.length(); i++){
			      rsJsonObject = rsJsonArr.getJSONObject(i);
				  //Set data result
				  JSONObject resultInsurances = new JSONObject();
	  		      // Only id, name and the constant web_enabled "1" are copied. Nothing in the
	  		      // reply ties an insurance to a location.
	  		      resultInsurances.put("INSURANCE_LID", rsJsonObject.optString("insurance_lid"));
	  		      resultInsurances.put("INSURANCE_NAME", rsJsonObject.optString("insurance_name"));
	  		      resultInsurances.put("WEB_ENABLED", rsJsonObject.optString("web_enabled"));
				  //Add data result to array 
				  resultData.put(resultInsurances);
			 }
			//Add to result 
			outputJsonObjResult.put("result", "OK");    //Result condition
			outputJsonObjResult.put("return", resultData);    //Return Data
			outputJsonObjResult.put("msg", "RecordCount: "+ RecordCount);    //Message

			//to Disconnect
			conn.close();

			//to Hexadecimal
			System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
	        
		    // Same reply rule as the other readers: debug JSON when Debug is set, then the
		    // stringToHex form of the result.
		    return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
			
		} catch (NamingException ex) {
			//Add to Debug
			outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
			System.out.println(outputJsonObjDebug.toString(4));    //Show debug in console
	        
		    // The exception itself goes to stderr. The debug object printed just above carries
		    // only the fixed message.
		    System.err.println(ex);
	        
			//Return result error
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
			//to Hexadecimal
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
		} catch (SQLException ex) {
			//Add to Debug
			outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
			System.out.println(outputJsonObjDebug.toString(4));    //Show debug in console
	        
		    System.err.println(ex);
	        
			//Return result error
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
			//to Hexadecimal
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
		}
		finally
		{
		  // The connection is released here on every path, whatever happened in the try.
		  Tools.closeConnection(conn);
		}
	}	

        /**
         * Lists persons who own an active agenda, one row per person and establishment, with first
         * and second name, mobile phone, e-mail and nr_cpf. The three optional ids must be digits.
         * They and the class restrictions narrow the query.
         */
        @GET
        @Path("/getResources")
        @Produces("application/json")
        public String getResources (      @DefaultValue("")  @QueryParam  ("resource_lid"               )   String    Get_resource_lid
                                        , @DefaultValue("")  @QueryParam  ("insurance_lid"               )   String    Get_insurance_lid 
                                        , @DefaultValue("")  @QueryParam  ("location_lid"               )   String    Get_location_lid           
                                        , @DefaultValue("")  @HeaderParam ("authorization"               )   String    Head_authorization 
                                        , @DefaultValue("")  @QueryParam  ("debug"                       )   String    Get_debug) throws Exception {
                        
            // The anonymous class's enclosing method is this one, so MethodID is "getResources".
            // It keys both the access check and the method parameter file, so renaming the method
            // changes which rules and which file apply.
            String MethodID = new Object() {}.getClass().getEnclosingMethod().getName();
            
            // The decoded header is expected as "login:senha". Without a colon, Get_senha is empty.
            // With more than one colon, everything after the first colon is Get_senha.
            String[] authParts = Authenticate.DecodeBasicAuth(Head_authorization).split(":", 2);
            // With no colon the array has one element, which becomes the login.
            String Get_login = authParts[0];
            String Get_senha = (authParts.length > 1 ? authParts[1] : "");
            
            
            JSONObject aux1_inputJsonObj = new JSONObject();
            JSONObject aux2_inputJsonObj = new JSONObject();

            aux2_inputJsonObj.put("login",Get_login);
            aux2_inputJsonObj.put("senha",Get_senha);   
            aux1_inputJsonObj.put("auth",aux2_inputJsonObj);
            
            // A fresh object is needed here because the previous one is already stored under auth.
            aux2_inputJsonObj = new JSONObject();
            aux2_inputJsonObj.put("resource_lid"      , Get_resource_lid     );
            aux2_inputJsonObj.put("insurance_lid"     , Get_insurance_lid    ); 
            aux2_inputJsonObj.put("location_lid"      , Get_location_lid     );
            aux1_inputJsonObj.put("data",aux2_inputJsonObj);
            
            
            aux1_inputJsonObj.put("debug",Get_debug);

            // The string form is what ValidateAccess checks and what is parsed back into
            // inputJsonObj.
            String inputJsonStr = aux1_inputJsonObj.toString();

            JSONObject outputJsonObjResult = new JSONObject();
            JSONObject JsonObjClassParameters = new JSONObject();
            JSONObject JsonObjMethodParameters = new JSONObject();
            JSONObject JsonObjValidateFilters = new JSONObject();
            
            JSONObject outputJsonObjDebug = new JSONObject();
            
            // An Error from the access check returns at once. Otherwise the access result is kept
            // for the debug reply.
            JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
            if (JsonObjValidateAccess.has("Error")) return JsonObjValidateAccess.toString(4);
            outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);

            // inputJsonObj is parsed from the same string that passed the access check.
            JSONObject inputJsonObj    = new JSONObject(inputJsonStr);
            JsonObjClassParameters  = TRestAdmin.LoadParamFile(ClassID, "Class");
            outputJsonObjDebug.put("ClassParameters"  , JsonObjClassParameters);
            if (JsonObjClassParameters.has("Error")) {
                return JsonObjClassParameters.toString(4);
            }
            // The method parameter file is recorded for debug output only. No key of it is read by
            // this endpoint.
            JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
            outputJsonObjDebug.put("MethodParameters"  , JsonObjMethodParameters);
            if (JsonObjClassParameters.has("Error")) {
                System.out.println(JsonObjClassParameters.toString(4));
                return JsonObjClassParameters.toString(4);
            }

            String aux_filter = null;
            String aux_filter_value = null;
            String aux_filter_name = null;
            // jData always holds resource_lid, insurance_lid and location_lid, because the
            // envelope was built above with all three.
            JSONObject jData = inputJsonObj.getJSONObject("data");

            try {
                // Each of these three lines is the same digits-only check used elsewhere, written
                // on one line: strip the digit runs, and if anything remains, record Error and
                // Invalid Characters. An empty value is recorded as Not Set.
                aux_filter_name = "resource_lid"          ; if (! (jData.get (aux_filter_name).toString().isEmpty())) { aux_filter_value = jData.get(aux_filter_name).toString(); aux_filter = aux_filter_value.replaceAll("\\d+",""); JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value); if (aux_filter.length()>0) {JsonObjValidateFilters.put("Error","true"); JsonObjValidateFilters.put("Validate Filters: "+ aux_filter_name,"Invalid Characters");} }else JsonObjValidateFilters.put("Validate Filters: "+ aux_filter_name,"Not Set"); 
                aux_filter_name = "insurance_lid"         ; if (! (jData.get (aux_filter_name).toString().isEmpty())) { aux_filter_value = jData.get(aux_filter_name).toString(); aux_filter = aux_filter_value.replaceAll("\\d+",""); JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value); if (aux_filter.length()>0) {JsonObjValidateFilters.put("Error","true"); JsonObjValidateFilters.put("Validate Filters: "+ aux_filter_name,"Invalid Characters");} }else JsonObjValidateFilters.put("Validate Filters: "+ aux_filter_name,"Not Set"); 
                aux_filter_name = "location_lid"          ; if (! (jData.get (aux_filter_name).toString().isEmpty())) { aux_filter_value = jData.get(aux_filter_name).toString(); aux_filter = aux_filter_value.replaceAll("\\d+",""); JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value); if (aux_filter.length()>0) {JsonObjValidateFilters.put("Error","true"); JsonObjValidateFilters.put("Validate Filters: "+ aux_filter_name,"Invalid Characters");} }else JsonObjValidateFilters.put("Validate Filters: "+ aux_filter_name,"Not Set"); 
            }
            catch (JSONException ex){
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put("Validate Filters: "+ aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);
            }

            System.out.println(JsonObjValidateFilters.toString(4));
            // Any field in error stops the request here, before a connection is opened.
            if ( JsonObjValidateFilters.has("Error")) {
                JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");
                outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
                System.out.println(JsonObjValidateFilters.toString(4));
                return JsonObjValidateAccess.has("Debug")==true?outputJsonObjDebug.toString(4):(JsonObjValidateFilters.toString(4));
            } else outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
 
            Connection conn = null;
            // JNDI lookup, connection and query all sit in this try, so their failures reach the
            // catches below.
            try {
                Context initContext = new InitialContext();
                Context envContext  = (Context)initContext.lookup("java:comp/env");
                DataSource ds       = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
 
                conn     = ds.getConnection();
                Statement statement = conn.createStatement();                                                                                                                 
                // A row is one person per establishment. distinct removes the repeats made by the
                // joins over every insurance of that establishment. The name used is the social
                // name when set, else the registered one. The first-name expression drops
                // everything from the first space; the second-name one drops a leading capitalized
                // word and its space, so "AAA BBB CCC" gives "AAA" and "BBB CCC". With no area
                // code the mobile is the bare number; area 12 and number 34567890 give "(12)
                // 34567890".
                String sql          = 
 
"select distinct \n" +
"       e.cd_estabelecimento location_lid,\n" +
"       --c.cd_convenio,\n" +
"       --a.cd_agenda,\n" +
"       --pf.cd_pessoa_fisica,\n" +
"       a.cd_pessoa_fisica resource_lid,\n" +
"       regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), ' .*$', '') resource_first_name, \n" +
"       regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), '^([A-Z][[:alpha:]]+ )', '') resource_second_name, \n" +
"       ( select decode(MAX(pf.NR_DDD_CELULAR), null, MAX(pf.nr_telefone_celular), '(' || MAX(pf.NR_DDD_CELULAR) || ') ' || MAX(pf.nr_telefone_celular)) from tasy.pessoa_fisica pf1 where pf1.cd_pessoa_fisica = pf.cd_pessoa_fisica) resource_mobile_phone,\n" +
"       cpf.ds_email resource_email,\n" +
"       pf.nr_cpf resource_id_number,\n" +
"       '' resource_notice,\n" +
"       '1' web_enabled\n" +
"from tasy.pessoa_fisica pf \n" +
"     inner join tasy.agenda a on a.cd_pessoa_fisica = pf.cd_pessoa_fisica and a.ie_situacao = 'A'\n" +
"     inner join tasy.estabelecimento e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A'\n" +
"     inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = e.cd_estabelecimento\n" +
"     inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A'\n" +
"     left  join tasy.compl_pessoa_fisica cpf on cpf.cd_pessoa_fisica = pf.cd_pessoa_fisica and cpf.ie_tipo_complemento = 1 \n" +
"where \n" +
"     a.cd_pessoa_fisica is not null \n" +
"     and ( \n" +
"          not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N') \n" +
"          and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N') \n" +
"     )\n";
		    
		    // Caller filters are appended after the closing parenthesis of the rule block, so they
		    // apply to the whole WHERE. location_lid tests the agenda's establishment,
		    // insurance_lid the joined insurance, resource_lid the agenda owner, each as a digit
		    // string. The NOT EXISTS block above drops agenda and insurance pairs that
		    // regra_agecons_convenio or agenda_regra marks with ie_permite 'N'.
		    sql += !Get_location_lid      .isEmpty()?"     and  a.cd_estabelecimento   = "  + Get_location_lid       +" \n":""; 
		    sql += !Get_insurance_lid     .isEmpty()?"     and  c.cd_convenio = "  + Get_insurance_lid      +" \n":""; 
		    sql += !Get_resource_lid      .isEmpty()?"     and  a.cd_pessoa_fisica     = "  + Get_resource_lid       +" \n":""; 

		    // Same IN-or-'0' class restriction as in getInsurances, here on the agenda's
		    // establishment and on the insurance.
		    sql += !JsonObjClassParameters.get("location_lid"          ).equals("")?"     and ( a.cd_estabelecimento IN ("  + JsonObjClassParameters.get("location_lid").toString()     +") or '"+JsonObjClassParameters.get("location_lid")     +"' = '0' ) \n":""; 
		    sql += !JsonObjClassParameters.get("insurance_lid"         ).equals("")?"     and ( c.cd_convenio IN ("   + JsonObjClassParameters.get("insurance_lid").toString()    +") or '"+JsonObjClassParameters.get("insurance_lid")    +"' = '0' ) \n":""; 

                    // The cap and the trailing newline are appended in two statements. The text is
                    // the same as in the other readers.
                    sql += !JsonObjClassParameters.get("max_return").equals("")?" and rownum <= "+JsonObjClassParameters.get("max_return").toString():""; sql += "\n";

                    System.out.println(sql);
                    // The query runs on the plain Statement created above, with every value
                    // already in the text.
                    ResultSet rs = statement.executeQuery(sql);
                    JSONArray rsJsonArr = new JSONArray();
                    JSONObject rsJsonObject = new JSONObject();
                    rsJsonArr = Rs2Json.convertToJSON(rs);// Convert ResultSet to JSONArray
                    rs.close();
                
                    JSONArray resultData = new JSONArray();
                    // RecordCount counts rows, not persons: one person with agendas in two
                    // establishments counts twice.
                    int RecordCount = rsJsonArr.length();
                    for (int i = 0; i < rsJsonArr.length(); i++) {
                            rsJsonObject = rsJsonArr.getJSONObject(i);
                            JSONObject resultResources = new JSONObject();
                            // LOCATION_LID is part of every row, which is why a person can appear
                            // once per location.
                            resultResources.put("LOCATION_LID", rsJsonObject.optString("location_lid"));
                            resultResources.put("RESOURCE_LID", rsJsonObject.optString("resource_lid"));
                            resultResources.put("RESOURCE_FIRST_NAME", rsJsonObject.optString("resource_first_name"));
                            resultResources.put("RESOURCE_SECOND_NAME", rsJsonObject.optString("resource_second_name"));
                            resultResources.put("RESOURCE_MOBILE_PHONE", rsJsonObject.optString("resource_mobile_phone"));
                            resultResources.put("RESOURCE_EMAIL", rsJsonObject.optString("resource_email"));
                            resultResources.put("RESOURCE_ID_NUMBER", rsJsonObject.optString("resource_id_number"));
                            resultResources.put("RESOURCE_NOTICE", rsJsonObject.optString("resource_notice"));
                            resultResources.put("WEB_ENABLED", rsJsonObject.optString("web_enabled"));
                            resultData.put(resultResources);
                    }
                    outputJsonObjResult.put("result", "OK");
                    outputJsonObjResult.put("return", resultData);
                    outputJsonObjResult.put("msg", "RecordCount: "+RecordCount);
                    conn.close();
                    
                    // Same reply composition as the other readers: optional debug JSON, then the
                    // stringToHex form of the result.
                    return  (JsonObjValidateAccess.has("Debug")==true?outputJsonObjDebug.toString(4):"")+ Tools.stringToHex(outputJsonObjResult.toString());
                	
            } catch (NamingException ex ) { 
                    outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
                    System.out.println(outputJsonObjDebug.toString(4));
                    System.err.println(ex);                    
                    outputJsonObjResult.put("result", "ERROR");
                    outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");    
                    // The lookup failure reply carries result ERROR, and with Debug it is preceded
                    // by the debug object.
                    return  (JsonObjValidateAccess.has("Debug")==true?outputJsonObjDebug.toString(4):"")+ Tools.stringToHex(outputJsonObjResult.toString());
            } catch (SQLException ex) {
                    outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
                    System.out.println(outputJsonObjDebug.toString(4));
                    System.err.println(ex);                    
                    outputJsonObjResult.put("result", "ERROR");
                    outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");    
                    return  (JsonObjValidateAccess.has("Debug")==true?outputJsonObjDebug.toString(4):"")+ Tools.stringToHex(outputJsonObjResult.toString());
            }
            finally
            {
              // Tools.closeConnection gets conn after every exit from the try, including the
              // returns in the catches.
              Tools.closeConnection(conn);
            }  

        }


    /**
     * Lists bookable activities as the union of a single consultation activity, whose id and name
     * come from the class parameters activity_lid_consulta and activity_name_consulta, and of the
     * procedures that agenda rules allow. activity_lid accepts upper-case letters, digits, '_',
     * '-' and '.'. The other three ids must be digits.
     */
    @GET
    @Path("/getActivities")
    @Produces("application/json")
    @RequestMapping("/getactivities")
    public String getActivities(@DefaultValue("") @QueryParam("activity_lid") String Get_activity_lid,
                                @DefaultValue("") @QueryParam("insurance_lid") String Get_insurance_lid,
                                @DefaultValue("") @QueryParam("location_lid") String Get_location_lid,
                                @DefaultValue("") @QueryParam("resource_lid") String Get_resource_lid,
                                @DefaultValue("") @HeaderParam ("authorization") String Head_authorization,
                                @DefaultValue("") @QueryParam("debug") String Get_debug
    ) throws  Exception {

        final String MethodID = new Object() {}.getClass().getEnclosingMethod().getName();
        // REST INPUT
        final String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        // split(":", 2) keeps at most two parts: "user:pa:ss" gives login "user" and senha
        // "pa:ss". A value with no colon gives a one-element array and an empty senha.
        final String[] authParts = decodedAuth.split(":", 2);
        final String Get_login = authParts[0];
        final String Get_senha = (authParts.length > 1 ? authParts[1] : "");

        // verificar a necessidade dessa parte
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();

        aux2_inputJsonObj.put("login",Get_login);
        aux2_inputJsonObj.put("senha",Get_senha);
        aux1_inputJsonObj.put("auth",aux2_inputJsonObj);

        aux2_inputJsonObj = new JSONObject();

        // All four ids go into the data section, so each check below finds its key.
        aux2_inputJsonObj.put("activity_lid",Get_activity_lid);
        aux2_inputJsonObj.put("insurance_lid",Get_insurance_lid);
        aux2_inputJsonObj.put("location_lid",Get_location_lid);
        aux2_inputJsonObj.put("resource_lid",Get_resource_lid);
        aux1_inputJsonObj.put("data",aux2_inputJsonObj);
        aux1_inputJsonObj.put("debug",Get_debug);

        String inputJsonStr = aux1_inputJsonObj.toString();
        /////////////

        // REST OUTPUT
        JSONObject outputJsonObjResult    = new JSONObject();
        JSONObject JsonObjClassParameters = new JSONObject();
        JSONObject JsonObjMethodParameters = new JSONObject();
        JSONObject JsonObjValidateFilters = new JSONObject();
        JSONObject outputJsonObjDebug     = new JSONObject();

        ////////////////////////////////////////////////////////////////////////////////////
        // VALIDAR LOGIN_SENHA
        ////////////////////////////////////////////////////////////////////////////////////
        final JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));
        if (JsonObjValidateAccess.has("Error")) {
            return JsonObjValidateAccess.toString(4);
        }
        outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);

        // Parsed from the checked string, so the filters read the same values the access check
        // saw.
        final JSONObject inputJsonObj = new JSONObject(inputJsonStr);

        ////////////////////////////////////////////////////////////////////////////////////
        // LOAD CLASS PARAMETERS
        ////////////////////////////////////////////////////////////////////////////////////
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID,"Class");
        // The class file has to supply location_lid, insurance_lid, max_return,
        // activity_lid_consulta and activity_name_consulta, because the SQL below reads each of
        // them with get.
        outputJsonObjDebug.put("ClassParameters",JsonObjClassParameters);
        if (JsonObjClassParameters.has("Error")) {
            return JsonObjClassParameters.toString(4) ;
        }

        ////////////////////////////////////////////////////////////////////////////////////
        // LOAD METHOD PARAMETERS
        ////////////////////////////////////////////////////////////////////////////////////
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
        outputJsonObjDebug.put("MethodParameters",JsonObjMethodParameters);
        if (JsonObjClassParameters.has("Error")) {
            System.out.println((JsonObjClassParameters.toString(4)));
            return JsonObjClassParameters.toString(4) ;
        }

        String aux_filter = null;
        String aux_filter_value = null;
        String aux_filter_name = null;

        // try and catch to preventing errors related to no filters in requests
        final JSONObject jData = inputJsonObj.getJSONObject("data");

        // A missing key would throw from jData.get and land in the catch. Since the envelope
        // always holds all four keys, in practice only the whitelists decide.
        try {
                aux_filter_name = "activity_lid";
                if (!jData.get(aux_filter_name).toString().isEmpty())  {
                    aux_filter_value = jData.get(aux_filter_name).toString();
                    // validate "A-Z", "0-9", "_", "-", "."
                    aux_filter = aux_filter_value.replaceAll("[A-Z]","");
                    // The removals run in order: upper-case letters, digit runs, underscores,
                    // hyphens, dots. "P_123_1" becomes "_123_1", then "__", then "" and passes.
                    // "p_123_1" keeps the lower-case "p" and fails, because [A-Z] strips only the
                    // ASCII capitals.
                    aux_filter = aux_filter.replaceAll("\\d+","");
                    aux_filter = aux_filter.replaceAll("\\_","");
                    aux_filter = aux_filter.replaceAll("\\-","");
                    aux_filter = aux_filter.replaceAll("\\.","");

                    JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);

                    if (aux_filter.length()>0) {
                        JsonObjValidateFilters.put("Error", "true");
                        JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
                    }
                } else {
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
                }

                // insurance_lid, like resource_lid and location_lid below, is digits only, because
                // it is spliced into the SQL as a bare number.
                aux_filter_name = "insurance_lid";
                if (!jData.get(aux_filter_name).toString().isEmpty())  {
                    aux_filter_value = jData.get(aux_filter_name).toString();
                    // validate num "0-9"
                    aux_filter = aux_filter_value.replaceAll("\\d+","");

                    JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);

                    if (aux_filter.length()>0) {
                        JsonObjValidateFilters.put("Error", "true");
                        JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
                    }
                } else {
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
                }

                aux_filter_name = "resource_lid";
                if (!jData.get(aux_filter_name).toString().isEmpty())  {
                    aux_filter_value = jData.get(aux_filter_name).toString();
                    // validate num "0-9"
                    aux_filter = aux_filter_value.replaceAll("\\d+","");

                    JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);

                    if (aux_filter.length()>0) {
                        JsonObjValidateFilters.put("Error", "true");
                        JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
                    }
                } else {
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
                }

                // location_lid is checked last, so a JSONException here would be reported under
                // its name.
                aux_filter_name = "location_lid";
                if (!jData.get(aux_filter_name).toString().isEmpty())  {
                    aux_filter_value = jData.get(aux_filter_name).toString();
                    // validate num "0-9"
                    aux_filter = aux_filter_value.replaceAll("\\d+","");

                    JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);

                    if (aux_filter.length()>0) {
                        JsonObjValidateFilters.put("Error", "true");
                        JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
                    }
                } else {
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
                }
        } catch(JSONException ex) {
            JsonObjValidateFilters.put("Error", "true");
            JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name," ! ERROR VALIDANTING FILTER: " + aux_filter_name);
        }
        // The report is printed on every call, including successful ones.
        System.out.println((JsonObjValidateFilters.toString(4)));
        if (JsonObjValidateFilters.has("Error")) {
            JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
            System.out.println((JsonObjValidateFilters.toString(4)));
            return JsonObjValidateAccess.has("Debug") ?
                    outputJsonObjDebug.toString(4) :
                    JsonObjValidateFilters.toString(4) ;
        } else {
            outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
        }

        ////////////////////////////////////////////////////////////////////////////////////
        // Query DB basic structure
        ////////////////////////////////////////////////////////////////////////////////////

        Connection conn = null;
        // From here on every JNDI or JDBC failure is turned into an ERROR reply by the catches.
        try  {
            Context initContext = new InitialContext();
            Context envContext = (Context) initContext.lookup("java:comp/env");
            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
            conn = ds.getConnection();

            // The first SELECT of the UNION produces the single consultation activity from dual,
            // with the group id and name that the SQL text fixes. Its left join to agenda is
            // followed by inner joins on a's columns, so the row survives only if some active
            // agenda with cd_tipo_agenda 3 and an owner matches, and distinct folds those matches
            // into one row. An activity_lid filter in that branch compares the class constant with
            // the request, so the branch returns a row only when the request names the
            // consultation id.
            Statement statement = conn.createStatement();

            // Os IDs das consultas vêm dos parâmetros da classe e são montados aqui
            String sql = "" +
                    "select distinct \n" +
                    "       c.ACTIVITY_LID,\n" +
                    "       c.ACTIVITY_NAME,\n" +
                    "       c.activity_group_lid,\n" +
                    "       c.activity_group_name,\n" +
                    "       '' activity_duration,\n" +
                    "       '' activity_price,\n" +
                    "       '' activity_notice,\n" +
                    "       '' activity_preparation,\n" +
                    "       '1' web_enabled\n" +
                    "       \n" +
                    "from ( SELECT \n" +
                    "         '" + JsonObjClassParameters.get("activity_lid_consulta").toString() + "' ACTIVITY_LID,\n" +
                    "         '" + JsonObjClassParameters.get("activity_name_consulta").toString() + "' ACTIVITY_NAME,\n" +
                    "         10101 activity_group_lid,\n" +
                    "         'Consultas' activity_group_name\n" +
                    "       FROM dual ) c\n" +
                    "     left join tasy.agenda a on a.ie_situacao = 'A' and a.cd_tipo_agenda = 3" +
                    "     inner join tasy.estabelecimento e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A'\n" +
                    "     inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = e.cd_estabelecimento  and ce.ie_agenda_consulta = 'S' \n" +
                    "     inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A'\n" +
                    "where \n" +
                    "     a.cd_pessoa_fisica is not null \n" +
                    "     and ( \n" +
                    "          not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N') \n" +
                    "          and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N') \n" +
                    "     )\n" +
                    ""+(!Get_location_lid.isEmpty()      ?    "     and  a.cd_estabelecimento  = "+Get_location_lid+" \n" : "")+""+
                    ""+(!Get_insurance_lid.isEmpty()     ?    "     and  c.cd_convenio         = "+Get_insurance_lid+" \n" : "")+""+
                    ""+(!Get_resource_lid.isEmpty()      ?    "     and  a.cd_pessoa_fisica    = "+Get_resource_lid+" \n" : "")+""+
                    ""+(!Get_activity_lid.isEmpty()      ?    "     and  '"+JsonObjClassParameters.get("activity_lid_consulta").toString()+"'   = '"+Get_activity_lid+"' \n" : "" )+""+
                    ""+(!JsonObjClassParameters.get("location_lid").equals("")  ? "     and ( a.cd_estabelecimento IN ("+JsonObjClassParameters.get("location_lid").toString()+") or '"+ JsonObjClassParameters.get("location_lid") +"' = '0' ) \n" : "")+""+
                    ""+(!JsonObjClassParameters.get("insurance_lid").equals("") ? "     and ( c.cd_convenio IN ("+JsonObjClassParameters.get("insurance_lid").toString()+") or '"+ JsonObjClassParameters.get("insurance_lid") +"' = '0' ) \n" : "")+""+
                    "--------------- \n" +
                    "--------------- \n" +
                    "UNION \n" +
                    "--------------- \n" +
                    "--------------- \n" +
                    "select distinct\n" +
                    "         decode (ar.cd_procedimento,'','I_'|| ar.nr_seq_proc_interno,'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced) activity_lid,\n" +
                    "         p.ds_procedimento activity_name,\n" +
                    "         gp.cd_grupo_proc activity_group_lid,\n" +
                    "         gp.ds_grupo_proc activity_group_name,\n" +
                    "         '' activity_duration,\n" +
                    "         '' activity_price,\n" +
                    "         '' activity_notice,\n" +
                    "         '' activity_preparation,\n" +
                    "         '1' web_enabled\n" +
                    "from\n" +
                    "  tasy.agenda a\n" +
                    "  inner join tasy.estabelecimento e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A'\n" +
                    "  inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = e.cd_estabelecimento and ce.ie_agenda_consulta = 'S'\n" +
                    "  inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A'\n" +
                    "\n" +
                    "  inner join tasy.agenda_regra ar on \n" +
                    "    ar.cd_agenda = a.cd_agenda \n" +
                    "    and (ar.cd_convenio is null or ar.cd_convenio = c.cd_convenio)\n" +
                    "    and ( ar.cd_procedimento is not null or ar.nr_seq_proc_interno is not null )\n" +
                    "    and ar.ie_permite = 'S'\n" +
                    "  left join tasy.proc_interno pi on pi.nr_sequencia = ar.nr_seq_proc_interno\n" +
                    "  inner join tasy.procedimento p on \n" +
                    "    (ar.cd_procedimento is not null and \n" +
                    "       p.cd_procedimento = ar.cd_procedimento AND p.ie_origem_proced = ar.ie_origem_proced) \n" +
                    "    or \n" +
                    "    (ar.nr_seq_proc_interno is not null and \n" +
                    "     pi.nr_sequencia is not null and \n" +
                    "       p.cd_procedimento = pi.cd_procedimento AND p.ie_origem_proced = pi.ie_origem_proced)\n" +
                    " \n" +
                    "  left join tasy.grupo_proc gp on gp.cd_grupo_proc = p.cd_grupo_proc\n" +
                    "\n" +
                    "where \n" +
                    "     a.ie_situacao = 'A' \n" +
                    "     and ( \n" +
                    "          not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N') \n" +
                    "          and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N') \n" +
                    "     )\n" +
                    ""+(!Get_location_lid.isEmpty()      ?    "     and  a.cd_estabelecimento  = "+Get_location_lid+" \n" : "")+""+
                    ""+(!Get_insurance_lid.isEmpty()     ?    "     and  c.cd_convenio         = "+Get_insurance_lid+" \n" : "")+""+
                    ""+(!Get_resource_lid.isEmpty()      ?    "     and  a.cd_pessoa_fisica    = "+Get_resource_lid+" \n" : "")+""+
                    ""+(!Get_activity_lid.isEmpty()      ?    "     and  decode (ar.cd_procedimento,'','I_'|| ar.nr_seq_proc_interno,'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced)   = '"+Get_activity_lid+"' \n" : "" )+""+
                    ""+(!JsonObjClassParameters.get("location_lid").equals("")  ? "     and ( a.cd_estabelecimento IN ("+JsonObjClassParameters.get("location_lid").toString()+") or '"+ JsonObjClassParameters.get("location_lid") +"' = '0' ) \n" : "")+""+
                    ""+(!JsonObjClassParameters.get("insurance_lid").equals("") ? "     and ( c.cd_convenio IN ("+JsonObjClassParameters.get("insurance_lid").toString()+") or '"+ JsonObjClassParameters.get("insurance_lid") +"' = '0' ) \n" : "")+""+
                    "" +
                    "" + (!JsonObjClassParameters.get("max_return").equals("")   ? " and rownum <= " + JsonObjClassParameters.get("max_return").toString()  : "" ) + "\n";

            // Limita o número de linhas retornadas ( JsonObjClassParameters.get("max_return"))

            System.out.println(sql);

            // The second SELECT lists procedures from agenda_regra rows with ie_permite 'S' whose
            // insurance is null or matches. Because Oracle treats '' as null, decode yields 'P_' +
            // procedure + '_' + origin when the rule names a procedure and 'I_' + internal
            // sequence otherwise: procedure 123 with origin 1 gives "P_123_1", internal 45 gives
            // "I_45". The trailing rownum cap is part of this second SELECT only, not of the
            // combined UNION.
            ResultSet rs = statement.executeQuery(sql) ;

            JSONArray rsJsonArr = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();
            rsJsonArr = Rs2Json.convertToJSON(rs);
            rs.close();

            ////////////////////////////////////////////////////////////////////////////////////////////////////////////
            // Monta json com resultados
            ////////////////////////////////////////////////////////////////////////////////////////////////////////////
            JSONArray resultData = new JSONArray();
            JSONObject resultActivities;

            // RecordCount is the row count after the UNION has removed duplicates.
            int RecordCount = rsJsonArr.length();

            for (int i=0;i<rsJsonArr.length();i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);
                resultActivities = new JSONObject();

                resultActivities.put("ACTIVITY_LID",        rsJsonObject.optString("activity_lid"));
                resultActivities.put("ACTIVITY_NAME",       rsJsonObject.optString("activity_name"));
                resultActivities.put("ACTIVITY_GROUP_LID",  rsJsonObject.optString("activity_group_lid"));
                resultActivities.put("ACTIVITY_GROUP_NAME", rsJsonObject.optString("activity_group_name"));
                // Duration, price, notice and preparation are selected as '' literals, which
                // Oracle stores as null, so these keys come out as "" through optString.
                // web_enabled is always "1".
                resultActivities.put("ACTIVITY_DURATION",   rsJsonObject.optString("activity_duration"));
                resultActivities.put("ACTIVITY_PRICE",      rsJsonObject.optString("activity_price"));
                resultActivities.put("ACTIVITY_NOTICE",     rsJsonObject.optString("activity_notice"));
                resultActivities.put("ACTIVITY_PREPARATION",rsJsonObject.optString("activity_preparation"));
                resultActivities.put("WEB_ENABLED",         rsJsonObject.optString("web_enabled"));

                resultData.put(resultActivities);
            }

            // The reply shape matches the other readers: result OK, the activity array and the
            // count message.
            outputJsonObjResult.put("result",   "OK");
            outputJsonObjResult.put("return",resultData);
            outputJsonObjResult.put("msg",      "RecordCount: " + RecordCount);

            // The connection is closed before the reply is built, and the finally hands it to
            // Tools.closeConnection again.
            conn.close();

            //////////////////////////////////////////////////
            // Saida json em hexadecimal
            //////////////////////////////////////////////////
            return (

                  (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
                        Tools.stringToHex(outputJsonObjResult.toString())
            );

        /*
            This block configures the erro handler for the InitialContext,
            primarily picking problems retrieving the datasource
         */
        } catch (NamingException ex) {
            // Lookup failures never reach the query, so the reply carries only ERROR and the fixed
            // message.
            outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
            System.out.println( outputJsonObjDebug.toString(4));
            System.err.println(ex);
            outputJsonObjResult.put("result","ERROR");
            outputJsonObjResult.put("msg","Query Result : ! ERROR PREPARING TO QUERY");

            return (
                    (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
                            Tools.stringToHex(outputJsonObjResult.toString())
            );
            /*
            This block configures the erro handler for the SQL statements,
            primarily picking problems with the query itself
         */
        } catch(SQLException ex){
            // Query failures, including errors in the assembled UNION text, end here. The
            // exception goes to stderr.
            outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            outputJsonObjResult.put("result","ERROR");
            outputJsonObjResult.put("msg","Query Result : ! ERROR QUERYING RESULT");

            return (
                    (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
                            Tools.stringToHex(outputJsonObjResult.toString())
            );
        }
        finally
        {
          // Runs after every return above, so the connection is released on all paths.
          Tools.closeConnection(conn);
        }
    }

	/**
	 * Looks up persons by id, nr_cpf, first name, birth date, establishment or insurance. Unlike
	 * the earlier readers it binds the caller's values through a PreparedStatement, and besides
	 * digit-only ids it accepts a dd/MM/yyyy date and a word-character name.
	 */
	@GET
	@Path("/getUsers")
	@Produces(MediaType.APPLICATION_JSON)
	public String getUsers(
		@DefaultValue("") @QueryParam("user_lid") String Get_user_lid, 
		@DefaultValue("") @QueryParam("user_id_number") String Get_user_id_number, 
		@DefaultValue("") @QueryParam("user_first_name") String Get_user_first_name, 
		@DefaultValue("") @QueryParam("user_date_of_birth") String Get_user_date_of_birth, 
		@DefaultValue("") @QueryParam("location_lid") String Get_location_lid, 
		@DefaultValue("") @QueryParam("insurance_lid") String Get_insurance_lid, 
		@DefaultValue("") @HeaderParam("authorization") String Head_authorization, 
		@DefaultValue("") @QueryParam("debug") String Get_debug) throws Exception {

        String MethodID = new Object() {}.getClass().getEnclosingMethod().getName();

        // The decoded header must contain a colon; the text before the first one is the login and
        // the text after it is the password. Without a colon the password is empty.
        String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
		// The decoded header is split into login and password here.
		String[] authParts = decodedAuth.split(":", 2);
		String Get_login = authParts[0];
		String Get_senha = (authParts.length > 1 ? authParts[1] : "");

		JSONObject aux1_inputJsonObj = new JSONObject();
		JSONObject aux2_inputJsonObj = new JSONObject();
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		aux1_inputJsonObj.put("auth", aux2_inputJsonObj);
		// aux2 is replaced so the auth object already stored in aux1 keeps its login and senha.
		aux2_inputJsonObj = new JSONObject();

		aux2_inputJsonObj.put("user_lid", Get_user_lid);
		aux2_inputJsonObj.put("user_id_number", Get_user_id_number);
		aux2_inputJsonObj.put("user_first_name", Get_user_first_name);
		aux2_inputJsonObj.put("user_date_of_birth", Get_user_date_of_birth);
		aux2_inputJsonObj.put("location_lid", Get_location_lid);
		aux2_inputJsonObj.put("insurance_lid", Get_insurance_lid);
		aux1_inputJsonObj.put("data", aux2_inputJsonObj);
		aux1_inputJsonObj.put("debug", Get_debug);
		String inputJsonStr = aux1_inputJsonObj.toString();



		JSONObject outputJsonObjResult = new JSONObject();
		JSONObject JsonObjClassParameters = new JSONObject();
		JSONObject JsonObjMethodParameters = new JSONObject();
		JSONObject JsonObjValidateFilters = new JSONObject();
		JSONObject outputJsonObjDebug = new JSONObject();

		JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
		if (JsonObjValidateAccess.has("Error")) {
			return JsonObjValidateAccess.toString(4);
		}
		outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
		// inputJsonObj is rebuilt from the string that passed the access check, so the filters
		// read the same values.
		JSONObject inputJsonObj = new JSONObject(inputJsonStr);


		JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
		outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
		if (JsonObjClassParameters.has("Error")) {
			return JsonObjClassParameters.toString(4);
		}

		JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
		outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
		if (JsonObjClassParameters.has("Error")) {
			System.out.println(JsonObjClassParameters.toString(4));
			return JsonObjClassParameters.toString(4);
		}


		
		String aux_filter = null;
		String aux_filter_value = null;
		String aux_filter_name = null;
		// jData holds all six user filters, each an empty string when the query parameter was
		// omitted.
		JSONObject jData = inputJsonObj.getJSONObject("data");
		try {
			aux_filter_name = "user_lid";
			// "== false" is the same test as the negations used elsewhere: an empty string means
			// the filter was left out.
			if (jData.get(aux_filter_name).toString().isEmpty() == false) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) { 
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name , "Invalid Characters");
				}
			} else { JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set"); }

			aux_filter_name = "user_id_number";
			if (jData.get(aux_filter_name).toString().isEmpty() == false) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) { 
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name , "Invalid Characters");
				}
			} else { JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set"); }

			aux_filter_name = "location_lid";
			if (jData.get(aux_filter_name).toString().isEmpty() == false) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) { 
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name , "Invalid Characters");
				}
			} else { JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set"); }

			aux_filter_name = "insurance_lid";
			if (jData.get(aux_filter_name).toString().isEmpty() == false) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) { 
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name , "Invalid Characters");
				}
			} else { JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set"); }

			aux_filter_name = "user_date_of_birth";
			if (jData.get(aux_filter_name).toString().isEmpty() == false) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				// A birth date may hold only digits and slashes. When nothing else is left, it
				// still has to pass Tools.isDateValid with pattern dd/MM/yyyy, otherwise it is
				// reported as Invalid Date. "1-2-3" fails earlier, as Invalid Characters.
				aux_filter = aux_filter.replaceAll("\\/", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) { 
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name , "Invalid Characters");
				} else if (Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") == false) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name , "Invalid Date");
				}
			} else { JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set"); }

			aux_filter_name = "user_first_name";
			if (jData.get(aux_filter_name).toString().isEmpty() == false) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				// \w strips ASCII letters, digits and underscore, so a single word such as "Abc"
				// passes, while "Abc Def" leaves the space and fails, and so do accented letters.
				aux_filter = aux_filter_value.replaceAll("\\w+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) { 
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name , "Invalid Characters");
				}
			} else { JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set"); }			
		} catch (JSONException ex) { 
			JsonObjValidateFilters.put("Error", "true");
			JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, " ! ERROR VALIDANTING FILTER: " + aux_filter_name);
		}
		System.out.println(JsonObjValidateFilters.toString(4));
		// Any filter error stops the request before a connection is opened.
		if (JsonObjValidateFilters.has("Error")) {

			JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			System.out.println(JsonObjValidateFilters.toString(4));
			return (JsonObjValidateAccess.has("Debug") ?  outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4));
		}
		outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);

		
		// The try covers the JNDI lookup, the prepared query and the reading of the rows.
		Connection conn = null;
		try {
		Context initContext = new InitialContext();
		Context envContext  = (Context)initContext.lookup("java:comp/env");
		
		DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
		
		conn = ds.getConnection();

		// AP is the distinct set of (establishment, insurance, person) taken from the person's
		// attendances, each joined to its insurance category. The left join keeps persons without
		// attendances, whose location and insurance then come out empty; a person with attendances
		// at two establishments yields two rows. Each phone column is "(" + area + ") " + number,
		// so Oracle's null concatenation turns a missing phone into "() " rather than an empty
		// value.
		String sql =
"SELECT " +
"\n" + 
"       nvl(pf.ie_perm_sms_email,0) USER_PRIVACY, " +
"\n" + 
"       regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), ' .*$', '') user_first_name, " +
"\n" + 
"       regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), '^([A-Z][[:alpha:]]+ )', '') user_second_name, " +
"\n" +
"       ap.cd_estabelecimento LOCATION_LID, " +
"\n" + 
"       pf.cd_pessoa_fisica USER_LID, " +
"\n" + 
"       '(' || pf.NR_DDD_CELULAR || ') ' ||pf.nr_telefone_celular USER_MOBILE_PHONE, " +
"\n" + 
"       cpfr.ds_email USER_EMAIL, " +
"\n" + 
"       '(' || cpfr.NR_DDD_TELEFONE || ') ' ||cpfr.nr_telefone USER_LANDLINE_PHONE, " +
"\n" + 
"       '' COMMUNICATION_PREFERENCES, " +
"\n" + 
"       pf.nr_cpf USER_ID_NUMBER, " +
"\n" + 
"       to_char(pf.dt_nascimento,'DD/MM/YYYY') USER_DATE_OF_BIRTH, " +
"\n" + 
"       pf.ie_sexo USER_GENDER, " +
"\n" + 
"       '' USER_PRIVACY_PROMOTIONS, " +
"\n" + 
"        '(' || cpfc.NR_DDD_TELEFONE || ') ' ||cpfc.nr_telefone USER_WORK_PHONE, " +
"\n" + 
"       ap.cd_convenio INSURANCE_LID, " +
"\n" + 
"       '' USER_THIRD_NAME " +
"\n" + 
"FROM tasy.PESSOA_FISICA PF" +
"\n" + 
"       LEFT JOIN tasy.COMPL_PESSOA_FISICA CPFR on cpfr.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfr.ie_tipo_complemento = 1 " +
"\n" + 
"       LEFT JOIN tasy.COMPL_PESSOA_FISICA CPFC on cpfc.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfc.ie_tipo_complemento = 2 " +
"\n" + 
"       LEFT JOIN (SELECT DISTINCT cd_estabelecimento,cd_convenio, cd_pessoa_fisica FROM " + 
"\n" + 
"            tasy.ATENDIMENTO_PACIENTE AP " +
"\n" + 
"            LEFT JOIN tasy.ATEND_CATEGORIA_CONVENIO ACC on acc.nr_atendimento = ap.nr_atendimento " +
"\n" + 
"       )AP on ap.cd_pessoa_fisica = pf.cd_pessoa_fisica " +
"\n" + 
"where 1=1 " +
"\n";
		// sqlParams collects bound values in the same order as the ? markers are appended, so
		// marker n gets sqlParams.get(n-1). Keep each append together with its add when reordering
		// the filters.
		List<String> sqlParams = new ArrayList<String>();
		// The class restriction is spliced, not bound, and goes first. It uses the same IN-or-'0'
		// pattern on the attendance establishment.
		sql +=
			(JsonObjClassParameters.get("location_lid").equals("")?"":" and ( ap.cd_estabelecimento IN (" + JsonObjClassParameters.get("location_lid").toString() + ") or '" + JsonObjClassParameters.get("location_lid").toString() + "' = '0' ) \n" );
		// Each caller filter adds one ? and one value. Empty filters add neither, so the marker
		// count always matches the list size.
		if (!Get_user_lid.isEmpty()) {
			sql += "    and pf.cd_pessoa_fisica  = ? \n";
			sqlParams.add(Get_user_lid);
		}
		if (!Get_user_id_number.isEmpty()) {
			sql += "    and pf.nr_cpf  = ? \n";
			sqlParams.add(Get_user_id_number);
		}
		if (!Get_location_lid.isEmpty()) {
			sql += "    and ap.cd_estabelecimento = ?  \n";
			sqlParams.add(Get_location_lid);
		}
		if (!Get_insurance_lid.isEmpty()) {
			sql += "    and ap.cd_convenio = ?  \n";
			sqlParams.add(Get_insurance_lid);
		}
		if (!Get_user_first_name.isEmpty()) {
			// The first-name filter repeats the first-word expression of the SELECT and
			// upper-cases both sides, so "abc" matches a stored "ABC DEF".
			sql += "    and upper(regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), ' .*$', '')) = upper(?) \n";
			sqlParams.add(Get_user_first_name);
		}
		if (!Get_user_date_of_birth.isEmpty()) {
			// trunc drops any time part of the stored birth date, so it can equal the midnight
			// value that to_date builds from dd/MM/yyyy.
			sql += "    and trunc(pf.dt_nascimento) = to_date(?,'DD/MM/YYYY') \n";
			sqlParams.add(Get_user_date_of_birth);
		}
		// max_return comes last and is spliced from the class file, not bound, so it adds no ?
		// marker.
		sql +=
			(JsonObjClassParameters.get("max_return").equals("")?"":" and rownum <= " + JsonObjClassParameters.get("max_return").toString() + "" ) +
			"\n" +
			"";
		System.out.println(sql);
		PreparedStatement statement = conn.prepareStatement(sql);
		// setString binds every value as text, including the numeric ids, leaving the conversion
		// to the database. Index p + 1 is needed because JDBC parameters start at 1.
		for (int p = 0; p < sqlParams.size(); p++) {
			statement.setString(p + 1, sqlParams.get(p));
		}
		ResultSet rs = statement.executeQuery();

		JSONArray rsJsonArr = new JSONArray();
		JSONObject rsJsonObject = new JSONObject();
		rsJsonArr = Rs2Json.convertToJSON(rs);
		rs.close();


		JSONArray resultData  = new JSONArray();

		// RecordCount counts rows, so a person listed once per establishment and insurance counts
		// that many times.
		int RecordCount = rsJsonArr.length();
		for(int i = 0; i < rsJsonArr.length(); i++){
			rsJsonObject = rsJsonArr.getJSONObject(i);

			JSONObject resultUsers = new JSONObject();

// The rows are copied field by field to upper-case keys. optString turns nulls and missing keys
// into "".
resultUsers.put("INSURANCE_LID", rsJsonObject.optString("insurance_lid")); 
resultUsers.put("LOCATION_LID", rsJsonObject.optString("location_lid")); 
resultUsers.put("USER_LID", rsJsonObject.optString("user_lid")); 
resultUsers.put("USER_FIRST_NAME", rsJsonObject.optString("user_first_name")); 
resultUsers.put("USER_SECOND_NAME", rsJsonObject.optString("user_second_name")); 
resultUsers.put("USER_THIRD_NAME", rsJsonObject.optString("user_third_name")); 
resultUsers.put("USER_ID_NUMBER", rsJsonObject.optString("user_id_number")); 
resultUsers.put("USER_LANDLINE_PHONE", rsJsonObject.optString("user_landline_phone")); 
resultUsers.put("USER_MOBILE_PHONE", rsJsonObject.optString("user_mobile_phone")); 
resultUsers.put("USER_WORK_PHONE", rsJsonObject.optString("user_work_phone")); 
resultUsers.put("USER_EMAIL", rsJsonObject.optString("user_email")); 
resultUsers.put("USER_DATE_OF_BIRTH", rsJsonObject.optString("user_date_of_birth")); 
resultUsers.put("USER_GENDER", rsJsonObject.optString("user_gender")); 
// The privacy and communication fields are fixed strings, not the values the query selects: every
// user gets "111", "1" and "1".
resultUsers.put("COMMUNICATION_PREFERENCES", "111"); 
resultUsers.put("USER_PRIVACY", "1"); 
resultUsers.put("USER_PRIVACY_PROMOTIONS", "1"); 
			resultData.put(resultUsers);
		}


		outputJsonObjResult.put("result", "OK");
		outputJsonObjResult.put("return", resultData);
		outputJsonObjResult.put("msg", "RecordCount: " + RecordCount + "");
		conn.close();
		System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
		// Same reply composition as the other readers: optional debug JSON, then the stringToHex
		// form of the result.
		return ((JsonObjValidateAccess.has("Debug") ?  outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString()));
	} catch (NamingException ex) {
		outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
		System.out.println(outputJsonObjDebug.toString(4));
		System.err.println(ex);
		outputJsonObjResult.put("result", "ERROR");
		outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
		return ((JsonObjValidateAccess.has("Debug") ?  outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString()));
	} catch (SQLException ex) {
		outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
		System.out.println(outputJsonObjDebug.toString(4));
		System.err.println(ex);
		outputJsonObjResult.put("result", "ERROR");
		outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
		// The SQL error reply carries result ERROR and the generic message. The cause goes to
		// stderr.
		return ((JsonObjValidateAccess.has("Debug") ?  outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString()));
	}
		finally
		{
		  // The connection is released here whatever path left the try.
		  Tools.closeConnection(conn);
		}

  } 
  
  /*
   * Appointments endpoint: authenticates the caller, validates the query
   * filters, builds and runs the appointment SQL against the database, and
   * returns the rows as JSON.
   */
  @Path("/getAppointments")
  @GET
  @Produces(MediaType.APPLICATION_JSON)

  public String getAppointments(
      @DefaultValue("") @QueryParam("location_lid") String Get_location_lid,
      @DefaultValue("") @QueryParam("insurance_lid") String Get_insurance_lid,
      @DefaultValue("") @QueryParam("activity_lid") String Get_activity_lid,
      @DefaultValue("") @QueryParam("resource_lid") String Get_resource_lid,
      @DefaultValue("") @QueryParam("user_lid") String Get_user_lid,
      @DefaultValue("") @QueryParam("app_lid") String Get_app_lid,
      @DefaultValue("") @QueryParam("start_date") String Get_start_date,
      @DefaultValue("") @QueryParam("start_time") String Get_start_time,
      @DefaultValue("") @QueryParam("end_date") String Get_end_date,
      @DefaultValue("") @QueryParam("end_time") String Get_end_time,
      @DefaultValue("") @QueryParam("last_request_timestamp") String Get_last_request_timestamp,
      @DefaultValue("") @HeaderParam("authorization") String Head_authorization,
      @DefaultValue("") @QueryParam("debug") String Get_debug
      ) throws Exception {

    // MethodID resolves to "getAppointments" and selects both the access rules and the method
    // parameter file.
    String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();

    // Decode Login/senha from Basic Authentication in header
    String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
    // The decoded credentials are split at the first colon. A password that itself holds a colon is
    // kept whole. A value with no colon leaves authParts with one element and an empty password.
    String[] authParts = decodedAuth.split(":", 2);
    String Get_login = authParts[0];
    String Get_senha = (authParts.length > 1 ? authParts[1] : "");

    // ## Build inputJsonObj (data needed to validate access and run method)
    
    JSONObject aux1_inputJsonObj = new JSONObject();
    JSONObject aux2_inputJsonObj = new JSONObject();

    aux2_inputJsonObj.put("login", Get_login);
    aux2_inputJsonObj.put("senha", Get_senha);
    aux1_inputJsonObj.put("auth", aux2_inputJsonObj);

    // aux2 is replaced so the credentials already stored under auth stay intact.
    aux2_inputJsonObj = new JSONObject();
    aux2_inputJsonObj.put("location_lid", Get_location_lid);
    aux2_inputJsonObj.put("insurance_lid", Get_insurance_lid);

    aux2_inputJsonObj.put("activity_lid", Get_activity_lid);
    aux2_inputJsonObj.put("resource_lid", Get_resource_lid);
    aux2_inputJsonObj.put("user_lid", Get_user_lid);
    aux2_inputJsonObj.put("app_lid", Get_app_lid);
    aux2_inputJsonObj.put("start_date", Get_start_date);
    aux2_inputJsonObj.put("start_time", Get_start_time);
    aux2_inputJsonObj.put("last_request_timestamp", Get_last_request_timestamp);
    aux2_inputJsonObj.put("end_date", Get_end_date);
    aux2_inputJsonObj.put("end_time", Get_end_time);
    aux1_inputJsonObj.put("data", aux2_inputJsonObj);

    aux1_inputJsonObj.put("debug", Get_debug);

    // All eleven filters travel in the data section, each an empty string when omitted.
    String inputJsonStr = aux1_inputJsonObj.toString();

    // ## Build outputJsonObject

    JSONObject outputJsonObjResult = new JSONObject();
    JSONObject JsonObjClassParameters = new JSONObject();
    JSONObject JsonObjMethodParameters = new JSONObject();
    JSONObject JsonObjValidateFilters = new JSONObject();
    JSONObject outputJsonObjDebug = new JSONObject();

    // An Error from ValidateAccess returns before any parameter file is read.
    JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
    if (JsonObjValidateAccess.has("Error")) {
      return JsonObjValidateAccess.toString(4);
    }
    outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);

    JSONObject inputJsonObj = new JSONObject(inputJsonStr);

    // Load Class and Method Paramenters
    JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
    outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
    // The class file must define location_lid, max_return, activity_lid_consulta and
    // activity_name_consulta, since the SQL reads them with get.
    if (JsonObjClassParameters.has("Error")) {
      return JsonObjClassParameters.toString(4);
    } 
    
    JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
    outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
    if (JsonObjClassParameters.has("Error")) {
      System.out.println(JsonObjClassParameters.toString(4));
      return JsonObjClassParameters.toString(4);
    } 
    
    // ## Validate Filters

    String aux_filter = null;
    String aux_filter_value = null;
    String aux_filter_name = null;
    // jData holds every filter, so the checks below always find their keys.
    JSONObject jData = inputJsonObj.getJSONObject("data");

    try {

      // ------------------
      // ### location_lid
      // ------------------

      aux_filter_name = "location_lid";
      // location_lid, insurance_lid, resource_lid and user_lid are digits only, because they are
      // spliced into the SQL as bare numbers.
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }
      
      // ------------------
      // ### insurance_lid 
      // ------------------

      aux_filter_name = "insurance_lid";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }
      
      // ------------------
      // ### activity_lid
      // ------------------

      aux_filter_name = "activity_lid";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        // activity_lid allows upper-case letters, digits, '_', '-' and '.', which covers ids such
        // as "P_123_1" and "I_45".
        aux_filter = aux_filter_value.replaceAll("[A-Z]", "");
        aux_filter = aux_filter.replaceAll("\\d+", "");
        aux_filter = aux_filter.replaceAll("\\_", "");
        aux_filter = aux_filter.replaceAll("\\-", "");
        aux_filter = aux_filter.replaceAll("\\.", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }
      
      // -------------------
      // ### resource_lid
      // -------------------

      aux_filter_name = "resource_lid";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }

      // ----------------
      // ### user_lid
      // ----------------

      aux_filter_name = "user_lid";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }      

      // ----------------
      // ### app_lid
      // ----------------

      aux_filter_name = "app_lid";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        // app_lid additionally allows ':' and '/'. The leftover characters are quoted in the
        // message: "E_1_ab" loses "E", the digits and the underscores and reports "Invalid
        // Characters : ab".
        aux_filter = aux_filter_value.replaceAll("[A-Z]", "");
        aux_filter = aux_filter.replaceAll("\\d+", "");
        aux_filter = aux_filter.replaceAll("\\_", "");
        aux_filter = aux_filter.replaceAll("\\-", "");
        aux_filter = aux_filter.replaceAll("\\.", "");
        aux_filter = aux_filter.replaceAll("\\:", "");
        aux_filter = aux_filter.replaceAll("\\/", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters : "+aux_filter);
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }

      // ----------------
      // ### start_date
      // ----------------

      aux_filter_name = "start_date";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        aux_filter = aux_filter.replaceAll("\\/", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        // start_date may hold only digits and slashes and must pass Tools.isDateValid for
        // dd/MM/yyyy. Failing either test marks an error.
        if (aux_filter.length() > 0 || (!Tools.isDateValid(aux_filter_value,"dd/MM/yyyy"))) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,  "Invalid Characters");
        } else {
          if (!Tools.isDateValid(aux_filter_value,"dd/MM/yyyy")) {
            JsonObjValidateFilters.put("Error","true");
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Date");
          }
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }   

      // ----------------
      // ### start_time
      // ----------------
      
      aux_filter_name = "start_time";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        aux_filter = aux_filter.replaceAll("\\:", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        } else {
          // A start_time without a start_date is refused, because the SQL uses the time only as a
          // suffix of the date. A date with no time uses 00:01 instead.
          if (jData.get("start_date").toString().isEmpty()) {
            JsonObjValidateFilters.put("Error","true");
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Missing Start Date");
          }
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }  

      // ----------------
      // ### end_date
      // ----------------

      aux_filter_name = "end_date";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        aux_filter = aux_filter.replaceAll("\\/", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        // end_date follows the same rule as start_date: digits and slashes only, then
        // Tools.isDateValid for dd/MM/yyyy, which reports Invalid Date.
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        } else {
          if (!Tools.isDateValid(aux_filter_value,"dd/MM/yyyy")) {
            JsonObjValidateFilters.put("Error","true");
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Date");
          }
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }         

      // ----------------
      // ### end_time
      // ----------------
      
      aux_filter_name = "end_time";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        aux_filter = aux_filter.replaceAll("\\:", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        } else {
          // An end_time needs an end_date for the same reason. Without end_time the SQL uses
          // 23:59.
          if (jData.get("end_date").toString().isEmpty()) {
            JsonObjValidateFilters.put("Error","true");
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Missing End Date");
          }
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }         

      // ------------------------------
      // ### last_request_timestamp
      // ------------------------------

      aux_filter_name = "last_request_timestamp";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        // last_request_timestamp may hold digits, spaces, '-', '.' and ':'. The SQL parses it with
        // 'YYYY-MM-DD HH24:MI:SS.FF', so only text of that shape converts.
        aux_filter = aux_filter.replaceAll("\\ ", "");
        aux_filter = aux_filter.replaceAll("\\-", "");
        aux_filter = aux_filter.replaceAll("\\.", "");
        aux_filter = aux_filter.replaceAll("\\:", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      } 

    } catch(JSONException ex){
      JsonObjValidateFilters.put("Error","true");
      JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, " ! ERROR VALIDANTING FILTER: " + aux_filter_name);
    }

    System.out.println(JsonObjValidateFilters.toString(4));

    // Any failed filter stops the request before the database.
    if (JsonObjValidateFilters.has("Error")) {
      JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
      System.out.println(JsonObjValidateFilters.toString(4));
      return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4): JsonObjValidateFilters.toString(4));
    } else {
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
    }
         
    // ------------
    //  # SQL Query
    // ------------

    Connection conn = null;
    // From here JNDI failures go to the first catch and SQL failures to the second.
    try {

      // Get a new database connection
      Context initContext = new InitialContext();
      Context envContext = (Context) initContext.lookup("java:comp/env");
      // The same data source name as in every other endpoint.
      DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
      // The first SELECT reads bookings from agenda_paciente and the second, after the UNION,
      // bookings from agenda_consulta. Both skip status 'L' rows, the status the availability
      // queries list as free, and both produce the same column list in the same order, as UNION
      // requires. An exam APP_LID is "E_" + sequence + "_" + activity id, where the activity id is
      // "P_proc_origin" without an internal sequence and "I_seq" with one: sequence 900, procedure
      // 123, origin 1 gives "E_900_P_123_1".
      conn = ds.getConnection();

      // Create a SQL statement
      Statement statement = conn.createStatement();

      // Agendamento de Procedimentos
      // ----------------------------
      String sql = "SELECT \n"
          + "        'E_'||agp.nr_sequencia || '_' || decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno)  APP_LID,\n"
          + "        decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno) activity_lid,\n"
          + "        p.ds_procedimento activity_name,\n"
          + "        pf.ie_perm_sms_email USER_PRIVACY,\n"
          + "        substr(TASY.obter_valor_dominio(83, agp.ie_status_agenda), 1, 254) APP_STATUS,\n"
          + "        cpfr.ds_email USER_EMAIL,\n"
          + "        cpfr.cd_cep USER_ZIP_CODE,\n"
          + "        '(' || cpfr.NR_DDD_TELEFONE || ') ' ||cpfr.nr_telefone USER_LANDLINE_PHONE,\n"
          + "        pf.nr_cpf USER_ID_NUMBER,\n"
          + "        '' CHECKEDIN,\n"
          + "        '' USER_PRIVACY_PROMOTIONS,\n"
          + "        agp.ds_observacao NOTES,\n"
          + "        to_char(agp.dt_agenda, 'DD/MM/YYYY') APP_DATE,\n"
          + "        to_char(agp.dt_executada, 'DD/MM/YYYY HH24:MI' ) END_VISIT,\n"
          + "        '' APP_REMINDER,\n"
          + "        to_char(agp.dt_agendamento, 'DD/MM/YYYY HH24:MI') APP_CREATED,\n"
          + "        to_char(agp.hr_inicio + (1/24/60*agp.nr_minuto_duracao),'HH24:MI') APP_END_TIME,\n"
          + "        c.ds_convenio INSURANCE_NAME,\n"
          + "        regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), ' .*$', '') USER_FIRST_NAME,\n"
          + "        to_char (agp.hr_inicio,'HH24:MI') APP_START_TIME,\n"
          + "        e.cd_estabelecimento LOCATION_LID,\n"
          + "        pf.cd_pessoa_fisica USER_LID,\n"
          + "        '(' || pf.NR_DDD_CELULAR || ') ' ||pf.nr_telefone_celular USER_MOBILE_PHONE,\n"
          + "        regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), '^([A-Z][[:alpha:]]+ )', '') USER_SECOND_NAME,\n"
          + "        '' COMMUNICATION_PREFERENCES,\n"
          + "        to_char(agp.dt_atendimento, 'DD/MM/YYYY HH24:MI') START_VISIT,\n"
          + "        to_char(pf.dt_nascimento, 'DD/MM/YYYY') USER_DATE_OF_BIRTH,\n"
          + "        gp.ds_grupo_proc ACTIVITY_GROUP_NAME,\n"
          + "        pf.ie_sexo USER_GENDER,\n"
          + "        '' APP_PRICE,\n"
          + "        '(' || cpfc.NR_DDD_TELEFONE || ') ' ||cpfc.nr_telefone USER_WORK_PHONE,\n"
          + "        agp.cd_convenio INSURANCE_LID,\n"
          + "        p.cd_grupo_proc ACTIVITY_GROUP_LID,\n"
          + "        '' USER_THIRD_NAME,\n"
          + "        sm.ds_municipio USER_PLACE_OF_BIRTH,\n"
          + "        pfa.nm_pessoa_fisica RESOURCE_NAME,\n"
          + "        e.nm_fantasia_estab LOCATION_NAME,\n"
          + "        pfa.cd_pessoa_fisica RESOURCE_LID\n"
          + "FROM TASY.AGENDA_PACIENTE AGP\n"
          + "INNER JOIN TASY.AGENDA AG on ag.cd_agenda = agp.cd_agenda\n"
          + "LEFT JOIN TASY.PESSOA_FISICA PFA on (AG.cd_pessoa_fisica is not null and PFA.Cd_Pessoa_Fisica = ag.cd_pessoa_fisica ) or ( AG.cd_pessoa_fisica is null and PFA.Cd_Pessoa_Fisica = agp.cd_medico_exec ) \n"
          + "LEFT JOIN TASY.PESSOA_FISICA PF on PF.Cd_Pessoa_Fisica = agp.cd_pessoa_fisica \n"
          + "LEFT JOIN TASY.COMPL_PESSOA_FISICA CPFR on cpfr.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfr.ie_tipo_complemento = 1 \n"
          + "LEFT JOIN TASY.COMPL_PESSOA_FISICA CPFC on cpfc.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfc.ie_tipo_complemento = 2 \n"
          + "  left join tasy.proc_interno pi on pi.nr_sequencia = agp.nr_seq_proc_interno \n"
          + "  inner join tasy.procedimento p on \n"
          + "    (agp.nr_seq_proc_interno is null and agp.cd_procedimento is not null and \n"
          + "       p.cd_procedimento = agp.cd_procedimento AND p.ie_origem_proced = agp.ie_origem_proced) \n"
          + "    or \n"
          + "    (agp.nr_seq_proc_interno is not null and \n"
          + "     pi.nr_sequencia is not null and \n"
          + "       p.cd_procedimento = pi.cd_procedimento AND p.ie_origem_proced = pi.ie_origem_proced)\n"
          + "LEFT JOIN TASY.GRUPO_PROC GP on gp.cd_grupo_proc = p.cd_grupo_proc\n"
          + "LEFT JOIN TASY.CONVENIO C on c.cd_convenio = agp.cd_convenio\n"
          + "LEFT JOIN TASY.SUS_MUNICIPIO SM on SM.Cd_Municipio_Ibge = pf.cd_municipio_ibge\n"
          + "LEFT JOIN TASY.ESTABELECIMENTO E on E.Cd_Estabelecimento = ag.cd_estabelecimento\n"
          + "WHERE agp.IE_STATUS_AGENDA <> 'L' \n";

      // Filtro locais
      sql += (!JsonObjClassParameters.get("location_lid").equals("") ? 
            " and ( e.cd_estabelecimento IN ("+JsonObjClassParameters.get("location_lid").toString()+") or '"+JsonObjClassParameters.get("location_lid").toString()+"' = '0' ) \n" : "");

      // The class restriction above and this filter both test e.cd_estabelecimento, the agenda's
      // establishment. The filters are appended to the first SELECT here and again, on agc
      // columns, to the second, so each half of the UNION is filtered on its own.
      sql += (!Get_location_lid.isEmpty() ? 
          "    and e.cd_estabelecimento = "+Get_location_lid+" \n" : "");

      // activity_lid is compared with the same decode that builds the id, so "P_123_1" or "I_45"
      // selects the bookings of that activity.
      sql += (!Get_activity_lid.isEmpty() ? 
          "    and decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno) = '"+Get_activity_lid+"' \n" : "");

      // user_lid filters on the booked person, agp.cd_pessoa_fisica.
      sql += (!Get_user_lid.isEmpty() ? 
          "        and agp.cd_pessoa_fisica = "+Get_user_lid+" \n" : "");

      // app_lid is compared with the full id, e.g. "E_900_P_123_1". A consultation id starting
      // with "C_" can never match this half.
      sql += (!Get_app_lid.isEmpty() ? 
          "          and 'E_'||agp.nr_sequencia || '_' || decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno) = '"+Get_app_lid+"' \n" : "");

      // resource_lid tests pfa, the agenda owner when the agenda has one and otherwise the
      // executing physician of the booking, as the join above chooses.
      sql += (!Get_resource_lid.isEmpty() ? 
          "    and pfa.cd_pessoa_fisica = "+Get_resource_lid+"  \n" : "");

      sql += (!Get_insurance_lid.isEmpty() ? 
          "   and agp.cd_convenio = "+Get_insurance_lid+"  \n" : "");

      // The window tests the start time. With start_date and no start_time the bound is that day
      // at 00:01, so a booking starting at 00:00 falls outside.
      sql += (!Get_start_date.isEmpty() ? 
          "       and agp.hr_inicio >= to_date('"+Get_start_date+"'||' "+(Get_start_time.isEmpty() ? "00:01" : Get_start_time)+"','DD/MM/YYYY HH24:MI')  \n" : "");
      
      // The end test uses start plus duration. 1/24/60 is one minute as a fraction of a day, so a
      // 30-minute booking at 09:00 ends at 09:30 and must end no later than end_date at end_time,
      // or at 23:59 when end_time is empty.
      sql += (!Get_end_date.isEmpty() ? 
          "         and agp.hr_inicio + (1/24/60*agp.nr_minuto_duracao) <= to_date('"+Get_end_date+"' || ' "+(Get_end_time.isEmpty() ? "23:59" : Get_end_time)+"','DD/MM/YYYY HH24:MI')  \n" : "");
      
      // Keeps only bookings created (dt_agendamento) at or after the given instant.
      sql += (!Get_last_request_timestamp.isEmpty() ? 
          "    and agp.dt_agendamento >= to_timestamp('"+Get_last_request_timestamp+"','YYYY-MM-DD HH24:MI:SS.FF')  \n" : "");
      
      // This rownum cap closes the first SELECT. The same cap is appended to the second one below,
      // so the combined reply can hold up to twice max_return rows.
      sql += (!JsonObjClassParameters.get("max_return").equals("") ? 
          " and rownum <= "+JsonObjClassParameters.get("max_return").toString()+"" : "")+"\n";

      // The consultation half fixes the activity group id and name in the SQL and takes the
      // activity id and name from the class parameters, so every consultation carries the same
      // activity whatever procedure its row names. Its APP_LID is "C_" + sequence + "_" +
      // activity_lid_consulta.
      sql += "--------------- \n"
          + "--------------- \n"
          + "UNION \n"
          + "--------------- \n"
          + "--------------- \n"

          + "/*AGENDA DE CONSULTA */\n"
          + "SELECT \n"
          + "        'C_'||agc.nr_sequencia || '_' || '"+JsonObjClassParameters.get("activity_lid_consulta").toString()+"' APP_LID, \n"
          + "        '"+JsonObjClassParameters.get("activity_lid_consulta").toString()+"'  ACTIVITY_LID, \n"
          + "        '"+JsonObjClassParameters.get("activity_name_consulta").toString()+"' ACTIVITY_NAME, \n"
          + "        pf.ie_perm_sms_email USER_PRIVACY,\n"
          + "        substr(TASY.obter_valor_dominio(83, agc.ie_status_agenda), 1, 254) APP_STATUS,\n"
          + "        cpfr.ds_email USER_EMAIL,\n"
          + "        cpfr.cd_cep USER_ZIP_CODE,\n"
          + "        '(' || cpfr.NR_DDD_TELEFONE || ') ' ||cpfr.nr_telefone USER_LANDLINE_PHONE,\n"
          + "        pf.nr_cpf USER_ID_NUMBER,\n"
          + "        '' CHECKEDIN,\n"
          + "        '' USER_PRIVACY_PROMOTIONS,\n"
          + "        agc.ds_observacao NOTES,\n"
          + "        to_char(agc.dt_agenda, 'DD/MM/YYYY' ) APP_DATE,\n"
          + "        to_char(agc.dt_atendido, 'DD/MM/YYYY HH24:MI' ) END_VISIT,\n"
          + "        '' APP_REMINDER,\n"
          + "        to_char(agc.dt_agendamento, 'DD/MM/YYYY HH24:MI' ) APP_CREATED,\n"
          + "        to_char(agc.dt_agenda + (1/24/60*agc.Nr_Minuto_Duracao),'HH24:MI') APP_END_TIME,\n"
          + "        c.ds_convenio INSURANCE_NAME,\n"
          + "        regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), ' .*$', '') USER_FIRST_NAME,\n"
          + "        to_char (agc.dt_agenda,'HH24:MI') APP_START_TIME,\n"
          + "        ag.cd_estabelecimento LOCATION_LID,\n"
          + "        pf.cd_pessoa_fisica USER_LID,\n"
          + "        '(' || pf.NR_DDD_CELULAR || ') ' ||pf.nr_telefone_celular USER_MOBILE_PHONE,\n"
          + "        regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), '^([A-Z][[:alpha:]]+ )', '') USER_SECOND_NAME,\n"
          + "        '' COMMUNICATION_PREFERENCES,\n"
          + "        to_char(agc.dt_consulta, 'DD/MM/YYYY HH24:MI' ) START_VISIT,\n"
          + "        to_char(pf.dt_nascimento, 'DD/MM/YYYY' ) USER_DATE_OF_BIRTH,\n"
          + "        'Consultas' activity_group_name, \n"
          + "        pf.ie_sexo USER_GENDER,\n"
          + "        '' APP_PRICE,\n"
          + "        '(' || cpfc.NR_DDD_TELEFONE || ') ' ||cpfc.nr_telefone USER_WORK_PHONE,\n"
          + "        agc.cd_convenio INSURANCE_LID,\n"
          + "        10101 activity_group_lid,\n"
          + "        '' USER_THIRD_NAME,\n"
          + "        sm.ds_municipio USER_PLACE_OF_BIRTH,\n"
          + "        pfa.nm_pessoa_fisica RESOURCE_NAME,\n"
          + "        e.nm_fantasia_estab LOCATION_NAME,\n"
          + "        pfa.cd_pessoa_fisica RESOURCE_LID\n"
          + "FROM TASY.AGENDA_CONSULTA AGC\n"
          + "INNER JOIN TASY.AGENDA AG on ag.cd_agenda = agc.cd_agenda\n"
          + "LEFT JOIN TASY.PESSOA_FISICA PFA on PFA.Cd_Pessoa_Fisica = ag.cd_pessoa_fisica \n"
          + "LEFT JOIN TASY.PESSOA_FISICA PF on PF.Cd_Pessoa_Fisica = agc.cd_pessoa_fisica\n"
          + "LEFT JOIN TASY.COMPL_PESSOA_FISICA CPFR on cpfr.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfr.ie_tipo_complemento = 1\n"
          + "LEFT JOIN TASY.COMPL_PESSOA_FISICA CPFC on cpfc.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfc.ie_tipo_complemento = 2       \n"
          + "LEFT JOIN TASY.PROCEDIMENTO P on P.Cd_Procedimento = agc.Cd_Procedimento\n"
          + "                            AND p.ie_origem_proced = agc.ie_origem_proced\n"
          + "LEFT JOIN TASY.GRUPO_PROC GP on gp.cd_grupo_proc = p.cd_grupo_proc\n"
          + "LEFT JOIN TASY.CONVENIO C on c.cd_convenio = agc.cd_convenio\n"
          + "LEFT JOIN TASY.SUS_MUNICIPIO SM on SM.Cd_Municipio_Ibge = pf.cd_municipio_ibge\n"
          + "LEFT JOIN TASY.ESTABELECIMENTO E on E.Cd_Estabelecimento = ag.cd_estabelecimento \n"
          + "WHERE  agc.IE_STATUS_AGENDA <> 'L' \n";

      // Filtro de locais
      sql += (!JsonObjClassParameters.get("location_lid").equals("") ? 
            " and ( e.cd_estabelecimento IN ("+JsonObjClassParameters.get("location_lid").toString()+") or '"+JsonObjClassParameters.get("location_lid").toString()+"' = '0' ) \n" : "");

      // e is joined through the consultation's agenda, so the location filter has the same meaning
      // in both halves.
      sql += (!Get_location_lid.isEmpty() ? 
          "    and e.cd_estabelecimento = "+Get_location_lid+" \n" : "");

      // For consultations the activity filter passes when the request names the class consultation
      // id, or when it equals procedure + '_' + origin of the booking's procedure.
      sql += (!Get_activity_lid.isEmpty() ? 
          "    and ( p.cd_procedimento || '_' || p.ie_origem_proced = '"+Get_activity_lid+"'  or  '"+Get_activity_lid+"' =  '"+JsonObjClassParameters.get("activity_lid_consulta").toString()+"' ) \n" : "");

      sql += (!Get_user_lid.isEmpty() ? 
          "        and agc.cd_pessoa_fisica = "+Get_user_lid+" \n" : "");

      // The consultation id is rebuilt as 'C_' + sequence + '_' + activity_lid_consulta and
      // compared as a whole string.
      sql += (!Get_app_lid.isEmpty() ? 
          "          and 'C_'||agc.nr_sequencia || '_' || '"+JsonObjClassParameters.get("activity_lid_consulta").toString()+"' = '"+Get_app_lid+"' \n" : "");

      sql += (!Get_resource_lid.isEmpty() ? 
          "    and pfa.cd_pessoa_fisica = "+Get_resource_lid+"  \n" : "");

      sql += (!Get_insurance_lid.isEmpty() ? 
          "   and agc.cd_convenio = "+Get_insurance_lid+"  \n" : "");

      // Consultations keep date and time together in dt_agenda, so the window tests use it instead
      // of hr_inicio.
      sql += (!Get_start_date.isEmpty() ? 
          "       and agc.dt_agenda >= to_date('"+Get_start_date+"'||' "+(Get_start_time.isEmpty() ? "00:01" : Get_start_time)+"','DD/MM/YYYY HH24:MI')  \n" : "");
      
      // End bound as in the first half: dt_agenda plus duration in minutes, against end_date at
      // end_time or 23:59.
      sql += (!Get_end_date.isEmpty() ? 
          "         and agc.dt_agenda + (1/24/60*agc.nr_minuto_duracao) <= to_date('"+Get_end_date+"' || ' "+(Get_end_time.isEmpty() ? "23:59" : Get_end_time)+"','DD/MM/YYYY HH24:MI')  \n" : "");
      
      sql += (!Get_last_request_timestamp.isEmpty() ? 
          "    and agc.dt_agendamento >= to_timestamp('"+Get_last_request_timestamp+"','YYYY-MM-DD HH24:MI:SS.FF')  \n" : "");
      
      sql += (!JsonObjClassParameters.get("max_return").equals("") ? 
          " and rownum <= "+JsonObjClassParameters.get("max_return").toString()+"" : "")+"\n";

      // The printed text includes both halves and the class values spliced into them.
      System.out.println(sql);

      // Execute the SQL query
      ResultSet rs = statement.executeQuery(sql);

      JSONArray rsJsonArr = new JSONArray();
      JSONObject rsJsonObject = new JSONObject();
      rsJsonArr = Rs2Json.convertToJSON(rs);

      // release database resources
      rs.close();

      // Create new JSON object array for the return value
      JSONArray resultData = new JSONArray();
      // RecordCount is the row count of the whole UNION.
      int RecordCount = rsJsonArr.length();

      for (int i = 0; i < rsJsonArr.length(); i++) {
        rsJsonObject = rsJsonArr.getJSONObject(i);
        JSONObject resultAppointments = new JSONObject();

        // APP_STATUS is the text that obter_valor_dominio returns for the status, cut to 254
        // characters. The raw status letter is not part of the reply.
        resultAppointments.put("APP_LID",  rsJsonObject.optString("app_lid"));
        resultAppointments.put("APP_STATUS",  rsJsonObject.optString("app_status"));
        resultAppointments.put("APP_DATE",  rsJsonObject.optString("app_date"));
        resultAppointments.put("APP_START_TIME",  rsJsonObject.optString("app_start_time"));
        resultAppointments.put("APP_PRICE", rsJsonObject.optString("app_price")); // Preço do Atendimento 
        resultAppointments.put("START_VISIT", rsJsonObject.optString("start_visit"));
        resultAppointments.put("CHECKEDIN", rsJsonObject.optString("checkedin"));
        resultAppointments.put("END_VISIT", rsJsonObject.optString("end_visit"));
        resultAppointments.put("APP_END_TIME", rsJsonObject.optString("app_end_time"));
        resultAppointments.put("NOTES", rsJsonObject.optString("notes"));
        resultAppointments.put("APP_REMINDER",rsJsonObject.optString("app_reminder"));
        resultAppointments.put("APP_CREATED",rsJsonObject.optString("app_created"));

        resultAppointments.put("LOCATION_LID", rsJsonObject.optString("location_lid")); // e.cd_estabelecimento
        resultAppointments.put("LOCATION_NAME", rsJsonObject.optString("location_name")); // e.nm_fantasia_estab

        // INSURANCE_LID comes from the booking itself, so it is set even when no insurance row
        // joined and INSURANCE_NAME is empty.
        resultAppointments.put("INSURANCE_LID", rsJsonObject.optString("insurance_lid")); // agp.cd_convenio
        resultAppointments.put("INSURANCE_NAME", rsJsonObject.optString("insurance_name")); // c.ds_convenio

        resultAppointments.put("RESOURCE_LID", rsJsonObject.optString("resource_lid")); // pfa.cd_pessoa_fisica
        resultAppointments.put("RESOURCE_NAME", rsJsonObject.optString("resource_name")); // pfa.nm_pessoa_fisica

        resultAppointments.put("ACTIVITY_GROUP_LID", rsJsonObject.optString("activity_group_lid")); // p.cd_grupo_proc
        resultAppointments.put("ACTIVITY_GROUP_NAME", rsJsonObject.optString("activity_group_name")); // gp.ds_grupo_proc 
        resultAppointments.put("ACTIVITY_LID", rsJsonObject.optString("activity_lid"));
        resultAppointments.put("ACTIVITY_NAME", rsJsonObject.optString("activity_name")); // p.ds_procedimento 

        resultAppointments.put("USER_LID",  rsJsonObject.optString("user_lid")); // pf.cd_pessoa_fisica 
        resultAppointments.put("USER_FIRST_NAME", rsJsonObject.optString("user_first_name")); // regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), ' .*$', '')
        resultAppointments.put("USER_SECOND_NAME", rsJsonObject.optString("user_second_name")); // regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), '^([A-Z][[:alpha:]]+ )', '') 
        resultAppointments.put("USER_THIRD_NAME", rsJsonObject.optString("user_third_name")); // ''
        resultAppointments.put("USER_ID_NUMBER", rsJsonObject.optString("user_id_number")); // pf.nr_cpf
        resultAppointments.put("USER_LANDLINE_PHONE", rsJsonObject.optString("user_landline_phone")); // '(' || cpfr.NR_DDD_TELEFONE || ') ' ||cpfr.nr_telefone
        resultAppointments.put("USER_MOBILE_PHONE", rsJsonObject.optString("user_mobile_phone")); // '(' || pf.NR_DDD_CELULAR || ') ' ||pf.nr_telefone_celular
        resultAppointments.put("USER_WORK_PHONE", rsJsonObject.optString("user_work_phone")); // '(' || cpfc.NR_DDD_TELEFONE || ') ' ||cpfc.nr_telefone
        resultAppointments.put("USER_EMAIL", rsJsonObject.optString("user_email")); // cpfr.ds_email
        resultAppointments.put("USER_DATE_OF_BIRTH", rsJsonObject.optString("user_date_of_birth")); // to_char(pf.dt_nascimento, 'DD/MM/YYYY' ) 
        resultAppointments.put("USER_PLACE_OF_BIRTH", rsJsonObject.optString("user_place_of_birth")); // sm.ds_municipio
        resultAppointments.put("USER_ZIP_CODE", rsJsonObject.optString("user_zip_code")); // cpfr.cd_cep
        resultAppointments.put("USER_GENDER", rsJsonObject.optString("user_gender")); // pf.ie_sexo       
        // Privacy and communication fields are fixed strings in the reply. The USER_PRIVACY column
        // the SQL selects is not used for them.
        resultAppointments.put("USER_PRIVACY", "1");
        resultAppointments.put("USER_PRIVACY_PROMOTIONS", "1");
        resultAppointments.put("COMMUNICATION_PREFERENCES", "111");
        
        resultData.put(resultAppointments);
      }
      
      outputJsonObjResult.put("result","OK");
      outputJsonObjResult.put("return",resultData);
      outputJsonObjResult.put("msg","RecordCount: "+RecordCount);

      // Close the connection
      conn.close();

    } catch (NamingException ex) {
      outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
      System.out.println(outputJsonObjDebug.toString(4));
      System.err.println(ex);
      // On a lookup failure this endpoint replies with the debug object only, not with a
      // stringToHex result, whether or not Debug was set.
      return outputJsonObjDebug.toString(4);

    } catch (SQLException ex) {
      outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
      System.out.println(outputJsonObjDebug.toString(4));
      System.err.println(ex);
      // SQL failures also reply with the debug object alone, which holds only the fixed message,
      // not the exception.
      return outputJsonObjDebug.toString(4);
    }
    finally
    {
      Tools.closeConnection(conn);
    }

    // The success reply is built after the try, once finally has released the connection. The
    // catches return earlier, so only a completed query reaches this line.
    return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
  }

    
    /**
     * First regenerates the free slots of matching agendas for a date range, then lists free slots
     * together with the activities, insurances and resources that may use them. Two statements run
     * on one connection, in that order: a PL/SQL block calling the slot-generation procedures,
     * then the slot query.
     */
    @Path("/getAvailabilities")
    @GET
    @Produces("application/json") 
    public String getAvailabilities(
        @DefaultValue("") @QueryParam("location_lid")        String Get_location_lid,
        @DefaultValue("") @QueryParam("insurance_lid")       String Get_insurance_lid,
        @DefaultValue("") @QueryParam("activity_lid")        String Get_activity_lid,
        @DefaultValue("") @QueryParam("resource_lid")        String Get_resource_lid,
        @DefaultValue("") @QueryParam("user_lid")            String Get_user_lid,
        @DefaultValue("") @QueryParam("ava_start_day")       String Get_ava_start_day,
        @DefaultValue("") @QueryParam("ava_end_day")         String Get_ava_end_day,
        @DefaultValue("") @QueryParam("ava_start_time")      String Get_ava_start_time,
        @DefaultValue("") @QueryParam("ava_end_time")        String Get_ava_end_time,
        @DefaultValue("") @QueryParam("ava_min_time")        String Get_ava_min_time,
        @DefaultValue("") @QueryParam("ava_max_time")        String Get_ava_max_time,
        @DefaultValue("") @QueryParam("ava_results_number")  String Get_ava_results_number,
        @DefaultValue("") @HeaderParam("authorization")   String Head_authorization,
        @DefaultValue("") @QueryParam("debug")              String Get_debug
    ) throws Exception {
        // Authenticate ----------------------------------------------------------
        String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();
        final String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        // Split at the first colon only; a header without one gives an empty senha.
        final String[] authParts = decodedAuth.split(":", 2);
        final String Get_login = authParts[0];
        final String Get_senha = (authParts.length > 1 ? authParts[1] : "");         
        JSONObject  aux1_inputJsonObj      = new JSONObject();
        JSONObject  aux2_inputJsonObj      = new JSONObject();
        aux2_inputJsonObj.put("login",Get_login);
        aux2_inputJsonObj.put("senha",Get_senha);
        aux1_inputJsonObj.put("auth",aux2_inputJsonObj);         
        aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put("location_lid",Get_location_lid);
        aux2_inputJsonObj.put("insurance_lid",Get_insurance_lid);
        aux2_inputJsonObj.put("activity_lid",Get_activity_lid);
        aux2_inputJsonObj.put("resource_lid",Get_resource_lid);
        aux2_inputJsonObj.put("user_lid",Get_user_lid);
        aux2_inputJsonObj.put("ava_start_day",Get_ava_start_day);
        aux2_inputJsonObj.put("ava_end_day",Get_ava_end_day);
        aux2_inputJsonObj.put("ava_start_time",Get_ava_start_time);
        aux2_inputJsonObj.put("ava_end_time",Get_ava_end_time);
        aux2_inputJsonObj.put("ava_min_time",Get_ava_min_time);
        aux2_inputJsonObj.put("ava_max_time",Get_ava_max_time);
        aux2_inputJsonObj.put("ava_results_number",Get_ava_results_number);
        // Every ava_* value is kept as sent, an empty string meaning not set.
        aux1_inputJsonObj.put("data",aux2_inputJsonObj);
        aux1_inputJsonObj.put("debug",Get_debug);   
         
        final String inputJsonStr = aux1_inputJsonObj.toString(); 
        

        JSONObject outputJsonObjResult            = new JSONObject();
        JSONObject JsonObjClassParameters         = new JSONObject();
        JSONObject JsonObjMethodParameters        = new JSONObject();
        JSONObject JsonObjValidateFilters         = new JSONObject();
        JSONObject outputJsonObjDebug             = new JSONObject(); 
        
        // Validate Access ------------------------------------------------------

        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));
        // An Error from the access check returns before anything is regenerated.
        if ( JsonObjValidateAccess.has("Error")){
            return JsonObjValidateAccess.toString(4);    
        }else{
            outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);
        }
        
       
        // Load Params JSON Object ----------------------------------------------
        final JSONObject inputJsonObj = new JSONObject(inputJsonStr); 
        // The class file must define activity_lid_consulta, activity_name_consulta, location_lid,
        // insurance_lid and max_return, all read by the slot query.
        JsonObjClassParameters  = TRestAdmin.LoadParamFile(ClassID,"Class");
        outputJsonObjDebug.put("ClassParameters",JsonObjClassParameters);
        if (JsonObjClassParameters .has("Error")){
           return JsonObjClassParameters.toString(4); 
        }
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
        outputJsonObjDebug.put("MethodParameters",JsonObjMethodParameters);
        if (JsonObjClassParameters .has("Error")){
            System.out.println(JsonObjClassParameters.toString(4)); 
            return JsonObjClassParameters.toString(4);
        }            
 
        
        // Validate Filters -----------------------------------------------------
        String aux_filter       = null;
        String aux_filter_value = null;
        String aux_filter_name  = null;
        
        // jData holds all twelve filters from the envelope.
        JSONObject jData = inputJsonObj.getJSONObject("data");

        try
        {
            aux_filter_name = "location_lid";
            // The three id filters are digits only because they go into both statements as bare
            // numbers.
            if(!jData.get(aux_filter_name).toString().isEmpty()){           
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos
                aux_filter = aux_filter_value.replaceAll("\\d+","");           
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            } 

            aux_filter_name = "insurance_lid";
            if(!jData.get(aux_filter_name).toString().isEmpty()){           
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos
                aux_filter = aux_filter_value.replaceAll("\\d+","");           
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            } 
            
            aux_filter_name = "activity_lid";
            if(!jData.get(aux_filter_name).toString().isEmpty()){           
                aux_filter_value = jData.get(aux_filter_name).toString();        
                //Checar se o filtro possui outros caracteres além dos especificados
                aux_filter = aux_filter_value.replaceAll("[A-Z]","");
                // activity_lid follows the same whitelist as in getActivities: "P_123_1" passes,
                // "p_123_1" fails.
                aux_filter = aux_filter.replaceAll("\\d+","");
                aux_filter = aux_filter.replaceAll("\\_","");
                aux_filter = aux_filter.replaceAll("\\-","");
                aux_filter = aux_filter.replaceAll("\\.","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }             
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }         

            aux_filter_name = "resource_lid";
            if(!jData.get(aux_filter_name).toString().isEmpty()){           
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos
                aux_filter = aux_filter_value.replaceAll("\\d+","");           
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }             
            
             aux_filter_name = "user_lid";
             if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                 aux_filter_value = jData.get(aux_filter_name).toString();       
                 //Checar se o filtro possui outros caracteres além dos especificados  
                 aux_filter = aux_filter_value.replaceAll("\\d+","");           
                 JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                 if(aux_filter.length() > 0){   
                     JsonObjValidateFilters.put("Error","true");
                     JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                 }                
             }else{
                 JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
             } 

            aux_filter_name = "ava_start_day";
            if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos e separadores
                aux_filter = aux_filter_value.replaceAll("\\d+","");  
                // Day filters may hold digits and '/', and must then pass Tools.isDateValid for
                // dd/MM/yyyy, since the PL/SQL block and the query both feed them to to_date with
                // 'DD/MM/YYYY'.
                aux_filter = aux_filter.replaceAll("\\/","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }else if ( ! Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") ){
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Date" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }  

            aux_filter_name = "ava_end_day";
            if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos e separadores
                aux_filter = aux_filter_value.replaceAll("\\d+","");  
                aux_filter = aux_filter.replaceAll("\\/","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }else if ( ! Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") ){
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Date" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }   

            aux_filter_name = "ava_start_time";
            if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos e separadores
                aux_filter = aux_filter_value.replaceAll("\\d+","");  
                // Time filters may hold only digits and ':' and go into to_date with 'HH24:MI', so
                // "08:30" is the expected shape.
                aux_filter = aux_filter.replaceAll("\\:","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }   

            aux_filter_name = "ava_end_time";
            if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos e separadores
                aux_filter = aux_filter_value.replaceAll("\\d+","");  
                aux_filter = aux_filter.replaceAll("\\:","");                
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }      

            aux_filter_name = "ava_min_time";
            if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos e separadores
                aux_filter = aux_filter_value.replaceAll("\\d+","");  
                // ava_min_time and ava_max_time are checked the same way and act on each day's
                // clock time.
                aux_filter = aux_filter.replaceAll("\\:","");                
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }   

            aux_filter_name = "ava_max_time";
            if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos e separadores
                aux_filter = aux_filter_value.replaceAll("\\d+","");  
                aux_filter = aux_filter.replaceAll("\\:","");                
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }   

            aux_filter_name = "ava_results_number";
            if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos
                aux_filter = aux_filter_value.replaceAll("\\d+","");  
                // After digits and colons are stripped nothing may remain: "5" passes, "5a" fails.
                aux_filter = aux_filter.replaceAll("\\:","");                
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }               
        }
        catch(JSONException ex) {
            JsonObjValidateFilters.put("Error","true");
            JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ," ! ERROR VALIDANTING FILTER: " + aux_filter_name );             
            
            
        }         
        System.out.println(JsonObjValidateFilters.toString(4));   
        // Any filter error stops the request before slot regeneration, so a bad request changes
        // nothing in the database.
        if(JsonObjValidateFilters.has("Error")){
            JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
            System.out.println(JsonObjValidateFilters.toString(4)); 
            return JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4);    
        }else{
            outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
        }          
                       
   
        
        //  Generate Query ------------------------------------------------------
        Connection conn = null;
        // Both statements share this try and connection. A failure in either ends in the catches
        // below.
        try {
            // Regenerate the free slots of the agendas in the requested period
            
            Context initContext = new InitialContext();
            Context envContext  = (Context)initContext.lookup("java:comp/env");
            // Same data source as the other endpoints, looked up through the component
            // environment.
            DataSource ds       = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Tasy");    
            conn     = ds.getConnection();            
            // The PL/SQL block sets DATA_INICIO_P to ava_start_day, or today truncated, and
            // DATA_FIM_P to ava_end_day, or today plus two days. The datas subquery lists every
            // day of that span through CONNECT BY ROWNUM <= (fim - inicio) + 1: with the defaults
            // that is 3 rows, today and the next two days.
            Statement statement = conn.createStatement();  
           
            String sql =
"declare " +
"  DATA_INICIO_P date := " + (Get_ava_start_day.isEmpty() ? "trunc(sysdate)" : " to_date('" + Get_ava_start_day.toString() + "','DD/MM/YYYY')" ) + ";\n" +
"  DATA_FIM_P    date := " + (Get_ava_end_day.isEmpty() ? "trunc(sysdate+2)" : " to_date('" + Get_ava_end_day.toString() + "','DD/MM/YYYY')" ) + ";\n" +
"  DS_RETORNO_P varchar2(64);\n" +
"BEGIN \n" +


"  FOR CMD IN (\n" +
"select distinct \n" +
"    a.cd_estabelecimento, \n" + 
"    a.cd_agenda,\n" + 
"    a.cd_tipo_agenda,\n" +
"    a.ie_feriado,\n" +
"    datas.dia,\n" +
"    a.IE_GERAR_SOBRA_HORARIO\n" +
"from \n" +
"  ( SELECT \n" +
"      TRUNC ( DATA_INICIO_P + ROWNUM -1) dia\n" +
"    FROM DUAL \n" +
"      CONNECT BY ROWNUM <= ( DATA_FIM_P - DATA_INICIO_P ) +1 \n" +
"  ) datas\n" +
"  inner join tasy.agenda_turno at on\n" +
"    ( \n" +
"      at.ie_dia_semana = to_char(trunc(datas.dia),'D') or \n" +
"      ( at.ie_dia_semana = 9 and to_char(trunc(datas.dia),'D') between 2 and 6 )\n" +
"    )\n" +
"    and ( at.dt_inicio_vigencia is null or trunc(datas.dia) >= at.dt_inicio_vigencia )\n" +
"    and ( at.dt_final_vigencia is null or trunc(datas.dia) <= at.dt_final_vigencia )\n" +
"  inner join tasy.agenda a on a.cd_agenda = at.cd_agenda\n" +
"  inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = a.cd_estabelecimento  and ce.ie_agenda_consulta = 'S' \n" + 
"  inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A' \n" + 
(Get_location_lid.isEmpty()      ? "" : "     and  a.cd_estabelecimento  = " + Get_location_lid + " \n")+
(Get_insurance_lid.isEmpty()     ? ""  : "     and  ce.cd_convenio  = " + Get_insurance_lid + " \n")+
(Get_resource_lid.isEmpty()      ? "" : "     and  a.cd_pessoa_fisica  = " + Get_resource_lid + " \n")+
"    and a.cd_tipo_agenda = 3 \n" +
"    and a.ie_situacao = 'A'\n" +
" )\n" +
"  LOOP\n" +
"     -- CONSULTA\n" +
"       --dbms_output.put_line('CONSULTA:'||cmd.cd_estabelecimento||'.'||cmd.cd_agenda);\n" +
"       tasy.HORARIO_LIVRE_CONSULTA(cmd.cd_estabelecimento,cmd.cd_agenda,cmd.ie_feriado,cmd.dia,'TuoTempo','S',cmd.IE_GERAR_SOBRA_HORARIO,'N',0,DS_RETORNO_P);\n" +
"       commit;\n" +
"       --dbms_output.put_line( DS_RETORNO_P );\n" +    
"  END LOOP;\n" +


"\n" +
"  FOR CMD IN (\n" +
"select distinct \n" +
"    a.cd_estabelecimento, \n" + 
"    a.cd_agenda,\n" + 
"    a.cd_tipo_agenda,\n" +
"    a.ie_feriado,\n" +
"    datas.dia,\n" +
"    a.IE_GERAR_SOBRA_HORARIO\n" +
"from \n" +
"  ( SELECT \n" +
"      TRUNC ( DATA_INICIO_P + ROWNUM -1) dia\n" +
"    FROM DUAL \n" +
"      CONNECT BY ROWNUM <= ( DATA_FIM_P - DATA_INICIO_P ) +1 \n" +
"  ) datas\n" +
"  inner join tasy.agenda_horario ah on\n" +
"    ( \n" +
"      ah.dt_dia_semana = to_char(trunc(datas.dia),'D') or \n" +
"      ( ah.dt_dia_semana = 9 and to_char(trunc(datas.dia),'D') between 2 and 6 )\n" +
"    )\n" +
"    and ( ah.dt_inicio_vigencia is null or trunc(datas.dia) >= ah.dt_inicio_vigencia )\n" +
"    and ( ah.dt_final_vigencia is null or trunc(datas.dia) <= ah.dt_final_vigencia )\n" +
"  inner join tasy.agenda a on a.cd_agenda = ah.cd_agenda\n" +
"  inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = a.cd_estabelecimento  and ce.ie_agenda_consulta = 'S' \n" + 
"  inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A' \n" + 
(Get_location_lid.isEmpty()      ? ""  : "     and  a.cd_estabelecimento  = " + Get_location_lid + " \n")+
(Get_insurance_lid.isEmpty()     ? ""  : "     and  ce.cd_convenio  = " + Get_insurance_lid + " \n")+
(Get_resource_lid.isEmpty()      ? ""  : "     and  a.cd_pessoa_fisica  = " + Get_resource_lid + " \n")+
"    and a.cd_tipo_agenda = 2 \n" +
"    and a.ie_situacao = 'A'\n" +
" )\n" +
"  LOOP\n" +
"     -- EXAME\n" +
"       --dbms_output.put_line('EXAME:'||cmd.cd_estabelecimento||'.'||cmd.cd_agenda);\n" +
"       tasy.GERAR_HORARIO_AGENDA_EXAME(cmd.cd_estabelecimento,cmd.cd_agenda,cmd.dia,'TuoTempo');\n" +
"       commit;\n" +
"       --dbms_output.put_line( DS_RETORNO_P );\n" +    
"  END LOOP;\n" +
"  END;\n";
                      
            // The first loop pairs each day with the agenda_turno shifts valid that day whose
            // ie_dia_semana equals to_char(day,'D'), or is 9 when that value lies between 2 and 6,
            // and calls HORARIO_LIVRE_CONSULTA for each cd_tipo_agenda 3 agenda and day. The
            // second loop does the same over agenda_horario for cd_tipo_agenda 2 and calls
            // GERAR_HORARIO_AGENDA_EXAME. to_char(...,'D') follows the session's NLS territory.
            PreparedStatement update_statement = null;
            // prepareCall returns a CallableStatement, held here in a PreparedStatement variable.
            // The block has no ? markers, so nothing is bound before execution.
            update_statement=conn.prepareCall(sql);
            System.out.println(sql);
            System.out.println(update_statement.toString());
            // The block runs before the slot query, so that query reads the slots just regenerated
            // for the range. The commit after each procedure call in the loops keeps generated
            // slots even if the later query fails.
            update_statement.executeUpdate();  
            

 // slots unions free consultation rows (agenda_consulta, status 'L') and free exam rows
 // (agenda_paciente, status 'L'). Each end time is start plus nr_minuto_duracao/1440 days, so 30
 // minutes adds 30/1440 of a day. The consultation key is agenda + "_" + 'DD/MM/YYYY_HH24:MI' +
 // "_" + hour sequence + "_" + status; the exam key is agenda + "_" + date + "_" + time + "_" +
 // status. Prefixed with "C_" or "E_", it becomes AVAILABILITY_LID, which addAppointment splits
 // into 6 or 5 parts.
 String sql2 = 
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"select \n" +
"  slots.tp_agenda,\n" +
"  slots.cd_agenda, \n" + 
"  --slots.tp_agenda || '_' || slots.chave_agenda || '_' || act.activity_lid availability_lid, \n" +
"  slots.tp_agenda || '_' || slots.chave_agenda availability_lid, \n" +
"  \n" +
"  act.location_lid,\n" +
"  act.insurance_lid,\n" +
"  act.resource_lid,\n" +
"\n" +
"  to_char(slots.dt_inicio, 'DD/MM/YYYY') ava_date, \n" + 
"  to_char(slots.dt_inicio, 'HH24:MI') ava_start_time, \n" + 
"  to_char(slots.dt_fim, 'HH24:MI') ava_end_time, \n" +
"  act.activity_lid,\n" +
"  act.activity_name\n" + 
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"  from \n" +
"    (\n" +
"      select \n" +
"        'C' tp_agenda,\n" +
"        ac.CD_AGENDA||'_'||to_char(ac.DT_AGENDA,'DD/MM/YYYY_HH24:MI')||'_'||ac.NR_SEQ_HORA||'_'||ac.IE_STATUS_AGENDA  chave_agenda, \n" +
"        ac.cd_agenda, \n" +
"        ac.dt_agenda dt_inicio, \n" +
"        ac.dt_agenda + (nr_minuto_duracao / 1440) dt_fim\n" +
"      from tasy.agenda_consulta ac\n" +
"      where ac.ie_status_agenda = 'L' \n" +
"      union \n" +
"      select \n" +
"        'E' tp_agenda,\n" +
"        ap.CD_AGENDA||'_'||to_char(ap.DT_AGENDA,'DD/MM/YYYY')||'_'||to_char(ap.HR_INICIO,'HH24:MI')||'_'||ap.IE_STATUS_AGENDA  chave_agenda, \n" +
"        ap.cd_agenda, \n" +
"        ap.hr_inicio dt_inicio, \n" +
"        ap.hr_inicio + (nr_minuto_duracao / 1440) dt_fim\n" +
"      from tasy.agenda_paciente ap\n" +
"      where ap.ie_status_agenda = 'L' \n" +
"    ) slots \n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"--------------------------------------------------------------------------------------------------------------------------------   \n" +
"    inner join (\n" +
"    select distinct \n" +
"       a.cd_agenda,\n" +
"       e.cd_estabelecimento location_lid,\n" +
"       c.cd_convenio insurance_lid,\n" +
"       a.cd_pessoa_fisica resource_lid,\n" +
"       c.ACTIVITY_LID,\n" +
"       c.ACTIVITY_NAME,\n" +
"       c.activity_group_lid,\n" +
"       c.activity_group_name,\n" +
"       '' activity_duration,\n" +
"       '' activity_price,\n" +
"       '' activity_notice,\n" +
"       '' activity_preparation,\n" +
"       '1' web_enabled\n" +
"from ( SELECT \n" +
"         '" + JsonObjClassParameters.get("activity_lid_consulta").toString() + "'  ACTIVITY_LID,\n" +
"         '" + JsonObjClassParameters.get("activity_name_consulta").toString() + "' ACTIVITY_NAME,\n" +
"         10101 activity_group_lid,\n" +
"         'Consultas' activity_group_name\n" +
"       FROM dual ) c\n" +
"     left join tasy.agenda a on a.ie_situacao = 'A' and a.cd_tipo_agenda = 3 " +
"    inner join tasy.estabelecimento e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A'\n" +
"     inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = e.cd_estabelecimento  and ce.ie_agenda_consulta = 'S' \n" + 
"     inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A'\n" +
"where \n" +
"     a.cd_pessoa_fisica is not null \n" +
"     and ( \n" +
"          not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N') \n" +
"          and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N') \n" +
"     )\n" +
(Get_location_lid.isEmpty()      ? "" : "     and  a.cd_estabelecimento  = " + Get_location_lid + " \n")+
(Get_insurance_lid.isEmpty()     ? "" : "     and  c.cd_convenio         = " + Get_insurance_lid + " \n")+
(Get_resource_lid.isEmpty()      ? "" : "     and  a.cd_pessoa_fisica    = " + Get_resource_lid + " \n")+
(Get_activity_lid.isEmpty()      ? "" : "     and  '" + JsonObjClassParameters.get("activity_lid_consulta").toString() + "'   = '" + Get_activity_lid + "' \n")+
(JsonObjClassParameters.get("location_lid").equals("")    ? "" : "     and ( a.cd_estabelecimento IN ("+JsonObjClassParameters.get("location_lid").toString()+") or '"+JsonObjClassParameters.get("location_lid")+"' = '0' ) \n" )+
(JsonObjClassParameters.get("insurance_lid").equals("")   ? "" : "     and ( c.cd_convenio IN ("+JsonObjClassParameters.get("insurance_lid").toString()+") or '"+JsonObjClassParameters.get("insurance_lid")+"' = '0' ) \n" )+
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"UNION \n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"select distinct\n" +
"         a.cd_agenda,\n" +
"         e.cd_estabelecimento location_lid,\n" +
"         c.cd_convenio insurance_lid,\n" +
"         a.cd_pessoa_fisica resource_lid,\n" +
"         decode (ar.cd_procedimento,'','I_'|| ar.nr_seq_proc_interno,'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced) activity_lid,\n" +
"         p.ds_procedimento activity_name,\n" +
"         gp.cd_grupo_proc activity_group_lid,\n" +
"         gp.ds_grupo_proc activity_group_name,\n" +
"         '' activity_duration,\n" +
"         '' activity_price,\n" +
"         '' activity_notice,\n" +
"         '' activity_preparation,\n" +
"         '1' web_enabled\n" +
"from\n" +
"  tasy.agenda a\n" +
"  inner join tasy.estabelecimento e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A'\n" +
"  inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = e.cd_estabelecimento and ce.ie_agenda_consulta = 'S'\n" +
"  inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A'\n" +
"\n" +  
"  inner join tasy.agenda_regra ar on \n" +
"    ar.cd_agenda = a.cd_agenda \n" +
"    and (ar.cd_convenio is null or ar.cd_convenio = c.cd_convenio)\n" +
"    and ( ar.cd_procedimento is not null or ar.nr_seq_proc_interno is not null )\n" +
"    and ar.ie_permite = 'S'\n" +
"  left join tasy.proc_interno pi on pi.nr_sequencia = ar.nr_seq_proc_interno\n" +
"  inner join tasy.procedimento p on \n" +
"    (ar.cd_procedimento is not null and \n" +
"       p.cd_procedimento = ar.cd_procedimento AND p.ie_origem_proced = ar.ie_origem_proced) \n" +
"    or \n" +
"    (ar.nr_seq_proc_interno is not null and \n" +
"     pi.nr_sequencia is not null and \n" +
"       p.cd_procedimento = pi.cd_procedimento AND p.ie_origem_proced = pi.ie_origem_proced)\n" +
" \n" +
"  left join tasy.grupo_proc gp on gp.cd_grupo_proc = p.cd_grupo_proc\n" +
"\n" +
"where \n" +
"     a.ie_situacao = 'A' \n" +
"     and ( \n" +
"          not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N') \n" +
"          and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N') \n" +
"     )\n" +
(Get_location_lid.isEmpty()      ? "" : "     and  a.cd_estabelecimento  = " + Get_location_lid + " \n")+
(Get_insurance_lid.isEmpty()     ? "" : "     and  c.cd_convenio         = " + Get_insurance_lid + " \n")+
(Get_resource_lid.isEmpty()      ? "" : "     and  a.cd_pessoa_fisica    = " + Get_resource_lid + " \n")+
(Get_activity_lid.isEmpty()      ? "" : "     and  decode (ar.cd_procedimento,'','I_'|| ar.nr_seq_proc_interno,'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced)   = '" + Get_activity_lid + "' \n")+
(JsonObjClassParameters.get("location_lid").equals("")    ? "" : "     and ( a.cd_estabelecimento IN ("+JsonObjClassParameters.get("location_lid").toString()+") or '"+JsonObjClassParameters.get("location_lid")+"' = '0' ) \n" )+
(JsonObjClassParameters.get("insurance_lid").equals("")   ? "" : "     and ( c.cd_convenio IN ("+JsonObjClassParameters.get("insurance_lid").toString()+") or '"+JsonObjClassParameters.get("insurance_lid")+"' = '0' ) \n" )+
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
" ) act on act.cd_agenda = slots.cd_agenda\n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"  where 1=1 \n" +
"     and not exists (\n" +
"      select 1 \n" +
"      from tasy.agenda_turno at\n" +
"      inner join tasy.agenda_turno_conv atc \n" +
"         on atc.nr_seq_turno = at.nr_sequencia\n" +
"        and atc.cd_agenda = slots.cd_agenda \n" +
"        and atc.cd_convenio = act.insurance_lid \n" +
"        and atc.ie_atende_convenio = 'N'\n" +
"        and (\n" +
"              ( atc.dt_inicio_vigencia is null and atc.dt_fim_vigencia is null ) or\n" +
"              ( atc.dt_inicio_vigencia is null and trunc(slots.dt_inicio) <= trunc(atc.dt_fim_vigencia) ) or\n" +
"              ( atc.dt_fim_vigencia    is null and trunc(slots.dt_inicio) >= trunc(atc.dt_inicio_vigencia) ) or\n" +
"              ( trunc(slots.dt_inicio) >= trunc(atc.dt_inicio_vigencia) and trunc(slots.dt_inicio) <= trunc(atc.dt_fim_vigencia) )\n" +
"        )\n" +
"      where \n" +
"            at. cd_agenda = slots.cd_agenda\n" +
"        and ( \n" +
"          at.ie_dia_semana = to_char(trunc(slots.dt_inicio),'D') or \n" +
"          ( at.ie_dia_semana = 9 and to_char(trunc(slots.dt_inicio),'D') between 2 and 6 )\n" +
"        )\n" +
"        and ( at.dt_inicio_vigencia is null or trunc(slots.dt_inicio) >= at.dt_inicio_vigencia )\n" +
"        and ( at.dt_final_vigencia is null or trunc(slots.dt_inicio) <= at.dt_final_vigencia )\n" +
"        and to_char(slots.dt_inicio,'HH24MI') >= to_char(at.hr_inicial ,'HH24MI')\n" +
"        and to_char(slots.dt_inicio,'HH24MI') < to_char(at.hr_final,'HH24MI')\n" +
"    )\n" +
"  \n" +
"     and not exists (\n" +
"      select 1 \n" +
"      from tasy.agenda_turno_esp ate\n" +
"      inner join tasy.agenda_turno_esp_conv atec \n" +
"         on atec.nr_seq_turno_esp = ate.nr_sequencia\n" +
"        and atec.cd_agenda = slots.cd_agenda \n" +
"        and atec.cd_convenio = act.insurance_lid \n" +
"        and atec.ie_atende_convenio = 'N'\n" +
"        and (\n" +
"              ( atec.dt_inicio_vigencia is null and atec.dt_fim_vigencia is null ) or\n" +
"              ( atec.dt_inicio_vigencia is null and trunc(slots.dt_inicio) <= trunc(atec.dt_fim_vigencia) ) or\n" +
"              ( atec.dt_fim_vigencia    is null and trunc(slots.dt_inicio) >= trunc(atec.dt_inicio_vigencia) ) or\n" +
"              ( trunc(slots.dt_inicio) >= trunc(atec.dt_inicio_vigencia) and trunc(slots.dt_inicio) <= trunc(atec.dt_fim_vigencia) )\n" +
"        )\n" +
"      where \n" +
"            ate. cd_agenda = slots.cd_agenda\n" +
"        and ( \n" +
"          ate.ie_dia_semana = to_char(trunc(slots.dt_inicio),'D') or \n" +
"          ( ate.ie_dia_semana = 9 and to_char(trunc(slots.dt_inicio),'D') between 2 and 6 )\n" +
"        )\n" +
"        and ( ate.dt_agenda is null or trunc(slots.dt_inicio) >= ate.dt_agenda )\n" +
"        and ( ate.dt_agenda_fim is null or trunc(slots.dt_inicio) <= ate.dt_agenda_fim )\n" +
"        and to_char(slots.dt_inicio,'HH24MI') >= to_char(ate.hr_inicial ,'HH24MI')\n" +
"        and to_char(slots.dt_inicio,'HH24MI') < to_char(ate.hr_final,'HH24MI')\n" +
"    ) \n" +
"\n" +

(Get_ava_start_day.isEmpty()     ? "" : "    and slots.dt_inicio >= to_date('" + Get_ava_start_day + " " + (Get_ava_start_time.isEmpty() ? "00:01" : Get_ava_start_time) + "', 'DD/MM/YYYY HH24:MI') \n" ) +
(Get_ava_end_day.isEmpty()       ? "" : "    and slots.dt_fim    <= to_date('" + Get_ava_end_day   + " " + (Get_ava_end_time.isEmpty()   ? "23:59" : Get_ava_end_time)   + "', 'DD/MM/YYYY HH24:MI') \n" ) +


(Get_ava_min_time.isEmpty()          ? "" : "    and slots.dt_inicio >= to_date(to_char(slots.dt_inicio,'DD/MM/YYYY')||' " + Get_ava_min_time + "','DD/MM/YYYY HH24:MI') \n" )+ 
(Get_ava_max_time.isEmpty()          ? "" : "    and slots.dt_inicio <= to_date(to_char(slots.dt_inicio,'DD/MM/YYYY')||' " + Get_ava_max_time + "','DD/MM/YYYY HH24:MI') \n" )+ 
(Get_ava_results_number.isEmpty()? "" : "    and rownum <= ' " + Get_ava_results_number + "' \n") +
(JsonObjClassParameters.get("max_return").equals("")?      "": " and rownum <= " + JsonObjClassParameters.get("max_return").toString())+"\n" ;

// act pairs each agenda with every location, insurance, resource and activity it may serve, in the
// same two-branch form as getActivities. Joining it repeats each free slot for those pairs, so one
// AVAILABILITY_LID can appear on several rows with a different activity or insurance. The NOT
// EXISTS tests then drop a slot for an insurance when a regular (agenda_turno) or special
// (agenda_turno_esp) shift of that agenda, covering the slot's weekday and time, marks the
// insurance with ie_atende_convenio 'N' within its validity dates.
System.out.println(sql2);             
            
            
            // Validity dates: both null matches always, only the start null needs slot day <= end,
            // only the end null needs slot day >= start, both set need the day in between. Shift
            // hours compare HHMI strings, start inclusive and end exclusive: an 08:00 to 12:00
            // shift covers a slot at 11:30 but not one at 12:00.
            ResultSet rs = statement.executeQuery(sql2);
            JSONArray rsJsonArr = new JSONArray(); 
            JSONObject rsJsonObject = new JSONObject();  
            // ava_min_time and ava_max_time apply on every day: a slot must start between that day
            // at min and that day at max, both inclusive, so with 08:00 and 12:00 a 12:00 slot
            // stays and a 12:30 one goes. The day filters work like the appointment window,
            // defaulting to 00:01 and 23:59.
            rsJsonArr = Rs2Json.convertToJSON(rs);
            rs.close();

            JSONArray resultData  = new JSONArray();
            // ava_results_number and max_return both cap rownum. The query has no ORDER BY, so
            // which rows fall within the cap is not fixed.
            int RecordCount  =  rsJsonArr.length();
            for (int i = 0; i  <  rsJsonArr.length(); i  ++){
                rsJsonObject                  = rsJsonArr.getJSONObject(i);
                JSONObject resultSlots        = new JSONObject();
                
                // AVAILABILITY_LID identifies the slot only. The client picks it together with the
                // row's ACTIVITY_LID and INSURANCE_LID, the three values addAppointment requires.
                resultSlots.put("AVAILABILITY_LID",rsJsonObject.optString("availability_lid"));
                resultSlots.put("AVA_DATE",rsJsonObject.optString("ava_date"));
                resultSlots.put("AVA_START_TIME",rsJsonObject.optString("ava_start_time"));
                resultSlots.put("AVA_END_TIME",rsJsonObject.optString("ava_end_time"));
                resultSlots.put("LOCATION_LID",rsJsonObject.optString("location_lid"));
                resultSlots.put("RESOURCE_LID",rsJsonObject.optString("resource_lid"));
                resultSlots.put("ACTIVITY_LID",rsJsonObject.optString("activity_lid"));
                resultSlots.put("INSURANCE_LID",rsJsonObject.optString("insurance_lid"));
                resultSlots.put("AVA_PRICE",rsJsonObject.optString("ava_price"));
                resultData.put(resultSlots);                
            } 
            // The reply shape is the common one: result OK, the slot array and the count.
            outputJsonObjResult.put("result","OK");
            outputJsonObjResult.put("return",resultData);
            outputJsonObjResult.put("msg","RecordCount: " + RecordCount);       
            

            conn.close();
        } catch(NamingException ex) {
            outputJsonObjDebug.put("Query Result"," ! ERROR PREPARING TO QUERY");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            // On a lookup failure the reply is the debug object only. Slots generated before the
            // failure stay committed.
            return  outputJsonObjDebug.toString(4);
        } catch(SQLException ex) {
            outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            return  outputJsonObjDebug.toString(4);
        }
        finally
        {
          // Releases the connection after both the PL/SQL block and the query, on every path.
          Tools.closeConnection(conn);
        }         
      
        
        // The success reply is built after finally has run. Only a completed query reaches this
        // line.
        return  (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
    }
 
     

	/**
	 * Cancels a booking named by app_lid for user_lid. The JSON body becomes the data section and
	 * the credentials come from the header. On a match, one PL/SQL block sets the status to 'C'
	 * with the reason code from the method parameters, regenerates the free slots of that agenda
	 * and day, and calls ALTERAR_STATUS_AGENDA_REGRA. Then the change is committed.
	 */
	@Path("/cancelAppointment")
    @POST 
    @Produces("application/json")
    public String cancelAppointment(
			@DefaultValue("{}") String inputJsonStr,
			@DefaultValue("") @HeaderParam("authorization") String Head_authorization
			) throws Exception {
		String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();
		/* Variable Declaration */
		JSONObject inputJsonObj 				= new JSONObject();
		// These objects are created up front so every early return below can fill and return them.
		JSONObject outputJsonObjResult 			= new JSONObject();
		JSONObject JsonObjClassParameters 		= new JSONObject();
		JSONObject JsonObjMethodParameters 		= new JSONObject();
		JSONObject JsonObjValidateAccess 		= new JSONObject();
		JSONObject JsonObjValidateFilters 		= new JSONObject();
		JSONObject outputJsonObjDebug 			= new JSONObject();
		// The credentials stay null until the header is decoded.
		String Get_login 				= null;
		String Get_senha 				= null;
		
		/* Validate Authentication Credentials*/
		try {
			String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
			// Only the text before the first ":" becomes the login, and the text after it becomes
			// the password.
			String[] authParts = decodedAuth.split(":", 2);
			Get_login = authParts[0];
			Get_senha = (authParts.length > 1 ? authParts[1] : "");
		} catch (JSONException err) {
			// This catch answers with compact JSON, without the indent the other early replies
			// use.
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access"," ! ERROR VALIDANTING ACCESS");
	        return JsonObjValidateAccess.toString();
		}
		
		/* Validate inputJsonStr data  */
		JSONObject aux1_inputJsonObj = new JSONObject(); 
		try {
			// A body that does not parse as a JSON object ends the request with Check JSON Input,
			// before access is validated.
			aux1_inputJsonObj = new JSONObject(inputJsonStr); 
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check JSON Input", " ! The Json data you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access"," ! ERROR VALIDANTING ACCESS");
	        return JsonObjValidateAccess.toString(4);
		}
		JSONObject aux2_inputJsonObj = new JSONObject(); 
		// The body becomes the data section as sent, so extra keys from the caller travel along
		// into ValidateAccess and jData.
		inputJsonObj.put("data", aux1_inputJsonObj);
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		inputJsonObj.put("auth", aux2_inputJsonObj);
		// The envelope has no debug key, unlike the GET endpoints.
		inputJsonStr = inputJsonObj.toString();
		/* Validate Access*/
		JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));
		// An access Error returns before parameters are loaded or the body's filters are checked.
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
			if(JsonObjClassParameters.has("Error")) {
				return JsonObjClassParameters.toString(4);
			}
			
		/* Load Method Parameters */
			JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);		
			outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
			// Here the method parameter load is checked on its own Error key. Its
			// cd_motivo_cancelamento is bound later as the cancellation reason, so the file has to
			// define it.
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
				// that into a filter error. So both keys must be present; an empty app_lid is an
				// error too, since the cancel needs its sequence.
				if(!jData.get(aux_filter_name).toString().isEmpty()) {
					aux_filter_value = jData.get(aux_filter_name).toString();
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
					// After the whitelist the id is split on "_". A consultation id must have 3
					// parts, "C_" + sequence + "_" + activity_lid_consulta, which holds when that
					// class parameter has no underscore. An exam id has 4 parts as "E_seq_I_x" or
					// 5 as "E_seq_P_proc_origin". Part 1 is the booking sequence: "E_900_P_123_1"
					// gives type E and sequence 900.
					String[] aux_app_lid = aux_filter_value.split("_");
					// The parts are stored in jData so the query below can bind the sequence
					// without splitting again.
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
					// An empty app_lid is an error here, while an empty user_lid below is only
					// reported.
					JsonObjValidateFilters.put("Error","true"); 
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");
				}
				/* Patient ID */
				aux_filter_name = "user_lid";
				if(!jData.get(aux_filter_name).toString().isEmpty()) {
					aux_filter_value = jData.get(aux_filter_name).toString();

					// user_lid is digits only. When empty it is just Not Set, and the lookup then
					// compares with an empty string, which matches no row, so the reply is the
					// not-found result.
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
			
			// Filter errors stop before the database. With Debug the whole debug object is
			// returned.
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
	
	        // conn stays null if the JNDI lookup fails, which the finally has to cope with.
	        Connection conn = null;
	        try {
	        	Context initContext = new InitialContext();
	    	    Context envContext  = (Context)initContext.lookup("java:comp/env");
	    	    DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
	    	    conn = ds.getConnection();
	    	  
	    	    // ag unions both booking tables into one shape and builds APP_LID exactly as
	    	    // getAppointments does. The WHERE requires a status other than 'C' plus an equal
	    	    // sequence, person and full id. Matching the full id, not just the sequence, is
	    	    // what tells a consultation apart from an exam booking that shares the sequence
	    	    // number.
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
	    	    
		        // Caller values are bound here rather than spliced into the text.
		        PreparedStatement statement = conn.prepareStatement(sql1);	        
	        
		        // Bind order follows the three ? in the WHERE: sequence from app_lid, then
		        // user_lid, then app_lid itself.
		        statement.setString(1, jData.get("aux_app_nr_sequencia").toString());
		        statement.setString(2, jData.get("user_lid").toString());
		        statement.setString(3, jData.get("app_lid").toString());
		        
		        System.out.println(sql1);
		        ResultSet rs = statement.executeQuery();
		        
		        JSONArray rsJsonArr = new JSONArray();
		        JSONObject rsJsonObject = new JSONObject();
		        rsJsonArr = Rs2Json.convertToJSON(rs);
		        rs.close();
		        // Only a single matching row is used. With none or several, rsJsonObject stays
		        // empty, optString gives "", and since app_lid is non-empty the test below fails,
		        // so the reply says NOT FOUND OR ALREADY CANCELED.
		        if(rsJsonArr.length() == 1) {
		        	rsJsonObject = rsJsonArr.getJSONObject(0);
		        }	        
		        
		        // Both id and person are compared again as strings before anything is changed.
		        if(rsJsonObject.optString("app_lid").equals(jData.get("app_lid").toString()) &&
		        	rsJsonObject.optString("user_lid").equals(jData.get("user_lid").toString())) {
		        	resultData.put("APP_LID", rsJsonObject.optString("app_lid").toString());
		        	resultData.put("USER_LID", rsJsonObject.optString("user_lid").toString());
		        	
		        	/* Running Consultas - Procedimentos */
		        	conn.setAutoCommit(false);
		        	// Autocommit is turned off just before the block so its three calls take
		        	// effect together at conn.commit().
		        	PreparedStatement cancel_statement = null;
		        	// The block's text depends on tipo_agenda: 'C' calls alterar_status_agecons
		        	// and HORARIO_LIVRE_CONSULTA, anything else alterar_status_agenda and
		        	// GERAR_HORARIO_AGENDA_EXAME. Both forms have three ? before the final
		        	// ALTERAR_STATUS_AGENDA_REGRA(?), so the same four setString calls fit either.
		        	// Agenda, establishment, holiday flag and day come from the row just read and
		        	// are spliced in, the day rebuilt from its 'DD/MM/YYYY' text.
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
		        	
	 	            // prepareCall gives a CallableStatement for the anonymous PL/SQL block. The
	 	            // 'C' status itself is a literal inside it.
	 	            cancel_statement = conn.prepareCall(sql3);
	 	           
	 	            // Positions: 1 agenda, 2 booking sequence, 3 reason code
	 	            // cd_motivo_cancelamento from the method file, 4 establishment for
	 	            // ALTERAR_STATUS_AGENDA_REGRA.
	 	            cancel_statement.setString(1, rsJsonObject.optString("cd_agenda").toString());
	 	            cancel_statement.setString(2, rsJsonObject.optString("nr_sequencia").toString());
	 	            cancel_statement.setString(3, JsonObjMethodParameters.get("cd_motivo_cancelamento").toString());
	 	            cancel_statement.setString(4, rsJsonObject.optString("cd_estabelecimento").toString());
	 	       
	 	            System.out.println(sql3);
	 	            System.out.println(cancel_statement.toString());
	 	           
	 	            // The status change and the slot regeneration run here as one database call.
	 	            cancel_statement.executeUpdate();
	 	           
	 	            conn.commit();
		        	
		        	// CANCEL_RESULT OK is set only after the commit succeeded.
		        	resultData.put("CANCEL_RESULT", "OK");
		        	resultData.put("ERROR_MESSAGE", "");
		        } else {
		        	resultData.put("APP_LID", "");
		        	resultData.put("USER_LID", "");
		        	resultData.put("CANCEL_RESULT", "ERR");
		        	resultData.put("ERROR_MESSAGE", "APP_LID NOT FOUND OR ALREADY CANCELED");
		        }		        
		        // Final output
		        outputJsonObjResult.put("result", "OK");
		        // result stays OK even for the not-found case; clients read CANCEL_RESULT to tell
		        // the two apart.
		        outputJsonObjResult.put("return", resultData);
		        outputJsonObjResult.put("msg", "");
		        
		        // Close Connection
				conn.close();
		
		        System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
		        return ( (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")  +
		        	Tools.stringToHex(outputJsonObjResult.toString()));
		        
	        } catch (NamingException ex) {
	        	outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
				System.out.println(outputJsonObjDebug.toString(4));
				System.err.println(ex);
				// Error replies still carry a return object with CANCEL_RESULT ERR, so clients
				// read the same key as on success.
				resultData.put("CANCEL_RESULT", "ERR");
				resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR PREPARING TO QUERY");
				outputJsonObjResult.put("return", resultData);
				outputJsonObjResult.put("result", "ERROR");
				outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
		        return ((JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")  +
		        	Tools.stringToHex(outputJsonObjResult.toString()));
	        } catch (SQLException ex) {
	        	// SQL errors from the lookup or the cancel block are reported with result "ERROR".
	        	// The finally below rolls back and closes the connection.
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
	        finally
	        {
	          // Releases the connection on every path, including after the commit.
	          Tools.closeConnection(conn);
	        }
		}

	/**
	 * Books a free slot for a person, creating or updating the person first. All writes share one
	 * transaction with autocommit off: the person insert or update, then the slot's change to
	 * status 'N'. Every early error return rolls back, so nothing is kept unless conn.commit() is
	 * reached.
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
		// inputJsonObj starts empty; it becomes the envelope once the body has been parsed.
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
			// The Basic header is decoded to "login:password", split at the first ":" only, so a
			// second ":" stays part of the password.
			String decodedAuth 	= Authenticate.DecodeBasicAuth(Head_authorization);
			String[] authParts 	= decodedAuth.split(":", 2);
			Get_login      		= authParts[0]; 
			Get_senha 	   		= (authParts.length > 1 ? authParts[1] : ""); 
		} catch (JSONException err) {
				JsonObjValidateAccess.put("Error", "true");
				JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");
				System.out.println(JsonObjValidateAccess.toString(4));
				JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
				// This reply is compact JSON, unlike the indented replies further on.
				return JsonObjValidateAccess.toString();
		    }

		JSONObject aux1_inputJsonObj = new JSONObject();
		try {
			aux1_inputJsonObj  = new JSONObject(inputJsonStr);			
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check JSON Input", " ! The Json data you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
			// A body that is not a JSON object stops the request before access is checked.
			return JsonObjValidateAccess.toString(4);
		    }

		JSONObject aux2_inputJsonObj    = new JSONObject();
		// The body is wrapped unchanged as data, so optional keys such as user_email or
		// user_mother_name travel along as sent.
		inputJsonObj.put("data", aux1_inputJsonObj);
		
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		
		inputJsonObj.put("auth", aux2_inputJsonObj);
		// The same envelope string goes to ValidateAccess and is parsed back below.
		inputJsonStr = inputJsonObj.toString();

/* ******************************************************************************************************* */
/* &VA - Validate User and Password                                                                        */
/* ******************************************************************************************************* */
		JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
		if ( JsonObjValidateAccess.has("Error") ) {
			return JsonObjValidateAccess.toString(4);
		}
		/* OK Access */
		outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
		// Re-parsed from the checked string so the filters and SQL use the values access was
		// granted for.
		inputJsonObj= new JSONObject(inputJsonStr);

/* ******************************************************************************************************* */
/* &LP - Load Parameters for Class and Method                                                              */
/* ******************************************************************************************************* */
		JsonObjClassParameters   = TRestAdmin.LoadParamFile(ClassID, "Class");
		outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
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
		// jData is changed during validation: the split parts of the ids and the trimmed user_lid
		// are stored back into it for the SQL steps.
		JSONObject jData = inputJsonObj.getJSONObject("data");

		/* Validate Filters */
		try {
		
		/* Required: */
			aux_filter_name = "availability_lid";
			// This endpoint tests presence with optString, so a missing key counts as empty
			// instead of throwing, and each of these filters is required: empty gives Not Set plus
			// Error.
			if ( !jData.optString(aux_filter_name).isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString();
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
				// An availability id from getAvailabilities splits on "_" into 6 parts for a
				// consultation, because its date format 'DD/MM/YYYY_HH24:MI' adds one underscore:
				// C, agenda, date, time, hour sequence, status. An exam id has 5: E, agenda, date,
				// time, status. Any other shape is Invalid Format.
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
				// "P_123_1" has 3 parts and is stored as procedure 123 and origin 1, "I_45" has 2
				// and is stored as internal sequence 45, and an id with no underscore is stored as
				// aux_activity_consulta. Other shapes are Invalid Format.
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
				// insurance_lid is required and digits only; it is bound as the booking's
				// insurance.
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
			// After trimming, the literal text "null" counts as empty, so it is then reported as
			// Not Set.
			if (jData.get(aux_filter_name).equals("null")) {
				/* Replaces the literal string "null" with an empty value */ 
				jData.put(aux_filter_name,""); 
			}

			// user_lid is required, so a caller asks for a new person with digits that parse to 0,
			// such as "0". That value passes this check and leads into the insert branch below.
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
				// Names may hold only ASCII letters and spaces: "Abc Def" passes, "Abc-Def" and
				// accented letters are rejected.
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
				// A birth date with only digits and slashes still has to pass Tools.isDateValid
				// for dd/MM/yyyy. It is later bound into to_date(?,'DD/MM/YYYY') in the person and
				// booking statements, which expect that shape.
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
		// Any filter error stops the request before a connection is opened.
		if ( JsonObjValidateFilters.has("Error") ) {
			JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			System.out.println(JsonObjValidateFilters.toString(4));
			return JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4); 
		}
		/* OK Filters */		
		outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		
/* ******************************************************************************************************* */
/* Result   																								   */
/* ******************************************************************************************************* */
		JSONObject resultData = new JSONObject();
		// The outer try handles the JNDI lookup; the inner one handles SQL and rolls back.
		Connection conn = null;
		try {

    		Context initContext = new InitialContext();
    		Context envContext  = (Context)initContext.lookup("java:comp/env");
    		DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
    		conn = ds.getConnection();
    		

    		try {
    			// With autocommit off, every statement up to conn.commit() is one transaction.
    			// Each early return below calls rollback, so a person inserted or updated earlier
    			// in this request is undone when the booking step fails.
    			conn.setAutoCommit(false);
    			int user_lid_insert = 0;
    			// An empty user_lid would become "0", but validation already required a value. A
    			// value beyond int range, such as eleven digits, makes parseInt throw
    			// NumberFormatException, which neither catch here handles, so it leaves the
    			// method.
    			int user_lid = Integer.parseInt(jData.get("user_lid").toString().isEmpty()?"0": jData.get("user_lid").toString());
    			int user_lid_update = 0;
    			int user_lid_update_dup = 0;
				PreparedStatement select_app_stmt = null;
				PreparedStatement insert_app_stmt = null;

    			// resultData is stored in outputJsonObjResult as the same object, so later puts
    			// into resultData show in the reply without storing it again.
    			resultData.put("ADD_RESULT", "");
    			resultData.put("ERROR_MESSAGE", "");
    			resultData.put("APP_LID", "");
    			resultData.put("USER_LID", "");

    			// The reply starts as result OK with empty fields. The steps below overwrite them
    			// on success or on error.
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
	    			// The debug entries trace which branch ran and what each lookup found.
	    			outputJsonObjDebug.put("User: Inserting User", "");

		 			outputJsonObjDebug.put("User: Checking User id_number and birthdate", "");
					// Before inserting, a person with the same birth date and nr_cpf is searched.
					// A match ends the request with ERR and returns that person's id in USER_LID.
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
					// Both values are bound; the date goes through to_date with the validated
					// dd/MM/yyyy shape.
					PreparedStatement select_user_stmt = conn.prepareStatement(sql_select_user);
					select_user_stmt.setString(1, jData.get("user_date_of_birth").toString());
					select_user_stmt.setString(2, jData.get("user_id_number").toString());
					System.out.println(sql_select_user);
	    			ResultSet select_user_rs = select_user_stmt.executeQuery();
	    			// Only the first match is read; one is enough to refuse the insert.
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
		    			// Nothing has been written yet in this branch, so the rollback only ends
		    			// the transaction.
		    			conn.rollback();
		    			conn.close();
		    			
		    			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
	    			}
	    			select_user_rs.close();
					select_user_stmt.close();

					// The insert takes its key from pessoa_fisica_seq.nextval and returns it
					// through RETURNING ... INTO ?. That clause is why the statement sits in
					// BEGIN/END and runs as a CallableStatement with out parameter 11.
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
					// Bind positions follow the ? order in the VALUES list: name, birth date, two
					// phone halves, gender, nr_cpf, privacy, note, person type, user name, then
					// the out key.
					CallableStatement insert_user_stmt = conn.prepareCall(sql_insert_user);
					// First, second and optional third name are joined with spaces and trimmed:
					// "AAA", "BBB" and no third give "AAA BBB".
					insert_user_stmt.setString(1, (jData.get("user_first_name").toString() + " " + 
							jData.get("user_second_name").toString() + " " + 
							jData.optString("user_third_name")).trim());
					insert_user_stmt.setString(2, jData.get("user_date_of_birth").toString());
					// The mobile phone is bound twice: the SQL keeps its digits and takes the
					// first two as area code and the rest as number, so "(12) 3456-7890" stores 12
					// and 34567890.
					insert_user_stmt.setString(3, jData.optString("user_mobile_phone"));
					insert_user_stmt.setString(4, jData.optString("user_mobile_phone"));
					insert_user_stmt.setString(5, jData.optString("user_gender").toString());
					insert_user_stmt.setString(6, jData.get("user_id_number").toString());
					// user_privacy is optional; when absent the empty string is bound.
					insert_user_stmt.setString(7, jData.optString("user_privacy").toString());
					insert_user_stmt.setString(8, "Cadastro via TuoTempo");
					// Positions 9 and 10 are fixed values: ie_tipo_pessoa "2" and the nm_usuario
					// name written on every row this class creates.
					insert_user_stmt.setString(9, "2");
					insert_user_stmt.setString(10, "TuoTempo");
					// The out parameter must be registered before execution so getInt(11) can read
					// the new key afterwards.
					insert_user_stmt.registerOutParameter(11, Types.INTEGER);
					// executeUpdate must run before getInt(11) reads the out parameter. The code
					// expects an update count of 1 and a non-zero key; anything else rolls back.
					int insert_cnt = insert_user_stmt.executeUpdate();
					System.out.println(sql_insert_user);
					user_lid_insert = insert_user_stmt.getInt(11);
					// A key of 0 also counts as failure, because later steps use user_lid_insert >
					// 0 to choose the new person.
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
					// The address complement row is sequence 1, type 1, under the new key. cd_cep
					// keeps only digits and the landline is split into area code and number like
					// the mobile phone.
					insert_user_stmt = conn.prepareCall(sql_insert_user);
					// The new key is bound as text, turned from the int out parameter.
					insert_user_stmt.setString(1, user_lid_insert + "");
					insert_user_stmt.setString(2, "1");
					insert_user_stmt.setString(3, "1");
					insert_user_stmt.setString(4, "TuoTempo");
					// Address, zip, landline and e-mail are optional; absent keys bind empty
					// strings.
					insert_user_stmt.setString(5, jData.optString("user_address"));
					insert_user_stmt.setString(6, jData.optString("user_zip_code"));
					insert_user_stmt.setString(7, jData.optString("user_landline_phone"));
					insert_user_stmt.setString(8, jData.optString("user_landline_phone"));
					insert_user_stmt.setString(9, jData.optString("user_email"));
					int insert_2_cnt = insert_user_stmt.executeUpdate();
					System.out.println(sql_insert_user);
					insert_user_stmt.close();

					// A count other than 1 rolls back, including the person inserted just before.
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
					// The second complement row is sequence 2, type 5, and stores user_mother_name
					// in nm_contato.
					insert_user_stmt = conn.prepareCall(sql_insert_user);
					insert_user_stmt.setString(1, user_lid_insert + "");
					insert_user_stmt.setString(2, "2");
					insert_user_stmt.setString(3, "5");
					insert_user_stmt.setString(4, "TuoTempo");
					// An absent user_mother_name binds an empty string, and the row is still
					// inserted.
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
	    			// An existing person must pass three checks before being updated: it exists,
	    			// no other person shares the request's birth date and nr_cpf, and its own
	    			// stored values match the request.
	    			outputJsonObjDebug.put("User: Checking User1", "");
    				// The lookup confirms the person exists and gathers the birth date and a phone
    				// list: each phone is "(area) number" when its number is set and empty
    				// otherwise, and the three are joined by spaces.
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
				// user_lid is bound as the trimmed text stored in jData during validation.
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
    			// The found values are kept in jData under user_found_* names and in the debug
    			// object.
    			user_lid_update = select_user_rs.getInt(1);
		    	jData.put("user_found_dt_nascimento", select_user_rs.getString("dt_nascimento"));
		    	jData.put("user_found_telefones", select_user_rs.getString("telefones"));
    			outputJsonObjDebug.put("User: found user_lid", user_lid_update);
    			select_user_rs.close();
				select_user_stmt.close();

    			outputJsonObjDebug.put("User: user_lid", user_lid);
    			outputJsonObjDebug.put("User: Checking User birthdate and id_number", "");
				// Rejects the request when a different person already has this birth date and
				// nr_cpf, so an update of user_lid with those values cannot create a second person
				// holding both.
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
				// The statement variable is reused, so each earlier statement is closed before the
				// next prepare.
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
				// Rejects the request when user_lid's own birth date or nr_cpf differs from the
				// request. A stored null passes this test, because a comparison with null is never
				// true in SQL.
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
    			// A hit here returns the person's own id with the mismatch message and rolls back.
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
	    			// ds_observacao gets a newline (chr(10)) and the note appended, so earlier
	    			// notes are kept.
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
	    			// The mobile phone is split into area code and number as in the insert path.
	    			update_user_stmt.setString(1, jData.optString("user_mobile_phone"));
	    			update_user_stmt.setString(2, jData.optString("user_mobile_phone"));
	    			update_user_stmt.setString(3, jData.optString("user_gender"));
	    			update_user_stmt.setString(4, jData.optString("user_privacy"));
	    			update_user_stmt.setString(5, "Cadastro atualizado via TuoTempo");
	    			update_user_stmt.setString(6, "TuoTempo");
	    			update_user_stmt.setString(7, jData.get("user_lid").toString());
	    			update_user_stmt.executeUpdate();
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
	    			// The complement updates change only existing rows of types 1 and 5. A person
	    			// without such a row stays without one, since an UPDATE that matches nothing
	    			// affects zero rows and raises no error.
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
	    			update_user_stmt.executeUpdate();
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
	    			// The contact row is matched by ie_tipo_complemento 5, the type the insert
	    			// path creates.
	    			update_user_stmt = conn.prepareStatement(sql_update_user);
	    			update_user_stmt.setString(1, jData.optString("user_mother_name"));
	    			update_user_stmt.setString(2, "TuoTempo");
	    			update_user_stmt.setString(3, jData.get("user_lid").toString());
	    			update_user_stmt.setString(4, "5");
	    			update_user_stmt.executeUpdate();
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
				// app_lid starts as "0" and nr_sequencia as null. Both are filled only from the
				// availability row found below.
				String app_lid = "0";
				String nr_sequencia = null;
/* ****************************************************************************************************** */
/*	Updating Consulta existing appointment																*/
/*	Updating Exame existing appointment																	*/
/***************************************************************************************************** */
    			outputJsonObjDebug.put("App", jData.get("availability_lid").toString());
    			outputJsonObjDebug.put("User: Checking User name and birthdate", "");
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
    		// The lookup rebuilds, for both booking tables, the same key that getAvailabilities
    		// returned as AVAILABILITY_LID, and requires status 'L' and the agenda taken from part
    		// 1 of the id. Since the status letter is part of the key, only an id built while the
    		// slot was free can match.
    		select_app_stmt = conn.prepareStatement(sql_select_app);
			select_app_stmt.setString(1, jData.get("aux_app_cd_agenda").toString());
			// The whole availability_lid is compared as one string, so every part of it has to
			// match the slot.
			select_app_stmt.setString(2, jData.get("availability_lid").toString());
			System.out.println(sql_select_app);
			nr_sequencia = null;
			ResultSet select_app_rs = select_app_stmt.executeQuery();
			// No free slot with this id: ERR, and the rollback also undoes any person inserted or
			// updated above.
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
    			select_app_stmt.close();
    			conn.rollback();
    			conn.close();
    			
    			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
			} 
			// The slot's sequence is what the booking update below targets.
			app_lid = select_app_rs.getString("app_lid");
			nr_sequencia = select_app_rs.getString("nr_sequencia");
			outputJsonObjDebug.put("Availability: found", app_lid);
			select_app_rs.close();
			select_app_stmt.close();

			// nr_sequencia is non-null whenever a slot row was found.
			if (nr_sequencia != null) {
				sql_insert_app = null;
				// aux_app_tipo was set during validation to "C" or "E", which selects the table to
				// update.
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
							+ "  and ie_status_agenda = 'L' \n"
				;
					// The update repeats the status 'L' test, so it changes the row only if the
					// slot is still free at this moment.
					insert_app_stmt = conn.prepareStatement(sql_insert_app);
					insert_app_stmt.setString(1, jData.get("insurance_lid").toString());
					insert_app_stmt.setString(2, jData.optString("insurance_number"));
					insert_app_stmt.setString(3, (jData.get("user_first_name").toString() + " " + 
							jData.get("user_second_name").toString() + " " + 
							jData.optString("user_third_name")).trim());
					// nr_telefone holds landline and mobile joined by one space; with only a
					// mobile it starts with that space.
					insert_app_stmt.setString(4, jData.optString("user_landline_phone") + " " + jData.optString("user_mobile_phone"));
					insert_app_stmt.setString(5, jData.get("user_date_of_birth").toString());
					// Status "N" marks the slot as booked. The re-read below and
					// updateAppointmentStatus look for this value.
					insert_app_stmt.setString(6, "N");
					// The booking points to the person inserted in this request when there was
					// one, otherwise to the given user_lid.
					insert_app_stmt.setString(7, (user_lid_insert > 0 ? user_lid_insert + "" :  jData.get("user_lid").toString()));
					insert_app_stmt.setString(8, nr_sequencia);
			    	System.out.println(sql_insert_app);
			    	System.out.println(insert_app_stmt);
			    	// A slot booked meanwhile by another request is no longer 'L': no row is updated,
			    	// and the re-read below, given no sequence, answers the error and rolls back
			    	if (insert_app_stmt.executeUpdate() == 0) nr_sequencia = null;
					insert_app_stmt.close();
					select_app_stmt = null;

			    	// The re-read builds the id as getAppointments does ('C_' + sequence + '_' +
			    	// activity_lid_consulta), so the reply's APP_LID works with cancelAppointment
			    	// and updateAppointmentStatus.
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
			    	// Not finding the booked row means the update changed nothing, and the whole
			    	// transaction is rolled back.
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
	    			// The reply returns the new booking id and the person id read back from the
	    			// database, not the values sent.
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
					
					// The exam update also writes the procedure columns chosen from the activity
					// id.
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
							+ "  and ie_status_agenda = 'L' \n"
				;
					insert_app_stmt = conn.prepareStatement(sql_insert_app);
					insert_app_stmt.setString(1, jData.get("insurance_lid").toString());
					insert_app_stmt.setString(2, jData.optString("insurance_number"));
					insert_app_stmt.setString(3, (jData.get("user_first_name").toString() + " " + 
							jData.get("user_second_name").toString() + " " + 
							jData.optString("user_third_name")).trim());
					insert_app_stmt.setString(4, jData.optString("user_landline_phone") + " " + jData.optString("user_mobile_phone"));
					insert_app_stmt.setString(5, jData.get("user_date_of_birth").toString());
					insert_app_stmt.setString(6, "N");
					// For an exam slot the activity decides the procedure columns: "P_123_1" binds
					// 123 and 1 and null for the internal sequence, "I_45" binds nulls and 45, and
					// a consultation-style id binds all three as null.
					insert_app_stmt.setString(7, (jData.optString("aux_activity_tipo").equals("P") ? jData.get("aux_activity_proc").toString()  : null));
					insert_app_stmt.setString(8, (jData.optString("aux_activity_tipo").equals("P") ? jData.get("aux_activity_origem").toString() : null));
					insert_app_stmt.setString(9, (jData.optString("aux_activity_tipo").equals("I") ? jData.get("aux_activity_proc_int").toString() : null));
					insert_app_stmt.setString(10, (user_lid_insert > 0 ? user_lid_insert + "" :  jData.get("user_lid").toString()));
					insert_app_stmt.setString(11, nr_sequencia);
			    	System.out.println(sql_insert_app);
			    	System.out.println(insert_app_stmt);
			    	// A slot booked meanwhile by another request is no longer 'L': no row is updated,
			    	// and the re-read below, given no sequence, answers the error and rolls back
			    	if (insert_app_stmt.executeUpdate() == 0) nr_sequencia = null;
					insert_app_stmt.close();
					select_app_stmt = null;

					   // The re-read needs the procedure join to rebuild the 'E_' id with its 'P_'
					   // or 'I_' part, matching getAppointments.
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
				    	// A missing row after the update means the slot was not booked, so
				    	// everything is rolled back.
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

    			// The single commit makes the person changes and the booking permanent together.
    			conn.commit();
    			conn.close();
    		
    			System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
				return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
    		}catch(SQLException ex) {
   			 // rollback undoes whatever this request changed before the failure. The connection is
   			 // closed here and handed again to closeConnection by the outer finally.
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
		} catch(NamingException ex) {
			 // A lookup failure happens before any connection exists, so there is nothing to roll
			 // back.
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
		finally
		{
		  // Runs on every exit, including the many early returns inside the inner try.
		  Tools.closeConnection(conn);
		}
	}
     
/**
 * Updates the status of an appointment: it checks access and filters, looks up
 * the appointment in the database, runs the status-change procedure and
 * returns the result as JSON.
 */
@Path("/updateAppointmentStatus")
@POST
@Produces(MediaType.APPLICATION_JSON)
public String updateAppointmentStatus(@DefaultValue("{}") String inputJsonStr, @DefaultValue("")@HeaderParam("authorization") String Head_authorization ) throws Exception {
        
        // MethodID is "updateAppointmentStatus" and keys both the access rules and the method
        // parameter file.
        String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();
        JSONObject inputJsonObj = new JSONObject();
        JSONObject outputJsonObjResult = new JSONObject();
        JSONObject JsonObjClassParameters = new JSONObject();
        JSONObject JsonObjMethodParameters = new JSONObject();
        JSONObject JsonObjValidateAccess = new JSONObject();
        JSONObject JsonObjValidateFilters = new JSONObject();
        JSONObject outputJsonObjDebug = new JSONObject();
        String Get_login=null;
        String Get_senha=null;
        String [] authParts;
        
        // The header is decoded inside a try so a JSONException becomes a credentials error reply.
        try{
            // The decoded header must contain a ":" to split on. A value without one gives an
            // empty password, which access validation refuses.
            authParts = Authenticate.DecodeBasicAuth(Head_authorization).split(":", 2);
            Get_login = authParts[0];
            Get_senha = (authParts.length > 1 ? authParts[1] : "");
            }
        catch(JSONException err)
            {
                // The credentials reply is compact JSON, while the later ones are indented.
                JsonObjValidateAccess.put("Error", "true");
                JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");
                System.out.println(JsonObjValidateAccess.toString( 4 ));
                JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
                return JsonObjValidateAccess.toString();
            }
        
        // The body must parse as a JSON object. Otherwise the request ends with Check JSON Input.
        JSONObject aux1_inputJsonObj = new JSONObject();
        try{
            aux1_inputJsonObj = new JSONObject(inputJsonStr); 
            }
        catch(JSONException err)
            {
                JsonObjValidateAccess.put("Error", "true");
                JsonObjValidateAccess.put("Check JSON Input", " ! The Json data you supplied were not correct");
                System.out.println(JsonObjValidateAccess.toString( 4 ));
                JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
                return JsonObjValidateAccess.toString( 4 );
            }  
            
        JSONObject aux2_inputJsonObj = new JSONObject();
        
        // The body is the data section as sent, and the decoded credentials form auth.
        inputJsonObj.put("data",aux1_inputJsonObj); 
        aux2_inputJsonObj.put("login",Get_login);
        aux2_inputJsonObj.put("senha",Get_senha);
        inputJsonObj.put("auth",aux2_inputJsonObj);
      
        inputJsonStr =  inputJsonObj.toString();
       
        // An access Error returns at once. Otherwise the result goes into the debug object.
        JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));
        if (JsonObjValidateAccess.has("Error")) 
            {
                return JsonObjValidateAccess.toString( 4 );
            }
        outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);
 
        inputJsonObj = new JSONObject(inputJsonStr);
        
        // The class file must define activity_lid_consulta, which the lookup SQL splices in.
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID,"Class");
        outputJsonObjDebug.put("ClassParameters",JsonObjClassParameters);
        if (JsonObjClassParameters.has("Error")) 
            {
            return JsonObjClassParameters.toString( 4 );
            }
        // The method file must define cd_motivo_cancelamento when a status "C" is requested,
        // because it is read with get.
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
        outputJsonObjDebug.put("MethodParameters",JsonObjMethodParameters);
        if (JsonObjMethodParameters.has("Error")) 
            {
                System.out.println(JsonObjMethodParameters.toString(4));
                return JsonObjMethodParameters.toString(4);
            }

        String aux_filter=null;
        String aux_filter_value=null;
        String aux_filter_name=null;
     
       
        // jData comes from the parsed envelope and receives the split id parts below.
        JSONObject jData = inputJsonObj.getJSONObject("data");
        try
        {
            // app_lid follows the same whitelist and split rules as in cancelAppointment.
            aux_filter_name="app_lid";
            // All values permitted in [A-Z],\d,\_,\-,\.,\:,\/
            if (!jData.get(aux_filter_name).toString().isEmpty())
            { 
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter=aux_filter_value.replaceAll("[A-Z]","");
                aux_filter=aux_filter.replaceAll("\\d+","");
                aux_filter=aux_filter.replaceAll("\\_","");
                aux_filter=aux_filter.replaceAll("\\-","");
                aux_filter=aux_filter.replaceAll("\\.","");
                aux_filter=aux_filter.replaceAll("\\:","");
                aux_filter=aux_filter.replaceAll("\\/","");
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
                if(aux_filter.length()>0)
                {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }
                // A consultation id needs 3 parts, an exam id 4 or 5. Part 1 is the booking
                // sequence bound in the lookup.
                String[] aux_app_lid = aux_filter_value.split("_");
                if((aux_app_lid[0].equals("C") && aux_app_lid.length == 3)
                    || (aux_app_lid[0].equals("E") && (aux_app_lid.length == 4 || aux_app_lid.length == 5))
                    ) {
                    jData.put("aux_app_tipo", aux_app_lid[0]);
                    jData.put("aux_app_nr_sequencia", aux_app_lid[1]);
                } else {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Format");
                }                
            }
            else{
                // An empty app_lid is an error: the query needs the aux_app_nr_sequencia it gives.
                JsonObjValidateFilters.put("Error", "true");
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
              }

            // user_lid is digits only. When empty it is only Not Set, and the lookup then finds no
            // row.
            aux_filter_name="user_lid";
            // Only digits permitted
            if (!jData.get(aux_filter_name).toString().isEmpty())
            { 
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter=aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
                if(aux_filter.length()>0)
                {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }
            }
            else{
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
              }
            
            // app_status must be upper-case letters only, e.g. "C".
            aux_filter_name="app_status";
            // Only values permitted in [A-Z]
            if (!jData.get(aux_filter_name).toString().isEmpty())
            { 
                aux_filter_value = jData.get(aux_filter_name).toString();
                // An empty app_status is only reported as Not Set, and the status call then
                // receives an empty string.
                aux_filter=aux_filter_value.replaceAll("[A-Z]+","");
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
                if(aux_filter.length()>0 )
                {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }
            }
            else{
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
              }
        }
        catch(JSONException ex)
        {
            JsonObjValidateFilters.put("Error", "true");
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,  " ! ERROR VALIDANTING FILTER: "+aux_filter_name);
        }
        System.out.println(JsonObjValidateFilters.toString( 4 ));
        // Filter errors stop before a connection is opened.
        if (JsonObjValidateFilters.has("Error"))
            {
                JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
                outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
                System.out.println(JsonObjValidateFilters.toString( 4 ));
                return (JsonObjValidateAccess.has("Debug"))?  outputJsonObjDebug.toString( 4 ) : JsonObjValidateFilters.toString( 4 ) ;
            }
        
        // The filter report goes into the debug object on success too.
        outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
        
        /* Start Query String*/
        JSONObject rsJsonObject = new JSONObject();
        JSONObject resultData = new JSONObject();
        
        // conn stays null if the lookup fails before getConnection.
        Connection conn = null;
        try {
            Context initContext  = new InitialContext();
            Context envContext  = (Context)initContext.lookup("java:comp/env");
            DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
            conn = ds.getConnection();
            // Unlike cancelAppointment, only bookings with status 'N', the status addAppointment
            // gives a new booking, qualify here. A booking already moved to another status is
            // answered as not found or already confirmed.
            String sql = "select \n"
                    + "ag.tipo_agenda, \n"
                    + "ag.cd_agenda, \n"
                    + "to_char(ag.dt_agenda,'DD/MM/YYYY') dt_agenda, \n"
                    + "ag.nr_sequencia, \n"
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
                    + "      'C_'||agc.nr_sequencia||'_'||'" + JsonObjClassParameters.get("activity_lid_consulta").toString() + "' APP_LID,\n"
                    + "      agc.cd_pessoa_fisica USER_LID,\n"
                    + "      agc.ie_status_agenda STATUS \n"
                    + "    from tasy.agenda_consulta agc \n"
                    + "    union\n"
                    + "    select\n"
                    + "      'E' TIPO_AGENDA,\n"
                    + "      agp.cd_agenda CD_AGENDA,\n"
                    + "      agp.dt_agenda DT_AGENDA, \n"
                    + "      agp.nr_sequencia NR_SEQUENCIA,\n"
                    + "      'E_'||agp.nr_sequencia || '_' || decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno)  APP_LID,\n"
                    + "      agp.cd_pessoa_fisica user_lid, \n"
                    + "      agp.ie_status_agenda STATUS \n"
                    + "    from tasy.agenda_paciente agp \n"
                    + "    left join tasy.proc_interno pi on pi.nr_sequencia = agp.nr_seq_proc_interno \n"
                    + "    inner join tasy.procedimento p on \n"
                    + "      (agp.nr_seq_proc_interno is null and agp.cd_procedimento is not null and \n"
                    + "         p.cd_procedimento = agp.cd_procedimento AND p.ie_origem_proced = agp.ie_origem_proced) \n"
                    + "      or \n"
                    + "      (agp.nr_seq_proc_interno is not null and \n"
                    + "       pi.nr_sequencia is not null and \n"
                    + "         p.cd_procedimento = pi.cd_procedimento AND p.ie_origem_proced = pi.ie_origem_proced)\n"
                    + "  ) ag \n"
                    + "  left join tasy.agenda a on a.cd_agenda = ag.cd_agenda \n"
                    + "where \n"
                    + "  ag.status = 'N' \n"
                    + "  and ag.nr_sequencia = ? \n"
                    + "  and ag.user_lid = ? \n"
                    + "  and ag.app_lid = ? \n";
            
            // The caller's values are bound, while activity_lid_consulta is spliced from the class
            // file.
            PreparedStatement statement = conn.prepareStatement(sql);
            // Bind order follows the ? markers: sequence, user_lid, full app_lid.
            statement.setString(1,jData.get("aux_app_nr_sequencia").toString());
            statement.setString(2,jData.get("user_lid").toString());
            statement.setString(3,jData.get("app_lid").toString());
            
            System.out.println(sql);
            ResultSet rs = statement.executeQuery();
            JSONArray rsJsonArr  = new JSONArray();
            rsJsonArr = Rs2Json.convertToJSON(rs);
            rs.close();
            
            // As in cancelAppointment, zero or several rows leave rsJsonObject empty, and the id
            // test below then fails.
            if (rsJsonArr.length() == 1)
            {
                rsJsonObject = rsJsonArr.getJSONObject(0);
            }
            
            // The person and full id are compared again before the status is changed.
            if(rsJsonObject.optString("app_lid").equals(jData.get("app_lid").toString())
                && rsJsonObject.optString("user_lid").equals(jData.get("user_lid").toString())
            )
            {
                resultData.put("APP_LID", rsJsonObject.optString("app_lid").toString());
                resultData.put("USER_LID", rsJsonObject.optString("user_lid").toString());
                
                // Autocommit goes off so the status call, the slot regeneration and the rule
                // update commit together.
                conn.setAutoCommit(false); 
                PreparedStatement update_statement = null;
                
                // The block follows cancelAppointment's layout, but the status is bound instead of
                // fixed. Both forms have four ? before the final ALTERAR_STATUS_AGENDA_REGRA(?),
                // so five values are bound.
                String sql3 = "declare \n"
                    + "DS_RETORNO_P varchar2(64); \n"
                    + "BEGIN \n"
                    + ( rsJsonObject.optString("tipo_agenda").equals("C") 
                            ? "  tasy.alterar_status_agecons(?,?,?,?,'','N','TuoTempo',''); \n"
                                + "  tasy.HORARIO_LIVRE_CONSULTA("+rsJsonObject.optString("cd_estabelecimento").toString()+","+ rsJsonObject.optString("cd_agenda").toString() +",'"+ rsJsonObject.optString("ie_feriado").toString() +"',to_date('"+ rsJsonObject.optString("dt_agenda").toString() +"','DD/MM/YYYY') ,'TuoTempo','S','" + rsJsonObject.optString("ie_gerar_sobra_horario").toString() + "','N',0,DS_RETORNO_P); \n"
                            : "  tasy.alterar_status_agenda(?,?,?,?,'','N','TuoTempo'); \n"
                                + "  tasy.GERAR_HORARIO_AGENDA_EXAME("+rsJsonObject.optString("cd_estabelecimento").toString()+","+ rsJsonObject.optString("cd_agenda").toString() +",to_date('"+ rsJsonObject.optString("dt_agenda").toString() +"','DD/MM/YYYY') ,'TuoTempo'); \n "
                        )
                    + "  tasy.ALTERAR_STATUS_AGENDA_REGRA(?,'A');\n"
                        + "END;\n";
                
                // prepareCall is needed for the anonymous PL/SQL block.
                update_statement = conn.prepareCall(sql3);
                // Positions: 1 agenda, 2 sequence, 3 new status, 4 reason code, 5 establishment
                // for ALTERAR_STATUS_AGENDA_REGRA.
                update_statement.setString(1,rsJsonObject.optString("cd_agenda").toString());
                update_statement.setString(2,rsJsonObject.optString("nr_sequencia").toString());
                update_statement.setString(3,jData.get("app_status").toString());
                // jData.get returns the stored value and equals("C") compares it as text. The
                // reason code is sent only for status "C"; any other status gets "".
                update_statement.setString(4,jData.get("app_status").equals("C")
                    ? JsonObjMethodParameters.get("cd_motivo_cancelamento").toString()
                    : "");
                update_statement.setString(5,rsJsonObject.optString("cd_estabelecimento").toString());
                
                // These prints show each bound value, in bind order, in the console.
                System.out.println(rsJsonObject.optString("cd_agenda").toString());
                System.out.println(rsJsonObject.optString("nr_sequencia").toString());
                System.out.println(jData.get("app_status").toString());
                System.out.println(jData.get("app_status").equals("C")
                    ? JsonObjMethodParameters.get("cd_motivo_cancelamento").toString()
                    : "");
                System.out.println(rsJsonObject.optString("cd_estabelecimento").toString());
                System.out.println(sql3);
                System.out.println(update_statement.toString());
                // The status change, slot regeneration and rule update run as one call.
                update_statement.executeUpdate();
                // UPDATE_STATUS OK is set only after the commit succeeded.
                conn.commit();
                resultData.put("UPDATE_STATUS","OK");
                resultData.put("ERROR_MESSAGE","");
            }
            else{
                // The not-found branch leaves the database untouched, so there is nothing to
                // commit or roll back.
                resultData.put("APP_LID", "");
                resultData.put("USER_LID", "");
                resultData.put("UPDATE_STATUS","ERR");
                resultData.put("ERROR_MESSAGE","APP_LID NOT FOUND OR ALREADY CONFIRMED");
            }
            
        // result stays OK in both branches; clients read UPDATE_STATUS to tell success from not
        // found.
        outputJsonObjResult.put("result", "OK");
        outputJsonObjResult.put("return", resultData);
        outputJsonObjResult.put("msg", "");
        
        conn.close();
        
        System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
        return ((JsonObjValidateAccess.has("Debug"))?  outputJsonObjDebug.toString( 4 ) : "") + Tools.stringToHex(outputJsonObjResult.toString()) ;
       
        } catch (NamingException ex) {
                outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
                System.out.println(outputJsonObjDebug.toString( 4 ));
                System.err.println(ex);
                // Error replies carry UPDATE_STATUS ERR inside return, so clients read the same
                // key as on success.
                resultData.put("UPDATE_STATUS","ERR");
                resultData.put("ERROR_MESSAGE","Query Result : ! ERROR PREPARING TO QUERY");
                outputJsonObjResult.put("return", resultData);
                outputJsonObjResult.put("result", "ERROR");
                outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
                return ((JsonObjValidateAccess.has("Debug"))?  outputJsonObjDebug.toString( 4 ) : "") + Tools.stringToHex(outputJsonObjResult.toString()) ;
            }
            catch (SQLException ex) {
                outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
                System.out.println(outputJsonObjDebug.toString( 4 ));
                System.err.println(ex);
                resultData.put("UPDATE_STATUS","ERR");
                resultData.put("ERROR_MESSAGE","Query Result : ! ERROR QUERYING RESULT");
                outputJsonObjResult.put("return", resultData);
                outputJsonObjResult.put("result", "ERROR");
                outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
                return ((JsonObjValidateAccess.has("Debug"))?  outputJsonObjDebug.toString( 4 ) : "") + Tools.stringToHex(outputJsonObjResult.toString()) ;
            }
        finally
        {
          // Releases the connection on every exit, including after the commit.
          Tools.closeConnection(conn);
        } 
    }
}
