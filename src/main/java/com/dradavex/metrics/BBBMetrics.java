/*
 * Collects named analytics events in memory, writes them to an SQLite table on a background
 * thread, and posts them to a server in JSON batches, backing off between retries. init must run
 * first: it stores the application context, creates the database helper and starts the worker.
 * logEvent may be called before that, but queued events are only written and sent once the worker
 * runs. Each logged event is stored as a JSON string holding the default key/value pairs plus its
 * own data. The pending queue is shared between calling threads and the worker under the queue's
 * own lock. About once a second the worker moves up to 20 queued events into the database and,
 * once the send time has passed, posts up to 25 stored rows, deleting them only after a successful
 * send.
 */
package com.dradavex.metrics;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton: every public entry point is static and reaches the one instance through
 * getInstance.
 */
public class BBBMetrics {

    protected final static String   APP_TAG                 = "BBBMetrics";

    /**
     * Base delay in milliseconds between send attempts, before back-off and jitter are applied.
     */
    private final static long       SEND_INTERVAL           = 30000;
    /**
     * Milliseconds stopMetrics waits for the worker thread to end before dropping its references.
     */
    private final static int        SHUTDOWN_TIMEOUT        = 2000;

    private final static int        MAX_EVENTS_TO_BUFFER     = 200;     // Maximum number of events to keep queued (in memory)
    private final static int        MAX_EVENTS_TO_WRITE      = 20;      // Number of events from queue to add to DB in each run
    private final static int        MAX_EVENTS_TO_SEND       = 25;      // Maximum number of events to send in each HTTP request

    // Singular instance
    private static BBBMetrics       _metrics;
    
    private String                  _game;
    /**
     * Salts the MD5 hash sent with each batch; when null or empty, no hash is sent.
     */
    private String                  _key;
    
    /**
     * Holds the application context rather than the caller's, so an Activity passed to init is not
     * kept; a non-null value marks the library as initialized.
     */
    private Context                 _context;
    private MetricsDB               _db;
    /**
     * Non-null once a worker has been started and not stopped; startMetrics checks it so a second
     * thread is never started.
     */
    private Thread                  _thread;
    private MetricsWorker           _worker;
    /**
     * Volatile so a change made through setDebugLogging on one thread is seen by the worker
     * thread.
     */
    private volatile static boolean DEBUG_LOGGING           = false;

    /**
     * Key/value pairs merged into every logged event. The map is static but created in the
     * constructor, so code touching it calls getInstance first; the map is also its own lock.
     */
    private static Map<String, String> _defaultEventData;

    // Built-in event names
    public static final String INSTALL_EVENT = "install";
    public static final String PLAY_EVENT = "play";
    public static final String FIRST_PLAY_EVENT = "first_play";
    
    /// Queue of pending events
    private LinkedList<MetricsEvent> _pendingEvents;    

    ///////////////////////////////////////////////////
    /// Internal helper functions for debug logging
    ///////////////////////////////////////////////////
    protected static void debugLog(String message) {
        debugLog(APP_TAG, message);
    }

    protected static void debugLog(String tag, String message) {
        if (DEBUG_LOGGING) {
            Log.d(tag, message);
        }
    }

    /////////////////////////////////////////////
    /// * Internal functions *
    /////////////////////////////////////////////
    private static synchronized BBBMetrics getInstance() {
        // The method is synchronized on the class, so concurrent first calls still create a single
        // instance.
        if (_metrics == null) {
            _metrics = new BBBMetrics();
        }
        return _metrics;
    }

    private BBBMetrics() {
        debugLog("Creating BBBMetrics instance");
        // Creates the shared default map; getInstance builds only one instance, so this runs once.
        _defaultEventData = new HashMap<String, String>();
        _pendingEvents = new LinkedList<MetricsEvent>();
    }

    private void startMetrics() {
        // Starts at most one worker; a second call while the thread reference is set does nothing.
        if (_thread == null) {
            _worker = new MetricsWorker();
            _thread = new Thread(_worker);
            _thread.start();
        }
    }

    private void stopMetrics() {
        if (_thread != null) {
            try {
                // Only sets the stop flag. The worker leaves its loop after finishing its current
                // pass, which includes a one-second sleep, and the join below waits at most
                // SHUTDOWN_TIMEOUT ms, returning even if the thread is still running.
                _worker.stop();
                _thread.join(SHUTDOWN_TIMEOUT);
            }
            catch (InterruptedException e) {
                Log.e(APP_TAG, "Unable to join worker thread", e);
            }

            _worker = null;
            _thread = null;
        }
    }

