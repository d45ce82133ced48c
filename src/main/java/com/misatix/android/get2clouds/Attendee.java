package com.misatix.android.get2clouds;

/**
 * One attendee of an ICalendarEvent: the user id and the iCalendar PARTSTAT ("ACCEPTED",
 * "DECLINED", ...), which stays null until the attendee has answered.
 */
public class Attendee
{
	public String userid;
	public String status;
}
