package br.com.melteria.TRest.TuoTempo;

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
import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("TuoTempo/Tasy")
@Resource(name="jdbc/TRest_TuoTempo_Tasy")
public class Tasy {
    
    private static String ClassID = "TuoTempo.Tasy";
     
/**
 * Updates the status of an appointment: it checks access and filters, looks up
 * the appointment in the database, runs the status-change procedure and
 * returns the result as JSON.
 */
@Path("/updateAppointmentStatus")
@POST
@Produces(MediaType.APPLICATION_JSON)
public String updateAppointmentStatus(@DefaultValue("{}") String inputJsonStr, @DefaultValue("")@HeaderParam("authorization") String Head_authorization ) throws Exception {
        
        String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();
        JSONObject inputJsonObj = new JSONObject();
        JSONObject outputJsonObjResult = new JSONObject();
        JSONObject JsonObjClassParameters = new JSONObject();
        JSONObject JsonObjMethodParameters = new JSONObject();
        JSONObject JsonObjValidateAccess = new JSONObject();
        JSONObject JsonObjValidateFilters = new JSONObject();
        JSONObject outputJsonObjDebug = new JSONObject();
        String Get_login=null;
        String Get_senha=null;
        String [] arrAuthPar;
        
        try{
            // The decoded header must contain a ":" to split on. A value without one makes
            // arrAuthPar[1] throw ArrayIndexOutOfBoundsException, which the JSONException catch
            // here does not handle.
            arrAuthPar = Authenticate.DecodeBasicAuth(Head_authorization).split(":");
            Get_login = arrAuthPar[0];
            Get_senha = arrAuthPar[1];
            }
        catch(JSONException err)
            {
                JsonObjValidateAccess.put("Error", "true");
                JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");
                System.out.println(JsonObjValidateAccess.toString( 4 ));
                JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
                return JsonObjValidateAccess.toString();
            }
        
        JSONObject aux1_inputJsonObj = new JSONObject();
        try{
            aux1_inputJsonObj = new JSONObject(inputJsonStr); 
            }
        catch(JSONException err)
            {
                JsonObjValidateAccess.put("Error", "true");
                JsonObjValidateAccess.put("Check JSON Input", " ! The Json data you supplied were not correct");
                System.out.println(JsonObjValidateAccess.toString( 4 ));
                JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
                return JsonObjValidateAccess.toString( 4 );
            }  
            
        JSONObject aux2_inputJsonObj = new JSONObject();
        
        // The request body is wrapped under "data" and the credentials under "auth", because
        // ValidateAccess receives this combined string.
        inputJsonObj.put("data",aux1_inputJsonObj); 
        aux2_inputJsonObj.put("login",Get_login);
        aux2_inputJsonObj.put("senha",Get_senha);
        inputJsonObj.put("auth",aux2_inputJsonObj);
      
        inputJsonStr =  inputJsonObj.toString();
       
        // Access is checked before any parameter file or database work. Any "Error" key returns at
        // once, and a "Debug" key later switches every response to include the debug object.
        JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));
        if (JsonObjValidateAccess.has("Error")) 
            {
                return JsonObjValidateAccess.toString( 4 );
            }
        outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);
 
        inputJsonObj = new JSONObject(inputJsonStr);
        
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID,"Class");
        outputJsonObjDebug.put("ClassParameters",JsonObjClassParameters);
        if (JsonObjClassParameters.has("Error")) 
            {
            return JsonObjClassParameters.toString( 4 );
            }
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
        outputJsonObjDebug.put("MethodParameters",JsonObjMethodParameters);
        // This checks the class parameters again, not JsonObjMethodParameters, so an error from
        // the method parameter file does not stop the request here.
        if (JsonObjClassParameters.has("Error")) 
            {
                System.out.println(JsonObjClassParameters.toString(4));
                return JsonObjClassParameters.toString(4);
            }

        String aux_filter=null;
        String aux_filter_value=null;
        String aux_filter_name=null;
     
       
        JSONObject jData = inputJsonObj.getJSONObject("data");
        try
        {
            aux_filter_name="app_lid";
            // All values permitted in [A-Z],\d,\_,\-,\.,\:,\/
            if (!jData.get(aux_filter_name).toString().isEmpty())
            { 
                aux_filter_value = jData.get(aux_filter_name).toString();
                // Each allowed character class is stripped out, and anything left over is an
                // invalid character. For example, "C_12_ab" leaves "ab". Lowercase letters are
                // never allowed.
                aux_filter=aux_filter_value.replaceAll("[A-Z]","");
                aux_filter=aux_filter.replaceAll("\\d+","");
                aux_filter=aux_filter.replaceAll("\\_","");
                aux_filter=aux_filter.replaceAll("\\-","");
                aux_filter=aux_filter.replaceAll("\\.","");
                aux_filter=aux_filter.replaceAll("\\:","");
                aux_filter=aux_filter.replaceAll("\\/","");
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
                if(aux_filter.length()>0)
                {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }
                // Split on "_": "C_123_X" gives ["C","123","X"] (3 parts), "E_45_P_10_1" gives 5
                // parts and "E_45_I_7" gives 4. Part 0 is the schedule type and part 1 the
                // sequence number used as bind 1 of the lookup query.
                String[] aux_app_lid = aux_filter_value.split("_");
                // Only a "C" id with exactly 3 parts or an "E" id with 4 or 5 parts is accepted.
                // Any other shape sets Error, so later code can read aux_app_nr_sequencia only for
                // a well-formed id.
                if((aux_app_lid[0].equals("C") && aux_app_lid.length == 3)
                    || (aux_app_lid[0].equals("E") && (aux_app_lid.length == 4 || aux_app_lid.length == 5))
                    ) {
                    jData.put("aux_app_tipo", aux_app_lid[0]);
                    jData.put("aux_app_nr_sequencia", aux_app_lid[1]);
                } else {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Format");
                }                
            }
            else{
                // An empty app_lid is not an error here, but aux_app_nr_sequencia is then never
                // set. The jData.get for it before the query then throws JSONException, which no
                // catch in this method handles.
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
              }

            aux_filter_name="user_lid";
            // Only digits permitted
            if (!jData.get(aux_filter_name).toString().isEmpty())
            { 
                aux_filter_value = jData.get(aux_filter_name).toString();
                // user_lid must be all digits. "123" leaves "" and passes, while "12a" leaves "a"
                // and fails.
                aux_filter=aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
                if(aux_filter.length()>0)
                {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }
            }
            else{
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
              }
            
            aux_filter_name="app_status";
            // Only values permitted in [A-Z]
            if (!jData.get(aux_filter_name).toString().isEmpty())
            { 
                aux_filter_value = jData.get(aux_filter_name).toString();
                // app_status must be uppercase letters only, for example "C". The value is bound
                // as the status argument of the procedure call.
                aux_filter=aux_filter_value.replaceAll("[A-Z]+","");
                JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
                if(aux_filter.length()>0 )
                {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
                }
            }
            else{
                JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
              }
        }
        catch(JSONException ex)
        {
            JsonObjValidateFilters.put("Error", "true");
            JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name,  " ! ERROR VALIDANTING FILTER: "+aux_filter_name);
        }
        // Filter checks do not stop at the first failure, so every field is reported before
        // returning on any Error.
        System.out.println(JsonObjValidateFilters.toString( 4 ));
        if (JsonObjValidateFilters.has("Error"))
            {
                JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
                outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
                System.out.println(JsonObjValidateFilters.toString( 4 ));
                return (JsonObjValidateAccess.has("Debug"))?  outputJsonObjDebug.toString( 4 ) : JsonObjValidateFilters.toString( 4 ) ;
            }
        
        outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
        
        /* Start Query String*/
        JSONObject rsJsonObject = new JSONObject();
        JSONObject resultData = new JSONObject();
        
        try {
            Context initContext  = new InitialContext();
            Context envContext  = (Context)initContext.lookup("java:comp/env");
            DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
            Connection  conn = ds.getConnection();
            // The inner union turns consultation and exam schedules into one row shape and
            // rebuilds the app_lid text the client sends. The outer filter keeps only rows with
            // status 'N' that match the sequence number, the person and the full id.
            String sql = "select \n"
                    + "ag.tipo_agenda, \n"
                    + "ag.cd_agenda, \n"
                    + "to_char(ag.dt_agenda,'DD/MM/YYYY') dt_agenda, \n"
                    + "ag.nr_sequencia, \n"
                    + "ag.app_lid app_lid, \n"
                    + "a.cd_estabelecimento, \n"
                    + "ag.user_lid, \n"
                    + "a.ie_feriado, \n"
                    + "a.ie_gerar_sobra_horario from \n"
                    + "  ( select\n"
                    + "      'C' TIPO_AGENDA,\n"
                    + "      agc.cd_agenda CD_AGENDA,\n"
                    + "      agc.dt_agenda DT_AGENDA, \n"
                    + "      agc.nr_sequencia NR_SEQUENCIA,\n"
                    + "      'C_'||agc.nr_sequencia||'_'||'" + JsonObjClassParameters.get("activity_lid_consulta").toString() + "' APP_LID,\n"
                    + "      agc.cd_pessoa_fisica USER_LID,\n"
                    + "      agc.ie_status_agenda STATUS \n"
                    + "    from tasy.agenda_consulta agc \n"
                    + "    union\n"
                    + "    select\n"
                    + "      'E' TIPO_AGENDA,\n"
                    + "      agp.cd_agenda CD_AGENDA,\n"
                    + "      agp.dt_agenda DT_AGENDA, \n"
                    + "      agp.nr_sequencia NR_SEQUENCIA,\n"
                    + "      'E_'||agp.nr_sequencia || '_' || decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno)  APP_LID,\n"
                    + "      agp.cd_pessoa_fisica user_lid, \n"
                    + "      agp.ie_status_agenda STATUS \n"
                    + "    from tasy.agenda_paciente agp \n"
                    + "    left join tasy.proc_interno pi on pi.nr_sequencia = agp.nr_seq_proc_interno \n"
                    + "    inner join tasy.procedimento p on \n"
                    + "      (agp.nr_seq_proc_interno is null and agp.cd_procedimento is not null and \n"
                    + "         p.cd_procedimento = agp.cd_procedimento AND p.ie_origem_proced = agp.ie_origem_proced) \n"
                    + "      or \n"
                    + "      (agp.nr_seq_proc_interno is not null and \n"
                    + "       pi.nr_sequencia is not null and \n"
                    + "         p.cd_procedimento = pi.cd_procedimento AND p.ie_origem_proced = pi.ie_origem_proced)\n"
                    + "  ) ag \n"
                    + "  left join tasy.agenda a on a.cd_agenda = ag.cd_agenda \n"
                    + "where \n"
                    + "  ag.status = 'N' \n"
                    + "  and ag.nr_sequencia = ? \n"
                    + "  and ag.user_lid = ? \n"
                    + "  and ag.app_lid = ? \n";
            
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1,jData.get("aux_app_nr_sequencia").toString());
            statement.setString(2,jData.get("user_lid").toString());
            statement.setString(3,jData.get("app_lid").toString());
            
            System.out.println(sql);
            ResultSet rs = statement.executeQuery();
            JSONArray rsJsonArr  = new JSONArray();
            rsJsonArr = br.com.melteria.TRest.Rs2Json.convertToJSON(rs);
            rs.close();
            
            // Exactly one row is required. Zero or several matches leave rsJsonObject empty, which
            // fails the check that follows.
            if (rsJsonArr.length() == 1)
            {
                rsJsonObject = rsJsonArr.getJSONObject(0);
            }
            
            // optString returns "" when rsJsonObject is empty, meaning no single row was found.
            // The ids are compared again so a missing row, or more than one row, ends in the ERR
            // branch below.
            if(rsJsonObject.optString("app_lid").equals(jData.get("app_lid").toString())
                && rsJsonObject.optString("user_lid").equals(jData.get("user_lid").toString())
            )
            {
                resultData.put("APP_LID", rsJsonObject.optString("app_lid").toString());
                resultData.put("USER_LID", rsJsonObject.optString("user_lid").toString());
                
                // Autocommit is turned off so the status change, the slot regeneration and the
                // rule update in the block commit together at the commit below.
                conn.setAutoCommit(false); 
                PreparedStatement cancel_statement = null;
                
                // The block has five placeholders. Four come from the status procedure in either
                // branch and the fifth from ALTERAR_STATUS_AGENDA_REGRA, so binds 1 to 5 below
                // must keep this order whichever branch is built.
                String sql3 = "declare \n"
                    + "DS_RETORNO_P varchar2(64); \n"
                    + "BEGIN \n"
                    + ( rsJsonObject.optString("tipo_agenda").equals("C") 
                            ? "  tasy.alterar_status_agecons(?,?,?,?,'','N','TuoTempo',''); \n"
                                + "  tasy.HORARIO_LIVRE_CONSULTA("+rsJsonObject.optString("cd_estabelecimento").toString()+","+ rsJsonObject.optString("cd_agenda").toString() +",'"+ rsJsonObject.optString("ie_feriado").toString() +"',to_date('"+ rsJsonObject.optString("dt_agenda").toString() +"','DD/MM/YYYY') ,'TuoTempo','S','" + rsJsonObject.optString("ie_gerar_sobra_horario").toString() + "','N',0,DS_RETORNO_P); \n"
                            : "  tasy.alterar_status_agenda(?,?,?,?,'','N','TuoTempo'); \n"
                                + "  tasy.GERAR_HORARIO_AGENDA_EXAME("+rsJsonObject.optString("cd_estabelecimento").toString()+","+ rsJsonObject.optString("cd_agenda").toString() +",to_date('"+ rsJsonObject.optString("dt_agenda").toString() +"','DD/MM/YYYY') ,'TuoTempo'); \n "
                        )
                    + "  tasy.ALTERAR_STATUS_AGENDA_REGRA(?,'A');\n"
                        + "END;\n";
                
                cancel_statement = conn.prepareCall(sql3);
                cancel_statement.setString(1,rsJsonObject.optString("cd_agenda").toString());
                cancel_statement.setString(2,rsJsonObject.optString("nr_sequencia").toString());
                cancel_statement.setString(3,jData.get("app_status").toString());
                // jData.get returns the stored object, not a String, so this equals matches only
                // when app_status was sent as the JSON string "C". In that case the cancellation
                // reason comes from the method parameter file, and it is empty for every other
                // status.
                cancel_statement.setString(4,jData.get("app_status").equals("C")
                    ? JsonObjMethodParameters.get("cd_motivo_cancelamento").toString()
                    : "");
                cancel_statement.setString(5,rsJsonObject.optString("cd_estabelecimento").toString());
                
                System.out.println(rsJsonObject.optString("cd_agenda").toString());
                System.out.println(rsJsonObject.optString("nr_sequencia").toString());
                System.out.println(jData.get("app_status").toString());
                System.out.println(jData.get("app_status").equals("C")
                    ? JsonObjMethodParameters.get("cd_motivo_cancelamento").toString()
                    : "");
                System.out.println(rsJsonObject.optString("cd_estabelecimento").toString());
                System.out.println(sql3);
                System.out.println(cancel_statement.toString());
                cancel_statement.executeUpdate();
                conn.commit();
                resultData.put("UPDATE_STATUS","OK");
                resultData.put("ERROR_MESSAGE","");
            }
            else{
                resultData.put("APP_LID", "");
                resultData.put("USER_LID", "");
                resultData.put("UPDATE_STATUS","ERR");
                resultData.put("ERROR_MESSAGE","APP_LID NOT FOUND OR ALREADY CONFIRMED");
            }
            
        outputJsonObjResult.put("result", "OK");
        outputJsonObjResult.put("return", resultData);
        outputJsonObjResult.put("msg", "");
        
        conn.close();
        
        System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
        // The result is hex-encoded through Tools.stringToHex. When Debug is granted, the
        // pretty-printed debug JSON is prepended unencoded, so the client must split the two
        // parts.
        return ((JsonObjValidateAccess.has("Debug"))?  outputJsonObjDebug.toString( 4 ) : "") + Tools.stringToHex(outputJsonObjResult.toString()) ;
       
        } catch (javax.naming.NamingException ex) {
                // Lookup failures and SQL failures still return result "ERROR" in the same hex
                // envelope rather than throwing, so the client always receives a body.
                outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
                System.out.println(outputJsonObjDebug.toString( 4 ));
                System.err.println(ex);
                resultData.put("UPDATE_STATUS","ERR");
                resultData.put("ERROR_MESSAGE","Query Result : ! ERROR PREPARING TO QUERY");
                outputJsonObjResult.put("return", resultData);
                outputJsonObjResult.put("result", "ERROR");
                outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
                return ((JsonObjValidateAccess.has("Debug"))?  outputJsonObjDebug.toString( 4 ) : "") + Tools.stringToHex(outputJsonObjResult.toString()) ;
            }
            catch (java.sql.SQLException ex) {
                outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
                System.out.println(outputJsonObjDebug.toString( 4 ));
                System.err.println(ex);
                resultData.put("UPDATE_STATUS","ERR");
                resultData.put("ERROR_MESSAGE","Query Result : ! ERROR QUERYING RESULT");
                outputJsonObjResult.put("return", resultData);
                outputJsonObjResult.put("result", "ERROR");
                outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
                return ((JsonObjValidateAccess.has("Debug"))?  outputJsonObjDebug.toString( 4 ) : "") + Tools.stringToHex(outputJsonObjResult.toString()) ;
            } 
    }
}
