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
@Resource(name = "jdbc/TRest_TuoTempo_ProdoctorCorp")
public class ProdoctorCorp {

  private static String  ClassID = "TuoTempo.ProdoctorCorp";
  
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

    // The anonymous class reports its enclosing method, so MethodID is "getResources". It names
    // both the access check and the method parameter file, so renaming the method changes which
    // parameters are loaded.
    String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();
    // login and password come from the basic authorization header
    String imlAuth = Authenticate.DecodeBasicAuth (Head_authorization); 
    // A header with no ":" yields a single element, so reading index 1 throws and the exception
    // leaves the method.
    String[] imlAuthSplit = imlAuth.split(":"); 
    String Get_login = imlAuthSplit[0];
    String Get_senha = imlAuthSplit[1];
    JSONObject aux1_inputJsonObj = new JSONObject();
    JSONObject aux2_inputJsonObj = new JSONObject();
    aux2_inputJsonObj.put("login", Get_login);
    aux2_inputJsonObj.put("senha", Get_senha);
    aux1_inputJsonObj.put("auth", aux2_inputJsonObj);
    aux2_inputJsonObj = new JSONObject();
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
		// An access error is returned as is, before any parameters are loaded or any filter is
		// checked.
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
    // Class parameters must load without error, because "empresa" and "max_return" are read from
    // them when the SQL is built.
    if (JsonObjClassParameters.has("Error")) 
    {
      return JsonObjClassParameters.toString(4);
    }
  	// LOAD METHOD - SPECIFIC SECURITY AND PRIVILEGES
    JsonObjMethodParameters = TRestAdmin.LoadParamFile (ClassID, MethodID);
    // Method parameters supply "grupousuarios" and "convenio" for the SQL.
    outputJsonObjDebug.put("MethodParameters",JsonObjMethodParameters);
    if (JsonObjMethodParameters.has("Error")) 
    {
      // This printed output is the only server-side trace of a failed method parameter load.
      System.out.println(JsonObjMethodParameters.toString(4));
      return JsonObjMethodParameters.toString(4);
    }
  
