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

@Path("API/Prodoctor")
@Resource(name = "jdbc/TRest_TuoTempo_Prodoctor")
public class Prodoctor {

    private static String ClassID =  "TuoTempo.Prodoctor";

    /**
     * Get User
     *
     */
    @Path( "/getUsers" )
    @GET
    @Produces( MediaType.APPLICATION_JSON )
    public String getUsers(
        @DefaultValue( "" ) @QueryParam( "user_lid" )             String Get_user_lid,
        @DefaultValue( "" ) @QueryParam( "user_id_number" )       String Get_user_id_number,
        @DefaultValue( "" ) @QueryParam( "user_first_name" )      String Get_user_first_name,
        @DefaultValue( "" ) @QueryParam( "user_date_of_birth" )   String Get_user_date_of_birth,
        @DefaultValue( "" ) @QueryParam( "insurance_lid" )           String Get_insurance_lid,

        @DefaultValue( "" ) @HeaderParam( "authorization" )       String Head_authorization,
        @DefaultValue( "" ) @QueryParam( "debug" )                String Get_debug
        ) throws Exception {

        String MethodID =  new Object() {}.getClass().getEnclosingMethod().getName();  //"getUsers"

        // Decodificar valores do HEADER
        String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        String[] authParts = decodedAuth.split(":");

        String Get_login = authParts[0];
        String Get_senha = authParts[1];
        
        // -------- Converter para Objeto JSON -----------

        JSONObject aux1_inputJsonObj = new JSONObject();
        JSONObject aux2_inputJsonObj = new JSONObject();

        aux2_inputJsonObj.put( "login", Get_login );
        aux2_inputJsonObj.put( "senha", Get_senha );
        aux1_inputJsonObj.put( "auth", aux2_inputJsonObj );

        aux2_inputJsonObj = new JSONObject();
        aux2_inputJsonObj.put( "user_lid"              , Get_user_lid              );
        aux2_inputJsonObj.put( "user_id_number"        , Get_user_id_number        );
        aux2_inputJsonObj.put( "user_first_name"       , Get_user_first_name       );
        aux2_inputJsonObj.put( "user_date_of_birth"    , Get_user_date_of_birth    );
        aux2_inputJsonObj.put( "insurance_lid"         , Get_insurance_lid         );
        aux1_inputJsonObj.put( "data"                  , aux2_inputJsonObj         );
        
        aux1_inputJsonObj.put( "debug"                 , Get_debug                );
        String inputJsonStr = aux1_inputJsonObj.toString();

        JSONObject outputJsonObjResult          = new JSONObject();
        JSONObject JsonObjClassParameters       = new JSONObject();
        JSONObject JsonObjMethodParameters      = new JSONObject();
        JSONObject JsonObjValidateFilters       = new JSONObject();
        JSONObject outputJsonObjDebug           = new JSONObject();

        // -------- Check authentication & authorization -----------
        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, ClassID, MethodID));
        if (JsonObjValidateAccess.has("Error"))
            {
            return JsonObjValidateAccess.toString(4);
            }
        outputJsonObjDebug.put( "ValidateAccess" , JsonObjValidateAccess );

        JSONObject inputJsonObj = new JSONObject(inputJsonStr);



        // -------- Load parameters from file -----------
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID, "Class");
        outputJsonObjDebug.put( "ClassParameters" , JsonObjClassParameters );

        if (JsonObjClassParameters.has("Error"))
            {
            return JsonObjClassParameters.toString(4);
            }
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID, MethodID);
        outputJsonObjDebug.put( "MethodParameters" , JsonObjMethodParameters );

        if (JsonObjClassParameters.has("Error"))
            {
            System.out.println(JsonObjClassParameters.toString(4));
            return JsonObjClassParameters.toString(4);
            }
 
        String aux_filter = null;
        String aux_filter_value = null;
        String aux_filter_name = null;
        // **********************************************************************************************************
        // ******************************** BEGIN - MANDATORY SECTION OF CODE ***************************************
        // ****************************************(DO NOT CHANGE)***************************************************
        // --- Valida filtros de entrada (invalid characters) -----
        // ***************************************(MUST BE CHANGED)**************************************************
        JSONObject jData = inputJsonObj.getJSONObject("data");
        try {
            aux_filter_name = "user_lid";
            if (!(jData.get(aux_filter_name).toString().isEmpty())){
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put( "Filter " + aux_filter_name , aux_filter_value  );
                if (aux_filter.length()>0) {
                    JsonObjValidateFilters.put( "Error" , "true"  );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , "Invalid Characters" );
                    }
                } else {
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" ); 
                }

            aux_filter_name = "user_id_number";
            if (!(jData.get(aux_filter_name).toString().isEmpty())){
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put( "Filter " + aux_filter_name , aux_filter_value  );
                if (aux_filter.length()>0) {
                    JsonObjValidateFilters.put( "Error" , "true"  );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , "Invalid Characters" );
                    }
                } else {
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" ); 
                }

            aux_filter_name = "insurance_lid";
            if (!(jData.get(aux_filter_name).toString().isEmpty())){
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                JsonObjValidateFilters.put( "Filter " + aux_filter_name , aux_filter_value  );
                if (aux_filter.length()>0) {
                    JsonObjValidateFilters.put( "Error" , "true"  );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , "Invalid Characters" );
                    }
                } else {
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" ); 
                }

            aux_filter_name = "user_date_of_birth";
            if (!(jData.get(aux_filter_name).toString().isEmpty())){
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\d+","");
                aux_filter = aux_filter.replaceAll("\\/","");
                JsonObjValidateFilters.put( "Filter " + aux_filter_name , aux_filter_value  );
                if (aux_filter.length()>0) {
                    JsonObjValidateFilters.put( "Error" , "true"  );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , "Invalid Characters" );
                    } else {
                        if (!(Tools.isDateValid(aux_filter_value, "dd/MM/yyyy"))) {
                                JsonObjValidateFilters.put( "Error" , "true"  );
                                JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , "Invalid Date" );
                            }
                        }
                } else {
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" ); 
                }

            aux_filter_name = "user_first_name";
            if (!(jData.get(aux_filter_name).toString().isEmpty())){
                aux_filter_value = jData.get(aux_filter_name).toString();
                aux_filter = aux_filter_value.replaceAll("\\w+","");
                JsonObjValidateFilters.put( "Filter " + aux_filter_name , aux_filter_value  );
                if (aux_filter.length()>0) {
                    JsonObjValidateFilters.put( "Error" , "true"  );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , "Invalid Characters" );
                    }
                } else {
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name, "Not Set" ); 
                }
        } catch (JSONException ex) {
                    JsonObjValidateFilters.put( "Error" , "true"  );
                    JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , " ! ERROR VALIDANTING FILTER: " + aux_filter_name );
        }
        System.out.println(JsonObjValidateFilters.toString(4));

        if (JsonObjValidateFilters.has("Error"))
            {
            JsonObjValidateFilters.put( "Validate Filters" , " ! ERROR VALIDANTING FILTERS" );
            outputJsonObjDebug.put( "ValidateFilters" , JsonObjValidateFilters );
            System.out.println(JsonObjValidateFilters.toString(4));
            return JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): JsonObjValidateFilters.toString(4);
        } else {
            outputJsonObjDebug.put( "ValidateFilters" , JsonObjValidateFilters );
        }
        // ****************************************(DO NOT CHANGE)***************************************************
        // ******************************* END - MANDATORY SECTION OF CODE ******************************************
        // **********************************************************************************************************

        // --------  CODE FROM HERE ----------------------------

        try {
            Context initContext = new InitialContext();
            Context envContext = (Context) initContext.lookup("java:comp/env");
            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_TuoTempo_Prodoctor");
            Connection conn = ds.getConnection();
            Statement statement = conn.createStatement();

            // ***************************************(MUST BE CHANGED)**************************************************
            String sql  = "";
            sql += "select \n";
            sql += "  p.codigo,\n";
            sql += "  regexp_replace(p.nome, ' .*$', '') first_name,\n";
            sql += "  regexp_replace(p.nome, '^([A-Z][[:alpha:]]+ )', '') second_name,\n";
            sql += "  to_char(p.datanascimento,'DD/MM/YYYY') datanascimento,\n";
            sql += "  p.inativo,\n";
            sql += "  p.r_complemento,\n";
            sql += "  p.r_bairro,\n";
            sql += "  p.r_cidade,\n";
            sql += "  r_ic.nome nome_cidade,\n";
            sql += "  p.r_uf,\n";
            sql += "  r_ie.sigla sigla_uf,\n";
            sql += "  p.r_pais,\n";
            sql += "  r_ip.nome nome_pais,\n";
            sql += "  p.r_cep,\n";
            sql += "  r_t3tl.nome || ' ' || p.r_logradouro || ', ' || p.r_numero endereco,\n";
            sql += "trim( concat(\n";
            sql += "  (case when p.tipotelefone_1 = 2 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_2 = 2 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_3 = 2 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_4 = 2 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n"; 
            sql += "  ) ) telefonecelular,\n";
            sql += "trim( concat(\n";
            sql += "  (case when p.tipotelefone_1 = 3 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_2 = 3 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_3 = 3 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_4 = 3 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n"; 
            sql += "  ) ) telefonecomercial,\n";
            sql += "trim( concat(\n";
            sql += "  (case when p.tipotelefone_1 = 13 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_2 = 13 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_3 = 13 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n";
            sql += "  (case when p.tipotelefone_4 = 13 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n"; 
            sql += "  ) ) telefoneprincipal,\n";
            sql += "  p.correioeletronico,\n";
            sql += "  p.profissao,\n";
            sql += "  pf.nome nome_profissao,\n";
            sql += "  p.sexo,\n";
            sql += "  sd_sexo.nome nome_sexo,\n";
            sql += "  left(sd_sexo.nome,1) sigla_sexo,\n";
            sql += "  p.cor,\n";
            sql += "  sd_cor.nome nome_cor,\n";
            sql += "  p.estadocivil,\n";
            sql += "  sd_estc.nome nome_estadocivil,\n";
            sql += "  regexp_replace(identidade, '\\D', '', 'g') identidade,\n";
            sql += "  regexp_replace(cpf, '\\D', '', 'g') cpf,\n";
            sql += "  p.conveniopadrao,\n";
            sql += "  cpa.nome nome_conveniopadrao,\n";
            sql += "  pc.convenio, \n";
            sql += "  c.nome nome_convenio, \n";
            sql += "  p.observacoes,\n";
            sql += "  p.cartaonacionalsaude,\n";
            sql += "  p.responsavellegal,\n";
            sql += "  sd_resp.nome nome_responsavellegal,\n";
            sql += "  sms,  e.codigo codigo_empresa \n";
            sql += "from t_pacientes p\n";
            sql += "  left join tiss3_tipologradouro r_t3tl on r_t3tl.codigo = p.r_tipologradouro\n";
            sql += "  left join ibge_cidades r_ic on r_ic.codigo = p.r_cidade\n";
            sql += "  left join ibge_estados r_ie on r_ie.codigo = p.r_uf\n";
            sql += "  left join ibge_paises  r_ip on r_ip.codigo = p.r_pais\n";
            sql += "  left join t_convenios cpa   on cpa.codigo = p.conveniopadrao\n";
            sql += "  left join ( SELECT codigo as paciente, \n";
            sql += "                --unnest(array['convenio_1','convenio_2','convenio_3']) AS colname, \n";
            sql += "                unnest(array[convenio_1, convenio_2, convenio_3]) AS convenio \n";
            sql += "              FROM t_pacientes ) pc on pc.paciente = p.codigo and pc.convenio is not null \n";
            sql += "  left join t_convenios c     on c.codigo   = pc.convenio \n";
            sql += "  left join tiss3_tipologradouro c_t3tl on c_t3tl.codigo = p.c_tipologradouro \n";
            sql += "  left join ibge_cidades c_ic on c_ic.codigo = p.c_cidade \n";
            sql += "  left join ibge_estados c_ie on c_ie.codigo = p.c_uf \n";
            sql += "  left join ibge_paises  c_ip on c_ip.codigo = p.c_pais \n";
            sql += "  left join t_profissoes pf   on pf.codigo = p.profissao \n";
            sql += "  left join sys_dominios sd_sexo on sd_sexo.tipo = 2  and sd_sexo.codigo = p.sexo \n";
            sql += "  left join sys_dominios sd_cor  on sd_cor.tipo  = 3  and sd_cor.codigo  = p.cor \n";
            sql += "  left join sys_dominios sd_estc on sd_estc.tipo = 4  and sd_estc.codigo = p.estadocivil \n";
            sql += "  left join sys_dominios sd_esco on sd_esco.tipo = 6  and sd_esco.codigo = p.escolaridade \n";
            sql += "  left join sys_dominios sd_resp on sd_resp.tipo = 20 and sd_resp.codigo = p.responsavellegal \n";
            sql += "  left join t_empresas e on 1=1 \n";
            sql += "where 1=1 \n";
            sql += (!(JsonObjClassParameters.get("empresa").equals("")))? " and ( e.codigo IN (" + JsonObjClassParameters.get("empresa").toString() +  ") or '" + JsonObjClassParameters.get("empresa").toString() +  "' = '0' ) \n":"";
            sql += (!(Get_user_lid.isEmpty()))               ? "    and p.codigo  =  "  + Get_user_lid                       + "  \n"   :"";
            sql += (!(Get_user_id_number.isEmpty()))         ? "    and regexp_replace(cpf, '\\D', '', 'g')  = '" + Get_user_id_number  + "' \n"   :"";
            sql += (!(Get_insurance_lid.isEmpty()))          ? "    and " + Get_insurance_lid + " IN (p.convenio_1,p.convenio_2,p.convenio_3) \n"        :"";
            sql += (!(Get_insurance_lid.isEmpty()))          ? "    and convenio = " + Get_insurance_lid + " \n"        :"";
            sql += (!(Get_user_first_name.isEmpty()))        ? "    and upper(regexp_replace(p.nome, ' .*$', '')) = upper('" + Get_user_first_name + "') \n" :"";
            sql += (!(Get_user_date_of_birth.isEmpty()))     ? "    and datanascimento = '"   + Get_user_date_of_birth + "'::date \n"                        :"";
            sql += (!(JsonObjClassParameters.get("max_return").equals("")))? " limit " + JsonObjClassParameters.get("max_return").toString() :"";
            sql += "\n";
            // ****************************************(DO NOT CHANGE)***************************************************
            // ******************************** BEGIN - MANDATORY SECTION OF CODE ***************************************
            // ***************************************(MUST BE CHANGED)**************************************************
            
            System.out.println(sql);
            ResultSet rs=statement.executeQuery(sql);

            // ****************************************(DO NOT CHANGE)***************************************************
            // ******************************** BEGIN - MANDATORY SECTION OF CODE ***************************************
            // **********************************************************************************************************

            // Convert rs to array of JSON objects
            JSONArray rsJsonArr     = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();
            rsJsonArr = Rs2Json.convertToJSON(rs);
            rs.close();

            // ****************************************(DO NOT CHANGE)***************************************************
            // ******************************* END - MANDATORY SECTION OF CODE ******************************************
            // **********************************************************************************************************



            // ***************************************(MUST BE CHANGED)**************************************************
            JSONArray resultData = new JSONArray();
            int RecordCount = rsJsonArr.length();

            for (int i = 0 ; i < rsJsonArr.length() ; i++) {
                rsJsonObject = rsJsonArr.getJSONObject(i);
                JSONObject resultUsers = new JSONObject();
                resultUsers.put( "INSURANCE_LID"            , rsJsonObject.optString( "convenio"              ) );
                resultUsers.put( "LOCATION_LID"             , rsJsonObject.optString( "codigo_empresa"        ) );
                resultUsers.put( "USER_LID"                 , rsJsonObject.optString( "codigo"                ) );
                resultUsers.put( "USER_FIRST_NAME"          , rsJsonObject.optString( "first_name"            ) );
                resultUsers.put( "USER_SECOND_NAME"         , rsJsonObject.optString( "second_name"           ) );
                resultUsers.put( "USER_THIRD_NAME"          , rsJsonObject.optString( ""                      ) );
                resultUsers.put( "USER_ID_NUMBER"           , rsJsonObject.optString( "cpf"                   ) );
                resultUsers.put( "USER_LANDLINE_PHONE"      , rsJsonObject.optString( "telefoneprincipal"     ) );
                resultUsers.put( "USER_MOBILE_PHONE"        , rsJsonObject.optString( "telefonecelular"       ) );
                resultUsers.put( "USER_WORK_PHONE"          , rsJsonObject.optString( "telefonecomercial"     ) );
                resultUsers.put( "USER_EMAIL"               , rsJsonObject.optString( "correioeletronico"     ) );
                resultUsers.put( "USER_DATE_OF_BIRTH"       , rsJsonObject.optString( "datanascimento"        ) );
                resultUsers.put( "USER_GENDER"              , rsJsonObject.optString( "sigla_sexo"            ) );
                resultUsers.put( "COMMUNICATION_PREFERENCES", rsJsonObject.optString( ""                      ) );
                resultUsers.put( "USER_PRIVACY"             , rsJsonObject.optString( ""                      ) );
                resultUsers.put( "USER_PRIVACY_PROMOTIONS"  , rsJsonObject.optString( ""                      ) );
                resultData.put(resultUsers);
                }

            // ****************************************(DO NOT CHANGE)***************************************************
            // ******************************** BEGIN - MANDATORY SECTION OF CODE ***************************************
            // **********************************************************************************************************
            outputJsonObjResult.put( "result" , "OK" );
            outputJsonObjResult.put( "return" , resultData );
            outputJsonObjResult.put( "msg" , "RecordCount: " + RecordCount );

            conn.close();
            System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
            return ((JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): "")) + Tools.stringToHex(outputJsonObjResult.toString());
        } catch (NamingException ex) {
            outputJsonObjDebug.put( "Query Result" , " ! ERROR PREPARING TO QUERY" );
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            outputJsonObjResult.put( "result" , "ERROR" );
            outputJsonObjResult.put( "msg" , "Query Result : ! ERROR PREPARING TO QUERY" );
            return ((JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): "")) + Tools.stringToHex(outputJsonObjResult.toString());
        } catch (SQLException ex) {
            outputJsonObjDebug.put( "Query Result" , " ! ERROR QUERYING RESULT" );
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);
            outputJsonObjResult.put( "result" , "ERROR" );
            outputJsonObjResult.put( "msg" , "Query Result : ! ERROR QUERYING RESULT" );
            return ((JsonObjValidateAccess.has("Debug")? outputJsonObjDebug.toString(4): "")) + Tools.stringToHex(outputJsonObjResult.toString());
        }
        }

}
