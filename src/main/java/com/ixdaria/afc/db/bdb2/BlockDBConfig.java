/*
 * Holds the settings of one block database table. They are filled either from an XML file with a
 * bdb root element, or by the two-argument constructor with defaults for a table whose files all
 * sit in one folder. read() parses the root attributes and the child elements into fields and
 * lists, and save() writes the same fields back under the same element and attribute names, so a
 * saved file reads back into the same lists. Paths stay unresolved in the lists; resolve()
 * substitutes the table name only when a caller asks for a path, as getDataFilePath does.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.ConfigException;
import com.ixdaria.afc.db.bdb.DatabaseException;
import com.alrero.backup.JournalConfigList;
import com.ixdaria.afc.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The configuration file (&lt;table&gt;.xml) of a block database table: key and value classes, table
 * name and file extension, the size limits (as powers of two), the data file, the journal files
 * (by snapshot and number), the snapshot and free-node entries, the auto-extend folders and the
 * comparator class of each index. Paths may hold ${table-name}, resolved when a file is opened.
 */
public class BlockDBConfig
{
    private final String path;
    /**
     * The values below are defaults that read() keeps when an attribute is missing or empty, since
     * attr falls back to the current field value.
     */
    private String version = "2";
    private String keyClass;
    private String valueClass;
    private String tableName = "index";
    private String fileExtension = ".b2b";
    /**
     * These are exponents: 33 stands for 2^33 and 26 for 2^26; save writes them back as plain
     * numbers.
     */
    private int dataFileBitSize = 33;
    private int journalBitSize = 26;
    private int freeNodeBitSize = 26;
    /**
     * Kept as text; each auto-extend element without its own max-size copies it, and parseSize
     * turns it into a byte count only when asked.
     */
    private String maxAutoExtendSize = "50G";
    private final ArrayList dataFiles = new ArrayList();
    private final JournalConfigList journalConfigs = new JournalConfigList();
    /**
     * Each entry is a String[4] of number, filesize, type and path, the order in which save writes
     * them.
     */
    private final ArrayList snapshots = new ArrayList();
    /**
     * Each entry is a String[4] of snapshot, index, number and path.
     */
    private final ArrayList freeNodes = new ArrayList();
    private final ArrayList autoExtends = new ArrayList();
    /**
     * Maps an index number (Integer) to a comparator class name; being a TreeMap, save writes the
     * entries by ascending index, and a repeated index keeps the last one read.
     */
    private final TreeMap comparators = new TreeMap();

    /** A journal file of a snapshot (type) with its number. */
    public static class JournalConfigEntry
    {
        private final byte type;
        private final int fileNum;
        private String path;

        public JournalConfigEntry(byte type, int fileNum, String path)
        {
            this.type = type;
            this.fileNum = fileNum;
            this.path = path;
        }

        public final byte getType()
        {
            return type;
        }

        public final int getFileNum()
        {
            return fileNum;
        }

        public final String getPath()
        {
            return path;
        }

        public final void setPath(String path)
        {
            this.path = path;
        }
    }

    /** A folder where further files of the table may be made, with its size limit ("50G"). */
    public static class AutoExtendConfigEntry
    {
        private final String maxSize;
        private final String dirPath;

        public AutoExtendConfigEntry(String maxSize, String dirPath)
        {
            this.maxSize = maxSize;
            this.dirPath = dirPath;
        }

        public final String getDirPath()
        {
            return dirPath;
        }

        public final long getMaxSize()
        {
            // Parsed on every call, so a malformed size such as "50X" throws NumberFormatException
            // here, not when the file is read.
            return parseSize(maxSize);
        }
    }

    /**
     * Reads a configuration file.
     */
    public BlockDBConfig(String path) throws ConfigException
    {
        this.path = path;
        // Only a regular file passes; a missing path or a directory fails before any parsing.
        if (!new File(path).isFile())
            throw new ConfigException("[BlockDBConfig] Configuration file '" + path + "' does not exist");
        read();
    }

    /**
     * Reads the configuration file if it exists; otherwise the configuration of a backup-file index
     * table named "index" whose files are in topDir (saved by BlockDB.saveConfig).
     */
    public BlockDBConfig(String path, String topDir) throws ConfigException
    {
        this.path = path;
        // When the file exists, none of the defaults below are applied and everything comes from
        // read().
        if (new File(path).isFile())
        {
            read();
            return;
        }
        keyClass = "com.ixdaria.afc.bfs.BackupFileKey";
        valueClass = "com.ixdaria.afc.bfs.BackupFile";
        String dir = topDir + File.separator;
        // The entries keep ${table-name} unresolved; with the default table name "index" they
        // resolve to topDir/index.b2b, topDir/index-s0.j00 and topDir/index-s0i0.fnl.
        dataFiles.add(dir + "${table-name}" + fileExtension);
        journalConfigs.add(new JournalConfigEntry((byte) 0, 0, dir + "${table-name}-s0.j00"));
        // Snapshot 0 with every field "0", in the number, filesize, type, path layout of the
        // snapshots list.
        snapshots.add(new String[] { "0", "0", "0", "0" });
        freeNodes.add(new String[] { "0", "0", "0", dir + "${table-name}-s0i0.fnl" });
        autoExtends.add(new AutoExtendConfigEntry(maxAutoExtendSize, topDir));
        // The "$1" suffix names the first anonymous class declared inside TreeKeyNode.KeyMap; it
        // becomes the comparator of index 0.
        comparators.put(Integer.valueOf(0), TreeKeyNode.KeyMap.class.getName() + "$1");
    }

