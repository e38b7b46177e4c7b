/*
 * Holds the delta package's shared settings and checksum helpers: debug switches read from system
 * properties when the interface is first initialised, buffer and block size tables, size ranges
 * for content-defined chunking, and ChunkChecksum. ChunkChecksum computes, compares and validates
 * a chunk's checksum under one of the ChecksumTypes. Each type's byte id and fixed length let a
 * stored checksum be rebuilt with the byte constructor and then checked with isValid. Implementing
 * the interface, as DeltaFileMerger does, brings these constants into scope.
 */
package com.ixdaria.afc.delta;

import com.ixdaria.afc.util.ByteConverter;
import com.ixdaria.afc.util.XXH3Digest;
import com.ixdaria.obcs.GlobalConfig;

import java.util.Arrays;
import java.util.zip.CRC32;

import org.bouncycastle.crypto.digests.MD5Digest;

public interface DeltaConstants
{
	/**
	 * Read once, when the interface is initialised; only the text "true", in any letter case,
	 * turns it on, and DEBUG also switches on INFO and BUILDER_COMPARE below.
	 */
	public static final boolean DEBUG = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.afc.delta.debug" ) );

	public static final boolean INFO = DEBUG || "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.afc.delta.info" ) );

	public static final boolean BUILDER_COMPARE = DEBUG || "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.afc.delta.builder.compare" ) );

	/**
	 * For internal testing purpose only!!!
	 */
	public static final boolean THROW_EOF_SIZE_INCORRECT = "true".equalsIgnoreCase( System.getProperty( "internal.afc.delta.throwEOFSizeIncorrectExpt" ) );

	/**
	 * 524288 bytes when GlobalConfig.USE_LARGE_BUFFER is set, otherwise 32768.
	 */
	public static final int BUFFER_SIZE = GlobalConfig.USE_LARGE_BUFFER ? 512 * 1024 : 32 * 1024;

	/**
	 * Twelve entries: after the leading -1, sizes double from 1024 to 524288 bytes, then jump to
	 * 8388608.
	 */
	public static final int[] BLOCK_SIZES = { -1, 1024, 2048, 4096, 8 * 1024, 16 * 1024, 32 * 1024, 64 * 1024, 128 * 1024, 256 * 1024, 512 * 1024, 8 * 1024 * 1024 };

	/**
	 * After the leading -1 come 8, 16 and 32 MiB, that is 8388608, 16777216 and 33554432 bytes.
	 */
	public static final int[] SIZE_LIMITS = { -1, 8 * 1024 * 1024, 16 * 1024 * 1024, 32 * 1024 * 1024 };

	/**
	 * Size ranges for content-defined chunking. Every size is a power of two of the given bit size.
	 */
	public enum CDCRange
	{
		// MinBitSize, ExpectedBitSize, MaxBitSize, NormalizationBitSize
		RANGE_256K_1024K( 18, 19, 20, 2 ),
		RANGE_512K_2048K( 19, 20, 21, 2 ),
		RANGE_1024K_4096K( 20, 21, 22, 2 ),
		;

		int iMinBitSize;
		int iExpectedBitSize;
		int iMaxBitSize;

		int iMinSize;
		int iExpectedSize;
		int iMaxSize;
		int iNormalizationLevel;

		/**
		 * Each size is 1 shifted left by its bit size, so RANGE_256K_1024K gets 262144, 524288 and
		 * 1048576 bytes and a normalization level of 1 << 2 = 4; the normalization bit size itself
		 * is not kept.
		 */
		CDCRange( int iMinBitSize, int iExpectedBitSize, int iMaxBitSize, int iNormalizationBitSize )
		{
			this.iMinBitSize = iMinBitSize;
			this.iExpectedBitSize = iExpectedBitSize;
			this.iMaxBitSize = iMaxBitSize;
			this.iMinSize = 1 << iMinBitSize;
			this.iExpectedSize = 1 << iExpectedBitSize;
			this.iMaxSize = 1 << iMaxBitSize;
			this.iNormalizationLevel = 1 << iNormalizationBitSize;

		}

		/**
		 * Matches by exact minimum size, so 524288 returns RANGE_512K_2048K and 300000 returns
		 * null; -1 also selects RANGE_512K_2048K.
		 */
		public static CDCRange getCDCRangeUsingMinSize( int iMinSize )
		{
			if ( RANGE_256K_1024K.iMinSize == iMinSize )
			{
				return CDCRange.RANGE_256K_1024K;
			}
			else if ( RANGE_512K_2048K.iMinSize == iMinSize || -1 == iMinSize )
			{
				return CDCRange.RANGE_512K_2048K;
			}
			else if ( RANGE_1024K_4096K.iMinSize == iMinSize )
			{
				return CDCRange.RANGE_1024K_4096K;
			}
			else
			{
				return null;
			}

		}

		public int getMinSize()
		{
			return iMinSize;
		}

		public int getExpectedSize()
		{
			return iExpectedSize;
		}

		public int getMaxSize()
		{
			return iMaxSize;
		}

		public int getMinBitSize()
		{
			return iMinBitSize;
		}

		public int getExpectedBitSize()
		{
			return iExpectedBitSize;
		}

		public int getMaxBitSize()
		{
			return iMaxBitSize;
		}

		/**
		 * Returns 4 for all three ranges, since each is built with normalization bit size 2.
		 */
		public int getNormalizationLevel()
		{
			return iNormalizationLevel;
		}
	}

	/**
	 * Checksum bytes tagged with the algorithm that made them; both fields are public and can be
	 * reassigned.
	 */
	public static class ChunkChecksum
	{
	    /**
	     * One shared DUMMY instance holding an empty array, returned by getEmpty.
	     */
	    public static final ChunkChecksum EMPTY = new ChunkChecksum( new byte[ 0 ], ChecksumTypes.DUMMY );

	    public byte[] checksum = null;
    
	    public ChecksumTypes type;

	    /**
	     * Resolves the stored id through ChecksumTypes.getInstance, which throws
	     * IllegalArgumentException for an id that no type has.
	     */
	    public ChunkChecksum( byte[] abChecksum, byte bType )
	    {
	        this( abChecksum, ChecksumTypes.getInstance( bType ) );
	    }

	    /**
	     * A null array is accepted only with DUMMY and becomes an empty array; any other array is
	     * kept as passed, not copied, so later writes to it change this checksum.
	     */
	    public ChunkChecksum( byte[] abChecksum, ChecksumTypes type )
	    {
	        if( abChecksum == null )
	        {
	            if( ChecksumTypes.DUMMY != type )
	            {
	                throw new IllegalArgumentException( "[ChunkChecksum] abChecksum cannot be null" );
	            }

	            abChecksum = new byte[ 0 ];
	        }

	        this.checksum = abChecksum;
	        this.type = type;
	    }

	    public byte[] getChecksum()
	    {
	        return checksum;
	    }

	    public ChecksumTypes getType()
	    {
	        return type;
	    }

	    /**
	     * Valid only when the byte count equals the type's fixed size, e.g. 16 for MD5 or 0 for
	     * DUMMY; a mismatch also prints a line to standard output.
	     */
	    public boolean isValid()
	    {
	        int iSize = checksum.length;
	        int iExpectedSize = type.getSizeInBytes();

	        if( iSize == iExpectedSize )
	        {
	            return true;
	        }
	        else
	        {
	            System.out.println( "[ChunkChecksum] abChecksum of size \"" + iSize + "\" doesn't match with checksum type \"" + type + "\" of size \"" + iExpectedSize + "\"" );
	            return false;
	        }
	    }

	    public static ChunkChecksum getEmpty()
	    {
	        return EMPTY;
	    }

	    /**
	     * A longer array keeps only its last 4 bytes, e.g. an 8-byte array gives bytes 4 to 7; an
	     * array shorter than 4 gives a negative start, which Arrays.copyOfRange rejects by
	     * throwing.
	     */
	    public static ChunkChecksum fromCrc32Bytes( byte[] abCrc32 )
	    {
	        // CRC32 is kept at its last 4 bytes
	        byte[] abRealCrc32 = abCrc32;
	        int iSize = abCrc32.length;
	        if( iSize != 4 )
	        {
	            abRealCrc32 = Arrays.copyOfRange( abCrc32, iSize - 4, iSize );
	        }

	        return new ChunkChecksum( abRealCrc32, ChecksumTypes.CRC32 );
	    }

	    /**
	     * Compute the checksum of the data
	     */
	    public static ChunkChecksum compute( byte[] abData, int iStartPosition, int iAmount, ChecksumTypes type )
	    {
	        byte[] abChecksum = null;
	        // Only abData from iStartPosition for iAmount bytes is hashed; DUMMY yields an empty
	        // array without reading the data.
	        if( type.isDummy() )
	        {
	            abChecksum = new byte[ 0 ];
	        }
	        else if( ChecksumTypes.XXH3_64 == type )
	        {
	            abChecksum = XXH3Digest.digest64( abData, iStartPosition, iAmount );
	        }
	        else if( ChecksumTypes.XXH3_128 == type )
	        {
	            abChecksum = XXH3Digest.digest128( abData, iStartPosition, iAmount );
	        }
	        else if( ChecksumTypes.MD5 == type )
	        {
	            // MD5 fills 16 bytes, matching the size ChecksumTypes.MD5 declares, so isValid
	            // accepts the result.
	            abChecksum = new byte[ 16 ];
	            MD5Digest checksum = new MD5Digest();
	            checksum.update( abData, iStartPosition, iAmount );
	            checksum.doFinal( abChecksum, 0 );
	        }
	        else if( ChecksumTypes.CRC32 == type )
	        {
	            CRC32 crc32 = new CRC32();
	            crc32.update( abData, iStartPosition, iAmount );
	            // getValue returns the 32-bit CRC in a long; the cast keeps its low 32 bits for
	            // ByteConverter.toBytes.
	            int iCrc32 = ( int ) crc32.getValue();
	            abChecksum = ByteConverter.toBytes( iCrc32 );
	        }
	        else
	        {
	            // Reached only by a type the branches above do not name; each of the five current
	            // types has a branch.
	            throw new RuntimeException( "[ChunkChecksum.getInstance] Unknown checksum to generate" );
	        }

	        return new ChunkChecksum( abChecksum, type );
	    }

	    /**
	     * Equal only for the same type; two DUMMY checksums are equal whatever their bytes, others
	     * compare byte by byte.
	     */
	    @Override
	    public boolean equals( Object o )
	    {
	        if( !( o instanceof ChunkChecksum ) )
	        {
	            return false;
	        }

	        ChunkChecksum anotherChecksum = ( ChunkChecksum ) o;
	        if( type != anotherChecksum.getType() )
	        {
	            return false;
	        }

	        if( type.isDummy() )
	        {
	            return true;
	        }

	        return Arrays.equals( checksum, ( ( ChunkChecksum ) o ).getChecksum() );
	    }

	    /**
	     * Checksum algorithms of a chunk, stored as one byte (their id) beside the checksum bytes.
	     */
	    public static enum ChecksumTypes
	    {
	        DUMMY( ( byte ) 0, 0 ),
	        CRC32( ( byte ) 1, 4 ),
	        MD5( ( byte ) 2, 16 ),
	        XXH3_64( ( byte ) 3, 8 ),
	        XXH3_128( ( byte ) 4, 16 );

	        /**
	         * The byte kept beside the checksum and matched by getInstance; ids run 0 to 4 in
	         * declaration order.
	         */
	        private final byte id;
	        private final int sizeInBytes;

	        ChecksumTypes( byte id, int sizeInBytes )
	        {
	            this.id = id;
	            this.sizeInBytes = sizeInBytes;
	        }

	        public byte getId()
	        {
	            return id;
	        }

	        public int getSizeInBytes()
	        {
	            return sizeInBytes;
	        }

	        public boolean isDummy()
	        {
	            return this == DUMMY;
	        }

	        /**
	         * Linear scan over values(); an unknown id throws instead of returning null.
	         */
	        public static ChecksumTypes getInstance( byte id )
	        {
	            for ( ChecksumTypes type : values() )
	            {
	                if ( type.id == id ) return type;
	            }
	            throw new IllegalArgumentException( "[ChecksumTypes.getInstance] Unknown checksum type " + id );
	        }
	    }
	}
}
