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

@Path("API/Prodoctor")
@Resource(name = "jdbc/TRest_TuoTempo_Prodoctor")
public class Prodoctor
{
  private static String ClassID = "TuoTempo.Prodoctor";
  
  @Path("/updateAppointmentStatus")
  @POST
  @Produces({"application/json"})
  public String updateAppointmentStatus(@DefaultValue("{}") String inputJsonStr, @DefaultValue("") @HeaderParam("authorization") String Head_authorization) throws Exception {
    // Takes the enclosing method's name so parameter files and access rules are looked up by the
    // endpoint's own name.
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
    
      try {
          // The header is decoded from Basic auth into login:senha; a password containing ':'
          // keeps only the text before its first colon.
          String[] authParts = Authenticate.DecodeBasicAuth(Head_authorization).split(":");           
          Get_login = authParts[0];
          Get_senha = authParts[1];
      } catch (JSONException err) {
          JsonObjValidateAccess.put("Error", "true");          
          JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");
          System.out.println(JsonObjValidateAccess.toString(4));          
          JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
          return JsonObjValidateAccess.toString();          
      }    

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
      // The body is wrapped under data and the credentials under auth because Tools.ValidateAccess
      // receives this combined shape.
      inputJsonObj.put("data", aux1_inputJsonObj);
      aux2_inputJsonObj.put("login", Get_login);
      aux2_inputJsonObj.put("senha", Get_senha);
      inputJsonObj.put("auth", aux2_inputJsonObj);
      inputJsonStr = inputJsonObj.toString();
      JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));              

      if (JsonObjValidateAccess.has("Error")) {
          return JsonObjValidateAccess.toString(4);          
      } else {
          outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);                    
      }
              
    // Re-parsed from the combined string so data and auth are read back from the same structure
    // that was validated.
    inputJsonObj = new JSONObject(inputJsonStr);
    /* Recupera os parametros da classe */
    JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");    
    outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);   
    if (JsonObjClassParameters.has("Error")) {
      return JsonObjClassParameters.toString(4);          
    }

    /* Recupera os parametros do metodo */
    JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
    outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);       
    // This checks the class parameters again, so an Error in the method parameters does not stop
    // the request here.
    if (JsonObjClassParameters.has("Error")) {
        System.out.println(JsonObjClassParameters.toString(4));  
      return JsonObjClassParameters.toString(4);          
    }

// Validate Http_get/inputJsonStr Filters
    String aux_filter = null;
    String aux_filter_value = null;
    String aux_filter_name = null;
    JSONObject jData = inputJsonObj.getJSONObject("data");    
    try {
      aux_filter_name = "app_lid";
      // A key missing from data makes get throw JSONException, caught below, so an absent field
      // fails validation while an empty string is only recorded as Not Set.
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();          
        // app_lid is built by the lookup query as date_time_user, so only digits and the
        // separators _ - . : / may remain; any other character left over marks the value invalid.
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
        // user_lid and app_status are cast to integer in SQL, so they must be digits only; a sign
        // or decimal point is treated as invalid here.
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name,aux_filter_value);
          if (aux_filter.length()>0) {
            JsonObjValidateFilters.put("Error", "true");                  
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Invalid Characters");
          }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,"Not Set");          
      }
      aux_filter_name = "app_status";      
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
    } catch (JSONException ex) {
      JsonObjValidateFilters.put("Error", "true");                  
      JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);
    }    
      
// If Errors exists return
System.out.println(JsonObjValidateFilters.toString(4));  
    if(JsonObjValidateFilters.has("Error")) {
         JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");       
         outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);           
         System.out.println(JsonObjValidateFilters.toString(4));  
         // With Debug set, the whole debug object, which already holds the filter errors, is
         // returned instead of the filter errors alone.
         return (JsonObjValidateAccess.has("Debug")?outputJsonObjDebug.toString(4):JsonObjValidateFilters.toString(4));
    } else {
         outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);                      
    }
          
