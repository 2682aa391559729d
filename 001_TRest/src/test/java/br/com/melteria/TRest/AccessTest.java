package br.com.melteria.TRest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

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

  // Access.json, and the class parameter file, taken from a settings folder made for the case
  private static String withConf(String accessJson, boolean classFile, String path) throws Exception
  {
    Path conf = Files.createTempDirectory("TRest.conf");
    Files.write(conf.resolve("Access.json"), accessJson.getBytes());
    if (classFile)
    {
      Files.copy(Path.of("conf", "TuoTempo.Prodoctor.Class.json"), conf.resolve("TuoTempo.Prodoctor.Class.json"), StandardCopyOption.REPLACE_EXISTING);
    }
    TRestServer.port();
    String saved = System.getProperty("TRest.conf");
    System.setProperty("TRest.conf", conf.toString());
    try
    {
      return TRestServer.get(path);
    }
    finally
    {
      System.setProperty("TRest.conf", saved);
    }
  }

  @Test
  public void loginNotGrantedTheMethodGetsAccessError() throws Exception
  {
    String access = "{\"tuotempo\":{\"senha\":\"tuotempo\",\"access\":{\"TuoTempo.Prodoctor\":[\"getInsurances\"]}}}";
    JSONObject answer = new JSONObject(withConf(access, true, "API/Prodoctor/getLocations"));
    assertEquals("true", answer.getString("Error"));
    assertTrue(answer.toString(), answer.getString("Check Access").contains("TuoTempo.Prodoctor getLocations"));
  }

  @Test
  public void missingClassParameterFileGetsLoadError() throws Exception
  {
    String access = "{\"tuotempo\":{\"senha\":\"tuotempo\",\"access\":{\"TuoTempo.Prodoctor\":[\"getLocations\"]}}}";
    JSONObject answer = new JSONObject(withConf(access, false, "API/Prodoctor/getLocations"));
    assertEquals("true", answer.getString("Error"));
    assertTrue(answer.toString(), answer.getString("Load Parameters").contains("TuoTempo.Prodoctor.Class.json"));
  }
}