    private void createDb() {
        // Building the helper does not open the file; the worker opens it on its own thread in
        // run.
        if (_db == null) {
            _db = new MetricsDB(_context);
        }
    }

    private void closeDb() {
        if (_db != null) {
            _db.close();
            _db = null;
        }
    }

    private void setGame(String game) {
        _game = game;
    }

    private void setKey(String key) {
        _key = key;
    }

    private void setContext(Context context) {
        _context = context.getApplicationContext();
    }

    private boolean initialized() {
        // Only setContext makes this true, so init's setup block runs once per process.
        return _context != null;
    }

    /**
     * Stores val under key as a JSON array or object when it parses as one, and as a plain string
     * otherwise.
     */
    private static void addJSONKeyValue(JSONObject json, String key, String val) throws JSONException {
    	// Null or empty values are treated as if they began with a digit, so they skip parsing and
    	// reach the plain string put at the end.
    	char firstChar = (val == null || val.isEmpty()) ? '1' : val.charAt(0);
    	// Values starting with anything other than a letter, digit, '[' or '{' get both parse
    	// attempts, array first. A value starting with a quote, such as "\"abc\"", fails both and
    	// is stored as the raw string.
    	if (!Character.isDigit(firstChar) && !Character.isLetter(firstChar) && firstChar != '[' && firstChar != '{') {
    		// Try convert to potential JSON array first
			try {
				json.put(key, new JSONArray(val));
				return;
			}
	    	catch (JSONException e) {}

	    	// Convert to JSON object
			try {
				json.put(key, new JSONObject(val));
				return;
			}
	    	catch (JSONException e) {}
    	}
    	else if (firstChar == '[') {
    		// Convert to potential JSON array
			try {
				json.put(key, new JSONArray(val));
				return;
			}
	    	catch (JSONException e) {}
    	}
    	else if (firstChar == '{') {
    		// Convert to JSON object
			try {
				json.put(key, new JSONObject(val));
				return;
			}
	    	catch (JSONException e) {}
    	}

    	// Add as string    	
		json.put(key, val);
    }

    public static void setDefaultEventDataInternal(String key, String val) {
        // Called only to make sure the constructor has created _defaultEventData before it is
        // locked.
        BBBMetrics.getInstance();
        synchronized (_defaultEventData) {
        	// A null or empty value deletes the key rather than storing an empty default.
        	if (val == null || val.isEmpty()) {
        		_defaultEventData.remove(key);
        	}
        	else {
            	_defaultEventData.put(key, val);
        	}
        }
    }

    /**
     * Copies every default pair into json under the map's lock, applying the same
     * array/object/string conversion used for event data.
     */
    private static void addDefaultInternal(JSONObject json) throws JSONException
    {
        BBBMetrics.getInstance();
        synchronized (_defaultEventData) {
        	for (Map.Entry<String, String> entry : _defaultEventData.entrySet()) {
				addJSONKeyValue(json, entry.getKey(), entry.getValue());
        	}
        }
    }

    private static void logEventInternal(String event, String eventData) {
        BBBMetrics metrics = BBBMetrics.getInstance();
        synchronized (metrics._pendingEvents) { 
            // Locks the queue itself, the same monitor the worker uses when taking events. Once
            // 200 events are waiting, new ones are dropped with a warning instead of growing the
            // queue; the worker drains up to 20 per pass.
            if (metrics._pendingEvents.size() < MAX_EVENTS_TO_BUFFER) {
                metrics._pendingEvents.add(new MetricsEvent(event, eventData));
            }
            else {
                Log.w(APP_TAG, String.format("MAX EVENTS queued ... Dropping event %s", event));
            }
        }
    }

    private static void flushInternal() {
        BBBMetrics metrics = BBBMetrics.getInstance();
        // Before init there is no worker, so flush does nothing. Otherwise it only raises a flag
        // that the worker reads on its next pass, within about a second.
        if (metrics._worker != null) {
            metrics._worker.sendNow();
        }        
    }

    /////////////////////////////////////////////
    /// * Public functions *
    ///
    ///  The debugLog(String msg) function can be used for the flow of the program, ie. 'entering init()...'
    ///  The rest of the debugging information can be seen through: adb logcat -s BBBMetrics
    ////////////////////////////////////////////

