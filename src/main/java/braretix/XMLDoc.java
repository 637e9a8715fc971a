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
     * Text written since the last commit. It reaches the file at the next commit or at close, and
     * rollback drops it.
     */
    private StringBuilder _pending = new StringBuilder();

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
        _pending.append(text);
    }

    /**
     * Write the text held since the last commit to the file
     * 
     * @throws IOException
     *            if writing fails
     */
    public void commit() throws IOException {
        String text = _pending.toString();
        _pending.setLength(0);
        _w.write(text);
    }

    /**
     * Drop the text written since the last commit
     */
    public void rollback() {
        _pending.setLength(0);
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
            commit();
            _w.close();
            // A second close does nothing
            _w = null;
        }
    }
}
