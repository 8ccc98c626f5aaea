/*
 * Runs SQL directly against a DataSource. Each method without a Connection parameter opens a
 * connection for that one call, closes it afterwards and delegates to the overload taking a
 * Connection; that overload leaves the caller's connection open so it can run inside the caller's
 * transaction. Inserts build a parameterized INSERT from a DataStoreRow, bind each value by its
 * column type and return the generated key. Updates and deletes are classified by regex before
 * they run. When auditing is enabled, both inserts and updates write an audit row on the same
 * connection, and select results become DbRowDTO rows with shared column descriptions.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore.service;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.audit.DataStoreAuditContext;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreRow;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DataStoreValue;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DbColumnDescriptionDTO;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.DbRowDTO;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.enums.DataStoreAction;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.exception.InvalidDateFormatException;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.util.DataStoreUtils;
import com.dorsadex.utils.database.DoubleQuotesQuotingStrategy;
import com.dorsadex.utils.database.QuotingStrategy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Implementation which connects directly to database
 */
public class DatabaseDataStoreService implements IDatabaseDataStoreService {

	/**
	 * Filled by generateInsertRowQuery with the table name, the quoted column list and the ?
	 * placeholder list, in that order.
	 */
	private static final String INSERT_ROW = "INSERT INTO %s (%s) VALUES (%s) ";
	/**
	 * The flags make the match case-insensitive and let . cross line breaks. Because matches()
	 * needs the whole query to fit, leading whitespace and a multi-line body are accepted: "\n
	 * SELECT * ..." counts as a select.
	 */
	private static final String SELECT_QUERY_PATTERN = "(?is)^\\s*select.*";
	private static final String UPDATE_QUERY_PATTERN = "(?is)^\\s*update.*";
	private static final String DELETE_QUERY_PATTERN = "(?is)^\\s*delete.*";

	private final DataSource dataSource;
	/**
	 * Resolved lazily from the database product name by getQuotingStrategy.
	 */
	private QuotingStrategy quotingStrategy;

