/*
 * Models a calendar invitation exchanged as iCalendar-style text in chat notes, with its attendees
 * and their participation status. An event is built with initNew for a new invitation or parsed
 * with initFromText, and toText writes it back as a METHOD:REQUEST block. Parsing a METHOD:REPLY
 * also merges the reply's attendee status into the matching stored request and rewrites that note.
 * setMyAttendStatus stores the local user's answer in the note and creates and sends a reply note
 * to the organizer. Both directions share one UTC timestamp pattern and the same property names.
 */
package com.misatix.android.get2clouds;

import android.database.Cursor;
import android.location.Location;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ICalendarEvent {
    /**
     * Identifier that ties a request to its replies; initFromText looks up stored requests by this
     * value.
     */
    public String UID;
    public int sequence;// update counter of the event

    public String creator;
    /**
     * Stays null after initFromText when the text has no ATTENDEE lines.
     */
    public ArrayList<Attendee> attendees;

    public String name, eventDescription;

    public Date startDate, endDate;
    public String location;
    /**
     * Parsed from a GEO line as latitude then longitude; toText writes it with six decimals.
     */
    public Location locationCoords;

    // initialize new empty ICalEvent
    public ICalendarEvent initNew(String userid) {
        // A 12-character random string plus a fixed domain suffix, so each new event gets its own
        // UID.
        UID = String.format("%s@examplecorp.example", XMPPPhonenumber.getRandomString(12));
        sequence = 0;// 0=new event
        // The local user is the organizer and is added first with status ACCEPTED. Every other
        // attendee starts with a null status, so toText writes them without PARTSTAT.
        creator = App.XMPPGlobals.getMyXmppUserid();
        attendees = new ArrayList<>();
        Attendee attendee = new Attendee();
        attendee.userid = creator;
        attendee.status = "ACCEPTED";
        attendees.add(attendee);

        // if it's a group chat we add all group members to attendees
        if (XMPPTransfer.getBoolFromContactDBbyUserid(userid, 19)) {
            XMPPTransfer XMPPTransferobj = new XMPPTransfer(false);
            XMPPTransfer.GroupMember[] groupMembers = XMPPTransferobj.getChatGroupUsers(userid);
            for (XMPPTransfer.GroupMember groupMember : groupMembers) {
                Attendee a = new Attendee();
                a.userid = groupMember.userid;
                attendees.add(a);
            }
            // not group chat we add the other user
        } else {
            Attendee a = new Attendee();
            a.userid = userid;
            attendees.add(a);
        }

        // Name, description, dates and location are reset to null, so a reused instance carries no
        // old values. The method returns this so the caller can chain setters.
        name = null;
        eventDescription = null;

        startDate = null;
        endDate = null;

        location = null;
        locationCoords = null;

        return this;
    }

    // initialize ICalEvent from given text
    public static ICalendarEvent initFromText(String event)
    {
        // split event into single lines
        List<String> eventLines = Arrays.asList(event.split("\n"));

        ICalendarEvent iCalEvent = new ICalendarEvent();

        // Dates are read as UTC in the basic form with a literal T and Z, matching the pattern
        // toText writes.
        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));

        String _UID = null;
        String _Value = null;
        // _State drives a small parser. 0 becomes 1 on BEGIN:VCALENDAR. 1 becomes 2 on
        // METHOD:REQUEST or 4 on METHOD:REPLY. 2 or 4 then step to 3 or 5 on BEGIN:VEVENT. Fields
        // are read only in state 3 (request) or 5 (reply). Text without a METHOD line therefore
        // yields an event with every field unset.
        int _State = 0;
        int _i = 0;
        while (_i < eventLines.size()) {
            String _Line = eventLines.get(_i);
            if (_Line == null) {
                _i++;
                continue;
            }
            if (_State == 0 && _Line.startsWith("BEGIN:VCALENDAR")) {
                _State = 1;
                _i++;
                continue;
            }
            if (_State == 1 && _Line.startsWith("METHOD:REQUEST")) {
                _State = 2;
                _i++;
                continue;
            }
            if (_State == 1 && _Line.startsWith("METHOD:REPLY")) {
                _State = 4;
                _i++;
                continue;
            }
            if (_State == 2 || _State == 4) {
                if (_Line.startsWith("BEGIN:VEVENT")) {
                    _State++;
                    _i++;
                    continue;
                }
            }
            // This check runs in every state, so parsing stops at the first END:VEVENT and later
            // lines or a second VEVENT are never read.
            if (_Line.startsWith("END:VEVENT"))
                break;

            if (_State == 3) {
                int _s = _Line.indexOf(":");
                // Splits at the first colon, so values may contain colons. Lines with no colon, or
                // with the colon first, are skipped.
                if (_s > 0) {
                    _UID = _Line.substring(0, _s);
                    _Value = _Line.substring(_s + 1);

                    if (_UID.equals("UID")) {
                        iCalEvent.UID = _Value;
                    }
                    else if (_UID.equals("ORGANIZER")) {
                        iCalEvent.creator = _Value;
                    }
                    else if (_UID.startsWith("ATTENDEE")) {
                        Attendee attendee = new Attendee();
                        attendee.userid = _Value;
                        // Parameters follow the property name after semicolons. For
                        // ATTENDEE;PARTSTAT=DECLINED:bob the status is the text after the
                        // 9-character PARTSTAT= prefix, DECLINED.
                        for(String UIDPart : _UID.split(";")) {
                            if (UIDPart.startsWith("PARTSTAT=")) {
                                attendee.status = UIDPart.substring(9);
                            }
                        }
                        if (iCalEvent.attendees == null) {
                            iCalEvent.attendees = new ArrayList<>();
                        }
                        iCalEvent.attendees.add(attendee);
                    }
                    else if (_UID.equals("DESCRIPTION")) {
                        // Reverses the escaping in toText, turning each literal backslash-n back
                        // into a newline.
                        iCalEvent.eventDescription = _Value.replace("\\n", "\n");
                    }
                    else if (_UID.equals("SUMMARY")) {
                        iCalEvent.name = _Value;
                    }
                    else if (_UID.equals("DTSTART")) {
                        // A date that does not match the pattern is ignored and its field stays
                        // null.
                        try {
                            iCalEvent.startDate = df.parse(_Value);
                        }
                        catch (ParseException ex) {
                        }
                    }
                    else if (_UID.equals("DTEND")) {
                        try {
                            iCalEvent.endDate = df.parse(_Value);
                        }
                        catch (ParseException ex) {
                        }
                    }
                    else if (_UID.equals("LOCATION")) {
                        iCalEvent.location = _Value;
                    }
                    else if (_UID.equals("GEO")) {  // GEO:latitude;longitude
                        // The value is split on the semicolon, and any comma inside a part is read
                        // as a decimal point. For example, 48,1;11,5 gives 48.1 and 11.5. Values
                        // with any other number of parts leave locationCoords null.
                        List<String> coords = Arrays.asList(_Value.split(";"));
                        if(coords.size() == 2) {
                            iCalEvent.locationCoords = new Location("me");
                            iCalEvent.locationCoords.setLatitude(Double.parseDouble(coords.get(0).replace(',','.')));
                            iCalEvent.locationCoords.setLongitude(Double.parseDouble(coords.get(1).replace(',','.')));
                        }
                    }
                    else if (_UID.equals("SEQUENCE")) {
                        iCalEvent.sequence = Integer.parseInt(_Value);
                    }
                }
            }

            else if (_State == 5) {
                int _s = _Line.indexOf(":");
                if (_s > 0) {
                    _UID = _Line.substring(0, _s);
                    _Value = _Line.substring(_s + 1);

                    if (_UID.equals("UID")) {
                        iCalEvent.UID = _Value;
                    }
                    else if (_UID.equals("ORGANIZER")) {
                        iCalEvent.creator = _Value;
                    }
                    else if (_UID.startsWith("ATTENDEE")) {
                        Attendee attendee = new Attendee();
                        attendee.userid = _Value;
                        for(String UIDPart : _UID.split(";")) {
                            if (UIDPart.startsWith("PARTSTAT=")) {
                                attendee.status = UIDPart.substring(9);
                            }
                        }
                        if (iCalEvent.attendees == null) {
                            iCalEvent.attendees = new ArrayList<>();
                        }
                        iCalEvent.attendees.add(attendee);
                    }
                    else if (_UID.equals("SEQUENCE")) {
                        iCalEvent.sequence = Integer.parseInt(_Value);
                    }
                }
            }

            _i++;
        }
        
        // reply to event to update current event
        if (event.contains("METHOD:REPLY") && iCalEvent.UID != null) {
            DataAdapter mDbHelper = new DataAdapter();
            mDbHelper.open(false);
            // escape quotes for the SQL where clause
            String _creatorSql = iCalEvent.creator == null ? null : iCalEvent.creator.replace("'", "''");
            String _uidSql = iCalEvent.UID.replace("'", "''");
            // fetch notebmns with the sent UID (which is saved in iCalEvent.UID)
            Cursor _Cur = mDbHelper.fetchAllBotherMeNotesWhere(String.format("%s = '%s' AND %s LIKE '%%METHOD:REQUEST%%UID:%s%%'", "msgFrom", _creatorSql, "text", _uidSql));
            // Only the last row of the result is merged.
            if(_Cur.moveToLast()) {
                DataAdapter.BotherMeNoteInfo _bmninfo = DataAdapter.createBotherMeNoteInfoFromCursor(_Cur);
                String _text = _bmninfo.getText();
                // The stored request is parsed with this same method, and the reply's status is
                // then applied to it.
                ICalendarEvent existingEvent = ICalendarEvent.initFromText(_text);

                if (existingEvent.updateEventWithReply(iCalEvent)) {
                    // increment sequence in original event if we made any changes to event
                    if (existingEvent.creator.equals(App.XMPPGlobals.getMyXmppUserid())) {
                        existingEvent.sequence++;
                    }

                    // toText always writes a METHOD:REQUEST block, so the stored note stays a
                    // request that later lookups can find.
                    _bmninfo.setText(existingEvent.toText());
                    mDbHelper.updateBotherMeNote(_bmninfo);
                }
            }
            _Cur.close();
            mDbHelper.close();
        }

        return iCalEvent;
    }

    // converts event to plain text
    public String toText() {
        // Output always begins as a request with a fixed PRODID, whatever METHOD the event was
        // parsed from.
        String text = String.format("BEGIN:VCALENDAR\nMETHOD:REQUEST\nPRODID:%s\nVERSION:2.0\nBEGIN:VEVENT\n", "-//Example Corp//get2Clouds//EN");
        text += String.format("UID:%s\nORGANIZER:%s\n", UID, creator);

        for (Attendee attendee : attendees) {
            if (attendee.status != null) {
                text += String.format("ATTENDEE;PARTSTAT=%s:%s\n", attendee.status, attendee.userid);
            } else {
                text += String.format("ATTENDEE:%s\n", attendee.userid);
            }
        }

        if (name != null) {
            text += String.format("SUMMARY:%s\n", name);
        }
        if (eventDescription != null) {
            // Carriage returns are dropped and newlines become a literal backslash-n, so the
            // description fits on one line and initFromText can restore it.
            text += String.format("DESCRIPTION:%s\n", eventDescription.replace("\r", "").replace("\n", "\\n"));
        }

        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));

        if (startDate != null) {
            text += String.format("DTSTART:%s\n", df.format(startDate));
        }
        if (endDate != null) {
            text += String.format("DTEND:%s\n", df.format(endDate));
        }

        if (location != null) {
            text += String.format("LOCATION:%s\n", location);
        }
        if (locationCoords != null)
        {
            // Locale.US forces a dot as the decimal separator, so the output does not depend on
            // the device locale.
            text += String.format(Locale.US, "GEO:%.6f;%.6f\n", locationCoords.getLatitude(), locationCoords.getLongitude());
        }

        text += String.format("SEQUENCE:%d\nEND:VEVENT\nEND:VCALENDAR\n", sequence);

        return text;
    }

    // get status of current user or null
    public String getMyAttendStatus()
    {
        // Returns the status of the first attendee whose userid equals the local user. Null means
        // either the user is not listed or their entry has no status.
        for(Attendee attendee : attendees)
            if(attendee.userid.equals(App.XMPPGlobals.getMyXmppUserid()))
                return attendee.status;
        return null;
    }

    // set my user status as attendee in event and send a reply
    public void setMyAttendStatus(String status, long bmnId) {
        // Only the first attendee entry for the local user is updated and answered; the loop
        // breaks after it.
        for(Attendee attendee : attendees) {
            if (attendee.userid.equals(App.XMPPGlobals.getMyXmppUserid())) {
                attendee.status = status;

                DataAdapter mDbHelper1 = new DataAdapter();
                mDbHelper1.open(false);
                // fetch notebmn to update text
                DataAdapter.BotherMeNoteInfo bmni = mDbHelper1.fetchBotherMeNote(bmnId);

                // update bmn
                bmni.setText(toText());
                mDbHelper1.updateBotherMeNote(bmni);

                // update event to use as reply text
                String _text = String.format("BEGIN:VCALENDAR\nMETHOD:REPLY\nPRODID:%s\nVERSION:2.0\nBEGIN:VEVENT\n", "-//Example Corp//get2Clouds//EN");
                _text += String.format("UID:%s\nORGANIZER:%s\n", UID, creator);
                _text += String.format("ATTENDEE;PARTSTAT=%s:%s\n", status, attendee.userid);
                _text += String.format("SEQUENCE:%d\nEND:VEVENT\nEND:VCALENDAR\n", sequence);

                // The reply note's end time is seven days from now.
                Calendar end = Calendar.getInstance();
                end.add(Calendar.DAY_OF_YEAR, 7);

                // create new BMN for reply
                DataAdapter.BotherMeNoteInfo _bmninfo = new DataAdapter.BotherMeNoteInfo(
                        128,
                        System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L,
                        end.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L,
                        -1);
                // The reply note stays in the same message group as the request and is addressed
                // to the organizer.
                _bmninfo.setMsgGroup(bmni.getMsgGroup());
                _bmninfo.setMsgTo(creator);
                _bmninfo.setText(_text);
                _bmninfo.setBugMeMode(2);
                _bmninfo.setSelfieCheck(false);
                _bmninfo.setSentTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L);
                _bmninfo.setSendState(4);
                mDbHelper1.createBotherMeNote(_bmninfo);
                mDbHelper1.close();

                // send reply to (group)chat
                XMPPTransfer XMPPTransferobj = new XMPPTransfer(false);
                // A group value longer than 32 characters is sent as a group note to its first 32
                // characters, with the organizer as the only listed member. Otherwise the note
                // goes straight to the organizer.
                if(bmni.getMsgGroup().length() > 32) {
                    String[] groupMembers = new String[1];
                    groupMembers[0] = creator;
                    XMPPTransferobj.SendGroupNote(
                            _bmninfo,
                            bmni.getMsgGroup().substring(0, 32),
                            groupMembers);
                }
                else {
                    XMPPTransferobj.SendGroupNote(
                            _bmninfo,
                            creator,
                            null);
                }

                break;
            }
        }
    }

    // update existing event with reply
    public boolean updateEventWithReply(ICalendarEvent otherEvent) {
        // Only the reply's first attendee is applied. Their status here changes when it is missing
        // or different, and only if the reply's sequence is not newer than this event's. For
        // example, with a stored sequence of 2, a reply at 2 is applied and a reply at 3 is
        // ignored.
        for (Attendee attendee : attendees) {
            if (attendee.userid.equals(otherEvent.attendees.get(0).userid)) {
                if (attendee.status == null ||
                        !attendee.status.equals(otherEvent.attendees.get(0).status)) {
                    if (otherEvent.sequence <= sequence) {
                        attendee.status = otherEvent.attendees.get(0).status;
                        return true;
                    }
                }
            }
        }
        // False means nothing changed, so the caller does not rewrite the stored note.
        return false;
    }
}
