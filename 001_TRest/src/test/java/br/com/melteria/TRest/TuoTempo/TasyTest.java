/*
 * Seeds establishments, insurers, people, a consultation agenda and an exam agenda into the
 * hospital database through a direct JDBC connection. It then calls the TuoTempo/Tasy paths over
 * HTTP and checks both the decoded rows and the database state they leave. Every slot lies on one
 * day three days after today. That day is kept as dd/MM/yyyy in day, the form the requests and
 * slot ids use, and as ISO in iso, the form the SQL literals use. Each test inserts the slots it
 * needs. After every test, cleanSlots removes them along with any person created by booking, so no
 * test sees another's bookings.
 */
package br.com.melteria.TRest.TuoTempo;

import static br.com.melteria.TRest.TRestServer.answer;
import static br.com.melteria.TRest.TRestServer.exec;
import static br.com.melteria.TRest.TRestServer.get;
import static br.com.melteria.TRest.TRestServer.post;
import static br.com.melteria.TRest.TRestServer.rows;
import static br.com.melteria.TRest.TRestServer.value;
import static br.com.melteria.TRest.TRestServer.values;
import static br.com.melteria.TRest.TRestServer.withConf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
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

// TuoTempo/Tasy over HTTP against the stand-in of the hospital system's Oracle database, with rows put in here (codes 9xxx)
public class TasyTest {

  /**
   * Shared by every test; opened in seed and closed in cleanUp. It stays in JDBC's default
   * autocommit mode, so the server sees each insert at once.
   */
  static Connection db;
  /**
   * Both are set once in seed from the same LocalDate. day goes into request parameters and
   * availability ids, iso into SQL timestamp literals.
   */
  static String day, iso;

  /**
   * Template for addAppointment bodies. Its four %s are, in order, the slot day, user_lid,
   * user_id_number and user_first_name. The availability id names agenda 9020, the day, 08:00,
   * sequence hour 1 and status L, matching the row made by slot(9500, "08:00", 1, "L", null).
   */
  static final String ADD = "{\"availability_lid\":\"C_9020_%s_08:00_1_L\",\"activity_lid\":\"CONSULTA\",\"insurance_lid\":\"9005\","
      + "\"user_lid\":\"%s\",\"user_id_number\":\"%s\",\"user_first_name\":\"%s\",\"user_second_name\":\"Teste\",\"user_third_name\":\"\","
      + "\"user_date_of_birth\":\"05/03/1980\",\"insurance_number\":\"123\",\"user_mobile_phone\":\"11999990000\","
      + "\"user_landline_phone\":\"1133334444\",\"user_gender\":\"F\",\"user_privacy\":\"1\",\"user_email\":\"t@x\","
      + "\"user_address\":\"Rua A, 1\",\"user_zip_code\":\"01000000\",\"user_mother_name\":\"Maria\"}";

  @BeforeClass
  public static void seed() throws Exception
  {
    LocalDate d = LocalDate.now().plusDays(3);
    day = d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    iso = d.toString();
    db = TRestServer.tasy();
    // Clears leftovers of a run that stopped before cleanUp, before inserting.
    clean();
    // Only 9001 has a legal-person row, which gives its address. Both insurers are accepted at
    // 9001. Domain 83 maps status 'N' to "Normal". People 9100 and 9101 are patients with
    // encounters at 9001 under insurer 9005. Agenda 9020 belongs to 9010, and exam agenda 9021
    // belongs to 9011; its rule ties 9021 to procedure 9300 of group 9400.
    exec(db,
      "insert into tasy.estabelecimento values (9001, 'Hospital Centro', '9111', 'A'), (9002, 'Hospital Sul', '9222', 'A')",
      "insert into tasy.pessoa_juridica values ('9111', 'Rua A', '10', '01000-000', 'Sao Paulo', 'Centro', '11', '33334444', 'SP', null)",
      "insert into tasy.convenio values (9005, 'Unimed', 'A', null), (9006, 'Amil', 'A', null)",
      "insert into tasy.convenio_estabelecimento values (9005, 9001, 'S'), (9006, 9001, 'S')",
      "insert into tasy.valor_dominio values (83, 'N', 'Normal')",
      "insert into tasy.pessoa_fisica (cd_pessoa_fisica, nm_pessoa_fisica, nr_cpf, dt_nascimento, ie_sexo, ie_perm_sms_email) values "
        + "('9010', 'Joao Silva', '12345678900', date '1970-01-01', 'M', 'N'), ('9011', 'Maria Souza', '98765432100', date '1975-01-01', 'F', 'N'), "
        + "('9100', 'Ana Maria Costa', '91122233344', date '1980-03-05', 'F', 'S'), ('9101', 'Pedronove Lima', '95566677788', date '1990-10-10', 'M', null)",
      "insert into tasy.agenda values (9020, '9010', 9001, 'A', 3, 'N', 'N'), (9021, '9011', 9001, 'A', 2, 'N', 'N')",
      "insert into tasy.procedimento values (9300, 1, 'Raio X', 9400)",
      "insert into tasy.grupo_proc values (9400, 'Exames')",
      "insert into tasy.agenda_regra values (9021, null, 'S', 9300, 1, null)",
      "insert into tasy.atendimento_paciente (nr_atendimento, cd_estabelecimento, cd_pessoa_fisica) values (9900, 9001, '9100'), (9901, 9001, '9101')",
      "insert into tasy.atend_categoria_convenio values (9900, 9005), (9901, 9005)");
  }

