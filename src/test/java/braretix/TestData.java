/*
 * Builds the fixtures the tests read: a Jackcess Access database holding SOTER-style tables, and a
 * polygon shapefile with its index and attribute table. mdb declares each table through table()
 * and fills it with maps from row(). units pairs four shapes with four attribute rows and hands
 * them to shapefile. shapefile encodes each shape with polygon or point, sizes both files from
 * those record buffers, writes them with header() prefixes, and then writes the .dbf through
 * DBFWriter.
 */
package braretix;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;
import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the input the tests run on: a small SOTER database (.mdb) and a shapefile of its units.
 */
final class TestData {

    /**
     * Unit 1 (AA) is a square with a hole, unit 2 (BB) a square; unit 3, missing from TERRAIN, and a
     * row with no unit id stand between them.
     */
    static final double[][] UNIT1_OUTER = { { 20, 10 }, { 20, 15 }, { 25, 15 }, { 25, 10 }, { 20, 10 } };
    /**
     * The hole lies inside UNIT1_OUTER (x 21-22 inside 20-25, y 11-12 inside 10-15), and each ring
     * repeats its first point to close itself.
     */
    static final double[][] UNIT1_HOLE = { { 21, 11 }, { 22, 11 }, { 22, 12 }, { 21, 12 }, { 21, 11 } };
    static final double[][] UNIT2_OUTER = { { 30, 40 }, { 30, 41 }, { 31, 41 }, { 31, 40 }, { 30, 40 } };

    /**
     * Columns named here become LONG in table(); every other column is TEXT, so values for these
     * columns are passed as Integer and all others as String.
     */
    private static final String[] IDS = { "SUID", "TCID", "SCID", "HONU" };

    private TestData() {
    }