    // Initializes the metrics library with game and key and enables event logging.
    public static synchronized void init(Context context, String game, String key) {
    	debugLog(String.format("BBBMetrics::init(%s)", game));

        // Both checks report with NullPointerException, including the case of an empty game name.
        if (context == null) {
			throw new NullPointerException("Null context");
        }
        else if (game == null || game.isEmpty()) {
			throw new NullPointerException("Null/Empty game");
        }

        BBBMetrics metrics = BBBMetrics.getInstance();
        // Only the first successful call takes effect; later calls with another game or key are
        // ignored.
        if (!metrics.initialized()) {
            metrics.setGame(game);
            metrics.setKey(key);        
            // Order matters: the context must be set before createDb builds the helper from it,
            // and the database must exist before the worker starts using _db.
            metrics.setContext(context);
            metrics.createDb();
            metrics.startMetrics();
        }
    }
    
    public static synchronized void init(Context context) {
    	debugLog(String.format("BBBMetrics::init()"));

        if (context == null) {
			throw new NullPointerException("Null context");
        }
        
		try {
			// Reads game and key from the manifest meta-data entries artemis_game and artemis_key,
			// then hands off to the three-argument init, which throws if the game entry is
			// missing.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// With no meta-data at all, the call returns without initializing and without an
			// error.
			if (ai.metaData != null) {
				String game = ai.metaData.getString("artemis_game");
				String key = ai.metaData.getString("artemis_key");				
				BBBMetrics.init(context, game, key);
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e(APP_TAG, "Unable to get application meta-data", e);
			// A missing package is reported the same way as a missing game name.
			throw new NullPointerException("Null/Empty game");
		}
    }

    public static synchronized void onStart(Context context) {
        debugLog("BBBMetrics::onStart()");
    }

    public static synchronized void onStop() {
        debugLog("BBBMetrics::onStop()");
    }
    
    // Log an event
    public static void logEvent(String event) {
        debugLog(String.format("BBBMetrics::logEvent(%s)", event));

        JSONObject json = new JSONObject();        
        try {
        	addDefaultInternal(json);
       	} catch (JSONException e) {
       		Log.e(APP_TAG, "Error during JSON encode of event", e);
        }
        // If encoding fails partway, the pairs already added are still queued.
        BBBMetrics.logEventInternal(event, json.toString());
    }

    public static void logEvent(String event, String key, String value) {
        debugLog(String.format("BBBMetrics::logEvent(%s, %s, %s)", event, key, value));
       
        JSONObject json = new JSONObject();
        try {
        	addDefaultInternal(json);
	        // Added after the defaults, so an event key equal to a default key replaces the
	        // default value for this event only.
	        addJSONKeyValue(json, key, value);
       	} catch (JSONException e) {
       		Log.e(APP_TAG, "Error during JSON encode of event", e);
        }
        BBBMetrics.logEventInternal(event, json.toString());
    }

    public static void logEvent(String event, Map<String, String> eventData) {
        debugLog(String.format("BBBMetrics::logEvent(%s, ...)", event));

        JSONObject json = new JSONObject();
        try {
        	addDefaultInternal(json);
        	// Only JSONException is caught, so a null eventData map throws NullPointerException
        	// out of logEvent. Each value is converted the same way as a default value.
        	for (Map.Entry<String, String> entry : eventData.entrySet()) {
    	        addJSONKeyValue(json, entry.getKey(), entry.getValue());
        	}
       	} catch (JSONException e) {
       		Log.e(APP_TAG, "Error during JSON encode of event", e);
        }
        BBBMetrics.logEventInternal(event, json.toString());
    }

    public static void setDefaultEventData(String key, String value) {
        debugLog(String.format("BBBMetrics::setDefaultEventData(%s, %s)", key, value));

        // Null or empty keys are logged and ignored; a null or empty value removes the key
        // instead.
        if (key == null || key.isEmpty()) {
			Log.e(APP_TAG, "Empty key for default event data");
        }
        else {
	        BBBMetrics.setDefaultEventDataInternal(key, value);
        }
    }

    // Forces all current events to be flushed to server
    public static void flush() {
        debugLog("BBBMetrics::flush()");
        
        BBBMetrics.flushInternal();
    }

    //Sets logging state for debugging purposes. Default is false
    public static void setDebugLogging(boolean enabled) {
        DEBUG_LOGGING = enabled;
    }

    // Utility function to return parameter string as map
    public static Map<String, String> getParamAsMap(String param) {
    	Map<String, String> paramMap = new HashMap<String, String>();
    	String[] params = param.split("&");
    	for (String p : params) {
    		String[] parts = p.split("=");
    		// Only the text between the first and second '=' is kept, so "a=1=2" maps a to "1".
    		paramMap.put(parts[0], parts.length > 1 ? parts[1] : "");
    	}
    	return paramMap;
    }    

    /////////////////////////////////////////////
    /// * Metrics DB *
    //////////////////////////////////////////////
    private class MetricsDB extends SQLiteOpenHelper { 
        
        // DB file name
        private static final String DB_NAME = "bbb_metrics.db";
        
        // DB version
        private static final int DB_VER = 3;	// Increment when making changes to the database schema!!!!
        
        // Name of the table containing the metric events
        private static final String EVENTS_NAME = "events";
        
        // Columns in events table
        private static final String ID_COL = "id";
        private static final String EVENT_COL = "event";
        private static final String DATA_COL = "data";
        /**
         * Holds the insert or update time in milliseconds since the epoch.
         */
        private static final String TIME_COL = "time";       
        
        // Max number of stored events of a particular type
        private static final int MAX_EVENTS_PER_TYPE = 100;

        // Utility     
        private void closeCursor(Cursor cursor) {
            // Lets the finally blocks close a cursor that the try block may already have closed or
            // never opened.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        
        private MetricsDB(Context context) {
            // Opening the file with a different DB_VER triggers onUpgrade, which discards all
            // stored events.
            super(context, DB_NAME, null, DB_VER);            
            debugLog(String.format("Created/Opened '%s' database with version '%d'", DB_NAME, DB_VER));            
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // Rows get an AUTOINCREMENT id, which the send path uses to delete exactly the
                // rows it posted.
                String createQuery =    "CREATE TABLE " + EVENTS_NAME + "(" +
                                                                             " " + ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                                                             " " + EVENT_COL + " TEXT NOT NULL," +
                                                                             " " + DATA_COL +  " TEXT," +
                                                                                 " " + TIME_COL +  " INTEGER NOT NULL" +
                                                                        " )"; 

                debugLog(String.format("Creating table using query '%s'", createQuery));                
                db.execSQL(createQuery);
           }
            catch (Exception e) {
                // Errors are only logged, so after a failed create, later queries fail and are
                // logged in turn.
                Log.e(APP_TAG, "Unable to create metrics table", e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            try {
                debugLog(String.format("Upgrading database '%s' from version '%d' to '%d'", DB_NAME, oldVer, newVer));
                
                // There is no migration: the events table is dropped and rebuilt, so unsent events
                // are lost on any version change.
                String dropQuery = String.format("DROP TABLE IF EXISTS %s", EVENTS_NAME);                
                db.execSQL(dropQuery);
                onCreate(db);
            }
            catch (Exception e) {
                Log.e(APP_TAG, "Unable to upgrade metrics table", e);
            }
        }

        /**
         * Inserts a new row when the event's id is -1 and otherwise overwrites the row with that
         * id; in both cases the time column is set to now.
         */
        private void insertEvent(MetricsEvent e) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                
                // Place into event table
                ContentValues cv = new ContentValues(2);
                cv.put(EVENT_COL, e.event);
                cv.put(DATA_COL, e.data);
                // Time is taken at write time, so an overwritten row counts as the newest when
                // insertEventMax next picks the oldest row.
                cv.put(TIME_COL, new Date().getTime());                
                if (e.id == -1) {                
                    // Insert
                    long row = db.insert(EVENTS_NAME, null, cv);
                    debugLog(String.format("Inserted '%s' into table '%s' at row %d", cv.toString(), EVENTS_NAME, row));
                }
                else {
                    // Update
                    String whereClause = String.format("%s = %d", ID_COL, e.id);
                    db.update(EVENTS_NAME, cv, whereClause, null);
                    debugLog(String.format("Updated '%s' in table '%s' at row %d", cv.toString(), EVENTS_NAME, e.id));
                }
            }
            catch (Exception ex) {
                Log.e(APP_TAG, "Unable to insert metrics event", ex);
            }
        }

        /**
         * Caps each event name at MAX_EVENTS_PER_TYPE rows by reusing the oldest row of that name
         * once the cap is reached. Example: with 100 'play' rows stored, a new 'play' event takes
         * the id of the row with the smallest time and overwrites it, so the count stays at 100.
         */
        private void insertEventMax(MetricsEvent e) {
            Cursor cursor = null;

            try {
                // numEvents returns 0 on error, so a failed count leads to a plain insert.
                long eventCount = this.numEvents(e.event);                
                if (eventCount >= MAX_EVENTS_PER_TYPE) {
                    // Update table with oldest event of this type
                    SQLiteDatabase db = this.getReadableDatabase();
                    String selectQuery =    String.format("SELECT %s FROM %s WHERE %s = ? ORDER BY %s LIMIT 1",
                                                          ID_COL, EVENTS_NAME, EVENT_COL, TIME_COL);
                    
                    cursor = db.rawQuery(selectQuery, new String[] { e.event });
                    cursor.moveToFirst();
                    e.id = cursor.getLong(0);
                    cursor.close();                    
                }        
                this.insertEvent(e);
            }
            catch (Exception ex) {
                Log.e(APP_TAG, "Unable to insert metrics event", ex);
            }
            finally {
                this.closeCursor(cursor);
            }
        }

        // Utility will query the database and return all events as MetricsEvent array
        private MetricsEvent[] getEvents() {
            return this.getEvents(-1);
        }

        /**
         * A negative limit means no LIMIT clause; getEvents() passes -1 to read every row.
         */
        private MetricsEvent[] getEvents(int limit) {
            String query = String.format("SELECT * FROM %s", EVENTS_NAME);
            if (limit >= 0) {
                query += String.format(" LIMIT %s", limit);
            }            
            return this.getEvents(query, null);
        }

        // Will query the database and return all events of type 'eventType' as a MetricsEvent array
        private MetricsEvent[] getEventsByType(String eventType) {
            return this.getEventsByType(eventType, -1);
        }

        private MetricsEvent[] getEventsByType(String eventType, int limit) {
            String query = String.format("SELECT * FROM %s WHERE %s = ?", EVENTS_NAME, EVENT_COL);
            if (limit >= 0) {
                query += String.format(" LIMIT %s", limit);
            }            
            return this.getEvents(query, new String[] { eventType });
        }

        private MetricsEvent[] getEventsByNotType(String eventType) {
            return this.getEventsByNotType(eventType, -1);
        }

        private MetricsEvent[] getEventsByNotType(String eventType, int limit) {
            String query = String.format("SELECT * FROM %s WHERE %s != ?", EVENTS_NAME, EVENT_COL);
            if (limit >= 0) {
                query += String.format(" LIMIT %s", limit);
            }            
            return this.getEvents(query, new String[] { eventType });
        }

        /**
         * Runs query with the bound args and builds one MetricsEvent per row, placed at the cursor
         * position. Any exception yields an empty array, never null.
         */
        private MetricsEvent[] getEvents(String query, String[] args) {
            MetricsEvent[] events = new MetricsEvent[0];
            Cursor cursor = null;
            
            try {
                SQLiteDatabase db = this.getReadableDatabase();                
                cursor = db.rawQuery(query, args);
                events = new MetricsEvent[cursor.getCount()];

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Columns are found by name, so this works for any SELECT * over the events
                    // table.
                    long id = cursor.getLong(cursor.getColumnIndex(ID_COL));
                    String event = cursor.getString(cursor.getColumnIndex(EVENT_COL));
                    String data = cursor.getString(cursor.getColumnIndex(DATA_COL));
                    long time = cursor.getLong(cursor.getColumnIndex(TIME_COL));               
                    events[cursor.getPosition()] = new MetricsEvent(event, data, id, time);             
                    cursor.moveToNext();
                }                
                cursor.close();
            }
            catch (Exception e) {
                events = new MetricsEvent[0];
                Log.e(APP_TAG, "Unable to retrieve metrics event", e); 
            }
            finally {
                this.closeCursor(cursor);
            }
            
            return events;
        }

        /**
         * Returns the total row count across all event names, or 0 if the query fails.
         */
        private long numEvents() {
            long count = 0;
            Cursor cursor = null;

            try {
                SQLiteDatabase db = this.getReadableDatabase();                
                String query = String.format("SELECT COUNT(*) FROM %s", EVENTS_NAME);
                cursor = db.rawQuery(query, null);
                cursor.moveToFirst();
                count = cursor.getLong(0);
                cursor.close();
            }
            catch (Exception e) {
                Log.e(APP_TAG, "Error counting events", e);                
            }
            finally {
                this.closeCursor(cursor);
            }

            return count;
        }

        /**
         * Counts only rows whose event column equals eventType, returning 0 on error.
         */
        private long numEvents(String eventType) {
            long count = 0;
            Cursor cursor = null;

            try {
                SQLiteDatabase db = this.getReadableDatabase();                
                String query = String.format("SELECT COUNT(*) FROM %s WHERE %s = ?", EVENTS_NAME, EVENT_COL);
                cursor = db.rawQuery(query, new String[] { eventType });
                cursor.moveToFirst();
                count = cursor.getLong(0);
                cursor.close();
            }
            catch (Exception e) {
                Log.e(APP_TAG, "Error counting events", e);                
            }
            finally {
                this.closeCursor(cursor);
            }

            return count;
        }

        // Debug function for reading table contents
        private void readTable() {
            Cursor cursor = null;

            try {
                SQLiteDatabase db = this.getReadableDatabase();                
                String query = "SELECT * FROM " + EVENTS_NAME;                
                cursor = db.rawQuery(query, null);

                // Output goes through debugLog, so nothing appears unless debug logging is on.
                debugLog(String.format("Table %s contains %d row(s)", EVENTS_NAME, cursor.getCount()));                
                cursor.moveToFirst();                
                while (!cursor.isAfterLast()) {             
                    long id = cursor.getLong(cursor.getColumnIndex(ID_COL));
                    String event = cursor.getString(cursor.getColumnIndex(EVENT_COL));
                    String data = cursor.getString(cursor.getColumnIndex(DATA_COL));
                    int time = cursor.getInt(cursor.getColumnIndex(TIME_COL));
                    debugLog(String.format("\tid: %d  event: %s  data: %s  time: %d", id, event, data, time));                    
                    cursor.moveToNext();
                }
                
                cursor.close();
            }
            catch (Exception e) {
                Log.e(APP_TAG, "Error reading table", e);                
            }
            finally {
                this.closeCursor(cursor);
            }
        }

        /**
         * Deletes the listed rows through an IN list; for example, ids {4, 7, 9} give "DELETE FROM
         * events WHERE id in (4,7,9)". The ids are numbers written straight into the SQL, and
         * sendEvents calls this only with a non-empty array.
         */
        private void clearEvents(long[] ids) {
            try {
                StringBuilder whereIn = new StringBuilder();
                whereIn.append("(");
                for (int i=0; i<ids.length; i++) {
                    whereIn.append(ids[i]);
                    if (i < ids.length-1) {
                        whereIn.append(",");
                    }
                }
                whereIn.append(")");

                String deleteQuery = String.format("DELETE FROM %s WHERE %s in %s", EVENTS_NAME, ID_COL, whereIn.toString());                
                SQLiteDatabase db = this.getWritableDatabase();                
                db.execSQL(deleteQuery);
            }
            catch (Exception e) {
                Log.e(APP_TAG, "Error clearing events", e);                
            }
        }
    }