    private static String attr(Element e, String name, String def)
    {
        // DOM getAttribute returns an empty string for an absent attribute, so absent and empty
        // both give def, and def may be null.
        String v = e.getAttribute(name);
        return v == null || v.length() == 0 ? def : v;
    }

    private void read() throws ConfigException
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // The parser refuses DOCTYPE declarations, so a file that carries one fails to parse
            // and ends in the wrapped ConfigException below.
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new File(path));
            Element root = doc.getDocumentElement();
            // Any root element other than bdb is refused before any field is changed.
            if (!"bdb".equals(root.getTagName()))
                throw new ConfigException("[BlockDBConfig.read] '" + path + "' is not a block database configuration");
            version = attr(root, "version", version);
            // There is no default here: a file without key-class or value-class leaves the field
            // null and is refused after the loop.
            keyClass = attr(root, "key-class", null);
            valueClass = attr(root, "value-class", null);
            tableName = attr(root, "table-name", tableName);
            fileExtension = attr(root, "table-extension", fileExtension);
            // A non-numeric bit size throws NumberFormatException, which the general catch wraps
            // into a ConfigException that names the path.
            dataFileBitSize = Integer.parseInt(attr(root, "max-data-file-bit-size", "" + dataFileBitSize));
            journalBitSize = Integer.parseInt(attr(root, "max-journal-bit-size", "" + journalBitSize));
            freeNodeBitSize = Integer.parseInt(attr(root, "max-free-node-bit-size", "" + freeNodeBitSize));
            maxAutoExtendSize = attr(root, "max-auto-extend-size", maxAutoExtendSize);
            // Only direct children of the root are read; text nodes, comments and unknown tags are
            // skipped, and repeated tags append further entries in file order.
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node n = nodes.item(i);
                if (!(n instanceof Element))
                    continue;
                Element e = (Element) n;
                // Element text is trimmed, so a path indented on its own line still reads as the
                // bare path; attributes are not trimmed.
                String text = e.getTextContent().trim();
                String tag = e.getTagName();
                // A missing snapshot, index or number attribute gives "0"; a journal snapshot
                // value outside the byte range makes Byte.parseByte throw, which ends in a
                // ConfigException.
                if ("data-file".equals(tag))
                    dataFiles.add(text);
                else if ("journal".equals(tag))
                    journalConfigs.add(new JournalConfigEntry(Byte.parseByte(attr(e, "snapshot", "0")),
                        Integer.parseInt(attr(e, "number", "0")), text));
                else if ("snapshot".equals(tag))
                    snapshots.add(new String[] { attr(e, "number", "0"), attr(e, "filesize", "0"), attr(e, "type", "0"), text });
                else if ("free-node".equals(tag))
                    freeNodes.add(new String[] { attr(e, "snapshot", "0"), attr(e, "index", "0"), attr(e, "number", "0"), text });
                else if ("auto-extend".equals(tag))
                    autoExtends.add(new AutoExtendConfigEntry(attr(e, "max-size", maxAutoExtendSize), text));
                else if ("index-comparator".equals(tag))
                    comparators.put(Integer.valueOf(attr(e, "index", "0")), text);
            }
            // Checked after the loop, so the key and value classes must be present as root
            // attributes, whatever the order of the child elements.
            if (keyClass == null || valueClass == null)
                throw new ConfigException("[BlockDBConfig.read] '" + path + "' names no key-class or value-class");
        }
        catch (ConfigException e)
        {
            // Rethrown unchanged, so a ConfigException from the checks above is not wrapped a
            // second time.
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigException("[BlockDBConfig.read] Cannot read '" + path + "': " + e.getMessage(), e);
        }
    }

    /** Writes the configuration to its file. */
    public final synchronized void save() throws DatabaseException
    {
        // The whole document is built in memory first; the file is opened only once the text is
        // complete.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n");
        sb.append("<bdb version=\"").append(esc(version)).append("\" key-class=\"").append(esc(keyClass))
            .append("\" value-class=\"").append(esc(valueClass)).append("\" table-name=\"").append(esc(tableName))
            .append("\" table-extension=\"").append(esc(fileExtension)).append("\" max-data-file-bit-size=\"")
            .append(dataFileBitSize).append("\" max-journal-bit-size=\"").append(journalBitSize)
            .append("\" max-free-node-bit-size=\"").append(freeNodeBitSize).append("\" max-auto-extend-size=\"")
            .append(esc(maxAutoExtendSize)).append("\">\n");
        // The number attribute is the list position; read() ignores it and relies on element order
        // instead.
        for (int i = 0; i < dataFiles.size(); i++)
            sb.append("    <data-file number=\"").append(i).append("\">").append(esc((String) dataFiles.get(i))).append("</data-file>\n");
        for (int i = 0; i < journalConfigs.size(); i++)
        {
            JournalConfigEntry j = (JournalConfigEntry) journalConfigs.get(i);
            sb.append("    <journal snapshot=\"").append(j.getType()).append("\" number=\"").append(j.getFileNum()).append("\">")
                .append(esc(j.getPath())).append("</journal>\n");
        }
        for (int i = 0; i < snapshots.size(); i++)
        {
            String[] s = (String[]) snapshots.get(i);
            sb.append("    <snapshot number=\"").append(esc(s[0])).append("\" filesize=\"").append(esc(s[1])).append("\" type=\"")
                .append(esc(s[2])).append("\">").append(esc(s[3])).append("</snapshot>\n");
        }
        for (int i = 0; i < freeNodes.size(); i++)
        {
            String[] s = (String[]) freeNodes.get(i);
            sb.append("    <free-node snapshot=\"").append(esc(s[0])).append("\" index=\"").append(esc(s[1])).append("\" number=\"")
                .append(esc(s[2])).append("\">").append(esc(s[3])).append("</free-node>\n");
        }
        for (int i = 0; i < autoExtends.size(); i++)
        {
            AutoExtendConfigEntry a = (AutoExtendConfigEntry) autoExtends.get(i);
            sb.append("    <auto-extend max-size=\"").append(esc(a.maxSize)).append("\">").append(esc(a.getDirPath())).append("</auto-extend>\n");
        }
        // TreeMap keys iterate in ascending index order.
        for (Object k : comparators.keySet())
            sb.append("    <index-comparator index=\"").append(k).append("\">").append(esc((String) comparators.get(k))).append("</index-comparator>\n");
        sb.append("</bdb>\n");
        File f = new File(path);
        // A bare file name has no parent, and then no folder is made.
        if (f.getParentFile() != null)
            f.getParentFile().mkdirs();
        // The text is written in UTF-8, which is what an XML parser assumes when the declaration
        // names no encoding.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8"))
        {
            w.write(sb.toString());
        }
        catch (IOException e)
        {
            throw new DatabaseException("[BlockDBConfig.save] Cannot write '" + path + "'", e);
        }
    }

    private static String esc(String s)
    {
        // A null becomes an empty attribute, which read() treats like an absent one.
        return s == null ? "" : StringUtil.escape(s);
    }

    /** "50G", "512M", "64K" or a byte count. */
    static long parseSize(String s)
    {
        // Upper-casing lets "64k" count as "64K"; a null argument throws NullPointerException
        // here.
        s = s.trim().toUpperCase();
        long unit = 1;
        // An empty string gets a blank as its last character, so it matches no unit and then fails
        // in Long.parseLong.
        char c = s.isEmpty() ? ' ' : s.charAt(s.length() - 1);
        if (c == 'K' || c == 'M' || c == 'G' || c == 'T')
        {
            // The unit's place in "KMGT" picks the power of two. K gives 1<<10, M 1<<20, G 1<<30
            // and T 1<<40, so "50G" is 50 * 1073741824 = 53687091200 and "512M" is 536870912.
            unit = 1L << (10 * ("KMGT".indexOf(c) + 1));
            s = s.substring(0, s.length() - 1);
        }
        // Spaces before the unit are trimmed, so "50 G" works; with no unit the number is taken as
        // bytes, so "4096" gives 4096.
        return Long.parseLong(s.trim()) * unit;
    }

    /** Replaces ${table-name} in a configured path. */
    public final String resolve(String p)
    {
        // Every occurrence is replaced, using the table name read from the file or the default
        // "index".
        return p.replace("${table-name}", tableName);
    }

    public final String getPath()
    {
        return path;
    }

    public final String getTableName()
    {
        return tableName;
    }

    public final String getFileExtension()
    {
        return fileExtension;
    }

    public final String getKeyClass()
    {
        return keyClass;
    }

    public final String getValueClass()
    {
        return valueClass;
    }

    public final int getJournalSizeExponent()
    {
        return journalBitSize;
    }

    public final int getDataFileSizeExponent()
    {
        return dataFileBitSize;
    }

    /** The data file of the table (the first configured one). */
    public final String getDataFilePath()
    {
        // Gives null when the file names no data-file, and BlockFile then builds the path from its
        // folder and table name; data-file entries after the first are only written back by save.
        return dataFiles.isEmpty() ? null : resolve((String) dataFiles.get(0));
    }

    public final JournalConfigList getJournalConfigs()
    {
        // The list itself is returned, so entries a caller changes or adds are what save() writes.
        return journalConfigs;
    }

    public final ArrayList getAutoExtendConfigs()
    {
        return autoExtends;
    }

    /** The comparator class named for an index, or null. */
    public final String getComparatorClass(int index)
    {
        // An index without an index-comparator element gives null.
        return (String) comparators.get(Integer.valueOf(index));
    }
}
