package br.com.melteria.TRest.API;

import br.com.melteria.TRest.Authenticate;
import br.com.melteria.TRest.Rs2Json;
import br.com.melteria.TRest.TRestAdmin;
import br.com.melteria.TRest.Tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

/**
 * This is a REST resource that lists free appointment slots, built from the per-user weekly
 * schedule tables. Booked slots, holidays and blocked hours are removed from the list.
 */
@Path(value = "API/ProdoctorCorp")
@Resource(name = "jdbc/TRest_TuoTempo_ProdoctorCorp")
public class ProdoctorCorp {

	//************************************************
	//  Constants
	//************************************************
	private static String ClassID = "TuoTempo.ProdoctorCorp";
        
/******************************************************************************/                
	
	@Path(value = "/getAvailabilities")
	@GET
	@Produces("application/json")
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
		@DefaultValue("") @QueryParam("debug") String Get_debug) throws Exception {
	
		//************************************************
		//  Auth
		String MethodID = new Object() {}.getClass().getEnclosingMethod().getName();
		// The authorization header is decoded into "login:password" text. That text is rebuilt
		// into the JSON that Tools.ValidateAccess checks.
		String AuthString = Authenticate.DecodeBasicAuth(Head_authorization);
		// The decoded credentials are split on ":", so AuthArr[1] exists only if the header
		// decodes to text with at least one colon; otherwise this line throws
		// ArrayIndexOutOfBoundsException. With more than one colon, only the text between the
		// first and second colon becomes the password.
		String AuthArr[] = AuthString.split(":");
		String Get_login = AuthArr[0];
		String Get_senha = AuthArr[1];
	
		//************************************************
		//  Input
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
		
		aux2_inputJsonObj.put("ava_start_day", Get_ava_start_day);
		aux2_inputJsonObj.put("ava_end_day", Get_ava_end_day);
		aux2_inputJsonObj.put("ava_start_time", Get_ava_start_time);
		aux2_inputJsonObj.put("ava_end_time", Get_ava_end_time);
		
		aux2_inputJsonObj.put("ava_min_time", Get_ava_min_time);
		aux2_inputJsonObj.put("ava_max_time", Get_ava_max_time);
		aux2_inputJsonObj.put("ava_results_number", Get_ava_results_number);
		
		
		aux1_inputJsonObj.put("data", aux2_inputJsonObj);
		aux1_inputJsonObj.put("debug", Get_debug);
		
		// The request is serialised once so that access validation and the filter checks read the
		// same input.
		String inputJsonStr = aux1_inputJsonObj.toString();
		
		//************************************************
		//  Create JSON Objects
		JSONObject outputJsonObjResult = new JSONObject();
		JSONObject JsonObjClassParameters = new JSONObject();
		JSONObject JsonObjMethodParameters = new JSONObject();
		JSONObject JsonObjValidateFilters = new JSONObject();
		JSONObject outputJsonObjDebug = new JSONObject();

		//************************************************
		//  Validate Authentication and Authorization
		JSONObject JsonObjValidateAccess = new JSONObject( Tools.ValidateAccess(inputJsonStr,ClassID,MethodID) );
		// An access failure returns at once, before any parameters are loaded or the database is
		// opened.
		if ( JsonObjValidateAccess.has("Error")  ) {
			return JsonObjValidateAccess.toString(4);
		}
		outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
		
		/* GetParams */
		JSONObject inputJsonObj = new JSONObject(inputJsonStr);
		 
		/* LoadBasicParameters */
		JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID,"Class");
		
		outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
		// The class parameters supply "empresa" and "max_return" for the query. Without them the
		// SQL cannot be built, so a load error stops the request here.
		if (  JsonObjClassParameters.has("Error")  ) {
			return JsonObjClassParameters.toString(4);
		}
		
		JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
		
		outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
		// The method parameters supply "convenio" and "grupousuarios", which the query reads with
		// get(). A load error stops the request here.
		if (  JsonObjMethodParameters.has("Error")  ) {
			System.out.println(JsonObjMethodParameters.toString(4));
			return JsonObjMethodParameters.toString(4);
		}

		//************************************************
		//  Filtros
		String aux_filter = null;
		// These three variables are reused by every filter block, so the catch clause below
		// reports the filter that was being checked last.
		String aux_filter_value = null;
		String aux_filter_name = null;
				
		//************************************************
		//  Validate Filters
		JSONObject jData = inputJsonObj.getJSONObject("data");

		try{
			// FILTER = location_lid
			aux_filter_name = "location_lid";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				// Stripping every digit run leaves only the non-digit characters. "123" becomes ""
				// and passes; "12a" leaves "a" and is flagged as invalid.
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}

			// FILTER = insurance_lid
			aux_filter_name = "insurance_lid";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}

			// FILTER = activity_lid
			aux_filter_name = "activity_lid";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				// The \w class removes letters, digits and underscore, so activity_lid may hold
				// letters, digits, '*', '_', '-', '.', '\' and '/'. For example "10_2045" leaves
				// nothing and passes, while "10 2045" leaves a space and fails.
				aux_filter = aux_filter.replaceAll("\\w", "");
				aux_filter = aux_filter.replaceAll("\\*", "");
				aux_filter = aux_filter.replaceAll("\\_", "");
				aux_filter = aux_filter.replaceAll("\\-", "");
				aux_filter = aux_filter.replaceAll("\\.", "");
				aux_filter = aux_filter.replaceAll("\\\\", "");
				aux_filter = aux_filter.replaceAll("\\/", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			// FILTER = resource_lid
			aux_filter_name = "resource_lid";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			// FILTER = user_lid
			aux_filter_name = "user_lid";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			// FILTER = ava_start_day
			aux_filter_name = "ava_start_day";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				// Removing digits and '/' accepts only shapes like "dd/MM/yyyy". The calendar
				// check below runs only when this character check passes, so each filter records
				// one error message at most.
				aux_filter = aux_filter.replaceAll("\\/", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
				else {
					// ************************************************
					// Valida Data
					if (!Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") ){
						JsonObjValidateFilters.put("Error", "true");
						JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Date");
					}
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			// FILTER = ava_end_day
			aux_filter_name = "ava_end_day";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\/", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
				else {
					// ************************************************
					// Valida Data
					if ( !Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") ){
						JsonObjValidateFilters.put("Error", "true");
						JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Date");
					}
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			// FILTER = ava_start_time
			aux_filter_name = "ava_start_time";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\:", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			// FILTER = ava_end_time
			aux_filter_name = "ava_end_time";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\:", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			// FILTER = ava_min_time
			aux_filter_name = "ava_min_time";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\:", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}

			// FILTER = ava_max_time
			aux_filter_name = "ava_max_time";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\:", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}

			// FILTER = ava_results_number
			aux_filter_name = "ava_results_number";
			if ( ! jData.get(aux_filter_name).toString().isEmpty() ) {
				aux_filter_value = jData.get(aux_filter_name).toString(); 
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				// ':' is stripped here too, so a value such as "1:0" passes this check even though
				// it is meant to be a count.
				aux_filter = aux_filter.replaceAll("\\:", "");
				JsonObjValidateFilters.put("Filter "+aux_filter_name, aux_filter_value);

				// ************************************************
				// Valida Caracteres
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Invalid Characters");
				}
			}
			else {
				JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, "Not Set");
			}
			
			
		}catch(JSONException ex) {
			JsonObjValidateFilters.put("Error", "true");
			JsonObjValidateFilters.put("Validate Filters: "+aux_filter_name, " ! ERROR VALIDANTING FILTER: "+aux_filter_name);
		}
		
		//************************************************
		//  Return Validate Filters Error
		System.out.println(JsonObjValidateFilters.toString(4));
		// The "Error" key is set by any failing filter, and a later filter never removes it. One
		// bad filter is enough to stop the request before the database is touched.
		if ( JsonObjValidateFilters.has("Error") ) {
			JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);

			System.out.println(JsonObjValidateFilters.toString(4));
			// When ValidateAccess marked the request for debugging, the whole debug object is
			// returned, including the class and method parameters. Otherwise only the filter
			// report is returned.
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4));
		}
		
		// Filtro Adicionados
		outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
		
		//************************************************
		//  Query
		try {
			Context initContext = new InitialContext();
			Context envContext = (Context) initContext.lookup("java:comp/env");

			// This lookup name must match the @Resource name declared on the class.
			DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
			Connection conn = ds.getConnection();
			List<String> sqlParams = new ArrayList<String>();

			// Slots are generated only for the days from 14 days before now to 14 days after now.
			// A requested day range outside that window returns no rows, whatever filters are
			// sent.
			String sql = "select \n"+
					 "  slots.localprodoctor location_lid, \n"+
					 "  c.codigo    insurance_lid, \n"+
					 "  concat (tp.codigo,'_',pm.codigo)   activity_lid,\n"+
					 "  tp.codigo   activity_table_lid,\n"+
					 "  pm.codigo   activity_proc_lid,\n"+
					 "  u.codigo    resource_lid,\n"+
					 "  coalesce(gpm.codigo,'-1')  resource_group_lid,\n"+
					 "  pm.honorario ava_price,\n"+
					 "  to_char(slots.slot,'DD/MM/YYYY') slot_date,\n"+
					 "  to_char(slots.slot,'HH24MI') slot_start_time_a,\n"+
					 "  to_char(slots.slot::time + slots.duracao::interval,'HH24MI') slot_end_time_a,\n"+
					 "  to_char(slots.slot,'HH24:MI') slot_start_time,\n"+
					 "  to_char(slots.slot::time + slots.duracao::interval,'HH24:MI') slot_end_time,\n"+
					 "  case when agenda.data is not null then 1 end slot_set, \n"+
					 "  case when agenda.usuario = slots.usuario\n"+
					 "        and agenda.codigoprocprincipal = pm.codigo \n"+
					 "        and agenda.tabela = pm.tabela\n"+
					 "        and agenda.convenio = c.codigo then 1 end app_set,\n"+
					 "  agenda.data ag_data,\n"+
					 "  agenda.hora ag_hora,\n"+
					 "  agenda.numeroprontuario ag_user_lid,\n"+
					 "  agenda.confirmado ag_confirmado\n"+
					 "from (\n"+

					 "  --SLOTS\n"+
					 "  select \n"+
					 "    localprodoctor, \n"+
					 "    ua.usuario,\n"+
					 "    d.dia,\n"+
					 "    ua.diasemana,\n"+
					 "    ua.hora_inicio,\n"+
					 "    ua.hora_fim,\n"+
					 "    ua.duracao,\n"+
					 "    generate_series(\n"+
					 "      d.dia + ua.hora_inicio::interval,\n"+
					 "      d.dia + ua.hora_fim::interval - ua.duracao::time, \n"+
					 "      ua.duracao::time) slot\n"+
					 "  from \n"+
					 "    ( SELECT \n"+
					 "        generate_series(\n"+
					 "        date_trunc('day', (now()::timestamp - interval '14 DAY')),\n"+
					 "        date_trunc('day', (now()::timestamp + interval '14 DAY')),\n"+
					 "          '1 day'::interval) as dia\n"+
					 "    ) d\n"+
					 "    inner join ( \n"+
					 "      SELECT \n"+
					 "        localprodoctor,\n"+
					 "        usuario as usuario,\n"+
					 "        unnest(array[1,1,1,2,2,2,3,3,3,4,4,4,5,5,5,6,6,6,7,7,7]) AS diasemana,\n"+
					 "        unnest(array[\n"+
					 "          agendainicio_1_1,agendainicio_1_2,agendainicio_1_3,agendainicio_2_1,agendainicio_2_2,agendainicio_2_3,\n"+
					 "          agendainicio_3_1,agendainicio_3_2,agendainicio_3_3,agendainicio_4_1,agendainicio_4_2,agendainicio_4_3,\n"+
					 "          agendainicio_5_1,agendainicio_5_2,agendainicio_5_3,agendainicio_6_1,agendainicio_6_2,agendainicio_6_3,\n"+
					 "          agendainicio_7_1,agendainicio_7_2,agendainicio_7_3]) hora_inicio,\n"+
					 "        unnest(array[\n"+
					 "          agendafim_1_1,agendafim_1_2,agendafim_1_3,agendafim_2_1,agendafim_2_2,agendafim_2_3,\n"+
					 "          agendafim_3_1,agendafim_3_2,agendafim_3_3,agendafim_4_1,agendafim_4_2,agendafim_4_3,\n"+
					 "          agendafim_5_1,agendafim_5_2,agendafim_5_3,agendafim_6_1,agendafim_6_2,agendafim_6_3,\n"+
					 "          agendafim_7_1,agendafim_7_2,agendafim_7_3]) hora_fim,\n"+
					 "        unnest(array[\n"+
					 "          agendaduracao_1_1,agendaduracao_1_2,agendaduracao_1_3,agendaduracao_2_1,agendaduracao_2_2,agendaduracao_2_3,\n"+
					 "          agendaduracao_3_1,agendaduracao_3_2,agendaduracao_3_3,agendaduracao_4_1,agendaduracao_4_2,agendaduracao_4_3,\n"+
					 "          agendaduracao_5_1,agendaduracao_5_2,agendaduracao_5_3,agendaduracao_6_1,agendaduracao_6_2,agendaduracao_6_3,\n"+
					 "          agendaduracao_7_1,agendaduracao_7_2,agendaduracao_7_3]) duracao \n"+
					 "      FROM t_locaisprodoctorusuarios \n"+
					 "      WHERE \n"+
					 "\t\t (COALESCE(disponivel,0) = 1) \n"+
					 "        and ATIVARAGENDACONSULTAS = 1 \n";

					// This '?' is the first placeholder in the statement. Its value must be added
					// to sqlParams here, before any later placeholder, because the parameters are
					// bound strictly in list order.
					if ( ! Get_activity_lid.isEmpty() ) {
						sql = sql+
						"        and t_locaisprodoctorusuarios.usuario IN ( \n"+
						"          select u11.codigo  \n"+
						"          from  \n"+
						"           t_usuarios u11 \n"+
						"           left join t_usuariosgruposprocedimentos ugp11 on ugp11.usuario = u11.codigo \n"+
						"           left join t_procedimentosmedicos         pm11 on (COALESCE(pm11.INATIVO,0) = 0) and pm11.grupoautorizadoexecutar = ugp11.grupoprocedimento \n"+
						"           left join t_tabelasprocedimentos         tp11 on tp11.codigo   = pm11.tabela  \n"+
						"           where  \n"+
						"             (    coalesce(u11.verificarprocedimentos,0) = 0  \n"+
						"                  or pm11.grupoautorizadoexecutar = ugp11.grupoprocedimento  \n"+
						"             ) \n"+
						"             and concat (tp11.codigo,'_',pm11.codigo) = ? \n"+
						"        ) \n";
						sqlParams.add(Get_activity_lid);
					}
					
					 // The ON clause drops any schedule period whose start, end or duration is
					 // empty. It also compares diasemana with the ISO weekday plus one, so a
					 // Monday (isodow 1) matches diasemana 2.
					 sql = sql+
					 "    ) ua on coalesce(ua.hora_inicio,'') <> ''  \n"+
					 "        and coalesce(ua.hora_fim,'') <> ''  \n"+
					 "        and coalesce(ua.duracao,'') <> ''  \n"+
					 "        and ua.diasemana = extract( isodow from d.dia )+1 \n"+
					 "  ) slots\n"+
					 "  --MAIN\n"+
					 "  inner join t_usuarios                     u on u.codigo    = slots.usuario and (COALESCE(u.INATIVO,0) = 0) \n"+
					 "  inner join t_locaisprodoctorusuarios     uu on uu.localprodoctor = slots.localprodoctor and uu.usuario  = slots.usuario and uu.ATIVARAGENDACONSULTAS = 1 \n"+
					 "  inner join t_usuariosconvenios           uc on uc.usuario  = u.codigo and uc.numerocontrato is not null\n"+
					 "  -- inner join t_conveniosprocedimentos      cp on cp.convenio = uc.convenio\n"+
					 "  inner join t_procedimentosmedicos        pm on /* pm.codigo = cp.codigo and pm.tabela = cp.tabela  and */ (COALESCE(pm.INATIVO,0) = 0) \n"+
					 "  inner join t_tabelasprocedimentos        tp on tp.codigo   = pm.tabela \n"+
					 "  left join t_gruposprocedimentosautorizadosexecutar gpm on gpm.codigo  = pm.grupoautorizadoexecutar \n"+
					 "  inner join t_convenios                    c on c.codigo    = uc.convenio and (COALESCE(c.INATIVO,0) = 0)  \n"+
					 "  inner join t_usuariosgruposusuarios     ugu on ugu.localprodoctor = slots.localprodoctor and ugu.usuario = u.codigo\n"+
					 "  inner join t_gruposusuarios              gu on gu.codigo   = ugu.grupousuarios  \n"+
					 "  --AGENDA\n"+
					 "  left join (\n"+
					 "    SELECT \n"+
					 "      localprodoctor, \n"+
					 "      usuario,\n"+
					 "      convenio,\n"+
					 "      tabela,\n"+
					 "      codigoprocprincipal,\n"+
					 "      data,\n"+
					 "      hora,\n"+
					 "      numeroprontuario,\n"+
					 "      confirmado\n"+
					 "      from t_agendaconsultas \n"+
					 "  ) agenda on \n "+
					 "          agenda.localprodoctor = slots.localprodoctor \n"+
					 "          and agenda.data = slots.slot::date\n"+
					 "          -- and agenda.activity_proc_lid = pm.codigo\n"+
					 "          -- and activity_table_lid = pm.tabela\n"+
					 "          and ( (agenda.data + agenda.hora::interval) >= slots.slot and \n"+
					 "                (agenda.data + agenda.hora::interval) < slots.slot + duracao::interval )\n"+
					 "          and agenda.usuario = slots.usuario\n"+
					 "where 1=1 \n";

					 // Parametros Convenio
					 sql = sql+ ( !JsonObjMethodParameters.get("convenio").equals("") ? 
						 " and ( c.codigo IN ("+JsonObjMethodParameters.get("convenio").toString()+") or '"+
								 JsonObjMethodParameters.get("convenio")+"' = '0' )"+" \n" : "" ) ;
					
						 // Parametros grupousuarios
					 sql = sql+ ( !JsonObjMethodParameters.get("grupousuarios").equals("") ? 
						 " and ( ugu.grupousuarios IN ("+JsonObjMethodParameters.get("grupousuarios").toString()+") or '"+
								 JsonObjMethodParameters.get("grupousuarios").toString()+"' = '0' )"+" \n" : "" ) ;
						 
					// Filtro activity_lid
					sql = sql+
						(!Get_activity_lid.isEmpty() ? 
					 	 "    and concat (tp.codigo,'_',pm.codigo) = ?  \n": "");
					// activity_lid fills a second placeholder in the outer WHERE clause, so the
					// same value appears twice in sqlParams when it is set.
					if ( ! Get_activity_lid.isEmpty() ) {
						sqlParams.add(Get_activity_lid);
					}
						
					// Filtro resource_lid
					sql = sql+
						(!Get_resource_lid.isEmpty() ? 
					 	 "    and slots.usuario = "+Get_resource_lid+"  \n": "");
					
					// Filtro insurance_lid
					sql = sql+
						(!Get_insurance_lid.isEmpty() ? 
					 	 "    and c.codigo = "+Get_insurance_lid+"  \n": "");
					
					// Filtro location_lid
					sql = sql+
						(!Get_location_lid.isEmpty() ? 
					 	 "    and slots.localprodoctor = "+Get_location_lid+" \n": "");
						
					// FILTRO RANGE DATAS
					// ava_start_day
					sql = sql+
						(!Get_ava_start_day.isEmpty() ? 
					 	 "    and slots.slot >= ?::date + ?::interval \n" : "" );
					// Each day filter adds two placeholders, the date and the time, and they are
					// pushed in that order. The dates must parse as SQL dates in the server's date
					// style, since they are cast with ::date.
					if ( ! Get_ava_start_day.isEmpty() ) {
						sqlParams.add(Get_ava_start_day);
						// An empty start time defaults to "00:01", so a slot that starts exactly
						// at midnight on ava_start_day is excluded.
						sqlParams.add(Get_ava_start_time.isEmpty()?"00:01":Get_ava_start_time);
					}
					
					// ava_end_day
					sql = sql+
						(!Get_ava_end_day.isEmpty() ? 
					 	 "    and slots.slot <= ?::date + ?::interval \n" : "" );
					if ( ! Get_ava_end_day.isEmpty() ) {
						sqlParams.add(Get_ava_end_day);
						// An empty end time defaults to "23:59", and the comparison is <=, so a
						// slot starting at 23:59 is still included.
						sqlParams.add(Get_ava_end_time.isEmpty()?"23:59":Get_ava_end_time);
					}
					
					// ava_min_time
					sql = sql+
						(!Get_ava_min_time.isEmpty() ? 
					 	 "    and slots.slot >= slots.dia::date + ?::time \n": "");
					// The min and max times compare each slot against its own day, so together
					// they form a daily time window across the whole date range.
					if ( ! Get_ava_min_time.isEmpty() ) {
						sqlParams.add(Get_ava_min_time);
					}
					
					// ava_max_time
					sql = sql+
						(!Get_ava_max_time.isEmpty() ? 
					 	 "    and slots.slot <= slots.dia::date + ?::time \n": "");
					if ( ! Get_ava_max_time.isEmpty() ) {
						sqlParams.add(Get_ava_max_time);
					}
					
					// Filtro user_lid
					sql = sql+
						(!Get_user_lid.isEmpty() ? 
					 	 "    and agenda.numeroprontuario = "+Get_user_lid+" \n": "");
					
					
					// Agendamentaos e reservas
					sql = sql+
					 "    and agenda.data is null \n";
					 					 
				  // Feriados
				  sql = sql+
				   "    -- Feriados\n"+
				   "    and not exists (\n"+
				   "      SELECT \n"+
				   "        F.DATA\n"+
				   "      FROM T_FERIADOS F \n"+
				   "      WHERE \n"+
				   "      (F.PAIS = (SELECT PAIS FROM T_EMPRESAS WHERE CODIGO = 1)) \n"+
				   "      AND (F.UF = -1 OR F.UF = (SELECT UF FROM T_EMPRESAS WHERE CODIGO = 1)) \n"+
				   "      AND (F.CIDADE = -1 OR F.CIDADE = (SELECT CIDADE FROM T_EMPRESAS WHERE CODIGO = 1)) \n"+
				   "      AND F.INATIVO = 0\n"+
				   "      AND F.DATA = to_char(slots.slot,'DD/MM/YYYY')::date\n"+
				   "    )\n";
	
				  // Horarios Bloqueados
				  sql = sql+
				   "    -- Horarios Bloqueados\n"+
				   "    and not exists (\n"+
				   "     SELECT COALESCE(HB.MOTIVO, '') \n"+
				   "     FROM T_HORARIOSBLOQUEADOS HB \n"+
				   "     WHERE HB.USUARIO = slots.usuario\n"+
				   "     AND HB.DATA = to_char(slots.slot,'DD/MM/YYYY')::date\n"+
				   "     AND ( (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_1, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_1, '00:00')) \n"+
				   "        OR (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_2, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_2, '00:00')) \n"+
				   "        OR (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_3, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_3, '00:00')) \n"+
				   "        OR (to_char(slots.slot,'HH24:MI') >= COALESCE(HB.INICIO_4, '00:00') AND to_char(slots.slot,'HH24:MI') < COALESCE(HB.FIM_4, '00:00'))\n"+
				   "     )\n"+
				   "     and COALESCE(HB.MOTIVO, '') is not null\n"+
				   "    )\n";
					
  				// Localprodoctor
  				// usuario
  				// Tabela e procedimento
  				// Convenio
				sql = sql+
					" -- filtro convenio / medico \n"+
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
			
					// IF filtro
 					sql = sql+ ( !JsonObjClassParameters.get("empresa").equals("") ? 
		 						 " and ( e0.codigo IN ("+JsonObjClassParameters.get("empresa").toString()+") or '"+
		 							 JsonObjClassParameters.get("empresa")+"' = '0' )"+" \n" : "" ) ;
 					
					// Filtro location_lid
					sql = sql+
						(!Get_location_lid.isEmpty() ? 
					 	 "     and ec0.localprodoctor = "+Get_location_lid+" \n": "");
					
					// Parametros Convenio
					 sql = sql+ ( !JsonObjMethodParameters.get("convenio").equals("") ? 
							 "        and ( c0.codigo IN ("+JsonObjMethodParameters.get("convenio").toString()+") or '"+
							 JsonObjMethodParameters.get("convenio").toString()+"' = '0' )"+" \n" : "" ) ;

					// Filtro insurance_lid
					sql = sql +
							(!Get_insurance_lid.isEmpty() ? 
							 "        and c0.codigo = "+Get_insurance_lid+" \n": "");
			
					// VALIDACAOEXECUCAO selects the rule. With 0, any active procedure in the
					// insurer's table is allowed. With 1, only procedures listed in
					// T_CONVENIOSEXECUCAO are allowed. With 2, procedures in the table are allowed
					// unless they are listed there.
					sql = sql+
					"        -- apenas para filtro convenio  \n"+
					"              \n"+
					"        and ( ( c0.VALIDACAOEXECUCAO = 0 and pm0.codigo is not null ) or       -- sem restricao no cadastro do convenio\n"+
					"              ( c0.VALIDACAOEXECUCAO = 1 and ce1.procedimento is not null ) or -- permissao no cadastro do convenio\n"+
					"              ( c0.VALIDACAOEXECUCAO = 2 and pm0.codigo is not null and ce2.procedimento is null  ) )     -- bloqueio no cadastro do convenio\n"+
					"        \n"+
					
					"        -- apenas para filtro medico\n"+
 					(!Get_resource_lid.isEmpty() ?
					"         and c0.codigo in ( select uc.convenio \n"+
					"                             from t_usuariosconvenios uc \n"+
					"                             left join t_usuarios us on us.codigo = uc.usuario and (COALESCE(us.INATIVO,0) = 0)\n"+
					"                             left join t_locaisprodoctorusuarios uu on uu.usuario = uc.usuario and \n"+ 
               		"                                uu.ATIVARAGENDACONSULTAS = 1 \n"+
					"                             where \n"+
					"                                uc.usuario = "+Get_resource_lid+"\n"+
					"                                and uc.numerocontrato is not null "+

					// IF filtro
 					 (!JsonObjClassParameters.get("empresa").equals("") ? 
		 		 		 " and ( uu.localprodoctor IN ("+JsonObjClassParameters.get("empresa").toString()+") or '"+
		 		 				 JsonObjClassParameters.get("empresa")+"' = '0' )"+" \n" : "" )+"\n"+

					// Filtro location_lid
					(!Get_location_lid.isEmpty() ? 
					 "     and uu.localprodoctor = "+Get_location_lid+" \n": "")+"\n"+
				 
					 ") \n": "")+
					 "        -- apenas para filtro medico\n"+
					 "  ) -- exists      \n"+
					  " -- filtro convenio / medico\n";

				   // Limitar procedimento por uuario
					sql = sql+ (!Get_resource_lid.isEmpty() ?
					 "  -- filtro Grupo Procedimento / medico\n"+
					 "  and exists ( \n"+
					 "    select 1 \n"+
					 "    from t_usuarios u3 \n"+
					 "    left join t_usuariosgruposprocedimentos ugp3 \n"+
					 "       on ugp3.usuario = u3.codigo \n"+
					 "      and ugp3.executar = '1'\n"+
					 "    where \n"+
					 "      u3.codigo = "+Get_resource_lid+" \n"+
					 "      and (    coalesce(u3.verificarprocedimentos,0) = 0 \n"+
					 "            or pm.grupoautorizadoexecutar = ugp3.grupoprocedimento \n"+
					 "          )\n"+
					 "    )\n"+
					 " -- filtro Grupo Procedimento / medico \n" : "");

					 // Rows are sorted by day and then by slot time, so the optional limit below
					 // keeps the earliest slots.
					 sql = sql+
				"    order by dia, slot \n";

			// Limit
			sql = sql+
				 (!JsonObjClassParameters.get("max_return").equals("") ? 
			      " limit "+JsonObjClassParameters.get("max_return").toString() : "")+"\n";

			System.out.println(sql);
			
			// JDBC placeholders are numbered from 1, so list item p is bound to placeholder p+1.
			// The number of entries in sqlParams must equal the number of '?' marks in the
			// statement.
			PreparedStatement statement = conn.prepareStatement(sql);
			for (int p = 0; p < sqlParams.size(); p++) {
				statement.setString(p + 1, sqlParams.get(p));
			}
			ResultSet rs = statement.executeQuery();
	
			/* RESULT */
			JSONArray rsJsonArr = new JSONArray();
			JSONObject rsJsonObject = new JSONObject();
			
			rsJsonArr = Rs2Json.convertToJSON(rs);
			
			// The rows have already been copied into rsJsonArr, so the result set can be closed
			// before the JSON is reshaped.
			rs.close();
			
			//*************************************************************************
			/* PROPRIE JSON RESULT */
			JSONArray resultData = new JSONArray();
			
			// RecordCount counts the rows left after the SQL limit, not all matching slots.
			int RecordCount = rsJsonArr.length();
			for (int i = 0; i < rsJsonArr.length(); i++) {
				
				rsJsonObject = rsJsonArr.getJSONObject(i);
				JSONObject resultSlots = new JSONObject();
		
				// The availability id joins the date, the start time without a colon, and the
				// resource into one string. For example, a slot on 05/03/yyyy at 08:30 for
				// resource 17 becomes "05/03/yyyy_0830_17".
				resultSlots.put("AVAILABILITY_LID", rsJsonObject.optString("slot_date")+"_"+rsJsonObject.optString("slot_start_time_a")+"_"+rsJsonObject.optString("resource_lid"));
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
			
			// Output
			outputJsonObjResult.put("result", "OK");
			outputJsonObjResult.put("return", resultData);
			outputJsonObjResult.put("msg", "RecordCount: "+RecordCount);
			

			conn.close();
			// The result JSON is hex-encoded by Tools.stringToHex. In debug mode, the readable
			// debug JSON is placed in front of the hex text with no separator between them.
			return (JsonObjValidateAccess.has("Debug") ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());

		} catch (NamingException ex) {
			// A naming failure means the data source could not be found. The debug object is
			// returned whether or not debugging was requested.
			outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
			System.out.println(outputJsonObjDebug.toString(4));
			System.err.println(ex);
			return (outputJsonObjDebug.toString(4));
		} catch (SQLException ex) {
			// An SQL failure returns the debug object, which holds the loaded parameters and the
			// filter report.
			outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
			System.out.println(outputJsonObjDebug.toString(4));
			System.err.println(ex);
			return (outputJsonObjDebug.toString(4));
		}

	}
	
}