    /////////////////////////////////////////////
    /// * Metrics event *
    //////////////////////////////////////////////
    private static class MetricsEvent {
        /**
         * Builds an event not yet stored: id -1 tells insertEvent to add a new row, and time 0 is
         * replaced by the stored time when the row is read back.
         */
        private MetricsEvent(String event, String data) {            
            this.event = event;
            this.data = data;
            this.id = -1;
            this.time = 0;
        }
        
        /**
         * Builds an event read back from the database, with its row id and stored time.
         */
        private MetricsEvent(String event, String data, long id, long time) {            
            this.event = event;
            this.data = data;
            this.id = id;
            this.time = time;
        }

        /**
         * Encodes one event for the request body. data must be a JSON object string, as logEvent
         * produces; a parse error is logged and that field is left out.
         */
        private String JSONEncode() {
            JSONObject json = new JSONObject();           
            try {
                json.put("event", event);
                json.put("time_ms", time);
                // Rounds milliseconds to the nearest second; for example, 1499 ms gives 1 and 1500
                // ms gives 2.
                json.put("time", (time + 500) / 1000);
                json.put("data", new JSONObject(data));
            } catch (JSONException e) {
                Log.e(APP_TAG, "Error JSON encoding metrics event", e);                
            }
            return json.toString();
        }        
        
