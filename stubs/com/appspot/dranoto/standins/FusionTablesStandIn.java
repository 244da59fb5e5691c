/*
 * Stand-in for the Fusion Tables REST service (v1 "tables" and "query?sql="): a loopback HTTP
 * server keeping tables in memory. It lists, describes and deletes tables and runs SHOW TABLES,
 * CREATE TABLE, INSERT and SELECT of named columns. It answers only requests whose Authorization
 * header carries an access token that the sign-in stand-in issued (as "Bearer" or the older
 * "OAuth" scheme that the client library sends). A missing or unknown token gets 403, not 401,
 * because on 401 the client library would try to refresh the token at the real sign-in service.
 */
package com.appspot.dranoto.standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FusionTablesStandIn extends LoopbackServer {
	private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final Pattern SHOW = Pattern.compile("SHOW\\s+TABLES", FLAGS);
	private static final Pattern CREATE = Pattern.compile("CREATE\\s+TABLE\\s+('(?:[^']|'')*'|\\S+)\\s*\\((.*)\\)", FLAGS);
	private static final Pattern INSERT = Pattern.compile("INSERT\\s+INTO\\s+(\\S+)\\s*\\((.*?)\\)\\s*VALUES\\s*\\((.*)\\)\\s*;?", FLAGS);
	private static final Pattern SELECT = Pattern.compile("SELECT\\s+(.+?)\\s+FROM\\s+(\\S+)", FLAGS);

	private final SignInStandIn mSignIn;
	private final Map<String, Table> mTables = new LinkedHashMap<String, Table>();
	private int mLastId = 0;

	private static class Table {
		String name;
		List<String> columns = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		List<List<String>> rows = new ArrayList<List<String>>();
	}

	public FusionTablesStandIn(SignInStandIn signIn) {
		super("/tables", "/query");
		mSignIn = signIn;
	}

	Reply reply(HttpExchange exchange) throws IOException {
		try {
			return answer(exchange);
		} catch (RuntimeException e) {
			return error(400, "Bad request: " + e.getMessage());
		}
	}

	/** The service's base address; the tables are under /tables, queries under /query?sql=. */
	public String getUrl() {
		return super.getUrl().replaceFirst("/tables$", "");
	}

	private synchronized Reply answer(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String token = auth == null ? null : auth.replaceFirst("^(Bearer|OAuth)\\s+", "");
		if (token == null || token.equals(auth) || !mSignIn.isIssued(token)) {
			return error(403, "Invalid Credentials");
		}
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/query")) {
			String sql = param(exchange.getRequestURI().getRawQuery());
			if (sql == null && method.equals("POST")) {
				sql = param(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			}
			return sql == null ? error(400, "Missing sql") : query(sql.trim());
		}
		if (path.equals("/tables") && method.equals("GET")) {
			List<Object> items = new ArrayList<Object>();
			for (String id : mTables.keySet()) items.add(describe(id));
			return new Reply(200, map("kind", "fusiontables#tableList", "items", items));
		}
		String id = path.startsWith("/tables/") ? path.substring(8) : "";
		if (!mTables.containsKey(id)) return error(404, "Table not found: " + id);
		if (method.equals("GET")) return new Reply(200, describe(id));
		if (method.equals("DELETE")) {
			mTables.remove(id);
			return new Reply(204, null);
		}
		return error(405, "Method not allowed");
	}

	private Reply query(String sql) {
		Matcher m;
		if (SHOW.matcher(sql).matches()) {
			List<Object> rows = new ArrayList<Object>();
			for (Map.Entry<String, Table> table : mTables.entrySet()) rows.add(Arrays.asList(table.getKey(), table.getValue().name));
			return result(Arrays.asList("table id", "name"), rows);
		}
		if ((m = CREATE.matcher(sql)).matches()) {
			Table table = new Table();
			table.name = unquote(m.group(1));
			for (String column : split(m.group(2))) {
				int colon = column.lastIndexOf(':');
				table.columns.add(unquote(column.substring(0, colon).trim()));
				table.types.add(column.substring(colon + 1).trim().toUpperCase());
			}
			String id = "ft" + (++mLastId);
			mTables.put(id, table);
			return result(Arrays.asList("tableid"), Arrays.<Object>asList(Arrays.asList(id)));
		}
		if ((m = INSERT.matcher(sql)).matches()) {
			Table table = mTables.get(m.group(1));
			if (table == null) return error(404, "Table not found: " + m.group(1));
			List<String> names = split(m.group(2)), values = split(m.group(3));
			if (names.size() != values.size()) return error(400, "Columns and values differ in number");
			List<String> row = new ArrayList<String>();
			for (int i = 0; i < table.columns.size(); i++) row.add("");
			for (int i = 0; i < names.size(); i++) row.set(column(table, unquote(names.get(i))), unquote(values.get(i)));
			table.rows.add(row);
			return result(Arrays.asList("rowid"), Arrays.<Object>asList(Arrays.asList(String.valueOf(table.rows.size()))));
		}
		// The real service accepts WHERE, ORDER BY and LIMIT clauses, but here the pattern must
		// match the whole query, so anything after the table id falls through to the 400
		// Unsupported query reply.
		if ((m = SELECT.matcher(sql)).matches()) {
			Table table = mTables.get(m.group(2));
			if (table == null) return error(404, "Table not found: " + m.group(2));
			List<String> names = new ArrayList<String>();
			List<Integer> indexes = new ArrayList<Integer>();
			// The real service answers ROWID, but here it is looked up like any other column and
			// throws as unknown, which reply turns into a 400.
			for (String name : split(m.group(1))) {
				names.add(unquote(name));
				indexes.add(column(table, unquote(name)));
			}
			List<Object> rows = new ArrayList<Object>();
			for (List<String> row : table.rows) {
				List<String> values = new ArrayList<String>();
				for (int index : indexes) values.add(row.get(index));
				rows.add(values);
			}
			return result(names, rows);
		}
		// UPDATE and DELETE statements, which the real service runs, end in this 400 in the stub.
		return error(400, "Unsupported query: " + sql);
	}

	private Map<String, Object> describe(String id) {
		Table table = mTables.get(id);
		List<Object> columns = new ArrayList<Object>();
		for (int i = 0; i < table.columns.size(); i++) {
			columns.add(map("columnId", i, "name", table.columns.get(i), "type", table.types.get(i)));
		}
		return map("kind", "fusiontables#table", "tableId", id, "name", table.name, "columns", columns);
	}

	private static int column(Table table, String name) {
		int index = table.columns.indexOf(name);
		if (index < 0) throw new IllegalArgumentException("Unknown column " + name);
		return index;
	}

	/** Splits a comma list, leaving commas inside single quotes alone. */
	private static List<String> split(String list) {
		List<String> items = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			if (c == '\'') quoted = !quoted;
			else if (c == ',' && !quoted) {
				items.add(list.substring(start, i).trim());
				start = i + 1;
			}
		}
		items.add(list.substring(start).trim());
		return items;
	}

	private static String unquote(String value) {
		if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
			return value.substring(1, value.length() - 1).replace("''", "'");
		}
		return value;
	}

	private static String param(String query) throws IOException {
		return query == null ? null : params(query).get("sql");
	}

	private static Reply result(List<String> columns, List<Object> rows) {
		return new Reply(200, map("kind", "fusiontables#sqlresponse", "columns", columns, "rows", rows));
	}

	private static Reply error(int status, String message) {
		return new Reply(status, map("error", map("code", status, "message", message)));
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}
}
