package sun.jdbc.odbc;

/*
 * Stand-in for the JDK's JDBC-ODBC bridge (sun.jdbc.odbc.JdbcOdbcDriver), removed in Java 8.
 * jdbc:odbc:NAME[;...] is handed on to the JDBC URL in system property odbc.NAME
 * (e.g. -Dodbc.InventoryTest=jdbc:h2:/data/inventory); that URL's driver does the work.
 */

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver {

	static final String PREFIX = "jdbc:odbc:";

	static {
		try {
			DriverManager.registerDriver(new JdbcOdbcDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		// Attributes after the first ';', such as UID or PWD, are dropped, and only info reaches
		// the target driver; the JDK bridge passed them on to ODBC.
		String name = url.substring(PREFIX.length()).split(";")[0];
		String target = System.getProperty("odbc." + name);
		if (target == null) throw new SQLException("no ODBC data source '" + name + "': set system property odbc." + name + " to a JDBC URL");
		return DriverManager.getConnection(target, info);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 2;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