        /**
         * Row id in the events table, or -1 before the event is stored; insertEventMax sets it to
         * overwrite an old row.
         */
        private long    id;
        private String  event;
        private String  data;
        private long    time;
    }

    /////////////////////////////////////////////
    /// * Metrics worker *
    //////////////////////////////////////////////
    private class MetricsWorker implements Runnable {
        /**
         * A _nextSendTime of 0 makes the first pass send right away.
         */
        private MetricsWorker() {
            debugLog("Created metrics worker");
            
            _finished = false;
            _sendNow = false;
            _nextSendTime = 0;
            _sendFailures = 0;
            _rand = new Random();
        }

        private void stop() {
            debugLog("Attempting to stop metrics worker thread");
            // Volatile flag that run checks before each loop pass.
            _finished = true;            
        }

        /**
         * Returns an absolute time in ms. The multiplier is 2^(failures-1), clamped to 1..1024,
         * and the interval is then jittered by ±20%. Examples: 0 or 1 failures give 30000 ms with
         * range 12000, so 24000..36000 ms; 3 failures give 120000 ms, so 96000..144000 ms; 11 or
         * more stay at 30,720,000 ms before jitter.
         */
        private long getNextSendTime(long sendFailures) {
            // Calculate next send time with exponential back-off
            long interval = SEND_INTERVAL;
            long mult = (long)Math.pow(2.0, Math.max(0, Math.min(10, sendFailures - 1)));
            interval *= mult;
            long range = (long)(0.40*interval);
            long rand = (long)(range*_rand.nextDouble());
            interval += rand - range / 2;            
            debugLog(String.format("Interval: %d  Failures: %d   Mult: %d  Range: %d    Rand: %d    Adjusted Interval: %d",
                                   SEND_INTERVAL, sendFailures, mult, range, rand, interval));

            return System.currentTimeMillis() + interval;            
        }
        
