package braretix;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class represents a bare document which can be written into with simple
 * writeLine and close methods.
 * 
 */
public class XMLDoc {

    private BufferedWriter _w;

    /**
     * Create a new writable document on the file system
     * 
     * @param path
     *            the place on the filesystem to save the document
     * @throws IOException
     *            if the file cannot be opened for writing
     */
    XMLDoc(String path) throws IOException {
        // FileWriter uses the platform default charset and replaces any file already at the path.
        _w = new BufferedWriter(new FileWriter(path));
    }

    /**
     * Write text to the document (no line separator is appended)
     * 
     * @param text
     *            the text to write
     * @throws IOException
     *            if writing fails
     */
    public void writeLine(String text) throws IOException {
        // No line separator is added despite the name, so callers must supply their own newlines.
        _w.write(text);
    }

    /**
     * Close the document
     * 
     * @throws IOException
     *            if closing fails
     */
    public void close() throws IOException {
        // Closing flushes buffered text; if close is never called, text still in the buffer is
        // lost.
        if (_w != null) {
            _w.close();
        }
    }
}
