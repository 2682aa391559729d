/*
 * Seeds a fixed set of person, encounter, clinical note and prescription rows into the hospital
 * database through a direct JDBC connection. It then posts JSON requests to the Hsist paths and
 * checks the decoded answers against those rows. Each request carries its login and password
 * inside the body through AUTH, while the post calls pass a null authorization header. The same
 * deletes run before seeding and after all tests, so a run that stopped halfway does not leave
 * rows for the next one. Answers are keyed by formatted CPF, with a status and data for each
 * requested CPF.
 */
package br.com.melteria.TRest.Hsist;

import static br.com.melteria.TRest.TRestServer.answer;
import static br.com.melteria.TRest.TRestServer.exec;
import static br.com.melteria.TRest.TRestServer.post;
import static br.com.melteria.TRest.TRestServer.values;
import static br.com.melteria.TRest.TRestServer.withConf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.melteria.TRest.TRestServer;

// Hsist over HTTP against the stand-in of the hospital system's Oracle database, with rows put in here (codes 9xxx)
public class HsistTest {

  /**
   * Shared by every test; opened once in seed and closed only in cleanUp.
   */
  static Connection db;
  /**
   * Format template: the %s receives the JSON of the "data" filter, and the auth part is the same
   * for every request.
   */
  static final String AUTH = "{\"auth\":{\"login\":\"tuotempo\",\"senha\":\"tuotempo\"},\"data\":%s}";

  @BeforeClass
  public static void seed() throws Exception
  {
    // tasy() starts the embedded server first, because the database path is built from the
    // TRest.conf property that port() sets.
    db = TRestServer.tasy();
    // Removes rows left by an earlier run that stopped before cleanUp, so every run starts from
    // the same rows.
    clean();
    // Person 9100 has a CPF stored with punctuation, a municipality code, an address complement
    // (type 1) and a contact complement (type 5). Encounter 97001 has a diagnosis, an anamnesis
    // and two evolutions. Only the evolution with a non-null last timestamp is expected back.
    // Encounter 97002 has one prescription.
    exec(db,
      "insert into tasy.pessoa_fisica (cd_pessoa_fisica, nm_pessoa_fisica, nr_cpf, dt_nascimento, ie_sexo, nr_prontuario, ie_estado_civil, nr_identidade, nr_cnh, cd_municipio_ibge) "
        + "values ('9100', 'Ana Maria Costa', '911.222.333-44', date '1980-03-05', 'F', 5555, 1, '123456789', 'CNH123', '9999999'), "
        + "('9010', 'Joao Silva', '12345678900', date '1970-01-01', 'M', null, null, null, null, null)",
      "insert into tasy.sus_municipio values ('9999999', 'Sao Paulo')",
      "insert into tasy.compl_pessoa_fisica (cd_pessoa_fisica, nr_sequencia, ie_tipo_complemento, ds_email, cd_cep, ds_endereco, nr_endereco, ds_municipio, sg_estado, nm_contato) "
        + "values ('9100', 1, 1, 'ana@x', '01000-000', 'Rua A', '10', 'Campinas', 'SP', null), ('9100', 2, 5, null, null, null, null, null, null, 'Maria Costa')",
      "insert into tasy.medico values ('9010', '12345', 'SP')",
      "insert into tasy.atendimento_paciente (nr_atendimento, cd_estabelecimento, cd_pessoa_fisica, ie_tipo_atendimento, dt_entrada, cd_medico_atendimento) "
        + "values (97001, 9001, '9100', 1, timestamp '2021-11-01 10:00:00', '9010'), (97002, 9001, '9100', 8, timestamp '2021-11-20 10:00:00', '9010')",
      "insert into tasy.diagnostico_atend values (97001, 'J18')",
      "insert into tasy.anamnese_paciente values (9001, 97001, timestamp '2021-11-01 11:00:00', '9010', null, '<p>Dor no peito</p>', timestamp '2021-11-01 12:00:00')",
      "insert into tasy.evolucao_paciente values (9002, 97001, timestamp '2021-11-02 11:00:00', '9010', null, 'Melhora', timestamp '2021-11-02 12:00:00'), "
        + "(9003, 97001, timestamp '2021-11-02 13:00:00', '9010', null, 'Nao liberada', null)",
      "insert into tasy.med_receita values (9004, 97002, timestamp '2021-11-20 14:00:00', '9010', 'Dipirona', timestamp '2021-11-20 14:00:00')");
  }

