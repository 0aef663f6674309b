/*
 * Builds Hibernate LIKE restrictions whose value is matched literally: escapeLike puts '!' before
 * each wildcard character of the active dialect, and '!' is declared as the escape character.
 */
package com.braterio.logfaces.server.database;

import org.hibernate.criterion.LikeExpression;
import org.hibernate.criterion.MatchMode;

public class EscapedLikeExpression extends LikeExpression {

	public EscapedLikeExpression(String propertyName, String value, MatchMode matchMode, boolean isCaseSensitive) {
		super(propertyName, escapeLike(value), matchMode, '!', isCaseSensitive);
	}

	public static String escapeLike(String arg) {

		DbDialect type = DatabaseManager2.getInstance().getStorageType();

		switch (type) {
			case DERBY :
			case DB2 :
			case ORACLE :
			case MYSQL :
			case POSTGREE :
			case BQ :
				// Example: "50%_off" becomes "50!%!_off". '!' is doubled first, so the escapes
				// added afterwards are not escaped again.
				return arg.replaceAll("\\!", "!!").replaceAll("\\%", "!%").replaceAll("\\_", "!_");
			case SQLSERVER :
				return arg.replaceAll("\\!", "!!").replaceAll("\\%", "!%").replaceAll("\\[", "![")
						.replaceAll("\\^", "!^").replaceAll("\\]", "!]").replaceAll("\\_", "!_");
			default :
				return arg;
		}
	}
}
