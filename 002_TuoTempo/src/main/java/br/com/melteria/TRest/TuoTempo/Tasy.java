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

/**
 * REST endpoints of the TuoTempo integration backed by the Tasy database.
 * Each endpoint authenticates the caller, validates its query parameters,
 * runs a SQL query and returns the rows as JSON.
 */
@Path("TuoTempo/Tasy")
//JNDI Data Source
@Resource(name = "jdbc/TRest_TuoTempo_Tasy")
public class Tasy {
	//Class label for Access Validation and Load Parameters
	private static String ClassID = "TuoTempo.Tasy";
	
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
		JSONObject aux1_inputJsonObj = new JSONObject();
		JSONObject aux2_inputJsonObj = new JSONObject();
		String inputJsonStr = "";
		JSONObject outputJsonObjResult = new JSONObject(); //Result from API
		JSONObject JsonObjClassParameters = new JSONObject();	//Class parameters
		JSONObject JsonObjMethodParameters = new JSONObject();	//Method parameters
		JSONObject JsonObjValidateFilters = new JSONObject();    //Return Validate Filters
		JSONObject outputJsonObjDebug = new JSONObject(); //Return json object 
		
		//Decode Basic Authorization into array [0]=User and [1]=Password
        String[] authArrB64 = Authenticate.DecodeBasicAuth(Head_authorization).split(":");
		// The decoded credentials are split on every ":". Index 0 is the login and index 1 is only
		// the text between the first and second colon. A header with no colon leaves no index 1,
		// so this line throws.
		Get_login = authArrB64[0];
		Get_senha = authArrB64[1];
		
		//Endpoint Input Parameters
		aux1_inputJsonObj = new JSONObject();
		aux2_inputJsonObj = new JSONObject();
		aux2_inputJsonObj.put("login",Get_login);
		aux2_inputJsonObj.put("senha",Get_senha);
		aux1_inputJsonObj.put("auth",aux2_inputJsonObj);
		aux2_inputJsonObj = new JSONObject();
		aux2_inputJsonObj.put("location_lid",Get_location_lid);
		aux1_inputJsonObj.put("data",aux2_inputJsonObj);
		aux1_inputJsonObj.put("debug",Get_debug);
		inputJsonStr = aux1_inputJsonObj.toString();
		
