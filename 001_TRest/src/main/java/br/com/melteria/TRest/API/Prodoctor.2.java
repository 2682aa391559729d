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

@Path("API/Prodoctor")
@Resource(name = "jdbc/TRest_TuoTempo_Prodoctor")
public class Prodoctor
{
    /**
     * ClassID selects both the parameter files and the access rules, so changing it changes the
     * configuration that is loaded.
     */
    private static String ClassID = "TuoTempo.Prodoctor";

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
        // The anonymous class lets the method name be read at run time. MethodID becomes
        // "getResources", which also names the method parameter file.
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
        // The decoded header must have the form "login:senha". Only the text before the first
        // colon and the text between the first and second colon are used.
        String[] authParts = decodedAuth.split(":");
        String Get_login = authParts[0];
        String Get_senha = authParts[1];

        // Export Authentication to JSON
        aux1_inputJsonObj = new JSONObject();
        aux2_inputJsonObj = new JSONObject();

        aux2_inputJsonObj.put("login", (Object) Get_login);
        aux2_inputJsonObj.put("senha", (Object) Get_senha);
        aux1_inputJsonObj.put("auth", (Object)aux2_inputJsonObj);

        aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put("resource_lid", (Object) Get_resource_lid);
        aux2_inputJsonObj.put("insurance_lid", (Object) Get_insurance_lid);
        aux2_inputJsonObj.put("location_lid", (Object) Get_location_lid);
        aux1_inputJsonObj.put("data", (Object)aux2_inputJsonObj);

        aux1_inputJsonObj.put("debug", (Object) Get_debug);

        inputJsonStr = aux1_inputJsonObj.toString();

        outputJsonObjResult = new JSONObject();

        JsonObjClassParameters = new JSONObject();
        JsonObjMethodParameters = new JSONObject();
        JsonObjValidateFilters = new JSONObject();
        outputJsonObjDebug = new JSONObject();

