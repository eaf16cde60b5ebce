/*
 * Carries one tag operation's settings: EPC bytes, memory location, data buffer, lock mask and
 * password.
 */
package com.talvivan.rcp;

public class RcpTypeCTag 
{
    public byte[] epc;
    public int epc_length;
    
    public int memory_bank;
    public int start_address;
    public int data_length;
    public byte[] data;
    public int lock_mask;
    
    public long password;
    
    public int recom;
    public byte ts;
    public byte rm;
    
    public RcpTypeCTag( int epc_length, int data_length )
    {
        this.epc_length = epc_length;
        this.data_length = data_length;
        
        this.epc  = new byte[ this.epc_length ];
        // The buffer holds four bytes per data_length unit, so a data_length of 3 gives 12 bytes.
        this.data = new byte[ this.data_length * 4 ];
    }
}
