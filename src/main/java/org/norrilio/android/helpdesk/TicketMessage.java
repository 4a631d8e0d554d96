/*
 * Holds one help-desk message and builds it from a loosely typed map, such as a parsed JSON
 * object. parse reads the keys one at a time into a fresh instance, checks each value against the
 * types it allows, and returns null as soon as any key fails. The timestamp accepts a d/m/y h:m:s
 * string, a count of seconds given as a string or an Integer, or a Date, and all of these end up
 * as a Date. user_id is read before user_name, because the user name can be derived from the id.
 * The getters expose the parsed fields, and coalesce and nonEmptyOr are standalone string helpers.
 */
package org.norrilio.android.helpdesk;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TicketMessage implements Serializable {
    private int ticketId = 0;
    private String message = null;
    private Date timestamp = null;
    private String userId = null;
    private String userName = null;
    private String email = null;

    /**
     * The pattern matches the whole string, allows spaces at either end and between date and time,
     * and captures day, month, year, hour, minute and second in that order.
     */
    private static Pattern timestampPattern = Pattern
            .compile("^ *(\\d+)/(\\d+)/(\\d+) *(\\d+):(\\d+):(\\d+) *$");

    public TicketMessage() {
        // reset sets the same values as the field initializers, so a new instance and a reset one
        // are indistinguishable.
        reset();
    }

    /**
     * Returns every field to its empty value: a zero id and null for the rest.
     */
    public void reset() {
        ticketId = 0;
        message = null;
        timestamp = null;
        userId = null;
        userName = null;
        email = null;
    }

    /**
     * Falls back only on null. An empty str1 is returned as is.
     */
    public static String coalesce(String str1, String str2) {
        return (str1 != null ? str1 : str2);
    }

    /**
     * Unlike coalesce, this also falls back when str1 is empty.
     */
    public static String nonEmptyOr(String str1, String str2) {
        return (str1 != null && !str1.isEmpty() ? str1 : str2);
    }

    /**
     * Returns null, not a partial ticket, when the input is not a Map, when ticket_id is missing,
     * when a present key has an unexpected type, or when a number fails to parse.
     */
    public static TicketMessage parse(Object incomingObj) {
        // Make sure we get some "JSON-like object"
        if (!(incomingObj instanceof Map)) {
            // A null input also lands here, because instanceof is false for null.
            return null;
        }

        // The catch block turns a failed Integer.parseInt or Long.parseLong in any block below
        // into a null result. No partially filled ticket ever escapes.
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> jsonLikeObject = (Map<String, Object>) incomingObj;
            // Fields are written only to this new instance. Any early return of null discards it.
            TicketMessage newTicket = new TicketMessage();

            {
                Object valueObject = jsonLikeObject.get("ticket_id");
                int value;

                // ticket_id is the only required key. A String must parse as an int ("42" gives
                // 42). Other number types such as Long reject the ticket.
                if (valueObject == null) {
                    return null;
                }
                if (valueObject instanceof String) {
                    // The whole string must be a plain integer. "42" gives 42, while " 42" or
                    // "42.0" throws NumberFormatException, and parse returns null.
                    value = Integer.parseInt((String) valueObject);
                } else if (valueObject instanceof Integer) {
                    value = (Integer) valueObject;
                } else {
                    return null;
                }

                newTicket.ticketId = value;
            }

            {
                Object valueObject = jsonLikeObject.get("ticketnumber");
                String number = "Ticket  " + newTicket.ticketId;

                // The same rule applies to every optional key below: a missing key keeps the
                // default, and a present value that is not a String makes parse return null.
                if (valueObject instanceof String) {
                    number = (String) valueObject;
                } else if (valueObject != null) {
                    return null;
                }
            }

            {
                Object valueObject = jsonLikeObject.get("subject");
                String subject = "";

                if (valueObject instanceof String) {
                    subject = (String) valueObject;
                } else if (valueObject != null) {
                    return null;
                }
            }

            {
                Object valueObject = jsonLikeObject.get("message");
                String value = null;

                if (valueObject instanceof String) {
                    value = (String) valueObject;
                } else if (valueObject != null) {
                    return null;
                }

                // message stays null when the key is absent.
                newTicket.message = value;
            }

            {
                Object valueObject = jsonLikeObject.get("message_timestamp");
                Date value = null;

                if (valueObject instanceof String) {
                    // matches() needs the whole string to fit, so trailing text after the seconds
                    // sends the value to the seconds-count branch.
                    Matcher matcher = timestampPattern
                            .matcher((String) valueObject);

                    // A string that does not fit the d/m/y form must be a whole count of seconds,
                    // so "90" gives 90000 ms after the epoch; anything else throws
                    // NumberFormatException, which makes parse return null.
                    if (!matcher.matches()) {
                        // UNIX timestamp in seconds.
                        long number = Long.parseLong((String) valueObject);
                        value = new Date(1000 * number);
                    } else {
                        // d/m/y h:m:s timestamp.
                        int year = Integer.parseInt(matcher.group(3));
                        // Two-digit years are read as 2000-2099, so "5/3/21 8:00:00" is the year
                        // 2021. Three- and four-digit years are kept as they are.
                        if (year < 100) {
                            year += 2000;
                        }

                        // Month is zero-based in Calendar, hence the -1. The calendar uses the
                        // default time zone and is lenient, so a month of 13 rolls into the next
                        // year instead of failing.
                        Calendar date = new GregorianCalendar();
                        // Groups come in the order day, month, year, hour, minute, second. For
                        // example, "5/3/21 8:07:09" sets 2021, month index 2 (March), day 5,
                        // 08:07:09 local time.
                        date.set(year,
                                Integer.parseInt(matcher.group(2)) - 1,
                                Integer.parseInt(matcher.group(1)),
                                Integer.parseInt(matcher.group(4)),
                                Integer.parseInt(matcher.group(5)),
                                Integer.parseInt(matcher.group(6)));
                        // A new GregorianCalendar starts at the current instant, and the
                        // six-argument set leaves its milliseconds untouched. Without this line,
                        // two parses of the same text could give different Dates.
                        date.set(Calendar.MILLISECOND, 0);
                        value = date.getTime();
                    }
                } else {
                    // An Integer is also taken as seconds. The 1000L forces long arithmetic:
                    // 3,000,000 s is 3,000,000,000 ms, which is past the int limit.
                    if (valueObject instanceof Integer) {
                        valueObject = new Date(1000L * (Integer) valueObject);
                    }

                    // A Date value is used as given. An absent or null key leaves the timestamp
                    // null.
                    if (valueObject instanceof Date) {
                        value = (Date) valueObject;
                    } else if (valueObject != null) {
                        // Only an Integer was turned into a Date above. A Long, a Double or any
                        // other type reaches this line and rejects the ticket.
                        return null;
                    }
                }

                newTicket.timestamp = value;
            }

            {
                Object valueObject = jsonLikeObject.get("from");
                String value = "Unknown";

                if (valueObject instanceof String) {
                    value = (String) valueObject;
                } else if (valueObject != null) {
                    return null;
                }
            }

            {
                Object valueObject = jsonLikeObject.get("user_id");
                String value = null;

                if (valueObject instanceof String) {
                    value = (String) valueObject;
                } else if (valueObject != null) {
                    return null;
                }

                // user_id is stored before user_name is read, because the user_name block uses it
                // as a fallback.
                newTicket.userId = value;
            }

            {
                Object valueObject = jsonLikeObject.get("user_name");
                String value = null;

                // When user_name is absent but user_id is present, the name defaults to "User "
                // plus the id, for example "User 17". With neither present, userName stays null.
                if (valueObject == null && newTicket.userId != null) {
                    valueObject = "User " + newTicket.userId;
                }

                if (valueObject instanceof String) {
                    value = (String) valueObject;
                } else if (valueObject != null) {
                    return null;
                }

                // userName is a String from the map, the "User " default, or null when both keys
                // are missing.
                newTicket.userName = value;
            }

            {
                Object valueObject = jsonLikeObject.get("email");
                String value = null;

                if (valueObject instanceof String) {
                    value = (String) valueObject;
                } else if (valueObject != null) {
                    return null;
                }

                newTicket.email = value;
            }

            // Reached only when every key either was missing or had an accepted type and format.
            return newTicket;
        } catch (NumberFormatException | ClassCastException exc) {
            return null;
        }
    }

    public Date getTimestamp() {
        // Null when message_timestamp was missing or null in the parsed map.
        return timestamp;
    }

    public String getEmail() {
        return email;
    }

    public String getUserName() {
        return userName;
    }

    public String getMessage() {
        return message;
    }
}
