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

@Path("API/ProdoctorCorp")
@Resource(name = "jdbc/TRest_TuoTempo_ProdoctorCorp")
public class ProdoctorCorp {
    /**
     * Key used both for the access check and for loading the "Class" parameter file. Changing it
     * changes which configuration and permissions apply to every method here.
     */
    private static String ClassID = "TuoTempo.ProdoctorCorp";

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
        // element and reading index 1 throws. With more than one colon, everything after the
        // second part is dropped.
        String[] authParts = decodedAuth.split(":");
        String Get_login = authParts[0];
        String Get_senha = authParts[1];

        // Arrange values collected from URL and headers
        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();

        // The credentials are placed under "auth" so that Tools.ValidateAccess receives them in
        // the same JSON string as the filters.
        aux2_inputJsonObj.put("login", Get_login);
        aux2_inputJsonObj.put("senha", Get_senha);
        aux1_inputJsonObj.put("auth", aux2_inputJsonObj);

        // A fresh object is needed here; reusing the "auth" object would mix the filters into the
        // credentials.
        aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put("location_lid", Get_location_lid);
        aux2_inputJsonObj.put("insurance_lid", Get_insurance_lid);
        aux2_inputJsonObj.put("activity_lid", Get_activity_lid);
        aux2_inputJsonObj.put("resource_lid", Get_resource_lid);
        aux2_inputJsonObj.put("user_lid", Get_user_lid);
        aux2_inputJsonObj.put("app_lid", Get_app_lid);
        aux2_inputJsonObj.put("start_date", Get_start_date);
        aux2_inputJsonObj.put("start_time", Get_start_time);
        // Every key is always present, even when empty, so the validation below can call jData.get
        // without a missing-key error in normal use. An empty string means "not set".
        aux2_inputJsonObj.put("last_request_timestamp", Get_last_request_timestamp);
        aux2_inputJsonObj.put("end_date", Get_end_date);
        aux2_inputJsonObj.put("end_time", Get_end_time);

        aux1_inputJsonObj.put("data", aux2_inputJsonObj);
        aux1_inputJsonObj.put("debug", Get_debug);

        // This serialized form is what ValidateAccess inspects, and it is parsed again below to
        // get a working copy.
        String inputJsonStr = aux1_inputJsonObj.toString();

        // Open and prepare Result json object
        JSONObject outputJsonObjResult = new JSONObject();
        JSONObject JsonObjClassParameters = new JSONObject();
        JSONObject JsonObjMethodParameters = new JSONObject();
        JSONObject JsonObjValidateFilters = new JSONObject();
        JSONObject outputJsonObjDebug = new JSONObject();

