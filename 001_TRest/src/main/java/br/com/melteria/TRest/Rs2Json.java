package br.com.melteria.TRest;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rs2Json {

  // One JSONObject per row, keyed by the column label in lower case; a NULL leaves the key out
  public static JSONArray convertToJSON(ResultSet rs) throws SQLException
  {
    JSONArray rsJsonArr = new JSONArray();
    // The metadata is read once, before the loop. A result with no rows gives an empty array.
    ResultSetMetaData md = rs.getMetaData();
    while (rs.next())
    {
      JSONObject rsJsonObject = new JSONObject();
      // JDBC columns count from 1, so the bound is inclusive.
      for (int i = 1; i <= md.getColumnCount(); i++)
      {
        // put with a null value removes the key, so a NULL leaves it out
        rsJsonObject.put(md.getColumnLabel(i).toLowerCase(), rs.getString(i));
      }
      rsJsonArr.put(rsJsonObject);
    }
    return rsJsonArr;
  }
}
