/*
 * Serves two POST endpoints that take a JSON request string and return person records
 * (Get_Prontuario) or visit records with their clinical items (Get_Atendimento), read from a
 * database reached through the container's JNDI DataSource. Both methods run the same pipeline in
 * the same order: check access with Tools.ValidateAccess, write and then load class and method
 * parameter files through TRestAdmin, validate the filters under the request's "data" object,
 * build and run SQL, turn rows into JSON with Rs2Json, and reshape them into one JSON object keyed
 * by CPF. A requested CPF that matches no row gets its own entry with status "error". Each method
 * keeps a local debug object that collects the result of every stage. That object is returned when
 * a stage fails, or added to the answer when the access result carries a "Debug" key.
 */
package br.com.melteria.TRest.Hsist;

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
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/Hsist")
@Resource(name = "jdbc/TRest_Hsist")

public class Hsist {



    /**
     * Expects a body like {"data":{"cpf":["111.222.333-44", ...]}} and returns an object that maps
     * each CPF to {"status":"ok","data":{...}} with nested documentos, demais_dados, filiacao,
     * contato and endereco groups. Each stage returns its own JSON text at once when it reports an
     * error, so later stages never run after a failure.
     */
    @Path("/Get_Prontuario")
    @POST
    @Produces("application/json")
    public String Get_Prontuario (String inputJsonStr)
            throws Exception
    {
        
        // Final answer. Matched entries are keyed by the cpf column as the query formats it, and
        // unmatched entries by the caller's own request string.
        JSONObject outputJsonObjResult = new JSONObject();

        JSONObject JsonObjClassParameters = new JSONObject();
        JSONObject JsonObjMethodParameters = new JSONObject();
        JSONObject JsonObjValidateFilters = new JSONObject();
        
        // Collects the output of every stage under a fixed key (ValidateAccess, ClassParameters,
        // MethodParameters, ValidateFilters, Query Result), so one object can show how far a
        // request got.
        JSONObject outputJsonObjDebug = new JSONObject();

        /* ========================================================================================================================
         * Valida Autenticação / Controle de Acesso
         */
        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, this.getClass().getSimpleName(), "/Get_Prontuario")); 
        // Any "Error" key in the access result stops the request. The access result itself, with
        // one extra key added, becomes the response, and the debug object is not used yet.
        if (JsonObjValidateAccess.has("Error"))
        {
            JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");

            System.out.println(JsonObjValidateAccess.toString(4));
            return JsonObjValidateAccess.toString(4);
        }       
         
        // Kept for debug output. Its "Debug" key is checked again at each later return point to
        // choose how much to send back.
        outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess); 

        
        /* Converter String JSON para JSONObject
         * ========================================================================================================================
         */        
        JSONObject inputJsonObj = new JSONObject(inputJsonStr);

        
        /* Salvar Arquivo de Parâmetros sem Valor =================================
        /**/
            TRestAdmin.WriteParamFile(this.getClass().getSimpleName(), "");
            // The write calls run before the loads below, one for the class-level file (empty
            // method name) and one for a method-level file, in the same order the files are loaded
            // next.
            TRestAdmin.WriteParamFile(this.getClass().getSimpleName(), "Get_Atendimento");
        
        
        /* Carregar Parâmetros da Classe do Cliente ===============================
         * ========================================================================================================================
         */ 
        JsonObjClassParameters = TRestAdmin.LoadParamFile(this.getClass().getSimpleName(), "");
        // Stored in the debug object before the error check, so a debug response still shows the
        // failing parameters.
        outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters); 
        
        // An "Error" key from the parameter loader ends the request with the loader's own JSON as
        // the answer.
        if (JsonObjClassParameters.has("Error"))
        {   
            System.out.println(JsonObjClassParameters.toString(4));
            return JsonObjClassParameters.toString(4);
        }        

        
        /* Carregar Parâmetros do Método ==========================================
         * ========================================================================================================================
         */ 
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(this.getClass().getSimpleName(), "Get_Atendimento");
        
        // The method-level parameters are only recorded here. This method's SQL reads none of
        // their keys.
        outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters); 
        
        if (JsonObjClassParameters.has("Error"))
        {
            System.out.println(JsonObjClassParameters.toString(4));   
            return JsonObjClassParameters.toString(4);
        }
        
         
        /* Validar Filtros
         * ========================================================================================================================
         */ 
        
        String dataCPF = "";
        // jaCpf keeps the CPF strings exactly as the caller sent them, so unmatched entries can be
        // reported in the caller's form. dataCPF holds the same values as a digits-only,
        // comma-separated list for the SQL IN clause.
        JSONArray jaCpf = new JSONArray();
        
        /* CPF ======================================================================
        /**/
        try {
            // getJSONObject throws JSONException when "data" is absent or is not an object. The
            // catch below turns that into an "Error" flag instead of an exception.
            JSONObject jData = inputJsonObj.getJSONObject("data");
            if (jData.has("cpf")) 
            {
                // getJSONArray throws JSONException when "cpf" is not an array, for example a
                // single string, which the catch below also reports as a filter error.
                jaCpf = jData.getJSONArray("cpf");

                for (int i=0; i < jaCpf.length(); i++)
                {
                    String CPF = jaCpf.get(i).toString();

                    // Strips every non-digit run and appends a comma. For
                    // ["111.222.333-44","55566677788"] the loop builds "11122233344,55566677788,".
                    dataCPF += CPF.replaceAll("\\D+","") + ",";  
                }

                // Drops the trailing comma, giving "11122233344,55566677788". With an empty array
                // dataCPF is still "", so substring(0, -1) throws StringIndexOutOfBoundsException,
                // which the JSONException handler below does not catch.
                dataCPF =  dataCPF.substring(0, dataCPF.length() - 1);

                JsonObjValidateFilters.put("Validate Filters: CPF", "OK");
                JsonObjValidateFilters.put("Filter CPF", dataCPF);
                System.out.println(JsonObjValidateFilters.toString(4));
            }
            else
            {
                // A missing cpf is not flagged here. The minimum-filter check below decides
                // whether its absence is an error.
                JsonObjValidateFilters.put("Validate Filters: CPF", "Not Set");
                System.out.println(JsonObjValidateFilters.toString(4));                 
            }
        } 
        catch (JSONException ex) {
            JsonObjValidateFilters.put("Error", "true");
            JsonObjValidateFilters.put("Validate Filters: CPF", " ! ERROR VALIDANTING FILTER: CPF");
            System.out.println(JsonObjValidateFilters.toString(4));             
        }
        
        // Second pass over the same "data" object. In this method cpf is the only filter accepted,
        // so leaving it out is an error.
        try {
            JSONObject jData = inputJsonObj.getJSONObject("data");
            if (jData.has("cpf")) 
            {
                JsonObjValidateFilters.put("Validate Minimum Req. Filters", "OK");
                System.out.println(JsonObjValidateFilters.toString(4));
            }
            else
            {
                JsonObjValidateFilters.put("Error", "true");
                JsonObjValidateFilters.put("Validate Minimum Req. Filters", "You must specify at least one filter: CPF Not Set or Valid");
                System.out.println(JsonObjValidateFilters.toString(4));                  
            }
        } 
        catch (JSONException ex) {
            JsonObjValidateFilters.put("Error", "true");
            JsonObjValidateFilters.put("Validate Minimum Required Filters", " ! ERROR VALIDANTING MINIMUM REQUIRED FILTERS");
            System.out.println(JsonObjValidateFilters.toString(4));             
        }

        // Any "Error" key set by either block ends the request. With "Debug" the whole debug
        // object is returned, otherwise only the filter results.
        if (JsonObjValidateFilters.has("Error"))
        {  
            JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);   
            System.out.println(JsonObjValidateFilters.toString(4));  
            return JsonObjValidateAccess.has("Debug")?outputJsonObjDebug.toString(4):JsonObjValidateFilters.toString(4);
        }

        // Reached only with valid filters, so from here on "data" has a "cpf" array and dataCPF is
        // a non-empty list.
        outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);        
      
        /* Preparando Query ========================================================
         * ========================================================================
         */ 
        Connection conn = null;
        // NamingException from either lookup and SQLException from the database are each caught
        // below and reported through the debug object.
        try {
            // Init Context for get conn From the container's DataSource pool

            Context initContext = new InitialContext();
            Context envContext  = (Context) initContext.lookup("java:comp/env");
            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_Hsist");   
            conn = ds.getConnection();

            // Nothing is bound as a parameter in this query, so a plain Statement runs the
            // finished SQL text.
            Statement statement = conn.createStatement();  

            // Returns one row per pessoa_fisica row that has a non-null nr_cpf. decode calls map
            // stored codes to output codes, with the last argument as the default. Correlated
            // subqueries take address fields from compl_pessoa_fisica rows with
            // ie_tipo_complemento = 1. The phone subqueries take MAX of each column and strip
            // non-digits. The column aliases are the keys the row loop reads back with optString.
            String sql = "SELECT a.nr_prontuario prontuario,\n" +
"       a.nm_pessoa_fisica nome,\n" +
"       to_char(a.dt_nascimento, 'YYYY-MM-DD') data_nascimento,\n" +
"       decode(a.ie_sexo,'F','F','M','M','I') sexo,\n" +
"       '10' nacionalidade, --verificar tabela auxiliar nacionalidade\n" +
"       obter_naturalidade_pf(a.cd_pessoa_fisica,'A') naturalidade,\n" +
"       decode(a.ie_estado_civil,\n" +
"              1,3,\n" +
"              2,4,\n" +
"              3,7,\n" +
"              4,6,\n" +
"              5,5,\n" +
"              6,6,\n" +
"              7,8,\n" +
"              8  \n" +
"         ) estado_civil,\n" +
"------------------------------------------Documentos-------------------------------------------------------\n" +
"       obter_mascara_documento(a.nr_cpf,'CPF') cpf,\n" +
"       obter_mascara_documento(a.nr_identidade,'') rg,\n" +
"       a.ds_orgao_emissor_ci orgao_emissor,\n" +
"       to_char(a.dt_emissao_ci,'YYYY/MM/DD') data_emissao,\n" +
"       a.nr_cert_nasc certidao_nascimento,\n" +
"       a.nr_cartao_nac_sus cns,\n" +
"       a.nr_ctps carteira_profissional,\n" +
"       a.nr_titulo_eleitor titulo_eleitor,\n" +
"       a.nr_passaporte passaporte,\n" +
"       a.nr_cert_militar certificado_reservista,\n" +
"       a.nr_pis_pasep pis,\n" +
"       a.nr_reg_geral_estrang carteira_estrangeiro,\n" +
"       '' registro_classe,\n" +
"       a.nr_cnh carteira_nacional_habilitacao,\n" +
"-------------------------------------Demais Dados-------------------------------------------------\n" +
"       obter_nome_contato(a.cd_pessoa_fisica,6) conjuge,\n" +
"       obter_nome_contato(a.cd_pessoa_fisica,3) responsavel,\n" +
"       obter_funcao_pf(a.cd_pessoa_fisica,'D') profissao,\n" +
"       '' raca,\n" +
"       ''etnia_indigena,\n" +
"       decode(a.ie_grau_instrucao,\n" +
"              1,1,\n" +
"              10,2,\n" +
"              11,1,\n" +
"              12,8,\n" +
"              13,10,\n" +
"              14,1,\n" +
"              15,3,\n" +
"              2,2,\n" +
"              3,3,\n" +
"              4,4,\n" +
"              5,9,\n" +
"              6,10,\n" +
"              7,5,\n" +
"              8,6,\n" +
"              7\n" +
"       )grau_instrucao, -- Verificar tabela Grau Instrucao\n" +
"       decode(a.cd_religiao,\n" +
"              2,1,\n" +
"              3,3,\n" +
"              4,7,\n" +
"              7,6,\n" +
"              11,4,\n" +
"              15,2,\n" +
"              16,2,\n" +
"              21,5,\n" +
"              5\n" +
"       ) religiao, -- Verificar tabela Religiao\n" +
"       '' id_cross,\n" +
"-------------------------------------Filia\u00c3\u00a7\u00c3\u00a3o----------------------------------------------------- \n" +
"      \n" +
"       obter_nome_contato(a.cd_pessoa_fisica,5) mae,\n" +
"       obter_nome_contato(a.cd_pessoa_fisica,4) pai,\n" +
"       \n" +
"-------------------------------------Contato------------------------------------------------------      \n" +
"       \n" +
"       obter_email_pf(a.cd_pessoa_fisica) email,\n" +
"       (SELECT b.ds_endereco\n" +
"        from compl_pessoa_fisica b\n" +
"        where a.cd_pessoa_fisica = b.cd_pessoa_fisica\n" +
"        and b.ie_tipo_complemento = 1)   endereco,\n" +
"        \n" +
"-------------------------------------Telefones-----------------------------------------------------\n" +
"        ( SELECT\tregexp_replace(MAX(NR_DDD_CELULAR), '[^0-9]', '') \n" +
"          FROM\tcompl_pessoa_fisica b\n" +
"          WHERE   a.cd_pessoa_fisica = b.cd_pessoa_fisica ) ddd_telefone,\n" +
"        ( SELECT\tregexp_replace(MAX(nr_telefone_celular), '[^0-9]', '') \n" +
"          FROM\tcompl_pessoa_fisica b\n" +
"          WHERE   a.cd_pessoa_fisica = b.cd_pessoa_fisica ) telefone,\n" +
"        ( SELECT\tregexp_replace(MAX(NR_DDD_TELEFONE), '[^0-9]', '') \n" +
"          FROM\tcompl_pessoa_fisica b\n" +
"          WHERE   a.cd_pessoa_fisica = b.cd_pessoa_fisica and b.ie_tipo_complemento = 1 ) ddd_telefone2,\n" +
"        ( SELECT\tregexp_replace(MAX(NR_TELEFONE), '[^0-9]', '') \n" +
"          FROM\tcompl_pessoa_fisica b\n" +
"          WHERE   a.cd_pessoa_fisica = b.cd_pessoa_fisica and b.ie_tipo_complemento = 1 ) telefone2,\n" +
"       \n" +
"-------------------------------------Endere\u00c3\u00a7o-----------------------------------------------------\n" +
"--       cslr_obter_cep_mascara(obter_endereco_pf(a.cd_pessoa_fisica,'CEP')) cep,\n" +
"       obter_endereco_pf(a.cd_pessoa_fisica,'CEP') cep,\n" +
"       (SELECT b.cd_tipo_logradouro\n" +
"        from compl_pessoa_fisica b\n" +
"        where a.cd_pessoa_fisica = b.cd_pessoa_fisica\n" +
"        and b.ie_tipo_complemento = 1)   tipo_logradouro, -- Tabela tipo logradouro\n" +
"       \n" +
"       (SELECT b.ds_endereco\n" +
"        from compl_pessoa_fisica b\n" +
"        where a.cd_pessoa_fisica = b.cd_pessoa_fisica\n" +
"        and b.ie_tipo_complemento = 1)   endereco,\n" +
"        \n" +
"       (SELECT b.nr_endereco\n" +
"        from compl_pessoa_fisica b\n" +
"        where a.cd_pessoa_fisica = b.cd_pessoa_fisica\n" +
"        and b.ie_tipo_complemento = 1) numero,\n" +
"        \n" +
"       (SELECT b.ds_complemento\n" +
"        from compl_pessoa_fisica b\n" +
"        where a.cd_pessoa_fisica = b.cd_pessoa_fisica\n" +
"        and b.ie_tipo_complemento = 1) complemento,\n" +
"       \n" +
"       '' referencia,\n" +
"       \n" +
"       (SELECT b.ds_bairro\n" +
"        from compl_pessoa_fisica b\n" +
"        where a.cd_pessoa_fisica = b.cd_pessoa_fisica\n" +
"        and b.ie_tipo_complemento = 1) bairro,\n" +
"       \n" +
"       (SELECT b.ds_municipio\n" +
"        from compl_pessoa_fisica b\n" +
"        where a.cd_pessoa_fisica = b.cd_pessoa_fisica\n" +
"        and b.ie_tipo_complemento = 1) municipio,\n" +
"        \n" +
"       (SELECT b.sg_estado\n" +
"        from compl_pessoa_fisica b\n" +
"        where a.cd_pessoa_fisica = b.cd_pessoa_fisica\n" +
"        and b.ie_tipo_complemento = 1) uf\n" +
"       \n" +
"              \n" +
"from pessoa_fisica a\n" +
"where a.nr_cpf is not null ";
            
            // Appends the CPF filter, comparing digits-only nr_cpf with the digits-only list, so
            // "111.222.333-44" in the request matches "11122233344" in the table. The filter
            // checks above mean "cpf" is always present at this point.
            JSONObject jData = inputJsonObj.getJSONObject("data");
            sql += (jData.has("cpf")?" and regexp_replace(a.nr_cpf, '[^0-9]', '') IN ("+dataCPF+") ":"");


            // Prints the full SQL text to standard output.
            System.out.println(sql);
            
            ResultSet rs = statement.executeQuery(sql);


            JSONArray rsJsonArr = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();

            // Each row of the result set becomes one JSON object in the array, read back below by
            // column alias.
            rsJsonArr = Rs2Json.convertToJSON(rs);
   
            // Copying through toString gives an independent array, so removing entries while
            // matching rows leaves jaCpf unchanged.
            JSONArray jaCpf_aux = new JSONArray (jaCpf.toString());
 
            
            for (int i = 0; i < rsJsonArr.length(); i++) {
                
                rsJsonObject = rsJsonArr.getJSONObject(i);


                // Fresh nested objects for each row. optString returns an empty string for keys
                // that are absent from the row object.
                JSONObject resultCPF = new JSONObject();
                JSONObject resultData = new JSONObject();
                JSONObject resultDocumentos = new JSONObject();
                JSONObject resultRG = new JSONObject();
                JSONObject resultDemais_Dados = new JSONObject();
                JSONObject resultFiliacao = new JSONObject();
                JSONObject resultContato = new JSONObject();
                JSONObject resultEndereco = new JSONObject();
                
                // Fills the address group. The municipio column is published under the key
                // "cidade".
                resultEndereco.put("cep", rsJsonObject.optString("cep"));
                resultEndereco.put("tipo_logradouro", rsJsonObject.optString("tipo_logradouro"));
                resultEndereco.put("endereco", rsJsonObject.optString("endereco"));
                resultEndereco.put("numero", rsJsonObject.optString("numero"));
                resultEndereco.put("complemento", rsJsonObject.optString("complemento"));
                resultEndereco.put("referencia", rsJsonObject.optString("referencia"));
                resultEndereco.put("bairro", rsJsonObject.optString("bairro"));
                resultEndereco.put("cidade", rsJsonObject.optString("municipio"));
                resultEndereco.put("uf", rsJsonObject.optString("uf"));
                
                resultContato.put("email", rsJsonObject.optString("email")); 
                resultContato.put("ddd_telefone", rsJsonObject.optString("ddd_telefone")); 
                resultContato.put("telefone", rsJsonObject.optString("telefone")); 
                resultContato.put("ddd_telefone2", rsJsonObject.optString("ddd_telefone2")); 
                resultContato.put("telefone2", rsJsonObject.optString("telefone2")); 
                
                resultFiliacao.put("mae", rsJsonObject.optString("mae")); 
                resultFiliacao.put("pai", rsJsonObject.optString("pai")); 

                resultDemais_Dados.put("conjuge", rsJsonObject.optString("conjuge")); 
                resultDemais_Dados.put("responsavel", rsJsonObject.optString("responsavel")); 
                resultDemais_Dados.put("profissao", rsJsonObject.optString("profissao")); 
                resultDemais_Dados.put("raca", rsJsonObject.optString("raca")); 
                resultDemais_Dados.put("etnia_indigena", rsJsonObject.optString("etnia_indigena")); 
                resultDemais_Dados.put("grau_instrucao", rsJsonObject.optString("grau_instrucao")); 
                resultDemais_Dados.put("religiao", rsJsonObject.optString("religiao")); 
                resultDemais_Dados.put("id_cross", rsJsonObject.optString("id_cross"));  
                
                // The RG group bundles the number with its issuing body and issue date, and is
                // then nested under documentos.
                resultRG.put("numero", rsJsonObject.optString("rg")); 
                resultRG.put("orgao_emissor", rsJsonObject.optString("orgao_emissor")); 
                resultRG.put("data_emissao", rsJsonObject.optString("data_emissao")); 
                
                resultDocumentos.put("cpf", rsJsonObject.optString("cpf")); 
                resultDocumentos.put("rg", resultRG); 
                resultDocumentos.put("certidao_nascimento", rsJsonObject.optString("certidao_nascimento")); 
                resultDocumentos.put("cns", rsJsonObject.optString("cns")); 
                resultDocumentos.put("carteira_profissional", rsJsonObject.optString("carteira_profissional")); 
                resultDocumentos.put("titulo_eleitor", rsJsonObject.optString("titulo_eleitor")); 
                resultDocumentos.put("passaporte", rsJsonObject.optString("passaporte")); 
                resultDocumentos.put("certificado_reservista", rsJsonObject.optString("certificado_reservista")); 
                resultDocumentos.put("pis", rsJsonObject.optString("pis")); 
                resultDocumentos.put("carteira_estrangeiro", rsJsonObject.optString("carteira_estrangeiro")); 
                // No column in the query has this alias, so optString yields an empty string for
                // every row.
                resultDocumentos.put("registro_alistamento_militar", rsJsonObject.optString("registro_alistamento_militar")); 
                resultDocumentos.put("registro_classe", rsJsonObject.optString("registro_classe")); 
                resultDocumentos.put("carteira_nacional_habilitac\u00cc\u00a7a\u00cc\u0192o", rsJsonObject.optString("carteira_nacional_habilitacao"));  
                
                // Top-level fields of the record, with the five groups built above nested under
                // their own keys.
                resultData.put("prontuario", rsJsonObject.optString("prontuario"));
                resultData.put("nome", rsJsonObject.optString("nome"));
                resultData.put("data_nascimento", rsJsonObject.optString("data_nascimento"));
                resultData.put("sexo", rsJsonObject.optString("sexo"));
                resultData.put("nacionalidade", rsJsonObject.optString("nacionalidade"));
                resultData.put("naturalidade", rsJsonObject.optString("naturalidade"));
                resultData.put("estado_civil", rsJsonObject.optString("estado_civil"));
                resultData.put("documentos", resultDocumentos); 
                resultData.put("demais_dados", resultDemais_Dados); 
                resultData.put("filiacao", resultFiliacao); 
                resultData.put("contato", resultContato); 
                resultData.put("endereco", resultEndereco);
                

                
                // Only rows returned by the query reach this point, so every entry written in this
                // loop has status "ok".
                resultCPF.put("status", "ok");
                resultCPF.put("data", resultData);
                
                // Keyed by the cpf column as obter_mascara_documento returns it. If two rows share
                // that value, put makes the later row replace the earlier one.
                outputJsonObjResult.put(rsJsonObject.optString("cpf"), resultCPF);        
                
                // Removes request entries whose digits equal this row's cpf digits. Entries left
                // in jaCpf_aux after the outer loop are the CPFs that matched no row.
                for (int h = 0; h < jaCpf_aux.length(); h++) 
                {
                    String CPF = jaCpf_aux.get(h).toString().replaceAll("\\D+","");

                    if (CPF.equals(rsJsonObject.optString("cpf").replaceAll("\\D+","")))
                    {
                        jaCpf_aux.remove(h);
                    }
                    
                }

            }
            
            // Each leftover request entry is added under the caller's original string with status
            // "error" and a fixed message in place of data.
            for (int h = 0; h < jaCpf_aux.length(); h++) 
            {
                JSONObject resultCPF = new JSONObject();
                
                resultCPF.put("status", "error");
                resultCPF.put("data", "CPF na\u00cc\u0192o encontrado no sistema!");
                
                outputJsonObjResult.put(jaCpf_aux.get(h).toString(), resultCPF);        
            } 
            
      
            // Prints the result after it is passed through Tools.stringToHex, the same form that
            // is returned below.
            System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
            // Closes the connection on the success path. The finally block still passes conn to
            // Tools.closeConnection afterwards.
            conn.close();
            
            // With "Debug" set, the access result and then the debug object are placed as JSON
            // text in front of the result, so the body is several JSON texts joined together.
            // Without it, only the result text is returned.
            return  (JsonObjValidateAccess.has("Debug")?JsonObjValidateAccess.toString(4)+outputJsonObjDebug.toString(4):"") + 
                    Tools.stringToHex(outputJsonObjResult.toString());
   
        }
        catch (NamingException ex) {
            
            // JNDI lookup failed. The debug object gathered so far is returned whether or not
            // "Debug" was requested.
            outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
                
            System.out.println(outputJsonObjDebug.toString(4));            
            System.err.println(ex); 
            
            return outputJsonObjDebug.toString(4);
            
        }
        catch (SQLException ex) {
        	
            // A database failure is recorded under "Query Result". The exception itself goes only
            // to standard error and is not part of the response.
            outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
        	
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);

            return outputJsonObjDebug.toString(4);
        }
        finally
        {
          // Runs after every return inside the try and its catch blocks. conn is still null here
          // if the failure came before getConnection.
          Tools.closeConnection(conn);
        } 

    }


    
    // ========================================================================================================================
    // Atendimentos
    // ========================================================================================================================
    @Path("/Get_Atendimento")
    @POST
    @Produces("application/json")
    public String Get_Atendimento (String inputJsonStr)
            throws Exception
    {
        
        // Get_Atendimento expects "data" with a "cpf" array, a "periodo" object with data_inicial
        // and data_final, or both. It returns an object mapping each CPF to
        // {"status":"ok","data":[visits]}, where each visit has a medico group and a demais_dados
        // array of clinical items. The filled result is built from resultCPF after all rows have
        // been read.
        JSONObject outputJsonObjResult = new JSONObject();

        JSONObject JsonObjClassParameters = new JSONObject();
        JSONObject JsonObjMethodParameters = new JSONObject();
        JSONObject JsonObjValidateFilters = new JSONObject();
        
        JSONObject outputJsonObjDebug = new JSONObject();

        /* ========================================================================================================================
         * Valida Autenticação / Controle de Acesso
         */
        JSONObject JsonObjValidateAccess = new JSONObject(Tools.ValidateAccess(inputJsonStr, this.getClass().getSimpleName(), "/Get_Atendimento")); 
        // Same access gate as Get_Prontuario. Failure returns the annotated access result
        // immediately.
        if (JsonObjValidateAccess.has("Error"))
        {
            JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");

            System.out.println(JsonObjValidateAccess.toString(4));
            return JsonObjValidateAccess.toString(4);
        }       
         
        outputJsonObjDebug.put("ValidateAccess", JsonObjValidateAccess); 

        
        /* Converter String JSON para JSONObject
         * ========================================================================================================================
         */        
        JSONObject inputJsonObj = new JSONObject(inputJsonStr);

        
        /* Salvar Arquivo de Parâmetros sem Valor =================================
        /**/
            TRestAdmin.WriteParamFile(this.getClass().getSimpleName(), "");
            // Writes the class-level and method-level parameter files before loading them below.
            // Here the loaded method parameters feed the SQL text directly.
            TRestAdmin.WriteParamFile(this.getClass().getSimpleName(), "Get_Atendimento");
        
        
        /* Carregar Parâmetros da Classe do Cliente ===============================
         * ========================================================================================================================
         */ 
        JsonObjClassParameters = TRestAdmin.LoadParamFile(this.getClass().getSimpleName(), "");
        outputJsonObjDebug.put("ClassParameters", JsonObjClassParameters); 
        
        if (JsonObjClassParameters.has("Error"))
        {   
            System.out.println(JsonObjClassParameters.toString(4));
            return JsonObjClassParameters.toString(4);
        }        

        
        /* Carregar Parâmetros do Método ==========================================
         * ========================================================================================================================
         */ 
        JsonObjMethodParameters = TRestAdmin.LoadParamFile(this.getClass().getSimpleName(), "Get_Atendimento");
        
        outputJsonObjDebug.put("MethodParameters", JsonObjMethodParameters); 
        
        // The method parameters must load without error, because the query below reads three of
        // their keys with get.
        if (JsonObjMethodParameters.has("Error"))
        {
            System.out.println(JsonObjMethodParameters.toString(4));   
            return JsonObjMethodParameters.toString(4);
        }
        
         
        /* Validar Filtros
         * ========================================================================================================================
         */ 
        
        String dataCPF = "";
        // Filled only when "cpf" is present. It stays an empty array when only "periodo" is sent,
        // and then no error entries are produced at the end.
        JSONArray jaCpf = new JSONArray();
        
        /* CPF ======================================================================
        /**/
        try {
            JSONObject jData = inputJsonObj.getJSONObject("data");
            if (jData.has("cpf")) 
            {
                jaCpf = jData.getJSONArray("cpf");

                for (int i=0; i < jaCpf.length(); i++)
                {
                    String CPF = jaCpf.get(i).toString();

                    dataCPF += CPF.replaceAll("\\D+","") + ",";  
                }

                // As in Get_Prontuario, an empty cpf array leaves dataCPF empty, and substring(0,
                // -1) throws an exception that the JSONException handler does not catch.
                dataCPF =  dataCPF.substring(0, dataCPF.length() - 1);

                JsonObjValidateFilters.put("Validate Filters: CPF", "OK");
                JsonObjValidateFilters.put("Filter CPF", dataCPF);
                System.out.println(JsonObjValidateFilters.toString(4));
            }
            else
            {
                JsonObjValidateFilters.put("Validate Filters: CPF", "Not Set");
                System.out.println(JsonObjValidateFilters.toString(4));                 
            }
        } 
        catch (JSONException ex) {
            JsonObjValidateFilters.put("Error", "true");
            JsonObjValidateFilters.put("Validate Filters: CPF", " ! ERROR VALIDANTING FILTER: CPF");
            System.out.println(JsonObjValidateFilters.toString(4));             
        } 
        
        
        /* Periodo ======================================================================
        /**/
        String dataData_inicial = "";
        // Both dates stay empty unless "periodo" is present. They are bound into the query only in
        // that case.
        String dataData_final = "";
        
        try {
            JSONObject jData = inputJsonObj.getJSONObject("data");
            if (jData.has("periodo")) 
            {
                JSONObject jPeriodo = jData.getJSONObject("periodo");
                // optString returns an empty string for a missing key, and that empty string then
                // goes through the Tools.isDateValid check like any other value.
                dataData_inicial = jPeriodo.optString("data_inicial");
                dataData_final = jPeriodo.optString("data_final");
                
                // Records the yyyy-MM-dd check for each date next to the raw value, so a debug
                // response shows which date failed.
                JsonObjValidateFilters.put("Validate Filters: PERIODO : Data Inicial", Tools.isDateValid(dataData_inicial, "yyyy-MM-dd") );
                JsonObjValidateFilters.put("Filter: PERIODO : Data Inicial", dataData_inicial);
                JsonObjValidateFilters.put("Validate Filters: PERIODO : Data Final", Tools.isDateValid(dataData_final, "yyyy-MM-dd") );
                JsonObjValidateFilters.put("Filter: PERIODO : Data Final", dataData_final);
                
                // Either date failing the yyyy-MM-dd check flags the request. The order of the two
                // dates is not compared here.
                if ((!Tools.isDateValid(dataData_inicial, "yyyy-MM-dd")) || (!Tools.isDateValid(dataData_final, "yyyy-MM-dd")) )
                {
                    JsonObjValidateFilters.put("Error", "true");
                    JsonObjValidateFilters.put("Validate Filters: PERIODO", " ! Invalid Date");   
                    System.out.println(JsonObjValidateFilters.toString(4));
                }
            }
            else
            {
                JsonObjValidateFilters.put("Validate Filters: PERIODO", "Not Set");
                System.out.println(JsonObjValidateFilters.toString(4));                 
            }
        } 
        catch (JSONException ex) {
            JsonObjValidateFilters.put("Error", "true");
            JsonObjValidateFilters.put("Validate Filters: PERIODO", " ! ERROR VALIDANTING FILTER: PERIODO");
            System.out.println(JsonObjValidateFilters.toString(4));             
        } 
        
        /* MinimoReq_Filtros ======================================================================
        /**/
        try {
            JSONObject jData = inputJsonObj.getJSONObject("data");
            // Either filter is enough. With only "periodo", every visit in the date range is
            // returned, whatever its CPF.
            if (jData.has("cpf") || jData.has("periodo")) 
            {
                JsonObjValidateFilters.put("Validate Minimum Req. Filters", "OK");
                System.out.println(JsonObjValidateFilters.toString(4));
            }
            else
            {
                JsonObjValidateFilters.put("Error", "true");
                JsonObjValidateFilters.put("Validate Minimum Req. Filters", "You must specify at least one filter: CPF / Periodo Not Set or Valid");
                System.out.println(JsonObjValidateFilters.toString(4));                  
            }
        } 
        catch (JSONException ex) {
            JsonObjValidateFilters.put("Error", "true");
            JsonObjValidateFilters.put("Validate Minimum Required Filters", " ! ERROR VALIDANTING MINIMUM REQUIRED FILTERS");
            System.out.println(JsonObjValidateFilters.toString(4));             
        }

        // Same exit as Get_Prontuario: the debug object when "Debug" is set, otherwise only the
        // filter results.
        if (JsonObjValidateFilters.has("Error"))
        {  
            JsonObjValidateFilters.put("Validate Filters", " ! ERROR VALIDANTING FILTERS");
            outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);   
            System.out.println(JsonObjValidateFilters.toString(4));  
            return JsonObjValidateAccess.has("Debug")?outputJsonObjDebug.toString(4):JsonObjValidateFilters.toString(4);
        }

        outputJsonObjDebug.put("ValidateFilters", JsonObjValidateFilters);        
      
        /* Preparando Query ========================================================
         * ========================================================================
         */ 
        Connection conn = null;
        try {
            // Init Context for get conn From the container's DataSource pool

            Context initContext = new InitialContext();
            Context envContext  = (Context) initContext.lookup("java:comp/env");
            DataSource ds = (DataSource) envContext.lookup("jdbc/TRest_Hsist");   
            conn = ds.getConnection();

            Statement statement = conn.createStatement();  
            
            // Joins visits to pessoa_fisica. The parameter values decode_ie_tipo_atendimento,
            // cd_estabelecimento and ie_tipo_atendimento are spliced in as text, and get throws
            // JSONException if a key is missing. A value of "0" turns off its IN filter: "1,3"
            // gives IN (1,3) or '1,3' = '0', so the filter applies, while "0" makes '0' = '0' true
            // and lets every value through.
            String sql = "SELECT obter_mascara_documento(obter_cpf_pessoa_fisica(a.cd_pessoa_fisica),'CPF') cpf,\n" +
"       a.cd_estabelecimento cd_estabelecimento,\n" +
"       a.nr_atendimento atendimento,\n" +
"       to_char(a.dt_entrada,'YYYY-MM-DD') data,\n" +
"       decode(a.ie_tipo_atendimento," + JsonObjMethodParameters.get("decode_ie_tipo_atendimento").toString() + ") modalidade,\n" +
"       to_char(a.dt_alta,'YYYY-MM-DD') data_alta,\n" +
"       decode(obter_cod_diagnostico_atend(a.nr_atendimento,'N'),null,'Z000',obter_cod_diagnostico_atend(a.nr_atendimento,'N')) diagnostico,\n" +
"--     obter_proc_principal(a.nr_atendimento,b.cd_convenio_parametro,a.ie_tipo_atendimento,'','') procedimento,\n" +
"       decode(a.cd_estabelecimento,12,'10101039','10101012') procedimento,\n " +
"       obter_nome_pf(a.cd_medico_atendimento) medico,\n" +
"       obter_crm_medico(a.cd_medico_atendimento) crm,\n" +
"       obter_uf_crm_medico(a.cd_medico_atendimento) uf,\n" +
"       (SELECT decode (obter_ans_pj(c.cd_cgc),null,'000000', obter_ans_pj(c.cd_cgc))\n" +
"               from convenio c\n" +
"               where c.cd_convenio = (select con.cd_convenio_parametro \n" +
"                                      from  conta_paciente con \n" +
"                                      where  con.nr_atendimento = a.nr_atendimento \n" +
"                                      and rownum = 1) \n" +
"       ) convenio \n" +
"     from atendimento_paciente a,\n" +
"          pessoa_fisica pf \n" +
"     where \n" +
"     ( a.cd_estabelecimento IN (" + JsonObjMethodParameters.get("cd_estabelecimento").toString() + ") "+ " or '" + JsonObjMethodParameters.get("cd_estabelecimento").toString() + "' = '0' )\n" +
"     and ( a.ie_tipo_atendimento IN (" + JsonObjMethodParameters.get("ie_tipo_atendimento").toString() + ") "+ " or '" + JsonObjMethodParameters.get("ie_tipo_atendimento").toString() + "' = '0' ) \n";

            
            JSONObject jData = inputJsonObj.getJSONObject("data");
            // The CPF clause works as in Get_Prontuario. The period clause adds two ?
            // placeholders, start date first, which the binding below must fill in that order.
            sql += (jData.has("cpf")?"     and regexp_replace(pf.nr_cpf, '[^0-9]', '') IN ("+dataCPF+") \n":"");
            sql += (jData.has("periodo")?"     and a.dt_entrada between to_date(?,'YYYY-MM-DD') and to_date(?,'YYYY-MM-DD') \n":"");
            // The join condition and the row cap come last. rownum < 100000 allows at most 99999
            // visit rows.
            sql += "     and a.cd_pessoa_fisica = pf.cd_pessoa_fisica \n"+
"     and pf.nr_cpf is NOT NULL\n"+
"     and rownum < 100000";
            

            System.out.println(sql);
            
            // A prepared statement is needed because the period clause may add placeholders.
            // Without "periodo" the SQL has none and nothing is bound.
            PreparedStatement pstatement = conn.prepareStatement(sql);
            if (jData.has("periodo"))
            {
                // Parameter 1 is the start date and 2 the end date, each parsed by to_date with
                // 'YYYY-MM-DD'. BETWEEN includes both ends, so a visit whose dt_entrada is exactly
                // the start date's midnight is included.
                pstatement.setString(1, dataData_inicial);
                pstatement.setString(2, dataData_final);
            }
            ResultSet rs = pstatement.executeQuery();


            JSONArray rsJsonArr = new JSONArray();
            JSONObject rsJsonObject = new JSONObject();

            rsJsonArr = Rs2Json.convertToJSON(rs);
   
            // Independent copy of the request CPFs. Entries are removed as rows match, and those
            // left over become error entries.
            JSONArray jaCpf_aux = new JSONArray (jaCpf.toString());
 
            // Maps each formatted CPF to a JSONArray of visits and is filled across all rows. It
            // is only wrapped into status/data objects after the loop.
            JSONObject resultCPF = new JSONObject();
            
            for (int i = 0; i < rsJsonArr.length(); i++) {
                
                rsJsonObject = rsJsonArr.getJSONObject(i);


                JSONObject resultAtendimento = new JSONObject();
                JSONObject resultMedico = new JSONObject();

                // Visit-level fields come from the outer query's aliases, with the doctor's name,
                // crm and uf nested under "medico".
                resultAtendimento.put("atendimento", rsJsonObject.optString("atendimento")); 
                resultAtendimento.put("data", rsJsonObject.optString("data")); 
                resultAtendimento.put("modalidade", rsJsonObject.optString("modalidade")); 
                resultAtendimento.put("data_alta", rsJsonObject.optString("data_alta")); 
                resultAtendimento.put("diagnostico", rsJsonObject.optString("diagnostico")); 
                resultAtendimento.put("procedimento", rsJsonObject.optString("procedimento")); 
                resultAtendimento.put("convenio", rsJsonObject.optString("convenio")); 
                
                resultMedico.put("nome", rsJsonObject.optString("medico")); 
                resultMedico.put("crm", rsJsonObject.optString("crm")); 
                resultMedico.put("uf", rsJsonObject.optString("uf")); 
                
                resultAtendimento.put("medico", resultMedico); 
                
                // One extra query for each visit row, on the same connection. It unions released
                // (dt_liberacao not null) anamnesis, evolution, lab result, non-lab report and
                // prescription items for this visit number. Each branch is tagged with a type
                // label, items with null text are dropped, and the rest are ordered by date.
                Statement statement_d = conn.createStatement(); 
                String sql_d = "select\n" +
"       tpitem tpitem,\n" +
"       atendimento atendimento,\n" +
"       to_char(data ,'YYYY-MM-DD') data,\n" +
"       substr(obter_nome_pessoa_fisica(cd_medico, null),1,200) medico,\n" +
"       decode(ie_tipo_evolucao,'','M\u00c3\u00a9dico',substr(obter_valor_dominio(72, ie_tipo_evolucao),1,200) ) funcao,\n" +
"       substr(obter_ds_cod_prof(cd_medico),1,100) conselho,\n" +
"       obter_uf_crm_medico(cd_medico) uf, \n" +
"       dsitem dsitem\n" +
"       from  (\n" +
"select 'ANAMNESE' tpitem,\n" +
"       i.nr_atendimento atendimento,\n" +
"       i.dt_ananmese data,\n" +
"       i.cd_medico cd_medico,\n" +
"       i.ie_tipo_evolucao ie_tipo_evolucao,\n" +
"       remove_formatacao_rtf_html(convert_long_to_varchar2('ds_anamnese','anamnese_paciente',' nr_sequencia='||i.nr_sequencia||' ')) dsitem\n" +
"from   anamnese_paciente i\n" +
"where  i.nr_atendimento = '"+rsJsonObject.optString("atendimento")+"' and i.dt_liberacao is not null\n" +
"\n" +
"union all\n" +
"\n" +
"select 'EVOLUCAO' tpitem,\n" +
"       i.nr_atendimento atendimento,\n" +
"       i.dt_evolucao data,\n" +
"       i.cd_medico cd_medico,\n" +
"       i.ie_tipo_evolucao ie_tipo_evolucao,\n" +
"       remove_formatacao_rtf_html(convert_long_to_varchar2('ds_evolucao','evolucao_paciente',' cd_evolucao='||i.cd_evolucao||' ')) dsitem\n" +
"from   evolucao_paciente i\n" +
"where  i.nr_atendimento = '"+rsJsonObject.optString("atendimento")+"' and i.dt_liberacao is not null\n" +
"\n" +
"union all\n" +
"\n" +
"select 'EXAME LABORATORIAL' tpitem,\n" +
"       pm.nr_atendimento atendimento,\n" +
"       pm.dt_prescricao data,\n" +
"       pm.cd_medico cd_medico,\n" +
"       '' ie_tipo_evolucao, --i.ie_tipo_evolucao ie_tipo_evolucao,\n" +
"       remove_formatacao_rtf_html(convert_long_to_varchar2('ds_resultado','result_laboratorio',' nr_sequencia='||i.nr_sequencia||' ')) dsitem\n" +
"from   result_laboratorio i,\n" +
"       prescr_procedimento pp,\n" +
"       prescr_medica pm\n" +
"where  pm.nr_atendimento = '"+rsJsonObject.optString("atendimento")+"' and pm.dt_liberacao is not null\n" +
"       and i.nr_prescricao = pp.nr_prescricao \n" +
"       and i.nr_seq_prescricao = pp.nr_sequencia\n" +
"       and pp.NR_PRESCRICAO = pm.nr_prescricao\n" +
"\n" +
"union all\n" +
"\n" +
"select 'EXAMES NAO LABORATORIAIS' tpitem,\n" +
"       i.nr_atendimento atendimento,\n" +
"       i.dt_laudo data,\n" +
"       i.cd_medico_resp cd_medico, --i.cd_medico cd_medico,\n" +
"       '' ie_tipo_evolucao, --i.ie_tipo_evolucao ie_tipo_evolucao,\n" +
"       remove_formatacao_rtf_html(convert_long_to_varchar2('ds_laudo','laudo_paciente',' nr_sequencia='||i.nr_sequencia||' ')) dsitem\n" +
"from   laudo_paciente i\n" +
"where  i.nr_atendimento = '"+rsJsonObject.optString("atendimento")+"' and i.dt_liberacao is not null\n" +
"\n" +
"union all\n" +
"\n" +
"select 'RECEITA' tpitem,\n" +
"       i.nr_atendimento_hosp atendimento,\n" +
"       i.dt_receita data,\n" +
"       i.cd_medico cd_medico,\n" +
"       '' ie_tipo_evolucao, --i.ie_tipo_evolucao ie_tipo_evolucao,\n" +
"       remove_formatacao_rtf_html(convert_long_to_varchar2('DS_RECEITA','med_receita',' nr_sequencia='||i.nr_sequencia||' ')) dsitem\n" +
"from   med_receita i\n" +
"where  i.nr_atendimento_hosp = '"+rsJsonObject.optString("atendimento")+"' and i.dt_liberacao is not null\n" +
") a where a.dsitem is not NULL order by data";
                // Prints each item query to standard output, so one request can print many
                // statements.
                System.out.println(sql_d);
                ResultSet rs_d = statement_d.executeQuery(sql_d);
                JSONArray rsJsonArr_d = new JSONArray();
                JSONObject rsJsonObject_d = new JSONObject();

                rsJsonArr_d = Rs2Json.convertToJSON(rs_d);
                // Closing the result set and statement right after conversion stops statements
                // from piling up on the connection as the loop opens one per visit.
                rs_d.close();
                statement_d.close();
                JSONArray resultDemaisDados = new JSONArray();

                for (int j = 0; j < rsJsonArr_d.length(); j++) {
                    
                    rsJsonObject_d = rsJsonArr_d.getJSONObject(j);

                    JSONObject resultDemaisDadosInfo = new JSONObject();
                    JSONObject resultDemaisDadosInfoMedico = new JSONObject();
                    
                    resultDemaisDadosInfoMedico.put("nome", rsJsonObject_d.optString("medico"));
                    // The "crm" key is filled from the conselho column of the item query.
                    resultDemaisDadosInfoMedico.put("crm", rsJsonObject_d.optString("conselho"));
                    resultDemaisDadosInfoMedico.put("uf", rsJsonObject_d.optString("uf"));
                    
                    resultDemaisDadosInfo.put("tipo", rsJsonObject_d.optString("tpitem"));   
                    resultDemaisDadosInfo.put("data", rsJsonObject_d.optString("data"));   
                    resultDemaisDadosInfo.put("medico", resultDemaisDadosInfoMedico);   
                    resultDemaisDadosInfo.put("texto", rsJsonObject_d.optString("dsitem"));     

                    // Items are appended in the item query's date order.
                    resultDemaisDados.put(resultDemaisDadosInfo);
                }
                resultAtendimento.put("demais_dados", resultDemaisDados); 

         
                // Groups visits by formatted CPF. The first visit for a CPF creates its array, and
                // later ones are appended to it.
                if (!resultCPF.has(rsJsonObject.optString("cpf")))
                {
                    JSONArray resultData = new JSONArray();
                    resultData.put(resultAtendimento);

                    resultCPF.put(rsJsonObject.optString("cpf"), resultData);
                }
                else
                {
                    // get returns the array already stored, so the visit is appended in place. The
                    // put that follows stores the same array again under the same key.
                    JSONArray resultData = (JSONArray) resultCPF.get(rsJsonObject.optString("cpf"));
                    resultData.put(resultAtendimento);       

                    resultCPF.put(rsJsonObject.optString("cpf"), resultData);
                }
                
                
                // Same matching as Get_Prontuario: digits-only comparison, with removal from the
                // working copy.
                for (int h = 0; h < jaCpf_aux.length(); h++) 
                {
                    String CPF = jaCpf_aux.get(h).toString().replaceAll("\\D+","");

                    if (CPF.equals(rsJsonObject.optString("cpf").replaceAll("\\D+","")))
                    {
                        jaCpf_aux.remove(h);
                    }
                    
                }

            }
            
            // Wraps each CPF's visit array as {"status":"ok","data":[...]} in the final result.
            for (String key : resultCPF.keySet()) {

                JSONObject CPF= new JSONObject();
                JSONArray Data= new JSONArray();
                
                Data = ((JSONArray)resultCPF.get(key));
                
                CPF.put("status", "ok");
                CPF.put("data", Data);

                outputJsonObjResult.put(key, CPF);
            } 
            
            
            // Request CPFs that matched no visit get status "error" under the caller's original
            // string.
            for (int h = 0; h < jaCpf_aux.length(); h++) 
            {
                JSONObject CPF = new JSONObject();
                
                CPF.put("status", "error");
                CPF.put("data", "CPF na\u00cc\u0192o encontrado no sistema!");
                
                outputJsonObjResult.put(jaCpf_aux.get(h).toString(), CPF);        
            } 
            
            
            // Prints the result in the same Tools.stringToHex form that is returned.
            System.out.println(Tools.stringToHex(outputJsonObjResult.toString()));
            conn.close();
 
            // Unlike Get_Prontuario, only the debug object is prepended when "Debug" is set. That
            // object already holds the access result under "ValidateAccess".
            return  (JsonObjValidateAccess.has("Debug")?outputJsonObjDebug.toString(4):"") + 
                    Tools.stringToHex(outputJsonObjResult.toString());
   
        }
        catch (NamingException ex) {
            
            // JNDI lookup failure. The partial debug object is returned even without "Debug".
            outputJsonObjDebug.put("Query Result", " ! ERROR PREPARING TO QUERY");
                
            System.out.println(outputJsonObjDebug.toString(4));            
            System.err.println(ex); 
            
            return outputJsonObjDebug.toString(4);
            
        }
        catch (SQLException ex) {
        	
            // Any SQLException, from the visit query or from any per-visit item query, ends the
            // whole request with the debug object.
            outputJsonObjDebug.put("Query Result", " ! ERROR QUERYING RESULT");
        	
            System.out.println(outputJsonObjDebug.toString(4));
            System.err.println(ex);

            return outputJsonObjDebug.toString(4);
        }
        finally
        {
          // Runs after every return path in the try and its catch blocks, with conn still null
          // when the failure came before getConnection.
          Tools.closeConnection(conn);
        } 

    }

    
}