  @After
  public void cleanSlots() throws Exception
  {
    // Only the two agendas and people named "Novo ..." are touched by tests. Complements are
    // deleted first, because the subquery finds them through the person rows that the next
    // statement removes.
    exec(db, "delete from tasy.agenda_consulta where cd_agenda = 9020", "delete from tasy.agenda_paciente where cd_agenda = 9021", "delete from tasy.compl_pessoa_fisica where cd_pessoa_fisica in "
      + "(select cd_pessoa_fisica from tasy.pessoa_fisica where nm_pessoa_fisica like 'Novo %')", "delete from tasy.pessoa_fisica where nm_pessoa_fisica like 'Novo %'");
  }

  static void clean() throws Exception
  {
    // Reuses the instance method from static setup; cleanSlots reads no instance state, only the
    // static connection.
    new TasyTest().cleanSlots();
    // The pattern '9___' matches every four-character person code starting with 9, which covers
    // the seeded people and any booked under them.
    exec(db, "delete from tasy.estabelecimento where cd_estabelecimento in (9001, 9002)", "delete from tasy.pessoa_juridica where cd_cgc = '9111'",
      "delete from tasy.convenio where cd_convenio in (9005, 9006)", "delete from tasy.convenio_estabelecimento where cd_convenio in (9005, 9006)",
      "delete from tasy.valor_dominio where cd_dominio = 83 and vl_dominio = 'N'", "delete from tasy.pessoa_fisica where cd_pessoa_fisica like '9___'",
      "delete from tasy.compl_pessoa_fisica where cd_pessoa_fisica like '9___'", "delete from tasy.agenda where cd_agenda in (9020, 9021)",
      "delete from tasy.procedimento where cd_procedimento = 9300", "delete from tasy.grupo_proc where cd_grupo_proc = 9400",
      "delete from tasy.agenda_regra where cd_agenda = 9021", "delete from tasy.atendimento_paciente where nr_atendimento in (9900, 9901)",
      "delete from tasy.atend_categoria_convenio where nr_atendimento in (9900, 9901)");
  }

  @AfterClass
  public static void cleanUp() throws Exception
  {
    clean();
    db.close();
  }

  // a slot of the consultation agenda 9020: free ('L') or booked for a person ('N')
  static void slot(int nrSequencia, String hora, int nrSeqHora, String status, String pessoa) throws Exception
  {
    // A null pessoa writes a null person and a null insurer; otherwise the slot gets that person
    // with insurer 9005. Every slot lasts 30 minutes. For example, slot(9500, "08:00", 1, "L",
    // null) stores a free slot at iso plus " 08:00:00" with sequence hour 1.
    exec(db, "insert into tasy.agenda_consulta (nr_sequencia, cd_agenda, dt_agenda, nr_minuto_duracao, nr_seq_hora, ie_status_agenda, cd_pessoa_fisica, cd_convenio) "
      + "values (" + nrSequencia + ", 9020, timestamp '" + iso + " " + hora + ":00', 30, " + nrSeqHora + ", '" + status + "', " + (pessoa == null ? "null, null" : "'" + pessoa + "', 9005") + ")");
  }

  static String status(int nrSequencia) throws Exception
  {
    // Returns null when no slot has that sequence.
    return value(db, "select ie_status_agenda from tasy.agenda_consulta where nr_sequencia = " + nrSequencia);
  }

  @Test
  public void getLocations() throws Exception
  {
    // The unfiltered list may hold more establishments than the seeded ones, so only their
    // presence is checked.
    JSONArray rows = rows(get("TuoTempo/Tasy/getLocations"));
    assertTrue(values(rows, "LOCATION_LID").containsAll(List.of("9001", "9002")));
    // The address joins street and number from the legal-person row of 9001.
    assertEquals("Rua A, 10", rows(get("TuoTempo/Tasy/getLocations?location_lid=9001")).getJSONObject(0).getString("LOCATION_ADDRESS"));
  }

