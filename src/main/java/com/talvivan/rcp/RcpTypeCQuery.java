/*
 * Plain mutable holder of seven public int fields, each zero until set, with no range checks.
 */
package com.talvivan.rcp;

public class RcpTypeCQuery {
    public int trext;
    public int sel;
    public int session;
    public int target;
    public int queryM;
    public int queryDR;
    public int slot_num;
}