        /**
         * Moves at most MAX_EVENTS_TO_WRITE events per call from the queue into the database. It
         * holds the queue lock only while taking each event, so logging threads are not blocked by
         * the database write.
         */
        private void emptyEventQueue() {

            for (int numEvents=0; numEvents < MAX_EVENTS_TO_WRITE; numEvents++) {
                MetricsEvent e;
                synchronized (_pendingEvents) {
                    if (_pendingEvents.isEmpty()) {
                        break;
                    } else {
                        e = _pendingEvents.removeFirst();
                    }
                }
                _db.insertEventMax(e);
            }
        }

        /**
         * Each event is encoded to a string and parsed back, giving a JSONArray of event objects.
         */
        private JSONArray JSONEncode(MetricsEvent[] events) throws JSONException {
            JSONArray json = new JSONArray();
            for (int i=0; i<events.length; i++) {
                json.put(new JSONObject(events[i].JSONEncode()));
            }
            
            return json;                
        }

        /**
         * Builds a body of the form {"device_info": {...}, "events": [...]}; the device info is
         * the map captured once in run.
         */
        private String buildJSONPostData(MetricsEvent[] events) {
            JSONObject json = new JSONObject();
            
            try {
                json.put("device_info", _deviceInfo);
                json.put("events", this.JSONEncode(events));                
            }
            catch (JSONException e) {
                Log.e(APP_TAG, "Error creating JSON object for deviceInfo/EventData");
            }

            return json.toString();
        }

