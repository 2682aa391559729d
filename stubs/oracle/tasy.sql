-- Stand-in schema of the outside hospital system's Oracle database (schema TASY), for H2 in Oracle mode:
-- only the tables and columns that the TuoTempo/Tasy and Hsist SQL uses, in the plainest types that SQL
-- needs, the sequence pessoa_fisica_seq, and the system's routines as aliases to the plain stand-ins in
-- standin.TasyRoutines. No rows. Loaded by standin.OracleStandInDriver when the database is new.
create schema tasy;
set schema tasy;
create sequence pessoa_fisica_seq start with 1000;

create table estabelecimento (cd_estabelecimento number(10), nm_fantasia_estab varchar2(255), cd_cgc varchar2(20), ie_situacao varchar2(1));
create table pessoa_juridica (cd_cgc varchar2(20), ds_endereco varchar2(255), nr_endereco varchar2(20), cd_cep varchar2(20), ds_municipio varchar2(255),
  ds_bairro varchar2(255), nr_ddd_telefone varchar2(5), nr_telefone varchar2(20), sg_estado varchar2(2));
create table pessoa_juridica_compl (cd_cgc varchar2(20), ie_tipo_complemento number(10), ds_email varchar2(255));
create table valor_dominio (cd_dominio number(10), vl_dominio varchar2(20), ds_valor_dominio varchar2(255));
create table convenio (cd_convenio number(10), ds_convenio varchar2(255), ie_situacao varchar2(1), cd_cgc varchar2(20));
create table convenio_estabelecimento (cd_convenio number(10), cd_estabelecimento number(10), ie_agenda_consulta varchar2(1));
create table pessoa_fisica (cd_pessoa_fisica varchar2(10), nm_pessoa_fisica varchar2(255), nm_social varchar2(255), nr_ddd_celular varchar2(5),
  nr_telefone_celular varchar2(20), nr_cpf varchar2(14), ie_perm_sms_email varchar2(1), dt_nascimento date, ie_sexo varchar2(1),
  cd_municipio_ibge varchar2(10), ds_observacao varchar2(4000), ie_tipo_pessoa number(10), nm_usuario varchar2(15), dt_atualizacao date);
create table compl_pessoa_fisica (cd_pessoa_fisica varchar2(10), nr_sequencia number(10), ie_tipo_complemento number(10), ds_email varchar2(255),
  nr_ddd_telefone varchar2(5), nr_telefone varchar2(20), cd_cep varchar2(20), ds_endereco varchar2(255), nm_contato varchar2(255),
  nm_usuario varchar2(15), dt_atualizacao date);
create table agenda (cd_agenda number(10), cd_pessoa_fisica varchar2(10), cd_estabelecimento number(10), ie_situacao varchar2(1), cd_tipo_agenda number(10),
  ie_feriado varchar2(1), ie_gerar_sobra_horario varchar2(1));
create table regra_agecons_convenio (cd_agenda number(10), cd_convenio number(10), ie_permite varchar2(1));
create table agenda_regra (cd_agenda number(10), cd_convenio number(10), ie_permite varchar2(1), cd_procedimento number(10), ie_origem_proced number(10), nr_seq_proc_interno number(10));
create table proc_interno (nr_sequencia number(10), cd_procedimento number(10), ie_origem_proced number(10));
create table procedimento (cd_procedimento number(10), ie_origem_proced number(10), ds_procedimento varchar2(255), cd_grupo_proc number(10));
create table grupo_proc (cd_grupo_proc number(10), ds_grupo_proc varchar2(255));
create table atendimento_paciente (nr_atendimento number(10), cd_estabelecimento number(10), cd_pessoa_fisica varchar2(10));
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

create alias obter_valor_dominio for "standin.TasyRoutines.obterValorDominio";
create alias alterar_status_agecons for "standin.TasyRoutines.alterarStatusAgecons";
create alias alterar_status_agenda for "standin.TasyRoutines.alterarStatusAgenda";
create alias horario_livre_consulta for "standin.TasyRoutines.horarioLivreConsulta";
create alias gerar_horario_agenda_exame for "standin.TasyRoutines.gerarHorarioAgendaExame";
create alias alterar_status_agenda_regra for "standin.TasyRoutines.alterarStatusAgendaRegra";
