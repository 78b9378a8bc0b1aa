/*
 * Picks the Hibernate dialect class name for a JDBC URL by matching its prefix against a fixed
 * table.
 */
package ch.dunes.util.db;

public final class HibernateConfigurationOverwrite {

	/**
	 * Each row holds a URL prefix and its dialect; the rows are tried in order and the first
	 * matching prefix wins.
	 */
	private static final String[][] DIALECTS = { { "jdbc:postgresql:", "org.hibernate.dialect.PostgreSQLDialect" },
			{ "jdbc:mariadb:", "org.hibernate.dialect.MariaDBDialect" }, { "jdbc:mysql:", "org.hibernate.dialect.MySQLDialect" },
			{ "jdbc:h2:", "org.hibernate.dialect.H2Dialect" }, { "jdbc:oracle:", "org.hibernate.dialect.OracleDialect" },
			{ "jdbc:sqlserver:", "org.hibernate.dialect.SQLServerDialect" } };

	private HibernateConfigurationOverwrite() {
	}

	/** @return the Hibernate dialect class name for the JDBC URL, null when unknown */
	public static String getHibernateDialectForURL(String url) {
		for (String[] dialect : DIALECTS) {
			if (url != null && url.startsWith(dialect[0])) {
				return dialect[1];
			}
		}
		return null;
	}
}
