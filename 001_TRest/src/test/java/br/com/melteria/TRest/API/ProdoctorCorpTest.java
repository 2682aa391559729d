/*
 * Tests the location-aware booking endpoints, each by its answer and, for writes, by the rows left
 * behind. seed opens the shared connection, clears leftover 9xxx rows and inserts two locations,
 * two insurances, two doctors with weekly slots per location, and two patients. The @After removes
 * bookings, their history and new patients, so every test starts with an empty schedule, and
 * cleanUp clears the seed and closes the connection. Several tests book with book first, then read
 * or change that booking through the service.
 */
package br.com.melteria.TRest.API;

import static br.com.melteria.TRest.TRestServer.answer;
import static br.com.melteria.TRest.TRestServer.exec;
import static br.com.melteria.TRest.TRestServer.get;
import static br.com.melteria.TRest.TRestServer.post;
import static br.com.melteria.TRest.TRestServer.rows;
import static br.com.melteria.TRest.TRestServer.value;
import static br.com.melteria.TRest.TRestServer.values;
import static br.com.melteria.TRest.TRestServer.withConf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.melteria.TRest.TRestServer;

// API/ProdoctorCorp over HTTP against the stand-in PostgreSQL database prodoctorcorp, with rows put in here (codes 9xxx)
public class ProdoctorCorpTest {

  /**
   * Opened once in seed, used for seeding, direct bookings and database checks, and closed in
   * cleanUp.
   */
  static Connection db;
  /**
   * The dd/MM/yyyy date used by every booking and availability query, picked once per class by
   * ProdoctorTest.workingDay.
   */
  static String day;

  /**
   * Positional placeholders: 1 the date, 2 the start time, 3 the insurance, 4 the first name, 5
   * the id number; the date and time also form availability_lid, so 08:30 gives
   * "<day>_08:30_9010".
   */
  static final String ADD = "{\"location_lid\":\"9001\",\"availability_lid\":\"%1$s_%2$s_9010\",\"user_lid\":\"9100\",\"resource_lid\":\"9010\","
      + "\"app_date\":\"%1$s\",\"app_start_time\":\"%2$s\",\"insurance_lid\":\"%3$s\",\"activity_lid\":\"9001_9P1\",\"user_first_name\":\"%4$s\","
      + "\"user_second_name\":\"Teste\",\"user_third_name\":\"Silva\",\"user_date_of_birth\":\"05/03/1980\",\"user_landline_phone\":\"1133334444\","
      + "\"user_mobile_phone\":\"11999990000\",\"user_email\":\"t@x\",\"user_zip_code\":\"01000000\",\"user_address\":\"Rua A, 1\","
      + "\"user_mother_name\":\"Maria\",\"user_gender\":\"M\",\"user_id_number\":\"%5$s\",\"user_privacy\":\"1\",\"user_tid\":\"\","
      + "\"insurance_number\":\"123\"}";

