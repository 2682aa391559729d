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

@Path("API/ProdoctorCorp")

@Resource(name = "jdbc/TRest_TuoTempo_ProdoctorCorp")
public class ProdoctorCorp {
 
	private static String ClassID = "TuoTempo.ProdoctorCorp";

	
	

    /**
     * 
     * get for Users Query
     * 
     * @param Get_user_lid			            optional QueryParam  - digits only
     * @param Get_user_id_number 	            optional QueryParam  - digits only
     * @param Get_user_first_name 	            optional QueryParam  - word characters only
     * @param Get_user_date_of_birth            optional QueryParam  - dd/MM/yyyy
     * @param Get_insurance_lid                 optional QueryParam  - digits only
     * @param Head_authorization                Basic authorization header
     * @param Get_debug                         optional QueryParam
     */
	
	@Path("/getUsers")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	
	public String getUsers(@QueryParam("user_lid")              @DefaultValue("")  String Get_user_lid,
			               @QueryParam("user_id_number")        @DefaultValue("")  String Get_user_id_number,
			               @QueryParam("user_first_name")       @DefaultValue("")  String Get_user_first_name,
			               @QueryParam("user_date_of_birth")    @DefaultValue("")  String Get_user_date_of_birth,
			               @QueryParam("insurance_lid")         @DefaultValue("")  String Get_insurance_lid,
	                       @HeaderParam("authorization")        @DefaultValue("")  String Head_authorization,
			               @QueryParam("debug")                 @DefaultValue("")  String Get_debug) throws Exception {
		
    
        
        
        /*--- BEGIN COMMON BLOCK (EXPECT TO NOT CHANGE) ---*/ 

        //Name of this method, used to validate access and load its parameters
        String MethodID = new Object(){}.getClass().getEnclosingMethod().getName();
        
        //Get authentication
        String decodedAuth = Authenticate.DecodeBasicAuth(Head_authorization);
        String[] authParts = decodedAuth.split(":");
        String Get_login = authParts[0];
        String Get_senha = authParts[1];
        
        //Create Input JSON  {"auth": {...}, "data": { "key": "value", "key": "value", ...}, "debug": ...}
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
        aux2_inputJsonObj.put("insurance_lid", Get_insurance_lid);
        aux1_inputJsonObj.put("data", aux2_inputJsonObj);
        
        aux1_inputJsonObj.put("debug", Get_debug);              
        String inputJsonStr = aux1_inputJsonObj.toString();
        
        JSONObject outputJsonObjResult = new JSONObject();
        JSONObject JsonObjClassParameters = new JSONObject();
        JSONObject JsonObjMethodParameters = new JSONObject();
        JSONObject JsonObjValidateFilters = new JSONObject();
        JSONObject outputJsonObjDebug = new JSONObject();

        
        //validate access
        JSONObject JsonObjValidateAccess = new JSONObject( Tools.ValidateAccess(inputJsonStr,ClassID,MethodID ));
                
        if ( JsonObjValidateAccess.has("Error") ) {
           return JsonObjValidateAccess.toString(4);
        }
     
        outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess);
        
