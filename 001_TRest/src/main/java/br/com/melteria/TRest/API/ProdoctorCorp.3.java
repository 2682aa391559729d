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

/**
 * JAX-RS resource whose only endpoint builds a SQL query from query parameters and per-class and
 * per-method parameter files, runs it against the JNDI data source below and returns the
 * activities as hex-encoded JSON.
 */
@Path("API/ProdoctorCorp")
@Resource(name = "jdbc/TRest_TuoTempo_ProdoctorCorp")
public class ProdoctorCorp {
    
    private static String ClassID   = "TuoTempo.ProdoctorCorp";
    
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
        
        // MethodID is this method's own name, "getActivities", and selects both the access rule
        // and the method parameter file.
        String  MethodID    = new Object() { }.getClass().getEnclosingMethod().getName();

        // parse header authorization field
        String decodedAuth  = Authenticate.DecodeBasicAuth(Head_authorization);
        // The decoded Basic credentials must contain a colon, or authParts[1] throws; a password
        // containing ':' is cut at its first colon.
        String[] authParts  = decodedAuth.split(":");
        String  Get_login   = authParts[0];
        String  Get_senha   = authParts[1];

        // definicoes iniciais
        String inputJsonStr = "";
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();
        
        // monta json a partir dos parametros de metodo
        aux2_inputJsonObj = new JSONObject();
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
        // Access is checked before any parameters are loaded, and a rejection is returned as is.
        if(JsonObjValidateAccess.has("Error"))  return JsonObjValidateAccess.toString(4); 
                
        outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);  
        
        // CARREGAR PARAMETROS
        JSONObject inputJsonObj = new JSONObject(inputJsonStr);
        // Class parameters supply "empresa" and "max_return"; method parameters supply
        // "grupoprocedimento" and "convenio". The query reads each with get(), which throws if the
        // key is absent.
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID,"Class");
        
        outputJsonObjDebug.put("ClassParameters",JsonObjClassParameters);        
        if(JsonObjClassParameters.has("Error"))  return JsonObjClassParameters.toString(4);
        
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
        
        // check if parameters are set, 
        // return error if not
        outputJsonObjDebug.put("MethodParameters",JsonObjMethodParameters);        
        if(JsonObjClassParameters.has("Error")) {
            System.out.println(JsonObjClassParameters.toString(4));
            return JsonObjClassParameters.toString(4);
        }
        
        // validar parametros opcionais passados
        JSONObject jData = inputJsonObj.getJSONObject("data");
        
        // VALIDAR FILTROS INFORMADOS (OPCIONAIS PASSADOS NA ENTRADA)
        try {
        
            // ID DE FILTRO apenas letras, numeros e os caracteres * _ - . \ /
            aux_filter_name = "activity_lid";
            // activity_lid allows letters, digits and * _ - . \ / because the replacements below
            // strip exactly those; anything left over marks the filter invalid. An empty value
            // counts as not set and skips the SQL filter.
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
            // insurance_lid, resource_lid and location_lid must be digits only, since they are
            // concatenated into the SQL, some without quotes. Running these checks before the
            // query is what keeps other text out of those clauses.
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
        // Any filter error stops the request before the database is touched; the full debug object
        // is returned only when ValidateAccess reported Debug.
        if(JsonObjValidateFilters.has("Error")) {
            JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");

            outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
            System.out.println(JsonObjValidateFilters.toString(4));
            return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4));
        }
        
        // INCLUI TODOS OS FILTROS NO DEBUG, QUANDO DEBUG = 1
        outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
        
        // INICIA CONEXAO COM O BANCO
        try {
            // Obtain our environment naming context
            Context initContext  = new InitialContext();
            // The data source name must match the @Resource declared on the class.
            Context envContext  = (Context)initContext.lookup("java:comp/env");

            // Look up our data source
            DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");

            // Allocate and use a connection from the pool
            Connection conn = ds.getConnection();
            Statement  statement = conn.createStatement();
            
            String sql = "";
            // The inner joins with t_usuariosgruposprocedimentos and t_usuarios keep only
            // procedures whose group some user with verificarprocedimentos = 1 may execute;
            // distinct removes the duplicates those joins create.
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
            // When grupoprocedimento is configured, the same id list is applied twice, to
            // pm.grupoautorizadoexecutar and to gpm.codigo; these are equal through the inner
            // join. A configured value of '0' makes both clauses true, so 0 means no group
            // restriction.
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
            // Activity ids have the form tabela_codigo, matching ACTIVITY_LID built in the result
            // loop, e.g. tabela 3 and procedimento 120 give "3_120"; the SQL concat reverses that
            // join.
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
          
            // convenio follows the same rule as grupoprocedimento: a comma separated id list
            // inserted into IN (...), or '0' to allow every convenio.
            sql += (JsonObjMethodParameters.get("convenio").equals("") ?
            //empty if parameter not set
            ""
            :
            //filter by the configured ids
            "        and ( c0.codigo IN ("+JsonObjMethodParameters.get("convenio").toString()+") or '"+JsonObjMethodParameters.get("convenio").toString()+"' = '0' ) \n"
          );
            
            sql += (Get_insurance_lid.isEmpty() ?
                "" 
                :
                "        and c0.codigo = "+ Get_insurance_lid+" \n"
            );
            
            // VALIDACAOEXECUCAO selects how a convenio limits procedures: 0 accepts any procedure
            // in its tabela, 1 requires a row in T_CONVENIOSEXECUCAO, and 2 accepts any procedure
            // in the tabela except one listed there. The left joins above only match rows for the
            // mode they serve.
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
            
            sql += "        -- apenas para filtro medico\n"; 
            
            // Closes the EXISTS opened in the convenio/medico block; an activity is returned only
            // if at least one active convenio, after location and resource filters, may execute
            // it.
            sql +=  "  ) -- exists      \n"+
                    " -- filtro convenio / medico\n";
            
            // max_return from the class parameter file becomes a LIMIT clause; an empty value
            // returns every row.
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
            // Captured before the loop and reported in msg as "RecordCount: n".
            int RecordCount = rsJsonArr.length();
            // repeated for each registry
            for (int i = 0; i < rsJsonArr.length(); i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);
                
                // result custom activity data
                JSONObject resultActivities = new JSONObject();

                resultActivities.put("ACTIVITY_LID",rsJsonObject.optString("codigo_tabelaprocedimento")+"_"+rsJsonObject.optString("codigo_procedimentomedico"));
                resultActivities.put("ACTIVITY_NAME",rsJsonObject.optString("nome_procedimentomedico"));
                
                    resultActivities.put("ACTIVITY_GROUP_LID",rsJsonObject.optString("codigo_grupoprocedimento"));
                    resultActivities.put("ACTIVITY_GROUP_NAME",rsJsonObject.optString("nome_grupoprocedimento"));
                
                // Duration, notice and preparation are read with an empty key and so come out as
                // empty strings; WEB_ENABLED reads a column the query does not select and is empty
                // as well.
                resultActivities.put("ACTIVITY_DURATION",rsJsonObject.optString(""));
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

            // The connection is closed only on success; both catch blocks return without closing
            // it.
            conn.close();
            
            // retorna a resposta com debug (caso solicitado: debug = 1)
            return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
            
        } catch (NamingException ex) {
            // A NamingException means the JNDI lookup failed before any SQL ran; the client gets
            // result ERROR hex-encoded like a normal response.
            outputJsonObjDebug.put("Query Result"," ! ERROR PREPARING TO QUERY");
            System.out.println(outputJsonObjDebug.toString(4));
            
            System.err.println(ex);
            outputJsonObjResult.put("result","ERROR");
            outputJsonObjResult.put("msg","Query Result : ! ERROR PREPARING TO QUERY");
            return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());

        } catch (SQLException ex) {
            // SQL errors reach the client only as a generic message; the exception itself goes to
            // stderr.
            outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");
            System.out.println(outputJsonObjDebug.toString(4));

            System.err.println(ex);
            outputJsonObjResult.put("result","ERROR");
            outputJsonObjResult.put("msg","Query Result : ! ERROR QUERYING RESULT");
            return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
        }
    }
}
