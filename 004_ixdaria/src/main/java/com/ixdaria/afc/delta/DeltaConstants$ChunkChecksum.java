package com.ixdaria.afc.delta;

import com.ixdaria.afc.util.ByteConverter;
import com.ixdaria.afc.util.XXH3Digest;

import java.util.Arrays;
import java.util.zip.CRC32;

import org.bouncycastle.crypto.digests.MD5Digest;

public class DeltaConstants$ChunkChecksum
{
    /**
     * Shared DUMMY instance with an empty array, returned by getEmpty.
     */
    public static final DeltaConstants$ChunkChecksum EMPTY = new DeltaConstants$ChunkChecksum( new byte[ 0 ], DeltaConstants$ChunkChecksum$ChecksumTypes.DUMMY );

    public byte[] checksum = null;
    
    public DeltaConstants$ChunkChecksum$ChecksumTypes type;

    public DeltaConstants$ChunkChecksum( byte[] abChecksum, byte bType )
    {
        this( abChecksum, DeltaConstants$ChunkChecksum$ChecksumTypes.getInstance( bType ) );
    }

    /**
     * A null array is only accepted for DUMMY, where it becomes an empty array; any other type
     * throws IllegalArgumentException. A non-null array is stored as given.
     */
    public DeltaConstants$ChunkChecksum( byte[] abChecksum, DeltaConstants$ChunkChecksum$ChecksumTypes type )
    {
        if( abChecksum == null )
        {
            if( DeltaConstants$ChunkChecksum$ChecksumTypes.DUMMY != type )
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

    public DeltaConstants$ChunkChecksum$ChecksumTypes getType()
    {
        return type;
    }

    /**
     * Valid only when the array length equals the type's size in bytes. A mismatch is printed to
     * standard output and returns false.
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

    public static DeltaConstants$ChunkChecksum getEmpty()
    {
        return EMPTY;
    }

    /**
     * An input longer than 4 bytes keeps only its last 4, so an 8-byte input keeps bytes 4 to 7. A
     * shorter input gives copyOfRange a negative start and throws.
     */
    public static DeltaConstants$ChunkChecksum fromCrc32Bytes( byte[] abCrc32 )
    {
        // CRC32 is kept at its last 4 bytes
        byte[] abRealCrc32 = abCrc32;
        int iSize = abCrc32.length;
        if( iSize != 4 )
        {
            abRealCrc32 = Arrays.copyOfRange( abCrc32, iSize - 4, iSize );
        }

        return new DeltaConstants$ChunkChecksum( abRealCrc32, DeltaConstants$ChunkChecksum$ChecksumTypes.CRC32 );
    }

    /**
     * Compute the checksum of the data
     */
    public static DeltaConstants$ChunkChecksum compute( byte[] abData, int iStartPosition, int iAmount, DeltaConstants$ChunkChecksum$ChecksumTypes type )
    {
        byte[] abChecksum = null;
        if( type.isDummy() )
        {
            abChecksum = new byte[ 0 ];
        }
        else if( DeltaConstants$ChunkChecksum$ChecksumTypes.XXH3_64 == type )
        {
            abChecksum = XXH3Digest.digest64( abData, iStartPosition, iAmount );
        }
        else if( DeltaConstants$ChunkChecksum$ChecksumTypes.XXH3_128 == type )
        {
            abChecksum = XXH3Digest.digest128( abData, iStartPosition, iAmount );
        }
        else if( DeltaConstants$ChunkChecksum$ChecksumTypes.MD5 == type )
        {
            abChecksum = new byte[ 16 ];
            MD5Digest checksum = new MD5Digest();
            checksum.update( abData, iStartPosition, iAmount );
            checksum.doFinal( abChecksum, 0 );
        }
        else if( DeltaConstants$ChunkChecksum$ChecksumTypes.CRC32 == type )
        {
            CRC32 crc32 = new CRC32();
            crc32.update( abData, iStartPosition, iAmount );
            // getValue holds the unsigned 32-bit CRC in a long; the cast keeps those 32 bits.
            int iCrc32 = ( int ) crc32.getValue();
            abChecksum = ByteConverter.toBytes( iCrc32 );
        }
        else
        {
            // Any type without a branch above throws here.
            throw new RuntimeException( "[ChunkChecksum.getInstance] Unknown checksum to generate" );
        }

        return new DeltaConstants$ChunkChecksum( abChecksum, type );
    }

    /**
     * Types must match. Two DUMMY checksums are always equal whatever their bytes; other types
     * compare their arrays element by element.
     */
    @Override
    public boolean equals( Object o )
    {
        if( !( o instanceof DeltaConstants$ChunkChecksum ) )
        {
            return false;
        }

        DeltaConstants$ChunkChecksum anotherChecksum = ( DeltaConstants$ChunkChecksum ) o;
        if( type != anotherChecksum.getType() )
        {
            return false;
        }

        if( type.isDummy() )
        {
            return true;
        }

        return Arrays.equals( checksum, ( ( DeltaConstants$ChunkChecksum ) o ).getChecksum() );
    }
}
