/*
 * Drives the whole program end to end through Gui, which clicks buttons and picks files the way a
 * user would, then checks the activity log, the button states, the written SoTerML.xml and
 * Errors.log. Each test opens a fresh window through main, with input files from TestData in a
 * temporary directory. The after-each hook disposes every window, so that a dialog left open by
 * one test cannot be found by the next. Clicks are queued with invokeLater, so most checks poll
 * with waitFor or wait for text in the log rather than reading state right after a click.
 */
package braretix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the window, run through its own buttons under a display (Xvfb).
 */
class ControlWindowTest {

    /**
     * A new directory for each test; the tests expect SoTerML.xml, Errors.log and notepad.txt to
     * appear here.
     */
    @TempDir
    File dir;

    @AfterEach
    void closeWindows() {
        // Runs on the event thread; the lambda returns null only because onEdt takes a Supplier.
        Gui.onEdt(() -> {
            Arrays.stream(Window.getWindows()).forEach(Window::dispose);
            return null;
        });
    }

    @Test
    void startOpensWindowWithOnlySelectMdbEnabled() {
        ControlWindow w = Gui.start();
        assertTrue(Gui.enabled(w, "Select MDB file"));
        for (String b : new String[] { "Select Shapefile", "Create SoTerML", "View SoTerML", "View Warnings" }) {
            assertFalse(Gui.enabled(w, b), b);
        }
        // The log holds only its header, so nothing has been logged at startup.
        assertEquals("Activity Log:", Gui.log(w));
    }

    @Test
    void aboutParserShowsTheSameAboutBoxEachTime() {
        ControlWindow w = Gui.start();
        Gui.click(w, "About Parser");
        // Polls every 50 ms, for up to 60 seconds, until a showing AboutBox exists.
        Window first = Gui.waitFor(() -> Arrays.stream(Window.getWindows()).filter(x -> x instanceof AboutBox && x.isShowing())
                .findFirst().orElse(null));
        Gui.onEdt(() -> {
            // doClick runs inside invokeAndWait here, so the dialog is already hidden when the
            // next assertion reads isShowing.
            Gui.find((AboutBox) first, javax.swing.JButton.class, b -> "Close".equals(b.getText())).doClick();
            return null;
        });
        assertFalse(Gui.onEdt(first::isShowing));
        Gui.click(w, "About Parser");
        // The supplier gives a Boolean, and waitFor keeps polling while it is false.
        Gui.waitFor(first::isShowing);
        // Window.getWindows also lists hidden windows that were not disposed, so a count of 1
        // shows that the window reuses its dialog instead of building a second one.
        assertEquals(1, Arrays.stream(Window.getWindows()).filter(x -> x instanceof AboutBox).count());
    }

    @Test
    void selectMdbConnectsAndDetects1995() throws Exception {
        ControlWindow w = Gui.start();
        // The false flag gives a database that the window must detect as SOTER 1995.
        File mdb = TestData.mdb(dir, false);
        Gui.click(w, "Select MDB file");
        Gui.choose(mdb);
        // Returns the whole log once the detection line has appeared.
        String log = Gui.waitForLog(w, "Auto-detect");
        assertTrue(log.contains("MDB selected: " + mdb.getAbsolutePath()), log);
        assertTrue(log.contains(" * Auto-detect: SOTER schema for the current data file is SOTER 1995"), log);
        assertTrue(Gui.enabled(w, "Select Shapefile"));
    }

