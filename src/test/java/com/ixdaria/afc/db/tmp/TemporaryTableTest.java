/*
 * Checks that a TemporaryTable built as non-unique keeps rows whose keys compare equal, returning
 * them in insert order and deleting one of them by identity, while a unique table lets a later row
 * with an equal key replace the earlier one.
 */
package com.ixdaria.afc.db.tmp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TemporaryTableTest
{
    /** A row keyed by its name, carrying a value. */
    static final class Row implements Comparable<Row>
    {
        final String name;
        final int value;

        Row(String name, int value)
        {
            this.name = name;
            this.value = value;
        }

        /**
         * Only the name is compared, so ("a", 1) and ("a", 2) count as equal keys and the value
         * tells them apart.
         */
        public int compareTo(Row o)
        {
            return name.compareTo(o.name);
        }
    }

    @Test
    void aNonUniqueTableKeepsRowsOfEqualKeysAndAUniqueOneReplaces() throws Exception
    {
        TemporaryTable<Row> table = new TemporaryTable<Row>(null, Row.class, false, 8);
        Row first = new Row("a", 1);
        table.insert(first);
        table.insert(new Row("a", 2));
        table.insert(new Row("b", 3));
        assertEquals(3, table.size());
        TemporaryTableIterator<Row> it = table.iterator();
        // Both "a" rows come first in insert order, then "b".
        assertEquals(1, it.next().value);
        assertEquals(2, it.next().value);
        assertEquals(3, it.next().value);
        // A probe row with the same name finds a row whatever its value.
        assertEquals("a", table.find(new Row("a", 0)).name);
        assertTrue(table.delete(first));
        // Deleting the first row leaves the other "a" row, so find now returns value 2.
        assertEquals(2, table.find(new Row("a", 0)).value);

        TemporaryTable<Row> unique = new TemporaryTable<Row>(null, Row.class, true, 8);
        unique.insert(new Row("a", 1));
        // In the unique table the second "a" row replaces the first, leaving one row with value 2.
        unique.insert(new Row("a", 2));
        assertEquals(1, unique.size());
        assertEquals(2, unique.find(new Row("a", 0)).value);
    }
}
