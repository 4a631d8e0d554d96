/*
 * Keeps the helpdesk configuration for one account in a single process-wide instance.
 * ConfigLoadTask fetches it over XML-RPC on a background thread, passes the response to
 * applyConfig, and reports success or failure to an optional ResultCallback on the UI thread.
 * applyConfig parses every section into local variables first. It replaces the stored fields only
 * after the whole response has parsed and carries an upload URL string, so a bad response leaves
 * the previous configuration in place. needsReload uses the account key and load time recorded by
 * a successful apply to decide whether to fetch again.
 */
package org.norrilio.android.helpdesk;

import android.app.Activity;
import android.graphics.Color;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.norrilio.android.R;

public class HelpdeskConfig {
    /**
     * HelpdeskTask opens the client and turns transport errors into failed results. This subclass
     * only runs the request and reduces the outcome to a boolean for the listener.
     */
    static class ConfigLoadTask extends HelpdeskTask {
        ResultCallback listener = null;

        /**
         * The listener may be null, in which case the outcome is only visible through the base
         * class's error dialog.
         */
        public ConfigLoadTask(Activity activity, String accountKey, ResultCallback listener) {
            super(activity, accountKey);
            this.listener = listener;
        }

        @Override
        void onFailure(Activity activity, HelpdeskTask.Result result) {
            // Runs on the UI thread. The base class still shows its error dialog after this
            // returns, so the listener must not show another one.
            if (listener != null) {
                listener.onResult(false);
            }
        }

        @Override
        void onSuccess(Activity activity, HelpdeskTask.Result result) {
            if (listener != null) {
                listener.onResult(true);
            }
        }

        @Override
        HelpdeskTask.Result runRequest(Activity activity, XMLRPCClient client) throws XMLRPCException, XMLRPCFault {
            // The stage text reaches the wait dialog through onProgressUpdate, and only while that
            // dialog is still set.
            publishProgress(R.string.helpdesk_progress_stage_getconfig);
            client.setHeader("X-Parago", "parago.mobile.helpdesk.getHelpdeskConfig2");
            Object response = client.call("parago.mobile.helpdesk.getHelpdeskConfig2",
                    this.accountKey, this.deviceId);
            // The shared instance is updated from the background thread; applyConfig is
            // synchronized on that instance.
            HelpdeskConfig config = HelpdeskConfig.getInstance();
            // A false return covers a response that is not a map, a malformed section, or a
            // missing upload URL. All of these are reported as an invalid-response error.
            if (!config.applyConfig(this.accountKey, response)) {
                return new HelpdeskTask.Result(R.string.helpdesk_error_invalid_response);
            }
            return new Result();
        }
    }

    /**
     * Called on the UI thread with true after a successful apply, and with false after any
     * failure, including transport errors.
     */
    interface ResultCallback {
        void onResult(boolean success);
    }


    /**
     * One selectable value from a server list. color stays 0 unless the entry has a css_class, in
     * which case parseOptions stores the parsed color or white.
     */
    public static class Option {
        int id = 0;
        String label = "";
        int color = 0;
    }

    /**
     * Options are kept in server order and keyed by id. A later entry with a duplicate id replaces
     * the earlier value but keeps the earlier position. defaultId may be null or name an id that
     * is not in the list.
     */
    public static class OptionList {
        LinkedHashMap<Integer, Option> options = null;
        Integer defaultId = null;

        OptionList(int size) {
            options = new LinkedHashMap<Integer, Option>(size);
            defaultId = null;
        }

        public void add(Option entry) {
            options.put(entry.id, entry);
        }

        public void clear() {
            options.clear();
        }

