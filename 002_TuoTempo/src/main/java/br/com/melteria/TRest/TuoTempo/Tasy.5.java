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
import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("TuoTempo/Tasy")
@Resource(name = "jdbc/TRest_TuoTempo_Tasy")

public class Tasy {

  /**
   * This ID is passed to both ValidateAccess and LoadParamFile, together with MethodID. Changing
   * it changes which access rules and parameter files are used.
   */
  private static String ClassID = "TuoTempo.Tasy";
  
  /*
   * Appointments endpoint: authenticates the caller, validates the query
   * filters, builds and runs the appointment SQL against the database, and
   * returns the rows as JSON.
   */
  @Path("/getAppointments")
  @GET
  @Produces(MediaType.APPLICATION_JSON)

  public String getAppointments(
      @DefaultValue("") @QueryParam("location_lid") String Get_location_lid,
      @DefaultValue("") @QueryParam("insurance_lid") String Get_insurance_lid,
      @DefaultValue("") @QueryParam("activity_lid") String Get_activity_lid,
      @DefaultValue("") @QueryParam("resource_lid") String Get_resource_lid,
      @DefaultValue("") @QueryParam("user_lid") String Get_user_lid,
      @DefaultValue("") @QueryParam("app_lid") String Get_app_lid,
      @DefaultValue("") @QueryParam("start_date") String Get_start_date,
      @DefaultValue("") @QueryParam("start_time") String Get_start_time,
      @DefaultValue("") @QueryParam("end_date") String Get_end_date,
      @DefaultValue("") @QueryParam("end_time") String Get_end_time,
      @DefaultValue("") @QueryParam("last_request_timestamp") String Get_last_request_timestamp,
      @DefaultValue("") @HeaderParam("authorization") String Head_authorization,
      @DefaultValue("") @QueryParam("debug") String Get_debug
      ) throws Exception {

    // The anonymous subclass reports its enclosing method, so MethodID is "getAppointments". It
    // must match the name used by ValidateAccess and LoadParamFile, so renaming the method changes
    // which access rule and parameter file apply.
    String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();

    // Decode Login/senha from Basic Authentication in header
    String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
    // The decoded credentials are split on every colon. A password that itself holds a colon keeps
    // only the text up to its first colon. A value with no colon leaves authParts with one
    // element, so reading authParts[1] throws ArrayIndexOutOfBoundsException.
    String[] authParts = decodedAuth.split(":");
    String Get_login = authParts[0];
    String Get_senha = authParts[1];

    // ## Build inputJsonObj (data needed to validate access and run method)
    
    JSONObject aux1_inputJsonObj = new JSONObject();
    JSONObject aux2_inputJsonObj = new JSONObject();

    aux2_inputJsonObj.put("login", Get_login);
    aux2_inputJsonObj.put("senha", Get_senha);
    aux1_inputJsonObj.put("auth", aux2_inputJsonObj);

    aux2_inputJsonObj = new JSONObject();
    aux2_inputJsonObj.put("location_lid", Get_location_lid);
    aux2_inputJsonObj.put("insurance_lid", Get_insurance_lid);

    aux2_inputJsonObj.put("activity_lid", Get_activity_lid);
    aux2_inputJsonObj.put("resource_lid", Get_resource_lid);
    aux2_inputJsonObj.put("user_lid", Get_user_lid);
    aux2_inputJsonObj.put("app_lid", Get_app_lid);
    aux2_inputJsonObj.put("start_date", Get_start_date);
    aux2_inputJsonObj.put("start_time", Get_start_time);
    aux2_inputJsonObj.put("last_request_timestamp", Get_last_request_timestamp);
    aux2_inputJsonObj.put("end_date", Get_end_date);
    aux2_inputJsonObj.put("end_time", Get_end_time);
    aux1_inputJsonObj.put("data", aux2_inputJsonObj);

    aux1_inputJsonObj.put("debug", Get_debug);

    String inputJsonStr = aux1_inputJsonObj.toString();

    // ## Build outputJsonObject

    JSONObject outputJsonObjResult = new JSONObject();
    JSONObject JsonObjClassParameters = new JSONObject();
    JSONObject JsonObjMethodParameters = new JSONObject();
    JSONObject JsonObjValidateFilters = new JSONObject();
    JSONObject outputJsonObjDebug = new JSONObject();

    // Access is checked before anything else. If the returned object holds an "Error" key, it is
    // sent back unchanged. If it holds a "Debug" key, the debug object replaces or precedes the
    // normal output at the two return points further down.
    JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
    if (JsonObjValidateAccess.has("Error")) {
      return JsonObjValidateAccess.toString(4);
    }
    outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);

