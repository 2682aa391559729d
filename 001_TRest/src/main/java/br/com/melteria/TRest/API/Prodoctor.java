/*
 * Serves JAX-RS endpoints that read locations, insurances, resources, activities, patients,
 * appointments and open slots from a database reached through JNDI, and that add, delete or
 * re-confirm appointments. Each endpoint decodes the authorization header into login and senha and
 * wraps them with the request values in an auth/data JSON string. GET endpoints build the data
 * object from their query parameters, while POST endpoints use the posted JSON body. That string
 * goes to Tools.ValidateAccess, after which TRestAdmin.LoadParamFile supplies a class-wide and a
 * per-method parameter object, and every request value is screened for allowed characters before
 * any connection is opened. On the query path, rows go through Rs2Json into fixed upper-case
 * output keys inside a result/return/msg object that passes through Tools.stringToHex, with the
 * pretty-printed debug object prefixed when the access answer carries a "Debug" key. Apart from
 * the constant ClassID, no state is kept between calls.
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
import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import org.springframework.web.bind.annotation.RequestMapping;
import java.sql.Types;
import javax.ws.rs.POST;

@Path("API/Prodoctor")
@Resource(name = "jdbc/TRest_TuoTempo_Prodoctor")
public class Prodoctor {
  /**
   * Passed to Tools.ValidateAccess and TRestAdmin.LoadParamFile by every endpoint, so the access
   * rules, the "Class" parameter file and each per-method parameter file are all found under this
   * one key. Changing it moves every endpoint to another set of rules and files at once.
   */
  private static String ClassID = "TuoTempo.Prodoctor";
  
  
  /**
   * Lists companies from t_empresas as locations, optionally narrowed to one location_lid. The
   * query parameter is an int, so a missing value reaches the method as 0 and puts no location
   * condition in the SQL.
   */
  @Path("/getLocations")
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public String getLocations ( 
      @DefaultValue("0") @QueryParam("location_lid") int Get_location_lid,
      @DefaultValue("") @HeaderParam("authorization") String Head_authorization,
      @DefaultValue("") @QueryParam("debug") String Get_debug )
      throws Exception 
  {
    // The anonymous class reports the method that encloses it, so MethodID is "getLocations". It
    // selects both the access rule and the per-method parameter file, and renaming the method
    // changes which ones apply.
    String MethodID = new Object() {}.getClass().getEnclosingMethod().getName();
    // With no header, the default "" is what DecodeBasicAuth receives, and the split below then
    // gives an empty login and an empty senha.
    String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
    // A header that decodes without a colon gives an empty senha, which access validation refuses.
    // The split is at the first colon only: "user:a:b" gives login "user" and senha "a:b".
    String[] authParts = decodedAuth.split(":", 2);
    String Get_login = authParts[0];
    String Get_senha = (authParts.length > 1 ? authParts[1] : "");
    // The request is rebuilt as {"auth":{login,senha},"data":{...},"debug":...}, which is the
    // shape that Tools.ValidateAccess and the filter checks below read.
    JSONObject aux2_inputJsonObj, aux1_inputJsonObj = new JSONObject();
	  aux2_inputJsonObj = new JSONObject();
	  aux2_inputJsonObj.put("login", Get_login);
	  aux2_inputJsonObj.put("senha", Get_senha);
    aux1_inputJsonObj.put("auth", aux2_inputJsonObj);
    // aux2 is given a new object before the data keys go in. Putting them into the old one would
    // add them to the "auth" object already stored under aux1.
    aux2_inputJsonObj = new JSONObject();
    // The value is stored as an Integer, so the filter step reads it back as text such as "0" or
    // "25", and never as an empty string.
    aux2_inputJsonObj.put("location_lid", Get_location_lid);
    aux1_inputJsonObj.put("data", aux2_inputJsonObj);
    // The raw debug query value travels inside the input, so it is part of what the access check
    // sees.
    aux1_inputJsonObj.put("debug", Get_debug);
    
    // This single string is both the access-check input and the source parsed back into
    // inputJsonObj, so both steps see the same values.
    String inputJsonStr = aux1_inputJsonObj.toString();

    // These objects collect the request's outcome: the result returned to the caller, the two
    // parameter files, the per-filter report, and a debug object that gathers every stage under
    // its own key.
    JSONObject outputJsonObjResult     = new JSONObject();
    JSONObject
     JsonObjClassParameters         = new JSONObject(),
     JsonObjMethodParameters        = new JSONObject(),
     JsonObjValidateFilters         = new JSONObject(),
     outputJsonObjDebug             = new JSONObject();

    
    // ValidateAccess answers with a JSON string. If that answer holds an "Error" key, it is
    // returned at once with indent 4, before any parameter file or database is touched, and it
    // does not pass through Tools.stringToHex.
    JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID, MethodID));
    if (JsonObjValidateAccess.has("Error"))
    {
    	return JsonObjValidateAccess.toString(4);
    }
    
    // The access answer is kept in the debug object, so a Debug response shows it next to the
    // parameter files and the filter report.
    outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
  	
    // The string is parsed again, so later reads use the same content that was sent to the access
    // check, not the builder objects.
    JSONObject inputJsonObj       = new JSONObject(inputJsonStr);

    
    // The "Class" file gives the class-wide keys. This method reads "empresa" and "max_return"
    // from it when it builds the SQL.
    JsonObjClassParameters = TRestAdmin.LoadParamFile( ClassID,  "Class");
    outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
    
    // A parameter file that failed to load is returned as it is, with indent 4, and ends the
    // request.
    if (JsonObjClassParameters.has("Error"))
    {
      return JsonObjClassParameters.toString(4);
    }
    
    // The per-method file is only copied into the debug object here, and no key from it shapes the
    // location query.
    JsonObjMethodParameters = TRestAdmin.LoadParamFile( ClassID,  MethodID);
    outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
    
    
    if (JsonObjClassParameters.has("Error"))
    {
      System.out.println(JsonObjClassParameters.toString(4));
      return JsonObjClassParameters.toString(4);
    }
    
    // aux_filter_name is set before each check so that the catch below can name the filter being
    // read when a JSONException occurred.
    String aux_filter               = null;
    String aux_filter_value         = null;
    String aux_filter_name          = null;

    
    // "data" was put in by this method, so the key is present. Only a missing filter key inside it
    // could throw below.
    JSONObject jData = inputJsonObj.getJSONObject("data");
    
    try
    {

      // Each filter check has three outcomes: a non-empty value is recorded and screened, a
      // forbidden character adds "Error", and an empty value is reported as "Not Set" without an
      // error.
      aux_filter_name = "location_lid";
      // Because location_lid came in as an int, its text is at least "0", so the "Not Set" branch
      // is never taken in this method.
      if (!jData.get(aux_filter_name).toString().isEmpty())
      {
          aux_filter_value = jData.get(aux_filter_name).toString();
          // Deleting every run of digits leaves only the other characters. "25" leaves "" and
          // passes, while "-3", from a negative query value, leaves "-" and is flagged.
          aux_filter = aux_filter_value.replaceAll("\\d+", "");
          JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

          // Any leftover character marks the whole request as failed, but the remaining filters
          // would still be reported if there were more.
          if ( aux_filter.length() > 0)
          {
              JsonObjValidateFilters.put("Error" , "true");
              JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
            
          }
      }
      else
      {
          // An empty value is only reported, not rejected, so a missing filter leaves the query
          // unrestricted on that column.
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }

    }
    catch (JSONException ex)
    {
        // Reached only if a data key is missing. The message names the filter whose read failed.
        JsonObjValidateFilters.put("Error" , "true");
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, " ! ERROR VALIDANTING FILTER: "+aux_filter_name);
        
    }

    // The filter report is printed to standard output for every request, including those that
    // pass.
    System.out.println(JsonObjValidateFilters.toString(4));
    
    // A request that fails a filter never opens a connection. The closing summary key is added
    // only on this path.
    if (JsonObjValidateFilters.has("Error"))
    {
      JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
      
      System.out.println(JsonObjValidateFilters.toString(4));

      // With Debug, the caller gets the full debug object, which includes the access answer and
      // both parameter files. Without it, the caller gets only the filter report. Neither passes
      // through Tools.stringToHex.
      return JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4);
    }
    else
    {
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
    }
    
    // conn starts as null, so the finally block gets a defined value even when the JNDI lookup or
    // getConnection fails before a connection exists.
    Connection conn = null;
    try
    {
      // A missing java:comp/env entry or data source name raises NamingException, which is
      // answered by the "PREPARING TO QUERY" branch below.
      Context initContext = new InitialContext();
      Context envContext  = (Context)initContext.lookup("java:comp/env");
      DataSource ds       = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor"); 
      conn     = ds.getConnection();
      // The query runs on a plain Statement, so every filter value below is written into the SQL
      // text itself, and the character checks above are what limit its content.
      Statement statement = conn.createStatement();
      
      String sql = "";
      // Left joins keep companies whose street type, city, state or country code has no match, and
      // concat yields the address text from the parts that are present. "where 1=1" lets each
      // optional condition below begin with "and".
      sql = "select \n"+
            "  e.codigo, \n"+
            "  e.nome, \n"+
            "  e.complemento, \n"+
            "  concat( t3tl.nome , ' ' , e.logradouro , ', ' , e.numero ) endereco, \n"+
            "  e.bairro, \n"+
            "  ic.nome nome_cidade,\n"+
            "  ie.sigla sigla_uf,\n"+
            "  ip.nome nome_pais,\n"+
            "  e.cep,\n"+
            "  e.telefone_1,\n"+
            "  e.telefone_2,\n"+
            "  e.telefone_3,\n"+
            "  e.telefone_4 \n"+
            "from t_empresas e \n"+
            "  left join tiss3_tipologradouro t3tl on t3tl.codigo = e.tipologradouro\n"+
            "  left join ibge_cidades ic on ic.codigo = e.cidade\n"+
            "  left join ibge_estados ie on ie.codigo = e.uf\n"+
            "  left join ibge_paises  ip on ip.codigo = e.pais\n"+
            "where 1=1 \n"; 
      
      // When "empresa" is "1,3", the SQL gets "e.codigo IN (1,3) or '1,3' = '0'", keeping only
      // those codes. When it is "0", the second comparison is true and all companies pass. A
      // missing key makes get throw JSONException, which none of the catches below handles, so the
      // exception leaves the method.
      sql += (!JsonObjClassParameters.get("empresa").equals(""))?" and ( e.codigo IN ("+JsonObjClassParameters.get("empresa").toString()+") or '"+JsonObjClassParameters.get("empresa")+"' = '0' ) \n":"";
      // Only a positive location_lid adds a condition. The default 0 lists all companies that the
      // empresa rule allows.
      sql += Get_location_lid > 0 ? " and e.codigo = "+Get_location_lid+" \n" : "";
      // A "max_return" of "50" appends " limit 50". An empty value leaves the row count unbounded.
      sql += (!JsonObjClassParameters.get("max_return").equals(""))?" limit "+JsonObjClassParameters.get("max_return").toString():"";
      sql += "\n";
    
      System.out.println(sql);
      
      // Runs the assembled SQL. Any database error raises SQLException, which is answered by the
      // "QUERYING RESULT" branch.
      ResultSet rs = statement.executeQuery(sql);
      
      
      JSONArray 
       rsJsonArr               = new JSONArray();
      
      JSONObject 
       rsJsonObject            = new JSONObject();
      
      // Rs2Json turns the rows into a JSONArray whose elements are read below as objects keyed by
      // the SQL column aliases.
      rsJsonArr = Rs2Json.convertToJSON(rs);
      // The ResultSet is closed before mapping, so the JSON array is the only row data used from
      // here on.
      rs.close();
      
      JSONArray resultData = new JSONArray();

      // RecordCount equals the number of mapped rows and is reported in msg as "RecordCount: N".
      int RecordCount = rsJsonArr.length();
      for(int i=0; i < rsJsonArr.length(); i++)
      {
          rsJsonObject = rsJsonArr.getJSONObject(i);
          JSONObject resultLocations = new JSONObject();
          // optString gives "" for a key that is absent from the row object, so an unmatched
          // column becomes an empty field instead of an error.
          resultLocations.put("LOCATION_LID", rsJsonObject.optString("codigo"));
          resultLocations.put("LOCATION_NAME", rsJsonObject.optString("nome"));
          // With endereco "E" and complemento " C ", the address becomes "E - C". A blank or
          // missing complemento adds nothing, so no trailing dash appears.
          String AuxComplemento = rsJsonObject.optString("complemento").toString().trim().isEmpty() ? "" : ( " - "+rsJsonObject.optString("complemento").toString().trim());
          resultLocations.put("LOCATION_ADDRESS", rsJsonObject.optString("endereco")+AuxComplemento);
          resultLocations.put("ZIP_CODE", rsJsonObject.optString("cep"));
          resultLocations.put("LOCATION_CITY", rsJsonObject.optString("nome_cidade"));
          // The province field is filled from the bairro column of the company row.
          resultLocations.put("LOCATION_PROVINCE", rsJsonObject.optString("bairro"));
          resultLocations.put("LOCATION_REGION", rsJsonObject.optString("sigla_uf"));
          resultLocations.put("LOCATION_COUNTRY", rsJsonObject.optString("nome_pais"));
          // Each non-empty phone is followed by one space, and the result is trimmed. Phones "1",
          // "", "3", "" give "1 3 " and then "1 3".
          resultLocations.put("LOCATION_PHONE", ( ( rsJsonObject.optString("telefone_1").isEmpty() ? "" : rsJsonObject.optString("telefone_1")+" " )+
                                                ( rsJsonObject.optString("telefone_2").isEmpty() ? "" : rsJsonObject.optString("telefone_2")+" " )+
                                                ( rsJsonObject.optString("telefone_3").isEmpty() ? "" : rsJsonObject.optString("telefone_3")+" " )+
                                                ( rsJsonObject.optString("telefone_4").isEmpty() ? "" : rsJsonObject.optString("telefone_4")+" " ) )
                                                .trim()
                                               );
          resultLocations.put("LOCATION_EMAIL", rsJsonObject.optString("coreioetronico"));
          resultLocations.put("WEB_ENABLED", rsJsonObject.optString("web_enabled"));        
                  
          resultData.put(resultLocations);
      }
      
      // The success result always says "OK", even for zero rows. Callers tell "nothing found" from
      // "RecordCount: 0" and an empty return array.
      outputJsonObjResult.put("result","OK");
      outputJsonObjResult.put("return", resultData);
      outputJsonObjResult.put("msg", "RecordCount: "+RecordCount);
      // The connection is closed on the success path, and the finally block still passes conn to
      // Tools.closeConnection afterwards.
      conn.close();
      
      System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
      // The debug text, when requested, is placed in front of the processed result, so the
      // response body is two texts joined together, not one JSON document.
      return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")+Tools.stringToHex(outputJsonObjResult.toString()); 
    }
    catch (NamingException ex)
    {
        // A failed lookup is noted in the debug object, and a separate error result is built, so
        // the caller always gets a result object from this stage.
        outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
        System.out.println(outputJsonObjDebug.toString(4));
        
        System.err.println(ex);
        // The error result has no "return" key, unlike the success result.
        outputJsonObjResult.put("result","ERROR");
        outputJsonObjResult.put("msg", "Query Result : "+" ! ERROR PREPARING TO QUERY");
        return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")+Tools.stringToHex(outputJsonObjResult.toString()); 
    }
    catch (SQLException ex)
    {
        // SQL failures reuse the same response layout as the lookup failure, and only the message
        // text differs.
        outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
        System.out.println(outputJsonObjDebug.toString(4));
        
        System.err.println(ex);
        
        outputJsonObjResult.put("result","ERROR");
        outputJsonObjResult.put("msg", "Query Result : "+" ! ERROR QUERYING RESULT");

        return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")+Tools.stringToHex(outputJsonObjResult.toString()); 
    }
    finally
    {
      // Runs after every return in the try and catch blocks, so the connection is handed back even
      // when an error path already closed it.
      Tools.closeConnection(conn);
    }

  }

  /**
   * Lists active insurances (t_convenios) together with the companies linked to them, optionally
   * narrowed to one insurance and one location. Both ids are ints that default to 0, meaning no
   * condition.
   */
  @Path("/getInsurances")
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public String getInsurances ( 
      @DefaultValue("0") @QueryParam("insurance_lid") int Get_insurance_lid,
      @DefaultValue("0") @QueryParam("location_lid") int Get_location_lid,
      @DefaultValue("") @HeaderParam("authorization") String Head_authorization,
      @DefaultValue("") @QueryParam("debug") String Get_debug )
      throws Exception 
  {
    // MethodID becomes "getInsurances", which picks the access rule and the per-method parameter
    // file.
    String MethodID = new Object() {}.getClass().getEnclosingMethod().getName();
    
    String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
    
    // The same colon split as in getLocations applies.
    String[] authParts = decodedAuth.split(":", 2);
    String Get_login = authParts[0];
    String Get_senha = (authParts.length > 1 ? authParts[1] : "");
    

    JSONObject aux2_inputJsonObj, aux1_inputJsonObj = new JSONObject();
	  aux2_inputJsonObj = new JSONObject();
	  aux2_inputJsonObj.put("login", Get_login);
	  aux2_inputJsonObj.put("senha", Get_senha);
    aux1_inputJsonObj.put("auth", aux2_inputJsonObj);

    aux2_inputJsonObj = new JSONObject();
    // Both ids are stored as Integers, so the filter step reads at least "0" for each, and "Not
    // Set" cannot occur for them here.
    aux2_inputJsonObj.put("insurance_lid", Get_insurance_lid);
    aux2_inputJsonObj.put("location_lid", Get_location_lid);
    aux1_inputJsonObj.put("data", aux2_inputJsonObj);
    aux1_inputJsonObj.put("debug", Get_debug);
    
    String inputJsonStr = aux1_inputJsonObj.toString();

    JSONObject outputJsonObjResult     = new JSONObject();
    JSONObject
     JsonObjClassParameters         = new JSONObject(),
     JsonObjMethodParameters        = new JSONObject(),
     JsonObjValidateFilters         = new JSONObject(),
     outputJsonObjDebug             = new JSONObject(); 
    
    // An access failure ends the request before any parameter file or query, and the answer is
    // returned as plain JSON.
    JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID, MethodID));
    if (JsonObjValidateAccess.has("Error"))
    {
    	return JsonObjValidateAccess.toString(4);
    }
    
    outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
  	
    JSONObject inputJsonObj       = new JSONObject(inputJsonStr);
    
    // The class-wide "empresa" and "max_return" values are the only parameters that shape this
    // query.
    JsonObjClassParameters = TRestAdmin.LoadParamFile( ClassID,  "Class");
    outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
    if (JsonObjClassParameters.has("Error"))
    {
      return JsonObjClassParameters.toString(4);
    }
    
    // The per-method file is copied into the debug output only.
    JsonObjMethodParameters = TRestAdmin.LoadParamFile( ClassID,  MethodID);
    outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
    if (JsonObjClassParameters.has("Error"))
    {
      System.out.println(JsonObjClassParameters.toString(4));
      return JsonObjClassParameters.toString(4);
    }
    
    String aux_filter               = null;
    String aux_filter_value         = null;
    String aux_filter_name          = null;

    JSONObject jData = inputJsonObj.getJSONObject("data");
    
    try
    {
      // insurance_lid is screened first and location_lid second. Both use the digits-only rule, so
      // only a negative value such as "-2" leaves a character and fails.
      aux_filter_name = "insurance_lid";
      if (!jData.get(aux_filter_name).toString().isEmpty())
      {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

        if ( aux_filter.length() > 0)
        {
          JsonObjValidateFilters.put("Error" , "true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        }
      }
      else
      {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
          
      }
          
      
      // aux_filter_name is updated before this read, so an exception here is reported as a
      // location_lid failure.
      aux_filter_name = "location_lid";
      if (!jData.get(aux_filter_name).toString().isEmpty())
      {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

        if ( aux_filter.length() > 0)
        {
          JsonObjValidateFilters.put("Error" , "true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
            
        }
      }
      else
      {
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }
          

    }
    catch (JSONException ex)
    {
        JsonObjValidateFilters.put("Error" , "true");
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, " ! ERROR VALIDANTING FILTER: "+aux_filter_name);
    }

    System.out.println(JsonObjValidateFilters.toString(4));
    
    // Either failed filter blocks the query. Both outcomes remain visible in the report under
    // their own keys.
    if (JsonObjValidateFilters.has("Error"))
    {
      JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
      System.out.println(JsonObjValidateFilters.toString(4));
      // The answer is plain JSON here, either the debug object or the filter report, and not the
      // processed result format.
      return JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4);
    }
    else
    {
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
    }
    
    // Held outside the try so the finally block can pass it to Tools.closeConnection on every
    // path.
    Connection conn = null;
    try
    {
      Context initContext = new InitialContext();
      Context envContext  = (Context)initContext.lookup("java:comp/env");
      DataSource ds       = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");
      conn     = ds.getConnection();

      // As in the location query, the values are written into the SQL text, not bound as
      // parameters.
      Statement statement = conn.createStatement();
      
      
      String sql = "";
      // Only insurances whose name is not null and whose inativo is null or 0 are kept. An
      // insurance linked to several companies in t_empresasconvenios appears once per link, and
      // one with no link falls back to its own empresa column for the company code.
      sql = "select \n"+
            "  c.codigo, \n"+
            "  c.nome, \n"+
            "  c.inativo, \n"+
            "  c.tipo, \n"+
            "  s.nome tipo_convenio, \n"+
            "  coalesce(ec.empresa,c.empresa) empresa, \n"+
            "  e.nome nome_empresa \n"+
            "from t_convenios c \n"+
            "  left join t_empresasconvenios ec on ec.convenio = c.codigo \n"+
            "  left join t_empresas e on e.codigo = ec.empresa \n"+
            "  left join sys_dominios s on  s.tipo=24 and s.codigo = c.tipo \n"+
            "where trim(c.nome) is not null and (COALESCE(c.INATIVO,0) = 0) \n";

      // The class-level rule tests e.codigo, which comes from the link table. An unlinked
      // insurance has a null e.codigo and only passes when "empresa" is "0".
      sql += (!JsonObjClassParameters.get("empresa").equals(""))?" and ( e.codigo IN ("+JsonObjClassParameters.get("empresa").toString()+") or '"+JsonObjClassParameters.get("empresa")+"' = '0' ) \n":"";
      // The location filter uses the link table's company, so an insurance with no link row is
      // dropped whenever location_lid is positive.
      sql += Get_location_lid > 0 ? "     and ec.empresa = "+Get_location_lid+" \n" : "";
      // A positive insurance_lid narrows the list to that code. With both ids positive, the result
      // is at most the link rows between that insurance and that company.
      sql += Get_insurance_lid > 0 ? "    and c.codigo = "+Get_insurance_lid+" \n" : "";
      // The limit is taken from the class parameter file, the same way as in the location list.
      sql += (!JsonObjClassParameters.get("max_return").equals(""))?" limit "+JsonObjClassParameters.get("max_return").toString():"";
      sql += "\n";
    
      System.out.println(sql);
      
      ResultSet rs = statement.executeQuery(sql);

      
      
      JSONArray 
       rsJsonArr               = new JSONArray();
      
      JSONObject 
       rsJsonObject            = new JSONObject();
      
      // The rows are turned into JSON and the ResultSet is closed right after, so the loop reads
      // only the array.
      rsJsonArr = Rs2Json.convertToJSON(rs);
      rs.close();
      
      JSONArray resultData = new JSONArray();
      

      // RecordCount counts link rows, not distinct insurances, because of the one-row-per-link
      // join.
      int RecordCount = rsJsonArr.length();
      for(int i=0; i < rsJsonArr.length(); i++)
      {
          rsJsonObject = rsJsonArr.getJSONObject(i);
          JSONObject resultInsurances = new JSONObject();
          // Each output object repeats the insurance id and the company fields of its link row.
          resultInsurances.put("INSURANCE_LID", rsJsonObject.optString("codigo"));
          resultInsurances.put("INSURANCE_NAME", rsJsonObject.optString("nome"));
          // The flag is the inverse of inativo: "1" gives "0" and anything else gives "1". Because
          // the WHERE clause keeps only rows whose inativo is null or 0, every returned row gets
          // "1".
          resultInsurances.put("INSURANCE_ENABLED", rsJsonObject.optString("inativo").equals("1")?"0":"1");
          // Taken from the coalesced empresa, so it is the linked company when a link exists and
          // the insurance's own company otherwise.
          resultInsurances.put("LOCATION_LID", rsJsonObject.optString("empresa"));
          resultInsurances.put("LOCATION_NAME", rsJsonObject.optString("nome_empresa"));
          resultInsurances.put("WEB_ENABLED", rsJsonObject.optString("web_enabled"));        
                  
          resultData.put(resultInsurances);
      }
      
      // The same result/return/msg layout as the other list endpoints, so callers can share one
      // parser.
      outputJsonObjResult.put("result","OK");
      outputJsonObjResult.put("return", resultData);
      outputJsonObjResult.put("msg", "RecordCount: "+RecordCount);
      conn.close();
      
      System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
      // The result passes through Tools.stringToHex, with the debug text prefixed only when the
      // access answer asked for it.
      return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")+Tools.stringToHex(outputJsonObjResult.toString());       
    }
    catch (NamingException ex)
    {
        // A lookup failure still gives the caller a result object with "ERROR" in it.
        outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
        System.out.println(outputJsonObjDebug.toString(4));
        
        System.err.println(ex);
        outputJsonObjResult.put("result","ERROR");
        outputJsonObjResult.put("msg", "Query Result : "+" ! ERROR PREPARING TO QUERY");
        return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")+Tools.stringToHex(outputJsonObjResult.toString()); 
    }
    catch (SQLException ex)
    {
        // A database failure is answered in the same layout as a lookup failure, and only the
        // message text differs.
        outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
        System.out.println(outputJsonObjDebug.toString(4));
        
        System.err.println(ex);
        
        outputJsonObjResult.put("result","ERROR");
        outputJsonObjResult.put("msg", "Query Result : "+" ! ERROR QUERYING RESULT");

        return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")+Tools.stringToHex(outputJsonObjResult.toString()); 
    }
    finally
    {
      // Runs after each return above, on success and on error alike.
      Tools.closeConnection(conn);
    }

  }

    /**
     * Resource lookup endpoint: checks access, validates the incoming filters,
     * runs the query against the database and builds the JSON response.
     */
    @GET
    @Path("/getResources")
    @Produces( {"application/json"} )
    public String getResources(
        @DefaultValue("") @QueryParam("resource_lid") String Get_resource_lid,
        @DefaultValue("") @QueryParam("insurance_lid") String Get_insurance_lid,
        @DefaultValue("") @QueryParam("location_lid") String Get_location_lid,
        @DefaultValue("") @HeaderParam(value="authorization") String Head_authorization,
        @DefaultValue("") @QueryParam("debug") String Get_debug) throws Exception
    {
        // Lists active staff members (t_usuarios) who take bookings and hold at least one contract
        // with an active insurance. The ids are String query parameters, so an absent one arrives
        // as "" and adds no condition.
        String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();

        // JSON Manipulation
        String inputJsonStr;
        JSONObject inputJsonObj;
        JSONObject aux1_inputJsonObj, aux2_inputJsonObj;
        JSONObject outputJsonObjResult, outputJsonObjDebug, JsonObjValidateAccess;
        JSONObject JsonObjClassParameters;

        // Parameters Validation
        JSONObject JsonObjValidateFilters;

        // Config Parameters
        JSONObject JsonObjMethodParameters;

        // Create Authentication Parameters
        String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        // The decoded header must have the form "login:senha". The text before the first colon is
        // the login and the rest is the senha.
        String[] authParts = decodedAuth.split(":", 2);
        String Get_login = authParts[0];
        String Get_senha = (authParts.length > 1 ? authParts[1] : "");

        // Export Authentication to JSON
        aux1_inputJsonObj = new JSONObject();
        aux2_inputJsonObj = new JSONObject();

        aux2_inputJsonObj.put("login", Get_login);
        aux2_inputJsonObj.put("senha", Get_senha);
        aux1_inputJsonObj.put("auth", aux2_inputJsonObj);

        aux2_inputJsonObj = new JSONObject();
        // The three ids are stored as strings exactly as received, so an empty one is reported as
        // "Not Set" and a non-empty one must be all digits.
        aux2_inputJsonObj.put("resource_lid", Get_resource_lid);
        aux2_inputJsonObj.put("insurance_lid", Get_insurance_lid);
        aux2_inputJsonObj.put("location_lid", Get_location_lid);
        aux1_inputJsonObj.put("data", aux2_inputJsonObj);

        aux1_inputJsonObj.put("debug", Get_debug);

        inputJsonStr = aux1_inputJsonObj.toString();

        outputJsonObjResult = new JSONObject();

        JsonObjClassParameters = new JSONObject();
        JsonObjMethodParameters = new JSONObject();
        JsonObjValidateFilters = new JSONObject();
        outputJsonObjDebug = new JSONObject();

        // Every later step depends on this answer. An "Error" key returns the answer as it is,
        // before anything else runs.
        JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
        if (JsonObjValidateAccess.has("Error")) return JsonObjValidateAccess.toString(4);
        outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);

        inputJsonObj = new JSONObject(inputJsonStr);

        // Load Class Parameters
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
        outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
        // A failed class file ends the request with its own error object.
        if (JsonObjClassParameters.has("Error")) return JsonObjClassParameters.toString(4);

        // Load Method Parameters
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
        // Here the per-method file is used: its "grupousuarios" and "convenio" keys are written
        // into the query below.
        outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
        if (JsonObjMethodParameters.has("Error")) {
            System.out.println(JsonObjMethodParameters.toString(4));
            return JsonObjMethodParameters.toString(4);
        }

        // Validate Get Parameters
        String aux_filter = null;
        String aux_filter_value = null;
        String aux_filter_name = null;
        // The three ids are screened in the order resource, insurance, location, and each one
        // writes its own key into the report.
        JSONObject jData = inputJsonObj.getJSONObject("data");

        try
        {
            // "12" passes. "12a" leaves "a" after the digits are removed and adds "Error".
            aux_filter_name = "resource_lid";
            if(!jData.get(aux_filter_name).toString().isEmpty())
            {
                aux_filter_value = (jData.get(aux_filter_name).toString());
                // Only digits may remain. This matters because these values are later written
                // straight into the SQL text.
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                if(aux_filter.length()>0) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                }
            } else {
                // An empty resource_lid is reported and tolerated, and then no single resource is
                // selected below.
                JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
            }
            // insurance_lid is only used inside the contract subquery below, so it narrows which
            // contracts count, not which columns are shown.
            aux_filter_name = "insurance_lid";
            if(!jData.get(aux_filter_name).toString().isEmpty())
            {
                aux_filter_value = (jData.get(aux_filter_name).toString());
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                if(aux_filter.length()>0) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                }
            } else {
                JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
            }
            // location_lid is screened and recorded, but no condition in the SQL below uses it.
            aux_filter_name = "location_lid";
            if(!jData.get(aux_filter_name).toString().isEmpty())
            {
                aux_filter_value = (jData.get(aux_filter_name).toString());
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                if(aux_filter.length()>0) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                }
            } else {
                JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
            }
        }catch (JSONException ex){
            JsonObjValidateFilters.put("Error", "true");
            JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, " ! ERROR VALIDANTING FILTER: " + aux_filter_name);
        }

        // The report is printed even when every filter passes, which makes it visible in the
        // server log for each call.
        System.out.println(JsonObjValidateFilters.toString(4));
        if (JsonObjValidateFilters.has("Error")) {
            JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
            System.out.println(JsonObjValidateFilters.toString(4));
            // A failed filter returns readable JSON, either the full debug object or only the
            // report, and never the processed result.
            return JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4);
        }
        outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);

        Context envContext;
        Context initContext;
        // Kept outside the try so the finally block can hand it to Tools.closeConnection whatever
        // happens.
        Connection conn = null;
        try
        {
            initContext = new InitialContext();
            envContext = (Context) initContext.lookup("java:comp/env");
            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");
            // From here on, SQLException is answered by the "QUERYING RESULT" branch, and a failed
            // lookup by the "PREPARING TO QUERY" branch.
            conn = ds.getConnection();

            // Query DB
            Statement statement = conn.createStatement();
            // first_name deletes everything from the first space: "Ab Cd Ef" gives "Ab".
            // second_name removes a leading capitalised word and its space: "Ab Cd Ef" gives "Cd
            // Ef", while "ab cd", with a lowercase start, does not match and is kept whole. The
            // inner joins on group membership give one row per group, so a member of two groups
            // appears twice unless the grupousuarios rule narrows it.
            String sql = "select \n" +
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
                    "  u.duracaoconsulta,\n" +
                    "  u.especialidade,\n" +
                    "  es.nome nome_especialidade,\n" +
                    "  u.inativo,\n" +
                    "  u.tipoatendimentopadrao,\n" +
                    "  ta.nome nome_tipoatendimentopadrao,\n" +
                    "  u.prestadorpadrao,\n" +
                    "  ps.nome nome_prestadorpadrao,\n" +
                    "  u.tipo\n" +
                    "from t_usuarios u \n" +
                    "  inner join t_usuariosgruposusuarios ugu on   ugu.usuario  =   u.codigo\n" +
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
                    "where 1=1 \n" +
                    "  and (COALESCE(u.INATIVO,0) = 0) \n" +
                    "  and u.ATIVARAGENDACONSULTAS = 1 \n";
            // Only a non-empty resource_lid adds this condition, and it has already been checked
            // to be digits only.
            sql += (!Get_resource_lid.isEmpty() ? "      and u.codigo     = " + Get_resource_lid + " \n" : "");
            // A configured list such as "4,7" keeps members of those groups, and "0" lets every
            // group pass. An empty value adds nothing.
            sql += (!JsonObjMethodParameters.get("grupousuarios").equals("") ? " and ( ugu.grupousuarios IN (" + JsonObjMethodParameters.get("grupousuarios").toString() + ") or '" + JsonObjMethodParameters.get("grupousuarios").toString() + "' = '0' ) \n" : "");
            // The EXISTS block keeps a staff member only if at least one contract row with a
            // non-null numerocontrato points to an active insurance.
            sql += "  and exists ( \n";
            sql += "  select 1 \n";
            sql += "    from t_usuariosconvenios uc \n";
            // The inner join with the inativo test drops contracts whose insurance is inactive, so
            // those contracts do not qualify the staff member.
            sql += "    inner join t_convenios c on c.codigo = uc.convenio and (COALESCE(c.INATIVO,0) = 0) \n";
            // The subquery is tied to the outer row through uc.usuario = u.codigo, so it is
            // checked separately for each staff member.
            sql += "    where uc.usuario = u.codigo and uc.numerocontrato is not null\n";
            // The per-method "convenio" list limits which insurances count as a qualifying
            // contract, and "0" lets any insurance count.
            sql += (!JsonObjMethodParameters.get("convenio").equals("") ? " and ( uc.convenio IN (" + JsonObjMethodParameters.get("convenio").toString() + ") or '" + JsonObjMethodParameters.get("convenio").toString() + "' = '0' ) \n" : "");
            // A given insurance_lid demands a contract with that exact insurance, so only staff
            // who accept it are listed.
            sql += (!Get_insurance_lid.isEmpty() ? "     and uc.convenio  = " + Get_insurance_lid + " \n" : "");
            // Closes the EXISTS subquery, so the limit below applies to the outer query.
            sql += ")";
            // The limit comes from the class file even though the other rules here come from the
            // method file.
            sql += (!JsonObjClassParameters.get("max_return").equals("") ? " limit " + JsonObjClassParameters.get("max_return").toString() : "")  + "\n" ;

            System.out.println(sql);
            // A plain Statement runs the assembled text, and no parameters are bound.
            ResultSet rs = statement.executeQuery(sql);

            JSONArray rsJsonArr = new JSONArray(); JSONObject rsJsonObject = new JSONObject();
            // Rs2Json gives one JSON object per row, keyed by the column aliases of the select
            // list.
            rsJsonArr = Rs2Json.convertToJSON(rs);
            rs.close();

            int i;
            int RecordCount;

            JSONObject resultResources;
            JSONArray resultData = new JSONArray();
            // The count includes the duplicate rows caused by multiple group memberships.
            RecordCount = rsJsonArr.length();

            for (i=0; i<rsJsonArr.length(); i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);
                resultResources = new JSONObject();
                // The staff code is used as the resource id, which is the same value the other
                // endpoints take as resource_lid.
                resultResources.put("RESOURCE_LID", rsJsonObject.optString("codigo"));
                // The first and second names come from the SQL regex split, not from Java.
                resultResources.put("RESOURCE_FIRST_NAME", rsJsonObject.optString("first_name"));
                // If the name has no capitalised first word, this holds the full name, as the
                // regex example above shows.
                resultResources.put("RESOURCE_SECOND_NAME", rsJsonObject.optString("second_name"));
                resultResources.put("RESOURCE_MOBILE_PHONE", rsJsonObject.optString("telefone"));
                // The e-mail is passed on exactly as stored.
                resultResources.put("RESOURCE_EMAIL", rsJsonObject.optString("correioeletronico"));
                // cnpjcpf was already reduced to digits in the SQL, so punctuation stored in the
                // database is not sent.
                resultResources.put("RESOURCE_ID_NUMBER", rsJsonObject.optString("cnpjcpf"));
                resultResources.put("RESOURCE_NOTICE", rsJsonObject.optString("notice"));
                resultResources.put("WEB_ENABLED", rsJsonObject.optString("web_enabled"));
                resultData.put(resultResources);
            }

            // Prepare Result
            outputJsonObjResult.put("result","OK");
            outputJsonObjResult.put("return", resultData);
            // msg reports the number of mapped rows, for example "RecordCount: 3".
            outputJsonObjResult.put("msg", "RecordCount: " + RecordCount);

            // Database Disconnect
            conn.close();

            // Return Result
            return
                (JsonObjValidateAccess.has("Debug") ? (outputJsonObjDebug.toString(4)) : "")
                +Tools.stringToHex(outputJsonObjResult.toString());
        }
        catch (NamingException ex){
            // A lookup failure is recorded for debugging and answered with a result object that
            // carries "ERROR".
            outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            outputJsonObjResult.put("result", "ERROR");
            outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");

            return
                (JsonObjValidateAccess.has("Debug") ? (outputJsonObjDebug.toString(4)) : "")
                    +Tools.stringToHex(outputJsonObjResult.toString());
        }
        catch (SQLException ex){
            // A SQL failure gets the same layout, with the querying message.
            outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            outputJsonObjResult.put("result", "ERROR");
            outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");

            return
                (JsonObjValidateAccess.has("Debug") ? (outputJsonObjDebug.toString(4)) : "")
                    +Tools.stringToHex(outputJsonObjResult.toString());
        }
        finally
        {
          // Runs after each return, so the connection is handed to Tools.closeConnection on every
          // path.
          Tools.closeConnection(conn);
        }
    }

    
     // /API/Prodoctor/getActivities                                /getactivities
