/*
 * Plain data holder for one wallet transaction: amount and cents, currency, start and finish
 * times, state, usage and ids.
 */
package com.misatix.android.get2clouds;

public class Transaction
    {
    public long amount;
    public long cents;
    public int currency;
    public long startTime;
    public long finishTime;
    public long state;
    public String usage;
    public String transactionId;
    public String userid;
    }
