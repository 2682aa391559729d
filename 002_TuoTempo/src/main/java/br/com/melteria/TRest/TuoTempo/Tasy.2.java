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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST resource for the TuoTempo service backed by the Tasy database.
 * The getResources endpoint validates the caller and its filters,
 * builds the resource query, and returns the matching records as JSON.
 */
@Path("TuoTempo/Tasy")
@Resource(name = "jdbc/TRest_TuoTempo_Tasy")
public class Tasy {

        /**
         * Identifies this class to Tools.ValidateAccess and selects its parameter files in
         * TRestAdmin.LoadParamFile.
         */
        private static String ClassID       = "TuoTempo.Tasy";

        /**
         * Parameters: resource_lid, insurance_lid and location_lid are optional numeric filters.
         * The Authorization header must use Basic credentials. The response is the filter or
         * access error JSON, or a hex-encoded result envelope.
         */
        @GET
        @Path("/getResources")
        @Produces("application/json")
        public String getResources (      @DefaultValue("")  @QueryParam  ("resource_lid"               )   String    Get_resource_lid
                                        , @DefaultValue("")  @QueryParam  ("insurance_lid"               )   String    Get_insurance_lid 
                                        , @DefaultValue("")  @QueryParam  ("location_lid"               )   String    Get_location_lid           
                                        , @DefaultValue("")  @HeaderParam ("authorization"               )   String    Head_authorization 
                                        , @DefaultValue("")  @QueryParam  ("debug"                       )   String    Get_debug) throws Exception {
                        
            // Yields "getResources", the key used with ClassID for the access check and for the
            // method's parameter file, so renaming the method changes which parameters are loaded.
            String MethodID = new Object() {}.getClass().getEnclosingMethod().getName();
            
            // The decoded header is expected as "login:senha". Without a colon, aAuth[1] throws.
            // With more than one colon, anything after the second colon is dropped from Get_senha.
            String[] aAuth = Authenticate.DecodeBasicAuth(Head_authorization).split(":");
            String Get_login = aAuth[0];
            String Get_senha = aAuth[1];
            
            
            // Rebuilds the request as {"auth":{login,senha},"data":{filters},"debug":...}, the one
            // string shape that ValidateAccess and the filter checks below read.
            JSONObject aux1_inputJsonObj = new JSONObject();
            JSONObject aux2_inputJsonObj = new JSONObject();

            aux2_inputJsonObj.put("login",Get_login);
            aux2_inputJsonObj.put("senha",Get_senha);   
            aux1_inputJsonObj.put("auth",aux2_inputJsonObj);
            
            aux2_inputJsonObj = new JSONObject();
            aux2_inputJsonObj.put("resource_lid"      , Get_resource_lid     );
            aux2_inputJsonObj.put("insurance_lid"     , Get_insurance_lid    ); 
            aux2_inputJsonObj.put("location_lid"      , Get_location_lid     );
            aux1_inputJsonObj.put("data",aux2_inputJsonObj);
            
            
            aux1_inputJsonObj.put("debug",Get_debug);

            String inputJsonStr = aux1_inputJsonObj.toString();

            JSONObject outputJsonObjResult = new JSONObject();
            JSONObject JsonObjClassParameters = new JSONObject();
            JSONObject JsonObjMethodParameters = new JSONObject();
            JSONObject JsonObjValidateFilters = new JSONObject();
            
            JSONObject outputJsonObjDebug = new JSONObject();
            
            JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
            // Access errors return before any parameter file is loaded or any filter is checked.
            if (JsonObjValidateAccess.has("Error")) return JsonObjValidateAccess.toString(4);
            outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);

