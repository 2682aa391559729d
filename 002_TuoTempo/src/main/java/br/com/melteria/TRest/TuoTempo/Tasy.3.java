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
import org.springframework.web.bind.annotation.RequestMapping;

@Path("TuoTempo/Tasy")
@Resource(name = "jdbc/TRest_TuoTempo_Tasy")
public class Tasy {
    private static String ClassID = "TuoTempo.Tasy";

    @GET
    @Path("/getActivities")
    @Produces("application/json")
    @RequestMapping("/getactivities")
    public String getActivities(@DefaultValue("") @QueryParam("activity_lid") String Get_activity_lid,
                                @DefaultValue("") @QueryParam("insurance_lid") String Get_insurance_lid,
                                @DefaultValue("") @QueryParam("location_lid") String Get_location_lid,
                                @DefaultValue("") @QueryParam("resource_lid") String Get_resource_lid,
                                @DefaultValue("") @HeaderParam ("authorization") String Head_authorization,
                                @DefaultValue("") @QueryParam("debug") String Get_debug
    ) throws  Exception {

        final String MethodID = new Object() {}.getClass().getEnclosingMethod().getName();
        // REST INPUT
        final String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        final String[] authParts = decodedAuth.split(":");
        final String Get_login = authParts[0];
        final String Get_senha = authParts[1];

        // verificar a necessidade dessa parte
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();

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

        String inputJsonStr = aux1_inputJsonObj.toString();
        /////////////

        // REST OUTPUT
        JSONObject outputJsonObjResult    = new JSONObject();
        JSONObject JsonObjClassParameters = new JSONObject();
        JSONObject JsonObjMethodParameters = new JSONObject();
        JSONObject JsonObjValidateFilters = new JSONObject();
        JSONObject outputJsonObjDebug     = new JSONObject();

        ////////////////////////////////////////////////////////////////////////////////////
        // VALIDAR LOGIN_SENHA
        ////////////////////////////////////////////////////////////////////////////////////
        final JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));
        if (JsonObjValidateAccess.has("Error")) {
            return JsonObjValidateAccess.toString(4);
        }
        outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);

        final JSONObject inputJsonObj = new JSONObject(inputJsonStr);

        ////////////////////////////////////////////////////////////////////////////////////
        // LOAD CLASS PARAMETERS
        ////////////////////////////////////////////////////////////////////////////////////
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID,"Class");
        outputJsonObjDebug.put("ClassParameters",JsonObjClassParameters);
        if (JsonObjClassParameters.has("Error")) {
            return JsonObjClassParameters.toString(4) ;
        }

        ////////////////////////////////////////////////////////////////////////////////////
        // LOAD METHOD PARAMETERS
        ////////////////////////////////////////////////////////////////////////////////////
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
        outputJsonObjDebug.put("MethodParameters",JsonObjMethodParameters);
        if (JsonObjClassParameters.has("Error")) {
            System.out.println((JsonObjClassParameters.toString(4)));
            return JsonObjClassParameters.toString(4) ;
        }

        String aux_filter = null;
        String aux_filter_value = null;
        String aux_filter_name = null;

        // try and catch to preventing errors related to no filters in requests
        final JSONObject jData = inputJsonObj.getJSONObject("data");

        try {
                aux_filter_name = "activity_lid";
                if (!jData.get(aux_filter_name).toString().isEmpty())  {
                    aux_filter_value = jData.get(aux_filter_name).toString();
                    // validate "A-Z", "0-9", "_", "-", "."
                    aux_filter = aux_filter_value.replaceAll("[A-Z]","");
                    aux_filter = aux_filter.replaceAll("\\d+","");
                    aux_filter = aux_filter.replaceAll("\\_","");
                    aux_filter = aux_filter.replaceAll("\\-","");
                    aux_filter = aux_filter.replaceAll("\\.","");

                    JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);

                    if (aux_filter.length()>0) {
                        JsonObjValidateFilters.put("Error", "true");
                        JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
                    }
                } else {
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
                }

                aux_filter_name = "insurance_lid";
                if (!jData.get(aux_filter_name).toString().isEmpty())  {
                    aux_filter_value = jData.get(aux_filter_name).toString();
                    // validate num "0-9"
                    aux_filter = aux_filter_value.replaceAll("\\d+","");

                    JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);

                    if (aux_filter.length()>0) {
                        JsonObjValidateFilters.put("Error", "true");
                        JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
                    }
                } else {
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
                }

                aux_filter_name = "resource_lid";
                if (!jData.get(aux_filter_name).toString().isEmpty())  {
                    aux_filter_value = jData.get(aux_filter_name).toString();
                    // validate num "0-9"
                    aux_filter = aux_filter_value.replaceAll("\\d+","");

                    JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);

                    if (aux_filter.length()>0) {
                        JsonObjValidateFilters.put("Error", "true");
                        JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
                    }
                } else {
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
                }

                aux_filter_name = "location_lid";
                if (!jData.get(aux_filter_name).toString().isEmpty())  {
                    aux_filter_value = jData.get(aux_filter_name).toString();
                    // validate num "0-9"
                    aux_filter = aux_filter_value.replaceAll("\\d+","");

                    JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);

                    if (aux_filter.length()>0) {
                        JsonObjValidateFilters.put("Error", "true");
                        JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Invalid Characters");
                    }
                } else {
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name,"Not Set");
                }
        } catch(JSONException ex) {
            JsonObjValidateFilters.put("Error", "true");
            JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name," ! ERROR VALIDANTING FILTER: " + aux_filter_name);
        }
        System.out.println((JsonObjValidateFilters.toString(4)));
        if (JsonObjValidateFilters.has("Error")) {
            JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
            System.out.println((JsonObjValidateFilters.toString(4)));
            return JsonObjValidateAccess.has("Debug") ?
                    outputJsonObjDebug.toString(4) :
                    JsonObjValidateFilters.toString(4) ;
        } else {
            outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
        }

        ////////////////////////////////////////////////////////////////////////////////////
        // Query DB basic structure
        ////////////////////////////////////////////////////////////////////////////////////

        try  {
            Context initContext = new InitialContext();
            Context envContext = (Context) initContext.lookup("java:comp/env");
            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
            Connection conn = ds.getConnection();

            Statement statement = conn.createStatement();

            // Os IDs das consultas vêm dos parâmetros da classe e são montados aqui
            String sql = "" +
                    "select distinct \n" +
                    "       c.ACTIVITY_LID,\n" +
                    "       c.ACTIVITY_NAME,\n" +
                    "       c.activity_group_lid,\n" +
                    "       c.activity_group_name,\n" +
                    "       '' activity_duration,\n" +
                    "       '' activity_price,\n" +
                    "       '' activity_notice,\n" +
                    "       '' activity_preparation,\n" +
                    "       '1' web_enabled\n" +
                    "       \n" +
                    "from ( SELECT \n" +
                    "         '" + JsonObjClassParameters.get("activity_lid_consulta").toString() + "' ACTIVITY_LID,\n" +
                    "         '" + JsonObjClassParameters.get("activity_name_consulta").toString() + "' ACTIVITY_NAME,\n" +
                    "         10101 activity_group_lid,\n" +
                    "         'Consultas' activity_group_name\n" +
                    "       FROM dual ) c\n" +
                    "     left join tasy.agenda a on a.ie_situacao = 'A' and a.cd_tipo_agenda = 3" +
                    "     inner join tasy.estabelecimento e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A'\n" +
                    "     inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = e.cd_estabelecimento  and ce.ie_agenda_consulta = 'S' \n" +
                    "     inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A'\n" +
                    "where \n" +
                    "     a.cd_pessoa_fisica is not null \n" +
                    "     and ( \n" +
                    "          not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N') \n" +
                    "          and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N') \n" +
                    "     )\n" +
                    ""+(!Get_location_lid.isEmpty()      ?    "     and  a.cd_estabelecimento  = "+Get_location_lid+" \n" : "")+""+
                    ""+(!Get_insurance_lid.isEmpty()     ?    "     and  c.cd_convenio         = "+Get_insurance_lid+" \n" : "")+""+
                    ""+(!Get_resource_lid.isEmpty()      ?    "     and  a.cd_pessoa_fisica    = "+Get_resource_lid+" \n" : "")+""+
                    ""+(!Get_activity_lid.isEmpty()      ?    "     and  '"+JsonObjClassParameters.get("activity_lid_consulta").toString()+"'   = '"+Get_activity_lid+"' \n" : "" )+""+
                    ""+(!JsonObjClassParameters.get("location_lid").equals("")  ? "     and ( a.cd_estabelecimento IN ("+JsonObjClassParameters.get("location_lid").toString()+") or '"+ JsonObjClassParameters.get("location_lid") +"' = '0' ) \n" : "")+""+
                    ""+(!JsonObjClassParameters.get("insurance_lid").equals("") ? "     and ( c.cd_convenio IN ("+JsonObjClassParameters.get("insurance_lid").toString()+") or '"+ JsonObjClassParameters.get("insurance_lid") +"' = '0' ) \n" : "")+""+
                    "--------------- \n" +
                    "--------------- \n" +
                    "UNION \n" +
                    "--------------- \n" +
                    "--------------- \n" +
                    "select distinct\n" +
                    "         decode (ar.cd_procedimento,'','I_'|| ar.nr_seq_proc_interno,'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced) activity_lid,\n" +
                    "         p.ds_procedimento activity_name,\n" +
                    "         gp.cd_grupo_proc activity_group_lid,\n" +
                    "         gp.ds_grupo_proc activity_group_name,\n" +
                    "         '' activity_duration,\n" +
                    "         '' activity_price,\n" +
                    "         '' activity_notice,\n" +
                    "         '' activity_preparation,\n" +
                    "         '1' web_enabled\n" +
                    "from\n" +
                    "  tasy.agenda a\n" +
                    "  inner join tasy.estabelecimento e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A'\n" +
                    "  inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = e.cd_estabelecimento and ce.ie_agenda_consulta = 'S'\n" +
                    "  inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A'\n" +
                    "\n" +
                    "  inner join tasy.agenda_regra ar on \n" +
                    "    ar.cd_agenda = a.cd_agenda \n" +
                    "    and (ar.cd_convenio is null or ar.cd_convenio = c.cd_convenio)\n" +
                    "    and ( ar.cd_procedimento is not null or ar.nr_seq_proc_interno is not null )\n" +
                    "    and ar.ie_permite = 'S'\n" +
                    "  left join tasy.proc_interno pi on pi.nr_sequencia = ar.nr_seq_proc_interno\n" +
                    "  inner join tasy.procedimento p on \n" +
                    "    (ar.cd_procedimento is not null and \n" +
                    "       p.cd_procedimento = ar.cd_procedimento AND p.ie_origem_proced = ar.ie_origem_proced) \n" +
                    "    or \n" +
                    "    (ar.nr_seq_proc_interno is not null and \n" +
                    "     pi.nr_sequencia is not null and \n" +
                    "       p.cd_procedimento = pi.cd_procedimento AND p.ie_origem_proced = pi.ie_origem_proced)\n" +
                    " \n" +
                    "  left join tasy.grupo_proc gp on gp.cd_grupo_proc = p.cd_grupo_proc\n" +
                    "\n" +
                    "where \n" +
                    "     a.ie_situacao = 'A' \n" +
                    "     and ( \n" +
                    "          not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N') \n" +
                    "          and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N') \n" +
                    "     )\n" +
                    ""+(!Get_location_lid.isEmpty()      ?    "     and  a.cd_estabelecimento  = "+Get_location_lid+" \n" : "")+""+
                    ""+(!Get_insurance_lid.isEmpty()     ?    "     and  c.cd_convenio         = "+Get_insurance_lid+" \n" : "")+""+
                    ""+(!Get_resource_lid.isEmpty()      ?    "     and  a.cd_pessoa_fisica    = "+Get_resource_lid+" \n" : "")+""+
                    ""+(!Get_activity_lid.isEmpty()      ?    "     and  decode (ar.cd_procedimento,'','I_'|| ar.nr_seq_proc_interno,'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced)   = '"+Get_activity_lid+"' \n" : "" )+""+
                    ""+(!JsonObjClassParameters.get("location_lid").equals("")  ? "     and ( a.cd_estabelecimento IN ("+JsonObjClassParameters.get("location_lid").toString()+") or '"+ JsonObjClassParameters.get("location_lid") +"' = '0' ) \n" : "")+""+
                    ""+(!JsonObjClassParameters.get("insurance_lid").equals("") ? "     and ( c.cd_convenio IN ("+JsonObjClassParameters.get("insurance_lid").toString()+") or '"+ JsonObjClassParameters.get("insurance_lid") +"' = '0' ) \n" : "")+""+
                    "" +
                    "" + (!JsonObjClassParameters.get("max_return").equals("")   ? " and rownum <= " + JsonObjClassParameters.get("max_return").toString()  : "" ) + "\n";

            // Limita o número de linhas retornadas ( JsonObjClassParameters.get("max_return"))

            System.out.println(sql);

            ResultSet rs = statement.executeQuery(sql) ;

            JSONArray rsJsonArr = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();
            rsJsonArr = Rs2Json.convertToJSON(rs);
            rs.close();

            ////////////////////////////////////////////////////////////////////////////////////////////////////////////
            // Monta json com resultados
            ////////////////////////////////////////////////////////////////////////////////////////////////////////////
            JSONArray resultData = new JSONArray();
            JSONObject resultActivities;

            int RecordCount = rsJsonArr.length();

            for (int i=0;i<rsJsonArr.length();i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);
                resultActivities = new JSONObject();

                resultActivities.put("ACTIVITY_LID",        rsJsonObject.optString("activity_lid"));
                resultActivities.put("ACTIVITY_NAME",       rsJsonObject.optString("activity_name"));
                resultActivities.put("ACTIVITY_GROUP_LID",  rsJsonObject.optString("activity_group_lid"));
                resultActivities.put("ACTIVITY_GROUP_NAME", rsJsonObject.optString("activity_group_name"));
                resultActivities.put("ACTIVITY_DURATION",   rsJsonObject.optString("activity_duration"));
                resultActivities.put("ACTIVITY_PRICE",      rsJsonObject.optString("activity_price"));
                resultActivities.put("ACTIVITY_NOTICE",     rsJsonObject.optString("activity_notice"));
                resultActivities.put("ACTIVITY_PREPARATION",rsJsonObject.optString("activity_preparation"));
                resultActivities.put("WEB_ENABLED",         rsJsonObject.optString("web_enabled"));

                resultData.put(resultActivities);
            }

            outputJsonObjResult.put("result",   "OK");
            outputJsonObjResult.put("return",resultData);
            outputJsonObjResult.put("msg",      "RecordCount: " + RecordCount);

            conn.close();

            //////////////////////////////////////////////////
            // Saida json em hexadecimal
            //////////////////////////////////////////////////
            return (

                  (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
                        Tools.stringToHex(outputJsonObjResult.toString())
            );

        /*
            This block configures the erro handler for the InitialContext,
            primarily picking problems retrieving the datasource
         */
        } catch (NamingException ex) {
            outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
            System.out.println( outputJsonObjDebug.toString(4));
            System.err.println(ex);
            outputJsonObjResult.put("result","ERROR");
            outputJsonObjResult.put("msg","Query Result : ! ERROR PREPARING TO QUERY");

            return (
                    (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
                            Tools.stringToHex(outputJsonObjResult.toString())
            );
            /*
            This block configures the erro handler for the SQL statements,
            primarily picking problems with the query itself
         */
        } catch(SQLException ex){
            outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            outputJsonObjResult.put("result","ERROR");
            outputJsonObjResult.put("msg","Query Result : ! ERROR QUERYING RESULT");

            return (
                    (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +
                            Tools.stringToHex(outputJsonObjResult.toString())
            );
        }
    }
}