    // VALIDATE FILTERS (only digits are accepted)
    String aux_filter = null;
    String aux_filter_value = null;
    String aux_filter_name = null;
    JSONObject jData = inputJsonObj.getJSONObject("data");
    try {
      aux_filter_name = "resource_lid";
			// All three keys are always put into "data" above, so get() finds them. A
			// JSONException here is handled by the catch below, which records the name of the
			// filter being checked.
			if (!jData.get(aux_filter_name).toString().isEmpty()) 
			{
        aux_filter_value = jData.get(aux_filter_name).toString();
        // Removing every run of digits leaves only the characters that are not digits. "123"
        // becomes "" and passes, while "12a3" becomes "a" (length 1) and is rejected. An empty
        // value skips this check and counts as "Not Set".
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
    System.out.println(JsonObjValidateFilters.toString(4));
    // One bad filter is enough to stop the request. The caller gets the whole debug object only
    // when the access check returned "Debug", and otherwise gets only the filter report.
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
    try {
      Context initContext  = new InitialContext();
      Context envContext  = (Context)initContext.lookup("java:comp/env");
      DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
      Connection conn = ds.getConnection();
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
          
          // An "empresa" value of "0" turns this filter off, because the quoted comparison '0' =
          // '0' is then true. For example, "3,5" gives IN (3,5), and '3,5' = '0' is false, so only
          // those two locations are kept. An empty value adds no clause at all.
          sql += !JsonObjClassParameters.get("empresa").equals("") ? " and ( lpu.localprodoctor IN ("+JsonObjClassParameters.get("empresa").toString()+") or '"+JsonObjClassParameters.get("empresa")+"' = '0' ) \n": "";
          // The location, resource and insurance values are appended without quotes. They reach
          // this point only after passing the digit-only check above, so each one is either empty
          // or a bare run of digits.
          sql += (!Get_location_lid.isEmpty() ? "     and lpu.localprodoctor = " + Get_location_lid + " \n" : "");

          sql += (!Get_resource_lid.isEmpty() ? "      and u.codigo     = " + Get_resource_lid + " \n" : "");

          // perfil medico
          sql += !JsonObjMethodParameters.get("grupousuarios").equals("") ? " and ( ugu.grupousuarios IN ("+JsonObjMethodParameters.get("grupousuarios").toString()+") or '"+JsonObjMethodParameters.get("grupousuarios").toString()+"' = '0' ) \n": "";
          // VERIFICA SE O RECURSO ATENDE O CONVENIO INFORMADO.
          sql += "  and exists ( \n"                  +
          "  select 1 \n" +
          "    from t_usuariosconvenios uc \n" +
          "    inner join t_locaisprodoctorconvenios ec on uc.convenio = uc.convenio and ec.disponivel = 1 \n" +
          "    where uc.usuario = u.codigo and uc.numerocontrato is not null\n";
          // The same "empresa" rule applies inside the convenio subquery, so a location
          // restriction also limits which convenios count for a resource.
          sql += !JsonObjClassParameters.get("empresa").equals("") ? " and ( ec.localprodoctor IN ("+JsonObjClassParameters.get("empresa").toString()+") or '"+JsonObjClassParameters.get("empresa")+"' = '0' ) \n": "";
          // A "convenio" value of "0" in the method parameters accepts every convenio, in the same
          // way as "empresa" does. An empty value adds no clause.
          sql += !JsonObjMethodParameters.get("convenio").equals("") ? " and ( uc.convenio IN ("+JsonObjMethodParameters.get("convenio").toString()+") or '"+JsonObjMethodParameters.get("convenio").toString()+"' = '0' ) \n": "";
          
          sql += (!Get_location_lid.isEmpty() ? "     and ec.localprodoctor = " + Get_location_lid + " \n" : "");
          sql += (!Get_insurance_lid.isEmpty() ? "    and uc.convenio = " + Get_insurance_lid + " \n" : "");
          sql += ")";      
          // "max_return" goes in as a raw LIMIT after the subquery's closing parenthesis, so it
          // caps the outer result. An empty value leaves the result uncapped.
          sql += !JsonObjClassParameters.get("max_return").equals("") ? " limit "+JsonObjClassParameters.get("max_return").toString() : "";
          sql += "\n";
        
      
        System.out.println (sql);
        // In the select list, cnpjcpf is reduced to digits, for example "123.456.789-00" becomes
        // "12345678900". For the name "Ana Maria Silva", first_name is "Ana" and second_name is
        // "Maria Silva".
        ResultSet rs = statement.executeQuery(sql);
        // ***** PROCESSA A SAIDA *****
        JSONArray rsJsonArr = new JSONArray();
        JSONObject rsJsonObject = new JSONObject();
        rsJsonArr = Rs2Json.convertToJSON(rs);
        rs.close();
        
        JSONArray resultData = new JSONArray();
        
        // RecordCount is the row count after DISTINCT and LIMIT, and it is reported in "msg".
        int RecordCount = rsJsonArr.length();
				for (int i = 0; i < rsJsonArr.length(); i++) 
        {
          rsJsonObject = rsJsonArr.getJSONObject(i);
          JSONObject resultResources = new JSONObject();
          // optString returns "" for any column the row lacks, so each resource always carries all
          // eight keys.
          resultResources.put("RESOURCE_LID", rsJsonObject.optString("codigo"));
          resultResources.put("RESOURCE_FIRST_NAME", rsJsonObject.optString("first_name"));
          resultResources.put("RESOURCE_SECOND_NAME", rsJsonObject.optString("second_name"));
          resultResources.put("RESOURCE_MOBILE_PHONE", rsJsonObject.optString("telefone"));
          resultResources.put("RESOURCE_EMAIL", rsJsonObject.optString("correioeletronico"));
          resultResources.put("RESOURCE_ID_NUMBER", rsJsonObject.optString("cnpjcpf"));
          resultResources.put("RESOURCE_NOTICE", rsJsonObject.optString("notice"));
          resultResources.put("WEB_ENABLED", rsJsonObject.optString("web_enabled"));
          resultData.put(resultResources);
        }
        outputJsonObjResult.put("result", "OK");
        outputJsonObjResult.put("return", resultData);
        outputJsonObjResult.put("msg", "RecordCount: "+RecordCount);
      conn.close();
      String auxJsonObjDebug = JsonObjValidateAccess.has("Debug")?outputJsonObjDebug.toString(4):"" ;
      // The result JSON is sent hex-encoded. When debugging is on, the readable debug JSON is
      // placed in front of it with no separator, so a client has to split the two parts itself.
      return auxJsonObjDebug + Tools.stringToHex(outputJsonObjResult.toString());
    }
    catch (NamingException ex)
    {
      // A naming error means the JNDI data source lookup failed before any query ran. The reply
      // keeps the same hex-encoded shape as a success.
      outputJsonObjDebug.put("Query Result"," ! ERROR PREPARING TO QUERY");
      System.out.println(outputJsonObjDebug.toString(4));
      System.err.println (ex);
      outputJsonObjResult.put("result","ERROR");
      outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
      String auxJsonObjDebug = JsonObjValidateAccess.has("Debug") ?outputJsonObjDebug.toString(4):"" ;
      return auxJsonObjDebug + Tools.stringToHex(outputJsonObjResult.toString());
    }
    catch (SQLException ex)
    {
      // Query and connection errors produce "result":"ERROR" in the same hex-encoded shape, so a
      // client checks "result" rather than the HTTP status.
      outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");
      System.out.println(outputJsonObjDebug.toString(4));
      System.err.println (ex);
      outputJsonObjResult.put("result","ERROR");
      outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
      String auxJsonObjDebug = JsonObjValidateAccess.has("Debug")?outputJsonObjDebug.toString(4):"" ;
      return auxJsonObjDebug + Tools.stringToHex(outputJsonObjResult.toString());
    }
    
  }

}
