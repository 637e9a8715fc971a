package braretix;

import com.linuxense.javadbf.DBFException;
import com.linuxense.javadbf.DBFReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a DBF file one record at a time, counting rows from 0 and keeping the last record so other
 * fields of it can be read.
 * A class which encapsulates methods for retrieving information from a DBF file
 */
public class DBFParser
{
    /**
     * A local instance of DBFReader (from the javadbf library)
     */
    private DBFReader _r;
    /**
     * Starts at -1 so the first record read by getNext becomes row 0; it is reset to -1 once the
     * records run out.
     */
    private int _rowId = -1;
    private Object[] currentRow;
    
    /**
     * If the file cannot be opened, the message is printed and the reader stays null.
     * DBF parser constructor
     * @param path the location of the DBF file to read
     */
    DBFParser(String path)
    {
        // A failure here is only printed, which leaves _r null, so a later getFields or getNext
        // call would then throw a NullPointerException.
        try {
            InputStream inputStream = new FileInputStream(path);  
            _r = new DBFReader(inputStream);  
        } catch (DBFException e) {  
            System.out.println(e.getMessage());
        } catch (IOException e) {  
            System.out.println(e.getMessage());
        }
    }
        
    /**
     * Get a list of the field names within the DBF file
     * @return an array of strings representing the field names
     */
    public String[] getFields()
    {
        String[] fields = null;
        
        try {
            int fno = _r.getFieldCount();
            fields = new String[fno];
            
            for (int i = 0; i < fno; i++)
            {
                fields[i] = _r.getField(i).getName();
            }
        } catch (DBFException ex) {
            Logger.getLogger(DBFParser.class.getName()).log(Level.SEVERE, null, ex);
        }
        return fields;
    }
    
    /**
     * Returns the zero-based index of the record last read by getNext, or -1 before the first read
     * and after the end.
     */
    public int getRowId()
    {
        return _rowId;
    }
    
    /**
     * Advances one record and returns the given field as an int. At end of file it returns -1,
     * resets the row id to -1 and clears the current row.
     * Advance to the next record and return the value of the given field as an int.
     * A row whose field is empty or not a number gives 0, which matches no SoTer unit, so the row is
     * skipped with a warning and the records after it are still read.
     * @param fieldId the index of the field to read
     * @return the field value, or -1 when there are no further records or reading fails
     */
    public int getNext(int fieldId)
    {
        try {
            int val = -1;
            // Each call consumes one record, so reading two fields of the same row needs the row
            // fetched once rather than getNext called twice.
            Object[] rowObjects = _r.nextRecord();
            currentRow = rowObjects;
            
            // past the last row: reset row id to -1
            if(rowObjects == null)
            {
                _rowId = -1;
                currentRow = null;
            }
            else
            {
                _rowId++;
                // A null field value makes toString throw, and text that is not numeric makes
                // Double.valueOf throw NumberFormatException; both are caught below.
                Object r = rowObjects[fieldId];
                String str = r.toString();
                // Parsing through double accepts decimal text. The cast truncates toward zero, so
                // "12.7" gives 12 and "-3.9" gives -3.
                double d = Double.valueOf(str);        
                // The cast truncates toward zero, so "12.9" gives 12 and "-3.7" gives -3. A
                // genuine value of -1 cannot be told apart from the end of the records.
                val = (int) d;
            }
            return val;
        } catch (DBFException ex) {
            Logger.getLogger(DBFParser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NullPointerException | NumberFormatException ex) {
            Logger.getLogger(DBFParser.class.getName()).log(Level.WARNING, "No number in field " + fieldId + " of row " + _rowId);
            return 0;
        }
        return -1;
    }
    
    /**
     * Reads from the record loaded by the last getNext. Returns null after end of file or if the
     * column cannot be read.
     */
    public String getCurrentRowCountry(int countryFieldId)
    {
        try {
            Object r = currentRow[countryFieldId];
            String str = r.toString();
                  
            return str;
        } catch (Exception ex) {
            Logger.getLogger(DBFParser.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