        /**
         * Returns the option named by defaultId if it exists, otherwise the first option in
         * insertion order, and null for an empty list. For example, with ids 3, 5, 7 and defaultId
         * 9, the result is option 3.
         */
        public Option getDefault() {
            if (defaultId != null) {
                Option item = options.get(defaultId);
                if (item != null) {
                    return item;
                }
            }
            if (!options.isEmpty()) {
                Entry<Integer, Option> item = options.entrySet().iterator().next();
                return item.getValue();
            }
            return null;
        }
    }

    /**
     * department is set only when the server name ends in a parenthesised part; see parseUsers.
     */
    public static class User {
        int userId = 0;
        String name = null;
        String department = null;
    }

    /**
     * Follows the same rules as OptionList: users are keyed by id in server order, and a
     * defaultUserId that is missing from the list falls back to the first user.
     */
    public static class UserList {
        LinkedHashMap<Integer, User> users = null;
        Integer defaultUserId = null;

        UserList(int size) {
            users = new LinkedHashMap<Integer, User>(size);
        }

        public void add(User user) {
            users.put(user.userId, user);
        }

        public void clear() {
            users.clear();
        }

        public User getDefault() {
            if (defaultUserId != null) {
                User item = users.get(defaultUserId);
                if (item != null) {
                    return item;
                }
            }
            if (!users.isEmpty()) {
                Entry<Integer, User> item = users.entrySet().iterator().next();
                return item.getValue();
            }
            return null;
        }
    }

    /**
     * Per-user flags from the hduserID section. isUserAllowed treats a user as allowed when any
     * one flag is set.
     */
    public static class UserRights {
        boolean allTickets = false;
        boolean anonymous = false;
        boolean hdUser = false;

        public boolean hasAny() {
            return (this.allTickets || this.anonymous || this.hdUser);
        }
    }

    /**
     * Created lazily by getInstance and never replaced afterwards, so its state lasts as long as
     * the process.
     */
    private static HelpdeskConfig instance = null;


    /**
     * Singleton access method.
     * @return The HelpdeskConfig singleton instance.
     */
    public synchronized static HelpdeskConfig getInstance() {
        if (instance == null) {
            instance = new HelpdeskConfig();
        }
        return instance;
    }

    /**
     * applyConfig and reset install new containers here. An absent section in a response clears
     * the existing container in place instead.
     */
    OptionList priorities = null;
    OptionList statuses = null;
    OptionList types = null;
    OptionList sections = null;
    UserList users = null;
    Map<Integer, UserRights> userRights = null;
    Map<String, Boolean> allowedAttributes = null;
    /**
     * reset does not touch uploadUrl, so it keeps the last value that was applied.
     */
    String uploadUrl = null;
    /**
     * A successful applyConfig sets lastKey and loadedAt together. needsReload treats either one
     * being null as "nothing loaded".
     */
    String lastKey = null;

    Date loadedAt = null;

    /**
     * Protected constructor to enforce singleton semantics.
     */
    protected HelpdeskConfig() {
        this.reset();
    }

