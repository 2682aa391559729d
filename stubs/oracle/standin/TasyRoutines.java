package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// Plain stand-ins of the outside hospital system's own routines, registered in H2 by tasy.sql
// (CREATE ALIAS). They do the plain work their names say on the stand-in's tables, and no more:
// the host's slot generation is not rebuilt, free slots are rows put into the tables.
public class TasyRoutines {

  static String lookup(Connection conn, String sql, Object... params) throws SQLException
  {
    try (PreparedStatement st = conn.prepareStatement(sql))
    {
      for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
      try (ResultSet rs = st.executeQuery())
      {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  static void update(Connection conn, String sql, Object... params) throws SQLException
  {
    try (PreparedStatement st = conn.prepareStatement(sql))
    {
      for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
      st.executeUpdate();
    }
  }

  // OBTER_VALOR_DOMINIO(domain, value): the text of the value in valor_dominio
  public static String obterValorDominio(Connection conn, String dominio, String valor) throws SQLException
  {
    return lookup(conn, "select ds_valor_dominio from tasy.valor_dominio where cd_dominio = ? and vl_dominio = ?", dominio, valor);
  }

  // ALTERAR_STATUS_AGECONS(cd_agenda, nr_sequencia, status, motivo, ...): sets the status of the agenda_consulta row
  public static void alterarStatusAgecons(Connection conn, String cdAgenda, String nrSequencia, String status, String motivo,
      String p5, String p6, String usuario, String p8) throws SQLException
  {
    update(conn, "update tasy.agenda_consulta set ie_status_agenda = ? where cd_agenda = ? and nr_sequencia = ?", status, cdAgenda, nrSequencia);
  }

  // ALTERAR_STATUS_AGENDA(cd_agenda, nr_sequencia, status, motivo, ...): sets the status of the agenda_paciente row
  public static void alterarStatusAgenda(Connection conn, String cdAgenda, String nrSequencia, String status, String motivo,
      String p5, String p6, String usuario) throws SQLException
  {
    update(conn, "update tasy.agenda_paciente set ie_status_agenda = ? where cd_agenda = ? and nr_sequencia = ?", status, cdAgenda, nrSequencia);
  }

  // HORARIO_LIVRE_CONSULTA, GERAR_HORARIO_AGENDA_EXAME, ALTERAR_STATUS_AGENDA_REGRA: the host's slot generation, not rebuilt
  public static void horarioLivreConsulta(String cdEstabelecimento, String cdAgenda, String ieFeriado, String dia, String usuario,
      String p6, String ieGerarSobraHorario, String p8, String p9, String dsRetorno)
  {
  }

  public static void gerarHorarioAgendaExame(String cdEstabelecimento, String cdAgenda, String dia, String usuario)
  {
  }

  public static void alterarStatusAgendaRegra(String cdEstabelecimento, String p2)
  {
  }

  // Hsist: obter_mascara_documento(doc, 'CPF') formats a CPF as 999.999.999-99; other documents stay as they are
  public static String obterMascaraDocumento(String documento, String tipo)
  {
    if (documento == null || !"CPF".equals(tipo)) return documento;
    return documento.replaceAll("\\D", "").replaceFirst("^(\\d{3})(\\d{3})(\\d{3})(\\d{2})$", "$1.$2.$3-$4");
  }

  public static String obterNomePf(Connection conn, String cdPessoaFisica) throws SQLException
  {
    return lookup(conn, "select nm_pessoa_fisica from tasy.pessoa_fisica where cd_pessoa_fisica = ?", cdPessoaFisica);
  }

  public static String obterNomePessoaFisica(Connection conn, String cdPessoaFisica, String opcao) throws SQLException
  {
    return obterNomePf(conn, cdPessoaFisica);
  }

  public static String obterCpfPessoaFisica(Connection conn, String cdPessoaFisica) throws SQLException
  {
    return lookup(conn, "select nr_cpf from tasy.pessoa_fisica where cd_pessoa_fisica = ?", cdPessoaFisica);
  }

  // the home address (complement type 1): e-mail, and its CEP
  public static String obterEmailPf(Connection conn, String cdPessoaFisica) throws SQLException
  {
    return lookup(conn, "select ds_email from tasy.compl_pessoa_fisica where cd_pessoa_fisica = ? and ie_tipo_complemento = 1", cdPessoaFisica);
  }

  public static String obterEnderecoPf(Connection conn, String cdPessoaFisica, String campo) throws SQLException
  {
    return lookup(conn, "select cd_cep from tasy.compl_pessoa_fisica where cd_pessoa_fisica = ? and ie_tipo_complemento = 1", cdPessoaFisica);
  }

  // the city of birth: the person's IBGE city code in sus_municipio
  public static String obterNaturalidadePf(Connection conn, String cdPessoaFisica, String opcao) throws SQLException
  {
    return lookup(conn, "select m.ds_municipio from tasy.pessoa_fisica p join tasy.sus_municipio m on m.cd_municipio_ibge = p.cd_municipio_ibge "
        + "where p.cd_pessoa_fisica = ?", cdPessoaFisica);
  }

  // the contact name of the complement of that type (3 guardian, 4 father, 5 mother, 6 spouse)
  public static String obterNomeContato(Connection conn, String cdPessoaFisica, String tipo) throws SQLException
  {
    return lookup(conn, "select nm_contato from tasy.compl_pessoa_fisica where cd_pessoa_fisica = ? and ie_tipo_complemento = ?", cdPessoaFisica, tipo);
  }

  public static String obterFuncaoPf(Connection conn, String cdPessoaFisica, String opcao) throws SQLException
  {
    return lookup(conn, "select ds_funcao from tasy.funcao_pf where cd_pessoa_fisica = ?", cdPessoaFisica);
  }

  public static String obterCrmMedico(Connection conn, String cdPessoaFisica) throws SQLException
  {
    return lookup(conn, "select nr_crm from tasy.medico where cd_pessoa_fisica = ?", cdPessoaFisica);
  }

  public static String obterUfCrmMedico(Connection conn, String cdPessoaFisica) throws SQLException
  {
    return lookup(conn, "select uf_crm from tasy.medico where cd_pessoa_fisica = ?", cdPessoaFisica);
  }

  // the council and number of the professional, e.g. CRM 12345
  public static String obterDsCodProf(Connection conn, String cdPessoaFisica) throws SQLException
  {
    return lookup(conn, "select 'CRM ' || nr_crm from tasy.medico where cd_pessoa_fisica = ?", cdPessoaFisica);
  }

  public static String obterAnsPj(Connection conn, String cdCgc) throws SQLException
  {
    return lookup(conn, "select cd_ans from tasy.pessoa_juridica where cd_cgc = ?", cdCgc);
  }

  public static String obterCodDiagnosticoAtend(Connection conn, String nrAtendimento, String opcao) throws SQLException
  {
    return lookup(conn, "select cd_doenca from tasy.diagnostico_atend where nr_atendimento = ?", nrAtendimento);
  }

  // convert_long_to_varchar2(column, table, where): that column of that table's row
  public static String convertLongToVarchar2(Connection conn, String coluna, String tabela, String where) throws SQLException
  {
    return lookup(conn, "select " + coluna + " from " + tabela + " where " + where);
  }

  public static String removeFormatacaoRtfHtml(String texto)
  {
    return texto == null ? null : texto.replaceAll("<[^>]*>", "");
  }
}