// Filters ok  
    
    JSONObject resultData = new JSONObject();      
    try
    {
      Context initContext = new InitialContext();
      Context envContext = (Context)initContext.lookup("java:comp/env");
      DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");
      Connection conn = ds.getConnection();
      
      // app_lid has no column of its own; it is rebuilt as DD/MM/YYYY_hora_usuario, so callers
      // must send exactly that format, e.g. 05/03/2024_08:30_12.
      String sql1 = "select \n"+
"  concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',ac.usuario) app_lid, \n"+
"  numeroprontuario user_lid \n"+
"from t_agendaconsultas ac \n"+
"where \n"+
"  ac.numeroprontuario = ?::integer \n"+
"  and concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',ac.usuario) = ? \n";
      PreparedStatement statement =  conn.prepareStatement(sql1);

      statement.setString(1,jData.get("user_lid").toString());
      statement.setString(2,jData.get("app_lid").toString());
      System.out.println(statement.toString());      
      ResultSet rs = statement.executeQuery();
      JSONArray rsJsonArr = new JSONArray();
      JSONObject rsJsonObject = new JSONObject();      
      rsJsonArr = Rs2Json.convertToJSON(rs);
      rs.close();
      if (rsJsonArr.length()>0) {
        rsJsonObject = rsJsonArr.getJSONObject(0);
      }
      
      // Proceeds only when the first returned row matches both keys exactly; on an empty result
      // optString yields "", so any non-empty input falls to the not-found branch.
      if (rsJsonObject.optString("app_lid").equals(jData.get("app_lid").toString()) && 
              rsJsonObject.optString("user_lid").equals(jData.get("user_lid").toString())) { 
          resultData.put("APP_LID",rsJsonObject.optString("app_lid").toString());
          resultData.put("USER_LID",rsJsonObject.optString("user_lid").toString());          
          // Autocommit is turned off so the history insert and the status update commit together
          // in the single commit below.
          conn.setAutoCommit(false);
          PreparedStatement log_statement = null;
          PreparedStatement update_statement = null;

// The history row is the current appointment prefixed with now(), the configured user and the
// constant 3; it depends on h_agendaconsultas having those three columns followed by the
// t_agendaconsultas columns in the same order.
String sql2 = "insert into h_agendaconsultas (  select now(), \n"+
"   ?::integer, \n"+
"   3, \n"+
"   ac.*  \n"+
" from t_agendaconsultas ac\n"+
" where   ac.numeroprontuario = ?::integer   and concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',ac.usuario) = ? limit 1 ) \n";

          log_statement =  conn.prepareStatement(sql2);  
          
          // tuotempo_user_lid comes from the method parameter file; if it is absent, get throws
          // JSONException, which neither catch clause below handles.
          log_statement.setString(1,JsonObjMethodParameters.get("tuotempo_user_lid").toString()); 
          log_statement.setString(2,jData.get("user_lid").toString()); 
          log_statement.setString(3,jData.get("app_lid").toString()); 

          System.out.println(log_statement.toString());   

String sql3 = "update t_agendaconsultas \n"+
"set confirmado=?::integer \n"+
"where \n"+
"  numeroprontuario = ?::integer \n"+
"  and concat(to_char(data,'DD/MM/YYYY'),'_',hora,'_',usuario) = ? \n";

          update_statement =  conn.prepareStatement(sql3);
          update_statement.setString(1,jData.get("app_status").toString());           
          update_statement.setString(2,jData.get("user_lid").toString());    
          update_statement.setString(3,jData.get("app_lid").toString());    

          System.out.println(sql3);   

          // The history row is copied before the update so it keeps the appointment as it was;
          // running the update first would log the new confirmado value instead.
          log_statement.executeUpdate();        
          update_statement.executeUpdate();           
          conn.commit();          
          resultData.put("UPDATE_RESULT","OK");
          resultData.put("ERROR_MESSAGE","");
      } else {
          resultData.put("APP_LID","");
          resultData.put("USER_LID","");          
          resultData.put("UPDATE_RESULT","ERR");
          resultData.put("ERROR_MESSAGE","APP_LID not FOUND");        
      }
      outputJsonObjResult.put("result", "OK");       
      outputJsonObjResult.put("return", resultData);
      outputJsonObjResult.put("msg", "");
      conn.close();            
      System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
      // The result JSON is returned hex-encoded via Tools.stringToHex; the readable debug object
      // is prepended only when access validation set Debug.
      return (JsonObjValidateAccess.has("Debug")?outputJsonObjDebug.toString(4):"")+Tools.stringToHex(outputJsonObjResult.toString());      
    }
    catch (NamingException ex)
    {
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
  }    
}
