/*
 * Builds Oracle SQL text for a scheduling integration. It covers read queries for single and
 * listed appointments, open slots, resources, users, locations, activities and referring doctors,
 * plus one PL/SQL block that changes an appointment's status. Each read builder starts from a
 * fixed query over the schedule tables and appends an AND clause for every non-empty request key
 * in jData, so an empty jData yields the unfiltered query. Each builder also clears jData's
 * recorded parameter list first, so the caller must run the returned text with that jData's list
 * before building another query from the same object. Returned identifiers are composite strings
 * such as "C_123_10101012-7" or "E_456_I_88", and the filters rebuild the same expressions so a
 * returned id can be sent back unchanged.
 */
package br.com.melteria.TRest.API;

import org.json.JSONObject;

import br.com.melteria.TRest.Tools;

// Each builder returns its SQL with the request values as ? parameters, listed in order in
// jData's "sql_params" (Tools.sqlParam) for the caller to bind
public class TasyF {

  // method: getAppointmentSQL  
	public static String getAppointmentSQL( JSONObject jData ) {
		// Looks up appointments by id or external code across both schedule tables. Clearing
		// "sql_params" before the first sqlParam call makes this query's placeholders start at the
		// first recorded value; without it, values left by an earlier builder on the same jData
		// would be bound to the wrong ? positions.
		jData.remove("sql_params");
		
		// The inner union gives consultation rows and patient-schedule rows one shape, so the
		// outer filters can test a single app_lid column. Consultation ids are 'C_' || sequence ||
		// '_' || procedure code || '-' || especialidade; for example, sequence 123 and
		// especialidade 7 give "C_123_10101012-7". Because the code comes from a subquery
		// left-joined on 1=1, a missing row yields "C_123_-7". Patient-schedule ids start with
		// 'CC' when agenda type is 1 and 'E' otherwise. They then take "P_" plus code and origin
		// when there is no internal procedure, or "I_" plus its sequence, as in "E_456_P_777_1" or
		// "CC_456_I_88". In Oracle a decode against '' matches null.
		String sql = "" +
          "  select \n" +
          "    ag.tipo_agenda, \n" +
          "    ag.cd_agenda, \n" +
          "    to_char(ag.dt_agenda,'DD/MM/YYYY') dt_agenda, \n" +
          "    ag.nr_sequencia, \n" +
          "    ag.nr_minuto_duracao NR_MINUTO_DURACAO, \n" +
          "    ag.app_lid app_lid, \n" +
          "    ag.solution_id, \n" +
          "    a.cd_estabelecimento, \n" +
          "    ag.user_lid, \n" +
          "    a.ie_feriado, \n" +
          "    a.ie_gerar_sobra_horario, \n" +          
          "    ag.USER_FIRST_NAME \n" +  
          "  from \n" +          
          "    ( \n" +           
            
          "       select \n" +
          "        'C' TIPO_AGENDA,\n" +
          "        agc.cd_agenda CD_AGENDA,\n" +
          "        agc.dt_agenda DT_AGENDA, \n" +
          "        agc.nr_sequencia NR_SEQUENCIA,\n" + 
          "    agc.nr_minuto_duracao NR_MINUTO_DURACAO, \n" +
          "        'C_'||agc.nr_sequencia || '_' || p.cd_procedimento||'-'||AG.cd_especialidade APP_LID, \n" +
          "        '' SOLUTION_ID,\n" +
          "        agc.cd_pessoa_fisica USER_LID,\n" + 
          "        agc.ie_status_agenda STATUS, \n" + 
          "        regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), ' .*$', '') USER_FIRST_NAME \n" + 
          "      FROM TASY.AGENDA_CONSULTA AGC\n" + 
          "        INNER JOIN TASY.AGENDA AG on ag.cd_agenda = agc.cd_agenda \n" +           
          "        LEFT JOIN (select distinct p.cd_procedimento, p.ds_procedimento from tasy.procedimento p where p.cd_procedimento = '10101012' and ie_origem_proced = 5 ) p on 1=1 \n" + 
          "        LEFT JOIN TASY.PESSOA_FISICA PF on PF.Cd_Pessoa_Fisica = agc.cd_pessoa_fisica \n" + 
          "      union\n" +
          "      select\n" + 
          "        decode (ag.cd_tipo_agenda,1,'CC','E') TIPO_AGENDA,\n" +
          "        agp.cd_agenda CD_AGENDA,\n" +
          "        agp.dt_agenda DT_AGENDA, \n" +
          "        agp.nr_sequencia NR_SEQUENCIA,\n" +
          "    agp.nr_minuto_duracao NR_MINUTO_DURACAO, \n" +
          "        decode (ag.cd_tipo_agenda,1,'CC','E')||'_'||agp.nr_sequencia || '_' || decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno)  APP_LID,\n" +
          "        CD_SISTEMA_EXTERNO SOLUTION_ID,\n" +
          "        agp.cd_pessoa_fisica user_lid, \n" +
          "        agp.ie_status_agenda STATUS, \n" +          
          "        regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), ' .*$', '') USER_FIRST_NAME \n" + 
          "      from tasy.agenda_paciente agp \n" +           
          "        left join tasy.agenda ag on ag.cd_agenda = agp.cd_agenda \n" +           
          "        LEFT JOIN TASY.PESSOA_FISICA PF on PF.Cd_Pessoa_Fisica = agp.cd_pessoa_fisica \n" + 
          "        left join tasy.proc_interno pi on pi.nr_sequencia = agp.nr_seq_proc_interno \n" +           
          "        inner join tasy.procedimento p on \n" +
          "          ( \n" +
          "            agp.nr_seq_proc_interno is null and agp.cd_procedimento is not null and \n" +
          "            p.cd_procedimento = agp.cd_procedimento AND p.ie_origem_proced = agp.ie_origem_proced \n" +
          "          ) \n" +
          "          or \n" +
          "          ( \n" +
          "             agp.nr_seq_proc_interno is not null and \n" +
          "             pi.nr_sequencia is not null and \n" +
          "             p.cd_procedimento = pi.cd_procedimento AND p.ie_origem_proced = pi.ie_origem_proced \n" +
          "           ) \n" +
          "    ) ag \n" + 
          "    left join tasy.agenda a on a.cd_agenda = ag.cd_agenda \n" +
          "  where 1=1 \n" +
          "";          
		
        // A non-empty app_lid adds two placeholders, recorded in this order: the numeric sequence
        // from aux_app_nr_sequencia, then the full id. jData.get throws JSONException when
        // aux_app_nr_sequencia is absent, so the caller must set it whenever app_lid is sent.
        sql += ( !jData.optString("app_lid").isEmpty()    ? "    and ag.nr_sequencia = " + Tools.sqlParam(jData, jData.get("aux_app_nr_sequencia").toString()) + " \n"  : "" );        
        // Comparing the whole id also checks the type prefix and procedure part. For example,
        // "C_123_..." finds nothing when the only row with sequence 123 is an 'E' row.
        sql += (!jData.optString("app_lid").isEmpty()     ? "    and ag.app_lid = " + Tools.sqlParam(jData, jData.optString("app_lid")) + " \n"  : "" );
        // The consultation branch sets SOLUTION_ID to '', which Oracle treats as null. A non-empty
        // solution_id can therefore match only patient-schedule rows.
        sql += (!jData.optString("solution_id").isEmpty() ? "    and ag.solution_id = " + Tools.sqlParam(jData, jData.optString("solution_id")) + " \n"  : "" );
		
        // The returned text holds zero to three placeholders: one for solution_id and two for
        // app_lid. That matches the number of values recorded in sql_params during this call.
        return sql;
	}
	