    /**
     * Accepts these encodings: a Boolean as is, an Integer if non-zero, and a String if non-empty
     * and not "0" (so "false" counts as true). null yields the fallback. Any other type throws
     * IllegalArgumentException, which applyConfig turns into a false return.
     */
    private Boolean toBoolean(Object value, Boolean fallback) {
        if (value == null) {
            return fallback;
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        } else if (value instanceof Integer) {
            return ((Integer) value != 0);
        } else if (value instanceof String) {
            String str = (String)value;
            return (!str.isEmpty() && !str.equals("0"));
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Turns an XML-RPC array of structs into an OptionList. A null input yields null, so
     * applyConfig can tell an absent section from an empty one. Any element that is not a struct,
     * or has a missing or wrongly typed field, throws and fails the whole response.
     */
    private OptionList parseOptions(Object list, String prefix) {

        if (list == null) {
            return null;
        }

        if (!(list instanceof Object[])) {
            throw new IllegalArgumentException();
        }

        Object[] array = (Object[])list;

        // The capacity is only a sizing hint; entries with duplicate ids make the list shorter
        // than the array.
        OptionList options = new OptionList(array.length);

        for (Object item : array) {
            if (item instanceof Map<?, ?>) {
                Map<?, ?> option = (Map<?, ?>) item;
                Option entry = new Option();

                Object value = option.get("id");
                if (value == null) {
                    throw new IllegalArgumentException();
                }

                if (value instanceof String) {
                    // A non-numeric string throws NumberFormatException, a subclass of
                    // IllegalArgumentException, which applyConfig catches.
                    entry.id = Integer.parseInt((String) value);
                } else if (value instanceof Integer) {
                    entry.id = (Integer) value;
                } else {
                    throw new IllegalArgumentException();
                }

                value = option.get("label");
                if (value == null) {
                    // A missing label falls back to the prefix plus the id; for example, prefix
                    // "Status" with id 4 gives "Status 4".
                    value = prefix + " " + Integer.valueOf(entry.id).toString();
                }

                if (value instanceof String) {
                    entry.label = (String)value;
                } else {
                    throw new IllegalArgumentException();
                }

                value = option.get("css_class");
                if (value instanceof String) {
                    // Color.parseColor throws IllegalArgumentException for text it cannot read.
                    // Both that case and an empty string become white instead of failing the
                    // response.
                    try {
                        String color = (String) value;
                        if (!color.isEmpty()) {
                            entry.color = Color.parseColor(color);
                        } else {
                            entry.color = Color.WHITE;
                        }
                    } catch (IllegalArgumentException e) {
                        entry.color = Color.WHITE;
                    }
                } else if (value != null) {
                    throw new IllegalArgumentException();
                }

                // Only the type of isDeleted is checked. A type other than String, Integer or
                // Boolean fails the parse, and a non-numeric String throws from isNonZero.
                value = option.get("isDeleted");
                //FIXME: use the isDeleted state somehow
                if (value instanceof String) {
                    boolean deleted = HelpdeskUtil.isNonZero((String)value);
                } else if (value instanceof Integer) {
                    boolean deleted = ((Integer) value != 0);
                } else if (value instanceof Boolean) {
                    boolean deleted = ((Boolean) value);
                } else if (value != null) {
                    throw new IllegalArgumentException();
                }

                options.add(entry);
            } else {
                throw new IllegalArgumentException();
            }
        }

        return options;
    }

    /**
     * null stays null, so a missing default id leaves defaultId null and getDefault falls back to
     * the first entry.
     */
    private Integer toInteger(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof String) {
            return Integer.parseInt((String)v);
        } else if (v instanceof Integer) {
            return (Integer) v;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Users arrive as a struct mapping id strings to display names. null yields null, like
     * parseOptions. An empty array is also accepted and yields an empty list; any other array or
     * type throws.
     */
    private UserList parseUsers(Object list) {
        if (list == null) {
            return null;
        }

        Map<?, ?> userNames = null;
        if (list instanceof Map<?, ?>) {
            userNames = (Map<?, ?>) list;

        } else if ((list instanceof Object[]) && ((Object[])list).length == 0) {
            userNames = null;

        } else {
            throw new IllegalArgumentException();
        }

        if (userNames == null) {
            return new UserList(0);
        }

        UserList users = new UserList(userNames.size());
        for (Entry<?, ?> item : userNames.entrySet()) {
            if (!(item.getValue() instanceof String)) {
                throw new IllegalArgumentException();
            }
            User user = new User();
            // A key that is not a String throws ClassCastException, and a non-numeric key throws
            // NumberFormatException; applyConfig catches both.
            user.userId = Integer.parseInt((String)item.getKey());
            user.name = ((String)item.getValue()).trim();
            // Splits off a trailing parenthesised department: "Night Shift (Support)" becomes name
            // "Night Shift" and department "Support". Because pos must be greater than 0, a name
            // such as "(Support)" that starts with the bracket is kept whole.
            if (user.name.endsWith(")")) {
                int pos = user.name.lastIndexOf('(');
                if (pos > 0) {
                    user.department = user.name.substring(pos + 1, user.name.length() - 1);
                    user.name = user.name.substring(0, pos).trim();
                }
            }

            // A name that is empty after trimming falls back to "User " plus the id, e.g. "User
            // 12".
            if (user.name.isEmpty()) {
                user.name = "User " + user.userId;
            }

            users.add(user);
        }

        return users;
    }

    /**
     * Installs new empty containers instead of clearing the old ones, so lists obtained earlier
     * keep their contents. Clearing lastKey and loadedAt makes needsReload return true.
     */
    public void reset() {
        priorities = new OptionList(0);
        statuses = new OptionList(0);
        types = new OptionList(0);
        sections = new OptionList(0);
        users = new UserList(0);
        userRights = new HashMap<Integer, UserRights>();
        allowedAttributes = new HashMap<String, Boolean>();
        lastKey = null;
        loadedAt = null;
    }

    /**
     * Refuses a null id, and an id that has no entry in the hduserID rights.
     */
    public synchronized boolean isUserAllowed(Integer userId) {
        if (userId == null) {
            return false;
        }
        UserRights rights = userRights.get(userId);
        if (rights == null) {
            return false;
        }

        return rights.hasAny();
    }


    /**
     * Returns true if nothing has been loaded, or if the key differs from the loaded one. In the
     * second case it also resets the stored configuration, so another account's data is not used.
     * Otherwise it returns true only once the last load is more than 600000 ms old.
     */
    public synchronized boolean needsReload(String key) {
        if (lastKey == null || loadedAt == null) {
            return true;
        }

        if (!lastKey.equals(key)) {
            // key changed
            this.reset();
            return true;
        }

        Date now = new Date();
        // The comparison is strict: with loadedAt at T, the result is false at exactly T + 600000
        // ms and true one millisecond later.
        return ((loadedAt.getTime() + 10 * 60000) < now.getTime()); // 10 minutes
    }

    @SuppressWarnings("unchecked")
    public synchronized boolean applyConfig(String key, Object response) {
        if (!(response instanceof Map)) {
            return false;
        }

        try {
            Map<String, Object> config = (Map<String, Object>)response;

            // Each section may be absent and then yields null. At commit time, null means "clear
            // the stored list", not "keep the old one".
            OptionList priorities = parseOptions(config.get("priority"), "Priority");
            OptionList statuses = parseOptions(config.get("status"), "Status");
            OptionList types = parseOptions(config.get("type"), "Type");
            OptionList sections = parseOptions(config.get("section"), "Section");

            Object value = config.get("hdconf");
            if (value != null) {
                if (!(value instanceof Map<?, ?>)) {
                    return false;
                }
                Map<?, ?> hdconf = (Map<?, ?>)value;
                // Default ids are attached only to lists present in this response. Note that the
                // types and sections keys use the plural form.
                if (priorities != null) {
                    priorities.defaultId = toInteger(hdconf.get("priority_default"));
                }
                if (statuses != null) {
                    statuses.defaultId = toInteger(hdconf.get("status_default"));
                }
                if (types != null) {
                    types.defaultId = toInteger(hdconf.get("types_default"));
                }
                if (sections != null) {
                    sections.defaultId = toInteger(hdconf.get("sections_default"));
                }
            }

            UserList users = parseUsers(config.get("users"));

            value = config.get("hdanonymous");
            if (value != null) {
                if (!(value instanceof Map<?, ?>)) {
                    return false;
                }
                // The default user is ignored when the response has no users section, because
                // users is null then.
                Object defaultUserId = ((Map<String, Object>)value).get("defaultuser");
                if (defaultUserId != null && users != null) {
                    users.defaultUserId = toInteger(defaultUserId);
                }
            }

            Map<String, Boolean> allowedAttributes = null;
            // Arrives either as an array or as a struct. In both cases each string value becomes a
            // key mapped to false, and a struct's own keys are ignored. Null array items are
            // skipped, but a null struct value fails the parse.
            value = config.get("allowed_attributes");
            if (value != null) {

                if (value instanceof Object[]) {
                    Object[] array = (Object[])value;
                    allowedAttributes = new HashMap<String, Boolean>(array.length);

                    for (Object item : array) {
                        if (item != null) {
                            if (!(item instanceof String)) {
                                return false;
                            }
                            allowedAttributes.put((String)item, false);
                        }
                    }
                } else if (value instanceof Map<?, ?>) {
                    Map<String, ?> attributeMap = (Map<String, ?>)value;
                    allowedAttributes = new HashMap<String, Boolean>(attributeMap.size());

                    for (Object item : attributeMap.values()) {
                        if (!(item instanceof String)) {
                            return false;
                        }
                        allowedAttributes.put((String)item, false);
                    }
                } else {
                    return false;
                }
            }

            Map<Integer, UserRights> userRights = null;
            // Maps user-id strings to rights structs. An entry whose key is not a number is
            // skipped, while a value that is not a struct fails the whole parse.
            value = config.get("hduserID");
            if (value != null) {
                if (!(value instanceof Map<?, ?>)) {
                    return false;
                }
                Map<String, ?> rightsMap = (Map<String, ?>)value;

                userRights = new HashMap<Integer, UserRights>(rightsMap.size());

                for (Entry<String, ?> item : rightsMap.entrySet()) {
                    int id;
                    try {
                        id = Integer.parseInt(item.getKey());
                    } catch (NumberFormatException pe) {
                        continue;
                    }

                    if (!(item.getValue() instanceof Map<?, ?>)) {
                        return false;
                    }

                    Map<?, ?> props = (Map<?, ?>)item.getValue();

                    UserRights rights = new UserRights();

                    // An unsupported type for Sendalert, or for any of the three flags below,
                    // makes toBoolean throw and fails the whole parse.
                    toBoolean(props.get("Sendalert"), false);
                    rights.allTickets = toBoolean(props.get("alltickets_all"), false);
                    rights.anonymous = toBoolean(props.get("anonymuous_user"), false);
                    rights.hdUser = toBoolean(props.get("hd_user"), false);

                    userRights.put(id, rights);
                }
            }

            // The upload URL decides whether anything is stored. Without a String HdUploadUrl, the
            // method returns false and keeps the old state, even if every other section parsed.
            value = config.get("HdUploadUrl");
            if (value instanceof String) {
                String uploadUrl = (String)value;

                // An absent section clears the existing container in place, so a reference
                // obtained earlier also becomes empty.
                if (priorities != null) {
                    this.priorities = priorities;
                } else {
                    this.priorities.clear();
                }
                if (statuses != null) {
                    this.statuses = statuses;
                } else {
                    this.statuses.clear();
                }
                if (types != null) {
                    this.types = types;
                } else {
                    this.types.clear();
                }
                if (sections != null) {
                    this.sections = sections;
                } else {
                    this.sections.clear();
                }
                if (users != null) {
                    this.users = users;
                } else {
                    this.users.clear();
                }
                if (userRights != null) {
                    this.userRights = userRights;
                } else {
                    this.userRights.clear();
                }
                if (allowedAttributes != null) {
                    this.allowedAttributes = allowedAttributes;
                } else {
                    this.allowedAttributes.clear();
                }

                this.uploadUrl = uploadUrl;
                // The key and time are recorded last. needsReload then returns false for this key
                // for the next 600000 ms.
                this.lastKey = key;
                this.loadedAt = new Date();

                return true;
            }
        } catch (IllegalArgumentException e) {
            // fall through to error return
        } catch (ClassCastException e) {
            // fall through to error return
        }

        return false;
    }
}
