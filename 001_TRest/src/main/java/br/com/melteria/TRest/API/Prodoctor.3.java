package br.com.melteria.TRest.API;

import br.com.melteria.TRest.Authenticate;
import br.com.melteria.TRest.Rs2Json;
import br.com.melteria.TRest.TRestAdmin;
import br.com.melteria.TRest.Tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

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

/**
 * The class path combined with the method path gives API/Prodoctor/getActivities.
 */
@Path("API/Prodoctor")
@Resource(name="jdbc/TRest_TuoTempo_Prodoctor")
public class Prodoctor {

    /**
     * ClassID selects the class parameter file and is passed to the access check.
     */
    private static String ClassID = "TuoTempo.Prodoctor";
    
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

        // The method name becomes MethodID, which keys both the access check and the method
        // parameter file, so renaming this method changes which configuration is loaded.
        String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();             

        // input: Basic base64(login:senha) -> output: login -> Get_login  senha -> Get_senha
        String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        // The decoded header is expected as login:senha; the first part is the login and the
        // second is the password.
        String[] authParts = decodedAuth.split(":");
        String Get_login = authParts[0];
        String Get_senha = authParts[1];
        
// // INPUT PARAMETERS ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put("login", Get_login);
        aux2_inputJsonObj.put("senha", Get_senha);
        aux1_inputJsonObj.put("auth", aux2_inputJsonObj );        
        aux2_inputJsonObj = new JSONObject();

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
        // An access failure returns before parameters are loaded or any input is examined.
        if( JsonObjValidateAccess.has("Error")) {
            return JsonObjValidateAccess.toString(4);
        }                    
        outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
        
        // The input is parsed again from the same string built above, so data always holds all
        // four filter keys, empty or not.
        JSONObject inputJsonObj = new JSONObject(inputJsonStr);
        
        // Parameters LOAD
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
        outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
        if( JsonObjClassParameters.has("Error")) { 
            return JsonObjClassParameters.toString(4);
        }
        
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
        
        JSONObject jData = inputJsonObj.getJSONObject("data");
        
        try {

            aux_filter_name = "activity_lid";        
            // An empty value means the filter was not sent. Only non-empty values are checked, and
            // the SQL skips empty filters the same way.
            if( !jData.get(aux_filter_name).toString().isEmpty()){
                aux_filter_value = jData.get(aux_filter_name).toString();
                // activity_lid may hold digits, word characters and * _ - . \ /. Whatever is left
                // after stripping those makes the value invalid.
                aux_filter = aux_filter_value.replaceAll("\\d+", "");  
                aux_filter =  aux_filter.replaceAll("\\w", "");
                aux_filter =  aux_filter.replaceAll("\\*", "");
                aux_filter =  aux_filter.replaceAll("\\_", "");
                aux_filter =  aux_filter.replaceAll("\\-", "");
                aux_filter =  aux_filter.replaceAll("\\.", "");
                aux_filter =  aux_filter.replaceAll("\\\\", "");
                aux_filter =  aux_filter.replaceAll("\\/", "");
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);                
                if( aux_filter.length() > 0 ){
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }
            }else{
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
            }
            
