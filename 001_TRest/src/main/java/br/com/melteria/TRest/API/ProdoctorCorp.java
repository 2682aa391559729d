/*
 * Exposes JAX-RS endpoints over a scheduling database. The GET methods list locations, insurances,
 * resources, activities, patients, appointments and free slots; the POST methods add an
 * appointment, delete one or change its status. Each method decodes the Basic authorization header
 * and wraps login, password and its inputs into a JSON of the form {auth, data, debug}; the POST
 * methods take data from the request body. That JSON goes to Tools.ValidateAccess, and the class
 * and method parameter files are loaded through TRestAdmin.LoadParamFile, keyed by ClassID and the
 * method's own name. The method then checks each input's characters, builds SQL, reads the rows
 * through Rs2Json, maps them to upper-case result keys and returns the result JSON run through
 * Tools.stringToHex. An Error key in the access result, the class parameters or the filter report
 * ends the request with that object as the reply; a Debug key in the access result adds the
 * collected debug JSON to the reply.
 */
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
import org.springframework.web.bind.annotation.RequestMapping;
import javax.ws.rs.core.MediaType;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import javax.ws.rs.POST;

@Path("API/ProdoctorCorp")
@Resource(name="jdbc/TRest_TuoTempo_ProdoctorCorp")
public class ProdoctorCorp {
    /**
     * Identifies this class to Tools.ValidateAccess and TRestAdmin.LoadParamFile. Each method
     * passes it together with its own Java name, for example LoadParamFile(ClassID,
     * "getLocations") for that method's settings and LoadParamFile(ClassID, "Class") for the
     * settings all methods share. It is static and not final, so one assignment would change the
     * lookups of every endpoint at once.
     */
    private static String ClassID = "TuoTempo.ProdoctorCorp";

    /**
     * Lists locations as LOCATION_* records, one per row of t_locaisprodoctor that passes the
     * empresa restriction. location_lid is bound as an int with default 0, and 0 means no location
     * filter. Text that is not an integer never reaches the body, because JAX-RS has to convert
     * the query value to int before calling the method. The same stages, from credentials through
     * filter checks to query and reply, recur in the other GET methods with more filters.
     */
    @GET @Path("/getLocations") @Produces("application/json")
    public String getLocations(
            @DefaultValue("0") @QueryParam("location_lid") int Get_location_lid,
            @DefaultValue("") @HeaderParam("authorization") String Head_authorization,
            @DefaultValue("") @QueryParam("debug") String Get_debug
            ) throws Exception {
        // Reads the name of the enclosing method, getLocations here, through an anonymous class.
        // The access check and the method parameter file are therefore keyed by the Java method
        // name, so renaming the method changes which configuration entries apply to it.
        String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();

        // Get login and senha from http header		
        String Get_login, Get_senha;

        // The header must decode to "login:senha". With no colon, the password is empty and access
        // is refused. A second colon stays part of the password.
        String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        String[] authParts = decodedAuth.split(":", 2);
        Get_login = authParts[0];
        Get_senha = (authParts.length > 1 ? authParts[1] : "");

        //Create inputJsonObj
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put("login", Get_login);
        aux2_inputJsonObj.put("senha", Get_senha);
        aux1_inputJsonObj.put("auth", aux2_inputJsonObj);
        // aux2 now points at a fresh object, and the one already stored under auth keeps login and
        // senha. If the old object were reused, location_lid would be written into auth as well,
        // and auth and data would be the same object.
        aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put("location_lid", Get_location_lid);
        aux1_inputJsonObj.put("data", aux2_inputJsonObj);
        aux1_inputJsonObj.put("debug", Get_debug );

        // Tools.ValidateAccess takes JSON text, so the input is serialised here. The same text is
        // parsed again after the access check to obtain the data object that the filter checks
        // read.
        String inputJsonStr = aux1_inputJsonObj.toString();

        JSONObject outputJsonObjResult = new JSONObject();
        JSONObject JsonObjClassParameters = new JSONObject();
        JSONObject JsonObjMethodParameters = new JSONObject();
        JSONObject JsonObjValidateFilters = new JSONObject();
        JSONObject outputJsonObjDebug = new JSONObject();

        // ValidateAccess answers with JSON text. A top-level Error key means access is refused,
        // and that text, pretty-printed, is the whole reply. Otherwise the object is kept in the
        // debug output, and a Debug key in it decides later whether debug details go back to the
        // client.
        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
        if ( JsonObjValidateAccess.has("Error") ) {
            return JsonObjValidateAccess.toString(4);
        }
        else {
            outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);
        }

