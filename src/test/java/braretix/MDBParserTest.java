/*
 * Checks, against the 2009 test database, that MDBParser connects and that every MDBTable value
 * returns a result set with at least one row for a sample key. The loop covers all enum values, so
 * a table added without an entry in the key map fails at k[0] on a null array.
 */
package braretix;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MDBParserTest {

    @TempDir
    File dir;

    @Test
    void everyTableStatementIsPreparedAndReturnsItsRows() throws Exception {
        MDBParser m = new MDBParser(TestData.mdb(dir, true).getAbsolutePath());
        // Every table gets four keys; slots a table does not use hold "".
        Map<MDBParser.MDBTable, String[]> keys = new EnumMap<MDBParser.MDBTable, String[]>(MDBParser.MDBTable.class);
        keys.put(MDBParser.MDBTable.TerrainFields, new String[] { "", "", "", "" });
        keys.put(MDBParser.MDBTable.Territory, new String[] { "", "", "", "" });
        keys.put(MDBParser.MDBTable.Terrain, new String[] { "1", "", "", "" });
        keys.put(MDBParser.MDBTable.TerrainTerritory, new String[] { "1", "AA", "", "" });
        keys.put(MDBParser.MDBTable.TerrainComponent, new String[] { "1", "", "", "" });
        keys.put(MDBParser.MDBTable.TerrainComponentTerritory, new String[] { "1", "AA", "", "" });
        keys.put(MDBParser.MDBTable.TerrainComponentData, new String[] { "T1", "", "", "" });
        keys.put(MDBParser.MDBTable.TerrainComponentDataTerritory, new String[] { "T1", "AA", "", "" });
        keys.put(MDBParser.MDBTable.SoilComponent, new String[] { "1", "1", "", "" });
        keys.put(MDBParser.MDBTable.SoilComponentTerritory, new String[] { "1", "1", "AA", "" });
        keys.put(MDBParser.MDBTable.Profile, new String[] { "1", "1", "1", "AA" });
        keys.put(MDBParser.MDBTable.RepresentativeProfile, new String[] { "1", "1", "1", "AA" });
        keys.put(MDBParser.MDBTable.Horizon, new String[] { "AA-P1", "", "", "" });
        keys.put(MDBParser.MDBTable.SourceMap, new String[] { "M1", "", "", "" });
        assertTrue(m.getConnected());
        for (MDBParser.MDBTable t : MDBParser.MDBTable.values()) {
            String[] k = keys.get(t);
            // The four keys go to getRecords in order.
            ResultSet rs = m.getRecords(t, k[0], k[1], k[2], k[3]);
            assertNotNull(rs, t.name());
            // A false next means the statement ran but found no row for these keys.
            assertTrue(rs.next(), t.name());
            // Each result set is closed before the next table is queried.
            rs.close();
        }
        m.close();
    }
}
