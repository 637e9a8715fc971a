package braretix;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the polygons of an ESRI shapefile (.shp) one record at a time, in file order, which is the
 * order DBFParser walks the .dbf, and writes each one into the document as a GML MultiSurface.
 */
public class ShapeParser {

    /**
     * Shape type codes for polygons with x y only, with z and with m. The extra z or m values
     * follow the x y block, so only the x y points are read.
     */
    private static final int POLYGON = 5;
    private static final int POLYGON_Z = 15;
    private static final int POLYGON_M = 25;
    private static String _nl = System.getProperty("line.separator");
    private FileChannel _channel;
    private XMLDoc _doc;
    private Logger _logger;
    private int _recordCount = 0;

    /**
     * Opens the shapefile and reads past its 100 byte main file header.
     */
    ShapeParser(String path, XMLDoc doc, Logger logger) throws IOException {
        _doc = doc;
        _logger = logger;
        _channel = FileChannel.open(Paths.get(path));
        // The header's contents are not used; this only moves the channel to the first record.
        read(100);
    }

    /**
     * Reads the next record and writes its geometry. Shapefile outer rings run clockwise and
     * holes counter-clockwise; each hole becomes an interior of the outer ring it lies in.
     * A record that is not a polygon, or a call after the last record, writes nothing.
     */
    public void writeNextPolyXML() throws IOException {
        ByteBuffer recordHeader = read(8);
        if (recordHeader == null) {
            _logger.log(Level.WARNING, "No more records in the shapefile after record " + _recordCount + ", no geometry written");
            return;
        }
        _recordCount++;
        // The content length at byte 4 of the record header is big-endian and counts 16-bit words,
        // so it is doubled: 64 words means 128 bytes.
        ByteBuffer rec = read(recordHeader.order(ByteOrder.BIG_ENDIAN).getInt(4) * 2);
        if (rec == null) {
            _logger.log(Level.WARNING, "Shapefile record " + _recordCount + " is cut short, no geometry written");
            return;
        }
        // Record contents are little-endian, unlike the record header.
        rec.order(ByteOrder.LITTLE_ENDIAN);
        int shapeType = rec.getInt(0);
        if (shapeType != POLYGON && shapeType != POLYGON_Z && shapeType != POLYGON_M) {
            _logger.log(Level.WARNING, "Shapefile record " + _recordCount + " is not a polygon (shape type " + shapeType
                    + "), no geometry written");
            return;
        }
        // Bytes 4 to 35 hold the bounding box. Next come the part and point counts, then the part
        // start indexes; with 3 parts the points begin at byte 44 + 12 = 56.
        int numParts = rec.getInt(36);
        int numPoints = rec.getInt(40);
        int pointsAt = 44 + 4 * numParts;
        List<double[]> outers = new ArrayList<double[]>();
        List<List<double[]>> holes = new ArrayList<List<double[]>>();
        List<double[]> unplaced = new ArrayList<double[]>();
        for (int p = 0; p < numParts; p++) {
            int first = rec.getInt(44 + 4 * p);
            // A part ends where the next begins, and the last one at numPoints: starts {0, 5} with
            // 9 points give points 0-4 and 5-8.
            int last = (p + 1 < numParts) ? rec.getInt(48 + 4 * p) : numPoints;
            double[] ring = new double[2 * (last - first)];
            for (int i = 0; i < ring.length; i++) {
                // Each point is two doubles, 16 bytes, x then y; for first = 5 and i = 0 this
                // reads byte pointsAt + 80.
                ring[i] = rec.getDouble(pointsAt + 8 * (2 * first + i));
            }
            // A ring of zero area is kept as an outer ring.
            if (signedArea(ring) <= 0) {
                outers.add(ring);
                holes.add(new ArrayList<double[]>());
            } else {
                unplaced.add(ring);
            }
        }
        // A hole goes to the first outer ring that holds its first point.
        for (double[] hole : unplaced) {
            int owner = -1;
            for (int o = 0; o < outers.size() && owner < 0; o++) {
                if (contains(outers.get(o), hole[0], hole[1])) {
                    owner = o;
                }
            }
            if (owner < 0) {
                _logger.log(Level.WARNING, "Shapefile record " + _recordCount + " has an inner ring outside its outer rings, ring left out");
            } else {
                holes.get(owner).add(hole);
            }
        }

        // The coordinates are written as read, without reprojection.
        String x = "<geometry><gml:MultiSurface srsName=\"urn:ogc:def:crs:EPSG:6.6:4326\">" + _nl;
        for (int o = 0; o < outers.size(); o++) {
            x += "<gml:surfaceMember><gml:Polygon>" + _nl;
            x += "<gml:exterior><gml:LinearRing><gml:posList>" + posList(outers.get(o)) + "</gml:posList></gml:LinearRing></gml:exterior>" + _nl;
            for (double[] hole : holes.get(o)) {
                x += "<gml:interior><gml:LinearRing><gml:posList>" + posList(hole) + "</gml:posList></gml:LinearRing></gml:interior>" + _nl;
            }
            x += "</gml:Polygon></gml:surfaceMember>" + _nl;
        }
        x += "</gml:MultiSurface></geometry>" + _nl;
        _doc.writeLine(x);
    }

    /**
     * Reads past the next record without writing it, for a row whose unit is not written, so the
     * records stay in step with the rows.
     */
    public void skipNextPoly() throws IOException {
        ByteBuffer recordHeader = read(8);
        // Unlike writeNextPolyXML, end of file here is silent and the count is unchanged.
        if (recordHeader != null) {
            _recordCount++;
            read(recordHeader.order(ByteOrder.BIG_ENDIAN).getInt(4) * 2);
        }
    }

    public void close() throws IOException {
        _channel.close();
    }

    /**
     * Reads the next n bytes, or returns null when the file ends first.
     */
    private ByteBuffer read(int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(n);
        while (b.hasRemaining()) {
            if (_channel.read(b) < 0) {
                return null;
            }
        }
        return b;
    }

    /**
     * Twice the area of a ring of x y pairs: negative when it runs clockwise.
     */
    private static double signedArea(double[] ring) {
        double a = 0;
        // Shapefile rings end with their first point, so summing consecutive pairs closes the
        // ring. The clockwise square (0,0) (0,1) (1,1) (1,0) (0,0) gives -2.
        for (int i = 0; i + 3 < ring.length; i += 2) {
            a += ring[i] * ring[i + 3] - ring[i + 2] * ring[i + 1];
        }
        return a;
    }

    /**
     * Even-odd test of the point x y against a ring of x y pairs.
     */
    private static boolean contains(double[] ring, double x, double y) {
        boolean in = false;
        // j starts at the last point. Horizontal edges fail the first test, so the division never
        // sees a zero denominator.
        for (int i = 0, j = ring.length - 2; i < ring.length; j = i, i += 2) {
            if ((ring[i + 1] > y) != (ring[j + 1] > y)
                    && x < (ring[j] - ring[i]) * (y - ring[i + 1]) / (ring[j + 1] - ring[i + 1]) + ring[i]) {
                in = !in;
            }
        }
        return in;
    }

    /**
     * The ring's points as "lat lon" pairs, the axis order of EPSG 4326, as getPoint writes them.
     */
    private static String posList(double[] ring) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ring.length; i += 2) {
            if (i > 0) {
                s.append(' ');
            }
            // toPlainString keeps small values out of exponent form: 1.0E-5 is written as
            // 0.000010.
            s.append(BigDecimal.valueOf(ring[i + 1]).toPlainString()).append(' ').append(BigDecimal.valueOf(ring[i]).toPlainString());
        }
        return s.toString();
    }
}