        // Before anything, validate access, otherwise stop execution
        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
        // Access is checked before any parameter file or database work, and its error JSON is
        // returned as is.
        if (JsonObjValidateAccess.has("Error")) {
            return (JsonObjValidateAccess.toString(4));
        }
        // The access result is kept for debug output; its "Debug" key later decides whether that
        // output is returned.
        outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);

        // Create an input json object and load the received parameters
        JSONObject inputJsonObj = new JSONObject(inputJsonStr);

        // Load class and method parameters
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
        // Class parameters supply "empresa" and "max_return", which are read when the SQL is
        // built, so both keys must exist in that file.
        outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
        if (JsonObjClassParameters.has("Error")) {
            return (JsonObjClassParameters.toString(4));
        }

        // Method parameters are only recorded for debug output; nothing below reads them.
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

        try {
            aux_filter_name = "location_lid";
            // Each filter is validated only when non-empty. Each check removes the allowed
            // characters and treats any leftover as invalid; for example "12a" leaves "a" and is
            // rejected.
            if (!jData.get(aux_filter_name).toString().isEmpty()) {
                aux_filter_value = jData.get(aux_filter_name).toString();
                // Only digits are allowed here, which matches the direct equality against
                // ac.localprodoctor in the query.
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                // "Error" is only ever set to "true" and never cleared, so one bad filter fails
                // the whole request. The remaining filters are still checked, so all problems get
                // reported together.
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

            aux_filter_name = "activity_lid";
            if (!jData.get(aux_filter_name).toString().isEmpty()) {
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                // \w already covers letters, digits and underscore. Besides those, this filter
                // accepts *, -, ., backslash and slash. It is compared against
                // concat(tabela,'_',codigoprocprincipal), the same shape as ACTIVITY_LID in the
                // response.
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

            aux_filter_name = "app_lid";
            if (!jData.get(aux_filter_name).toString().isEmpty()) {
                aux_filter_value = jData.get(aux_filter_name).toString();

                // app_lid may contain digits and _ - . : /, which are the characters of the
                // date_time_user key that the query builds with concat for comparison.
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                aux_filter = aux_filter.replaceAll("\\_","");
                aux_filter = aux_filter.replaceAll("\\-","");
                aux_filter = aux_filter.replaceAll("\\.","");
                aux_filter = aux_filter.replaceAll("\\:","");
                aux_filter = aux_filter.replaceAll("\\/","");

                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                if (aux_filter.length() > 0) {
                    JsonObjValidateFilters.put("Error", "true");
                    // Unlike the other filters, the leftover characters are echoed back here,
                    // which helps show which part of an app_lid was rejected.
                    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters" + " : " + aux_filter);
                }
            } else {
                JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
            }

            aux_filter_name = "start_date";
            if (!jData.get(aux_filter_name).toString().isEmpty()) {
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                aux_filter = aux_filter.replaceAll("\\/", "");
                JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
                // The date must be digits and slashes and must also parse as dd/MM/yyyy. Either
                // failure is reported under this branch.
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

            aux_filter_name = "last_request_timestamp";
            if (!jData.get(aux_filter_name).toString().isEmpty()) {
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+", "");
                // The timestamp may contain digits, spaces, -, . and :. It must match
                // hac.h_datahora exactly, not as a range.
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
            // In debug mode the full debug object is returned; otherwise only the filter report is
            // returned.
            return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4));
        } else {
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
        }

        // Prepare DB connection and queries
        try  {
            // The JNDI environment must bind this name, or a NamingException returns the
            // "preparing" error below.
            Context initContext = new InitialContext();
            Context envContext = (Context) initContext.lookup("java:comp/env");
            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
            Connection conn = ds.getConnection();
            // The values are bound in the order they are added. Each condition below appends its
            // placeholders and its values together, which keeps the two in step.
            List<String> sqlParams = new ArrayList<String>();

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
"  on ua.localprodoctor = ac.localprodoctor AND ua.usuario = ac.usuario and ua.diasemana = extract(isodow from ac.data)+1 and ac.hora between ua.hora_inicio and ua.hora_fim \n" +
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
            // "empresa" from the class parameters limits results to a list of locations and is
            // inserted into the SQL text as written. The value '0' makes the OR true and so
            // removes the restriction; an empty value adds no condition at all.
            sql += (! (JsonObjClassParameters.get("empresa").equals(""))? " and ( ac.localprodoctor IN ("+ JsonObjClassParameters.get("empresa").toString() +") or '"+ JsonObjClassParameters.get("empresa").toString() +"' = '0' ) "+ "\n": "");
            if (! Get_location_lid.isEmpty()) {
                sql += "    and ac.localprodoctor = ? \n";
                sqlParams.add(Get_location_lid);
            }
            if (! Get_user_lid.isEmpty()) {
                // user_lid filters on the patient code (p.codigo), not on the professional. The
                // professional is filtered by resource_lid.
                sql += "    and p.codigo = ? \n";
                sqlParams.add(Get_user_lid);
            }
            if (! Get_app_lid.isEmpty()) {
                // The appointment key is rebuilt in SQL from the date as DD/MM/YYYY, the raw time
                // and the user code, joined by underscores.
                sql += "    and  concat(to_char(ac.data,'DD/MM/YYYY'),'_',ac.hora,'_',u.codigo) = ? \n";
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
                sql += "    and  concat(ac.tabela,'_',ac.codigoprocprincipal) = ? \n";
                sqlParams.add(Get_activity_lid);
            }
            if (! Get_start_date.isEmpty()) {
                // Two placeholders, a date and an interval. When no start time is given, 00:01 is
                // used, so an appointment at exactly 00:00 on start_date falls outside the range.
                sql += "    and ac.data::date + ac.hora::interval >= ?::date + ?::interval  \n";
                sqlParams.add(Get_start_date);
                sqlParams.add((Get_start_time.isEmpty())? "00:01":Get_start_time);
            }
            if (! Get_end_date.isEmpty()) {
                sql += "    and ac.data::date + ac.hora::interval <= ?::date + ?::interval  \n";
                sqlParams.add(Get_end_date);
                // The default end time 23:59 includes the whole final minute, because the
                // comparison uses <=.
                sqlParams.add((Get_end_time.isEmpty())? "23:59":Get_end_time);
            }
            if (! Get_last_request_timestamp.isEmpty()) {
                sql += "    and hac.h_datahora = ?  \n";
                sqlParams.add(Get_last_request_timestamp);
            }
            // An empty max_return adds no LIMIT. Any other value is placed into the SQL as
            // written. The LIMIT must come last, after all conditions.
            sql += (! (JsonObjClassParameters.get("max_return").equals(""))? " limit " + JsonObjClassParameters.get("max_return").toString(): "") + "\n";

// Prints the final SQL with placeholders, not with the bound values.
System.out.println(sql);
            PreparedStatement statement = conn.prepareStatement(sql);
            for (int p = 0; p < sqlParams.size(); p++) {
                // Types.OTHER sends each value without a fixed JDBC type and lets PostgreSQL infer
                // it from context. This lets text such as "12" compare against numeric columns and
                // lets the date and interval casts apply.
                statement.setObject(p + 1, sqlParams.get(p), Types.OTHER);
            }
            ResultSet rs = statement.executeQuery();

            JSONArray rsJsonArr = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();
            rsJsonArr = Rs2Json.convertToJSON(rs);
            rs.close();
            JSONArray resultData = new JSONArray();

            // This counts every returned row, and each row yields exactly one appointment, so it
            // equals the size of resultData.
            int RecordCount = rsJsonArr.length();
            for (int i = 0; i < rsJsonArr.length(); i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);

                JSONObject resultAppointments = new JSONObject();

                // APP_LID is date_time_user with the colons removed from the time. For example,
                // data "DD/MM/YYYY" with hora "08:30:00" and usuario "7" gives
                // "DD/MM/YYYY_083000_7".
                resultAppointments.put("APP_LID", rsJsonObject.optString("data") +"_"+ rsJsonObject.optString("hora").replace(":", "")+"_"+rsJsonObject.optString("usuario"));

                // Status precedence: a blocked slot wins over attendance, attendance over no-show,
                // and no-show over confirmation. naocompareceu is 1 once the appointment time has
                // passed without compareceu = 1.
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
                // The stored flag means "do not send SMS", so it is inverted: naoenviarsms = 1
                // gives APP_REMINDER 0. Any other value, including null, gives 1.
                resultAppointments.put("APP_REMINDER", (rsJsonObject.optString("naoenviarsms").equals("1") ? "0" : "1"));
                resultAppointments.put("NOTES", rsJsonObject.optString("anotacoes"));
                resultAppointments.put("APP_DATE", rsJsonObject.optString("data"));
                resultAppointments.put("APP_CREATED", rsJsonObject.optString("h_datahora"));
                // optString("") reads a key that the query never returns, so the value is always
                // an empty string. The field is still present in every record.
                resultAppointments.put("APP_PRICE", rsJsonObject.optString(""));
                resultAppointments.put("RESOURCE_LID", rsJsonObject.optString("usuario"));
                resultAppointments.put("RESOURCE_NAME", rsJsonObject.optString("nome_usuario"));
                // Built as table_code, the same form that the activity_lid filter compares
                // against.
                resultAppointments.put("ACTIVITY_LID", rsJsonObject.optString("codigo_tabela_procedimentomedico") +"_"+ rsJsonObject.optString("codigo_procedimentomedico"));
                resultAppointments.put("ACTIVITY_NAME", rsJsonObject.optString("nome_procedimentomedico"));
                resultAppointments.put("ACTIVITY_GROUP_LID", rsJsonObject.optString("codigo_grupoprocedimento"));
                resultAppointments.put("ACTIVITY_GROUP_NAME", rsJsonObject.optString("nome_grupoprocedimento"));
                resultAppointments.put("INSURANCE_LID", rsJsonObject.optString("convenio"));
                resultAppointments.put("INSURANCE_NAME", rsJsonObject.optString("nome_convenio"));
                resultAppointments.put("LOCATION_LID", rsJsonObject.optString("empresa"));
                resultAppointments.put("LOCATION_NAME", rsJsonObject.optString("nome_empresa"));
                // USER_LID is the patient code, the same column filtered by user_lid.
                resultAppointments.put("USER_LID", rsJsonObject.optString("codigo"));
                resultAppointments.put("USER_FIRST_NAME", rsJsonObject.optString("first_name"));
                resultAppointments.put("USER_SECOND_NAME", rsJsonObject.optString("second_name"));
                resultAppointments.put("USER_THIRD_NAME", rsJsonObject.optString(""));
                resultAppointments.put("USER_ID_NUMBER", rsJsonObject.optString("cpf"));
                // Each phone field joins every digits-only number of that type found on the
                // appointment or on the patient's four phone slots, separated by spaces. Type 13
                // fills the landline field, type 2 mobile and type 3 work.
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

            // "result" is always "OK" on this path, even when no rows matched; the count is given
            // in "msg".
            outputJsonObjResult.put("result", "OK");
            outputJsonObjResult.put("return", resultData);
            outputJsonObjResult.put("msg", "RecordCount: "+ RecordCount);

            // Close the connection
            conn.close();

            // The result JSON is returned hex-encoded. In debug mode the plain debug JSON comes
            // first, directly followed by the hex string, so a client must separate the two.
            return ((JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString()));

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
    }

}
