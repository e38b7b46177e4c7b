/*
 * Defines the wholeFileData table's ten columns in declaration order and uses that order both to
 * create the table and to copy a row from a ResultSet into a PreparedStatement. Each constant
 * carries its column name, a type code selecting the JDBC getter and setter, and the SQL type text
 * for CREATE TABLE. The columns are those of the chunk table without its type column, and the
 * table links to blockFile through block_id. setPreparedStatementInsertWholeFileData binds all ten
 * values, read by name, at positions 1 to 10.
 */
package com.ixdaria.afc.delta;

import com.ixdaria.afc.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public enum FileBlockTableConstant$WHOLE_FILE_DATA_COLUMNS_ORDER_IN_DB {

	/**
	 * Lacking the chunk table's type column, every position from RAW_CHECKSUM onward is one lower
	 * than in the chunk enum; moving a constant shifts all later bind positions.
	 */
	ID( "id", 1, "INTEGER PRIMARY KEY AUTOINCREMENT" ), OFFSET( "offset", 1, "INTEGER NOT NULL" ),

	LENGTH( "length", 1, "INTEGER NOT NULL" ), ORIGINAL_LENGTH( "original_length", 1, "INTEGER NOT NULL" ),

	CRYPTO( "crypto", 2, "INTEGER NOT NULL" ),

	RAW_CHECKSUM("raw_checksum", 0, "BLOB NOT NULL"),
	
	RAW_CHECKSUM_TYPE("raw_checksum_type", 1, "INTEGER NOT NULL"),
	
	CHECKSUM("checksum", 0, "BLOB NOT NULL"),
	
	CHECKSUM_TYPE("checksum_type", 1, "INTEGER NOT NULL"),

	BLOCK_ID( "block_id", 2, "INTEGER NOT NULL" );

	private final String sColumnName;

	/**
	 * CRYPTO and BLOCK_ID use code 2 (long) on INTEGER columns, and the two BLOB columns use 0
	 * (bytes).
	 */
	private final int iType;

	private final String sCreateTableType;

	private FileBlockTableConstant$WHOLE_FILE_DATA_COLUMNS_ORDER_IN_DB( String sColumnName, int dtype, String sCreateTableType )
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

	// Type codes: 0 bytes, 1 int, 2 long, 3 short, 4 string, 5 boolean
	public PreparedStatement setPreparedStatement( PreparedStatement ps, ResultSet rs, int seqNo ) throws SQLException
	{
		// Reads by column name, so the column order of rs does not matter; a code outside 0 to 5
		// leaves the parameter unset, and JDBC getInt and getLong return 0 for SQL NULL.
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
		FileBlockTableConstant$WHOLE_FILE_DATA_COLUMNS_ORDER_IN_DB[] colNames = FileBlockTableConstant$WHOLE_FILE_DATA_COLUMNS_ORDER_IN_DB.values();
		String[] name = new String[ colNames.length ];
		for( int k = 0; k < name.length; k++ )
		{
			name[ k ] = colNames[ k ].getColumnName();

		}
		return name;

	}

	public static String[] getColumnNamesWithSQLType()
	{
		FileBlockTableConstant$WHOLE_FILE_DATA_COLUMNS_ORDER_IN_DB[] colNames = FileBlockTableConstant$WHOLE_FILE_DATA_COLUMNS_ORDER_IN_DB.values();
		String[] name = new String[ colNames.length ];
		for( int k = 0; k < name.length; k++ )
		{
			name[ k ] = colNames[ k ].getColumnNameWithSQLType();

		}
		return name;

	}

	/**
	 * Ends the statement with ");" and no trailing space; the FOREIGN KEY clause prints the enum
	 * constants by their names BLOCK_ID and ID, which differ from the column names only in letter
	 * case.
	 */
	public static String getCreateWholeFileDataTableSQL()
	{
		String sql = ( "CREATE TABLE IF NOT EXISTS wholeFileData (" + StringUtil.join( ( Object[] ) getColumnNamesWithSQLType(), ", " ) );
		sql += ( ", FOREIGN KEY (" + BLOCK_ID + ") REFERENCES " + "blockFile" + "(" + FileBlockTableConstant$BLOCK_COLUMNS_ORDER_IN_DB.ID + ")" );
		sql += ( ");" );
		return sql;

	}

	/**
	 * Joins the names from index startPos to the end with commas; startPos 1 drops id and gives
	 * offset,length and so on through block_id, while 0 keeps all ten.
	 */
	public static String getMergedColNames( int startPos )
	{
		String[] selectedColName = getColumnNames();
		return ( StringUtil.joinRange( selectedColName, ",", startPos, selectedColName.length ) );

	}

	/**
	 * Binds the columns at positions 1 to 10 in declaration order, id included, so the INSERT text
	 * must list all ten columns in this order and the copied row keeps its source id.
	 */
	public static PreparedStatement setPreparedStatementInsertWholeFileData( PreparedStatement ps, ResultSet rs ) throws SQLException
	{
		int colPos = 1;
		FileBlockTableConstant$WHOLE_FILE_DATA_COLUMNS_ORDER_IN_DB[] orderOfColumn = FileBlockTableConstant$WHOLE_FILE_DATA_COLUMNS_ORDER_IN_DB.values();
		for( FileBlockTableConstant$WHOLE_FILE_DATA_COLUMNS_ORDER_IN_DB s : orderOfColumn )
		{
			ps = s.setPreparedStatement( ps, rs, colPos );
			colPos += 1;

		}
		return ps;

	}

}