    @Test
    void shapefileFieldsFillBothCombosAndCreateWaitsForBoth() throws Exception {
        ControlWindow w = Gui.start();
        File mdb = TestData.mdb(dir, false);
        Gui.click(w, "Select MDB file");
        Gui.choose(mdb);
        Gui.waitForLog(w, "Auto-detect");
        Gui.click(w, "Select Shapefile");
        Gui.choose(TestData.units(dir));
        // Items in the combo mean the shapefile's fields have been read.
        Gui.waitFor(() -> Gui.combo(w, "country names").getItemCount() > 0);
        Gui.click(w, "Select Shapefile");
        Gui.choose(TestData.units(dir));
        // Splitting on the phrase gives three pieces once it has been logged twice, once for each
        // choice.
        Gui.waitFor(() -> Gui.log(w).split("Shapefile selected").length == 3);
        for (String tip : new String[] { "country names", "link to Soter" }) {
            javax.swing.JComboBox<?> c = Gui.combo(w, tip);
            // choosing a shapefile again lists its fields once
            assertEquals(2, (int) Gui.onEdt(c::getItemCount));
            assertEquals("SUID,COUNTRY", c.getItemAt(0) + "," + c.getItemAt(1));
        }
        // Create stays disabled until both combos have a selection.
        assertFalse(Gui.enabled(w, "Create SoTerML"));
        Gui.select(Gui.combo(w, "country names"), "COUNTRY");
        assertFalse(Gui.enabled(w, "Create SoTerML"));
        Gui.select(Gui.combo(w, "link to Soter"), "SUID");
        assertTrue(Gui.enabled(w, "Create SoTerML"));
    }

    @Test
    void createSoterMlFrom1995Database() throws Exception {
        ControlWindow w = Gui.start();
        // Picks both files and both fields, clicks Create and returns the log once it holds "...
        // finished".
        String log = Gui.convert(w, TestData.mdb(dir, false), TestData.units(dir));
        // The log uses "\n" on every platform, because a text area keeps newlines as "\n".
        assertTrue(log.contains("2 Soter Units were processed.\nWith 2 warnings."), log);
        assertFalse(new File(dir, "_tempfile_.xml").exists());
        String xml = Files.readString(new File(dir, "SoTerML.xml").toPath());
        // Blank lines would show as two separators in a row, in either line ending.
        assertFalse(xml.contains("\n\n") || xml.contains("\n\r\n"), "blank line left");
        assertEquals(2, count(xml, "<SoTerUnit>"));
        assertTrue(xml.endsWith("</SoTerML>" + System.lineSeparator()));
        // geometry in lat lon order, the hole as an interior of the outer ring
        assertTrue(xml.contains("<gml:exterior><gml:LinearRing><gml:posList>10.0 20.0 15.0 20.0 15.0 25.0 10.0 25.0 10.0 20.0<"), xml);
        assertTrue(xml.contains("<gml:interior><gml:LinearRing><gml:posList>11.0 21.0 11.0 22.0"));
        // the rows skipped before unit 2 (unit 3, not in TERRAIN, and a row with no id) take their polygons along
        assertTrue(between(xml, "<SoTerUnitID><gco:CharacterString>2<", "</SoTerUnit>")
                .contains("<gml:posList>40.0 30.0 41.0 30.0 41.0 31.0 40.0 31.0 40.0 30.0<"), xml);
        assertTrue(xml.contains("<SoTerUnitID><gco:CharacterString>1</gco:CharacterString></SoTerUnitID>"));
        assertTrue(xml.contains("<valueID>majorLandform.LP</valueID>"));
        assertTrue(xml.contains("<TerrainComponentNumber><gco:Integer>1</gco:Integer></TerrainComponentNumber>"));
        assertTrue(xml.contains("<parentMaterial><ParentMaterial><attribute><Attribute><name>parentMaterial</name><value><valueID>parentMaterial.SC"));
        assertTrue(xml.contains("<name>startingMonth</name><value><literalValue><gco:CharacterString>4<"));
        assertTrue(xml.contains("<SoilComponentNumber><gco:Integer>1</gco:Integer></SoilComponentNumber>"));
        assertTrue(xml.contains("<valueID>texturalClassOfTheTopsoil.M</valueID>"));
        // representative profile once, the other profile beside it
        assertEquals(2, count(xml, "<representativeProfile>"));
        assertEquals(1, count(xml, "<profileID><gco:CharacterString>AA-P1<"));
        assertTrue(xml.contains("<!-- Profile AA-P1 is already output above as the representative profile"));
        assertEquals(1, count(xml, "<profile>"));
        assertTrue(between(xml, "<profile>", "</profile>").contains("<profileID><gco:CharacterString>AA-P2<"));
        assertTrue(xml.contains("<gml:pos>10.5 20.25</gml:pos>"), "location with two coordinates");
        assertTrue(xml.contains("<gml:pos>10.6 20.3 300</gml:pos>"));
        // Lines in the document end with the platform separator, so the expected text swaps its
        // "\n" for it.
        assertTrue(xml.contains("<name>samplingDate</name>\n<value><literalValue><gco:CharacterString>6/1994<".replace("\n", System.lineSeparator())));
        assertTrue(xml.contains("<WRB2006>") && xml.contains("<rsg xmlns=''>Luvisol</rsg>"));
        assertTrue(xml.contains("<valueID>ISOCountryCode.AA</valueID></value></Attribute></attribute>"));
        assertTrue(xml.contains("<name>name</name><value><literalValue><gco:CharacterString>Lab One<"));
        // horizons: colours split into hue, value and chroma, moisture per tension
        assertEquals(3, count(xml, "<Horizon>"));
        assertTrue(xml.contains("<name>moistColour</name>"));
        assertTrue(xml.contains(munsell("10YR", "3", "2")), xml);
        assertTrue(xml.contains(munsell("7.5YR", "5", "4")), xml);
        // a colour with no letters, or an empty one, is left out
        assertEquals(2, count(xml, "<name>hue</name>"));
        assertTrue(xml.contains("<gco:Real>-0.1</gco:Real>") && xml.contains("<gco:Real>40</gco:Real>"));
        assertTrue(xml.contains("<gco:Real>-20</gco:Real>") && !xml.contains("<gco:Real>-10</gco:Real>"));
        assertTrue(xml.contains("<sourceMap><SourceMap>") && xml.contains("<mapID><gco:CharacterString>M1<"));
        assertTrue(xml.contains("<scale><gco:Integer>1000000</gco:Integer></scale>"));
        // 2009 columns are not read from a 1995 database
        assertFalse(xml.contains("medianElevation") || xml.contains("AlOxalateExtractable"));
        // The two missing Terrain rows are the two rows skipped before unit 2; the row with no id
        // is reported as '0'.
        String errors = Files.readString(new File(dir, "Errors.log").toPath());
        assertTrue(errors.contains("Could not find row in Access table 'Terrain' where the SoTerUnitID was '3' and the country was 'AA'"));
        assertTrue(errors.contains("Could not find row in Access table 'Terrain' where the SoTerUnitID was '0' and the country was 'BB'"));
        assertTrue(errors.contains("Source Munsell Colour may have been malformed for colourOfMottles"));
        // After a run the view buttons are on, and Create stays off until a field is chosen again.
        assertTrue(Gui.enabled(w, "View SoTerML") && Gui.enabled(w, "View Warnings"));
        assertFalse(Gui.enabled(w, "Create SoTerML"));
    }

