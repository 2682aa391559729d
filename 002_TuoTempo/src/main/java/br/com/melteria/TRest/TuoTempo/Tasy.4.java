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
import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("TuoTempo/Tasy")
@Resource(name = "jdbc/TRest_TuoTempo_Tasy")
public class Tasy {

	private static String ClassID = "TuoTempo.Tasy";

	@GET
	@Path("/getUsers")
	@Produces(MediaType.APPLICATION_JSON)
	public String getUsers(
		@DefaultValue("") @QueryParam("user_lid") String Get_user_lid, 
		@DefaultValue("") @QueryParam("user_id_number") String Get_user_id_number, 
		@DefaultValue("") @QueryParam("user_first_name") String Get_user_first_name, 
		@DefaultValue("") @QueryParam("user_date_of_birth") String Get_user_date_of_birth, 
		@DefaultValue("") @QueryParam("location_lid") String Get_location_lid, 
		@DefaultValue("") @QueryParam("insurance_lid") String Get_insurance_lid, 
		@DefaultValue("") @HeaderParam("authorization") String Head_authorization, 
		@DefaultValue("") @QueryParam("debug") String Get_debug) throws Exception {

        // The anonymous class reports its enclosing method, so MethodID always equals this
        // method's name and is used as the key for access checks and the method parameter file.
        String MethodID = new Object() {}.getClass().getEnclosingMethod().getName();

        // The decoded header must contain a colon; the text before the first one is the login and
        // the text after it, up to any second colon, is the password. Without a colon aux_auth[1]
        // throws.
        String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
		String[] aux_auth = decodedAuth.split(":");
		String Get_login = aux_auth[0];
		String Get_senha = aux_auth[1];

		// The request is rebuilt as JSON with auth, data and debug keys so that access validation
		// and filter checks read the same structure.
		JSONObject aux1_inputJsonObj = new JSONObject();
		JSONObject aux2_inputJsonObj = new JSONObject();
		aux2_inputJsonObj.put("login", Get_login);
		aux2_inputJsonObj.put("senha", Get_senha);
		aux1_inputJsonObj.put("auth", aux2_inputJsonObj);
		aux2_inputJsonObj = new JSONObject();

		aux2_inputJsonObj.put("user_lid", Get_user_lid);
		aux2_inputJsonObj.put("user_id_number", Get_user_id_number);
		aux2_inputJsonObj.put("user_first_name", Get_user_first_name);
		aux2_inputJsonObj.put("user_date_of_birth", Get_user_date_of_birth);
		aux2_inputJsonObj.put("location_lid", Get_location_lid);
		aux2_inputJsonObj.put("insurance_lid", Get_insurance_lid);
		aux1_inputJsonObj.put("data", aux2_inputJsonObj);
		aux1_inputJsonObj.put("debug", Get_debug);
		String inputJsonStr = aux1_inputJsonObj.toString();



		JSONObject outputJsonObjResult = new JSONObject();
		JSONObject JsonObjClassParameters = new JSONObject();
		JSONObject JsonObjMethodParameters = new JSONObject();
		JSONObject JsonObjValidateFilters = new JSONObject();
		JSONObject outputJsonObjDebug = new JSONObject();

		// Access is checked before any parameters are loaded or filters read, and an Error key
		// there ends the call with that object as the response.
		JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
		if (JsonObjValidateAccess.has("Error")) {
			return JsonObjValidateAccess.toString(4);
		}
		outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
		JSONObject inputJsonObj = new JSONObject(inputJsonStr);


		// The class parameter file must hold location_lid and max_return keys; get throws if
		// either is absent when the query is built.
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


		
		String aux_filter = null;
		String aux_filter_value = null;
		String aux_filter_name = null;
		JSONObject jData = inputJsonObj.getJSONObject("data");
		// Every filter is checked before any error is returned, so the response lists all invalid
		// fields, not just the first; an error here only sets the Error key and the checks go on.
		try {
			aux_filter_name = "user_lid";
			if (jData.get(aux_filter_name).toString().isEmpty() == false) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				// Removing every digit run leaves only the offending characters; an all-digit
				// value becomes empty and passes, while "12a" leaves "a" and is flagged.
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) { 
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name , "Invalid Characters");
				}
			} else { JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set"); }

			aux_filter_name = "user_id_number";
			if (jData.get(aux_filter_name).toString().isEmpty() == false) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) { 
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name , "Invalid Characters");
				}
			} else { JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set"); }

			aux_filter_name = "location_lid";
			if (jData.get(aux_filter_name).toString().isEmpty() == false) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) { 
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name , "Invalid Characters");
				}
			} else { JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set"); }

			aux_filter_name = "insurance_lid";
			if (jData.get(aux_filter_name).toString().isEmpty() == false) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) { 
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name , "Invalid Characters");
				}
			} else { JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set"); }

			aux_filter_name = "user_date_of_birth";
			if (jData.get(aux_filter_name).toString().isEmpty() == false) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				// Digits and slashes are stripped first, so only the characters are checked here;
				// a value like "31/02/2000" passes this step and is rejected by the date check
				// below.
				aux_filter = aux_filter_value.replaceAll("\\d+", "");
				aux_filter = aux_filter.replaceAll("\\/", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) { 
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name , "Invalid Characters");
				} else if (Tools.isDateValid(aux_filter_value, "dd/MM/yyyy") == false) {
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name , "Invalid Date");
				}
			} else { JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set"); }

			aux_filter_name = "user_first_name";
			if (jData.get(aux_filter_name).toString().isEmpty() == false) {
				aux_filter_value = jData.get(aux_filter_name).toString();
				// Stripping word characters keeps letters, digits and underscore; any space,
				// hyphen or accent left over is counted as invalid, so only single-word names
				// pass.
				aux_filter = aux_filter_value.replaceAll("\\w+", "");
				JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
				if (aux_filter.length() > 0 ) { 
					JsonObjValidateFilters.put("Error", "true");
					JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name , "Invalid Characters");
				}
			} else { JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set"); }			
		} catch (JSONException ex) { 
			JsonObjValidateFilters.put("Error", "true");
			JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, " ! ERROR VALIDANTING FILTER: " + aux_filter_name);
		}
		System.out.println(JsonObjValidateFilters.toString(4));
		if (JsonObjValidateFilters.has("Error")) {

			JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
			outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
			System.out.println(JsonObjValidateFilters.toString(4));
			// With the Debug flag from access validation, the whole debug object is returned,
			// which already contains the filter results.
			return (JsonObjValidateAccess.has("Debug") ?  outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4));
		}
		outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);

		
		try {
		Context initContext = new InitialContext();
		Context envContext  = (Context)initContext.lookup("java:comp/env");
		
		DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_Tasy");
		
		Connection conn = ds.getConnection();

		// The two CPF joins pick complement type 1 for email and landline and type 2 for the work
		// phone; the AP subquery can give several rows per person, one per distinct establishment
		// and insurance pair.
		String sql =
"SELECT " +
"\n" + 
"       nvl(pf.ie_perm_sms_email,0) USER_PRIVACY, " +
"\n" + 
"       regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), ' .*$', '') user_first_name, " +
"\n" + 
"       regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), '^([A-Z][[:alpha:]]+ )', '') user_second_name, " +
"\n" +
"       ap.cd_estabelecimento LOCATION_LID, " +
"\n" + 
"       pf.cd_pessoa_fisica USER_LID, " +
"\n" + 
"       '(' || pf.NR_DDD_CELULAR || ') ' ||pf.nr_telefone_celular USER_MOBILE_PHONE, " +
"\n" + 
"       cpfr.ds_email USER_EMAIL, " +
"\n" + 
"       '(' || cpfr.NR_DDD_TELEFONE || ') ' ||cpfr.nr_telefone USER_LANDLINE_PHONE, " +
"\n" + 
"       '' COMMUNICATION_PREFERENCES, " +
"\n" + 
"       pf.nr_cpf USER_ID_NUMBER, " +
"\n" + 
"       to_char(pf.dt_nascimento,'DD/MM/YYYY') USER_DATE_OF_BIRTH, " +
"\n" + 
"       pf.ie_sexo USER_GENDER, " +
"\n" + 
"       '' USER_PRIVACY_PROMOTIONS, " +
"\n" + 
"        '(' || cpfc.NR_DDD_TELEFONE || ') ' ||cpfc.nr_telefone USER_WORK_PHONE, " +
"\n" + 
"       ap.cd_convenio INSURANCE_LID, " +
"\n" + 
"       '' USER_THIRD_NAME " +
"\n" + 
"FROM tasy.PESSOA_FISICA PF" +
"\n" + 
"       LEFT JOIN tasy.COMPL_PESSOA_FISICA CPFR on cpfr.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfr.ie_tipo_complemento = 1 " +
"\n" + 
"       LEFT JOIN tasy.COMPL_PESSOA_FISICA CPFC on cpfc.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfc.ie_tipo_complemento = 2 " +
"\n" + 
"       LEFT JOIN (SELECT DISTINCT cd_estabelecimento,cd_convenio, cd_pessoa_fisica FROM " + 
"\n" + 
"            tasy.ATENDIMENTO_PACIENTE AP " +
"\n" + 
"            LEFT JOIN tasy.ATEND_CATEGORIA_CONVENIO ACC on acc.nr_atendimento = ap.nr_atendimento " +
"\n" + 
"       )AP on ap.cd_pessoa_fisica = pf.cd_pessoa_fisica " +
"\n" + 
"where 1=1 " +
"\n";
		List<String> sqlParams = new ArrayList<String>();
		// The configured location_lid list is spliced into the SQL as text, not bound; an empty
		// value adds no clause, and a value of '0' makes the OR true so every establishment
		// matches.
		sql +=
			(JsonObjClassParameters.get("location_lid").equals("")?"":" and ( ap.cd_estabelecimento IN (" + JsonObjClassParameters.get("location_lid").toString() + ") or '" + JsonObjClassParameters.get("location_lid").toString() + "' = '0' ) \n" );
		if (!Get_user_lid.isEmpty()) {
			sql += "    and pf.cd_pessoa_fisica  = ? \n";
			sqlParams.add(Get_user_lid);
		}
		if (!Get_user_id_number.isEmpty()) {
			sql += "    and pf.nr_cpf  = ? \n";
			sqlParams.add(Get_user_id_number);
		}
		if (!Get_location_lid.isEmpty()) {
			sql += "    and ap.cd_estabelecimento = ?  \n";
			sqlParams.add(Get_location_lid);
		}
		if (!Get_insurance_lid.isEmpty()) {
			sql += "    and ap.cd_convenio = ?  \n";
			sqlParams.add(Get_insurance_lid);
		}
		if (!Get_user_first_name.isEmpty()) {
			// This repeats the first-name expression from the SELECT list, so the filter compares
			// against the same first word that is returned; upper on both sides makes it
			// case-insensitive.
			sql += "    and upper(regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), ' .*$', '')) = upper(?) \n";
			sqlParams.add(Get_user_first_name);
		}
		if (!Get_user_date_of_birth.isEmpty()) {
			// trunc drops any time part of the stored birth date so it compares equal to the
			// day-only value parsed from the dd/MM/yyyy text.
			sql += "    and trunc(pf.dt_nascimento) = to_date(?,'DD/MM/YYYY') \n";
			sqlParams.add(Get_user_date_of_birth);
		}
		// The row cap from the class parameters is appended last, after all bound filters, so it
		// limits the filtered rows; an empty value means no cap.
		sql +=
			(JsonObjClassParameters.get("max_return").equals("")?"":" and rownum <= " + JsonObjClassParameters.get("max_return").toString() + "" ) +
			"\n" +
			"";
		System.out.println(sql);
		PreparedStatement statement = conn.prepareStatement(sql);
		// Placeholders are numbered from 1 in the order the filters were appended above, so
		// sqlParams must be filled in that same order.
		for (int p = 0; p < sqlParams.size(); p++) {
			statement.setString(p + 1, sqlParams.get(p));
		}
		ResultSet rs = statement.executeQuery();

		JSONArray rsJsonArr = new JSONArray();
		JSONObject rsJsonObject = new JSONObject();
		rsJsonArr = Rs2Json.convertToJSON(rs);
		rs.close();


		JSONArray resultData  = new JSONArray();

		// RecordCount counts joined rows, so one person with several establishment or insurance
		// pairs counts more than once.
		int RecordCount = rsJsonArr.length();
		for(int i = 0; i < rsJsonArr.length(); i++){
			rsJsonObject = rsJsonArr.getJSONObject(i);

			JSONObject resultUsers = new JSONObject();

// Keys are read in lower case; optString gives an empty string for any column that is absent or
// null.
resultUsers.put("INSURANCE_LID", rsJsonObject.optString("insurance_lid")); 
resultUsers.put("LOCATION_LID", rsJsonObject.optString("location_lid")); 
resultUsers.put("USER_LID", rsJsonObject.optString("user_lid")); 
resultUsers.put("USER_FIRST_NAME", rsJsonObject.optString("user_first_name")); 
resultUsers.put("USER_SECOND_NAME", rsJsonObject.optString("user_second_name")); 
resultUsers.put("USER_THIRD_NAME", rsJsonObject.optString("user_third_name")); 
resultUsers.put("USER_ID_NUMBER", rsJsonObject.optString("user_id_number")); 
resultUsers.put("USER_LANDLINE_PHONE", rsJsonObject.optString("user_landline_phone")); 
resultUsers.put("USER_MOBILE_PHONE", rsJsonObject.optString("user_mobile_phone")); 
resultUsers.put("USER_WORK_PHONE", rsJsonObject.optString("user_work_phone")); 
resultUsers.put("USER_EMAIL", rsJsonObject.optString("user_email")); 
resultUsers.put("USER_DATE_OF_BIRTH", rsJsonObject.optString("user_date_of_birth")); 
resultUsers.put("USER_GENDER", rsJsonObject.optString("user_gender")); 
// These three values are fixed and do not come from the query, even though the SELECT also returns
// a column for USER_PRIVACY.
resultUsers.put("COMMUNICATION_PREFERENCES", "111"); 
resultUsers.put("USER_PRIVACY", "1"); 
resultUsers.put("USER_PRIVACY_PROMOTIONS", "1"); 
			resultData.put(resultUsers);
		}


		outputJsonObjResult.put("result", "OK");
		outputJsonObjResult.put("return", resultData);
		outputJsonObjResult.put("msg", "RecordCount: " + RecordCount + "");
		conn.close();
		System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
		// The success body is hex-encoded by Tools.stringToHex; in debug mode plain debug JSON is
		// placed in front of the hex text.
		return ((JsonObjValidateAccess.has("Debug") ?  outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString()));
	} catch (NamingException ex) {
		outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
		System.out.println(outputJsonObjDebug.toString(4));
		System.err.println(ex);
		outputJsonObjResult.put("result", "ERROR");
		outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");
		// Error replies use the same hex-encoded shape as success, with result ERROR and no return
		// array.
		return ((JsonObjValidateAccess.has("Debug") ?  outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString()));
	} catch (SQLException ex) {
		outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
		System.out.println(outputJsonObjDebug.toString(4));
		System.err.println(ex);
		outputJsonObjResult.put("result", "ERROR");
		outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT");
		return ((JsonObjValidateAccess.has("Debug") ?  outputJsonObjDebug.toString(4) : "" ) + Tools.stringToHex(outputJsonObjResult.toString()));
	}

  } 
}
