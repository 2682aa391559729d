/*
 * Tests the single-clinic booking endpoints: listing clinics, insurances, doctors, activities,
 * patients, appointments and free slots; adding, confirming and deleting bookings; and filter
 * checks, row limits, debug output and missing parameter files. seed opens the shared connection,
 * clears leftover 9xxx rows and inserts two clinics, two insurances, two doctors with weekly
 * slots, and two patients. The @After removes bookings, their history and new patients, and
 * cleanUp clears the seed and closes the connection. Writes are checked both in the answer and in
 * t_agendaconsultas, t_pacientes and h_agendaconsultas.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.melteria.TRest.TRestServer;

// API/Prodoctor over HTTP against the stand-in PostgreSQL database prodoctor, with rows put in here (codes 9xxx)
public class ProdoctorTest {

  /**
   * Opened once in seed, used for seeding, direct bookings and database checks, and closed in
   * cleanUp.
   */
  static Connection db;
  /**
   * Set once by workingDay in seed; every booking and availability query uses it.
   */
  static String day;

  /**
   * Placeholders in order: date, start time, first name, id number; user_lid 9100 is an existing
   * patient, and the new-patient test swaps it for 0.
   */
  static final String ADD = "{\"user_lid\":\"9100\",\"resource_lid\":\"9010\",\"app_date\":\"%s\",\"app_start_time\":\"%s\","
      + "\"insurance_lid\":\"9005\",\"activity_lid\":\"9001_9P1\",\"user_first_name\":\"%s\",\"user_second_name\":\"Teste\","
      + "\"user_third_name\":\"Silva\",\"user_date_of_birth\":\"05/03/1980\",\"user_landline_phone\":\"1133334444\","
      + "\"user_mobile_phone\":\"11999990000\",\"user_email\":\"t@x\",\"user_zip_code\":\"01000000\",\"user_address\":\"Rua A, 1\","
      + "\"user_mother_name\":\"Maria\",\"user_gender\":\"F\",\"user_id_number\":\"%s\",\"user_privacy\":\"1\",\"user_tid\":\"\","
      + "\"insurance_number\":\"123\"}";

  @BeforeClass
  public static void seed() throws Exception
  {
    day = workingDay();
    db = TRestServer.pg("prodoctor");
    // Clearing first removes rows left by an interrupted run, so the fixed codes can be inserted
    // again.
    clean();
    String week = "";
    // Builds 18 column names for days 2 to 7, three per day: start, end and duration of the first
    // window.
    for (int dow = 2; dow <= 7; dow++) week += ", agendainicio_" + dow + "_1, agendafim_" + dow + "_1, agendaduracao_" + dow + "_1";
    // Eighteen values match those columns: 08:00 to 10:00 in 00:30 steps, four slots a day.
    String hours = ", '08:00', '10:00', '00:30'".repeat(6);
    // Doctor 9010 holds insurances 9005 and 9006, and 9011 only 9005. Patient 9100 has both
    // insurances and a type 2 phone, and 9101 only 9005. Clinic 9001's complement and two phones
    // feed the address test, and only 9011 gets a day 1 window of 08:00 to 09:00.
    exec(db,
      "insert into t_empresas (codigo, nome, complemento, logradouro, numero, bairro, cep, telefone_1, telefone_3, tipologradouro) values "
        + "(9001, 'Clinica Centro', 'sala 2', 'A', '10', 'Centro', '01000-000', '1111', '2222', 9001), (9002, 'Clinica Sul', '', 'B', '20', 'Sul', '', '', '', 9001)",
      "insert into tiss3_tipologradouro values (9001, 'Rua')",
      "insert into t_convenios values (9005, 'Unimed', 0, 1, 9001, 0, 9001), (9006, 'Amil', 0, 1, 9001, 0, 9001)",
      "insert into t_empresasconvenios values (9001, 9005), (9001, 9006)",
      "insert into t_tabelasprocedimentos values (9001, 'AMB')",
      "insert into t_gruposprocedimentosautorizadosexecutar values (9001, 'Consultas')",
      "insert into t_procedimentosmedicos values (9001, '9P1', 'Consulta', 100, 0, 9001), (9001, '9P2', 'Retorno', 50, 0, 9001)",
      "insert into t_gruposusuarios values (9001, 'Medicos')",
      "insert into t_usuarios (codigo, nome, cnpjcpf, inativo, ativaragendaconsultas, verificarprocedimentos" + week + ") values "
        + "(9010, 'Joao Silva', '123.456.789-00', 0, 1, 1" + hours + "), (9011, 'Maria Souza', '987.654.321-00', 0, 1, 1" + hours + ")",
      "update t_usuarios set agendainicio_1_1 = '08:00', agendafim_1_1 = '09:00', agendaduracao_1_1 = '00:30' where codigo = 9011",
      "insert into t_usuariosgruposusuarios values (9010, 9001), (9011, 9001)",
      "insert into t_usuariosconvenios values (9010, 9005, 'C1'), (9010, 9006, 'C2'), (9011, 9005, 'C3')",
      "insert into t_usuariosgruposprocedimentos values (9010, 9001, 1), (9011, 9001, 1)",
      "insert into t_pacientes (codigo, nome, datanascimento, sexo, cpf, sms, convenio_1, convenio_2, tipotelefone_1, telefone_1) values "
        + "(9100, 'Ana Maria Costa', '05/03/1980', 1, '911.222.333-44', 1, 9005, 9006, 2, '(11) 99999-0000'), "
        + "(9101, 'Pedronove Lima', '10/10/1990', 0, '955.666.777-88', 0, 9005, null, 13, '1133334444')");
  }

  // a working day (Monday to Saturday) inside the slot window of now + 14 days, as dd/MM/yyyy
  static String workingDay()
  {
    // Starts two days ahead and steps past Sunday, so a run on a Friday lands on Sunday and moves
    // to Monday.
    LocalDate d = LocalDate.now().plusDays(2);
    while (d.getDayOfWeek() == DayOfWeek.SUNDAY) d = d.plusDays(1);
    return d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
  }

  @After
  public void cleanAppointments() throws Exception
  {
    // The pattern catches both "Novo Outro" and the patient created from first name Novo.
    exec(db, "delete from t_agendaconsultas where usuario in (9010, 9011)", "delete from h_agendaconsultas where usuario in (9010, 9011)",
      "delete from t_pacientes where nome like 'Novo %'");
  }

  static void clean() throws Exception
  {
    exec(db, "delete from t_agendaconsultas where usuario in (9010, 9011)", "delete from h_agendaconsultas where usuario in (9010, 9011)",
      "delete from t_pacientes where codigo between 9000 and 9999 or nome like 'Novo %'",
      "delete from t_empresas where codigo between 9000 and 9999", "delete from tiss3_tipologradouro where codigo = 9001",
      "delete from t_convenios where codigo between 9000 and 9999", "delete from t_empresasconvenios where empresa = 9001",
      "delete from t_tabelasprocedimentos where codigo = 9001", "delete from t_gruposprocedimentosautorizadosexecutar where codigo = 9001",
      "delete from t_procedimentosmedicos where tabela = 9001", "delete from t_gruposusuarios where codigo = 9001",
      "delete from t_usuarios where codigo between 9000 and 9999", "delete from t_usuariosgruposusuarios where usuario between 9000 and 9999",
      "delete from t_usuariosconvenios where usuario between 9000 and 9999", "delete from t_usuariosgruposprocedimentos where usuario between 9000 and 9999");
  }

  @AfterClass
  public static void cleanUp() throws Exception
  {
    clean();
    db.close();
  }

  static void book(int usuario, String hora, int paciente, int confirmado) throws Exception
  {
    // Inserts directly with insurance 9005 and activity 9P1 of table 9001; paciente and confirmado
    // let each test pick the patient and the starting status.
    exec(db, "insert into t_agendaconsultas (usuario, data, hora, nomepaciente, numeroprontuario, convenio, tabela, codigoprocprincipal, confirmado) "
      + "values (" + usuario + ", '" + day + "', '" + hora + "', 'Ana Maria Costa', " + paciente + ", 9005, 9001, '9P1', " + confirmado + ")");
  }

  @Test
  public void getLocations() throws Exception
  {
    JSONArray rows = rows(get("API/Prodoctor/getLocations"));
    assertTrue(values(rows, "LOCATION_LID").containsAll(List.of("9001", "9002")));
    JSONObject centro = rows(get("API/Prodoctor/getLocations?location_lid=9001")).getJSONObject(0);
    // The address combines type "Rua", street "A", number "10" and the complement into "Rua A, 10
    // - sala 2".
    assertEquals("Rua A, 10 - sala 2", centro.getString("LOCATION_ADDRESS"));
    // telefone_1 and telefone_3 are joined with a space; 9001 has 1111 and 2222.
    assertEquals("1111 2222", centro.getString("LOCATION_PHONE"));
  }

  @Test
  public void getInsurances() throws Exception
  {
    JSONArray rows = rows(get("API/Prodoctor/getInsurances?location_lid=9001"));
    // Both insurances are linked to clinic 9001 in t_empresasconvenios.
    assertEquals(List.of("9005", "9006"), values(rows, "INSURANCE_LID"));
  }

  @Test
  public void getResources() throws Exception
  {
    // Both doctors hold 9005, so both come back.
    assertEquals(List.of("9010", "9011"), values(rows(get("API/Prodoctor/getResources?insurance_lid=9005")), "RESOURCE_LID"));
    JSONObject joao = rows(get("API/Prodoctor/getResources?resource_lid=9010")).getJSONObject(0);
    // The stored "123.456.789-00" comes back as digits only.
    assertEquals("12345678900", joao.getString("RESOURCE_ID_NUMBER"));
  }

  @Test
  public void getActivitiesFiltersByInsuranceAndResourceBoundAsIntegers() throws Exception
  {
    JSONObject answer = answer(get("API/Prodoctor/getActivities?insurance_lid=9005&resource_lid=9010"));
    assertEquals("OK", answer.getString("result"));
    // Activity ids join table code and procedure code: 9001 with 9P1 gives 9001_9P1.
    assertEquals(List.of("9001_9P1", "9001_9P2"), values(answer.getJSONArray("return"), "ACTIVITY_LID"));
  }

  @Test
  public void getUsers() throws Exception
  {
    // The cpf in digits plus the birth date finds 9100, whose cpf is stored formatted as
    // 911.222.333-44.
    JSONArray rows = rows(get("API/Prodoctor/getUsers?user_id_number=91122233344&user_date_of_birth=05/03/1980"));
    // The rows cover both of the patient's insurances, 9005 and 9006.
    assertTrue(values(rows, "INSURANCE_LID").containsAll(List.of("9005", "9006")));
    // The first name is the first word of "Ana Maria Costa".
    assertEquals("Ana", rows.getJSONObject(0).getString("USER_FIRST_NAME"));
    // telefone_1 "(11) 99999-0000", of type 2, comes back as digits in USER_MOBILE_PHONE.
    assertEquals("11999990000", rows.getJSONObject(0).getString("USER_MOBILE_PHONE"));
  }

  @Test
  public void getAppointments() throws Exception
  {
    book(9010, "08:00", 9100, 0);
    book(9010, "09:00", 9100, 0);
    JSONArray rows = rows(get("API/Prodoctor/getAppointments?resource_lid=9010&start_date=" + day + "&end_date=" + day));
    // Here app ids keep the colon, so 08:00 for doctor 9010 gives "<day>_08:00_9010".
    assertEquals(List.of(day + "_08:00_9010", day + "_09:00_9010"), values(rows, "APP_LID"));
    assertEquals("9100", rows.getJSONObject(0).getString("USER_LID"));
  }

  @Test
  public void getAvailabilitiesLeavesOutBookedSlots() throws Exception
  {
    book(9010, "08:00", 9100, 0);
    JSONArray rows = rows(get("API/Prodoctor/getAvailabilities?resource_lid=9010&insurance_lid=9005&activity_lid=9001_9P1&ava_start_day=" + day + "&ava_end_day=" + day));
    // Of 08:00, 08:30, 09:00 and 09:30, the booked 08:00 is left out.
    assertEquals(List.of("08:30", "09:00", "09:30"), values(rows, "AVA_START_TIME"));
    assertEquals(day + "_08:30_9010", rows.getJSONObject(0).getString("AVAILABILITY_LID"));
    String sunday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SUNDAY)).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    // Only 9011 has a day 1 window, and next Sunday must give its two slots, 08:00 and 08:30.
    JSONArray sundayRows = rows(get("API/Prodoctor/getAvailabilities?resource_lid=9011&insurance_lid=9005&activity_lid=9001_9P1&user_lid=9100&ava_start_day=" + sunday + "&ava_end_day=" + sunday));
    assertEquals(List.of("08:00", "08:30"), values(sundayRows, "AVA_START_TIME"));
  }

  @Test
  public void addAppointmentForAnExistingPatientStoresItsCpfAsDigits() throws Exception
  {
    // user_tid is sent as TID9 so that observacoes can be checked to end with it.
    JSONObject answer = answer(post("API/Prodoctor/addAppointment", String.format(ADD, day, "08:30", "Ana", "911.222.333-44").replace("\"user_tid\":\"\"", "\"user_tid\":\"TID9\"")));
    assertEquals(answer.toString(), "OK", answer.getJSONObject("return").getString("ADD_RESULT"));
    assertTrue(value(db, "select observacoes from t_pacientes where codigo = 9100").endsWith("TID9"));
    assertEquals("9100", value(db, "select numeroprontuario from t_agendaconsultas where usuario = 9010 and hora = '08:30' and data = '" + day + "'"));
    assertEquals("91122233344", value(db, "select cpf from t_pacientes where codigo = 9100"));
    // A booking writes a history row with h_acao 2; the update test expects 3 and the delete test
    // 4.
    assertEquals("2", value(db, "select h_acao from h_agendaconsultas where usuario = 9010"));
    // The @After leaves patient 9100 untouched, so its formatted cpf is restored here.
    exec(db, "update t_pacientes set cpf = '911.222.333-44' where codigo = 9100");
  }

  @Test
  public void addAppointmentForANewPatientCreatesIt() throws Exception
  {
    // another writer's new patient, not committed yet while the booking runs
    get("API/Prodoctor/getLocations"); // the service and its pool up before the other transaction starts
    Connection other = TRestServer.pg("prodoctor");
    other.setAutoCommit(false);
    // This patient at max(codigo)+1 sits in a transaction still open when the post goes out, and
    // that connection is passed to postCommittingMeanwhile with 1000.
    exec(other, "insert into t_pacientes (codigo, nome) values ((select max(codigo)+1 from t_pacientes), 'Novo Outro')");
    // user_lid becomes 0, so the booking must create a patient and return its code as USER_LID.
    JSONObject answer = answer(TRestServer.postCommittingMeanwhile(other, 1000, "API/Prodoctor/addAppointment",
      String.format(ADD.replace("9100", "0"), day, "09:00", "Novo", "922.333.444-55")));
    // The "Novo " row other than the other writer's is the patient the booking created.
    String codigo = value(db, "select codigo from t_pacientes where nome like 'Novo %' and nome <> 'Novo Outro'");
    assertEquals(codigo, answer.getJSONObject("return").getString("USER_LID"));
    // The created patient's cpf is stored as digits.
    assertEquals("92233344455", value(db, "select cpf from t_pacientes where codigo = " + codigo));
    assertEquals(codigo, value(db, "select numeroprontuario from t_agendaconsultas where usuario = 9010 and hora = '09:00'"));
  }

  @Test
  public void updateAppointmentStatus() throws Exception
  {
    book(9010, "08:00", 9100, 0);
    JSONObject answer = answer(post("API/Prodoctor/updateAppointmentStatus", "{\"app_lid\":\"" + day + "_08:00_9010\",\"user_lid\":\"9100\",\"app_status\":\"1\"}"));
    assertEquals("OK", answer.getJSONObject("return").getString("UPDATE_RESULT"));
    assertEquals("1", value(db, "select confirmado from t_agendaconsultas where usuario = 9010"));
    assertEquals("3", value(db, "select h_acao from h_agendaconsultas where usuario = 9010"));
  }

  @Test(timeout = 30000)
  public void failedUpdatesGiveTheirConnectionsBack() throws Exception
  {
    book(9010, "08:00", 9100, 0);
    for (int i = 0; i < 9; i++)
    {
      // Nine updates with an empty app_status each fail; the get after the loop must still answer
      // within the 30000 ms timeout, showing that the failures did not keep the connections it
      // needs.
      String failed = post("API/Prodoctor/updateAppointmentStatus", "{\"app_lid\":\"" + day + "_08:00_9010\",\"user_lid\":\"9100\",\"app_status\":\"\"}");
      assertEquals("ERROR", answer(failed).getString("result"));
    }
    assertTrue(values(rows(get("API/Prodoctor/getLocations")), "LOCATION_LID").contains("9001"));
  }

  @Test
  public void deleteAppointment() throws Exception
  {
    book(9010, "08:00", 9100, 0);
    JSONObject answer = answer(post("API/Prodoctor/deleteAppointment", "{\"app_lid\":\"" + day + "_08:00_9010\",\"user_lid\":\"9100\"}"));
    assertEquals("OK", answer.getJSONObject("return").getString("DELETE_RESULT"));
    assertNull(value(db, "select 1 from t_agendaconsultas where usuario = 9010"));
    assertEquals("4", value(db, "select h_acao from h_agendaconsultas where usuario = 9010"));
  }

  @Test
  public void unknownAppointmentOnUpdateOrDeleteAnswersItsError() throws Exception
  {
    // Nothing is booked at 11:00, so both the update and the delete answer ERR in their own result
    // field.
    String unknown = "{\"app_lid\":\"" + day + "_11:00_9010\",\"user_lid\":\"9100\",\"app_status\":\"1\"}";
    assertEquals("ERR", answer(post("API/Prodoctor/updateAppointmentStatus", unknown)).getJSONObject("return").getString("UPDATE_RESULT"));
    assertEquals("ERR", answer(post("API/Prodoctor/deleteAppointment", unknown)).getJSONObject("return").getString("DELETE_RESULT"));
  }

  @Test
  public void filterWithInvalidCharactersOrInvalidDateIsRefused() throws Exception
  {
    // "90a" fails the character check on resource_lid, and the answer is a bare object keyed
    // "Validate Filters: resource_lid".
    JSONObject chars = new JSONObject(get("API/Prodoctor/getResources?resource_lid=90a"));
    assertEquals("Invalid Characters", chars.getString("Validate Filters: resource_lid"));
    // 31/02/2024 is not a real date, so the birth date filter is refused.
    JSONObject date = new JSONObject(get("API/Prodoctor/getUsers?user_date_of_birth=31/02/2024"));
    assertEquals("Invalid Date", date.getString("Validate Filters: user_date_of_birth"));
  }

  @Test
  public void maxReturnLimitsTheRows() throws Exception
  {
    // The class parameter file is replaced by one with max_return 1, so the two clinic rows are
    // cut to one.
    String limited = withConf(Map.of("TuoTempo.Prodoctor.Class.json", "{\"empresa\":\"9001,9002\",\"max_return\":\"1\"}"), () -> get("API/Prodoctor/getLocations"));
    assertEquals(1, rows(limited).length());
  }

  @Test
  public void debugOutputOnlyWhenGranted() throws Exception
  {
    // With debug=1 the output starts with "{"; without it, it does not.
    assertTrue(get("API/Prodoctor/getLocations?debug=1").startsWith("{"));
    assertFalse(get("API/Prodoctor/getLocations").startsWith("{"));
    // An Access.json entry with debug 0, granting only getLocations, turns debug=1 off, because
    // the request and the login must both ask for it.
    String noDebug = "{\"tuotempo\":{\"senha\":\"tuotempo\",\"debug\":\"0\",\"access\":{\"TuoTempo.Prodoctor\":[\"getLocations\"]}}}";
    assertFalse(withConf(Map.of("Access.json", noDebug), () -> get("API/Prodoctor/getLocations?debug=1")).startsWith("{"));
  }

  @Test
  public void missingMethodParameterFileOnPostAnswersTheLoadError() throws Exception
  {
    for (String method : List.of("addAppointment", "updateAppointmentStatus"))
    {
      // Each method's parameter file is mapped to null, and the post's answer must be the load
      // error naming that method's file.
      String response = withConf(Collections.singletonMap("TuoTempo.Prodoctor." + method + ".json", null),
        () -> post("API/Prodoctor/" + method, String.format(ADD, day, "08:30", "Ana", "911.222.333-44")));
      assertTrue(response, new JSONObject(response).getString("Load Parameters").contains(method));
    }
  }
}
