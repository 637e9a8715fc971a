package braretix;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.AbstractListModel;
import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Main window that converts a SOTER Access database plus its shapefile into a SoTerML file. The
 * user selects the MDB, then the shapefile, then the country and linking attribute fields, and
 * each step enables the next.
 */
public class ControlWindow extends javax.swing.JFrame {

    // <editor-fold defaultstate="collapsed" desc="Member Variables">
    /**
     * A static logger is shared with the static enums below, so their column warnings end up in
     * the same Errors.log.
     */
    // This is the primary logger object. All logging should be to _logger
    private static Logger _logger = Logger.getLogger(ControlWindow.class.getName());
    /**
     * Set by auto-detection when an MDB is chosen. Only _2009 changes which columns are read.
     */
    public SoterVersion CurrentSoterVersion = SoterVersion._Unknown;
    private DBFParser _p;
    private ShapeParser _sp;
    private MDBParser _m;
    private FileHandler _fh;
    private XMLDoc _doc;
    /**
     * Index of the shapefile attribute holding the SoTerUnit id. It stays -1 until a field is
     * chosen in jComboBox_SUIDLink.
     */
    private int _dbfFieldId = -1;
    private int _unitCount = 0;
    private boolean _allProfiles = true;
    /**
     * Static because the static enums increment it for every unreadable column.
     */
    private static int _warningCount = 0;
    // New line character
    private static String _nl = System.getProperty("line.separator");
    private File _file;
    private File _path;
    private String _shpfileNoExt;
    private File _shppath;
    /**
     * Index of the shapefile attribute holding the country. It stays -1 until a field is chosen.
     */
    private int _countryFieldId = -1;
    // Names of files used alongside the MDB file
    private static final String SEQUENCE_FILE = "Progress_Sequence.log";
    // Errors file var.
    private static final String ERROR_FILE = "Errors.log";
    private static final String TMP_SOTERML_FILE = "_tempfile_.xml";
    private static final String STRIPPED_SOTERML_FILE = "SoTerML.xml";
    private static Calendar cal = Calendar.getInstance();
    /**
     * The creation time is taken from a Calendar captured when the class loads. Every file made in
     * one session shows that same time.
     */
    private static final String _X_TOP = "<?xml version='1.0' encoding='UTF-8'?>" + _nl
            + "<!-- SOTER-ML /////////////////////////////////" + _nl
            + "//   Version 5.2 Schema - developed by Alex Example, Example Research Centre," + _nl
            + "//     Example University and e-SOTER project WP6 team." + _nl
            + "//     Incorporating modifications by Sam Sample and Jo Placeholder." + _nl
            + "//   Data exported by the brareTix developed by Chris Demo, Sam Sample and Jo Placeholder,"
            + _nl + "//     Sample Institute" + _nl
            + "//   Please see http://www.esoter.org/ for details of the e-Soter project." + _nl
            + "/////////////////////////////////////////// -->" + _nl
            + "<SoTerML xmlns:xi= 'http://www.w3.org/2001/XInclude'" + _nl
            + "         xmlns:gmd='http://www.isotc211.org/2005/gmd'" + _nl
            + "         xmlns:gml='http://www.opengis.net/gml'" + _nl
            + "         xmlns:gco='http://www.isotc211.org/2005/gco'" + _nl
            + "         xmlns:sa= 'http://www.opengis.net/sampling/1.0'" + _nl
            + "         xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'" + _nl
            + "         xmlns='http://www.esoter.net/stml/5.2'" + _nl
            + "         xsi:schemaLocation='http://www.esoter.net/stml/5.2 http://www.schema.esoter.net/stml/5.2/stml.xsd' >"
            + _nl + _nl
            + "<!-- Reference to the attribute vocabulary for validating the attributes in the XML. -->" + _nl
            + "         <xi:include href='http://www.schema.esoter.net/stml/5.2/attributeReference.xml' />" + _nl
            + "<!-- File created: " + cal.getTime().toString() + " -->" + _nl;
    /**
     * Closes the SoTerML root opened in _X_TOP, after all units, with empty dataset metadata.
     */
    private static final String _X_BOTTOM =
            _nl + "<!-- Definition of dataset level metadata -->" + _nl +
            "<metadata>" + _nl +
            "<gmd:contact/>" + _nl +
            "<gmd:dateStamp/>" + _nl +
            "<gmd:identificationInfo/>" + _nl +
            "</metadata>" + _nl +
            "<!-- End of metadata -->" + _nl +
            "</SoTerML>";
    private static final String _SOTER_UNIT_TOP =
            _nl + "<!-- ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////" + _nl +
            "     Definition of a SoTer Unit, including its geometry, it's Terrain Components, Soil Components, Profiles and horizon data" + _nl +
            "     /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// -->" + _nl +
            "<SoTerUnit>" + _nl;
    private static final String _SOTER_UNIT_BOTTOM =
            "</SoTerUnit>" + _nl;
    private static final String _TC_TOP =
            "<!-- TerrainComponent -->" + _nl +
            "<terrainComponent>" + _nl +
            "<TerrainComponent>" + _nl +
            "<!-- Presents a numbered TerrainComponent within the set of all terrain components, together with its proportions -->" + _nl;
    private static final String _TC_BOTTOM =
            "</TerrainComponent>" + _nl +
            "</terrainComponent>" + _nl;
    private static final String _SC_TOP =
            "<!-- Soil Component Definition starts -->" + _nl +
            "<soilComponent>" + _nl +
            "<SoilComponent>" + _nl;
    private static final String _SC_BOTTOM =
            "</SoilComponent>" + _nl +
            "</soilComponent>" + _nl +
            "<!-- Soil Component Definition ends -->" + _nl;
    private static final String _PR_TOP =
            "<profile>" + _nl +
            "<Profile>" + _nl;
    private static final String _PR_BOTTOM =
            _nl + "</Profile>" + _nl +
            "</profile>" + _nl;
    private static final String _REP_PR_TOP =
            "<!-- Representative Profile Data within the SoilComponent starts -->" + _nl +
            "<representativeProfile>" + _nl +
            "<Profile>" + _nl;
    private static final String _REP_PR_BOTTOM =
            _nl + "</Profile>" + _nl +
            "</representativeProfile>" + _nl +
            "<!-- Representative Profile Data ends -->" + _nl;
    private static final String _SOURCEMAP_TOP =
            "<sourceMap><SourceMap>" + _nl;
    private static final String _SOURCEMAP_BOTTOM =
            "</SourceMap></sourceMap>";
    private static final String _PR_POS_TOP =
            _nl + "<location><gml:Point srsName=\"urn:ogc:def:crs:EPSG:6.6:4326\">" + _nl +
            "<gml:pos>";
    private static final String _PR_POS_BOTTOM =
            "</gml:pos>" + _nl +
            "</gml:Point></location>" + _nl;
    private static final String _PR_DATE_TOP =
            _nl + "<attribute><Attribute>" + _nl +
            "<name>samplingDate</name>" + _nl +
            "<value><literalValue><gco:CharacterString>";
    private static final String _PR_DATE_BOTTOM =
            "</gco:CharacterString></literalValue></value>" + _nl +
            "</Attribute></attribute>" + _nl;
    private static final String _PR_WRB_TOP =
            "<classification>";
    private static final String _PR_WRB_BOTTOM =
            "</classification>";
    private static final String _PR_LAB_TOP =
            "<laboratory><Laboratory>" + _nl;
    private static final String _PR_LAB_BOTTOM =
            _nl + "</Laboratory></laboratory>";
    private static final String _HR_TOP =
            "<!-- Horizon Data starts -->" + _nl +
            "<horizon>" + _nl +
            "<Horizon>" + _nl;
    private static final String _HR_BOTTOM =
            "</Horizon>" + _nl +
            "</horizon>" + _nl +
            "<!-- Horizon Data ends -->" + _nl;
    private static final String _WD = "C:\\Users\\exampleuser\\Documents\\SampleData\\esoter\\";
    // UI components
    private JLabel CONVERT_Tick;
    private JLabel MDB_Tick;
    private JLabel SHP_Tick;
    private JLabel Select_Country_Tick;
    private JLabel Select_SUIDLink_Tick;
    private javax.swing.JComboBox TerritoriesComboBox;
    private javax.swing.JButton cmdChooseMDB;
    private javax.swing.JButton cmdChooseShapefile;
    private javax.swing.JButton cmdCreateML;
    private javax.swing.JButton cmdViewErrors;
    private javax.swing.JButton cmdViewML;
    private javax.swing.JCheckBox jCheckBoxAllProfiles;
    private javax.swing.JComboBox jComboBox_Country;
    private javax.swing.JComboBox jComboBox_SUIDLink;
    private javax.swing.JLabel jLabel;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenu jMenuAbout;
    private javax.swing.JMenuItem jMenuAboutAboutParser;
    private javax.swing.JMenuBar jMenuBar;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenu jMenuFile;
    private javax.swing.JMenuItem jMenuItemExit;
    private javax.swing.JLabel lblField_Country;
    private javax.swing.JLabel lblField_SuidLink;
    private javax.swing.JLabel lblFilePath;
    private javax.swing.JLabel lblFilePathSHP;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JScrollPane sclStatus;
    private javax.swing.JLabel statusAnimationLabel;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JTextArea txtResults;
    private JDialog aboutBox;
    // </editor-fold>

