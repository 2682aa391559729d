package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

// Stand-in JDBC driver for the outside hospital system's Oracle database, which can't be had here:
// "jdbc:oraclestandin:<H2 database>[;<H2 settings>]" opens that H2 database in Oracle mode, loads
// tasy.sql when the database is new, and hands every statement to H2, supplying only what H2 lacks
// for this program's text (OracleText, PlsqlBlock).
public class OracleStandInDriver implements Driver {

  static final String PREFIX = "jdbc:oraclestandin:";

  static
  {
    // an H2 server started by AUTO_SERVER listens on this machine only
    if (System.getProperty("h2.bindAddress") == null) System.setProperty("h2.bindAddress", "127.0.0.1");
    try
    {
      DriverManager.registerDriver(new OracleStandInDriver());
    }
    catch (SQLException ex)
    {
      throw new ExceptionInInitializerError(ex);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url)) return null;
    Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=Oracle", info);
    synchronized (OracleStandInDriver.class)
    {
      try (Statement st = h2.createStatement();
           ResultSet rs = st.executeQuery("select count(*) from information_schema.schemata where schema_name = 'TASY'"))
      {
        rs.next();
        if (rs.getInt(1) == 0) st.execute("runscript from 'classpath:/tasy.sql'");
      }
    }
    // unwrap reaches the H2 connection, so Oracle's own connection classes can't be obtained
    // through it, unlike with Oracle's driver.
    return (Connection) wrap(h2, Connection.class);
  }

  static Object invoke(Method method, Object target, Object[] args) throws Throwable
  {
    try
    {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException ex)
    {
      throw ex.getCause();
    }
  }

  // The H2 connection or statement, with each SQL text put into H2's form before H2 reads it
  static Object wrap(Object target, Class<?> type)
  {
    return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      if (method.getName().equals("prepareCall") && PlsqlBlock.is((String) args[0]))
      {
        return new PlsqlBlock((Connection) target, (String) args[0]).statement();
      }
      if (args != null && args.length > 0 && args[0] instanceof String && !method.getName().equals("unwrap"))
      {
        args[0] = OracleText.toH2((String) args[0]);
      }
      Object result = invoke(method, target, args);
      return method.getName().equals("createStatement") ? wrap(result, Statement.class) : result;
    });
  }

  @Override
  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIX);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion()
  {
    return 1;
  }

  @Override
  public int getMinorVersion()
  {
    return 0;
  }

  @Override
  public boolean jdbcCompliant()
  {
    return false;
  }

  @Override
  public Logger getParentLogger()
  {
    return Logger.getLogger("standin");
  }
}