        /**
         * URL-encodes as UTF-8; if the checked exception is thrown, the value is returned
         * unchanged.
         */
        private String encode(String val) {
            try {
                val = URLEncoder.encode(val, "UTF-8");
            } catch (UnsupportedEncodingException e) {}            
            return val;
        }

        private void sendNow() {
            // Volatile; sendMetrics reads and clears it on the worker thread.
            _sendNow = true;
        }

        /**
         * Returns true only when a non-empty batch failed to send. An empty database or a
         * successful send returns false, which resets the failure count.
         */
        private boolean sendEvents() {
            boolean error = false;
            
            // Get next batch of events from DB
            MetricsEvent[] events = _db.getEvents(MAX_EVENTS_TO_SEND);
            if (events.length > 0) {
                // Build post data, then send POST request to server
                String postData = buildJSONPostData(events);
                debugLog(String.format("Post Data: '%s'", postData));

                // The URL query is "?time=<seconds>", followed by "&hash=<md5>" when a key is set;
                // the hash covers the post body and the key, not the time.
                if (MetricsConnection.send(_context, MetricsConnection.getURL(_game, getDeviceTime() + getHash(postData)), postData)) {
                    debugLog(String.format("Successfully sent %d metrics event(s)", events.length));

                    // Clear events from DB
                    long[] ids = new long[events.length];
                    for (int i=0; i<events.length; i++) {
                        ids[i] = events[i].id;
                    }

                    // Rows are deleted only after a successful send, so a failed batch stays
                    // stored and is picked up again on a later attempt.
                    _db.clearEvents(ids);
                }
                else {
                    error = true;
                }
            }

            return error;
        }

