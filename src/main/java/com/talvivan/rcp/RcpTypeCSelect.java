/*
 * Holds the fields of a select filter; the mask is sized from a bit length, so 12 bits give (12 +
 * 7) >> 3 = 2 bytes.
 */
package com.talvivan.rcp;

public class RcpTypeCSelect {
    public int target;
    public int action;
    public int memoryBank;
    public long pointer;
    public int length;
    public byte[] mask;
    public int truncate;
    
    public RcpTypeCSelect( int length )
    {
        this.length = length; // based on bit
        this.mask = new byte[( this.length + 7 ) >> 3];
    }
}