    /**
     * At start only MDB selection is enabled. The remaining controls are enabled in sequence by
     * the selection handlers.
     */
    public ControlWindow() {
        // Init components, build free form
        initComponents();
        
        // Clear UI variables
        lblFilePathSHP.setText("");
        lblFilePath.setText("");
        // Clear status text
        statusText("Activity Log:", "New");
        
        // Enable/disable controls depending on data state
        cmdChooseMDB.setEnabled(true);
        cmdChooseShapefile.setEnabled(false);
        jComboBox_Country.setEnabled(false);
        jComboBox_SUIDLink.setEnabled(false);
        cmdCreateML.setEnabled(false);
        cmdViewML.setEnabled(false);
        cmdViewErrors.setEnabled(false);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        jMenu2 = new javax.swing.JMenu();
        statusAnimationLabel = new javax.swing.JLabel();
        statusMessageLabel = new javax.swing.JLabel();
        lblFilePathSHP = new javax.swing.JLabel();
        lblFilePath = new javax.swing.JLabel();
        TerritoriesComboBox = new javax.swing.JComboBox();
        progressBar = new javax.swing.JProgressBar();
        sclStatus = new javax.swing.JScrollPane();
        txtResults = new javax.swing.JTextArea();
        CONVERT_Tick = new javax.swing.JLabel();
        MDB_Tick = new javax.swing.JLabel();
        SHP_Tick = new javax.swing.JLabel();
        cmdChooseMDB = new javax.swing.JButton();
        cmdChooseShapefile = new javax.swing.JButton();
        cmdCreateML = new javax.swing.JButton();
        cmdViewML = new javax.swing.JButton();
        cmdViewErrors = new javax.swing.JButton();
        jLabel = new javax.swing.JLabel();
        Select_SUIDLink_Tick = new javax.swing.JLabel();
        jCheckBoxAllProfiles = new javax.swing.JCheckBox();
        jComboBox_Country = new javax.swing.JComboBox();
        jComboBox_SUIDLink = new javax.swing.JComboBox();
        lblField_Country = new javax.swing.JLabel();
        lblField_SuidLink = new javax.swing.JLabel();
        Select_Country_Tick = new javax.swing.JLabel();
        jMenuBar = new javax.swing.JMenuBar();
        jMenuFile = new javax.swing.JMenu();
        jMenuItemExit = new javax.swing.JMenuItem();
        jMenuAbout = new javax.swing.JMenu();
        jMenuAboutAboutParser = new javax.swing.JMenuItem();

        jMenu1.setText("File");
        jMenuBar1.add(jMenu1);

        jMenu2.setText("Edit");
        jMenuBar1.add(jMenu2);

        statusAnimationLabel.setText("Status");
        statusAnimationLabel.setEnabled(false);
        statusAnimationLabel.setFocusTraversalPolicyProvider(true);

        statusMessageLabel.setText("Status");
        statusMessageLabel.setEnabled(false);

        lblFilePathSHP.setText("lblFilePathSHP");
        lblFilePathSHP.setEnabled(false);

        lblFilePath.setText("lblFilePath");
        lblFilePath.setEnabled(false);

        TerritoriesComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        TerritoriesComboBox.setEnabled(false);

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        txtResults.setColumns(20);
        txtResults.setRows(5);
        sclStatus.setViewportView(txtResults);

        CONVERT_Tick.setIcon(new javax.swing.ImageIcon(getClass().getResource("/braretix/resources/green_tick.png"))); // NOI18N
        CONVERT_Tick.setEnabled(false);

        MDB_Tick.setIcon(new javax.swing.ImageIcon(getClass().getResource("/braretix/resources/green_tick.png"))); // NOI18N
        MDB_Tick.setEnabled(false);

        SHP_Tick.setIcon(new javax.swing.ImageIcon(getClass().getResource("/braretix/resources/green_tick.png"))); // NOI18N
        SHP_Tick.setEnabled(false);

        cmdChooseMDB.setText("Select MDB file");
        cmdChooseMDB.setToolTipText("Select the SOTER Access database");
        cmdChooseMDB.setMaximumSize(new java.awt.Dimension(100, 23));
        cmdChooseMDB.setMinimumSize(new java.awt.Dimension(100, 23));
        cmdChooseMDB.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdChooseMDBActionPerformed(evt);
            }

        });

        cmdChooseShapefile.setText("Select Shapefile");
        cmdChooseShapefile.setToolTipText("Select the SOTER GIS Shapefile");
        cmdChooseShapefile.setEnabled(false);
        cmdChooseShapefile.setMaximumSize(new java.awt.Dimension(100, 23));
        cmdChooseShapefile.setMinimumSize(new java.awt.Dimension(100, 23));
        cmdChooseShapefile.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdChooseShapefileActionPerformed(evt);
            }

        });

        cmdCreateML.setText("Create SoTerML");
        cmdCreateML.setToolTipText("Select to create the SoTerML file");
        cmdCreateML.setEnabled(false);
        cmdCreateML.setMaximumSize(new java.awt.Dimension(100, 23));
        cmdCreateML.setMinimumSize(new java.awt.Dimension(100, 23));
        cmdCreateML.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdCreateMLActionPerformed(evt);
            }

        });

        cmdViewML.setText("View SoTerML");
        cmdViewML.setToolTipText("View the SoTerML file");
        cmdViewML.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdViewMLActionPerformed(evt);
            }

        });

        cmdViewErrors.setText("View Warnings");
        cmdViewErrors.setToolTipText("View the warnings and any errors generated in the process");
        cmdViewErrors.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdViewErrorsActionPerformed(evt);
            }

        });

        jLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/braretix/resources/about.png"))); // NOI18N

        Select_SUIDLink_Tick.setIcon(new javax.swing.ImageIcon(getClass().getResource("/braretix/resources/green_tick.png"))); // NOI18N
        Select_SUIDLink_Tick.setEnabled(false);

        jCheckBoxAllProfiles.setSelected(true);
        jCheckBoxAllProfiles.setText("Include ALL profiles");
        jCheckBoxAllProfiles.setToolTipText("Select to include all available profiles linked to soil components, not just the representative profile");
        jCheckBoxAllProfiles.setName("");
        jCheckBoxAllProfiles.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxAllProfilesActionPerformed(evt);
            }

        });

        jComboBox_Country.setToolTipText("Select Shapefile attribute used to hold country names (usually 'Country')");
        jComboBox_Country.setEnabled(false);
        jComboBox_Country.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox_CountryActionPerformed(evt);
            }

        });

        jComboBox_SUIDLink.setToolTipText("Select Shapefile attribute used to link to Soter database (usually 'SUID')");
        jComboBox_SUIDLink.setEnabled(false);
        jComboBox_SUIDLink.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox_SUIDLinkActionPerformed(evt);
            }

        });

        lblField_Country.setText("Select country field");

        lblField_SuidLink.setText("Select Soter Unit linking field");

        Select_Country_Tick.setIcon(new javax.swing.ImageIcon(getClass().getResource("/braretix/resources/green_tick.png"))); // NOI18N
        Select_Country_Tick.setEnabled(false);

        jMenuFile.setMnemonic('f');
        jMenuFile.setText("File");

        jMenuItemExit.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, java.awt.event.InputEvent.ALT_MASK));
        jMenuItemExit.setMnemonic('x');
        jMenuItemExit.setText("Exit");
        jMenuItemExit.setToolTipText("Exit Parser");
        jMenuItemExit.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemExitActionPerformed(evt);
            }

        });
        jMenuFile.add(jMenuItemExit);

        jMenuBar.add(jMenuFile);

        jMenuAbout.setMnemonic('a');
        jMenuAbout.setText("About");
        jMenuAbout.setToolTipText("About the parser");
        jMenuAbout.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuAboutActionPerformed(evt);
            }

        });

        jMenuAboutAboutParser.setText("About Parser");
        jMenuAboutAboutParser.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuAboutAboutParserActionPerformed(evt);
            }

        });
        jMenuAbout.add(jMenuAboutAboutParser);

        jMenuBar.add(jMenuAbout);

        setJMenuBar(jMenuBar);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup().addGap(9, 9, 9)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(cmdChooseShapefile, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(cmdChooseMDB, GroupLayout.PREFERRED_SIZE, 127, GroupLayout.PREFERRED_SIZE)))
                                .addGroup(layout.createSequentialGroup().addContainerGap()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jCheckBoxAllProfiles)
                                                .addComponent(cmdCreateML, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(MDB_Tick, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
                                .addComponent(SHP_Tick, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel, GroupLayout.PREFERRED_SIZE, 167, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createSequentialGroup().addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(jComboBox_Country, GroupLayout.PREFERRED_SIZE, 131, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(lblField_Country, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(Select_Country_Tick, GroupLayout.PREFERRED_SIZE, 51, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(jComboBox_SUIDLink, GroupLayout.PREFERRED_SIZE, 131, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(lblField_SuidLink, GroupLayout.PREFERRED_SIZE, 141, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(Select_SUIDLink_Tick, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE))
                                                .addComponent(CONVERT_Tick, GroupLayout.PREFERRED_SIZE, 54, GroupLayout.PREFERRED_SIZE))
                                        .addGap(0, 55, Short.MAX_VALUE))
                                .addComponent(sclStatus, GroupLayout.Alignment.TRAILING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(0, 0, Short.MAX_VALUE)
                                        .addComponent(cmdViewErrors)
                                        .addGap(18, 18, 18)
                                        .addComponent(cmdViewML)))
                        .addGap(26, 26, 26)));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup().addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                                .addComponent(cmdChooseMDB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(MDB_Tick))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                                .addComponent(SHP_Tick)
                                                .addComponent(cmdChooseShapefile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                .addComponent(jLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 34, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(lblField_Country, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addComponent(Select_SUIDLink_Tick)
                                .addComponent(lblField_SuidLink, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jComboBox_Country, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jComboBox_SUIDLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(Select_Country_Tick))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 41, Short.MAX_VALUE)
                        .addComponent(jCheckBoxAllProfiles)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(cmdCreateML, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(CONVERT_Tick))
                        .addGap(43, 43, 43)
                        .addComponent(sclStatus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(cmdViewErrors)
                                .addComponent(cmdViewML))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        lblField_Country.getAccessibleContext().setAccessibleDescription("");
        pack();
    }// </editor-fold>

    private void jMenuItemExitActionPerformed(java.awt.event.ActionEvent evt) {
        System.out.println("Exiting parser - bye.");
        System.exit(0);
    }

    /**
     * Opens text files in notepad
     * @param fileName
     */
    private void viewFile(String fileName) {
        try {
            // Opens the file in Notepad from the MDB's folder, where the output and log files are
            // written. Nothing is opened until an MDB has set _path.
            // The path is built from the MDB directory. If no MDB has been chosen yet, _path is
            // null and the exception is caught and printed here.
            String[] cmd = { "Notepad", _path.getPath() + File.separator + fileName };
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cmdViewErrorsActionPerformed(ActionEvent evt) {
        // Open in notepad
        try {
            viewFile(ERROR_FILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cmdChooseShapefileActionPerformed(ActionEvent evt) {
        String[] fields = null;
        JFileChooser fc = new JFileChooser(_WD);
        FileFilter filter = new FileNameExtensionFilter("ESRI Shapefile", "shp");
        fc.setFileFilter(filter);
        // We are going to open the shp file
        int rc = fc.showDialog(null, "Select ESRI Shapefile");
        // Did we choose a file
        if (rc == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            // The path is split on the file separator. The last four characters are removed on the
            // assumption that the extension is ".shp". For example, "C:\d\soils.shp" gives
            // "soils", so the attribute table is read from "C:\d\soils.dbf".
            // Get filename of shp file
            String fName = f.getPath().substring(f.getPath().lastIndexOf(File.separator) + 1);
            // Strip off extension
            _shpfileNoExt = fName.substring(0, fName.length() - 4);
            // Set class variable for shp file and DBF file (should be same name)
            _shppath = new File(f.getPath().substring(0, f.getPath().lastIndexOf(File.separator) + 1));
            lblFilePathSHP.setText(f.getAbsolutePath());
            statusText("Shapefile selected: " + lblFilePathSHP.getText(), "Add");
            // Open up our shape file to get all the available fields.
            _p = new DBFParser(_shppath.getAbsolutePath() + File.separator + _shpfileNoExt + ".dbf");
            // Field names come back in DBF column order. Both combo boxes list them in that order,
            // so a selected index is used directly as the DBF field index.
            fields = _p.getFields();
            // Enable/disable controls depending on data state
            cmdChooseMDB.setEnabled(true);
            cmdChooseShapefile.setEnabled(true);
            // Choosing a new shapefile disables creation again until both fields have been picked.
            cmdCreateML.setEnabled(false);
            cmdViewML.setEnabled(false);
            cmdViewErrors.setEnabled(false);

            // The fields of a shapefile chosen before are taken out first
            jComboBox_SUIDLink.removeAllItems();
            jComboBox_Country.removeAllItems();
            for (int iCtr = 0; iCtr < fields.length; iCtr++) {
                jComboBox_SUIDLink.addItem(fields[iCtr]);
            }
            jComboBox_SUIDLink.setEnabled(true);
            for (int iCtr = 0; iCtr < fields.length; iCtr++) {
                jComboBox_Country.addItem(fields[iCtr]);
            }
            jComboBox_Country.setEnabled(true);
            SHP_Tick.setEnabled(true);
            cmdCreateML.setEnabled(false);
            Select_Country_Tick.setEnabled(false);
            Select_SUIDLink_Tick.setEnabled(false);
        } else {
            System.out.println("File chooser cancel button clicked");
        }
    }

    private void cmdChooseMDBActionPerformed(ActionEvent evt) {
        JFileChooser fc = new JFileChooser(_WD);
        FileFilter filter = new FileNameExtensionFilter("MS Access Databases", "mdb");
        fc.setFileFilter(filter);
        // We are going to open the mdb file
        int rc = fc.showDialog(null, "Select Access Database");
        // Did we choose a file
        if (rc == JFileChooser.APPROVE_OPTION) {
            _file = fc.getSelectedFile();
            // The MDB's folder is kept because all output and log files are written beside it.
            // Path to store output - set alongside mdb file
            _path = new File(_file.getPath().substring(0, _file.getPath().lastIndexOf(File.separator) + 1));
            lblFilePath.setText(_file.getAbsolutePath());
            // Selecting an MDB clears the shown shapefile path, because the shapefile must be
            // chosen after the database.
            lblFilePathSHP.setText("");
            // The connection is opened as soon as the file is selected. buildSoterML checks
            // getConnected before it uses it.
            _m = new MDBParser(_file.getAbsolutePath());
            // Enable/disable controls depending on data state
            cmdChooseMDB.setEnabled(true);
            cmdChooseShapefile.setEnabled(true);
            cmdCreateML.setEnabled(false);
            cmdViewErrors.setEnabled(false);
            cmdViewML.setEnabled(false);
            statusText("MDB selected: " + lblFilePath.getText(), "Add");
            // Set the UI
            MDB_Tick.setEnabled(true);
            // Run the version detection
            // The SOTER version in use is autodetected, not selected by the user
            CurrentSoterVersion = _m.getSoterVersion();
            statusText(" * Auto-detect: " + CurrentSoterVersion.toString(), "Add");
        } else {
            System.out.println("File chooser cancel button clicked");
        }
    }

    /**
     * Open the about box
     * @param evt
     */
    private void jMenuAboutAboutParserActionPerformed(java.awt.event.ActionEvent evt) {
        // Display the about dialog
        System.out.println("About parser.");
        // The about box is created on first use and then reused.
        if (aboutBox == null) {
            aboutBox = new AboutBox();
        }
        aboutBox.setVisible(true);
    }

    private void jMenuAboutActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Allows easy writing of status information to the status window controlled by _sTask.
     * If _sTask = Add, then _sTxt is appended to existing output. _nl is used for new lines.
     * If _sTask = New, then any existing status is cleared and _sTxt is the new status.
     * If _sTask = Wipe, then any existing status output is cleared.
     * @param _sTxt
     * @param _sTask
     */
    private void statusText(String _sTxt, String _sTask) {
        if (_sTask == "Add") {
            String _sTmp = txtResults.getText();
            txtResults.setText(_sTmp + _nl + _sTxt);
        } else if (_sTask == "New") {
            txtResults.setText(_sTxt);
        } else if (_sTask == "Wipe") {
            txtResults.setText("");
        }
    }

    private void cmdViewMLActionPerformed(ActionEvent evt) {
        // Open in notepad
        try {
            viewFile(STRIPPED_SOTERML_FILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cmdCreateMLActionPerformed(ActionEvent evt) {
        // Run the SoTeR ML creation
        buildSoterML();
    }

    /**
     * Flag that records if the analyst wants to output all profiles or just the representative one
     * @param evt
     */
    private void jCheckBoxAllProfilesActionPerformed(java.awt.event.ActionEvent evt) {
        if (jCheckBoxAllProfiles.isSelected()) {
            // This is read for every soil component during conversion, so a change takes effect on
            // the next run.
            _allProfiles = true;
        } else {
            _allProfiles = false;
        }
    }

    /**
     * Records the country column index. Creation is enabled only once both the country and linking
     * fields have been chosen.
     */
    private void jComboBox_CountryActionPerformed(java.awt.event.ActionEvent evt) {
        Select_Country_Tick.setEnabled(true);
        _countryFieldId = jComboBox_Country.getSelectedIndex();
        if (Select_SUIDLink_Tick.isEnabled()) {
            cmdCreateML.setEnabled(true);
        }
    }

    /**
     * Records the SoTerUnit linking column index. This is the counterpart of the country handler,
     * and both selections are needed before creation is enabled.
     * Records the selected shapefile field used to link to the database
     * and enables the conversion.
     */
    private void jComboBox_SUIDLinkActionPerformed(java.awt.event.ActionEvent evt) {
        Select_SUIDLink_Tick.setEnabled(true);
        // The selected index is passed to _p.getNext to choose the linking column. -1 means no
        // field has been chosen yet.
        _dbfFieldId = jComboBox_SUIDLink.getSelectedIndex();
        if (Select_Country_Tick.isEnabled()) {
            cmdCreateML.setEnabled(true);
        }
    }

    /**
     * List model over a fixed array. It keeps the given array itself, so later changes to that
     * array show through.
     */
    class WordListModel extends AbstractListModel {

        private String[] words;

        public WordListModel(String[] words) {
            this.words = words;
        }

        public int getSize() {
            return words.length;
        }

        public Object getElementAt(int n) {
            return words[n];
        }
    }

    /**
     * Uses the Windows look and feel when it is installed. Any failure is logged and the default
     * look stays in place.
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Windows look and feel */
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Windows".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(ControlWindow.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(ControlWindow.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(ControlWindow.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(ControlWindow.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The window is created on the event dispatch thread, as Swing requires.
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new ControlWindowLauncher());
    }

    /**
     * Runs the whole conversion on the calling thread, the event thread when started from the
     * button, so the window does not repaint until it finishes.
     * Loops through all records in the selected DBF file and calls createSoterUnit
     * for each, which writes the soter unit with all its associated lower level data
     */
    private void buildSoterML() {
        // This holds the soterUnitId in the Shape file
        int soterUnitId;
        String currentCountry = "";
        // MDB query output is handled by resultset rs!
        ResultSet rs;
        // A run before this one read the DBF to its end and closed the MDB, so both are opened
        // again for this run.
        _p = new DBFParser(_shppath.getAbsolutePath() + File.separator + _shpfileNoExt + ".dbf");
        if (_m.getConnected()) {
            _m.close();
            _m = new MDBParser(_file.getAbsolutePath());
        }
        // Output files are created in the MDB's folder, so an MDB must have been selected first,
        // which sets _path. Counters are reset after this so every run reports its own totals.
        // Open the output files and the log
        setupOutputFiles();
        // Init warnings count
        _warningCount = 0;
        // Init units exported
        _unitCount = 0;

        // Has the MDB connected?
        if (!_m.getConnected()) {
            JOptionPane.showMessageDialog(null, "Cannot connect to MDB", "Cannot connect to MDB", JOptionPane.ERROR_MESSAGE);
        } else {
            try {
                statusText("Processing ...", "Add");
                // The shape reader writes polygon XML directly into _doc, so it must be built
                // after setupOutputFiles has created the document.
                // The shape parser reads geometries in the same record order as _p walks the DBF.
                // This is why createSoterUnit calls writeNextPolyXML exactly once per unit.
                _sp = new ShapeParser(lblFilePathSHP.getText(), _doc, _logger);
                // The header must be written before any unit. The footer must be written and the
                // document closed before stripBlanks reads the temporary file back.
                // Write SoTerML header
                _doc.writeLine(_X_TOP);

                // DBFParser.getNext returns -1 when there are no more shapefile rows, which ends
                // the loop. Each other value is the SoTerUnit id read from the linking column
                // chosen in jComboBox_SUIDLink.
                // Walk all records in the shapefile
                while ((soterUnitId = _p.getNext(_dbfFieldId)) != -1) {
                    // The country is trimmed because it is matched against the Access Terrain
                    // table together with the unit id.
                    currentCountry = _p.getCurrentRowCountry(_countryFieldId).trim();
                    // Get the table row!
                    int shpRowId = _p.getRowId();
                    // Log unit
                    _logger.log(Level.INFO, "Reading SoTerUnit: " + soterUnitId + " Country: " + currentCountry + " (shapefile polygon count "
                            + (shpRowId + 1) + ")");
                    // SoterUnitId is the primary key of a single row from table
                    // so only look for a single row in table Terrain here
                    rs = _m.getRecords(MDBParser.MDBTable.TerrainTerritory, String.valueOf(soterUnitId), currentCountry, "", "");
                    // A shapefile row with no matching Terrain row is counted as a warning and
                    // skipped. Its SoterUnit and polygon are not written.
                    // A unit with no Terrain row is skipped entirely, so no SoTerUnit element is
                    // written for it. It is counted as a warning, not as an exported unit.
                    if (!rs.next()) {
                        // No unit found, report as warning, cannot process
                        _logger.log(Level.WARNING, "Could not find row in Access table 'Terrain' where the SoTerUnitID was '" + soterUnitId
                                + "' and the country was '" + currentCountry + "'");
                        _warningCount++;
                        // Its polygon is read past too, so the next unit gets its own geometry
                        _sp.skipNextPoly();
                        // Move to next unit
                        continue;
                    } else {
                        // Write out the data this SoterUnit
                        // Writes out all records of this unit into the _doc (XMLDoc)
                        createSoterUnit(rs, soterUnitId, currentCountry);
                        _unitCount++;
                    }
                } // end _p.getNext()
                
                // Matches <SoTerMl> (XML format)
                _doc.writeLine(_X_BOTTOM);
                _doc.close();

                // Send a completed message to the status window
                statusText("Soter database '" + _file.getName() + "' conversion to SoTerML completed.\n" + _unitCount
                        + " Soter Units were processed.\n" + "With " + _warningCount + " warnings.", "Add");

                // View buttons are enabled only when there is something to view: at least one unit
                // for the SoTerML file, and at least one warning for the log.
                if (_unitCount > 0) {
                    // The view buttons are enabled only when there is something to show.
                    cmdViewML.setEnabled(true);
                }
                if (_warningCount > 0) {
                    // Warnings were logged, so allow viewing them
                    cmdViewErrors.setEnabled(true);
                }
                // Enable/disable controls depending on status
                CONVERT_Tick.setEnabled(true);
                cmdCreateML.setEnabled(false);

            } catch (Exception ex) {
                ex.printStackTrace();
                // The SoTerML file is cut short here, so the user is told, in the window and in
                // Errors.log
                _logger.log(Level.SEVERE, "Conversion stopped by an error", ex);
                statusText("Conversion stopped by an error, the SoTerML file is incomplete: " + ex, "Add");
            }
        }

        // This runs whether or not the conversion succeeded, so that the database and the log file
        // are released.
        // This cleanup runs whether or not the MDB connection or the conversion succeeded. If the
        // shape reader was never built, closing it throws and is caught here, which skips the
        // remaining closes and the final stripping.
        try { // Close inputs and log, then finalise the output file
            // Close off files
            _doc.close();
            _sp.close();
            _m.close();
            _fh.close();
            // The final SoTerML file exists only after this step. Until then the output sits in
            // the temporary file.
            // The final SoTerML file is produced only here, from the temporary file that was
            // written above.
            stripBlanks();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Opens the temporary XML output and the error log in the MDB folder. A failure is only
     * logged, so later steps may run without a document.
     */
    private void setupOutputFiles() {
        // Open the XML file to write our soterML out!
        try {
            // Output and log files are placed in the directory of the selected MDB file. Opening
            // the FileHandler with append false replaces the previous run's Errors.log.
            _doc = new XMLDoc(_path.getPath() + File.separator + TMP_SOTERML_FILE);
            // Passing false makes the error log overwrite the previous run's log instead of
            // appending to it.
            // Set up logger
            _fh = new FileHandler(_path.getPath() + File.separator + ERROR_FILE, false);
            // The handler is added to the static class logger on every call, and log lines from
            // the enums below go through that logger.
            // A new handler is added on every run, so earlier handlers stay attached to the static
            // logger.
            _logger.addHandler(_fh);
            // Level.ALL lets INFO progress lines, not just warnings, reach Errors.log.
            _logger.setLevel(Level.ALL);
            SimpleFormatter formatter = new SimpleFormatter();
            _fh.setFormatter(formatter);
        } catch (IOException ex) {
            Logger.getLogger(ControlWindow.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(ControlWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Copies the temporary XML into SoTerML.xml without empty lines, then deletes the temporary
     * file. Many template fragments start or end with _nl, so pieces joined by writeLine leave
     * blank lines that this pass removes.
     * Copies the temporary output file to the final SoTerML file, dropping blank lines,
     * then deletes the temporary file
     */
    private void stripBlanks() {
        // Blank lines are dropped while copying, then the temporary file is deleted. If an
        // IOException occurs partway, the temporary file remains and SoTerML.xml may be
        // incomplete.
        try {
            progressBar.setIndeterminate(true);
            FileReader fr = new FileReader(_path.getPath() + File.separator + TMP_SOTERML_FILE);
            BufferedReader br = new BufferedReader(fr);
            FileWriter fw = new FileWriter(_path.getPath() + File.separator + STRIPPED_SOTERML_FILE);
            String line;
            statusText("Finalising output SoTerML file ...", "Add");
            
            // Copy the temporary file line by line, skipping blank lines
            while ((line = br.readLine()) != null) {
                // Only truly empty lines are dropped. A line made only of spaces is kept.
                // Every line written is terminated with the platform line separator.
                if (!line.equals("")) {
                    fw.write(line + _nl);
                }
            }
            // Close files
            fr.close();
            fw.close();
            File tmp = new File(_path.getPath() + File.separator + TMP_SOTERML_FILE);
            // The temporary file is deleted only after both the reader and the writer are closed.
            tmp.delete();
            statusText("... finished", "Add");
            progressBar.setIndeterminate(false);
        } catch (IOException ex) {
            Logger.getLogger(ControlWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Writes one SoterUnit in this nesting: unit detail and polygon, then for each terrain
     * component its data and soil components, and for each soil component its representative
     * profile, other profiles and then its own data. The id fields start at -999 so an SQL error
     * message can show how far processing got.
     * For the given Terrain row, queries the MDB file for the related terrain components,
     * soil components, profiles and horizons and writes them all out
     * @param rs
     * @param soterUnitId
     */
    private void createSoterUnit(ResultSet rs, int soterUnitId, String country) {
        ResultSet tcDataRs;
        ResultSet tcRs;
        ResultSet scRs;
        ResultSet pRs;
        ResultSet hRs;
        // Set up fields as we may not have them
        String fieldTCDCval = "";
        String fieldPRIDval = "";
        String fieldREPPRIDval = "";
        int fieldTCIDval = -999;
        int fieldSCIDval = -999;
        int fieldHOIDval = -999;

        try {
            // What was written before this unit goes to the file, so a unit that fails below can
            // be dropped alone
            _doc.commit();
            // Write out from root of tree xml
            _doc.writeLine(_SOTER_UNIT_TOP);
            // SoTerUnit Details here
            // Build the SoTer Unit detail and write out
            _doc.writeLine(getSoterUnitDetail(rs));

            // Polygon data here
            // Write out the SoTer unit geometry
            _sp.writeNextPolyXML();

            // Terrain Component here
            // Get the terrain component data from the MDB
            tcRs = _m.getRecords(MDBParser.MDBTable.TerrainComponentTerritory, String.valueOf(soterUnitId), country, "", "");
            // Each Terrain Component with its data and soil components
            while (tcRs.next()) {
                // Get the terrain component data code from the record
                fieldTCDCval = tcRs.getString("TCDC");
                // Get the Terrain Component Number
                fieldTCIDval = tcRs.getInt("TCID");
                // Log the terrain comp
                _logger.log(Level.INFO, "TerrainComponent: " + fieldTCIDval);
                // Write out TCID and children
                _doc.writeLine(_TC_TOP + TerrainComponent.Terrain_Component_Number.toSoTerML(fieldTCIDval) + _nl);
                // Write out this TC proportion
                _doc.writeLine(TerrainComponent.Proportion.toSoTerML(tcRs));
                _doc.writeLine(_nl + "<!-- Terrain Component Data starts -->" + _nl);
                // Terrain Component Data
                // Get the terrainComponentDetail
                tcDataRs = _m.getRecords(MDBParser.MDBTable.TerrainComponentDataTerritory, fieldTCDCval, country, "", "");
                // Only the first TerrainComponentData row for the TCDC code is used. A missing row
                // is counted as a warning, and the surrounding comments are still written.
                if (tcDataRs.next()) {
                    // Out it goes
                    _doc.writeLine(getTerrainData(tcDataRs));
                } else {// Cannot find terrainComponentData
                    _logger.log(Level.WARNING, "Could not find row in table TerrainComponentData where TCDC = " + fieldTCDCval);
                    _warningCount++;
                }
                tcDataRs.close();
                _doc.writeLine("<!-- Terrain Component Data ends -->" + _nl);

                // Soil Component below
                // Get the Soil Component recordset
                scRs = _m.getRecords(MDBParser.MDBTable.SoilComponentTerritory, String.valueOf(soterUnitId), String.valueOf(fieldTCIDval), country, "");
                String sISOC;
                while (scRs.next()) {
                    // The soil component's ISOC is read here and passed down, because the
                    // Laboratory element of each profile uses it as the lab country.
                    // Get the ISO Country Code
                    sISOC = scRs.getString("ISOC");
                    // Get the Soil Component ID
                    fieldSCIDval = scRs.getInt("SCID");
                    // Log the soil comp
                    _logger.log(Level.INFO, "SoilComponent: " + fieldSCIDval);
                    // Write out the Soil Component table top
                    _doc.writeLine(_SC_TOP + SoilComponent.Soil_Component_Number.toSoTerML(fieldSCIDval) + _nl
                            + SoilComponent.Proportion.toSoTerML(scRs) + _nl);

                    // Non-SoTerML data
                    // Get the profiles for this soil component
                    _doc.writeLine("<!-- Soil Component Child Data starts -->" + _nl);
                    // Get the Profile id for the rep profile
                    // Get the representative profile for the soil component
                    pRs = _m.getRecords(MDBParser.MDBTable.RepresentativeProfile, String.valueOf(soterUnitId), String.valueOf(fieldTCIDval),
                            String.valueOf(fieldSCIDval), country);
                    
                    // If several representative rows come back, each is written. Only the last
                    // PRID is remembered for the duplicate check below.
                    // fieldREPPRIDval keeps the last representative profile id. The all-profiles
                    // pass below compares against it to avoid writing that profile twice.
                    while (pRs.next()) {
                        // PRID can be null in a matching row, so a row may exist without a
                        // profile.
                        fieldREPPRIDval = pRs.getString("PRID");
                        if (fieldREPPRIDval != null) {
                            _logger.log(Level.INFO, "Representative Profile found: " + fieldREPPRIDval);
                            // Write out representative profile top
                            _doc.writeLine(_REP_PR_TOP);
                            // For this profile get the detail and write out
                            _doc.writeLine(getProfileDetail(pRs, sISOC));
                            // Write out ALL Horizons within the Representative Profile
                            // Get the horizon data
                            _doc.writeLine("<!-- Horizon Data starts -->" + _nl);
                            // Every horizon of the profile is written, in the order MDBParser
                            // returns them.
                            hRs = _m.getRecords(MDBParser.MDBTable.Horizon, fieldREPPRIDval, "", "", "");
                            while (hRs.next()) {
                                fieldHOIDval = hRs.getInt("HONU");
                                _logger.log(Level.INFO, "Horizon: " + fieldHOIDval);
                                _doc.writeLine(_HR_TOP);
                                _doc.writeLine(getHorizonDetail(hRs));
                                _doc.writeLine(_HR_BOTTOM);
                            }
                            // Write out representative profile bottom
                            _doc.writeLine(_REP_PR_BOTTOM);
                            hRs.close();
                        } else {
                            _logger.log(Level.INFO, "No Representative Profile found where the soter unit is '" + soterUnitId
                                    + "', the terrain component is '" + fieldTCIDval + "' and the soil component is '" + fieldSCIDval
                                    + "'");
                        }
                    }
                    pRs.close();

                    // Now include ALL other Profiles for this Soil Component
                    // Optionally write out all other profiles of the soil component,
                    // skipping the representative one already written above
                    if (_allProfiles) {
                        // pRs is reused for a second query, after the representative result set
                        // was closed above.
                        pRs = _m.getRecords(MDBParser.MDBTable.Profile, String.valueOf(soterUnitId), String.valueOf(fieldTCIDval),
                                String.valueOf(fieldSCIDval), country);
                        _doc.writeLine("<!-- Profile Data starts -->" + _nl);
                        while (pRs.next()) {
                            // Get profile ID, skipping rows without one
                            fieldPRIDval = pRs.getString("PRID");
                            if (fieldPRIDval != null) {
                                // The representative profile was already written above. Here it is
                                // replaced by an XML comment so each profile appears at most once
                                // within a soil component.
                                if (!fieldPRIDval.equals(fieldREPPRIDval)) {
                                    _logger.log(Level.INFO, "Profile: " + fieldPRIDval);
                                    // Write out profile top
                                    _doc.writeLine(_PR_TOP);
                                    // For this profile get the detail and write out
                                    _doc.writeLine(getProfileDetail(pRs, sISOC));
                                    hRs = _m.getRecords(MDBParser.MDBTable.Horizon, fieldPRIDval, "", "", "");
                                    while (hRs.next()) {
                                        fieldHOIDval = hRs.getInt("HONU");
                                        _logger.log(Level.INFO, "Horizon: " + fieldHOIDval);
                                        _doc.writeLine(_HR_TOP);
                                        _doc.writeLine(getHorizonDetail(hRs));
                                        _doc.writeLine(_HR_BOTTOM);
                                    }
                                    // Write out profile bottom
                                    _doc.writeLine(_PR_BOTTOM);
                                    hRs.close();
                                } else { // Omit duplication of the representative profile
                                    // The representative profile was skipped, so comment for reference
                                    _doc.writeLine("<!-- Profile " + fieldREPPRIDval
                                            + " is already output above as the representative profile, so is omitted here to avoid repetition -->"
                                            + _nl);
                                }
                            } else {
                                _logger.log(Level.INFO, "No further profile was found where the soter unit is '" + soterUnitId
                                        + "', the terrain component is '" + fieldTCIDval + "' and the soil component is '" + fieldSCIDval
                                        + "'");
                            }
                        }
                        _doc.writeLine("<!-- Profile Data ends -->" + _nl);
                        pRs.close();
                    } else {
                        _doc.writeLine("<!-- Profiles other than the representative profile for this soil component were omitted -->" + _nl);
                    }
                    _doc.writeLine("<!-- Soil Component Child Data ends -->" + _nl);

                    // SoTerML data
                    // The soil component's own attributes are written after its child profiles,
                    // inside the same SoilComponent element.
                    _doc.writeLine("<!-- Soil Component Data starts -->" + _nl);
                    // The soil component's own attributes come after its child profiles and read
                    // from scRs, which is still on the current row because the nested queries use
                    // separate result sets.
                    _doc.writeLine(getSoilComponentDetail(scRs));
                    _doc.writeLine("<!-- Soil Component Data ends -->" + _nl);

                    // Write out the soil component table bottom
                    _doc.writeLine(_SC_BOTTOM);

                }
                scRs.close();
                // Write out the terrain component end tag table bottom
                _doc.writeLine(_TC_BOTTOM);
            }
            // Write out soter unit bottom
            _doc.writeLine(_SOTER_UNIT_BOTTOM);
            tcRs.close();

        } catch (SQLException ex) {
            // This message goes to the class logger as SEVERE. It is a separate path from the
            // WARNING entries that are counted in _warningCount.
            // This catch ends the whole unit: what was written of it is dropped from
            // the output, and the ids logged show the last values reached.
            Logger.getLogger(ControlWindow.class.getName()).log(
                    Level.SEVERE,
                    "Whoa there silver - SQL error encountered: SoterUnit: " + soterUnitId + ", TerrainComponent: " + fieldTCIDval
                            + ", SoilComponent: " + fieldSCIDval + ", Profile: " + fieldPRIDval + ", Horizon: " + fieldHOIDval + ".", ex);
            statusText("Data problem at SoterUnit: " + soterUnitId + ", TerrainComponent: " + fieldTCIDval + ", SoilComponent: "
                    + fieldSCIDval + ", Profile: " + fieldPRIDval + ", Horizon: " + fieldHOIDval + ".", "Add");
            // The caller counts the unit as exported when this returns, so it is taken off again
            _doc.rollback();
            _unitCount--;
        } catch (IOException ex) {
            Logger.getLogger(ControlWindow.class.getName()).log(Level.SEVERE, "I/O error encountered", ex);
            _doc.rollback();
            _unitCount--;
        }
    }

    /**
     * Builds the unit-level elements in a fixed order. The source map block comes right after the
     * unit id.
     * Builds the SoterUnit attributes from the Terrain table row
     * @param rs
     * @return
     */
    private String getSoterUnitDetail(ResultSet rs) {
        String x;
        // The order of these calls fixes the order of the elements in the output.
        x = Terrain.SOTER_unit_ID.toSoTerML(rs) + _nl;
        // Get source map detail (empty if none)
        x += getSourceMap(rs) + _nl;
        x += Terrain.ISO_country_code.toSoTerML(rs) + _nl;
        x += Terrain.year_of_data_collection.toSoTerML(rs) + _nl;
        x += Terrain.minimum_elevation.toSoTerML(rs) + _nl;
        x += Terrain.maximum_elevation.toSoTerML(rs) + _nl;
        // SOTER 2009 databases carry extra columns. Older versions lack MDEL and PODD, so those
        // columns are read only when the detected version is _2009.
        // Median elevation only exists in 2009 databases
        if (CurrentSoterVersion == SoterVersion._2009) {
            x += Terrain.median_elevation.toSoTerML(rs) + _nl;
        }
        x += Terrain.median_slope.toSoTerML(rs) + _nl;
        x += Terrain.relief_intensity.toSoTerML(rs) + _nl;
        // Potential drainage density only exists in 2009 databases
        if (CurrentSoterVersion == SoterVersion._2009) {
            x += Terrain.potential_drainage_density.toSoTerML(rs) + _nl;
        }
        x += Terrain.major_landform.toSoTerML(rs) + _nl;
        x += Terrain.slope_class.toSoTerML(rs) + _nl;
        x += Terrain.hypsometry.toSoTerML(rs) + _nl;
        x += Terrain.permanent_water_surface.toSoTerML(rs) + _nl;
        return x;
    }

    /**
     * Terrain component attributes are joined in a fixed order, with startOfFlooding between
     * frequency and duration.
     * Get all the terrain data for the terrain component (single row)
     * @param rs
     * @return
     */
    private String getTerrainData(ResultSet rs) {
        String x;
        x = TerrainComponentDetail.parent_material.toSoTerML(rs) + _nl;
        x += TerrainComponentDetail.dominant_slope.toSoTerML(rs) + _nl;
        x += TerrainComponentDetail.length_of_slope.toSoTerML(rs) + _nl;
        x += TerrainComponentDetail.form_of_slope.toSoTerML(rs) + _nl;
        x += TerrainComponentDetail.texture.toSoTerML(rs) + _nl;
        x += TerrainComponentDetail.regolith.toSoTerML(rs) + _nl;
        x += TerrainComponentDetail.depth_to_bedrock.toSoTerML(rs) + _nl;
        x += TerrainComponentDetail.surface_drainage.toSoTerML(rs) + _nl;
        x += TerrainComponentDetail.depth_to_groundwater.toSoTerML(rs) + _nl;
        x += TerrainComponentDetail.frequency_of_flooding.toSoTerML(rs) + _nl;
        // getStartOfFlooding returns text that already ends with _nl, or an empty string, so no
        // separator is added here.
        // getStartOfFlooding already ends with a new line, so none is appended here.
        x += getStartOfFlooding(rs);
        x += TerrainComponentDetail.duration_of_flooding.toSoTerML(rs) + _nl;
        return x;
    }

    private String getSoilComponentDetail(ResultSet rs) {
        String x;
        x = SoilComponent.TexturalClassOfTheTopsoil.toSoTerML(rs) + _nl;
        x += SoilComponent.Position.toSoTerML(rs) + _nl;
        x += SoilComponent.Rockiness.toSoTerML(rs) + _nl;
        x += SoilComponent.Stoniness.toSoTerML(rs) + _nl;
        x += SoilComponent.Phase.toSoTerML(rs) + _nl;
        x += SoilComponent.WRBLegend.toSoTerML(rs) + _nl;
        x += SoilComponent.revisedLegend.toSoTerML(rs) + _nl;
        x += SoilComponent.ErosionDeposition.toSoTerML(rs) + _nl;
        x += SoilComponent.AreasAffected.toSoTerML(rs) + _nl;
        x += SoilComponent.DegreeOfErosion.toSoTerML(rs) + _nl;
        x += SoilComponent.CappingSensitivity.toSoTerML(rs) + _nl;
        x += SoilComponent.RootableDepth.toSoTerML(rs) + _nl;
        return x;
    }

    /**
     * Profile attributes in output order. The sampling date comes after vegetation and before
     * drainage.
     * Builds the profile detail
     * @param rs
     * @param ISOC country code of the soil component
     * @return
     */
    private String getProfileDetail(ResultSet rs, String ISOC) {
        // Set the return value to nothing in
        String x;
        // The order of these calls fixes the order of the child elements inside Profile.
        x = Profile.profileNumber.toSoTerML(rs) + _nl;
        // getPoint and getSamplingDate supply their own line breaks, or nothing at all, so no _nl
        // is appended after them.
        // WGS lat and long and elevation for this profile
        x += getPoint(rs);
        // Revised legend
        x += Profile.revisedLegend.toSoTerML(rs) + _nl;
        // WRB classification
        x += getWRBStructure(rs) + _nl;
        x += Profile.parent_material.toSoTerML(rs) + _nl;
        // Laboratory from the lab name and country
        x += getLaboratory(rs, ISOC);
        x += Profile.status.toSoTerML(rs) + _nl;
        x += Profile.locationStatus.toSoTerML(rs) + _nl;
        x += Profile.landuse.toSoTerML(rs) + _nl;
        x += Profile.vegetation.toSoTerML(rs) + _nl;
        // Build the sampling date from month and year
        x += getSamplingDate(rs);
        x += Profile.drainage.toSoTerML(rs) + _nl;
        return x;
    }

    /**
     * Horizon attributes in output order. The three colour helpers each return "" when a colour
     * cannot be split.
     */
    private String getHorizonDetail(ResultSet rs) {
        String x;
        x = Horizon.diagnosticHorizon.toSoTerML(rs) + _nl;
        x += Horizon.diagnosticProperty.toSoTerML(rs) + _nl;
        x += Horizon.diagnosticMaterials.toSoTerML(rs) + _nl;
        x += Horizon.horizonDesignation.toSoTerML(rs) + _nl;
        x += Horizon.upperHorizonBoundary.toSoTerML(rs) + _nl;
        x += Horizon.lowerHorizonBoundary.toSoTerML(rs) + _nl;
        x += Horizon.distinctnessOfTransition.toSoTerML(rs) + _nl;
        x += getMunsellColour(rs, Horizon.moistColour) + _nl;
        x += getMunsellColour(rs, Horizon.dryColour) + _nl;
        x += getMunsellColour(rs, Horizon.mottleColour) + _nl;
        x += Horizon.gradeOfStructure.toSoTerML(rs) + _nl;
        x += Horizon.abundanceOfMottles.toSoTerML(rs) + _nl;
        x += Horizon.sizeOfMottles.toSoTerML(rs) + _nl;
        x += Horizon.sizeOfStructureElements.toSoTerML(rs) + _nl;
        x += Horizon.typeOfStructure.toSoTerML(rs) + _nl;
        x += Horizon.natureOfMineralConcretions.toSoTerML(rs) + _nl;
        x += Horizon.abundanceOfMineralConcretions.toSoTerML(rs) + _nl;
        x += Horizon.sizeOfMineralConcretions.toSoTerML(rs) + _nl;
        x += Horizon.abundanceOfCoarseFragments.toSoTerML(rs) + _nl;
        x += Horizon.sizeOfCoarseFragments.toSoTerML(rs) + _nl;
        x += Horizon.veryCoarseSand.toSoTerML(rs) + _nl;
        x += Horizon.coarseSand.toSoTerML(rs) + _nl;
        x += Horizon.mediumSand.toSoTerML(rs) + _nl;
        x += Horizon.fineSand.toSoTerML(rs) + _nl;
        x += Horizon.veryFineSand.toSoTerML(rs) + _nl;
        x += Horizon.totalSand.toSoTerML(rs) + _nl;
        x += Horizon.silt.toSoTerML(rs) + _nl;
        x += Horizon.clay.toSoTerML(rs) + _nl;
        x += Horizon.particleSizeClass.toSoTerML(rs) + _nl;
        x += Horizon.bulkDensity.toSoTerML(rs) + _nl;
        // The eight tensions are fixed values paired in order with columns MCT1..MCT8: -0.1, -10,
        // -20, -33, -50, -100, -330 and -1500. Each pair becomes one moisturePerTension attribute,
        // and a pair whose moisture column is empty is left out.
        x += getMoisturePerTensionStructure(rs) + _nl;
        x += Horizon.EC.toSoTerML(rs) + _nl;
        x += Horizon.pHH2O.toSoTerML(rs) + _nl;
        x += Horizon.pHKCl.toSoTerML(rs) + _nl;
        x += Horizon.ECE.toSoTerML(rs) + _nl;
        x += Horizon.solubleNa.toSoTerML(rs) + _nl;
        x += Horizon.solubleCa.toSoTerML(rs) + _nl;
        x += Horizon.solubleMg.toSoTerML(rs) + _nl;
        x += Horizon.solubleK.toSoTerML(rs) + _nl;
        x += Horizon.solubleCl.toSoTerML(rs) + _nl;
        x += Horizon.solubleSO4.toSoTerML(rs) + _nl;
        x += Horizon.solubleCO3.toSoTerML(rs) + _nl;
        x += Horizon.solubleHCO3.toSoTerML(rs) + _nl;
        x += Horizon.exchangeableCa.toSoTerML(rs) + _nl;
        x += Horizon.exchangeableMg.toSoTerML(rs) + _nl;
        x += Horizon.exchangeableNa.toSoTerML(rs) + _nl;
        x += Horizon.exchangeableK.toSoTerML(rs) + _nl;
        x += Horizon.exchangeableAl.toSoTerML(rs) + _nl;
        x += Horizon.exchangeableAcidity.toSoTerML(rs) + _nl;
        x += Horizon.CECSoil.toSoTerML(rs) + _nl;
        x += Horizon.totalCarbonateEquivalent.toSoTerML(rs) + _nl;
        x += Horizon.gypsum.toSoTerML(rs) + _nl;
        x += Horizon.totalCarbon.toSoTerML(rs) + _nl;
        x += Horizon.organicCarbon.toSoTerML(rs) + _nl;
        x += Horizon.totalNitrogen.toSoTerML(rs) + _nl;
        x += Horizon.pAvailable.toSoTerML(rs) + _nl;
        x += Horizon.pTotal.toSoTerML(rs) + _nl;
        x += Horizon.PhosphateRetention.toSoTerML(rs) + _nl;
        x += Horizon.FeDithioniteExtractable.toSoTerML(rs) + _nl;
        // The oxalate-extractable columns exist only in the 2009 layout and are skipped for other
        // versions.
        // Oxalate extractables only exist in 2009 databases
        if (CurrentSoterVersion == SoterVersion._2009) {
            x += Horizon.AlOxalateExtractable.toSoTerML(rs) + _nl;
            x += Horizon.FeOxalateExtractable.toSoTerML(rs) + _nl;
        }
        x += Horizon.clayMineralogy.toSoTerML(rs) + _nl;
        return x;
    }

    /**
     * Convert the date part of the Profile's fields to a SoTerML date element.
     * Builds the sampling date attribute from month and year; empty if either is missing
     * @param rs
     * @return
     */
    private String getSamplingDate(ResultSet rs) {
        String SampMonth;
        String SampYear;
        // Get month or year (as strings!)
        SampMonth = Profile.samplingDateMonth.toSoTerML(rs);
        SampYear = Profile.samplingDateYear.toSoTerML(rs);
        // The date is written as month/year, for example "6/1994". If either part is missing, the
        // whole attribute is omitted rather than written partially.
        if (SampMonth != "" && SampYear != "") {
            // The sampling date is written as month, then a slash, then year, taken from MNUM and
            // SAYR. If either part is missing, no samplingDate attribute is emitted.
            String x = _PR_DATE_TOP + SampMonth + "/" + SampYear + _PR_DATE_BOTTOM;
            return x;
        } else {
            return "";
        }
    }

    /**
     * Format the Laboratory element of SoTerML.
     * Builds the laboratory element; empty if country or name is missing
     * @param rs
     * @param ISOC
     * @return
     */
    private String getLaboratory(ResultSet rs, String ISOC) {
        String LabCountry;
        String LabName;
        // Lab country comes from the soil component, lab name from the profile (LNAM)
        LabCountry = ISOC;
        LabName = Profile.LabName.toSoTerML(rs);
        // The country comes from the soil component's ISOC and the name from the profile row. If
        // either is missing, the laboratory element is omitted.
        // A Laboratory element needs both the soil component's ISO country code and the profile's
        // lab name. If either is missing, the whole element is left out.
        if (LabCountry != "" && LabName != "") {
            // LabName is already a complete name attribute produced by Profile.LabName, so it is
            // inserted here without further wrapping.
            // The country appears as a valueID of the form "ISOCountryCode.<code>". The lab name
            // is placed after it as an already-formatted name attribute.
            String x = _PR_LAB_TOP + "<attribute><Attribute><name>ISOCountryCode</name>"
                    + "<value><valueID>ISOCountryCode." + LabCountry + "</valueID></value></Attribute></attribute>" + _nl + LabName + _PR_LAB_BOTTOM;
            return x;
        } else {
            return "";
        }
    }

    /**
     * Expands the unit's MAPI key into a full SourceMap block read from the Access SourceMap
     * table.
     * Get source map info data from DB for source id
     * @param rs
     * @return
     */
    private String getSourceMap(ResultSet rs) {
        // Get source map id from DB
        String sSrcMap = Terrain.sourceMap.toSoTerML(rs);
        try {
            // If a unit has no MAPI value, no sourceMap element is written. If MAPI is present but
            // has no matching row, an empty SourceMap wrapper is still written.
            // A unit with no MAPI value gets no sourceMap element at all.
            if ("".equals(sSrcMap)) {
                return "";
            }
            // This opens a separate query on the MDB connection while the terrain ResultSet passed
            // in stays open. It is closed before returning.
            // Get result set from table for selected source id
            ResultSet rsSrcMap = _m.getRecords(MDBParser.MDBTable.SourceMap, sSrcMap, "", "", "");
            String x = _SOURCEMAP_TOP;
            // Write out the first matching source map row
            if (rsSrcMap.next()) {

                x += SourceMap.sourceMap.toSoTerML(rsSrcMap) + _nl;
                x += SourceMap.title.toSoTerML(rsSrcMap) + _nl;
                x += SourceMap.year.toSoTerML(rsSrcMap) + _nl;
                x += SourceMap.scale.toSoTerML(rsSrcMap) + _nl;
                x += SourceMap.minimumLatitude.toSoTerML(rsSrcMap) + _nl;
                x += SourceMap.minimumLongitude.toSoTerML(rsSrcMap) + _nl;
                x += SourceMap.maximumLongitude.toSoTerML(rsSrcMap) + _nl;
                x += SourceMap.maximumLatitude.toSoTerML(rsSrcMap) + _nl;
                x += SourceMap.typeOfSourceMap.toSoTerML(rsSrcMap) + _nl;
            }
            // Close tags
            x += "</SourceMap></sourceMap>";
            // Close and return
            rsSrcMap.close();
            return x;
        } catch (SQLException ex) {
            Logger.getLogger(ControlWindow.class.getName()).log(Level.SEVERE, "SQL error encountered", ex);
            // On an SQL error the whole source map is dropped from the unit. The error is logged
            // as SEVERE but does not add to _warningCount.
            return "";
        }
    }

    /**
     * Return the SoTerML location element if there is a latitude and longitude
     * (and optionally an altitude) recorded for the profile.
     * Builds the GML point of the profile location; empty if any coordinate is missing
     * @param rs
     * @return
     */
    private String getPoint(ResultSet rs) {
        String Lat;
        String Lon;
        String Alt;
        // This is straight from the profiles table
        Lat = Profile.Latitude.toSoTerML(rs);
        Lon = Profile.Longitude.toSoTerML(rs);
        Alt = Profile.Elevation.toSoTerML(rs);
        // Coordinates are written as "lat lon" or "lat lon alt", separated by single spaces,
        // inside a gml:pos. For example, latitude 12.5, longitude -3.2 and elevation 300 give
        // "12.5 -3.2 300". An elevation without both latitude and longitude is dropped, and no
        // location is written at all.
        if (!Lat.equals("") && !Lon.equals("") && !Alt.equals("")) {
            // Latitude comes first. This matches the axis order of the EPSG 4326 srsName declared
            // in _PR_POS_TOP.
            String x = _PR_POS_TOP + Lat + " " + Lon + " " + Alt + _PR_POS_BOTTOM;
            return x;
        } else if (!Lat.equals("") && !Lon.equals("")) {
            String x = _PR_POS_TOP + Lat + " " + Lon + _PR_POS_BOTTOM;
            return x;
        } else {
            _logger.log(Level.INFO, "No location recorded for profile");
            return "";
        }
    }

    /**
     * Builds one startOfFlooding attribute holding up to three starting-month sub-attributes.
     * Converts FLS1, FLS2 and FLS3 into a multiple value attribute
     * If all are blank just return blank
     * @param rs
     * @return
     */
    private String getStartOfFlooding(ResultSet rs) {
        // Each FLS value is already wrapped as a startingMonth attribute by toSoTerML. The
        // non-empty ones are concatenated inside a single startOfFlooding attribute, in the order
        // FLS1, FLS2, FLS3.
        Boolean canoutput = false;
        String x = "<attribute><Attribute>" + _nl + "<name>startOfFlooding</name>" + _nl;

        String sFLS1 = TerrainComponentDetail.start_of_flooding1.toSoTerML(rs);
        String sFLS2 = TerrainComponentDetail.start_of_flooding2.toSoTerML(rs);
        String sFLS3 = TerrainComponentDetail.start_of_flooding3.toSoTerML(rs);
        // only output if we have at least one
        if (sFLS1 != "") {
            x += sFLS1;
            canoutput = true;
        }
        if (sFLS2 != "") {
            x += sFLS2;
            canoutput = true;
        }
        if (sFLS3 != "") {
            x += sFLS3;
            canoutput = true;
        }
        x += _nl + "</Attribute></attribute>" + _nl;

        // The startOfFlooding wrapper is returned only if at least one of FLS1..FLS3 produced
        // text. The non-empty starting months are joined in the order 1, 2, 3 inside a single
        // attribute.
        // The wrapper has already been built, but it is dropped when all three columns are empty,
        // so no empty startOfFlooding element is written.
        if (canoutput) {
            return x;
        } else {
            return "";
        }

    }

    /**
     * Function to return the WRB structure for a profile if there is one
     * available in Access database.
     *
     * @return string containing the full classification element
     * Builds the WRB classification from WRBC (qualifier, reference soil group, qualifier),
     * WRBS (specifier) and WRBV (version). Returns an empty string if the classification,
     * specifier or version is missing.
     * @param rs
     * @return
     */
    private String getWRBStructure(ResultSet rs) {
        String spec = Profile.WRBS.toSoTerML(rs);
        String wrbc = Profile.WRBC.toSoTerML(rs);
        String wrbv = Profile.WRBV.toSoTerML(rs);
        String x = "";
        String rsg = "";
        String pos1 = "";
        String pos2 = "";
        String name1 = "";
        String name2 = "";
        // A classification is built only when both a specifier (WRBS) and a classification (WRBC)
        // are present. If either is empty, the method returns an empty string.
        // Nothing is written unless both the specifier and the classification have a value. The
        // version is checked further down.
        if (!"".equals(spec) && !"".equals(wrbc)) {
            // WRBC is split on single spaces. One word is taken as the reference soil group with
            // an empty qualifier. With two or more words, the second word is the group, the first
            // is a prefix qualifier and the third is a suffix qualifier. Any words after the third
            // are ignored. For example, "Haplic Luvisol Eutric" gives rsg "Luvisol", prefix
            // "Haplic" and suffix "Eutric".
            // Split the classification into its words
            String[] arr = wrbc.split(" ");
            pos2 = "";
            name2 = "";
            if (arr.length > 0) {
                // A single word is the reference soil group only,
                // otherwise prefix, reference soil group and optional suffix
                if (arr.length == 1) {
                    rsg = arr[0];
                    pos1 = "";
                    name1 = "";
                } else {
                    rsg = arr[1];
                    pos1 = "prefix";
                    name1 = arr[0];
                    if (arr.length > 2) {
                        pos2 = "suffix";
                        name2 = arr[2];
                    }
                }
                // We have a specifier & classification, we need to output this in soterML format:
                // If no version then no WRB tag either.
                if (!"".equals(wrbv)) {
                    // Start building the element
                    // The version is used both as part of the element name and as the version and
                    // year values. The closing tag below must use the same wrbv so the element
                    // names match.
                    x = _nl + "<classification>" + "<WRB" + wrbv + ">" + _nl;
                    // These are hard coded as defaults
                    x += "<name xmlns=''><gco:CharacterString>WRB</gco:CharacterString></name>" + _nl;
                    x += "<version xmlns=''><gco:CharacterString>" + wrbv + "</gco:CharacterString></version>" + _nl;
                    x += "<year xmlns=''><gco:CharacterString>" + wrbv + "</gco:CharacterString></year>" + _nl;
                    x += _nl + "<rsg xmlns=''>" + rsg + "</rsg>";
                    // The first qualifier is always written, even for a one-word classification,
                    // in which case its name and position are empty. Both qualifiers share the
                    // same specifier.
                    // The first qualifier is always written, even when name1 and pos1 are empty
                    // because WRBC was a single word. The same specifier is repeated on each
                    // qualifier.
                    x += _nl + "<qualifier xmlns=''>" + _nl + "<name>" + name1 + "</name>" + _nl + "<position>" + pos1 + "</position>"
                            + _nl + "<specifier>" + spec + "</specifier>" + _nl + "</qualifier>";
                    // A second qualifier appears only when WRBC had at least three words.
                    // Second qualifier
                    if (!name2.equals("")) {
                        x += _nl + "<qualifier xmlns=''>" + _nl + "<name>" + name2 + "</name>" + _nl + "<position>" + pos2 + "</position>"
                                + _nl + "<specifier>" + spec + "</specifier>" + _nl + "</qualifier>";
                    }
                    x = x + _nl + "</WRB" + wrbv + ">" + "</classification>" + _nl;
                } else {
                    // Without a version the element name cannot be formed, so an empty string is
                    // returned and only an INFO line is logged. This is not counted as a warning.
                    _logger.log(Level.INFO, "WRB Issue - version not declared in database");
                } // end of !"".equals(wrbv)
            }
        }
        return x;
    }

    /**
     * Format the horizonDesignation element of SoTerML.
     */
    private String getHorizonDesignationStructure(ResultSet rs) {
        String des;
        String x;
        String onlytakefirst;
        String mast;
        String sub;
        // Current horizon designation
        des = Horizon.horizonDesignation.toSoTerML(rs);
        // Setup for return string
        x = "";
        // Temp variables
        onlytakefirst = "";
        mast = "";
        sub = "";
        if (des != "") {
            // Only the text before the first '&', space or '/' is parsed, so "Bt1&Bt2" is read as
            // "Bt1". The master part keeps what remains after removing '@', parentheses, lowercase
            // letters and digits ("B"). The subordinate part keeps what remains after removing
            // uppercase letters, parentheses and digits ("t").
            // Only use the part before the first separator
            onlytakefirst = des.split("[& //]", 2)[0];
            // Master horizon: remove lower case, digits, brackets and @
            mast = onlytakefirst.replaceAll("[@()a-z\\d]", "");
            // Subordinate characteristics: remove upper case, digits and brackets
            sub = onlytakefirst.replaceAll("[A-Z()\\d]", "");
            x = "<attribute><Attribute>" + _nl + "<name>horizonDesignation</name>" + _nl;
            if (mast.length() > 0) {
                // Output the master here
                x += "<attribute><Attribute><name>masterHorizon</name>";
                x += "<value><valueID>masterHorizon." + mast + "</valueID></value></Attribute></attribute>" + _nl;
            }
            // One attribute per subordinate character
            if (sub.length() > 0) {
                // Each subordinate letter becomes its own subordinateCharacteristics attribute.
                // For example, "Btg" yields one attribute for 't' and one for 'g', both under the
                // same horizonDesignation wrapper.
                // Each subordinate character becomes its own attribute. For example, "Btg" gives
                // master "B" and the subordinates "t" and "g".
                for (int i = 0; i <= sub.length() - 1; i++) {
                    x += "<attribute><Attribute><name>subordinateCharacteristics</name>";
                    x += "<value><valueID>subordinateCharacteristics." + sub.charAt(i) + "</valueID></value></Attribute></attribute>" + _nl;
                }
            }
            x += "</Attribute></attribute>";
        }
        return x;
    }

    /**
     * The moistPerTension constructs a list of soterML nodes.
     * Builds one moisturePerTension attribute for each of the eight moisture
     * columns MCT1-MCT8 that has a value, paired with its fixed tension
     * @param rs
     * @return
     */
    private String getMoisturePerTensionStructure(ResultSet rs) {
        // Tension values are constants written verbatim as gco:Real. Only the moisture readings
        // come from the database.
        String x = "";
        // Tensions of the eight moisture columns
        String ten1 = "-0.1";
        String ten2 = "-10";
        String ten3 = "-20";
        String ten4 = "-33";
        String ten5 = "-50";
        String ten6 = "-100";
        String ten7 = "-330";
        String ten8 = "-1500";
        String moist1 = Horizon.moistureTension1.toSoTerML(rs);
        String moist2 = Horizon.moistureTension2.toSoTerML(rs);
        String moist3 = Horizon.moistureTension3.toSoTerML(rs);
        String moist4 = Horizon.moistureTension4.toSoTerML(rs);
        String moist5 = Horizon.moistureTension5.toSoTerML(rs);
        String moist6 = Horizon.moistureTension6.toSoTerML(rs);
        String moist7 = Horizon.moistureTension7.toSoTerML(rs);
        String moist8 = Horizon.moistureTension8.toSoTerML(rs);
        // A block is written only when the moisture column has a value. Each one becomes its own
        // moisturePerTension attribute containing a tension and a moisture child.
        if (ten1 != "" && moist1 != "") {
            x = "<attribute><Attribute>" + _nl + "<name>moisturePerTension</name>" + _nl;
            x += "<attribute><Attribute><name>tension</name><value><numericValue><gco:Real>" + ten1
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl;
            x += "<attribute><Attribute><name>moisture</name><value><numericValue><gco:Real>" + moist1
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl + "</Attribute></attribute>" + _nl;
        }
        if (ten2 != "" && moist2 != "") {
            x += "<attribute><Attribute>" + _nl + "<name>moisturePerTension</name>" + _nl;
            x += "<attribute><Attribute><name>tension</name><value><numericValue><gco:Real>" + ten2
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl;
            x += "<attribute><Attribute><name>moisture</name><value><numericValue><gco:Real>" + moist2
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl + "</Attribute></attribute>" + _nl;
        }
        if (ten3 != "" && moist3 != "") {
            x += "<attribute><Attribute>" + _nl + "<name>moisturePerTension</name>" + _nl;
            x += "<attribute><Attribute><name>tension</name><value><numericValue><gco:Real>" + ten3
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl;
            x += "<attribute><Attribute><name>moisture</name><value><numericValue><gco:Real>" + moist3
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl + "</Attribute></attribute>" + _nl;
        }

        if (ten4 != "" && moist4 != "") {
            x += "<attribute><Attribute>" + _nl + "<name>moisturePerTension</name>" + _nl;
            x += "<attribute><Attribute><name>tension</name><value><numericValue><gco:Real>" + ten4
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl;
            x += "<attribute><Attribute><name>moisture</name><value><numericValue><gco:Real>" + moist4
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl + "</Attribute></attribute>" + _nl;
        }
        if (ten5 != "" && moist5 != "") {
            x += "<attribute><Attribute>" + _nl + "<name>moisturePerTension</name>" + _nl;
            x += "<attribute><Attribute><name>tension</name><value><numericValue><gco:Real>" + ten5
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl;
            x += "<attribute><Attribute><name>moisture</name><value><numericValue><gco:Real>" + moist5
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl + "</Attribute></attribute>";
        }
        if (ten5 != "" && moist6 != "") {
            x += "<attribute><Attribute>" + _nl + "<name>moisturePerTension</name>" + _nl;
            x += "<attribute><Attribute><name>tension</name><value><numericValue><gco:Real>" + ten6
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl;
            x += "<attribute><Attribute><name>moisture</name><value><numericValue><gco:Real>" + moist6
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl + "</Attribute></attribute>";
        }

        if (ten5 != "" && moist7 != "") {
            x += "<attribute><Attribute>" + _nl + "<name>moisturePerTension</name>" + _nl;
            x += "<attribute><Attribute><name>tension</name><value><numericValue><gco:Real>" + ten7
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl;
            x += "<attribute><Attribute><name>moisture</name><value><numericValue><gco:Real>" + moist7
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl + "</Attribute></attribute>";
        }

        if (ten5 != "" && moist8 != "") {
            x += "<attribute><Attribute>" + _nl + "<name>moisturePerTension</name>" + _nl;
            x += "<attribute><Attribute><name>tension</name><value><numericValue><gco:Real>" + ten8
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl;
            x += "<attribute><Attribute><name>moisture</name><value><numericValue><gco:Real>" + moist8
                    + "</gco:Real></numericValue></value></Attribute></attribute>" + _nl + "</Attribute></attribute>";
        }
        return x;
    }

    /**
     * getMunsellColour constructs a SoTerML element of the horizon colour data.
     * Splits a Munsell colour code after its last letter and at its '/' into hue, value
     * and chroma parts and writes them as a colour attribute named after the horizon field
     * @param rs
     * @param h the colour field to use
     * @return
     */
    private String getMunsellColour(ResultSet rs, Horizon h) {
        String col;
        col = h.toSoTerML(rs).trim();
        String x = "";
        int posChr = -1;
        int posNum = -1;
        String hue;
        String value;
        String chroma;

        // The colour code must contain at least one letter, otherwise posChr is -1 and the first
        // substring, up to posNum = 0, gives an empty hue, which is logged below as malformed.
        // Everything up to the last letter becomes the hue. Of the rest, the part before '/' becomes
        // the value, and the rest becomes the chroma. For example, "10YR3/2" has letters at
        // indexes 2 and 3, so posNum = 4, giving hue "10YR", and value "3" and chroma "2" from
        // "3/2".
        if (col != "") {
            // Letters and spaces separate hue, value and chroma
            // Mark all letters so the first and last letter positions can be found
            String tmpCol = col.replaceAll("[A-Z\\sa-z]", "~");
            posChr = tmpCol.indexOf("~");
            // The + 1 makes posNum an exclusive end index for the letter run, so the value starts
            // just after the last letter.
            posNum = tmpCol.lastIndexOf("~") + 1;
            hue = col.substring(0, posNum).trim();
            value = col.substring(posNum).replaceFirst("/.*", "").trim();
            chroma = col.substring(posNum).replaceFirst("^[^/]*/?", "").trim();

            String name;
            // The attribute name depends on which Horizon constant was passed in, not on the
            // column text. Any other constant gives an empty name.
            // The attribute name is chosen by enum identity. Any other Horizon field passed in
            // gets an empty name element.
            if (h == Horizon.moistColour) {
                name = "moistColour";
            } else if (h == Horizon.dryColour) {
                name = "dryColour";
            } else if (h == Horizon.mottleColour) {
                name = "colourOfMottles";
            } else {
                name = "";
            }

            // A colour is written only when all three pieces are non-empty. Otherwise only an INFO
            // line is logged and an empty string is returned, so nothing is output for that
            // colour.
            if ("".equals(hue) || "".equals(value) || "".equals(chroma)) {
                _logger.log(Level.INFO, "Source Munsell Colour may have been malformed for " + name);
            } else {
                x = "<attribute><Attribute>" + _nl + "<name>" + name + "</name>" + _nl;
                x += "<attribute><Attribute><name>hue</name><value><literalValue><gco:CharacterString>" + hue
                        + "</gco:CharacterString></literalValue></value></Attribute></attribute>" + _nl;
                x += "<attribute><Attribute><name>value</name><value><literalValue><gco:CharacterString>" + value
                        + "</gco:CharacterString></literalValue></value></Attribute></attribute>" + _nl;
                x += "<attribute><Attribute><name>chroma</name><value><literalValue><gco:CharacterString>" + chroma
                        + "</gco:CharacterString></literalValue></value></Attribute></attribute>" + _nl + "</Attribute></attribute>";
            }
        } //end check for empty
        return x;
    }

    /**
     * Escapes '&' first so the '&' in "&lt;" and "&gt;" are not escaped again. For example,
     * "a<b&c" becomes "a&lt;b&amp;c". On any exception the input is returned unchanged.
     * Escapes the XML reserved characters &amp;, &lt; and &gt; in the string
     * @param _inStr
     * @return outStr
     */
    private String escapeReservedChars(String _inStr) {
        String outStr;
        try {
            // This is the same escaping that every toSoTerML applies to database values. & must be
            // replaced first, so the & in the new entities is not escaped a second time.
            outStr = _inStr.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
            return outStr;
        } catch (Exception ex) {
            _logger.log(Level.INFO, "Character stripping issue issue with string: " + _inStr);
            return _inStr;
        }
    }

    /**
     * Fields of the Terrain table (SOTER unit level data)
     * Terrain members map Access columns to SoTerML tag names. median_elevation and
     * potential_drainage_density are read only for 2009 databases.
     */
    private enum Terrain {

        ISO_country_code("ISOC", "ISOCountryCode", AttribType.VALUEID),
        SOTER_unit_ID("SUID", "SoTerUnitID", AttribType.GCOCHR),
        year_of_data_collection("DATE", "yearOfDataCollection", AttribType.VALUE),
        sourceMap("MAPI", "", AttribType.NONE),
        minimum_elevation("MNEL", "minimumElevation", AttribType.VALUE),
        maximum_elevation("MXEL", "maximumElevation", AttribType.VALUE),
        median_slope("SLOP", "medianSlope", AttribType.VALUE),
        relief_intensity("RELI", "reliefIntensity", AttribType.VALUE),
        major_landform("LNDF", "majorLandform", AttribType.VALUEID),
        slope_class("RSLO", "slopeClass", AttribType.VALUEID),
        hypsometry("HYPS", "hypsometry", AttribType.VALUEID),
        permanent_water_surface("WATE", "permanentWaterSurface", AttribType.VALUE),

        // Only output for 2009 databases
        median_elevation("MDEL", "medianElevation", AttribType.VALUE),

        potential_drainage_density("PODD", "potentialDrainageDensity", AttribType.VALUE);

        // Attributes (members)
        private final String field;
        private final String tagName;
        private final AttribType t;

        /**
         * Reads the field from the row and converts it to SoTerML
         * @param rs
         * @return
         */
        public String toSoTerML(ResultSet rs) {
            String x = "";
            // Get value from database
            String val = "";
            try {
                // Values are escaped before wrapping. A null value, whether it is an SQL NULL or
                // comes from a failed read, produces an empty string, so the caller omits that
                // element.
                val = rs.getString(field);
                if (val != null) {
                    // Column text is XML-escaped before wrapping, with '&' done first. A null
                    // column leaves x empty, so callers see "" for a missing value.
                    val = val.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                }
            } catch (SQLException ex) {
                // A missing column is logged and counted as a warning, and val keeps its initial
                // empty string. This still produces an element with an empty value.
                // A missing column does not stop the unit. It is logged, counted in the shared
                // static warning count and produces an empty string.
                _logger.log(Level.WARNING, ex.getMessage() + "SQL Error: Column name: " + field + " Attribute: " + tagName);
                _warningCount++;
            }

            if (val != null) {
                // gco-typed values are wrapped directly in an element named after tagName. VALUEID
                // and VALUE are wrapped in an attribute/Attribute structure with a name child.
                if (t == AttribType.GCOCHR || t == AttribType.GCOREAL || t == AttribType.GCODECIMAL || t == AttribType.GCOINT) {
                    x = "<" + tagName + ">" + t.eval(val) + "</" + tagName + ">";
                } else if (t == AttribType.VALUEID) {
                    // For VALUEID the code-list prefix is the tag name. For example, LNDF "LP"
                    // becomes valueID "majorLandform.LP".
                    // The valueID is prefixed with the tag name. For example, tag "hypsometry"
                    // with value "2" gives "hypsometry.2".
                    x = "<attribute><Attribute>" + "<name>" +
                            tagName + "</name>" +
                            "<value><valueID>" + tagName + "." + val + "</valueID></value>" +
                            "</Attribute></attribute>";
                } else if (t == AttribType.VALUE) {
                    x = "<attribute><Attribute>" + "<name>" +
                            tagName + "</name>" +
                            t.eval(val) + "</Attribute></attribute>";
                } else if (t == AttribType.NONE) {
                    // NONE returns the raw escaped value. Callers such as getSourceMap use it as a
                    // lookup key, not as XML.
                    // NONE returns the escaped raw text. For sourceMap this is the
                    // MAPI key that getSourceMap uses to look up the SourceMap table.
                    x = val;
                } else {
                    x = val;
                    _logger.log(Level.INFO, "Data issue for field: " + tagName + ", with value of: " + val);
                }
            }
            // Otherwise we return the blank string
            return x;
        }

        Terrain(String field, String tagName, AttribType t) {
            this.field = field;
            this.tagName = tagName;
            this.t = t;
        }
    }

    /**
     * Fields of the terrain component table
     */
    private enum TerrainComponent {

        Terrain_Component_Number("TCID", "TerrainComponentNumber", AttribType.GCOINT),
        Proportion("PROP", "proportion", AttribType.GCODECIMAL);
        // Attributes (members)
        private final String field;
        private final String tagName;
        private final AttribType t;

        public String toSoTerML(ResultSet rs) {
            String val = "";

            try {
                val = rs.getString(field);
                if (val != null) {
                    val = val.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                }
            } catch (SQLException ex) {
                _logger.log(Level.WARNING, ex.getMessage() + "SQL Error: Column name: " + field + " Attribute: " + tagName);
                _warningCount++;
            }

            // Both overloads share getSoTerML, so an int written from the loop and a value read
            // from the row are formatted identically.
            return getSoTerML(val);
        }

        /**
         * Overload for integer values
         * @param intVal
         * @return
         * Used for ids that were already read as int, so the number is written as-is without a
         * second column lookup.
         */
        public String toSoTerML(int intVal) {

            // nothing to test, convert and send it on it's way
            String sInt = String.valueOf(intVal);
            return getSoTerML(sInt);
        }

        private String getSoTerML(String val) {
            String x = "";

            // Otherwise we return the blank string
            if (val != null) {
                // Unlike the other enums, NONE here is also wrapped in an element named after
                // tagName.
                if (t == AttribType.GCOCHR || t == AttribType.GCOREAL || t == AttribType.GCODECIMAL || t == AttribType.GCOINT || t == AttribType.NONE) {
                    x = "<" + tagName + ">" +
                            t.eval(val) +
                            "</" + tagName + ">";
                } else {
                    x = val;
                    _logger.log(Level.INFO, "Data issue for field: " + tagName + ", with value of: " + val);

                }
            }

            return x;
        }

        TerrainComponent(String field, String tagName, AttribType t) {
            this.field = field;
            this.tagName = tagName;
            this.t = t;

        }
    }

    /**
     * Fields of the terrain component data table
     * stripeName is non-empty only for parent_material, which needs the extra nesting.
     */
    private enum TerrainComponentDetail {

        dominant_slope("SCGR", "dominantSlope", "", AttribType.VALUE),
        length_of_slope("SCDL", "lengthOfSlope", "", AttribType.VALUE),
        form_of_slope("SCFM", "formOfSlope", "", AttribType.VALUE),
        texture("TEXT", "textureOfNonConsolidatedParentMaterial", "", AttribType.VALUEID),
        regolith("REGO", "regolith", "", AttribType.VALUEID),
        parent_material("LITH", "parentMaterial", "ParentMaterial", AttribType.VALUEID),
        depth_to_bedrock("BEDR", "depthToBedrock", "", AttribType.VALUE),
        surface_drainage("SDRA", "surfaceDrainage", "", AttribType.VALUEID),
        depth_to_groundwater("GWAT", "depthOfGroundwater", "", AttribType.VALUE),

        frequency_of_flooding("FLFR", "frequencyOfFlooding", "", AttribType.VALUE),

        start_of_flooding1("FLS1", "startingMonth", "", AttribType.VALUE),
        start_of_flooding2("FLS2", "startingMonth", "", AttribType.VALUE),
        start_of_flooding3("FLS3", "startingMonth", "", AttribType.VALUE),

        duration_of_flooding("FLDU", "durationOfFlooding", "", AttribType.VALUE);

        // Attributes (members)
        private final String field;
        private final String tagName;
        private final String stripeName;
        private final AttribType t;

        /**
         * Reads the field from the row and converts it to SoTerML
         * @param rs
         * @return
         */
        public String toSoTerML(ResultSet rs) {
            String x = "";
            String val = "";
            try {
                val = rs.getString(field);
                if (val != null) {
                    val = val.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                }
            } catch (SQLException ex) {
                _logger.log(Level.WARNING, ex.getMessage() + "SQL Error: Column name: " + field + " Attribute: " + tagName);
                _warningCount++;
            }

            if (val != null) {
                if (t == AttribType.GCOCHR || t == AttribType.GCOREAL || t == AttribType.GCODECIMAL || t == AttribType.GCOINT) {
                    x = "<" + tagName + ">" + t.eval(val) + "</" + tagName + ">";
                } else if (t == AttribType.NONE) {
                    x = val;
                } else if (t == AttribType.VALUEID) {
                    // A non-empty stripeName adds two wrapper elements around the attribute. For
                    // example, LITH is written inside <parentMaterial><ParentMaterial>.
                    // With a stripe name, the attribute is wrapped in outer elements named
                    // tag and stripe. For example, parent_material produces
                    // <parentMaterial><ParentMaterial>...</ParentMaterial></parentMaterial>.
                    if (stripeName == "") {
                        x = "<attribute><Attribute>" + "<name>" +
                                tagName + "</name>" +
                                "<value><valueID>" + tagName + "." + val + "</valueID></value>" +
                                "</Attribute></attribute>";
                    } else {
                        // Wrap the attribute in the tag and the additional stripe element
                        x = "<" + tagName + ">" +
                                "<" + stripeName + ">" +
                                "<attribute><Attribute>" +
                                "<name>" + tagName + "</name>" +
                                "<value><valueID>" + tagName + "." + val + "</valueID></value>" +
                                "</Attribute></attribute>" +
                                "</" + stripeName + ">" +
                                "</" + tagName + ">";


                    }
                } else if (t == AttribType.VALUE) {
                    x = "<attribute><Attribute>" + "<name>" +
                            tagName + "</name>" +
                            t.eval(val) + "</Attribute></attribute>";
                } else {
                    x = val;
                    _logger.log(Level.INFO, "Data issue for field: " + tagName + ", with value of: " + val);
                }
            }

            return x;
        }

        TerrainComponentDetail(String field, String tagName, String stripeName, AttribType t) {
            this.field = field;
            this.tagName = tagName;
            this.stripeName = stripeName;
            this.t = t;

        }
    }

    /**
     * Fields of the soil component table
     * Proportion and Soil_Component_Number are formatted separately in createSoterUnit. The others
     * are written by getSoilComponentDetail.
     */
    private enum SoilComponent {

        Soil_Component_Number("SCID", "SoilComponentNumber", "", AttribType.GCOINT),
        Proportion("PROP", "proportion", "", AttribType.GCODECIMAL),
        TexturalClassOfTheTopsoil("TCTS", "texturalClassOfTheTopsoil", "", AttribType.VALUEID),

        Position("POSI", "positionInTerrainComponent", "", AttribType.VALUEID),
        Rockiness("RKSC", "surfaceRockiness", "", AttribType.VALUEID),
        Stoniness("STSC", "surfaceStoniness", "", AttribType.VALUEID),
        Phase("PHAS", "phase", "", AttribType.VALUE),
        WRBLegend("WRBL", "WRBLegend", "", AttribType.VALUE),
        revisedLegend("CLAF", "revisedLegend", "", AttribType.VALUE),


        ErosionDeposition("ERTY", "typeOfErosionDeposition", "", AttribType.VALUEID),
        AreasAffected("ERAA", "areaAffected", "", AttribType.VALUEID),
        DegreeOfErosion("ERDE", "degreeOfErosion", "", AttribType.VALUEID),

        CappingSensitivity("SCAP", "sensitivityToCapping", "", AttribType.VALUEID),

        RootableDepth("RDEP", "rootableDepth", "", AttribType.VALUEID);

        // Attributes (members)
        private final String field;
        private final String tagName;
        private final String stripeName;
        private final AttribType t;

        /**
         * Reads the field from the row and converts it to SoTerML
         * @param rs
         * @return
         */
        public String toSoTerML(ResultSet rs) {

            String val = "";
            try {
                val = rs.getString(field);
                if (val != null) {
                    val = val.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                }
            } catch (SQLException ex) {
                _logger.log(Level.WARNING, ex.getMessage() + "SQL Error: Column name: " + field + " Attribute: " + tagName);
                _warningCount++;
            }

            return getSoTerML(val);

        }

        /**
         * Overload for integer values
         * @param intVal
         * @return
         */
        public String toSoTerML(int intVal) {


            // nothing to test, convert and send it on it's way
            String sInt = String.valueOf(intVal);
            return getSoTerML(sInt);
        }

        private String getSoTerML(String val) {
            String x = "";

            // Otherwise we return the blank string
            if (val != null) {
                if (t == AttribType.GCOCHR || t == AttribType.GCOREAL || t == AttribType.GCODECIMAL || t == AttribType.GCOINT || t == AttribType.NONE) {
                    x = "<" + tagName + ">" +
                            t.eval(val) +
                            "</" + tagName + ">";

                } else {
                    if (t == AttribType.NONE) {
                        x = "<" + tagName + ">" +
                                t.eval(val) +
                                "</" + tagName + ">";
                    } else if (t == AttribType.VALUECGI) {
                        // VALUECGI values go into elements with the gsml prefix. That prefix is
                        // not declared in _X_TOP.
                        x = "<gsml:" + tagName + ">" +
                                t.eval(val) +
                                "</gsml:" + tagName + ">";
                    } else if (t == AttribType.VALUEID) {
                        if (stripeName == "") {
                            x = "<attribute><Attribute>" + "<name>" +
                                    tagName + "</name>" +
                                    "<value><valueID>" + tagName + "." + val + "</valueID></value>" +
                                    "</Attribute></attribute>";
                        } else {
                            // Wrap the attribute in the tag and the additional stripe element
                            x = "<" + tagName + ">" +
                                    "<" + stripeName + ">" +
                                    "<attribute><Attribute>" +
                                    "<name>" + tagName + "</name>" +
                                    "<value><valueID>" + tagName + "." + val + "</valueID></value>" +
                                    "</Attribute></attribute>" +
                                    "</" + stripeName + ">" +
                                    "</" + tagName + ">";


                        }
                    } else if (t == AttribType.VALUE) {
                        x = "<attribute><Attribute>" + "<name>" +
                                tagName + "</name>" +
                                t.eval(val) + "</Attribute></attribute>";
                    } else {
                        x = val;
                        _logger.log(Level.INFO, "Data issue for field: " + tagName + ", with value of: " + val);
                    }

                }
            }

            return x;
        }

        SoilComponent(String field, String tagName, String stripeName, AttribType t) {
            this.field = field;
            this.tagName = tagName;
            this.stripeName = stripeName;
            this.t = t;

        }
    }

    /**
     * Fields of the profile tables
     */
    private enum Profile {

        /**
         * profileNumber reads the column "profileid", while the rest of the code uses PRID to
         * identify the profile.
         */
        profileNumber("profileid", "profileID", "", AttribType.GCOCHR),

        // Combined into the sampling date
        samplingDateYear("SAYR", "", "", AttribType.NONE),
        samplingDateMonth("MNUM", "", "", AttribType.NONE),

        // Combined into the location point
        Latitude("LATI", "", "", AttribType.NONE),
        Longitude("LNGI", "", "", AttribType.NONE),

        status("STAT", "profileDescriptionStatus", "", AttribType.VALUEID),
        locationStatus("LCST", "profileLocationStatus", "", AttribType.VALUEID),

        landuse("LUSE", "landUseAtProfileLocation", "", AttribType.VALUEID),
        vegetation("VEGE", "vegetationAtProfileLocation", "", AttribType.VALUEID),

        Elevation("ELEV", "", "", AttribType.NONE),
        parent_material("LITH", "parentMaterial", "ParentMaterial", AttribType.VALUEID),
        drainage("DRAI", "drainage", "", AttribType.VALUEID),

        // Combined into the WRB classification
        WRBC("WRBC", "", "", AttribType.NONE),
        WRBS("WRBS", "", "", AttribType.NONE),
        WRBV("WRBV", "", "", AttribType.NONE),

        revisedLegend("CLAF", "FAORevisedLegend1988", "", AttribType.UNIT),

        LabName("LNAM", "name", "", AttribType.VALUE);

        // Attributes (members)
        private final String field;
        private final String tagName;
        private final String stripeName;
        private final AttribType t;

        /**
         * Reads the field from the row and converts it to SoTerML
         * @param rs
         * @return
         * Profile values follow the same null and escape rules as the other enums. The NONE
         * members give raw text that helper methods use to build composite elements.
         */
        public String toSoTerML(ResultSet rs) {

            String val = "";
            try {
                val = rs.getString(field);
                if (val != null) {
                    val = val.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                }
            } catch (SQLException ex) {
                _logger.log(Level.WARNING, ex.getMessage() + "SQL Error: Column name: " + field + " Attribute: " + tagName);
                _warningCount++;
            }

            return getSoTerML(val);

        }

        /**
         * Formats a value the caller supplies directly, using this member's type and tag, without
         * reading a column.
         */
        public String toSoTerML(String strVal) {
            return getSoTerML(strVal);
        }

        /**
         * Converts a value of this field to SoTerML
         * @param val
         * @return x
         */
        public String getSoTerML(String val) {
            String x = "";

            // Otherwise we return the blank string
            if (val != null) {
                if (t == AttribType.GCOCHR || t == AttribType.GCOREAL || t == AttribType.GCODECIMAL || t == AttribType.GCOINT) {
                    x = "<" + tagName + ">" +
                            t.eval(val) +
                            "</" + tagName + ">";
                } else if (t == AttribType.UNIT) {
                    // FAO classification wrapper
                    x = "<classification><" + tagName + ">" + _nl +
                            // UNIT wraps the value in a classification element with a fixed FAO name and
                            // fixed year text, then the value as a soilUnit.
                            "<name xmlns=''><gco:CharacterString>FAO</gco:CharacterString></name>" + _nl +
                            "<year xmlns=''><gco:CharacterString>1998</gco:CharacterString></year>" + _nl +
                            t.eval(val) + _nl +
                            "</" + tagName + "></classification>";
                } // end UNIT processing
                else if (t == AttribType.NONE) {
                    // NONE members (year, month, coordinates, elevation and the WRB columns)
                    // return unwrapped text for the helper methods to combine.
                    x = val;
                }// end NONE processing
                else if (t == AttribType.VALUEID) {
                    if (stripeName == "") {
                        x = "<attribute><Attribute>" + "<name>" +
                                tagName + "</name>" +
                                "<value><valueID>" + tagName + "." + val + "</valueID></value>" +
                                "</Attribute></attribute>";
                    } else {
                        // Wrap the attribute in the tag and the additional stripe element
                        x = "<" + tagName + ">" +
                                "<" + stripeName + ">" +
                                "<attribute><Attribute>" +
                                "<name>" + tagName + "</name>" +
                                "<value><valueID>" + tagName + "." + val + "</valueID></value>" +
                                "</Attribute></attribute>" +
                                "</" + stripeName + ">" +
                                "</" + tagName + ">";
                    }
                } // end VALUEID processing
                else {
                    String newVal = "";
                    // For LABO only the first two characters are used
                    if (field.equals("LABO")) {
                        if (val != null) {
                            newVal = val.substring(0, 2);
                        }
                    } else {
                        newVal = val;
                    }
                    x = "<attribute><Attribute>" + "<name>" +
                            tagName + "</name>" +
                            t.eval(newVal) + "</Attribute></attribute>";
                }

            }

            return x;
        }

        Profile(String field, String tagName, String stripeName, AttribType t) {
            this.field = field;
            this.tagName = tagName;
            this.stripeName = stripeName;
            this.t = t;

        }
    }

    /**
     * Fields of the horizon table, one row per horizon (HONU) of a profile
     * Maps each horizon column to its SoTerML name and value form. Declaration order does not
     * matter, because getHorizonDetail sets the output order explicitly.
     */
    private enum Horizon {

        diagnosticHorizon("DIAH", "horizon", AttribType.VALUEID),
        diagnosticProperty("DIAP", "property", AttribType.VALUEID),
        diagnosticMaterials("DIAM", "material", AttribType.VALUEID),

        horizonDesignation("HODE", "horizonDesignation", AttribType.VALUE),
        upperHorizonBoundary("HBTP", "upperHorizonBoundary", AttribType.VALUE),
        lowerHorizonBoundary("HBDE", "lowerHorizonBoundary", AttribType.VALUE),
        distinctnessOfTransition("HBDI", "distinctnessOfTransition", AttribType.VALUEID),

        // Munsell colours, split up by getMunsellColour
        moistColour("SCMO", "moistColour", AttribType.NONE),
        dryColour("SCDR", "dryColour", AttribType.NONE),
        mottleColour("MOCL", "colourOfMottles", AttribType.NONE),
        gradeOfStructure("STGR", "gradeOfStructure", AttribType.VALUEID),
        abundanceOfMottles("MOAB", "abundanceOfMottles", AttribType.VALUEID),
        sizeOfMottles("MOSZ", "sizeOfMottles", AttribType.VALUEID),
        sizeOfStructureElements("STSI", "sizeOfStructureElements", AttribType.VALUEID),
        typeOfStructure("STTY", "typeOfStructure", AttribType.VALUEID),
        natureOfMineralConcretions("MINN", "natureOfMineralConcretions", AttribType.VALUEID),
        abundanceOfMineralConcretions("MINA", "abundanceOfMineralConcretions", AttribType.VALUEID),
        sizeOfMineralConcretions("MINS", "sizeOfMineralConcretions", AttribType.VALUEID),
        abundanceOfCoarseFragments("CFRA", "abundanceOfCoarseFragments", AttribType.VALUEID),

        sizeOfCoarseFragments("CFRS", "sizeOfCoarseFragments", AttribType.VALUEID),

        veryCoarseSand("SDVC", "veryCoarseSand", AttribType.VALUE),
        coarseSand("SDCO", "coarseSand", AttribType.VALUE),
        mediumSand("SDME", "mediumSand", AttribType.VALUE),
        fineSand("SDFI", "fineSand", AttribType.VALUE),
        veryFineSand("SDVF", "veryFineSand", AttribType.VALUE),
        totalSand("SDTO", "totalSand", AttribType.VALUE),
        silt("STPC", "silt", AttribType.VALUE),
        clay("CLPC", "clay", AttribType.VALUE),
        particleSizeClass("PSCL", "particleSizeClass", AttribType.VALUEID),

        bulkDensity("BULK", "bulkDensity", AttribType.VALUE),

        // Combined by getMoisturePerTensionStructure
        moistureTension1("MCT1", "moistureTension1", AttribType.NONE),
        moistureTension2("MCT2", "moistureTension2", AttribType.NONE),
        moistureTension3("MCT3", "moistureTension3", AttribType.NONE),
        moistureTension4("MCT4", "moistureTension4", AttribType.NONE),
        moistureTension5("MCT5", "moistureTension5", AttribType.NONE),
        moistureTension6("MCT6", "moistureTension6", AttribType.NONE),
        moistureTension7("MCT7", "moistureTension7", AttribType.NONE),
        moistureTension8("MCT8", "moistureTension8", AttribType.NONE),

        EC("ELEC", "EC", AttribType.VALUE),

        pHH2O("PHAQ", "pHH2O", AttribType.VALUE),

        pHKCl("PHKC", "pHKCl", AttribType.VALUE),

        ECE("ELCO", "ECE", AttribType.VALUE),

        solubleNa("SONA", "solubleNa", AttribType.VALUE),

        solubleCa("SOCA", "solubleCa", AttribType.VALUE),

        solubleMg("SOMG", "solubleMg", AttribType.VALUE),

        solubleK("SOLK", "solubleK", AttribType.VALUE),

        solubleCl("SOCL", "solubleCl", AttribType.VALUE),

        solubleSO4("SSO4", "solubleSO4", AttribType.VALUE),

        solubleHCO3("HCO3", "solubleHCO3", AttribType.VALUE),

        solubleCO3("SCO3", "solubleCO3", AttribType.VALUE),

        exchangeableCa("EXCA", "exchangeableCa", AttribType.VALUE),
        exchangeableMg("EXMG", "exchangeableMg", AttribType.VALUE),
        exchangeableNa("EXNA", "exchangeableNa", AttribType.VALUE),

        exchangeableK("EXCK", "exchangeableK", AttribType.VALUE),
        exchangeableAl("EXAL", "exchangeableAl", AttribType.VALUE),

        exchangeableAcidity("EXAC", "exchangeableAcidity", AttribType.VALUE),
        CECSoil("CECS", "CECSoil", AttribType.VALUE),

        totalCarbonateEquivalent("TCEQ", "totalCarbonateEquivalent", AttribType.VALUE),
        gypsum("GYPS", "gypsum", AttribType.VALUE),
        totalCarbon("TOTC", "totalCarbon", AttribType.VALUE),
        organicCarbon("ORGC", "organicCarbon", AttribType.VALUE),
        totalNitrogen("TOTN", "totalNitrogen", AttribType.VALUE),
        pAvailable("P2O5", "PAvailable", AttribType.VALUE),
        pTotal("TOTP", "PTotal", AttribType.VALUE),
        PhosphateRetention("PRET", "PhosphateRetention", AttribType.VALUE),
        FeDithioniteExtractable("FEDE", "FeDithioniteExtractable", AttribType.VALUE),
        clayMineralogy("CLAY", "clayMineralogy", AttribType.VALUEID),

        FePyrophosphateExtractable("FEPE", "FePyrophosphateExtractable", AttribType.VALUE),
        AlDithioniteExtractable("ALDE", "AlDithioniteExtractable", AttribType.VALUE),
        AlPyrophosphateExtractable("ALPE", "AlPyrophosphateExtractable", AttribType.VALUE),
        // Only output for 2009 databases
        AlOxalateExtractable("ALOE", "AlOxalateExtractable", AttribType.VALUE),
        FeOxalateExtractable("FEOE", "FeOxalateExtractable", AttribType.VALUE);

        // Attributes (members)
        private final String field;
        private final String tagName;
        private final AttribType t;

        /**
         * Reads the field from the row and converts it to SoTerML
         * @param rs
         * @return
         */
        public String toSoTerML(ResultSet rs) {
            String x = "";
            // Get value from database
            String val = "";
            try {
                val = rs.getString(field);
                if (val != null) {
                    val = val.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                }
            } catch (SQLException ex) {
                _logger.log(Level.WARNING, ex.getMessage() + "SQL Error: Column name: " + field + " Attribute: " + tagName);
                _warningCount++;
            }

            if (val != null) {
                if (t == AttribType.GCOCHR || t == AttribType.GCOREAL || t == AttribType.GCODECIMAL || t == AttribType.GCOINT) {
                    x = "<" + tagName + ">" + t.eval(val) + "</" + tagName + ">";
                } else if (t == AttribType.NONE) {
                    // Colour and moisture fields are NONE, so the raw escaped value is returned
                    // for getMunsellColour and getMoisturePerTensionStructure to split and wrap.
                    // NONE returns the raw escaped column text. Colour and moisture columns
                    // use this so getMunsellColour and getMoisturePerTensionStructure can
                    // build their own elements.
                    x = t.eval(val);
                } else if (t == AttribType.VALUEID) {
                    x = "<attribute><Attribute>" + "<name>" +
                            tagName + "</name>" +
                            "<value><valueID>" + tagName + "." + val + "</valueID></value>" +
                            "</Attribute></attribute>";
                } else if (t == AttribType.VALUE) {
                    x = "<attribute><Attribute>" + "<name>" +
                            tagName + "</name>" +
                            t.eval(val) + "</Attribute></attribute>";
                } else {
                    x = val;
                    _logger.log(Level.INFO, "Data issue for field: " + tagName + ", with value of: " + val);
                }
            }

            return x;
        }

        Horizon(String field, String tagName, AttribType t) {
            this.field = field;
            this.tagName = tagName;
            this.t = t;
        }
    }

    /**
     * Fields of the source map table
     * The SourceMap fields are read from the row that getSourceMap found by MAPI.
     */
    private enum SourceMap {

        /**
         * The gco-typed members are wrapped directly by tag, so numeric text such as the scale is
         * written exactly as stored.
         */
        sourceMap("MAPI", "mapID", AttribType.GCOCHR),
        title("TITL", "title", AttribType.VALUE),
        year("PUYR", "year", AttribType.GCOINT),
        scale("SCAL", "scale", AttribType.GCOINT),
        minimumLatitude("MLAT", "minimumLatitude", AttribType.GCOREAL),
        minimumLongitude("MLON", "minimumLongitude", AttribType.GCOREAL),
        maximumLatitude("XLAT", "maximumLatitude", AttribType.GCOREAL),
        maximumLongitude("XLON", "maximumLongitude", AttribType.GCOREAL),

        typeOfSourceMap("TYPE", "typeOfSourceMap", AttribType.VALUE);
        // Attributes (members)
        private final String field;
        private final String tagName;
        private final AttribType t;

        /**
         * Reads the field from the row and converts it to SoTerML
         * @param rs
         * @return
         */
        public String toSoTerML(ResultSet rs) {
            String x = "";
            // Get value from database
            String val = "";
            try {
                val = rs.getString(field);
                if (val != null) {
                    val = val.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                }
            } catch (SQLException ex) {
                _logger.log(Level.WARNING, ex.getMessage() + "SQL Error: Column name: " + field + " Attribute: " + tagName);
                _warningCount++;
            }
            if (val != null) {
                if (t == AttribType.GCOCHR || t == AttribType.GCOREAL || t == AttribType.GCODECIMAL || t == AttribType.GCOINT) {
                    x = "<" + tagName + ">" +
                            t.eval(val) +
                            "</" + tagName + ">";

                } else if (t == AttribType.NONE) {
                    x = t.eval(val);
                } else if (t == AttribType.VALUE) {
                    x = "<attribute><Attribute>" + "<name>" +
                            tagName + "</name>" +
                            t.eval(val) + "</Attribute></attribute>";
                } else if (t == AttribType.VALUEID) {
                    x = "<attribute><Attribute>" + "<name>" +
                            tagName + "</name>" +
                            "<value><valueID>" + tagName + "." + val + "</valueID></value>" +
                            "</Attribute></attribute>";
                } else {
                    x = val;
                    _logger.log(Level.INFO, "Data issue for field: " + tagName + ", with value of: " + val);
                }
            }

            return x;
        }

        SourceMap(String field, String tagName, AttribType t) {
            this.field = field;
            this.tagName = tagName;
            this.t = t;
        }
    }

    /**
     * How a value is wrapped in SoTerML
     * Value types for converting database values to SoTerML.
     */
    private enum AttribType {

        NONE {

            @Override
            String eval(String val) {
                return val;
            }
        },
        UNIT {

            @Override
            String eval(String val) {
                return "<soilUnit xmlns=''>" + val + "</soilUnit>";
            }
        },
        VALUE {

            @Override
            String eval(String val) {
                return "<value><literalValue><gco:CharacterString>" + val +
                        "</gco:CharacterString></literalValue></value>";
            }
        },
        VALUECGI {

            @Override
            String eval(String val) {
                return "<gsml:CGI_TermValue><gsml:value codeSpace=\"\">" + val + "</gsml:value></gsml:CGI_TermValue>";
            }
        },
        VALUEID {

            @Override
            String eval(String val) {
                return "<value><valueID>" + val +
                        "</valueID></value>";
            }
        },
        GCOCHR {

            @Override
            String eval(String val) {
                return "<gco:CharacterString>" + val + "</gco:CharacterString>";
            }
        },
        GCOREAL {

            @Override
            String eval(String val) {
                return "<gco:Real>" + val + "</gco:Real>";
            }
        },
        GCODECIMAL {

            @Override
            String eval(String val) {
                return "<gco:Decimal>" + val + "</gco:Decimal>";
            }
        },
        GCOINT {

            @Override
            String eval(String val) {
                return "<gco:Integer>" + val + "</gco:Integer>";
            }
        };

        abstract String eval(String val);
    }

}
