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
    JSONObject answer = new JSONObject(TRestServer.get("API/Prodoctor/getLocations", TRestServer.auth(TRestServer.LOGIN, "wrong")));
    assertEquals("true", answer.getString("Error"));
    assertTrue(answer.has("Check Credentials"));
  }

  @Test
  public void loginNotGrantedTheMethodGetsAccessError() throws Exception
  {
    String access = "{\"tuotempo\":{\"senha\":\"tuotempo\",\"access\":{\"TuoTempo.Prodoctor\":[\"getInsurances\"]}}}";
    JSONObject answer = new JSONObject(TRestServer.withConf(Map.of("Access.json", access), () -> TRestServer.get("API/Prodoctor/getLocations")));
    assertEquals("true", answer.getString("Error"));
    assertTrue(answer.toString(), answer.getString("Check Access").contains("TuoTempo.Prodoctor getLocations"));
  }

  @Test
  public void missingClassParameterFileGetsLoadError() throws Exception
  {
    JSONObject answer = new JSONObject(TRestServer.withConf(Collections.singletonMap("TuoTempo.Prodoctor.Class.json", null), () -> TRestServer.get("API/Prodoctor/getLocations")));
    assertEquals("true", answer.getString("Error"));
    assertTrue(answer.toString(), answer.getString("Load Parameters").contains("TuoTempo.Prodoctor.Class.json"));
  }
}