    @Test
    void createSoterMlFrom2009DatabaseReads2009Columns() throws Exception {
        ControlWindow w = Gui.start();
        String log = Gui.convert(w, TestData.mdb(dir, true), TestData.units(dir));
        // The true flag gives a database detected as SOTER 2009.
        assertTrue(log.contains("is SOTER 2009"), log);
        assertTrue(log.contains("With 2 warnings."), log);
        String xml = Files.readString(new File(dir, "SoTerML.xml").toPath());
        assertTrue(xml.contains("<name>medianElevation</name><value><literalValue><gco:CharacterString>100<"));
        assertTrue(xml.contains("<name>potentialDrainageDensity</name>"));
        assertTrue(xml.contains("<name>AlOxalateExtractable</name><value><literalValue><gco:CharacterString>0.2<"));
        assertTrue(xml.contains("<name>FeOxalateExtractable</name>"));
        // choosing a field again and creating again reads the inputs again
        Gui.select(Gui.combo(w, "link to Soter"), "SUID");
        Gui.click(w, "Create SoTerML");
        // The log keeps growing across runs, so the second run is done when "... finished" appears
        // twice.
        log = Gui.waitFor(() -> count(Gui.log(w), "... finished") == 2 ? Gui.log(w) : null);
        assertEquals(2, count(log, "2 Soter Units were processed.\nWith 2 warnings."), log);
        // Still two units, so the second run replaced the file rather than adding to it.
        assertEquals(2, count(Files.readString(new File(dir, "SoTerML.xml").toPath()), "<SoTerUnit>"));
    }

