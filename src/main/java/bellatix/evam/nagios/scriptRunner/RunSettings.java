/*
 * Loads the database connection settings for one numbered configuration from the conf directory,
 * relative to the working directory, and exposes them through read-only getters; as a side effect
 * the constructor configures log4j from conf/log4j.properties.
 */
package bellatix.evam.nagios.scriptRunner;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class RunSettings {
	private String className = null;
	private String url = null;
	private String userName = null;
	private String password = null;
	private String sqlFile = null;

	RunSettings(int propertiesVariant) {
		PropertyConfigurator.configure("conf/log4j.properties");
		Properties prop = new Properties();
		// The variant number is appended to the file name, so variant 2 reads
		// conf/db.properties.2; a key missing from the file leaves its field null instead of
		// failing.
		try (FileInputStream propertiesStream = new FileInputStream("conf/db.properties."+propertiesVariant)) {
			prop.load(propertiesStream);

			className = prop.getProperty("className");
			url = prop.getProperty("url");
			userName= prop.getProperty("userName");
			password = prop.getProperty("password");
			sqlFile = prop.getProperty("sqlFile");
		} catch (IOException ex) {
			System.out.println("Can not read properties file.");
			System.out.println("The file must contain these fields:\nclassName\nurl\nuserName\npassword\nsqlFile");
			ex.printStackTrace();
			System.exit(1);
		}
	}

	public String getClassName() {
		return className;
	}

	public String getUrl() {
		return url;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getSqlFile() {
		return sqlFile;
	}
}
