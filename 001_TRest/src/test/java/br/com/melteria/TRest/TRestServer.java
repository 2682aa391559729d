package br.com.melteria.TRest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

import org.apache.catalina.startup.Tomcat;

// Test helper: the real web application (001_TRest/src/main/webapp) in an embedded Tomcat 9 on 127.0.0.1,
// called over HTTP as a client does
public class TRestServer {

  public static final String LOGIN = "tuotempo", SENHA = "tuotempo";
  private static int port;

  /**
   * Starts Tomcat once per JVM. Synchronized so concurrent first callers share one server; port 0
   * marks it as not started.
   */
  public static synchronized int port() throws Exception
  {
    if (port == 0)
    {
      // Set before start so the webapp finds conf/ under the working directory; withConf swaps
      // this property later.
      System.setProperty("TRest.conf", new File("conf").getAbsolutePath());
      Tomcat tomcat = new Tomcat();
      tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
      // Port 0 lets the OS choose a free port, and the port actually bound is read back after
      // start.
      tomcat.setPort(0);
      tomcat.getConnector().setProperty("address", "127.0.0.1");
      // Naming is on so the resources in the webapp's context.xml, such as the database, can be
      // looked up.
      tomcat.enableNaming();
      tomcat.setAddDefaultWebXmlToWebapp(false);
      tomcat.addWebapp("/TRest", new File("001_TRest/src/main/webapp").getAbsolutePath());
      tomcat.start();
      port = tomcat.getConnector().getLocalPort();
    }
    return port;
  }

  public static String auth(String login, String senha)
  {
    return "Basic " + Base64.getEncoder().encodeToString((login + ":" + senha).getBytes(StandardCharsets.UTF_8));
  }

  // path and query below /TRest/, e.g. "API/Prodoctor/getLocations?location_lid=1"
  public static String get(String path, String authorization) throws Exception
  {
    return call("GET", path, authorization, null);
  }

  public static String get(String path) throws Exception
  {
    return get(path, auth(LOGIN, SENHA));
  }

  public static String post(String path, String authorization, String body) throws Exception
  {
    return call("POST", path, authorization, body);
  }

  public static String post(String path, String body) throws Exception
  {
    return post(path, auth(LOGIN, SENHA), body);
  }

  private static String call(String method, String path, String authorization, String body) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + "/TRest/" + path).openConnection();
    c.setRequestMethod(method);
    if (authorization != null)
    {
      c.setRequestProperty("authorization", authorization);
    }
    if (body != null)
    {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = c.getOutputStream())
      {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    // HttpURLConnection throws from getInputStream on 4xx and 5xx, so their bodies are read from
    // the error stream.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    in.transferTo(buf);
    return buf.toString(StandardCharsets.UTF_8);
  }

  // Posts while the other connection's transaction is still open, and commits it after the given time
  public static String postCommittingMeanwhile(Connection other, long millis, String path, String body) throws Exception
  {
    // The post runs on another thread while this one keeps the other transaction open; the sleep
    // gives it time to reach the rows that transaction changed.
    CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
      try { return post(path, body); }
      catch (Exception ex) { throw new RuntimeException(ex); }
    });
    Thread.sleep(millis);
    other.commit();
    other.close();
    return answer.get();
  }

  // The hex answer of Tools.stringToHex read back as text (a protocol step of the client)
  public static String unhex(String hex)
  {
    // Two hex digits per byte: "7b7d" gives 0x7b 0x7d, which reads as "{}". An odd last digit is
    // dropped.
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++)
    {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }

  // The JSON of a hex answer, after any debug output that precedes it
  public static JSONObject answer(String response)
  {
    // Debug output ends in '}', and hex never holds one, so the hex starts after the last '}'.
    // With no debug output lastIndexOf gives -1 and the whole response is kept.
    String hex = response.substring(response.lastIndexOf('}') + 1);
    if (!hex.matches("[0-9a-f]+"))
    {
      throw new AssertionError("not a hex answer: " + response);
    }
    return new JSONObject(unhex(hex));
  }

  public static JSONArray rows(String response)
  {
    return answer(response).getJSONArray("return");
  }

  // The values of one key in the rows, sorted
  public static List<String> values(JSONArray rows, String key)
  {
    List<String> values = new ArrayList<>();
    // A missing key counts as an empty string; sorting makes checks independent of the rows'
    // order.
    for (int i = 0; i < rows.length(); i++) values.add(rows.getJSONObject(i).optString(key));
    Collections.sort(values);
    return values;
  }

  // Runs the call with TRest.conf pointed at a copy of conf/ whose files are replaced by the given ones
  public static <T> T withConf(Map<String, String> files, Callable<T> call) throws Exception
  {
    // Starting the server first makes sure TRest.conf is already set, so that value is the one
    // restored.
    port();
    Path conf = Files.createTempDirectory("TRest.conf");
    try (var list = Files.list(Path.of("conf")))
    {
      for (Path f : (Iterable<Path>) list::iterator)
      {
        Files.copy(f, conf.resolve(f.getFileName()));
      }
    }
    for (Map.Entry<String, String> f : files.entrySet())
    {
      if (f.getValue() == null)
      {
        // Files.delete throws if the named file is not in conf/.
        Files.delete(conf.resolve(f.getKey()));
      }
      else
      {
        Files.write(conf.resolve(f.getKey()), f.getValue().getBytes(StandardCharsets.UTF_8));
      }
    }
    String saved = System.getProperty("TRest.conf");
    System.setProperty("TRest.conf", conf.toString());
    try
    {
      return call.call();
    }
    finally
    {
      // Restored in finally so a failing call does not leave later tests reading the temporary
      // copy.
      System.setProperty("TRest.conf", saved);
    }
  }

  // The stand-in PostgreSQL databases that stubs/postgres/start.sh creates (prodoctor, prodoctorcorp)
  public static Connection pg(String db) throws SQLException
  {
    // The options set DateStyle ISO,DMY for the session, so day-first dates are read day first.
    return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db + "?options=-c%20DateStyle%3DISO,DMY", db, db);
  }

  // The stand-in of the hospital system's Oracle database (stubs/oracle), the same H2 database as context.xml names
  public static Connection tasy() throws Exception
  {
    port();
    Class.forName("standin.OracleStandInDriver");
    // The path hangs off TRest.conf, which port() has just set. AUTO_SERVER=TRUE is H2's mixed
    // mode, so the file can be open from here and from the webapp at once.
    return DriverManager.getConnection("jdbc:oraclestandin:" + System.getProperty("TRest.conf") + "/../target/tasy;AUTO_SERVER=TRUE", "sa", "");
  }

  public static void exec(Connection c, String... statements) throws SQLException
  {
    try (Statement st = c.createStatement())
    {
      for (String sql : statements)
      {
        // Runs in order on one statement; the first failure throws and the rest are skipped.
        st.execute(sql);
      }
    }
  }

  // The first column of the first row, or null
  public static String value(Connection c, String sql) throws SQLException
  {
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
    {
      return rs.next() ? rs.getString(1) : null;
    }
  }
}
