package ch.dunes.vso.configuration.web.commons.database;

import ch.dunes.util.VSOPathConstants;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The databases on offer, one instance a name.
 */
public class DBFactory implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String EMBEDDED = "Embedded (H2)";

	private final List<DB_Generic> databases = new ArrayList<DB_Generic>();

	/**
	 * @param offerEmbedded whether the embedded H2 database (under db/ of the install path) is offered
	 */
	public DBFactory(boolean offerEmbedded) {
		if (offerEmbedded) {
			String path = new File(VSOPathConstants.getInstallPath(), "db/vco").getAbsolutePath();
			databases.add(new DB_Generic(EMBEDDED, "org.h2.Driver", "jdbc:h2:" + path));
		}
		databases.add(new DB_Generic("PostgreSQL", "org.postgresql.Driver", "jdbc:postgresql://localhost:5432/vmware"));
		databases.add(new DB_Generic("MySQL / MariaDB", "org.mariadb.jdbc.Driver", "jdbc:mariadb://localhost:3306/vmware"));
	}

	public String[] getAvailableDatabases() {
		String[] names = new String[databases.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = databases.get(i).getDatabaseName();
		}
		return names;
	}

	/** @return the database of that name, null when there is none */
	public DB_Generic getForName(String name) {
		for (DB_Generic db : databases) {
			if (db.getDatabaseName().equals(name)) {
				return db;
			}
		}
		return null;
	}
}