// //////////////////////////////   getActivities ///////////////////////////////////     
    @GET
    @Path("/getActivities")
    @Produces("application/json")    
    @RequestMapping("/getactivities")	

    public String getActivities (
          @DefaultValue("") @QueryParam("activity_lid")  String Get_activity_lid
        , @DefaultValue("") @QueryParam("insurance_lid") String Get_insurance_lid
        , @DefaultValue("") @QueryParam("location_lid") String Get_location_lid
        , @DefaultValue("") @QueryParam("resource_lid") String Get_resource_lid
        , @DefaultValue("") @HeaderParam("authorization") String Head_authorization // DecodeBasicAuth
        , @DefaultValue("") @QueryParam("debug") String Get_debug
    ) throws Exception {

        // MethodID becomes "getActivities", which selects the access rule and the parameter file
        // that holds "grupoprocedimento" and "convenio".
        String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();             

        // input: Basic base64(login:senha) -> output: login -> Get_login  senha -> Get_senha
        String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        String[] authParts = decodedAuth.split(":", 2);
        String Get_login = authParts[0];
        String Get_senha = (authParts.length > 1 ? authParts[1] : "");
        
// // INPUT PARAMETERS ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put("login", Get_login);
        aux2_inputJsonObj.put("senha", Get_senha);
        aux1_inputJsonObj.put("auth", aux2_inputJsonObj );        
        aux2_inputJsonObj = new JSONObject();

        // All four ids are kept as strings, so the filter step can tell an absent value ("") from
        // a given one.
        aux2_inputJsonObj.put("activity_lid", Get_activity_lid);
        aux2_inputJsonObj.put("insurance_lid", Get_insurance_lid);
        aux2_inputJsonObj.put("location_lid", Get_location_lid);
        aux2_inputJsonObj.put("resource_lid", Get_resource_lid);
        aux1_inputJsonObj.put("data", aux2_inputJsonObj );
        aux1_inputJsonObj.put("debug", Get_debug);
        String inputJsonStr = aux1_inputJsonObj.toString();           
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////                

        JSONObject outputJsonObjResult = new JSONObject();
        JSONObject JsonObjClassParameters = new JSONObject();
        JSONObject JsonObjMethodParameters = new JSONObject();
        JSONObject JsonObjValidateFilters = new JSONObject();
        JSONObject outputJsonObjDebug = new JSONObject();

        // Validate Access        
        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));
        // An access failure returns at once, as readable JSON.
        if( JsonObjValidateAccess.has("Error")) {
            return JsonObjValidateAccess.toString(4);
        }                    
        outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
        
        JSONObject inputJsonObj = new JSONObject(inputJsonStr);
        
        // Parameters LOAD
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
        outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
        if( JsonObjClassParameters.has("Error")) { 
            return JsonObjClassParameters.toString(4);
        }
        
        // This method's parameter file supplies the "grupoprocedimento" and "convenio" lists used
        // in the SQL.
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
        outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);        
        if( JsonObjMethodParameters.has("Error")) {
            System.out.println(JsonObjMethodParameters.toString(4));        
            return JsonObjMethodParameters.toString(4);
        }                
        
        // Filters validations
        String aux_filter = null;
        String aux_filter_value = null;
        String aux_filter_name = null;
        
        // The filters are checked in this order: activity, insurance, resource, location.
        JSONObject jData = inputJsonObj.getJSONObject("data");
        
        try {

            // activity_lid has the form table_procedure, for example "2_10101012", which is why
            // its character rule is wider than the digits-only ids.
            aux_filter_name = "activity_lid";        
            if( !jData.get(aux_filter_name).toString().isEmpty()){
                aux_filter_value = jData.get(aux_filter_name).toString();
                // Digits go first, then \w removes the ASCII letters, digits and underscores that
                // remain. "2_10101012" ends up empty and passes.
                aux_filter = aux_filter_value.replaceAll("\\d+", "");  
                // After the letter step, only '*', '-', '.', '\' and '/' are removed as well. "2
                // 10" keeps its space and is flagged.
                aux_filter =  aux_filter.replaceAll("\\w", "");
                aux_filter =  aux_filter.replaceAll("\\*", "");
                aux_filter =  aux_filter.replaceAll("\\_", "");
                aux_filter =  aux_filter.replaceAll("\\-", "");
                aux_filter =  aux_filter.replaceAll("\\.", "");
                aux_filter =  aux_filter.replaceAll("\\\\", "");
                aux_filter =  aux_filter.replaceAll("\\/", "");
                // The raw value is recorded before the error test, so the report shows what was
                // rejected.
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);                
                if( aux_filter.length() > 0 ){
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }
            }else{
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
            }
            
            // insurance_lid must be digits only. It is bound as a parameter below, in the
            // insurance part of the EXISTS block.
            aux_filter_name = "insurance_lid";        
            if( !jData.get(aux_filter_name).toString().isEmpty()){
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", "");  
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
                if( aux_filter.length() > 0 ){
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }
            }else{
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
            }
                        
            // resource_lid must be digits only. When given, it fills two placeholders below.
            aux_filter_name = "resource_lid";        
            if( !jData.get(aux_filter_name).toString().isEmpty()){
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", "");  
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
                if( aux_filter.length() > 0 ){
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }
            }else{
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
            }            

            // location_lid is screened and recorded, but no part of the SQL below uses it.
            aux_filter_name = "location_lid";        
            if( !jData.get(aux_filter_name).toString().isEmpty()){
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", "");  
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
                if( aux_filter.length() > 0 ){
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }
            }else{
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
            }            

        } catch (JSONException ex) {
                // A missing data key sets "Error", and the filter named in the message is the last
                // one whose name was set.
                JsonObjValidateFilters.put("Error", "true");                
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, " ! ERROR VALIDANTING FILTER: "+aux_filter_name);                
        }        
        System.out.println(JsonObjValidateFilters.toString(4));
        // Any error stops the request before the database. The summary key marks the report as
        // failed.
        if( JsonObjValidateFilters.has("Error")) {
            JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
            System.out.println(JsonObjValidateFilters.toString(4));
            return ((JsonObjValidateAccess.has("Debug"))?outputJsonObjDebug.toString(4):JsonObjValidateFilters.toString(4));
        }else{
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
        }
        
        // Kept outside the try so the finally block can hand it to Tools.closeConnection.
        Connection conn = null;
        try {
            Context initContext = new InitialContext();
            Context envContext = (Context)initContext.lookup("java:comp/env");
            DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");
            // After this point, SQLException and NamingException are answered with their own error
            // results below.
            conn = ds.getConnection();

            // Values for the "?" placeholders are collected in the order their conditions are
            // appended. The SQL and this list must grow together, or values would be bound to the
            // wrong placeholders.
            List<String> sqlParams = new ArrayList<>();

// Active procedures from t_procedimentosmedicos, each with its table. A procedure with no
// authorised-execution group gets group code "-1" and the fixed group name from the coalesce.
String sql = "select \n" +
"  pm.codigo   codigo_procedimentomedico,\n" +
"  pm.honorario preco_procedimentomedico,\n" +
"  tp.codigo   codigo_tabelaprocedimento,\n" +
"  tp.nome     nome_tabelaprocedimento,\n" +
"  coalesce(gpm.codigo,'-1')  codigo_grupoprocedimento,\n" +
"  coalesce(gpm.nome,'Não Definido')    nome_grupoprocedimento,\n" +
"  pm.nome     nome_procedimentomedico,\n" +
"  coalesce(pm.inativo,0) inativo \n" +
"from \n" +
"  t_procedimentosmedicos pm \n" +
"  inner join t_tabelasprocedimentos        tp on tp.codigo = pm.tabela \n" +
"  left join t_gruposprocedimentosautorizadosexecutar gpm on gpm.codigo = pm.grupoautorizadoexecutar \n" +
"where   (COALESCE(pm.INATIVO,0) = 0) \n";


 // The per-method "grupoprocedimento" list narrows by execution group, and "0" lets every group
 // pass. A procedure with no group has a null gpm.codigo and only passes with "0".
 sql += (!JsonObjMethodParameters.get("grupoprocedimento").equals("")) ? " and ( gpm.codigo IN ("+JsonObjMethodParameters.get("grupoprocedimento").toString()+") or '"+JsonObjMethodParameters.get("grupoprocedimento").toString()+"' = '0' ) \n" : "";

// Matched against the same "table_procedure" text that ACTIVITY_LID is built from below, so an id
// from this list can be sent back as a filter.
sql += (!Get_activity_lid.isEmpty()) ? "    and concat(tp.codigo,'_',pm.codigo)   = ? \n" : "";
// The value is added right after its placeholder is appended, which keeps the list in placeholder
// order.
if (!Get_activity_lid.isEmpty()) sqlParams.add(Get_activity_lid);


// An activity is kept only if some active insurance allows it. With VALIDACAOEXECUCAO 0, the
// procedure must belong to that insurance's own table. With 1, it must be listed in
// T_CONVENIOSEXECUCAO. With 2, it must not be listed there. The three left joins each match only
// under their own mode.
sql += " -- filtro convenio / medico \n" +
"  and exists (\n" +
"    select 1 \n" +
"      from T_CONVENIOS c0 \n" +
"      left join t_procedimentosmedicos pm0 on c0.VALIDACAOEXECUCAO = 0 and pm0.TABELA = c0.tabela and pm0.codigo = pm.codigo and pm0.TABELA = pm.tabela \n" +
"      left join T_CONVENIOSEXECUCAO ce1 on c0.VALIDACAOEXECUCAO = 1 and ce1.CONVENIO = c0.codigo AND ce1.TABELA = pm.tabela and ce1.procedimento = pm.codigo and ce1.TABELA = pm.tabela\n" +
"      left join T_CONVENIOSEXECUCAO ce2 on c0.VALIDACAOEXECUCAO = 2 and ce2.CONVENIO = c0.codigo AND ce2.tabela = pm.tabela and ce2.procedimento = pm.codigo and ce2.TABELA = pm.tabela\n" +
"      where \n" +
"        (COALESCE(c0.inativo,0)=0) \n" +
"        \n" +
"        -- apenas para filtro convenio\n";
    
 // The per-method "convenio" list limits which insurances may allow the activity, and "0" lets
 // every one count.
 sql += (!JsonObjMethodParameters.get("convenio").equals("")) ? "        and ( c0.codigo IN ("+JsonObjMethodParameters.get("convenio").toString()+") or '"+JsonObjMethodParameters.get("convenio").toString()+"' = '0' ) \n" : "";
   
 // A given insurance_lid means that only that insurance is tested, so the list shows what that
 // insurance allows.
 sql += (!Get_insurance_lid.isEmpty()) ? "        and c0.codigo = ? \n" : "";    
 // The insurance value follows the activity value in the list, matching the order of their
 // placeholders.
 if (!Get_insurance_lid.isEmpty()) sqlParams.add(Get_insurance_lid);

// The OR block applies the rule of each insurance's mode, so insurances in different modes can be
// mixed in one query.
sql += "        -- apenas para filtro convenio  \n" +
"              \n" +
"        and ( ( c0.VALIDACAOEXECUCAO = 0 and pm0.codigo is not null ) or       -- sem restricao no cadastro do convenio\n" +
"              ( c0.VALIDACAOEXECUCAO = 1 and ce1.procedimento is not null ) or -- permissao no cadastro do convenio\n" +
"              ( c0.VALIDACAOEXECUCAO = 2 and ce2.procedimento is  null ) )     -- bloqueio no cadastro do convenio\n" +
"        \n" +
"        -- apenas para filtro medico\n";

// With a resource_lid, only insurances in which that staff member holds a contract, and who is
// active and takes bookings, can allow the activity.
sql += (!Get_resource_lid.isEmpty()) ? "         and c0.codigo in ( select uc.convenio \n" +
"                             from t_usuariosconvenios uc \n" +
"                             inner join t_usuarios uu on uu.codigo = uc.usuario and (COALESCE(uu.INATIVO,0) = 0) and \n" +
"                                uu.ATIVARAGENDACONSULTAS = 1 \n" +
"                             where uc.usuario = ? and uc.numerocontrato is not null ) \n" : "";
// First of the two values for resource_lid. It belongs to the placeholder inside the insurance
// subquery.
if (!Get_resource_lid.isEmpty()) sqlParams.add(Get_resource_lid);

// Closes the EXISTS subquery, so the resource group check below is a separate condition on the
// outer procedure.
sql += "        -- apenas para filtro medico\n" +
"  ) -- exists      \n" +
" -- filtro convenio / medico\n";

// If the staff member's verificarprocedimentos is 0 or null, any procedure passes. Otherwise the
// procedure's group must be one the member has with executar '1'. A member who has checking on and
// no such rows drops every activity.
sql += (!Get_resource_lid.isEmpty()) ? "  -- filtro Grupo Procedimento / medico\n" +
"  and exists ( \n" +
"    select 1 \n" +
"    from t_usuarios u3 \n" +
"    left join t_usuariosgruposprocedimentos ugp3 \n" +
"       on ugp3.usuario = u3.codigo \n" +
"      and ugp3.executar = '1'\n" +
"    where \n" +
"      u3.codigo = ? \n" +
"      and (    coalesce(u3.verificarprocedimentos,0) = 0 \n" +
"            or pm.grupoautorizadoexecutar = ugp3.grupoprocedimento \n" +
"          )\n" +
"    )\n" +
" -- filtro Grupo Procedimento / medico \n" : "";        

// Second value for resource_lid, for the placeholder in the group check. The same id is bound
// twice because it appears twice in the SQL.
if (!Get_resource_lid.isEmpty()) sqlParams.add(Get_resource_lid);

// The limit is still written into the SQL text from the class file, not bound.
sql += (!JsonObjClassParameters.get("max_return").equals("")) ? " limit "+JsonObjClassParameters.get("max_return").toString() : "";
sql += "\n";


            System.out.println(sql);
            // This endpoint binds its request values as parameters, while the configured lists
            // above are written into the SQL text.
            PreparedStatement statement = conn.prepareStatement(sql);
            for (int p = 0; p < sqlParams.size(); p++) {
                // JDBC indexes start at 1, so list item p goes to placeholder p + 1. Types.OTHER
                // keeps each value from being sent as a typed string, so the SQL's own comparison
                // decides how the value is read.
                statement.setObject(p + 1, sqlParams.get(p), Types.OTHER);
            }
            // The prepared statement runs with the values bound above.
            ResultSet rs = statement.executeQuery();
            JSONArray rsJsonArr = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();
            // Each element is a JSON object keyed by the aliases of the select list, such as
            // codigo_tabelaprocedimento.
            rsJsonArr = Rs2Json.convertToJSON(rs);
            rs.close();

            
                // Lets normalize the output
                JSONArray resultData = new JSONArray();

                // The count is the number of procedure rows returned, after the limit.
                int RecordCount = rsJsonArr.length(); 
                
                for (int i = 0; i < rsJsonArr.length(); i++) {
                    rsJsonObject = rsJsonArr.getJSONObject(i);

                    JSONObject resultActivities = new JSONObject();
                    // Table "2" and procedure "10101012" give "2_10101012", the same form that the
                    // activity_lid filter and appointment booking expect.
                    resultActivities.put("ACTIVITY_LID", rsJsonObject.optString("codigo_tabelaprocedimento")+"_"+rsJsonObject.optString("codigo_procedimentomedico") );
                    resultActivities.put("ACTIVITY_NAME", rsJsonObject.optString("nome_procedimentomedico"));
                    // "-1" marks a procedure without a group, because of the coalesce in the SQL.
                    resultActivities.put("ACTIVITY_GROUP_LID", rsJsonObject.optString("codigo_grupoprocedimento"));
                    resultActivities.put("ACTIVITY_GROUP_NAME", rsJsonObject.optString("nome_grupoprocedimento"));
                    // optString with an empty key finds no column and gives "", so duration,
                    // notice and preparation are sent as empty strings.
                    resultActivities.put("ACTIVITY_DURATION", rsJsonObject.optString(""));
                    // The price is the procedure's honorario value, passed on as text.
                    resultActivities.put("ACTIVITY_PRICE", rsJsonObject.optString("preco_procedimentomedico"));
                    resultActivities.put("ACTIVITY_NOTICE", rsJsonObject.optString(""));
                    resultActivities.put("ACTIVITY_PREPARATION", rsJsonObject.optString(""));
                    resultActivities.put("WEB_ENABLED", rsJsonObject.optString("web_enabled"));
                    
                    resultData.put(resultActivities);
                }// FOR
                
                // Same result layout as the other list endpoints.
                outputJsonObjResult.put("result", "OK");
                outputJsonObjResult.put("return", resultData);
                outputJsonObjResult.put("msg", "RecordCount: "+RecordCount);      

            conn.close();
            // The debug text, when requested, is placed in front of the processed result.
            return ((JsonObjValidateAccess.has("Debug"))?outputJsonObjDebug.toString(4):"") 
                    +  Tools.stringToHex(outputJsonObjResult.toString());

        } catch(NamingException ex) {
            // The JNDI failure is logged and answered with an error result.
            outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");            
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);            
            outputJsonObjResult.put("result", "ERROR");
            outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
            return ((JsonObjValidateAccess.has("Debug"))?outputJsonObjDebug.toString(4):"") 
                    +  Tools.stringToHex(outputJsonObjResult.toString());
            
        } catch(SQLException ex) {
            // SQL failures, including errors when binding a value, are answered here.
            outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");                        
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            outputJsonObjResult.put("result", "ERROR");
            outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
            return ((JsonObjValidateAccess.has("Debug"))?outputJsonObjDebug.toString(4):"") 
                    +  Tools.stringToHex(outputJsonObjResult.toString());
        }
        finally
        {
          // Runs after each return above.
          Tools.closeConnection(conn);
        }
    }// FUNCTION

