package com.misatix.android.get2clouds;
import android.annotation.SuppressLint;
import android.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PresenceBuilder;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.roster.AbstractPresenceEventListener;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.SubscribeListener;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.FullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

public class XMPPTransfer
{
    public static HashMap<String, Integer> mRosterStatusForJids = null;  // 0 = notset/reset, 1 = available, 2 = unavailable

    private void showNotification(DataAdapter.BotherMeNoteInfo note)
    {                
    // Get name of sender for display
        String senderJid = note.getMsgFrom();
        String senderName = getStringFromContactDBbyUserid(senderJid, 2);
            if ((senderName == null || senderName.length() == 0))
                senderName = getStringFromContactDBbyUserid(senderJid, 3);
        String alertText = String.format(App.getContext().getResources().getString(R.string.pushAlert), senderName);
        
    // Get text for display
        String groupids = note.getMsgGroup().substring(0, 32);
        String groupName = getStringFromContactDBbyUserid(groupids, 16);
        String noteText = App.textFromNote(note);
        noteText = EmojiSupport.getEmotifiedText(noteText, 24, true).toString();
        if ((groupName == null || groupName.length() == 0) && noteText.length() > 0)
            {
            if (note.getMsgGroup().length() > 32)
                alertText = noteText;
            else
                alertText = String.format("%s: %s", senderName, noteText);
            }
            groupName = null;
            if (note.getMsgGroup().length() > 32) 
            {
                groupName = getStringFromContactDBbyUserid(groupids, 2);
            }
            if (groupName != null && groupName.length() > 0 )
                alertText = groupName + "\n" + alertText;
            
        MyFirebaseMessagingService.showNotification(groupids, alertText, (int) note.getId() + 13372344);
    }
 
    @SuppressLint("SimpleDateFormat")
    private void startMessageHandler()
    {
        StanzaTypeFilter mNormalMessageFilter = new StanzaTypeFilter(Message.class);
        App.XMPPGlobals.mStanzaListener = new StanzaListener()
        {
            @Override
            public void processStanza(Stanza stanza)
            {
                Message message = (Message) stanza;
                Message.Type messageType;

                messageType = message.getType();
                if (messageType != Message.Type.normal)
                    return;

                handleIncomingMessage(message);
            }
        };

        App.XMPPGlobals.mXmppConnection.addSyncStanzaListener(App.XMPPGlobals.mStanzaListener, mNormalMessageFilter);
    }
    