            JSONObject inputJsonObj    = new JSONObject(inputJsonStr);
            JsonObjClassParameters  = TRestAdmin.LoadParamFile(ClassID, "Class");
            outputJsonObjDebug.put("ClassParameters"  , JsonObjClassParameters);
            if (JsonObjClassParameters.has("Error")) {
                return JsonObjClassParameters.toString(4);
            }
            JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
            outputJsonObjDebug.put("MethodParameters"  , JsonObjMethodParameters);
            if (JsonObjClassParameters.has("Error")) {
                System.out.println(JsonObjClassParameters.toString(4));
                return JsonObjClassParameters.toString(4);
            }

            String aux_filter = null;
            String aux_filter_value = null;
            String aux_filter_name = null;
            // All three keys are always present because the query parameters default to "", so
            // get() only reaches the catch if the structure itself changes.
            JSONObject jData = inputJsonObj.getJSONObject("data");

            try {
                // Removing every run of digits must leave nothing. For example, "123" passes,
                // while "12a3" leaves "a" and "-5" leaves "-", and both are flagged. An empty
                // value is only reported as "Not Set" and adds no SQL condition.
                aux_filter_name = "resource_lid"          ; if (! (jData.get (aux_filter_name).toString().isEmpty())) { aux_filter_value = jData.get(aux_filter_name).toString(); aux_filter = aux_filter_value.replaceAll("\\d+",""); JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value); if (aux_filter.length()>0) {JsonObjValidateFilters.put("Error","true"); JsonObjValidateFilters.put("Validate Filters: "+ aux_filter_name,"Invalid Characters");} }else JsonObjValidateFilters.put("Validate Filters: "+ aux_filter_name,"Not Set"); 
                aux_filter_name = "insurance_lid"         ; if (! (jData.get (aux_filter_name).toString().isEmpty())) { aux_filter_value = jData.get(aux_filter_name).toString(); aux_filter = aux_filter_value.replaceAll("\\d+",""); JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value); if (aux_filter.length()>0) {JsonObjValidateFilters.put("Error","true"); JsonObjValidateFilters.put("Validate Filters: "+ aux_filter_name,"Invalid Characters");} }else JsonObjValidateFilters.put("Validate Filters: "+ aux_filter_name,"Not Set"); 
                aux_filter_name = "location_lid"          ; if (! (jData.get (aux_filter_name).toString().isEmpty())) { aux_filter_value = jData.get(aux_filter_name).toString(); aux_filter = aux_filter_value.replaceAll("\\d+",""); JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value); if (aux_filter.length()>0) {JsonObjValidateFilters.put("Error","true"); JsonObjValidateFilters.put("Validate Filters: "+ aux_filter_name,"Invalid Characters");} }else JsonObjValidateFilters.put("Validate Filters: "+ aux_filter_name,"Not Set"); 
            }
            catch (JSONException ex){
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put("Validate Filters: "+ aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);
            }

            System.out.println(JsonObjValidateFilters.toString(4));
            if ( JsonObjValidateFilters.has("Error")) {
                JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");
                outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
                System.out.println(JsonObjValidateFilters.toString(4));
                // When access validation marks the call as Debug, the whole debug object is
                // returned. Otherwise only the filter report is returned.
                return JsonObjValidateAccess.has("Debug")==true?outputJsonObjDebug.toString(4):(JsonObjValidateFilters.toString(4));
            } else outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
 
            try {
                Context initContext = new InitialContext();
                Context envContext  = (Context)initContext.lookup("java:comp/env");
                DataSource ds       = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
 
                Connection conn     = ds.getConnection();
                Statement statement = conn.createStatement();                                                                                                                 
                // The query returns one row per active schedule owner, establishment and active
                // agreement. A pair is left out when either rule table marks it ie_permite = 'N'.
                // The first name is the text before the first space, and the second name drops a
                // leading capitalised word and its space. For example, "Ana Maria Souza" gives
                // "Ana" and "Maria Souza". The phone is "(DDD) number", or just the number when
                // there is no DDD.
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
		    
		    // These values are concatenated without quotes, so they rely on the digits-only check
		    // above. Any request that gets this far has only numeric or empty filters.
		    sql += !Get_location_lid      .isEmpty()?"     and  a.cd_estabelecimento   = "  + Get_location_lid       +" \n":""; 
		    sql += !Get_insurance_lid     .isEmpty()?"     and  c.cd_convenio = "  + Get_insurance_lid      +" \n":""; 
		    sql += !Get_resource_lid      .isEmpty()?"     and  a.cd_pessoa_fisica     = "  + Get_resource_lid       +" \n":""; 

		    // The class parameter holds a comma list such as "1,2" or the single value "0". A "0"
		    // makes the OR condition true, so no establishment restriction applies. An empty value
		    // adds no condition at all.
		    sql += !JsonObjClassParameters.get("location_lid"          ).equals("")?"     and ( a.cd_estabelecimento IN ("  + JsonObjClassParameters.get("location_lid").toString()     +") or '"+JsonObjClassParameters.get("location_lid")     +"' = '0' ) \n":""; 
		    // Follows the same rule as location_lid: a list of agreement codes restricts the
		    // result, and "0" allows all of them.
		    sql += !JsonObjClassParameters.get("insurance_lid"         ).equals("")?"     and ( c.cd_convenio IN ("   + JsonObjClassParameters.get("insurance_lid").toString()    +") or '"+JsonObjClassParameters.get("insurance_lid")    +"' = '0' ) \n":""; 

                    // An empty max_return leaves the row count unbounded. Otherwise the row count
                    // is capped through Oracle's rownum. The trailing newline is appended in both
                    // cases.
                    sql += !JsonObjClassParameters.get("max_return").equals("")?" and rownum <= "+JsonObjClassParameters.get("max_return").toString():""; sql += "\n";

                    System.out.println(sql);
                    ResultSet rs = statement.executeQuery(sql);
                    JSONArray rsJsonArr = new JSONArray();
                    JSONObject rsJsonObject = new JSONObject();
                    rsJsonArr = Rs2Json.convertToJSON(rs);// Convert ResultSet to JSONArray
                    rs.close();
                
                    JSONArray resultData = new JSONArray();
                    // Taken before the loop and reported in msg, so it counts the rows that were
                    // converted.
                    int RecordCount = rsJsonArr.length();
                    for (int i = 0; i < rsJsonArr.length(); i++) {
                            rsJsonObject = rsJsonArr.getJSONObject(i);
                            JSONObject resultResources = new JSONObject();
                            // optString returns "" for a key that is absent, so every output field
                            // is always present as a string.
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
                    
                    // The result JSON is hex-encoded through Tools.stringToHex, and clients must
                    // decode it. In debug mode the readable debug JSON is put in front of the hex
                    // with no separator.
                    return  (JsonObjValidateAccess.has("Debug")==true?outputJsonObjDebug.toString(4):"")+ Tools.stringToHex(outputJsonObjResult.toString());
                	
            } catch (NamingException ex ) { 
                    // Lookup failures for the JNDI data source return the same hex-encoded
                    // envelope with result "ERROR", so callers handle success and failure in a
                    // single format.
                    outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
                    System.out.println(outputJsonObjDebug.toString(4));
                    System.err.println(ex);                    
                    outputJsonObjResult.put("result", "ERROR");
                    outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");    
                    return  (JsonObjValidateAccess.has("Debug")==true?outputJsonObjDebug.toString(4):"")+ Tools.stringToHex(outputJsonObjResult.toString());
            } catch (SQLException ex) {
                    // Query failures also return result "ERROR" in the same envelope. The logged
                    // SQL text printed before execution shows the statement that failed.
                    outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
                    System.out.println(outputJsonObjDebug.toString(4));
                    System.err.println(ex);                    
                    outputJsonObjResult.put("result", "ERROR");
                    outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");    
                    return  (JsonObjValidateAccess.has("Debug")==true?outputJsonObjDebug.toString(4):"")+ Tools.stringToHex(outputJsonObjResult.toString());
            }  

        }

}
