/*
 * Tests RunnerClass in two ways: by starting it as a separate JVM in a temporary working directory
 * and checking its combined output and exit code, and by calling runQueryDB directly while
 * capturing its logger output. Before each test, createConf builds an H2 database with two item
 * rows, plus a conf folder holding the log4j settings, configuration 1 and its SQL file, so both
 * helpers depend on that setup.
 */
package bellatix.evam.nagios.scriptRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunnerClassTest {
	/**
	 * Each row is its columns, each followed by a tab, then a newline, with a count line after the
	 * last row.
	 */
	private static final String ROWS = "1\tfirst\t\n2\tsecond\t\ntotal 2 rows returned.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String url;
	/**
	 * Set by run when the child process ends, so it is only meaningful after a call to run.
	 */
	private int exitCode;

	/** A working directory holding the project's log4j.properties and conf 1 on an H2 database. */
	@Before
	public void createConf() throws Exception {
		Path conf = folder.newFolder("conf").toPath();
		// The database sits under the temporary root, so each test starts with its own fresh copy.
		url = "jdbc:h2:" + folder.getRoot() + "/db";
		try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
			conn.createStatement().execute("CREATE TABLE item (id INT, name VARCHAR(20));"
					+ "INSERT INTO item VALUES (1, 'first'), (2, 'second')");
		}
		// This source path is relative to the test's own working directory, which must be the
		// project root.
		Files.copy(Paths.get("conf/log4j.properties"), conf.resolve("log4j.properties"));
		Files.writeString(conf.resolve("db.properties.1"), "className=org.h2.Driver\nurl=" + url
				+ "\nuserName=sa\npassword=\nsqlFile=conf/items.sql\n");
		Files.writeString(conf.resolve("items.sql"), "SELECT id,\n  name\nFROM item\nORDER BY id\n");
	}

	/** Runs RunnerClass as its users do, in the working directory, and returns what it prints. */
	private String run(String input, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), RunnerClass.class.getName()));
		command.addAll(List.of(args));
		// Merging stderr into stdout lets the tests find error messages in the same output string.
		Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
		// Closing stdin gives the child end of input; with empty input it sees end of input at
		// once.
		try (OutputStream stdin = process.getOutputStream()) {
			stdin.write(input.getBytes(StandardCharsets.UTF_8));
		}
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exitCode = process.waitFor();
		return output;
	}

	/** Runs sql through runQueryDB and returns what RunnerClass.logger logs. */
	private String runQuery(String sql) {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		RunnerClass.logger.addAppender(appender);
		try {
			RunnerClass.runQueryDB("org.h2.Driver", url, "sa", "", new StringReader(sql));
		} finally {
			// The appender is removed in finally, so a failing query does not leave it attached
			// for later tests.
			RunnerClass.logger.removeAppender(appender);
		}
		return log.toString();
	}

	@Test
	public void runsTheConfigurationGiven() throws Exception {
		String output = run("", "1");
		assertTrue(output, output.contains("get connection.\ndone.\n"));
		assertTrue(output, output.contains(ROWS));
		assertEquals(0, exitCode);
	}

	@Test
	public void asksForTheNumberWithoutArgument() throws Exception {
		String output = run("1\n");
		assertTrue(output, output.startsWith("You must enter a configuration number.\n"));
		assertTrue(output, output.contains(ROWS));
	}

	@Test
	public void runQueryDBLogsRowsOfSqlWithComments() {
		// The expected text ends in a newline because the %m%n layout ends each message with one.
		assertEquals(ROWS + "\n", runQuery("-- the items\nSELECT id, -- and their names\n  name\nFROM item ORDER BY id"));
	}

	@Test
	public void errorsKeepTheirMessages() throws Exception {
		String output = run("", "one");
		assertTrue(output, output.contains("Parameter must be a number."));
		// There is no db.properties.2, so configuration 2 cannot be read. The exit code is checked
		// only for this run.
		output = run("", "2");
		assertTrue(output, output.contains("Can not read properties file."));
		assertEquals(1, exitCode);
		assertTrue(runQuery("SELECT * FROM missing").startsWith("DB Connection failed."));
	}
}