        // Reparsed from the string built above; only its data object is used from here on.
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
        // data was built above with location_lid stored as an int, so get finds the key, and
        // toString always yields an integer's text, such as 0 for the default.
        JSONObject jData=inputJsonObj.getJSONObject("data");
        try {

            aux_filter_name = "location_lid";
            // Removes digit runs and treats anything left over as invalid. With location_lid=-5
            // the text is -5, the minus sign remains, and the request fails with Invalid
            // Characters. The default 0 leaves nothing behind and passes. An empty value would
            // only be recorded as Not Set, which is not an error, but an int never gives empty
            // text here.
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
            // A failed JSON lookup inside the checks becomes a filter error. aux_filter_name still
            // holds the name of the filter being read when the exception occurred, so the message
            // names that filter.
            JsonObjValidateFilters.put("Error", "true");
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, " ! ERROR VALIDANTING FILTER: "+aux_filter_name);
        }

        System.out.println(JsonObjValidateFilters.toString(4));

        // On a filter error, the reply is the whole debug object when the access result carries
        // Debug, and otherwise only the filter report. Both are pretty-printed with an indent of 4
        // and, unlike a successful result, are not passed through Tools.stringToHex.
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
        Connection conn = null;
        try {    
            // The data source is looked up by its JNDI name on every call. A failed lookup raises
            // NamingException and ends in the ERROR PREPARING TO QUERY branch. A failure inside
            // getConnection raises SQLException instead and ends in the ERROR QUERYING RESULT
            // branch.
            Context initContext = new InitialContext();
            Context envContext = (Context) initContext.lookup("java:comp/env");
            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
            conn = ds.getConnection();            

            // A plain Statement is enough here, because the SQL text is finished before it runs.
            // The values in it come from the int parameter and from the class parameter file.
            Statement statement = conn.createStatement();

            String sql = "";

            // Left joins keep a location whose street type, city, state or country code has no
            // match; the missing names come back as null. concat skips null arguments, so endereco
            // still holds street and number when the street type is unknown, where || would make
            // the whole address null.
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
            // where 1=1 lets every optional clause below start with and, whether or not an earlier
            // clause was added.
            sql = sql + "where 1=1 \n";

            // empresa from the class file limits the locations. With empresa 3,7 the clause reads
            // e.codigo IN (3,7) or '3,7' = '0' and keeps codes 3 and 7. With empresa 0 the second
            // comparison is true, so no location is excluded. An empty value adds no clause at
            // all.
            sql = sql + ((JsonObjClassParameters.get("empresa").equals("")) ? "" : " and ( e.codigo IN (" + JsonObjClassParameters.get("empresa").toString() + ") or '"+JsonObjClassParameters.get("empresa")+"' = '0' ) \n");
            // Only a positive location_lid narrows the list. The default 0 adds nothing, so every
            // location allowed by empresa is returned. A positive id outside the empresa list
            // returns no rows, because both clauses apply together.
            sql = sql + ((Get_location_lid > 0) ? " and e.codigo = " + Get_location_lid + " \n" : "");

            // set the result limit
            sql = sql + ((JsonObjClassParameters.get("max_return").equals("")) ? "" : " limit " + JsonObjClassParameters.get("max_return").toString() ) + "\n"; 

            System.out.println(sql);

            // Runs the assembled text once. A max_return or empresa value that does not form valid
            // SQL shows up here as an SQLException, not as a filter error.
            ResultSet rs = statement.executeQuery(sql);

            // RS to JSON Object
            JSONArray rsJsonArr = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();
            // Converts all rows before the ResultSet is closed. The loop below reads each row by
            // the names and aliases chosen in the SELECT, such as codigo, endereco and
            // nome_cidade, so renaming an alias in the SQL means changing the matching key there
            // too.
            rsJsonArr = Rs2Json.convertToJSON(rs);

            rs.close();

            // Output JSON Object
            JSONArray resultData = new JSONArray();

            // RecordCount is taken before the loop and reported in msg as RecordCount: N. The loop
            // emits one record per row, so the count equals the length of the return array.
            int RecordCount = rsJsonArr.length();
            for (int i = 0; i < rsJsonArr.length(); i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);

                JSONObject resultLocations = new JSONObject();

                resultLocations.put("LOCATION_LID", rsJsonObject.optString("codigo"));
                resultLocations.put("LOCATION_NAME", rsJsonObject.optString("nome"));

                // complemento is appended after a dash only when it is non-blank after trimming.
                // With endereco Rua A, 10 and complemento " Sala 2 ", LOCATION_ADDRESS is Rua A,
                // 10 - Sala 2. A blank complemento leaves the address unchanged.
                String AuxComplemento = (rsJsonObject.optString("complemento").toString().trim().isEmpty())?"":" - "+rsJsonObject.optString("complemento").toString().trim();
                resultLocations.put("LOCATION_ADDRESS", rsJsonObject.optString("endereco") + AuxComplemento );
                resultLocations.put("ZIP_CODE", rsJsonObject.optString("cep"));
                resultLocations.put("LOCATION_CITY", rsJsonObject.optString("nome_cidade"));
                resultLocations.put("LOCATION_PROVINCE", rsJsonObject.optString("bairro"));
                resultLocations.put("LOCATION_REGION", rsJsonObject.optString("sigla_uf"));
                resultLocations.put("LOCATION_COUNTRY", rsJsonObject.optString("nome_pais"));

                // Joins the non-empty phone columns, each followed by one space, then trims the
                // tail. With telefone_1 1234, telefone_2 empty and telefone_3 5678, the value is
                // 1234 5678. With all four empty it is an empty string.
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
            // A successful result carries result OK, the records under return and the count under
            // msg. The error branches set result ERROR and a message but add no return array.
            outputJsonObjResult.put("result", "OK");
            outputJsonObjResult.put("return", resultData);
            outputJsonObjResult.put("msg", "RecordCount: " + RecordCount);

            conn.close();

            System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
            // With Debug set, the pretty-printed debug JSON is written directly before the
            // Tools.stringToHex form of the result, with no separator. Without Debug, only the
            // converted result is sent.
            return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString());
        }
        catch (NamingException ex) {
            // Handles a failed JNDI lookup. The error result still goes through Tools.stringToHex,
            // and the exception text is written only to standard error, not to the client.
            outputJsonObjDebug.put("Query Result"," ! ERROR PREPARING TO QUERY");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);

            outputJsonObjResult.put("result", "ERROR");
            outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
            return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString());
        }
        catch (SQLException ex) {
            // Any SQL failure from getConnection up to reading the rows lands here. The client
            // gets only a generic message, and the exception is printed to standard error.
            outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);

            outputJsonObjResult.put("result","ERROR");
            outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
            return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString());
        }
        finally
        {
          // Runs after every return in the try and catch blocks, so the connection is passed to
          // Tools.closeConnection on all paths. That includes the success path, which has already
          // called conn.close().
          Tools.closeConnection(conn);
        }
    }

    /**
     * Lists insurance and location pairs as INSURANCE_* records. An insurance available at two
     * locations yields two records, one per link row. Both ids are ints defaulting to 0, and 0
     * means no filter. Access, parameter loading and reply handling follow getLocations step for
     * step.
     */
    @GET @Path("/getInsurances") @Produces("application/json")
    public String getInsurances(
            @DefaultValue("0") @QueryParam("insurance_lid") int Get_insurance_lid,
            @DefaultValue("0") @QueryParam("location_lid") int Get_location_lid,
            @DefaultValue("") @HeaderParam("authorization") String Head_authorization,
            @DefaultValue("") @QueryParam("debug") String Get_debug
            ) throws Exception {
        // Yields getInsurances here, which selects this method's entry in the parameter files and
        // in the access check.
        String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();

        // Get login and senha from http header		
        String Get_login, Get_senha;

        String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        String[] authParts = decodedAuth.split(":", 2);
        Get_login = authParts[0];
        Get_senha = (authParts.length > 1 ? authParts[1] : "");

        //Create inputJsonObj
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put("login", Get_login);
        aux2_inputJsonObj.put("senha", Get_senha);
        aux1_inputJsonObj.put("auth", aux2_inputJsonObj);
        // A new object becomes data so that both ids stay out of auth, which keeps the object
        // holding login and senha.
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

        // Same access rule as in getLocations: an Error key returns the access JSON at once,
        // before any parameter file is read.
        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));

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
        // Both ids are ints built above, so each check can only reject a leading minus sign. For
        // example, insurance_lid=-2 fails with Invalid Characters and no query runs.
        JSONObject jData=inputJsonObj.getJSONObject("data");
        try {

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

            // The second filter reuses the same variables. If both ids fail, the report holds a
            // message for each under separate keys and one shared Error flag.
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
        Connection conn = null;
        try {    
            Context initContext = new InitialContext();
            Context envContext = (Context) initContext.lookup("java:comp/env");
            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
            conn = ds.getConnection();            

            Statement statement = conn.createStatement();

            String sql = "";

            // Inner joins keep only insurances linked to an existing location through a link row
            // with disponivel = 1, so an insurance with no available location is not listed.
            // sys_dominios is left-joined on tipo 24 to read the insurance type's name as
            // tipo_convenio.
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
            // Keeps insurances whose trimmed name is not null and whose inativo is null or 0;
            // COALESCE makes a null inativo count as active.
            sql = sql + "where trim(c.nome) is not null and (COALESCE(c.INATIVO,0) = 0) \n";

            // Same empresa rule as in getLocations, applied to the location of each insurance
            // link: a list limits, 0 means all, and empty adds nothing.
            sql = sql + ((JsonObjClassParameters.get("empresa").equals("")) ? "" : " and ( e.codigo IN (" + JsonObjClassParameters.get("empresa").toString() + ") or '"+JsonObjClassParameters.get("empresa")+"' = '0' ) \n");
            // Positive ids narrow by link location and by insurance code, and 0 leaves the clause
            // out. Both given together return at most the single pair, before any limit.
            sql = sql + ((Get_location_lid > 0) ? "     and ec.localprodoctor = " + Get_location_lid + " \n" : "");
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

            // The count covers link rows, so one insurance at three locations counts as 3.
            int RecordCount = rsJsonArr.length();
            for (int i = 0; i < rsJsonArr.length(); i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);

                JSONObject resultInsurances = new JSONObject();

                resultInsurances.put("INSURANCE_LID", rsJsonObject.optString("codigo"));
                resultInsurances.put("INSURANCE_NAME", rsJsonObject.optString("nome"));
                // INSURANCE_ENABLED inverts inativo: 1 gives 0, and any other value gives 1.
                // Because the WHERE keeps only rows whose inativo is null or 0, the records from
                // this query carry 1.
                resultInsurances.put("INSURANCE_ENABLED", ((rsJsonObject.optString("inativo").equals("1")) ? "0" : "1") );
                // LOCATION_LID comes from the link's localprodoctor, aliased empresa in the
                // SELECT. LOCATION_NAME comes from the joined location row.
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
        finally
        {
          Tools.closeConnection(conn);
        }
    }
  
	/**
	 * Lists professionals from t_usuarios who are scheduled at allowed locations, as RESOURCE_*
	 * records. Unlike the two methods above, the ids arrive as strings defaulting to empty. Empty
	 * means not set, and any other text must pass the digits-only check before it is spliced into
	 * the SQL.
	 */
	@GET @Path("/getResources")
  @Produces({"application/json"})
  public String getResources(
    @DefaultValue("") @QueryParam("resource_lid") String Get_resource_lid,  
    @DefaultValue("") @QueryParam("insurance_lid") String Get_insurance_lid,  
    @DefaultValue("") @QueryParam("location_lid") String Get_location_lid,  
    @DefaultValue("") @HeaderParam("authorization") String Head_authorization,  
    @DefaultValue("") @QueryParam("debug") String Get_debug
  ) 
  throws Exception
  {

    String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();
    // login and password come from the basic authorization header
    String decodedAuth = Authenticate.DecodeBasicAuth (Head_authorization); 
    // A header with no ":" yields a single element, so the password is empty.
    String[] authParts = decodedAuth.split(":", 2); 
    String Get_login = authParts[0];
    String Get_senha = (authParts.length > 1 ? authParts[1] : "");
    JSONObject aux1_inputJsonObj = new JSONObject();
    JSONObject aux2_inputJsonObj = new JSONObject();
    aux2_inputJsonObj.put("login", Get_login);
    aux2_inputJsonObj.put("senha", Get_senha);
    aux1_inputJsonObj.put("auth", aux2_inputJsonObj);
    aux2_inputJsonObj = new JSONObject();
    // The three ids go into data as the raw strings. The checks below therefore see exactly what
    // the client sent, including an empty string when a parameter was absent.
    aux2_inputJsonObj.put("resource_lid", Get_resource_lid);
    aux2_inputJsonObj.put("insurance_lid", Get_insurance_lid);
    aux2_inputJsonObj.put("location_lid", Get_location_lid);
    aux1_inputJsonObj.put("data", aux2_inputJsonObj);
    aux1_inputJsonObj.put("debug", Get_debug);
    String inputJsonStr = aux1_inputJsonObj.toString();

    JSONObject outputJsonObjResult = new JSONObject();
    JSONObject JsonObjClassParameters = new JSONObject();
    JSONObject JsonObjMethodParameters = new JSONObject();
    JSONObject JsonObjValidateFilters = new JSONObject();
    JSONObject outputJsonObjDebug = new JSONObject();
            
    // *****************************************************
    // VALIDATE ACCESS AND ACTIONS 
    JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
		// A refusal is answered with the access JSON alone; nothing has been added to the debug
		// output at that point.
		if (JsonObjValidateAccess.has("Error")) 
		{
      return JsonObjValidateAccess.toString(4);
    }
    outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);
    // *****************************************************

    // *****************************************************
    // Processing 
		JSONObject inputJsonObj = new JSONObject(inputJsonStr);
  
  	// LOAD CLASS - SPECIFIC SECURITY AND PRIVILEGES
    JsonObjClassParameters = TRestAdmin.LoadParamFile (ClassID, "Class");
    outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
    if (JsonObjClassParameters.has("Error")) 
    {
      return JsonObjClassParameters.toString(4);
    }
  	// LOAD METHOD - SPECIFIC SECURITY AND PRIVILEGES
    JsonObjMethodParameters = TRestAdmin.LoadParamFile (ClassID, MethodID);
    outputJsonObjDebug.put("MethodParameters",JsonObjMethodParameters);
    // Here the method file's own Error key is tested. Its grupousuarios and convenio values are
    // read later with get, so both keys must exist in that file for the query to be built.
    if (JsonObjMethodParameters.has("Error")) 
    {
      System.out.println(JsonObjMethodParameters.toString(4));
      return JsonObjMethodParameters.toString(4);
    }
  
    // VALIDATE FILTERS (only digits are accepted)
    String aux_filter = null;
    String aux_filter_value = null;
    String aux_filter_name = null;
    // Each id passes when it is empty or digits only. resource_lid=12a leaves a behind and fails.
    // 0012 passes and is spliced as 0012, which the database reads as the number 12 in an integer
    // comparison.
    JSONObject jData = inputJsonObj.getJSONObject("data");
    try {
      aux_filter_name = "resource_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) 
			{
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+","").toString();
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) 
				{
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
        }
      }
      else
      {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");
      }
      aux_filter_name = "insurance_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) 
			{
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+","").toString();
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) 
				{
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
        }
      }
      else
      {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");
      }
      aux_filter_name = "location_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) 
			{
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+","").toString();
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) 
				{
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
        }
      }
      else
      {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");
      }
    } 
    catch (JSONException ex) {
      JsonObjValidateFilters.put("Error","true");
      JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);
    }
    // The report is printed before the decision and again inside the error branch, so a failing
    // request appears twice on standard output.
    System.out.println(JsonObjValidateFilters.toString(4));
    if (JsonObjValidateFilters.has("Error")) 
    {
      JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
      System.out.println(JsonObjValidateFilters.toString(4));
      
      if (JsonObjValidateAccess.has("Debug")) {
        return outputJsonObjDebug.toString(4);
      }
      else {
        return JsonObjValidateFilters.toString(4);
      }
    }
    outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
    // *****************************************************

    // *****************************************************
    // QUERY REQUEST 
    Connection conn = null;
    // The lookup and connection follow getLocations; the SQL differs in being one expression with
    // the optional parts appended afterwards.
    try {
      Context initContext  = new InitialContext();
      Context envContext  = (Context)initContext.lookup("java:comp/env");
      DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
      conn = ds.getConnection();
      Statement statement = conn.createStatement();
      //execute query and return result as ResultSet
        
          String sql = "" +
          "select  distinct \n" +
          "  u.codigo,\n" + 
          "  gu.nome nome_grupousuarios, \n" + 
          "  regexp_replace(u.cnpjcpf, '\\D', '', 'g') cnpjcpf,\n" + 
          "  u.nome,\n" + 
          "  regexp_replace(u.nome, ' .*$', '') first_name,\n" + 
          "  regexp_replace(u.nome, '^([A-Z][[:alpha:]]+ )', '') second_name,\n" + 
          "  t3tl.nome || ' ' || u.logradouro || ', ' || u.numero endereco, \n" + 
          "  u.complemento,\n" + 
          "  ic.nome nome_cidade,\n" + 
          "  ie.sigla sigla_uf,\n" + 
          "  ip.nome nome_pais,\n" + 
          "  u.acomodacaopadrao,\n" + 
          "  a.nome nome_acomodacaopadrao,\n" + 
          "  u.conselhonumero,\n" + 
          "  cp.sigla,\n" + 
          "  cp.nome nome_conselho,\n" + 
          "  u.conselhouf,\n" + 
          "  iec.sigla sigla_conselhouf,\n" + 
          "  u.cns,\n" +
          "  u.correioeletronico,\n" +
          "  u.especialidade,\n" +
          "  es.nome nome_especialidade,\n" +
          "  u.inativo,\n" +
          "  u.tipoatendimentopadrao,\n" + 
          "  ta.nome nome_tipoatendimentopadrao,\n" + 
          "  u.prestadorpadrao,\n" + 
          "  ps.nome nome_prestadorpadrao,\n" + 
          "  u.tipo\n" + 
          "from  t_locaisprodoctorusuarios lpu \n" + 
          "  inner join t_usuarios u on u.codigo = lpu.usuario \n" + 
          "  inner join t_usuariosgruposusuarios ugu on   ugu.localprodoctor = lpu.localprodoctor and ugu.usuario  =   u.codigo \n" + 
          "  inner join t_gruposusuarios           gu on   gu.codigo   = ugu.grupousuarios  \n" + 
          "  left join t_conselhosprofissionais   cp on   cp.codigo   =   u.conselhotipo\n" + 
          "  left join ibge_estados              iec on  iec.codigo   =   u.conselhouf\n" + 
          "  left join t_tiposatendimento         ta on   ta.codigo   =   u.tipoatendimentopadrao\n" + 
          "  left join t_acomodacoes               a on    a.codigo   =   u.acomodacaopadrao\n" + 
          "  left join t_especialidades           es on   es.codigo   =   u.especialidade\n" + 
          "  left join t_prestadoresservicos      ps on   ps.codigo   =   u.prestadorpadrao\n" + 
          "  left join tiss3_tipologradouro     t3tl on t3tl.codigo   =   u.tipologradouro\n" + 
          "  left join ibge_cidades               ic on   ic.codigo   =   u.cidade\n" + 
          "  left join ibge_estados               ie on   ie.codigo   =   u.uf\n" + 
          "  left join ibge_paises                ip on   ip.codigo   =   u.pais\n" +  
          "where 1=1 \n"+
          "  and (COALESCE(lpu.disponivel,0) = 1) \n" +
          "  and (COALESCE(u.INATIVO,0) = 0) \n" +
          "  and lpu.ATIVARAGENDACONSULTAS = 1 \n";
          
          // Same empresa rule as elsewhere, applied to lpu.localprodoctor. The location_lid clause
          // that follows can only narrow inside this restriction, so an id outside the empresa
          // list returns nothing.
          sql += !JsonObjClassParameters.get("empresa").equals("") ? " and ( lpu.localprodoctor IN ("+JsonObjClassParameters.get("empresa").toString()+") or '"+JsonObjClassParameters.get("empresa")+"' = '0' ) \n": "";
          // Added only for a non-empty value. The text has passed the digits-only check, so it is
          // spliced unquoted as a number.
          sql += (!Get_location_lid.isEmpty() ? "     and lpu.localprodoctor = " + Get_location_lid + " \n" : "");

          // Narrows the result to one user code when resource_lid is set. The grupousuarios clause
          // that follows works like empresa: a list limits the user groups the location link must
          // belong to, 0 lifts the limit, and an empty value adds nothing.
          sql += (!Get_resource_lid.isEmpty() ? "      and u.codigo     = " + Get_resource_lid + " \n" : "");

          // perfil medico
          sql += !JsonObjMethodParameters.get("grupousuarios").equals("") ? " and ( ugu.grupousuarios IN ("+JsonObjMethodParameters.get("grupousuarios").toString()+") or '"+JsonObjMethodParameters.get("grupousuarios").toString()+"' = '0' ) \n": "";
          // VERIFICA SE O RECURSO ATENDE O CONVENIO INFORMADO.
          sql += "  and exists ( \n"                  +
          "  select 1 \n" +
          "    from t_usuariosconvenios uc \n" +
          "    inner join t_locaisprodoctorconvenios ec on ec.convenio = uc.convenio and ec.disponivel = 1 \n" +
          "    where uc.usuario = u.codigo and uc.numerocontrato is not null\n";
          // Continues the EXISTS opened just above: a user is listed only if they hold an
          // insurance contract (numerocontrato not null) with an insurance that is available at
          // some location. This empresa clause limits that location, separately from the one on
          // lpu.
          sql += !JsonObjClassParameters.get("empresa").equals("") ? " and ( ec.localprodoctor IN ("+JsonObjClassParameters.get("empresa").toString()+") or '"+JsonObjClassParameters.get("empresa")+"' = '0' ) \n": "";
          // convenio from the method file limits which insurances count in the EXISTS, with 0
          // meaning any, in the same form as empresa.
          sql += !JsonObjMethodParameters.get("convenio").equals("") ? " and ( uc.convenio IN ("+JsonObjMethodParameters.get("convenio").toString()+") or '"+JsonObjMethodParameters.get("convenio").toString()+"' = '0' ) \n": "";
          
          // location_lid and insurance_lid are applied again inside the EXISTS. A user therefore
          // qualifies only through an insurance offered at the requested location; with
          // insurance_lid=5, only users holding a contract for insurance 5 remain.
          sql += (!Get_location_lid.isEmpty() ? "     and ec.localprodoctor = " + Get_location_lid + " \n" : "");
          sql += (!Get_insurance_lid.isEmpty() ? "    and uc.convenio = " + Get_insurance_lid + " \n" : "");
          // Closes the EXISTS. The limit is appended after it, so it applies to the outer user
          // rows.
          sql += ")";      
          sql += !JsonObjClassParameters.get("max_return").equals("") ? " limit "+JsonObjClassParameters.get("max_return").toString() : "";
          sql += "\n";
        
      
        System.out.println (sql);
        ResultSet rs = statement.executeQuery(sql);
        // ***** PROCESSA A SAIDA *****
        JSONArray rsJsonArr = new JSONArray();
        JSONObject rsJsonObject = new JSONObject();
        // All rows are converted and the ResultSet is closed before mapping; the loop then works
        // only on the JSON copy.
        rsJsonArr = Rs2Json.convertToJSON(rs);
        rs.close();
        
        JSONArray resultData = new JSONArray();
        
        int RecordCount = rsJsonArr.length();
				for (int i = 0; i < rsJsonArr.length(); i++) 
        {
          rsJsonObject = rsJsonArr.getJSONObject(i);
          JSONObject resultResources = new JSONObject();
          resultResources.put("RESOURCE_LID", rsJsonObject.optString("codigo"));
          resultResources.put("RESOURCE_FIRST_NAME", rsJsonObject.optString("first_name"));
          resultResources.put("RESOURCE_SECOND_NAME", rsJsonObject.optString("second_name"));
          resultResources.put("RESOURCE_MOBILE_PHONE", rsJsonObject.optString("telefone"));
          resultResources.put("RESOURCE_EMAIL", rsJsonObject.optString("correioeletronico"));
          // RESOURCE_ID_NUMBER is the cnpjcpf column with every non-digit removed in SQL, so a
          // stored 123.456.789-00 comes back as 12345678900.
          resultResources.put("RESOURCE_ID_NUMBER", rsJsonObject.optString("cnpjcpf"));
          resultResources.put("RESOURCE_NOTICE", rsJsonObject.optString("notice"));
          resultResources.put("WEB_ENABLED", rsJsonObject.optString("web_enabled"));
          resultData.put(resultResources);
        }
        outputJsonObjResult.put("result", "OK");
        outputJsonObjResult.put("return", resultData);
        outputJsonObjResult.put("msg", "RecordCount: "+RecordCount);
      conn.close();
      // Same reply shape as the methods above: the debug text when Debug is set, followed by the
      // Tools.stringToHex form of the result.
      return (JsonObjValidateAccess.has("Debug")?outputJsonObjDebug.toString(4):"") + Tools.stringToHex(outputJsonObjResult.toString());
    }
    catch (NamingException ex)
    {
      outputJsonObjDebug.put("Query Result"," ! ERROR PREPARING TO QUERY");
      System.out.println(outputJsonObjDebug.toString(4));
      System.err.println (ex);
      outputJsonObjResult.put("result","ERROR");
      outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
      return (JsonObjValidateAccess.has("Debug") ?outputJsonObjDebug.toString(4):"") + Tools.stringToHex(outputJsonObjResult.toString());
    }
    catch (SQLException ex)
    {
      outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");
      System.out.println(outputJsonObjDebug.toString(4));
      System.err.println (ex);
      outputJsonObjResult.put("result","ERROR");
      outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
      return (JsonObjValidateAccess.has("Debug")?outputJsonObjDebug.toString(4):"") + Tools.stringToHex(outputJsonObjResult.toString());
    }
    finally
    {
      Tools.closeConnection(conn);
    }
    
  }

    
    // ------------------------------------------------------------------------------------------------------------------------------
    // GET ACTIVITIES
    @Path("/getActivities")
    @GET
    @Produces("application/json")
    @RequestMapping(value = "/getactivities")
    public String getActivities (@DefaultValue("") @QueryParam("activity_lid") String Get_activity_lid, 
                                 @DefaultValue("") @QueryParam("insurance_lid") String Get_insurance_lid, 
                                 @DefaultValue("") @QueryParam("location_lid") String Get_location_lid, 
                                 @DefaultValue("") @QueryParam("resource_lid") String Get_resource_lid, 
                                 @DefaultValue("") @HeaderParam("authorization") String Head_authorization, 
                                 @DefaultValue("") @QueryParam("debug") String Get_debug) 
                    throws Exception {  
        
        // Lists medical procedures as ACTIVITY_* records, one per procedure table and code. Only
        // procedures that some user with verificarprocedimentos = 1 may execute, and that an
        // active insurance accepts, are included. The method name read here, getActivities,
        // selects the parameter file whose grupoprocedimento and convenio keys shape the query.
        String  MethodID    = new Object() { }.getClass().getEnclosingMethod().getName();

        // parse header authorization field
        String decodedAuth  = Authenticate.DecodeBasicAuth(Head_authorization);
        // The decoded Basic credentials must contain a colon, or the password is empty; a password
        // containing ':' is kept whole.
        String[] authParts  = decodedAuth.split(":", 2);
        String  Get_login   = authParts[0];
        String  Get_senha   = (authParts.length > 1 ? authParts[1] : "");

        // definicoes iniciais
        String inputJsonStr = "";
        // inputJsonStr starts empty and is assigned once data and debug are in place. The four ids
        // are stored exactly as received.
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();
        
        // monta json a partir dos parametros de metodo
        aux2_inputJsonObj.put("login",Get_login);
        aux2_inputJsonObj.put("senha",Get_senha);
        aux1_inputJsonObj.put("auth",aux2_inputJsonObj);

        aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put("activity_lid",Get_activity_lid);
        aux2_inputJsonObj.put("insurance_lid",Get_insurance_lid);
        aux2_inputJsonObj.put("location_lid",Get_location_lid);
        aux2_inputJsonObj.put("resource_lid",Get_resource_lid);

        aux1_inputJsonObj.put("data",aux2_inputJsonObj);
        
        aux1_inputJsonObj.put("debug",Get_debug);
        
        inputJsonStr  = aux1_inputJsonObj.toString();
        
        String  aux_filter = null;
        String  aux_filter_value = null;
        String  aux_filter_name = null;
        
        // cria jsonObj pra retorno de resultados
        JSONObject outputJsonObjResult = new JSONObject();
        
        JSONObject JsonObjClassParameters   = new JSONObject();
        JSONObject JsonObjMethodParameters  = new JSONObject();
        JSONObject JsonObjValidateFilters   = new JSONObject();
        JSONObject outputJsonObjDebug       = new JSONObject();
        
        // VALIDA ACESSO AO METODO
        JSONObject JsonObjValidateAccess   = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));
        if(JsonObjValidateAccess.has("Error"))  return JsonObjValidateAccess.toString(4); 
                
        outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);  
        
        // CARREGAR PARAMETROS
        JSONObject inputJsonObj = new JSONObject(inputJsonStr);
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID,"Class");
        
        outputJsonObjDebug.put("ClassParameters",JsonObjClassParameters);        
        if(JsonObjClassParameters.has("Error"))  return JsonObjClassParameters.toString(4);
        
        // Unlike getLocations, this method tests the method file's own Error key. It then reads
        // grupoprocedimento and convenio from that file with get, so both keys must be present.
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
        
        // check if parameters are set, 
        // return error if not
        outputJsonObjDebug.put("MethodParameters",JsonObjMethodParameters);        
        if(JsonObjMethodParameters.has("Error")) {
            System.out.println(JsonObjMethodParameters.toString(4));
            return JsonObjMethodParameters.toString(4);
        }
        
        // validar parametros opcionais passados
        JSONObject jData = inputJsonObj.getJSONObject("data");
        
        // VALIDAR FILTROS INFORMADOS (OPCIONAIS PASSADOS NA ENTRADA)
        try {
        
            // ID DE FILTRO apenas letras, numeros e os caracteres * _ - . \ /
            aux_filter_name = "activity_lid";
            // The example form table_code, such as 3_1042, passes. A space or a quote is left over
            // and fails. \w matches only ASCII letters, digits and underscore, so an accented
            // letter also fails.
            if(!(jData.get(aux_filter_name).toString().isEmpty())) {

                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", ""); // remove numerics
                aux_filter = aux_filter.replaceAll("\\w", ""); // remove letras, numeros e underscore
                aux_filter = aux_filter.replaceAll("\\*", ""); // remove asteriscos
                aux_filter = aux_filter.replaceAll("\\_", ""); // remove underscore
                aux_filter = aux_filter.replaceAll("\\-", ""); // remove traco
                aux_filter = aux_filter.replaceAll("\\.", ""); // remove ponto
                aux_filter = aux_filter.replaceAll("\\\\", ""); // remove barra invertida
                aux_filter = aux_filter.replaceAll("\\/", ""); // remove barra
                JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value);
                if (aux_filter.length() > 0 ) {
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
                }
            } else {
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");
            }
            
            // valida somente numeros
            aux_filter_name = "insurance_lid";
            // The other three ids must be digits only. location_lid and insurance_lid are later
            // spliced unquoted. resource_lid is quoted in the outer clause but unquoted inside the
            // insurance EXISTS, so it needs the digits-only rule there.
            if(!(jData.get(aux_filter_name).toString().isEmpty())) {

                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", ""); // remove numerics
                JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value);
                if (aux_filter.length() > 0 ) {
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
                }
            } else {
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");
            }
            
            // valida somente numeros
            aux_filter_name = "resource_lid";
            if(!(jData.get(aux_filter_name).toString().isEmpty())) {

                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", ""); // remove numerics
                JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value);
                if (aux_filter.length() > 0 ) {
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
                }

            } else {
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");
            }
            
            // valida somente numeros
            aux_filter_name = "location_lid";
            if(!(jData.get(aux_filter_name).toString().isEmpty())) {

                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", ""); // remove numerics
                JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value);
                if (aux_filter.length() > 0 ) {
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
                }
            } else {
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");
            }
            
        }
        catch(JSONException ex) { 
            JsonObjValidateFilters.put("Error","true");
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);            
        }
        
        System.out.println(JsonObjValidateFilters.toString(4));
        if(JsonObjValidateFilters.has("Error")) {
            JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");

            outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
            System.out.println(JsonObjValidateFilters.toString(4));
            // On a filter error, the debug object is returned when Debug is set and the filter
            // report otherwise, the same choice the earlier methods make with if and else.
            return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4));
        }
        
        // INCLUI TODOS OS FILTROS NO DEBUG, QUANDO DEBUG = 1
        outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
        
        // INICIA CONEXAO COM O BANCO
        Connection conn = null;
        try {
            // Obtain our environment naming context
            Context initContext  = new InitialContext();
            Context envContext  = (Context)initContext.lookup("java:comp/env");

            // Look up our data source
            DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");

            // Allocate and use a connection from the pool
            conn = ds.getConnection();
            Statement  statement = conn.createStatement();
            
            String sql = "";
            // Each row pairs a procedure with its table and its group of executable procedures.
            // The inner joins require that group and at least one user with verificarprocedimentos
            // = 1 whose group link has executar = '1'. DISTINCT removes the copies that several
            // such users would otherwise produce.
            sql = "select distinct \n" +
            "  pm.codigo   codigo_procedimentomedico,\n" +
            "  pm.honorario preco_procedimentomedico,\n" +
            "  tp.codigo   codigo_tabelaprocedimento,\n" +
            "  tp.nome     nome_tabelaprocedimento,\n" +
            "  coalesce(gpm.codigo,'-1')  codigo_grupoprocedimento,\n" +
            "  coalesce(gpm.nome,'N\u00e3o Definido')    nome_grupoprocedimento,\n" +
            "  pm.nome     nome_procedimentomedico,\n" +
            "  coalesce(pm.inativo,0) inativo \n" +
            "from \n" +
            "  t_procedimentosmedicos pm \n" +
            "  inner join t_tabelasprocedimentos        tp on tp.codigo = pm.tabela \n" +
            "  inner join t_gruposprocedimentosautorizadosexecutar gpm on gpm.codigo = pm.grupoautorizadoexecutar \n" +
            "  inner join t_usuariosgruposprocedimentos ugp3 on ugp3.grupoprocedimento = pm.grupoautorizadoexecutar AND ugp3.executar = '1' \n" +
            "  inner join t_usuarios u3 on ugp3.usuario = u3.codigo  and coalesce(u3.verificarprocedimentos,0) = 1 \n"+
            
            "where   (COALESCE(pm.INATIVO,0) = 0) \n" +
            "  and pm.grupoautorizadoexecutar IS NOT null \n";
            
            //ADICIONAL PARAMETER -----------------------------------------------------------------
            sql += (JsonObjMethodParameters.get("grupoprocedimento").equals("") ?
            //empty if parameter not set
            ""
            :
            //filter by the configured ids
            " and ( pm.grupoautorizadoexecutar IN ("+JsonObjMethodParameters.get("grupoprocedimento").toString()+") or '"+JsonObjMethodParameters.get("grupoprocedimento").toString()+"' = '0' ) \n"
          );
            sql += (JsonObjMethodParameters.get("grupoprocedimento").equals("") ?
            //empty if parameter not set
            ""
            :
            //filter by the configured ids
            " and ( gpm.codigo IN ("+JsonObjMethodParameters.get("grupoprocedimento").toString()+") or '"+JsonObjMethodParameters.get("grupoprocedimento").toString()+"' = '0' ) \n"
          );
            //-------------------------------------------------------------------------------------
            
            //RESOURCE_LID / ACTIVITY_LID FILTER --------------------------------------------------
            sql += (Get_resource_lid.isEmpty() ? "" : "    and u3.codigo = '"+Get_resource_lid+"' \n");
            // activity_lid is compared with table code, underscore and procedure code, the same
            // form ACTIVITY_LID takes below, so 3_1042 selects procedure 1042 of table 3. The
            // resource clause just above limits the executing user from the join, with the value
            // compared in quotes.
            sql += (Get_activity_lid.isEmpty() ? "" : "    and concat(tp.codigo,'_',pm.codigo)   = '"+Get_activity_lid+"' \n" );
            //-------------------------------------------------------------------------------------
            
            sql +=  " -- filtro convenio / medico \n"+
                    "  and exists (\n"+
                    "    select 1 \n"+
                    "      from T_CONVENIOS c0 \n"+
                    "      left join t_locaisprodoctorconvenios ec0 on ec0.convenio = c0.codigo  and ec0.disponivel = 1 \n"+
                    "      left join t_locaisprodoctor e0 on e0.codigo = ec0.localprodoctor \n"+
                                           
                    "      left join t_procedimentosmedicos pm0 on c0.VALIDACAOEXECUCAO  IN (0,2)  and pm0.TABELA = c0.tabela and pm0.codigo = pm.codigo and pm0.TABELA = pm.tabela \n"+
                    "      left join T_CONVENIOSEXECUCAO ce1 on c0.VALIDACAOEXECUCAO = 1 and ce1.CONVENIO = c0.codigo AND ce1.TABELA = c0.tabela and ce1.procedimento = pm.codigo and ce1.TABELA = pm.tabela\n"+
                    "      left join T_CONVENIOSEXECUCAO ce2 on c0.VALIDACAOEXECUCAO = 2 and ce2.CONVENIO = c0.codigo AND ce2.tabela = c0.tabela and ce2.procedimento = pm.codigo and ce2.TABELA = pm.tabela\n"+
                    "      where \n"+
                    "        (COALESCE(c0.inativo,0)=0) \n"+
                    "        \n"+
                    "        -- apenas para filtro convenio\n";
            
            //START LOCATION -----------------------------------------------------------------
            sql += (JsonObjClassParameters.get("empresa").equals("") ?
            //empty if parameter not set
            ""
            :
            //filter by the configured ids
            " and ( e0.codigo IN ("+JsonObjClassParameters.get("empresa").toString()+") or '"+JsonObjClassParameters.get("empresa")+"' = '0' ) \n"
          );
            //END LOCATION -----------------------------------------------------------------
            sql += (Get_location_lid.isEmpty() ?
                "" 
                :
                "     and ec0.localprodoctor = "+ Get_location_lid+" \n"
            );  
          
            // The EXISTS opened above requires an active insurance c0 whose rules accept this
            // procedure. The clauses just before this line tie c0 to an available link at an
            // empresa location and, when given, to location_lid. convenio here limits c0 to the
            // configured list, with 0 meaning any.
            sql += (JsonObjMethodParameters.get("convenio").equals("") ?
            //empty if parameter not set
            ""
            :
            //filter by the configured ids
            "        and ( c0.codigo IN ("+JsonObjMethodParameters.get("convenio").toString()+") or '"+JsonObjMethodParameters.get("convenio").toString()+"' = '0' ) \n"
          );
            
            // With insurance_lid set, only that insurance can satisfy the EXISTS, so procedures it
            // does not accept drop out of the list.
            sql += (Get_insurance_lid.isEmpty() ?
                "" 
                :
                "        and c0.codigo = "+ Get_insurance_lid+" \n"
            );
            
            // VALIDACAOEXECUCAO chooses the rule. 0 accepts a procedure found in the insurance's
            // own table. 1 accepts only procedures listed for that insurance in
            // T_CONVENIOSEXECUCAO. 2 accepts procedures of its table unless they are listed there.
            // pm0, ce1 and ce2 are joined only in their own mode, so each test sees nulls in the
            // other modes.
            sql +=  "        -- apenas para filtro convenio  \n"+
                    "              \n"+
                    "        and ( ( c0.VALIDACAOEXECUCAO = 0 and pm0.codigo is not null ) or       -- sem restricao no cadastro do convenio\n"+
                    "              ( c0.VALIDACAOEXECUCAO = 1 and ce1.procedimento is not null ) or -- permissao no cadastro do convenio\n" +
                    "              ( c0.VALIDACAOEXECUCAO = 2 and pm0.codigo is not null and ce2.procedimento is null  ) )     -- bloqueio no cadastro do convenio\n"+
                    "        \n"+
                    "        -- apenas para filtro medico\n"; 
            
            // verifica o usuario do resource em questao
            sql +=   (Get_resource_lid.isEmpty() ?
                "" 
                :
                    "         and c0.codigo in ( select uc.convenio \n"+
                    "                             from t_usuariosconvenios uc \n"+
                    "                             left join t_usuarios us on us.codigo = uc.usuario and (COALESCE(us.INATIVO,0) = 0)\n"+
                    "                             left join t_locaisprodoctorusuarios uu on uu.usuario = uc.usuario and \n"+
                    "                                uu.ATIVARAGENDACONSULTAS = 1 \n"+
                    "                             where \n"+
                    "                                uc.usuario = "+Get_resource_lid+"\n"+
                    "                                and uc.numerocontrato is not null "+
                //START LOCATION -----------------------------------------
            (JsonObjClassParameters.get("empresa").equals("") ?
            //empty if parameter not set
            ""
            :
            //filter by the configured ids
            " and ( uu.localprodoctor IN ("+JsonObjClassParameters.get("empresa").toString()+") or '"+JsonObjClassParameters.get("empresa")+"' = '0' ) \n"
          )  +
                //END LOCATION ---------------------------------------------
                //START LOCATION -----------------------------------------------------------------
                "\n"+
                ( Get_location_lid.isEmpty() ?
                    //empty if parameter not set
                    ""
                    :
                    //filter by the given location
                    "     and uu.localprodoctor = "+ Get_location_lid+" \n"
                )
                //END LOCATION -----------------------------------------------------------------
                + "\n" + ") \n")  ;
            
            // With resource_lid set, the block appended just above also requires the insurance to
            // be one that this user holds under a contract, at an empresa location and at
            // location_lid when given. Without resource_lid, no user constraint enters the EXISTS.
            sql += "        -- apenas para filtro medico\n"; 
            
            // Closes the EXISTS; the limit then applies to the outer procedure rows.
            sql +=  "  ) -- exists      \n"+
                    " -- filtro convenio / medico\n";
            
            sql += JsonObjClassParameters.get("max_return").equals("") ? "" : " limit "+JsonObjClassParameters.get("max_return").toString();
            sql += "\n";

            System.out.println(sql);
            // Retrieve the activities
            ResultSet rs = statement.executeQuery(sql);
            JSONArray rsJsonArr = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();
            rsJsonArr = Rs2Json.convertToJSON(rs);
            rs.close();
                 
            // REGISTRA OS RESULTADOS
            
            // resultData object
            JSONArray resultData = new JSONArray();
            // The count covers distinct procedure rows after the limit, so with max_return 50 it
            // is at most 50.
            int RecordCount = rsJsonArr.length();
            // repeated for each registry
            for (int i = 0; i < rsJsonArr.length(); i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);
                
                // result custom activity data
                JSONObject resultActivities = new JSONObject();

                // ACTIVITY_LID joins table code and procedure code with an underscore, for example
                // 3_1042. This is the form the activity_lid filters in this class compare against,
                // and addAppointment splits it back into its two parts.
                resultActivities.put("ACTIVITY_LID",rsJsonObject.optString("codigo_tabelaprocedimento")+"_"+rsJsonObject.optString("codigo_procedimentomedico"));
                resultActivities.put("ACTIVITY_NAME",rsJsonObject.optString("nome_procedimentomedico"));
                
                    resultActivities.put("ACTIVITY_GROUP_LID",rsJsonObject.optString("codigo_grupoprocedimento"));
                    resultActivities.put("ACTIVITY_GROUP_NAME",rsJsonObject.optString("nome_grupoprocedimento"));
                
                resultActivities.put("ACTIVITY_DURATION",rsJsonObject.optString(""));
                // ACTIVITY_PRICE is the procedure's honorario column as text.
                resultActivities.put("ACTIVITY_PRICE",rsJsonObject.optString("preco_procedimentomedico"));
                resultActivities.put("ACTIVITY_NOTICE",rsJsonObject.optString(""));
                resultActivities.put("ACTIVITY_PREPARATION",rsJsonObject.optString(""));
                resultActivities.put("WEB_ENABLED",rsJsonObject.optString("web_enabled"));

                // add custom activities object to  resultData
                resultData.put(resultActivities);    
            }

            // monta resposta 
            outputJsonObjResult.put("result","OK");
            outputJsonObjResult.put("return",resultData);
            outputJsonObjResult.put("msg","RecordCount: "+RecordCount);

            // The connection is closed here on success; on errors the finally below closes it.
            conn.close();
            
            // retorna a resposta com debug (caso solicitado: debug = 1)
            return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
            
        } catch (NamingException ex) {
            outputJsonObjDebug.put("Query Result"," ! ERROR PREPARING TO QUERY");
            System.out.println(outputJsonObjDebug.toString(4));
            
            System.err.println(ex);
            outputJsonObjResult.put("result","ERROR");
            outputJsonObjResult.put("msg","Query Result : ! ERROR PREPARING TO QUERY");
            return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());

        } catch (SQLException ex) {
            outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");
            System.out.println(outputJsonObjDebug.toString(4));

            System.err.println(ex);
            outputJsonObjResult.put("result","ERROR");
            outputJsonObjResult.put("msg","Query Result : ! ERROR QUERYING RESULT");
            return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
        }
        finally
        {
          Tools.closeConnection(conn);
        }
    }

	
	

    /**
     * 
     * get for Users Query
     * 
     * @param Get_user_lid			            optional QueryParam  - digits only
     * @param Get_user_id_number 	            optional QueryParam  - digits only
     * @param Get_user_first_name 	            optional QueryParam  - word characters only
     * @param Get_user_date_of_birth            optional QueryParam  - dd/MM/yyyy
     * @param Get_insurance_lid                 optional QueryParam  - digits only
     * @param Head_authorization                Basic authorization header
     * @param Get_debug                         optional QueryParam
     */
	
	@Path("/getUsers")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	
	public String getUsers(@QueryParam("user_lid")              @DefaultValue("")  String Get_user_lid,
			               @QueryParam("user_id_number")        @DefaultValue("")  String Get_user_id_number,
			               @QueryParam("user_first_name")       @DefaultValue("")  String Get_user_first_name,
			               @QueryParam("user_date_of_birth")    @DefaultValue("")  String Get_user_date_of_birth,
			               @QueryParam("insurance_lid")         @DefaultValue("")  String Get_insurance_lid,
	                       @HeaderParam("authorization")        @DefaultValue("")  String Head_authorization,
			               @QueryParam("debug")                 @DefaultValue("")  String Get_debug) throws Exception {
		
    
        
        
        /*--- BEGIN COMMON BLOCK (EXPECT TO NOT CHANGE) ---*/ 

        //Name of this method, used to validate access and load its parameters
        String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();
        
        //Get authentication
        String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        String[] authParts = decodedAuth.split(":", 2);
        String Get_login = authParts[0];
        String Get_senha = (authParts.length > 1 ? authParts[1] : "");
        
        //Create Input JSON  {"auth": {...}, "data": { "key": "value", "key": "value", ...}, "debug": ...}
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();

        aux2_inputJsonObj.put("login", Get_login);
        aux2_inputJsonObj.put("senha", Get_senha);
        aux1_inputJsonObj.put("auth", aux2_inputJsonObj);

        aux2_inputJsonObj = new JSONObject();
        // data holds the five filters as received strings. All five keys are present, so get in
        // the checks below always finds them.
        aux2_inputJsonObj.put("user_lid", Get_user_lid);
        aux2_inputJsonObj.put("user_id_number", Get_user_id_number);
        aux2_inputJsonObj.put("user_first_name", Get_user_first_name);
        aux2_inputJsonObj.put("user_date_of_birth", Get_user_date_of_birth);
        aux2_inputJsonObj.put("insurance_lid", Get_insurance_lid);
        aux1_inputJsonObj.put("data", aux2_inputJsonObj);
        
        aux1_inputJsonObj.put("debug", Get_debug);              
        String inputJsonStr = aux1_inputJsonObj.toString();
        
        JSONObject outputJsonObjResult = new JSONObject();
        JSONObject JsonObjClassParameters = new JSONObject();
        JSONObject JsonObjMethodParameters = new JSONObject();
        JSONObject JsonObjValidateFilters = new JSONObject();
        JSONObject outputJsonObjDebug = new JSONObject();

        
        //validate access
        JSONObject JsonObjValidateAccess = new JSONObject( Tools.ValidateAccess(inputJsonStr,ClassID,MethodID ));
                
        if ( JsonObjValidateAccess.has("Error") ) {
           return JsonObjValidateAccess.toString(4);
        }
     
        outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
        
        JSONObject inputJsonObj = new JSONObject(inputJsonStr); 
        /*--- END COMMON BLOCK (EXPECT TO NOT CHANGE) ---*/    
        
        
        /*===================================================================================================================*/
		/*                                            PREPROCESSAMENTO                                                       */
		/*===================================================================================================================*/        
        
        
        // Load Class Parameters
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID,"Class"); 
        // Stored in the debug output before its Error key is tested. empresa and max_return are
        // read from it when the query is built.
        outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
        if ( JsonObjClassParameters.has("Error") ) {
           return JsonObjClassParameters.toString(4);
        }
        
        // Load Method Parameters
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
        outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
        if ( JsonObjClassParameters.has("Error") ) {
           System.out.println(JsonObjClassParameters.toString(4));
           return JsonObjClassParameters.toString(4);
        }
        
        
        /*===================================================================================================================*/
      	/*                                     PROCESSAMENTO PRIMARIO                                                        */
      	/*===================================================================================================================*/
        
        // validate filters         
        String aux_filter = null, aux_filter_value = null, aux_filter_name = null;
        JSONObject jData = inputJsonObj.getJSONObject("data");  
        
        try {
        	             
	        // user_lid, user_id_number and insurance_lid must be digits only. A formatted document
	        // number such as 123.456.789-00 fails here because the dots and dash are left over.
	        // The client has to send 12345678900, which the query compares with the digits-only
	        // form of cpf.
	        aux_filter_name = "user_lid";
	        if (!jData.get(aux_filter_name).toString().isEmpty() )
	        {  
	          aux_filter_value = jData.get(aux_filter_name).toString();
	          aux_filter = aux_filter_value.replaceAll("\\d+","");
	        	
	          JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
	          if (aux_filter.length() > 0) { 
	           	 JsonObjValidateFilters.put("Error", "true");
	           	 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
	          } 
	        } else { 
	        		 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
	        } 
	        
	
	        aux_filter_name = "user_id_number";
	        if (!jData.get(aux_filter_name).toString().isEmpty() )
	        {  
	          aux_filter_value = jData.get(aux_filter_name).toString();
	          aux_filter = aux_filter_value.replaceAll("\\d+","");
	        			  	
	          JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
	          if (aux_filter.length() > 0) { 
	           	 JsonObjValidateFilters.put("Error", "true");
	           	 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
	          } 
	        } else {
	        		 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
	        } 
	                
	      
	
	        aux_filter_name = "insurance_lid";
	        if (!jData.get(aux_filter_name).toString().isEmpty() )
	        {  
	          aux_filter_value = jData.get(aux_filter_name).toString();
	          aux_filter = aux_filter_value.replaceAll("\\d+","");
	        	
	          JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
	          if (aux_filter.length() > 0) { 
	           	 JsonObjValidateFilters.put("Error", "true");
	           	 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
	          } 
	        } else {
	        		 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
	        } 	       	              
    
	
	
	        // The date must contain only digits and slashes and then pass Tools.isDateValid with
	        // dd/MM/yyyy. 2020-02-01 fails at once because the dashes remain. 31/02/2020 passes
	        // the character check and is left to isDateValid.
	        aux_filter_name = "user_date_of_birth";
	        if (!jData.get(aux_filter_name).toString().isEmpty() )
	        {  
	          aux_filter_value = jData.get(aux_filter_name).toString();
	          aux_filter = aux_filter_value.replaceAll("\\d+","");
	          aux_filter = aux_filter.replaceAll("\\/","");
	          	          
	          JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
	          if (aux_filter.length() > 0) { 
	           	 JsonObjValidateFilters.put("Error", "true");
	           	 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
	          } else {           
	           	   if (!Tools.isDateValid(aux_filter_value,"dd/MM/yyyy")) { 
	              	    JsonObjValidateFilters.put("Error", "true");
	              	    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Date");
	           	   } 
	           }	   
	        } else {
	        		 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
	        } 	       	              
	
	         
	        
	        // The first name may hold only ASCII letters, digits and underscore. Maria passes,
	        // while José or a name containing a space fails because é or the space is left over.
	        aux_filter_name = "user_first_name";
	        if (!jData.get(aux_filter_name).toString().isEmpty() )
	        {  
	          aux_filter_value = jData.get(aux_filter_name).toString();
	          aux_filter = aux_filter_value.replaceAll("\\w+","");
	        	
	          JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
	          if (aux_filter.length() > 0) { 
	           	 JsonObjValidateFilters.put("Error", "true");
	           	 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
	          } 
	        } else { 
	        		 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
	        }  		        
	
	
      } catch(JSONException ex) {
          JsonObjValidateFilters.put("Error", "true");
          JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, " ! ERROR VALIDANTING FILTER: " + aux_filter_name);
      }
      
      System.out.println(JsonObjValidateFilters.toString(4));
       
     
      
      //In case of filter errors, return them instead of querying
      if ( JsonObjValidateFilters.has("Error") ) {
          JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");
          outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
          System.out.println(JsonObjValidateFilters.toString(4));
          return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4));
      }        
      
    
    
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
      // ends validate filters  
    
      
      //OPEN CONNECTION AND TRY TO GET IT
      Connection conn = null;
      // Same lookup and connection as in the methods above. The query here reads t_pacientes and
      // reports each patient once per insurance.
      try {
    	   
  		   Context initContext = new InitialContext();
           Context envContext  = (Context)initContext.lookup("java:comp/env");
           
           DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
           conn = ds.getConnection();
           
           Statement statement = conn.createStatement();
           String sql = "";
        		        
           // Each phone alias gathers the digits of the patient's four phone slots whose type
           // matches: 2 for telefonecelular, 3 for telefonecomercial and 13 for telefoneprincipal.
           // concat places a space between all four slots even when a slot is null, and trim cuts
           // only the ends. Type-2 slots 1 and 3 holding 12-34 and 5678 therefore give 1234  5678,
           // with two spaces.
           sql = "select distinct \n" +
        		  "  p.codigo,\n" +
        		  "  regexp_replace(p.nome, ' .*$', '') first_name,\n" +
        		  "  regexp_replace(p.nome, '^([A-Z][[:alpha:]]+ )', '') second_name,\n" +
        		  "  to_char(p.datanascimento,'DD/MM/YYYY') datanascimento,\n" +
        		  "trim( concat(\n" +
        		  "  (case when p.tipotelefone_1 = 2 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_2 = 2 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_3 = 2 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_4 = 2 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n" +
        		  "  ) ) telefonecelular,\n" +
        		  "trim( concat(\n" +
        		  "  (case when p.tipotelefone_1 = 3 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_2 = 3 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_3 = 3 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_4 = 3 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n" +
        		  "  ) ) telefonecomercial,\n" +
        		  "trim( concat(\n" +
        		  "  (case when p.tipotelefone_1 = 13 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_2 = 13 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_3 = 13 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_4 = 13 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n" +
        		  "  ) ) telefoneprincipal,\n" +
        		  "  p.correioeletronico,\n" +
        		  "  left(sd_sexo.nome,1) sigla_sexo,\n" +
        		  "  regexp_replace(cpf, '\\D', '', 'g') cpf,\n" +
        		  "  pc.convenio,\n" +
        		  "  1 " +
        		  "from t_pacientes p\n" +
        		  "  left join tiss3_tipologradouro r_t3tl on r_t3tl.codigo = p.r_tipologradouro\n" +
        		  "  left join ibge_cidades r_ic on r_ic.codigo = p.r_cidade\n" +
        		  "  left join ibge_estados r_ie on r_ie.codigo = p.r_uf\n" +
        		  "  left join ibge_paises  r_ip on r_ip.codigo = p.r_pais\n" +
        		  "  left join t_convenios cpa   on cpa.codigo = p.conveniopadrao\n" +
        		  "  left join ( SELECT codigo as paciente, \n" +
        		  "                --unnest(array['convenio_1','convenio_2','convenio_3']) AS colname, \n" +
        		  "                unnest(array[convenio_1, convenio_2, convenio_3]) AS convenio \n" +
        		  "              FROM t_pacientes ) pc on pc.paciente = p.codigo and pc.convenio is not null \n" +
        		  "  left join t_convenios c     on c.codigo   = pc.convenio \n" +
        		  "  left join tiss3_tipologradouro c_t3tl on c_t3tl.codigo = p.c_tipologradouro \n" +
        		  "  left join ibge_cidades c_ic on c_ic.codigo = p.c_cidade \n" +
        		  "  left join ibge_estados c_ie on c_ie.codigo = p.c_uf \n" +
        		  "  left join ibge_paises  c_ip on c_ip.codigo = p.c_pais \n" +
        		  "  left join t_profissoes pf   on pf.codigo = p.profissao \n" +
        		  "  left join sys_dominios sd_sexo on sd_sexo.tipo = 2  and sd_sexo.codigo = p.sexo \n" +
        		  "  left join sys_dominios sd_cor  on sd_cor.tipo  = 3  and sd_cor.codigo  = p.cor \n" +
        		  "  left join sys_dominios sd_estc on sd_estc.tipo = 4  and sd_estc.codigo = p.estadocivil \n" +
        		  "  left join sys_dominios sd_esco on sd_esco.tipo = 6  and sd_esco.codigo = p.escolaridade \n" +
        		  "  left join sys_dominios sd_resp on sd_resp.tipo = 20 and sd_resp.codigo = p.responsavellegal \n" +
        		  "  left join t_locaisprodoctor e on 1=1 where 1=1 \n" ;
           
               // The SELECT unnests convenio_1 to convenio_3 into one row per non-null insurance.
               // A patient with two insurances yields two records, and one with none yields a
               // single record without an insurance. The join to t_locaisprodoctor on 1=1 pairs
               // each patient with every location so that this empresa clause can apply; since no
               // location column is selected, DISTINCT folds the copies.
               sql += (!JsonObjClassParameters.get("empresa").equals("")) ? " and ( e.codigo IN (" + JsonObjClassParameters.get("empresa").toString() + ")"  + " or '" + JsonObjClassParameters.get("empresa").toString() + "' = '0' ) " + "\n" : "";    	     
               // A digits-only user_lid is spliced as a number and selects one patient code.
               sql += (!Get_user_lid.isEmpty())         ? "    and p.codigo  =  " + Get_user_lid + "  \n" : "";                   // client_id
	               
	           // Compares with cpf after every non-digit is removed, so a stored 123.456.789-00
	           // matches a request of 12345678900.
	           sql += (!Get_user_id_number.isEmpty())   ? "    and regexp_replace(cpf, '\\D', '', 'g')  = '" + Get_user_id_number + "' \n" : "";         // documento
	           
	           // Requires the insurance to be among the patient's three columns. Through c, the
	           // next clause keeps only the unnested row for that insurance, so the patient
	           // appears once, with INSURANCE_LID set to it.
	           sql += (!Get_insurance_lid.isEmpty())   ? "    and " + Get_insurance_lid   + " IN (p.convenio_1,p.convenio_2,p.convenio_3) \n" : "";         // insurance
	           sql += (!Get_insurance_lid.isEmpty())   ? "    and c.codigo = " + Get_insurance_lid + " \n" : "";    
	           
	           // Matches the requested name against the first word of nome, ignoring case. Maria
	           // finds MARIA SOUZA but not Ana Maria.
	           sql += (!Get_user_first_name.isEmpty())  ? "    and upper(regexp_replace(p.nome, ' .*$', '')) = upper('" + Get_user_first_name + "') \n" : "";           // nome
	           // The dd/MM/yyyy text checked above is compared with datanascimento through a
	           // ::date cast.
	           sql += (!Get_user_date_of_birth.isEmpty())    ? "    and datanascimento = '" + Get_user_date_of_birth + "'::date \n" : "";  // data nascimento
	           
	           sql += (!JsonObjClassParameters.get("max_return").equals("")) ? " limit " + JsonObjClassParameters.get("max_return").toString() : ""; sql += "\n";
		    
	           System.out.println(sql);
	           
	       	
	           ResultSet rs = statement.executeQuery(sql);
	   	       JSONArray rsJsonArr = new JSONArray();
	   	       JSONObject  rsJsonObject = new JSONObject();
  
              	            
	   	       rsJsonArr = Rs2Json.convertToJSON(rs);
    
	   	       rs.close();

	   	   
               //Objeto Main
               JSONArray resultData = new JSONArray();        
     
	   	       int RecordCount = rsJsonArr.length();
	   	       for (int i = 0; i < rsJsonArr.length(); i++) {   	     
                 rsJsonObject = rsJsonArr.getJSONObject(i);
                 JSONObject resultUsers = new JSONObject();         
                
    
              // One USER_* record per row. USER_DATE_OF_BIRTH is already formatted as DD/MM/YYYY
              // by to_char in SQL, USER_GENDER is the first letter of the sex domain name, and the
              // phone keys take the three type-based aliases.
              resultUsers.put("INSURANCE_LID", rsJsonObject.optString("convenio")); 
              resultUsers.put("USER_LID", rsJsonObject.optString("codigo"));
              resultUsers.put("USER_FIRST_NAME", rsJsonObject.optString("first_name")); 
              resultUsers.put("USER_SECOND_NAME", rsJsonObject.optString("second_name"));
              resultUsers.put("USER_THIRD_NAME", rsJsonObject.optString("")); 
              resultUsers.put("USER_ID_NUMBER", rsJsonObject.optString("cpf"));
              resultUsers.put("USER_LANDLINE_PHONE", rsJsonObject.optString("telefoneprincipal"));  
              resultUsers.put("USER_MOBILE_PHONE", rsJsonObject.optString("telefonecelular"));
              resultUsers.put("USER_WORK_PHONE", rsJsonObject.optString("telefonecomercial")); 
              resultUsers.put("USER_EMAIL", rsJsonObject.optString("correioeletronico"));
              resultUsers.put("USER_DATE_OF_BIRTH", rsJsonObject.optString("datanascimento"));
              resultUsers.put("USER_GENDER", rsJsonObject.optString("sigla_sexo"));        
              resultUsers.put("COMMUNICATION_PREFERENCES", rsJsonObject.optString("")); 
              resultUsers.put("USER_PRIVACY", rsJsonObject.optString(""));
              resultUsers.put("USER_PRIVACY_PROMOTIONS", rsJsonObject.optString(""));               

              resultData.put(resultUsers);
	    
	        } 
     
	        //monta o objeto a ser retornado
	        outputJsonObjResult.put("result","OK");
	        outputJsonObjResult.put("return",resultData);       
	        outputJsonObjResult.put("msg", "RecordCount: " + RecordCount);
	        
	        conn.close();           
            System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
            
	        return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
            
        } catch(NamingException ex) {
          outputJsonObjDebug.put("Query Result"," ! ERROR PREPARING TO QUERY");
          System.out.println(outputJsonObjDebug.toString(4));
          System.err.println(ex);
          outputJsonObjResult.put("result","ERROR");
          outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");  
          return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
        } catch(SQLException ex) {	
          outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");  
          System.out.println(outputJsonObjDebug.toString(4));
          System.err.println(ex);
          outputJsonObjResult.put("result","ERROR");
          outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT"); 
          return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
        }
      finally
      {
        Tools.closeConnection(conn);
      }    	
	}	

    /*
     * Get Appointments
     */

    @Path("/getAppointments")
    @GET
    @Produces("application/json")
    public String getAppointments(
        @DefaultValue("") @QueryParam("location_lid") String Get_location_lid,
        @DefaultValue("") @QueryParam("insurance_lid") String Get_insurance_lid,
        @DefaultValue("") @QueryParam("activity_lid") String Get_activity_lid,
        @DefaultValue("") @QueryParam("resource_lid") String  Get_resource_lid,
        @DefaultValue("") @QueryParam("user_lid") String  Get_user_lid,
        @DefaultValue("") @QueryParam("app_lid") String  Get_app_lid,
        @DefaultValue("") @QueryParam("start_date") String  Get_start_date,
        @DefaultValue("") @QueryParam("start_time") String  Get_start_time,
        @DefaultValue("") @QueryParam("end_date") String  Get_end_date,
        @DefaultValue("") @QueryParam("end_time") String  Get_end_time,
        @DefaultValue("") @QueryParam("last_request_timestamp") String  Get_last_request_timestamp,
        @DefaultValue("") @HeaderParam("authorization") String  Head_authorization,
        @DefaultValue("") @QueryParam("debug") String  Get_debug
    ) throws Exception {

        // Who am I
        String MethodID = new Object() {
        }.getClass().getEnclosingMethod().getName();

        // Parse Authorization Header
        String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        // The header is expected to decode to "login:password". Without a colon, authParts has one
        // element and the password is empty. Colons after the first stay in the password.
        String[] authParts = decodedAuth.split(":", 2);
        // Lists scheduled appointments as APP_* records with their resource, activity, insurance,
        // location and patient data. Unlike the GET methods above, the request values reach the
        // SQL as bound parameters collected in sqlParams; only the class parameters are spliced
        // in. Its error replies also differ: they return the debug object as plain text.
        String Get_login = authParts[0];
        String Get_senha = (authParts.length > 1 ? authParts[1] : "");

        // Arrange values collected from URL and headers
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();

        aux2_inputJsonObj.put("login", Get_login);
        aux2_inputJsonObj.put("senha", Get_senha);
        aux1_inputJsonObj.put("auth", aux2_inputJsonObj);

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

        String inputJsonStr = aux1_inputJsonObj.toString();

        // Open and prepare Result json object
        JSONObject outputJsonObjResult = new JSONObject();
        JSONObject JsonObjClassParameters = new JSONObject();
        JSONObject JsonObjMethodParameters = new JSONObject();
        JSONObject JsonObjValidateFilters = new JSONObject();
        JSONObject outputJsonObjDebug = new JSONObject();

        // Before anything, validate access, otherwise stop execution
        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
        // An access refusal returns before any parameter file is read; the access object is
        // returned alone.
        if (JsonObjValidateAccess.has("Error")) {
            return (JsonObjValidateAccess.toString(4));
        }
        outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);

        // Create an input json object and load the received parameters
        JSONObject inputJsonObj = new JSONObject(inputJsonStr);

        // Load class and method parameters
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
        outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
        if (JsonObjClassParameters.has("Error")) {
            return (JsonObjClassParameters.toString(4));
        }

        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
        outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
        if (JsonObjClassParameters.has("Error")) {
            System.out.println(JsonObjClassParameters.toString(4));
            return (JsonObjClassParameters.toString(4));
        }

        // Validate Filters to check for invalid characters
        String aux_filter = null;
        String aux_filter_value = null;
        String aux_filter_name = null;
        JSONObject jData = inputJsonObj.getJSONObject("data");

        // All eleven filters are optional. The location, insurance, resource and user ids must be
        // digits only, and each date and time filter has its own allowed characters below.
        try {
            aux_filter_name = "location_lid";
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

            aux_filter_name = "insurance_lid";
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

            // activity_lid uses the same allowed characters as in getActivities, so 3_1042 passes.
            aux_filter_name = "activity_lid";
            if (!jData.get(aux_filter_name).toString().isEmpty()) {
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                aux_filter = aux_filter.replaceAll("\\w", "");
                aux_filter = aux_filter.replaceAll("\\*", "");
                aux_filter = aux_filter.replaceAll("\\_", "");
                aux_filter = aux_filter.replaceAll("\\-", "");
                aux_filter = aux_filter.replaceAll("\\.", "");
                aux_filter = aux_filter.replaceAll("\\\\", "");
                aux_filter = aux_filter.replaceAll("\\/", "");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                if (aux_filter.length() > 0) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                }
            } else {
                JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
            }

            aux_filter_name = "resource_lid";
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

            aux_filter_name = "user_lid";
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

            // app_lid may hold digits and _ - . : / only, and the form this method returns, such
            // as 05/03/2021_0830_12, passes. On failure the message also shows the leftover
            // characters: 05/03/2021_0830_ab12 reports Invalid Characters : ab.
            aux_filter_name = "app_lid";
            if (!jData.get(aux_filter_name).toString().isEmpty()) {
                aux_filter_value = jData.get(aux_filter_name).toString();

                aux_filter = aux_filter_value.replaceAll("\\d+","");
                aux_filter = aux_filter.replaceAll("\\_","");
                aux_filter = aux_filter.replaceAll("\\-","");
                aux_filter = aux_filter.replaceAll("\\.","");
                aux_filter = aux_filter.replaceAll("\\:","");
                aux_filter = aux_filter.replaceAll("\\/","");

                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                if (aux_filter.length() > 0) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters" + " : " + aux_filter);
                }
            } else {
                JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
            }

            // start_date must contain only digits and slashes and pass Tools.isDateValid with
            // dd/MM/yyyy. Either failure is reported here as Invalid Characters.
            aux_filter_name = "start_date";
            if (!jData.get(aux_filter_name).toString().isEmpty()) {
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                aux_filter = aux_filter.replaceAll("\\/", "");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                if (aux_filter.length() > 0 || !Tools.isDateValid(aux_filter_value, "dd/MM/yyyy")) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                } else if (!Tools.isDateValid(aux_filter_value, "dd/MM/yyyy")) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Date");
                }
            } else {
                JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
            }

            // A start_time needs a start_date, because it only adjusts the lower bound built from
            // that date. 08:30 sent alone fails with Missing Start Date.
            aux_filter_name = "start_time";
            if (!jData.get(aux_filter_name).toString().isEmpty()) {
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                aux_filter = aux_filter.replaceAll("\\:", "");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                if (aux_filter.length() > 0) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                } else if (jData.get("start_date").toString().isEmpty()) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Missing Start Date");
                }
            } else {
                JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
            }

            // end_date gets the same checks, but here a failed Tools.isDateValid is reported
            // separately as Invalid Date.
            aux_filter_name = "end_date";
            if (!jData.get(aux_filter_name).toString().isEmpty()) {
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                aux_filter = aux_filter.replaceAll("\\/", "");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                if (aux_filter.length() > 0) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                } else if (!Tools.isDateValid(aux_filter_value, "dd/MM/yyyy")) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Date");
                }
            } else {
                JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
            }

            // end_time, like start_time, is refused without its date, with Missing End Date.
            aux_filter_name = "end_time";
            if (!jData.get(aux_filter_name).toString().isEmpty()) {
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                aux_filter = aux_filter.replaceAll("\\:", "");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                if (aux_filter.length() > 0) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                } else if (jData.get("end_date").toString().isEmpty()) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Missing End Date");
                }
            } else {
                JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
            }

            // last_request_timestamp may contain digits, spaces, - . and :, which covers a form
            // like 2021-03-05 08:30:00.123. It is later compared for exact equality with a history
            // timestamp.
            aux_filter_name = "last_request_timestamp";
            if (!jData.get(aux_filter_name).toString().isEmpty()) {
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                aux_filter = aux_filter.replaceAll("\\ ", "");
                aux_filter = aux_filter.replaceAll("\\-", "");
                aux_filter = aux_filter.replaceAll("\\.", "");
                aux_filter = aux_filter.replaceAll("\\:", "");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                if (aux_filter.length() > 0) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                }
            } else {
                JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
            }

        } catch (JSONException ex) {
            JsonObjValidateFilters.put("Error", "true");
            JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name," ! ERROR VALIDANTING FILTER: " + aux_filter_name);
        }

        System.out.println(JsonObjValidateFilters.toString(4));

        if (JsonObjValidateFilters.has("Error")) {
            JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
            System.out.println(JsonObjValidateFilters.toString(4));
            return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4));
        } else {
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
        }

        // Prepare DB connection and queries
        Connection conn = null;
        try  {
            Context initContext = new InitialContext();
            Context envContext = (Context) initContext.lookup("java:comp/env");
            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
            conn = ds.getConnection();
            // sqlParams collects the values in the order their ? markers are appended to the SQL.
            // Each if block below adds its text and its values together, so the positions stay
            // aligned.
            List<String> sqlParams = new ArrayList<String>();

            // The appointment is joined to the patient, the professional (active only), the
            // procedure and its group, the insurances, the location and the lookup tables. hac
            // takes, for each date, time and professional, the latest h_datahora among history
            // rows with h_acao = 2; this becomes APP_CREATED. ua expands each professional's three
            // daily periods per weekday into rows and picks the period containing the appointment
            // time, which supplies the duration for hora_fim.
            String sql = "" +
"select \n" +
"  ac.convenio,\n" +
"  ac.localprodoctor as empresa, \n" +
"  e.nome nome_empresa,\n" +
"  p.observacoes,\n" +
"  p.cartaonacionalsaude,\n" +
"  p.responsavellegal,\n" +
"  sd_resp.nome nome_responsavellegal, \n" +
"  ac.usuario,\n" +
"  ac.horachegada, \n" +
"  ac.horaatendimento, \n" +
"  ac.horasaida, \n" +
"  ac.naoenviarsms, \n" +
"  ac.anotacoes, \n" +
"  u.nome nome_usuario,\n" +
"  ac.numeroprontuario,\n" +
"  p.nome nome_paciente,\n" +
"  ac.convenio,\n" +
"  c.nome nome_convenio,\n" +
"  to_char(ac.data,'DD/MM/YYYY') as data,\n" +
"  ac.hora,\n" +
"  ua.duracao, \n" +
"  to_char(ac.hora::interval+ua.duracao::interval,'HH24:MI') hora_fim, \n" +
"  hac.h_datahora, \n" +
"  ac.confirmado,\n" +
"  ac.compareceu, \n" +
"  case when ( COALESCE(ac.compareceu,0) <> 1 and (ac.data + ac.hora::interval < now() ) ) then 1 else 0 end naocompareceu, \n" +
"  ac.tipotelefone,\n" +
"  ac.telefone,\n" +
"  ac.tabela codigo_tabela_procedimentomedico,\n" +
"  ac.codigoprocprincipal codigo_procedimentomedico,\n" +
"  pm.nome nome_procedimentomedico,\n" +
"  coalesce(gpm.codigo,'-1')  codigo_grupoprocedimento,\n" +
"  coalesce(gpm.nome,'N\u00e3o Definido')    nome_grupoprocedimento,\n" +
"  p.codigo,\n" +
"  regexp_replace(p.nome, ' .*$', '') first_name,\n" +
"  regexp_replace(p.nome, '^([A-Z][[:alpha:]]+ )', '') second_name,\n" +
"  to_char(p.datanascimento,'DD/MM/YYYY') datanascimento,\n" +
"  p.naturalidade, \n" +
"  p.r_cep, \n" +
"  p.r_complemento,\n" +
"  p.r_bairro,\n" +
"  p.r_cidade,\n" +
"  r_ic.nome nome_cidade,\n" +
"  p.r_uf,\n" +
"  r_ie.sigla sigla_uf,\n" +
"  p.r_pais,\n" +
"  r_ip.nome nome_pais,\n" +
"  p.r_cep,\n" +
"  r_t3tl.nome || ' ' || p.r_logradouro || ', ' || p.r_numero endereco,\n" +
"  trim( concat(\n" +
"    (case when ac.tipotelefone  = 2 and length(regexp_replace(ac.telefone,  '\\D', '', 'g')) > 0 then regexp_replace(ac.telefone,  '\\D', '', 'g') end),' ',\n" +
"    (case when p.tipotelefone_1 = 2 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n" +
"    (case when p.tipotelefone_2 = 2 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n" +
"    (case when p.tipotelefone_3 = 2 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n" +
"    (case when p.tipotelefone_4 = 2 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n" +
"    ) ) telefonecelular,\n" +
"  trim( concat(\n" +
"    (case when ac.tipotelefone  = 3 and length(regexp_replace(ac.telefone,  '\\D', '', 'g')) > 0 then regexp_replace(ac.telefone,  '\\D', '', 'g') end),' ',\n" +
"    (case when p.tipotelefone_1 = 3 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n" +
"    (case when p.tipotelefone_2 = 3 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n" +
"    (case when p.tipotelefone_3 = 3 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n" +
"    (case when p.tipotelefone_4 = 3 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n" +
"    ) ) telefonecomercial,\n" +
"  trim( concat(\n" +
"    (case when ac.tipotelefone  = 13 and length(regexp_replace(ac.telefone,  '\\D', '', 'g')) > 0 then regexp_replace(ac.telefone,  '\\D', '', 'g') end),' ',\n" +
"    (case when p.tipotelefone_1 = 13 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n" +
"    (case when p.tipotelefone_2 = 13 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n" +
"    (case when p.tipotelefone_3 = 13 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n" +
"    (case when p.tipotelefone_4 = 13 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n" +
"    ) ) telefoneprincipal,\n" +
"  p.correioeletronico,\n" +
"  p.profissao,\n" +
"  pf.nome nome_profissao,\n" +
"  p.sexo,\n" +
"  sd_sexo.nome nome_sexo,\n" +
"  p.cor,\n" +
"  sd_cor.nome nome_cor,\n" +
"  p.estadocivil,\n" +
"  sd_estc.nome nome_estadocivil,\n" +
"  regexp_replace(identidade, '\\D', '', 'g') identidade,\n" +
"  regexp_replace(cpf, '\\D', '', 'g') cpf,\n" +
"  p.conveniopadrao,\n" +
"  cpa.nome nome_conveniopadrao,  hb.usuario as bloqueado \n" +
"from t_agendaconsultas ac \n" +
"  left join ( select \n" +
"              max(h_datahora) h_datahora, \n" +
"              data, \n" +
"              hora, \n" +
"              usuario, \n" +
"              h_acao \n" +
"            from h_agendaconsultas hac where h_acao = 2 \n" +
"            group by data, hora, usuario, h_acao ) hac on  hac.data = ac.data and hac.hora = ac.hora and hac.usuario = ac.usuario \n" +
"  left join t_pacientes                p on  p.codigo = ac.numeroprontuario \n" +
"  left join t_usuarios                 u on  u.codigo = ac.usuario and (COALESCE(u.INATIVO,0) = 0) \n" +
"  left join t_locaisprodoctorusuarios uu on  uu.localprodoctor = ac.localprodoctor and uu.usuario = ac.usuario and uu.ATIVARAGENDACONSULTAS = 1 \n" +
"  left join t_procedimentosmedicos    pm on  pm.tabela = ac.tabela and pm.codigo = ac.codigoprocprincipal and (COALESCE(pm.INATIVO,0) = 0)\n" +
"  left join t_gruposprocedimentosautorizadosexecutar gpm on gpm.codigo = pm.grupoautorizadoexecutar \n" +
"  left join tiss3_tipologradouro  r_t3tl on  r_t3tl.codigo = p.r_tipologradouro\n" +
"  left join ibge_cidades            r_ic on  r_ic.codigo = p.r_cidade\n" +
"  left join ibge_estados            r_ie on  r_ie.codigo = p.r_uf\n" +
"  left join ibge_paises             r_ip on  r_ip.codigo = p.r_pais\n" +
"  left join t_convenios              cpa on  cpa.codigo  = p.conveniopadrao and (COALESCE(cpa.INATIVO,0) = 0)\n" +
"  left join t_convenios                c on  c.codigo    = ac.convenio and (COALESCE(c.INATIVO,0) = 0)\n" +
"  left join t_locaisprodoctor          e on  e.codigo = ac.localprodoctor \n" +
"  left join tiss3_tipologradouro  c_t3tl on  c_t3tl.codigo = p.c_tipologradouro\n" +
"  left join ibge_cidades            c_ic on  c_ic.codigo = p.c_cidade\n" +
"  left join ibge_estados            c_ie on  c_ie.codigo = p.c_uf\n" +
"  left join ibge_paises             c_ip on  c_ip.codigo = p.c_pais\n" +
"  left join t_profissoes              pf on  pf.codigo = p.profissao\n" +
"  left join sys_dominios         sd_sexo on  sd_sexo.tipo = 2  and sd_sexo.codigo = p.sexo \n" +
"  left join sys_dominios         sd_cor  on  sd_cor.tipo  = 3  and sd_cor.codigo  = p.cor \n" +
"  left join sys_dominios         sd_estc on  sd_estc.tipo = 4  and sd_estc.codigo = p.estadocivil \n" +
"  left join sys_dominios         sd_esco on  sd_esco.tipo = 6  and sd_esco.codigo = p.escolaridade \n" +
"  left join sys_dominios         sd_resp on  sd_resp.tipo = 20 and sd_resp.codigo = p.responsavellegal \n" +
"  left join ( \n" +
"    SELECT       uu0.localprodoctor, \n" +
"      uu0.usuario as usuario, \n" +
"      unnest(array[1,1,1,2,2,2,3,3,3,4,4,4,5,5,5,6,6,6,7,7,7]) AS diasemana,\n" +
"      unnest(array[\n" +
"        agendainicio_1_1,agendainicio_1_2,agendainicio_1_3,\n" +
"        agendainicio_2_1,agendainicio_2_2,agendainicio_2_3,\n" +
"        agendainicio_3_1,agendainicio_3_2,agendainicio_3_3,\n" +
"        agendainicio_4_1,agendainicio_4_2,agendainicio_4_3,\n" +
"        agendainicio_5_1,agendainicio_5_2,agendainicio_5_3,\n" +
"        agendainicio_6_1,agendainicio_6_2,agendainicio_6_3,\n" +
"        agendainicio_7_1,agendainicio_7_2,agendainicio_7_3]) hora_inicio,\n" +
"      unnest(array[\n" +
"        agendafim_1_1,agendafim_1_2,agendafim_1_3,\n" +
"        agendafim_2_1,agendafim_2_2,agendafim_2_3,\n" +
"        agendafim_3_1,agendafim_3_2,agendafim_3_3,\n" +
"        agendafim_4_1,agendafim_4_2,agendafim_4_3,\n" +
"        agendafim_5_1,agendafim_5_2,agendafim_5_3,\n" +
"        agendafim_6_1,agendafim_6_2,agendafim_6_3,\n" +
"        agendafim_7_1,agendafim_7_2,agendafim_7_3]) hora_fim,\n" +
"      unnest(array[\n" +
"        agendaduracao_1_1,agendaduracao_1_2,agendaduracao_1_3,\n" +
"        agendaduracao_2_1,agendaduracao_2_2,agendaduracao_2_3,\n" +
"        agendaduracao_3_1,agendaduracao_3_2,agendaduracao_3_3,\n" +
"        agendaduracao_4_1,agendaduracao_4_2,agendaduracao_4_3,\n" +
"        agendaduracao_5_1,agendaduracao_5_2,agendaduracao_5_3,\n" +
"        agendaduracao_6_1,agendaduracao_6_2,agendaduracao_6_3,\n" +
"        agendaduracao_7_1,agendaduracao_7_2,agendaduracao_7_3]) duracao \n" +
"      FROM t_locaisprodoctorusuarios uu0            inner join t_usuarios u0 ON  u0.codigo = uu0.usuario and (COALESCE(u0.INATIVO,0) = 0)      WHERE \n" +
"        uu0.ATIVARAGENDACONSULTAS = 1 \n" +
" ) ua \n" +
"  on ua.localprodoctor = ac.localprodoctor AND ua.usuario = ac.usuario and ua.diasemana = extract(dow from ac.data)+1 and ac.hora between ua.hora_inicio and ua.hora_fim \n" +
" -- Horarios Bloqueados\n" +
"   left join T_HORARIOSBLOQUEADOS HB \n" +
"     on HB.USUARIO = ac.usuario\n" +
"     AND HB.DATA = to_char(ac.data,'DD/MM/YYYY')::date\n" +
"     AND ( (ac.hora::varchar >= COALESCE(HB.INICIO_1, '00:00') AND ac.hora::varchar < COALESCE(HB.FIM_1, '00:00')) \n" +
"        OR (ac.hora::varchar >= COALESCE(HB.INICIO_2, '00:00') AND ac.hora::varchar < COALESCE(HB.FIM_2, '00:00')) \n" +
"        OR (ac.hora::varchar >= COALESCE(HB.INICIO_3, '00:00') AND ac.hora::varchar < COALESCE(HB.FIM_3, '00:00')) \n" +
"        OR (ac.hora::varchar >= COALESCE(HB.INICIO_4, '00:00') AND ac.hora::varchar < COALESCE(HB.FIM_4, '00:00'))\n" +
"     )\n" +
"     AND COALESCE(HB.MOTIVO, '') is not null \n" +
"where 1=1 \n" +
"";
            // A T_HORARIOSBLOQUEADOS row joins when the appointment time falls in one of its four
            // [start, end) ranges on that date, compared as HH:MM text with missing bounds read as
            // 00:00; its usuario comes back as bloqueado. This empresa clause limits the
            // appointments to the configured locations, with 0 meaning all.
            sql += (! (JsonObjClassParameters.get("empresa").equals(""))? " and ( ac.localprodoctor IN ("+ JsonObjClassParameters.get("empresa").toString() +") or '"+ JsonObjClassParameters.get("empresa").toString() +"' = '0' ) "+ "\n": "");
            // location_lid is bound rather than spliced. With an empty value both the clause and
            // the value are omitted, which keeps the marker count and the list length equal.
            if (! Get_location_lid.isEmpty()) {
                sql += "    and ac.localprodoctor = ? \n";
                sqlParams.add(Get_location_lid);
            }
            if (! Get_user_lid.isEmpty()) {
                sql += "    and p.codigo = ? \n";
                sqlParams.add(Get_user_lid);
            }
            if (! Get_app_lid.isEmpty()) {
                // The appointment key is rebuilt in SQL from the date as DD/MM/YYYY, the time
                // without colons (as APP_LID is built below) and the user code, joined by underscores.
                sql += "    and  concat(to_char(ac.data,'DD/MM/YYYY'),'_',replace(ac.hora,':',''),'_',u.codigo) = ? \n";
                sqlParams.add(Get_app_lid);
            }
            if (! Get_resource_lid.isEmpty()) {
                sql += "    and ac.usuario = ?  \n";
                sqlParams.add(Get_resource_lid);
            }
            if (! Get_insurance_lid.isEmpty()) {
                sql += "    and ac.convenio = ?  \n";
                sqlParams.add(Get_insurance_lid);
            }
            if (! Get_activity_lid.isEmpty()) {
                // Compares the table code and the procedure code joined by an underscore, so
                // 3_1042 matches table 3 and procedure 1042.
                sql += "    and  concat(ac.tabela,'_',ac.codigoprocprincipal) = ? \n";
                sqlParams.add(Get_activity_lid);
            }
            // start_date and start_time form a lower bound of date plus interval. Without
            // start_time the bound is 00:01, so an appointment at 00:00 on start_date is left out.
            // The clause has two markers, and two values are added.
            if (! Get_start_date.isEmpty()) {
                sql += "    and ac.data::date + ac.hora::interval >= ?::date + ?::interval  \n";
                sqlParams.add(Get_start_date);
                sqlParams.add((Get_start_time.isEmpty())? "00:01":Get_start_time);
            }
            // The upper bound defaults to 23:59, so with end_date 05/03/2021 an appointment at
            // 23:59 that day is included and none later.
            if (! Get_end_date.isEmpty()) {
                sql += "    and ac.data::date + ac.hora::interval <= ?::date + ?::interval  \n";
                sqlParams.add(Get_end_date);
                sqlParams.add((Get_end_time.isEmpty())? "23:59":Get_end_time);
            }
            // Selects appointments whose latest history timestamp from hac equals the given value
            // exactly.
            if (! Get_last_request_timestamp.isEmpty()) {
                sql += "    and hac.h_datahora = ?  \n";
                sqlParams.add(Get_last_request_timestamp);
            }
            sql += (! (JsonObjClassParameters.get("max_return").equals(""))? " limit " + JsonObjClassParameters.get("max_return").toString(): "") + "\n";

System.out.println(sql);
            // Values are bound by position, from 1 upward, in list order, using setObject with
            // Types.OTHER; getAvailabilities binds the same kind of values with setString instead.
            PreparedStatement statement = conn.prepareStatement(sql);
            for (int p = 0; p < sqlParams.size(); p++) {
                statement.setObject(p + 1, sqlParams.get(p), Types.OTHER);
            }
            ResultSet rs = statement.executeQuery();

            JSONArray rsJsonArr = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();
            rsJsonArr = Rs2Json.convertToJSON(rs);
            rs.close();
            JSONArray resultData = new JSONArray();

            int RecordCount = rsJsonArr.length();
            for (int i = 0; i < rsJsonArr.length(); i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);

                JSONObject resultAppointments = new JSONObject();

                // APP_LID joins the DD/MM/YYYY date, the time without colons and the professional
                // code. For example, data 05/03/2021, hora 08:30 and usuario 12 give
                // 05/03/2021_0830_12. The app_lid filters in this class and in deleteAppointment
                // build the same string in SQL to match it.
                resultAppointments.put("APP_LID", rsJsonObject.optString("data") +"_"+ rsJsonObject.optString("hora").replace(":", "")+"_"+rsJsonObject.optString("usuario"));

                // The status is chosen in a fixed order. A blocked hour wins; then compareceu = 1
                // gives Attended; then naocompareceu = 1, which the SQL sets when the appointment
                // time has passed without compareceu = 1; then confirmado = 1; otherwise
                // NotConfirmed. A past, unattended, confirmed appointment therefore reports
                // NotAttended.
                if (!rsJsonObject.optString("bloqueado").isEmpty() ) {
                    resultAppointments.put("APP_STATUS", "Blocked");

                } else if (rsJsonObject.optString("compareceu").contentEquals("1")) {
                    resultAppointments.put("APP_STATUS", "Attended");

                } else if (rsJsonObject.optString("naocompareceu").contentEquals("1")) {
                    resultAppointments.put("APP_STATUS", "NotAttended");

                } else if (rsJsonObject.optString("confirmado").contentEquals("1")) {
                    resultAppointments.put("APP_STATUS", "Confirmed");

                } else {
                    resultAppointments.put("APP_STATUS", "NotConfirmed");
                }

                resultAppointments.put("START_VISIT", rsJsonObject.optString("horaatendimento"));
                resultAppointments.put("END_VISIT", rsJsonObject.optString("horasaida"));
                resultAppointments.put("CHECKEDIN", rsJsonObject.optString("horachegada"));
                resultAppointments.put("APP_START_TIME", rsJsonObject.optString("hora"));
                resultAppointments.put("APP_END_TIME", rsJsonObject.optString("hora_fim"));
                // APP_REMINDER inverts naoenviarsms: 1 gives 0, and any other value gives 1.
                resultAppointments.put("APP_REMINDER", (rsJsonObject.optString("naoenviarsms").equals("1") ? "0" : "1"));
                resultAppointments.put("NOTES", rsJsonObject.optString("anotacoes"));
                resultAppointments.put("APP_DATE", rsJsonObject.optString("data"));
                resultAppointments.put("APP_CREATED", rsJsonObject.optString("h_datahora"));
                resultAppointments.put("APP_PRICE", rsJsonObject.optString(""));
                resultAppointments.put("RESOURCE_LID", rsJsonObject.optString("usuario"));
                resultAppointments.put("RESOURCE_NAME", rsJsonObject.optString("nome_usuario"));
                // ACTIVITY_LID uses the same table_code form as getActivities, built from the
                // appointment's own table and main procedure columns.
                resultAppointments.put("ACTIVITY_LID", rsJsonObject.optString("codigo_tabela_procedimentomedico") +"_"+ rsJsonObject.optString("codigo_procedimentomedico"));
                resultAppointments.put("ACTIVITY_NAME", rsJsonObject.optString("nome_procedimentomedico"));
                resultAppointments.put("ACTIVITY_GROUP_LID", rsJsonObject.optString("codigo_grupoprocedimento"));
                resultAppointments.put("ACTIVITY_GROUP_NAME", rsJsonObject.optString("nome_grupoprocedimento"));
                resultAppointments.put("INSURANCE_LID", rsJsonObject.optString("convenio"));
                resultAppointments.put("INSURANCE_NAME", rsJsonObject.optString("nome_convenio"));
                resultAppointments.put("LOCATION_LID", rsJsonObject.optString("empresa"));
                resultAppointments.put("LOCATION_NAME", rsJsonObject.optString("nome_empresa"));
                resultAppointments.put("USER_LID", rsJsonObject.optString("codigo"));
                resultAppointments.put("USER_FIRST_NAME", rsJsonObject.optString("first_name"));
                resultAppointments.put("USER_SECOND_NAME", rsJsonObject.optString("second_name"));
                resultAppointments.put("USER_THIRD_NAME", rsJsonObject.optString(""));
                resultAppointments.put("USER_ID_NUMBER", rsJsonObject.optString("cpf"));
                resultAppointments.put("USER_LANDLINE_PHONE", rsJsonObject.optString("telefoneprincipal"));
                resultAppointments.put("USER_MOBILE_PHONE", rsJsonObject.optString("telefonecelular"));
                resultAppointments.put("USER_WORK_PHONE", rsJsonObject.optString("telefonecomercial"));
                resultAppointments.put("USER_EMAIL", rsJsonObject.optString("correioeletronico"));
                resultAppointments.put("USER_DATE_OF_BIRTH", rsJsonObject.optString("datanascimento"));
                resultAppointments.put("USER_PLACE_OF_BIRTH", rsJsonObject.optString("naturalidade"));
                resultAppointments.put("USER_ZIP_CODE", rsJsonObject.optString("r_cep"));
                resultAppointments.put("USER_GENDER", rsJsonObject.optString("nome_sexo"));
                resultAppointments.put("COMMUNICATION_PREFERENCES", rsJsonObject.optString(""));
                resultAppointments.put("USER_PRIVACY", rsJsonObject.optString(""));
                resultAppointments.put("USER_PRIVACY_PROMOTIONS", rsJsonObject.optString(""));

                resultData.put(resultAppointments);

            }

            outputJsonObjResult.put("result", "OK");
            outputJsonObjResult.put("return", resultData);
            outputJsonObjResult.put("msg", "RecordCount: "+ RecordCount);

            // Close the connection
            conn.close();

            return ((JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString()));

        } catch (NamingException ex) {
            // Unlike the GET methods above, both error branches reply with the debug object as
            // plain text whatever the Debug flag, and build no result object.
            outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            return (outputJsonObjDebug.toString(4));
        } catch (SQLException ex) {
            outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            return (outputJsonObjDebug.toString(4));
        }
        finally
        {
          Tools.closeConnection(conn);
        }
    }

        
