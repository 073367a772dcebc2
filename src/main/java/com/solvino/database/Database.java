/*
 * Runs an SQL query through JDBC after loading the ODBC bridge driver, and turns the result rows
 * into XML. The output is a "database" element holding one "record" per row and one "item" per
 * column, with the column named by a "name" attribute. The XmlObject form of search reads the
 * "url" and "query" children and passes the open result set straight to the converter.
 */
package com.solvino.database;

import com.solvino.server.Session;
import com.solvino.util.Message;
import com.solvino.util.PwpException;
import com.solvino.xml.XmlObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class Database {

    public static ResultSet search(String url, String query) {
	Message.message("Database.search " + url + ", " + query);
	Connection c = null;
	try {
	    Class.forName("sun.jdbc.odbc.JdbcOdbcDriver").newInstance();
	    c = DriverManager.getConnection(url);
	    Statement st = c.createStatement();
	    // On success the connection stays open. makeXmlObjectFromResultSet closes it through the
	    // result set's statement, so a caller using this method alone must close the connection
	    // itself.
	    return st.executeQuery(query);
	} catch (Exception e) {
	    try {
		if (c != null) c.close();
	    } catch (Exception ce) {
	    }
	    throw new PwpException(e, "database query error");
	}
    }

    public static XmlObject makeXmlObjectFromResultSet(ResultSet rs) {
	Statement st = null;
	try {
	    st = rs.getStatement();
	    XmlObject x = new XmlObject("database", null);
	    ResultSetMetaData md = rs.getMetaData();

	    while (rs.next()) {
		XmlObject record = new XmlObject("record", null);
		// JDBC numbers columns from 1, so the loop runs from 1 through getColumnCount inclusive.
		for (int i = 1; i <= md.getColumnCount(); i++) {
		    XmlObject item = new XmlObject("item", rs.getString(i));
		    item.addAttribute("name", md.getColumnName(i));
		    record.add(item);
		}
		x.add(record);
	    }
	    rs.close();
	    return x;
	    
	} catch (Exception e) {
	    throw new PwpException(e, "database XML conversion error");
	} finally {
	    try {
		if (st != null) {
		    Connection c = st.getConnection();
		    st.close();
		    c.close();
		}
	    } catch (Exception e) {
	    }
	}
    }

    public static XmlObject search(XmlObject query, Session sess) {
	return makeXmlObjectFromResultSet(search(query.getChildText("url"),
						 query.getChildText("query")));
    }

    public static void main(String[] args) {
	XmlObject q = new XmlObject();
	q.add(new XmlObject("url", "jdbc:odbc:InventoryTest"));
	q.add(new XmlObject("query", "select * from Items"));
	Message.message(search(q,null).toFormattedString());
    }
}