	public DatabaseDataStoreService(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public List<DbRowDTO> executeSelectQuery(int maxRows, String query) throws SQLException {
		try (Connection connection = getConnection()) {
			return executeSelectQuery(maxRows, query, connection);
		}
	}

	@Override
	public List<DbRowDTO> executeSelectQuery(int maxRows, String query, Connection connection) throws SQLException {
		List<DbRowDTO> resultData = new ArrayList<DbRowDTO>();
		try (Statement statement = connection.createStatement()) {
			// Zero or a negative maxRows leaves the driver's row limit untouched.
			if (maxRows > 0) {
				statement.setMaxRows(maxRows);
			}
			
			boolean result = statement.execute(query);
			// execute returns false when the statement yields an update count instead of rows; the
			// list then stays empty.
			if (result) {
				try (ResultSet resultSet = statement.getResultSet()) {
					resultData = extractResult(resultSet);
				}
			}
		}
		return resultData;
	}

	@Override
	public boolean executeQuery(String query) throws SQLException {
		try (Connection connection = getConnection()) {
			return executeQuery(query, connection);
		}
	}

	@Override
	public boolean executeQuery(String query, Connection connection) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(query);
		}
		// Any failure surfaces as an SQLException, so the method returns true whenever it returns
		// at all.
		return true;
	}

	@Override
	public int executeUpdateQuery(String query, String dataStoreName, DataStoreAuditContext auditContext) throws SQLException {
		try (Connection connection = getConnection()) {
			return executeUpdateQuery(query, dataStoreName, connection, auditContext);
		}
	}

	@Override
	public int executeUpdateQuery(String query, String dataStoreName, Connection connection, DataStoreAuditContext auditContext)
			throws SQLException {
		try (Statement statement = connection.createStatement()) {
			// The query type is checked before the statement runs; the audit record is written
			// after the update so it can hold the real count of affected rows.
			DataStoreAction action = detectActionType(query);
			int modifiedRows = statement.executeUpdate(query);
			createAuditRecord(connection, dataStoreName, action, modifiedRows, auditContext);
			return modifiedRows;
		}
	}



	@Override
	public Long insertRow(String dataStoreName, DataStoreRow row, DataStoreAuditContext auditContext) throws SQLException,
			ParseException {
		try (Connection connection = getConnection()) {
			return insertRow(dataStoreName, row, connection, auditContext);
		}

	}

	@Override
	public Long insertRow(String dataStoreName, DataStoreRow row, Connection connection, DataStoreAuditContext auditContext)
			throws SQLException, ParseException {
		final String query = generateInsertRowQuery(dataStoreName, row);
		// The column list and the ? placeholders come from the same values list, so parameter i
		// binds the i-th column.
		try (PreparedStatement statement = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			mapParams(statement, row);
			statement.executeUpdate();
			// The audit record is written once the insert succeeded, with a count of 1, on the
			// same connection.
			createAuditRecord(connection, dataStoreName, DataStoreAction.INSERT_ROW, auditContext);
			try (ResultSet resultSet = statement.getGeneratedKeys()) {
				// The generated key is read from the first column as a long. With no key row the
				// method returns null, which the insert plugin turns into an error.
				if (resultSet != null && resultSet.next()) {
					return resultSet.getLong(1);
				}
			}
		}
		return null;
	}

	@Override
	public boolean isSelectQuery(String query) {
		return query.matches(SELECT_QUERY_PATTERN);
	}

	@Override
	public boolean isUpdateQuery(String query) {
		return query.matches(UPDATE_QUERY_PATTERN);
	}

	@Override
	public boolean isDeleteQuery(String query) {
		return query.matches(DELETE_QUERY_PATTERN);
	}

	@Override
	public QuotingStrategy getQuotingStrategy() {
		// The strategy is cached after the first successful lookup. If the lookup fails, a
		// double-quote strategy is returned without being cached, so the next call tries again.
		if (quotingStrategy == null) {
			try (Connection connection = getConnection()) {
				quotingStrategy = QuotingStrategy.getInstance(connection.getMetaData().getDatabaseProductName());
			} catch (SQLException ex) {
				return new DoubleQuotesQuotingStrategy();
			}
		}
		return quotingStrategy;
	}

	protected void createAuditRecord(Connection connection, String dataStoreName, DataStoreAction action, int modifiedRows, DataStoreAuditContext auditContext)
			throws SQLException {
		// With auditing disabled nothing is written. auditContext must not be null, because its
		// flag is read first.
		if (!auditContext.isAuditEnabled()) {
			return;
		}
		final String query = "INSERT INTO data_store_audit(data_store_name,action,modified_rows,user_name,modification_date,comment) VALUES (?, ?, ?, ?, ?, ?)";
		try (PreparedStatement statement = connection.prepareStatement(query)) {
			statement.setString(1, dataStoreName);
			statement.setString(2, action.name());
			statement.setInt(3, modifiedRows);
			statement.setString(4, auditContext.getUserName());
			// The modification date is the JVM clock at the time of the call.
			statement.setTimestamp(5, new Timestamp(new Date().getTime()));
			statement.setString(6, auditContext.getComment());
			statement.executeUpdate();
		}

	}

	private void createAuditRecord(Connection connection, String dataStoreName, DataStoreAction action, DataStoreAuditContext auditContext)
			throws SQLException {
		createAuditRecord(connection, dataStoreName, action, 1, auditContext);
	}

	private void mapParams(PreparedStatement ps, DataStoreRow row) throws SQLException, ParseException {
		int i = 0;
		final List<DataStoreValue> values = row.getValues();
		for (DataStoreValue dataStoreValue : values) {
			// The counter is incremented before use, so JDBC parameters are numbered from 1.
			i++;
			Object value = dataStoreValue.getValue();
			String format = dataStoreValue.getFormat();
			// Switching on a null column type throws NullPointerException; the insert plugin fills
			// missing types with TEXT beforehand.
			switch (dataStoreValue.getColumnType()) {
			case TIMESTAMP:
				setTimestampValue(ps, i, value, format);
				break;
			case TEXT:
				// TEXT and every unlisted type are bound as String, so the value must be a String
				// or null.
				ps.setNString(i, (String) value);
				break;
			case DATE:
				setDateValue(ps, i, value, format);
				break;
			case INTEGER:
				setIntegerValue(ps, i, value);
				break;
			default:
				ps.setNString(i, (String) value);
				break;
			}
		}
	}

	private void setTimestampValue(PreparedStatement ps, int i, Object value, String format) throws SQLException,
			ParseException {
		if (value instanceof Date) {
			ps.setTimestamp(i, new Timestamp(((Date) value).getTime()));
		} else if (value instanceof String && StringUtils.isNotBlank(format)) {
			ps.setTimestamp(
					i,
					new Timestamp(DateUtils.parseDate((String) value, new String[] { format }).getTime()));
		} else {
			throw new InvalidDateFormatException("Can't parse Timestamp. Please provide correct format or data type");
		}
	}

	private void setDateValue(PreparedStatement ps, int i, Object value, String format) throws SQLException,
			ParseException {
		// Follows the same rules as setTimestampValue, but binds a java.sql.Date built from the
		// same millisecond value.
		if (value instanceof Date) {
			ps.setDate(i, new java.sql.Date(((Date) value).getTime()));
		} else if (value instanceof String && StringUtils.isNotBlank(format)) {
			ps.setDate(
					i,
					new java.sql.Date(DateUtils.parseDate(((String) value), new String[] { format }).getTime()));
		} else {
			throw new InvalidDateFormatException("Can't parse Date. Please provide correct format or data type");
		}
	}

	private void setIntegerValue(PreparedStatement ps, int i, Object value)
			throws SQLException {
		// Gson reads JSON numbers as Double, so the fraction is cut off: 3.9 becomes 3. Null is
		// stored as NULL.
		if (value instanceof Double) {
			ps.setInt(i, ((Double) value).intValue());
		} else if (value instanceof String) {
			// Text must be a plain integer: "42" binds 42, while "4.2" throws
			// NumberFormatException.
			ps.setInt(i, Integer.parseInt((value).toString()));
		} else if (value instanceof Integer) {
			ps.setInt(i, (Integer)value);
		} else if (value instanceof Long) {
			// Long values keep their full range because they are bound through setLong.
			ps.setLong(i, (Long) value);
		} else if (value == null) {
			ps.setNull(i, Types.INTEGER);
		}
	}

	private List<DbRowDTO> extractResult(final ResultSet resultSet) throws SQLException {
		// A null result set gives an empty list.
		if (resultSet == null) {
			return new ArrayList<DbRowDTO>();
		}

		// Column descriptions are read once and shared by every row built from this result set.
		final DbColumnDescriptionDTO[] columnDescriptions = getColumnsDescription(resultSet);
		final List<DbRowDTO> rows = new ArrayList<DbRowDTO>();

		while (resultSet.next()) {
			final Object[] rowData = getRowData(resultSet, columnDescriptions);
			rows.add(new DbRowDTO(columnDescriptions, rowData));
		}

		return rows;
	}

	private DbColumnDescriptionDTO[] getColumnsDescription(final ResultSet resultSet) throws SQLException {
		final ResultSetMetaData metadata = resultSet.getMetaData();
		final int columnCount = metadata.getColumnCount();
		final DbColumnDescriptionDTO[] colDescs = new DbColumnDescriptionDTO[columnCount];
		for (int i = 1; i <= columnCount; i++) {
			// The label is used, so an alias in the select list becomes the column name. JDBC
			// columns count from 1, while the array starts at 0.
			String colName = metadata.getColumnLabel(i);
			int colType = metadata.getColumnType(i);
			colDescs[i - 1] = new DbColumnDescriptionDTO(colName, colType);
		}
		return colDescs;
	}

	private Object[] getRowData(final ResultSet resultSet, final DbColumnDescriptionDTO[] colDescs) throws SQLException {
		final int columnCount = resultSet.getMetaData().getColumnCount();
		final Object[] rowData = new Object[columnCount];
		for (int i = 0; i < columnCount; i++) {
			switch (colDescs[i].getType()) {
			case Types.NVARCHAR:
				rowData[i] = resultSet.getNString(i + 1);
				break;
			case Types.INTEGER:
			case Types.TINYINT:
			case Types.SMALLINT:
				// getInt returns 0 for SQL NULL, and getDouble below returns 0.0, so null numbers
				// come back as zero.
				rowData[i] = resultSet.getInt(i + 1);
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.REAL:
			case Types.DOUBLE:
				rowData[i] = resultSet.getDouble(i + 1);
				break;
			case Types.FLOAT:
				// JDBC FLOAT is double precision.
				rowData[i] = resultSet.getDouble(i + 1);
				break;
			case Types.BLOB:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				rowData[i] = resultSet.getBytes(i + 1);
				break;
			case Types.DATE:
				rowData[i] = resultSet.getDate(i + 1);
				break;
			case Types.TIMESTAMP:
				rowData[i] = resultSet.getTimestamp(i + 1);
				break;
			default:
				// Types not listed, such as VARCHAR or CHAR, are read as strings.
				rowData[i] = resultSet.getString(i + 1);
				break;
			}
		}
		return rowData;
	}

	private String generateInsertRowQuery(String dataStoreName, DataStoreRow row) {
		// column names are quoted identifiers, so embedded double quotes are doubled
		List<String> headers = new ArrayList<>();
		for (String columnName : row.getColumnNames()) {
			headers.add(StringUtils.replace(columnName, "\"", "\"\""));
		}
		// Columns name and price give "name", "price", and two values give ?, ?. The query is then
		// INSERT INTO <table> ("name", "price") VALUES (?, ?), with the table name taken from
		// DataStoreUtils.
		String headersStr = "\"" + StringUtils.join(headers, "\", \"") + "\"";
		String rowParams = StringUtils.repeat("?", ", ", row.getValues().size());
		return String.format(INSERT_ROW, DataStoreUtils.getDataStoreTableName(dataStoreName), headersStr, rowParams);
	}

	private Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	private DataStoreAction detectActionType(String query) {
		DataStoreAction action;
		// Delete is checked first; any query that is neither delete nor update is rejected before
		// it runs.
		if (isDeleteQuery(query)) {
			action = DataStoreAction.DELETE_ROW;
		} else if (isUpdateQuery(query)) {
			action = DataStoreAction.MODIFY_ROW;
		} else {
			// The message shows at most 30 characters of the query.
			throw new IllegalArgumentException("Query type is not update/delete "
					+ StringUtils.abbreviate(query, 30));
		}
		return action;
	}
}
