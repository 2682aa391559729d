/*
 * Checks over HTTP how the embedded server refuses requests for bad credentials, missing access
 * grants and an unloadable configuration file. Each refusal is read from the JSON error object the
 * server answers. A successful call instead answers a hex string. Cases that change configuration
 * run inside TRestServer.withConf. That call makes the server read a temporary copy of the conf
 * directory with the given files replaced or removed.
 */
package br.com.melteria.TRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class AccessTest {

  @Test
  public void wrongSenhaGetsCheckCredentials() throws Exception
  {
    // A wrong password for the default login must get an "Error" value of the string "true" and a
    // "Check Credentials" key, not the hex answer.
    JSONObject answer = new JSONObject(TRestServer.get("API/Prodoctor/getLocations", TRestServer.auth(TRestServer.LOGIN, "wrong")));
    assertEquals("true", answer.getString("Error"));
    assertTrue(answer.has("Check Credentials"));
  }

  @Test
  public void missingOrColonlessAuthorizationGetsCheckCredentialsAndSenhaMayHoldAColon() throws Exception
  {
    // Base64 of a login with no colon, so no password part can be split out of these Basic
    // credentials.
    String noColon = "Basic " + java.util.Base64.getEncoder().encodeToString("tuotempo".getBytes());
    for (String path : new String[] {"API/Prodoctor/getLocations", "API/ProdoctorCorp/getUsers", "TuoTempo/Tasy/getInsurances"})
    {
      // A null value sends no authorization header at all, because call only sets it when
      // non-null. Both cases must be refused on every path family.
      for (String authorization : new String[] {null, noColon})
      {
        assertTrue(path, new JSONObject(TRestServer.get(path, authorization)).has("Check Credentials"));
      }
    }
    for (String path : new String[] {"API/Prodoctor/deleteAppointment", "API/ProdoctorCorp/addAppointment", "TuoTempo/Tasy/cancelAppointment"})
    {
      assertTrue(path, new JSONObject(TRestServer.post(path, noColon, "{}")).has("Check Credentials"));
    }
    // The password here holds a colon. The sent credentials read "tuotempo:a:b", so the success
    // check below shows that only the first colon separates login from password.
    String access = "{\"tuotempo\":{\"senha\":\"a:b\",\"access\":{\"TuoTempo.Prodoctor\":[\"getLocations\"]}}}";
    String answer = TRestServer.withConf(Map.of("Access.json", access), () -> TRestServer.get("API/Prodoctor/getLocations", TRestServer.auth(TRestServer.LOGIN, "a:b")));
    // Success is told apart from the JSON error objects by an answer made only of lowercase hex
    // digits.
    assertTrue(answer, answer.matches("[0-9a-f]+"));
  }

  @Test
  public void loginNotGrantedTheMethodGetsAccessError() throws Exception
  {
    // Only getInsurances is granted, so getLocations is refused and the "Check Access" message
    // names the class and method that were asked for.
    String access = "{\"tuotempo\":{\"senha\":\"tuotempo\",\"access\":{\"TuoTempo.Prodoctor\":[\"getInsurances\"]}}}";
    JSONObject answer = new JSONObject(TRestServer.withConf(Map.of("Access.json", access), () -> TRestServer.get("API/Prodoctor/getLocations")));
    assertEquals("true", answer.getString("Error"));
    assertTrue(answer.toString(), answer.getString("Check Access").contains("TuoTempo.Prodoctor getLocations"));
  }

  @Test
  public void missingClassParameterFileGetsLoadError() throws Exception
  {
    // A null value makes withConf delete that file from the copied conf. singletonMap is used
    // because Map.of rejects null values.
    JSONObject answer = new JSONObject(TRestServer.withConf(Collections.singletonMap("TuoTempo.Prodoctor.Class.json", null), () -> TRestServer.get("API/Prodoctor/getLocations")));
    assertEquals("true", answer.getString("Error"));
    assertTrue(answer.toString(), answer.getString("Load Parameters").contains("TuoTempo.Prodoctor.Class.json"));
  }
}