// //////////////////////////////   getActivities ///////////////////////////////////                 
  

    /**
     * Get User
     *
     */
    @Path( "/getUsers" )
    @GET
    @Produces( MediaType.APPLICATION_JSON )
    public String getUsers(
        @DefaultValue( "" ) @QueryParam( "user_lid" )             String Get_user_lid,
        @DefaultValue( "" ) @QueryParam( "user_id_number" )       String Get_user_id_number,
        @DefaultValue( "" ) @QueryParam( "user_first_name" )      String Get_user_first_name,
        @DefaultValue( "" ) @QueryParam( "user_date_of_birth" )   String Get_user_date_of_birth,
        @DefaultValue( "" ) @QueryParam( "insurance_lid" )           String Get_insurance_lid,

        @DefaultValue( "" ) @HeaderParam( "authorization" )       String Head_authorization,
        @DefaultValue( "" ) @QueryParam( "debug" )                String Get_debug
        ) throws Exception {

        // MethodID is "getUsers", which keys the access rule and the per-method parameter file.
        String MethodID =  new Object() {}.getClass().getEnclosingMethod().getName();  //"getUsers"

        // Decodificar valores do HEADER
        String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        // Split into at most two parts, so the first colon separates login from senha.
        String[] authParts = decodedAuth.split(":", 2);

        String Get_login = authParts[0];
        String Get_senha = (authParts.length > 1 ? authParts[1] : "");
        
        // -------- Converter para Objeto JSON -----------

        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();

        aux2_inputJsonObj.put( "login", Get_login );
        aux2_inputJsonObj.put( "senha", Get_senha );
        aux1_inputJsonObj.put( "auth", aux2_inputJsonObj );

        aux2_inputJsonObj = new JSONObject();
        // Five lookup values go into the data object as received, so an empty one reads as "Not
        // Set" below.
        aux2_inputJsonObj.put( "user_lid"              , Get_user_lid              );
        aux2_inputJsonObj.put( "user_id_number"        , Get_user_id_number        );
        aux2_inputJsonObj.put( "user_first_name"       , Get_user_first_name       );
        aux2_inputJsonObj.put( "user_date_of_birth"    , Get_user_date_of_birth    );
        aux2_inputJsonObj.put( "insurance_lid"         , Get_insurance_lid         );
        aux1_inputJsonObj.put( "data"                  , aux2_inputJsonObj         );
        
        aux1_inputJsonObj.put( "debug"                 , Get_debug                );
        String inputJsonStr = aux1_inputJsonObj.toString();

        JSONObject outputJsonObjResult          = new JSONObject();
        JSONObject JsonObjClassParameters       = new JSONObject();
        JSONObject JsonObjMethodParameters      = new JSONObject();
        JSONObject JsonObjValidateFilters       = new JSONObject();
        JSONObject outputJsonObjDebug           = new JSONObject();

        // -------- Check authentication & authorization -----------
        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
        // Access is checked before the class file is loaded, so a refused request reads no
        // parameter file at all.
        if (JsonObjValidateAccess.has("Error"))
            {
            return JsonObjValidateAccess.toString(4);
            }
        outputJsonObjDebug.put( "ValidateAccess" , JsonObjValidateAccess );

        JSONObject inputJsonObj = new JSONObject(inputJsonStr);



        // -------- Load parameters from file -----------
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
        // "empresa" and "max_return" from this class file are used in the patient query.
        outputJsonObjDebug.put( "ClassParameters" , JsonObjClassParameters );

        if (JsonObjClassParameters.has("Error"))
            {
            return JsonObjClassParameters.toString(4);
            }
        // The per-method file is loaded, and its content appears only in the debug output.
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
        outputJsonObjDebug.put( "MethodParameters" , JsonObjMethodParameters );

        if (JsonObjClassParameters.has("Error"))
            {
            System.out.println(JsonObjClassParameters.toString(4));
            return JsonObjClassParameters.toString(4);
            }
 
        String aux_filter = null;
        String aux_filter_value = null;
        String aux_filter_name = null;
        // **********************************************************************************************************
        // ******************************** BEGIN - MANDATORY SECTION OF CODE ***************************************
        // ****************************************(DO NOT CHANGE)***************************************************
        // --- Valida filtros de entrada (invalid characters) -----
        // ***************************************(MUST BE CHANGED)**************************************************
        JSONObject jData = inputJsonObj.getJSONObject("data");
        // Checked in the order user_lid, user_id_number, insurance_lid, user_date_of_birth,
        // user_first_name. Each one writes its own keys, so the report shows every failure, not
        // only the first.
        try {
            // The patient code must be digits only because it is written straight into the SQL.
            aux_filter_name = "user_lid";
            if (!(jData.get(aux_filter_name).toString().isEmpty())){
                aux_filter_value = jData.get(aux_filter_name).toString();
                // "105" leaves "" and passes, while "10-5" leaves "-" and fails.
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put( "Filter " + aux_filter_name , aux_filter_value  );
                if (aux_filter.length()>0) {
                    JsonObjValidateFilters.put( "Error" , "true"  );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , "Invalid Characters" );
                    }
                } else {
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" ); 
                }

            // user_id_number must be plain digits, such as an unformatted document number. The SQL
            // compares it with the stored cpf after that is also reduced to digits.
            aux_filter_name = "user_id_number";
            if (!(jData.get(aux_filter_name).toString().isEmpty())){
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put( "Filter " + aux_filter_name , aux_filter_value  );
                if (aux_filter.length()>0) {
                    JsonObjValidateFilters.put( "Error" , "true"  );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , "Invalid Characters" );
                    }
                } else {
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" ); 
                }

            // insurance_lid must be digits only. It is written into two conditions below.
            aux_filter_name = "insurance_lid";
            if (!(jData.get(aux_filter_name).toString().isEmpty())){
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put( "Filter " + aux_filter_name , aux_filter_value  );
                if (aux_filter.length()>0) {
                    JsonObjValidateFilters.put( "Error" , "true"  );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , "Invalid Characters" );
                    }
                } else {
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" ); 
                }

            // The date check runs in two steps: first the characters, then a real calendar check.
            aux_filter_name = "user_date_of_birth";
            if (!(jData.get(aux_filter_name).toString().isEmpty())){
                aux_filter_value = jData.get(aux_filter_name).toString();
                // Digits are removed first, so a value of the form "dd/MM/yyyy" leaves only
                // slashes.
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                // Removing slashes leaves "" for a well-formed value. Any letter or dash fails as
                // "Invalid Characters".
                aux_filter = aux_filter.replaceAll("\\/","");
                JsonObjValidateFilters.put( "Filter " + aux_filter_name , aux_filter_value  );
                if (aux_filter.length()>0) {
                    JsonObjValidateFilters.put( "Error" , "true"  );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , "Invalid Characters" );
                    } else {
                        // Only values made of digits and slashes reach Tools.isDateValid with the
                        // pattern "dd/MM/yyyy", and a value it refuses is reported as "Invalid
                        // Date".
                        if (!(Tools.isDateValid(aux_filter_value, "dd/MM/yyyy"))) {
                                JsonObjValidateFilters.put( "Error" , "true"  );
                                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , "Invalid Date" );
                            }
                        }
                } else {
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" ); 
                }

            // The first-name check uses \w, which in Java matches only ASCII letters, digits and
            // '_'. "Abc" passes, while "Ábc" or "Ab c" leaves a character and fails.
            aux_filter_name = "user_first_name";
            if (!(jData.get(aux_filter_name).toString().isEmpty())){
                aux_filter_value = jData.get(aux_filter_name).toString();
                // \w+ removes whole runs of word characters at once, so only the non-word
                // characters are left to test.
                aux_filter = aux_filter_value.replaceAll("\\w+","");
                JsonObjValidateFilters.put( "Filter " + aux_filter_name , aux_filter_value  );
                if (aux_filter.length()>0) {
                    JsonObjValidateFilters.put( "Error" , "true"  );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , "Invalid Characters" );
                    }
                } else {
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" ); 
                }
        } catch (JSONException ex) {
                    // A missing key in the data object marks the request failed and names the
                    // filter that was being read.
                    JsonObjValidateFilters.put( "Error" , "true"  );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , " ! ERROR VALIDANTING FILTER: " + aux_filter_name );
        }
        System.out.println(JsonObjValidateFilters.toString(4));

        // Any failed filter ends the request before the database is used.
        if (JsonObjValidateFilters.has("Error"))
            {
            JsonObjValidateFilters.put( "Validate Filters" , " ! ERROR VALIDANTING FILTERS" );
            outputJsonObjDebug.put( "ValidateFilters" , JsonObjValidateFilters );
            System.out.println(JsonObjValidateFilters.toString(4));
            return JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): JsonObjValidateFilters.toString(4);
        } else {
            outputJsonObjDebug.put( "ValidateFilters" , JsonObjValidateFilters );
        }
        // ****************************************(DO NOT CHANGE)***************************************************
        // ******************************* END - MANDATORY SECTION OF CODE ******************************************
        // **********************************************************************************************************

        // --------  CODE FROM HERE ----------------------------

        Connection conn = null;
        // From here, NamingException and SQLException get their own error results below.
        try {
            Context initContext = new InitialContext();
            Context envContext = (Context) initContext.lookup("java:comp/env");
            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");
            conn = ds.getConnection();
            // A plain Statement runs the text, so the checked values are written into the SQL.
            Statement statement = conn.createStatement();

            // ***************************************(MUST BE CHANGED)**************************************************
            String sql  = "";
            // The statement is built one line at a time. Each line ends with a comma or newline so
            // the parts join into valid SQL.
            sql += "select \n";
            sql += "  p.codigo,\n";
            // The same name split as the resource list: everything after the first space is cut to
            // form first_name.
            sql += "  regexp_replace(p.nome, ' .*$', '') first_name,\n";
            // second_name drops a leading capitalised word and its space. A name that starts
            // lowercase is kept whole.
            sql += "  regexp_replace(p.nome, '^([A-Z][[:alpha:]]+ )', '') second_name,\n";
            // The birth date is formatted as DD/MM/YYYY, the same form the user_date_of_birth
            // filter accepts.
            sql += "  to_char(p.datanascimento,'DD/MM/YYYY') datanascimento,\n";
            sql += "  p.inativo,\n";
            sql += "  p.r_complemento,\n";
            sql += "  p.r_bairro,\n";
            sql += "  p.r_cidade,\n";
            sql += "  r_ic.nome nome_cidade,\n";
            sql += "  p.r_uf,\n";
            sql += "  r_ie.sigla sigla_uf,\n";
            sql += "  p.r_pais,\n";
            sql += "  r_ip.nome nome_pais,\n";
            sql += "  p.r_cep,\n";
            // Street type, street and number are joined with ||, so a null part makes the whole
            // address null.
            sql += "  r_t3tl.nome || ' ' || p.r_logradouro || ', ' || p.r_numero endereco,\n";
            // Each phone column block keeps the phones whose type matches, reduced to digits and
            // joined with spaces. concat skips the nulls from the case arms, and trim removes the
            // outer spaces.
            sql += "trim( concat(\n";
            sql += "  (case when p.tipotelefone_1 = 2 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_2 = 2 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_3 = 2 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_4 = 2 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n"; 
            sql += "  ) ) telefonecelular,\n";
            // Type 3 phones go into telefonecomercial. With matching phones in slots 1 and 3 the
            // value is "x  y", with two spaces, because the separator for the empty slot 2 stays.
            sql += "trim( concat(\n";
            sql += "  (case when p.tipotelefone_1 = 3 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_2 = 3 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_3 = 3 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_4 = 3 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n"; 
            sql += "  ) ) telefonecomercial,\n";
            // Type 13 phones go into telefoneprincipal. addAppointment stores the landline phone
            // with this type, so it comes back here.
            sql += "trim( concat(\n";
            sql += "  (case when p.tipotelefone_1 = 13 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_2 = 13 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_3 = 13 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_4 = 13 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n"; 
            sql += "  ) ) telefoneprincipal,\n";
            sql += "  p.correioeletronico,\n";
            sql += "  p.profissao,\n";
            sql += "  pf.nome nome_profissao,\n";
            sql += "  p.sexo,\n";
            sql += "  sd_sexo.nome nome_sexo,\n";
            // The first letter of the sex domain name is what is sent as USER_GENDER.
            sql += "  left(sd_sexo.nome,1) sigla_sexo,\n";
            sql += "  p.cor,\n";
            sql += "  sd_cor.nome nome_cor,\n";
            sql += "  p.estadocivil,\n";
            sql += "  sd_estc.nome nome_estadocivil,\n";
            // The document numbers are reduced to digits, so stored punctuation is not sent.
            sql += "  regexp_replace(identidade, '\\D', '', 'g') identidade,\n";
            sql += "  regexp_replace(cpf, '\\D', '', 'g') cpf,\n";
            sql += "  p.conveniopadrao,\n";
            sql += "  cpa.nome nome_conveniopadrao,\n";
            sql += "  pc.convenio, \n";
            sql += "  c.nome nome_convenio, \n";
            sql += "  p.observacoes,\n";
            sql += "  p.cartaonacionalsaude,\n";
            sql += "  p.responsavellegal,\n";
            sql += "  sd_resp.nome nome_responsavellegal,\n";
            // codigo_empresa comes from the company join below and becomes LOCATION_LID.
            sql += "  sms,  e.codigo codigo_empresa \n";
            sql += "from t_pacientes p\n";
            sql += "  left join tiss3_tipologradouro r_t3tl on r_t3tl.codigo = p.r_tipologradouro\n";
            sql += "  left join ibge_cidades r_ic on r_ic.codigo = p.r_cidade\n";
            sql += "  left join ibge_estados r_ie on r_ie.codigo = p.r_uf\n";
            sql += "  left join ibge_paises  r_ip on r_ip.codigo = p.r_pais\n";
            sql += "  left join t_convenios cpa   on cpa.codigo = p.conveniopadrao\n";
            // The subquery turns convenio_1, convenio_2 and convenio_3 into one row each. A
            // patient with two non-null insurances therefore appears twice, once per insurance.
            sql += "  left join ( SELECT codigo as paciente, \n";
            sql += "                --unnest(array['convenio_1','convenio_2','convenio_3']) AS colname, \n";
            // Unnesting the three columns keeps their order, and the join below drops the null
            // slots.
            sql += "                unnest(array[convenio_1, convenio_2, convenio_3]) AS convenio \n";
            sql += "              FROM t_pacientes ) pc on pc.paciente = p.codigo and pc.convenio is not null \n";
            sql += "  left join t_convenios c     on c.codigo   = pc.convenio \n";
            sql += "  left join tiss3_tipologradouro c_t3tl on c_t3tl.codigo = p.c_tipologradouro \n";
            sql += "  left join ibge_cidades c_ic on c_ic.codigo = p.c_cidade \n";
            sql += "  left join ibge_estados c_ie on c_ie.codigo = p.c_uf \n";
            sql += "  left join ibge_paises  c_ip on c_ip.codigo = p.c_pais \n";
            sql += "  left join t_profissoes pf   on pf.codigo = p.profissao \n";
            sql += "  left join sys_dominios sd_sexo on sd_sexo.tipo = 2  and sd_sexo.codigo = p.sexo \n";
            sql += "  left join sys_dominios sd_cor  on sd_cor.tipo  = 3  and sd_cor.codigo  = p.cor \n";
            sql += "  left join sys_dominios sd_estc on sd_estc.tipo = 4  and sd_estc.codigo = p.estadocivil \n";
            sql += "  left join sys_dominios sd_esco on sd_esco.tipo = 6  and sd_esco.codigo = p.escolaridade \n";
            sql += "  left join sys_dominios sd_resp on sd_resp.tipo = 20 and sd_resp.codigo = p.responsavellegal \n";
            // The join on 1=1 pairs every patient row with every company row, so the empresa rule
            // below decides which companies multiply the result.
            sql += "  left join t_empresas e on 1=1 \n";
            // "where 1=1" lets each optional condition below start with "and".
            sql += "where 1=1 \n";
            // "empresa" "2" keeps company 2 only, and "0" keeps every company, which repeats each
            // patient row once per company.
            sql += (!(JsonObjClassParameters.get("empresa").equals("")))? " and ( e.codigo IN (" + JsonObjClassParameters.get("empresa").toString() +  ") or '" + JsonObjClassParameters.get("empresa").toString() +  "' = '0' ) \n":"";
            // The patient code is written in as a number, so only digits reach the SQL.
            sql += (!(Get_user_lid.isEmpty()))               ? "    and p.codigo  =  "  + Get_user_lid                       + "  \n"   :"";
            // Both sides are digits only: the stored cpf is cleaned by regexp_replace, and the
            // request value was checked to be digits.
            sql += (!(Get_user_id_number.isEmpty()))         ? "    and regexp_replace(cpf, '\\D', '', 'g')  = '" + Get_user_id_number  + "' \n"   :"";
            // The patient must list the insurance in one of the three slots.
            sql += (!(Get_insurance_lid.isEmpty()))          ? "    and " + Get_insurance_lid + " IN (p.convenio_1,p.convenio_2,p.convenio_3) \n"        :"";
            // This narrows the unnested convenio column to the same insurance, so only that
            // insurance's row remains for the patient.
            sql += (!(Get_insurance_lid.isEmpty()))          ? "    and convenio = " + Get_insurance_lid + " \n"        :"";
            // The first-name match ignores case and compares only the first word of the stored
            // name, so "abc" finds "Abc Def".
            sql += (!(Get_user_first_name.isEmpty()))        ? "    and upper(regexp_replace(p.nome, ' .*$', '')) = upper('" + Get_user_first_name + "') \n" :"";
            // The date text checked above is cast to a date inside the SQL.
            sql += (!(Get_user_date_of_birth.isEmpty()))     ? "    and datanascimento = '"   + Get_user_date_of_birth + "'::date \n"                        :"";
            // The limit applies after the patient, insurance and company multiplications, so it
            // counts rows, not distinct patients.
            sql += (!(JsonObjClassParameters.get("max_return").equals("")))? " limit " + JsonObjClassParameters.get("max_return").toString() :"";
            sql += "\n";
            // ****************************************(DO NOT CHANGE)***************************************************
            // ******************************** BEGIN - MANDATORY SECTION OF CODE ***************************************
            // ***************************************(MUST BE CHANGED)**************************************************
            
            System.out.println(sql);
            // Runs the query. A database error is answered by the SQLException branch.
            ResultSet rs=statement.executeQuery(sql);

            // ****************************************(DO NOT CHANGE)***************************************************
            // ******************************** BEGIN - MANDATORY SECTION OF CODE ***************************************
            // **********************************************************************************************************

            // Convert rs to array of JSON objects
            JSONArray rsJsonArr     = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();
            // Each row becomes an object keyed by the column aliases, read below with optString.
            rsJsonArr = Rs2Json.convertToJSON(rs);
            rs.close();

            // ****************************************(DO NOT CHANGE)***************************************************
            // ******************************* END - MANDATORY SECTION OF CODE ******************************************
            // **********************************************************************************************************



            // ***************************************(MUST BE CHANGED)**************************************************
            JSONArray resultData = new JSONArray();
            // RecordCount counts rows, including the repeats per insurance and per company.
            int RecordCount = rsJsonArr.length();

            for (int i = 0 ; i < rsJsonArr.length() ; i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);
                JSONObject resultUsers = new JSONObject();
                // The insurance of this row comes from the unnested convenio, so it may differ
                // between two rows of the same patient.
                resultUsers.put( "INSURANCE_LID"            , rsJsonObject.optString( "convenio"              ) );
                // The company code from the 1=1 join tells the repeated rows apart.
                resultUsers.put( "LOCATION_LID"             , rsJsonObject.optString( "codigo_empresa"        ) );
                resultUsers.put( "USER_LID"                 , rsJsonObject.optString( "codigo"                ) );
                resultUsers.put( "USER_FIRST_NAME"          , rsJsonObject.optString( "first_name"            ) );
                resultUsers.put( "USER_SECOND_NAME"         , rsJsonObject.optString( "second_name"           ) );
                // Empty keys yield "", so the third name and the three preference fields are sent
                // empty.
                resultUsers.put( "USER_THIRD_NAME"          , rsJsonObject.optString( ""                      ) );
                resultUsers.put( "USER_ID_NUMBER"           , rsJsonObject.optString( "cpf"                   ) );
                // The landline field takes the type 13 phones and the mobile field the type 2
                // phones, the same pairing that addAppointment uses when it stores them.
                resultUsers.put( "USER_LANDLINE_PHONE"      , rsJsonObject.optString( "telefoneprincipal"     ) );
                resultUsers.put( "USER_MOBILE_PHONE"        , rsJsonObject.optString( "telefonecelular"       ) );
                resultUsers.put( "USER_WORK_PHONE"          , rsJsonObject.optString( "telefonecomercial"     ) );
                resultUsers.put( "USER_EMAIL"               , rsJsonObject.optString( "correioeletronico"     ) );
                // Already formatted as DD/MM/YYYY by the SQL.
                resultUsers.put( "USER_DATE_OF_BIRTH"       , rsJsonObject.optString( "datanascimento"        ) );
                // Gives the one-letter form built in the SQL, not the sex code.
                resultUsers.put( "USER_GENDER"              , rsJsonObject.optString( "sigla_sexo"            ) );
                resultUsers.put( "COMMUNICATION_PREFERENCES", rsJsonObject.optString( ""                      ) );
                resultUsers.put( "USER_PRIVACY"             , rsJsonObject.optString( ""                      ) );
                resultUsers.put( "USER_PRIVACY_PROMOTIONS"  , rsJsonObject.optString( ""                      ) );
                resultData.put(resultUsers);
                }

            // ****************************************(DO NOT CHANGE)***************************************************
            // ******************************** BEGIN - MANDATORY SECTION OF CODE ***************************************
            // **********************************************************************************************************
            outputJsonObjResult.put( "result" , "OK" );
            // The patient list goes under "return", and the count goes into msg.
            outputJsonObjResult.put( "return" , resultData );
            outputJsonObjResult.put( "msg" , "RecordCount: " + RecordCount );

            conn.close();
            System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
            // The result passes through Tools.stringToHex, with the debug text in front when
            // requested.
            return ((JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): "")) + Tools.stringToHex(outputJsonObjResult.toString());
        } catch (NamingException ex) {
            // A JNDI failure is answered with an error result in the same layout.
            outputJsonObjDebug.put( "Query Result" , " ! ERROR PREPARING TO QUERY" );
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            outputJsonObjResult.put( "result" , "ERROR" );
            outputJsonObjResult.put( "msg" , "Query Result : ! ERROR PREPARING TO QUERY" );
            return ((JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): "")) + Tools.stringToHex(outputJsonObjResult.toString());
        } catch (SQLException ex) {
            outputJsonObjDebug.put( "Query Result" , " ! ERROR QUERYING RESULT" );
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            outputJsonObjResult.put( "result" , "ERROR" );
            outputJsonObjResult.put( "msg" , "Query Result : ! ERROR QUERYING RESULT" );
            return ((JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): "")) + Tools.stringToHex(outputJsonObjResult.toString());
        }
        finally
        {
          // Runs after every return above.
          Tools.closeConnection(conn);
        }
        }


    /**
     * Lists booked appointments from t_agendaconsultas with patient, staff, procedure, insurance
     * and status data. Optional filters cover ids, a date and time window and the creation
     * timestamp.
     */
    @Path("/getAppointments")
    @GET
    @Produces("application/json")
    public String getAppointments(
            @DefaultValue("")   @QueryParam("location_lid")             String Get_location_lid,
            @DefaultValue("")   @QueryParam("insurance_lid")            String Get_insurance_lid,
            @DefaultValue("")   @QueryParam("activity_lid")             String Get_activity_lid,
            @DefaultValue("")   @QueryParam("resource_lid")             String Get_resource_lid,
            @DefaultValue("")   @QueryParam("user_lid")                 String Get_user_lid,
            @DefaultValue("")   @QueryParam("app_lid")                  String Get_app_lid,
            @DefaultValue("")   @QueryParam("start_date")               String Get_start_date,
            @DefaultValue("")   @QueryParam("start_time")               String Get_start_time,
            @DefaultValue("")   @QueryParam("end_date")                 String Get_end_date,
            @DefaultValue("")   @QueryParam("end_time")                 String Get_end_time,
            @DefaultValue("")   @QueryParam("last_request_timestamp")   String Get_last_request_timestamp,

            @DefaultValue("")   @HeaderParam("authorization")           String Head_authorization,
            @DefaultValue("")   @QueryParam("debug")                    String Get_debug

    ) throws Exception
    {

        //
        // Loading Parameters Based on Get Parameters
        // BASIC Parameters
        //
        String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();

        // The Authorization header is decoded and split at its first ':'. A decoded value without
        // ':' gives an empty senha. A password that itself contains ':' is kept whole.
        String decodedAuth       = Authenticate.DecodeBasicAuth ( Head_authorization );
        String[] authParts      = decodedAuth.split(":", 2);
        String Get_login         = authParts[0];
        String Get_senha         = (authParts.length > 1 ? authParts[1] : "");


        // The data object below carries every query value as a string, so each filter can tell ""
        // (not set) from a given value.
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();

        aux2_inputJsonObj.put("login"                       , Get_login);
        aux2_inputJsonObj.put("senha"                       , Get_senha);
        aux1_inputJsonObj.put("auth"                        , aux2_inputJsonObj);

        aux2_inputJsonObj= new JSONObject();
        // The ids and the date and time values are screened below and then bound as parameters,
        // never written into the SQL text.
        aux2_inputJsonObj.put("location_lid"                , Get_location_lid);
        aux2_inputJsonObj.put("insurance_lid"               , Get_insurance_lid);
        aux2_inputJsonObj.put("activity_lid"                , Get_activity_lid);
        aux2_inputJsonObj.put("resource_lid"                , Get_resource_lid);
        aux2_inputJsonObj.put("user_lid"                    , Get_user_lid);
        aux2_inputJsonObj.put("app_lid"                     , Get_app_lid);
        aux2_inputJsonObj.put("start_date"                  , Get_start_date);
        aux2_inputJsonObj.put("start_time"                  , Get_start_time);
        // last_request_timestamp is compared below with the newest creation entry in the
        // appointment history.
        aux2_inputJsonObj.put("last_request_timestamp"      , Get_last_request_timestamp);
        aux2_inputJsonObj.put("end_date"                    , Get_end_date);
        aux2_inputJsonObj.put("end_time"                    , Get_end_time);
        aux1_inputJsonObj.put("data"                        , aux2_inputJsonObj);
        aux1_inputJsonObj.put("debug"                       , Get_debug);
        String inputJsonStr = aux1_inputJsonObj.toString();


        JSONObject outputJsonObjResult          = new JSONObject();
        JSONObject JsonObjClassParameters       = new JSONObject();
        JSONObject JsonObjMethodParameters      = new JSONObject();
        JSONObject JsonObjValidateFilters       = new JSONObject();
        JSONObject outputJsonObjDebug           = new JSONObject();

        //
        // Validating Authentication Token and Authorization
        //
        JSONObject JsonObjValidateAccess        = new JSONObject( Tools.ValidateAccess ( inputJsonStr, ClassID, MethodID ) );

        // Refused access returns at once. Otherwise the answer is kept for the debug output and
        // for the Debug test at the end.
        if( JsonObjValidateAccess.has("Error")){
            return JsonObjValidateAccess.toString(4);
        } else {
            outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
        }

        // The request is parsed back from the string that was sent to the access check.
        JSONObject inputJsonObj = new JSONObject( inputJsonStr);

        //
        // Loading Parameters from parameters file
        //
        JsonObjClassParameters      = TRestAdmin.LoadParamFile ( ClassID, "Class" );
        outputJsonObjDebug.put("ClassParameters",    JsonObjClassParameters);
        if( JsonObjClassParameters.has("Error")){
            return JsonObjClassParameters.toString(4);
        }

        // This method's file must hold "empresa", whose value is written into the select list as
        // each row's location.
        JsonObjMethodParameters     = TRestAdmin.LoadParamFile ( ClassID, MethodID );
        outputJsonObjDebug.put("MethodParameters",    JsonObjMethodParameters);
        if( JsonObjMethodParameters.has("Error")){
            System.out.println(JsonObjMethodParameters.toString(4));
            return  JsonObjMethodParameters.toString(4);
        }

        //
        // Validating Filter items
        //

        String aux_filter               = null;
        String aux_filter_value         = null;
        String aux_filter_name          = null;

        // The filters are checked in this order: location, insurance, activity, resource, user,
        // appointment, the start and end date and time, and the timestamp.
        JSONObject jData = inputJsonObj.getJSONObject("data");


        try {

            // location_lid is screened, but no SQL condition below uses it.
            aux_filter_name = "location_lid";
            if( !jData.get( aux_filter_name ).toString().isEmpty() ){
                aux_filter_value = jData.get( aux_filter_name ).toString();

                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value );

                if( aux_filter.length() > 0 ){
                    JsonObjValidateFilters.put( "Error", "true" );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Invalid Characters" );
                }
            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set");}

            aux_filter_name = "insurance_lid";
            if( !jData.get( aux_filter_name ).toString().isEmpty() ){
                aux_filter_value = jData.get( aux_filter_name ).toString();

                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value );

                if( aux_filter.length() > 0 ){
                    JsonObjValidateFilters.put( "Error", "true" );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Invalid Characters" );
                }
            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set");}

            // activity_lid is a "table_procedure" pair, so letters, '_', '*', '-', '.', '\' and
            // '/' are tolerated.
            aux_filter_name = "activity_lid";

            if( !jData.get( aux_filter_name ).toString().isEmpty() ) {
                aux_filter_value = jData.get(aux_filter_name).toString();

                // After the digits and \w word characters are gone, only the listed punctuation is
                // removed. Any other leftover character fails.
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
            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" );}

            aux_filter_name = "resource_lid";

            if( !jData.get( aux_filter_name ).toString().isEmpty() ){
                aux_filter_value = jData.get( aux_filter_name ).toString();

                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value );

                if( aux_filter.length() > 0 ){
                    JsonObjValidateFilters.put( "Error", "true" );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Invalid Characters" );
                }
            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" );}

            aux_filter_name = "user_lid";

            if( !jData.get( aux_filter_name ).toString().isEmpty() ){
                aux_filter_value = jData.get( aux_filter_name ).toString();

                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value );

                if( aux_filter.length() > 0 ){
                    JsonObjValidateFilters.put( "Error", "true" );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Invalid Characters" );
                }
            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" );}

            // app_lid has the form date_time_resource, so slashes, colons, dashes, dots and
            // underscores are allowed next to digits.
            aux_filter_name = "app_lid";
            if( !jData.get( aux_filter_name ).toString().isEmpty() ) {

                aux_filter_value = jData.get(aux_filter_name).toString();

                // Every allowed separator is removed in turn. A value built by this endpoint's
                // APP_LID ends up empty.
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                aux_filter = aux_filter.replaceAll("\\_", "");
                aux_filter = aux_filter.replaceAll("\\-", "");
                aux_filter = aux_filter.replaceAll("\\.", "");
                aux_filter = aux_filter.replaceAll("\\:", "");
                aux_filter = aux_filter.replaceAll("\\/", "");

                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);

                if (aux_filter.length() > 0) {
                    JsonObjValidateFilters.put("Error", "true");
                    // The message names the leftover characters, so "12/05_ab" reports "Invalid
                    // Characters : ab".
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters : " + aux_filter);
                }

            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" );}

            // start_date must be dd/MM/yyyy. Characters are checked first, and then the calendar
            // date.
            aux_filter_name = "start_date";
            if( !jData.get( aux_filter_name ).toString().isEmpty() ){

                aux_filter_value = jData.get( aux_filter_name ).toString();

                aux_filter = aux_filter_value.replaceAll("\\d+","");
                aux_filter = aux_filter.replaceAll("\\/","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value );

                // The date test is part of this first condition, so any bad start_date is reported
                // as "Invalid Characters".
                if( aux_filter.length() > 0 || !Tools.isDateValid( aux_filter_value, "dd/MM/yyyy" ) ) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                } else if( !Tools.isDateValid( aux_filter_value, "dd/MM/yyyy" ) ){
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Date");

                }
            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" );}

            // start_time may hold only digits and colons, for example "08:30".
            aux_filter_name = "start_time";
            if( !jData.get( aux_filter_name ).toString().isEmpty() ){
                aux_filter_value = jData.get( aux_filter_name ).toString();

                aux_filter = aux_filter_value.replaceAll("\\d+","");
                aux_filter = aux_filter.replaceAll("\\:","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value );

                if( aux_filter.length() > 0 ) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                } else if( jData.get( "start_date" ).toString().isEmpty() ){
                    JsonObjValidateFilters.put( "Error", "true" );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Missing Start Date" );
                }
            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" );}

            // end_date follows the same two-step check as start_date, and here a bad calendar date
            // is reported as "Invalid Date".
            aux_filter_name = "end_date";
            if( !jData.get( aux_filter_name ).toString().isEmpty() ){

                aux_filter_value = jData.get( aux_filter_name ).toString();

                aux_filter = aux_filter_value.replaceAll("\\d+","");
                aux_filter = aux_filter.replaceAll("\\/","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value );

                if( aux_filter.length() > 0 ) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                } else if( !Tools.isDateValid( aux_filter_value, "dd/MM/yyyy" ) ){
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Date");
                }
            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" );}

            // end_time may hold only digits and colons.
            aux_filter_name = "end_time";
            if( !jData.get( aux_filter_name ).toString().isEmpty() ) {

                aux_filter_value = jData.get( aux_filter_name ).toString();

                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                aux_filter = aux_filter.replaceAll("\\:", "");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value );

                if( aux_filter.length() > 0 ) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                } else if( jData.get( "end_date" ).toString().isEmpty() ){
                    JsonObjValidateFilters.put( "Error", "true" );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Missing End Date" );
                }
            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" );}

            // The timestamp may contain digits, spaces, '-', '.' and ':', the characters of a
            // database timestamp rendered as text.
            aux_filter_name = "last_request_timestamp";
            if( !jData.get( aux_filter_name ).toString().isEmpty() ) {

                aux_filter_value = jData.get( aux_filter_name ).toString();

                // Removing digits, spaces, dashes, dots and colons in turn leaves "" for a
                // well-formed timestamp.
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                aux_filter = aux_filter.replaceAll("\\ ", "");
                aux_filter = aux_filter.replaceAll("\\-", "");
                aux_filter = aux_filter.replaceAll("\\.", "");
                aux_filter = aux_filter.replaceAll("\\:", "");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value );

                if( aux_filter.length() > 0 ) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                }
            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" );}




        } catch ( JSONException ex ){
            JsonObjValidateFilters.put( "Error", "true" );
            JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , " ! ERROR VALIDANTING FILTER: " + aux_filter_name );
        }

        System.out.println(JsonObjValidateFilters.toString(4));

        // Any failure stops the request here, with no connection opened.
        if( JsonObjValidateFilters.has("Error") ){
            JsonObjValidateFilters.put("Validate Filters" , " ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);

            System.out.println(JsonObjValidateFilters.toString(4));
            return JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4);

        } else {
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
        }




        //
        // Starting SQL to query data
        //

        Connection conn = null;
        // NamingException and SQLException are handled below, and both return only the debug
        // object.
        try {
            Context initContext = new InitialContext();
            Context envContext = (Context) initContext.lookup("java:comp/env");

            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");


            // The connection is taken only after every filter has passed.
            conn = ds.getConnection();

            // The method file's "empresa" value is written into the select list, or 1 when it is
            // empty, so every row reports the same location. The history subquery keeps the newest
            // h_datahora of action 2 per date, time and staff member, which is the value that
            // addAppointment writes when it books.
            String sql =   "select \n" +
                    "  ac.convenio,\n" +
                    (!JsonObjMethodParameters.get("empresa").equals("") ? JsonObjMethodParameters.get("empresa").toString() : 1 ) + " empresa, \n" +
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
                    "  coalesce(gpm.nome,'Não Definido')    nome_grupoprocedimento,\n" +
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
                    "  cpa.nome nome_conveniopadrao," +
                    "  hb.usuario as bloqueado \n" +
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
                    "  left join t_usuarios                 u on  u.codigo = ac.usuario and (COALESCE(u.INATIVO,0) = 0) and u.ATIVARAGENDACONSULTAS = 1 \n" +
                    "  left join t_procedimentosmedicos    pm on  pm.tabela = ac.tabela and pm.codigo = ac.codigoprocprincipal and (COALESCE(pm.INATIVO,0) = 0)\n" +
                    "  left join t_gruposprocedimentosautorizadosexecutar gpm on gpm.codigo = pm.grupoautorizadoexecutar \n" +
                    "  left join tiss3_tipologradouro  r_t3tl on  r_t3tl.codigo = p.r_tipologradouro\n" +
                    "  left join ibge_cidades            r_ic on  r_ic.codigo = p.r_cidade\n" +
                    "  left join ibge_estados            r_ie on  r_ie.codigo = p.r_uf\n" +
                    "  left join ibge_paises             r_ip on  r_ip.codigo = p.r_pais\n" +
                    "  left join t_convenios              cpa on  cpa.codigo  = p.conveniopadrao and (COALESCE(cpa.INATIVO,0) = 0)\n" +
                    "  left join t_convenios                c on  c.codigo    = ac.convenio and (COALESCE(c.INATIVO,0) = 0)\n" +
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
                    "    SELECT codigo as usuario,\n" +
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
                    "      FROM t_usuarios " +
                    "      WHERE \n" +
                    "\t\t   (COALESCE(INATIVO,0) = 0) \n" +
                    "        and ATIVARAGENDACONSULTAS = 1 \n" +
                    " ) ua \n" +
                    "  on ua.usuario = ac.usuario and ua.diasemana = extract(dow from ac.data)+1 and ac.hora between ua.hora_inicio and ua.hora_fim \n" +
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
                    "where 1=1 \n";

            // Values for the "?" placeholders, in the order their conditions are appended below.
            // The two date bounds add two values each.
            List<String> sqlParams = new ArrayList<String>();

            // Filters by patient code, which is numeroprontuario in the appointment table.
            if (!Get_user_lid.isEmpty()) {
                sql += "    and p.codigo = ? \n";
                sqlParams.add(Get_user_lid);
            }
            // Each branch appends its condition and its value together, so the SQL and the list
            // stay aligned.
            if (!Get_app_lid.isEmpty()) {
                // Built from the same date_time_staff concat as APP_LID below, using u.codigo. u
                // comes from a left join that keeps only active staff who take bookings, so an
                // inactive staff member's appointment gets a null code and cannot match.
                sql += "    and  concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',u.codigo) = ? \n";
                sqlParams.add(Get_app_lid);
            }
            // Filters on the staff member who owns the appointment.
            if (!Get_resource_lid.isEmpty()) {
                sql += "    and ac.usuario = ?  \n";
                sqlParams.add(Get_resource_lid);
            }
            // Filters on the appointment's insurance code.
            if (!Get_insurance_lid.isEmpty()) {
                sql += "    and ac.convenio = ?  \n";
                sqlParams.add(Get_insurance_lid);
            }
            // The pair "table_procedure" must match the appointment's table and main procedure.
            if (!Get_activity_lid.isEmpty()) {
                // Same text form as the ACTIVITY_LID sent in each row.
                sql += "    and  concat(ac.tabela,'_',ac.codigoprocprincipal) = ? \n";
                sqlParams.add(Get_activity_lid);
            }
            // The lower bound is start date plus start time, compared with the appointment's date
            // plus time.
            if (!Get_start_date.isEmpty()) {
                // Two placeholders: the date text, cast to date, and the time text, cast to
                // interval.
                sql += "    and ac.data::date + ac.hora::interval >= ?::date + ?::interval  \n";
                sqlParams.add(Get_start_date);
                // With no start time the bound is 00:01, so an appointment at exactly 00:00 on the
                // start day falls outside it.
                sqlParams.add( (Get_start_time.isEmpty()) ? "00:01" : Get_start_time );
            }
            // The upper bound is end date plus end time, and it is inclusive.
            if (!Get_end_date.isEmpty()) {
                sql += "    and ac.data::date + ac.hora::interval <= ?::date + ?::interval  \n";
                sqlParams.add(Get_end_date);
                // With no end time, the day ends at 23:59, so an appointment at 23:59 still
                // counts.
                sqlParams.add( (Get_end_time.isEmpty()) ? "23:59" : Get_end_time );
            }
            // Keeps appointments whose newest creation entry in the history has exactly this
            // timestamp.
            if (!Get_last_request_timestamp.isEmpty()) {
                // Compares with the max(h_datahora) from the subquery, not with every history row.
                sql += "    and hac.h_datahora = ?  \n";
                sqlParams.add(Get_last_request_timestamp);
            }
            // The limit comes from the class file and is written into the text after all
            // conditions.
            sql += !JsonObjClassParameters.get("max_return").equals("") ? " limit " + JsonObjClassParameters.get("max_return").toString() : "";
            sql += "\n";

            System.out.println(sql);
            // The text is prepared with the placeholders appended above.
            PreparedStatement statement = conn.prepareStatement(sql);
            for (int idx = 0; idx < sqlParams.size(); idx++) {
                // Parameter idx + 1 receives list item idx. Types.OTHER keeps the value from being
                // sent as a typed string, so the SQL casts such as ?::date take effect.
                statement.setObject(idx + 1, sqlParams.get(idx), Types.OTHER);
            }
            ResultSet rs = statement.executeQuery();

            JSONArray rsJsonArr     = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();
            // Rows become JSON objects keyed by the select aliases. Two aliases are repeated,
            // convenio and r_cep.
            rsJsonArr = Rs2Json.convertToJSON(rs);

            rs.close();

            //
            // START mounting final Results
            //

            JSONArray ResultData            = new JSONArray();


            // The count is the number of appointment rows returned.
            int RecordCount = rsJsonArr.length();



            for (int i = 0; i < rsJsonArr.length(); i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);

                JSONObject resultAppointments  = new JSONObject();
                // A date, time and staff member of "DD/MM/YYYY", its hora text and 17 give
                // "DD/MM/YYYY_<hora>_17". deleteAppointment and updateAppointmentStatus look an
                // appointment up by this same id.
                resultAppointments.put("APP_LID",                   rsJsonObject.optString("data") + "_" + rsJsonObject.optString("hora") + "_" + rsJsonObject.optString("usuario") );

                // Status precedence: blocked, attended, not attended, confirmed, otherwise not confirmed
                if(!rsJsonObject.optString("bloqueado").isEmpty()){
                    resultAppointments.put("APP_STATUS",                "Blocked"    );
                } else {
                    // Attendance is tested only when the slot is not blocked, so a blocked time
                    // shows "Blocked" even if compareceu is 1.
                    if(rsJsonObject.optString("compareceu").contentEquals("1")){
                        resultAppointments.put("APP_STATUS",                "Attended"    );
                    } else {
                        // naocompareceu is 1 in the SQL when compareceu is not 1 and the
                        // appointment's date and time are already past.
                        if(rsJsonObject.optString("naocompareceu").contentEquals("1")){
                            resultAppointments.put("APP_STATUS",                "NotAttended"    );
                        } else {
                            // A future appointment shows "Confirmed" only when confirmado is "1".
                            // updateAppointmentStatus writes this column.
                            if(rsJsonObject.optString("confirmado").contentEquals("1")){
                                resultAppointments.put("APP_STATUS",                "Confirmed"    );
                            } else {
                                resultAppointments.put("APP_STATUS",                "NotConfirmed"    );
                            }
                        }
                    }
                }


                // Visit start and end and check-in come from the appointment's own time columns,
                // sent as stored.
                resultAppointments.put("START_VISIT",               rsJsonObject.optString("horaatendimento")      );
                resultAppointments.put("END_VISIT",                 rsJsonObject.optString("horasaida") );
                resultAppointments.put("CHECKEDIN",                 rsJsonObject.optString("horachegada")               );
                resultAppointments.put("APP_START_TIME",            rsJsonObject.optString("hora")      );
                // The end time is the start time plus the duration of the matching schedule
                // period. Without a period, the SQL sum is null.
                resultAppointments.put("APP_END_TIME",              rsJsonObject.optString("hora_fim")                  );
                // The reminder flag is the inverse of naoenviarsms: "1" gives "0" and anything
                // else gives "1". addAppointment stores 0, so new bookings show "1".
                resultAppointments.put("APP_REMINDER",              ( rsJsonObject.optString("naoenviarsms").equals("1") ? "0" : "1" )       );
                resultAppointments.put("NOTES",                     rsJsonObject.optString("anotacoes")                 );
                resultAppointments.put("APP_DATE",                  rsJsonObject.optString("data")                 );
                // Creation time is the newest history entry of action 2 for this slot.
                resultAppointments.put("APP_CREATED",               rsJsonObject.optString("h_datahora")                );
                resultAppointments.put("APP_PRICE",                 rsJsonObject.optString("")                   );
                resultAppointments.put("RESOURCE_LID",              rsJsonObject.optString("usuario")                );
                resultAppointments.put("RESOURCE_NAME",             rsJsonObject.optString("nome_usuario")             );
                // Rebuilt from table and procedure in the same form as the activity list's
                // ACTIVITY_LID.
                resultAppointments.put("ACTIVITY_LID",              rsJsonObject.optString("codigo_tabela_procedimentomedico") + "_" + rsJsonObject.optString("codigo_procedimentomedico")                   );
                resultAppointments.put("ACTIVITY_NAME",             rsJsonObject.optString("nome_procedimentomedico")   );
                resultAppointments.put("ACTIVITY_GROUP_LID",        rsJsonObject.optString("codigo_grupoprocedimento")  );
                resultAppointments.put("ACTIVITY_GROUP_NAME",       rsJsonObject.optString("nome_grupoprocedimento")    );
                resultAppointments.put("INSURANCE_LID",             rsJsonObject.optString("convenio")           );
                resultAppointments.put("INSURANCE_NAME",            rsJsonObject.optString("nome_convenio")         );
                // The configured "empresa" value, the same for every row.
                resultAppointments.put("LOCATION_LID",              rsJsonObject.optString("empresa")                  );
                resultAppointments.put("LOCATION_NAME",             rsJsonObject.optString("nome_empresa")              );
                // The patient code goes under USER_LID, the same id that user_lid filters on.
                resultAppointments.put("USER_LID",                  rsJsonObject.optString("codigo")                 );
                resultAppointments.put("USER_FIRST_NAME",           rsJsonObject.optString("first_name")               );
                resultAppointments.put("USER_SECOND_NAME",          rsJsonObject.optString("second_name")              );
                resultAppointments.put("USER_THIRD_NAME",           rsJsonObject.optString("")               );
                resultAppointments.put("USER_ID_NUMBER",            rsJsonObject.optString("cpf")                );
                // Type 13 phones from the appointment and the patient, cleaned to digits, go here.
                // The mobile and work fields use types 2 and 3.
                resultAppointments.put("USER_LANDLINE_PHONE",       rsJsonObject.optString("telefoneprincipal")              );
                resultAppointments.put("USER_MOBILE_PHONE",         rsJsonObject.optString("telefonecelular")                );
                resultAppointments.put("USER_WORK_PHONE",           rsJsonObject.optString("telefonecomercial")              );
                resultAppointments.put("USER_EMAIL",                rsJsonObject.optString("correioeletronico")               );
                resultAppointments.put("USER_DATE_OF_BIRTH",        rsJsonObject.optString("datanascimento")             );
                resultAppointments.put("USER_PLACE_OF_BIRTH",       rsJsonObject.optString("naturalidade")            );
                resultAppointments.put("USER_ZIP_CODE",             rsJsonObject.optString("r_cep")                  );
                // Unlike the patient list, the full sex domain name is sent here, not its first
                // letter.
                resultAppointments.put("USER_GENDER",               rsJsonObject.optString("nome_sexo")                  );
                resultAppointments.put("COMMUNICATION_PREFERENCES", rsJsonObject.optString("")  );
                resultAppointments.put("USER_PRIVACY",              rsJsonObject.optString("")        );
                resultAppointments.put("USER_PRIVACY_PROMOTIONS",   rsJsonObject.optString("")                   );

                ResultData.put( resultAppointments );
            }

            // Same result layout as the other list endpoints.
            outputJsonObjResult.put("result","OK");
            outputJsonObjResult.put("return",ResultData);
            outputJsonObjResult.put("msg","RecordCount: " + RecordCount);

            // The connection is closed here on success, and by the finally below on errors.
            conn.close();

            // The result passes through Tools.stringToHex, with the debug text in front when
            // requested.
            return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
        } catch (NamingException ex) {
            // On a lookup failure the method returns only the debug object, with no result object.
            outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            // This answer is plain JSON that contains the access answer and both parameter files.
            return outputJsonObjDebug.toString(4);

        } catch (SQLException ex) {
            outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            return outputJsonObjDebug.toString(4);
        }
        finally
        {
          // Runs after every return above.
          Tools.closeConnection(conn);
        }
    }

	
	/**
	 * Computes bookable slots from each staff member's weekly schedule over a window from 14 days
	 * before to 14 days after now. It drops taken slots, holidays and blocked times, and gives one
	 * row per slot, insurance and activity that passes the filters.
	 */
	@Path("/getAvailabilities")
	@GET
	@Produces(MediaType.APPLICATION_JSON )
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
			@DefaultValue("") @QueryParam("debug") String Get_debug
			) throws Exception {
		// MethodID is "getAvailabilities", which selects the parameter file whose "empresa" and
		// "convenio" keys shape the query.
		String MethodID = new Object() {}.getClass().getEnclosingMethod().getName();
		
        // Authorization: Basic base64credentials
        String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        // decodedAuth = username:password
        final String[] authParts = decodedAuth.split(":", 2);
		// The decoded credentials are split at the first ":", so a password may contain ":". A
		// header whose decoded value has no ":" gives an empty senha, which access validation refuses.
		String Get_login = authParts[0];
		String Get_senha = (authParts.length > 1 ? authParts[1] : "");
		
		// convert InputParams to JSON
		JSONObject aux1_inputJsonObj = new JSONObject();
		// aux2 is reused. After "auth" holds the first object, a new object replaces the variable so
		// the "data" object is separate.
		JSONObject aux2_inputJsonObj = new JSONObject();
		aux2_inputJsonObj.put("login",Get_login);
		aux2_inputJsonObj.put("senha",Get_senha);
		aux1_inputJsonObj.put("auth",aux2_inputJsonObj);
		
		// The fresh object receives the request's slot filters, one string each, with "" meaning
		// not set.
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
		
		// ava_results_number is screened and recorded like the other values.
		aux2_inputJsonObj.put("ava_results_number",Get_ava_results_number);
		aux1_inputJsonObj.put("data",aux2_inputJsonObj);
		aux1_inputJsonObj.put("debug",Get_debug);

		// This string is the only input to the access check and the source for inputJsonObj
		// below.
		String inputJsonStr = aux1_inputJsonObj.toString();		
		
		// -------------------------------------------------------------------------------
		
		JSONObject outputJsonObjResult = new JSONObject();
		// These holders are filled in order: access answer, class file, method file, filter
		// report.
		JSONObject JsonObjClassParameters = new JSONObject();
		JSONObject JsonObjMethodParameters = new JSONObject();
		JSONObject JsonObjValidateFilters = new JSONObject();

		// Collects each stage's output, which is returned whole when the request fails or when
		// Debug is set.
		JSONObject outputJsonObjDebug = new JSONObject();

		
		// -------------------------------------------------------------------------------		

		// Validate Login and Password
		JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
		if (JsonObjValidateAccess.has("Error")) {
			return JsonObjValidateAccess.toString(4);
		}else {
			// Levanto o Debug sem apresentar o resultado (Nao Prioritario)
			outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);
		}
		
		// The input is parsed back from the string that was sent to the access check. Every value
		// put above is a String, so the filters below can test toString().isEmpty() without a
		// null or number case.
		JSONObject inputJsonObj = new JSONObject(inputJsonStr);
		// -------------------------------------------------------------------------------
		// Load Class and Method Parameters
		JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
		outputJsonObjDebug.put("ClassParameters",JsonObjClassParameters); 
		if (JsonObjClassParameters.has("Error")) {
			return JsonObjClassParameters.toString(4);
		}
		
		// Loaded with the method name read above, so each endpoint has its own parameter file
		// under the same ClassID.
		JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
		outputJsonObjDebug.put("MethodParameters",JsonObjMethodParameters);

		if (JsonObjMethodParameters.has("Error")) {
			System.out.println(JsonObjMethodParameters.toString(4));
			return JsonObjMethodParameters.toString(4);
		}
		
		// -------------------------------------------------------------------------------
		// Valida os filtros 
		// -------------------------------------------------------------------------------

		String aux_filter = null;
		String aux_filter_value= null;
		String aux_filter_name= null;
		
		// The data object holds only strings, so every check below reads a text value.
		JSONObject jData = inputJsonObj.getJSONObject("data");
		// Every key read in this block was put above. aux_filter_name is set before each read,
		// so the catch can report which filter was being checked when a JSONException was thrown.
		try {
			// location_lid must be digits only.
			aux_filter_name="location_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			
	
			aux_filter_name="insurance_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			// "3_101" passes: the digits go, then \w removes the underscore, leaving "".
			aux_filter_name="activity_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\w","");
				aux_filter = aux_filter.replaceAll("\\*","");
				aux_filter = aux_filter.replaceAll("\\_","");
				aux_filter = aux_filter.replaceAll("\\-","");
				aux_filter = aux_filter.replaceAll("\\.","");
				aux_filter = aux_filter.replaceAll("\\\\","");
				aux_filter = aux_filter.replaceAll("\\/","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			aux_filter_name="resource_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			aux_filter_name="user_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			// The first day of the window must be a real dd/MM/yyyy date.
			aux_filter_name="ava_start_day";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\/","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
				else if (!Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") ) {
					// A value made only of digits and slashes can still be refused by the calendar
					// check, for example a day 31 in a 30-day month.
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Date");
				}
				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
	
			aux_filter_name="ava_end_day";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\/","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
				else if (!Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Date");
				}
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}

			// Start and end times may hold only digits and colons.
			aux_filter_name="ava_start_time";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\:","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			aux_filter_name="ava_end_time";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\:","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			// The daily minimum and maximum times use the same digits-and-colons rule.
			aux_filter_name="ava_min_time";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\:","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			aux_filter_name="ava_max_time";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\:","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			// Digits and colons are removed, so "20" passes and "20a" fails.
			aux_filter_name="ava_results_number";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\:","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			


		}catch (JSONException ex){
			JsonObjValidateFilters.put("Error", "true");
			JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);
		}
		System.out.println(JsonObjValidateFilters.toString(4));

		// A failed filter ends the request with plain JSON, before any database work.
		if (JsonObjValidateFilters.has("Error")) {
			JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);	
			System.out.println(JsonObjValidateFilters.toString(4));
			
			return JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4)  : JsonObjValidateFilters.toString(4);
		}else {
			outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);	
		}
		
		// -------------------------------------------------------------------------------
		// Query
		// -------------------------------------------------------------------------------
		Connection conn=null;
		// Declared outside the try so they stay in scope across the catch and finally blocks.
		Statement statement = null;
		// rs is reassigned inside the try and closed there after conversion.
		ResultSet rs = null;

		try {
			Context initContext = new InitialContext();
			Context envContext  = (Context)initContext.lookup("java:comp/env");
			DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");

			// The connection opens only after every filter has passed.
			conn = ds.getConnection();
			// The SQL generates each day of a 29-day window, from now minus 14 days to now plus 14
			// days, pairs it with the staff schedule periods for that weekday, and then expands
			// each period into start times. For start 08:00, end 10:00 and duration 00:30, the
			// slots are 08:00, 08:30, 09:00 and 09:30, because the last start is the end minus one
			// duration.
			statement = conn.createStatement();

			// SQL
			
			String sql =  
			  "select \n" +
			  "  "+( !JsonObjMethodParameters.get("empresa").equals("") ? JsonObjMethodParameters.get("empresa").toString() : 1 ) +" location_lid, \n" +
			  "  c.codigo    insurance_lid, \n" +
			  "  concat (tp.codigo,'_',pm.codigo)   activity_lid,\n" +
			  "  tp.codigo   activity_table_lid,\n" +
			  "  pm.codigo   activity_proc_lid,\n" +
			  "  u.codigo    resource_lid,\n" +
			  "  coalesce(gpm.codigo,'-1')  resource_group_lid,\n" +
			  "  pm.honorario ava_price,\n" +
			  "  to_char(slots.slot,'DD/MM/YYYY') slot_date,\n" +
			  "  to_char(slots.slot,'HH24:MI') slot_start_time,\n" +
			  "  to_char(slots.slot::time + slots.duracao::interval,'HH24:MI') slot_end_time,\n" +
			  "  case when agenda.data is not null then 1 end slot_set, \n" +
			  "  case when agenda.usuario = slots.usuario\n" +  
			  "        and agenda.codigoprocprincipal = pm.codigo \n" +
			  "        and agenda.tabela = pm.tabela\n" +
			  "        and agenda.convenio = c.codigo then 1 end app_set,\n" +
			  "  agenda.data ag_data,\n" +
			  "  agenda.hora ag_hora,\n" +
			  "  agenda.numeroprontuario ag_user_lid,\n" +
			  "  agenda.confirmado ag_confirmado\n" +
			  "from (\n" +
			  "  --SLOTS\n" +
			  "  select \n" +
			  "    ua.usuario,\n" +
			  "    d.dia,\n" +
			  "    ua.diasemana,\n" +
			  "    ua.hora_inicio,\n" +
			  "    ua.hora_fim,\n" +
			  "    ua.duracao,\n" +
			  "    generate_series(\n" + 
			  "      d.dia + ua.hora_inicio::interval,\n" +
			  "      d.dia + ua.hora_fim::interval - ua.duracao::time, \n" +
			  "      ua.duracao::time) slot\n" +
			  "  from \n" +
			  "    ( SELECT \n" +
			  "        generate_series(\n" +
			  "        date_trunc('day', (now()::timestamp - interval '14 DAY')),\n" + 
			  "        date_trunc('day', (now()::timestamp + interval '14 DAY')),\n" + 
			  "          '1 day'::interval) as dia\n" + 
			  "    ) d\n" +
			  "    inner join ( \n" +
			  "      SELECT codigo as usuario,\n" +
			  "        unnest(array[1,1,1,2,2,2,3,3,3,4,4,4,5,5,5,6,6,6,7,7,7]) AS diasemana,\n" +
			  "        unnest(array[\n" +
			  "          agendainicio_1_1,agendainicio_1_2,agendainicio_1_3,agendainicio_2_1,agendainicio_2_2,agendainicio_2_3,\n" +
			  "          agendainicio_3_1,agendainicio_3_2,agendainicio_3_3,agendainicio_4_1,agendainicio_4_2,agendainicio_4_3,\n" +
			  "          agendainicio_5_1,agendainicio_5_2,agendainicio_5_3,agendainicio_6_1,agendainicio_6_2,agendainicio_6_3,\n" +
			  "          agendainicio_7_1,agendainicio_7_2,agendainicio_7_3]) hora_inicio,\n" +

			  "        unnest(array[\n" +
			  "          agendafim_1_1,agendafim_1_2,agendafim_1_3,agendafim_2_1,agendafim_2_2,agendafim_2_3,\n" +
			  "          agendafim_3_1,agendafim_3_2,agendafim_3_3,agendafim_4_1,agendafim_4_2,agendafim_4_3,\n" +
			  "          agendafim_5_1,agendafim_5_2,agendafim_5_3,agendafim_6_1,agendafim_6_2,agendafim_6_3,\n" +
			  "          agendafim_7_1,agendafim_7_2,agendafim_7_3]) hora_fim,\n" +

			  "        unnest(array[\n" +
			  "          agendaduracao_1_1,agendaduracao_1_2,agendaduracao_1_3,agendaduracao_2_1,agendaduracao_2_2,agendaduracao_2_3,\n" +
			  "          agendaduracao_3_1,agendaduracao_3_2,agendaduracao_3_3,agendaduracao_4_1,agendaduracao_4_2,agendaduracao_4_3,\n" +
			  "          agendaduracao_5_1,agendaduracao_5_2,agendaduracao_5_3,agendaduracao_6_1,agendaduracao_6_2,agendaduracao_6_3,\n" +
			  "          agendaduracao_7_1,agendaduracao_7_2,agendaduracao_7_3]) duracao \n" +  
			  "      FROM t_usuarios \n" + 
			  "      WHERE \n" +
			  "\t\t (COALESCE(INATIVO,0) = 0) \n" +
			  "        and ATIVARAGENDACONSULTAS = 1 \n" + 
			  ( Get_activity_lid.isEmpty() ? "" :  
			  "        and t_usuarios.codigo IN ( \n" +
			  "          select u11.codigo  \n" +
			  "          from  \n" +
			  "           t_usuarios u11 \n" + 
			  "           left join t_usuariosgruposprocedimentos ugp11 on ugp11.usuario = u11.codigo \n" + 
			  "           left join t_procedimentosmedicos         pm11 on (COALESCE(pm11.INATIVO,0) = 0) and pm11.grupoautorizadoexecutar = ugp11.grupoprocedimento \n" +
			  "           left join t_tabelasprocedimentos         tp11 on tp11.codigo   = pm11.tabela  \n" +  
			  "           where  \n" +
			  "             (    coalesce(u11.verificarprocedimentos,0) = 0  \n" +
			  "                  or pm11.grupoautorizadoexecutar = ugp11.grupoprocedimento  \n" +
			  "             ) \n" +
			  "             and concat (tp11.codigo,'_',pm11.codigo) = '"+Get_activity_lid+"' \n" +
			  "        ) \n"
			 )+ 
			 
			  "    ) ua on ua.hora_inicio is not null \n" +
			  "        and ua.hora_fim    is not null \n" +
			  "        and ua.duracao     is not null\n" +
			  "        and ua.diasemana = extract( dow from d.dia )+1 \n" +
			  "  ) slots\n" +
			  "  --MAIN\n" +
			  "  inner join t_usuarios                     u on u.codigo    = slots.usuario and (COALESCE(u.INATIVO,0) = 0) and u.ATIVARAGENDACONSULTAS = 1\n" +
			  "  inner join t_usuariosconvenios           uc on uc.usuario  = u.codigo and uc.numerocontrato is not null\n" +
			  "  -- inner join t_conveniosprocedimentos      cp on cp.convenio = uc.convenio\n" +
			  "  inner join t_procedimentosmedicos        pm on /* pm.codigo = cp.codigo and pm.tabela = cp.tabela  and */ (COALESCE(pm.INATIVO,0) = 0) \n" +
			  "  inner join t_tabelasprocedimentos        tp on tp.codigo   = pm.tabela \n" +
			  "  left join t_gruposprocedimentosautorizadosexecutar gpm on gpm.codigo  = pm.grupoautorizadoexecutar \n" +
			  "  inner join t_convenios                    c on c.codigo    = uc.convenio and (COALESCE(c.INATIVO,0) = 0)  \n" +  
			  "  inner join t_usuariosgruposusuarios     ugu on ugu.usuario = u.codigo\n" +
			  "  inner join t_gruposusuarios              gu on gu.codigo   = ugu.grupousuarios  \n" +
			  "  --AGENDA\n" +
			  "  left join (\n" +
			  "    SELECT usuario,\n" +
			  "      convenio,\n" +
			  "      tabela,\n" +
			  "      codigoprocprincipal,\n" +
			  "      data,\n" +
			  "      hora,\n" +
			  "      numeroprontuario,\n" +
			  "      confirmado\n" +
			  "      from t_agendaconsultas \n" +
			  "  ) agenda on agenda.data = slots.slot::date\n" +
			  "          -- and agenda.activity_proc_lid = pm.codigo\n" +
			  "          -- and activity_table_lid = pm.tabela\n" +
			  "          and ( (agenda.data + agenda.hora::interval) >= slots.slot and \n" +
			  "                (agenda.data + agenda.hora::interval) < slots.slot + duracao::interval )\n" +
			  "          and agenda.usuario = slots.usuario\n" +
			  "where 1=1 \n" +
              ( JsonObjMethodParameters.get("convenio").equals("") ? "" : " and ( c.codigo IN (" + JsonObjMethodParameters.get("convenio").toString()+") or '"+JsonObjMethodParameters.get("convenio")+"' = '0' ) \n")+ 			  
              ( Get_activity_lid.isEmpty()          ? "" : "    and concat (tp.codigo,'_',pm.codigo) = '"+Get_activity_lid+"'  \n")+
              ( Get_resource_lid.isEmpty()          ? "" : "    and slots.usuario = "+Get_resource_lid+"  \n")+
              ( Get_insurance_lid.isEmpty()         ? "" : "    and c.codigo = "+Get_insurance_lid+"  \n")+ 
              ( Get_ava_start_day.isEmpty()         ? "" : "    and slots.slot >= '"+Get_ava_start_day+"'::date + '"+(Get_ava_start_time.isEmpty() ? "00:01" : Get_ava_start_time)+"'::interval \n")+  
              ( Get_ava_end_day.isEmpty()           ? "" : "    and slots.slot <= '"+Get_ava_end_day+"'::date + '"+(Get_ava_end_time.isEmpty() ? "23:59" : Get_ava_end_time)+"'::interval \n")+              
              ( Get_ava_min_time.isEmpty()          ? "" : "    and slots.slot >= slots.dia::date + '"+(Get_ava_min_time)+"'::time \n")+  
              ( Get_ava_max_time.isEmpty()          ? "" : "    and slots.slot <= slots.dia::date + '"+(Get_ava_max_time)+"'::time \n")+    
              ( Get_user_lid.isEmpty()              ? "" : "    and (agenda.data is null or agenda.numeroprontuario = "+Get_user_lid+") \n")+
              "    and agenda.data is null \n" +
              "    -- Feriados\n" +
              "    and not exists (\n" +
              "      SELECT \n" +
              "        F.DATA\n" + 
              "      FROM T_FERIADOS F \n" + 
              "      WHERE \n" +
              "      (F.PAIS = (SELECT PAIS FROM T_EMPRESAS WHERE CODIGO = 1)) \n" + 
              "      AND (F.UF = -1 OR F.UF = (SELECT UF FROM T_EMPRESAS WHERE CODIGO = 1)) \n" +
              "      AND (F.CIDADE = -1 OR F.CIDADE = (SELECT CIDADE FROM T_EMPRESAS WHERE CODIGO = 1)) \n" + 
              "      AND F.INATIVO = 0\n" +
              "      AND F.DATA = to_char(slots.slot,'DD/MM/YYYY')::date\n" + 
              "    )\n" +
              "    -- Horarios Bloqueados\n" +
              "    and not exists (\n" +
              "     SELECT COALESCE(HB.MOTIVO, '') \n" +
              "     FROM T_HORARIOSBLOQUEADOS HB \n" + 
              "     WHERE HB.USUARIO = slots.usuario\n" +
              "     AND HB.DATA = to_char(slots.slot,'DD/MM/YYYY')::date\n" +
              "     AND ( (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_1, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_1, '00:00')) \n" +
              "        OR (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_2, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_2, '00:00')) \n" +
              "        OR (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_3, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_3, '00:00')) \n" +
              "        OR (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_4, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_4, '00:00'))\n" +
              "     )\n" +
              "     and COALESCE(HB.MOTIVO, '') is not null\n" +
              "    )\n" +
              " -- filtro convenio / medico \n" +
              "  and exists (\n" +
              "    select 1 \n" +	
              "      from T_CONVENIOS c0 \n" +
              "      left join t_procedimentosmedicos pm0 on c0.VALIDACAOEXECUCAO = 0 and pm0.TABELA = c0.tabela and pm0.codigo = pm.codigo and pm0.TABELA = pm.tabela \n" +
              "      left join T_CONVENIOSEXECUCAO ce1 on c0.VALIDACAOEXECUCAO = 1 and ce1.CONVENIO = c0.codigo AND ce1.TABELA = pm.tabela and ce1.procedimento = pm.codigo and ce1.TABELA = pm.tabela\n" +
              "      left join T_CONVENIOSEXECUCAO ce2 on c0.VALIDACAOEXECUCAO = 2 and ce2.CONVENIO = c0.codigo AND ce2.tabela = pm.tabela and ce2.procedimento = pm.codigo and ce2.TABELA = pm.tabela\n" +		  
              "      where \n" +
	          "        (COALESCE(c0.inativo,0)=0) \n" +
              "        \n" +
              "        -- apenas para filtro convenio\n" +
              ( JsonObjMethodParameters.get("convenio").equals("") 
                     		    ? ""
                                : "        and ( c0.codigo IN (" + JsonObjMethodParameters.get("convenio").toString()+") or '"+JsonObjMethodParameters.get("convenio").toString()+"' = '0' ) \n"
              )+                 			  
                ( Get_insurance_lid.isEmpty()
                	                 ?  ""
                                     :  "        and c0.codigo = "+Get_insurance_lid+" \n"
                )+
              "        -- apenas para filtro convenio  \n" +
              "              \n" +
              "        and ( ( c0.VALIDACAOEXECUCAO = 0 and pm0.codigo is not null ) or       -- sem restricao no cadastro do convenio\n" +
	          "              ( c0.VALIDACAOEXECUCAO = 1 and ce1.procedimento is not null ) or -- permissao no cadastro do convenio\n" +
	          "              ( c0.VALIDACAOEXECUCAO = 2 and ce2.procedimento is  null ) )     -- bloqueio no cadastro do convenio\n" + 
	          "        \n" +
	          "        -- apenas para filtro medico\n" +
	     ( Get_resource_lid.isEmpty() 
	     			        ? ""
                            : "         and c0.codigo in ( select uc.convenio \n" +
	                   	      "                             from t_usuariosconvenios uc \n" +
                              "                             inner join t_usuarios uu on uu.codigo = uc.usuario and (COALESCE(uu.INATIVO,0) = 0) and \n"+
                              "                                uu.ATIVARAGENDACONSULTAS = 1 \n" +
		                   	  "                             where uc.usuario = " + Get_resource_lid + " and uc.numerocontrato is not null ) \n"

	     )+	 		   
	     "        -- apenas para filtro medico\n"+
	     
         "  ) -- exists      \n" +
         " -- filtro convenio / medico\n" +

         ( Get_resource_lid.isEmpty() 
        		 ? "" 
                 :"  -- filtro Grupo Procedimento / medico\n" +
                   "  and exists ( \n" +
                   "    select 1 \n" +
                   "    from t_usuarios u3 \n" +
                   "    left join t_usuariosgruposprocedimentos ugp3 \n" +
                   "       on ugp3.usuario = u3.codigo \n" +
                   "      and ugp3.executar = '1'\n" +
                   "    where \n" +
                   "      u3.codigo = " +Get_resource_lid+ " \n" +
                   "      and (    coalesce(u3.verificarprocedimentos,0) = 0 \n" +
                   "            or pm.grupoautorizadoexecutar = ugp3.grupoprocedimento \n" +
                   "          )\n"+
                   "    )\n" +
                   " -- filtro Grupo Procedimento / medico \n"
         )+
         "    order by dia, slot \n"+
         ( JsonObjClassParameters.get("max_return").equals("")   	
        		                       ? ""
                                       :" limit "+ JsonObjClassParameters.get("max_return").toString()
         )+
         "\n"
         ;			 	
	
			// Inside that SQL, the 21 schedule columns are unnested into seven weekdays with three
			// periods each. extract(dow)+1 maps Sunday's 0 to weekday 1, and periods with a null
			// start, end or duration are skipped. Each slot is then crossed with the staff
			// member's contracts, every active procedure and each group membership, so one time
			// appears once per insurance and activity combination that passes.
			System.out.println(sql);
			// The query's final conditions keep only slots with no appointment overlapping them.
			// They drop dates in T_FERIADOS for company 1's country, state and city, where -1
			// means any, and times inside a blocked range. Each insurance must allow the procedure
			// under its VALIDACAOEXECUCAO mode, and, when resource_lid is given, the procedure
			// group check applies.
			rs = statement.executeQuery(sql);

			// Convert RecordSet to Json
			JSONArray rsJsonArr = new JSONArray();
			JSONObject rsJsonObject = new JSONObject();
			// Each row becomes a JSON object keyed by aliases such as slot_date and resource_lid.
			rsJsonArr = Rs2Json.convertToJSON(rs);
			rs.close();
			
			// -------------------------------------------------------------------------------
			// Output JSON response with ResultSet as a JSON Array in data
			JSONArray resultData = new JSONArray();
			// The count is of slot and combination rows, after ordering by day and slot and after
			// the configured limit.
			int RecordCount = rsJsonArr.length();
			// Append recordset Json array
			for (int i=0;i < rsJsonArr.length();i++) {
				rsJsonObject = rsJsonArr.getJSONObject(i);
				JSONObject resultSlots = new JSONObject();
				// The slot id joins the DD/MM/YYYY date, the HH24:MI start and the staff code, for
				// example "DD/MM/YYYY_09:30_17".
				resultSlots.put("AVAILABILITY_LID", rsJsonObject.optString("slot_date")+"_"+rsJsonObject.optString("slot_start_time")+"_"+rsJsonObject.optString("resource_lid"));
				resultSlots.put("AVA_DATE", rsJsonObject.optString("slot_date"));
				resultSlots.put("AVA_START_TIME", rsJsonObject.optString("slot_start_time"));
				resultSlots.put("AVA_END_TIME", rsJsonObject.optString("slot_end_time"));
				// The location is the configured "empresa" value, or 1, written into the select
				// list.
				resultSlots.put("LOCATION_LID", rsJsonObject.optString("location_lid"));
				resultSlots.put("RESOURCE_LID", rsJsonObject.optString("resource_lid"));
				resultSlots.put("ACTIVITY_LID", rsJsonObject.optString("activity_lid"));
				resultSlots.put("INSURANCE_LID", rsJsonObject.optString("insurance_lid"));
				// The price is the procedure's honorario, so the same slot can show different
				// prices for different activities.
				resultSlots.put("AVA_PRICE", rsJsonObject.optString("ava_price"));
				resultData.put(resultSlots);
			}
			// Only the success path fills the result. The return statement after the finally block
			// sends it.
			outputJsonObjResult.put("result","OK");
			outputJsonObjResult.put("return",resultData);
			outputJsonObjResult.put("msg", "RecordCount: "+RecordCount);
			
			// After closing, control leaves the try and the finally block, and reaches the return
			// at the end of the method.
			conn.close();
		}catch (NamingException ex){
			// A lookup failure returns only the debug object, as plain JSON.
			outputJsonObjDebug.put("Query Result"," ! ERROR PREPARING TO QUERY");
			System.out.println(outputJsonObjDebug.toString(4));
			System.err.println(ex);			
			return outputJsonObjDebug.toString(4);
		}catch(SQLException ex) {
			// A SQL failure also returns only the debug object, with the querying message.
			outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");
			System.out.println(outputJsonObjDebug.toString(4));
			System.err.println(ex);			
			return outputJsonObjDebug.toString(4);
		}
		finally
		{
		  // Runs before the closing return as well as after each catch return.
		  Tools.closeConnection(conn);
		}
		// -------------------------------------------------------------------------------		
		
		return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")+Tools.stringToHex(outputJsonObjResult.toString());
	}

	/**
	 * Deletes a single appointment: checks access and filters, looks the
	 * appointment up, copies it to the history table, removes it, and returns
	 * the outcome as JSON.
	 */
	@POST
	@Path("/deleteAppointment")
	@Produces(MediaType.APPLICATION_JSON)
	public String deleteAppointment(@DefaultValue("{}") String inputJsonStr,  @DefaultValue("")@HeaderParam("authorization") String Head_authorization) throws Exception {
		// MethodID is "deleteAppointment", which selects the access rule and the parameter file
		// with the user id recorded in the history.
		String MethodID =  new Object(){}.getClass().getEnclosingMethod().getName();
		
		// Unlike the GET endpoints, the data object here is the posted JSON body as it is, with no
		// debug key of its own.
		JSONObject inputJsonObj = new JSONObject();
		JSONObject outputJsonObjResult = new JSONObject();
		JSONObject JsonObjClassParameters = new JSONObject();
		JSONObject JsonObjMethodParameters = new JSONObject();
		JSONObject JsonObjValidateAccess = new JSONObject();
		JSONObject JsonObjValidateFilters = new JSONObject();
		JSONObject outputJsonObjDebug = new JSONObject();


		// Processar parametros
		String Get_login = null;
		// Both stay null if decoding fails, but that path returns before they are used.
		String Get_senha = null;
		
		// A JSONException raised while decoding the header ends the request with a credentials
		// error, returned without indentation.
		try {
			// Expects Basic credentials of the form login:password. A missing colon gives an empty
			// password, which access validation refuses.
			String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
			String[] authParts = decodedAuth.split(":", 2);		
			Get_login = authParts[0];
			Get_senha = (authParts.length > 1 ? authParts[1] : "");
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true"); 
			JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");	
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
			// This early answer does not pass through the access check, the debug output or
			// Tools.stringToHex.
			return JsonObjValidateAccess.toString();
		}
		
		//Input
		JSONObject aux1_inputJsonObj = new JSONObject();
		// The body defaults to "{}", so a missing body parses to an empty object and later fails
		// the key checks.
		try {
			// Text that is not a JSON object raises JSONException and is answered with a
			// JSON-input error at indent 4.
			aux1_inputJsonObj = new JSONObject(inputJsonStr);
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true"); 
			JsonObjValidateAccess.put("Check JSON Input", " ! The Json data you supplied were not correct");	
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
			return JsonObjValidateAccess.toString(4);
		}
		
		
		JSONObject aux2_inputJsonObj = new JSONObject();		
		// The parsed body goes under "data" and the credentials under "auth", the same layout that
		// the GET endpoints send to the access check.
		inputJsonObj.put("data", aux1_inputJsonObj);
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		inputJsonObj.put("auth", aux2_inputJsonObj);
		// inputJsonStr is replaced with the wrapped form, so the access check sees both the body
		// and the credentials.
		inputJsonStr = inputJsonObj.toString(); 

		// Validando Acesso
		JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));	
		// Refused access returns the access answer as plain JSON.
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
		// The per-method file must hold "tuotempo_user_lid", which is written into the history row
		// below.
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
			// jData.get throws if the body has no app_lid key, so the key must be present even
			// when it is empty.
			if(!jData.get(aux_filter_name).toString().isEmpty()) {
		    	aux_filter_value = jData.get(aux_filter_name).toString();
		    	// Digits and the separators _, -, ., : and / are removed in turn. An id such as
		    	// "DD/MM/YYYY_08:30:00_17", in its digit form, leaves "".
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
            // user_lid must be digits only. It is bound as an integer below, so it identifies the
            // patient who owns the appointment.
            aux_filter_name = "user_lid";
			if(!jData.get(aux_filter_name).toString().isEmpty()) {
		    	aux_filter_value = jData.get(aux_filter_name).toString();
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
			// A missing key is reported under the name of the filter being read.
			JsonObjValidateFilters.put("Error", "true");
			JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);
		}
		System.out.println(JsonObjValidateFilters.toString(4));
		// A failed filter returns plain JSON, without touching the database.
		if (JsonObjValidateFilters.has("Error")) 
		{
			JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			System.out.println(JsonObjValidateFilters.toString(4));
			return JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): JsonObjValidateFilters.toString(4);
		}else
		{
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		}
		
		// resultData holds the delete outcome. It is filled on success and on every error path.
		JSONObject resultData = new JSONObject();

		// Held outside the try so the finally block can hand it to Tools.closeConnection.
		Connection conn = null;
		try {
			// Obtem o contexto inicial JNDI
			Context initContext = new InitialContext();
			Context envContext = (Context) initContext.lookup("java:comp/env");
			// A missing JNDI entry raises NamingException, answered below.
			DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");
			
			// Obtem um conexão com a fonte de dados
			conn = ds.getConnection(); 
			// Query
			
			String sql1 = "select \n  concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',ac.usuario) app_lid, \n  numeroprontuario user_lid \nfrom t_agendaconsultas ac \nwhere \n  ac.numeroprontuario = ?::integer \n  and concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',ac.usuario) = ? \n";
			
			//Verifica se o app_lid pertence ao user_lid
			PreparedStatement statement = conn.prepareStatement(sql1);  

			//Input	
			statement.setString(1, jData.get("user_lid").toString());
			// The ownership check binds user_lid as the first parameter, cast to integer, and the
			// app_lid text as the second, matched against the date_time_staff concat.
			statement.setString(2, jData.get("app_lid").toString());

			// Prints the statement text to standard output.
			System.out.println(statement.toString());
			// Executa a query
			ResultSet rs = statement.executeQuery();			
				
			// rsJsonObject starts empty, so when no row is found, optString gives "" for both keys
			// and the comparison below fails.
			JSONArray rsJsonArr = new JSONArray();
			JSONObject rsJsonObject = new JSONObject();

			// Formata o rs em um array de objetos Json
			rsJsonArr = Rs2Json.convertToJSON(rs);
			
			// fecha o rs
			rs.close();
			
			// Only the first matching row is used.
			if (rsJsonArr.length() > 0)
			{
				// Resultado em objeto Json				
				rsJsonObject = rsJsonArr.getJSONObject(0);	
			}
			
			// The stored values must equal the request text exactly. A user_lid of "017" finds
			// patient 17 through the integer cast, but "17" from the row does not equal "017", so
			// the request ends as "APP_LID not FOUND".
			if (
				rsJsonObject.optString("app_lid").equals(jData.get("app_lid").toString())			
			    &&
			    rsJsonObject.optString("user_lid").equals(jData.get("user_lid").toString())	
			  )
			{
				
				// The ids read back from the database are echoed in the response.
				resultData.put("APP_LID", rsJsonObject.optString("app_lid").toString());
				resultData.put("USER_LID", rsJsonObject.optString("user_lid").toString());
				
				
				//Se o AppLID pertence ao user, grava-o no historico e remove-o da agenda.
				conn.setAutoCommit(false);
				// Both statements run in the single transaction opened just above by turning
				// autocommit off.
				PreparedStatement log_statement = null;  
				PreparedStatement delete_statement = null; 
				
				// Copies the appointment row into h_agendaconsultas, with now(), the configured
				// user id and the fixed action value 4 before every agenda column. The history
				// table's leading columns must line up in that order.
				String sql2 = "insert into h_agendaconsultas (  select now(), \n   ?::integer, \n   4, \n   ac.*  \n from t_agendaconsultas ac\n where " +
				        "  ac.numeroprontuario = ?::integer " + 
				        "  and concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',ac.usuario) = ? limit 1 ) \n";

				// Deletes by the same patient and date_time_staff match used for the check and the
				// copy.
				String sql3 = "delete from t_agendaconsultas ac \nwhere \n  ac.numeroprontuario = ?::integer \n  and concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',ac.usuario) = ? \n";			
				
				// The history insert is prepared first and runs first, because the copy must read
				// the row before the delete removes it.
				log_statement = conn.prepareStatement(sql2);  
				// The user id comes from the method parameter file, and get throws JSONException
				// if the key is missing there.
				log_statement.setString(1, JsonObjMethodParameters.get("tuotempo_user_lid").toString());
				log_statement.setString(2, jData.get("user_lid").toString());
				log_statement.setString(3, jData.get("app_lid").toString());
				System.out.println(log_statement.toString());
				
								
				// The delete binds the same two request values as the copy, so both affect the
				// same row.
				delete_statement = conn.prepareStatement(sql3);  
				delete_statement.setString(1, jData.get("user_lid").toString());
				delete_statement.setString(2, jData.get("app_lid").toString());
				System.out.println(sql3);
				
				//Log
				log_statement.executeUpdate();
				//Delete do registro.
				delete_statement.executeUpdate();
				// One commit makes the history row and the deletion permanent together.
				conn.commit();				
				
				// DELETE_RESULT "OK" with an empty message marks a completed deletion.
				resultData.put("DELETE_RESULT", "OK");
				resultData.put("ERROR_MESSAGE", "");				
			}
			else
			{
				// When nothing matches, the outer result is still "OK", and the failure shows only
				// in DELETE_RESULT and ERROR_MESSAGE.
				resultData.put("APP_LID", "");
				resultData.put("USER_LID", "");
				resultData.put("DELETE_RESULT", "ERR");
				resultData.put("ERROR_MESSAGE", "APP_LID not FOUND");
			}			

			// The outcome object goes under "return", and msg stays empty.
			outputJsonObjResult.put("result", "OK");
			outputJsonObjResult.put("return", resultData);	
			outputJsonObjResult.put("msg", "");						
			conn.close();
			System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
			// The result passes through Tools.stringToHex, with the debug text in front when
			// requested.
			return (JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): "")+Tools.stringToHex(outputJsonObjResult.toString());
			
				
		} catch (NamingException ex) { //Falha de JNDI lookup
			// A JNDI failure fills both the outcome object and the outer result with the error.
			outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");			
			System.out.println(outputJsonObjDebug.toString(4));
			System.err.println(ex);
			
			// Callers that read only DELETE_RESULT still see "ERR" here.
			resultData.put("DELETE_RESULT", "ERR");
			resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR PREPARING TO QUERY");					

			// Return Error Msg
			outputJsonObjResult.put("return", resultData);			
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
			
			return (JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): "")+Tools.stringToHex(outputJsonObjResult.toString());			
			
		} catch (SQLException ex) { //Falha de query
			// A database failure is answered in the same layout, with the querying message.
			outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");			
			System.out.println(outputJsonObjDebug.toString(4));		
			System.err.println(ex);
						
			// DELETE_RESULT "ERR" with the querying message.
			resultData.put("DELETE_RESULT", "ERR");
			resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR QUERYING RESULT");				
			
			// Return Error Msg
			outputJsonObjResult.put("return", resultData);			
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");		
			
			return (JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): "")+Tools.stringToHex(outputJsonObjResult.toString());			
		}
		finally
		{
		  // Runs after every return above.
		  Tools.closeConnection(conn);
		}
	
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// addAppointment: Add an appointment to Prodoctor
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	@Path("/addAppointment")
	@POST
	@Produces("application/json")
	public String addAppointment(@DefaultValue("{}") String inputJsonStr,
			@DefaultValue("") @HeaderParam("authorization") String Head_authorization) throws Exception {

		// MethodID is "addAppointment", which selects the access rule and the parameter file with
		// the user id recorded in the history.
		String MethodID = new Object() {
		}.getClass().getEnclosingMethod().getName();
		// The posted body becomes the data object, and the credentials are added under "auth"
		// before the access check.
		JSONObject inputJsonObj = new JSONObject();
		JSONObject outputJsonObjResult = new JSONObject();
		JSONObject JsonObjClassParameters = new JSONObject();
		JSONObject JsonObjMethodParameters = new JSONObject();
		JSONObject JsonObjValidateAccess = new JSONObject();
		JSONObject JsonObjValidateFilters = new JSONObject();
		JSONObject outputJsonObjDebug = new JSONObject();

		// basic authorization
		String Get_login = null;
		String Get_senha = null;
		// Decoding errors that surface as JSONException end the request with a credentials error,
		// returned without indentation.
		try {
			String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
			// Splitting at the first ":" keeps a password containing ":" whole, and a value with
			// no colon gives an empty password.
			Get_login = decodedAuth.split(":", 2)[0];
			// The split is repeated for each part, and the second element exists only when the
			// decoded text has a colon.
			Get_senha = decodedAuth.split(":", 2).length > 1 ? decodedAuth.split(":", 2)[1] : "";
		} catch (JSONException err) {
			JsonObjValidateAccess.put("Error", "true");
			JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");
			System.out.println(JsonObjValidateAccess.toString(4));
			JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
			return JsonObjValidateAccess.toString();
		}

		// A body that does not parse as a JSON object is answered with a JSON-input error at
		// indent 4.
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

		// The body goes under "data" without changes, so every booking field is read from jData
		// below.
		inputJsonObj.put("data", aux1_inputJsonObj);
		JSONObject aux2_inputJsonObj = new JSONObject();
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		inputJsonObj.put("auth", aux2_inputJsonObj);
		// The wrapped form replaces the body text, so the access check sees credentials and data
		// together.
		inputJsonStr = inputJsonObj.toString();
		// Call Access Validation
		JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
		// Refused access returns the access answer as it is.
		if (JsonObjValidateAccess.has("Error")) {
			return JsonObjValidateAccess.toString(4);
		} else {
			outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
		}

		inputJsonObj = new JSONObject(inputJsonStr);
		// Load Class Parameters
		JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
		// A failed class file ends the request.
		outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
		if (JsonObjClassParameters.has("Error")) {
			return JsonObjClassParameters.toString(4);
		}

		// Load Method Parameters
		JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
		// The per-method file must hold "tuotempo_user_lid" for the history insert.
		outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
		if (JsonObjMethodParameters.has("Error")) {
			System.out.println(JsonObjMethodParameters.toString(4));
			return JsonObjMethodParameters.toString(4);
		}

		// ====================================================================================================
		// Starting Custom Validation
		// ====================================================================================================
		// Define validation variables
		String aux_filter = null;
		String aux_filter_value = null;
		String aux_filter_name = null;
		// jData is changed below: user_lid is trimmed, and the activity parts are added as extra
		// keys.
		JSONObject jData = inputJsonObj.getJSONObject("data");
		// ====================================================================================
		// Validate each filter
		// ====================================================================================

		try {
			// resource_lid, app_date, app_start_time, activity_lid and insurance_lid are required.
			// An empty one sets "Error" with "Not Set", unlike the optional fields further down.
			aux_filter_name = "resource_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				// Digits and underscores are allowed in resource_lid, and anything else left over
				// fails.
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				// After the digits are gone, underscores are removed too.
				aux_filter = aux_filter.replaceAll("\\_", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
				// A missing staff member rejects the request, because a booking needs a resource.
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			// app_date may hold digits and slashes only. Unlike the list endpoints, no calendar
			// check is made here, so the SQL ::date cast is the first to parse it.
			aux_filter_name = "app_date";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				// "DD/MM/YYYY" leaves "" once the digits and slashes are gone.
				aux_filter = aux_filter.replaceAll("\\/", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			// The start time may hold digits and colons only, such as "08:30".
			aux_filter_name = "app_start_time";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\:", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			// The activity must be a "table_procedure" pair. Characters are checked first, and
			// then the shape.
			aux_filter_name = "activity_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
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
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				}
				// activity_lid is "<table>_<procedure>"
				String aux_activity_lid[] = aux_filter_value.split("_");
				// "3_101" splits into "3" and "101". "3" alone or "3_1_2" does not give exactly
				// two parts and fails as "Invalid Format".
				if (aux_activity_lid.length == 2) {
					// The two parts are stored back into jData so that the appointment insert can
					// bind them as tabela and codigoprocprincipal.
					jData.put("aux_activity_table", aux_activity_lid[0]);
					jData.put("aux_activity_proc", aux_activity_lid[1]);
				} else {
					// A wrong shape overwrites any earlier message for activity_lid with "Invalid
					// Format".
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Format");
				}
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			// user_lid may be empty, which means "find or create the patient by name and birth
			// date".
			aux_filter_name = "user_lid";
			// The value is trimmed and written back, so later reads see the trimmed text. A JSON
			// null becomes the text "null" at this point.
			jData.put(aux_filter_name, jData.get(aux_filter_name).toString().trim());
			// The text "null", from a JSON null or sent literally, is cleared to "", so it takes
			// the create-or-find path.
			if (jData.get(aux_filter_name).equals("null")) {
				jData.put(aux_filter_name, "");
			}
			// A non-empty user_lid must be digits only, because it is parsed as an int below.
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

			// insurance_lid is required and must be digits only. It becomes the appointment's
			// insurance and the patient's convenio_1.
			aux_filter_name = "insurance_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
				} else {
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
				}
			} else {
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				JsonObjValidateFilters.put("Error", "true");
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			// insurance_number is read with optString, so the key may be absent from the body,
			// unlike the fields read with get.
			aux_filter_name = "insurance_number";
			// An absent or empty value is reported as "Not Set" without an error. The value is
			// later stored as numeromatricula_1.
			if (!jData.optString(aux_filter_name, "").toString().isEmpty()) {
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

			// The zip code, when given, must be digits only.
			aux_filter_name = "user_zip_code";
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

			// The address is only recorded and has no character check. It is bound as a parameter
			// when the patient is created.
			aux_filter_name = "user_address";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
			} else {
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

			// The mother's name is only recorded, and it is stored only when a new patient is
			// created.
			aux_filter_name = "user_mother_name";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
			} else {
				JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
			}

		} catch (JSONException ex) {
			// Because get is used, a body without keys such as user_zip_code, user_address or
			// user_mother_name fails here even though their values may be empty.
			JsonObjValidateFilters.put("Error", "true");
			JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,
					" ! ERROR VALIDANTING FILTER: " + aux_filter_name);
		}
		// Print validate filters result
		System.out.println(JsonObjValidateFilters.toString(4));
		// Any failure stops before the connection, with plain JSON returned.
		if (JsonObjValidateFilters.has("Error")) {
			JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			System.out.println(JsonObjValidateFilters.toString(4));
			// With Debug, the whole debug object is returned, and otherwise only the filter
			// report.
			if (JsonObjValidateAccess.has("Debug")) {
				return outputJsonObjDebug.toString(4);
			} else {
				return JsonObjValidateFilters.toString(4);
			}
		} else {
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		}

		////////////////////////////////////////////////////
		// Start database connection

		JSONObject resultData = new JSONObject();
		// --------------------------------------------------------
		Connection conn = null;
		// The outer try handles a failed JNDI lookup, and the inner try handles SQL errors with a
		// rollback.
		try {
			Context initContext = new InitialContext();
			Context envContext = (Context) initContext.lookup("java:comp/env");
			// The same JNDI data source name as every other endpoint.
			DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");
			// A non-SQL exception such as JSONException thrown inside the inner try leaves the
			// method; the finally below still rolls back and closes the connection.
			conn = ds.getConnection();
			// Inside this block, every patient and appointment change waits for the one commit at
			// the end.
			try {
				// Turning autocommit off starts the transaction that holds the patient change, the
				// appointment and its history row together.
				conn.setAutoCommit(false);
				// An empty user_lid becomes 0. Digits too large for int, such as "99999999999",
				// pass the character check but make parseInt throw NumberFormatException, which is
				// not a SQLException and leaves this method.
				int user_lid = Integer.parseInt(jData.get("user_lid").toString().isEmpty() ? "0" : jData.get("user_lid").toString());
				// Set only when a new patient row is returned by the insert.
				int user_lid_insert = 0;
				int user_lid_update = 0;
				// Set to the code of another patient with the same name and birth date, which
				// blocks an update.
				int user_lid_update_dup = 0;

				// The outcome keys start empty, so every answer carries all four keys.
				resultData.put("ADD_RESULT", "");
				resultData.put("ERROR_MESSAGE", "");
				resultData.put("APP_LID", "");
				resultData.put("USER_LID", "");
				// The outer result starts as "OK". Each refusal path below sets it to "ERR".
				outputJsonObjResult.put("result", "OK");
				outputJsonObjResult.put("return", resultData);
				outputJsonObjResult.put("msg", "");

				// INSERT PATIENT
				if (user_lid == 0) {
					// User not specified, check if user exists using name+birthdate
					outputJsonObjDebug.put("User: user_lid", user_lid);
					outputJsonObjDebug.put("User: Inserting User", "");
					outputJsonObjDebug.put("User: Checking User name and birthdate", "");
					// ----------------------------------------------------------
					// ------ PRE VALIDATION - CHECK EXISTING PATIENT
					String sql_select_user = "select "
							+ "  codigo, \n" + "  nome, \n" + "  datanascimento \n" + "from t_pacientes \n"
							+ "where upper(nome) = upper(?) and datanascimento = ?::date ";
					// Looks for any patient whose name, compared in upper case, and birth date
					// equal the request's.
					PreparedStatement select_user_stmt = conn.prepareStatement(sql_select_user);
					// The name is first, second and third name joined by single spaces and
					// trimmed: "Ab", "Cd" and "" give "Ab Cd". An empty middle part leaves two
					// spaces, as in "Ab  Ef".
					select_user_stmt
							.setString(1, (jData.get("user_first_name").toString() + " "
									+ jData.get("user_second_name").toString() + " " + jData.get("user_third_name").toString())
									.trim());
					// The birth date text is cast to a date by the SQL.
					select_user_stmt.setString(2, jData.get("user_date_of_birth").toString());
					System.out.println(select_user_stmt.toString());
					// Only the first match matters.
					ResultSet select_user_rs = select_user_stmt.executeQuery();
					// A match refuses the booking instead of reusing the patient, and returns that
					// patient's code so the caller can retry with user_lid.
					if (select_user_rs.next()) {
						// Kept only for the debug output on this path.
						user_lid_update = select_user_rs.getInt(1);

						// ----------------------------------------------------------
						// FOUND EXISTING USER
						outputJsonObjDebug.put("User: found user by name + birthdate", user_lid_update);
						// ADD_RESULT "ERR" with the duplicate-patient message.
						resultData.put("ADD_RESULT", "ERR");
						resultData.put("ERROR_MESSAGE", "User with same name and birthdate already exists");
						resultData.put("APP_LID", "");
						// The existing patient's code is returned.
						resultData.put("USER_LID", select_user_rs.getInt("codigo"));
						outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);
						outputJsonObjResult.put("msg", "");
						// ----------------------------------------------------------
						select_user_rs.close();
						select_user_stmt.close();
						// Nothing was written yet, but the rollback ends the transaction before
						// the connection is closed.
						conn.rollback();
						conn.close();
						// ------ FINAL OUTPUT
						return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")
								+ Tools.stringToHex(outputJsonObjResult.toString());
					} else {
						// ------ USER DO NOT EXISTS - INSERT USER
						select_user_rs.close();
						// No match: the new patient is inserted next.
						select_user_stmt.close();
						// ----------------------------------------------------------
						// OUTPUT INSERT NEW USER
						String sql_insert_user = "insert into t_pacientes ( \n" + "codigo, \n" + "nome, \n"
								+ "datanascimento, \n" + "inativo,  \n" + "tipotelefone_1, \n" + "telefone_1,  \n"
								+ "tipotelefone_2,  \n" + "telefone_2,  \n" + "correioeletronico, \n" + "sexo,  \n" + "cpf,  \n"
								+ "datacadastro, \n" + "convenio_1, \n" + "sms, \n" + "observacoes, \n"
								+ "numeromatricula_1, \n" + "r_cep, \n" + "r_logradouro," + "mae_nome \n" + ") values ( \n"
								+ " (select max(codigo)+1 as codigo from t_pacientes), \n" + " ?, ?::date, 0, 13, ?, 2, ?, ?, ?, "
								+ "regexp_replace(?,'\\D','','g'), now(), ?::integer, ?::integer, ?, \n"
								+ " ?, \n" + " ?, \n" + " ?, \n" + " ? ) \n" + " RETURNING codigo \n";

						// The new codigo is max(codigo)+1: the lock keeps a concurrent insert from taking the same one
						Statement lock_user_stmt = conn.createStatement();
						lock_user_stmt.execute("lock table t_pacientes in share row exclusive mode");
						lock_user_stmt.close();
						// The insert takes its code from max(codigo)+1 and returns it through
						// RETURNING codigo. It stores the landline as phone 1 with type 13 and the
						// mobile as phone 2 with type 2, which is how getUsers sorts them back
						// into landline and mobile. The table lock taken just above is held until
						// the commit or rollback at the end.
						PreparedStatement insert_user_stmt = conn.prepareStatement(sql_insert_user);

						// Parameter 1 is the joined and trimmed name, the same text the duplicate
						// check compared.
						insert_user_stmt.setString(1, (jData.get("user_first_name").toString() + " "
								+ jData.get("user_second_name").toString() + " " + jData.get("user_third_name").toString()).trim());
						// Parameter 2 is the birth date text, cast to date.
						insert_user_stmt.setString(2, jData.get("user_date_of_birth").toString());
						// The landline and mobile go into parameters 3 and 4, matching their fixed
						// types 13 and 2.
						insert_user_stmt.setString(3, jData.get("user_landline_phone").toString());
						// The mobile phone, stored as phone 2.
						insert_user_stmt.setString(4, jData.get("user_mobile_phone").toString());
						insert_user_stmt.setString(5, jData.get("user_email").toString());
						// "M" stores sexo 0, and every other value, including "", stores 1.
						insert_user_stmt.setInt(6, jData.get("user_gender").toString().equals("M") ? 0 : 1);
						// The id number is reduced to digits by regexp_replace in the SQL, so
						// "123.456" is stored as "123456".
						insert_user_stmt.setString(7, jData.get("user_id_number").toString());
						// The booked insurance also becomes the patient's first insurance, cast to
						// integer.
						insert_user_stmt.setString(8, jData.get("insurance_lid").toString());
						// user_privacy is cast to integer and stored in the sms column.
						insert_user_stmt.setString(9, jData.get("user_privacy").toString());
						// user_tid fills observacoes on insert. On update it is appended on a new
						// line.
						insert_user_stmt.setString(10, jData.get("user_tid").toString());
						// insurance_number may be absent from the body, in which case "" is bound.
						insert_user_stmt.setString(11, jData.optString("insurance_number", ""));
						// Zip code, address and mother's name fill the last three columns.
						insert_user_stmt.setString(12, jData.get("user_zip_code").toString());
						insert_user_stmt.setString(13, jData.get("user_address").toString());
						insert_user_stmt.setString(14, jData.get("user_mother_name").toString());
						System.out.println(insert_user_stmt.toString());
						// executeQuery is used because RETURNING makes the insert produce a row.
						ResultSet insert_user_rs = insert_user_stmt.executeQuery();
						// If no row comes back, user_lid_insert stays 0 and the appointment is
						// booked for patient 0.
						if (insert_user_rs.next()) {
							user_lid_insert = insert_user_rs.getInt("codigo");
						}
						// Prints the new code.
						System.out.println("user_lid_insert: " + user_lid_insert);
						insert_user_rs.close();
						insert_user_stmt.close();
						// ----------------------------------------------------------
					}
					// ----------------------------------------------------------
					// INSERT PATIENT - END

					// ----------------------------------------------------------
					// UPDATE PATIENT
				} else {
					// User specified, check if user exists using user_lid

					outputJsonObjDebug.put("User: user_lid", user_lid);
					// user_lid was given: the patient must exist before it is updated.
					outputJsonObjDebug.put("User: Checking User1", "");
					// Looks the patient up by code.
					String sql_select_user = "select \n" + "  codigo \n" + "from t_pacientes \n"
							+ "where codigo = ?::integer ";
					PreparedStatement select_user_stmt = conn.prepareStatement(sql_select_user);
					// The code text is cast to integer in the SQL.
					select_user_stmt.setString(1, jData.get("user_lid").toString());
					System.out.println(select_user_stmt.toString());
					ResultSet select_user_rs = select_user_stmt.executeQuery();

					// An unknown code refuses the booking. Nothing is created for it.
					if (!select_user_rs.next()) {

						// ----------------------------------------------------------
						// NOT FOUND USER_LID
						outputJsonObjDebug.put("User: not found user_lid", user_lid_update);
						// ADD_RESULT "ERR" with the message that the patient was not found.
						resultData.put("ADD_RESULT", "ERR");
						resultData.put("ERROR_MESSAGE", "Specified user not found");
						resultData.put("APP_LID", "");
						// The requested code is echoed back.
						resultData.put("USER_LID", jData.get("user_lid").toString());
						outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);
						outputJsonObjResult.put("msg", "");

						// ----------------------------------------------------------
						select_user_rs.close();
						select_user_stmt.close();
						// The rollback ends the transaction, even though nothing was written.
						conn.rollback();
						conn.close();
						// ------ FINAL OUTPUT
						return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")
								+ Tools.stringToHex(outputJsonObjResult.toString());
					} else {

						// ------ USER_LID FOUND
						System.out.println(select_user_stmt.toString());
						// The code of the found patient, which is the one updated below.
						user_lid_update = select_user_rs.getInt(1);
						outputJsonObjDebug.put("User: found user_lid", user_lid_update);
						select_user_rs.close();
						select_user_stmt.close();

						// ----------------------------------------------------------
						// ------ CHECK OTHER USER WITH SAME NAME + DOB
						outputJsonObjDebug.put("User: user_lid", user_lid);
						outputJsonObjDebug.put("User: Checking User name and birthdate", "");
						// A second query looks for another patient, one with a different code, who
						// already has the same name and birth date. Renaming a patient to match
						// someone else is refused.
						sql_select_user = "select "
								+ "  codigo, \n" + "  nome, \n" + "  datanascimento \n" + "from t_pacientes \n"
								+ "where codigo <> ?::integer and upper(nome) = upper(?) and datanascimento = ?::date ";
						select_user_stmt = conn.prepareStatement(sql_select_user);
						// The code is trimmed before binding, the same as the value parsed above.
						select_user_stmt.setString(1, jData.get("user_lid").toString().trim());
						select_user_stmt.setString(2,
								(jData.get("user_first_name").toString() + " " + jData.get("user_second_name").toString() + " "
										+ jData.get("user_third_name").toString()).trim());
						select_user_stmt.setString(3, jData.get("user_date_of_birth").toString());
						System.out.println(select_user_stmt.toString());
						select_user_rs = select_user_stmt.executeQuery();
						// A different patient with the same name and birth date blocks the update
						// and the booking.
						if (select_user_rs.next()) {
							user_lid_update_dup = select_user_rs.getInt("codigo");
							// ----------------------------------------------------------
							// FOUND DUPLICATED USER
							outputJsonObjDebug.put("User: found user with same name + birthdate", user_lid_update);
							resultData.put("ADD_RESULT", "ERR");
							resultData.put("ERROR_MESSAGE", "User with same name and birthdate already exists");
							resultData.put("APP_LID", "");
							// That other patient's code is returned.
							resultData.put("USER_LID", select_user_rs.getInt("codigo"));
							outputJsonObjResult.put("result", "ERR");
							outputJsonObjResult.put("return", resultData);
							outputJsonObjResult.put("msg", "");
							// ----------------------------------------------------------
							select_user_rs.close();
							select_user_stmt.close();
							conn.rollback();
							conn.close();
							// ------ FINAL OUTPUT
							return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")
									+ Tools.stringToHex(outputJsonObjResult.toString());
						} else {
							// ------ NO DUPLICATED USER - UPDATE USER
							select_user_rs.close();
							select_user_stmt.close();
							// The update runs only for a found patient with no conflicting
							// duplicate.
							if (user_lid_update > 0 && user_lid_update_dup == 0) {
								// ----------------------------------------------------------
								// ------ UPDATE EXISTING USER
								outputJsonObjDebug.put("User: Updating User", user_lid_update);
								// Overwrites name, birth date, phones, e-mail, sex, document,
								// first insurance, sms and enrollment number, and sets inativo to
								// 0. It appends user_tid to observacoes after a newline (chr(10)):
								// "a" plus "b" gives "a", a newline, then "b". Unlike the insert,
								// it leaves r_cep, r_logradouro and mae_nome unchanged.
								String sql_update_user = "update t_pacientes set \n" + "  nome = ?, \n"
										+ "  datanascimento = ?::date, \n" + "  inativo = ?,  \n"
										+ "  tipotelefone_1 = ?, \n" + "  telefone_1 = ?,  \n" + "  tipotelefone_2 = ?,  \n"
										+ "  telefone_2 = ?,  \n" + "  correioeletronico = ?, \n" + "  sexo = ?,  \n"
										+ "  cpf = regexp_replace(?,'\\D','','g'),  \n" + "  convenio_1 = ?::integer, \n"
										+ "  sms = ?::integer, \n" + "  observacoes = concat(observacoes,chr(10),?), \n"
										+ "  numeromatricula_1=? \n" + " where    codigo = ? \n";
								PreparedStatement update_user_stmt = conn.prepareStatement(sql_update_user);

								update_user_stmt.setString(1, (jData.get("user_first_name").toString() + " "
										+ jData.get("user_second_name").toString() + " " + jData.get("user_third_name").toString())
										.trim());
								update_user_stmt.setString(2, jData.get("user_date_of_birth").toString());
								// inativo is set to 0, so a booking makes an inactive patient
								// active again.
								update_user_stmt.setInt(3, 0);
								// Phone 1 is typed 13 and phone 2 is typed 2, the same as on
								// insert.
								update_user_stmt.setInt(4, 13);
								update_user_stmt.setString(5, jData.get("user_landline_phone").toString());
								// Type 2 for the mobile, as on insert.
								update_user_stmt.setInt(6, 2);
								update_user_stmt.setString(7, jData.get("user_mobile_phone").toString());
								update_user_stmt.setString(8, jData.get("user_email").toString());
								// "M" gives 0 and any other value gives 1, as on insert.
								update_user_stmt.setInt(9, jData.get("user_gender").toString().equals("M") ? 0 : 1);
								update_user_stmt.setString(10, jData.get("user_id_number").toString());
								update_user_stmt.setString(11, jData.get("insurance_lid").toString());
								update_user_stmt.setString(12, jData.get("user_privacy").toString());
								update_user_stmt.setString(13, jData.get("user_tid").toString());
								// An absent insurance_number writes "" over the stored enrollment
								// number.
								update_user_stmt.setString(14, jData.optString("insurance_number", "").toString());
								// The WHERE clause uses the code read from the database, not the
								// request text.
								update_user_stmt.setInt(15, user_lid_update);
								System.out.println(update_user_stmt.toString());
								// The update is still part of the open transaction and becomes
								// permanent only at the commit.
								update_user_stmt.executeUpdate();
								update_user_stmt.close();
								outputJsonObjDebug.put("User: updated user_lid", user_lid_update);
								// ----------------------------------------------------------
							} // update existing user
						}
					}
				} // if user_lid

				// The appointment goes to the new patient's code if one was created, and otherwise
				// to the found patient's code.
				user_lid = user_lid_insert > 0 ? user_lid_insert : user_lid_update;
				// app_lid stays "0" unless an existing appointment is found below.
				String app_lid = "0";
				PreparedStatement select_app_stmt = null;
				ResultSet select_app_rs = null;
				// INSERT APPOINTMENT
				if (true) {
					// The debug output shows the slot being booked as date_time_resource.
					outputJsonObjDebug.put("App", jData.get("app_date").toString() + "_"
							+ jData.get("app_start_time").toString() + "_" + jData.get("resource_lid").toString());
					outputJsonObjDebug.put("User: Checking User name and birthdate", "");
					// Checks whether the staff member already has any appointment at this exact
					// date and time, regardless of patient or procedure.
					String sql_select_app = "select \n"
							+ "concat(to_char(data,'DD/MM/YYYY'),'_',hora,'_',usuario) app_lid, \n" + "data, \n"
							+ "hora, \n" + "usuario resource_lid, \n" + "tabela, \n" + "convenio, \n"
							+ "concat(tabela,'_',convenio) insurance_lid, \n" + "numeroprontuario user_lid \n"
							+ "from t_agendaconsultas \n" + "where data = ?::date \n" + "and hora = ? \n"
							+ "and usuario = ?::integer \n";
					select_app_stmt = conn.prepareStatement(sql_select_app);
					// The date is trimmed before the ::date cast. The time is bound as it is.
					select_app_stmt.setString(1, jData.get("app_date").toString().trim());
					select_app_stmt.setString(2, jData.get("app_start_time").toString());
					select_app_stmt.setString(3, jData.get("resource_lid").toString());
					System.out.println(select_app_stmt.toString());
					select_app_rs = select_app_stmt.executeQuery();
					// A taken slot refuses the booking, and the patient change made above is
					// rolled back with it.
					if (select_app_rs.next()) {
						// The existing appointment's id is returned so the caller can see what
						// occupies the slot.
						app_lid = select_app_rs.getString("app_lid");

						// ----------------------------------------------------------
						// OUTPUT APP FOUND - NOT BOOKED
						outputJsonObjDebug.put("App: found app with same lid", app_lid);
						// ADD_RESULT "ERR" with the message that the slot is taken.
						resultData.put("ADD_RESULT", "ERR");
						resultData.put("ERROR_MESSAGE", "App found with same app_lid");
						resultData.put("APP_LID", app_lid);
						resultData.put("USER_LID", user_lid);
						outputJsonObjResult.put("result", "ERR");
						outputJsonObjResult.put("return", resultData);
						outputJsonObjResult.put("msg", "");
						// ----------------------------------------------------------
						select_app_rs.close();
						select_app_stmt.close();
						// The rollback also undoes a patient inserted or updated earlier in this
						// request.
						conn.rollback();
						conn.close();
						// ------ FINAL OUTPUT
						return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")
								+ Tools.stringToHex(outputJsonObjResult.toString());
					} else {
						select_app_rs.close();
						select_app_stmt.close();
						if (app_lid == "0") {
							// ----------------------------------------------------------
							// INSERT APPOINTMENT
							String sql_insert_app = "insert into t_agendaconsultas ( \n" + "usuario,\n" + "data,\n"
									+ "hora,\n" + "encaixe, confirmado, confirmadosms, consulta, retorno, \n"
									+ "exame, cirurgia, \n" + "compareceu, atrasado, atendimento, examesituacao, atendido, \n"
									+ "nomepaciente, \n" + "numeroprontuario, \n"
									+ "tipotelefone, situacao, naoenviarsms, \n" + "convenio, \n" + "tabela, \n"
									+ "codigoprocprincipal, \n" + "anotacoes, \n" + "telefone \n" + ") values ( \n"
									+ "?::integer, \n" + "?::date, \n" + "?, \n" + "0,0,0,1,0, \n" + "0,0, \n"
									+ "0,0,0,0,0, \n" + "?, \n" + "?, \n" + "-1,-1,0, \n" + "?::integer, \n"
									+ "?::integer, \n" + "?, \n" + "?, \n" + "? \n" + ") \n";

							// The new appointment row has fixed flags of 0, including confirmado
							// (so getAppointments shows it as not confirmed until
							// updateAppointmentStatus changes it) and naoenviarsms (so its
							// reminder flag reads "1"). tipotelefone and situacao are set to -1,
							// and anotacoes holds a fixed booking note.
							PreparedStatement insert_app_stmt = conn.prepareStatement(sql_insert_app);

							// The staff code is cast to integer in the SQL.
							insert_app_stmt.setString(1, jData.get("resource_lid").toString());
							insert_app_stmt.setString(2, jData.get("app_date").toString());
							insert_app_stmt.setString(3, jData.get("app_start_time").toString());
							// The patient name is stored in the appointment as well, built the
							// same way as the patient's own name.
							insert_app_stmt.setString(4, (jData.get("user_first_name").toString() + " "
									+ jData.get("user_second_name").toString() + " " + jData.get("user_third_name").toString())
									.trim());
							// The patient code decided above becomes numeroprontuario, which is
							// what deleteAppointment and updateAppointmentStatus match.
							insert_app_stmt.setInt(5, user_lid);
							// The insurance text is cast to integer.
							insert_app_stmt.setString(6, jData.get("insurance_lid").toString());
							// The table and procedure come from the split activity_lid stored in
							// jData during validation.
							insert_app_stmt.setString(7, jData.get("aux_activity_table").toString());
							insert_app_stmt.setString(8, jData.get("aux_activity_proc").toString());
							// This fixed note is stored in anotacoes, which getAppointments
							// returns as NOTES.
							insert_app_stmt.setString(9, "Agendamento realizado pelo Tuotempo");
							// The mobile phone is used when present, and otherwise the landline.
							// Both are read with optString, so either key may be missing.
							insert_app_stmt.setString(10, jData.optString("user_mobile_phone", "").isEmpty()
									? jData.optString("user_landline_phone", "")
									: jData.optString("user_mobile_phone", ""));
							System.out.println(insert_app_stmt.toString());
							insert_app_stmt.executeUpdate();
							insert_app_stmt.close();

							// Appointment history record
							String sql_insert_h_app = "insert into h_agendaconsultas ( \n" + "  select now(), \n" + " ?::integer, \n"
									+ " ?::integer, \n" + " ag.* \n" + "from t_agendaconsultas ag \n" + "where \n"
									+ "usuario = ?::integer \n" + "and data = ?::date \n" + "and hora = ? \n"
									+ "and numeroprontuario = ? ) \n ";

							// Copies the new row into h_agendaconsultas with now(), the configured
							// user id and action value "2" in front. getAppointments reads the
							// newest action-2 entry per slot as APP_CREATED and matches
							// last_request_timestamp against it.
							PreparedStatement insert_h_app_stmt = conn.prepareStatement(sql_insert_h_app);
							insert_h_app_stmt.setString(1, JsonObjMethodParameters.get("tuotempo_user_lid").toString());
							// The action value "2" is cast to integer by the SQL.
							insert_h_app_stmt.setString(2, "2");
							insert_h_app_stmt.setString(3, jData.get("resource_lid").toString());
							insert_h_app_stmt.setString(4, jData.get("app_date").toString());
							insert_h_app_stmt.setString(5, jData.get("app_start_time").toString());
							// The copy is limited to this patient's row in the booked slot.
							insert_h_app_stmt.setInt(6, user_lid);
							System.out.println(insert_h_app_stmt.toString());
							insert_h_app_stmt.executeUpdate();
							insert_h_app_stmt.close();

							select_app_stmt = null;
							// The slot is read again after the insert to return the id in the
							// database's own text form.
							sql_select_app = "select \n" + "concat(to_char(data,'DD/MM/YYYY'),'_',hora,'_',usuario) app_lid, \n"
									+ "numeroprontuario user_lid \n" + "from t_agendaconsultas \n" + "where data = ?::date \n"
									+ "and hora = ? \n" + "and usuario = ?::integer \n";
							// Same date, time and staff lookup as the check before the insert.
							select_app_stmt = conn.prepareStatement(sql_select_app);
							select_app_stmt.setString(1, jData.get("app_date").toString().trim());
							select_app_stmt.setString(2, jData.get("app_start_time").toString());
							select_app_stmt.setString(3, jData.get("resource_lid").toString());
							System.out.println(select_app_stmt.toString());
							select_app_rs = select_app_stmt.executeQuery();
							// Finding the row confirms the booking and gives the final APP_LID and
							// USER_LID.
							if (select_app_rs.next()) {

								// ----------------------------------------------------------
								// OUTPUT NO ERROR OK
								outputJsonObjDebug.put("App: check after add", app_lid);
								resultData.put("ADD_RESULT", "OK");
								resultData.put("ERROR_MESSAGE", "");
								// This id is built by the database, so its time part is the stored
								// hora text, not the request's app_start_time.
								resultData.put("APP_LID", select_app_rs.getString("app_lid"));
								resultData.put("USER_LID", select_app_rs.getString("user_lid"));
								outputJsonObjResult.put("result", "OK");
								outputJsonObjResult.put("return", resultData);
								outputJsonObjResult.put("msg", "");
								// ----------------------------------------------------------
							} else {
								// ----------------------------------------------------------
								// OUTPUT NOT FOUND AFTER ADDED
								outputJsonObjDebug.put("App: check after add", "Not Found");
								// If the row cannot be read back, the request reports ERR with
								// "Not Found After Added".
								resultData.put("ADD_RESULT", "ERR");
								resultData.put("ERROR_MESSAGE", "Not Found After Added");
								resultData.put("APP_LID", "");
								resultData.put("USER_LID", "");
								outputJsonObjResult.put("result", "ERR");
								outputJsonObjResult.put("return", resultData);
								outputJsonObjResult.put("msg", "");
								// ----------------------------------------------------------
							}
							select_app_rs.close();
							select_app_stmt.close();

							// ----------------------------------------------------------
							// INSERT APPOINTMENT - END
						} // if(app_lid = 0)
					}
				}

				// ----------------------------------------------------------
				conn.commit();
				// The connection is closed after the commit, and the finally block below also
				// hands it to Tools.closeConnection.
				conn.close();
				System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
				// The debug text is prefixed only when the access answer holds "Debug".
				if (JsonObjValidateAccess.has("Debug")) {
					return outputJsonObjDebug.toString(4) + Tools.stringToHex(outputJsonObjResult.toString());
				} else {
					return Tools.stringToHex(outputJsonObjResult.toString());
				}

			} catch (SQLException ex) {
				// Any SQL error undoes the patient change, the appointment and the history row
				// together.
				conn.rollback();
				conn.close();
				// The failure is logged to both output streams.
				outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
				System.out.println(outputJsonObjDebug.toString(4));
				System.err.println(ex);
				// ADD_RESULT "ERR" and the outer "ERROR" mark a database failure, as against a
				// refused booking, which uses "ERR".
				resultData.put("ADD_RESULT", "ERR");
				resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR QUERYING RESULT");
				outputJsonObjResult.put("return", resultData);
				outputJsonObjResult.put("result", "ERROR");
				outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
				if (JsonObjValidateAccess.has("Debug")) {
					return outputJsonObjDebug.toString(4) + Tools.stringToHex(outputJsonObjResult.toString());
				} else {
					return Tools.stringToHex(outputJsonObjResult.toString());
				}
			}
		} catch (NamingException ex) {
			// A lookup failure happens before any transaction, so there is nothing to roll back.
			outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
			System.out.println(outputJsonObjDebug.toString(4));
			System.err.println(ex);
			resultData.put("ADD_RESULT", "ERR");
			resultData.put("ERROR_MESSAGE", "Query Result : ! ERROR PREPARING TO QUERY");
			outputJsonObjResult.put("return", resultData);
			outputJsonObjResult.put("result", "ERROR");
			outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
			if (JsonObjValidateAccess.has("Debug")) {
				return outputJsonObjDebug.toString(4) + Tools.stringToHex(outputJsonObjResult.toString());
			} else {
				return Tools.stringToHex(outputJsonObjResult.toString());
			}
		}
		finally
		{
		  // Runs after every return above, including the early refusal paths that already closed
		  // the connection.
		  Tools.closeConnection(conn);
		}
	}

  
  /**
   * Sets the confirmado flag of one appointment owned by a given patient, after copying the
   * current row into the history with action value 3.
   */
  @Path("/updateAppointmentStatus")
  @POST
  @Produces({"application/json"})
  public String updateAppointmentStatus(@DefaultValue("{}") String inputJsonStr, @DefaultValue("") @HeaderParam("authorization") String Head_authorization) throws Exception {
    // MethodID is "updateAppointmentStatus", which selects the access rule and the parameter file
    // with the user id recorded in the history.
    String MethodID = new Object() {  }.getClass().getEnclosingMethod().getName();    
    JSONObject inputJsonObj = new JSONObject();
    JSONObject outputJsonObjResult = new JSONObject();
    JSONObject JsonObjClassParameters = new JSONObject();
    JSONObject JsonObjMethodParameters = new JSONObject();    
    JSONObject JsonObjValidateAccess = new JSONObject();        
    JSONObject JsonObjValidateFilters = new JSONObject();            
    JSONObject outputJsonObjDebug = new JSONObject();
    String Get_login = null;
    String Get_senha = null;
    
      // A JSONException from decoding ends the request with a credentials error, returned without
      // indentation.
      try {
          // The header is decoded from Basic auth into login:senha; a password containing ':'
          // is kept whole.
          String[] authParts = Authenticate.DecodeBasicAuth(Head_authorization).split(":", 2);           
          Get_login = authParts[0];
          Get_senha = (authParts.length > 1 ? authParts[1] : "");
      } catch (JSONException err) {
          JsonObjValidateAccess.put("Error", "true");          
          JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");
          System.out.println(JsonObjValidateAccess.toString(4));          
          JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
          // The early answer bypasses the access check and Tools.stringToHex.
          return JsonObjValidateAccess.toString();          
      }    

      JSONObject aux1_inputJsonObj = new JSONObject();
      try {
        // The body defaults to "{}". Text that is not a JSON object ends the request with a
        // JSON-input error.
        aux1_inputJsonObj = new JSONObject(inputJsonStr);
      } catch (JSONException err) {
          JsonObjValidateAccess.put("Error", "true");          
          JsonObjValidateAccess.put("Check JSON Input", " ! The Json data you supplied were not correct");
          System.out.println(JsonObjValidateAccess.toString(4));          
          JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
          return JsonObjValidateAccess.toString(4);          
      }

      JSONObject aux2_inputJsonObj = new JSONObject();            
      // The body becomes "data" and the credentials become "auth", as in the other POST endpoints.
      inputJsonObj.put("data", aux1_inputJsonObj);
      aux2_inputJsonObj.put("login", Get_login);
      aux2_inputJsonObj.put("senha", Get_senha);
      inputJsonObj.put("auth", aux2_inputJsonObj);
      inputJsonStr = inputJsonObj.toString();
      // The access check sees the wrapped form, with credentials and body together.
      JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));              

      if (JsonObjValidateAccess.has("Error")) {
          return JsonObjValidateAccess.toString(4);          
      } else {
          outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);                    
      }
              
    // The data is parsed back from the same text the access check saw.
    inputJsonObj = new JSONObject(inputJsonStr);
    /* Recupera os parametros da classe */
    JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");    
    outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);   
    if (JsonObjClassParameters.has("Error")) {
      return JsonObjClassParameters.toString(4);          
    }

    /* Recupera os parametros do metodo */
    JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
    // The per-method file must hold "tuotempo_user_lid" for the history row.
    outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);       
    if (JsonObjMethodParameters.has("Error")) {
        System.out.println(JsonObjMethodParameters.toString(4));  
      return JsonObjMethodParameters.toString(4);          
    }

