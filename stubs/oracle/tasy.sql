-- Stand-in schema of the outside hospital system's Oracle database (schema TASY), for H2 in Oracle mode:
-- only the tables and columns that the TuoTempo/Tasy and Hsist SQL uses, in the plainest types that SQL
-- needs, the sequence pessoa_fisica_seq, and the system's routines as aliases to the plain stand-ins in
-- standin.TasyRoutines. No rows. Loaded by standin.OracleStandInDriver when the database is new.
create schema tasy;
set schema tasy;
create sequence pessoa_fisica_seq start with 1000;

create table estabelecimento (cd_estabelecimento number(10), nm_fantasia_estab varchar2(255), cd_cgc varchar2(20), ie_situacao varchar2(1));
create table pessoa_juridica (cd_cgc varchar2(20), ds_endereco varchar2(255), nr_endereco varchar2(20), cd_cep varchar2(20), ds_municipio varchar2(255),
  ds_bairro varchar2(255), nr_ddd_telefone varchar2(5), nr_telefone varchar2(20), sg_estado varchar2(2), cd_ans varchar2(10));
create table pessoa_juridica_compl (cd_cgc varchar2(20), ie_tipo_complemento number(10), ds_email varchar2(255));
create table valor_dominio (cd_dominio number(10), vl_dominio varchar2(20), ds_valor_dominio varchar2(255));
create table convenio (cd_convenio number(10), ds_convenio varchar2(255), ie_situacao varchar2(1), cd_cgc varchar2(20));
create table convenio_estabelecimento (cd_convenio number(10), cd_estabelecimento number(10), ie_agenda_consulta varchar2(1));
create table pessoa_fisica (cd_pessoa_fisica varchar2(10), nm_pessoa_fisica varchar2(255), nm_social varchar2(255), nr_ddd_celular varchar2(5),
  nr_telefone_celular varchar2(20), nr_cpf varchar2(14), ie_perm_sms_email varchar2(1), dt_nascimento date, ie_sexo varchar2(1),
  cd_municipio_ibge varchar2(10), ds_observacao varchar2(4000), ie_tipo_pessoa number(10), nm_usuario varchar2(15), dt_atualizacao date,
  nr_prontuario number(10), ie_estado_civil number(10), nr_identidade varchar2(20), ds_orgao_emissor_ci varchar2(20), dt_emissao_ci date,
  nr_cert_nasc varchar2(40), nr_cartao_nac_sus varchar2(20), nr_ctps varchar2(20), nr_titulo_eleitor varchar2(20), nr_passaporte varchar2(20),
  nr_cert_militar varchar2(20), nr_pis_pasep varchar2(20), nr_reg_geral_estrang varchar2(20), nr_cnh varchar2(20),
  ie_grau_instrucao number(10), cd_religiao number(10));
create table compl_pessoa_fisica (cd_pessoa_fisica varchar2(10), nr_sequencia number(10), ie_tipo_complemento number(10), ds_email varchar2(255),
  nr_ddd_telefone varchar2(5), nr_telefone varchar2(20), cd_cep varchar2(20), ds_endereco varchar2(255), nm_contato varchar2(255),
  nm_usuario varchar2(15), dt_atualizacao date,
  nr_endereco varchar2(20), ds_complemento varchar2(255), ds_bairro varchar2(255), ds_municipio varchar2(255), sg_estado varchar2(2),
  cd_tipo_logradouro varchar2(10), nr_ddd_celular varchar2(5), nr_telefone_celular varchar2(20));
create table agenda (cd_agenda number(10), cd_pessoa_fisica varchar2(10), cd_estabelecimento number(10), ie_situacao varchar2(1), cd_tipo_agenda number(10),
  ie_feriado varchar2(1), ie_gerar_sobra_horario varchar2(1));
create table regra_agecons_convenio (cd_agenda number(10), cd_convenio number(10), ie_permite varchar2(1));
create table agenda_regra (cd_agenda number(10), cd_convenio number(10), ie_permite varchar2(1), cd_procedimento number(10), ie_origem_proced number(10), nr_seq_proc_interno number(10));
create table proc_interno (nr_sequencia number(10), cd_procedimento number(10), ie_origem_proced number(10));
create table procedimento (cd_procedimento number(10), ie_origem_proced number(10), ds_procedimento varchar2(255), cd_grupo_proc number(10));
create table grupo_proc (cd_grupo_proc number(10), ds_grupo_proc varchar2(255));
create table atendimento_paciente (nr_atendimento number(10), cd_estabelecimento number(10), cd_pessoa_fisica varchar2(10),
  ie_tipo_atendimento number(10), dt_entrada date, dt_alta date, cd_medico_atendimento varchar2(10));
create table atend_categoria_convenio (nr_atendimento number(10), cd_convenio number(10));
create table sus_municipio (cd_municipio_ibge varchar2(10), ds_municipio varchar2(255));
create table agenda_consulta (nr_sequencia number(10), cd_agenda number(10), dt_agenda date, nr_minuto_duracao number(10), nr_seq_hora number(10),
  ie_status_agenda varchar2(3), cd_pessoa_fisica varchar2(10), cd_convenio number(10), ds_observacao varchar2(4000), dt_atendido date,
  dt_agendamento date, dt_consulta date, cd_procedimento number(10), ie_origem_proced number(10), cd_usuario_convenio varchar2(30),
  nm_paciente varchar2(255), nr_telefone varchar2(255), dt_nascimento_pac date, nm_usuario varchar2(15), nm_usuario_origem varchar2(15));