  @BeforeClass
  public static void seed() throws Exception
  {
    day = ProdoctorTest.workingDay();
    db = TRestServer.pg("prodoctorcorp");
    // Clearing first removes rows left by an interrupted run, so the fixed codes can be inserted
    // again.
    clean();
    String week = "";
    // Builds 18 column names for days 2 to 7, three per day, e.g. ", agendainicio_2_1,
    // agendafim_2_1, agendaduracao_2_1" for day 2.
    for (int dow = 2; dow <= 7; dow++) week += ", agendainicio_" + dow + "_1, agendafim_" + dow + "_1, agendaduracao_" + dow + "_1";
    // Six copies of the three values match those 18 columns: 08:00 to 10:00 in 00:30 steps, four
    // slots a day.
    String hours = ", '08:00', '10:00', '00:30'".repeat(6);
    // Location 9001 takes insurance 9005 only, while 9002 takes 9005 and 9006; doctor 9010 works
    // only at 9001, and 9011 at both. The update gives 9010 a day 1 window of 08:00 to 09:00,
    // which the Sunday query expects as two slots. Patient 9100 holds both insurances, and 9101
    // only 9005.
    exec(db,
      "insert into t_locaisprodoctor (codigo, nome, logradouro, numero, tipologradouro) values (9001, 'Unidade Centro', 'A', '10', 9001), (9002, 'Unidade Sul', 'B', '20', 9001)",
      "insert into tiss3_tipologradouro values (9001, 'Rua')",
      "insert into t_convenios values (9005, 'Unimed', 0, 1, 9001, 0), (9006, 'Amil', 0, 1, 9001, 0)",
      "insert into t_locaisprodoctorconvenios values (9001, 9005, 1), (9002, 9005, 1), (9002, 9006, 1)",
      "insert into t_tabelasprocedimentos values (9001, 'AMB')",
      "insert into t_gruposprocedimentosautorizadosexecutar values (9001, 'Consultas')",
      "insert into t_procedimentosmedicos values (9001, '9P1', 'Consulta', 100, 0, 9001), (9001, '9P2', 'Retorno', 50, 0, 9001)",
      "insert into t_gruposusuarios values (9001, 'Medicos')",
      "insert into t_usuarios (codigo, nome, cnpjcpf, inativo, verificarprocedimentos) values (9010, 'Joao Silva', '123.456.789-00', 0, 1), (9011, 'Maria Souza', '987', 0, 1)",
      "insert into t_locaisprodoctorusuarios (localprodoctor, usuario, disponivel, ativaragendaconsultas" + week + ") values "
        + "(9001, 9010, 1, 1" + hours + "), (9001, 9011, 1, 1" + hours + "), (9002, 9011, 1, 1" + hours + ")",
      "update t_locaisprodoctorusuarios set agendainicio_1_1 = '08:00', agendafim_1_1 = '09:00', agendaduracao_1_1 = '00:30' where usuario = 9010",
      "insert into t_usuariosgruposusuarios values (9010, 9001, 9001), (9011, 9001, 9001), (9011, 9001, 9002)",
      // 9011 holds a contract with Amil only, which the location 9001 does not take
      "insert into t_usuariosconvenios values (9010, 9005, 'C1'), (9011, 9006, 'C3')",
      "insert into t_usuariosgruposprocedimentos values (9010, 9001, 1), (9011, 9001, 1)",
      "insert into t_pacientes (codigo, nome, datanascimento, sexo, cpf, sms, convenio_1, convenio_2, tipotelefone_1, telefone_1) values "
        + "(9100, 'Ana Maria Costa', '05/03/1980', 1, '911.222.333-44', 1, 9005, 9006, 2, '(11) 99999-0000'), "
        + "(9101, 'Pedronove Lima', '10/10/1990', 0, '955.666.777-88', 0, 9005, null, 13, '1133334444')");
  }

  @After
  public void cleanAppointments() throws Exception
  {
    // New patients take first name "Novo", so this pattern removes them together with "Novo
    // Outro"; the seeded rows stay for the next test.
    exec(db, "delete from t_agendaconsultas where usuario in (9010, 9011)", "delete from h_agendaconsultas where usuario in (9010, 9011)",
      "delete from t_pacientes where nome like 'Novo %'");
  }

  static void clean() throws Exception
  {
    exec(db, "delete from t_agendaconsultas where usuario in (9010, 9011)", "delete from h_agendaconsultas where usuario in (9010, 9011)",
      "delete from t_pacientes where codigo between 9000 and 9999 or nome like 'Novo %'",
      "delete from t_locaisprodoctor where codigo between 9000 and 9999", "delete from tiss3_tipologradouro where codigo = 9001",
      "delete from t_convenios where codigo between 9000 and 9999", "delete from t_locaisprodoctorconvenios where localprodoctor between 9000 and 9999",
      "delete from t_tabelasprocedimentos where codigo = 9001", "delete from t_gruposprocedimentosautorizadosexecutar where codigo = 9001",
      "delete from t_procedimentosmedicos where tabela = 9001", "delete from t_gruposusuarios where codigo = 9001",
      "delete from t_usuarios where codigo between 9000 and 9999", "delete from t_locaisprodoctorusuarios where usuario between 9000 and 9999",
      "delete from t_usuariosgruposusuarios where usuario between 9000 and 9999",
      "delete from t_usuariosconvenios where usuario between 9000 and 9999", "delete from t_usuariosgruposprocedimentos where usuario between 9000 and 9999");
  }