  @Test
  public void getInsurances() throws Exception
  {
    assertEquals(List.of("9005", "9006"), values(rows(get("TuoTempo/Tasy/getInsurances?location_lid=9001")), "INSURANCE_LID"));
  }

  @Test
  public void getResources() throws Exception
  {
    JSONArray rows = rows(get("TuoTempo/Tasy/getResources?location_lid=9001&insurance_lid=9005"));
    // Both agendas are at establishment 9001, so both of their professionals come back as
    // resources.
    assertEquals(List.of("9010", "9011"), values(rows, "RESOURCE_LID"));
  }

  @Test
  public void getActivitiesOfConsultationAndExamAgendas() throws Exception
  {
    // The consultation agenda yields the fixed activity CONSULTA. The exam agenda yields P_9300_1,
    // built from its rule's procedure 9300 and the 1 seeded with it.
    assertEquals(List.of("CONSULTA", "P_9300_1"), values(rows(get("TuoTempo/Tasy/getActivities?location_lid=9001&insurance_lid=9005")), "ACTIVITY_LID"));
  }

  @Test
  public void getUsers() throws Exception
  {
    // Filtering by location and insurer returns the people with an encounter at 9001 under insurer
    // 9005.
    assertEquals(List.of("9100", "9101"), values(rows(get("TuoTempo/Tasy/getUsers?location_lid=9001&insurance_lid=9005")), "USER_LID"));
    // A lookup by CPF digits and a dd/MM/yyyy birth date.
    JSONObject ana = rows(get("TuoTempo/Tasy/getUsers?user_id_number=91122233344&user_date_of_birth=05/03/1980")).getJSONObject(0);
    // USER_SECOND_NAME holds the seeded full name without its first word.
    assertEquals("Maria Costa", ana.getString("USER_SECOND_NAME"));
  }

  @Test
  public void getAppointments() throws Exception
  {
    slot(9501, "09:00", 3, "N", "9100");
    slot(9502, "09:30", 4, "N", "9101");
    JSONArray rows = rows(get("TuoTempo/Tasy/getAppointments?resource_lid=9010&start_date=" + day + "&end_date=" + day));
    // Appointment ids are C_ plus the slot sequence plus _CONSULTA.
    assertEquals(List.of("C_9501_CONSULTA", "C_9502_CONSULTA"), values(rows, "APP_LID"));
    // The test expects the first row to be the 09:00 slot. Its end is the start plus the 30
    // minutes slot stores: 09:00 + 30 = 09:30.
    assertEquals("09:30", rows.getJSONObject(0).getString("APP_END_TIME"));
    // Status 'N' is shown as "Normal" through the seeded domain 83 row.
    assertEquals("Normal", rows.getJSONObject(0).getString("APP_STATUS"));
  }

  @Test
  public void getAvailabilitiesReturnsTheFreeSlots() throws Exception
  {
    slot(9500, "08:00", 1, "L", null);
    slot(9503, "08:30", 2, "L", null);
    slot(9501, "09:00", 3, "N", "9100");
    JSONArray rows = rows(get("TuoTempo/Tasy/getAvailabilities?resource_lid=9010&insurance_lid=9005&ava_start_day=" + day + "&ava_end_day=" + day));
    // Only the two 'L' slots come back. An id is C_, agenda, day, time, sequence hour and status,
    // so slot 9503 gives C_9020_<day>_08:30_2_L.
    assertEquals(List.of("C_9020_" + day + "_08:00_1_L", "C_9020_" + day + "_08:30_2_L"), values(rows, "AVAILABILITY_LID"));
  }

  @Test(timeout = 30000)
  public void failedQueriesGiveTheirConnectionsBack() throws Exception
  {
    // Hour 25:00 makes the query fail. Nine failures in a row are followed by one good call, which
    // must still be answered within the timeout.
    for (int i = 0; i < 9; i++)
    {
      String failed = get("TuoTempo/Tasy/getAvailabilities?ava_start_day=" + day + "&ava_start_time=25:00");
      assertTrue(failed, failed.contains("ERROR QUERYING RESULT"));
    }
    assertTrue(values(rows(get("TuoTempo/Tasy/getLocations")), "LOCATION_LID").contains("9001"));
  }