        private void sendMetrics() {
            // Clearing _nextSendTime makes the time check below pass on this same call.
            if (_sendNow == true) {
                _sendNow = false;
                _nextSendTime = 0;
            }
            
            long timeNow = System.currentTimeMillis();

            // Send server event batch 
            if (timeNow > _nextSendTime) {
                // Send events
                if (MetricsConnection.networkAvailable(_context)) {
                    debugLog("Network connection available");                        
                
                    // Each consecutive failure doubles the next wait, and any success resets it to
                    // the base interval.
                    if (sendEvents()) {
                        _sendFailures++;
                    }
                    else {
                        _sendFailures = 0;
                    }
                    _nextSendTime = getNextSendTime(_sendFailures);
                }
                else {
                    debugLog("Network connection unavailable");                        
                    // A missing network is not counted as a failure; the next check comes after
                    // the base interval with jitter.
                    _nextSendTime = getNextSendTime(0);
                }
            }
        }

        /**
         * Builds "?k1=v1&k2=v2" from the device info map; values are URL-encoded and keys are
         * appended as they are.
         */
        private String getDeviceInfoAsURLParam() {
            StringBuilder urlParams = new StringBuilder();
            boolean first = true;
            Map<String, String> deviceInfoMap = DeviceInfo.getInfo(_context);            
            for (Map.Entry<String, String> entry : deviceInfoMap.entrySet()) {
                urlParams.append(first ? "?" : "&").append(entry.getKey()).append("=").append(encode(entry.getValue()));
                first = false;
            }

            return urlParams.toString();
        }

        /**
         * Copies the device info map into a JSON object; on error, the pairs already added are
         * kept.
         */
        private JSONObject getDeviceInfoAsJson() {
            JSONObject deviceInfoJson = new JSONObject();

            try {
                Map<String, String> deviceInfoMap = DeviceInfo.getInfo(_context);            
                for (Map.Entry<String, String> entry : deviceInfoMap.entrySet()) {
                    deviceInfoJson.put(entry.getKey(), entry.getValue());
                }
            }
            catch (JSONException e) {
                Log.e(APP_TAG, "Error creating JSON object for device information:" + e);
            }            
            
            return deviceInfoJson;
        }

        private String getDeviceTime() {
            // Seconds since the epoch, cast to int.
            return "?time="+(int)(new Date().getTime()/1000);
        }

        // Hash of the post data salted with the key; empty when no key is set
        private String getHash(String postData) {
            return (_key != null && !_key.isEmpty()) ? "&hash=" + md5(postData + _key) : "";
        }
        
        // Compute hash
        private String md5(String val) {
            // Returns an empty string if MD5 is unavailable.
            String hash = "";
            
            MessageDigest m;
            try {
                m = MessageDigest.getInstance("MD5");
                m.update(val.getBytes());
                byte[] digest = m.digest();
    
                StringBuffer s = new StringBuffer();
                for(int i = 0; i < digest.length; i++) {
                    // Masking with 0xFF stops negative bytes from sign-extending, and the loop
                    // pads each byte to two digits, so a successful digest gives 32 lowercase hex
                    // characters.
                    String h = Integer.toHexString(0xFF & digest[i]);
                    while(h.length() < 2)
                        h = "0" + h;
                    s.append(h);
                }
                hash = s.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return hash;
        }

        @Override
        public void run() {
            debugLog("Starting metrics worker thread");
            // Background priority keeps the database and network work from competing with the
            // app's foreground threads.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Open the database on the worker thread
            try {
                // Opens, creates or upgrades the database file here rather than on the thread that
                // called init. A failure is only logged, and later database calls try to open it
                // again.
                _db.getWritableDatabase();
            }
            catch (SQLiteException e) {
                Log.e(APP_TAG, "Unable to open metrics database", e);
            }
            

            // Get user agent
            String userAgent = MetricsConnection.getUserAgent(_context);
            // Device info is gathered once and reused in every batch for the life of the thread.
            _deviceInfo = getDeviceInfoAsJson();
            
            debugLog(String.format("User agent: '%s'", userAgent != null ? userAgent : "default"));

            // Main thread loop. 
            while (!_finished) {
                // Write pending events to DB
                this.emptyEventQueue();
                
                // Send events to server
                this.sendMetrics();
                
                // Sleep
                try {
                    // The one-second pause between passes bounds how quickly stop and flush take
                    // effect; an interrupt just ends the sleep early.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {}
            }

            debugLog("Stopped metrics worker thread");
        }

        // Members
        private Random          _rand;
        /**
         * Set in run before the loop and read by buildJSONPostData.
         */
        private JSONObject      _deviceInfo;
        /**
         * Absolute time in ms after which the next send may happen.
         */
        private long            _nextSendTime;
        /**
         * Counts consecutive failed sends, is reset to 0 on success, and feeds getNextSendTime.
         */
        private long            _sendFailures;
        private volatile boolean  _finished;
        private volatile boolean  _sendNow;
    }
}