        // Access is checked before any parameter file is read or any query is built. An "Error"
        // key ends the request at once, and the access object itself is returned.
        JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
        if (JsonObjValidateAccess.has("Error")) return JsonObjValidateAccess.toString(4);
        outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);

        // The request is parsed back from the same string that was sent to ValidateAccess, so the
        // filters below read what access validation saw.
        inputJsonObj = new JSONObject(inputJsonStr);

        // Load Class Parameters
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
        outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
        // The class parameters are added to the debug object before the error check, but the error
        // branch returns only the parameter object itself.
        if (JsonObjClassParameters.has("Error")) return JsonObjClassParameters.toString(4);

        // Load Method Parameters
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
        outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
        if (JsonObjMethodParameters.has("Error")) {
            System.out.println(JsonObjMethodParameters.toString(4));
            return JsonObjMethodParameters.toString(4);
        }

        // Validate Get Parameters
        String aux_filter = null;
        String aux_filter_value = null;
        String aux_filter_name = null;
        JSONObject jData = inputJsonObj.getJSONObject("data");

        try
        {
            aux_filter_name = "resource_lid";
            // Each filter reads the string it was given. An empty string means the filter was not
            // sent (the @DefaultValue is ""), so it is recorded as "Not Set" and later adds no
            // condition to the query.
            if(!jData.get(aux_filter_name).toString().isEmpty())
            {
                aux_filter_value = (jData.get(aux_filter_name).toString());
                // Removing every run of digits leaves an empty string only when the value was all
                // digits. For example, "123" becomes "", which passes, while "12a" becomes "a",
                // which is flagged as "Invalid Characters".
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                if(aux_filter.length()>0) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                }
            } else {
                JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
            }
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

        System.out.println(JsonObjValidateFilters.toString(4));
        if (JsonObjValidateFilters.has("Error")) {
            JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
            System.out.println(JsonObjValidateFilters.toString(4));
            // Without the Debug flag in the access result, the caller sees only the filter report.
            // With it, the whole debug object is returned, including access, class and method
            // parameters. Filter errors are returned as plain JSON, not hex.
            return JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4);
        }
        outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);

        Context ctx;
        Context initContext;
        try
        {
            initContext = new InitialContext();
            ctx = (Context) initContext.lookup("java:comp/env");
            DataSource ds = (DataSource) ctx.lookup("jdbc/TRest_TuoTempo_Prodoctor");
            Connection conn = ds.getConnection();

            // Query DB
            Statement statement = conn.createStatement();
            // first_name is the name up to the first space. second_name drops a leading
            // capitalised word followed by a space. For example, "Ana Maria Souza" gives "Ana" and
            // "Maria Souza".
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
            // The resource_lid filter is concatenated into the SQL only after the digit check
            // above has passed, so by this point a non-empty value holds only the characters 0-9.
            sql += (!Get_resource_lid.isEmpty() ? "      and u.codigo     = " + Get_resource_lid + " \n" : "");
            // An empty "grupousuarios" parameter adds no group filter. A value of '0' makes the OR
            // true, which also matches every group. Any other value is placed inside IN (...), so
            // it must be a valid SQL list.
            sql += (!JsonObjMethodParameters.get("grupousuarios").equals("") ? " and ( ugu.grupousuarios IN (" + JsonObjMethodParameters.get("grupousuarios").toString() + ") or '" + JsonObjMethodParameters.get("grupousuarios").toString() + "' = '0' ) \n" : "");
            // A resource is returned only if it has at least one active insurance link with a
            // contract number. The convenio and insurance_lid filters apply inside this subquery,
            // not to the outer rows.
            sql += "  and exists ( \n";
            sql += "  select 1 \n";
            sql += "    from t_usuariosconvenios uc \n";
            sql += "    inner join t_convenios c on c.codigo = uc.convenio and (COALESCE(c.INATIVO,0) = 0) \n";
            sql += "    where uc.usuario = u.codigo and uc.numerocontrato is not null\n";
            // The "convenio" parameter follows the same rule as "grupousuarios": empty or '0' does
            // not restrict the insurance plans, and any other value is taken as an IN list.
            sql += (!JsonObjMethodParameters.get("convenio").equals("") ? " and ( uc.convenio IN (" + JsonObjMethodParameters.get("convenio").toString() + ") or '" + JsonObjMethodParameters.get("convenio").toString() + "' = '0' ) \n" : "");
            sql += (!Get_insurance_lid.isEmpty() ? "     and uc.convenio  = " + Get_insurance_lid + " \n" : "");
            sql += ")";
            // An empty "max_return" returns every matching row. Otherwise its text follows LIMIT
            // as it stands, so it must be a number that the database accepts.
            sql += (!JsonObjClassParameters.get("max_return").equals("") ? " limit " + JsonObjClassParameters.get("max_return").toString() : "")  + "\n" ;

            System.out.println(sql);
            ResultSet rs = statement.executeQuery(sql);

            JSONArray rsJsonArr = new JSONArray(); JSONObject rsJsonObject = new JSONObject();
            rsJsonArr = Rs2Json.convertToJSON(rs);
            rs.close();

            int i;
            int RecordCount;

            JSONObject resultResources;
            JSONArray resultData = new JSONArray();
            // RecordCount is the number of rows after LIMIT is applied, not the total number of
            // matches.
            RecordCount = rsJsonArr.length();

            // Every row becomes one resource entry, with keys in the order the consumer expects.
            // optString returns "" for columns the query does not select, such as telefone, notice
            // and web_enabled, so those fields are always empty strings.
            for (i=0; i<rsJsonArr.length(); i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);
                resultResources = new JSONObject();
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

            // Prepare Result
            outputJsonObjResult.put("result","OK");
            outputJsonObjResult.put("return", resultData);
            outputJsonObjResult.put("msg", "RecordCount: " + RecordCount);

            // Database Disconnect
            conn.close();

            // Return Result
            return
                (JsonObjValidateAccess.has("Debug") ? (outputJsonObjDebug.toString(4)) : "")
                +Tools.stringToHex(outputJsonObjResult.toString());
        }
        catch (NamingException ex){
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
            outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            outputJsonObjResult.put("result", "ERROR");
            outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");

            return
                (JsonObjValidateAccess.has("Debug") ? (outputJsonObjDebug.toString(4)) : "")
                    +Tools.stringToHex(outputJsonObjResult.toString());
        }
    }

}
