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
 * Opens an Access database over ODBC and prepares every query once. getRecords rebinds and
 * re-executes these shared statements. Re-executing a statement closes the ResultSet it returned
 * before, so finish with a result before querying the same table again.
 * A class which wraps a live connection to a MS Access database (MDB file).
 * This class has convenience methods for connecting to and extracting data
 * from the database.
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
     * _connected is set before the statements are prepared, so it stays true even if preparing one
     * of them fails.
     * SOTER MDB constructor
     *
     * @param path
     *            The file system path of the SOTER database (e.g.
     *            C:\sotermdb.mdb)
     */
    MDBParser(String path)
    {
        _conn = getConnection(path);
        
        if (_conn != null)
        {
            try {
                _connected = true;
                
                // get all fields of table TERRAIN to determine whether db is ver 1995 or 2009
                // Reads only one row; it is used to inspect the column names when detecting the
                // schema version.
                _psTerrainFields = _conn.prepareStatement("SELECT TOP 1 * FROM TERRAIN");
                
                // territories
                _psTerritory = _conn.prepareStatement("SELECT DISTINCT ISOC FROM TERRAIN ORDER BY ISOC");
                
                _psTerrain = _conn.prepareStatement("SELECT * FROM TERRAIN WHERE SUID = ?");
                
                _psTerrainComponent = _conn.prepareStatement("SELECT * FROM TERRAINCOMPONENT WHERE SUID = ?");
                
                _psTerrainComponentData = _conn.prepareStatement("SELECT * FROM TERRAINCOMPONENTDATA WHERE TCDC = ?");
                
                _psSoilComponent = _conn.prepareStatement("SELECT * FROM SOILCOMPONENT WHERE SUID = ? AND TCID = ?");
                
                // Territory-scoped queries take the ISOC code as their last parameter.
                _psTerrainTerritory             = _conn.prepareStatement("SELECT * FROM TERRAIN WHERE SUID = ? AND ISOC = ?");
                _psTerrainComponentTerritory    = _conn.prepareStatement("SELECT * FROM TERRAINCOMPONENT WHERE SUID = ? AND ISOC = ?");
                _psTerrainComponentDataTerritory     = _conn.prepareStatement("SELECT * FROM TERRAINCOMPONENTDATA WHERE TCDC = ? AND ISOC = ?");
                _psSoilComponentTerritory       = _conn.prepareStatement("SELECT * FROM SOILCOMPONENT WHERE SUID = ? AND TCID = ? AND ISOC = ?");
                
                // Both profile queries take the SUID, TCID, SCID and ISOC keys and differ only in
                // the table joined first: SOILCOMPONENT here, SOILS below. PRID is aliased as
                // profileid because p.* and l.* may both return columns with the same name.
                // representative Profile : SUID, TCID, SCID, ISOC
                _psRepProfile   = _conn.prepareStatement("SELECT p.PRID AS profileid, p.*, l.* "
                                                        +"FROM (SOILCOMPONENT AS s "
                                                        +"LEFT JOIN PROFILE AS p "
                                                        +"ON p.PRID = s.PRID) "
                                                        +"LEFT JOIN LABORATORY AS l "
                                                        +"ON p.LABO = l.LABO "
                                                        +"WHERE s.SUID = ? "
                                                        +"AND s.TCID = ? "
                                                        +"AND s.SCID = ? "
                                                        +"AND s.ISOC = ?");

                // other Profile : SUID, TCID, SCID, ISOC
                _psProfile      = _conn.prepareStatement("SELECT p.PRID AS profileid, p.*, l.* "
                                                        +"FROM (SOILS AS s "
                                                        +"LEFT JOIN PROFILE AS p "
                                                        +"ON p.PRID = s.PRID) "
                                                        +"LEFT JOIN LABORATORY AS l "
                                                        +"ON p.LABO = l.LABO "
                                                        +"WHERE s.SUID = ? "
                                                        +"AND s.TCID = ? "
                                                        +"AND s.SCID = ? "
                                                        +"AND s.ISOC = ?");
                
                // Horizon values are looked up by profile id (PRID) only.
                _psHorizon      = _conn.prepareStatement("SELECT * FROM REPRESENTATIVEHORIZONVALUES WHERE PRID = ?");
                
                _psSourceMap    = _conn.prepareStatement("SELECT * FROM SOURCEMAP WHERE MAPI = ?");
                
            } catch (SQLException ex) {
                Logger.getLogger(MDBParser.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * The schema is identified by the DISS column in TERRAIN. If it is present the database is
     * 1995, otherwise 2009. _Unknown is returned only on an SQL error. The name match is
     * case-sensitive.
     * Get the SOTER version that is implemented within the current database
     * 
     * @return 
     *      _1995, _2009 or _Unknown where the version cannot be resolved 
     */
    public SoterVersion getSoterVersion()
    {
        try
        {
            // A parser that never connected has no statements to run.
            if (!_connected) {
                return SoterVersion._Unknown;
            }
            // The keys are ignored for TerrainFields. If getRecords returns null, getMetaData
            // throws a NullPointerException, which the SQLException handler does not catch.
            ResultSet rsTerrainFields = getRecords(MDBTable.TerrainFields, "", "", "", "");
            // So a failed query gives _Unknown here, before getMetaData is reached.
            if (rsTerrainFields == null) {
                return SoterVersion._Unknown;
            }
            ResultSetMetaData meta = rsTerrainFields.getMetaData();

            int numCol = meta.getColumnCount();
            // JDBC column indexes start at 1, so the loop runs up to numCol inclusive.
            for (int i = 1; i < numCol + 1; i++) 
            {
                // A DISS column in TERRAIN marks the 1995 schema; any other set of columns is
                // taken to be 2009.
                if ((meta.getColumnName(i)).equals("DISS")) 
                {
                    rsTerrainFields.close();
                    return SoterVersion._1995;
                }
            }
            rsTerrainFields.close();
            return SoterVersion._2009;
        }
        catch (SQLException ex) {
            Logger.getLogger(ControlWindow.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
        
        return SoterVersion._Unknown;
    }
    
    /**
     * Binds the keys in order to the query for the given table. Keys the query does not use are
     * ignored. For example, SoilComponentTerritory takes SUID, TCID, ISOC, and Profile takes SUID,
     * TCID, SCID, ISOC. Returns null on an SQL error. Callers own the returned ResultSet.
     * The statements are shared, so a ResultSet returned earlier for the same table is closed when
     * that table is queried again.
     */
    public ResultSet getRecords(MDBTable t, String key1, String key2, String key3, String key4)
    {
        PreparedStatement ps = null;
        try {
            if(t == MDBTable.TerrainFields)
            {
                ps = _psTerrainFields;
            }
            else if(t == MDBTable.Territory)
            {
                ps = _psTerritory;
            }
            else if(t == MDBTable.Terrain)
            {
                // terrain records for the given suid
                _psTerrain.setString(1, key1);
                ps = _psTerrain;
            }
            else if(t == MDBTable.TerrainTerritory)
            {
                _psTerrainTerritory.setString(1, key1);
                _psTerrainTerritory.setString(2, key2);
                ps = _psTerrainTerritory;
            }
            else if(t == MDBTable.TerrainComponent)
            {
                _psTerrainComponent.setString(1, key1);
                ps = _psTerrainComponent;
            }
            else if(t == MDBTable.TerrainComponentTerritory)
            {
                _psTerrainComponentTerritory.setString(1, key1);
                _psTerrainComponentTerritory.setString(2, key2);
                ps = _psTerrainComponentTerritory;
            }
            else if(t == MDBTable.TerrainComponentData)
            {
                _psTerrainComponentData.setString(1, key1);
                ps = _psTerrainComponentData;
            }
            else if(t == MDBTable.TerrainComponentDataTerritory)
            {
                _psTerrainComponentDataTerritory.setString(1, key1);
                _psTerrainComponentDataTerritory.setString(2, key2);
                ps = _psTerrainComponentDataTerritory;
            }
            else if(t == MDBTable.SoilComponent)
            {
                _psSoilComponent.setString(1, key1);
                _psSoilComponent.setString(2, key2);
                ps = _psSoilComponent;
            }
            else if(t == MDBTable.SoilComponentTerritory)
            {
                _psSoilComponentTerritory.setString(1, key1);
                _psSoilComponentTerritory.setString(2, key2);
                _psSoilComponentTerritory.setString(3, key3);
                ps = _psSoilComponentTerritory;
            }
            else if(t == MDBTable.Profile)
            {
                _psProfile.setString(1, key1);
                _psProfile.setString(2, key2);
                _psProfile.setString(3, key3);
                _psProfile.setString(4, key4);
                ps = _psProfile;
            }
            else if(t == MDBTable.RepresentativeProfile)
            {
                _psRepProfile.setString(1, key1);
                _psRepProfile.setString(2, key2);
                _psRepProfile.setString(3, key3);
                _psRepProfile.setString(4, key4);
                ps = _psRepProfile;
            }
            else if(t == MDBTable.Horizon)
            {
                _psHorizon.setString(1, key1);
                ps = _psHorizon;
            }
            else if(t == MDBTable.SourceMap)
            {
                _psSourceMap.setString(1, key1);
                ps = _psSourceMap;
            }
            // The ResultSet comes from a shared statement, so it stays valid only until the same
            // statement runs again or the connection closes.
            // ps stays null only if t is null, which throws NullPointerException.
            return ps.executeQuery();
            
        } catch (SQLException ex) {
            Logger.getLogger(MDBParser.class.getName()).log(Level.SEVERE, null,
                    ex);
        }
        return null;
    }
    
    /**
     * Builds an ODBC connection string with the file path inserted as is and empty credentials.
     * Any failure, including a missing driver class, prints the trace and returns null.
     * Create an ODBC connection to the MS Access database file
     *
     * @param path
     *            The file system path of the MDB file
     * @return An SQL Connection to an MSAccess database
     */
    private Connection getConnection(String path)
    {
        Connection conn = null;
        try 
        {
            String userName = "";
            String password = "";
            // The path is inserted as-is, so a ';' inside it would break the connection string.
            String database = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};" +
                                         "DBQ=" + path + ";";

            // Loading the bridge driver class lets DriverManager handle jdbc:odbc URLs.
            // This loads the JDBC-ODBC bridge driver, which only exists on JREs that still ship
            // it; without it, getConnection returns null.
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            conn = DriverManager.getConnection(database, userName, password);
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
        return conn;
    }
    
    public Boolean getConnected()
    {
        return _connected;
    }
    
    /**
     * Closing the connection also closes every prepared statement and open result, so the parser
     * cannot be used after this.
     */
    public void close()
    {
        try {
            // Throws NullPointerException if the connection was never opened.
            _conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(MDBParser.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    // enum for db tables
    public enum MDBTable
    {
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
    };
}