  /**
   * Deletes by exactly the codes seed inserts. Used both before seeding and after the class.
   */
  static void clean() throws Exception
  {
    exec(db, "delete from tasy.pessoa_fisica where cd_pessoa_fisica in ('9100', '9010')", "delete from tasy.sus_municipio where cd_municipio_ibge = '9999999'",
      "delete from tasy.compl_pessoa_fisica where cd_pessoa_fisica = '9100'", "delete from tasy.medico where cd_pessoa_fisica = '9010'",
      "delete from tasy.atendimento_paciente where nr_atendimento in (97001, 97002)", "delete from tasy.diagnostico_atend where nr_atendimento = 97001",
      "delete from tasy.anamnese_paciente where nr_atendimento = 97001", "delete from tasy.evolucao_paciente where nr_atendimento = 97001",
      "delete from tasy.med_receita where nr_atendimento_hosp = 97002");
  }

  @AfterClass
  public static void cleanUp() throws Exception
  {
    clean();
    // Closed only after clean, since the deletes run on this connection.
    db.close();
  }

  @Test
  public void getProntuarioForAFoundAndANotFoundCpf() throws Exception
  {
    // Asks for one CPF written as digits only and one unknown CPF. The digits-only CPF comes back
    // keyed "911.222.333-44", which shows the server formats CPFs before using them as keys.
    JSONObject answer = answer(post("Hsist/Get_Prontuario", null, String.format(AUTH, "{\"cpf\":[\"91122233344\",\"999.888.777-66\"]}")));
    JSONObject ana = answer.getJSONObject("911.222.333-44");
    assertEquals("ok", ana.getString("status"));
    JSONObject data = ana.getJSONObject("data");
    // The seeded number comes back as a string.
    assertEquals("5555", data.getString("prontuario"));
    // naturalidade is resolved from the municipality row with code 9999999. endereco.cidade comes
    // from the address complement's own city field, so the two differ.
    assertEquals("Sao Paulo", data.getString("naturalidade"));
    assertEquals("Campinas", data.getJSONObject("endereco").getString("cidade"));
    assertEquals("123456789", data.getJSONObject("documentos").getJSONObject("rg").getString("numero"));
    assertEquals("CNH123", data.getJSONObject("documentos").getString("carteira_nacional_habilitac\u00cc\u00a7a\u00cc\u0192o"));
    // The mother's name is taken from the contact name of the type 5 complement.
    assertEquals("Maria Costa", data.getJSONObject("filiacao").getString("mae"));
    // An unknown CPF still gets its own entry, with status "error", instead of failing the whole
    // call.
    assertEquals("error", answer.getJSONObject("999.888.777-66").getString("status"));
  }

  @Test
  public void getAtendimentoOfAPeriodWithTheirReleasedDocuments() throws Exception
  {
    // The period spans both seeded encounters.
    JSONObject answer = answer(post("Hsist/Get_Atendimento", null, String.format(AUTH, "{\"cpf\":[\"911.222.333-44\"],\"periodo\":{\"data_inicial\":\"2021-10-01\",\"data_final\":\"2021-11-30\"}}")));
    JSONArray atendimentos = answer.getJSONObject("911.222.333-44").getJSONArray("data");
    // values sorts, so this check does not depend on the order of the answer.
    assertEquals(List.of("97001", "97002"), values(atendimentos, "atendimento"));
    // Picks the entry of encounter 97001 whichever position it takes, since the answer order is
    // not fixed here.
    JSONObject first = atendimentos.getJSONObject(atendimentos.getJSONObject(0).getString("atendimento").equals("97001") ? 0 : 1);
    // Encounter type 1 is expected to come back as modalidade "I".
    assertEquals("I", first.getString("modalidade"));
    assertEquals("J18", first.getString("diagnostico"));
    assertEquals("12345", first.getJSONObject("medico").getString("crm"));
    // Only two of the three notes on 97001 are listed; the evolution with a null last timestamp is
    // left out. The text "Dor no peito" shows the anamnesis comes back without its HTML tags.
    assertEquals(List.of("ANAMNESE", "EVOLUCAO"), values(first.getJSONArray("demais_dados"), "tipo"));
    assertEquals(List.of("Dor no peito", "Melhora"), values(first.getJSONArray("demais_dados"), "texto"));
  }

