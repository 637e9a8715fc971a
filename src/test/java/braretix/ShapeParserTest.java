/*
 * Builds a small shapefile through TestData and feeds its records to ShapeParser one call at a
 * time. An XMLDoc subclass keeps the written text in memory, and a logger handler collects the
 * warnings. Five calls over four records cover a single ring, a ring with a hole, two outer rings
 * with a hole that belongs to the second, a record that is not a polygon, and a read past the last
 * record.
 */
package braretix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShapeParserTest {

    @TempDir
    File dir;

    /** Writes one record at a time and returns what each call added to the document. */
    @Test
    void polygonsRingsAndRecordsThatAreNotPolygons() throws Exception {
        // Clockwise, so it is an outer ring: signedArea gives 40 - 2 - 41 + 1 = -2.
        double[][] second = { { 40, 1 }, { 40, 2 }, { 41, 2 }, { 41, 1 }, { 40, 1 } };
        // Counter-clockwise, with an area sum of +0.08, so it is a hole. Its first point, x 40.2
        // and y 1.2, lies inside second, not inside UNIT2_OUTER, whose x values run from 30 to 31.
        double[][] holeInSecond = { { 40.2, 1.2 }, { 40.4, 1.2 }, { 40.4, 1.4 }, { 40.2, 1.4 }, { 40.2, 1.2 } };
        // The null entry is the fourth record, the one the later check expects to be a point
        // record.
        File shp = TestData.shapefile(new File(dir, "rules"), Arrays.asList(
                new double[][][] { TestData.UNIT2_OUTER },
                new double[][][] { TestData.UNIT1_OUTER, TestData.UNIT1_HOLE },
                new double[][][] { TestData.UNIT2_OUTER, second, holeInSecond },
                null), new Object[][] { { 1, "A" }, { 2, "A" }, { 3, "A" }, { 4, "A" } });
        Logger logger = Logger.getAnonymousLogger();
        List<String> warnings = new ArrayList<String>();
        // Only WARNING records are kept, so the count below ignores other levels.
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                if (r.getLevel() == Level.WARNING) {
                    warnings.add(r.getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
        List<String> lines = new ArrayList<String>();
        // Overriding writeLine keeps each piece of geometry as its own list entry.
        XMLDoc doc = new XMLDoc(new File(dir, "out.xml").getPath()) {
            @Override
            public void writeLine(String text) {
                lines.add(text);
            }
        };
        ShapeParser sp = new ShapeParser(shp.getPath(), doc, logger);
        List<String> written = new ArrayList<String>();
        // Five calls for four records, so the last call reads past the end of the file.
        for (int i = 0; i < 5; i++) {
            int before = lines.size();
            sp.writeNextPolyXML();
            // Everything one call wrote, joined into one string.
            written.add(String.join("", lines.subList(before, lines.size())));
        }
        sp.close();

        String nl = System.lineSeparator();
        // posList writes y before x, and BigDecimal.toPlainString keeps the ".0".
        assertEquals("<geometry><gml:MultiSurface srsName=\"urn:ogc:def:crs:EPSG:6.6:4326\">" + nl
                + "<gml:surfaceMember><gml:Polygon>" + nl
                + "<gml:exterior><gml:LinearRing><gml:posList>40.0 30.0 41.0 30.0 41.0 31.0 40.0 31.0 40.0 30.0"
                + "</gml:posList></gml:LinearRing></gml:exterior>" + nl
                + "</gml:Polygon></gml:surfaceMember>" + nl
                + "</gml:MultiSurface></geometry>" + nl, written.get(0));
        assertEquals(1, count(written.get(1), "<gml:Polygon>"));
        assertTrue(written.get(1).contains("</gml:exterior>" + nl + "<gml:interior><gml:LinearRing><gml:posList>11.0 21.0 11.0 22.0 12.0 22.0 12.0 21.0 11.0 21.0<"));
        // two outer rings make two polygons; the hole goes to the second, the one it lies in
        String[] polygons = written.get(2).split("<gml:surfaceMember>");
        // Three pieces: the text before the first member and one piece for each polygon.
        assertEquals(3, polygons.length);
        assertEquals(0, count(polygons[1], "<gml:interior>"));
        // The hole's first point, x 40.2 and y 1.2, printed in y x order.
        assertTrue(polygons[2].contains("<gml:interior><gml:LinearRing><gml:posList>1.2 40.2 "));
        assertEquals("", written.get(3), "a point record writes nothing");
        assertEquals("", written.get(4), "a call after the last record writes nothing");
        // Only two warnings: placing the hole logs nothing, because it lies inside an outer ring.
        assertEquals(2, warnings.size(), warnings.toString());
        assertTrue(warnings.get(0).contains("record 4 is not a polygon"), warnings.get(0));
        assertTrue(warnings.get(1).contains("No more records"), warnings.get(1));
    }

    private static int count(String s, String part) {
        // The limit of -1 keeps trailing empty strings, so a match at the very end is still
        // counted.
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
