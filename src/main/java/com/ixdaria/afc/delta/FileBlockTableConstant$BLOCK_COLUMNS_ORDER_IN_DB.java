/*
 * Defines the blockFile table's columns as one ordered list: the declaration order of the
 * constants is both the column order in the CREATE TABLE statement and the parameter order used
 * when a row is copied. Each constant carries its column name, a type code that picks the JDBC
 * getter and setter, and the SQL type text for table creation. setPreparedStatementInsertBlockFile
 * walks all nine constants, reads each value by name from a ResultSet and binds it at positions 1
 * to 9, so the statement must list the columns in this same order.
 */
package com.ixdaria.afc.delta;

import com.ixdaria.afc.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public enum FileBlockTableConstant$BLOCK_COLUMNS_ORDER_IN_DB {

	/**
	 * Reordering, adding or removing constants shifts every bind position and every
	 * getMergedColOrdinalForResultSet value, and changes the column order of newly created tables.
	 */
	ID( "id", 1, "INTEGER PRIMARY KEY AUTOINCREMENT" ), BACKUP_BY_JOB( "backup_by_job", 2, "INTEGER NOT NULL" ), BLOCK_SEQ( "block_seq", 1, "INTEGER NOT NULL" ),

	CHUNK_NO( "chunk_no", 1, "INTEGER NOT NULL" ), BLOCK_ENCRYPT( "block_encrypt", 5, "INTEGER NOT NULL" ), DEST_ID( "dest_id", 2, "INTEGER NOT NULL" ),

	FILE_SIZE( "file_size", 2, "INTEGER NOT NULL" ), ORIGINAL_FILE_SIZE( "original_file_size", 2, "INTEGER NOT NULL" ),

	SHARED_BLOCK( "shared_block", 5, "INTEGER NOT NULL" );

	private final String sColumnName;

	/**
	 * Type code read by setPreparedStatement; it can differ from the SQL text, e.g. BLOCK_ENCRYPT
	 * uses 5 (boolean) on an INTEGER column.
	 */
	private final int iType;

	private final String sCreateTableType;

	private FileBlockTableConstant$BLOCK_COLUMNS_ORDER_IN_DB( String sColumnName, int dtype, String sCreateTableType )
	{
		this.sColumnName = sColumnName;
		this.iType = dtype;
		this.sCreateTableType = sCreateTableType;

	}

	public String getColumnName()
	{
		return sColumnName;

	}

	public String getColumnNameWithSQLType()
	{
		return ( sColumnName + " " + sCreateTableType );

	}

	public int getType()
	{
		return iType;

	}

	/**
	 * One-based as JDBC columns are, so ID gives 1 and SHARED_BLOCK gives 9; it matches only a
	 * result set that lists the columns in this enum's order.
	 */
	public int getMergedColOrdinalForResultSet()
	{
		return this.ordinal() + 1;

	}

	/**
	 * Copies this column's value from the result set into the statement at the given position.
	 * Type codes: 0 bytes, 1 int, 2 long, 3 short, 4 string, 5 boolean.
	 * 
	 * @throws SQLException
	 */
	public PreparedStatement setPreparedStatement( PreparedStatement ps, ResultSet rs, int seqNo ) throws SQLException
	{
		// Values are read by column name, not position, so rs may hold the columns in any order; a
		// code outside 0 to 5 binds nothing and the parameter stays unset.
		if( this.iType == 0 )
		{
			ps.setBytes( seqNo, rs.getBytes( sColumnName ) );
		}
		else if( this.iType == 1 )
		{
			ps.setInt( seqNo , rs.getInt( sColumnName ) );

		}
		else if( this.iType == 2 )
		{
			ps.setLong( seqNo , rs.getLong( sColumnName ) );

		}
		else if( this.iType == 3 )
		{
			ps.setShort( seqNo , rs.getShort( sColumnName ) );

		}
		else if( this.iType == 4 )
		{
			ps.setString( seqNo , rs.getString( sColumnName ) );

		}
		else if( this.iType == 5 )
		{
			ps.setBoolean( seqNo , rs.getBoolean( sColumnName ) );

		}
		return ps;

	}

	public static String[] getColumnNames()
	{
		FileBlockTableConstant$BLOCK_COLUMNS_ORDER_IN_DB[] colNames = FileBlockTableConstant$BLOCK_COLUMNS_ORDER_IN_DB.values();
		String[] name = new String[ colNames.length ];
		for( int k = 0; k < name.length; k++ )
		{
			name[ k ] = colNames[ k ].getColumnName();

		}
		return name;

	}

	public static String[] getColumnNamesWithSQLType()
	{
		FileBlockTableConstant$BLOCK_COLUMNS_ORDER_IN_DB[] colNames = FileBlockTableConstant$BLOCK_COLUMNS_ORDER_IN_DB.values();
		String[] name = new String[ colNames.length ];
		for( int k = 0; k < name.length; k++ )
		{
			name[ k ] = colNames[ k ].getColumnNameWithSQLType();

		}
		return name;

	}

	/**
	 * Builds "CREATE TABLE IF NOT EXISTS blockFile (id INTEGER PRIMARY KEY AUTOINCREMENT,
	 * backup_by_job INTEGER NOT NULL, ...); " with a trailing space; IF NOT EXISTS leaves an
	 * existing table untouched on repeat calls.
	 */
	public static String getCreateBlockTableSQL()
	{
		String sql = ( "CREATE TABLE IF NOT EXISTS blockFile (" + StringUtil.join( ( Object[] ) getColumnNamesWithSQLType(), ", " ) );
		sql += ( "); " );
		return sql;

	}

	/**
	 * Joins all nine names with commas and no spaces, giving id,backup_by_job,block_seq and so on
	 * through shared_block.
	 */
	public static String getMergedColNames()
	{
		String[] selectedColName = getColumnNames();
		return ( StringUtil.joinRange( selectedColName, ",", 0, selectedColName.length ) );

	}

	/**
	 * Binds every column at colPos from 1, id included, so the copied row keeps the id it had in
	 * rs.
	 */
	public static PreparedStatement setPreparedStatementInsertBlockFile( PreparedStatement ps, ResultSet rs ) throws SQLException
	{
		int colPos = 1;
		FileBlockTableConstant$BLOCK_COLUMNS_ORDER_IN_DB[] orderOfColumn = FileBlockTableConstant$BLOCK_COLUMNS_ORDER_IN_DB.values();
		for( FileBlockTableConstant$BLOCK_COLUMNS_ORDER_IN_DB s : orderOfColumn )
		{
			ps = s.setPreparedStatement( ps, rs, colPos );
			colPos += 1;

		}
		return ps;

	}

}