            aux_filter_name = "insurance_lid";        
            if( !jData.get(aux_filter_name).toString().isEmpty()){
                aux_filter_value = jData.get(aux_filter_name).toString();
                // insurance_lid, resource_lid and location_lid accept digits only. For example
                // "12a" leaves "a" and is rejected.
                aux_filter = aux_filter_value.replaceAll("\\d+", "");  
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
                if( aux_filter.length() > 0 ){
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }
            }else{
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
            }
                        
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
                JsonObjValidateFilters.put("Error", "true");                
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, " ! ERROR VALIDANTING FILTER: "+aux_filter_name);                
        }        
        System.out.println(JsonObjValidateFilters.toString(4));
        if( JsonObjValidateFilters.has("Error")) {
            JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
            System.out.println(JsonObjValidateFilters.toString(4));
            // Filter errors return only the filter report, or the full debug object when access
            // granted Debug. No query is run in either case.
            return ((JsonObjValidateAccess.has("Debug"))?outputJsonObjDebug.toString(4):JsonObjValidateFilters.toString(4));
        }else{
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
        }
        
        try {
            Context initContext = new InitialContext();
            Context envContext = (Context)initContext.lookup("java:comp/env");
            // This JNDI name has to match the @Resource name declared on the class.
            DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");
            Connection conn = ds.getConnection();

            List<String> sqlParams = new ArrayList<>();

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


 // grupoprocedimento comes from the method parameter file and is pasted in as a comma list for IN,
 // for example "3,5" gives gpm.codigo IN (3,5). The value "0" turns the filter off because '0' =
 // '0' is then true. An empty value leaves the clause out entirely.
 sql += (!JsonObjMethodParameters.get("grupoprocedimento").equals("")) ? " and ( gpm.codigo IN ("+JsonObjMethodParameters.get("grupoprocedimento").toString()+") or '"+JsonObjMethodParameters.get("grupoprocedimento").toString()+"' = '0' ) \n" : "";

// activity_lid is matched as table code, underscore, procedure code, for example "12_345". This is
// the same form the loop below writes into ACTIVITY_LID, so returned ids can be sent back as
// filters.
sql += (!Get_activity_lid.isEmpty()) ? "    and concat(tp.codigo,'_',pm.codigo)   = ? \n" : "";
// sqlParams must be filled in the same order as the ? placeholders appear in the SQL text:
// activity, then insurance, then resource (convenio subquery), then resource again (group
// subquery).
if (!Get_activity_lid.isEmpty()) sqlParams.add(Get_activity_lid);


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
    
 // convenio works like grupoprocedimento: it is a comma list from the method parameter file, "0"
 // disables it, and an empty value omits it.
 sql += (!JsonObjMethodParameters.get("convenio").equals("")) ? "        and ( c0.codigo IN ("+JsonObjMethodParameters.get("convenio").toString()+") or '"+JsonObjMethodParameters.get("convenio").toString()+"' = '0' ) \n" : "";
   
 sql += (!Get_insurance_lid.isEmpty()) ? "        and c0.codigo = ? \n" : "";    
 if (!Get_insurance_lid.isEmpty()) sqlParams.add(Get_insurance_lid);

// VALIDACAOEXECUCAO selects how an insurance limits procedures. With 0, any procedure present in
// the insurance's own table is allowed. With 1, only procedures listed in T_CONVENIOSEXECUCAO are
// allowed. With 2, those listed there are blocked. Each mode uses its own join alias, so only the
// matching alias can be non-null.
sql += "        -- apenas para filtro convenio  \n" +
"              \n" +
"        and ( ( c0.VALIDACAOEXECUCAO = 0 and pm0.codigo is not null ) or       -- sem restricao no cadastro do convenio\n" +
"              ( c0.VALIDACAOEXECUCAO = 1 and ce1.procedimento is not null ) or -- permissao no cadastro do convenio\n" +
"              ( c0.VALIDACAOEXECUCAO = 2 and ce2.procedimento is  null ) )     -- bloqueio no cadastro do convenio\n" +
"        \n" +
"        -- apenas para filtro medico\n";

// With a resource filter, only insurances the doctor holds a contract with count. The doctor must
// also be active and have ATIVARAGENDACONSULTAS = 1.
sql += (!Get_resource_lid.isEmpty()) ? "         and c0.codigo in ( select uc.convenio \n" +
"                             from t_usuariosconvenios uc \n" +
"                             inner join t_usuarios uu on uu.codigo = uc.usuario and (COALESCE(uu.INATIVO,0) = 0) and \n" +
"                                uu.ATIVARAGENDACONSULTAS = 1 \n" +
"                             where uc.usuario = ? and uc.numerocontrato is not null ) \n" : "";
if (!Get_resource_lid.isEmpty()) sqlParams.add(Get_resource_lid);

sql += "        -- apenas para filtro medico\n" +
"  ) -- exists      \n" +
" -- filtro convenio / medico\n";

// A doctor with verificarprocedimentos 0 or null may perform any group. Otherwise the procedure's
// group must appear among the doctor's groups marked executar = '1'.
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

// The second placeholder for resource_lid belongs to the group subquery, so the value is added
// twice.
if (!Get_resource_lid.isEmpty()) sqlParams.add(Get_resource_lid);

// max_return comes from the class parameter file. The limit must stay last, after every filter has
// been appended.
sql += (!JsonObjClassParameters.get("max_return").equals("")) ? " limit "+JsonObjClassParameters.get("max_return").toString() : "";
sql += "\n";


            System.out.println(sql);
            // Only request values travel as bound parameters; configuration values are already
            // part of the SQL text.
            PreparedStatement statement = conn.prepareStatement(sql);
            for (int p = 0; p < sqlParams.size(); p++) {
                statement.setString(p + 1, sqlParams.get(p));
            }
            ResultSet rs = statement.executeQuery();
            JSONArray rsJsonArr = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();
            rsJsonArr = Rs2Json.convertToJSON(rs);
            rs.close();

            
                // Lets normalize the output
                JSONArray resultData = new JSONArray();

                int RecordCount = rsJsonArr.length(); 
                
                // Each row is mapped to the output field names. RecordCount equals the number of
                // rows returned, after the limit is applied.
                for (int i = 0; i < rsJsonArr.length(); i++) {
                    rsJsonObject = rsJsonArr.getJSONObject(i);

                    JSONObject resultActivities = new JSONObject();
                    // This uses the same table_procedure form that the activity_lid filter
                    // matches.
                    resultActivities.put("ACTIVITY_LID", rsJsonObject.optString("codigo_tabelaprocedimento")+"_"+rsJsonObject.optString("codigo_procedimentomedico") );
                    resultActivities.put("ACTIVITY_NAME", rsJsonObject.optString("nome_procedimentomedico"));
                    resultActivities.put("ACTIVITY_GROUP_LID", rsJsonObject.optString("codigo_grupoprocedimento"));
                    resultActivities.put("ACTIVITY_GROUP_NAME", rsJsonObject.optString("nome_grupoprocedimento"));
                    // optString with an empty key or an absent column yields "". DURATION, NOTICE
                    // and PREPARATION are therefore always present as empty strings. WEB_ENABLED
                    // is likewise empty, because the query selects no web_enabled column.
                    resultActivities.put("ACTIVITY_DURATION", rsJsonObject.optString(""));
                    resultActivities.put("ACTIVITY_PRICE", rsJsonObject.optString("preco_procedimentomedico"));
                    resultActivities.put("ACTIVITY_NOTICE", rsJsonObject.optString(""));
                    resultActivities.put("ACTIVITY_PREPARATION", rsJsonObject.optString(""));
                    resultActivities.put("WEB_ENABLED", rsJsonObject.optString("web_enabled"));
                    
                    resultData.put(resultActivities);
                }// FOR
                
                outputJsonObjResult.put("result", "OK");
                outputJsonObjResult.put("return", resultData);
                // The message reports the count of normalized rows, for example "RecordCount: 3".
                outputJsonObjResult.put("msg", "RecordCount: "+RecordCount);      

            conn.close();
            // The result JSON is hex-encoded. When the access check returns Debug, the readable
            // debug JSON is prepended before the hex string.
            return ((JsonObjValidateAccess.has("Debug"))?outputJsonObjDebug.toString(4):"") 
                    +  Tools.stringToHex(outputJsonObjResult.toString());

        } catch(NamingException ex) {
            outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");            
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);            
            outputJsonObjResult.put("result", "ERROR");
            outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
            return ((JsonObjValidateAccess.has("Debug"))?outputJsonObjDebug.toString(4):"") 
                    +  Tools.stringToHex(outputJsonObjResult.toString());
            
        } catch(SQLException ex) {
            outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");                        
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            outputJsonObjResult.put("result", "ERROR");
            outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
            return ((JsonObjValidateAccess.has("Debug"))?outputJsonObjDebug.toString(4):"") 
                    +  Tools.stringToHex(outputJsonObjResult.toString());
        }
    }// FUNCTION

// //////////////////////////////   getActivities ///////////////////////////////////                 
  
}// CLASS
