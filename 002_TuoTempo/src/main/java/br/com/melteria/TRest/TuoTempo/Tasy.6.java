package br.com.melteria.TRest.TuoTempo;

import br.com.melteria.TRest.Authenticate;
import br.com.melteria.TRest.Rs2Json;
import br.com.melteria.TRest.TRestAdmin;
import br.com.melteria.TRest.Tools;
import java.sql.Connection;
import java.sql.PreparedStatement;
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

/**
 * TuoTempo REST resource backed by the Tasy database. The availability lookup
 * authenticates the caller, validates the query filters, refreshes the agenda
 * slots in the database and returns the free slots.
 */
@Path("TuoTempo/Tasy")
@Resource(name = "jdbc/TRest_TuoTempo_Tasy")
public class Tasy {
    private static String ClassID = "TuoTempo.Tasy";
    
    @Path("/getAvailabilities")
    @GET
    @Produces("application/json") 
    public String getAvailabilities(
        @DefaultValue("") @QueryParam("location_lid")        String Get_location_lid,
        @DefaultValue("") @QueryParam("insurance_lid")       String Get_insurance_lid,
        @DefaultValue("") @QueryParam("activity_lid")        String Get_activity_lid,
        @DefaultValue("") @QueryParam("resource_lid")        String Get_resource_lid,
        @DefaultValue("") @QueryParam("user_lid")            String Get_user_lid,
        @DefaultValue("") @QueryParam("ava_start_day")       String Get_ava_start_day,
        @DefaultValue("") @QueryParam("ava_end_day")         String Get_ava_end_day,
        @DefaultValue("") @QueryParam("ava_start_time")      String Get_ava_start_time,
        @DefaultValue("") @QueryParam("ava_end_time")        String Get_ava_end_time,
        @DefaultValue("") @QueryParam("ava_min_time")        String Get_ava_min_time,
        @DefaultValue("") @QueryParam("ava_max_time")        String Get_ava_max_time,
        @DefaultValue("") @QueryParam("ava_results_number")  String Get_ava_results_number,
        @DefaultValue("") @HeaderParam("authorization")   String Head_authorization,
        @DefaultValue("") @QueryParam("debug")              String Get_debug
    ) throws Exception {
        // Authenticate ----------------------------------------------------------
        String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();
        final String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        final String[] authParts = decodedAuth.split(":");
        final String Get_login = authParts[0];
        final String Get_senha = authParts[1];         
        JSONObject  aux1_inputJsonObj      = new JSONObject();
        JSONObject  aux2_inputJsonObj      = new JSONObject();
        aux2_inputJsonObj.put("login",Get_login);
        aux2_inputJsonObj.put("senha",Get_senha);
        aux1_inputJsonObj.put("auth",aux2_inputJsonObj);         
        aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put("location_lid",Get_location_lid);
        aux2_inputJsonObj.put("insurance_lid",Get_insurance_lid);
        aux2_inputJsonObj.put("activity_lid",Get_activity_lid);
        aux2_inputJsonObj.put("resource_lid",Get_resource_lid);
        aux2_inputJsonObj.put("user_lid",Get_user_lid);
        aux2_inputJsonObj.put("ava_start_day",Get_ava_start_day);
        aux2_inputJsonObj.put("ava_end_day",Get_ava_end_day);
        aux2_inputJsonObj.put("ava_start_time",Get_ava_start_time);
        aux2_inputJsonObj.put("ava_end_time",Get_ava_end_time);
        aux2_inputJsonObj.put("ava_min_time",Get_ava_min_time);
        aux2_inputJsonObj.put("ava_max_time",Get_ava_max_time);
        aux2_inputJsonObj.put("ava_results_number",Get_ava_results_number);
        aux1_inputJsonObj.put("data",aux2_inputJsonObj);
        aux1_inputJsonObj.put("debug",Get_debug);   
         
        final String inputJsonStr = aux1_inputJsonObj.toString(); 
        

        JSONObject outputJsonObjResult            = new JSONObject();
        JSONObject JsonObjClassParameters         = new JSONObject();
        JSONObject JsonObjMethodParameters        = new JSONObject();
        JSONObject JsonObjValidateFilters         = new JSONObject();
        JSONObject outputJsonObjDebug             = new JSONObject(); 
        
        // Validate Access ------------------------------------------------------

        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr,ClassID,MethodID));
        if ( JsonObjValidateAccess.has("Error")){
            return JsonObjValidateAccess.toString(4);    
        }else{
            outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);
        }
        
       
        // Load Params JSON Object ----------------------------------------------
        final JSONObject inputJsonObj = new JSONObject(inputJsonStr); 
        JsonObjClassParameters  = TRestAdmin.LoadParamFile(ClassID,"Class");
        outputJsonObjDebug.put("ClassParameters",JsonObjClassParameters);
        if (JsonObjClassParameters .has("Error")){
           return JsonObjClassParameters.toString(4); 
        }
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
        outputJsonObjDebug.put("MethodParameters",JsonObjMethodParameters);
        if (JsonObjClassParameters .has("Error")){
            System.out.println(JsonObjClassParameters.toString(4)); 
            return JsonObjClassParameters.toString(4);
        }            
 
        
        // Validate Filters -----------------------------------------------------
        String aux_filter       = null;
        String aux_filter_value = null;
        String aux_filter_name  = null;
        
        JSONObject jData = inputJsonObj.getJSONObject("data");

        try
        {
            aux_filter_name = "location_lid";
            if(!jData.get(aux_filter_name).toString().isEmpty()){           
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos
                aux_filter = aux_filter_value.replaceAll("\\d+","");           
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            } 

            aux_filter_name = "insurance_lid";
            if(!jData.get(aux_filter_name).toString().isEmpty()){           
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos
                aux_filter = aux_filter_value.replaceAll("\\d+","");           
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            } 
            
            aux_filter_name = "activity_lid";
            if(!jData.get(aux_filter_name).toString().isEmpty()){           
                aux_filter_value = jData.get(aux_filter_name).toString();        
                //Checar se o filtro possui outros caracteres além dos especificados
                aux_filter = aux_filter_value.replaceAll("[A-Z]","");
                aux_filter = aux_filter.replaceAll("\\d+","");
                aux_filter = aux_filter.replaceAll("\\_","");
                aux_filter = aux_filter.replaceAll("\\-","");
                aux_filter = aux_filter.replaceAll("\\.","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }             
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }         

            aux_filter_name = "resource_lid";
            if(!jData.get(aux_filter_name).toString().isEmpty()){           
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos
                aux_filter = aux_filter_value.replaceAll("\\d+","");           
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }             
            
             aux_filter_name = "user_lid";
             if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                 aux_filter_value = jData.get(aux_filter_name).toString();       
                 //Checar se o filtro possui outros caracteres além dos especificados  
                 aux_filter = aux_filter_value.replaceAll("\\d+","");           
                 JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                 if(aux_filter.length() > 0){   
                     JsonObjValidateFilters.put("Error","true");
                     JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                 }                
             }else{
                 JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
             } 

            aux_filter_name = "ava_start_day";
            if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos e separadores
                aux_filter = aux_filter_value.replaceAll("\\d+","");  
                aux_filter = aux_filter.replaceAll("\\/","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }else if ( ! Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") ){
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Date" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }  

            aux_filter_name = "ava_end_day";
            if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos e separadores
                aux_filter = aux_filter_value.replaceAll("\\d+","");  
                aux_filter = aux_filter.replaceAll("\\/","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }else if ( ! Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") ){
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Date" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }   

            aux_filter_name = "ava_start_time";
            if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos e separadores
                aux_filter = aux_filter_value.replaceAll("\\d+","");  
                aux_filter = aux_filter.replaceAll("\\:","");
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }   

            aux_filter_name = "ava_end_time";
            if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos e separadores
                aux_filter = aux_filter_value.replaceAll("\\d+","");  
                aux_filter = aux_filter.replaceAll("\\:","");                
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }      

            aux_filter_name = "ava_min_time";
            if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos e separadores
                aux_filter = aux_filter_value.replaceAll("\\d+","");  
                aux_filter = aux_filter.replaceAll("\\:","");                
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }   

            aux_filter_name = "ava_max_time";
            if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos e separadores
                aux_filter = aux_filter_value.replaceAll("\\d+","");  
                aux_filter = aux_filter.replaceAll("\\:","");                
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }   

            aux_filter_name = "ava_results_number";
            if(!jData.get(aux_filter_name).toString().isEmpty()){                 
                aux_filter_value = jData.get(aux_filter_name).toString();            
                //Checar se o filtro possui somente caracteres numericos
                aux_filter = aux_filter_value.replaceAll("\\d+","");  
                aux_filter = aux_filter.replaceAll("\\:","");                
                JsonObjValidateFilters.put("Filter " + aux_filter_name,aux_filter_value);
                if(aux_filter.length() > 0){   
                    JsonObjValidateFilters.put("Error","true");
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Invalid Characters" );
                }               
            }else{
                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ,"Not Set" );
            }               
        }
        catch(JSONException ex) {
            JsonObjValidateFilters.put("Error","true");
            JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name ," ! ERROR VALIDANTING FILTER: " + aux_filter_name );             
            
            
        }         
        System.out.println(JsonObjValidateFilters.toString(4));   
        if(JsonObjValidateFilters.has("Error")){
            JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
            System.out.println(JsonObjValidateFilters.toString(4)); 
            return JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4);    
        }else{
            outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);
        }          
                       
   
        
        //  Generate Query ------------------------------------------------------
        try {
            // Regenerate the free slots of the agendas in the requested period
            
            Context initContext = new InitialContext();
            Context envContext  = (Context)initContext.lookup("java:comp/env");
            DataSource ds       = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Tasy");    
            Connection conn     = ds.getConnection();            
            Statement statement = conn.createStatement();  
           
            String sql =
"declare " +
"  DATA_INICIO_P date := " + (Get_ava_start_day.isEmpty() ? "trunc(sysdate)" : " to_date('" + Get_ava_start_day.toString() + "','DD/MM/YYYY')" ) + ";\n" +
"  DATA_FIM_P    date := " + (Get_ava_end_day.isEmpty() ? "trunc(sysdate+2)" : " to_date('" + Get_ava_end_day.toString() + "','DD/MM/YYYY')" ) + ";\n" +
"  DS_RETORNO_P varchar2(64);\n" +
"BEGIN \n" +


"  FOR CMD IN (\n" +
"select distinct \n" +
"    a.cd_estabelecimento, \n" + 
"    a.cd_agenda,\n" + 
"    a.cd_tipo_agenda,\n" +
"    a.ie_feriado,\n" +
"    datas.dia,\n" +
"    a.IE_GERAR_SOBRA_HORARIO\n" +
"from \n" +
"  ( SELECT \n" +
"      TRUNC ( DATA_INICIO_P + ROWNUM -1) dia\n" +
"    FROM DUAL \n" +
"      CONNECT BY ROWNUM <= ( DATA_FIM_P - DATA_INICIO_P ) +1 \n" +
"  ) datas\n" +
"  inner join tasy.agenda_turno at on\n" +
"    ( \n" +
"      at.ie_dia_semana = to_char(trunc(datas.dia),'D') or \n" +
"      ( at.ie_dia_semana = 9 and to_char(trunc(datas.dia),'D') between 2 and 6 )\n" +
"    )\n" +
"    and ( at.dt_inicio_vigencia is null or trunc(datas.dia) >= at.dt_inicio_vigencia )\n" +
"    and ( at.dt_final_vigencia is null or trunc(datas.dia) <= at.dt_final_vigencia )\n" +
"  inner join tasy.agenda a on a.cd_agenda = at.cd_agenda\n" +
"  inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = a.cd_estabelecimento  and ce.ie_agenda_consulta = 'S' \n" + 
"  inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A' \n" + 
(Get_location_lid.isEmpty()      ? "" : "     and  a.cd_estabelecimento  = " + Get_location_lid + " \n")+
(Get_insurance_lid.isEmpty()     ? ""  : "     and  ce.cd_convenio  = " + Get_insurance_lid + " \n")+
(Get_resource_lid.isEmpty()      ? "" : "     and  a.cd_pessoa_fisica  = " + Get_resource_lid + " \n")+
"    and a.cd_tipo_agenda = 3 \n" +
"    and a.ie_situacao = 'A'\n" +
" )\n" +
"  LOOP\n" +
"     -- CONSULTA\n" +
"       --dbms_output.put_line('CONSULTA:'||cmd.cd_estabelecimento||'.'||cmd.cd_agenda);\n" +
"       tasy.HORARIO_LIVRE_CONSULTA(cmd.cd_estabelecimento,cmd.cd_agenda,cmd.ie_feriado,cmd.dia,'TuoTempo','S',cmd.IE_GERAR_SOBRA_HORARIO,'N',0,DS_RETORNO_P);\n" +
"       commit;\n" +
"       --dbms_output.put_line( DS_RETORNO_P );\n" +    
"  END LOOP;\n" +


"\n" +
"  FOR CMD IN (\n" +
"select distinct \n" +
"    a.cd_estabelecimento, \n" + 
"    a.cd_agenda,\n" + 
"    a.cd_tipo_agenda,\n" +
"    a.ie_feriado,\n" +
"    datas.dia,\n" +
"    a.IE_GERAR_SOBRA_HORARIO\n" +
"from \n" +
"  ( SELECT \n" +
"      TRUNC ( DATA_INICIO_P + ROWNUM -1) dia\n" +
"    FROM DUAL \n" +
"      CONNECT BY ROWNUM <= ( DATA_FIM_P - DATA_INICIO_P ) +1 \n" +
"  ) datas\n" +
"  inner join tasy.agenda_horario ah on\n" +
"    ( \n" +
"      ah.dt_dia_semana = to_char(trunc(datas.dia),'D') or \n" +
"      ( ah.dt_dia_semana = 9 and to_char(trunc(datas.dia),'D') between 2 and 6 )\n" +
"    )\n" +
"    and ( ah.dt_inicio_vigencia is null or trunc(datas.dia) >= ah.dt_inicio_vigencia )\n" +
"    and ( ah.dt_final_vigencia is null or trunc(datas.dia) <= ah.dt_final_vigencia )\n" +
"  inner join tasy.agenda a on a.cd_agenda = ah.cd_agenda\n" +
"  inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = a.cd_estabelecimento  and ce.ie_agenda_consulta = 'S' \n" + 
"  inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A' \n" + 
(Get_location_lid.isEmpty()      ? ""  : "     and  a.cd_estabelecimento  = " + Get_location_lid + " \n")+
(Get_insurance_lid.isEmpty()     ? ""  : "     and  ce.cd_convenio  = " + Get_insurance_lid + " \n")+
(Get_resource_lid.isEmpty()      ? ""  : "     and  a.cd_pessoa_fisica  = " + Get_resource_lid + " \n")+
"    and a.cd_tipo_agenda = 2 \n" +
"    and a.ie_situacao = 'A'\n" +
" )\n" +
"  LOOP\n" +
"     -- EXAME\n" +
"       --dbms_output.put_line('EXAME:'||cmd.cd_estabelecimento||'.'||cmd.cd_agenda);\n" +
"       tasy.GERAR_HORARIO_AGENDA_EXAME(cmd.cd_estabelecimento,cmd.cd_agenda,cmd.dia,'TuoTempo');\n" +
"       commit;\n" +
"       --dbms_output.put_line( DS_RETORNO_P );\n" +    
"  END LOOP;\n" +
"  END;\n";
                      
            PreparedStatement update_statement = null;
            update_statement=conn.prepareCall(sql);
            System.out.println(sql);
            System.out.println(update_statement.toString());
            update_statement.executeUpdate();  
            

 String sql2 = 
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"select \n" +
"  slots.tp_agenda,\n" +
"  slots.cd_agenda, \n" + 
"  --slots.tp_agenda || '_' || slots.chave_agenda || '_' || act.activity_lid availability_lid, \n" +
"  slots.tp_agenda || '_' || slots.chave_agenda availability_lid, \n" +
"  \n" +
"  act.location_lid,\n" +
"  act.insurance_lid,\n" +
"  act.resource_lid,\n" +
"\n" +
"  to_char(slots.dt_inicio, 'DD/MM/YYYY') ava_date, \n" + 
"  to_char(slots.dt_inicio, 'HH24:MI') ava_start_time, \n" + 
"  to_char(slots.dt_fim, 'HH24:MI') ava_end_time, \n" +
"  act.activity_lid,\n" +
"  act.activity_name\n" + 
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"  from \n" +
"    (\n" +
"      select \n" +
"        'C' tp_agenda,\n" +
"        ac.CD_AGENDA||'_'||to_char(ac.DT_AGENDA,'DD/MM/YYYY_HH24:MI')||'_'||ac.NR_SEQ_HORA||'_'||ac.IE_STATUS_AGENDA  chave_agenda, \n" +
"        ac.cd_agenda, \n" +
"        ac.dt_agenda dt_inicio, \n" +
"        ac.dt_agenda + (nr_minuto_duracao / 1440) dt_fim\n" +
"      from tasy.agenda_consulta ac\n" +
"      where ac.ie_status_agenda = 'L' \n" +
"      union \n" +
"      select \n" +
"        'E' tp_agenda,\n" +
"        ap.CD_AGENDA||'_'||to_char(ap.DT_AGENDA,'DD/MM/YYYY')||'_'||to_char(ap.HR_INICIO,'HH24:MI')||'_'||ap.IE_STATUS_AGENDA  chave_agenda, \n" +
"        ap.cd_agenda, \n" +
"        ap.hr_inicio dt_inicio, \n" +
"        ap.hr_inicio + (nr_minuto_duracao / 1440) dt_fim\n" +
"      from tasy.agenda_paciente ap\n" +
"      where ap.ie_status_agenda = 'L' \n" +
"    ) slots \n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"--------------------------------------------------------------------------------------------------------------------------------   \n" +
"    inner join (\n" +
"    select distinct \n" +
"       a.cd_agenda,\n" +
"       e.cd_estabelecimento location_lid,\n" +
"       c.cd_convenio insurance_lid,\n" +
"       a.cd_pessoa_fisica resource_lid,\n" +
"       c.ACTIVITY_LID,\n" +
"       c.ACTIVITY_NAME,\n" +
"       c.activity_group_lid,\n" +
"       c.activity_group_name,\n" +
"       '' activity_duration,\n" +
"       '' activity_price,\n" +
"       '' activity_notice,\n" +
"       '' activity_preparation,\n" +
"       '1' web_enabled\n" +
"from ( SELECT \n" +
"         '" + JsonObjClassParameters.get("activity_lid_consulta").toString() + "'  ACTIVITY_LID,\n" +
"         '" + JsonObjClassParameters.get("activity_name_consulta").toString() + "' ACTIVITY_NAME,\n" +
"         10101 activity_group_lid,\n" +
"         'Consultas' activity_group_name\n" +
"       FROM dual ) c\n" +
"     left join tasy.agenda a on a.ie_situacao = 'A' and a.cd_tipo_agenda = 3 " +
"    inner join tasy.estabelecimento e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A'\n" +
"     inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = e.cd_estabelecimento  and ce.ie_agenda_consulta = 'S' \n" + 
"     inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A'\n" +
"where \n" +
"     a.cd_pessoa_fisica is not null \n" +
"     and ( \n" +
"          not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N') \n" +
"          and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N') \n" +
"     )\n" +
(Get_location_lid.isEmpty()      ? "" : "     and  a.cd_estabelecimento  = " + Get_location_lid + " \n")+
(Get_insurance_lid.isEmpty()     ? "" : "     and  c.cd_convenio         = " + Get_insurance_lid + " \n")+
(Get_resource_lid.isEmpty()      ? "" : "     and  a.cd_pessoa_fisica    = " + Get_resource_lid + " \n")+
(Get_activity_lid.isEmpty()      ? "" : "     and  '" + JsonObjClassParameters.get("activity_lid_consulta").toString() + "'   = '" + Get_activity_lid + "' \n")+
(JsonObjClassParameters.get("location_lid").equals("")    ? "" : "     and ( a.cd_estabelecimento IN ("+JsonObjClassParameters.get("location_lid").toString()+") or '"+JsonObjClassParameters.get("location_lid")+"' = '0' ) \n" )+
(JsonObjClassParameters.get("insurance_lid").equals("")   ? "" : "     and ( c.cd_convenio IN ("+JsonObjClassParameters.get("insurance_lid").toString()+") or '"+JsonObjClassParameters.get("insurance_lid")+"' = '0' ) \n" )+
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"UNION \n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"select distinct\n" +
"         a.cd_agenda,\n" +
"         e.cd_estabelecimento location_lid,\n" +
"         c.cd_convenio insurance_lid,\n" +
"         a.cd_pessoa_fisica resource_lid,\n" +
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
(Get_location_lid.isEmpty()      ? "" : "     and  a.cd_estabelecimento  = " + Get_location_lid + " \n")+
(Get_insurance_lid.isEmpty()     ? "" : "     and  c.cd_convenio         = " + Get_insurance_lid + " \n")+
(Get_resource_lid.isEmpty()      ? "" : "     and  a.cd_pessoa_fisica    = " + Get_resource_lid + " \n")+
(Get_activity_lid.isEmpty()      ? "" : "     and  decode (ar.cd_procedimento,'','I_'|| ar.nr_seq_proc_interno,'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced)   = '" + Get_activity_lid + "' \n")+
(JsonObjClassParameters.get("location_lid").equals("")    ? "" : "     and ( a.cd_estabelecimento IN ("+JsonObjClassParameters.get("location_lid").toString()+") or '"+JsonObjClassParameters.get("location_lid")+"' = '0' ) \n" )+
(JsonObjClassParameters.get("insurance_lid").equals("")   ? "" : "     and ( c.cd_convenio IN ("+JsonObjClassParameters.get("insurance_lid").toString()+") or '"+JsonObjClassParameters.get("insurance_lid")+"' = '0' ) \n" )+
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
" ) act on act.cd_agenda = slots.cd_agenda\n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"--------------------------------------------------------------------------------------------------------------------------------\n" +
"  where 1=1 \n" +
"     and not exists (\n" +
"      select 1 \n" +
"      from tasy.agenda_turno at\n" +
"      inner join tasy.agenda_turno_conv atc \n" +
"         on atc.nr_seq_turno = at.nr_sequencia\n" +
"        and atc.cd_agenda = slots.cd_agenda \n" +
"        and atc.cd_convenio = act.insurance_lid \n" +
"        and atc.ie_atende_convenio = 'N'\n" +
"        and (\n" +
"              ( atc.dt_inicio_vigencia is null and atc.dt_fim_vigencia is null ) or\n" +
"              ( atc.dt_inicio_vigencia is null and trunc(slots.dt_inicio) <= trunc(atc.dt_fim_vigencia) ) or\n" +
"              ( atc.dt_fim_vigencia    is null and trunc(slots.dt_inicio) >= trunc(atc.dt_inicio_vigencia) ) or\n" +
"              ( trunc(slots.dt_inicio) >= trunc(atc.dt_inicio_vigencia) and trunc(slots.dt_inicio) <= trunc(atc.dt_fim_vigencia) )\n" +
"        )\n" +
"      where \n" +
"            at. cd_agenda = slots.cd_agenda\n" +
"        and ( \n" +
"          at.ie_dia_semana = to_char(trunc(slots.dt_inicio),'D') or \n" +
"          ( at.ie_dia_semana = 9 and to_char(trunc(slots.dt_inicio),'D') between 2 and 6 )\n" +
"        )\n" +
"        and ( at.dt_inicio_vigencia is null or trunc(slots.dt_inicio) >= at.dt_inicio_vigencia )\n" +
"        and ( at.dt_final_vigencia is null or trunc(slots.dt_inicio) <= at.dt_final_vigencia )\n" +
"        and to_char(slots.dt_inicio,'HH24MI') >= to_char(at.hr_inicial ,'HH24MI')\n" +
"        and to_char(slots.dt_inicio,'HH24MI') < to_char(at.hr_final,'HH24MI')\n" +
"    )\n" +
"  \n" +
"     and not exists (\n" +
"      select 1 \n" +
"      from tasy.agenda_turno_esp ate\n" +
"      inner join tasy.agenda_turno_esp_conv atec \n" +
"         on atec.nr_seq_turno_esp = ate.nr_sequencia\n" +
"        and atec.cd_agenda = slots.cd_agenda \n" +
"        and atec.cd_convenio = act.insurance_lid \n" +
"        and atec.ie_atende_convenio = 'N'\n" +
"        and (\n" +
"              ( atec.dt_inicio_vigencia is null and atec.dt_fim_vigencia is null ) or\n" +
"              ( atec.dt_inicio_vigencia is null and trunc(slots.dt_inicio) <= trunc(atec.dt_fim_vigencia) ) or\n" +
"              ( atec.dt_fim_vigencia    is null and trunc(slots.dt_inicio) >= trunc(atec.dt_inicio_vigencia) ) or\n" +
"              ( trunc(slots.dt_inicio) >= trunc(atec.dt_inicio_vigencia) and trunc(slots.dt_inicio) <= trunc(atec.dt_fim_vigencia) )\n" +
"        )\n" +
"      where \n" +
"            ate. cd_agenda = slots.cd_agenda\n" +
"        and ( \n" +
"          ate.ie_dia_semana = to_char(trunc(slots.dt_inicio),'D') or \n" +
"          ( ate.ie_dia_semana = 9 and to_char(trunc(slots.dt_inicio),'D') between 2 and 6 )\n" +
"        )\n" +
"        and ( ate.dt_agenda is null or trunc(slots.dt_inicio) >= ate.dt_agenda )\n" +
"        and ( ate.dt_agenda_fim is null or trunc(slots.dt_inicio) <= ate.dt_agenda_fim )\n" +
"        and to_char(slots.dt_inicio,'HH24MI') >= to_char(ate.hr_inicial ,'HH24MI')\n" +
"        and to_char(slots.dt_inicio,'HH24MI') < to_char(ate.hr_final,'HH24MI')\n" +
"    ) \n" +
"\n" +

(Get_ava_start_day.isEmpty()     ? "" : "    and slots.dt_inicio >= to_date('" + Get_ava_start_day + " " + (Get_ava_start_time.isEmpty() ? "00:01" : Get_ava_start_time) + "', 'DD/MM/YYYY HH24:MI') \n" ) +
(Get_ava_end_day.isEmpty()       ? "" : "    and slots.dt_fim    <= to_date('" + Get_ava_end_day   + " " + (Get_ava_end_time.isEmpty()   ? "23:59" : Get_ava_end_time)   + "', 'DD/MM/YYYY HH24:MI') \n" ) +


(Get_ava_min_time.isEmpty()          ? "" : "    and slots.dt_inicio >= to_date(to_char(slots.dt_inicio,'DD/MM/YYYY')||' " + Get_ava_min_time + "','DD/MM/YYYY HH24:MI') \n" )+ 
(Get_ava_max_time.isEmpty()          ? "" : "    and slots.dt_inicio <= to_date(to_char(slots.dt_inicio,'DD/MM/YYYY')||' " + Get_ava_max_time + "','DD/MM/YYYY HH24:MI') \n" )+ 
(Get_ava_results_number.isEmpty()? "" : "    and rownum <= ' " + Get_ava_results_number + "' \n") +
(JsonObjClassParameters.get("max_return").equals("")?      "": " and rownum <= " + JsonObjClassParameters.get("max_return").toString())+"\n" ;

System.out.println(sql2);             
            
            
            ResultSet rs = statement.executeQuery(sql2);
            JSONArray rsJsonArr = new JSONArray(); 
            JSONObject rsJsonObject = new JSONObject();  
            rsJsonArr = Rs2Json.convertToJSON(rs);
            rs.close();

            JSONArray resultData  = new JSONArray();
            int RecordCount  =  rsJsonArr.length();
            for (int i = 0; i  <  rsJsonArr.length(); i  ++){
                rsJsonObject                  = rsJsonArr.getJSONObject(i);
                JSONObject resultSlots        = new JSONObject();
                
                resultSlots.put("AVAILABILITY_LID",rsJsonObject.optString("availability_lid"));
                resultSlots.put("AVA_DATE",rsJsonObject.optString("ava_date"));
                resultSlots.put("AVA_START_TIME",rsJsonObject.optString("ava_start_time"));
                resultSlots.put("AVA_END_TIME",rsJsonObject.optString("ava_end_time"));
                resultSlots.put("LOCATION_LID",rsJsonObject.optString("location_lid"));
                resultSlots.put("RESOURCE_LID",rsJsonObject.optString("resource_lid"));
                resultSlots.put("ACTIVITY_LID",rsJsonObject.optString("activity_lid"));
                resultSlots.put("INSURANCE_LID",rsJsonObject.optString("insurance_lid"));
                resultSlots.put("AVA_PRICE",rsJsonObject.optString("ava_price"));
                resultData.put(resultSlots);                
            } 
            outputJsonObjResult.put("result","OK");
            outputJsonObjResult.put("return",resultData);
            outputJsonObjResult.put("msg","RecordCount: " + RecordCount);       
            

            conn.close();
        } catch(NamingException ex) {
            outputJsonObjDebug.put("Query Result"," ! ERROR PREPARING TO QUERY");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            return  outputJsonObjDebug.toString(4);
        } catch(SQLException ex) {
            outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            return  outputJsonObjDebug.toString(4);
        }         
      
        
        return  (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
    }
 
     
}
