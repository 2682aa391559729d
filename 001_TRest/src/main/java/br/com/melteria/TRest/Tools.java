/*
 * Static helpers used by the endpoints: hex encoding, handing connections back, building ?
 * parameters for SQL, strict date checks and the access check. ValidateAccess returns a JSON
 * string in every case, with "Validate Access" set to "OK" only when the input, the credentials
 * and the grant all pass.
 */
package br.com.melteria.TRest;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tools {

  public static String stringToHex(String s)
  {
    StringBuilder hex = new StringBuilder();
    for (byte b : s.getBytes(StandardCharsets.UTF_8))
    {
      // Each UTF-8 byte becomes two lowercase hex digits, with negative bytes taken as 0 to 255,
      // so "é" gives c3a9.
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  // Gives an endpoint's connection back to the pool, rolling back what it left uncommitted
  public static void closeConnection(Connection conn) throws SQLException
  {
    if (conn != null && !conn.isClosed())
    {
      try
      {
        // Rollback runs only inside a manual transaction, and the finally closes the connection
        // even when the rollback throws.
        if (!conn.getAutoCommit())
        {
          conn.rollback();
        }
      }
      finally
      {
        conn.close();
      }
    }
  }

  // A request value as a ? parameter of the SQL being built: the value is added to jData's "sql_params",
  // in the order of the ? marks, for the caller to bind
  public static String sqlParam(JSONObject jData, Object value)
  {
    jData.append("sql_params", value.toString());
    // Appending the value and returning its mark in the same call keeps each value lined up with
    // its ? in the SQL.
    return "?";
  }

  // A comma list such as 3,5 as one ? parameter per item
  public static String sqlParams(JSONObject jData, Object list)
  {
    String marks = "";
    for (String item : list.toString().split(","))
    {
      // "3, 5" adds "3" and "5" to sql_params and returns "?,?"; an empty list still gives one ""
      // parameter and one "?".
      marks += (marks.isEmpty() ? "" : ",") + sqlParam(jData, item.trim());
    }
    return marks;
  }

  public static boolean isDateValid(String value, String pattern)
  {
    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    sdf.setLenient(false);
    try
    {
      // Non-lenient parsing rejects 31/02/2024, and formatting back must rebuild the input, so
      // 1/2/2024 fails against dd/MM/yyyy; null gives false without parsing.
      return value != null && sdf.format(sdf.parse(value)).equals(value);
    }
    catch (ParseException ex)
    {
      return false;
    }
  }

  // Checks login, senha and the grant of classId/methodId against Access.json in the settings folder:
  // {"<login>": {"senha": "...", "debug": "1", "access": {"<classId>": ["<methodId>", ...]}}}
  public static String ValidateAccess(String inputJson, String classId, String methodId)
  {
    JSONObject JsonObjValidateAccess = new JSONObject();
    JSONObject inputJsonObj, jAuth;
    try
    {
      inputJsonObj = new JSONObject(inputJson);
      // A body without an "auth" object throws here too and gets the same input error.
      jAuth = inputJsonObj.getJSONObject("auth");
    }
    catch (JSONException ex)
    {
      JsonObjValidateAccess.put("Error", "true");
      JsonObjValidateAccess.put("Check JSON Input", " ! The Json data you supplied were not correct");
      JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
      return JsonObjValidateAccess.toString();
    }

    JSONObject JsonObjAccess = TRestAdmin.LoadParamFile("Access", "");
    if (JsonObjAccess.has("Error"))
    {
      // The load error already carries "Error" and "Load Parameters"; only the access key is
      // added.
      JsonObjAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
      return JsonObjAccess.toString();
    }

    // An unknown login gives null and is refused the same way as a wrong senha.
    JSONObject jLogin = JsonObjAccess.optJSONObject(jAuth.optString("login"));
    if (jLogin == null || !jLogin.optString("senha").equals(jAuth.optString("senha")))
    {
      JsonObjValidateAccess.put("Error", "true");
      JsonObjValidateAccess.put("Check Credentials", " ! The credentials you supplied were not correct");
      JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
      return JsonObjValidateAccess.toString();
    }

    JSONObject jGrants = jLogin.optJSONObject("access");
    JSONArray jMethods = jGrants == null ? null : jGrants.optJSONArray(classId);
    if (jMethods == null || !jMethods.toList().contains(methodId))
    {
      JsonObjValidateAccess.put("Error", "true");
      JsonObjValidateAccess.put("Check Access", " ! Access denied to " + classId + " " + methodId);
      JsonObjValidateAccess.put("Validate Access", " ! ERROR VALIDANTING ACCESS");
      return JsonObjValidateAccess.toString();
    }

    JsonObjValidateAccess.put("Validate Access", "OK");
    JsonObjValidateAccess.put("login", jAuth.optString("login"));
    // Debug needs "debug":"1" both in the request body and in the login's entry.
    if (inputJsonObj.optString("debug").equals("1") && jLogin.optString("debug").equals("1"))
    {
      JsonObjValidateAccess.put("Debug", "true");
    }
    return JsonObjValidateAccess.toString();
  }
}
