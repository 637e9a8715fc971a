package braretix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class which wraps a live connection to a MS Access database (MDB file).
 * This class has convenience methods for connecting to and extracting data
 * from the database.
 * 
 */
public class MDBParser {

    /**
     * The SQL connection to the MS Access database
     */
    private Connection _conn;
    
    /**
     * Set only when a connection is obtained, even if preparing the statements fails afterwards.
     */
    private Boolean _connected = false;

    private PreparedStatement _psTerrainFields;
    
    private PreparedStatement _psTerritory;
    
    private PreparedStatement _psTerrain;
    
    /**
     * The Territory statements are never prepared, so these stay null and requesting them in
     * getRecords throws NullPointerException.
     */
    private PreparedStatement _psTerrainTerritory;
    
    private PreparedStatement _psTerrainComponent;
    
    private PreparedStatement _psTerrainComponentTerritory;
    
    private PreparedStatement _psTerrainComponentData;
    
    private PreparedStatement _psTerrainComponentDataTerritory;
    
    private PreparedStatement _psSoilComponent;

    private PreparedStatement _psSoilComponentTerritory;
    
    private PreparedStatement _psProfile;
    
    private PreparedStatement _psRepProfile;
   
    private PreparedStatement _psHorizon;
    
    private PreparedStatement _psSourceMap;

    /**
     * Selects which prepared statement getRecords runs and how many of key1 to key3 it binds.
     */
    public enum MDBTable {
        TerrainFields,
        Territory,
        Terrain,
        TerrainTerritory,
        TerrainComponent,
        TerrainComponentTerritory,
        TerrainComponentData,
        TerrainComponentDataTerritory,
        SoilComponent,
        SoilComponentTerritory,
        Profile,
        RepresentativeProfile,
        Horizon,
        SourceMap
    }