/******************************************************************************/                
	
	@Path(value = "/getAvailabilities")
	@GET
	@Produces("application/json")
	public String getAvailabilities( 
		@DefaultValue("") @QueryParam("location_lid") String Get_location_lid, 
		@DefaultValue("") @QueryParam("insurance_lid") String Get_insurance_lid,
		@DefaultValue("") @QueryParam("activity_lid") String Get_activity_lid,
		@DefaultValue("") @QueryParam("resource_lid") String Get_resource_lid,
		
		@DefaultValue("") @QueryParam("user_lid") String Get_user_lid,
		@DefaultValue("") @QueryParam("ava_start_day") String Get_ava_start_day,
		@DefaultValue("") @QueryParam("ava_end_day") String Get_ava_end_day,
		@DefaultValue("") @QueryParam("ava_start_time") String Get_ava_start_time,
		@DefaultValue("") @QueryParam("ava_end_time") String Get_ava_end_time,

		@DefaultValue("") @QueryParam("ava_min_time") String Get_ava_min_time,
		@DefaultValue("") @QueryParam("ava_max_time") String Get_ava_max_time,
		@DefaultValue("") @QueryParam("ava_results_number") String Get_ava_results_number,

		@DefaultValue("") @HeaderParam("authorization") String Head_authorization,
		@DefaultValue("") @QueryParam("debug") String Get_debug) throws Exception {
	
		//************************************************
		//  Auth
		String MethodID = new Object() {}.getClass().getEnclosingMethod().getName();
		// Lists free booking slots as availability records. Slots are generated from each
		// professional's weekly schedule for the days from 14 before to 14 after the current date,
		// and crossed with the insurances, procedures and locations that can be booked in them. A
		// slot is dropped when an appointment overlaps it, when its date is a holiday or when it
		// falls in a blocked range.
		String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
		// The decoded credentials are split at the first ":", so authParts[1] exists only if the
		// header decodes to text with at least one colon; otherwise the password is empty. With
		// more than one colon, all the text after the first colon becomes the password.
		String[] authParts = decodedAuth.split(":", 2);
		String Get_login = authParts[0];
		String Get_senha = authParts.length > 1 ? authParts[1] : "";
	
		//************************************************
		//  Input
		JSONObject aux1_inputJsonObj = new JSONObject();
		JSONObject aux2_inputJsonObj = new JSONObject();
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		aux1_inputJsonObj.put("auth", aux2_inputJsonObj);
		
		aux2_inputJsonObj = new JSONObject();
		aux2_inputJsonObj.put("location_lid", Get_location_lid);
		aux2_inputJsonObj.put("insurance_lid", Get_insurance_lid);
		aux2_inputJsonObj.put("activity_lid", Get_activity_lid);
		aux2_inputJsonObj.put("resource_lid", Get_resource_lid);
		aux2_inputJsonObj.put("user_lid", Get_user_lid);
		
		// ava_start_day and ava_end_day bound the slot timestamps, ava_start_time and ava_end_time
		// refine those two bounds, and ava_min_time and ava_max_time bound the time of day on
		// every date in range.
		aux2_inputJsonObj.put("ava_start_day", Get_ava_start_day);
		aux2_inputJsonObj.put("ava_end_day", Get_ava_end_day);
		aux2_inputJsonObj.put("ava_start_time", Get_ava_start_time);
		aux2_inputJsonObj.put("ava_end_time", Get_ava_end_time);
		
		aux2_inputJsonObj.put("ava_min_time", Get_ava_min_time);
		aux2_inputJsonObj.put("ava_max_time", Get_ava_max_time);
		aux2_inputJsonObj.put("ava_results_number", Get_ava_results_number);
		
		
		aux1_inputJsonObj.put("data", aux2_inputJsonObj);
		aux1_inputJsonObj.put("debug", Get_debug);
		
		String inputJsonStr = aux1_inputJsonObj.toString();
		
		//************************************************
		//  Create JSON Objects
		JSONObject outputJsonObjResult = new JSONObject();
		JSONObject JsonObjClassParameters = new JSONObject();
		JSONObject JsonObjMethodParameters = new JSONObject();
		JSONObject JsonObjValidateFilters = new JSONObject();
		JSONObject outputJsonObjDebug = new JSONObject();

		//************************************************
		//  Validate Authentication and Authorization
		JSONObject JsonObjValidateAccess = new JSONObject( Tools.ValidateAccess(inputJsonStr,ClassID,MethodID) );
		if ( JsonObjValidateAccess.has("Error")  ) {
			return JsonObjValidateAccess.toString(4);
		}
		outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
		
		/* GetParams */
		JSONObject inputJsonObj = new JSONObject(inputJsonStr);
		 
		/* LoadBasicParameters */
		JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID,"Class");
		
		outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
		if (  JsonObjClassParameters.has("Error")  ) {
			return JsonObjClassParameters.toString(4);
		}
		
		JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
		
		outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
		if (  JsonObjMethodParameters.has("Error")  ) {
			System.out.println(JsonObjMethodParameters.toString(4));
			return JsonObjMethodParameters.toString(4);
		}

		//************************************************
		//  Filtros
		String aux_filter = null;
		String aux_filter_value = null;
		String aux_filter_name = null;
				
		//************************************************
		//  Validate Filters
		JSONObject jData = inputJsonObj.getJSONObject("data");

		// Ids must be digits only; activity_lid accepts the wider set used in getActivities; dates
		// must pass Tools.isDateValid; times may contain digits and colons.
		try{
			// FILTER = location_lid
			aux_filter_name = "location_lid";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}

			// FILTER = insurance_lid
			aux_filter_name = "insurance_lid";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}

			// FILTER = activity_lid
			aux_filter_name = "activity_lid";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\w", "");
				aux_filter = aux_filter.replaceAll("\\*", "");
				aux_filter = aux_filter.replaceAll("\\_", "");
				aux_filter = aux_filter.replaceAll("\\-", "");
				aux_filter = aux_filter.replaceAll("\\.", "");
				aux_filter = aux_filter.replaceAll("\\\\", "");
				aux_filter = aux_filter.replaceAll("\\/", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			// FILTER = resource_lid
			aux_filter_name = "resource_lid";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			// FILTER = user_lid
			aux_filter_name = "user_lid";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			// FILTER = ava_start_day
			aux_filter_name = "ava_start_day";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\/", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
				else {
					// ************************************************
					// Valida Data
					if (!Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") ){
						JsonObjValidateFilters.put("Error", "true");
						JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Date");
					}
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			// FILTER = ava_end_day
			aux_filter_name = "ava_end_day";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\/", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
				else {
					// ************************************************
					// Valida Data
					if ( !Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") ){
						JsonObjValidateFilters.put("Error", "true");
						JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Date");
					}
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			// FILTER = ava_start_time
			aux_filter_name = "ava_start_time";
			// Times are checked for characters only, so a value such as 25:99 passes here and is
			// handed to the SQL casts unchanged.
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\:", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			// FILTER = ava_end_time
			aux_filter_name = "ava_end_time";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\:", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			// FILTER = ava_min_time
			aux_filter_name = "ava_min_time";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\:", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}

			// FILTER = ava_max_time
			aux_filter_name = "ava_max_time";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\:", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}

			// FILTER = ava_results_number
			aux_filter_name = "ava_results_number";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\:", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			
		}catch(JSONException ex) {
			JsonObjValidateFilters.put("Error", "true");
			JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, " ! ERROR VALIDANTING FILTER: "+aux_filter_name);
		}
		
		//************************************************
		//  Return Validate Filters Error
		System.out.println(JsonObjValidateFilters.toString(4));
		if ( JsonObjValidateFilters.has("Error") ) {
			JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);

			System.out.println(JsonObjValidateFilters.toString(4));
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4));
		}
		
		// Filtro Adicionados
		outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		
		//************************************************
		//  Query
		Connection conn = null;
		try {
			Context initContext = new InitialContext();
			Context envContext = (Context) initContext.lookup("java:comp/env");

			DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
			conn = ds.getConnection();
			// sqlParams has to follow the order of the ? markers in the final text: the activity
			// subquery value, the activity filter, start day and time, end day and time, min time,
			// max time, then user_lid. Each block below appends its SQL and its values in that
			// order.
			List<String> sqlParams = new ArrayList<String>();

			// In slots, d lists every day from 14 days before to 14 days after now, truncated to
			// midnight, which is 29 days. ua turns each schedule row into 21 rows, three periods
			// per weekday, and generate_series cuts each period into slots of its duration. A
			// period from 08:00 to 10:00 with duration 00:30 gives 08:00, 08:30, 09:00 and 09:30,
			// because the last start is the end minus one duration.
			String sql = "select \n"+
					 "  slots.localprodoctor location_lid, \n"+
					 "  c.codigo    insurance_lid, \n"+
					 "  concat (tp.codigo,'_',pm.codigo)   activity_lid,\n"+
					 "  tp.codigo   activity_table_lid,\n"+
					 "  pm.codigo   activity_proc_lid,\n"+
					 "  u.codigo    resource_lid,\n"+
					 "  coalesce(gpm.codigo,'-1')  resource_group_lid,\n"+
					 "  pm.honorario ava_price,\n"+
					 "  to_char(slots.slot,'DD/MM/YYYY') slot_date,\n"+
					 "  to_char(slots.slot,'HH24MI') slot_start_time_a,\n"+
					 "  to_char(slots.slot::time + slots.duracao::interval,'HH24MI') slot_end_time_a,\n"+
					 "  to_char(slots.slot,'HH24:MI') slot_start_time,\n"+
					 "  to_char(slots.slot::time + slots.duracao::interval,'HH24:MI') slot_end_time,\n"+
					 "  case when agenda.data is not null then 1 end slot_set, \n"+
					 "  case when agenda.usuario = slots.usuario\n"+
					 "        and agenda.codigoprocprincipal = pm.codigo \n"+
					 "        and agenda.tabela = pm.tabela\n"+
					 "        and agenda.convenio = c.codigo then 1 end app_set,\n"+
					 "  agenda.data ag_data,\n"+
					 "  agenda.hora ag_hora,\n"+
					 "  agenda.numeroprontuario ag_user_lid,\n"+
					 "  agenda.confirmado ag_confirmado\n"+
					 "from (\n"+

					 "  --SLOTS\n"+
					 "  select \n"+
					 "    localprodoctor, \n"+
					 "    ua.usuario,\n"+
					 "    d.dia,\n"+
					 "    ua.diasemana,\n"+
					 "    ua.hora_inicio,\n"+
					 "    ua.hora_fim,\n"+
					 "    ua.duracao,\n"+
					 "    generate_series(\n"+
					 "      d.dia + ua.hora_inicio::interval,\n"+
					 "      d.dia + ua.hora_fim::interval - ua.duracao::time, \n"+
					 "      ua.duracao::time) slot\n"+
					 "  from \n"+
					 "    ( SELECT \n"+
					 "        generate_series(\n"+
					 "        date_trunc('day', (now()::timestamp - interval '14 DAY')),\n"+
					 "        date_trunc('day', (now()::timestamp + interval '14 DAY')),\n"+
					 "          '1 day'::interval) as dia\n"+
					 "    ) d\n"+
					 "    inner join ( \n"+
					 "      SELECT \n"+
					 "        localprodoctor,\n"+
					 "        usuario as usuario,\n"+
					 "        unnest(array[1,1,1,2,2,2,3,3,3,4,4,4,5,5,5,6,6,6,7,7,7]) AS diasemana,\n"+
					 "        unnest(array[\n"+
					 "          agendainicio_1_1,agendainicio_1_2,agendainicio_1_3,agendainicio_2_1,agendainicio_2_2,agendainicio_2_3,\n"+
					 "          agendainicio_3_1,agendainicio_3_2,agendainicio_3_3,agendainicio_4_1,agendainicio_4_2,agendainicio_4_3,\n"+
					 "          agendainicio_5_1,agendainicio_5_2,agendainicio_5_3,agendainicio_6_1,agendainicio_6_2,agendainicio_6_3,\n"+
					 "          agendainicio_7_1,agendainicio_7_2,agendainicio_7_3]) hora_inicio,\n"+
					 "        unnest(array[\n"+
					 "          agendafim_1_1,agendafim_1_2,agendafim_1_3,agendafim_2_1,agendafim_2_2,agendafim_2_3,\n"+
					 "          agendafim_3_1,agendafim_3_2,agendafim_3_3,agendafim_4_1,agendafim_4_2,agendafim_4_3,\n"+
					 "          agendafim_5_1,agendafim_5_2,agendafim_5_3,agendafim_6_1,agendafim_6_2,agendafim_6_3,\n"+
					 "          agendafim_7_1,agendafim_7_2,agendafim_7_3]) hora_fim,\n"+
					 "        unnest(array[\n"+
					 "          agendaduracao_1_1,agendaduracao_1_2,agendaduracao_1_3,agendaduracao_2_1,agendaduracao_2_2,agendaduracao_2_3,\n"+
					 "          agendaduracao_3_1,agendaduracao_3_2,agendaduracao_3_3,agendaduracao_4_1,agendaduracao_4_2,agendaduracao_4_3,\n"+
					 "          agendaduracao_5_1,agendaduracao_5_2,agendaduracao_5_3,agendaduracao_6_1,agendaduracao_6_2,agendaduracao_6_3,\n"+
					 "          agendaduracao_7_1,agendaduracao_7_2,agendaduracao_7_3]) duracao \n"+
					 "      FROM t_locaisprodoctorusuarios \n"+
					 "      WHERE \n"+
					 "\t\t (COALESCE(disponivel,0) = 1) \n"+
					 "        and ATIVARAGENDACONSULTAS = 1 \n";

					// With activity_lid set, the schedule rows are limited to users returned by
					// this subquery, which matches the table_code pair against the procedures of
					// each user's procedure groups. Its value is the first bound parameter.
					if ( ! Get_activity_lid.isEmpty() ) {
						sql = sql+
						"        and t_locaisprodoctorusuarios.usuario IN ( \n"+
						"          select u11.codigo  \n"+
						"          from  \n"+
						"           t_usuarios u11 \n"+
						"           left join t_usuariosgruposprocedimentos ugp11 on ugp11.usuario = u11.codigo \n"+
						"           left join t_procedimentosmedicos         pm11 on (COALESCE(pm11.INATIVO,0) = 0) and pm11.grupoautorizadoexecutar = ugp11.grupoprocedimento \n"+
						"           left join t_tabelasprocedimentos         tp11 on tp11.codigo   = pm11.tabela  \n"+
						"           where  \n"+
						"             (    coalesce(u11.verificarprocedimentos,0) = 0  \n"+
						"                  or pm11.grupoautorizadoexecutar = ugp11.grupoprocedimento  \n"+
						"             ) \n"+
						"             and concat (tp11.codigo,'_',pm11.codigo) = ? \n"+
						"        ) \n";
						sqlParams.add(Get_activity_lid);
					}
					
					 // The ON clause drops any schedule period whose start, end or duration is
					 // empty. It also compares diasemana with the weekday (Sunday 0) plus one, so a
					 // Monday (dow 1) matches diasemana 2 and Sunday (dow 0) diasemana 1.
					 sql = sql+
					 "    ) ua on coalesce(ua.hora_inicio,'') <> ''  \n"+
					 "        and coalesce(ua.hora_fim,'') <> ''  \n"+
					 "        and coalesce(ua.duracao,'') <> ''  \n"+
					 "        and ua.diasemana = extract( dow from d.dia )+1 \n"+
					 "  ) slots\n"+
					 "  --MAIN\n"+
					 "  inner join t_usuarios                     u on u.codigo    = slots.usuario and (COALESCE(u.INATIVO,0) = 0) \n"+
					 "  inner join t_locaisprodoctorusuarios     uu on uu.localprodoctor = slots.localprodoctor and uu.usuario  = slots.usuario and uu.ATIVARAGENDACONSULTAS = 1 \n"+
					 "  inner join t_usuariosconvenios           uc on uc.usuario  = u.codigo and uc.numerocontrato is not null\n"+
					 "  -- inner join t_conveniosprocedimentos      cp on cp.convenio = uc.convenio\n"+
					 "  inner join t_procedimentosmedicos        pm on /* pm.codigo = cp.codigo and pm.tabela = cp.tabela  and */ (COALESCE(pm.INATIVO,0) = 0) \n"+
					 "  inner join t_tabelasprocedimentos        tp on tp.codigo   = pm.tabela \n"+
					 "  left join t_gruposprocedimentosautorizadosexecutar gpm on gpm.codigo  = pm.grupoautorizadoexecutar \n"+
					 "  inner join t_convenios                    c on c.codigo    = uc.convenio and (COALESCE(c.INATIVO,0) = 0)  \n"+
					 "  inner join t_usuariosgruposusuarios     ugu on ugu.localprodoctor = slots.localprodoctor and ugu.usuario = u.codigo\n"+
					 "  inner join t_gruposusuarios              gu on gu.codigo   = ugu.grupousuarios  \n"+
					 "  --AGENDA\n"+
					 "  left join (\n"+
					 "    SELECT \n"+
					 "      localprodoctor, \n"+
					 "      usuario,\n"+
					 "      convenio,\n"+
					 "      tabela,\n"+
					 "      codigoprocprincipal,\n"+
					 "      data,\n"+
					 "      hora,\n"+
					 "      numeroprontuario,\n"+
					 "      confirmado\n"+
					 "      from t_agendaconsultas \n"+
					 "  ) agenda on \n "+
					 "          agenda.localprodoctor = slots.localprodoctor \n"+
					 "          and agenda.data = slots.slot::date\n"+
					 "          -- and agenda.activity_proc_lid = pm.codigo\n"+
					 "          -- and activity_table_lid = pm.tabela\n"+
					 "          and ( (agenda.data + agenda.hora::interval) >= slots.slot and \n"+
					 "                (agenda.data + agenda.hora::interval) < slots.slot + duracao::interval )\n"+
					 "          and agenda.usuario = slots.usuario\n"+
					 "where 1=1 \n";

					 // Parametros Convenio
					 sql = sql+ ( !JsonObjMethodParameters.get("convenio").equals("") ? 
						 " and ( c.codigo IN ("+JsonObjMethodParameters.get("convenio").toString()+") or '"+
								 JsonObjMethodParameters.get("convenio")+"' = '0' )"+" \n" : "" ) ;
					
						 // Parametros grupousuarios
					 sql = sql+ ( !JsonObjMethodParameters.get("grupousuarios").equals("") ? 
						 " and ( ugu.grupousuarios IN ("+JsonObjMethodParameters.get("grupousuarios").toString()+") or '"+
								 JsonObjMethodParameters.get("grupousuarios").toString()+"' = '0' )"+" \n" : "" ) ;
						 
					// Filtro activity_lid
					sql = sql+
						(!Get_activity_lid.isEmpty() ? 
					 	 "    and concat (tp.codigo,'_',pm.codigo) = ?  \n": "");
					// The main query repeats the activity test on pm, so the value is bound a
					// second time. The convenio and grupousuarios clauses just above use the
					// method file, with 0 meaning any.
					if ( ! Get_activity_lid.isEmpty() ) {
						sqlParams.add(Get_activity_lid);
					}
						
					// Filtro resource_lid
					sql = sql+
						(!Get_resource_lid.isEmpty() ? 
					 	 "    and slots.usuario = "+Get_resource_lid+"  \n": "");
					
					// Filtro insurance_lid
					sql = sql+
						(!Get_insurance_lid.isEmpty() ? 
					 	 "    and c.codigo = "+Get_insurance_lid+"  \n": "");
					
					// Filtro location_lid
					sql = sql+
						(!Get_location_lid.isEmpty() ? 
					 	 "    and slots.localprodoctor = "+Get_location_lid+" \n": "");
						
					// FILTRO RANGE DATAS
					// ava_start_day
					sql = sql+
						(!Get_ava_start_day.isEmpty() ? 
					 	 "    and slots.slot >= ?::date + ?::interval \n" : "" );
					// ava_start_day with ava_start_time, defaulting to 00:01, sets the earliest
					// slot start, so a slot at 00:00 on the start day is excluded. The clause
					// above has two markers, and both values are added here.
					if ( ! Get_ava_start_day.isEmpty() ) {
						sqlParams.add(Get_ava_start_day);
						sqlParams.add(Get_ava_start_time.isEmpty()?"00:01":Get_ava_start_time);
					}
					
					// ava_end_day
					sql = sql+
						(!Get_ava_end_day.isEmpty() ? 
					 	 "    and slots.slot <= ?::date + ?::interval \n" : "" );
					// The latest slot start defaults to 23:59 on ava_end_day, so every slot of
					// that day except one starting later than 23:59 stays in range.
					if ( ! Get_ava_end_day.isEmpty() ) {
						sqlParams.add(Get_ava_end_day);
						sqlParams.add(Get_ava_end_time.isEmpty()?"23:59":Get_ava_end_time);
					}
					
					// ava_min_time
					sql = sql+
						(!Get_ava_min_time.isEmpty() ? 
					 	 "    and slots.slot >= slots.dia::date + ?::time \n": "");
					// ava_min_time and ava_max_time apply to the time of day on each date: with
					// 09:00 and 12:00, slots from 09:00 through 12:00 remain on every day in
					// range.
					if ( ! Get_ava_min_time.isEmpty() ) {
						sqlParams.add(Get_ava_min_time);
					}
					
					// ava_max_time
					sql = sql+
						(!Get_ava_max_time.isEmpty() ? 
					 	 "    and slots.slot <= slots.dia::date + ?::time \n": "");
					if ( ! Get_ava_max_time.isEmpty() ) {
						sqlParams.add(Get_ava_max_time);
					}
					
					// Filtro user_lid
					sql = sql+
						(!Get_user_lid.isEmpty() ? 
					 	 "    and (agenda.data is null or agenda.numeroprontuario = ?::integer) \n": "");
					// Last bound value. The agenda join attaches an appointment of the same
					// professional and location whose start lies within the slot, such as 08:45
					// inside a 30-minute slot at 08:30; the agenda.data is null clause appended
					// next removes any slot joined this way. The holiday and blocked-hour tests
					// after it take no parameters.
					if ( ! Get_user_lid.isEmpty() ) {
						sqlParams.add(Get_user_lid);
					}
					
					
					// Agendamentaos e reservas
					sql = sql+
					 "    and agenda.data is null \n";
					 					 
				  // Feriados
				  sql = sql+
				   "    -- Feriados\n"+
				   "    and not exists (\n"+
				   "      SELECT \n"+
				   "        F.DATA\n"+
				   "      FROM T_FERIADOS F \n"+
				   "      WHERE \n"+
				   "      (F.PAIS = (SELECT PAIS FROM T_EMPRESAS WHERE CODIGO = 1)) \n"+
				   "      AND (F.UF = -1 OR F.UF = (SELECT UF FROM T_EMPRESAS WHERE CODIGO = 1)) \n"+
				   "      AND (F.CIDADE = -1 OR F.CIDADE = (SELECT CIDADE FROM T_EMPRESAS WHERE CODIGO = 1)) \n"+
				   "      AND F.INATIVO = 0\n"+
				   "      AND F.DATA = to_char(slots.slot,'DD/MM/YYYY')::date\n"+
				   "    )\n";
	
				  // Horarios Bloqueados
				  sql = sql+
				   "    -- Horarios Bloqueados\n"+
				   "    and not exists (\n"+
				   "     SELECT COALESCE(HB.MOTIVO, '') \n"+
				   "     FROM T_HORARIOSBLOQUEADOS HB \n"+
				   "     WHERE HB.USUARIO = slots.usuario\n"+
				   "     AND HB.DATA = to_char(slots.slot,'DD/MM/YYYY')::date\n"+
				   "     AND ( (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_1, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_1, '00:00')) \n"+
				   "        OR (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_2, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_2, '00:00')) \n"+
				   "        OR (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_3, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_3, '00:00')) \n"+
				   "        OR (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_4, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_4, '00:00'))\n"+
				   "     )\n"+
				   "     and COALESCE(HB.MOTIVO, '') is not null\n"+
				   "    )\n";
					
  				// Localprodoctor
  				// usuario
  				// Tabela e procedimento
  				// Convenio
				sql = sql+
					" -- filtro convenio / medico \n"+
					"  and exists (\n"+ 
					"    select 1 \n"+
					"      from T_CONVENIOS c0 \n"+
					"      left join t_locaisprodoctorconvenios ec0 on ec0.convenio = c0.codigo  and ec0.disponivel = 1 \n"+
					"      left join t_locaisprodoctor e0 on e0.codigo = ec0.localprodoctor \n"+
					"      left join t_procedimentosmedicos pm0 on c0.VALIDACAOEXECUCAO  IN (0,2)  and pm0.TABELA = c0.tabela and pm0.codigo = pm.codigo and pm0.TABELA = pm.tabela \n"+
					"      left join T_CONVENIOSEXECUCAO ce1 on c0.VALIDACAOEXECUCAO = 1 and ce1.CONVENIO = c0.codigo AND ce1.TABELA = c0.tabela and ce1.procedimento = pm.codigo and ce1.TABELA = pm.tabela\n"+
					"      left join T_CONVENIOSEXECUCAO ce2 on c0.VALIDACAOEXECUCAO = 2 and ce2.CONVENIO = c0.codigo AND ce2.tabela = c0.tabela and ce2.procedimento = pm.codigo and ce2.TABELA = pm.tabela\n"+
					"      where \n"+
					"        (COALESCE(c0.inativo,0)=0) \n"+
					"        \n"+ 
					"        -- apenas para filtro convenio\n";
			
					// IF filtro
 					sql = sql+ ( !JsonObjClassParameters.get("empresa").equals("") ? 
		 						 " and ( e0.codigo IN ("+JsonObjClassParameters.get("empresa").toString()+") or '"+
		 							 JsonObjClassParameters.get("empresa")+"' = '0' )"+" \n" : "" ) ;
 					
					// Filtro location_lid
					sql = sql+
						(!Get_location_lid.isEmpty() ? 
					 	 "     and ec0.localprodoctor = "+Get_location_lid+" \n": "");
					
					// Parametros Convenio
					 sql = sql+ ( !JsonObjMethodParameters.get("convenio").equals("") ? 
							 "        and ( c0.codigo IN ("+JsonObjMethodParameters.get("convenio").toString()+") or '"+
							 JsonObjMethodParameters.get("convenio").toString()+"' = '0' )"+" \n" : "" ) ;

					// Filtro insurance_lid
					sql = sql +
							(!Get_insurance_lid.isEmpty() ? 
							 "        and c0.codigo = "+Get_insurance_lid+" \n": "");
			
					// Ends the insurance acceptance test with the same three VALIDACAOEXECUCAO
					// rules as getActivities. With resource_lid set, the insurance must also be
					// one the professional holds under a contract, at an empresa location and at
					// location_lid when given.
					sql = sql+
					"        -- apenas para filtro convenio  \n"+
					"              \n"+
					"        and ( ( c0.VALIDACAOEXECUCAO = 0 and pm0.codigo is not null ) or       -- sem restricao no cadastro do convenio\n"+
					"              ( c0.VALIDACAOEXECUCAO = 1 and ce1.procedimento is not null ) or -- permissao no cadastro do convenio\n"+
					"              ( c0.VALIDACAOEXECUCAO = 2 and pm0.codigo is not null and ce2.procedimento is null  ) )     -- bloqueio no cadastro do convenio\n"+
					"        \n"+
					
					"        -- apenas para filtro medico\n"+
 					(!Get_resource_lid.isEmpty() ?
					"         and c0.codigo in ( select uc.convenio \n"+
					"                             from t_usuariosconvenios uc \n"+
					"                             left join t_usuarios us on us.codigo = uc.usuario and (COALESCE(us.INATIVO,0) = 0)\n"+
					"                             left join t_locaisprodoctorusuarios uu on uu.usuario = uc.usuario and \n"+ 
               		"                                uu.ATIVARAGENDACONSULTAS = 1 \n"+
					"                             where \n"+
					"                                uc.usuario = "+Get_resource_lid+"\n"+
					"                                and uc.numerocontrato is not null "+

					// IF filtro
 					 (!JsonObjClassParameters.get("empresa").equals("") ? 
		 		 		 " and ( uu.localprodoctor IN ("+JsonObjClassParameters.get("empresa").toString()+") or '"+
		 		 				 JsonObjClassParameters.get("empresa")+"' = '0' )"+" \n" : "" )+"\n"+

					// Filtro location_lid
					(!Get_location_lid.isEmpty() ? 
					 "     and uu.localprodoctor = "+Get_location_lid+" \n": "")+"\n"+
				 
					 ") \n": "")+
					 "        -- apenas para filtro medico\n"+
					 "  ) -- exists      \n"+
					  " -- filtro convenio / medico\n";

				   // Limitar procedimento por uuario
					sql = sql+ (!Get_resource_lid.isEmpty() ?
					 "  -- filtro Grupo Procedimento / medico\n"+
					 "  and exists ( \n"+
					 "    select 1 \n"+
					 "    from t_usuarios u3 \n"+
					 "    left join t_usuariosgruposprocedimentos ugp3 \n"+
					 "       on ugp3.usuario = u3.codigo \n"+
					 "      and ugp3.executar = '1'\n"+
					 "    where \n"+
					 "      u3.codigo = "+Get_resource_lid+" \n"+
					 "      and (    coalesce(u3.verificarprocedimentos,0) = 0 \n"+
					 "            or pm.grupoautorizadoexecutar = ugp3.grupoprocedimento \n"+
					 "          )\n"+
					 "    )\n"+
					 " -- filtro Grupo Procedimento / medico \n" : "");

					 // Before ordering, the slot has already been dropped if its date is an active
					 // holiday for the country, state or city of the T_EMPRESAS row with code 1,
					 // or if its start, as HH:MM text, lies in one of the professional's four
					 // [INICIO, FIM) blocked ranges that day; a 12:00 to 13:00 block removes 12:30
					 // but keeps 13:00. With resource_lid set, that professional must also be able
					 // to execute the procedure.
					 sql = sql+
				"    order by dia, slot \n";

			// Limit
			sql = sql+
				 (!JsonObjClassParameters.get("max_return").equals("") ? 
			      " limit "+JsonObjClassParameters.get("max_return").toString() : "")+"\n";

			System.out.println(sql);
			
			// Values are bound as strings in list order, from 1 upward. The casts written next to
			// each marker (::date, ::interval, ::time, ::integer) convert them in SQL.
			PreparedStatement statement = conn.prepareStatement(sql);
			for (int p = 0; p < sqlParams.size(); p++) {
				statement.setString(p + 1, sqlParams.get(p));
			}
			ResultSet rs = statement.executeQuery();
	
			/* RESULT */
			JSONArray rsJsonArr = new JSONArray();
			JSONObject rsJsonObject = new JSONObject();
			
			rsJsonArr = Rs2Json.convertToJSON(rs);
			
			rs.close();
			
			//*************************************************************************
			/* PROPRIE JSON RESULT */
			JSONArray resultData = new JSONArray();
			
			int RecordCount = rsJsonArr.length();
			for (int i = 0; i < rsJsonArr.length(); i++) {
				
				rsJsonObject = rsJsonArr.getJSONObject(i);
				JSONObject resultSlots = new JSONObject();
		
				// AVAILABILITY_LID joins the slot date, the start time as HHMI and the
				// professional code, for example 05/03/2021_0830_12, the same shape as APP_LID in
				// getAppointments.
				resultSlots.put("AVAILABILITY_LID", rsJsonObject.optString("slot_date")+"_"+rsJsonObject.optString("slot_start_time_a")+"_"+rsJsonObject.optString("resource_lid"));
				resultSlots.put("AVA_DATE", rsJsonObject.optString("slot_date"));
				resultSlots.put("AVA_START_TIME", rsJsonObject.optString("slot_start_time"));
				resultSlots.put("AVA_END_TIME", rsJsonObject.optString("slot_end_time"));
				
				resultSlots.put("LOCATION_LID", rsJsonObject.optString("location_lid"));
				resultSlots.put("RESOURCE_LID", rsJsonObject.optString("resource_lid"));
				resultSlots.put("ACTIVITY_LID", rsJsonObject.optString("activity_lid"));
				resultSlots.put("INSURANCE_LID", rsJsonObject.optString("insurance_lid"));
				
				// AVA_PRICE is the procedure's honorario. One slot appears once per insurance and
				// procedure pair that survives the filters, so the same time can be listed many
				// times.
				resultSlots.put("AVA_PRICE", rsJsonObject.optString("ava_price"));
				resultData.put(resultSlots);
			}
			
			// Output
			outputJsonObjResult.put("result", "OK");
			outputJsonObjResult.put("return", resultData);
			outputJsonObjResult.put("msg", "RecordCount: "+RecordCount);
			

			conn.close();
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());

		} catch (NamingException ex) {
			outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
			System.out.println(outputJsonObjDebug.toString(4));
			System.err.println(ex);
			return (outputJsonObjDebug.toString(4));
		} catch (SQLException ex) {
			outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
			System.out.println(outputJsonObjDebug.toString(4));
			System.err.println(ex);
			return (outputJsonObjDebug.toString(4));
		}
		finally
		{
		  Tools.closeConnection(conn);
		}

	}
	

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
		JSONObject outputJsonObjDebug  = new JSONObject();

		String Get_login  = null;
		String Get_senha  = null;

		//*************************************************************************************
		//User-Password check area
		//*************************************************************************************
		try	{
			//Decodes basic authorization information
			String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
			String[] authParts = decodedAuth.split(":", 2); 
			Get_login =authParts[0] ;
			Get_senha= (authParts.length > 1 ? authParts[1] : "");	
		}
		catch( JSONException err ) {
			JsonObjValidateAccess.put("Error","true");	
			JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");	
			System.out.println( JsonObjValidateAccess.toString(4) ); //Debugging only
			JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");	
			return JsonObjValidateAccess.toString();//Output User error, no debug allowed
		}

		JSONObject aux1_inputJsonObj = new JSONObject();
		JSONObject aux2_inputJsonObj = new JSONObject();
		// The whole body must parse as a JSON object. It becomes data as it is, and a parse
		// failure is answered before the access check.
		try	{
			//Parses the data json object
			aux1_inputJsonObj = new JSONObject(inputJsonStr);
			
		}	
		catch( JSONException err ) {
			JsonObjValidateAccess.put("Error","true");	
			JsonObjValidateAccess.put("Check JSON Input", " ! The Json data you supplied were not correct");	
			System.out.println( JsonObjValidateAccess.toString(4) ); //Debugging only
			JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");	
			return JsonObjValidateAccess.toString(4);//Output User error, no debug allowed
		}
		
		//Creates the input json object with data and auth
		inputJsonObj.put("data", aux1_inputJsonObj);
		// auth is added next to data. Unlike the GET methods, no debug key is set, so only the
		// access result can carry Debug.
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		inputJsonObj.put("auth", aux2_inputJsonObj);
		
		inputJsonStr = inputJsonObj.toString();

		//*************************************************************************************
		//Validate processing access and check preconditions
		JsonObjValidateAccess= new JSONObject ( Tools.ValidateAccess(inputJsonStr, ClassID, MethodID) );

		//Stop process in case of errors, outputs to user
		if ( JsonObjValidateAccess.has("Error")) {
			return JsonObjValidateAccess.toString(4);//Output User error, no debug allowed
		}
		
		outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);	

		//*************************************************************************************
		//End of Mandatory Authentication procedures
		//*************************************************************************************

		inputJsonObj = new JSONObject(inputJsonStr);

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

		// All three keys must be in the body: a missing one makes get throw JSONException, which
		// the catch below turns into a filter error. An empty value only counts as Not Set and is
		// not rejected here.
		JSONObject jData  = inputJsonObj.getJSONObject("data");

		try {


			aux_filter_name="location_lid";

			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value= jData.get(aux_filter_name).toString();

				//Filter invalid characters here
				aux_filter=aux_filter_value;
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


			// app_lid allows digits and _ - . : /, which covers the 05/03/2021_0830_12 form that
			// getAppointments returns.
			aux_filter_name="app_lid";

			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value= jData.get(aux_filter_name).toString();

				//Filter invalid characters here
				aux_filter=aux_filter_value;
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
		PreparedStatement 	statement = null;
		// resultData is created before the try so that the error branches can fill DELETE_RESULT
		// and ERROR_MESSAGE.
		JSONObject resultData = new JSONObject();
		
		try {
			  Context initContext = new InitialContext();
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

			  // sql1 looks up the appointment by location, patient and the rebuilt app_lid.
			  // location_lid and user_lid pass through ?::integer, so an empty value fails the
			  // cast and ends in the SQLException branch.
			  statement = conn.prepareStatement(sql1);
			  
			  //Set the parameters of sql1	
			  statement.setString(1,jData.get("location_lid").toString());
			  statement.setString(2,jData.get("user_lid").toString());
			  statement.setString(3,jData.get("app_lid").toString());

			  System.out.println(statement.toString());
			  
			  ResultSet rs = statement.executeQuery();

			  //***********************************************************************************
			  //Build JsonRecordSet
			  JSONArray rsJsonArr = new JSONArray(); 
			  JSONObject rsJsonObject = new JSONObject(); 

			  //Convert ResultSet to JSONObject but gets only first index
			  rsJsonArr  = Rs2Json.convertToJSON(rs);
			  rs.close();

			  // Only the first row is used. With no row, rsJsonObject stays empty and the
			  // comparison below sees empty strings.
			  if (rsJsonArr.length()>0) 
			  	{rsJsonObject=   rsJsonArr.getJSONObject(0) ;}	

			  //Check that the appointment found matches the requested app_lid and user_lid
			  if ( (rsJsonObject.optString("app_lid").equals(jData.get("app_lid").toString()) ) &&  
				   (rsJsonObject.optString("user_lid").equals(jData.get("user_lid").toString())) )
			  {
				  	// The match is checked again as text: the returned app_lid and
				  	// numeroprontuario must equal the request strings. A user_lid of 0575 finds
				  	// patient 575 through the integer cast, but 575 differs from 0575, so the
				  	// reply is APP_LID not FOUND.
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
						
				    // sql2, built just above, copies the appointment row into h_agendaconsultas
				    // with the current time, the user id from the method file and the value 4,
				    // taking at most one row. sql3 deletes by the same three keys. The copy has to
				    // run before the delete, which removes the row it reads.
				    String sql3 = new StringBuilder()
							.append( "delete from t_agendaconsultas ac \n" )
							.append( "where \n")
							.append( "  ac.localprodoctor = ?::integer " )
							.append( "  and ac.numeroprontuario = ?::integer \n" )
							.append( "  and concat(to_char(ac.data,'DD/MM/YYYY'),'_',replace(ac.hora,':',''),'_',ac.usuario) = ? \n")
							.toString();

		    		//prepare the statement
				    log_statement = conn.prepareStatement(sql2);
					// The method file must hold the user id key read here; get throws
					// JSONException when the key is missing.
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

				    
				    // Commits the history copy and the delete together, since auto-commit was
				    // switched off above.
				    conn.commit();

				    
					resultData.put("DELETE_RESULT","OK");
					resultData.put("ERROR_MESSAGE","");	

			  } 
			  else {
					// The lookup found nothing that matched exactly. The reply still has result
					// OK, with DELETE_RESULT ERR inside return.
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
			

			// Error replies put the debug object, when Debug is set, before the Tools.stringToHex
			// result, as the success path does.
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
		finally
		{
		  Tools.closeConnection(conn);
		}

		//Return hex encoded result
		System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
		// Reached after the try completes, with the finally already run. The deleted case and the
		// not-found case both return here.
		return    (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());

	}
	
	
	/**
	 * Books a slot for a patient, first inserting the patient or updating an existing one, all
	 * inside one transaction. The body must carry non-empty resource_lid, app_date,
	 * app_start_time, activity_lid and insurance_lid, plus the user fields read by name below. A
	 * user_lid that is empty, null or 0 means a new patient. Replies carry ADD_RESULT,
	 * ERROR_MESSAGE, APP_LID and USER_LID.
	 */
	@POST
	@Path("/addAppointment")
	@Produces("application/json")
	public String addAppointment(
			@DefaultValue("{}") String inputJsonStr,
			@DefaultValue("") @HeaderParam("authorization") String Head_authorization
		) throws Exception {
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
			String [] authParts = Authenticate.DecodeBasicAuth(Head_authorization).split(":", 2);
			// The decoded Basic header is split at its first ":"; index 0 becomes the login and
			// index 1, if present, the password.
			Get_login = authParts[0];
			Get_senha = (authParts.length > 1 ? authParts[1] : "");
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
			// The body is the data object itself, and a parse failure ends the request before
			// authentication.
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
		inputJsonStr = inputJsonObj.toString();				
		
		// Check Credentials
		JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));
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
		
		// Unlike the other methods, several fields are required here: an empty resource_lid,
		// app_date, app_start_time, activity_lid or insurance_lid sets Error with Not Set.
		// location_lid, user_lid, insurance_number, user_zip_code, user_address and
		// user_mother_name may be empty, but each key read with get must exist in the body.
		try {
						
			// Filter location_lid
			aux_filter_name = "location_lid";
			if (! (jData.get(aux_filter_name).toString().isEmpty())) {
				aux_filter_value = jData.get(aux_filter_name).toString();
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
			// resource_lid may hold digits and underscores.
			if (! (jData.get(aux_filter_name).toString().isEmpty())) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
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
			// app_date is checked for digits and slashes only. Unlike the GET date filters, it is
			// not passed to Tools.isDateValid; it reaches SQL through ?::date.
			if (! (jData.get(aux_filter_name).toString().isEmpty())) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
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
				// The value is split on underscores into table and procedure code, which are
				// stored back in data for the appointment insert. 3_1042 gives 3 and 1042. 3_10_42
				// gives three parts, and 3_ gives one because split drops trailing empty strings;
				// both fail with Invalid Format.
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
			// user_lid is trimmed and written back. A JSON null turns into the text null through
			// toString and is reset to empty, so it counts as a new patient, like an empty value.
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
			// insurance_number is optional as a key: optString gives an empty string when it is
			// absent, and only a present value is read with get and checked.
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
		Connection conn = null;
		try {
			
			// Connect
			Context initContext = new InitialContext();
			Context envContext 	= (Context)initContext.lookup("java:comp/env");
			DataSource ds 		= (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
			conn 	= ds.getConnection();
			
			// Query Result
			try {
				
				// Connection - Define autocommit
				conn.setAutoCommit(false);				
				// An empty user_lid parses as 0, which selects the insert branch. A run of digits
				// too long for an int makes parseInt throw NumberFormatException.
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
					// A new patient is refused when a patient with the same full name, compared
					// case-insensitively, and the same birth date already exists. The reply then
					// gives that patient's code as USER_LID and rolls back.
					String sql_select_user   = 
							"select " +
					        "  codigo, \n" +
					        "  nome, \n" +
					        "  datanascimento \n" +
					        "from t_pacientes \n" +
							"where upper(nome) = upper(?) and datanascimento = ?::date ";
					
					PreparedStatement select_user_stmt = conn.prepareStatement(sql_select_user);
					// The full name is the first, second and third name joined by single spaces
					// and trimmed. Ana, Maria and an empty third give Ana Maria. Ana, an empty
					// second and Silva give Ana  Silva with two spaces, which does not equal a
					// stored Ana Silva.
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
						return (
				        		(JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
				        		Tools.stringToHex(outputJsonObjResult.toString())
				        	);
					} else {
						select_user_rs.close();
						select_user_stmt.close();
					}
					// codigo is computed in the insert as max(codigo)+1 and returned through
					// RETURNING. The fixed 13 and 2 are the phone types of telefone_1 (landline)
					// and telefone_2 (mobile), the types getUsers reads back as
					// USER_LANDLINE_PHONE and USER_MOBILE_PHONE. cpf keeps digits only, and
					// datacadastro is now().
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
					// The new codigo is max(codigo)+1: the lock keeps a concurrent insert from taking the same one
					Statement lock_user_stmt = conn.createStatement();
					// The lock lasts until the commit or rollback at the end, because auto-commit
					// is off.
					lock_user_stmt.execute("lock table t_pacientes in share row exclusive mode");
					lock_user_stmt.close();
					PreparedStatement insert_user_stmt = conn.prepareStatement(sql_insert_user);
					insert_user_stmt.setString(1, ((jData.get("user_first_name").toString() + " " + jData.get("user_second_name").toString() + " " +  jData.get("user_third_name").toString()).trim()));
					insert_user_stmt.setString(2, jData.get("user_date_of_birth").toString());
					insert_user_stmt.setString(3, jData.get("user_landline_phone").toString());
					insert_user_stmt.setString(4, jData.get("user_mobile_phone").toString());
					insert_user_stmt.setString(5, jData.get("user_email").toString());
					// sexo is 0 for M and 1 for any other value, including an empty one.
					insert_user_stmt.setInt(6, ((jData.get("user_gender").toString()).equals("M"))?(0):(1));
					insert_user_stmt.setString(7, jData.get("user_id_number").toString());
					insert_user_stmt.setString(8, jData.get("insurance_lid").toString());
					// user_privacy is stored in sms through ?::integer, so it must be numeric
					// text; user_tid goes to observacoes.
					insert_user_stmt.setString(9, jData.get("user_privacy").toString());
					insert_user_stmt.setString(10, jData.get("user_tid").toString()); // user_tid
					insert_user_stmt.setString(11, jData.optString("insurance_number", ""));
					insert_user_stmt.setString(12, jData.get("user_zip_code").toString());
					insert_user_stmt.setString(13, jData.get("user_address").toString());
					insert_user_stmt.setString(14, jData.get("user_mother_name").toString()); 
					System.out.println(insert_user_stmt.toString());
					ResultSet insert_user_rs = insert_user_stmt.executeQuery();
					// When RETURNING gives no row, user_lid_insert stays 0, and the appointment is
					// later written with user_lid 0.
					if (insert_user_rs.next()) {
						user_lid_insert = insert_user_rs.getInt("codigo");
					}
					System.out.println("user_lid_insert: " + user_lid_insert);
					insert_user_rs.close();
					insert_user_stmt.close();

				} else {
					outputJsonObjDebug.put("User: user_lid", user_lid);
					// Check user_lid
					outputJsonObjDebug.put("User: Checking User1", "");
					String sql_select_user   = 
							"select \n" +
					        "  codigo \n" +
					        "from t_pacientes \n" +
					        "where codigo = ?::integer ";
					// For a given user_lid the patient must exist; otherwise the request ends with
					// Specified user not found and a rollback.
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
					// Another patient, with a different code but the same full name and birth
					// date, blocks the update; the reply then names that patient.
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
					// user_lid_update holds the confirmed code, and user_lid_update_dup stays 0
					// unless the duplicate branch has already returned, so this update runs
					// whenever the patient exists.
					if ((user_lid_update > 0) && (user_lid_update_dup == 0)) {
						outputJsonObjDebug.put("User: Updating User", user_lid_update);
						// Overwrites the patient's name, birth date, phones, email, sex, cpf,
						// first insurance, sms and insurance number, and appends a newline plus
						// user_tid to observacoes. Zip code, address and mother's name keep their
						// stored values.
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
						        "  cpf = regexp_replace(?,'\\D','','g'),  \n" +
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
						update_user_stmt.setString(13, jData.get("user_tid").toString());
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
				// The body must carry availability_lid for get to succeed, although the value only
				// goes into the debug output.
				outputJsonObjDebug.put("App", jData.get("availability_lid").toString());
				// Check app_lid
				outputJsonObjDebug.put("User: Checking Availability", "");
				// The slot counts as taken when any appointment exists for the same location,
				// date, start time and professional. The reply then returns that appointment's
				// app_lid and rolls back, which also undoes any patient insert or update made
				// above.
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
					select_app_stmt.close();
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
					// Inserts the appointment with fixed flags and -1 for tipotelefone and
					// situacao. nomepaciente repeats the full name, and telefone takes the mobile
					// phone, or the landline when the mobile is empty.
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
					// Copies the new row into h_agendaconsultas with now(), the method file's user
					// id and 2, in the position where deleteAppointment writes 4 and
					// updateAppointmentStatus writes 3.
					sql_insert_h_app += "and data = ?::date \n" +
							"and hora = ? \n" +
							"and numeroprontuario = ? ) \n " ;
					PreparedStatement insert_h_app_stmt = conn.prepareStatement(sql_insert_h_app);
					insert_h_app_stmt.setString(1, JsonObjMethodParameters.get("tuotempo_user_lid").toString());
					insert_h_app_stmt.setString(2, "2");
					insert_h_app_stmt.setString(3, jData.get("resource_lid").toString());
					insert_h_app_stmt.setString(4, jData.get("app_date").toString());
					insert_h_app_stmt.setString(5, jData.get("app_start_time").toString());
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
					// Reads the slot back within the same transaction, to return the app_lid as
					// the database builds it, such as 05/03/2021_0830_12, together with the
					// patient code.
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
				// The commit above runs for both outcomes of the read-back, so a Not Found After
				// Added reply still keeps the inserted rows.
				conn.close();
				System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
				
			    	return (
			        		(JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
			        		Tools.stringToHex(outputJsonObjResult.toString())
			        	);
		        } catch (SQLException ex) {
		        	// Disconnect and quit
		        	conn.rollback();
					// On an SQL failure the transaction is rolled back and the connection closed;
					// the error result is then assembled and returned after the finally at the end
					// of the method.
					conn.close();					
		        	// Assemble Result
		        	outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
		        	System.out.println(outputJsonObjDebug.toString(4));
		            System.err.println(ex);
		            resultData.put("ADD_RESULT", "ERR");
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
			resultData.put("ADD_RESULT", "ERR");
			resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR PREPARING TO QUERY");
			outputJsonObjResult.put("return", resultData);
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
	     }
		finally
		{
		  Tools.closeConnection(conn);
		}		
		// Reached only after a caught error; every success path has already returned inside the
		// try.
		return (
        		(JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
        		Tools.stringToHex(outputJsonObjResult.toString())
        	);
	}		
	
	/**
	 * Sets confirmado on one appointment to app_status after copying the row to history. The
	 * body's location_lid, user_lid and app_lid identify the appointment as in deleteAppointment,
	 * and the reply carries UPDATE_RESULT OK, or ERR with APP_LID not FOUND.
	 */
	@Path("/updateAppointmentStatus")
	@POST
	@Produces("application/json")
	public String updateAppointmentStatus(@DefaultValue("{}") String inputJsonStr,
			@DefaultValue("") @HeaderParam("authorization") String Head_authorization)
			throws Exception {
		String MethodID = new Object() {
		}.getClass().getEnclosingMethod().getName();
		// :#Prep
		JSONObject inputJsonObj = new JSONObject(); // input data from the JSON
													// sent to the API data
		JSONObject outputJsonObjResult = new JSONObject(); // formatted output
															// data result
		JSONObject JsonObjClassParameters = new JSONObject(); // Class
																// Parameters
																// from JSON
		JSONObject JsonObjMethodParameters = new JSONObject(); // Method
																// Parameters
																// from JSON
		JSONObject JsonObjValidateAccess = new JSONObject(); // Validate Method
																// Execution
		JSONObject JsonObjValidateFilters = new JSONObject(); // Validate input
																// Filters JSON
		JSONObject outputJsonObjDebug = new JSONObject(); // Debug information
															// (only if enabled
															// in "Access"
															// section)
		// client credentials
		String Get_login = null;
		String Get_senha = null;

		// Basic Auth Decode
		try {
			String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
			// A password containing ":" is kept whole, and a value with no colon gives an empty
			// password.
			String[] authParts = decodedAuth.split(":", 2);
			Get_login = authParts[0];
			Get_senha = (authParts.length > 1 ? authParts[1] : "");
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check Credentials",
					" ! The credentials you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access",
					" ! ERROR VALIDANTING ACCESS");
			return JsonObjValidateAccess.toString();
		}

		// #1: Input Formatting - Adjusting the input to accept TRestTool with
		// URL Parameters replaced by WebServices JSON
		JSONObject aux1_inputJsonObj = new JSONObject();
		try {
			// Verify JSON
			// --Detect JSON
			aux1_inputJsonObj = new JSONObject(inputJsonStr); // Identifies that
																// it is a JSON
																// structure,
																// IF NOT -> ERR
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check JSON Input",
					" ! The Json data you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access",
					" ! ERROR VALIDANTING ACCESS");
			return JsonObjValidateAccess.toString(4);
		}
		// #2: Input Formatting - Adjusting the input to accept TRestTool with
		// URL Parameters replaced by WebServices JSON
		JSONObject aux2_inputJsonObj = new JSONObject();
		inputJsonObj.put("data", aux1_inputJsonObj);
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		inputJsonObj.put("auth", aux2_inputJsonObj);
		// #3: Confirm
		inputJsonStr = inputJsonObj.toString();

		// :#Validate_Access
		// --------------------
		JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(
				inputJsonStr, ClassID, MethodID));
		// NOT Authenticated ?
		if (JsonObjValidateAccess.has("Error")) {
			return JsonObjValidateAccess.toString(4);
		} else {
			outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
		}
		// --------------------
		// :#Validate_Access

		// :#Reprep with authenticated data
		// ---------------------------------
		inputJsonObj = new JSONObject(inputJsonStr);
		// ---------------------------------
		// :#Reprep with authenticated data

		// #Class_Parameters
		// -------------------
		JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
		outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
		if (JsonObjClassParameters.has("Error")) {
			return JsonObjClassParameters.toString(4);
		}
		// -------------------
		// #Class_Parameters

		// #Method_Parameters
		// ------------------------
		// Loading Parameters File
		JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
		outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
		if (JsonObjMethodParameters.has("Error")) {
			System.out.println(JsonObjMethodParameters.toString(4));
			return JsonObjMethodParameters.toString(4);
		}
		// ------------------------
		// #Method_Parameters
		
		// -- Filters - Filters - Filters - Filters - Filters - Filters - Filters 
		// -- Filters - Filters - Filters - Filters - Filters - Filters - Filters
		// ------------------------------
		// #Validation of filters
		String aux_filter = null;
		String aux_filter_value = null;
		String aux_filter_name = null;
		// All four keys must be in the body, and each must be empty or digits only, except app_lid
		// with its separators. app_status=1 passes, while a word such as Confirmed is left over
		// and fails.
		JSONObject jData = inputJsonObj.getJSONObject("data");
		try {
			/* filter name declaration to use at the error message */
			aux_filter_name = "location_lid";
			// Set
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name,
						aux_filter_value);
				if (aux_filter.length() > 0) {
					// BAD FILTER String
					JsonObjValidateFilters.put("Filter " + aux_filter_name,
							aux_filter_value);
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "
							+ aux_filter_name, "Invalid Characters");
				}
			}
			// Empty or not Set
			else {
				JsonObjValidateFilters.put("Validate Filters: "
						+ aux_filter_name, "Not Set");
			}
			/* next filter name declaration to use at the error message */
			aux_filter_name = "app_lid";
			// Set
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				// strip digits and the allowed separators
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\_", "");
				aux_filter = aux_filter.replaceAll("\\-", "");
				aux_filter = aux_filter.replaceAll("\\.", "");
				aux_filter = aux_filter.replaceAll("\\:", "");
				aux_filter = aux_filter.replaceAll("\\/", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name,
						aux_filter_value);
				if (aux_filter.length() > 0) {
					// BAD FILTER String
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "
							+ aux_filter_name, "Invalid Characters");
				}
			}
			// Empty or not Set
			else {
				JsonObjValidateFilters.put("Validate Filters: "
						+ aux_filter_name, "Not Set");
			}
			/* next filter name declaration to use at the error message */
			aux_filter_name = "user_lid";
			// Set
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name,
						aux_filter_value);
				if (aux_filter.length() > 0) {
					// BAD FILTER String
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "
							+ aux_filter_name, "Invalid Characters");
				}
			}
			// Empty or not Set
			else {
				JsonObjValidateFilters.put("Validate Filters: "
						+ aux_filter_name, "Not Set");
			}
			/* next filter name declaration to use at the error message */
			aux_filter_name = "app_status";
			// Set
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name,
						aux_filter_value);
				if (aux_filter.length() > 0) {
					// BAD FILTER String
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "
							+ aux_filter_name, "Invalid Characters");
				}
			}
			// Empty or not Set
			else {
				JsonObjValidateFilters.put("Validate Filters: "
						+ aux_filter_name, "Not Set");
			}
		} catch (JSONException ex) {
			JsonObjValidateFilters.put("Error", "true");
			JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,
					" ! ERROR VALIDANTING FILTER: " + aux_filter_name);

		}
		// Print to console
		System.out.println(JsonObjValidateFilters.toString(4));
		// --------------------------------
		// #Validation of filters

		//
		// Check for Filter errors
		//
		if ((JsonObjValidateFilters.has("Error"))) {
			JsonObjValidateFilters.put("Validate Filters",
					" ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			// SHOW JSON VALIDATION ERROR
			System.out.println(JsonObjValidateFilters.toString(4));
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug
					.toString(4) : JsonObjValidateFilters.toString(4));
		}
		// filters OK
		else {
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		}

		// CONNECTION USING THE CLASS RESOURCE TO GET CREDENTIALS
		JSONObject resultData = new JSONObject();
		Connection conn = null;
		try {
			Context initContext = new InitialContext();
			Context envContext = (Context) initContext.lookup("java:comp/env");
			DataSource ds = (DataSource) envContext
					.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
			conn = ds.getConnection();

			// Same lookup as in deleteAppointment. The text comparison below likewise turns a
			// user_lid of 0575 into APP_LID not FOUND.
			String sql1 = "select \n"
					+ "  concat(to_char(ac.data,'DD/MM/YYYY'),'_'"
					+ ",replace(ac.hora,':','')"
					+ ",'_',ac.usuario) app_lid, \n"
					+ "  numeroprontuario user_lid \nfrom t_agendaconsultas ac \n"
					+ "where \n  ac.localprodoctor = ?::integer \n"
					+ "  and ac.numeroprontuario = ?::integer \n"
					+ "  and concat(to_char(ac.data,'DD/MM/YYYY'),'_'"
					+ ",replace(ac.hora,':','')"
					+ ",'_',ac.usuario) = ? \n";
			PreparedStatement statement = conn.prepareStatement(sql1); // create a statement

			statement.setString(1, jData.get("location_lid").toString());
			statement.setString(2, jData.get("user_lid").toString());
			statement.setString(3, jData.get("app_lid").toString());

			System.out.println(statement.toString());

			ResultSet rs = statement.executeQuery(); // execute the query, and get a java resultset

			JSONArray rsJsonArr = new JSONArray();
			JSONObject rsJsonObject = new JSONObject();

			rsJsonArr = Rs2Json.convertToJSON(rs);
			rs.close();

			if (rsJsonArr.length() > 0) {
				rsJsonObject = rsJsonArr.getJSONObject(0);
			}

			if ((rsJsonObject.optString("app_lid").equals(jData.get("app_lid").toString()))
					&& (rsJsonObject.optString("user_lid").equals(jData.get("user_lid").toString()))) {

				resultData.put("APP_LID", rsJsonObject.optString("app_lid").toString());
				resultData.put("USER_LID", rsJsonObject.optString("user_lid").toString());

				// The history insert and the status update must land together; with auto-commit
				// off, a failure between them leaves nothing committed, and the finally below rolls
				// back and closes the connection.
				conn.setAutoCommit(false);

				PreparedStatement log_statement = null;
				PreparedStatement update_statement = null;

				// The history copy is selected by patient and app_lid only, not by location; it
				// takes one row and records the value 3.
				String sql2 = "insert into h_agendaconsultas ("
						+ "  select now(), \n"
						+ "   ?::integer, \n"
						+ "   3, \n"
						+ "   ac.*  \n"
						+ " from t_agendaconsultas ac\n"
						+ " where "
						+ "  ac.numeroprontuario = ?::integer "
						+ "  and concat(to_char(ac.data,'DD/MM/YYYY'),'_',replace(ac.hora,':',''),'_',ac.usuario) = ? "
						+ "limit 1 ) \n";
				log_statement = conn.prepareStatement(sql2);
				log_statement.setString(1, JsonObjMethodParameters.get("tuotempo_user_lid").toString());
				log_statement.setString(2, jData.get("user_lid").toString());
				log_statement.setString(3, jData.get("app_lid").toString());
				System.out.println(log_statement.toString());

				// confirmado takes app_status cast to integer, for example 1. An empty app_status
				// passes validation as Not Set and then fails this cast, ending in the
				// SQLException branch.
				String sql3 = "update t_agendaconsultas \n"
						+ "set confirmado=?::integer \n"
						+ "where \n  localprodoctor = ?::integer \n"
						+ "  and numeroprontuario = ?::integer \n"
						+ "  and concat(to_char(data,'DD/MM/YYYY'),'_',replace(hora,':',''),'_',usuario) = ? \n";
				update_statement = conn.prepareStatement(sql3); // create a statement
				update_statement.setString(1, jData.get("app_status").toString());
				update_statement.setString(2, jData.get("location_lid").toString());
				update_statement.setString(3, jData.get("user_lid").toString());
				update_statement.setString(4, jData.get("app_lid").toString());

				System.out.println(sql3);

				// History first, then the update, then one commit for both.
				log_statement.executeUpdate();
				update_statement.executeUpdate();
				conn.commit();

				resultData.put("UPDATE_RESULT", "OK");
				resultData.put("ERROR_MESSAGE", "");

			} else {
				// With no exact match nothing is written, and result stays OK; only UPDATE_RESULT
				// reports ERR.
				resultData.put("APP_LID", "");
				resultData.put("USER_LID", "");
				resultData.put("UPDATE_RESULT", "ERR");
				resultData.put("ERROR_MESSAGE", "APP_LID not FOUND");
			}

			outputJsonObjResult.put("result", "OK");
			outputJsonObjResult.put("return", resultData);
			outputJsonObjResult.put("msg", "");

			conn.close();

			System.out.println(Tools.stringToHex(outputJsonObjResult
					.toString()));
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug
					.toString(4) : "")
					+ Tools.stringToHex(outputJsonObjResult.toString());
			
		} catch (NamingException ex) {
			outputJsonObjDebug.put("Query Result",
					" ! ERROR PREPARING TO QUERY");
			System.out.println(outputJsonObjDebug.toString(4));
			// Handle the error
			System.err.println(ex);
			resultData.put("UPDATE_RESULT", "ERR");
			resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR PREPARING TO QUERY");
			outputJsonObjResult.put("return", resultData);
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")
					+ Tools.stringToHex(outputJsonObjResult.toString());
			
		} catch (SQLException ex) {
			outputJsonObjDebug.put("Query Result",
					" ! ERROR QUERYING RESULT");
			System.out.println(outputJsonObjDebug.toString(4));
			// Handle the error
			System.err.println(ex);
			resultData.put("UPDATE_RESULT", "ERR");
			resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR QUERYING RESULT");
			outputJsonObjResult.put("return", resultData);
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")
					+ Tools.stringToHex(outputJsonObjResult.toString());
		}
		finally
		{
		  Tools.closeConnection(conn);
		}

	}
	
}