    private void createRoster()
    {
        try
        {
            if (App.XMPPGlobals.mRoster == null)
                App.XMPPGlobals.mRoster = Roster.getInstanceFor(App.XMPPGlobals.mXmppConnection);

            if (!App.XMPPGlobals.mRoster.isLoaded())
            {
                App.XMPPGlobals.mRoster.reloadAndWait();
            }

            App.XMPPGlobals.mRoster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            App.XMPPGlobals.mRoster.addSubscribeListener(new SubscribeListener()
            {
                public SubscribeListener.SubscribeAnswer processSubscribe(Jid from, Presence subscribe)
                {
                    return SubscribeListener.SubscribeAnswer.ApproveAndAlsoRequestIfRequired;
                }
            });

            AbstractPresenceEventListener mPresenceListener = new AbstractPresenceEventListener()
            {
            @Override
            public void presenceSubscribed(BareJid address, Presence subscribedPresence)
            {
                String foo = "" + subscribedPresence;
            }

            @Override
            public void presenceUnsubscribed(BareJid address, Presence unsubscribedPresence)
            {
                String foo = "" + unsubscribedPresence;
            }

            @Override
            public void presenceAvailable(FullJid address, Presence availablePresence)
            {
                String foo = "" + availablePresence;
                synchronized (App.XMPPGlobals.mRosterStatusLock)
                {
                    if (mRosterStatusForJids == null)
                    {   mRosterStatusForJids = new HashMap<>();
                    }
                    {
                        String mJid = address.toString();
                        String[] mJidParts = mJid.split("@");
                        if (mJidParts.length > 0 && mJidParts[0] != null && !mJidParts[0].isEmpty())
                            mJid = mJidParts[0];
                        if (!mJid.equals(App.XMPPGlobals.getMyXmppJid()))
                        {
                            mRosterStatusForJids.put(mJid, 1);  // 1 = online
                            writeXmppMsgToLogFile("presenceAvailable: " + availablePresence);
                            sendMessagesToSendToJid(mJid);
                        }
                    }
                }
            } // end: presenceAvailable

            @Override
            public void presenceUnavailable(FullJid address, Presence presence)
            {
                String foo = "" + presence;
                synchronized (App.XMPPGlobals.mRosterStatusLock)
                {
                if (mRosterStatusForJids == null)
                {   mRosterStatusForJids = new HashMap<>();
                }
                {
                    String mJid = address.toString();
                    String[] mJidParts = mJid.split("@");
                    if (mJidParts.length > 0 && mJidParts[0] != null && !mJidParts[0].isEmpty())
                        mJid = mJidParts[0];
                    mRosterStatusForJids.put(mJid, 2);  // 2 = offline
                    writeXmppMsgToLogFile("presenceUnavailable: " + presence);
                }
                }
            } // end: presenceUnavailable
            }; 
            
            
            App.XMPPGlobals.mRoster.addPresenceEventListener(mPresenceListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            PresenceBuilder presenceBuilder = StanzaBuilder.buildPresence();
            String status = "Available " + XMPPPhonenumber.ReadPhonenumber();
            presenceBuilder.setStatus(status);
            presenceBuilder.setPriority(24);
            presenceBuilder.ofType(Presence.Type.available);
            presenceBuilder.setMode(Presence.Mode.available);
            App.XMPPGlobals.mXmppConnection.sendStanza(presenceBuilder.build());
            writeMsgStatToLogFile("createRoster: send Presence.Type.available\n");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        addContactsToRosterAndGetStatus();
    }

    private void addContactsToRosterAndGetStatus()
    {
        if (App.XMPPGlobals.mRoster == null)
            return;

        synchronized (App.XMPPGlobals.mRosterStatusLock)
        {
            try
            {
                // Clear the roster and the cached statuses
                for (RosterEntry entry : App.XMPPGlobals.mRoster.getEntries())
                    App.XMPPGlobals.mRoster.removeEntry(entry);

                if (mRosterStatusForJids != null)
                    mRosterStatusForJids.clear();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                String myJidAddr = App.XMPPGlobals.getMyXmppJid();
                List<XMPPContact> contacts = XMPPTransfer.getAllRegisteredContactsFromDB();
                for (int contactIndex = 0; contactIndex < contacts.size() && App.XMPPGlobals.mRoster != null; contactIndex++)
                {
                    XMPPContact newContact = contacts.get(contactIndex);
                    if (newContact.isGroup != 0)
                        continue;
                    if (newContact.jids == null || newContact.jids.length <= 0)
                        continue;
                    // Skip these numbers
                    if (newContact.regPhonenumber.equals("55500000000000001") || newContact.regPhonenumber.equals("55500000002"))
                        continue;
                    for (int jidIndex = 0; jidIndex < newContact.jids.length && newContact.jids[jidIndex] != null && !newContact.jids[jidIndex].isEmpty(); jidIndex++)
                    {
                        String jidAddr = newContact.jids[jidIndex];
                        String[] jidAddrParts = jidAddr.split("#");
                        if (jidAddrParts.length > 0 && jidAddrParts[0] != null && !jidAddrParts[0].isEmpty())
                            jidAddr = jidAddrParts[0];
                        if (!jidAddr.equals(myJidAddr))
                        {
                            if (!jidAddr.endsWith("@xmpp.example"))
                                jidAddr += "@xmpp.example";
                            if (App.XMPPGlobals.mRoster != null)
                                App.XMPPGlobals.mRoster.createItemAndRequestSubscription(JidCreate.bareFrom(jidAddr), newContact.normPhonenumber, null);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (App.XMPPGlobals.mRoster == null)
                return;

            if (mRosterStatusForJids == null)
                mRosterStatusForJids = new HashMap<>();

            Collection<RosterEntry> entries = App.XMPPGlobals.mRoster.getEntries();
            try
            {
                for (RosterEntry entry : entries)
                {
                    BareJid addrBare = entry.getJid();
                    Presence entryPresence = App.XMPPGlobals.mRoster.getPresence(addrBare);
                    String foo = "" + entryPresence;
                    String mJid = addrBare.toString();
                    String[] mJidParts = mJid.split("@");
                    if (mJidParts.length > 0 && mJidParts[0] != null && !mJidParts[0].isEmpty())
                        mJid = mJidParts[0];
                    // Log it
                    writeXmppMsgToLogFile("addContactsToRosterAndGetStatus: presence " + entryPresence);
                    if (entryPresence.isAvailable())
                        synchronized (App.XMPPGlobals.mRosterStatusLock)
                        {
                        mRosterStatusForJids.put(mJid, 1);
                        }
                    else if (entryPresence.getType() == Presence.Type.unavailable)
                        synchronized (App.XMPPGlobals.mRosterStatusLock)
                        {
                        mRosterStatusForJids.put(mJid, 2);
                        }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    static int getRosterStatusForJid(String bareJid)
    {
        if (mRosterStatusForJids == null)
            return 0;
        String[] jidParts = bareJid.split("@");
        if (jidParts.length > 0 && jidParts[0] != null && !jidParts[0].isEmpty())
            bareJid = jidParts[0];
        final int status;
        synchronized (App.XMPPGlobals.mRosterStatusLock)
        {
        status = (mRosterStatusForJids.containsKey(bareJid) ? mRosterStatusForJids.get(bareJid) : 0);
        }
        return status;  // 1 = available; 2 = unavailable
    }
    
    static void SendPushNotification(String jid, String noteId, String extSendText)
    {
        DataAdapter dataAdapter = null;
        DataAdapter.BotherMeNoteInfo noteInfo = null;        
        if (noteId != null)
        {
            dataAdapter = new DataAdapter();
            dataAdapter.open(false);
            noteInfo = dataAdapter.fetchBotherMeNote("ident = \"" + noteId.replace("\"", "\"\"") + "\"");
            dataAdapter.close();
            if (noteInfo == null)
                return;
        }

        String useridToGetPush, phonenumberToGetPush;
        String unregisteredPhonenumber;
        String useridSender;
        String resultStr;
        String platform;
        int osver;

        // User/platform info
        String[] jidParts = jid.split("@");
        if (jidParts.length > 0 && jidParts[0] != null && !jidParts[0].isEmpty())
            jid = jidParts[0];
        boolean isUnregisteredAddrStart = (extSendText != null && extSendText.startsWith("<unregistered>"));
        if (isUnregisteredAddrStart)
        {
            int unregisteredStart = extSendText.indexOf("<unregistered>");
            int unregisteredEnd = extSendText.indexOf("</unregistered>");
            if (unregisteredStart == -1 || unregisteredEnd == -1)
                unregisteredPhonenumber = "";
            else
            {
                unregisteredStart += "<unregistered>".length();
                unregisteredPhonenumber = extSendText.substring(unregisteredStart, unregisteredEnd);
            }
            useridToGetPush = App.XMPPGlobals.getMyXmppUserid();
            phonenumberToGetPush = XMPPPhonenumber.ReadPhonenumber();
        }
        else
        {
            useridToGetPush = getStringFromContactDBbyJid(jid, 1);
            phonenumberToGetPush = getStringFromContactDBbyUserid(useridToGetPush, 3);
            unregisteredPhonenumber = "";
        }

        if ((noteInfo != null) && noteInfo.getMsgGroup().equals(useridToGetPush))
            useridSender = App.XMPPGlobals.getMyXmppUserid();
        else if (noteInfo != null)
            useridSender = noteInfo.getMsgGroup().substring(0, 32);
        else
            useridSender = App.XMPPGlobals.getMyXmppUserid();

        if (isUnregisteredAddrStart)
        {
            platform = "";
            osver = 0;
        }
        else
        {
            platform = getStringFromContactDBbyJid(jid, 7);
            osver = getIntFromContactDBbyJid(jid, 18);
        }

        if (isUnregisteredAddrStart || platform.equals("ios") || (platform.equals("android") && osver >= 1643))
        {
            if (isUnregisteredAddrStart || osver > 1340)
                resultStr = "!" + extSendText;
            else
                resultStr = Base64.encodeToString(extSendText.getBytes(), Base64.DEFAULT);
        }
        else if (platform.equals("android"))
        {
            // Older Android versions get an empty payload
            resultStr = "";
        }
        else
        {
            return;
        }
        
        if (resultStr.length() <= 1796)
        {
            String urlString;
            if (noteId != null)
                urlString = "https://push.example/xmpp/send_push_notification_plus.php?useridreceiver=" + useridToGetPush + "&phonenumberreceiver=" + phonenumberToGetPush + "&jidreceiver=" + jid + "&useridsender=" + useridSender + "&noteid=" + noteId + "&selfieCheck=" + ((noteInfo != null && noteInfo.hasSelfieCheckSet()) ? "1" : "0") + "&alertpost=2";
            else
            {
                urlString = "https://push.example/xmpp/send_push_notification_plus.php?useridreceiver=" + useridToGetPush + "&phonenumberreceiver=" + phonenumberToGetPush + "&jidreceiver=" + jid + "&useridsender=" + useridSender + "&selfieCheck=0&alertpost=1";
                if (isUnregisteredAddrStart && !unregisteredPhonenumber.isEmpty())
                    urlString += ("&unregistered=" + unregisteredPhonenumber);
            }
            XMPPPhonenumber.SendHttpsRequest(urlString, resultStr, true);
        }
        else if (noteInfo != null)
        {
        // Too long for the push payload: send a short alert text instead
            int grpidStart = extSendText.indexOf("<grpid>");
            int grpidEnd = extSendText.indexOf("</grpid>");
            String groupid;
            if (grpidStart != -1 && grpidEnd != -1)
                groupid = extSendText.substring(grpidStart + "<grpid>".length(), grpidEnd);
            else
                groupid = null;
            String mGroupAlias = getStringFromContactDBbyUserid(groupid == null ? useridToGetPush : groupid, 16);
            String mRcptName = getMyName(false, null, null);
            String alertTitle;
            if ((mGroupAlias != null && mGroupAlias.length() != 0) || noteInfo.getText().length() <= 0)
                alertTitle = "";
            else
                alertTitle = String.format("%s: %s", mRcptName, noteInfo.isFileTransfer() ? App.getContext().getResources().getString(R.string.fileTransfer) : App.textFromNote(noteInfo));
            alertTitle = (alertTitle.length() > 74 ? (alertTitle.substring(0, Math.min(alertTitle.length(), 72)) + "..") : alertTitle);
            String urlString = "https://push.example/xmpp/send_push_notification_plus.php?useridreceiver=" + useridToGetPush + "&phonenumberreceiver=" + phonenumberToGetPush + "&jidreceiver=" + jid + "&useridsender=" + useridSender + "&noteid=" + noteId + "&selfieCheck=" + (noteInfo.hasSelfieCheckSet() ? "1" : "0") + "&alertpost=1";
            XMPPPhonenumber.SendHttpsRequest(urlString, alertTitle, true);
        }
    }
}
