package br.com.melteria.TRest.API;

import br.com.melteria.TRest.Authenticate;
import br.com.melteria.TRest.Rs2Json;
import br.com.melteria.TRest.TRestAdmin;
import br.com.melteria.TRest.Tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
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

@Path("API/Prodoctor")
@Resource(name="jdbc/TRest_TuoTempo_Prodoctor")

public class Prodoctor {

    private static String ClassID = "TuoTempo.Prodoctor";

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

        // The Authorization header is decoded and split on ':'. A decoded value without ':' fails
        // with ArrayIndexOutOfBoundsException at Auth_Parts[1]. A password that itself contains
        // ':' keeps only the text up to its first colon.
        String DecodedAuth       = Authenticate.DecodeBasicAuth ( Head_authorization );
        String[] Auth_Parts      = DecodedAuth.split(":");
        String Get_login         = Auth_Parts[0];
        String Get_senha         = Auth_Parts[1];


        // The query and header values are repacked into a JSON request of the shape
        // {auth:{login,senha}, data:{...}, debug}. Tools.ValidateAccess takes this shape, and the
        // filter checks below read from it.
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();

        aux2_inputJsonObj.put("login"                       , Get_login);
        aux2_inputJsonObj.put("senha"                       , Get_senha);
        aux1_inputJsonObj.put("auth"                        , aux2_inputJsonObj);

        aux2_inputJsonObj= new JSONObject();
        aux2_inputJsonObj.put("location_lid"                , Get_location_lid);
        aux2_inputJsonObj.put("insurance_lid"               , Get_insurance_lid);
        aux2_inputJsonObj.put("activity_lid"                , Get_activity_lid);
        aux2_inputJsonObj.put("resource_lid"                , Get_resource_lid);
        aux2_inputJsonObj.put("user_lid"                    , Get_user_lid);
        aux2_inputJsonObj.put("app_lid"                     , Get_app_lid);
        aux2_inputJsonObj.put("start_date"                  , Get_start_date);
        aux2_inputJsonObj.put("start_time"                  , Get_start_time);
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

        // An access error is returned as is, before any parameter file or database is touched.
        if( JsonObjValidateAccess.has("Error")){
            return JsonObjValidateAccess.toString(4);
        } else {
            // The access result is kept for the debug output. Its "Debug" key later decides
            // whether the full debug dump is returned.
            outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
        }

        // The request string is parsed again so the filters read exactly what was sent to
        // ValidateAccess.
        JSONObject inputJsonObj = new JSONObject( inputJsonStr);

        //
        // Loading Parameters from parameters file
        //
        JsonObjClassParameters      = TRestAdmin.LoadParamFile ( ClassID, "Class" );
        // The class parameters are stored for debug before their error check, so a failed load
        // still shows in the dump.
        outputJsonObjDebug.put("ClassParameters",    JsonObjClassParameters);
        // Class parameters are checked before method parameters; the first error found is the one
        // returned.
        if( JsonObjClassParameters.has("Error")){
            return JsonObjClassParameters.toString(4);
        }

        // MethodID is the Java method name ("getAppointments"), so the method parameter file is
        // looked up by that exact name. Renaming the method changes which file section is read.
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

        // Every filter key is always present in "data", with an empty string when it was not sent.
        // An empty value is recorded as "Not Set" and never counts as an error.
        JSONObject jData = inputJsonObj.getJSONObject("data");


