/*
 * Runs one SQL query read from a file against a JDBC database and logs every returned row. main
 * takes a configuration number from the single argument or a console prompt, builds RunSettings,
 * opens the configured SQL file and hands its reader to runQueryDB, which loads the driver,
 * connects, queries and closes.
 */
package bellatix.evam.nagios.scriptRunner;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class RunnerClass {
	public static Logger logger = Logger.getLogger(RunnerClass.class);

	/**
	 * Driver and connection failures are only printed; without a connection conn stays null, so
	 * prepareStatement throws and the general catch below logs it as a connection failure.
	 */
	public static void runQueryDB(String className, String url, String userName, String password, 
				Reader reader)
	{
		Connection conn = null;

		try
		{
			//step1 load the driver class
			Class.forName(className);
		}
		catch (ClassNotFoundException e1)
		{
			System.out.println("Class not found.");
			e1.printStackTrace();
		}

		try
		{
			//step2 create  the connection object
			System.out.println("get connection.");
			conn =
				DriverManager.getConnection
				(
				 url,
				 userName,
				 password
				);
			System.out.println("done.");

		}
		catch (SQLException e1)
		{
			System.out.println("connection cannot be established");
			e1.printStackTrace();
		}

		try
		{
			PreparedStatement psQuery = null;
			ResultSet rsQuery = null;
			
	    LineNumberReader lineReader = new LineNumberReader(reader);
	    // All lines are joined into one text that is prepared and run as a single query.
	    StringBuffer sqlCommand = new StringBuffer();
	    String line = null;
	    // Each line is trimmed and keeps its line end, so a "--" comment ends at its line.
	    while ((line = lineReader.readLine()) != null) 
	    	sqlCommand.append(line.trim() + "\n");
			
			System.out.println("sql: \n" + sqlCommand);
			
			//step3 create, run the  statement
			psQuery = conn.prepareStatement(sqlCommand.toString());
			rsQuery = psQuery.executeQuery();
			
			if (rsQuery != null) {
				int rowCount = 0;
				while (rsQuery.next()) {
					int columnCount = rsQuery.getMetaData().getColumnCount();
					StringBuffer rowString = new StringBuffer();
					// JDBC columns count from 1; a row holding a and SQL NULL is logged as
					// "a\tnull\t", since concatenating a null string gives null.
					for (int column = 1; column <= columnCount; ++column)
						rowString.append(rsQuery.getString(column) + "\t");
					logger.info(rowString);
					rowCount++;
				}
				logger.info("total " + rowCount + " rows returned.");
			}
			else
				logger.info("No result set returned");
			
		}
		catch (Exception e)
		{
			logger.error("DB Connection failed.\n");
			e.printStackTrace();
		}
		finally
		{
			// The connection is closed whether or not the query succeeded, and a failure while
			// closing is ignored.
			try
			{
				//step4 close the connection object
				if (conn != null)
					conn.close();

			}
			catch (SQLException e)
			{
				/* ignore */
			}
		}
	}

	private static Connection createDBConnection(RunSettings settings)
	{
		Connection conn = null;

		try
		{
			//step1 load the driver class
			Class.forName(settings.getClassName());
		}
		catch (ClassNotFoundException e1)
		{
			System.out.println("Given class name can not be found.");
			e1.printStackTrace();
			System.exit(1);
		}

		try
		{
			//step2 create  the connection object
			conn =
				DriverManager.getConnection
				(
				 settings.getUrl(),
				 settings.getUserName(),
				 settings.getPassword()
				);

		}
		catch (SQLException e1)
		{
			System.out.println("Connection cannot be established.");
			e1.printStackTrace();
			System.exit(1);
		}

		return conn;
	}

	public static void main(String[] args) {
		int propertyNumber = 0;
		// With no argument or more than one, the user is asked once: the new array always has
		// length 1, so the loop ends after one reply, and end of input leaves a null entry that
		// the parse below rejects.
		if (args.length == 0 || args.length > 1) {
			try {
				while (args.length != 1) {
					System.out.println("You must enter a configuration number.");
					BufferedReader bufferRead = new BufferedReader(new InputStreamReader(System.in));
					args = new String[] {bufferRead.readLine()};
				}
			} catch (IOException e) {
				System.out.println("input problem");
				e.printStackTrace();
				System.exit(0);
			}
		}

		try {
			// For example, an argument of 3 selects conf/db.properties.3, while non-numeric input
			// exits with status 0.
			propertyNumber = Integer.parseInt(args[0]);
		} catch (NumberFormatException numberException) {
			System.out.println("Parameter must be a number.");
			System.exit(0);
		}
		RunSettings settings = new RunSettings(propertyNumber);

		// try-with-resources closes the reader after runQueryDB returns; a missing SQL file only
		// prints a stack trace.
		try (FileReader sqlFileReader = new FileReader(settings.getSqlFile())) {
	    	runQueryDB(settings.getClassName(), settings.getUrl(), settings.getUserName(), settings.getPassword(),
					sqlFileReader);
		} catch (FileNotFoundException fileNotFoundException) {
			fileNotFoundException.printStackTrace();
		} catch (Exception generalException) {
			generalException.printStackTrace();
		}
	}
}
