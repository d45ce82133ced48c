/*
 * Collects flags and strings recorded during phone-number detection and SMS verification, and
 * toString packs them into one compact line. Each flag becomes one fixed-position character, a
 * letter when set or an underscore when not, followed by an H tag, the prefixes, the proposed
 * prefix and number, the debug numbers and the log message.
 */
package com.misatix.android.get2clouds;

public class OWAnalytics {
    public boolean hasSIM = false;
    public boolean gotNumberFromSIM = false;
    public boolean gotNumberFromMeProfile = false;
    public String proposedNumber = "";
    public String dbgNumbers = "";
    public String prefixes = "";
    public String proposedPrefix = "";
    public boolean userChangedNumberType = false;
    public boolean userChangedPredial = false;
    public boolean userChangedNumber = false;
    /**
     * Shown in toString only when positive, as H followed by the value, for example H2; zero or a
     * negative value prints a single underscore.
     */
    public int numberChangedType = 0;
    public boolean userCanceledSMSDialog = false;
    public boolean syncContactsAndStartXmpp = false;
    public boolean smsSent = false;
    public boolean saveNumberFromSMSVerification = false;
    public boolean getAuthCode = false;
    public boolean smsReceived = false;
    public boolean smsSendingFailed = false;
    public boolean smsSendingCanceled = false;
    public boolean askUserForAuthcode = false;
    public boolean authcodeEntered = false;
    public boolean askUserForAuthcodeCanceled = false;
    public String logMsg = "";
    public boolean smsVerSuccess = false;
    public boolean isSecondaryProfile = false;

    @Override
    public String toString() {
        // Worked example: with only hasSIM and smsSent set and numberChangedType 0, the flag part
        // reads "s______U____________", then "-", then the four strings separated by ";", "/", ";"
        // and "-".
        return (hasSIM ? "s" : "_") +
                (gotNumberFromSIM ? "S" : "_") +
                (gotNumberFromMeProfile ? "M" : "_") +
                (userChangedNumberType ? "T" : "_") +
                (userChangedPredial ? "P" : "_") +
                (userChangedNumber ? "N" : "_") +
                (userCanceledSMSDialog ? "C" : "_") +
                (smsSent ? "U" : "_") +
                (smsSendingFailed ? "R" : "_") +
                (smsSendingCanceled ? "L" : "_") +
                (askUserForAuthcode ? "A" : "_") +
                (authcodeEntered ? "E" : "_") +
                (askUserForAuthcodeCanceled ? "X" : "_") +

                (smsReceived ? "D" : "_") +
                (getAuthCode ? "G" : "_") +
                (saveNumberFromSMSVerification ? "B" : "_") +
                (smsVerSuccess ? "V" : "_") +

                (syncContactsAndStartXmpp ? "Z" : "_") +
                (isSecondaryProfile ? "Y" : "_") +
                (numberChangedType > 0 ? "H" + numberChangedType : "_") + "-" +
                prefixes + ";" + proposedPrefix + "/" + proposedNumber + ";" + dbgNumbers + "-" + logMsg;
    }
}