    // --------------------------------------------------------------------------------------------------------------------
    // method getMultiAppointmentSQL()
    // --------------------------------------------------------------------------------------------------------------------
	public static String getMultiAppointmentSQL( JSONObject jData ) {
		// Lists appointments that carry an external system code. The fixed 'solution_id is not
		// null' test drops every consultation row, since that branch's SOLUTION_ID is '' (null in
		// Oracle). Clearing the list first makes the single optional placeholder the first bound
		// value.
		jData.remove("sql_params");
		
		// The select list and inner union repeat getAppointmentSQL's text. The id formulas here,
		// in getAppointmentSQL and in getAppointmentsSQL's filters must stay identical for an id
		// returned by one query to be found by another.
		String sql = "" +
				  "  select \n" +
		          "    ag.tipo_agenda, \n" +
		          "    ag.cd_agenda, \n" +
		          "    to_char(ag.dt_agenda,'DD/MM/YYYY') dt_agenda, \n" +
		          "    ag.nr_sequencia, \n" +
		          "    ag.nr_minuto_duracao NR_MINUTO_DURACAO, \n" +
		          "    ag.app_lid app_lid, \n" +
		          "    ag.solution_id, \n" +
		          "    a.cd_estabelecimento, \n" +
		          "    ag.user_lid, \n" +
		          "    a.ie_feriado, \n" +
				  "    a.ie_gerar_sobra_horario, \n" +		          
		          "    ag.USER_FIRST_NAME \n" +	
				  "  from \n" +		          
				  "    ( \n" +		           
				    
				  "       select \n" +
				  "        'C' TIPO_AGENDA,\n" +
				  "        agc.cd_agenda CD_AGENDA,\n" +
				  "        agc.dt_agenda DT_AGENDA, \n" +
				  "        agc.nr_sequencia NR_SEQUENCIA,\n" +						  
				  "    agc.nr_minuto_duracao NR_MINUTO_DURACAO, \n" +
				  "        'C_'||agc.nr_sequencia || '_' || p.cd_procedimento||'-'||AG.cd_especialidade APP_LID, \n" +
				  "        '' SOLUTION_ID,\n" +
		          "        agc.cd_pessoa_fisica USER_LID,\n" + 
		          "        agc.ie_status_agenda STATUS, \n" + 
		          "        regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), ' .*$', '') USER_FIRST_NAME \n" + 
		          "      FROM TASY.AGENDA_CONSULTA AGC\n" + 
				  "        INNER JOIN TASY.AGENDA AG on ag.cd_agenda = agc.cd_agenda \n" +           
				  "        LEFT JOIN (select distinct p.cd_procedimento, p.ds_procedimento from tasy.procedimento p where p.cd_procedimento = '10101012' and ie_origem_proced = 5 ) p on 1=1 \n" +	
				  "        LEFT JOIN TASY.PESSOA_FISICA PF on PF.Cd_Pessoa_Fisica = agc.cd_pessoa_fisica \n" + 
				  "      union\n" +
				  "      select\n" +	
				  "        decode (ag.cd_tipo_agenda,1,'CC','E') TIPO_AGENDA,\n" +
				  "        agp.cd_agenda CD_AGENDA,\n" +
				  "        agp.dt_agenda DT_AGENDA, \n" +
				  "        agp.nr_sequencia NR_SEQUENCIA,\n" +						  
				  "    agp.nr_minuto_duracao NR_MINUTO_DURACAO, \n" +
				  "        decode (ag.cd_tipo_agenda,1,'CC','E')||'_'||agp.nr_sequencia || '_' || decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno)  APP_LID,\n" +
				  "        CD_SISTEMA_EXTERNO SOLUTION_ID,\n" +
				  "        agp.cd_pessoa_fisica user_lid, \n" +
		          "        agp.ie_status_agenda STATUS, \n" +  		      
		          "        regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), ' .*$', '') USER_FIRST_NAME \n" + 
		          "      from tasy.agenda_paciente agp \n" +         
		          "        left join tasy.agenda ag on ag.cd_agenda = agp.cd_agenda \n" +		          
		          "        LEFT JOIN TASY.PESSOA_FISICA PF on PF.Cd_Pessoa_Fisica = agp.cd_pessoa_fisica \n" + 
		          "        left join tasy.proc_interno pi on pi.nr_sequencia = agp.nr_seq_proc_interno \n" +	
		          "        inner join tasy.procedimento p on \n" + 
				  "          ( \n" + 
				  "            agp.nr_seq_proc_interno is null and agp.cd_procedimento is not null and \n" +
				  "            p.cd_procedimento = agp.cd_procedimento AND p.ie_origem_proced = agp.ie_origem_proced \n" +
				  "          ) \n" +
				  "          or \n" +
				  "          ( \n" +
				  "             agp.nr_seq_proc_interno is not null and \n" +
				  "             pi.nr_sequencia is not null and \n" +	
				  "             p.cd_procedimento = pi.cd_procedimento AND p.ie_origem_proced = pi.ie_origem_proced \n" +
				  "           ) \n" +			  
				  "    ) ag \n" + 
          "    left join tasy.agenda a on a.cd_agenda = ag.cd_agenda \n" +
          "  where 1=1 \n" +
          "    and ag.solution_id is not null \n" +
          "";          
		
        // Without solution_id, every appointment that has an external code is returned. With it,
        // only that code's rows are returned, and one value is recorded.
        sql += (!jData.optString("solution_id").isEmpty() ? "    and ag.solution_id = " + Tools.sqlParam(jData, jData.optString("solution_id")) + " \n"  : "" );
		
        return sql;
	}
	
	
    // --------------------------------------------------------------------------------------------------------------------
	// metodo updateAppointmentStatusSQL()
    // --------------------------------------------------------------------------------------------------------------------
	public static String updateAppointmentStatusSQL( JSONObject jData )	{
		
		// Returns a fixed anonymous PL/SQL block with nine positional ? markers. It neither reads
		// jData nor clears its list. The caller binds exactly nine values in declared order:
		// establishment, agenda, sequence, status, cancellation reason, date string, holiday flag,
		// leftover-slot flag and schedule type. The declared sizes cap inputs: status up to 4
		// characters, date exactly 10 as 'DD/MM/YYYY', and type up to 2 ('C', 'E' or 'CC'). Longer
		// values raise a value error on assignment. Type 'C' goes to alterar_status_agecons; any
		// other type takes the patient-schedule path. The cancellation reason is passed only when
		// status is 'C', otherwise ''.
		String sql = "declare \n" + 
                     "DS_RETORNO_P varchar2(64); \n" +
                     "p_cd_estabelecimento number := ?;  \n" +
				     "p_cd_agenda number := ?; \n" + 
				     "p_nr_sequencia number := ?; \n" +
				     "p_app_status varchar2(4) := ?; \n" +
				     "p_cd_motivo_cancelamento number := ?; \n" +
				     "p_dt_agenda varchar2(10) := ?; \n" +
		             "p_ie_feriado varchar2(2) := ?; \n" +
				     "p_ie_gerar_sobra_horario varchar2(2) := ?; \n" +
				     "p_tipo_agenda varchar2(2) := ?; \n" +
		             " BEGIN \n" + 
				     "  if ( p_tipo_agenda = 'C' ) then \n" +
				     "    tasy.alterar_status_agecons(p_cd_agenda,p_nr_sequencia,p_app_status, ( case when p_app_status = 'C' then p_cd_motivo_cancelamento else '' end ),'','N','TuoTempo',''); \n" +
				     "     --tasy.HORARIO_LIVRE_CONSULTA(p_cd_estabelecimento,p_cd_agenda,p_ie_feriado,to_date(p_dt_agenda,'DD/MM/YYYY'),'TuoTempo','S',p_ie_gerar_sobra_horario); \n" + 
				     "  else \n" +
				     "     if ( p_app_status = 'PA' ) then\n" +
				     "      UPDATE  TASY.AGENDA_PACIENTE\n" +
				     "      SET     IE_STATUS_AGENDA        = p_app_status,\n" +
				     "              NM_USUARIO              = 'TuoTempo'\n" +
				     "      WHERE   NR_SEQUENCIA            = p_nr_sequencia;\n" +
				     "    else \n" +
				     "      tasy.alterar_status_agenda(p_cd_agenda,p_nr_sequencia,p_app_status, ( case when p_app_status = 'C' then p_cd_motivo_cancelamento else '' end ),'','N','TuoTempo');\n" +
				     "    end if; \n" +    
				     "    \n" +
		             "    tasy.GERAR_HORARIO_AGENDA_EXAME(p_cd_estabelecimento,p_cd_agenda,to_date(p_dt_agenda,'DD/MM/YYYY'),'TuoTempo');     \n" +  
		             "    \n" +
				     "  end if; \n" +
		             "   tasy.ALTERAR_STATUS_AGENDA_REGRA(p_cd_estabelecimento,'A'); \n" + 
		             "END; \n ";
		
		// On the non-'C' path, status 'PA' is written by a direct UPDATE keyed on sequence alone
		// with a fixed user-name literal, and other statuses go through alterar_status_agenda.
		// Either way, GERAR_HORARIO_AGENDA_EXAME follows, with the date parsed by to_date.
		// ALTERAR_STATUS_AGENDA_REGRA runs for every type. An unhandled error in any call
		// propagates out of the block, so later calls do not run.
		return sql;		
	}
	
	
    // --------------------------------------------------------------------------------------------------------------------
	// method getAvailabilitiesSQL()
    // --------------------------------------------------------------------------------------------------------------------
	public static String getAvailabilitiesSQL(JSONObject jData) {
		// Searches bookable slots. An inner set "slots" of status 'L' rows is joined to "act", the
		// agenda, location, insurance and activity combinations each agenda offers. Shift and
		// insurance-exclusion joins then discard slots. Values are recorded in several passes,
		// once per act branch and then for the outer filters, so clearing the list first keeps
		// placeholder positions aligned.
		jData.remove("sql_params");
	
		
		// rn numbers output rows in fetch order. ava_price shows the slot's vl_previsto only when
		// the insurance's ie_tipo_convenio is 1. availability_lid is type plus slot key:
		// consultation agenda 10 at 08:30, hour sequence 3 gives "C_10_DD/MM/YYYY_08:30_3_L",
		// while exam keys omit the hour sequence. dt_fim adds nr_minuto_duracao / 1440 days, so 30
		// minutes from 09:00 ends at 09:30. Consultation slots need agenda type 3 and a person;
		// exam slots need type 2 and a person or equipment; surgical slots need type 1 and a
		// person. The final UNION also removes duplicates across all three.
		String sql = "" +
				  "select rownum as rn, \n" +  
				  "  slots.tp_agenda,\n" +
				  "--\n" +
				  "  slots.nr_sequencia nr_seq_agenda,\n" + 
				  "  slots.nr_seq_turno,\n" + 
				  "  slots.nr_seq_turno_esp, \n" +
				  "--\n" +
				  "  slots.cd_agenda, \n" +
				  "  decode(act.ie_tipo_convenio,1,slots.vl_previsto,'') ava_price,\n" +
				  "  --slots.tp_agenda || '_' || slots.chave_agenda || '_' || act.activity_lid availability_lid, \n" +
				  "  slots.tp_agenda || '_' || slots.chave_agenda availability_lid, \n" +
				  "  \n" +
				  "  act.location_lid,\n" +
				  "  act.insurance_lid,\n" +
				  "  act.resource_lid,\n" +
				  "\n" +
		          "  act.cd_procedimento, \n" +
		          "  act.activity_proc_lid, \n" + 
		          "  act.activity_proc_name, \n" + 
		          "  act.ie_origem_proced, \n" + 
		          "  act.nr_seq_proc_interno, \n" +
				  "\n" +
				  "  to_char(slots.dt_inicio, 'DD/MM/YYYY') ava_date, \n" +
				  "  to_char(slots.dt_inicio, 'HH24:MI') ava_start_time, \n" +
				  "  to_char(slots.dt_fim, 'HH24:MI') ava_end_time, \n" +
				  "  slots.nr_minuto_duracao nr_minuto_duracao, \n" +
				  "  act.activity_lid,\n" +
				  "  act.activity_name\n" +
				  "--------------------------------------------------------------------------------------------------------------------------------\n" +
				  "--------------------------------------------------------------------------------------------------------------------------------\n" +
				  "  from \n" +
				  "    (\n" +
				  "      -------------------------\n" +
				  "      -- CONSULTA \n" +
				  "      -------------------------\n" +
				  "      select \n" +
				  "        'C' tp_agenda,\n" +
				  "        --\n" +
				  "        ac.nr_sequencia,\n" +
				  "        ac.nr_seq_turno, \n" +
				  "        ac.nr_seq_turno_esp, \n" +
				  "        --\n" +
				  "        ac.CD_AGENDA||'_'||to_char(ac.DT_AGENDA,'DD/MM/YYYY_HH24:MI')||'_'||ac.NR_SEQ_HORA||'_'||ac.IE_STATUS_AGENDA  chave_agenda, \n" +
				  "        ac.cd_agenda, \n" +
				  "        '' vl_previsto,\n" +
				  "        ac.cd_convenio, \n" +
				  "        ac.dt_agenda dt_inicio, \n" +
				  "        ac.dt_agenda + (nr_minuto_duracao / 1440) dt_fim, \n" +
				  "        ac.nr_minuto_duracao nr_minuto_duracao \n" +
		          "      from tasy.agenda_consulta ac\n" +
		          "        inner join tasy.agenda ag on ag.cd_agenda = ac.cd_agenda and ag.cd_pessoa_fisica is not null \n" +
		          "      where ac.ie_status_agenda = 'L' \n" +
		          "        and ag.cd_tipo_agenda = 3 \n" +				  
				  "      -------------------------\n" +
				  "      union all \n" +
				  "      -- EXAME \n" +
				  "      -------------------------\n" +
				  "      select \n" +
				  "        'E' tp_agenda,\n" +
				  "        --\n" +
				  "        ap.nr_sequencia,\n" +
				  "        ap.nr_seq_horario nr_seq_turno, \n" +
				  "        null nr_seq_turno_esp, \n" +
				  "        --\n" +
				  "        ap.CD_AGENDA||'_'||to_char(ap.DT_AGENDA,'DD/MM/YYYY')||'_'||to_char(ap.HR_INICIO,'HH24:MI')||'_'||ap.IE_STATUS_AGENDA  chave_agenda, \n" +
				  "        ap.cd_agenda, \n" + 
				  "        vl_previsto||'' vl_previsto,\n" +   				// --> decode(act.ie_tipo_convenio,1,slots.vl_previsto,'')
				  "        ap.cd_convenio, \n" +
				  "        ap.hr_inicio dt_inicio, \n" + 
				  "        ap.hr_inicio + (nr_minuto_duracao / 1440) dt_fim, \n" +
				  "        ap.nr_minuto_duracao nr_minuto_duracao \n" +
				  "      from tasy.agenda_paciente ap \n" +
				  "        inner join tasy.agenda ag on ag.cd_agenda = ap.cd_agenda and ( ag.cd_pessoa_fisica is not null or ag.nr_seq_equipamento is not null ) \n" +
				  "       where ap.ie_status_agenda = 'L' \n" +
				  "        and ag.cd_tipo_agenda = 2 \n" +
				  "      -------------------------\n" +
				  "      union \n" +
				  "      -- CIRURGICA \n" +
				  "      -------------------------\n" +
				  "      select \n" +
				  "        'CC' tp_agenda,\n" +
				  "        --\n" +
				  "        ap.nr_sequencia,\n" +
				  "        ap.nr_seq_horario nr_seq_turno, \n" +
				  "        null nr_seq_turno_esp, \n" +
				  "        --\n" +
				  "        ap.CD_AGENDA||'_'||to_char(ap.DT_AGENDA,'DD/MM/YYYY')||'_'||to_char(ap.HR_INICIO,'HH24:MI')||'_'||ap.IE_STATUS_AGENDA  chave_agenda, \n" +
				  "        ap.cd_agenda, \n" + 
				  "        vl_previsto||'' vl_previsto,\n" +   				// --> decode(act.ie_tipo_convenio,1,slots.vl_previsto,'')
				  "        ap.cd_convenio, \n" +
				  "        ap.hr_inicio dt_inicio, \n" + 
				  "        ap.hr_inicio + (nr_minuto_duracao / 1440) dt_fim, \n" +
				  "        ap.nr_minuto_duracao nr_minuto_duracao \n" +
				  "      from tasy.agenda_paciente ap \n" +
				  "        inner join tasy.agenda ag on ag.cd_agenda = ap.cd_agenda and ag.cd_pessoa_fisica is not null\n" +
				  "       where ap.ie_status_agenda = 'L' \n" +
				  "        and ag.cd_tipo_agenda = 1 \n" +
				  "    ) slots \n" +
				  "--------------------------------------------------------------------------------------------------------------------------------\n" +
				  "-- FILTROS \n" +
				  "--------------------------------------------------------------------------------------------------------------------------------   \n" +
				  "    inner join (\n" +
				  "    -------------------------\n" +
				  "    -- COLSULTA \n" +
				  "    -------------------------\n" +
				  "    select distinct \n" +
				  "       a.cd_agenda,\n" +
				  "       e.cd_estabelecimento location_lid,\n" +
				  "       c.cd_convenio insurance_lid,\n" +
				  "       c.ie_tipo_convenio, \n" + 														      // usado no ava_price
				  "       'D_'||a.cd_pessoa_fisica resource_lid,\n" +                                            // código do medico da agenda
				  "       p.cd_procedimento||'-'||a.cd_especialidade ACTIVITY_LID, \n" +
				  "       p.cd_procedimento, \n" +
		          "       0  activity_proc_lid, \n" +
		          "       '' activity_proc_name, \n" +
		          "       null ie_origem_proced, \n" +
		          "       null nr_seq_proc_interno, \n" +
				  "       p.ds_procedimento ACTIVITY_NAME, \n" +
				  "       a.cd_especialidade activity_group_lid, \n" +
				  "       em.ds_especialidade activity_group_name, \n" +                                         // ds_especialidade da tabela especialidade_medica
				  "       '' activity_duration, \n" +
				  "       '' activity_notice, \n" +
		          "       '' activity_preparation, \n" +
				  "       '1' web_enabled \n" +
				  "    from ( select distinct p.cd_procedimento, p.ds_procedimento from TASY.procedimento p where ie_origem_proced = 5) p -- Apenas da CBHPM  \n" +
				  "       left join tasy.agenda a on a.ie_situacao = 'A' and a.cd_tipo_agenda = 3 \n" +
				  "       inner join tasy.estabelecimento e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A' \n" + 
				  "       inner join tasy.especialidade_medica em on em.cd_especialidade = a.cd_especialidade and em.ie_situacao = 'A' \n" + 
				  "       inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = e.cd_estabelecimento  and ce.ie_agenda_consulta = 'S'  \n" + 
		          "       inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A' \n" +  
		          "     where  \n" +
		          "      p.cd_procedimento = '10101012' \n" +
		          "      and a.cd_pessoa_fisica is not null  \n" +
		          "      and (  \n" +
                  "          not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N')  \n" +
                  "          and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N')  \n" +
                  "      ) \n" +
                  "" ;

		// These filters close the consultation branch of act. That branch pairs the fixed
		// procedure '10101012' with every active type-3 agenda that has a person, each active
		// specialty, and each active insurance of the agenda's active establishment, minus pairs
		// denied in either rule table. They must be appended before the "union all" that follows;
		// otherwise they would attach to the exam branch.
		sql += (!jData.optString("location_lid").isEmpty()     ? "     and  a.cd_estabelecimento  = " + Tools.sqlParam(jData, jData.get("location_lid").toString()) + " \n"  : "" );
        // The filter is triggered by insurance_lid but binds aux_cd_convenio. jData.get throws if
        // that key is missing, so the caller must provide the bare insurance code under it.
        sql += (!jData.optString("insurance_lid").isEmpty()    ? "     and  c.cd_convenio         = " + Tools.sqlParam(jData, jData.get("aux_cd_convenio").toString()) + " \n"  : "" );
        // Records four values in order: type, code, type, code. Type 'D' compares the agenda's
        // person and 'E' its equipment; any other type matches nothing. For example, 'E' with code
        // 42 keeps agendas with equipment 42, which results show as resource_lid "E_42".
        sql += (!jData.optString("resource_lid").isEmpty()     ? ""+
        "   and ( \n" + 
        "         ( 'D' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  a.cd_pessoa_fisica     = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
        "      or ( 'E' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  a.nr_seq_equipamento   = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
        " ) \n"                                                                                                                         : "" );
        // Rebuilds the consultation activity id from code and especialidade. For example,
        // "10101012-7" keeps only agendas of especialidade 7, and exam-style ids such as "P_777_1"
        // never match here.
        sql += (!jData.optString("activity_lid").isEmpty()     ? "     and  p.cd_procedimento||'-'||a.cd_especialidade   = " + Tools.sqlParam(jData, jData.get("activity_lid").toString()) + " \n"  : "" );
        // Restricts to the list Tools.sqlParams builds from class_location_lid, unless the whole
        // string equals '0'. In that case the OR is true for every row, so "0" means no
        // restriction. The list's values are recorded first, then the single comparison value.
        sql += (!jData.optString("class_location_lid").isEmpty()     ? "     and ( a.cd_estabelecimento IN ("+Tools.sqlParams(jData, jData.get("class_location_lid").toString())+") or "+Tools.sqlParam(jData, jData.get("class_location_lid"))+" = '0' ) \n" : "" );
        // Same pattern for insurances. A class_insurance_lid of "0" leaves insurances
        // unrestricted, and any other value limits c.cd_convenio to the generated list.
        sql += (!jData.optString("class_insurance_lid").isEmpty()    ? "     and ( c.cd_convenio IN ("+Tools.sqlParams(jData, jData.get("class_insurance_lid").toString())+") or "+Tools.sqlParam(jData, jData.get("class_insurance_lid"))+" = '0' ) \n"  : "" );
		
	
        // In the exam branch, an agenda offers a procedure when an active agenda_regra row with
        // ie_permite 'S' names it. The rule applies to this insurance, or to any insurance when
        // its cd_convenio is null. It can name the procedure by internal procedure, by procedure
        // and origin, by group, by especialidade or by area; the last two reach procedures through
        // gp_aux groups. Each procedure fans out to its internal entries, giving activity_lid
        // "I_88" when one exists, else "P_777_1". resource_lid is "E_" plus equipment when the
        // agenda has equipment, else "D_" plus person.
        sql += "    -------------------------\n" +  		
        	      "    union all \n" +  
        	      "    -- EXAME \n" +  
        	      "    -------------------------\n" +  
        	      "    select distinct\n" +   
        	      "       a.cd_agenda,\n" + 
        	      "       e.cd_estabelecimento location_lid,\n" + 
        	      "       c.cd_convenio insurance_lid,\n" +  
        	      "       c.ie_tipo_convenio, \n" +  
        	      "      case when a.nr_seq_equipamento is not null then 'E_'||a.nr_seq_equipamento   else 'D_'||a.cd_pessoa_fisica end      resource_lid,\n" + 
		          "       decode (pi.cd_procedimento , '' , 'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced , 'I_'|| pi.nr_sequencia ) activity_lid,\n" +   
		          "       p.cd_procedimento, \n" +
		          "       nvl(p.CD_TIPO_PROCEDIMENTO,0) activity_proc_lid, \n" +
		          "       TASY.obter_valor_dominio(95,CD_TIPO_PROCEDIMENTO) activity_proc_name, \n" +
		          "       p.ie_origem_proced, \n" +
		          "       pi.nr_sequencia nr_seq_proc_interno, \n" + 
			      "       decode (pi.cd_procedimento , '' , p.ds_procedimento, pi.ds_proc_exame ) activity_name,\n" +   
			      "       gp.cd_grupo_proc activity_group_lid,\n" +
			      "       gp.ds_grupo_proc activity_group_name,\n" + 
			      "       '' activity_duration,\n" +
			      "       '' activity_notice,\n" +
			      "       pi.ds_orientacao_pac activity_preparation,\n" +
			      "       '1' web_enabled\n" +  
        	      "    from \n" +   
        	      "       tasy.agenda a\n" +  
        	      "       inner join tasy.estabelecimento e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A'\n" +  
        	      "       inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = e.cd_estabelecimento and ce.ie_agenda_consulta = 'S'\n" +  
        	      "       inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A'\n" +  
        	      "       inner join tasy.agenda_regra ar on \n" +  
        	      "         ar.cd_agenda = a.cd_agenda \n" +  
        	      "         and ar.ie_situacao = 'A' \n" +  
        	      "         and ( ar.cd_convenio is null or ar.cd_convenio = c.cd_convenio)\n" +  
        	      "         and (    ar.cd_procedimento is not null \n" +  
        	      "\t\t\t\tor ar.nr_seq_proc_interno is not null \n" +  
        	      "\t\t\t\tor ar.cd_grupo_proc is not null \n" +  
        	      " \t\t\t\tor ar.cd_especialidade is not null \n" +  
        	      " \t\t\t\tor ar.cd_area_proc is not null \n" +  
        	      "\t\t  )\n" +  
        	      "         and ar.ie_permite = 'S'\n" +  
        	      "       left join tasy.especialidade_proc         ep_aux on ep_aux.cd_area_procedimento = ar.cd_area_proc\n" +  
        	      "       left join tasy.grupo_proc                 gp_aux on gp_aux.cd_especialidade = ar.cd_especialidade or gp_aux.cd_especialidade = ep_aux.cd_especialidade\n" +  
        	      "       left join tasy.proc_interno               pi_aux on pi_aux.nr_sequencia = ar.nr_seq_proc_interno\n" +  
        	      "       inner join tasy.procedimento p on \n" +  
        	      "         ( \n" +  
        	      "           ar.nr_seq_proc_interno is not null and \n" +  
        	      "           pi_aux.nr_sequencia is not null and \n" +  
        	      "           p.cd_procedimento = pi_aux.cd_procedimento AND p.ie_origem_proced = pi_aux.ie_origem_proced \n" +  
        	      "         )\n" +  
        	      "         or \n" +  
        	      "         ( \n" +  
        	      "           ar.cd_procedimento is not null and \n" +  
        	      "           p.cd_procedimento = ar.cd_procedimento AND p.ie_origem_proced = ar.ie_origem_proced \n" +  
        	      "         ) \n" +  
        	      "         or \n" +  
        	      "         ( \n" +  
        	      "           ar.cd_grupo_proc is not null and \n" +  
        	      "           p.cd_grupo_proc = ar.cd_grupo_proc \n" +  
        	      "         )\n" +  
        	      "         or \n" +  
        	      "         ( \n" +  
        	      "           ar.cd_especialidade is not null and \n" +  
        	      "           p.cd_grupo_proc = gp_aux.cd_grupo_proc \n" +  
        	      "         )\n" +  
        	      "         or \n" +  
        	      "         ( \n" +  
        	      "           ar.cd_area_proc is not null and \n" +  
        	      "           p.cd_grupo_proc = gp_aux.cd_grupo_proc \n" +  
        	      "         )\n" +  
        	      "       left join tasy.proc_interno               pi on p.cd_procedimento = pi.cd_procedimento AND p.ie_origem_proced = pi.ie_origem_proced\n" +  
        	      "       left join tasy.grupo_proc                 gp on gp.cd_grupo_proc = p.cd_grupo_proc\n" +  
        	      "    where \n" +   
        	      "       a.ie_situacao = 'A' \n" +   
        	      "       and ( \n" +  
        	      "           not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N') \n" +  
        	      "           and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N') \n" +
        	      "       )\n"
        	      ;
        
		// Each act branch has its own WHERE, so every filter is repeated per branch. One request
		// value is therefore recorded up to three times; location_lid alone adds three bound
		// values across the branches.
		sql += (!jData.optString("location_lid").isEmpty()     ? "     and  a.cd_estabelecimento  = " + Tools.sqlParam(jData, jData.get("location_lid").toString()) + " \n"  : "" );
        // Exam-branch copy of the insurance filter. It reads aux_cd_convenio with get and adds one
        // more recorded value.
        sql += (!jData.optString("insurance_lid").isEmpty()    ? "     and  c.cd_convenio         = " + Tools.sqlParam(jData, jData.get("aux_cd_convenio").toString()) + " \n"  : "" );
        // Exam agendas may carry equipment instead of a person, so an 'E' resource type can select
        // rows in this branch.
        sql += (!jData.optString("resource_lid").isEmpty()     ? ""+
        "   and ( \n" + 
        "         ( 'D' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  a.cd_pessoa_fisica     = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
        "      or ( 'E' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  a.nr_seq_equipamento   = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
        " ) \n"                                                                                                                         : "" );
        // Compares the exam activity id, such as "I_88" or "P_777_1". A consultation-style value
        // like "10101012-7" never matches here, so an activity filter in practice keeps rows of
        // one id style only.
        sql += (!jData.optString("activity_lid").isEmpty()     ? "     and  decode (pi.cd_procedimento , '' , 'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced , 'I_'|| pi.nr_sequencia )   = " + Tools.sqlParam(jData, jData.get("activity_lid").toString()) + " \n"  : "" );
        // Exam-branch copy of the establishment-list filter; "0" again disables it.
        sql += (!jData.optString("class_location_lid").isEmpty()     ? "     and ( a.cd_estabelecimento IN ("+Tools.sqlParams(jData, jData.get("class_location_lid").toString())+") or "+Tools.sqlParam(jData, jData.get("class_location_lid"))+" = '0' ) \n" : "" );
        // Exam-branch copy of the insurance-list filter; its values follow the location-list
        // values in sql_params.
        sql += (!jData.optString("class_insurance_lid").isEmpty()    ? "     and ( c.cd_convenio IN ("+Tools.sqlParams(jData, jData.get("class_insurance_lid").toString())+") or "+Tools.sqlParam(jData, jData.get("class_insurance_lid"))+" = '0' ) \n"  : "" );
        
        // The surgical branch pairs active type-1 agendas with every active procedure whose active
        // group belongs to an especialidade under area 13. It adds each procedure's active
        // internal entries through a left join, so a procedure without one still yields a "P_"
        // activity id. resource_lid here is always "D_" plus the agenda's person. Deny rules in
        // either rule table remove agenda and insurance pairs as in the other branches.
        sql += "    -------------------------\n" +  		
                "    union all \n" +  
                "    -- CIRURGICA \n" +  
                "    -------------------------\n" +  
                "    select distinct\n" +   
                "       a.cd_agenda,\n" + 
                "       e.cd_estabelecimento location_lid,\n" + 
                "       c.cd_convenio insurance_lid,\n" +  
                "       c.ie_tipo_convenio, \n" +  
                "       'D_'||a.cd_pessoa_fisica resource_lid,\n" + 
                "       decode (pi.cd_procedimento , '' , 'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced , 'I_'|| pi.nr_sequencia ) activity_lid,\n" +   
                "       p.cd_procedimento, \n" +
                "       nvl(p.CD_TIPO_PROCEDIMENTO,0) activity_proc_lid, \n" +
                "       TASY.obter_valor_dominio(95,CD_TIPO_PROCEDIMENTO) activity_proc_name, \n" +
                "       p.ie_origem_proced, \n" +
                "       pi.nr_sequencia nr_seq_proc_interno, \n" + 
                "       decode (pi.cd_procedimento , '' , p.ds_procedimento, pi.ds_proc_exame ) activity_name,\n" +   
                "       gp.cd_grupo_proc activity_group_lid,\n" +
                "       gp.ds_grupo_proc activity_group_name,\n" + 
                "       '' activity_duration,\n" +
                "       '' activity_notice,\n" +
                "       pi.ds_orientacao_pac activity_preparation,\n" +
                "       '1' web_enabled\n" +  
                "    from \n" +   
                "       tasy.agenda a\n" +  
                "       inner join tasy.estabelecimento e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A' \n" +  
                "       inner join tasy.convenio_estabelecimento ce on ce.cd_estabelecimento = e.cd_estabelecimento and ce.ie_agenda_consulta = 'S' \n" +  
                "       inner join tasy.convenio c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A' \n" +  
                "       inner join tasy.area_procedimento        ap on ap.cd_area_procedimento = 13 \n" +
                "       inner join tasy.especialidade_proc       ep on ep.cd_area_procedimento = ap.cd_area_procedimento \n" +
                "       inner join tasy.grupo_proc               gp on gp.ie_situacao = 'A' and gp.cd_especialidade = ep.cd_especialidade \n" +
                "       inner join tasy.procedimento              p on p.ie_situacao = 'A' and p.cd_grupo_proc = gp.cd_grupo_proc \n" +    
                "       left join tasy.proc_interno              pi on pi.ie_situacao = 'A' and pi.cd_procedimento = p.cd_procedimento AND pi.ie_origem_proced = p.ie_origem_proced \n" +									
                "    where \n" +   
                "       a.ie_situacao = 'A' \n" +    
                "       and a.cd_tipo_agenda = 1 \n" +
                "       and ap.cd_area_procedimento = 13 \n" +
                "       and ( \n" +  
                "          not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N') \n" +  
                "          and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N') \n" +
                "       )\n"
                ;
        
		    // Third copy of the location filter. It closes act, because the text appended next
		    // ends the subquery; anything added after that applies to the outer query.
		    sql += (!jData.optString("location_lid").isEmpty()     ? "     and  a.cd_estabelecimento  = " + Tools.sqlParam(jData, jData.get("location_lid").toString()) + " \n"  : "" );
		    // The last branch-level insurance filter. Later, the outer query uses aux_cd_convenio
		    // once more, against the slot itself.
		    sql += (!jData.optString("insurance_lid").isEmpty()    ? "     and  c.cd_convenio         = " + Tools.sqlParam(jData, jData.get("aux_cd_convenio").toString()) + " \n"  : "" );
		    // Records the same four resource values a third time. With resource_lid set, the
		    // resource filter contributes twelve values across the act branches.
		    sql += (!jData.optString("resource_lid").isEmpty()     ? ""+
            "   and ( \n" + 
            "         ( 'D' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  a.cd_pessoa_fisica     = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
            "      or ( 'E' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  a.nr_seq_equipamento   = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
            " ) \n"                                                                                                                         : "" );
		    // Surgical activity ids use the same decode as the exam branch. One "P_777_1" value
		    // can therefore match rows from both branches when the same procedure is offered in
		    // both ways.
		    sql += (!jData.optString("activity_lid").isEmpty()     ? "     and  decode (pi.cd_procedimento , '' , 'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced , 'I_'|| pi.nr_sequencia )   = " + Tools.sqlParam(jData, jData.get("activity_lid").toString()) + " \n"  : "" );
            // Surgical-branch copy of the establishment list, or no restriction when the string is
            // "0".
            sql += (!jData.optString("class_location_lid").isEmpty()     ? "     and ( a.cd_estabelecimento IN ("+Tools.sqlParams(jData, jData.get("class_location_lid").toString())+") or "+Tools.sqlParam(jData, jData.get("class_location_lid"))+" = '0' ) \n" : "" );
            // Surgical-branch copy of the insurance list, the last act-level filter recorded.
            sql += (!jData.optString("class_insurance_lid").isEmpty()    ? "     and ( c.cd_convenio IN ("+Tools.sqlParams(jData, jData.get("class_insurance_lid").toString())+") or "+Tools.sqlParam(jData, jData.get("class_insurance_lid"))+" = '0' ) \n"  : "" );		    

        // Joins act to slots by agenda, repeating each slot once per location, insurance and
        // activity row its agenda offers. Shifts match when ie_dia_semana equals to_char(day,'D'),
        // or is 9 for any D from 2 to 6. D's numbering follows the session's NLS territory. Start
        // times are compared as fixed-width HH24MI strings: '0830' falls in a '0800' to '1200'
        // shift, while '1200' does not, since the end is exclusive. Exclusion rows need
        // ie_atende_convenio 'N', the act insurance, and a validity range covering the day, with a
        // null end meaning open-ended.
        sql += "--------------------------------------------------------------------------------------------------------------------------------\n" +
               "--------------------------------------------------------------------------------------------------------------------------------\n" +    
	           " ) act on act.cd_agenda = slots.cd_agenda \n" +
	           "--------------------------------------------------------------------------------------------------------------------------------\n" +
	           "--------------------------------------------------------------------------------------------------------------------------------\n" +
	           "      left join tasy.agenda_turno at \n" +
	           "         on at. cd_agenda = slots.cd_agenda\n" +
	           "        and ( at.ie_dia_semana = to_char(trunc(slots.dt_inicio),'D') \n" +
	           "              or ( at.ie_dia_semana = 9 and to_char(trunc(slots.dt_inicio),'D') between 2 and 6 ) \n" +
	           "            )\n" +   
	           "        and ( at.dt_inicio_vigencia is null or trunc(slots.dt_inicio) >= at.dt_inicio_vigencia )\n" +
	           "        and ( at.dt_final_vigencia is null or trunc(slots.dt_inicio) <= at.dt_final_vigencia )\n" +
	           "        and to_char(slots.dt_inicio,'HH24MI') >= to_char(at.hr_inicial ,'HH24MI')\n" + // inicio do turno
	           "        and to_char(slots.dt_inicio,'HH24MI') < to_char(at.hr_final,'HH24MI')\n" + // fim do turno
	           "      left join tasy.agenda_turno_conv atc \n" +
	           "         on atc.nr_seq_turno = at.nr_sequencia\n" +
	           "        and atc.cd_agenda = slots.cd_agenda \n" +
	           "        and atc.cd_convenio = act.insurance_lid \n" +
	           "        and atc.ie_atende_convenio = 'N'\n" +
	           "        and (\n" +                                                                             // vigência da regra do convênio
	           "              ( atc.dt_inicio_vigencia is null and atc.dt_fim_vigencia is null ) or\n" + 
	           "              ( atc.dt_inicio_vigencia is null and trunc(slots.dt_inicio) <= trunc(atc.dt_fim_vigencia) ) or\n" +
	           "              ( atc.dt_fim_vigencia    is null and trunc(slots.dt_inicio) >= trunc(atc.dt_inicio_vigencia) ) or\n" +
	           "              ( trunc(slots.dt_inicio) >= trunc(atc.dt_inicio_vigencia) and trunc(slots.dt_inicio) <= trunc(atc.dt_fim_vigencia) )\n" +
	           "        )\n" +	           
	           "  \n" +
               "      left join tasy.agenda_turno_esp ate\n" +
               "         on ate. cd_agenda = slots.cd_agenda\n" +
               "        and ( ate.ie_dia_semana = to_char(trunc(slots.dt_inicio),'D') \n" +
               "              or ( ate.ie_dia_semana = 9 and to_char(trunc(slots.dt_inicio),'D') between 2 and 6 )\n" +
               "            )\n" +
               "        and ( ate.dt_agenda is null or trunc(slots.dt_inicio) >= ate.dt_agenda )\n" +
               "        and ( ate.dt_agenda_fim is null or trunc(slots.dt_inicio) <= ate.dt_agenda_fim )\n" +
               "        and to_char(slots.dt_inicio,'HH24MI') >= to_char(ate.hr_inicial ,'HH24MI')\n" + // inicio do turno especial
               "        and to_char(slots.dt_inicio,'HH24MI') < to_char(ate.hr_final,'HH24MI')\n" + // fim do turno especial
               "      left join tasy.agenda_turno_esp_conv atec \n" +
               "         on atec.nr_seq_turno_esp = ate.nr_sequencia\n" +
               "        and atec.cd_agenda = slots.cd_agenda \n" +                                         
               "        and atec.cd_convenio = act.insurance_lid \n" +
               "        and atec.ie_atende_convenio = 'N'\n" +
               "        and (\n" +                                                                             // vigência da regra do convênio
               "              ( atec.dt_inicio_vigencia is null and atec.dt_fim_vigencia is null ) or\n" + 
               "              ( atec.dt_inicio_vigencia is null and trunc(slots.dt_inicio) <= trunc(atec.dt_fim_vigencia) ) or\n" +
               "              ( atec.dt_fim_vigencia    is null and trunc(slots.dt_inicio) >= trunc(atec.dt_inicio_vigencia) ) or\n" +
               "              ( trunc(slots.dt_inicio) >= trunc(atec.dt_inicio_vigencia) and trunc(slots.dt_inicio) <= trunc(atec.dt_fim_vigencia) )\n" +
               "        )\n" +
               "  where 1=1 \n" +
               "\n";
        // Records one string of day plus time, with time defaulting to "00:01", parsed as
        // 'DD/MM/YYYY HH24:MI'. Without a start time, a slot at exactly 00:00 on the start day is
        // excluded. get("ava_start_time") throws when the key is absent, so the caller must send
        // it, empty if unused.
        sql += (!jData.optString("ava_start_day").isEmpty()      ? "    and slots.dt_inicio >= to_date("    + Tools.sqlParam(jData, jData.get("ava_start_day").toString() + " " + ( jData.get("ava_start_time").toString().isEmpty() ? "00:01" : jData.get("ava_start_time").toString() )) + ", 'DD/MM/YYYY HH24:MI') \n"    : "" );
		// Tests the slot's end, not its start, defaulting to 23:59. A 30-minute slot at 23:00 ends
		// 23:30 and stays, while one at 23:30 ends at midnight of the next day and drops.
		// ava_end_time must also be present as a key.
		sql += (!jData.optString("ava_end_day").isEmpty()        ? "    and slots.dt_fim    <= to_date("    + Tools.sqlParam(jData, jData.get("ava_end_day").toString() + " " + ( jData.get("ava_end_time").toString().isEmpty() ? "23:59" : jData.get("ava_end_time").toString() )) + ", 'DD/MM/YYYY HH24:MI') \n" : "" );		
		// Joins each slot's own date to the given time, forming a daily window across the whole
		// range. For example, "08:00" keeps slots starting at or after 08:00 on every day.
		sql += (!jData.optString("ava_min_time").isEmpty()       ? "    and slots.dt_inicio >= to_date(to_char(slots.dt_inicio,'DD/MM/YYYY')||' '||" + Tools.sqlParam(jData, jData.get("ava_min_time").toString()) + ",'DD/MM/YYYY HH24:MI') \n" : "" );
		// Tests the start only. With "17:00", a slot starting 17:00 is kept even though it ends
		// later.
		sql += (!jData.optString("ava_max_time").isEmpty()       ? "    and slots.dt_inicio <= to_date(to_char(slots.dt_inicio,'DD/MM/YYYY')||' '||" + Tools.sqlParam(jData, jData.get("ava_max_time").toString()) + ",'DD/MM/YYYY HH24:MI') \n" : "" );
		// Slots with no insurance of their own pass, and those tied to another insurance drop.
		// This is a fourth use of aux_cd_convenio, recorded after the time filters.
		sql += (!jData.optString("insurance_lid").isEmpty()      ? "      and ( slots.cd_convenio is null or slots.cd_convenio = " + Tools.sqlParam(jData, jData.get("aux_cd_convenio").toString()) + ") \n"            : "" );
        // Anti-join: a slot survives only when no exclusion row matched its shift. A matched row
        // always has cd_agenda equal to the slot's, so a null here means nothing matched.
        sql += "   and atc.cd_agenda is null \n";
        // Same anti-join for special-shift exclusion rows.
        sql += "   and atec.cd_agenda is null \n";
	// The recorded order follows the text: act branch values come first, then start day, end day,
	// minimum time, maximum time and slot insurance.
	return sql;	
		
		
	}

