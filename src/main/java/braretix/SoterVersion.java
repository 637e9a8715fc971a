/*
 * Lists SOTER schema versions, each printed as a message naming its version.
 */
package braretix;

public enum SoterVersion {

    _Unknown, _1995, _2009;

    @Override
    public String toString() {
        String s = super.toString();
        // Drops the leading underscore, so _2009 ends with "SOTER 2009".
        return "SOTER schema for the current data file is SOTER "
                + s.substring(1);
    }

}