    // The input string is parsed again so the filter checks read the same JSON that was sent to
    // access validation.
    JSONObject inputJsonObj = new JSONObject(inputJsonStr);

    // Load Class and Method Paramenters
    JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
    outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
    if (JsonObjClassParameters.has("Error")) {
      return JsonObjClassParameters.toString(4);
    } 
    
    JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
    outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
    if (JsonObjClassParameters.has("Error")) {
      System.out.println(JsonObjClassParameters.toString(4));
      return JsonObjClassParameters.toString(4);
    } 
    
    // ## Validate Filters

    String aux_filter = null;
    String aux_filter_value = null;
    String aux_filter_name = null;
    // Every filter key was put into "data" above, with "" as the default. So jData.get finds each
    // key, and "not set" always means an empty string.
    JSONObject jData = inputJsonObj.getJSONObject("data");

    try {

      // ------------------
      // ### location_lid
      // ------------------

      aux_filter_name = "location_lid";
      // Numeric ids are checked by deleting every digit run and looking at what is left. For
      // example, "123" leaves "" and passes, while "12a" leaves "a" and is flagged. These values
      // are later placed in the SQL without quotes, so they must stay digits only.
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }
      
      // ------------------
      // ### insurance_lid 
      // ------------------

      aux_filter_name = "insurance_lid";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }
      
      // ------------------
      // ### activity_lid
      // ------------------

      aux_filter_name = "activity_lid";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        // An activity id may hold only uppercase letters, digits, "_", "-" and ".". That covers
        // ids shaped like "P_<code>_<origin>" or "I_<seq>". Any lowercase letter or space is
        // flagged.
        aux_filter = aux_filter_value.replaceAll("[A-Z]", "");
        aux_filter = aux_filter.replaceAll("\\d+", "");
        aux_filter = aux_filter.replaceAll("\\_", "");
        aux_filter = aux_filter.replaceAll("\\-", "");
        aux_filter = aux_filter.replaceAll("\\.", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }
      
      // -------------------
      // ### resource_lid
      // -------------------

      aux_filter_name = "resource_lid";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }

      // ----------------
      // ### user_lid
      // ----------------

      aux_filter_name = "user_lid";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }      

      // ----------------
      // ### app_lid
      // ----------------

      aux_filter_name = "app_lid";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        // An app id also allows ":" and "/". The error text appends the leftover characters, so
        // the caller sees exactly which ones were rejected.
        aux_filter = aux_filter_value.replaceAll("[A-Z]", "");
        aux_filter = aux_filter.replaceAll("\\d+", "");
        aux_filter = aux_filter.replaceAll("\\_", "");
        aux_filter = aux_filter.replaceAll("\\-", "");
        aux_filter = aux_filter.replaceAll("\\.", "");
        aux_filter = aux_filter.replaceAll("\\:", "");
        aux_filter = aux_filter.replaceAll("\\/", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters : "+aux_filter);
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }

      // ----------------
      // ### start_date
      // ----------------

      aux_filter_name = "start_date";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        aux_filter = aux_filter.replaceAll("\\/", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        // A date must hold only digits and "/" and must also parse as dd/MM/yyyy. Both failures
        // are caught by this one condition and reported as "Invalid Characters".
        if (aux_filter.length() > 0 || (!Tools.isDateValid(aux_filter_value,"dd/MM/yyyy"))) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,  "Invalid Characters");
        } else {
          if (!Tools.isDateValid(aux_filter_value,"dd/MM/yyyy")) {
            JsonObjValidateFilters.put("Error","true");
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Date");
          }
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }   

      // ----------------
      // ### start_time
      // ----------------
      
      aux_filter_name = "start_time";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        aux_filter = aux_filter.replaceAll("\\:", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        } else {
          // A start time is accepted only together with a start date, because the SQL uses the
          // time only as a suffix to that date.
          if (jData.get("start_date").toString().isEmpty()) {
            JsonObjValidateFilters.put("Error","true");
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Missing Start Date");
          }
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }  

      // ----------------
      // ### end_date
      // ----------------

      aux_filter_name = "end_date";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        aux_filter = aux_filter.replaceAll("\\/", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        } else {
          if (!Tools.isDateValid(aux_filter_value,"dd/MM/yyyy")) {
            JsonObjValidateFilters.put("Error","true");
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Date");
          }
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }         

      // ----------------
      // ### end_time
      // ----------------
      
      aux_filter_name = "end_time";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        aux_filter = aux_filter.replaceAll("\\:", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        } else {
          // An end time is accepted only together with an end date, for the same reason as the
          // start time.
          if (jData.get("end_date").toString().isEmpty()) {
            JsonObjValidateFilters.put("Error","true");
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Missing End Date");
          }
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      }         

      // ------------------------------
      // ### last_request_timestamp
      // ------------------------------

      aux_filter_name = "last_request_timestamp";
      if (!jData.get(aux_filter_name).toString().isEmpty()) {
        aux_filter_value = jData.get(aux_filter_name).toString();
        // A timestamp may hold only digits, spaces, "-", "." and ":". This matches the 'YYYY-MM-DD
        // HH24:MI:SS.FF' mask used later by to_timestamp.
        aux_filter = aux_filter_value.replaceAll("\\d+", "");
        aux_filter = aux_filter.replaceAll("\\ ", "");
        aux_filter = aux_filter.replaceAll("\\-", "");
        aux_filter = aux_filter.replaceAll("\\.", "");
        aux_filter = aux_filter.replaceAll("\\:", "");
        JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
        if (aux_filter.length() > 0) {
          JsonObjValidateFilters.put("Error","true");
          JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
        }
      } else {
        JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
      } 

    } catch(JSONException ex){
      JsonObjValidateFilters.put("Error","true");
      JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, " ! ERROR VALIDANTING FILTER: " + aux_filter_name);
    }

    System.out.println(JsonObjValidateFilters.toString(4));

    // Any filter marked invalid stops the request here, before a database connection is opened.
    if (JsonObjValidateFilters.has("Error")) {
      JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
      System.out.println(JsonObjValidateFilters.toString(4));
      return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4): JsonObjValidateFilters.toString(4));
    } else {
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
    }
         
    // ------------
    //  # SQL Query
    // ------------

    try {

      // Get a new database connection
      Context initContext = new InitialContext();
      Context envContext = (Context) initContext.lookup("java:comp/env");
      // This JNDI name must match the @Resource name declared on the class.
      DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
      Connection conn = ds.getConnection();

      // Create a SQL statement
      Statement statement = conn.createStatement();

      // Agendamento de Procedimentos
      // ----------------------------
      String sql = "SELECT \n"
          + "        'E_'||agp.nr_sequencia || '_' || decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno)  APP_LID,\n"
          + "        decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno) activity_lid,\n"
          + "        p.ds_procedimento activity_name,\n"
          + "        pf.ie_perm_sms_email USER_PRIVACY,\n"
          + "        substr(TASY.obter_valor_dominio(83, agp.ie_status_agenda), 1, 254) APP_STATUS,\n"
          + "        cpfr.ds_email USER_EMAIL,\n"
          + "        cpfr.cd_cep USER_ZIP_CODE,\n"
          + "        '(' || cpfr.NR_DDD_TELEFONE || ') ' ||cpfr.nr_telefone USER_LANDLINE_PHONE,\n"
          + "        pf.nr_cpf USER_ID_NUMBER,\n"
          + "        '' CHECKEDIN,\n"
          + "        '' USER_PRIVACY_PROMOTIONS,\n"
          + "        agp.ds_observacao NOTES,\n"
          + "        to_char(agp.dt_agenda, 'DD/MM/YYYY') APP_DATE,\n"
          + "        to_char(agp.dt_executada, 'DD/MM/YYYY HH24:MI' ) END_VISIT,\n"
          + "        '' APP_REMINDER,\n"
          + "        to_char(agp.dt_agendamento, 'DD/MM/YYYY HH24:MI') APP_CREATED,\n"
          + "        to_char(agp.hr_inicio + (1/24/60*agp.nr_minuto_duracao),'HH24:MI') APP_END_TIME,\n"
          + "        c.ds_convenio INSURANCE_NAME,\n"
          + "        regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), ' .*$', '') USER_FIRST_NAME,\n"
          + "        to_char (agp.hr_inicio,'HH24:MI') APP_START_TIME,\n"
          + "        e.cd_estabelecimento LOCATION_LID,\n"
          + "        pf.cd_pessoa_fisica USER_LID,\n"
          + "        '(' || pf.NR_DDD_CELULAR || ') ' ||pf.nr_telefone_celular USER_MOBILE_PHONE,\n"
          + "        regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), '^([A-Z][[:alpha:]]+ )', '') USER_SECOND_NAME,\n"
          + "        '' COMMUNICATION_PREFERENCES,\n"
          + "        to_char(agp.dt_atendimento, 'DD/MM/YYYY HH24:MI') START_VISIT,\n"
          + "        to_char(pf.dt_nascimento, 'DD/MM/YYYY') USER_DATE_OF_BIRTH,\n"
          + "        gp.ds_grupo_proc ACTIVITY_GROUP_NAME,\n"
          + "        pf.ie_sexo USER_GENDER,\n"
          + "        '' APP_PRICE,\n"
          + "        '(' || cpfc.NR_DDD_TELEFONE || ') ' ||cpfc.nr_telefone USER_WORK_PHONE,\n"
          + "        agp.cd_convenio INSURANCE_LID,\n"
          + "        p.cd_grupo_proc ACTIVITY_GROUP_LID,\n"
          + "        '' USER_THIRD_NAME,\n"
          + "        sm.ds_municipio USER_PLACE_OF_BIRTH,\n"
          + "        pfa.nm_pessoa_fisica RESOURCE_NAME,\n"
          + "        e.nm_fantasia_estab LOCATION_NAME,\n"
          + "        pfa.cd_pessoa_fisica RESOURCE_LID\n"
          + "FROM TASY.AGENDA_PACIENTE AGP\n"
          + "INNER JOIN TASY.AGENDA AG on ag.cd_agenda = agp.cd_agenda\n"
          + "LEFT JOIN TASY.PESSOA_FISICA PFA on (AG.cd_pessoa_fisica is not null and PFA.Cd_Pessoa_Fisica = ag.cd_pessoa_fisica ) or ( AG.cd_pessoa_fisica is null and PFA.Cd_Pessoa_Fisica = agp.cd_medico_exec ) \n"
          + "LEFT JOIN TASY.PESSOA_FISICA PF on PF.Cd_Pessoa_Fisica = agp.cd_pessoa_fisica \n"
          + "LEFT JOIN TASY.COMPL_PESSOA_FISICA CPFR on cpfr.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfr.ie_tipo_complemento = 1 \n"
          + "LEFT JOIN TASY.COMPL_PESSOA_FISICA CPFC on cpfc.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfc.ie_tipo_complemento = 2 \n"
          + "  left join tasy.proc_interno pi on pi.nr_sequencia = agp.nr_seq_proc_interno \n"
          + "  inner join tasy.procedimento p on \n"
          + "    (agp.nr_seq_proc_interno is null and agp.cd_procedimento is not null and \n"
          + "       p.cd_procedimento = agp.cd_procedimento AND p.ie_origem_proced = agp.ie_origem_proced) \n"
          + "    or \n"
          + "    (agp.nr_seq_proc_interno is not null and \n"
          + "     pi.nr_sequencia is not null and \n"
          + "       p.cd_procedimento = pi.cd_procedimento AND p.ie_origem_proced = pi.ie_origem_proced)\n"
          + "LEFT JOIN TASY.GRUPO_PROC GP on gp.cd_grupo_proc = p.cd_grupo_proc\n"
          + "LEFT JOIN TASY.CONVENIO C on c.cd_convenio = agp.cd_convenio\n"
          + "LEFT JOIN TASY.SUS_MUNICIPIO SM on SM.Cd_Municipio_Ibge = pf.cd_municipio_ibge\n"
          + "LEFT JOIN TASY.ESTABELECIMENTO E on E.Cd_Estabelecimento = ag.cd_estabelecimento\n"
          + "WHERE agp.IE_STATUS_AGENDA <> 'L' \n";

      // Filtro locais
      sql += (!JsonObjClassParameters.get("location_lid").equals("") ? 
            " and ( e.cd_estabelecimento IN ("+JsonObjClassParameters.get("location_lid").toString()+") or '"+JsonObjClassParameters.get("location_lid").toString()+"' = '0' ) \n" : "");

      // The id is appended without quotes. This relies on the digits-only check above.
      sql += (!Get_location_lid.isEmpty() ? 
          "    and e.cd_estabelecimento = "+Get_location_lid+" \n" : "");

      // This rebuilds the ACTIVITY_LID expression from the select list, so the filter matches the
      // exact value the caller receives. decode against '' tests for null, because Oracle treats
      // '' as null.
      sql += (!Get_activity_lid.isEmpty() ? 
          "    and decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno) = '"+Get_activity_lid+"' \n" : "");

      sql += (!Get_user_lid.isEmpty() ? 
          "        and agp.cd_pessoa_fisica = "+Get_user_lid+" \n" : "");

      // The app id is compared against the same expression as APP_LID. For example, sequence 55
      // with procedure 123 and origin 1 gives "E_55_P_123_1".
      sql += (!Get_app_lid.isEmpty() ? 
          "          and 'E_'||agp.nr_sequencia || '_' || decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno) = '"+Get_app_lid+"' \n" : "");

      sql += (!Get_resource_lid.isEmpty() ? 
          "    and pfa.cd_pessoa_fisica = "+Get_resource_lid+"  \n" : "");

      sql += (!Get_insurance_lid.isEmpty() ? 
          "   and agp.cd_convenio = "+Get_insurance_lid+"  \n" : "");

      // With no start time, the day starts at 00:01, not 00:00, so an appointment at exactly
      // midnight is left out.
      sql += (!Get_start_date.isEmpty() ? 
          "       and agp.hr_inicio >= to_date('"+Get_start_date+"'||' "+(Get_start_time.isEmpty() ? "00:01" : Get_start_time)+"','DD/MM/YYYY HH24:MI')  \n" : "");
      
      // An appointment counts as ending inside the range by its end time: start plus duration,
      // with 1/24/60 being one minute in days. For example, a 30-minute slot adds 30/1440 of a
      // day. With no end time, 23:59 is used.
      sql += (!Get_end_date.isEmpty() ? 
          "         and agp.hr_inicio + (1/24/60*agp.nr_minuto_duracao) <= to_date('"+Get_end_date+"' || ' "+(Get_end_time.isEmpty() ? "23:59" : Get_end_time)+"','DD/MM/YYYY HH24:MI')  \n" : "");
      
      // The timestamp filters on when the appointment was booked, not when it takes place, so
      // callers can fetch only newer bookings.
      sql += (!Get_last_request_timestamp.isEmpty() ? 
          "    and agp.dt_agendamento >= to_timestamp('"+Get_last_request_timestamp+"','YYYY-MM-DD HH24:MI:SS.FF')  \n" : "");
      
      // rownum limits each half of the UNION separately, so the combined result can hold up to
      // twice max_return rows. The trailing newline keeps the next fragment on its own line.
      sql += (!JsonObjClassParameters.get("max_return").equals("") ? 
          " and rownum <= "+JsonObjClassParameters.get("max_return").toString()+"" : "")+"\n";

      // The two SELECT lists must keep the same column count and order, because UNION matches
      // columns by position. UNION also removes rows that are identical in every column.
      sql += "--------------- \n"
          + "--------------- \n"
          + "UNION \n"
          + "--------------- \n"
          + "--------------- \n"

          + "/*AGENDA DE CONSULTA */\n"
          + "SELECT \n"
          + "        'C_'||agc.nr_sequencia || '_' || '"+JsonObjClassParameters.get("activity_lid_consulta").toString()+"' APP_LID, \n"
          + "        '"+JsonObjClassParameters.get("activity_lid_consulta").toString()+"'  ACTIVITY_LID, \n"
          + "        '"+JsonObjClassParameters.get("activity_name_consulta").toString()+"' ACTIVITY_NAME, \n"
          + "        pf.ie_perm_sms_email USER_PRIVACY,\n"
          + "        substr(TASY.obter_valor_dominio(83, agc.ie_status_agenda), 1, 254) APP_STATUS,\n"
          + "        cpfr.ds_email USER_EMAIL,\n"
          + "        cpfr.cd_cep USER_ZIP_CODE,\n"
          + "        '(' || cpfr.NR_DDD_TELEFONE || ') ' ||cpfr.nr_telefone USER_LANDLINE_PHONE,\n"
          + "        pf.nr_cpf USER_ID_NUMBER,\n"
          + "        '' CHECKEDIN,\n"
          + "        '' USER_PRIVACY_PROMOTIONS,\n"
          + "        agc.ds_observacao NOTES,\n"
          + "        to_char(agc.dt_agenda, 'DD/MM/YYYY' ) APP_DATE,\n"
          + "        to_char(agc.dt_atendido, 'DD/MM/YYYY HH24:MI' ) END_VISIT,\n"
          + "        '' APP_REMINDER,\n"
          + "        to_char(agc.dt_agendamento, 'DD/MM/YYYY HH24:MI' ) APP_CREATED,\n"
          + "        to_char(agc.dt_agenda + (1/24/60*agc.Nr_Minuto_Duracao),'HH24:MI') APP_END_TIME,\n"
          + "        c.ds_convenio INSURANCE_NAME,\n"
          + "        regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), ' .*$', '') USER_FIRST_NAME,\n"
          + "        to_char (agc.dt_agenda,'HH24:MI') APP_START_TIME,\n"
          + "        ag.cd_estabelecimento LOCATION_LID,\n"
          + "        pf.cd_pessoa_fisica USER_LID,\n"
          + "        '(' || pf.NR_DDD_CELULAR || ') ' ||pf.nr_telefone_celular USER_MOBILE_PHONE,\n"
          + "        regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), '^([A-Z][[:alpha:]]+ )', '') USER_SECOND_NAME,\n"
          + "        '' COMMUNICATION_PREFERENCES,\n"
          + "        to_char(agc.dt_consulta, 'DD/MM/YYYY HH24:MI' ) START_VISIT,\n"
          + "        to_char(pf.dt_nascimento, 'DD/MM/YYYY' ) USER_DATE_OF_BIRTH,\n"
          + "        'Consultas' activity_group_name, \n"
          + "        pf.ie_sexo USER_GENDER,\n"
          + "        '' APP_PRICE,\n"
          + "        '(' || cpfc.NR_DDD_TELEFONE || ') ' ||cpfc.nr_telefone USER_WORK_PHONE,\n"
          + "        agc.cd_convenio INSURANCE_LID,\n"
          + "        10101 activity_group_lid,\n"
          + "        '' USER_THIRD_NAME,\n"
          + "        sm.ds_municipio USER_PLACE_OF_BIRTH,\n"
          + "        pfa.nm_pessoa_fisica RESOURCE_NAME,\n"
          + "        e.nm_fantasia_estab LOCATION_NAME,\n"
          + "        pfa.cd_pessoa_fisica RESOURCE_LID\n"
          + "FROM TASY.AGENDA_CONSULTA AGC\n"
          + "INNER JOIN TASY.AGENDA AG on ag.cd_agenda = agc.cd_agenda\n"
          + "LEFT JOIN TASY.PESSOA_FISICA PFA on PFA.Cd_Pessoa_Fisica = ag.cd_pessoa_fisica \n"
          + "LEFT JOIN TASY.PESSOA_FISICA PF on PF.Cd_Pessoa_Fisica = agc.cd_pessoa_fisica\n"
          + "LEFT JOIN TASY.COMPL_PESSOA_FISICA CPFR on cpfr.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfr.ie_tipo_complemento = 1\n"
          + "LEFT JOIN TASY.COMPL_PESSOA_FISICA CPFC on cpfc.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfc.ie_tipo_complemento = 2       \n"
          + "LEFT JOIN TASY.PROCEDIMENTO P on P.Cd_Procedimento = agc.Cd_Procedimento\n"
          + "                            AND p.ie_origem_proced = agc.ie_origem_proced\n"
          + "LEFT JOIN TASY.GRUPO_PROC GP on gp.cd_grupo_proc = p.cd_grupo_proc\n"
          + "LEFT JOIN TASY.CONVENIO C on c.cd_convenio = agc.cd_convenio\n"
          + "LEFT JOIN TASY.SUS_MUNICIPIO SM on SM.Cd_Municipio_Ibge = pf.cd_municipio_ibge\n"
          + "LEFT JOIN TASY.ESTABELECIMENTO E on E.Cd_Estabelecimento = ag.cd_estabelecimento \n"
          + "WHERE  agc.IE_STATUS_AGENDA <> 'L' \n";

      // Filtro de locais
      sql += (!JsonObjClassParameters.get("location_lid").equals("") ? 
            " and ( e.cd_estabelecimento IN ("+JsonObjClassParameters.get("location_lid").toString()+") or '"+JsonObjClassParameters.get("location_lid").toString()+"' = '0' ) \n" : "");

      sql += (!Get_location_lid.isEmpty() ? 
          "    and e.cd_estabelecimento = "+Get_location_lid+" \n" : "");

      // A consultation matches when the requested id is the configured consultation activity id,
      // or when it equals "<code>_<origin>" of the linked procedure. That second form has no "P_"
      // prefix.
      sql += (!Get_activity_lid.isEmpty() ? 
          "    and ( p.cd_procedimento || '_' || p.ie_origem_proced = '"+Get_activity_lid+"'  or  '"+Get_activity_lid+"' =  '"+JsonObjClassParameters.get("activity_lid_consulta").toString()+"' ) \n" : "");

      sql += (!Get_user_lid.isEmpty() ? 
          "        and agc.cd_pessoa_fisica = "+Get_user_lid+" \n" : "");

      // This must build the same string as APP_LID in this half, or a "C_" id from an earlier
      // response will not match.
      sql += (!Get_app_lid.isEmpty() ? 
          "          and 'C_'||agc.nr_sequencia || '_' || '"+JsonObjClassParameters.get("activity_lid_consulta").toString()+"' = '"+Get_app_lid+"' \n" : "");

      sql += (!Get_resource_lid.isEmpty() ? 
          "    and pfa.cd_pessoa_fisica = "+Get_resource_lid+"  \n" : "");

      sql += (!Get_insurance_lid.isEmpty() ? 
          "   and agc.cd_convenio = "+Get_insurance_lid+"  \n" : "");

      sql += (!Get_start_date.isEmpty() ? 
          "       and agc.dt_agenda >= to_date('"+Get_start_date+"'||' "+(Get_start_time.isEmpty() ? "00:01" : Get_start_time)+"','DD/MM/YYYY HH24:MI')  \n" : "");
      
      sql += (!Get_end_date.isEmpty() ? 
          "         and agc.dt_agenda + (1/24/60*agc.nr_minuto_duracao) <= to_date('"+Get_end_date+"' || ' "+(Get_end_time.isEmpty() ? "23:59" : Get_end_time)+"','DD/MM/YYYY HH24:MI')  \n" : "");
      
      sql += (!Get_last_request_timestamp.isEmpty() ? 
          "    and agc.dt_agendamento >= to_timestamp('"+Get_last_request_timestamp+"','YYYY-MM-DD HH24:MI:SS.FF')  \n" : "");
      
      sql += (!JsonObjClassParameters.get("max_return").equals("") ? 
          " and rownum <= "+JsonObjClassParameters.get("max_return").toString()+"" : "")+"\n";

      System.out.println(sql);

      // Execute the SQL query
      ResultSet rs = statement.executeQuery(sql);

      JSONArray rsJsonArr = new JSONArray();
      JSONObject rsJsonObject = new JSONObject();
      rsJsonArr = Rs2Json.convertToJSON(rs);

      // release database resources
      rs.close();

      // Create new JSON object array for the return value
      JSONArray resultData = new JSONArray();
      // RecordCount is the number of rows after the UNION and both rownum limits, not the number
      // of matching appointments.
      int RecordCount = rsJsonArr.length();

      for (int i = 0; i < rsJsonArr.length(); i++) {
        rsJsonObject = rsJsonArr.getJSONObject(i);
        JSONObject resultAppointments = new JSONObject();

        // The result keys are read in lowercase. optString returns "" for a missing key or a SQL
        // null, so every output field is always a string.
        resultAppointments.put("APP_LID",  rsJsonObject.optString("app_lid"));
        resultAppointments.put("APP_STATUS",  rsJsonObject.optString("app_status"));
        resultAppointments.put("APP_DATE",  rsJsonObject.optString("app_date"));
        resultAppointments.put("APP_START_TIME",  rsJsonObject.optString("app_start_time"));
        resultAppointments.put("APP_PRICE", rsJsonObject.optString("app_price")); // Preço do Atendimento 
        resultAppointments.put("START_VISIT", rsJsonObject.optString("start_visit"));
        resultAppointments.put("CHECKEDIN", rsJsonObject.optString("checkedin"));
        resultAppointments.put("END_VISIT", rsJsonObject.optString("end_visit"));
        resultAppointments.put("APP_END_TIME", rsJsonObject.optString("app_end_time"));
        resultAppointments.put("NOTES", rsJsonObject.optString("notes"));
        resultAppointments.put("APP_REMINDER",rsJsonObject.optString("app_reminder"));
        resultAppointments.put("APP_CREATED",rsJsonObject.optString("app_created"));

        resultAppointments.put("LOCATION_LID", rsJsonObject.optString("location_lid")); // e.cd_estabelecimento
        resultAppointments.put("LOCATION_NAME", rsJsonObject.optString("location_name")); // e.nm_fantasia_estab

        resultAppointments.put("INSURANCE_LID", rsJsonObject.optString("insurance_lid")); // agp.cd_convenio
        resultAppointments.put("INSURANCE_NAME", rsJsonObject.optString("insurance_name")); // c.ds_convenio

        resultAppointments.put("RESOURCE_LID", rsJsonObject.optString("resource_lid")); // pfa.cd_pessoa_fisica
        resultAppointments.put("RESOURCE_NAME", rsJsonObject.optString("resource_name")); // pfa.nm_pessoa_fisica

        resultAppointments.put("ACTIVITY_GROUP_LID", rsJsonObject.optString("activity_group_lid")); // p.cd_grupo_proc
        resultAppointments.put("ACTIVITY_GROUP_NAME", rsJsonObject.optString("activity_group_name")); // gp.ds_grupo_proc 
        resultAppointments.put("ACTIVITY_LID", rsJsonObject.optString("activity_lid"));
        resultAppointments.put("ACTIVITY_NAME", rsJsonObject.optString("activity_name")); // p.ds_procedimento 

        resultAppointments.put("USER_LID",  rsJsonObject.optString("user_lid")); // pf.cd_pessoa_fisica 
        resultAppointments.put("USER_FIRST_NAME", rsJsonObject.optString("user_first_name")); // regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), ' .*$', '')
        resultAppointments.put("USER_SECOND_NAME", rsJsonObject.optString("user_second_name")); // regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), '^([A-Z][[:alpha:]]+ )', '') 
        resultAppointments.put("USER_THIRD_NAME", rsJsonObject.optString("user_third_name")); // ''
        resultAppointments.put("USER_ID_NUMBER", rsJsonObject.optString("user_id_number")); // pf.nr_cpf
        resultAppointments.put("USER_LANDLINE_PHONE", rsJsonObject.optString("user_landline_phone")); // '(' || cpfr.NR_DDD_TELEFONE || ') ' ||cpfr.nr_telefone
        resultAppointments.put("USER_MOBILE_PHONE", rsJsonObject.optString("user_mobile_phone")); // '(' || pf.NR_DDD_CELULAR || ') ' ||pf.nr_telefone_celular
        resultAppointments.put("USER_WORK_PHONE", rsJsonObject.optString("user_work_phone")); // '(' || cpfc.NR_DDD_TELEFONE || ') ' ||cpfc.nr_telefone
        resultAppointments.put("USER_EMAIL", rsJsonObject.optString("user_email")); // cpfr.ds_email
        resultAppointments.put("USER_DATE_OF_BIRTH", rsJsonObject.optString("user_date_of_birth")); // to_char(pf.dt_nascimento, 'DD/MM/YYYY' ) 
        resultAppointments.put("USER_PLACE_OF_BIRTH", rsJsonObject.optString("user_place_of_birth")); // sm.ds_municipio
        resultAppointments.put("USER_ZIP_CODE", rsJsonObject.optString("user_zip_code")); // cpfr.cd_cep
        resultAppointments.put("USER_GENDER", rsJsonObject.optString("user_gender")); // pf.ie_sexo       
        // These three privacy fields are fixed values and ignore the columns of the same name in
        // the query.
        resultAppointments.put("USER_PRIVACY", "1");
        resultAppointments.put("USER_PRIVACY_PROMOTIONS", "1");
        resultAppointments.put("COMMUNICATION_PREFERENCES", "111");
        
        resultData.put(resultAppointments);
      }
      
      outputJsonObjResult.put("result","OK");
      outputJsonObjResult.put("return",resultData);
      outputJsonObjResult.put("msg","RecordCount: "+RecordCount);

      // Close the connection
      conn.close();

    } catch (NamingException ex) {
      // Query failures return the debug object even when access validation did not request debug
      // output.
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

    // The result is hex-encoded through Tools.stringToHex. In debug mode, readable debug JSON
    // comes first with no separator, so a client must know which mode it asked for before
    // decoding.
    return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") +  Tools.stringToHex(outputJsonObjResult.toString());
  }

}