    // --------------------------------------------------------------------------------------------------------------------
	// method getAppointmentsSQL()
    // --------------------------------------------------------------------------------------------------------------------	
	public static String getAppointmentsSQL( JSONObject jData ) {
		// Lists booked appointments whose status is not 'L' through a UNION ALL. The exam and
		// surgical branch comes first with all its filters, then the consultation branch with its
		// own, and values are recorded branch by branch in that order. Null statuses are excluded
		// too, since null <> 'L' is not true.
		jData.remove("sql_params");
		
		// The agp subquery joins each patient appointment to a dummy row (0, 0) and to every
		// extra-procedure row with its sequence. One appointment with two extra procedures thus
		// yields three rows. On the dummy row, app_nr_seq_agenda is 0 and the columns describe the
		// main procedure. Other rows append '|' and that number, as in "E_456_P_777_1|2", and take
		// activity id, name and group from the extra procedure via app_pi, app_p and app_gp.
		// Oracle concatenation skips nulls, so a phone with no area code reads "() 5555", not
		// null.
		String sql = "" +
	      "    SELECT \n" +     
		  "      -------------------------\n" +
		  "      -- EXAME \n" +
		  "      -------------------------\n" +
		  "      \n" +
	      "      case when agp.app_nr_seq_agenda = 0 \n" +  
          "        then decode (ag.cd_tipo_agenda,1,'CC','E')||'_'||agp.nr_sequencia || '_' || decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno)\n" +
          "        else decode (ag.cd_tipo_agenda,1,'CC','E')||'_'||agp.nr_sequencia || '_' || decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno)||decode(agp.app_nr_seq_agenda,'','','|'||agp.app_nr_seq_agenda)\n" +
          "        end APP_LID,\n" +	        
		  "        \n" +	  
		  "        agp.CD_SISTEMA_EXTERNO SOLUTION_ID, \n" +
	      "        \n" + 
	      "      case when agp.app_nr_seq_agenda = 0 \n" + 
	      "        then decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno)\n" +
	      "        else decode (agp.app_nr_seq_proc_interno,'','P_'||agp.app_cd_procedimento ||'_' || agp.app_ie_origem_proced,'I_'|| agp.app_nr_seq_proc_interno)\n" + 
	      "        end ACTIVITY_LID, \n" +
		  "        \n" + 
		  "       nvl(p.CD_TIPO_PROCEDIMENTO,0) activity_proc_lid, \n" +
		  "       TASY.obter_valor_dominio(95,p.CD_TIPO_PROCEDIMENTO) activity_proc_name, \n" +
		  "      case when agp.app_nr_seq_agenda = 0 \n" + 
		  "        then p.ds_procedimento \n" +
		  "        else decode (app_pi.cd_procedimento , '' , app_p.ds_procedimento, app_pi.ds_proc_exame ) \n" + 
		  "        end ACTIVITY_NAME, \n" + 
		  "        \n" +
		  "      case when agp.app_nr_seq_agenda = 0 \n" + 
		  "        then p.cd_grupo_proc \n" +
		  "        else app_p.cd_grupo_proc \n" + 
		  "        end ACTIVITY_GROUP_LID, \n" +
		  "        \n" +
		  "      case when agp.app_nr_seq_agenda = 0 \n" + 
		  "        then gp.ds_grupo_proc \n" +
		  "        else app_gp.ds_grupo_proc \n" + 
		  "        end ACTIVITY_GROUP_NAME, \n" +
		  "       \n" +
          "      pf.ie_perm_sms_email USER_PRIVACY,\n" +     
          "      substr(TASY.obter_valor_dominio(83, agp.ie_status_agenda), 1, 254) APP_STATUS,\n" +    
	      "      cpfr.ds_email USER_EMAIL,\n" + 
	      "      cpfr.cd_cep USER_ZIP_CODE,\n" + 
	      "      '(' || cpfr.NR_DDD_TELEFONE || ') ' ||cpfr.nr_telefone USER_LANDLINE_PHONE,\n" + 
	      "      nvl( pf.nr_cpf, pf.nr_cartao_estrangeiro ) USER_ID_NUMBER,\n" + 
	      "      decode( pf.nr_cpf, '','PASSPORT','CPF') USER_ID_TYPE,\n" + 
	      "      pf.nr_identidade USER_RG_NUMBER,\n" + 
	      "      '' CHECKEDIN,\n" +
	      "      '' USER_PRIVACY_PROMOTIONS,\n" +
          "      agp.ds_observacao NOTES,\n" +    
          "      to_char(agp.dt_validade_carteira,'DD/MM/YYYY') INSURANCE_EXPIRITY, \n" +
          "      agp.nr_doc_convenio INSURANCE_TOKEN, \n" +  
          "      agp.ds_senha INSURANCE_KEY, \n" +
	      "      to_char(agp.dt_agenda, 'DD/MM/YYYY') APP_DATE,\n" +
	      "      to_char(agp.dt_executada, 'DD/MM/YYYY HH24:MI' ) END_VISIT,\n" + 
	      "      '' APP_REMINDER,\n" +
	      "      to_char(agp.dt_agendamento, 'DD/MM/YYYY HH24:MI') APP_CREATED,\n" +
	      "      to_char(agp.hr_inicio + (1/24/60*agp.nr_minuto_duracao),'HH24:MI') APP_END_TIME,\n" +  
          "      regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), ' .*$', '') USER_FIRST_NAME,\n" + 
	      "      to_char (agp.hr_inicio,'HH24:MI') APP_START_TIME,\n" +           
	      "      e.cd_estabelecimento LOCATION_LID,\n" +
	      "      pf.cd_pessoa_fisica USER_LID,\n" +
	      "      '(' || pf.NR_DDD_CELULAR || ') ' ||pf.nr_telefone_celular USER_MOBILE_PHONE,\n" +       
          "      regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), '^([A-Z][[:alpha:]]+ )', '') USER_SECOND_NAME,\n" +
          "      '' COMMUNICATION_PREFERENCES,\n" +
          "      to_char(agp.dt_atendimento, 'DD/MM/YYYY HH24:MI') START_VISIT,\n" +
          "      to_char(pf.dt_nascimento, 'DD/MM/YYYY') USER_DATE_OF_BIRTH,\n" +
          "      pf.ie_sexo USER_GENDER,\n" + 
          "      decode(c.ie_tipo_convenio,1,agp.vl_previsto||'','') APP_PRICE,\n" +
          "      '(' || cpfc.NR_DDD_TELEFONE || ') ' ||cpfc.nr_telefone USER_WORK_PHONE,\n" +
		  "  case when (trim(c.cd_convenio) is null ) then '' when (trim(c.cd_convenio) is not null and trim(cp.cd_plano) is null ) then c.cd_convenio||'' else c.cd_convenio || '_' || cp.cd_plano end  insurance_lid, \n" +
		  "  case when (trim(c.cd_convenio) is null ) then '' when (trim(c.cd_convenio) is not null and trim(cp.cd_plano) is null ) then c.ds_convenio||'' else c.ds_convenio || '_' || cp.ds_plano end  insurance_name, \n" +		  
          "      '' USER_THIRD_NAME,\n" +          
          "      sm.ds_municipio USER_PLACE_OF_BIRTH,\n" +  
          "      case when ag.nr_seq_equipamento is not null then me.ds_equipamento       else pfa.NM_PESSOA_FISICA end RESOURCE_NAME,\n" +   
          "      e.nm_fantasia_estab LOCATION_NAME,\n" +  
          "      case when ag.nr_seq_equipamento is not null then 'E_'||ag.nr_seq_equipamento else 'D_'||ag.cd_pessoa_fisica end      RESOURCE_LID\n" +
          "    FROM \n" +
          "    \n" +
          "--     ( select aux_app.nr_seq_agenda app_nr_seq_agenda, agp.* \n" +
          "--          from TASY.AGENDA_PACIENTE AGP\n" +
          "--            inner join (\n" +
          "--              select 0 nr_seq_agenda, 0 nr_sequencia from dual\n" +
          "--              union all \n" +
          "--              select nr_seq_agenda, nr_sequencia from tasy.AGENDA_PACIENTE_PROC \n" +
          "--            ) aux_app on aux_app.nr_sequencia = agp.nr_sequencia or (aux_app.nr_seq_agenda = 0 and aux_app.nr_sequencia = 0 )\n" +
          "--      ) agp \n" +
          "--      left join tasy.AGENDA_PACIENTE_PROC app on app.nr_sequencia = agp.nr_sequencia and app.nr_seq_agenda = agp.app_nr_seq_agenda\n" +
          "      -- substituido no coriginal app. por agp.app_\n" +
          "      ( select aux_app.nr_seq_agenda       app_nr_seq_agenda,\n" +
          "              aux_app.cd_procedimento     app_cd_procedimento,\n" + 
          "              aux_app.nr_seq_proc_interno app_nr_seq_proc_interno,\n" +
          "              aux_app.ie_origem_proced    app_ie_origem_proced,\n" +
          "              agp.*  \n" +
          "          from TASY.AGENDA_PACIENTE AGP \n" +
          "            inner join ( \n" +
          "              select 0 nr_seq_agenda, 0 nr_sequencia, null cd_procedimento, null ie_origem_proced, null nr_seq_proc_interno from dual \n" +
          "              union all  \n" +
          "              select nr_seq_agenda, nr_sequencia, cd_procedimento, ie_origem_proced, nr_seq_proc_interno from tasy.AGENDA_PACIENTE_PROC  \n" +
          "            ) aux_app on aux_app.nr_sequencia = agp.nr_sequencia or (aux_app.nr_seq_agenda = 0 and aux_app.nr_sequencia = 0 ) \n" +
          "      ) agp        \n" +
          "\n" +
          "      INNER JOIN TASY.AGENDA AG on ag.cd_agenda = agp.cd_agenda\n" +
          "      LEFT JOIN TASY.PESSOA_FISICA PFA on ( ag.cd_tipo_agenda = 2 and ( (AG.cd_pessoa_fisica is not null and PFA.Cd_Pessoa_Fisica = ag.cd_pessoa_fisica ) or ( AG.cd_pessoa_fisica is null and PFA.Cd_Pessoa_Fisica = agp.cd_medico_exec ) ) ) or ( ag.cd_tipo_agenda = 1 and PFA.Cd_Pessoa_Fisica = agp.cd_medico )  \n" +
    	  "      LEFT JOIN TASY.PESSOA_FISICA PF on PF.Cd_Pessoa_Fisica = agp.cd_pessoa_fisica \n" + 					        
          "      LEFT JOIN TASY.COMPL_PESSOA_FISICA CPFR on cpfr.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfr.ie_tipo_complemento = 1 \n" + 
          "      LEFT JOIN TASY.COMPL_PESSOA_FISICA CPFC on cpfc.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfc.ie_tipo_complemento = 2 \n" + 					    	  
          "      left join tasy.proc_interno pi on pi.nr_sequencia = agp.nr_seq_proc_interno \n" +
          "      inner join tasy.procedimento p on \n" +
          "        (agp.nr_seq_proc_interno is null and agp.cd_procedimento is not null and \n" +
          "         p.cd_procedimento = agp.cd_procedimento AND p.ie_origem_proced = agp.ie_origem_proced) \n" +
          "        or \n" +
          "        (agp.nr_seq_proc_interno is not null and \n" +
          "        pi.nr_sequencia is not null and \n" +
          "        p.cd_procedimento = pi.cd_procedimento AND p.ie_origem_proced = pi.ie_origem_proced) \n" +					   
          "      LEFT JOIN TASY.PROCEDIMENTO P2 on P2.Cd_Procedimento = agp.Cd_Procedimento and p2.ie_origem_proced = agp.ie_origem_proced \n" + 
          "      LEFT JOIN TASY.GRUPO_PROC GP on gp.cd_grupo_proc = p.cd_grupo_proc\n" +
          "      \n" +
          "      left join tasy.proc_interno app_pi on app_pi.nr_sequencia = agp.app_nr_seq_proc_interno \n" +
          "      left join tasy.procedimento app_p on \n" +
          "        (agp.app_nr_seq_proc_interno is null and agp.app_cd_procedimento is not null and \n" +
          "         app_p.cd_procedimento = agp.app_cd_procedimento AND app_p.ie_origem_proced = agp.app_ie_origem_proced) \n" +
          "        or \n" +
          "        (agp.app_nr_seq_proc_interno is not null and app_pi.nr_sequencia is not null and \n" +
          "         app_p.cd_procedimento = app_pi.cd_procedimento AND app_p.ie_origem_proced = app_pi.ie_origem_proced) \n" +                   
          "      LEFT JOIN tasy.grupo_proc app_gp on app_gp.cd_grupo_proc = app_p.cd_grupo_proc\n" +
          "      \n" +
          "      LEFT JOIN TASY.CONVENIO C on c.cd_convenio = agp.cd_convenio\n" +
		  "  left join tasy.convenio_plano cp on cp.cd_convenio = agp.cd_convenio and cp.cd_plano = agp.cd_plano and cp.ie_situacao = 'A' \n" +	   
          "      LEFT JOIN TASY.SUS_MUNICIPIO SM on SM.Cd_Municipio_Ibge = pf.cd_municipio_ibge\n" +
          "      LEFT JOIN TASY.ESTABELECIMENTO E on E.Cd_Estabelecimento = ag.cd_estabelecimento\n" +
          "      left  join tasy.man_equipamento           me on me.nr_sequencia = ag.nr_seq_equipamento \n" +
	      "    WHERE agp.IE_STATUS_AGENDA <> 'L' \n" +
	      "" ;

          // Establishment-list filter; "0" disables it. It sits first among this branch's filters,
          // so its values are recorded before any other.
          sql += (!jData.optString("class_location_lid").equals("")    ? " and ( e.cd_estabelecimento IN ("+Tools.sqlParams(jData, jData.optString("class_location_lid"))+") or "+Tools.sqlParam(jData, jData.optString("class_location_lid"))+" = '0' ) \n"  : "");
          // Compares the joined establishment, so appointments whose agenda has no matching
          // establishment row drop out when location_lid is given.
          sql += (!jData.optString("location_lid").isEmpty()          ? "    and e.cd_estabelecimento = " + Tools.sqlParam(jData, jData.optString("location_lid")) + " \n"  : "" );		
          // Compares the main-procedure id, not the ACTIVITY_LID shown on extra-procedure rows.
          // Filtering by "I_88" returns appointments whose main internal procedure is 88, together
          // with all their extra-procedure rows.
          sql += (!jData.optString("activity_lid").isEmpty()          ? "    and decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno) = " + Tools.sqlParam(jData, jData.optString("activity_lid")) + " \n"  : "" );
          // Filters by the patient's person code, the value results show as USER_LID.
          sql += (!jData.optString("user_lid").isEmpty()              ? "        and agp.cd_pessoa_fisica = "+ Tools.sqlParam(jData, jData.optString("user_lid")) +" \n"  : "" );
          // Requires aux_app_nr_sequencia whenever app_lid is set; get throws JSONException if it
          // is missing.
          sql += (!jData.optString("app_lid").isEmpty()               ? "          and agp.nr_sequencia = " + Tools.sqlParam(jData, jData.get("aux_app_nr_sequencia").toString()) + " \n"  : "" );
		  // Matches the base id without the '|' suffix. "E_456_P_777_1" therefore returns the main
		  // row plus every extra-procedure row of that appointment.
		  sql += (!jData.optString("app_lid").isEmpty()            ? "          and decode (ag.cd_tipo_agenda,1,'CC','E')||'_'||agp.nr_sequencia || '_' || decode (agp.nr_seq_proc_interno,'','P_'||p.cd_procedimento ||'_' || p.ie_origem_proced,'I_'|| agp.nr_seq_proc_interno) = " + Tools.sqlParam(jData, jData.optString("app_lid")) + " \n"  : "" );         
		  // Compares the external system code stored on the patient appointment.
		  sql += (!jData.optString("solution_id").isEmpty()                  ? "      and agp.cd_sistema_externo = " + Tools.sqlParam(jData, jData.optString("solution_id")) + " \n"  : "" );
          // Compares the agenda's own person or equipment, not the executing or attending doctor
          // that RESOURCE_NAME may show through PFA.
          sql += (!jData.optString("resource_lid").isEmpty()     ? ""+
          "   and ( \n" + 
          "         ( 'D' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  ag.cd_pessoa_fisica     = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
          "      or ( 'E' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  ag.nr_seq_equipamento   = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
          " ) \n"                                                                                                                         : "" );
		  // Returned insurance_lid is null without an insurance, the code alone, such as "12",
		  // without an active matching plan, and otherwise code_plan, such as "12_3". This filter
		  // binds only the code part, from aux_cd_convenio.
		  sql += (!jData.optString("insurance_lid").isEmpty()        ? "   and agp.cd_convenio = "+ Tools.sqlParam(jData, jData.optString("aux_cd_convenio")) +"  \n" : "" );
		  // cp joins only active plans, so when insurance_lid is set, appointments whose plan is
		  // inactive or missing drop out.
		  sql += (!jData.optString("insurance_lid").isEmpty()        ? "   and cp.cd_plano = "+ Tools.sqlParam(jData, jData.optString("aux_cd_plano")) +"  \n" : "" );
	      // Unlike the slot search, date and time are recorded as two values and joined in SQL.
	      // The time defaults to "00:01" and is compared with hr_inicio.
	      sql += (!jData.optString("start_date").isEmpty()      ? "       and agp.hr_inicio >= to_date(" + Tools.sqlParam(jData, jData.optString("start_date")) + "||' '||" + Tools.sqlParam(jData, ( jData.optString("start_time").isEmpty() ? "00:01" : jData.optString("start_time") )) + ",'DD/MM/YYYY HH24:MI')  \n"    : "" );
	      // Compares the computed end, with 1/24/60 days per minute. For example, 09:00 plus 45
	      // minutes gives 09:45, which must not pass the end date at end_time, or 23:59 by
	      // default.
	      sql += (!jData.optString("end_date").isEmpty()        ? "         and agp.hr_inicio + (1/24/60*agp.nr_minuto_duracao) <= to_date(" + Tools.sqlParam(jData, jData.optString("end_date")) + " ||' '||" + Tools.sqlParam(jData, ( jData.optString("end_time").isEmpty() ? "23:59" : jData.optString("end_time") )) + ",'DD/MM/YYYY HH24:MI')  \n"    : "" );
	      // Keeps appointments booked at or after the given timestamp, parsed as 'YYYY-MM-DD
	      // HH24:MI:SS.FF'.
	      sql += (!jData.optString("last_request_timestamp").isEmpty()     ? "    and agp.dt_agendamento >= to_timestamp("    + Tools.sqlParam(jData, jData.optString("last_request_timestamp")) + ",'YYYY-MM-DD HH24:MI:SS.FF')  \n"    : "" );          
	      // rownum here counts only the exam branch rows; consultation rows are not limited by it.
	      // The trailing "\n" is added on both paths, so the next line of text always starts on
	      // its own line.
	      sql += (!jData.optString("class_max_return").isEmpty() ? " and rownum <= " + Tools.sqlParam(jData, jData.optString("class_max_return").toString()) : "" ) + "\n";          
	      // Consultation rows fill the same columns as the first branch, which UNION ALL needs by
	      // position. Activity fields come from the fixed procedure and the agenda's
	      // especialidade. APP_PRICE is empty and the resource is the agenda's person. The inner
	      // join to especialidade_medica drops consultations whose agenda specialty is inactive or
	      // absent. Column order must match the first branch exactly, since UNION ALL pairs
	      // columns by position, not by name.
	      sql += "      -------------------------\n" +
	    		      "      union all \n" +
	    		      "      -- CONSULTA \n" + 
	    		      "      -------------------------\n" +
	    		      "      SELECT \n" +  	    		      
	              "        'C_'||agc.nr_sequencia || '_' || p.cd_procedimento||'-'||AG.cd_especialidade APP_LID, \n" +
				  "  '' SOLUTION_ID,\n" +
	              "        p.cd_procedimento||'-'||AG.cd_especialidade ACTIVITY_LID, \n" +
	              "        0 activity_proc_lid, \n" +
	              "        '' activity_proc_name, \n" +
	              "        p.ds_procedimento ACTIVITY_NAME, \n" +
	              "        AG.cd_especialidade ACTIVITY_GROUP_LID, \n" +
	              "        em.ds_especialidade ACTIVITY_GROUP_NAME, \n" +                    
	              "        pf.ie_perm_sms_email USER_PRIVACY, \n" +
	              "        substr(TASY.obter_valor_dominio(83, agc.ie_status_agenda), 1, 254) APP_STATUS, \n" +
	              "        cpfr.ds_email USER_EMAIL, \n" + 
	              "        cpfr.cd_cep USER_ZIP_CODE, \n" + 
	              "        '(' || cpfr.NR_DDD_TELEFONE || ') ' ||cpfr.nr_telefone USER_LANDLINE_PHONE, \n" + 
	              "        nvl( pf.nr_cpf, pf.nr_cartao_estrangeiro ) USER_ID_NUMBER,\n" + 
	              "        decode( pf.nr_cpf, '','PASSPORT','CPF') USER_ID_TYPE,\n" + 
	              "        pf.nr_identidade USER_RG_NUMBER,\n" + 
	              "        '' CHECKEDIN, \n" +
	              "        '' USER_PRIVACY_PROMOTIONS, \n" +
	              "        agc.ds_observacao NOTES, \n" +
	              "        to_char(agc.dt_validade_carteira,'DD/MM/YYYY') INSURANCE_EXPIRITY, \n" +
	              "        agc.nr_doc_convenio INSURANCE_TOKEN, \n" +
	              "        agc.cd_senha INSURANCE_KEY, \n" +
	              "        to_char(agc.dt_agenda, 'DD/MM/YYYY' ) APP_DATE, \n" +
	              "        to_char(agc.dt_atendido, 'DD/MM/YYYY HH24:MI' ) END_VISIT, \n" +
	              "        '' APP_REMINDER, \n" +
	              "        to_char(agc.dt_agendamento, 'DD/MM/YYYY HH24:MI' ) APP_CREATED, \n" +
	              "        to_char(agc.dt_agenda + (1/24/60*agc.Nr_Minuto_Duracao),'HH24:MI') APP_END_TIME, \n" + 
	              "        regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), ' .*$', '') USER_FIRST_NAME, \n" +
	              "        to_char (agc.dt_agenda,'HH24:MI') APP_START_TIME, \n" +        
	              "        ag.cd_estabelecimento LOCATION_LID, \n" + 
	              "        pf.cd_pessoa_fisica USER_LID, \n" +
	              "        '(' || pf.NR_DDD_CELULAR || ') ' ||pf.nr_telefone_celular USER_MOBILE_PHONE, \n" +
	              "        regexp_replace(NVL(pf.NM_SOCIAL, pf.NM_PESSOA_FISICA), '^([A-Z][[:alpha:]]+ )', '') USER_SECOND_NAME, \n" +
	              "        '' COMMUNICATION_PREFERENCES, \n" +
	              "        to_char(agc.dt_consulta, 'DD/MM/YYYY HH24:MI' ) START_VISIT, \n" +
	              "        to_char(pf.dt_nascimento, 'DD/MM/YYYY' ) USER_DATE_OF_BIRTH, \n" +
	              "        pf.ie_sexo USER_GENDER, \n" +
	              "        '' APP_PRICE, \n" +
	              "        '(' || cpfc.NR_DDD_TELEFONE || ') ' ||cpfc.nr_telefone USER_WORK_PHONE, \n" +
		  		  "  case when (trim(c.cd_convenio) is null ) then '' when (trim(c.cd_convenio) is not null and trim(cp.cd_plano) is null ) then c.cd_convenio||'' else c.cd_convenio || '_' || cp.cd_plano end  insurance_lid, \n" +
		  		  "  case when (trim(c.cd_convenio) is null ) then '' when (trim(c.cd_convenio) is not null and trim(cp.cd_plano) is null ) then c.ds_convenio||'' else c.ds_convenio || '_' || cp.ds_plano end  insurance_name, \n" +	              		  
	              "        '' USER_THIRD_NAME, \n" +        
	              "        sm.ds_municipio USER_PLACE_OF_BIRTH, \n" + 
	              "      case when ag.nr_seq_equipamento is not null then me.ds_equipamento       else pfa.NM_PESSOA_FISICA end RESOURCE_NAME,\n" +              
	              "        e.nm_fantasia_estab LOCATION_NAME, \n" +       
	              "      case when ag.nr_seq_equipamento is not null then 'E_'||ag.nr_seq_equipamento else 'D_'||ag.cd_pessoa_fisica end      RESOURCE_LID\n" +
	              "      FROM TASY.AGENDA_CONSULTA AGC\n" + 
                  "        INNER JOIN TASY.AGENDA AG on ag.cd_agenda = agc.cd_agenda \n" +   
                  "        INNER JOIN tasy.especialidade_medica em on em.cd_especialidade = AG.cd_especialidade and em.ie_situacao = 'A' " + 
                  "        LEFT JOIN TASY.PESSOA_FISICA PFA on PFA.Cd_Pessoa_Fisica = ag.cd_pessoa_fisica \n" +   
	    		      		   "        LEFT JOIN TASY.PESSOA_FISICA PF on PF.Cd_Pessoa_Fisica = agc.cd_pessoa_fisica \n" + 
	    		      		   "        LEFT JOIN TASY.COMPL_PESSOA_FISICA CPFR on cpfr.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfr.ie_tipo_complemento = 1 \n" + 
	    		      		   "        LEFT JOIN TASY.COMPL_PESSOA_FISICA CPFC on cpfc.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfc.ie_tipo_complemento = 2 \n" + 
	    		      		   "        LEFT JOIN (select distinct p.cd_procedimento, p.ds_procedimento from TASY.procedimento p where p.cd_procedimento = '10101012' and ie_origem_proced = 5 ) p on 1=1 \n" +
	    		      		   "        LEFT JOIN TASY.CONVENIO C on c.cd_convenio = agc.cd_convenio \n" +
			      	  "  left join tasy.convenio_plano cp on  cp.cd_convenio = agc.cd_convenio and cp.cd_plano = agc.cd_plano and cp.ie_situacao = 'A' \n" +	
	    		      		   "        LEFT JOIN TASY.SUS_MUNICIPIO SM on SM.Cd_Municipio_Ibge = pf.cd_municipio_ibge \n" +
	    		      		   "        LEFT JOIN TASY.ESTABELECIMENTO E on E.Cd_Estabelecimento = ag.cd_estabelecimento \n" +
	    		          "      left  join tasy.man_equipamento           me on me.nr_sequencia = ag.nr_seq_equipamento \n" +
                  "      WHERE  agc.IE_STATUS_AGENDA <> 'L' \n" +
	    		      "" ;

          // The consultation branch records its establishment-list values after all exam-branch
          // values.
          sql += (!jData.optString("class_location_lid").equals("")    ? " and ( e.cd_estabelecimento IN ("+Tools.sqlParams(jData, jData.optString("class_location_lid"))+") or "+Tools.sqlParam(jData, jData.optString("class_location_lid"))+" = '0' ) \n"  : "");
          // Filters consultations by the agenda's joined establishment.
          sql += (!jData.optString("location_lid").isEmpty()          ? "    and e.cd_estabelecimento = " + Tools.sqlParam(jData, jData.optString("location_lid")) + " \n"  : "" );      
          // The same activity value is recorded twice, once for each side of the OR. "10101012-7"
          // matches the code and especialidade form.
          sql += (!jData.optString("activity_lid").isEmpty()          ? "    and ( p.cd_procedimento || '_' || p.ie_origem_proced = " + Tools.sqlParam(jData, jData.optString("activity_lid")) + "  or  "+ Tools.sqlParam(jData, jData.optString("activity_lid")) +" =  p.cd_procedimento||'-'||AG.cd_especialidade ) \n"  : "" );
          // Filters consultations by the patient's person code.
          sql += (!jData.optString("user_lid").isEmpty()              ? "        and agc.cd_pessoa_fisica = "+ Tools.sqlParam(jData, jData.optString("user_lid")) +" \n"  : "" );
          // Needs aux_app_nr_sequencia as in the first branch.
          sql += (!jData.optString("app_lid").isEmpty()               ? "          and agc.nr_sequencia = " + Tools.sqlParam(jData, jData.get("aux_app_nr_sequencia").toString()) + " \n"  : "" );
          // Rebuilds the consultation id, so an exam id such as "E_456_..." never matches here and
          // a single app_lid selects rows from one branch only.
          sql += (!jData.optString("app_lid").isEmpty()               ? "          and 'C_'||agc.nr_sequencia || '_' || p.cd_procedimento||'-'||AG.cd_especialidade = " + Tools.sqlParam(jData, jData.optString("app_lid")) + " \n"  : "" );
		  // In Oracle '' is null, so this comparison is never true. Any solution_id therefore
		  // removes all consultation rows and leaves only exam and surgical appointments.
		  sql += (!jData.optString("solution_id").isEmpty()               ? "      and '' = " + Tools.sqlParam(jData, jData.optString("solution_id")) + " \n"  : "" );
          // Another four resource values are recorded, in the same type, code, type, code order.
          sql += (!jData.optString("resource_lid").isEmpty()     ? ""+
           "   and ( \n" + 
           "         ( 'D' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  ag.cd_pessoa_fisica     = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
           "      or ( 'E' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  ag.nr_seq_equipamento   = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
           " ) \n"                                                                                                                         : "" );		  	              	              
		  // Consultation insurance filter, with the code taken from aux_cd_convenio.
		  sql += (!jData.optString("insurance_lid").isEmpty()        ? "   and agc.cd_convenio = "+ Tools.sqlParam(jData, jData.optString("aux_cd_convenio")) +"  \n" : "" );
	  	  // The plan must match an active plan, as in the first branch.
	  	  sql += (!jData.optString("insurance_lid").isEmpty()        ? "   and cp.cd_plano = "+ Tools.sqlParam(jData, jData.optString("aux_cd_plano")) +"  \n" : "" );
	      // agc.dt_agenda holds both date and start time, so it is compared directly. Two values
	      // are recorded: date, then time defaulting to "00:01".
	      sql += (!jData.optString("start_date").isEmpty()      ? "       and agc.dt_agenda >= to_date(" + Tools.sqlParam(jData, jData.optString("start_date")) + "||' '||" + Tools.sqlParam(jData, ( jData.optString("start_time").isEmpty() ? "00:01" : jData.optString("start_time") )) + ",'DD/MM/YYYY HH24:MI')  \n"    : "" );
	      // The end is start plus duration; a consultation of 20 minutes at 17:50 ends at 18:10
	      // and drops with an end_time of "18:00".
	      sql += (!jData.optString("end_date").isEmpty()        ? "         and agc.dt_agenda + (1/24/60*agc.nr_minuto_duracao) <= to_date(" + Tools.sqlParam(jData, jData.optString("end_date")) + " ||' '||" + Tools.sqlParam(jData, ( jData.optString("end_time").isEmpty() ? "23:59" : jData.optString("end_time") )) + ",'DD/MM/YYYY HH24:MI')  \n"    : "" );
	      // Compares the consultation's booking time; no row cap is applied to this branch.
	      sql += (!jData.optString("last_request_timestamp").isEmpty()     ? "    and agc.dt_agendamento >= to_timestamp("    + Tools.sqlParam(jData, jData.optString("last_request_timestamp")) + ",'YYYY-MM-DD HH24:MI:SS.FF')  \n"    : "" );	    		      		              
	      
          // Recorded order is exam-branch filters first, then consultation filters, the same order
          // as the placeholders.
          return sql;                

    } 
    
    
    // --------------------------------------------------------------------------------------------------------------------
	// method getResourcesSQL()
    // --------------------------------------------------------------------------------------------------------------------	
	public static String getResourcesSQL( JSONObject jData ) {
		// Lists resources, meaning the person or equipment of each active agenda. Each is paired
		// with its active establishment, and the rows are cut by insurance, plan, resource and
		// list filters. Agendas with neither a person nor equipment are excluded.
		jData.remove("sql_params");
		
		// DISTINCT collapses the many rows produced by joining every active insurance and plan, so
		// each location and resource pair appears once. Equipment rows use the equipment
		// description for both name columns and empty person fields. For people, the first name is
		// the first word of social or registered name: "ABC DEF GHI" gives "ABC". The second name
		// drops a leading capitalized word of two or more letters, giving "DEF GHI"; a lowercase
		// first word is kept. resource_id_type is 'CPF' when nr_cpf is set, else 'PASSPORT'.
		String sql = "" +
	      "    SELECT distinct \n" +   
	      "      e.cd_estabelecimento location_lid,\n" +
	      "      --c.cd_convenio,\n" +
	      "      --a.cd_agenda,\n" +
	      "      --pf.cd_pessoa_fisica,\n" +
	      "      case when a.nr_seq_equipamento is not null then 'E_'||a.nr_seq_equipamento else 'D_'||a.cd_pessoa_fisica end      resource_lid,\n" +
	      "      case when a.nr_seq_equipamento is not null then me.ds_equipamento          else pf.NM_PESSOA_FISICA end NM_PESSOA_FISICA,\n" +   
          "      case when a.nr_seq_equipamento is not null then me.ds_equipamento          else regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), ' .*$', '') end                  resource_first_name, \n" +   
          "      case when a.nr_seq_equipamento is not null then ''                         else regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), '^([A-Z][[:alpha:]]+ )', '') end resource_second_name, \n" +                 
          "      case when a.nr_seq_equipamento is not null then ''                         else ( select decode(MAX(pf.NR_DDD_CELULAR), null, MAX(pf.nr_telefone_celular), '(' || MAX(pf.NR_DDD_CELULAR) || ') ' || MAX(pf.nr_telefone_celular)) from tasy.pessoa_fisica pf1 where pf1.cd_pessoa_fisica = pf.cd_pessoa_fisica) end resource_mobile_phone,\n" +
          "      case when a.nr_seq_equipamento is not null then ''                         else cpf.ds_email end               resource_email,\n" + 
          "      case when a.nr_seq_equipamento is not null then ''                         else nvl( pf.nr_cpf, pf.nr_cartao_estrangeiro ) end                  resource_id_number,\n" + 
          "      case when a.nr_seq_equipamento is not null then ''                         else decode( pf.nr_cpf, '', 'PASSPORT', 'CPF' ) end                  resource_id_type,\n" +
	      "      '' resource_notice,\n" +         
	      "      '1' web_enabled\n" + 
	      "    from tasy.agenda                             a \n" +
	      "      inner join tasy.estabelecimento            e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A'\n" +
	      "      inner join tasy.convenio_estabelecimento  ce on ce.cd_estabelecimento = e.cd_estabelecimento\n" +
	      "      inner join tasy.convenio                   c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A'\n" + 
	      "      inner join tasy.convenio_plano            cp on cp.cd_convenio = c.cd_convenio and cp.ie_situacao = 'A' \n" +	      
	      "      left  join tasy.pessoa_fisica             pf on a.cd_pessoa_fisica = pf.cd_pessoa_fisica\n" +
          "      left  join tasy.compl_pessoa_fisica      cpf on cpf.cd_pessoa_fisica = pf.cd_pessoa_fisica and cpf.ie_tipo_complemento = 1 \n" + 
          "      left  join tasy.man_equipamento           me on me.nr_sequencia = a.nr_seq_equipamento \n" +
	      "    where \n" +
	      "          a.ie_situacao = 'A' \n" +
	      "      and ( a.cd_pessoa_fisica is not null or a.nr_seq_equipamento is not null ) \n" +
	      "      and ( \n" +
	      "            not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N') \n" +
	      "            and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N') \n" +
	      "          )\n" +
	      "";
	    		
          // Filters by the agenda's establishment; one value is recorded.
          sql += (!jData.optString("location_lid").isEmpty()          ? "     and  a.cd_estabelecimento   = " + Tools.sqlParam(jData, jData.optString("location_lid")) + " \n" : "" );
          // Keeps pairs whose establishment accepts the given insurance code from aux_cd_convenio.
          sql += (!jData.optString("insurance_lid").isEmpty()       ? "    and c.cd_convenio = "+ Tools.sqlParam(jData, jData.optString("aux_cd_convenio")) +" \n" : "" );
          // Also requires an active plan with aux_cd_plano under that insurance.
          sql += (!jData.optString("insurance_lid").isEmpty()       ? "    and cp.cd_plano = "+ Tools.sqlParam(jData, jData.optString("aux_cd_plano")) +" \n" : "" );
          // Person and equipment resources are both possible here, so either type can match.
          sql += (!jData.optString("resource_lid").isEmpty()     ? ""+
              "   and ( \n" + 
              "         ( 'D' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  a.cd_pessoa_fisica     = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
              "      or ( 'E' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  a.nr_seq_equipamento   = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
              " ) \n"                                                                                                                         : "" );
          // Establishment list, or no restriction for "0".
          sql += (!jData.optString("class_location_lid").isEmpty()     ? "     and ( a.cd_estabelecimento IN ("+Tools.sqlParams(jData, jData.optString("class_location_lid"))+") or "+Tools.sqlParam(jData, jData.optString("class_location_lid"))+" = '0' ) \n" : "" );
          // Insurance list, or no restriction for "0".
          sql += (!jData.optString("class_insurance_lid").isEmpty()    ? "     and ( c.cd_convenio IN ("+Tools.sqlParams(jData, jData.optString("class_insurance_lid"))+") or "+Tools.sqlParam(jData, jData.optString("class_insurance_lid"))+" = '0' ) \n"  : "" );
          return sql;                

	} 
	    		    		  
	
    // --------------------------------------------------------------------------------------------------------------------
	// method getUsersSQL()
    // --------------------------------------------------------------------------------------------------------------------		
	public static String getUsersSQL( JSONObject jData ) {
		// Finds people, each joined to the distinct establishment, insurance and plan combinations
		// from their patient encounters. A person with three combinations appears three times, and
		// one with no encounters appears once with null location and insurance. With no filters
		// every person row is returned.
		jData.remove("sql_params");

		// INSURANCE_LID is empty unless both insurance and plan are known, then reads like "12_3".
		// Phones are formatted "(area) number". USER_ID_TYPE is 'CPF' when nr_cpf is set, else
		// 'PASSPORT'.
		String sql = "" +
		"    SELECT \n" + 
		"      nvl(pf.ie_perm_sms_email,0) USER_PRIVACY, \n" +
		"" +
		"      regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), ' .*$', '') user_first_name, \n" +
        "      regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), '^([A-Z][[:alpha:]]+ )', '') user_second_name, \n" +		
        "      ap.cd_estabelecimento LOCATION_LID, \n" +
        "      pf.cd_pessoa_fisica USER_LID, \n" +
        "      '(' || pf.NR_DDD_CELULAR || ') ' ||pf.nr_telefone_celular USER_MOBILE_PHONE, \n" +
        "      cpfr.ds_email USER_EMAIL, \n" +
        "      cpfr.CD_CEP ZIP_CODE, \n" +
        "      '(' || cpfr.NR_DDD_TELEFONE || ') ' ||cpfr.nr_telefone USER_LANDLINE_PHONE, \n" +
        "      '' COMMUNICATION_PREFERENCES, \n" +        
        "      nvl(pf.nr_cpf, pf.nr_cartao_estrangeiro) USER_ID_NUMBER, \n" +  
        "      pf.nr_identidade USER_RG_NUMBER, \n" + 
        "      decode( pf.nr_cpf, '','PASSPORT','CPF') USER_ID_TYPE,\n" + 
        "      to_char(pf.dt_nascimento,'DD/MM/YYYY') USER_DATE_OF_BIRTH, \n" +
        "      pf.ie_sexo USER_GENDER, \n" + 
        "      '' USER_PRIVACY_PROMOTIONS, \n" +
        "      '(' || cpfc.NR_DDD_TELEFONE || ') ' ||cpfc.nr_telefone USER_WORK_PHONE, \n" +
        "      case when ( ap.cd_convenio is null or ap.cd_plano is null ) then '' else ap.cd_convenio || '_' || ap.cd_plano end INSURANCE_LID, \n" + 		
        "      '' USER_THIRD_NAME \n" +
         
        "    FROM tasy.PESSOA_FISICA                        pf \n" +
        "      LEFT JOIN tasy.COMPL_PESSOA_FISICA         cpfr on cpfr.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfr.ie_tipo_complemento = 1 \n" +
        "      LEFT JOIN tasy.COMPL_PESSOA_FISICA         cpfc on cpfc.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfc.ie_tipo_complemento = 2 \n" +
        "      LEFT JOIN (" + 
        "        SELECT DISTINCT " + 
        "          ap.cd_estabelecimento, \n" +
        "          acc.cd_convenio, \n" + 
        "          cp.cd_plano, \n" +        
        "          ap.cd_pessoa_fisica \n" + 
        "        FROM \n" + 
        "          tasy.ATENDIMENTO_PACIENTE                ap \n" + 
        "          left JOIN tasy.ATEND_CATEGORIA_CONVENIO acc on acc.nr_atendimento = ap.nr_atendimento \n" +
        "          left join tasy.convenio_plano            cp on cp.cd_convenio = acc.cd_convenio and cp.cd_plano = acc.cd_plano_convenio and cp.ie_situacao = 'A' \n" +
        "       )AP on ap.cd_pessoa_fisica = pf.cd_pessoa_fisica \n" +
	  "    where 1=1 \n" +
	  "";

	    // Exact match on the person code.
	    sql += (!jData.optString("user_lid").isEmpty()         ? "    and pf.cd_pessoa_fisica  = " + Tools.sqlParam(jData, jData.optString("user_lid")) + " \n"  : "" );
	    // One value is recorded twice and compared with both the foreign card number and the CPF,
	    // so either document finds the person.
	    sql += (!jData.optString("user_id_number").isEmpty()         ? "    and ( pf.nr_cartao_estrangeiro = " + Tools.sqlParam(jData, jData.optString("user_id_number")) + " or pf.nr_cpf  = " + Tools.sqlParam(jData, jData.optString("user_id_number")) + " ) \n"  : "" );
	    // Filters on the encounter establishment, which also removes people with no encounters
	    // there.
	    sql += (!jData.optString("location_lid").isEmpty()                  ? "    and ap.cd_estabelecimento = " + Tools.sqlParam(jData, jData.optString("location_lid")) + "  \n" : "" );
	    // Compares the encounter insurance with aux_cd_convenio.
	    sql += (!jData.optString("insurance_lid").isEmpty()       ? "    and ap.cd_convenio = "+ Tools.sqlParam(jData, jData.optString("aux_cd_convenio")) +" \n" : "" );
	    // Compares the active plan; an encounter whose plan is inactive has a null cd_plano and
	    // drops out.
	    sql += (!jData.optString("insurance_lid").isEmpty()       ? "    and ap.cd_plano = "+ Tools.sqlParam(jData, jData.optString("aux_cd_plano")) +" \n" : "" );
	    // Case-insensitive comparison of the first word only. For example, "abc" matches "ABC
	    // DEF".
	    sql += (!jData.optString("user_first_name").isEmpty()         ? "    and upper(regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), ' .*$', '')) = upper(" + Tools.sqlParam(jData, jData.optString("user_first_name")) + ") \n"  : "" );
	    // trunc ignores any time part of the stored birth date; the value must be 'DD/MM/YYYY'.
	    sql += (!jData.optString("user_date_of_birth").isEmpty()         ? "    and trunc(pf.dt_nascimento) = to_date(" + Tools.sqlParam(jData, jData.optString("user_date_of_birth")) + ",'DD/MM/YYYY') \n"  : "" );
	    // Establishment list on encounters, or no restriction for "0".
	    sql += (!jData.optString("class_location_lid").isEmpty()     ? "    and ( ap.cd_estabelecimento IN ("+Tools.sqlParams(jData, jData.optString("class_location_lid"))+") or "+Tools.sqlParam(jData, jData.optString("class_location_lid"))+" = '0' ) \n" : "" );
	    
	    return sql;
	}

	
    // --------------------------------------------------------------------------------------------------------------------
	// method getLocationsSQL()
    // --------------------------------------------------------------------------------------------------------------------
	public static String getLocationsSQL( JSONObject jData ) {
		// Lists active establishments with address and contact data from the linked legal-entity
		// records. It can be narrowed to one establishment or to a list.
		jData.remove("sql_params");
		
		// The province label comes from valor_dominio with cd_dominio 50, matched on state. The
		// phone becomes '0' then area code, '/' and number: area 11 and number 5555 give
		// "011/5555". Contact email needs complement type 6 for the same cd_cgc. All left joins
		// keep establishments lacking these rows.
		String sql = "" +
		"    SELECT \n" +
        "      e.cd_estabelecimento                    location_lid,\n" +
        "      e.nm_fantasia_estab                     location_name,\n" +
        "      ' '                                     location_notice,\n" +
        "      p.ds_endereco ||', '||p.nr_endereco     location_address,\n" +
        "      p.cd_cep                                zip_code,\n" +
        "      p.ds_municipio                          location_city,\n" +
        "      vd.ds_valor_dominio                     location_province,\n" +
        "      p.ds_bairro                             location_region,\n" +
        "      'Brasil'                                location_country,\n" +
        "      '0'||''||p.nr_ddd_telefone||'/'||p.nr_telefone location_phone,\n" +
        "      pc.ds_email                             location_email,\n" +
        "      '1'                                     web_enabled\n" +
        "    from \n" +
        "      tasy.estabelecimento e \n" +
        "      left join tasy.pessoa_juridica p on p.cd_cgc = e.cd_cgc \n" +
        "      left join tasy.valor_dominio vd on vd.cd_dominio = 50 and p.sg_estado = vd.vl_dominio \n" +
        "      left join tasy.pessoa_juridica_compl pc on pc.cd_cgc = e.cd_cgc and pc.cd_cgc = p.cd_cgc and pc.ie_tipo_complemento = 6 \n" +
		"    where 1=1 \n" +
		"      and e.ie_situacao = 'A' \n" +
		"" ;
          // Single establishment, matched on the code results show as location_lid.
          sql += (!jData.optString("location_lid").isEmpty()           ? "           and e.cd_estabelecimento = " + Tools.sqlParam(jData, jData.optString("location_lid")) + " \n"  : "" );
          // Establishment list, or no restriction for "0".
          sql += (!jData.optString("class_location_lid").isEmpty()     ? "           and ( e.cd_estabelecimento IN ("+Tools.sqlParams(jData, jData.optString("class_location_lid"))+") or "+Tools.sqlParam(jData, jData.optString("class_location_lid"))+" = '0' ) \n" : "" );          
		
		return sql;
	}	