  @AfterClass
  public static void cleanUp() throws Exception
  {
    clean();
    db.close();
  }

  static void book(int local, int usuario, String hora) throws Exception
  {
    // Writes the booking straight into the table, unconfirmed, for patient 9100 with insurance
    // 9005 and activity 9P1 of table 9001, so the service finds a booking it did not create.
    exec(db, "insert into t_agendaconsultas (localprodoctor, usuario, data, hora, nomepaciente, numeroprontuario, convenio, tabela, codigoprocprincipal, confirmado) "
      + "values (" + local + ", " + usuario + ", '" + day + "', '" + hora + "', 'Ana Maria Costa', 9100, 9005, 9001, '9P1', 0)");
  }

  @Test
  public void getLocations() throws Exception
  {
    // Without a filter both seeded locations are among the rows; location_lid narrows the list to
    // exactly one.
    assertTrue(values(rows(get("API/ProdoctorCorp/getLocations")), "LOCATION_LID").containsAll(List.of("9001", "9002")));
    assertEquals(List.of("9002"), values(rows(get("API/ProdoctorCorp/getLocations?location_lid=9002")), "LOCATION_LID"));
  }

  @Test
  public void getInsurancesOfALocation() throws Exception
  {
    // Only the insurances linked to 9002 come back, in the order 9005, 9006.
    assertEquals(List.of("9005", "9006"), values(rows(get("API/ProdoctorCorp/getInsurances?location_lid=9002")), "INSURANCE_LID"));
  }

  @Test
  public void getResourcesOnlyWhereTheLocationTakesTheResourcesInsurance() throws Exception
  {
    // At 9001 doctor 9011 is left out because none of its insurances is taken there; at 9002
    // doctor 9010 has no slot row.
    assertEquals(List.of("9010"), values(rows(get("API/ProdoctorCorp/getResources?location_lid=9001")), "RESOURCE_LID"));
    assertEquals(List.of("9011"), values(rows(get("API/ProdoctorCorp/getResources?location_lid=9002")), "RESOURCE_LID"));
  }

  @Test
  public void getActivities() throws Exception
  {
    // Activity ids join table code and procedure code: table 9001 with 9P1 gives 9001_9P1.
    assertEquals(List.of("9001_9P1", "9001_9P2"), values(rows(get("API/ProdoctorCorp/getActivities?insurance_lid=9005&resource_lid=9010&location_lid=9001")), "ACTIVITY_LID"));
  }

  @Test
  public void getUsers() throws Exception
  {
    // Name and birth date together match only 9101.
    JSONArray rows = rows(get("API/ProdoctorCorp/getUsers?user_first_name=Pedronove&user_date_of_birth=10/10/1990"));
    assertEquals(List.of("9101"), values(rows, "USER_LID"));
    // The id number comes back as digits: 955.666.777-88 becomes 95566677788.
    assertEquals("95566677788", rows.getJSONObject(0).getString("USER_ID_NUMBER"));
    assertEquals("9005", rows.getJSONObject(0).getString("INSURANCE_LID"));
    // Both seeded patients hold 9005 as one of their insurances.
    assertTrue(values(rows(get("API/ProdoctorCorp/getUsers?insurance_lid=9005")), "USER_LID").containsAll(List.of("9100", "9101")));
  }

  @Test
  public void getAppointmentsByLocationAndByTheirOwnAppLid() throws Exception
  {
    book(9001, 9011, "08:00");
    book(9001, 9011, "09:00");
    book(9002, 9011, "08:30");
    JSONArray rows = rows(get("API/ProdoctorCorp/getAppointments?resource_lid=9011&location_lid=9001"));
    // The 08:30 booking at 9002 is filtered out; app ids read day_hhmm_resource, so 08:00 for 9011
    // gives "<day>_0800_9011".
    assertEquals(List.of(day + "_0800_9011", day + "_0900_9011"), values(rows, "APP_LID"));
    String appLid = rows.getJSONObject(0).getString("APP_LID");
    // An id read back from a row looks up that same single appointment.
    assertEquals(List.of(appLid), values(rows(get("API/ProdoctorCorp/getAppointments?app_lid=" + appLid)), "APP_LID"));
  }