    @Test
    void withoutAllProfilesOnlyTheRepresentativeProfileIsWritten() throws Exception {
        ControlWindow w = Gui.start();
        // The check box starts selected; the wait confirms that the click cleared it before the
        // conversion starts.
        Gui.click(w, "Include ALL profiles");
        Gui.waitFor(() -> !Gui.find(w.getRootPane(), javax.swing.JCheckBox.class, x -> true).isSelected());
        Gui.convert(w, TestData.mdb(dir, false), TestData.units(dir));
        String xml = Files.readString(new File(dir, "SoTerML.xml").toPath());
        assertEquals(2, count(xml, "<representativeProfile>"));
        assertEquals(0, count(xml, "<profile>"));
        assertFalse(xml.contains("AA-P2"));
        assertEquals(2, count(xml, "<!-- Profiles other than the representative profile for this soil component were omitted -->"));
    }

    @Test
    void fileThatIsNotAnAccessDatabaseCannotConnect() throws Exception {
        ControlWindow w = Gui.start();
        File notMdb = new File(dir, "notes.mdb");
        Files.writeString(notMdb.toPath(), "not an Access database");
        // Reading a plain text file, the window still logs a schema line, "SOTER Unknown", and
        // lets the shapefile be chosen.
        Gui.pick(w, notMdb, " * Auto-detect: SOTER schema for the current data file is SOTER Unknown", TestData.units(dir));
        Gui.click(w, "Create SoTerML");
        // closeMessage disposes the open message box and returns its text.
        assertEquals("Cannot connect to MDB", Gui.closeMessage());
    }

    @Test
    void viewButtonsOpenSoterMlAndWarningsInNotepad() throws Exception {
        ControlWindow w = Gui.start();
        Gui.convert(w, TestData.mdb(dir, false), TestData.units(dir));
        // The test expects each view request to add the path it opens as one line of this file.
        File calls = new File(dir, "notepad.txt");
        Gui.click(w, "View SoTerML");
        Gui.waitFor(calls::exists);
        Gui.click(w, "View Warnings");
        // Waits until both requests are recorded, one line each.
        Gui.waitFor(() -> read(calls).split("\n").length == 2);
        assertEquals(new File(dir, "SoTerML.xml").getPath() + "\n" + new File(dir, "Errors.log").getPath() + "\n", read(calls));
    }

    /**
     * Builds the expected hue, value and chroma attributes joined by the platform separator. It
     * stops at the '<' of the closing tag, so the text after it is not pinned.
     */
    private static String munsell(String hue, String value, String chroma) {
        String nl = System.lineSeparator();
        return "<attribute><Attribute><name>hue</name><value><literalValue><gco:CharacterString>" + hue
                + "</gco:CharacterString></literalValue></value></Attribute></attribute>" + nl
                + "<attribute><Attribute><name>value</name><value><literalValue><gco:CharacterString>" + value
                + "</gco:CharacterString></literalValue></value></Attribute></attribute>" + nl
                + "<attribute><Attribute><name>chroma</name><value><literalValue><gco:CharacterString>" + chroma + "<";
    }

    /**
     * Returns "" while the file is missing; "" splits into a single piece, so the wait keeps
     * polling.
     */
    private static String read(File f) {
        try {
            return Files.readString(f.toPath());
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Counts non-overlapping literal matches; quoting the pattern stops characters such as '.' or
     * '*' from acting as regex syntax.
     */
    private static int count(String s, String part) {
        Matcher m = Pattern.compile(Pattern.quote(part)).matcher(s);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    /**
     * Returns the text from the first from up to the first to after it. If either is missing,
     * substring throws.
     */
    private static String between(String s, String from, String to) {
        int i = s.indexOf(from);
        return s.substring(i, s.indexOf(to, i));
    }
}