// Validate Http_get/inputJsonStr Filters
    String aux_filter = null;
    String aux_filter_value = null;
    String aux_filter_name = null;
    // All three keys must be present in the body, because get throws for a missing one.
    JSONObject jData = inputJsonObj.getJSONObject("data");    
    try {
      // app_lid has the form date_time_staff, with digits and the separators _, -, ., : and /
      // allowed.
      aux_filter_name = "app_lid";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();          
        // The separators are removed one at a time, and anything else left over fails.
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        aux_filter = aux_filter.replaceAll("\\_", "");
        aux_filter = aux_filter.replaceAll("\\-", "");
        aux_filter = aux_filter.replaceAll("\\.", "");
        aux_filter = aux_filter.replaceAll("\\:", "");
        aux_filter = aux_filter.replaceAll("\\/", "");        
        JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value);
          if (aux_filter.length()>0) {
            JsonObjValidateFilters.put("Error", "true");                  
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
          }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");          
      }
      aux_filter_name = "user_lid";      
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();          
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value);
          if (aux_filter.length()>0) {
            JsonObjValidateFilters.put("Error", "true");                  
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
          }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");          
      }
      // app_status must be digits only. It is written into confirmado, which getAppointments
      // reports as "Confirmed" when it is 1.
      aux_filter_name = "app_status";      
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();          
        // "1" passes, while "yes" leaves letters and fails.
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value);
          if (aux_filter.length()>0) {
            JsonObjValidateFilters.put("Error", "true");                  
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
          }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");          
      }      
    } catch (JSONException ex) {
      // A missing key is reported under the filter being read.
      JsonObjValidateFilters.put("Error", "true");                  
      JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);
    }    
      