  @Test
  public void getAvailabilitiesLeavesOutBookedSlots() throws Exception
  {
    book(9001, 9010, "08:00");
    JSONArray rows = rows(get("API/ProdoctorCorp/getAvailabilities?location_lid=9001&resource_lid=9010&insurance_lid=9005&activity_lid=9001_9P1&ava_start_day=" + day + "&ava_end_day=" + day));
    // Of the four slots from 08:00 to 09:30, the one booked at 08:00 is missing.
    assertEquals(List.of(day + "_0830_9010", day + "_0900_9010", day + "_0930_9010"), values(rows, "AVAILABILITY_LID"));
    // TemporalAdjusters.next always moves forward, so on a Sunday this is the Sunday a week later.
    String sunday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SUNDAY)).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    JSONArray sundayRows = rows(get("API/ProdoctorCorp/getAvailabilities?location_lid=9001&resource_lid=9010&insurance_lid=9005&activity_lid=9001_9P1&user_lid=9100&ava_start_day=" + sunday + "&ava_end_day=" + sunday));
    // On Sunday 9010 has only the 08:00 to 09:00 window from seed, which gives two 30 minute
    // slots.
    assertEquals(List.of(sunday + "_0800_9010", sunday + "_0830_9010"), values(sundayRows, "AVAILABILITY_LID"));
  }

  @Test
  public void addAppointmentForAnExistingPatientAtTheLocation() throws Exception
  {
    // Existing patient 9100, with user_tid set to TID9 so that it can be found at the end of
    // observacoes.
    JSONObject answer = answer(post("API/ProdoctorCorp/addAppointment", String.format(ADD, day, "08:30", "9005", "Ana", "911.222.333-44").replace("\"user_tid\":\"\"", "\"user_tid\":\"TID9\"")));
    assertEquals(answer.toString(), day + "_0830_9010", answer.getJSONObject("return").getString("APP_LID"));
    assertTrue(value(db, "select observacoes from t_pacientes where codigo = 9100").endsWith("TID9"));
    assertEquals("9001", value(db, "select localprodoctor from t_agendaconsultas where usuario = 9010 and numeroprontuario = 9100"));
    // The formatted cpf sent in the body is stored as 11 digits.
    assertEquals("91122233344", value(db, "select cpf from t_pacientes where codigo = 9100"));
    // The @After leaves patient 9100 untouched, so the seeded formatted cpf is put back here.
    exec(db, "update t_pacientes set cpf = '911.222.333-44' where codigo = 9100");
  }

  @Test
  public void addAppointmentForANewPatient() throws Exception
  {
    // another writer's new patient, not committed yet while the booking runs
    get("API/ProdoctorCorp/getLocations"); // the service and its pool up before the other transaction starts
    Connection other = TRestServer.pg("prodoctorcorp");
    other.setAutoCommit(false);
    // A patient at max(codigo)+1 is inserted in a transaction still open when the post goes out,
    // and that connection is passed to postCommittingMeanwhile with 1000.
    exec(other, "insert into t_pacientes (codigo, nome) values ((select max(codigo)+1 from t_pacientes), 'Novo Outro')");
    // Replacing the quoted "9100" changes only user_lid, to 0, so the booking has to create a
    // patient; insurance_number is left out of the body.
    String body = String.format(ADD.replace("\"9100\"", "\"0\""), day, "09:00", "9005", "Novo", "922.333.444-55").replace(",\"insurance_number\":\"123\"", "");
    JSONObject answer = answer(TRestServer.postCommittingMeanwhile(other, 1000, "API/ProdoctorCorp/addAppointment", body));
    // The created patient is the "Novo " row other than the other writer's, and both the answer's
    // USER_LID and the booking must carry its code.
    String codigo = value(db, "select codigo from t_pacientes where nome like 'Novo %' and nome <> 'Novo Outro'");
    assertEquals(codigo, answer.getJSONObject("return").getString("USER_LID"));
    assertEquals(codigo, value(db, "select numeroprontuario from t_agendaconsultas where usuario = 9010 and hora = '09:00'"));
  }

  @Test
  public void addAppointmentErrorAnswersAddResult() throws Exception
  {
    // Insurance 99999999999 is not seeded; the top-level result is ERROR, and the return object
    // still carries ADD_RESULT ERR.
    JSONObject answer = answer(post("API/ProdoctorCorp/addAppointment", String.format(ADD, day, "09:30", "99999999999", "Ana", "911.222.333-44")));
    assertEquals("ERROR", answer.getString("result"));
    assertEquals("ERR", answer.getJSONObject("return").getString("ADD_RESULT"));
  }

  @Test
  public void updateAppointmentStatusAtTheLocation() throws Exception
  {
    book(9001, 9010, "08:00");
    String body = "{\"location_lid\":\"%s\",\"app_lid\":\"" + day + "_0800_9010\",\"user_lid\":\"9100\",\"app_status\":\"1\"}";
    // The booking is at 9001, so naming 9002 gives ERR and only 9001 succeeds.
    assertEquals("ERR", answer(post("API/ProdoctorCorp/updateAppointmentStatus", String.format(body, "9002"))).getJSONObject("return").getString("UPDATE_RESULT"));
    assertEquals("OK", answer(post("API/ProdoctorCorp/updateAppointmentStatus", String.format(body, "9001"))).getJSONObject("return").getString("UPDATE_RESULT"));
    assertEquals("1", value(db, "select confirmado from t_agendaconsultas where usuario = 9010"));
  }

  @Test(timeout = 30000)
  public void failedUpdatesGiveTheirConnectionsBack() throws Exception
  {
    book(9001, 9010, "08:00");
    for (int i = 0; i < 9; i++)
    {
      // Nine updates with an empty app_status each fail; the get after the loop must still answer
      // within the 30000 ms timeout, showing that the failures did not keep the connections it
      // needs.
      String failed = post("API/ProdoctorCorp/updateAppointmentStatus", "{\"location_lid\":\"9001\",\"app_lid\":\"" + day + "_0800_9010\",\"user_lid\":\"9100\",\"app_status\":\"\"}");
      assertEquals("ERROR", answer(failed).getString("result"));
    }
    assertTrue(values(rows(get("API/ProdoctorCorp/getLocations")), "LOCATION_LID").contains("9001"));
  }

  @Test
  public void deleteAppointmentAtTheLocation() throws Exception
  {
    book(9001, 9010, "08:00");
    String body = "{\"location_lid\":\"%s\",\"app_lid\":\"" + day + "_0800_9010\",\"user_lid\":\"9100\"}";
    // As with the status update, a location other than the booking's gives ERR.
    assertEquals("ERR", answer(post("API/ProdoctorCorp/deleteAppointment", String.format(body, "9002"))).getJSONObject("return").getString("DELETE_RESULT"));
    assertEquals("OK", answer(post("API/ProdoctorCorp/deleteAppointment", String.format(body, "9001"))).getJSONObject("return").getString("DELETE_RESULT"));
    assertNull(value(db, "select 1 from t_agendaconsultas where usuario = 9010"));
    // The deletion leaves a history row with h_acao 4.
    assertEquals("4", value(db, "select h_acao from h_agendaconsultas where usuario = 9010"));
  }

  @Test
  public void missingMethodParameterFileOfGetActivitiesAnswersTheLoadError() throws Exception
  {
    // With the getActivities parameter file mapped to null, the answer is the load error object,
    // whose Load Parameters message names that file.
    String response = withConf(Collections.singletonMap("TuoTempo.ProdoctorCorp.getActivities.json", null), () -> get("API/ProdoctorCorp/getActivities"));
    assertTrue(response, new JSONObject(response).getString("Load Parameters").contains("getActivities"));
  }
}
