/*
 * Stand-in for the Fusion Tables REST service (v1 "tables" and "query?sql="): a loopback HTTP
 * server keeping tables in memory. It lists, describes and deletes tables and runs SHOW TABLES,
 * CREATE TABLE, INSERT and SELECT of named columns. It answers only requests whose Authorization
 * header carries an access token that the sign-in stand-in issued (as "Bearer" or the older
 * "OAuth" scheme that the client library sends). A missing or unknown token gets 403, not 401,
 * because on 401 the client library would try to refresh the token at the real sign-in service.
 */
package com.appspot.dranoto.standins;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FusionTablesStandIn {
	private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final Pattern SHOW = Pattern.compile("SHOW\\s+TABLES", FLAGS);
	private static final Pattern CREATE = Pattern.compile("CREATE\\s+TABLE\\s+('(?:[^']|'')*'|\\S+)\\s*\\((.*)\\)", FLAGS);
	private static final Pattern INSERT = Pattern.compile("INSERT\\s+INTO\\s+(\\S+)\\s*\\((.*?)\\)\\s*VALUES\\s*\\((.*)\\)\\s*;?", FLAGS);
	private static final Pattern SELECT = Pattern.compile("SELECT\\s+(.+?)\\s+FROM\\s+(\\S+)", FLAGS);

	private final SignInStandIn mSignIn;
	private final Map<String, Table> mTables = new LinkedHashMap<String, Table>();
	private int mLastId = 0;
	private HttpServer mServer;

	private static class Table {
		String name;
		List<String> columns = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		List<List<String>> rows = new ArrayList<List<String>>();
	}

	/** An answer: HTTP status and the JSON body (null for none). */
	private static class Answer {
		final int status;
		final Object body;

		Answer(int status, Object body) {
			this.status = status;
			this.body = body;
		}
	}

	public FusionTablesStandIn(SignInStandIn signIn) {
		mSignIn = signIn;
	}

	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Answer answer;
				try {
					answer = answer(exchange);
				} catch (RuntimeException e) {
					answer = error(400, "Bad request: " + e.getMessage());
				}
				OutputStream out = exchange.getResponseBody();
				if (answer.body == null) {
					exchange.sendResponseHeaders(answer.status, -1);
				} else {
					byte[] body = new Gson().toJson(answer.body).getBytes("UTF-8");
					exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
					exchange.sendResponseHeaders(answer.status, body.length);
					out.write(body);
				}
				out.close();
			}
		};
		mServer.createContext("/tables", handler);
		mServer.createContext("/query", handler);
		mServer.start();
	}

	/** The service's base address; the tables are under /tables, queries under /query?sql=. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private synchronized Answer answer(HttpExchange exchange) throws IOException {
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
			return new Answer(200, map("kind", "fusiontables#tableList", "items", items));
		}
		String id = path.startsWith("/tables/") ? path.substring(8) : "";
		if (!mTables.containsKey(id)) return error(404, "Table not found: " + id);
		if (method.equals("GET")) return new Answer(200, describe(id));
		if (method.equals("DELETE")) {
			mTables.remove(id);
			return new Answer(204, null);
		}
		return error(405, "Method not allowed");
	}

	private Answer query(String sql) {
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
		if ((m = SELECT.matcher(sql)).matches()) {
			Table table = mTables.get(m.group(2));
			if (table == null) return error(404, "Table not found: " + m.group(2));
			List<String> names = new ArrayList<String>();
			List<Integer> indexes = new ArrayList<Integer>();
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
		if (query == null) return null;
		for (String param : query.split("&")) {
			if (param.startsWith("sql=")) return URLDecoder.decode(param.substring(4), "UTF-8");
		}
		return null;
	}

	private static Answer result(List<String> columns, List<Object> rows) {
		return new Answer(200, map("kind", "fusiontables#sqlresponse", "columns", columns, "rows", rows));
	}

	private static Answer error(int status, String message) {
		return new Answer(status, map("error", map("code", status, "message", message)));
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}
}