		//Validate Access
        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));		
		// An "Error" key from ValidateAccess stops the request before any parameter file or
		// database is touched.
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
		// The class parameters are needed because the SQL below reads location_lid, max_return and
		// insurance_lid from them. JsonObjClassParameters.get throws when one of those keys is
		// missing.
		if (JsonObjClassParameters.has("Error")){ //Parameter Load Error
	        return JsonObjClassParameters.toString(4); 
		}

		// The method parameter file is loaded and kept for the debug output only. No query below
		// reads from it.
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
		JSONObject jData = inputJsonObj.getJSONObject ("data");
		try {
			//Optional parameter
			aux_filter_name = "location_lid";
			// jData.get throws JSONException when the key is absent, and that exception is caught
			// below as a filter error. location_lid is always put above, so an empty string here
			// only means the caller did not send it.
			if (!jData.get(aux_filter_name).toString().isEmpty()){ //Input is not empty, else is optional
				aux_filter_value = jData.get(aux_filter_name).toString();
				// Removing every run of digits leaves only the non-digit characters. For example,
				// "123" becomes "", which passes, while "12a3" becomes "a" and is flagged. Only
				// plain digits get past this check, so no sign, space or decimal point is allowed.
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value);
				// Any leftover character marks the whole request as failed. The loop does not stop
				// here, so every filter is still reported in the debug object.
				if (aux_filter.length()>0){ 
					JsonObjValidateFilters.put("Error","true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
				}
			}else{ 
				// "Not Set" is informational only and does not add an "Error" key, so an empty
				// filter passes.
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");
			}
		} catch (JSONException ex) {
			JsonObjValidateFilters.put("Error","true");
			JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);
		}    
		System.out.println(JsonObjValidateFilters.toString(4));    //Show debug in console
		//Return error message
		if (JsonObjValidateFilters.has("Error")){
			JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			System.out.println(JsonObjValidateFilters.toString(4));    //Show debug in console
		    // In debug mode the caller gets the full debug object, including access and parameter
		    // details. Otherwise only the filter report is returned. Both forms are plain indented
		    // JSON, not hex.
		    return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4));
		}else{
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		    //Continue to process data if not error
		}

		//Catch Connections, Queries, Messages Errors, etc...
		try {
			// Obtain our environment naming context
			Context initCtx = new InitialContext();
			// The data source name looked up below must match the @Resource name on the class.
			Context envCtx = (Context) initCtx.lookup("java:comp/env");
	
			// Look up our data source
			DataSource ds = (DataSource) envCtx.lookup("jdbc/TRest_TuoTempo_Tasy");
	
			// Get a connection from the data source
			Connection conn=ds.getConnection();
			Statement statement = conn.createStatement();
			
			// Only active establishments (ie_situacao = 'A') are listed. The left joins keep an
			// establishment even when it has no company, state or email record, and those columns
			// then come back empty.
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
			// rownum caps the number of rows before any ordering, and there is no ORDER BY here.
			// Which rows come back under the cap is therefore not fixed. This clause is appended
			// last, so the filters above apply before the cap.
			sql+=(!JsonObjClassParameters.get("max_return").equals("") ? " and rownum <= " + JsonObjClassParameters.get("max_return").toString() : "") + "\n"; 
	        //Show query
			System.out.println(sql);
			ResultSet rs = statement.executeQuery(sql);
	        
			JSONArray rsJsonArr = new JSONArray();
	        JSONObject rsJsonObject = new JSONObject();
	        rsJsonArr = Rs2Json.convertToJSON(rs);
	        rs.close();
	        
			//Return result ok
			  //Prepare outputJsonObjResult
			  JSONArray resultData = new JSONArray();
			  // RecordCount is the row count after the rownum cap, not the total of matching
			  // establishments.
			  int RecordCount = rsJsonArr.length();
			  for (int i = 0; i < rsJsonArr.length(); i++){
			      rsJsonObject = rsJsonArr.getJSONObject(i);
				  //Set data result
				  JSONObject resultLocations = new JSONObject();
	  		      resultLocations.put("LOCATION_LID", rsJsonObject.optString("location_lid"));
	  		      resultLocations.put("LOCATION_NAME", rsJsonObject.optString("location_name"));
				  // The query selects no "complemento" column, and optString returns "" for a
				  // missing key. Unless such a column is added to the SELECT, the address gets no
				  // " - " suffix.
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
			outputJsonObjResult.put("return", resultData);    //Return Data
			outputJsonObjResult.put("msg", "RecordCount: "+ RecordCount);    //Message

			//to Disconnect
			conn.close();

			//to Hexadecimal
			System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
	        
		    // The successful result is hex-encoded by Tools.stringToHex. In debug mode the
		    // indented debug JSON is placed directly in front of the hex text, so the body is no
		    // longer a single JSON value.
		    return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
			
		} catch (NamingException ex) {
			//Add to Debug
			outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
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
			System.out.println(outputJsonObjDebug.toString(4));    //Show debug in console
	        
		    System.err.println(ex);
	        
			//Return result error
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
			//to Hexadecimal
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
		}
	}	
	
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
        String[] authArrB64 = Authenticate.DecodeBasicAuth(Head_authorization).split(":");
		Get_login = authArrB64[0];
		Get_senha = authArrB64[1];
		
		//Endpoint Input Parameters
		aux1_inputJsonObj = new JSONObject();
		aux2_inputJsonObj = new JSONObject();
		aux2_inputJsonObj.put("login",Get_login);
		aux2_inputJsonObj.put("senha",Get_senha);
		aux1_inputJsonObj.put("auth",aux2_inputJsonObj);
		aux2_inputJsonObj = new JSONObject();
		aux2_inputJsonObj.put("insurance_lid",Get_insurance_lid);
		aux2_inputJsonObj.put("location_lid",Get_location_lid);
		aux1_inputJsonObj.put("data",aux2_inputJsonObj);
		aux1_inputJsonObj.put("debug",Get_debug);
		inputJsonStr = aux1_inputJsonObj.toString();
		
		//Validate Access
        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));		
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
		JSONObject jData = inputJsonObj.getJSONObject ("data");
		try {
			//(1/N) Optional parameters 
			aux_filter_name = "insurance_lid";
			// Because the value comes from an int, the digits-only check below only flags a
			// negative number, since "-5" leaves "-".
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
			// The same rule applies as for insurance_lid. 0 means not set here, and the SQL below
			// only filters on values greater than 0.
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
		try {
			// Obtain our environment naming context
			Context initCtx = new InitialContext();
			Context envCtx = (Context) initCtx.lookup("java:comp/env");
	
			// Look up our data source
			DataSource ds = (DataSource) envCtx.lookup("jdbc/TRest_TuoTempo_Tasy");
	
			// Get a connection from the data source
			Connection conn=ds.getConnection();
			Statement statement = conn.createStatement();
			// distinct is needed because the join to convenio_estabelecimento yields one row per
			// insurance and establishment pair. The location columns are commented out, so the
			// pairs collapse to one row per insurance.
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
			// As with location_lid, a class value of "0" allows every insurance and an empty value
			// skips the clause.
			sql+=(!JsonObjClassParameters.get("insurance_lid").equals("") ? " and ( c.cd_convenio IN (" + JsonObjClassParameters.get("insurance_lid").toString() + ") or '" +JsonObjClassParameters.get("insurance_lid")+ "' = '0' ) \n" : "")  ; 
			// The cap applies before distinct removes duplicates. The number of distinct
			// insurances returned can therefore be lower than max_return.
			sql+=(!JsonObjClassParameters.get("max_return").equals("") ? " and rownum <= " + JsonObjClassParameters.get("max_return").toString() : "") + "\n"; 
	        //Show query
			System.out.println(sql);
			ResultSet rs = statement.executeQuery(sql);
	        
			JSONArray rsJsonArr = new JSONArray();
	        JSONObject rsJsonObject = new JSONObject();
	        rsJsonArr = Rs2Json.convertToJSON(rs);
	        rs.close();
	        
			//Return result ok
			  //Prepare outputJsonObjResult
			  JSONArray resultData = new JSONArray();
			  // The count is taken after distinct and the rownum cap.
			  int RecordCount = rsJsonArr.length();
			  for (int i = 0; i < rsJsonArr.length(); i++){
			      rsJsonObject = rsJsonArr.getJSONObject(i);
				  //Set data result
				  JSONObject resultInsurances = new JSONObject();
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
	        
		    return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
			
		} catch (NamingException ex) {
			//Add to Debug
			outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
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
			System.out.println(outputJsonObjDebug.toString(4));    //Show debug in console
	        
		    System.err.println(ex);
	        
			//Return result error
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
			//to Hexadecimal
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
		}
	}	
}
