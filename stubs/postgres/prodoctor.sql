-- Stand-in schema of the outside clinic product's database, as API/Prodoctor reads and writes it:
-- only the tables and columns its SQL uses, in the plainest types that SQL needs; no rows.
-- Times of day are text 'HH:MM'; procedure codes are text; other codes integer.
-- Loaded by stubs/postgres/start.sh into the database prodoctor.
create table t_empresas (codigo integer primary key, nome text, complemento text, logradouro text, numero text, bairro text, cep text,
  telefone_1 text, telefone_2 text, telefone_3 text, telefone_4 text, tipologradouro integer, cidade integer, uf integer, pais integer);
create table t_convenios (codigo integer primary key, nome text, inativo integer, tipo integer, tabela integer, validacaoexecucao integer, empresa integer);
create table t_empresasconvenios (empresa integer, convenio integer);
create table t_usuarios (codigo integer primary key, nome text, cnpjcpf text, tipologradouro integer, logradouro text, numero text, complemento text,
  cidade integer, uf integer, pais integer, acomodacaopadrao integer, conselhotipo integer, conselhonumero text, conselhouf integer,
  cns text, correioeletronico text, especialidade integer, inativo integer, tipoatendimentopadrao integer, prestadorpadrao integer,
  tipo integer, verificarprocedimentos integer,
  ativaragendaconsultas integer, duracaoconsulta text,
  agendainicio_1_1 text, agendafim_1_1 text, agendaduracao_1_1 text,
  agendainicio_1_2 text, agendafim_1_2 text, agendaduracao_1_2 text,
  agendainicio_1_3 text, agendafim_1_3 text, agendaduracao_1_3 text,
  agendainicio_2_1 text, agendafim_2_1 text, agendaduracao_2_1 text,
  agendainicio_2_2 text, agendafim_2_2 text, agendaduracao_2_2 text,
  agendainicio_2_3 text, agendafim_2_3 text, agendaduracao_2_3 text,
  agendainicio_3_1 text, agendafim_3_1 text, agendaduracao_3_1 text,
  agendainicio_3_2 text, agendafim_3_2 text, agendaduracao_3_2 text,
  agendainicio_3_3 text, agendafim_3_3 text, agendaduracao_3_3 text,
  agendainicio_4_1 text, agendafim_4_1 text, agendaduracao_4_1 text,
  agendainicio_4_2 text, agendafim_4_2 text, agendaduracao_4_2 text,
  agendainicio_4_3 text, agendafim_4_3 text, agendaduracao_4_3 text,
  agendainicio_5_1 text, agendafim_5_1 text, agendaduracao_5_1 text,
  agendainicio_5_2 text, agendafim_5_2 text, agendaduracao_5_2 text,
  agendainicio_5_3 text, agendafim_5_3 text, agendaduracao_5_3 text,
  agendainicio_6_1 text, agendafim_6_1 text, agendaduracao_6_1 text,
  agendainicio_6_2 text, agendafim_6_2 text, agendaduracao_6_2 text,
  agendainicio_6_3 text, agendafim_6_3 text, agendaduracao_6_3 text,
  agendainicio_7_1 text, agendafim_7_1 text, agendaduracao_7_1 text,
  agendainicio_7_2 text, agendafim_7_2 text, agendaduracao_7_2 text,
  agendainicio_7_3 text, agendafim_7_3 text, agendaduracao_7_3 text);
create table t_usuariosgruposusuarios (usuario integer, grupousuarios integer);
create table t_agendaconsultas (usuario integer, data date, hora text,
  encaixe integer, confirmado integer, confirmadosms integer, consulta integer, retorno integer, exame integer,
  cirurgia integer, compareceu integer, atrasado integer, atendimento integer, examesituacao integer, atendido integer,
  nomepaciente text, numeroprontuario integer, tipotelefone integer, situacao integer, naoenviarsms integer,
  convenio integer, tabela integer, codigoprocprincipal text, anotacoes text, telefone text,
  horachegada text, horaatendimento text, horasaida text);
-- history: when, who (tuotempo_user_lid), action (2 add, 3 update, 4 delete), then every t_agendaconsultas column
create table h_agendaconsultas (h_datahora timestamp, h_usuario integer, h_acao integer, usuario integer, data date, hora text,
  encaixe integer, confirmado integer, confirmadosms integer, consulta integer, retorno integer, exame integer,
  cirurgia integer, compareceu integer, atrasado integer, atendimento integer, examesituacao integer, atendido integer,
  nomepaciente text, numeroprontuario integer, tipotelefone integer, situacao integer, naoenviarsms integer,
  convenio integer, tabela integer, codigoprocprincipal text, anotacoes text, telefone text,
  horachegada text, horaatendimento text, horasaida text);

create table tiss3_tipologradouro (codigo integer primary key, nome text);
create table ibge_cidades (codigo integer primary key, nome text);
create table ibge_paises (codigo integer primary key, nome text);
create table ibge_estados (codigo integer primary key, sigla text);
create table sys_dominios (tipo integer, codigo integer, nome text, primary key (tipo, codigo));
create table t_usuariosgruposprocedimentos (usuario integer, grupoprocedimento integer, executar integer);
create table t_usuariosconvenios (usuario integer, convenio integer, numerocontrato text);
create table t_conselhosprofissionais (codigo integer primary key, sigla text, nome text);
create table t_gruposusuarios (codigo integer primary key, nome text);
create table t_tabelasprocedimentos (codigo integer primary key, nome text);
create table t_gruposprocedimentosautorizadosexecutar (codigo integer primary key, nome text);
create table t_tiposatendimento (codigo integer primary key, nome text);
create table t_acomodacoes (codigo integer primary key, nome text);
create table t_especialidades (codigo integer primary key, nome text);
create table t_prestadoresservicos (codigo integer primary key, nome text);
create table t_profissoes (codigo integer primary key, nome text);
create table t_procedimentosmedicos (tabela integer, codigo text, nome text, honorario numeric, inativo integer, grupoautorizadoexecutar integer);
create table t_conveniosexecucao (convenio integer, tabela integer, procedimento text);
create table t_pacientes (
  codigo integer primary key, nome text, datanascimento date,
  inativo integer, sexo integer, cor integer, estadocivil integer, escolaridade integer, profissao integer,
  naturalidade text, identidade text, cpf text, correioeletronico text, sms integer, observacoes text,
  cartaonacionalsaude text, responsavellegal integer, mae_nome text, datacadastro timestamp,
  tipotelefone_1 integer, tipotelefone_2 integer, tipotelefone_3 integer, tipotelefone_4 integer,
  telefone_1 text, telefone_2 text, telefone_3 text, telefone_4 text,
  r_tipologradouro integer, r_logradouro text, r_numero text, r_complemento text, r_bairro text,
  r_cidade integer, r_uf integer, r_pais integer, r_cep text,
  c_tipologradouro integer, c_cidade integer, c_uf integer, c_pais integer,
  conveniopadrao integer, convenio_1 integer, convenio_2 integer, convenio_3 integer, numeromatricula_1 text
);
create table t_horariosbloqueados (usuario integer, data date,
  inicio_1 text, fim_1 text, inicio_2 text, fim_2 text, inicio_3 text, fim_3 text, inicio_4 text, fim_4 text, motivo text);
create table t_feriados (data date, pais integer, uf integer, cidade integer, inativo integer);
