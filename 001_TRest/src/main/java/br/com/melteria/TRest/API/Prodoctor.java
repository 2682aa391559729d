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

@Path("API/Prodoctor")
@Resource(name = "jdbc/TRest_TuoTempo_Prodoctor")
public class Prodoctor {
  private static String ClassID = "TuoTempo.Prodoctor";
  
  
  @Path("/getLocations")
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public String getLocations ( 
      @DefaultValue("0") @QueryParam("location_lid") int Get_location_lid,
      @DefaultValue("") @HeaderParam("authorization") String Head_authorization,
      @DefaultValue("") @QueryParam("debug") String Get_debug )
      throws Exception 
  {
    // The method name is read reflectively so that ValidateAccess and LoadParamFile receive
    // "getLocations" and the method's parameter file follows the method name.
    String MethodID = new Object() {}.getClass().getEnclosingMethod().getName();
    String aux1_AuthCode = Head_authorization;
    String aux2_AuthCode = Authenticate.DecodeBasicAuth(aux1_AuthCode);
    // A header that decodes without a colon leaves a single element, so reading index 1 throws
    // ArrayIndexOutOfBoundsException before any validation runs. A password containing a colon is
    // cut at it: "user:a:b" gives login "user" and senha "a".
    String[] aux_key_auth_value = aux2_AuthCode.split(":");
    String Get_login = aux_key_auth_value[0];
    String Get_senha = aux_key_auth_value[1];
    // The request is rebuilt as the same JSON shape other callers send,
    // {"auth":{login,senha},"data":{...},"debug":...}, so that Tools.ValidateAccess can be shared
    // across entry points.
    JSONObject aux2_inputJsonObj, aux1_inputJsonObj = new JSONObject();
	  aux2_inputJsonObj = new JSONObject();
	  aux2_inputJsonObj.put("login", Get_login);
	  aux2_inputJsonObj.put("senha", Get_senha);
    aux1_inputJsonObj.put("auth", aux2_inputJsonObj);
    aux2_inputJsonObj = new JSONObject();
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

    
    // Failures up to and including filter validation are returned as plain indented JSON. Only the
    // query result further down is hex-encoded.
    JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID, MethodID));
    if (JsonObjValidateAccess.has("Error"))
    {
    	return JsonObjValidateAccess.toString(4);
    }
    
    // Whether the debug trace is returned is decided by a "Debug" key in the access result, not by
    // the debug query parameter directly.
    outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
  	
    JSONObject inputJsonObj       = new JSONObject(inputJsonStr);

    
    // The class parameter file must supply "empresa" and "max_return". JSONObject.get throws
    // JSONException when either key is absent, and the query block does not catch that exception.
    JsonObjClassParameters = TRestAdmin.LoadParamFile( ClassID,  "Class");
    outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
    
    if (JsonObjClassParameters.has("Error"))
    {
      return JsonObjClassParameters.toString(4);
    }
    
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

    
    // "data" always exists here because it was put into the JSON above, so getJSONObject cannot
    // fail on it.
    JSONObject jData = inputJsonObj.getJSONObject("data");
    
    try
    {

      aux_filter_name = "location_lid";
      // location_lid is bound as an int with default 0, so its string form is never empty. The
      // "Not Set" branch is reached only if the key were stored as an empty string.
      if (!jData.get(aux_filter_name).toString().isEmpty())
      {
          aux_filter_value = jData.get(aux_filter_name).toString();
          // Removing every digit run leaves only the disallowed characters. "123" becomes "" and
          // passes, while a negative id "-5" leaves "-" and is rejected as Invalid Characters.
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
    
    if (JsonObjValidateFilters.has("Error"))
    {
      JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
      
      System.out.println(JsonObjValidateFilters.toString(4));

      // With Debug, the trace that now holds ValidateFilters is returned. Otherwise only the
      // filter report is returned.
      return JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4);
    }
    else
    {
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
    }
    
    try
    {
      Context initContext = new InitialContext();
      Context envContext  = (Context)initContext.lookup("java:comp/env");
      DataSource ds       = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor"); 
      Connection conn     = ds.getConnection();
      Statement statement = conn.createStatement();
      
      String sql = "";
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
      
      // Either a comma-separated list of company codes restricts the rows, or the value '0' makes
      // the comparison '0' = '0' true, so every company is allowed. An empty "empresa" adds no
      // clause at all.
      sql += (!JsonObjClassParameters.get("empresa").equals(""))?" and ( e.codigo IN ("+JsonObjClassParameters.get("empresa").toString()+") or '"+JsonObjClassParameters.get("empresa")+"' = '0' ) \n":"";
      // Only positive ids filter. The default 0, and any negative id, return all permitted
      // locations.
      sql += Get_location_lid > 0 ? " and e.codigo = "+Get_location_lid+" \n" : "";
      // The limit goes last because LIMIT must follow the WHERE conditions. An empty "max_return"
      // leaves the result unbounded.
      sql += (!JsonObjClassParameters.get("max_return").equals(""))?" limit "+JsonObjClassParameters.get("max_return").toString():"";
      sql += "\n";
    
      System.out.println(sql);
      
      ResultSet rs = statement.executeQuery(sql);
      
      
      JSONArray 
       rsJsonArr               = new JSONArray();
      
      JSONObject 
       rsJsonObject            = new JSONObject();
      
      // The ResultSet is copied into a JSONArray before it is closed, so the loop below reads only
      // the array.
      rsJsonArr = Rs2Json.convertToJSON(rs);
      rs.close();
      
      JSONArray resultData = new JSONArray();

      int RecordCount = rsJsonArr.length();
      for(int i=0; i < rsJsonArr.length(); i++)
      {
          rsJsonObject = rsJsonArr.getJSONObject(i);
          JSONObject resultLocations = new JSONObject();
          resultLocations.put("LOCATION_LID", rsJsonObject.optString("codigo"));
          resultLocations.put("LOCATION_NAME", rsJsonObject.optString("nome"));
          // The complement is appended after a dash only when it is non-blank. For example, "Rua
          // X, 10" with "sala 2" gives "Rua X, 10 - sala 2", and a blank complement leaves "Rua X,
          // 10".
          String AuxComplemento = rsJsonObject.optString("complemento").toString().trim().isEmpty() ? "" : ( " - "+rsJsonObject.optString("complemento").toString().trim());
          resultLocations.put("LOCATION_ADDRESS", rsJsonObject.optString("endereco")+AuxComplemento);
          resultLocations.put("ZIP_CODE", rsJsonObject.optString("cep"));
          resultLocations.put("LOCATION_CITY", rsJsonObject.optString("nome_cidade"));
          // The neighbourhood column (bairro) is the value sent as LOCATION_PROVINCE.
          resultLocations.put("LOCATION_PROVINCE", rsJsonObject.optString("bairro"));
          resultLocations.put("LOCATION_REGION", rsJsonObject.optString("sigla_uf"));
          resultLocations.put("LOCATION_COUNTRY", rsJsonObject.optString("nome_pais"));
          // Empty phone columns are skipped and the rest are joined by single spaces. For example,
          // "1111", "", "2222", "" gives "1111 2222", and four empty values give "".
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
      
      outputJsonObjResult.put("result","OK");
      outputJsonObjResult.put("return", resultData);
      outputJsonObjResult.put("msg", "RecordCount: "+RecordCount);
      conn.close();
      
      System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
      // The result JSON is hex-encoded by Tools.stringToHex. In debug mode the indented plain-text
      // trace is prepended with no separator, so the caller must split the two parts.
      return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")+Tools.stringToHex(outputJsonObjResult.toString()); 
    }
    catch (NamingException ex)
    {
        outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
        System.out.println(outputJsonObjDebug.toString(4));
        
        System.err.println(ex);
        outputJsonObjResult.put("result","ERROR");
        outputJsonObjResult.put("msg", "Query Result : "+" ! ERROR PREPARING TO QUERY");
        // Error responses use the same shape as success, {"result","msg"} hex-encoded, but carry
        // no "return" array.
        return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")+Tools.stringToHex(outputJsonObjResult.toString()); 
    }
    catch (SQLException ex)
    {
        outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
        System.out.println(outputJsonObjDebug.toString(4));
        
        System.err.println(ex);
        
        outputJsonObjResult.put("result","ERROR");
        outputJsonObjResult.put("msg", "Query Result : "+" ! ERROR QUERYING RESULT");

        return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")+Tools.stringToHex(outputJsonObjResult.toString()); 
    }

  }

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
    // As in getLocations, the reflective name selects this method's access rule and parameter
    // file.
    String MethodID = new Object() {}.getClass().getEnclosingMethod().getName();
    String aux1_AuthCode = Head_authorization;
    
    String aux2_AuthCode = Authenticate.DecodeBasicAuth(aux1_AuthCode);
    
    // The same colon split as in getLocations applies. A decoded value without ":" throws here.
    String[] aux_key_auth_value = aux2_AuthCode.split(":");
    String Get_login = aux_key_auth_value[0];
    String Get_senha = aux_key_auth_value[1];
    

    JSONObject aux2_inputJsonObj, aux1_inputJsonObj = new JSONObject();
	  aux2_inputJsonObj = new JSONObject();
	  aux2_inputJsonObj.put("login", Get_login);
	  aux2_inputJsonObj.put("senha", Get_senha);
    aux1_inputJsonObj.put("auth", aux2_inputJsonObj);

    aux2_inputJsonObj = new JSONObject();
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
    
    JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID, MethodID));
    if (JsonObjValidateAccess.has("Error"))
    {
    	return JsonObjValidateAccess.toString(4);
    }
    
    outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
  	
    JSONObject inputJsonObj       = new JSONObject(inputJsonStr);
    
    JsonObjClassParameters = TRestAdmin.LoadParamFile( ClassID,  "Class");
    outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
    if (JsonObjClassParameters.has("Error"))
    {
      return JsonObjClassParameters.toString(4);
    }
    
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
      // Both filters are checked inside one try block, so a JSONException on insurance_lid skips
      // the location_lid check, and the error entry names the filter that was being checked.
      aux_filter_name = "insurance_lid";
      if (!jData.get(aux_filter_name).toString().isEmpty())
      {
        aux_filter_value = jData.get(aux_filter_name).toString();
        // Only digits survive. A negative id such as "-3" is reported as Invalid Characters, so
        // only zero or positive ids reach the query.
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
    
    if (JsonObjValidateFilters.has("Error"))
    {
      JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
      System.out.println(JsonObjValidateFilters.toString(4));
      return JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4);
    }
    else
    {
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
    }
    
    try
    {
      Context initContext = new InitialContext();
      Context envContext  = (Context)initContext.lookup("java:comp/env");
      DataSource ds       = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");
      Connection conn     = ds.getConnection();

      Statement statement = conn.createStatement();
      
      
      String sql = "";
      // A convenio linked to several companies through t_empresasconvenios yields one row per
      // company. With no link, coalesce falls back to c.empresa, while nome_empresa comes only
      // from the join and is then null.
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

      // The company list is matched against e.codigo from the link table join, while the location
      // filter below uses ec.empresa. With '0', the whole clause is true for every row.
      sql += (!JsonObjClassParameters.get("empresa").equals(""))?" and ( e.codigo IN ("+JsonObjClassParameters.get("empresa").toString()+") or '"+JsonObjClassParameters.get("empresa")+"' = '0' ) \n":"";
      // Positive location ids restrict the results to insurers linked to that company. A value of
      // 0 keeps all of them.
      sql += Get_location_lid > 0 ? "     and ec.empresa = "+Get_location_lid+" \n" : "";
      // Positive insurance ids select a single convenio, which may still appear once per linked
      // company.
      sql += Get_insurance_lid > 0 ? "    and c.codigo = "+Get_insurance_lid+" \n" : "";
      sql += (!JsonObjClassParameters.get("max_return").equals(""))?" limit "+JsonObjClassParameters.get("max_return").toString():"";
      sql += "\n";
    
      System.out.println(sql);
      
      ResultSet rs = statement.executeQuery(sql);

      
      
      JSONArray 
       rsJsonArr               = new JSONArray();
      
      JSONObject 
       rsJsonObject            = new JSONObject();
      
      rsJsonArr = Rs2Json.convertToJSON(rs);
      rs.close();
      
      JSONArray resultData = new JSONArray();
      

      int RecordCount = rsJsonArr.length();
      for(int i=0; i < rsJsonArr.length(); i++)
      {
          rsJsonObject = rsJsonArr.getJSONObject(i);
          JSONObject resultInsurances = new JSONObject();
          resultInsurances.put("INSURANCE_LID", rsJsonObject.optString("codigo"));
          resultInsurances.put("INSURANCE_NAME", rsJsonObject.optString("nome"));
          // The inactive flag is inverted. Only the exact string "1" gives "0", and any other
          // value, including an empty one, gives "1".
          resultInsurances.put("INSURANCE_ENABLED", rsJsonObject.optString("inativo").equals("1")?"0":"1");
          // LOCATION_LID holds the coalesced company, so it can come from the insurer's own
          // empresa column when no link row exists.
          resultInsurances.put("LOCATION_LID", rsJsonObject.optString("empresa"));
          resultInsurances.put("LOCATION_NAME", rsJsonObject.optString("nome_empresa"));
          resultInsurances.put("WEB_ENABLED", rsJsonObject.optString("web_enabled"));        
                  
          resultData.put(resultInsurances);
      }
      
      outputJsonObjResult.put("result","OK");
      outputJsonObjResult.put("return", resultData);
      outputJsonObjResult.put("msg", "RecordCount: "+RecordCount);
      conn.close();
      
      System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
      // The response is framed the same way as getLocations: an optional debug trace followed by
      // the hex-encoded result.
      return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")+Tools.stringToHex(outputJsonObjResult.toString());       
    }
    catch (NamingException ex)
    {
        outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
        System.out.println(outputJsonObjDebug.toString(4));
        
        System.err.println(ex);
        outputJsonObjResult.put("result","ERROR");
        outputJsonObjResult.put("msg", "Query Result : "+" ! ERROR PREPARING TO QUERY");
        return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")+Tools.stringToHex(outputJsonObjResult.toString()); 
    }
    catch (SQLException ex)
    {
        outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
        System.out.println(outputJsonObjDebug.toString(4));
        
        System.err.println(ex);
        
        outputJsonObjResult.put("result","ERROR");
        outputJsonObjResult.put("msg", "Query Result : "+" ! ERROR QUERYING RESULT");

        return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")+Tools.stringToHex(outputJsonObjResult.toString()); 
    }

  }
}