    /**
     * SOTER MDB constructor
     *
     * @param path
     *            The file system path of the SOTER database (e.g.
     *            C:\sotermdb.mdb)
     */
    MDBParser(String path) {
        _conn = getConnection(path);
        
        if (_conn != null) {
            try {
                _connected = true;
                // Reads only one row; it is used to inspect the column names when detecting the
                // schema version.
                _psTerrainFields = _conn.prepareStatement("SELECT TOP 1 * FROM TERRAIN");
                
                _psTerritory = _conn.prepareStatement("SELECT DISTINCT ISOC FROM TERRAIN ORDER BY ISOC");
                
                _psTerrain = _conn.prepareStatement("SELECT * FROM TERRAIN WHERE SUID = ?");
                
                _psTerrainComponent = _conn.prepareStatement("SELECT * FROM TERRAINCOMPONENT WHERE SUID = ?");
                
                _psTerrainComponentData = _conn.prepareStatement("SELECT * FROM TERRAINCOMPONENTDATA WHERE TCDC = ?");
                
                _psSoilComponent = _conn.prepareStatement("SELECT * FROM SOILCOMPONENT WHERE SUID = ? AND TCID = ?");
                
                // Both profile queries take the same SUID, TCID and SCID keys and differ only in
                // the table joined first: SOILS here, SOILCOMPONENT below. PRID is aliased as
                // profileid because p.* and l.* may both return columns with the same name.
                _psRepProfile = _conn.prepareStatement("SELECT p.PRID AS profileid, p.*, l.* FROM (SOILS AS s LEFT JOIN PROFILE AS p ON p.PRID = s.PRID) LEFT JOIN LABORATORY AS l ON p.LABO = l.LABO WHERE s.SUID = ? AND s.TCID = ? AND s.SCID = ?");
                
                _psProfile = _conn.prepareStatement("SELECT p.PRID AS profileid, p.*, l.* FROM (SOILCOMPONENT AS s LEFT JOIN PROFILE AS p ON p.PRID = s.PRID) LEFT JOIN LABORATORY AS l ON p.LABO = l.LABO WHERE s.SUID = ? AND s.TCID = ? AND s.SCID = ?");
                
                _psHorizon = _conn.prepareStatement("SELECT * FROM REPRESENTATIVEHORIZONVALUES WHERE PRID = ?");
                
                _psSourceMap = _conn.prepareStatement("SELECT * FROM SOURCEMAP WHERE MAPI = ?");
            } catch (SQLException ex) {
                Logger.getLogger(MDBParser.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Get the SOTER version that is implemented within the current database
     * 
     * @return 
     *      _1995, _2009 or _Unknown where the version cannot be resolved 
     */
    public SoterVersion getSoterVersion() {
        try {
            // The keys are ignored for TerrainFields. If getRecords returns null, getMetaData
            // throws a NullPointerException, which the SQLException handler does not catch.
            ResultSet rsTerrainFields = getRecords(MDBTable.TerrainFields, "", "", "");
            ResultSetMetaData meta = rsTerrainFields.getMetaData();
            int numCol = meta.getColumnCount();
            for (int i = 1; i < numCol + 1; i++) {
                // A DISS column in TERRAIN marks the 1995 schema; any other set of columns is
                // taken to be 2009.
                if (meta.getColumnName(i).equals("DISS")) {
                    rsTerrainFields.close();
                    return SoterVersion._1995;
                }
            }
            rsTerrainFields.close();
            return SoterVersion._2009;
        } catch (SQLException ex) {
            Logger.getLogger(ControlWindow.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
        return SoterVersion._Unknown;
    }

    /**
     * Binds key1, then key2 and key3 as the chosen query needs; any extra keys are ignored. The
     * statements are shared, so a ResultSet returned earlier for the same table is closed when
     * that table is queried again. Returns null if the query fails.
     */
    public ResultSet getRecords(MDBTable t, String key1, String key2, String key3) {
        PreparedStatement ps = null;
        try {
            // The Statement created here is never used or closed.
            _conn.createStatement();
            
            if (t == MDBTable.TerrainFields) {
                ps = _psTerrainFields;
            } else if (t == MDBTable.Territory) {
                ps = _psTerritory;
            } else if (t == MDBTable.Terrain) {
                _psTerrain.setString(1, key1);
                ps = _psTerrain;
            } else if (t == MDBTable.TerrainTerritory) {
                _psTerrainTerritory.setString(1, key1);
                _psTerrainTerritory.setString(2, key2);
                ps = _psTerrainTerritory;
            } else if (t == MDBTable.TerrainComponent) {
                _psTerrainComponent.setString(1, key1);
                ps = _psTerrainComponent;
            } else if (t == MDBTable.TerrainComponentTerritory) {
                _psTerrainComponentTerritory.setString(1, key1);
                _psTerrainComponentTerritory.setString(2, key2);
                ps = _psTerrainComponentTerritory;
            } else if (t == MDBTable.TerrainComponentData) {
                _psTerrainComponentData.setString(1, key1);
                ps = _psTerrainComponentData;
            } else if (t == MDBTable.TerrainComponentDataTerritory) {
                _psTerrainComponentDataTerritory.setString(1, key1);
                _psTerrainComponentDataTerritory.setString(2, key2);
                ps = _psTerrainComponentDataTerritory;
            } else if (t == MDBTable.SoilComponent) {
                _psSoilComponent.setString(1, key1);
                _psSoilComponent.setString(2, key2);
                ps = _psSoilComponent;
            } else if (t == MDBTable.SoilComponentTerritory) {
                _psSoilComponentTerritory.setString(1, key1);
                _psSoilComponentTerritory.setString(2, key2);
                _psSoilComponentTerritory.setString(3, key3);
                ps = _psSoilComponentTerritory;
            } else if (t == MDBTable.Profile) {
                _psProfile.setString(1, key1);
                _psProfile.setString(2, key2);
                _psProfile.setString(3, key3);
                ps = _psProfile;
            } else if (t == MDBTable.RepresentativeProfile) {
                _psRepProfile.setString(1, key1);
                _psRepProfile.setString(2, key2);
                _psRepProfile.setString(3, key3);
                ps = _psRepProfile;
            } else if (t == MDBTable.Horizon) {
                _psHorizon.setString(1, key1);
                ps = _psHorizon;
            } else if (t == MDBTable.SourceMap) {
                _psSourceMap.setString(1, key1);
                ps = _psSourceMap;
            }

            // ps stays null only if t is null, which throws NullPointerException.
            return ps.executeQuery();
        } catch (SQLException ex) {
            Logger.getLogger(MDBParser.class.getName()).log(Level.SEVERE, null,
                    ex);
        }

        return null;
    }

    /**
     * Create an ODBC connection to the MS Access database file
     *
     * @param path
     *            The file system path of the MDB file
     * @return An SQL Connection to an MSAccess database
     */
    private Connection getConnection(String path) {

        Connection conn = null;
        try {
            // This loads the JDBC-ODBC bridge driver, which only exists on JREs that still ship
            // it; without it, getConnection returns null.
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            // The path is inserted as-is, so a ';' inside it would break the connection string.
            String database = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ="
                    + path + ";";
            conn = DriverManager.getConnection(database, "", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return conn;
    }
    
    public Boolean getConnected() {
        return _connected;
    }
    
    public void close() {
        try {
            // Throws NullPointerException if the connection was never opened.
            _conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(MDBParser.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
