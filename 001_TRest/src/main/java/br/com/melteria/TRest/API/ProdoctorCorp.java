package br.com.melteria.TRest.API;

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

@Path("API/ProdoctorCorp")
@Resource(name="jdbc/TRest_TuoTempo_ProdoctorCorp")
public class ProdoctorCorp {
    /**
     * Key under which access rules and parameter files are looked up, through Tools.ValidateAccess
     * and TRestAdmin.LoadParamFile. Renaming it detaches both endpoints from their existing
     * configuration.
     */
    private static String ClassID = "TuoTempo.ProdoctorCorp";

    @GET @Path("/getLocations") @Produces("application/json")
    public String getLocations(
            @DefaultValue("0") @QueryParam("location_lid") int Get_location_lid,
            @DefaultValue("") @HeaderParam("authorization") String Head_authorization,
            @DefaultValue("") @QueryParam("debug") String Get_debug
            ) throws Exception {
        // Takes the method name from an anonymous class, so MethodID is "getLocations" here.
        // Renaming the Java method changes the access key and the method parameter file that is
        // loaded.
        String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();

        // Get login and senha from http header		
        String Get_login, Get_senha;

        // The header must decode to "login:senha". With no colon, index 1 does not exist and the
        // request fails before any JSON is returned. With a second colon, everything after it is
        // dropped from the password.
        String Decoded_authorization = Authenticate.DecodeBasicAuth(Head_authorization);
        String[] Split_authorization = Decoded_authorization.split(":");
        Get_login = Split_authorization[0];
        Get_senha = Split_authorization[1];

        //Create inputJsonObj
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put("login", Get_login);
        aux2_inputJsonObj.put("senha", Get_senha);
        aux1_inputJsonObj.put("auth", aux2_inputJsonObj);
        aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put("location_lid", Get_location_lid);
        aux1_inputJsonObj.put("data", aux2_inputJsonObj);
        aux1_inputJsonObj.put("debug", Get_debug );

        // ValidateAccess takes the request as a string. The same string is parsed again below, so
        // validation reads exactly what access control saw.
        String inputJsonStr = aux1_inputJsonObj.toString();

        JSONObject outputJsonObjResult = new JSONObject();
        JSONObject JsonObjClassParameters = new JSONObject();
        JSONObject JsonObjMethodParameters = new JSONObject();
        JSONObject JsonObjValidateFilters = new JSONObject();
        JSONObject outputJsonObjDebug = new JSONObject();

        String ValidateAccessResult = Tools.ValidateAccess(inputJsonStr, ClassID, MethodID);
        JSONObject JsonObjValidateAccess = new JSONObject(ValidateAccessResult);
        // Access errors are returned as plain indented JSON. Unlike the success path, they are not
        // hex encoded.
        if ( JsonObjValidateAccess.has("Error") ) {
            return JsonObjValidateAccess.toString(4);
        }
        else {
            // The debug object gathers every stage's result. It is only returned when
            // ValidateAccess reports "Debug".
            outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);
        }

        JSONObject inputJsonObj = new JSONObject(inputJsonStr);

        // LOAD CLASS PARAMETERS
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
        // Stored in the debug output before the error check, so a failed load still shows up when
        // debugging.
        outputJsonObjDebug.put("ClassParameters",JsonObjClassParameters);
        if ( JsonObjClassParameters.has("Error") ) {
            return JsonObjClassParameters.toString(4);
        }

        // LOAD METHOD PARAMETERS
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
        outputJsonObjDebug.put("MethodParameters",JsonObjMethodParameters);
        if ( JsonObjClassParameters.has("Error") ) {
            System.out.println(JsonObjClassParameters.toString(4));
            return JsonObjClassParameters.toString(4);
        }

