package standin;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Part of the stand-in for the outside hospital system's Oracle database: a PL/SQL block given to
// prepareCall ([declare ...] BEGIN ... END;), which H2 has no language for, run statement by statement
// on H2. A routine call runs as CALL with the block's ? parameters bound in order and the declared
// variables passed as NULL; COMMIT is left to the caller's commit; INSERT ... RETURNING col INTO ? sets
// that out parameter; a FOR ... LOOP whose body only calls the host's slot generators is passed over.
public class PlsqlBlock {

  static final Pattern BLOCK = Pattern.compile("(?is)^\\s*(?:declare\\b(.*?))?\\bbegin\\b(.*)\\bend\\s*;\\s*$");
  static final Pattern RETURNING = Pattern.compile("(?is)^(.*)\\breturning\\s+(\\w+)\\s+into\\s+\\?\\s*$");
  static final Pattern SLOT_GENERATOR = Pattern.compile("(?is)^(commit|(tasy\\.)?(horario_livre_consulta|gerar_horario_agenda_exame)\\s*\\(.*\\))$");

  final Connection conn;
  final List<String> declared = new ArrayList<>();
  final List<String> statements = new ArrayList<>();
  final Map<Integer, Object> params = new HashMap<>();
  final Map<Integer, Object> out = new HashMap<>();

  static boolean is(String sql)
  {
    return BLOCK.matcher(sql).matches();
  }

  PlsqlBlock(Connection conn, String sql)
  {
    this.conn = conn;
    Matcher block = BLOCK.matcher(sql);
    block.matches();
    for (String declaration : split(block.group(1) == null ? "" : block.group(1)))
    {
      declared.add(declaration.split("\\s+")[0]);
    }
    statements.addAll(split(block.group(2)));
  }

  // The statements of the text, split at each ; outside literals and comments, comments left out
  static List<String> split(String text)
  {
    List<String> statements = new ArrayList<>();
    StringBuilder statement = new StringBuilder();
    for (String segment : OracleText.segments(text))
    {
      if (segment.startsWith("--")) continue;
      if (!OracleText.isCode(segment))
      {
        statement.append(segment);
        continue;
      }
      String[] parts = segment.split(";", -1);
      for (int i = 0; i < parts.length; i++)
      {
        statement.append(parts[i]);
        if (i < parts.length - 1)
        {
          if (!statement.toString().isBlank()) statements.add(statement.toString().trim());
          statement.setLength(0);
        }
      }
    }
    if (!statement.toString().isBlank()) statements.add(statement.toString().trim());
    return statements;
  }

  // the number of ? placeholders outside literals and comments
  static int placeholders(String sql)
  {
    int n = 0;
    for (String segment : OracleText.segments(sql))
    {
      if (OracleText.isCode(segment)) n += segment.chars().filter(c -> c == '?').count();
    }
    return n;
  }

  void run() throws SQLException
  {
    int next = 1;
    for (int s = 0; s < statements.size(); s++)
    {
      String statement = statements.get(s);
      if (statement.matches("(?is)^for\\b.*\\bloop\\b.*"))
      {
        List<String> body = new ArrayList<>(List.of(statement.replaceFirst("(?is)^.*?\\)\\s*loop\\b", "").trim()));
        while (!statements.get(++s).matches("(?is)^end\\s+loop$")) body.add(statements.get(s));
        for (String inner : body)
        {
          if (!SLOT_GENERATOR.matcher(inner).matches()) throw new SQLFeatureNotSupportedException("stand-in: loop body " + inner);
        }
        continue;
      }
      // Oracle commits at this point of the block; here the rows stay uncommitted until the caller
      // commits.
      if (statement.equalsIgnoreCase("commit")) continue;
      int count = placeholders(statement);
      Matcher returning = RETURNING.matcher(statement);
      if (returning.matches())
      {
        try (PreparedStatement st = prepare("select " + returning.group(2) + " from final table (" + returning.group(1) + ")", next, count - 1);
             ResultSet rs = st.executeQuery())
        {
          rs.next();
          out.put(next + count - 1, rs.getObject(1));
        }
      }
      else if (statement.matches("(?is)^(insert|update|delete|merge)\\b.*"))
      {
        try (PreparedStatement st = prepare(statement, next, count))
        {
          st.executeUpdate();
        }
      }
      else
      {
        // Oracle passes the variable itself, keeping any value a routine sets in it; here each
        // mention becomes NULL.
        for (String variable : declared) statement = statement.replaceAll("(?i)\\b" + Pattern.quote(variable) + "\\b", "NULL");
        try (PreparedStatement st = prepare("CALL " + statement, next, count))
        {
          st.execute();
        }
      }
      next += count;
    }
  }

  PreparedStatement prepare(String sql, int first, int count) throws SQLException
  {
    PreparedStatement st = conn.prepareStatement(OracleText.toH2(sql));
    for (int i = 0; i < count; i++) st.setObject(i + 1, params.get(first + i));
    return st;
  }

  // The block as the CallableStatement the caller works with
  CallableStatement statement()
  {
    return (CallableStatement) Proxy.newProxyInstance(PlsqlBlock.class.getClassLoader(), new Class<?>[] { CallableStatement.class }, (proxy, method, args) -> {
      String name = method.getName();
      if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer)
      {
        params.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
        return null;
      }
      switch (name)
      {
        case "registerOutParameter": case "close": return null;
        case "executeUpdate": run(); return 1;
        case "getInt": return out.get(args[0]) == null ? 0 : Integer.parseInt(out.get(args[0]).toString());
        case "toString": return "PL/SQL block " + statements;
        case "hashCode": return System.identityHashCode(proxy);
        case "equals": return proxy == args[0];
        // Oracle's CallableStatement supports these calls; here every other method, execute and
        // getString included, throws.
        default: throw new SQLFeatureNotSupportedException("stand-in: " + name);
      }
    });
  }
}