    /**
     * A 1995 database has DISS in TERRAIN; a 2009 one has MDEL, PODD, ALOE and FEOE instead.
     */
    static File mdb(File dir, boolean v2009) throws IOException {
        File f = new File(dir, v2009 ? "soter2009.mdb" : "soter1995.mdb");
        // The try-with-resources closes the database before f is returned, so callers get a
        // finished file.
        try (Database db = DatabaseBuilder.create(Database.FileFormat.V2000, f)) {
            // The 2009 layout appends MDEL and PODD and the 1995 layout appends DISS, so only the
            // last columns of TERRAIN differ between versions.
            Table t = table(db, "TERRAIN", "SUID ISOC DATE MAPI MNEL MXEL SLOP RELI LNDF RSLO HYPS WATE "
                    + (v2009 ? "MDEL PODD" : "DISS"));
            // One map serves both layouts, so it carries MDEL, PODD and DISS together even though
            // each TERRAIN table declares only some of them.
            t.addRowFromMap(row("SUID", 1, "ISOC", "AA", "DATE", "1990", "MAPI", "M1", "MNEL", "10", "MXEL", "200", "LNDF", "LP",
                    "MDEL", "100", "PODD", "3", "DISS", "x"));
            // Unit BB has no MAPI, and SOURCEMAP below holds only M1, which links to unit AA.
            t.addRowFromMap(row("SUID", 2, "ISOC", "BB", "DATE", "1991", "MNEL", "5", "LNDF", "SM", "DISS", "y"));
            t = table(db, "TERRAINCOMPONENT", "SUID ISOC TCID TCDC PROP");
            t.addRowFromMap(row("SUID", 1, "ISOC", "AA", "TCID", 1, "TCDC", "T1", "PROP", "60"));
            t.addRowFromMap(row("SUID", 2, "ISOC", "BB", "TCID", 1, "TCDC", "T2", "PROP", "100"));
            t = table(db, "TERRAINCOMPONENTDATA", "TCDC ISOC SCGR SCDL SCFM TEXT REGO LITH BEDR SDRA GWAT FLFR FLS1 FLS2 FLS3 FLDU");
            t.addRowFromMap(row("TCDC", "T1", "ISOC", "AA", "LITH", "SC", "SCGR", "3", "FLS1", "4"));
            t.addRowFromMap(row("TCDC", "T2", "ISOC", "BB", "LITH", "IA"));
            t = table(db, "SOILCOMPONENT", "SUID ISOC TCID SCID PRID PROP TCTS POSI RKSC STSC PHAS WRBL CLAF ERTY ERAA ERDE SCAP RDEP");
            t.addRowFromMap(row("SUID", 1, "ISOC", "AA", "TCID", 1, "SCID", 1, "PRID", "AA-P1", "PROP", "70", "TCTS", "M"));
            t.addRowFromMap(row("SUID", 2, "ISOC", "BB", "TCID", 1, "SCID", 1, "PRID", "BB-P1", "PROP", "100"));
            t = table(db, "SOILS", "SUID ISOC TCID SCID PRID");
            t.addRowFromMap(row("SUID", 1, "ISOC", "AA", "TCID", 1, "SCID", 1, "PRID", "AA-P1"));
            // SOILS lists two profiles for unit 1, AA-P1 and AA-P2, while SOILCOMPONENT names only
            // AA-P1 for that soil component.
            t.addRowFromMap(row("SUID", 1, "ISOC", "AA", "TCID", 1, "SCID", 1, "PRID", "AA-P2"));
            t.addRowFromMap(row("SUID", 2, "ISOC", "BB", "TCID", 1, "SCID", 1, "PRID", "BB-P1"));
            t = table(db, "PROFILE", "PRID LABO SAYR MNUM LATI LNGI STAT LCST LUSE VEGE ELEV LITH DRAI WRBC WRBS WRBV CLAF");
            t.addRowFromMap(row("PRID", "AA-P1", "LABO", "AA1", "SAYR", "1994", "MNUM", "6", "LATI", "10.5", "LNGI", "20.25",
                    "WRBC", "Haplic Luvisol Eutric", "WRBS", "ap", "WRBV", "2006"));
            t.addRowFromMap(row("PRID", "AA-P2", "LATI", "10.6", "LNGI", "20.3", "ELEV", "300"));
            t.addRowFromMap(row("PRID", "BB-P1", "LATI", "40.5", "LNGI", "30.5"));
            t = table(db, "LABORATORY", "LABO LNAM");
            t.addRowFromMap(row("LABO", "AA1", "LNAM", "Lab One"));
            t = table(db, "REPRESENTATIVEHORIZONVALUES", "PRID HONU DIAH DIAP DIAM HODE HBTP HBDE HBDI SCMO SCDR MOCL STGR MOAB MOSZ "
                    + "STSI STTY MINN MINA MINS CFRA CFRS SDVC SDCO SDME SDFI SDVF SDTO STPC CLPC PSCL BULK MCT1 MCT2 MCT3 MCT4 MCT5 "
                    + "MCT6 MCT7 MCT8 ELEC PHAQ PHKC ELCO SONA SOCA SOMG SOLK SOCL SSO4 HCO3 SCO3 EXCA EXMG EXNA EXCK EXAL EXAC CECS "
                    + "TCEQ GYPS TOTC ORGC TOTN P2O5 TOTP PRET FEDE CLAY" + (v2009 ? " ALOE FEOE" : ""));
            // ALOE and FEOE are declared only when v2009 is set, yet this map always supplies
            // them.
            t.addRowFromMap(row("PRID", "AA-P1", "HONU", 1, "HODE", "Ap", "SCMO", "10YR 3/2", "SCDR", "7.5YR5/4", "MCT1", "40",
                    "MCT3", "30", "ALOE", "0.2", "FEOE", "0.5"));
            t.addRowFromMap(row("PRID", "AA-P2", "HONU", 1, "HODE", "Bt", "MOCL", "3/2"));
            // SCMO is an empty string here, unlike the rows above that leave a column out of the
            // map entirely.
            t.addRowFromMap(row("PRID", "BB-P1", "HONU", 1, "HODE", "C", "SCMO", ""));
            t = table(db, "SOURCEMAP", "MAPI TITL PUYR SCAL MLAT MLON XLAT XLON TYPE");
            t.addRowFromMap(row("MAPI", "M1", "TITL", "Map One", "PUYR", "1990", "SCAL", "1000000", "MLAT", "10"));
        }
        return f;
    }

    /** Id columns are whole numbers, all others text. */
    private static Table table(Database db, String name, String columns) throws IOException {
        TableBuilder b = new TableBuilder(name);
        for (String c : columns.split(" ")) {
            b.addColumn(new ColumnBuilder(c, List.of(IDS).contains(c) ? DataType.LONG : DataType.TEXT));
        }
        return b.toTable(db);
    }

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        // Arguments alternate key then value; an odd count throws ArrayIndexOutOfBoundsException,
        // a non-String key throws ClassCastException, and a repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The shapefile of the units: 1 in AA, 3, which TERRAIN lacks, a row with no id, and 2 in BB. */
    static File units(File dir) throws IOException {
        List<double[][][]> shapes = new ArrayList<double[][][]>();
        // Shapes and the attribute rows below pair up by position, so shape i gets row i in the
        // .dbf.
        shapes.add(new double[][][] { UNIT1_OUTER, UNIT1_HOLE });
        shapes.add(new double[][][] { UNIT1_OUTER });
        shapes.add(new double[][][] { UNIT1_OUTER });
        shapes.add(new double[][][] { UNIT2_OUTER });
        // The first COUNTRY value ends in a space, the second unit reuses AA without one, and the
        // third row has a null SUID.
        return shapefile(new File(dir, "units"), shapes, new Object[][] { { 1, "AA " }, { 3, "AA" }, { null, "BB" }, { 2, "BB" } });
    }