        // VALIDATE FILTERS
        String aux_filter = null;
        String aux_filter_value = null;
        String aux_filter_name = null;
        JSONObject jData=inputJsonObj.getJSONObject("data");
        try {

            aux_filter_name = "location_lid";
            // location_lid arrives as an int, so its text is never empty and defaults to "0".
            // Stripping digits leaves only non-digit characters. For example, "-5" leaves "-",
            // which is reported as Invalid Characters.
            if ( !jData.get(aux_filter_name).toString().isEmpty() ) {
                aux_filter_value = jData.get(aux_filter_name).toString();
                // Remove numbers                
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
                if ( aux_filter.length() > 0 ) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }

            }
            else {
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
            }

        }
        catch (JSONException ex) {
            // Covers a missing "data" member or a missing filter key. aux_filter_name holds the
            // filter being checked when this fails.
            JsonObjValidateFilters.put("Error", "true");
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, " ! ERROR VALIDANTING FILTER: "+aux_filter_name);
        }

        System.out.println(JsonObjValidateFilters.toString(4));

        // A filter error stops the request before any database work. Debug callers get the full
        // debug object, others get only the filter report.
        if (JsonObjValidateFilters.has("Error") ) {
            JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
            System.out.println(JsonObjValidateFilters.toString(4));
            if ( JsonObjValidateAccess.has("Debug") ) {
                return outputJsonObjDebug.toString(4);
            }
            else {
                return JsonObjValidateFilters.toString(4);
            }
        }
        else {
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters );
        }        

        // MAIN
        try {    
            Context initContext = new InitialContext();
            Context envContext = (Context) initContext.lookup("java:comp/env");
            // This name must match the @Resource declaration on the class.
            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
            Connection conn = ds.getConnection();            

            Statement statement = conn.createStatement();

            String sql = "";

            // Left joins keep a location even when its street type, city, state or country code
            // has no match. The concat then works from whatever columns are present.
            sql = sql + "select \n" +
                    "  e.codigo, \n" +
                    "  e.nome, \n" +
                    "  e.complemento, \n" +
                    "  concat( t3tl.nome , ' ' , e.logradouro , ', ' , e.numero ) endereco, \n" +
                    "  e.bairro, \n" +
                    "  ic.nome nome_cidade,\n" +
                    "  ie.sigla sigla_uf,\n" +
                    "  ip.nome nome_pais,\n" +
                    "  e.cep,\n" +
                    "  e.telefone_1,\n" +
                    "  e.telefone_2,\n" +
                    "  e.telefone_3,\n" +
                    "  e.telefone_4 \n" +
                    "from t_locaisprodoctor e \n" +
                    "  left join tiss3_tipologradouro t3tl on t3tl.codigo = e.tipologradouro\n" +
                    "  left join ibge_cidades ic on ic.codigo = e.cidade\n" +
                    "  left join ibge_estados ie on ie.codigo = e.uf\n" +
                    "  left join ibge_paises  ip on ip.codigo = e.pais\n";
            // "where 1=1" lets each optional condition below start with "and" whatever the order.
            sql = sql + "where 1=1 \n";

            // "empresa" from the class parameters is inserted as a list into IN. For example,
            // "3,7" gives "e.codigo IN (3,7) or '3,7' = '0'". The value "0" turns the second test
            // true, so all locations are returned. An empty value adds no restriction.
            sql = sql + ((JsonObjClassParameters.get("empresa").equals("")) ? "" : " and ( e.codigo IN (" + JsonObjClassParameters.get("empresa").toString() + ") or '"+JsonObjClassParameters.get("empresa")+"' = '0' ) \n");
            // Zero, the default, means no location filter. Negative values never get here because
            // the filter check rejects the "-".
            sql = sql + ((Get_location_lid > 0) ? " and e.codigo = " + Get_location_lid + " \n" : "");

            // set the result limit
            sql = sql + ((JsonObjClassParameters.get("max_return").equals("")) ? "" : " limit " + JsonObjClassParameters.get("max_return").toString() ) + "\n"; 

            System.out.println(sql);

            ResultSet rs = statement.executeQuery(sql);

            // RS to JSON Object
            JSONArray rsJsonArr = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();
            rsJsonArr = Rs2Json.convertToJSON(rs);

            rs.close();

            // Output JSON Object
            JSONArray resultData = new JSONArray();

            // Counted before mapping, so "RecordCount" in msg equals the number of rows returned
            // by the query.
            int RecordCount = rsJsonArr.length();
            for (int i = 0; i < rsJsonArr.length(); i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);

                JSONObject resultLocations = new JSONObject();

                resultLocations.put("LOCATION_LID", rsJsonObject.optString("codigo"));
                resultLocations.put("LOCATION_NAME", rsJsonObject.optString("nome"));

                // A blank or all-space complemento adds nothing. Otherwise it is trimmed and
                // appended after " - ". For example, "Rua A, 10" with "sala 2" gives "Rua A, 10 -
                // sala 2".
                String AuxComplemento = (rsJsonObject.optString("complemento").toString().trim().isEmpty())?"":" - "+rsJsonObject.optString("complemento").toString().trim();
                resultLocations.put("LOCATION_ADDRESS", rsJsonObject.optString("endereco") + AuxComplemento );
                resultLocations.put("ZIP_CODE", rsJsonObject.optString("cep"));
                resultLocations.put("LOCATION_CITY", rsJsonObject.optString("nome_cidade"));
                // The province field is filled from the bairro column.
                resultLocations.put("LOCATION_PROVINCE", rsJsonObject.optString("bairro"));
                resultLocations.put("LOCATION_REGION", rsJsonObject.optString("sigla_uf"));
                resultLocations.put("LOCATION_COUNTRY", rsJsonObject.optString("nome_pais"));

                // Non-empty phones are joined with one space each and the trailing space is
                // trimmed. For example, "1111", "", "2222", "" gives "1111 2222". If no phone is
                // set, the result is an empty string.
                resultLocations.put("LOCATION_PHONE",
                        (
                                ( ( (rsJsonObject.optString("telefone_1").isEmpty()) ? "" : rsJsonObject.optString("telefone_1") + " " ) +
                                        ( (rsJsonObject.optString("telefone_2").isEmpty()) ? "" : rsJsonObject.optString("telefone_2") + " " ) +
                                        ( (rsJsonObject.optString("telefone_3").isEmpty()) ? "" : rsJsonObject.optString("telefone_3") + " " ) +
                                        ( (rsJsonObject.optString("telefone_4").isEmpty()) ? "" : rsJsonObject.optString("telefone_4") + " " ) )
                        ).trim()
                        );

                resultLocations.put("LOCATION_EMAIL", rsJsonObject.optString("coreioetronico"));
                resultLocations.put("WEB_ENABLED",rsJsonObject.optString("web_enabled"));

                resultData.put(resultLocations);
            }
            outputJsonObjResult.put("result", "OK");
            outputJsonObjResult.put("return", resultData);
            outputJsonObjResult.put("msg", "RecordCount: " + RecordCount);

            conn.close();

            System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
            // The result JSON is sent hex encoded through Tools.stringToHex. In debug mode the
            // pretty-printed debug JSON comes immediately before the hex text, so the body is not
            // a single JSON document.
            return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString());
        }
        catch (NamingException ex) {
            outputJsonObjDebug.put("Query Result"," ! ERROR PREPARING TO QUERY");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);

            // Query failures still reply through the hex-encoded result, with "result" set to
            // "ERROR" and no "return" array.
            outputJsonObjResult.put("result", "ERROR");
            outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
            return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString());
        }
        catch (SQLException ex) {
            outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);

            outputJsonObjResult.put("result","ERROR");
            outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
            return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString());
        }
    }

    @GET @Path("/getInsurances") @Produces("application/json")
    public String getInsurances(
            @DefaultValue("0") @QueryParam("insurance_lid") int Get_insurance_lid,
            @DefaultValue("0") @QueryParam("location_lid") int Get_location_lid,
            @DefaultValue("") @HeaderParam("authorization") String Head_authorization,
            @DefaultValue("") @QueryParam("debug") String Get_debug
            ) throws Exception {
        // Yields "getInsurances", which keys this endpoint's access check and method parameter
        // file.
        String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();

        // Get login and senha from http header		
        String Get_login, Get_senha;

        // Same header rule as getLocations: the decoded header must contain "login:senha".
        String Decoded_authorization = Authenticate.DecodeBasicAuth(Head_authorization);
        String[] Split_authorization = Decoded_authorization.split(":");
        Get_login = Split_authorization[0];
        Get_senha = Split_authorization[1];

        //Create inputJsonObj
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put("login", Get_login);
        aux2_inputJsonObj.put("senha", Get_senha);
        aux1_inputJsonObj.put("auth", aux2_inputJsonObj);
        aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put("insurance_lid", Get_insurance_lid);
        aux2_inputJsonObj.put("location_lid", Get_location_lid);
        aux1_inputJsonObj.put("data", aux2_inputJsonObj);
        aux1_inputJsonObj.put("debug", Get_debug );

        String inputJsonStr = aux1_inputJsonObj.toString();

        JSONObject outputJsonObjResult = new JSONObject();
        JSONObject JsonObjClassParameters = new JSONObject();
        JSONObject JsonObjMethodParameters = new JSONObject();
        JSONObject JsonObjValidateFilters = new JSONObject();
        JSONObject outputJsonObjDebug = new JSONObject();

        String ValidateAccessResult = Tools.ValidateAccess(inputJsonStr, ClassID, MethodID);
        JSONObject JsonObjValidateAccess = new JSONObject(ValidateAccessResult);

        if ( JsonObjValidateAccess.has("Error") ) {
            return JsonObjValidateAccess.toString(4);
        }
        else {
            outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);
        }
        JSONObject inputJsonObj = new JSONObject(inputJsonStr);

        // LOAD CLASS PARAMETERS
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
        outputJsonObjDebug.put("ClassParameters",JsonObjClassParameters);
        if ( JsonObjClassParameters.has("Error") ) {
            return JsonObjClassParameters.toString(4);
        }

        // LOAD METHOD PARAMETERS
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
        outputJsonObjDebug.put("MethodParameters",JsonObjMethodParameters);
        if ( JsonObjClassParameters.has("Error") ) {
            System.out.println(JsonObjClassParameters.toString(4));
            return JsonObjClassParameters.toString(4);
        }

        // VALIDATE FILTERS

        String aux_filter = null;
        String aux_filter_value = null;
        String aux_filter_name = null;
        // Both filters are checked in sequence inside one try block. An exception reports
        // whichever name was set last.
        JSONObject jData=inputJsonObj.getJSONObject("data");
        try {

            // Zero is the default and passes validation. It means "no insurance filter" in the
            // query below.
            aux_filter_name = "insurance_lid";
            if ( !jData.get(aux_filter_name).toString().isEmpty() ) {
                aux_filter_value = jData.get(aux_filter_name).toString();
                // Remove numbers                
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
                if ( aux_filter.length() > 0 ) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }

            }
            else {
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
            }

            // Same digits-only rule as insurance_lid. A negative id is rejected here because of
            // its "-".
            aux_filter_name = "location_lid";
            if ( !jData.get(aux_filter_name).toString().isEmpty() ) {
                aux_filter_value = jData.get(aux_filter_name).toString();
                // Remove numbers                
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
                if ( aux_filter.length() > 0 ) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }

            }
            else {
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
            }	    	

        }
        catch (JSONException ex) {
            JsonObjValidateFilters.put("Error", "true");
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, " ! ERROR VALIDANTING FILTER: "+aux_filter_name);
        }

        System.out.println(JsonObjValidateFilters.toString(4));

        // Either invalid id stops the request here with the same response rules as getLocations.
        if (JsonObjValidateFilters.has("Error") ) {
            JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
            System.out.println(JsonObjValidateFilters.toString(4));
            if ( JsonObjValidateAccess.has("Debug") ) {
                return outputJsonObjDebug.toString(4);
            }
            else {
                return JsonObjValidateFilters.toString(4);
            }
        }
        else {
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters );
        }        

        // MAIN
        try {    
            Context initContext = new InitialContext();
            Context envContext = (Context) initContext.lookup("java:comp/env");
            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
            Connection conn = ds.getConnection();            

            Statement statement = conn.createStatement();

            String sql = "";

            // The inner joins keep only insurances linked to at least one location with disponivel
            // = 1. There is one row per insurance-location pair, so an insurance accepted at
            // several locations appears several times.
            sql = sql + "select \n" +
                    "  c.codigo, \n" +
                    "  c.nome, \n" +
                    "  c.inativo, \n" +
                    "  c.tipo, \n" +
                    "  s.nome tipo_convenio, \n" +
                    "  ec.localprodoctor empresa, \n" +
                    "  e.nome nome_empresa \n" +
                    "from t_convenios c \n" +
                    "  inner join t_locaisprodoctorconvenios ec on ec.convenio = c.codigo  and ec.disponivel = 1 \n" +
                    "  inner join t_locaisprodoctor e on e.codigo = ec.localprodoctor \n" +
                    "  left join sys_dominios s on  s.tipo=24 and s.codigo = c.tipo \n";
            // COALESCE treats a null INATIVO as active, so only active insurances with a name are
            // listed.
            sql = sql + "where trim(c.nome) is not null and (COALESCE(c.INATIVO,0) = 0) \n";

            // The same "empresa" rule as getLocations, applied to the location joined through the
            // link table.
            sql = sql + ((JsonObjClassParameters.get("empresa").equals("")) ? "" : " and ( e.codigo IN (" + JsonObjClassParameters.get("empresa").toString() + ") or '"+JsonObjClassParameters.get("empresa")+"' = '0' ) \n");
            // Zero, the default, means the location is not restricted.
            sql = sql + ((Get_location_lid > 0) ? "     and ec.localprodoctor = " + Get_location_lid + " \n" : "");
            // Zero, the default, means the insurance is not restricted.
            sql = sql + ((Get_insurance_lid > 0) ? "    and c.codigo = " + Get_insurance_lid + " \n" : "");

            // set the result limit
            sql = sql + ((JsonObjClassParameters.get("max_return").equals("")) ? "" : " limit " + JsonObjClassParameters.get("max_return").toString() ) + "\n"; 

            System.out.println(sql);

            ResultSet rs = statement.executeQuery(sql);

            // RS to JSON Object
            JSONArray rsJsonArr = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();
            rsJsonArr = Rs2Json.convertToJSON(rs);

            rs.close();

            // Output JSON Object
            JSONArray resultData = new JSONArray();

            int RecordCount = rsJsonArr.length();
            for (int i = 0; i < rsJsonArr.length(); i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);

                JSONObject resultInsurances = new JSONObject();

                resultInsurances.put("INSURANCE_LID", rsJsonObject.optString("codigo"));
                resultInsurances.put("INSURANCE_NAME", rsJsonObject.optString("nome"));
                // The flag is inverted: inativo "1" gives "0", and any other value, including
                // empty, gives "1". Since the query keeps only rows whose INATIVO is null or 0,
                // rows reach here as enabled.
                resultInsurances.put("INSURANCE_ENABLED", ((rsJsonObject.optString("inativo").equals("1")) ? "0" : "1") );
                // LOCATION_LID comes from the link table's localprodoctor column, aliased as
                // "empresa" in the query.
                resultInsurances.put("LOCATION_LID", rsJsonObject.optString("empresa"));
                resultInsurances.put("LOCATION_NAME", rsJsonObject.optString("nome_empresa"));
                resultInsurances.put("WEB_ENABLED",rsJsonObject.optString("web_enabled"));

                resultData.put(resultInsurances);
            }
            outputJsonObjResult.put("result", "OK");
            outputJsonObjResult.put("return", resultData);
            outputJsonObjResult.put("msg", "RecordCount: " + RecordCount);

            conn.close();

            System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
            // Same output layout as getLocations: optional debug JSON followed by the hex-encoded
            // result.
            return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString());
        }
        catch (NamingException ex) {
            outputJsonObjDebug.put("Query Result"," ! ERROR PREPARING TO QUERY");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);

            outputJsonObjResult.put("result", "ERROR");
            outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
            return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString());
        }
        catch (SQLException ex) {
            outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);

            outputJsonObjResult.put("result","ERROR");
            outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
            return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString());
        }
    }
}