  @Test
  public void getAtendimentoRefusesNoFilterAndABadPeriodDate() throws Exception
  {
    // A refusal comes back as plain JSON rather than hex, so it is parsed directly instead of
    // through answer.
    JSONObject none = new JSONObject(post("Hsist/Get_Atendimento", null, String.format(AUTH, "{}")));
    assertTrue(none.getString("Validate Minimum Req. Filters").startsWith("You must specify"));
    // A day that does not exist in its month is refused under "Validate Filters: PERIODO". The
    // expected message is matched exactly, including its leading " ! ".
    JSONObject bad = new JSONObject(post("Hsist/Get_Atendimento", null, String.format(AUTH, "{\"periodo\":{\"data_inicial\":\"2021-02-31\",\"data_final\":\"2021-11-30\"}}")));
    assertEquals(" ! Invalid Date", bad.getString("Validate Filters: PERIODO"));
  }

  @Test
  public void getAtendimentoWithAnUnreadableMethodFileAnswersTheLoadError() throws Exception
  {
    // Text that is not JSON makes the method parameter file unreadable. The answer names that file
    // under "Load Parameters".
    String response = withConf(Map.of("Hsist.Get_Atendimento.json", "not json"), () -> post("Hsist/Get_Atendimento", null, String.format(AUTH, "{\"cpf\":[\"1\"]}")));
    assertTrue(response, new JSONObject(response).getString("Load Parameters").contains("Hsist.Get_Atendimento.json"));
  }

  @Test
  public void accessRefusedWithoutTheHsistGrant() throws Exception
  {
    // A grant on another class only must be refused with the "Error" flag.
    String access = "{\"tuotempo\":{\"senha\":\"tuotempo\",\"access\":{\"TuoTempo.Tasy\":[\"getLocations\"]}}}";
    JSONObject answer = new JSONObject(withConf(Map.of("Access.json", access), () -> post("Hsist/Get_Prontuario", null, String.format(AUTH, "{\"cpf\":[\"1\"]}"))));
    assertEquals("true", answer.getString("Error"));
    // Hsist grants are listed with a leading slash. Granting only /Get_Prontuario refuses
    // Get_Atendimento, and "Check Access" names that method.
    String prontuarioOnly = "{\"tuotempo\":{\"senha\":\"tuotempo\",\"access\":{\"Hsist\":[\"/Get_Prontuario\"]}}}";
    JSONObject atendimento = new JSONObject(withConf(Map.of("Access.json", prontuarioOnly), () -> post("Hsist/Get_Atendimento", null, String.format(AUTH, "{\"cpf\":[\"1\"]}"))));
    assertTrue(atendimento.toString(), atendimento.getString("Check Access").contains("/Get_Atendimento"));
  }

  /**
   * The timeout makes the test fail instead of hanging if calls stop being answered.
   */
  @Test(timeout = 30000)
  public void moreCallsThanThePoolSizeAllAnswerFailedOnesToo() throws Exception
  {
    // The loop sends 24 requests alternating between the two methods, half of them failing. The
    // test name states this outnumbers the pool, so each call, good or failed, must still be
    // answered in time.
    for (int i = 0; i < 12; i++)
    {
      String path = i % 2 == 0 ? "Hsist/Get_Prontuario" : "Hsist/Get_Atendimento";
      assertEquals("ok", answer(post(path, null, String.format(AUTH, "{\"cpf\":[\"91122233344\"]}"))).getJSONObject("911.222.333-44").getString("status"));
      // The CPF "x" makes the query fail. The answer then carries "ERROR QUERYING RESULT" text
      // instead of hex.
      assertTrue(post(path, null, String.format(AUTH, "{\"cpf\":[\"x\"]}")).contains("ERROR QUERYING RESULT"));
    }
  }
}