        // Each filter is checked in turn, and errors accumulate in JsonObjValidateFilters rather
        // than stopping at the first one. aux_filter_name is set before each check, so the catch
        // below can name the filter that threw.
        try {

            aux_filter_name = "location_lid";
            if( !jData.get( aux_filter_name ).toString().isEmpty() ){
                aux_filter_value = jData.get( aux_filter_name ).toString();

                // Removing every run of digits leaves something only if another character was
                // present. For example, "12a" leaves "a", so location_lid must be digits only.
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

                // insurance_lid follows the same digits-only rule.
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value );

                if( aux_filter.length() > 0 ){
                    JsonObjValidateFilters.put( "Error", "true" );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Invalid Characters" );
                }
            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set");}

            aux_filter_name = "activity_lid";

            if( !jData.get( aux_filter_name ).toString().isEmpty() ) {
                aux_filter_value = jData.get(aux_filter_name).toString();

                // \w already removes letters, digits and '_'. After all the removals, activity_lid
                // may contain only word characters and '*', '-', '.', '\' and '/'. The '_' is what
                // joins the table and procedure codes.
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

                // resource_lid must be digits only. It is bound against ac.usuario.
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

                // user_lid must be digits only. It is bound against p.codigo.
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value );

                if( aux_filter.length() > 0 ){
                    JsonObjValidateFilters.put( "Error", "true" );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Invalid Characters" );
                }
            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" );}

            aux_filter_name = "app_lid";
            if( !jData.get( aux_filter_name ).toString().isEmpty() ) {

                aux_filter_value = jData.get(aux_filter_name).toString();

                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                aux_filter = aux_filter.replaceAll("\\_", "");
                aux_filter = aux_filter.replaceAll("\\-", "");
                aux_filter = aux_filter.replaceAll("\\.", "");
                aux_filter = aux_filter.replaceAll("\\:", "");
                aux_filter = aux_filter.replaceAll("\\/", "");

                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);

                if (aux_filter.length() > 0) {
                    JsonObjValidateFilters.put("Error", "true");
                    // Unlike the other filters, this message includes the leftover characters that
                    // failed. For example, "a_b" reports "ab".
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters : " + aux_filter);
                }

            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" );}

            aux_filter_name = "start_date";
            if( !jData.get( aux_filter_name ).toString().isEmpty() ){

                aux_filter_value = jData.get( aux_filter_name ).toString();

                // start_date may contain only digits and '/', and must also parse as dd/MM/yyyy. A
                // date with the right characters but not valid as dd/MM/yyyy is reported as
                // "Invalid Characters" here.
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                aux_filter = aux_filter.replaceAll("\\/","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value );

                if( aux_filter.length() > 0 || !Tools.isDateValid( aux_filter_value, "dd/MM/yyyy" ) ) {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
                } else if( !Tools.isDateValid( aux_filter_value, "dd/MM/yyyy" ) ){
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Date");

                }
            } else{JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" );}

            aux_filter_name = "start_time";
            if( !jData.get( aux_filter_name ).toString().isEmpty() ){
                aux_filter_value = jData.get( aux_filter_name ).toString();

                // start_time may contain only digits and ':'. Its format is not checked further
                // here; the database's interval cast parses it.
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

            aux_filter_name = "end_date";
            if( !jData.get( aux_filter_name ).toString().isEmpty() ){

                aux_filter_value = jData.get( aux_filter_name ).toString();

                // end_date gets the same character check. It reports "Invalid Date" separately
                // when the characters pass but the date does not parse as dd/MM/yyyy.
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

            aux_filter_name = "last_request_timestamp";
            if( !jData.get( aux_filter_name ).toString().isEmpty() ) {

                aux_filter_value = jData.get( aux_filter_name ).toString();

                // last_request_timestamp may contain only digits, spaces, '-', '.' and ':'. It is
                // compared for equality with the latest history timestamp, not as a lower bound.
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
            // A JSONException in any check marks the whole request as failed under the name of the
            // filter being processed.
            JsonObjValidateFilters.put( "Error", "true" );
            JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , " ! ERROR VALIDANTING FILTER: " + aux_filter_name );
        }

        System.out.println(JsonObjValidateFilters.toString(4));

        // The presence of "Error" in the filter report is the one test for rejecting the request.
        // Each failing check sets it to "true".
        if( JsonObjValidateFilters.has("Error") ){
            JsonObjValidateFilters.put("Validate Filters" , " ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);

            System.out.println(JsonObjValidateFilters.toString(4));
            // On rejection, debug callers get the full dump and others only the filter report.
            // Neither is hex-encoded, unlike a successful result.
            return JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4);

        } else {
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
        }




        //
        // Starting SQL to query data
        //

        try {
            // The data source is looked up through JNDI under java:comp/env, using the name
            // declared in the class-level @Resource.
            Context initContext = new InitialContext();
            Context envContext = (Context) initContext.lookup("java:comp/env");

            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");


            Connection conn = ds.getConnection();

            // Apart from the bound parameters below, the query text is fixed. The one value
            // inlined into it is "empresa" from the method parameter file, which becomes the
            // LOCATION_LID of every row. When that parameter is an empty string, the literal 1 is
            // used instead.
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
                    "  on ua.usuario = ac.usuario and ua.diasemana = extract(isodow from ac.data)+1 and ac.hora between ua.hora_inicio and ua.hora_fim \n" +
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

            List<String> sqlParams = new ArrayList<String>();

            if (!Get_user_lid.isEmpty()) {
                sql += "    and p.codigo = ? \n";
                sqlParams.add(Get_user_lid);
            }
            if (!Get_app_lid.isEmpty()) {
                // app_lid is matched against the same date_hour_user composite that APP_LID is
                // built from below. A value taken from a previous response can therefore be sent
                // back unchanged. This is why the app_lid filter allows '_', '-', '.', ':' and
                // '/'.
                sql += "    and  concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',u.codigo) = ? \n";
                sqlParams.add(Get_app_lid);
            }
            if (!Get_resource_lid.isEmpty()) {
                sql += "    and ac.usuario = ?  \n";
                sqlParams.add(Get_resource_lid);
            }
            if (!Get_insurance_lid.isEmpty()) {
                sql += "    and ac.convenio = ?  \n";
                sqlParams.add(Get_insurance_lid);
            }
            if (!Get_activity_lid.isEmpty()) {
                // activity_lid is matched as table_procedure, the same shape as ACTIVITY_LID in
                // the response.
                sql += "    and  concat(ac.tabela,'_',ac.codigoprocprincipal) = ? \n";
                sqlParams.add(Get_activity_lid);
            }
            if (!Get_start_date.isEmpty()) {
                // The appointment's date plus hour is compared against the requested date plus
                // time, so the boundary is a point in time, not a whole day. With start_date set
                // and start_time empty, the lower bound is 00:01 of that date, so an appointment
                // at exactly 00:00 is excluded.
                sql += "    and ac.data::date + ac.hora::interval >= ?::date + ?::interval  \n";
                sqlParams.add(Get_start_date);
                // start_time is only bound when start_date is set. The validation above already
                // rejects a time sent without its date.
                sqlParams.add( (Get_start_time.isEmpty()) ? "00:01" : Get_start_time );
            }
            if (!Get_end_date.isEmpty()) {
                // Without end_time the upper bound is 23:59 of end_date, and the comparison is
                // inclusive. An appointment at 23:59 is kept.
                sql += "    and ac.data::date + ac.hora::interval <= ?::date + ?::interval  \n";
                sqlParams.add(Get_end_date);
                sqlParams.add( (Get_end_time.isEmpty()) ? "23:59" : Get_end_time );
            }
            if (!Get_last_request_timestamp.isEmpty()) {
                sql += "    and hac.h_datahora = ?  \n";
                sqlParams.add(Get_last_request_timestamp);
            }
            // max_return from the class parameter file is appended as a plain LIMIT. An empty
            // string means no limit, and a missing key throws JSONException out of the method.
            // RecordCount therefore counts the rows after the limit, not all the matching rows.
            sql += !JsonObjClassParameters.get("max_return").equals("") ? " limit " + JsonObjClassParameters.get("max_return").toString() : "";
            sql += "\n";

            System.out.println(sql);
            // The statement is prepared from the text assembled above, so the placeholders and
            // sqlParams must stay in step.
            PreparedStatement statement = conn.prepareStatement(sql);
            for (int idx = 0; idx < sqlParams.size(); idx++) {
                // Every value is bound as a string with Types.OTHER, so the PostgreSQL driver
                // sends it untyped and the server infers the type from the SQL around it. That is
                // how the "?::date" and "?::interval" casts and the integer comparisons accept
                // text. The parameter order must match the order in which the conditions are
                // appended above.
                statement.setObject(idx + 1, sqlParams.get(idx), Types.OTHER);
            }
            ResultSet rs = statement.executeQuery();

            JSONArray rsJsonArr     = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();
            // Each row becomes a JSON object keyed by column alias. Every optString below reads
            // one of those aliases, and a missing alias yields "".
            rsJsonArr = Rs2Json.convertToJSON(rs);

            // The result set is closed once converted; the rest of the work runs on the JSON copy.
            rs.close();

            //
            // START mounting final Results
            //

            JSONArray ResultData            = new JSONArray();


            // This is the number of rows returned, and it goes into the "msg" field.
            int RecordCount = rsJsonArr.length();



            // One response object is built per row, in the order the database returned them. The
            // query has no ORDER BY, so that order is not fixed.
            for (int i = 0; i < rsJsonArr.length(); i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);

                JSONObject resultAppointments  = new JSONObject();
                // The appointment id is date_hour_user, the same composite the app_lid filter
                // matches.
                resultAppointments.put("APP_LID",                   rsJsonObject.optString("data") + "_" + rsJsonObject.optString("hora") + "_" + rsJsonObject.optString("usuario") );

                // Status precedence: blocked, attended, not attended, confirmed, otherwise not confirmed
                if(!rsJsonObject.optString("bloqueado").isEmpty()){
                    resultAppointments.put("APP_STATUS",                "Blocked"    );
                } else {
                    if(rsJsonObject.optString("compareceu").contentEquals("1")){
                        resultAppointments.put("APP_STATUS",                "Attended"    );
                    } else {
                        // naocompareceu is computed in SQL as 1 when compareceu is not 1 and the
                        // appointment's date plus hour is already past. It therefore depends on
                        // the database clock at query time.
                        if(rsJsonObject.optString("naocompareceu").contentEquals("1")){
                            resultAppointments.put("APP_STATUS",                "NotAttended"    );
                        } else {
                            if(rsJsonObject.optString("confirmado").contentEquals("1")){
                                resultAppointments.put("APP_STATUS",                "Confirmed"    );
                            } else {
                                resultAppointments.put("APP_STATUS",                "NotConfirmed"    );
                            }
                        }
                    }
                }


                resultAppointments.put("START_VISIT",               rsJsonObject.optString("horaatendimento")      );
                resultAppointments.put("END_VISIT",                 rsJsonObject.optString("horasaida") );
                resultAppointments.put("CHECKEDIN",                 rsJsonObject.optString("horachegada")               );
                resultAppointments.put("APP_START_TIME",            rsJsonObject.optString("hora")      );
                // hora_fim is hora plus the duration of the schedule slot for that weekday whose
                // start and end contain hora. For example, 09:00 plus 00:30 gives 09:30. If no
                // slot matches, duracao is null and the end time comes back empty.
                resultAppointments.put("APP_END_TIME",              rsJsonObject.optString("hora_fim")                  );
                // The reminder flag is the inverse of naoenviarsms. Only "1" turns the reminder
                // off; anything else, including empty, turns it on.
                resultAppointments.put("APP_REMINDER",              ( rsJsonObject.optString("naoenviarsms").equals("1") ? "0" : "1" )       );
                resultAppointments.put("NOTES",                     rsJsonObject.optString("anotacoes")                 );
                resultAppointments.put("APP_DATE",                  rsJsonObject.optString("data")                 );
                // APP_CREATED is the latest history timestamp recorded for this date, hour and
                // user with h_acao = 2. It is empty when there is no such history.
                resultAppointments.put("APP_CREATED",               rsJsonObject.optString("h_datahora")                );
                // optString("") reads a key that the query never produces, so this field is always
                // an empty string. The same holds for USER_THIRD_NAME and the communication and
                // privacy fields below.
                resultAppointments.put("APP_PRICE",                 rsJsonObject.optString("")                   );
                resultAppointments.put("RESOURCE_LID",              rsJsonObject.optString("usuario")                );
                resultAppointments.put("RESOURCE_NAME",             rsJsonObject.optString("nome_usuario")             );
                resultAppointments.put("ACTIVITY_LID",              rsJsonObject.optString("codigo_tabela_procedimentomedico") + "_" + rsJsonObject.optString("codigo_procedimentomedico")                   );
                resultAppointments.put("ACTIVITY_NAME",             rsJsonObject.optString("nome_procedimentomedico")   );
                resultAppointments.put("ACTIVITY_GROUP_LID",        rsJsonObject.optString("codigo_grupoprocedimento")  );
                resultAppointments.put("ACTIVITY_GROUP_NAME",       rsJsonObject.optString("nome_grupoprocedimento")    );
                resultAppointments.put("INSURANCE_LID",             rsJsonObject.optString("convenio")           );
                resultAppointments.put("INSURANCE_NAME",            rsJsonObject.optString("nome_convenio")         );
                resultAppointments.put("LOCATION_LID",              rsJsonObject.optString("empresa")                  );
                // nome_empresa is not selected by the query, so LOCATION_NAME is always empty.
                resultAppointments.put("LOCATION_NAME",             rsJsonObject.optString("nome_empresa")              );
                resultAppointments.put("USER_LID",                  rsJsonObject.optString("codigo")                 );
                // The first name is the patient name up to its first space. The second name is the
                // rest after a leading capitalised word, so a single-word name gives the whole
                // name in both fields.
                resultAppointments.put("USER_FIRST_NAME",           rsJsonObject.optString("first_name")               );
                resultAppointments.put("USER_SECOND_NAME",          rsJsonObject.optString("second_name")              );
                resultAppointments.put("USER_THIRD_NAME",           rsJsonObject.optString("")               );
                // USER_ID_NUMBER is the cpf column with every non-digit character removed in SQL.
                resultAppointments.put("USER_ID_NUMBER",            rsJsonObject.optString("cpf")                );
                // Each phone field holds the digits-only numbers whose type code matches, taken
                // from the appointment and the four patient phone slots and joined by spaces. It
                // is empty when none match.
                resultAppointments.put("USER_LANDLINE_PHONE",       rsJsonObject.optString("telefoneprincipal")              );
                resultAppointments.put("USER_MOBILE_PHONE",         rsJsonObject.optString("telefonecelular")                );
                resultAppointments.put("USER_WORK_PHONE",           rsJsonObject.optString("telefonecomercial")              );
                resultAppointments.put("USER_EMAIL",                rsJsonObject.optString("correioeletronico")               );
                resultAppointments.put("USER_DATE_OF_BIRTH",        rsJsonObject.optString("datanascimento")             );
                resultAppointments.put("USER_PLACE_OF_BIRTH",       rsJsonObject.optString("naturalidade")            );
                resultAppointments.put("USER_ZIP_CODE",             rsJsonObject.optString("r_cep")                  );
                resultAppointments.put("USER_GENDER",               rsJsonObject.optString("nome_sexo")                  );
                resultAppointments.put("COMMUNICATION_PREFERENCES", rsJsonObject.optString("")  );
                resultAppointments.put("USER_PRIVACY",              rsJsonObject.optString("")        );
                resultAppointments.put("USER_PRIVACY_PROMOTIONS",   rsJsonObject.optString("")                   );

                ResultData.put( resultAppointments );
            }

            // "result" is "OK" even when no rows match. An empty "return" array with "RecordCount:
            // 0" is a valid answer.
            outputJsonObjResult.put("result","OK");
            outputJsonObjResult.put("return",ResultData);
            outputJsonObjResult.put("msg","RecordCount: " + RecordCount);

            // The connection is closed only on this success path.
            conn.close();

            // The appointment payload goes through Tools.stringToHex before it is returned, so
            // clients must decode it. Only the optional debug dump in front of it stays as plain
            // indented JSON, with no separator between the two parts.
            return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
        } catch (NamingException ex) {
            outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            return outputJsonObjDebug.toString(4);

        } catch (SQLException ex) {
            outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            return outputJsonObjDebug.toString(4);
        }
    }

}