  @Test
  public void addAppointmentBooksAFreeSlotForAnExistingPerson() throws Exception
  {
    slot(9500, "08:00", 1, "L", null);
    // The person already has an email complement, so the booking must replace it. The body below
    // carries a new email and mobile.
    exec(db, "insert into tasy.compl_pessoa_fisica (cd_pessoa_fisica, nr_sequencia, ie_tipo_complemento, ds_email) values ('9100', 1, 1, 'old@x')");
    String body = String.format(ADD, day, "9100", "91122233344", "Ana").replace("t@x", "ana@x").replace("11999990000", "21988887777");
    JSONObject answer = answer(post("TuoTempo/Tasy/addAppointment", body));
    assertEquals(answer.toString(), "C_9500_CONSULTA", answer.getJSONObject("return").getString("APP_LID"));
    assertEquals("N", status(9500));
    assertEquals("9100", value(db, "select cd_pessoa_fisica from tasy.agenda_consulta where nr_sequencia = 9500"));
    assertEquals("ana@x", value(db, "select ds_email from tasy.compl_pessoa_fisica where cd_pessoa_fisica = '9100'"));
    // The mobile is stored split into area code and number; joined together they give back the 11
    // digits sent.
    assertEquals("21988887777", value(db, "select nr_ddd_celular || nr_telefone_celular from tasy.pessoa_fisica where cd_pessoa_fisica = '9100'"));
  }

  @Test
  public void addAppointmentCreatesANewPersonAndBooks() throws Exception
  {
    slot(9500, "08:00", 1, "L", null);
    // user_lid "0" and an unknown CPF make the booking create a person. insurance_number is
    // removed to show the booking still succeeds without it.
    JSONObject answer = answer(post("TuoTempo/Tasy/addAppointment", String.format(ADD, day, "0", "92233344455", "Novo").replace("\"insurance_number\":\"123\",", "")));
    // Found by the "Novo" first name, which is also how cleanSlots removes the person afterwards.
    String pessoa = value(db, "select cd_pessoa_fisica from tasy.pessoa_fisica where nm_pessoa_fisica like 'Novo %'");
    assertEquals(answer.toString(), pessoa, answer.getJSONObject("return").getString("USER_LID"));
    assertEquals("92233344455", value(db, "select nr_cpf from tasy.pessoa_fisica where cd_pessoa_fisica = '" + pessoa + "'"));
    assertEquals(pessoa, value(db, "select cd_pessoa_fisica from tasy.agenda_consulta where nr_sequencia = 9500"));
  }

  @Test
  public void addAppointmentOfASlotBookedMeanwhileAnswersItsError() throws Exception
  {
    slot(9500, "08:00", 1, "L", null);
    get("TuoTempo/Tasy/getLocations"); // the service and its pool up before the other transaction starts
    // A second connection with autocommit off books the same slot for 9101 and holds that change
    // uncommitted.
    Connection other = TRestServer.tasy();
    other.setAutoCommit(false);
    exec(other, "update tasy.agenda_consulta set ie_status_agenda = 'N', cd_pessoa_fisica = '9101' where nr_sequencia = 9500");
    // The add for 9100 is sent on another thread, and the other transaction commits 300 ms later.
    // The server must answer ADD_RESULT "ERR" and leave the other booking in place.
    String add = TRestServer.postCommittingMeanwhile(other, 300, "TuoTempo/Tasy/addAppointment", String.format(ADD, day, "9100", "91122233344", "Ana"));
    assertEquals("ERR", answer(add).getJSONObject("return").getString("ADD_RESULT"));
    assertEquals("9101", value(db, "select cd_pessoa_fisica from tasy.agenda_consulta where nr_sequencia = 9500"));
  }

  @Test
  public void addAppointmentOfAnExamWithoutPhones() throws Exception
  {
    // A free exam slot at 10:00 in agenda 9021.
    exec(db, "insert into tasy.agenda_paciente (nr_sequencia, cd_agenda, dt_agenda, hr_inicio, nr_minuto_duracao, ie_status_agenda) "
      + "values (9600, 9021, date '" + iso + "', timestamp '" + iso + " 10:00:00', 30, 'L')");
    // Exam availability ids start with E_ and carry no sequence hour, as in E_9021_<day>_10:00_L.
    // Both phone fields are removed from the body.
    String exam = String.format(ADD, day, "9100", "91122233344", "Ana").replace("C_9020_" + day + "_08:00_1_L", "E_9021_" + day + "_10:00_L")
      .replace("\"user_mobile_phone\":\"11999990000\",\"user_landline_phone\":\"1133334444\",", "");
    // Booking the exam slot with activity CONSULTA is refused with ERR.
    assertEquals("ERR", answer(post("TuoTempo/Tasy/addAppointment", exam)).getJSONObject("return").getString("ADD_RESULT"));
    // With the exam's own activity, the booking succeeds without phones. Its id is E_ plus slot
    // 9600 plus the activity.
    JSONObject answer = answer(post("TuoTempo/Tasy/addAppointment", exam.replace("\"CONSULTA\"", "\"P_9300_1\"")));
    assertEquals(answer.toString(), "E_9600_P_9300_1", answer.getJSONObject("return").getString("APP_LID"));
  }