create table agenda_paciente (nr_sequencia number(10), cd_agenda number(10), dt_agenda date, hr_inicio date, nr_minuto_duracao number(10),
  ie_status_agenda varchar2(3), cd_pessoa_fisica varchar2(10), cd_convenio number(10), ds_observacao varchar2(4000), dt_agendamento date,
  cd_procedimento number(10), ie_origem_proced number(10), cd_usuario_convenio varchar2(30), nm_paciente varchar2(255), nr_telefone varchar2(255),
  dt_nascimento_pac date, nm_usuario varchar2(15), nm_usuario_origem varchar2(15), cd_medico_exec varchar2(10), nr_seq_proc_interno number(10),
  dt_executada date, dt_atendimento date);
create table agenda_turno (nr_sequencia number(10), cd_agenda number(10), ie_dia_semana number(10), hr_inicial date, hr_final date,
  dt_inicio_vigencia date, dt_final_vigencia date);
create table agenda_turno_esp (nr_sequencia number(10), cd_agenda number(10), ie_dia_semana number(10), hr_inicial date, hr_final date,
  dt_agenda date, dt_agenda_fim date);
create table agenda_turno_conv (nr_seq_turno number(10), cd_agenda number(10), cd_convenio number(10), ie_atende_convenio varchar2(1),
  dt_inicio_vigencia date, dt_fim_vigencia date);
create table agenda_turno_esp_conv (nr_seq_turno_esp number(10), cd_agenda number(10), cd_convenio number(10), ie_atende_convenio varchar2(1),
  dt_inicio_vigencia date, dt_fim_vigencia date);
create table agenda_horario (cd_agenda number(10), dt_dia_semana number(10), dt_inicio_vigencia date, dt_final_vigencia date);

-- Hsist: encounters and their documents (LONG text as clob)
create table conta_paciente (nr_atendimento number(10), cd_convenio_parametro number(10));
create table anamnese_paciente (nr_sequencia number(10), nr_atendimento number(10), dt_ananmese date, cd_medico varchar2(10),
  ie_tipo_evolucao varchar2(3), ds_anamnese clob, dt_liberacao date);
create table evolucao_paciente (cd_evolucao number(10), nr_atendimento number(10), dt_evolucao date, cd_medico varchar2(10),
  ie_tipo_evolucao varchar2(3), ds_evolucao clob, dt_liberacao date);
create table result_laboratorio (nr_sequencia number(10), nr_prescricao number(10), nr_seq_prescricao number(10), ds_resultado clob);
create table prescr_procedimento (nr_prescricao number(10), nr_sequencia number(10));
create table prescr_medica (nr_prescricao number(10), nr_atendimento number(10), dt_prescricao date, cd_medico varchar2(10), dt_liberacao date);
create table laudo_paciente (nr_sequencia number(10), nr_atendimento number(10), dt_laudo date, cd_medico_resp varchar2(10), ds_laudo clob, dt_liberacao date);
create table med_receita (nr_sequencia number(10), nr_atendimento_hosp number(10), dt_receita date, cd_medico varchar2(10), ds_receita clob, dt_liberacao date);
-- the stand-in's own tables, for values the code's tables don't hold: a doctor's council registration,
-- a person's occupation, an encounter's diagnosis (CID); and pessoa_juridica.cd_ans above, an insurer's ANS number
create table medico (cd_pessoa_fisica varchar2(10), nr_crm varchar2(20), uf_crm varchar2(2));
create table funcao_pf (cd_pessoa_fisica varchar2(10), ds_funcao varchar2(255));
create table diagnostico_atend (nr_atendimento number(10), cd_doenca varchar2(10));

create alias obter_valor_dominio for "standin.TasyRoutines.obterValorDominio";
create alias alterar_status_agecons for "standin.TasyRoutines.alterarStatusAgecons";
create alias alterar_status_agenda for "standin.TasyRoutines.alterarStatusAgenda";
create alias horario_livre_consulta for "standin.TasyRoutines.horarioLivreConsulta";
create alias gerar_horario_agenda_exame for "standin.TasyRoutines.gerarHorarioAgendaExame";
create alias alterar_status_agenda_regra for "standin.TasyRoutines.alterarStatusAgendaRegra";
create alias obter_mascara_documento for "standin.TasyRoutines.obterMascaraDocumento";
create alias obter_nome_pf for "standin.TasyRoutines.obterNomePf";
create alias obter_nome_pessoa_fisica for "standin.TasyRoutines.obterNomePessoaFisica";
create alias obter_cpf_pessoa_fisica for "standin.TasyRoutines.obterCpfPessoaFisica";
create alias obter_email_pf for "standin.TasyRoutines.obterEmailPf";
create alias obter_endereco_pf for "standin.TasyRoutines.obterEnderecoPf";
create alias obter_naturalidade_pf for "standin.TasyRoutines.obterNaturalidadePf";
create alias obter_nome_contato for "standin.TasyRoutines.obterNomeContato";
create alias obter_funcao_pf for "standin.TasyRoutines.obterFuncaoPf";
create alias obter_crm_medico for "standin.TasyRoutines.obterCrmMedico";
create alias obter_uf_crm_medico for "standin.TasyRoutines.obterUfCrmMedico";
create alias obter_ds_cod_prof for "standin.TasyRoutines.obterDsCodProf";
create alias obter_ans_pj for "standin.TasyRoutines.obterAnsPj";
create alias obter_cod_diagnostico_atend for "standin.TasyRoutines.obterCodDiagnosticoAtend";
create alias convert_long_to_varchar2 for "standin.TasyRoutines.convertLongToVarchar2";
create alias remove_formatacao_rtf_html for "standin.TasyRoutines.removeFormatacaoRtfHtml";
