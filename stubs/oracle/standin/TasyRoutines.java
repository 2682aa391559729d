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
}