    // --------------------------------------------------------------------------------------------------------------------
    // method getActivitiesSQL()
    // --------------------------------------------------------------------------------------------------------------------
	public static String getActivitiesSQL( JSONObject jData ) {
		// Lists offerable activities through three UNION ALL branches: consultation, exam and
		// surgical. Each branch is followed by its own copy of the filters, so values are recorded
		// branch by branch. Unlike act in the slot search, each branch also joins active insurance
		// plans, and the output includes tp_agenda.
		jData.remove("sql_params");

		// Consultation activities pair the fixed procedure '10101012' with each especialidade of
		// active type-3 agendas that have a person. This gives ids like "10101012-7". DISTINCT
		// removes repeats from the establishment, insurance and plan joins. Agenda and insurance
		// pairs denied in either rule table are left out.
		String sql = "" +
	      "    -------------------------\n" +
	      "    -- CONSULTA \n" + 
	      "    -------------------------\n" +
	      "    SELECT distinct \n" +  
	      "       'C' tp_agenda, \n" +
	      "       p.cd_procedimento, \n" +
	      "       0  activity_proc_lid, \n" +
	      "       '' activity_proc_name, \n" +
	      "       null ie_origem_proced, \n" +
	      "       null nr_seq_proc_interno, \n" +
	      "       p.cd_procedimento||'-'||a.cd_especialidade ACTIVITY_LID, \n" +              
	      "       p.ds_procedimento ACTIVITY_NAME, \n" + 
		  "       a.cd_especialidade activity_group_lid, \n" +
		  "       em.ds_especialidade activity_group_name, \n" +
		  "       '' activity_duration, \n" +
		  "       '' activity_price, \n" +
		  "       '' activity_notice, \n" +
		  "       '' activity_preparation, \n" +
		  "       '1' web_enabled \n" +
	      "    from ( select distinct p.cd_procedimento, p.ds_procedimento from tasy.procedimento p where ie_origem_proced = 5) p -- Apenas da CBHPM  \n" +
	      "        left join tasy.agenda                      a on a.ie_situacao = 'A' and a.cd_tipo_agenda = 3 \n" +
	      "        inner join tasy.estabelecimento            e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A' \n" + 
	      "        inner join tasy.especialidade_medica      em on em.cd_especialidade = a.cd_especialidade and em.ie_situacao = 'A' \n" +
	      "        inner join tasy.convenio_estabelecimento  ce on ce.cd_estabelecimento = e.cd_estabelecimento  and ce.ie_agenda_consulta = 'S'  \n" +
	      "        inner join tasy.convenio                   c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A' \n" +
	      "        inner join tasy.convenio_plano            cp on cp.cd_convenio = c.cd_convenio and cp.ie_situacao = 'A' \n" +
	      "    where  \n" +
	      "       p.cd_procedimento = '10101012' \n" +
	      "       and a.cd_pessoa_fisica is not null  \n" +
	      "       and (  \n" +
	      "          not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N')  \n" +
	      "          and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N')  \n" +
	      "       ) \n" +
	      "" ;

		
		// First location value; the same key is recorded again for each later branch.
		sql += (!jData.optString("location_lid").isEmpty()                     ? "     and  a.cd_estabelecimento  = " + Tools.sqlParam(jData, jData.optString("location_lid")) + " \n"  : "" );		
		// Insurance code taken from aux_cd_convenio.
		sql += (!jData.optString("insurance_lid").isEmpty()                    ? "    and c.cd_convenio = "+ Tools.sqlParam(jData, jData.optString("aux_cd_convenio")) +" \n" : "" );        
		// Active plan code taken from aux_cd_plano; both insurance values are recorded when
		// insurance_lid is set.
		sql += (!jData.optString("insurance_lid").isEmpty()       ? "    and cp.cd_plano = "+ Tools.sqlParam(jData, jData.optString("aux_cd_plano")) +" \n" : "" );        
		// Only the agenda's person or equipment decides the match, not the activity.
		sql += (!jData.optString("resource_lid").isEmpty()     ? ""+
         "   and ( \n" + 
         "         ( 'D' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  a.cd_pessoa_fisica     = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
         "      or ( 'E' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  a.nr_seq_equipamento   = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
         " ) \n"                                                                                                                         : "" );        
        // Consultation id form; exam-style ids drop every consultation row.
        sql += (!jData.optString("activity_lid").isEmpty()                     ? "     and  p.cd_procedimento||'-'||a.cd_especialidade   = " + Tools.sqlParam(jData, jData.optString("activity_lid")) + " \n"  : "" );
        // Establishment list, or no restriction for "0".
        sql += (!jData.optString("class_location_lid").isEmpty()               ? "           and ( a.cd_estabelecimento IN ("+Tools.sqlParams(jData, jData.get("class_location_lid").toString())+") or "+Tools.sqlParam(jData, jData.get("class_location_lid"))+" = '0' ) \n" : "" );
        // Insurance list, or no restriction for "0".
        sql += (!jData.optString("class_insurance_lid").isEmpty()    ? "           and ( c.cd_convenio IN ("+Tools.sqlParams(jData, jData.get("class_insurance_lid").toString())+") or "+Tools.sqlParam(jData, jData.get("class_insurance_lid"))+" = '0' ) \n"  : "" );
        
	      
	    // Exam activities follow the agenda_regra rule matching used in the slot search.
	    // activity_notice and activity_preparation come from the internal procedure entry, so they
	    // are null for "P_" activities.
	    sql += "    -------------------------\n" +  		
		      "    union all \n" +  
		      "    -- EXAME \n" +  
		      "    -------------------------\n" +  
		      "    select distinct\n" +   
		      "       'E' tp_agenda, \n" +
		      "       p.cd_procedimento, \n" +
		      "       nvl(p.CD_TIPO_PROCEDIMENTO,0) activity_proc_lid, \n" +
	          "       TASY.obter_valor_dominio(95,CD_TIPO_PROCEDIMENTO) activity_proc_name, \n" +
		      "       p.ie_origem_proced, \n" +
		      "       pi.nr_sequencia nr_seq_proc_interno, \n" + 
		      "       decode (pi.cd_procedimento , '' , 'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced , 'I_'|| pi.nr_sequencia ) activity_lid,\n" +   
		      "       decode (pi.cd_procedimento , '' , p.ds_procedimento, pi.ds_proc_exame ) activity_name,\n" +   
		      "       gp.cd_grupo_proc activity_group_lid,\n" +
		      "       gp.ds_grupo_proc activity_group_name,\n" + 
		      "       '' activity_duration,\n" +
		      "       '' activity_price,\n" +
		      "       pi.ds_orientacao_externo activity_notice,\n" +
		      "       pi.ds_orientacao_pac activity_preparation,\n" +
		      "       '1' web_enabled\n" +  
	          "    from\n" +
	          "       tasy.agenda a\n" +
	          "       inner join tasy.estabelecimento            e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A'\n" +
	          "       inner join tasy.convenio_estabelecimento  ce on ce.cd_estabelecimento = e.cd_estabelecimento and ce.ie_agenda_consulta = 'S'\n" +
	          "       inner join tasy.convenio                   c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A'\n" +
	          "       inner join tasy.convenio_plano            cp on cp.cd_convenio = c.cd_convenio and cp.ie_situacao = 'A' \n" +
	          "       inner join tasy.agenda_regra ar on \n" + 
	          "         ar.cd_agenda = a.cd_agenda \n" +
	          "         and ar.ie_situacao = 'A' \n" +
	          "         and ( ar.cd_convenio is null or ar.cd_convenio = c.cd_convenio)\n" +
	          "         and (    ar.cd_procedimento is not null \n" +
	          "\t\t\t\tor ar.nr_seq_proc_interno is not null \n" +
	          "\t\t\t\tor ar.cd_grupo_proc is not null \n" +
	          " \t\t\t\tor ar.cd_especialidade is not null \n" +
	          " \t\t\t\tor ar.cd_area_proc is not null \n" +
			  "\t\t  )\n" +
	          "         and ar.ie_permite = 'S'\n" +
	          "       left join tasy.especialidade_proc         ep_aux on ep_aux.cd_area_procedimento = ar.cd_area_proc\n" +
	          "       left join tasy.grupo_proc                 gp_aux on gp_aux.cd_especialidade = ar.cd_especialidade or gp_aux.cd_especialidade = ep_aux.cd_especialidade\n" +
	          "       left join tasy.proc_interno               pi_aux on pi_aux.nr_sequencia = ar.nr_seq_proc_interno\n" +
	          "       inner join tasy.procedimento p on \n" + 
	          "         ( \n" + 
	          "           ar.nr_seq_proc_interno is not null and \n" + 
	          "           pi_aux.nr_sequencia is not null and \n" + 
	          "           p.cd_procedimento = pi_aux.cd_procedimento AND p.ie_origem_proced = pi_aux.ie_origem_proced \n" + 
	          "         )\n" + 
	          "         or \n" + 
	          "         ( \n" +
	          "           ar.cd_procedimento is not null and \n" +
	          "           p.cd_procedimento = ar.cd_procedimento AND p.ie_origem_proced = ar.ie_origem_proced \n" + 
	          "         ) \n" + 
	          "         or \n" +
	          "         ( \n" +
	          "           ar.cd_grupo_proc is not null and \n" +
	          "           p.cd_grupo_proc = ar.cd_grupo_proc \n" + 
	          "         )\n" + 
	          "         or \n" +
	          "         ( \n" +
	          "           ar.cd_especialidade is not null and \n" +
	          "           p.cd_grupo_proc = gp_aux.cd_grupo_proc \n" + 
	          "         )\n" + 
	          "         or \n" +
	          "         ( \n" +
	          "           ar.cd_area_proc is not null and \n" +
	          "           p.cd_grupo_proc = gp_aux.cd_grupo_proc \n" + 
	          "         )\n" +
	          "       left join tasy.proc_interno               pi on p.cd_procedimento = pi.cd_procedimento AND p.ie_origem_proced = pi.ie_origem_proced\n" +
	          "       left join tasy.grupo_proc                 gp on gp.cd_grupo_proc = p.cd_grupo_proc\n" +
	          "    where \n" + 
	          "       a.ie_situacao = 'A' \n" + 
	          "       and ( \n" +
	          "          not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N') \n" +
	          "          and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N') \n" +
	          "       )\n"
	          ;

        // Exam-branch copy of the location filter, recorded after all consultation values.
        sql += (!jData.optString("location_lid").isEmpty()                     ? "     and  a.cd_estabelecimento  = " + Tools.sqlParam(jData, jData.optString("location_lid")) + " \n"  : "" );        
        // Exam-branch insurance code, read again from aux_cd_convenio.
        sql += (!jData.optString("insurance_lid").isEmpty()                    ? "    and c.cd_convenio = "+ Tools.sqlParam(jData, jData.optString("aux_cd_convenio")) +" \n" : "" );        
        // Exam-branch active plan code.
        sql += (!jData.optString("insurance_lid").isEmpty()       ? "    and cp.cd_plano = "+ Tools.sqlParam(jData, jData.optString("aux_cd_plano")) +" \n" : "" );        
        // Equipment agendas appear in this branch, so an 'E' type can match here.
        sql += (!jData.optString("resource_lid").isEmpty()     ? ""+
            "   and ( \n" + 
            "         ( 'D' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  a.cd_pessoa_fisica     = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
            "      or ( 'E' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  a.nr_seq_equipamento   = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
            " ) \n"                                                                                                                         : "" );        
		// Matches "I_" or "P_" activity ids only.
		sql += (!jData.optString("activity_lid").isEmpty()                     ? "     and  decode (pi.cd_procedimento , '' , 'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced , 'I_'|| pi.nr_sequencia )   = " + Tools.sqlParam(jData, jData.optString("activity_lid")) + " \n"  : "" );
        // Establishment list, or no restriction for "0".
        sql += (!jData.optString("class_location_lid").isEmpty()               ? "           and ( a.cd_estabelecimento IN ("+Tools.sqlParams(jData, jData.get("class_location_lid").toString())+") or "+Tools.sqlParam(jData, jData.get("class_location_lid"))+" = '0' ) \n" : "" );
        // Insurance list, or no restriction for "0".
        sql += (!jData.optString("class_insurance_lid").isEmpty()    ? "           and ( c.cd_convenio IN ("+Tools.sqlParams(jData, jData.get("class_insurance_lid").toString())+") or "+Tools.sqlParam(jData, jData.get("class_insurance_lid"))+" = '0' ) \n"  : "" );
				  
        
      // Surgical activities cover every active procedure in groups under area 13, offered by
      // active type-1 agendas. Unlike the slot search's surgical branch, this one also requires
      // the agenda to have a person.
      sql += "    -------------------------\n" + 		
		  "    union all \n" +  
		  "    -- CIRURGICA \n" +  
		  "    -------------------------\n" +  
		  "    select distinct\n" +   
          "       'CC' tp_agenda, \n" +
          "       p.cd_procedimento, \n" +
          "       nvl(p.CD_TIPO_PROCEDIMENTO,0) activity_proc_lid, \n" +
          "       TASY.obter_valor_dominio(95,CD_TIPO_PROCEDIMENTO) activity_proc_name, \n" +
          "       p.ie_origem_proced, \n" +
          "       pi.nr_sequencia nr_seq_proc_interno, \n" + 
          "       decode (pi.cd_procedimento , '' , 'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced , 'I_'|| pi.nr_sequencia ) activity_lid,\n" +   
          "       decode (pi.cd_procedimento , '' , p.ds_procedimento, pi.ds_proc_exame ) activity_name,\n" +   
          "       gp.cd_grupo_proc activity_group_lid,\n" +
          "       gp.ds_grupo_proc activity_group_name,\n" + 
          "       '' activity_duration,\n" +
          "       '' activity_price,\n" +
          "       pi.ds_orientacao_externo activity_notice,\n" +
          "       pi.ds_orientacao_pac activity_preparation,\n" +
          "       '1' web_enabled\n" +  
		  "    from \n" +   
		  "       tasy.agenda a\n" +  
		  "       inner join tasy.estabelecimento            e on e.cd_estabelecimento = a.cd_estabelecimento and e.ie_situacao = 'A' \n" +  
		  "       inner join tasy.convenio_estabelecimento  ce on ce.cd_estabelecimento = e.cd_estabelecimento and ce.ie_agenda_consulta = 'S' \n" +  
		  "       inner join tasy.convenio                   c on c.cd_convenio = ce.cd_convenio and c.ie_situacao = 'A' \n" +  
		  "       inner join tasy.convenio_plano            cp on cp.cd_convenio = c.cd_convenio and cp.ie_situacao = 'A' \n" +
		  "       inner join tasy.area_procedimento         ap on ap.cd_area_procedimento = 13 \n" +
		  "       inner join tasy.especialidade_proc        ep on ep.cd_area_procedimento = ap.cd_area_procedimento \n" +
		  "       inner join tasy.grupo_proc                gp on gp.ie_situacao = 'A' and gp.cd_especialidade = ep.cd_especialidade \n" +
		  "       inner join tasy.procedimento               p on p.ie_situacao = 'A' and p.cd_grupo_proc = gp.cd_grupo_proc \n" +
          "       left join tasy.proc_interno               pi on pi.ie_situacao = 'A' and pi.cd_procedimento = p.cd_procedimento AND pi.ie_origem_proced = p.ie_origem_proced \n" +          
		  "    where \n" + 
		  "       a.ie_situacao = 'A' \n" + 
		  "       and a.cd_pessoa_fisica is not null  \n" +
          "       and a.cd_tipo_agenda = 1 \n" +
          "       and ap.cd_area_procedimento = 13 \n" +
		  "       and ( \n" +
		  "          not exists (select 1 from tasy.regra_agecons_convenio rac where rac.cd_agenda = a.cd_agenda and rac.cd_convenio = c.cd_convenio and rac.ie_permite = 'N') \n" +
		  "          and not exists (select 1 from tasy.agenda_regra ar where ar.cd_agenda = a.cd_agenda and ar.cd_convenio = c.cd_convenio and ar.ie_permite = 'N') \n" +
		  "       )\n"
		  ;
		  
		  // Last copy of the location filter. Its value is the third recorded for location_lid.
		  sql += (!jData.optString("location_lid").isEmpty()                     ? "     and  a.cd_estabelecimento  = " + Tools.sqlParam(jData, jData.optString("location_lid")) + " \n"  : "" );        
	      // Last insurance code comparison.
	      sql += (!jData.optString("insurance_lid").isEmpty()                    ? "    and c.cd_convenio = "+ Tools.sqlParam(jData, jData.optString("aux_cd_convenio")) +" \n" : "" );
	      // Last plan comparison. When insurance_lid is set, six insurance values are recorded
	      // across the three branches.
	      sql += (!jData.optString("insurance_lid").isEmpty()       ? "    and cp.cd_plano = "+ Tools.sqlParam(jData, jData.optString("aux_cd_plano")) +" \n" : "" );	        
	      // Records four more resource values; with resource_lid set, twelve in total.
	      sql += (!jData.optString("resource_lid").isEmpty()     ? ""+
		             "   and ( \n" + 
		             "         ( 'D' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  a.cd_pessoa_fisica     = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
		             "      or ( 'E' = "	+ Tools.sqlParam(jData, jData.optString("aux_tp_resource")) + " and  a.nr_seq_equipamento   = " + Tools.sqlParam(jData, jData.optString("aux_cd_resource")) + " ) \n" +
		             " ) \n"                                                                                                                         : "" );        
	      // Same id form as the exam branch, so one "P_" value can return a row from each.
	      sql += (!jData.optString("activity_lid").isEmpty()                     ? "     and  decode (pi.cd_procedimento , '' , 'P_'||p.cd_procedimento ||'_' || p.ie_origem_proced , 'I_'|| pi.nr_sequencia )   = " + Tools.sqlParam(jData, jData.optString("activity_lid")) + " \n"  : "" );
          // Establishment list, or no restriction for "0".
          sql += (!jData.optString("class_location_lid").isEmpty()               ? "           and ( a.cd_estabelecimento IN ("+Tools.sqlParams(jData, jData.get("class_location_lid").toString())+") or "+Tools.sqlParam(jData, jData.get("class_location_lid"))+" = '0' ) \n" : "" );
          // Insurance list, the final values recorded.
          sql += (!jData.optString("class_insurance_lid").isEmpty()    ? "           and ( c.cd_convenio IN ("+Tools.sqlParams(jData, jData.get("class_insurance_lid").toString())+") or "+Tools.sqlParam(jData, jData.get("class_insurance_lid"))+" = '0' ) \n"  : "" );		  		  
		  
		  // Values are recorded in branch order: consultation, exam, surgical.
		  return sql;
	}