// If Errors exists return
System.out.println(JsonObjValidateFilters.toString(4));  
    // Any failure ends the request before the database is used.
    if(JsonObjValidateFilters.has("Error")) {
         JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");       
         outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);           
         System.out.println(JsonObjValidateFilters.toString(4));  
         // With Debug the whole debug object is returned, and otherwise only the filter report.
         return (JsonObjValidateAccess.has("Debug")?outputJsonObjDebug.toString(4):JsonObjValidateFilters.toString(4));
    } else {
         outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);                      
    }
          
// Filters ok  
    
    JSONObject resultData = new JSONObject();      
    // Held outside the try so the finally block can hand it to Tools.closeConnection.
    Connection conn = null;
    try
    {
      Context initContext = new InitialContext();
      Context envContext = (Context)initContext.lookup("java:comp/env");
      DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");
      // The connection opens only after validation has passed.
      conn = ds.getConnection();
      
      // The ownership check is the same as in deleteAppointment: the patient code and the
      // date_time_staff id must both match one appointment.
      String sql1 = "select \n"+
"  concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',ac.usuario) app_lid, \n"+
"  numeroprontuario user_lid \n"+
"from t_agendaconsultas ac \n"+
"where \n"+
"  ac.numeroprontuario = ?::integer \n"+
"  and concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',ac.usuario) = ? \n";
      PreparedStatement statement =  conn.prepareStatement(sql1);

      // The patient code is bound as text and cast to integer, while app_lid is matched as text.
      statement.setString(1,jData.get("user_lid").toString());
      statement.setString(2,jData.get("app_lid").toString());
      System.out.println(statement.toString());      
      ResultSet rs = statement.executeQuery();
      JSONArray rsJsonArr = new JSONArray();
      JSONObject rsJsonObject = new JSONObject();      
      rsJsonArr = Rs2Json.convertToJSON(rs);
      rs.close();
      // With no row, the empty object's optString values are "", so the comparison below fails.
      if (rsJsonArr.length()>0) {
        rsJsonObject = rsJsonArr.getJSONObject(0);
      }
      
      // The stored values must equal the request text exactly, so a patient code sent with leading
      // zeros is reported as not found.
      if (rsJsonObject.optString("app_lid").equals(jData.get("app_lid").toString()) && 
              rsJsonObject.optString("user_lid").equals(jData.get("user_lid").toString())) { 
          resultData.put("APP_LID",rsJsonObject.optString("app_lid").toString());
          resultData.put("USER_LID",rsJsonObject.optString("user_lid").toString());          
          // The history copy and the update run in one transaction.
          conn.setAutoCommit(false);
          PreparedStatement log_statement = null;
          PreparedStatement update_statement = null;

// Copies the row with now(), the configured user id and action value 3 in front, limited to one
// row.
String sql2 = "insert into h_agendaconsultas (  select now(), \n"+
"   ?::integer, \n"+
"   3, \n"+
"   ac.*  \n"+
" from t_agendaconsultas ac\n"+
" where   ac.numeroprontuario = ?::integer   and concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',ac.usuario) = ? limit 1 ) \n";

          log_statement =  conn.prepareStatement(sql2);  
          
          // The user id comes from the method parameter file.
          log_statement.setString(1,JsonObjMethodParameters.get("tuotempo_user_lid").toString()); 
          log_statement.setString(2,jData.get("user_lid").toString()); 
          log_statement.setString(3,jData.get("app_lid").toString()); 

          System.out.println(log_statement.toString());   

// Sets confirmado on the matched appointment. The history copy, run first, keeps the value it had
// before.
String sql3 = "update t_agendaconsultas \n"+
"set confirmado=?::integer \n"+
"where \n"+
"  numeroprontuario = ?::integer \n"+
"  and concat(to_char(data,'DD/MM/YYYY'),'_',hora,'_',usuario) = ? \n";

          update_statement =  conn.prepareStatement(sql3);
          // app_status was checked to be digits, and the SQL casts it to integer.
          update_statement.setString(1,jData.get("app_status").toString());           
          update_statement.setString(2,jData.get("user_lid").toString());    
          update_statement.setString(3,jData.get("app_lid").toString());    

          System.out.println(sql3);   

          // The copy runs before the update, so the history holds the state from before this
          // change.
          log_statement.executeUpdate();        
          // The update uses the same two request values as the copy, so both touch the same row.
          update_statement.executeUpdate();           
          // One commit makes the history row and the new flag permanent together.
          conn.commit();          
          resultData.put("UPDATE_RESULT","OK");
          resultData.put("ERROR_MESSAGE","");
      } else {
          // When nothing matches, the outer result stays "OK", and the failure shows in
          // UPDATE_RESULT and ERROR_MESSAGE.
          resultData.put("APP_LID","");
          resultData.put("USER_LID","");          
          resultData.put("UPDATE_RESULT","ERR");
          resultData.put("ERROR_MESSAGE","APP_LID not FOUND");        
      }
      // The outcome goes under "return" with an empty msg.
      outputJsonObjResult.put("result", "OK");       
      outputJsonObjResult.put("return", resultData);
      outputJsonObjResult.put("msg", "");
      conn.close();            
      System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
      // The result passes through Tools.stringToHex, with the debug text in front when requested.
      return (JsonObjValidateAccess.has("Debug")?outputJsonObjDebug.toString(4):"")+Tools.stringToHex(outputJsonObjResult.toString());      
    }
    catch (NamingException ex)
    {
      // A JNDI failure fills both the outcome and the outer result with the error.
      outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");     
      System.out.println(outputJsonObjDebug.toString(4));               
      System.err.println(ex);
      resultData.put("UPDATE_RESULT","ERR");
      resultData.put("ERROR_MESSAGE","Query Result : ! ERROR PREPARING TO QUERY");        
      outputJsonObjResult.put("return", resultData);      
      outputJsonObjResult.put("result", "ERROR");            
      outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");            
      return (JsonObjValidateAccess.has("Debug")?outputJsonObjDebug.toString(4):"")+Tools.stringToHex(outputJsonObjResult.toString());                  
    }
    catch (SQLException ex)
    {
      // A database failure is answered in the same layout, with the querying message.
      outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
      System.out.println(outputJsonObjDebug.toString(4));                           
      System.err.println(ex);
      resultData.put("UPDATE_RESULT","ERR");      
      resultData.put("ERROR_MESSAGE","Query Result : ! ERROR QUERYING RESULT");        
      outputJsonObjResult.put("return", resultData);            
      outputJsonObjResult.put("result", "ERROR");            
      outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");            
      return (JsonObjValidateAccess.has("Debug")?outputJsonObjDebug.toString(4):"")+Tools.stringToHex(outputJsonObjResult.toString());      
    }
    finally
    {
      // Runs after every return above.
      Tools.closeConnection(conn);
    }
  }    
}