    /**
     * Writes base.shp, base.shx and base.dbf (fields SUID and COUNTRY). A shape given as null is
     * written as a point record.
     */
    static File shapefile(File base, List<double[][][]> shapes, Object[][] attributes) throws IOException {
        List<ByteBuffer> records = new ArrayList<ByteBuffer>();
        for (double[][][] rings : shapes) {
            records.add(rings == null ? point() : polygon(rings));
        }
        // A shapefile has a 100-byte header, and each record adds an 8-byte record header to its
        // content.
        int length = 100;
        for (ByteBuffer r : records) {
            length += 8 + r.capacity();
        }
        ByteBuffer shp = header(length);
        // The index holds one 8-byte entry per record after the same 100-byte header.
        ByteBuffer shx = header(100 + 8 * records.size());
        int offset = 100;
        for (int i = 0; i < records.size(); i++) {
            // Shapefile lengths count 16-bit words: unit 1's polygon has 2 rings and 10 points,
            // giving 44 + 8 + 160 = 212 bytes, or 106 words.
            int words = records.get(i).capacity() / 2;
            // Record numbers start at 1, and record headers are big-endian while the copied
            // content stays little-endian.
            shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(words).put(records.get(i).array());
            // Offsets are also in words, so the first record at byte 100 is listed as 50.
            shx.order(ByteOrder.BIG_ENDIAN).putInt(offset / 2).putInt(words);
            // After unit 1's record the next offset is 100 + 8 + 212 = 320 bytes, written as 160.
            offset += 8 + records.get(i).capacity();
        }
        File shpFile = new File(base.getPath() + ".shp");
        Files.write(shpFile.toPath(), shp.array());
        Files.write(new File(base.getPath() + ".shx").toPath(), shx.array());
        try (FileOutputStream out = new FileOutputStream(base.getPath() + ".dbf")) {
            DBFWriter w = new DBFWriter(out);
            DBFField suid = new DBFField("SUID", DBFDataType.NUMERIC, 10, 0);
            DBFField country = new DBFField("COUNTRY", DBFDataType.CHARACTER, 10);
            w.setFields(new DBFField[] { suid, country });
            for (Object[] a : attributes) {
                w.addRecord(a);
            }
            w.close();
        }
        return shpFile;
    }

    private static ByteBuffer header(int length) {
        ByteBuffer b = ByteBuffer.allocate(length);
        // The file code goes big-endian at byte 0, and bytes 4 to 23 stay zero.
        b.order(ByteOrder.BIG_ENDIAN).putInt(9994).position(24);
        // Byte 24 holds the total length in words; version 1000 and shape type 5 follow
        // little-endian, the bounding box at 36 to 99 stays zero, and position 100 is where
        // records start.
        b.putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(5).position(100);
        return b;
    }

    private static ByteBuffer polygon(double[][][] rings) {
        int points = 0;
        for (double[][] r : rings) {
            points += r.length;
        }
        // 44 bytes cover the shape type, a 32-byte bounding box and the ring and point counts,
        // plus 4 bytes per ring start and 16 per x,y point.
        ByteBuffer b = ByteBuffer.allocate(44 + 4 * rings.length + 16 * points).order(ByteOrder.LITTLE_ENDIAN);
        // Jumping to 36 leaves the record's bounding box as zeros.
        b.putInt(5).position(36);
        b.putInt(rings.length).putInt(points);
        int start = 0;
        for (double[][] r : rings) {
            // Each ring's entry is the index of its first point in the shared point list: 0 and 5
            // for unit 1's outer ring and hole.
            b.putInt(start);
            start += r.length;
        }
        for (double[][] r : rings) {
            for (double[] p : r) {
                b.putDouble(p[0]).putDouble(p[1]);
            }
        }
        return b;
    }

    private static ByteBuffer point() {
        // A point record is 20 bytes: shape type 1, then x = 1 and y = 2 as doubles.
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(1).putDouble(2);
    }
}