  @Test
  public void cancelAppointmentOnceAndNotAgain() throws Exception
  {
    // An empty app_lid is refused with "Not Set" under its filter key.
    assertEquals("Not Set", new JSONObject(post("TuoTempo/Tasy/cancelAppointment", "{\"app_lid\":\"\",\"user_lid\":\"9100\"}")).getString("Validate Filters: app_lid"));
    slot(9501, "09:00", 3, "N", "9100");
    String body = "{\"app_lid\":\"C_9501_CONSULTA\",\"user_lid\":\"9100\"}";
    // A successful cancel answers OK and sets the slot status to C.
    assertEquals("OK", answer(post("TuoTempo/Tasy/cancelAppointment", body)).getJSONObject("return").getString("CANCEL_RESULT"));
    assertEquals("C", status(9501));
    // A second cancel of the same slot answers ERR, and so does a slot sequence that was never
    // inserted.
    assertEquals("ERR", answer(post("TuoTempo/Tasy/cancelAppointment", body)).getJSONObject("return").getString("CANCEL_RESULT"));
    assertEquals("ERR", answer(post("TuoTempo/Tasy/cancelAppointment", body.replace("9501", "9599"))).getJSONObject("return").getString("CANCEL_RESULT"));
  }

  @Test
  public void updateAppointmentStatus() throws Exception
  {
    slot(9501, "09:00", 3, "N", "9100");
    assertEquals("Not Set", new JSONObject(post("TuoTempo/Tasy/updateAppointmentStatus", "{\"app_lid\":\"\",\"user_lid\":\"9100\",\"app_status\":\"C\"}")).getString("Validate Filters: app_lid"));
    // The app_status sent, "C", becomes the slot's stored status.
    JSONObject answer = answer(post("TuoTempo/Tasy/updateAppointmentStatus", "{\"app_lid\":\"C_9501_CONSULTA\",\"user_lid\":\"9100\",\"app_status\":\"C\"}"));
    assertEquals("OK", answer.getJSONObject("return").getString("UPDATE_STATUS"));
    assertEquals("C", status(9501));
  }

  @Test
  public void missingMethodParameterFileOfUpdateAppointmentStatusAnswersTheLoadError() throws Exception
  {
    // The null value makes withConf delete the method's parameter file; singletonMap is used
    // because Map.of rejects null values.
    String response = withConf(Collections.singletonMap("TuoTempo.Tasy.updateAppointmentStatus.json", null),
      () -> post("TuoTempo/Tasy/updateAppointmentStatus", "{\"app_lid\":\"C_9501_CONSULTA\",\"user_lid\":\"9100\",\"app_status\":\"C\"}"));
    assertTrue(response, new JSONObject(response).getString("Load Parameters").contains("updateAppointmentStatus"));
  }

  @Test
  public void filterWithInvalidCharactersOrInvalidDateIsRefused() throws Exception
  {
    // A letter in a numeric id gives "Invalid Characters". A day that does not exist in its month
    // gives "Invalid Date".
    assertEquals("Invalid Characters", new JSONObject(get("TuoTempo/Tasy/getResources?resource_lid=90a")).getString("Validate Filters: resource_lid"));
    assertEquals("Invalid Date", new JSONObject(get("TuoTempo/Tasy/getUsers?user_date_of_birth=31/02/2024")).getString("Validate Filters: user_date_of_birth"));
  }

  @Test
  public void maxReturnLimitsTheRows() throws Exception
  {
    // Replaces the class parameter file. max_return "1" cuts getLocations to one row even though
    // both 9001 and 9002 are listed.
    String conf = "{\"location_lid\":\"9001,9002\",\"insurance_lid\":\"0\",\"max_return\":\"1\",\"activity_lid_consulta\":\"CONSULTA\",\"activity_name_consulta\":\"Consulta\"}";
    assertEquals(1, rows(withConf(Map.of("TuoTempo.Tasy.Class.json", conf), () -> get("TuoTempo/Tasy/getLocations"))).length());
  }
}