    // --------------------------------------------------------------------------------------------------------------------
	// method getReferalDoctorsSQL()
    // --------------------------------------------------------------------------------------------------------------------		
	public static String getReferalDoctorsSQL( JSONObject jData ) {
		// Lists people linked to an active doctor record. They can be filtered by person code,
		// document number or first name.
		jData.remove("sql_params");
		
	    // row_number comes from rownum, so it numbers rows as they are fetched; there is no ORDER
	    // BY. FIRST_NAME and SECOND_NAME split social or registered names the same way as
	    // elsewhere: "ABC DEF" gives "ABC" and "DEF". A person with several active doctor rows
	    // appears once per row.
	    String sql = "" +
	      "    SELECT \n" + 		
	      "       rownum row_number, \n" +      
	      "       nvl(pf.ie_perm_sms_email,0) PRIVACY, \n" +
	      "       regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), ' .*$', '') FIRST_NAME, \n" +
		  "       regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), '^([A-Z][[:alpha:]]+ )', '') SECOND_NAME, \n" +
	      "       pf.cd_pessoa_fisica REFERAL_LID, \n" +
	      "       '(' || pf.NR_DDD_CELULAR || ') ' ||pf.nr_telefone_celular MOBILE_PHONE, \n" + 
	      "       cpfr.ds_email EMAIL, \n" + 
	      "       cpfr.CD_CEP ZIP_CODE, \n" + 
	      "       '(' || cpfr.NR_DDD_TELEFONE || ') ' ||cpfr.nr_telefone LANDLINE_PHONE, \n" + 
	      "       '' COMMUNICATION_PREFERENCES, \n" + 
	      "       nvl(pf.nr_cpf,pf.nr_cartao_estrangeiro) ID_NUMBER, \n" + 
	      "       decode(pf.nr_cpf,'','PASSPORT','CPF') ID_TYPE, \n" +  
	      "       to_char(pf.dt_nascimento,'DD/MM/YYYY') DATE_OF_BIRTH, \n" +
	      "       pf.ie_sexo GENDER, \n" + 
	      "       '' PRIVACY_PROMOTIONS, \n" +
	      "        '(' || cpfc.NR_DDD_TELEFONE || ') ' ||cpfc.nr_telefone WORK_PHONE, \n" +
	      "       '' THIRD_NAME \n" +
	      "    FROM tasy.PESSOA_FISICA                 PF \n" +
	      		"\t\tINNER JOIN tasy.MEDICO                M on m.cd_pessoa_fisica = pf.cd_pessoa_fisica and m.ie_situacao = 'A' \n" +
		  "       LEFT JOIN tasy.COMPL_PESSOA_FISICA CPFR on cpfr.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfr.ie_tipo_complemento = 1 \n" + 
	      "       LEFT JOIN tasy.COMPL_PESSOA_FISICA CPFC on cpfc.cd_pessoa_fisica = pf.cd_pessoa_fisica AND cpfc.ie_tipo_complemento = 2 \n" + 					    	  
	      "" +	
	      "    WHERE 1=1 \n" ;

	      // Exact match on the person code returned as REFERAL_LID.
	      sql += (!jData.optString("referal_lid").isEmpty()         ? "          and pf.cd_pessoa_fisica  = " + Tools.sqlParam(jData, jData.optString("referal_lid")) + " \n"  : "" );
	      // One value is recorded twice and matched against the foreign card number or the CPF.
	      sql += (!jData.optString("id_number").isEmpty()         ? "          and ( pf.nr_cartao_estrangeiro = " + Tools.sqlParam(jData, jData.optString("id_number")) + " or pf.nr_cpf  = " + Tools.sqlParam(jData, jData.optString("id_number")) + " ) \n"  : "" );
	      // Case-insensitive match on the first word of the social or registered name.
	      sql += (!jData.optString("first_name").isEmpty()         ? "          and upper(regexp_replace(NVL(NM_SOCIAL, NM_PESSOA_FISICA), ' .*$', '')) = upper(" + Tools.sqlParam(jData, jData.optString("first_name")) + ") \n"  : "" );
	        
	      // Holds zero to four placeholders; id_number alone adds two.
	      return sql;
	}		
	
	
	    
	}