        JSONObject inputJsonObj = new JSONObject(inputJsonStr); 
        /*--- END COMMON BLOCK (EXPECT TO NOT CHANGE) ---*/    
        
        
        /*===================================================================================================================*/
		/*                                            PREPROCESSAMENTO                                                       */
		/*===================================================================================================================*/        
        
        
        // Load Class Parameters
        JsonObjClassParameters = TRestAdmin.LoadParamFile(ClassID,"Class"); 
        outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters);
        if ( JsonObjClassParameters.has("Error") ) {
           return JsonObjClassParameters.toString(4);
        }
        
        // Load Method Parameters
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(ClassID,MethodID);
        outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters);
        if ( JsonObjClassParameters.has("Error") ) {
           System.out.println(JsonObjClassParameters.toString(4));
           return JsonObjClassParameters.toString(4);
        }
        
        
        /*===================================================================================================================*/
      	/*                                     PROCESSAMENTO PRIMARIO                                                        */
      	/*===================================================================================================================*/
        
        // validate filters         
        String aux_filter = null, aux_filter_value = null, aux_filter_name = null;
        JSONObject jData = inputJsonObj.getJSONObject("data");  
        
        try {
        	             
	        aux_filter_name = "user_lid";
	        if (!jData.get(aux_filter_name).toString().isEmpty() )
	        {  
	          aux_filter_value = jData.get(aux_filter_name).toString();
	          aux_filter = aux_filter_value.replaceAll("\\d+","");
	        	
	          JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
	          if (aux_filter.length() > 0) { 
	           	 JsonObjValidateFilters.put("Error", "true");
	           	 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
	          } 
	        } else { 
	        		 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
	        } 
	        
	
	        aux_filter_name = "user_id_number";
	        if (!jData.get(aux_filter_name).toString().isEmpty() )
	        {  
	          aux_filter_value = jData.get(aux_filter_name).toString();
	          aux_filter = aux_filter_value.replaceAll("\\d+","");
	        			  	
	          JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
	          if (aux_filter.length() > 0) { 
	           	 JsonObjValidateFilters.put("Error", "true");
	           	 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
	          } 
	        } else {
	        		 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
	        } 
	                
	      
	
	        aux_filter_name = "insurance_lid";
	        if (!jData.get(aux_filter_name).toString().isEmpty() )
	        {  
	          aux_filter_value = jData.get(aux_filter_name).toString();
	          aux_filter = aux_filter_value.replaceAll("\\d+","");
	        	
	          JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
	          if (aux_filter.length() > 0) { 
	           	 JsonObjValidateFilters.put("Error", "true");
	           	 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
	          } 
	        } else {
	        		 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
	        } 	       	              
    
	
	
	        aux_filter_name = "user_date_of_birth";
	        if (!jData.get(aux_filter_name).toString().isEmpty() )
	        {  
	          aux_filter_value = jData.get(aux_filter_name).toString();
	          aux_filter = aux_filter_value.replaceAll("\\d+","");
	          aux_filter = aux_filter.replaceAll("\\/","");
	          	          
	          JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
	          if (aux_filter.length() > 0) { 
	           	 JsonObjValidateFilters.put("Error", "true");
	           	 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
	          } else {           
	           	   if (!Tools.isDateValid(aux_filter_value,"dd/MM/yyyy")) { 
	              	    JsonObjValidateFilters.put("Error", "true");
	              	    JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Date");
	           	   } 
	           }	   
	        } else {
	        		 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
	        } 	       	              
	
	         
	        
	        aux_filter_name = "user_first_name";
	        if (!jData.get(aux_filter_name).toString().isEmpty() )
	        {  
	          aux_filter_value = jData.get(aux_filter_name).toString();
	          aux_filter = aux_filter_value.replaceAll("\\w+","");
	        	
	          JsonObjValidateFilters.put("Filter " + aux_filter_name, aux_filter_value);
	          if (aux_filter.length() > 0) { 
	           	 JsonObjValidateFilters.put("Error", "true");
	           	 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Invalid Characters");
	          } 
	        } else { 
	        		 JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, "Not Set");
	        }  		        
	
	
      } catch(JSONException ex) {
          JsonObjValidateFilters.put("Error", "true");
          JsonObjValidateFilters.put("Validate Filters: " + aux_filter_name, " ! ERROR VALIDANTING FILTER: " + aux_filter_name);
      }
      
      System.out.println(JsonObjValidateFilters.toString(4));
       
     
      
      //In case of filter errors, return them instead of querying
      if ( JsonObjValidateFilters.has("Error") ) {
          JsonObjValidateFilters.put("Validate Filters"," ! ERROR VALIDANTING FILTERS");
          outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
          System.out.println(JsonObjValidateFilters.toString(4));
          return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : JsonObjValidateFilters.toString(4));
      }        
      
    
    
      outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);
      // ends validate filters  
    
      
      //OPEN CONNECTION AND TRY TO GET IT
      try {
    	   
  		   Context initContext = new InitialContext();
           Context envContext  = (Context)initContext.lookup("java:comp/env");
           
           DataSource ds = (DataSource)envContext.lookup("jdbc/TRest_TuoTempo_ProdoctorCorp");
           Connection conn = ds.getConnection();
           
           Statement statement = conn.createStatement();
           String sql = "";
        		        
           sql = "select distinct \n" +
        		  "  p.codigo,\n" +
        		  "  regexp_replace(p.nome, ' .*$', '') first_name,\n" +
        		  "  regexp_replace(p.nome, '^([A-Z][[:alpha:]]+ )', '') second_name,\n" +
        		  "  to_char(p.datanascimento,'DD/MM/YYYY') datanascimento,\n" +
        		  "trim( concat(\n" +
        		  "  (case when p.tipotelefone_1 = 2 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_2 = 2 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_3 = 2 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_4 = 2 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n" +
        		  "  ) ) telefonecelular,\n" +
        		  "trim( concat(\n" +
        		  "  (case when p.tipotelefone_1 = 3 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_2 = 3 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_3 = 3 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_4 = 3 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n" +
        		  "  ) ) telefonecomercial,\n" +
        		  "trim( concat(\n" +
        		  "  (case when p.tipotelefone_1 = 13 and length(regexp_replace(p.telefone_1, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_1, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_2 = 13 and length(regexp_replace(p.telefone_2, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_2, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_3 = 13 and length(regexp_replace(p.telefone_3, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_3, '\\D', '', 'g') end),' ',\n" +
        		  "  (case when p.tipotelefone_4 = 13 and length(regexp_replace(p.telefone_4, '\\D', '', 'g')) > 0 then regexp_replace(p.telefone_4, '\\D', '', 'g') end)\n" +
        		  "  ) ) telefoneprincipal,\n" +
        		  "  p.correioeletronico,\n" +
        		  "  left(sd_sexo.nome,1) sigla_sexo,\n" +
        		  "  regexp_replace(cpf, '\\D', '', 'g') cpf,\n" +
        		  "  1" +
        		  "from t_pacientes p\n" +
        		  "  left join tiss3_tipologradouro r_t3tl on r_t3tl.codigo = p.r_tipologradouro\n" +
        		  "  left join ibge_cidades r_ic on r_ic.codigo = p.r_cidade\n" +
        		  "  left join ibge_estados r_ie on r_ie.codigo = p.r_uf\n" +
        		  "  left join ibge_paises  r_ip on r_ip.codigo = p.r_pais\n" +
        		  "  left join t_convenios cpa   on cpa.codigo = p.conveniopadrao\n" +
        		  "  left join ( SELECT codigo as paciente, \n" +
        		  "                --unnest(array['convenio_1','convenio_2','convenio_3']) AS colname, \n" +
        		  "                unnest(array[convenio_1, convenio_2, convenio_3]) AS convenio \n" +
        		  "              FROM t_pacientes ) pc on pc.paciente = p.codigo and pc.convenio is not null \n" +
        		  "  left join t_convenios c     on c.codigo   = pc.convenio \n" +
        		  "  left join tiss3_tipologradouro c_t3tl on c_t3tl.codigo = p.c_tipologradouro \n" +
        		  "  left join ibge_cidades c_ic on c_ic.codigo = p.c_cidade \n" +
        		  "  left join ibge_estados c_ie on c_ie.codigo = p.c_uf \n" +
        		  "  left join ibge_paises  c_ip on c_ip.codigo = p.c_pais \n" +
        		  "  left join t_profissoes pf   on pf.codigo = p.profissao \n" +
        		  "  left join sys_dominios sd_sexo on sd_sexo.tipo = 2  and sd_sexo.codigo = p.sexo \n" +
        		  "  left join sys_dominios sd_cor  on sd_cor.tipo  = 3  and sd_cor.codigo  = p.cor \n" +
        		  "  left join sys_dominios sd_estc on sd_estc.tipo = 4  and sd_estc.codigo = p.estadocivil \n" +
        		  "  left join sys_dominios sd_esco on sd_esco.tipo = 6  and sd_esco.codigo = p.escolaridade \n" +
        		  "  left join sys_dominios sd_resp on sd_resp.tipo = 20 and sd_resp.codigo = p.responsavellegal \n" +
        		  "  left join t_locaisprodoctor e on 1=1 where 1=1 \n" ;
           
               sql += (!JsonObjClassParameters.get("empresa").equals("")) ? " and ( e.codigo IN (" + JsonObjClassParameters.get("empresa").toString() + ")"  + " or '" + JsonObjClassParameters.get("empresa").toString() + "' = '0' ) " + "\n" : "";    	     
               sql += (!Get_user_lid.isEmpty())         ? "    and p.codigo  =  " + Get_user_lid + "  \n" : "";                   // client_id
	               
	           sql += (!Get_user_id_number.isEmpty())   ? "    and regexp_replace(cpf, '\\D', '', 'g')  = '" + Get_user_id_number + "' \n" : "";         // documento
	           
	           sql += (!Get_insurance_lid.isEmpty())   ? "    and " + Get_insurance_lid   + " IN (p.convenio_1,p.convenio_2,p.convenio_3) \n" : "";         // insurance
	           sql += (!Get_insurance_lid.isEmpty())   ? "    and c.codigo = " + Get_insurance_lid + " \n" : "";    
	           
	           sql += (!Get_user_first_name.isEmpty())  ? "    and upper(regexp_replace(p.nome, ' .*$', '')) = upper('" + Get_user_first_name + "') \n" : "";           // nome
	           sql += (!Get_user_date_of_birth.isEmpty())    ? "    and datanascimento = '" + Get_user_date_of_birth + "'::date \n" : "";  // data nascimento
	           
	           sql += (!JsonObjClassParameters.get("max_return").equals("")) ? " limit " + JsonObjClassParameters.get("max_return").toString() : ""; sql += "\n";
		    
	           System.out.println(sql);
	           
	       	
	           ResultSet rs = statement.executeQuery(sql);
	   	       JSONArray rsJsonArr = new JSONArray();
	   	       JSONObject  rsJsonObject = new JSONObject();
  
              	            
	   	       rsJsonArr = Rs2Json.convertToJSON(rs);
    
	   	       rs.close();

	   	   
               //Objeto Main
               JSONArray resultData = new JSONArray();        
     
	   	       int RecordCount = rsJsonArr.length();
	   	       for (int i = 0; i < rsJsonArr.length(); i++) {   	     
                 rsJsonObject = rsJsonArr.getJSONObject(i);
                 JSONObject resultUsers = new JSONObject();         
                
    
              resultUsers.put("INSURANCE_LID", rsJsonObject.optString("convenio")); 
              resultUsers.put("USER_LID", rsJsonObject.optString("codigo"));
              resultUsers.put("USER_FIRST_NAME", rsJsonObject.optString("first_name")); 
              resultUsers.put("USER_SECOND_NAME", rsJsonObject.optString("second_name"));
              resultUsers.put("USER_THIRD_NAME", rsJsonObject.optString("")); 
              resultUsers.put("USER_ID_NUMBER", rsJsonObject.optString("cpf"));
              resultUsers.put("USER_LANDLINE_PHONE", rsJsonObject.optString("telefoneprincipal"));  
              resultUsers.put("USER_MOBILE_PHONE", rsJsonObject.optString("telefonecelular"));
              resultUsers.put("USER_WORK_PHONE", rsJsonObject.optString("telefonecomercial")); 
              resultUsers.put("USER_EMAIL", rsJsonObject.optString("correioeletronico"));
              resultUsers.put("USER_DATE_OF_BIRTH", rsJsonObject.optString("datanascimento"));
              resultUsers.put("USER_GENDER", rsJsonObject.optString("sigla_sexo"));        
              resultUsers.put("COMMUNICATION_PREFERENCES", rsJsonObject.optString("")); 
              resultUsers.put("USER_PRIVACY", rsJsonObject.optString(""));
              resultUsers.put("USER_PRIVACY_PROMOTIONS", rsJsonObject.optString(""));               

              resultData.put(resultUsers);
	    
	        } 
     
	        //monta o objeto a ser retornado
	        outputJsonObjResult.put("result","OK");
	        outputJsonObjResult.put("return",resultData);       
	        outputJsonObjResult.put("msg", "RecordCount: " + RecordCount);
	        
	        conn.close();           
            System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
            
	        return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
            
        } catch(NamingException ex) {
          outputJsonObjDebug.put("Query Result"," ! ERROR PREPARING TO QUERY");
          System.out.println(outputJsonObjDebug.toString(4));
          System.err.println(ex);
          outputJsonObjResult.put("result","ERROR");
          outputJsonObjResult.put("msg", "Query Result : ! ERROR PREPARING TO QUERY");  
          return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
        } catch(SQLException ex) {	
          outputJsonObjDebug.put("Query Result"," ! ERROR QUERYING RESULT");  
          System.out.println(outputJsonObjDebug.toString(4));
          System.err.println(ex);
          outputJsonObjResult.put("result","ERROR");
          outputJsonObjResult.put("msg", "Query Result : ! ERROR QUERYING RESULT"); 
          return ((JsonObjValidateAccess.has("Debug")) ? outputJsonObjDebug.toString(4) : "") + Tools.stringToHex(outputJsonObjResult.toString());
        }    	
	}	
}
