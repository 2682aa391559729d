/*
 * Reads and creates the JSON parameter files kept in the folder named by the TRest.conf property.
 * Both public methods resolve the path through ParamFile, so a load and a write for the same
 * classId and methodId reach the same file, e.g. ("Access", "") gives conf/Access.json.
 */
package br.com.melteria.TRest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

public class TRestAdmin {

  // <classId>.<methodId>.json, or <classId>.json when methodId is "", in the folder named by TRest.conf
  private static Path ParamFile(String classId, String methodId)
  {
    return Paths.get(System.getProperty("TRest.conf", "conf"), classId + (methodId.isEmpty() ? "" : "." + methodId) + ".json");
  }

  public static JSONObject LoadParamFile(String classId, String methodId)
  {
    Path file = ParamFile(classId, methodId);
    try
    {
      // A missing file and text that is not a JSON object both end in the error object below,
      // which callers such as ValidateAccess detect with has("Error").
      return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }
    catch (IOException | JSONException ex)
    {
      JSONObject JsonObjError = new JSONObject();
      JsonObjError.put("Error", "true");
      JsonObjError.put("Load Parameters", " ! ERROR LOADING PARAMETER FILE " + file.getFileName());
      return JsonObjError;
    }
  }

  // Writes an empty {} parameter file only when it does not exist yet
  public static void WriteParamFile(String classId, String methodId) throws IOException
  {
    Path file = ParamFile(classId, methodId);
    if (!Files.exists(file))
    {
      Files.write(file, "{}".getBytes(StandardCharsets.UTF_8));
    }
  }
}
