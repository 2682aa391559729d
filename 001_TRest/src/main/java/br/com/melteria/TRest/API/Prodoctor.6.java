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
import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prodoctor REST resource. The availability lookup checks the caller's access
 * and the request filters, builds and runs the slot query, and returns the
 * available appointment slots.
 */
@Path("API/Prodoctor")
@Resource(	
		name="jdbc/TRest_TuoTempo_Prodoctor")
public class Prodoctor {
	/**
	 * This is the key passed to the access check and to both parameter file loads. Changing it
	 * points the resource at a different configuration.
	 */
	private static String ClassID = "TuoTempo.Prodoctor";
	
	@Path("/getAvailabilities")
	@GET
	@Produces(MediaType.APPLICATION_JSON )
	public String getAvailabilities(
			@DefaultValue("") @QueryParam("location_lid") String Get_location_lid,  
			@DefaultValue("") @QueryParam("insurance_lid") String Get_insurance_lid,
			@DefaultValue("") @QueryParam("activity_lid") String Get_activity_lid,
			@DefaultValue("") @QueryParam("resource_lid") String Get_resource_lid,
			@DefaultValue("") @QueryParam("user_lid") String Get_user_lid,
			@DefaultValue("") @QueryParam("ava_start_day") String Get_ava_start_day,
			@DefaultValue("") @QueryParam("ava_end_day") String Get_ava_end_day,
			@DefaultValue("") @QueryParam("ava_start_time") String Get_ava_start_time,
			@DefaultValue("") @QueryParam("ava_end_time") String Get_ava_end_time,
			@DefaultValue("") @QueryParam("ava_min_time") String Get_ava_min_time,
			@DefaultValue("") @QueryParam("ava_max_time") String Get_ava_max_time,
			@DefaultValue("") @QueryParam("ava_results_number") String Get_ava_results_number,
			@DefaultValue("") @HeaderParam("authorization") String Head_authorization,
			@DefaultValue("") @QueryParam("debug") String Get_debug
			) throws Exception {
		// Resolves to "getAvailabilities" at run time. It is used as the key for the access check
		// and for the method parameter file, so renaming this method changes which parameters
		// load.
		String MethodID = new Object() {}.getClass().getEnclosingMethod().getName();
		
        // Authorization: Basic base64credentials
        String credentials = Authenticate.DecodeBasicAuth(Head_authorization);
        // credentials = username:password
        final String[] values = credentials.split(":");
		// The decoded credentials are split on every ":". Only the first two parts are kept, so a
		// password containing ":" is cut at that colon. A header whose decoded value has no ":"
		// makes values[1] throw before any JSON is built.
		String Get_login = values[0];
		String Get_senha = values[1];
		
		// convert InputParams to JSON
		JSONObject aux1_inputJsonObj = new JSONObject();
		// aux2 is reused. After "auth" holds the first object, line 77 replaces the variable so
		// the "data" object is separate.
		JSONObject aux2_inputJsonObj = new JSONObject();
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
		// The debug flag travels inside the JSON given to Tools.ValidateAccess. Whether the access
		// result carries "Debug" decides what the error and success responses include.
		aux1_inputJsonObj.put("debug",Get_debug);

		// This string is the only input to the access check and the source for inputJsonObj at
		// line 120.
		String inputJsonStr = aux1_inputJsonObj.toString();		
		
		// -------------------------------------------------------------------------------
		
		JSONObject outputJsonObjResult = new JSONObject();
		JSONObject JsonObjClassParameters = new JSONObject();
		JSONObject JsonObjMethodParameters = new JSONObject();
		JSONObject JsonObjValidateFilters = new JSONObject();

		// This collects the result of each stage in order: access, class parameters, method
		// parameters and filters. It is returned on failures and, with "Debug", on success.
		JSONObject outputJsonObjDebug = new JSONObject();

		
		// -------------------------------------------------------------------------------		

		// Validate Login and Password
		JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
		// An access failure returns before the parameter files are loaded or the database is
		// touched.
		if (JsonObjValidateAccess.has("Error")) {
			// The access result is returned as-is, indented with 4 spaces, so the caller sees its
			// "Error" entry directly.
			return JsonObjValidateAccess.toString(4);
		}else {
			// Levanto o Debug sem apresentar o resultado (Nao Prioritario)
			outputJsonObjDebug.put("ValidateAccess",JsonObjValidateAccess);
		}
		
		// The input is parsed back from the string that was sent to the access check. Every value
		// put at 73-95 is a String, so the filters below can test toString().isEmpty() without a
		// null or number case.
		JSONObject inputJsonObj = new JSONObject(inputJsonStr);
		// -------------------------------------------------------------------------------
		// Load Class and Method Parameters
		JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
		// The result goes into the debug object before the error check, so a debug response also
		// shows a failed load.
		outputJsonObjDebug.put("ClassParameters",JsonObjClassParameters); 
		// Class parameters are checked first. The query later reads "max_return" from them, and
		// "empresa" and "convenio" from the method parameters.
		if (JsonObjClassParameters.has("Error")) {
			return JsonObjClassParameters.toString(4);
		}
		
		// Loaded with the method name from line 61, so each endpoint has its own parameter file
		// under the same ClassID.
		JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
		outputJsonObjDebug.put("MethodParameters",JsonObjMethodParameters);

		if (JsonObjMethodParameters.has("Error")) {
			// The error is printed as well as returned, so it appears in the server output even
			// when the caller does not keep it.
			System.out.println(JsonObjMethodParameters.toString(4));
			return JsonObjMethodParameters.toString(4);
		}
		
		// -------------------------------------------------------------------------------
		// Valida os filtros 
		// -------------------------------------------------------------------------------

		String aux_filter = null;
		String aux_filter_value= null;
		String aux_filter_name= null;
		
		// This holds only the filters. The credentials under "auth" are not checked here.
		JSONObject jData = inputJsonObj.getJSONObject("data");
		// Every key read in this block was put at 78-93. aux_filter_name is set before each read,
		// so the catch can report which filter was being checked when a JSONException was thrown.
		try {
			aux_filter_name="location_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				// Removing every run of digits leaves nothing only when the value is all digits.
				// For example, "123" becomes "", which is accepted, while "12a3" becomes "a",
				// which is rejected.
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					// "Error" is only ever set to "true" and never cleared. The remaining filters
					// still run, so the report lists every bad filter, not just the first one.
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			
	
			aux_filter_name="insurance_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			aux_filter_name="activity_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				// \w already covers letters, digits and "_", so the value may hold those plus "*",
				// "-", ".", "\" and "/". For example, "10_25" leaves "" and is accepted.
				aux_filter = aux_filter.replaceAll("\\w","");
				aux_filter = aux_filter.replaceAll("\\*","");
				aux_filter = aux_filter.replaceAll("\\_","");
				aux_filter = aux_filter.replaceAll("\\-","");
				aux_filter = aux_filter.replaceAll("\\.","");
				aux_filter = aux_filter.replaceAll("\\\\","");
				aux_filter = aux_filter.replaceAll("\\/","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			aux_filter_name="resource_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			aux_filter_name="user_lid";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			aux_filter_name="ava_start_day";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				// Only digits and "/" pass the character check. The date check then requires a
				// real dd/MM/yyyy day, so "31/02/2024" passes the first test but fails the second.
				aux_filter = aux_filter.replaceAll("\\/","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
				else if (!Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Date");
				}
				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
	
			aux_filter_name="ava_end_day";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\/","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
				else if (!Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Date");
				}
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}

			aux_filter_name="ava_start_time";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				// Only digits and ":" are accepted. There is no range check, so "08:30" and
				// "99:99" both pass here.
				aux_filter = aux_filter.replaceAll("\\:","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			aux_filter_name="ava_end_time";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\:","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			aux_filter_name="ava_min_time";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\:","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			aux_filter_name="ava_max_time";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				aux_filter = aux_filter.replaceAll("\\:","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			

			aux_filter_name="ava_results_number";
			if (!jData.get(aux_filter_name).toString().isEmpty()) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+","");
				// The ":" is stripped here too, so a value like "1:0" passes as if it were
				// numeric.
				aux_filter = aux_filter.replaceAll("\\:","");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);
				if (aux_filter.length()>0) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}				
			}else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}			


		}catch (JSONException ex){
			JsonObjValidateFilters.put("Error", "true");
			JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name," ! ERROR VALIDANTING FILTER: "+aux_filter_name);
		}
		// The filter report is printed on every request, whether it passed or failed.
		System.out.println(JsonObjValidateFilters.toString(4));

		if (JsonObjValidateFilters.has("Error")) {
			JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);	
			System.out.println(JsonObjValidateFilters.toString(4));
			
			// The full debug object, including the access and parameter results, is returned only
			// when the access result carries "Debug". Otherwise only the filter report is
			// returned.
			String outputJsonStr = JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4)  : JsonObjValidateFilters.toString(4);		
			return outputJsonStr;
		}else {
			// Validation passed, so the report is kept only for a debug response.
			outputJsonObjDebug.put("ValidateFilters",JsonObjValidateFilters);	
		}
		
		// -------------------------------------------------------------------------------
		// Query
		// -------------------------------------------------------------------------------
		Connection conn=null;
		Statement statement = null;
		ResultSet rs = null;

		try {
			// The JNDI name matches the @Resource declared on the class. A failed lookup lands in
			// the NamingException handler below.
			Context initContext = new InitialContext();
			Context envContext  = (Context)initContext.lookup("java:comp/env");
			DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");

			// This runs only after access and every filter have passed, so rejected requests never
			// open a connection.
			conn = ds.getConnection();
			statement = conn.createStatement();

			// SQL
			
			String sql =  
			  "select \n" +
			  "  "+( !JsonObjMethodParameters.get("empresa").equals("") ? JsonObjMethodParameters.get("empresa").toString() : 1 ) +" location_lid, \n" +
			  "  c.codigo    insurance_lid, \n" +
			  "  concat (tp.codigo,'_',pm.codigo)   activity_lid,\n" +
			  "  tp.codigo   activity_table_lid,\n" +
			  "  pm.codigo   activity_proc_lid,\n" +
			  "  u.codigo    resource_lid,\n" +
			  "  coalesce(gpm.codigo,'-1')  resource_group_lid,\n" +
			  "  pm.honorario ava_price,\n" +
			  "  to_char(slots.slot,'DD/MM/YYYY') slot_date,\n" +
			  "  to_char(slots.slot,'HH24:MI') slot_start_time,\n" +
			  "  to_char(slots.slot::time + slots.duracao::interval,'HH24:MI') slot_end_time,\n" +
			  "  case when agenda.data is not null then 1 end slot_set, \n" +
			  "  case when agenda.usuario = slots.usuario\n" +  
			  "        and agenda.codigoprocprincipal = pm.codigo \n" +
			  "        and agenda.tabela = pm.tabela\n" +
			  "        and agenda.convenio = c.codigo then 1 end app_set,\n" +
			  "  agenda.data ag_data,\n" +
			  "  agenda.hora ag_hora,\n" +
			  "  agenda.numeroprontuario ag_user_lid,\n" +
			  "  agenda.confirmado ag_confirmado\n" +
			  "from (\n" +
			  "  --SLOTS\n" +
			  "  select \n" +
			  "    ua.usuario,\n" +
			  "    d.dia,\n" +
			  "    ua.diasemana,\n" +
			  "    ua.hora_inicio,\n" +
			  "    ua.hora_fim,\n" +
			  "    ua.duracao,\n" +
			  "    generate_series(\n" + 
			  "      d.dia + ua.hora_inicio::interval,\n" +
			  "      d.dia + ua.hora_fim::interval - ua.duracao::time, \n" +
			  "      ua.duracao::time) slot\n" +
			  "  from \n" +
			  "    ( SELECT \n" +
			  "        generate_series(\n" +
			  "        date_trunc('day', (now()::timestamp - interval '14 DAY')),\n" + 
			  "        date_trunc('day', (now()::timestamp + interval '14 DAY')),\n" + 
			  "          '1 day'::interval) as dia\n" + 
			  "    ) d\n" +
			  "    inner join ( \n" +
			  "      SELECT codigo as usuario,\n" +
			  "        unnest(array[1,1,1,2,2,2,3,3,3,4,4,4,5,5,5,6,6,6,7,7,7]) AS diasemana,\n" +
			  "        unnest(array[\n" +
			  "          agendainicio_1_1,agendainicio_1_2,agendainicio_1_3,agendainicio_2_1,agendainicio_2_2,agendainicio_2_3,\n" +
			  "          agendainicio_3_1,agendainicio_3_2,agendainicio_3_3,agendainicio_4_1,agendainicio_4_2,agendainicio_4_3,\n" +
			  "          agendainicio_5_1,agendainicio_5_2,agendainicio_5_3,agendainicio_6_1,agendainicio_6_2,agendainicio_6_3,\n" +
			  "          agendainicio_7_1,agendainicio_7_2,agendainicio_7_3]) hora_inicio,\n" +

			  "        unnest(array[\n" +
			  "          agendafim_1_1,agendafim_1_2,agendafim_1_3,agendafim_2_1,agendafim_2_2,agendafim_2_3,\n" +
			  "          agendafim_3_1,agendafim_3_2,agendafim_3_3,agendafim_4_1,agendafim_4_2,agendafim_4_3,\n" +
			  "          agendafim_5_1,agendafim_5_2,agendafim_5_3,agendafim_6_1,agendafim_6_2,agendafim_6_3,\n" +
			  "          agendafim_7_1,agendafim_7_2,agendafim_7_3]) hora_fim,\n" +

			  "        unnest(array[\n" +
			  "          agendaduracao_1_1,agendaduracao_1_2,agendaduracao_1_3,agendaduracao_2_1,agendaduracao_2_2,agendaduracao_2_3,\n" +
			  "          agendaduracao_3_1,agendaduracao_3_2,agendaduracao_3_3,agendaduracao_4_1,agendaduracao_4_2,agendaduracao_4_3,\n" +
			  "          agendaduracao_5_1,agendaduracao_5_2,agendaduracao_5_3,agendaduracao_6_1,agendaduracao_6_2,agendaduracao_6_3,\n" +
			  "          agendaduracao_7_1,agendaduracao_7_2,agendaduracao_7_3]) duracao \n" +  
			  "      FROM t_usuarios \n" + 
			  "      WHERE \n" +
			  "\t\t (COALESCE(INATIVO,0) = 0) \n" +
			  "        and ATIVARAGENDACONSULTAS = 1 \n" + 
			  ( Get_activity_lid.isEmpty() ? "" :  
			  "        and t_usuarios.codigo IN ( \n" +
			  "          select u11.codigo  \n" +
			  "          from  \n" +
			  "           t_usuarios u11 \n" + 
			  "           left join t_usuariosgruposprocedimentos ugp11 on ugp11.usuario = u11.codigo \n" + 
			  "           left join t_procedimentosmedicos         pm11 on (COALESCE(pm11.INATIVO,0) = 0) and pm11.grupoautorizadoexecutar = ugp11.grupoprocedimento \n" +
			  "           left join t_tabelasprocedimentos         tp11 on tp11.codigo   = pm11.tabela  \n" +  
			  "           where  \n" +
			  "             (    coalesce(u11.verificarprocedimentos,0) = 0  \n" +
			  "                  or pm11.grupoautorizadoexecutar = ugp11.grupoprocedimento  \n" +
			  "             ) \n" +
			  "             and concat (tp11.codigo,'_',pm11.codigo) = '"+Get_activity_lid+"' \n" +
			  "        ) \n"
			 )+ 
			 
			  "    ) ua on ua.hora_inicio is not null \n" +
			  "        and ua.hora_fim    is not null \n" +
			  "        and ua.duracao     is not null\n" +
			  "        and ua.diasemana = extract( isodow from d.dia )+1 \n" +
			  "  ) slots\n" +
			  "  --MAIN\n" +
			  "  inner join t_usuarios                     u on u.codigo    = slots.usuario and (COALESCE(u.INATIVO,0) = 0) and u.ATIVARAGENDACONSULTAS = 1\n" +
			  "  inner join t_usuariosconvenios           uc on uc.usuario  = u.codigo and uc.numerocontrato is not null\n" +
			  "  -- inner join t_conveniosprocedimentos      cp on cp.convenio = uc.convenio\n" +
			  "  inner join t_procedimentosmedicos        pm on /* pm.codigo = cp.codigo and pm.tabela = cp.tabela  and */ (COALESCE(pm.INATIVO,0) = 0) \n" +
			  "  inner join t_tabelasprocedimentos        tp on tp.codigo   = pm.tabela \n" +
			  "  left join t_gruposprocedimentosautorizadosexecutar gpm on gpm.codigo  = pm.grupoautorizadoexecutar \n" +
			  "  inner join t_convenios                    c on c.codigo    = uc.convenio and (COALESCE(c.INATIVO,0) = 0)  \n" +  
			  "  inner join t_usuariosgruposusuarios     ugu on ugu.usuario = u.codigo\n" +
			  "  inner join t_gruposusuarios              gu on gu.codigo   = ugu.grupousuarios  \n" +
			  "  --AGENDA\n" +
			  "  left join (\n" +
			  "    SELECT usuario,\n" +
			  "      convenio,\n" +
			  "      tabela,\n" +
			  "      codigoprocprincipal,\n" +
			  "      data,\n" +
			  "      hora,\n" +
			  "      numeroprontuario,\n" +
			  "      confirmado\n" +
			  "      from t_agendaconsultas \n" +
			  "  ) agenda on agenda.data = slots.slot::date\n" +
			  "          -- and agenda.activity_proc_lid = pm.codigo\n" +
			  "          -- and activity_table_lid = pm.tabela\n" +
			  "          and ( (agenda.data + agenda.hora::interval) >= slots.slot and \n" +
			  "                (agenda.data + agenda.hora::interval) < slots.slot + duracao::interval )\n" +
			  "          and agenda.usuario = slots.usuario\n" +
			  "where 1=1 \n" +
              ( JsonObjMethodParameters.get("convenio").equals("") ? "" : " and ( c.codigo IN (" + JsonObjMethodParameters.get("convenio").toString()+") or '"+JsonObjMethodParameters.get("convenio")+"' = '0' ) \n")+ 			  
              ( Get_activity_lid.isEmpty()          ? "" : "    and concat (tp.codigo,'_',pm.codigo) = '"+Get_activity_lid+"'  \n")+
              ( Get_resource_lid.isEmpty()          ? "" : "    and slots.usuario = "+Get_resource_lid+"  \n")+
              ( Get_insurance_lid.isEmpty()         ? "" : "    and c.codigo = "+Get_insurance_lid+"  \n")+ 
              ( Get_ava_start_day.isEmpty()         ? "" : "    and slots.slot >= '"+Get_ava_start_day+"'::date + '"+(Get_ava_start_time.isEmpty() ? "00:01" : Get_ava_start_time)+"'::interval \n")+  
              ( Get_ava_end_day.isEmpty()           ? "" : "    and slots.slot <= '"+Get_ava_end_day+"'::date + '"+(Get_ava_end_time.isEmpty() ? "23:59" : Get_ava_end_time)+"'::interval \n")+              
              ( Get_ava_min_time.isEmpty()          ? "" : "    and slots.slot >= slots.dia::date + '"+(Get_ava_min_time)+"'::time \n")+  
              ( Get_ava_max_time.isEmpty()          ? "" : "    and slots.slot <= slots.dia::date + '"+(Get_ava_max_time)+"'::time \n")+    
              ( Get_user_lid.isEmpty()              ? "" : "    and agenda.numeroprontuario = "+Get_user_lid+" \n")+
              "    and agenda.data is null \n" +
              "    -- Feriados\n" +
              "    and not exists (\n" +
              "      SELECT \n" +
              "        F.DATA\n" + 
              "      FROM T_FERIADOS F \n" + 
              "      WHERE \n" +
              "      (F.PAIS = (SELECT PAIS FROM T_EMPRESAS WHERE CODIGO = 1)) \n" + 
              "      AND (F.UF = -1 OR F.UF = (SELECT UF FROM T_EMPRESAS WHERE CODIGO = 1)) \n" +
              "      AND (F.CIDADE = -1 OR F.CIDADE = (SELECT CIDADE FROM T_EMPRESAS WHERE CODIGO = 1)) \n" + 
              "      AND F.INATIVO = 0\n" +
              "      AND F.DATA = to_char(slots.slot,'DD/MM/YYYY')::date\n" + 
              "    )\n" +
              "    -- Horarios Bloqueados\n" +
              "    and not exists (\n" +
              "     SELECT COALESCE(HB.MOTIVO, '') \n" +
              "     FROM T_HORARIOSBLOQUEADOS HB \n" + 
              "     WHERE HB.USUARIO = slots.usuario\n" +
              "     AND HB.DATA = to_char(slots.slot,'DD/MM/YYYY')::date\n" +
              "     AND ( (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_1, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_1, '00:00')) \n" +
              "        OR (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_2, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_2, '00:00')) \n" +
              "        OR (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_3, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_3, '00:00')) \n" +
              "        OR (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_4, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_4, '00:00'))\n" +
              "     )\n" +
              "     and COALESCE(HB.MOTIVO, '') is not null\n" +
              "    )\n" +
              " -- filtro convenio / medico \n" +
              "  and exists (\n" +
              "    select 1 \n" +	
              "      from T_CONVENIOS c0 \n" +
              "      left join t_procedimentosmedicos pm0 on c0.VALIDACAOEXECUCAO = 0 and pm0.TABELA = c0.tabela and pm0.codigo = pm.codigo and pm0.TABELA = pm.tabela \n" +
              "      left join T_CONVENIOSEXECUCAO ce1 on c0.VALIDACAOEXECUCAO = 1 and ce1.CONVENIO = c0.codigo AND ce1.TABELA = pm.tabela and ce1.procedimento = pm.codigo and ce1.TABELA = pm.tabela\n" +
              "      left join T_CONVENIOSEXECUCAO ce2 on c0.VALIDACAOEXECUCAO = 2 and ce2.CONVENIO = c0.codigo AND ce2.tabela = pm.tabela and ce2.procedimento = pm.codigo and ce2.TABELA = pm.tabela\n" +		  
              "      where \n" +
	          "        (COALESCE(c0.inativo,0)=0) \n" +
              "        \n" +
              "        -- apenas para filtro convenio\n" +
              ( JsonObjMethodParameters.get("convenio").equals("") 
                     		    ? ""
                                : "        and ( c0.codigo IN (" + JsonObjMethodParameters.get("convenio").toString()+") or '"+JsonObjMethodParameters.get("convenio").toString()+"' = '0' ) \n"
              )+                 			  
                ( Get_insurance_lid.isEmpty()
                	                 ?  ""
                                     :  "        and c0.codigo = "+Get_insurance_lid+" \n"
                )+
              "        -- apenas para filtro convenio  \n" +
              "              \n" +
              "        and ( ( c0.VALIDACAOEXECUCAO = 0 and pm0.codigo is not null ) or       -- sem restricao no cadastro do convenio\n" +
	          "              ( c0.VALIDACAOEXECUCAO = 1 and ce1.procedimento is not null ) or -- permissao no cadastro do convenio\n" +
	          "              ( c0.VALIDACAOEXECUCAO = 2 and ce2.procedimento is  null ) )     -- bloqueio no cadastro do convenio\n" + 
	          "        \n" +
	          "        -- apenas para filtro medico\n" +
	     ( Get_resource_lid.isEmpty() 
	     			        ? ""
                            : "         and c0.codigo in ( select uc.convenio \n" +
	                   	      "                             from t_usuariosconvenios uc \n" +
                              "                             inner join t_usuarios uu on uu.codigo = uc.usuario and (COALESCE(uu.INATIVO,0) = 0) and \n"+
                              "                                uu.ATIVARAGENDACONSULTAS = 1 \n" +
		                   	  "                             where uc.usuario = " + Get_resource_lid + " and uc.numerocontrato is not null ) \n"

	     )+	 		   
	     "        -- apenas para filtro medico\n"+
	     
         "  ) -- exists      \n" +
         " -- filtro convenio / medico\n" +

         ( Get_resource_lid.isEmpty() 
        		 ? "" 
                 :"  -- filtro Grupo Procedimento / medico\n" +
                   "  and exists ( \n" +
                   "    select 1 \n" +
                   "    from t_usuarios u3 \n" +
                   "    left join t_usuariosgruposprocedimentos ugp3 \n" +
                   "       on ugp3.usuario = u3.codigo \n" +
                   "      and ugp3.executar = '1'\n" +
                   "    where \n" +
                   "      u3.codigo = " +Get_resource_lid+ " \n" +
                   "      and (    coalesce(u3.verificarprocedimentos,0) = 0 \n" +
                   "            or pm.grupoautorizadoexecutar = ugp3.grupoprocedimento \n" +
                   "          )\n"+
                   "    )\n" +
                   " -- filtro Grupo Procedimento / medico \n"
         )+
         "    order by dia, slot \n"+
         ( JsonObjClassParameters.get("max_return").equals("")   	
        		                       ? ""
                                       :" limit "+ JsonObjClassParameters.get("max_return").toString()
         )+
         "\n"
         ;			 	
	
			// The full generated SQL is printed before it runs.
			System.out.println(sql);
			// The slot window is limited by the query to 14 days either side of the current day.
			// Dates asked for outside that window return no rows rather than an error.
			rs = statement.executeQuery(sql);

			// Convert RecordSet to Json
			JSONArray rsJsonArr = new JSONArray();
			JSONObject rsJsonObject = new JSONObject();
			// The rows are converted in full before rs is closed, so nothing below reads the
			// ResultSet.
			rsJsonArr = Rs2Json.convertToJSON(rs);
			rs.close();
			
			// -------------------------------------------------------------------------------
			// Output JSON response with ResultSet as a JSON Array in data
			JSONArray resultData = new JSONArray();
			// Taken before the loop. It equals the number of slots returned, which is capped only
			// by "max_return" when that parameter is set.
			int RecordCount = rsJsonArr.length();
			// Append recordset Json array
			for (int i=0;i < rsJsonArr.length();i++) {
				// optString yields "" for a column that is absent, so every output key is present
				// even when a value is missing.
				rsJsonObject = rsJsonArr.getJSONObject(i);
				JSONObject resultSlots = new JSONObject();
				// The slot identifier joins date, start time and resource with "_". For example,
				// "05/03/2024", "08:30" and "12" give "05/03/2024_08:30_12".
				resultSlots.put("AVAILABILITY_LID", rsJsonObject.optString("slot_date")+"_"+rsJsonObject.optString("slot_start_time")+"_"+rsJsonObject.optString("resource_lid"));
				resultSlots.put("AVA_DATE", rsJsonObject.optString("slot_date"));
				resultSlots.put("AVA_START_TIME", rsJsonObject.optString("slot_start_time"));
				resultSlots.put("AVA_END_TIME", rsJsonObject.optString("slot_end_time"));
				resultSlots.put("LOCATION_LID", rsJsonObject.optString("location_lid"));
				resultSlots.put("RESOURCE_LID", rsJsonObject.optString("resource_lid"));
				resultSlots.put("ACTIVITY_LID", rsJsonObject.optString("activity_lid"));
				resultSlots.put("INSURANCE_LID", rsJsonObject.optString("insurance_lid"));
				resultSlots.put("AVA_PRICE", rsJsonObject.optString("ava_price"));
				resultData.put(resultSlots);
			}
			// "result" is set to "OK" even when no rows are found. An empty "return" array with
			// "RecordCount: 0" means no free slots.
			outputJsonObjResult.put("result","OK");
			outputJsonObjResult.put("return",resultData);
			outputJsonObjResult.put("msg", "RecordCount: "+Integer.toString(RecordCount));
			
			// The connection is closed here once the response has been built.
			conn.close();
		}catch (NamingException ex){
			outputJsonObjDebug.put("Query Result"," ! ERROR PREPARING TO QUERY");
			System.out.println(outputJsonObjDebug.toString(4));
			System.err.println(ex);			
			return outputJsonObjDebug.toString(4);
		}catch(SQLException ex) {
			outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");
			System.out.println(outputJsonObjDebug.toString(4));
			System.err.println(ex);			
			return outputJsonObjDebug.toString(4);
		}
		// -------------------------------------------------------------------------------		
		
		String outputJsonStr = (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "")+Tools.stringToHex(outputJsonObjResult.toString())  ;		

		// The result JSON passes through Tools.stringToHex. With "Debug", the indented debug JSON
		// is placed in front of it unchanged, so a caller must split the two parts before
		// decoding.
		return (outputJsonStr);
	}
}
