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
 */
public class DBFParser
{
    private DBFReader _r;
    private int _rowId = -1;
    private Object[] currentRow;
    
    /**
     * If the file cannot be opened, the message is printed and the reader stays null.
     */
    DBFParser(String path)
    {
        try {
            InputStream inputStream = new FileInputStream(path);  
            _r = new DBFReader(inputStream);  
        } catch (DBFException e) {  
            System.out.println(e.getMessage());
        } catch (IOException e) {  
            System.out.println(e.getMessage());
        }
    }
        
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
    
    public int getRowId()
    {
        return _rowId;
    }
    
    /**
     * Advances one record and returns the given field as an int. At end of file it returns -1,
     * resets the row id to -1 and clears the current row.
     */
    public int getNext(int fieldId)
    {
        try {
            int val = -1;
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
                Object r = rowObjects[fieldId];
                String str = r.toString();
                // Parsing through double accepts decimal text. The cast truncates toward zero, so
                // "12.7" gives 12 and "-3.9" gives -3.
                double d = Double.valueOf(str);        
                val = (int) d;
            }
            return val;
        } catch (DBFException ex) {
            Logger.getLogger(DBFParser.class.getName()).log(Level.SEVERE, null, ex);
        }
        return -1;
    }
    
    /**
     * Reads from the record loaded by the last getNext. Returns null after end of file or if the
     * column cannot be read.
     */
    public String getCurrentRowCountry(int countryId)
    {
        try {
            Object r = currentRow[countryId];
            String str = r.toString();
                  
            return str;
        } catch (Exception ex) {
            Logger.getLogger(DBFParser.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
