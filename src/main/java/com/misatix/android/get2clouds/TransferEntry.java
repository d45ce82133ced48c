/*
 * Plain data holder pairing a timestamp with a partner and a files string.
 */
package com.misatix.android.get2clouds;

public class TransferEntry
    {
    public long timestamp;
    public String partner;
    public String files;
    }
