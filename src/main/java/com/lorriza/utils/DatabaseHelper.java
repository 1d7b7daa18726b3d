/*
 * Stores bookings, their contract type groups, TAN records, per-booking TAN codes and a queue of
 * pending API calls in an encrypted SQLCipher database that is opened with the key given to the
 * constructor. Each public method opens the database with that key, runs one query or one loop of
 * insert-or-update steps, closes it and returns plain values or model objects, so callers hold no
 * connection between calls. Upserts first call a private exists check on the table's natural key,
 * then insert or update. Readers map cursor columns by position and return empty objects, -1, an
 * empty string or null when nothing matches. TAN code rows link to a TAN row through that row's
 * uniqueId, which getTanId returns.
 */
package com.lorriza.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorriza.serverdata.Booking;
import com.lorriza.serverdata.CachedApiCall;
import com.lorriza.serverdata.ContractTypeGroup;
import com.lorriza.serverdata.Tan;
import com.lorriza.serverlessactions.TanInformation;
import com.lorriza.utils.Logger.Logcat;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * SQLiteOpenHelper opens the file by name and version and calls onCreate or onUpgrade on the first
 * open that needs it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static String				TAG								= "DatabaseHelper";

	/**
	 * Key passed to every getReadableDatabase and getWritableDatabase call in this class. It is
	 * set once in the constructor and must match the key the file was created with, or SQLCipher
	 * cannot open the file.
	 */
	private String						cipherKey						= "";

	// Database Version
	private static final int			DATABASE_VERSION				= 1;

	// Database Name
	private static final String			DATABASE_NAME					= "wego.sqlite";

	// Table Names
	private static final String			TABLE_BOOKING_INFO				= "Tbl_BookingInformation";
	private static final String			TABLE_CONTRACT_TYPE_GROUP		= "Tbl_ContractTypeGroup";
	private static final String			TABLE_TAN						= "Tbl_Tan";
	private static final String			TABLE_TAN_INFO					= "Tbl_Tan_Information";
	private static final String			TABLE_CACHED_API_CALLS			= "Tbl_Cached_Api_Calls";

	// Booking Info Table - column names
	private static final String			KEY_BOOKING_INFO_UNIQUE_ID		= "unique_id";
	/**
	 * Server booking ID, declared as the INTEGER PRIMARY KEY of the booking table.
	 * addAllBookingInfo writes it explicitly, and rows are looked up, updated and deleted by it.
	 */
	private static final String			KEY_BOOKING_INFO_ID				= "bookingId";
	/**
	 * The status update methods find rows by this column instead of by bookingId.
	 */
	private static final String			KEY_BOOKING_INFO_HASH_ID		= "bookingIdHashId";
	private static final String			KEY_BOOKING_INFO_START_DATE_TIME	= "bookingStartDateTime";
	private static final String			KEY_BOOKING_INFO_END_DATE_TIME	= "bookingEndDateTime";
	private static final String			KEY_BOOKING_INFO_LICENCE_TAG	= "LicenceTag";
	private static final String			KEY_BOOKING_INFO_LOCAL_TIMEZONE	= "localTimeZone";
	private static final String			KEY_BOOKING_INFO_SOURCE_LOCATION	= "sourceLocation";
	private static final String			KEY_BOOKING_INFO_ISCANCEL		= "isCancel";
	private static final String			KEY_BOOKING_INFO_VEHICLE_ID		= "vehicleId";
	private static final String			KEY_BOOKING_INFO_VEHICLE_HASH_ID	= "vehicleHashId";
	private static final String			KEY_BOOKING_INFO_TRIP_HASH_ID	= "tripHashId";
	private static final String			KEY_BOOKING_INFO_VEHICLE_EXCHANGE_HASH_ID	= "vehicleExchangeHashId";
	private static final String			KEY_BOOKING_INFO_ISRECURSIVE	= "isRecursive";
	private static final String			KEY_BOOKING_INFO_RECCURING_ID	= "reccuringId";
	private static final String			KEY_BOOKING_INFO_BOOKING_TYPE	= "bookingType";
	private static final String			KEY_BOOKING_INFO_ISBOOKING_FINISHED	= "isBookingFinished";
	private static final String			KEY_BOOKING_INFO_ISBOOKING_RUNNING	= "isBookingRunning";
	private static final String			KEY_BOOKING_INFO_ISPENDING		= "isPending";
	private static final String			KEY_BOOKING_INFO_VEHICLE_STATUS	= "vehicleStatus";
	private static final String			KEY_BOOKING_INFO_VEHICLE_LOCATION_EXCHANGE_ID	= "vehicleLocationExchangeId";
	private static final String			KEY_BOOKING_INFO_ISLOCK			= "isLock";
	private static final String			KEY_BOOKING_INFO_ISUNLOCK		= "isUnlock";
	private static final String			KEY_BOOKING_INFO_TRIP_ID		= "tripId";
	private static final String			KEY_BOOKING_INFO_HIDE_CANCEL	= "hideCancel";
	private static final String			KEY_BOOKING_INFO_VEHICLE_IMAGEPATH	= "vehicleImagePath";
	private static final String			KEY_BOOKING_INFO_BOOKING_REFERENCE	= "bookingReference";
	private static final String			KEY_BOOKING_INFO_BOOKING_STATUS	= "bookingStatus";
	private static final String			KEY_BOOKING_INFO_TOTAL_EXPENSE	= "totalExpense";
	private static final String			KEY_BOOKING_INFO_TOTAL_KM		= "totalKm";
	private static final String			KEY_BOOKING_INFO_NEGOTIATED_TIMESTAMP_UTC	= "negotiatedTimestampUtc";
	private static final String			KEY_BOOKING_INFO_ACTION_STATUS	= "actionStatus";
	private static final String			KEY_BOOKING_INFO_EARLY_OPEN_MINUTES	= "earlyOpenMinutes";

	// Contract Type Group Table - column names
	private static final String			KEY_CONTRACT_TYPE_GROUP_UNIQUE_ID	= "uniqueId";
	private static final String			KEY_CONTRACT_TYPE_GROUP_BOOKING_ID	= "bookingId";
	private static final String			KEY_CONTRACT_TYPE_GROUP_ID		= "contactTypeGroupId";
	private static final String			KEY_CONTRACT_TYPE_GROUP_NAME	= "contactTypeGroupName";
	private static final String			KEY_CONTRACT_TYPE_GROUP_HASH_ID	= "contactTypeGroupHashId";
	private static final String			KEY_CONTRACT_TYPE_SELECTED_GROUP_ID	= "selectedContactTypeGroupId";

	//TAN Table - column names
	private static final String			KEY_TAN_UNIQUE_ID				= "uniqueId";
	private static final String			KEY_TAN_RENEWAL_DATE			= "renewalDate";
	private static final String			KEY_TAN_IMEI					= "Imei";
	private static final String			KEY_TAN_SERVER_LESS_ACTION_SUPPORT	= "serverlessActionSupport";
	private static final String			KEY_TAN_SUCCESS					= "success";
	private static final String			KEY_TAN_FAILURE_REASON			= "failureReason";
	private static final String			KEY_TAN_CRYP_TO_KEY_TIMESTAMP	= "cryptoKeyTimestamp";

	//TAN INFORMATION Table - column names
	private static final String			KEY_TAN_INFO_UNIQUE_ID			= "uniqueId";
	/**
	 * Holds the uniqueId of the TAN row a code belongs to, as returned by getTanId.
	 * getAllTanCodeData filters on it.
	 */
	private static final String			KEY_TAN_INFO_ID					= "tanInfoId";
	private static final String			KEY_TAN_INFO_CHALLENGE_ID		= "challengeId";
	private static final String			KEY_TAN_INFO_TAN				= "tan";
	/**
	 * Together with bookingId, forms the key that addAllTanInfoDataFotTan uses to decide between
	 * insert and update.
	 */
	private static final String			KEY_TAN_INFO_TIMESEQUENCEID		= "timeSequenceId";
	/**
	 * Also used as the booking column of the TAN table. Deletes and lookups on both TAN tables
	 * therefore filter by the same column name.
	 */
	private static final String			KEY_TAN_INFO_BOOKING_ID			= "bookingId";
	private static final String			KEY_TAN_INFO_INFO_HASH_ID		= "bookingIdHashId";
	private static final String			KEY_TAN_INFO_INFO_BOOKING_REFERENCE	= "bookingReference";

	// Cached Api Calls column names
	private static final String			KEY_CACHED_API_CALLS_UNIQUE_ID	= "uniqueId";
	private static final String			KEY_CACHED_API_CALLS_BOOKING_HASH_ID	= "bookingHashId";
	private static final String			KEY_CACHED_API_CALLS_ACTION_NAME	= "actionName";
	private static final String			KEY_CACHED_API_CALLS_URL		= "url";
	private static final String			KEY_CACHED_API_CALLS_POST_BODY	= "postBody";
	/**
	 * Stored as whole seconds since the epoch, not milliseconds. The same holds for
	 * lastTriedTimestamp.
	 */
	private static final String			KEY_CACHED_API_CALLS_CREATED_TIMESTAMP	= "createdTimestamp";
	private static final String			KEY_CACHED_API_CALLS_LAST_TRIED_TIMESTAMP	= "lastTriedTimestamp";
	private static final String			KEY_CACHED_API_CALLS_ATTEMPTED_COUNT	= "attemptedCount";

	/**
	 * Passes the fixed file name and version with no cursor factory. The database is not opened
	 * here, only on the first getReadableDatabase or getWritableDatabase call with the key.
	 */
	public DatabaseHelper(Context context, String password) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		cipherKey = password;
	}

	/**
	 * Runs when the file has no schema yet and creates all five tables in one pass.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		createBookingInfoTable(db);
		createContractTypeGroupTable(db);
		createTanTable(db);
		createTanInformationTable(db);
		createCachedApiCallsTable(db);
	}

	/**
	 * Brings an existing booking table up to the current column set. It probes the table and adds
	 * earlyOpenMinutes if that column is missing. If the probe throws, it creates the booking
	 * table from scratch. The other four tables are left as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (newVersion > oldVersion) {
			try {
				// The SELECT is used only to read the column names from the cursor. getColumnIndex
				// returns -1 when a column is absent.
				Cursor cursor = db.rawQuery("SELECT * from " + TABLE_BOOKING_INFO, null);
				if (cursor.getColumnIndex(KEY_BOOKING_INFO_EARLY_OPEN_MINUTES) == -1) {
					// Declared TEXT to match createBookingInfoTable, so upgraded and freshly
					// created tables share one schema. Existing rows get NULL in the new column.
					db.execSQL("ALTER TABLE Tbl_BookingInformation ADD COLUMN earlyOpenMinutes TEXT ");
				}
				cursor.close();
			} catch (Exception e) {
				// fresh table
				createBookingInfoTable(db);
			}
		}
	}

	// Create all tables

	private void createBookingInfoTable(SQLiteDatabase db) {

		// bookingId is the INTEGER PRIMARY KEY. Inserts that supply it keep the server ID, and
		// inserts without it get the next AUTOINCREMENT value. unique_id is a plain INTEGER with
		// no key. Flags are TEXT columns, so integer 1 or 0 written to them is stored as the text
		// "1" or "0" by column affinity, and that text is what the readers compare with.
		String CREATE_BOOKING_INFO_TABLE = "CREATE " + "TABLE " + TABLE_BOOKING_INFO + "("
				+ KEY_BOOKING_INFO_UNIQUE_ID + " INTEGER,"
				+ KEY_BOOKING_INFO_ID + "  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"
				+ KEY_BOOKING_INFO_HASH_ID + " TEXT,"
				+ KEY_BOOKING_INFO_START_DATE_TIME + " TEXT,"
				+ KEY_BOOKING_INFO_END_DATE_TIME + " TEXT,"
				+ KEY_BOOKING_INFO_LICENCE_TAG + " TEXT,"
				+ KEY_BOOKING_INFO_LOCAL_TIMEZONE + " TEXT,"
				+ KEY_BOOKING_INFO_SOURCE_LOCATION + " TEXT,"
				+ KEY_BOOKING_INFO_ISCANCEL + " TEXT,"
				+ KEY_BOOKING_INFO_VEHICLE_ID + " INTEGER,"
				+ KEY_BOOKING_INFO_VEHICLE_HASH_ID + " TEXT,"
				+ KEY_BOOKING_INFO_TRIP_HASH_ID + " TEXT,"
				+ KEY_BOOKING_INFO_VEHICLE_EXCHANGE_HASH_ID + " TEXT,"
				+ KEY_BOOKING_INFO_ISRECURSIVE + " TEXT,"
				+ KEY_BOOKING_INFO_RECCURING_ID + " TEXT,"
				+ KEY_BOOKING_INFO_BOOKING_TYPE + " TEXT,"
				+ KEY_BOOKING_INFO_ISBOOKING_FINISHED + " TEXT,"
				+ KEY_BOOKING_INFO_ISBOOKING_RUNNING + " TEXT,"
				+ KEY_BOOKING_INFO_ISPENDING + " TEXT,"
				+ KEY_BOOKING_INFO_VEHICLE_STATUS + " TEXT,"
				+ KEY_BOOKING_INFO_VEHICLE_LOCATION_EXCHANGE_ID + " INTEGER,"
				+ KEY_BOOKING_INFO_ISLOCK + " TEXT,"
				+ KEY_BOOKING_INFO_ISUNLOCK + " TEXT,"
				+ KEY_BOOKING_INFO_TRIP_ID + " INTEGER,"
				+ KEY_BOOKING_INFO_HIDE_CANCEL + " TEXT,"
				+ KEY_BOOKING_INFO_VEHICLE_IMAGEPATH + " TEXT,"
				+ KEY_BOOKING_INFO_BOOKING_REFERENCE + " TEXT,"
				+ KEY_BOOKING_INFO_BOOKING_STATUS + " TEXT,"
				+ KEY_BOOKING_INFO_TOTAL_EXPENSE + " TEXT,"
				+ KEY_BOOKING_INFO_TOTAL_KM + " TEXT,"
				+ KEY_BOOKING_INFO_NEGOTIATED_TIMESTAMP_UTC + " TEXT,"
				+ KEY_BOOKING_INFO_ACTION_STATUS + " TEXT,"
				+ KEY_BOOKING_INFO_EARLY_OPEN_MINUTES + " TEXT"
				+ ")";

		db.execSQL(CREATE_BOOKING_INFO_TABLE);
	}

	private void createContractTypeGroupTable(SQLiteDatabase db) {

		// Each row ties one contract type group to a booking. The upsert methods treat the pair of
		// group id and booking id as the row key, though the schema itself enforces no uniqueness.
		String CREATE_CONTRACT_TYPE_GROUP_TABLE = "CREATE "
				+ "TABLE "
				+ TABLE_CONTRACT_TYPE_GROUP
				+ "("
				+ KEY_CONTRACT_TYPE_GROUP_UNIQUE_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"
				+ KEY_CONTRACT_TYPE_GROUP_BOOKING_ID
				+ "  INTEGER ,"
				+ KEY_CONTRACT_TYPE_GROUP_ID
				+ " INTEGER ,"
				+ KEY_CONTRACT_TYPE_GROUP_NAME
				+ " TEXT,"
				+ KEY_CONTRACT_TYPE_GROUP_HASH_ID
				+ " TEXT,"
				+ KEY_CONTRACT_TYPE_SELECTED_GROUP_ID
				+ " TEXT"
				+ ")";

		db.execSQL(CREATE_CONTRACT_TYPE_GROUP_TABLE);
	}

	private void createTanTable(SQLiteDatabase db) {

		// Readers take the first row per bookingId. addTanDataForBooking keeps it to one row by
		// updating when a row for the booking already exists.
		String CREATE_TAN_TABLE = "CREATE "
				+ "TABLE "
				+ TABLE_TAN
				+ "("
				+ KEY_TAN_UNIQUE_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"
				+ KEY_TAN_INFO_BOOKING_ID
				+ "  INTEGER ,"
				+ KEY_TAN_CRYP_TO_KEY_TIMESTAMP
				+ " TEXT ,"
				+ KEY_TAN_RENEWAL_DATE
				+ " TEXT ,"
				+ KEY_TAN_IMEI + " TEXT ,"
				+ KEY_TAN_SERVER_LESS_ACTION_SUPPORT
				+ " TEXT ,"
				+ KEY_TAN_SUCCESS
				+ " TEXT ,"
				+ KEY_TAN_FAILURE_REASON
				+ " INTEGER "
				+ ")";

		db.execSQL(CREATE_TAN_TABLE);
	}

	private void createTanInformationTable(SQLiteDatabase db) {

		// The tan column is declared TEXT, but SQLite keeps blob values as blobs regardless of
		// affinity. getAllTanCodeData reads the column with getBlob.
		String CREATE_TAN_INFO_TABLE = "CREATE "
				+ "TABLE "
				+ TABLE_TAN_INFO
				+ "("
				+ KEY_TAN_INFO_UNIQUE_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"
				+ KEY_TAN_INFO_ID
				+ "  INTEGER ,"
				+ KEY_TAN_INFO_CHALLENGE_ID
				+ " TEXT ,"
				+ KEY_TAN_INFO_TAN
				+ " TEXT ,"
				+ KEY_TAN_INFO_TIMESEQUENCEID
				+ " INTEGER ,"
				+ KEY_TAN_INFO_BOOKING_ID
				+ " INTEGER ,"
				+ " "
				+ KEY_TAN_INFO_INFO_HASH_ID
				+ " TEXT ,"
				+ KEY_TAN_INFO_INFO_BOOKING_REFERENCE
				+ " TEXT "
				+ ")";

		db.execSQL(CREATE_TAN_INFO_TABLE);
	}

	private void createCachedApiCallsTable(SQLiteDatabase db) {

		// Queue of API calls kept for retry. The autoincrementing uniqueId records insertion
		// order, and getOldestCachedApiCall picks the next entry by it.
		final String CREATE_CACHED_API_CALLS_TABLE = "CREATE "
				+ "TABLE "
				+ TABLE_CACHED_API_CALLS
				+ "("
				+ KEY_CACHED_API_CALLS_UNIQUE_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,"
				+ KEY_CACHED_API_CALLS_BOOKING_HASH_ID
				+ " TEXT ,"
				+ KEY_CACHED_API_CALLS_ACTION_NAME
				+ " TEXT ,"
				+ KEY_CACHED_API_CALLS_URL
				+ " TEXT ,"
				+ KEY_CACHED_API_CALLS_POST_BODY
				+ " TEXT ,"
				+ KEY_CACHED_API_CALLS_CREATED_TIMESTAMP
				+ " INTEGER ,"
				+ KEY_CACHED_API_CALLS_LAST_TRIED_TIMESTAMP
				+ " INTEGER ,"
				+ KEY_CACHED_API_CALLS_ATTEMPTED_COUNT
				+ " INTEGER "
				+ ")";

		db.execSQL(CREATE_CACHED_API_CALLS_TABLE);
	}

	// Adding new Booking information

	public int addAllBookingInfo(ArrayList<Booking> bookingArrayList) {

		// Upserts every booking in the list by bookingId on one connection, which is closed after
		// the loop. The return value is only the result of the last step: the new row id for an
		// insert (-1 if it fails) or the number of rows changed for an update. An empty list
		// returns 0.
		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		int val = 0;
		for (Booking bi : bookingArrayList) {
			ContentValues values = new ContentValues();

			values.put(KEY_BOOKING_INFO_ID, bi.get_bookingId()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_HASH_ID, bi.get_bookingIdHash()); //$NON-NLS-1
			// String concatenation stores the DateTime's toString text, and a null becomes the
			// text "null". Readers parse this text back with the ISO pattern in CET.
			values.put(KEY_BOOKING_INFO_START_DATE_TIME, "" + bi.get_bookingStart()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_END_DATE_TIME, "" + bi.get_bookingEnd()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_LICENCE_TAG, bi.get_licenseTag()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_LOCAL_TIMEZONE, bi.get_localTimeZone()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_SOURCE_LOCATION, bi.get_sourceLocation()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_ISCANCEL, bi.get_isCancel()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_VEHICLE_ID, bi.get_vehicleId()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_VEHICLE_HASH_ID, bi.get_vehicleHashId()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_TRIP_HASH_ID, bi.get_tripHashId()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_VEHICLE_EXCHANGE_HASH_ID, bi.get_vehicleExchangeHashId()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_ISRECURSIVE, bi.get_isRecursive()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_RECCURING_ID, bi.get_reccuringId()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_BOOKING_TYPE, bi.get_bookingType()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_ISBOOKING_FINISHED, bi.get_isBookingFinished()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_ISBOOKING_RUNNING, bi.get_isBookingRunning()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_ISPENDING, bi.get_isPending()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_VEHICLE_STATUS, bi.get_vehicleStatus()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_VEHICLE_LOCATION_EXCHANGE_ID, bi
					.get_vehicleLocationExchangeId()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_ISLOCK, bi.get_isLock()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_ISUNLOCK, bi.get_isUnlock()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_TRIP_ID, bi.get_tripId()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_HIDE_CANCEL, bi.get_hideCancel()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_VEHICLE_IMAGEPATH, bi.get_vehicleImagePath()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_BOOKING_REFERENCE, bi.get_bookingReference());
			values.put(KEY_BOOKING_INFO_BOOKING_STATUS, bi.get_bookingStatus());
			values.put(KEY_BOOKING_INFO_TOTAL_EXPENSE, bi.get_totalExpense()); //$NON-NLS-1
			values.put(KEY_BOOKING_INFO_TOTAL_KM, bi.get_totalKm()); //$NON-NLS-1
			// negotiatedTimestampUtc and actionStatus are not in these values. An update therefore
			// keeps their stored values, and an insert leaves them NULL.
			values.put(KEY_BOOKING_INFO_EARLY_OPEN_MINUTES, bi.get_earlyOpenMinutes()); //$NON-NLS-1

			// isBookingInfoExists closes only its cursor, not the database, so the connection
			// opened above stays usable for the insert or update.
			if (!isBookingInfoExists(bi)) {
				// insert row
				val = (int) db.insert(TABLE_BOOKING_INFO, null, values);
				Logger.printLog(TAG, Logcat.Debug, "Insert into Booking"); //$NON-NLS-1

			}

			else {
				// update row
				val = db.update(TABLE_BOOKING_INFO, values, KEY_BOOKING_INFO_ID + " = ?",
						new String[] { String.valueOf(bi.get_bookingId()) });

				Logger.printLog(TAG, Logcat.Debug, "Update into Booking for BoookingID " + bi.get_bookingId()); //$NON-NLS-1

			}

		}
		db.close(); // Closing database connection

		return val;
	}

	// check if booking details already exists
	private boolean isBookingInfoExists(Booking booking) {

		// Queries by primary key, so the count is 0 or 1. The database is left open because the
		// caller keeps using it for its write.
		SQLiteDatabase db = this.getReadableDatabase(cipherKey);
		Cursor cursor = db.query(TABLE_BOOKING_INFO, new String[] { KEY_BOOKING_INFO_ID },
				KEY_BOOKING_INFO_ID + "=?", new String[] { String.valueOf(booking.get_bookingId()) }, //$NON-NLS-1
				null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count > 0;
	}

	// delete all data of Booking Info table
	public void deleteBookingInfoTable() {

		// Removes every booking row. Contract groups and TAN rows tied to those bookings live in
		// other tables and are not touched.
		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		db.delete(TABLE_BOOKING_INFO, null, null); // Delete all rows in a table
		db.close();
	}

	// get booking information from Booking Table
	public Booking getBookingInfo(int bookingId) {

		// Returned unchanged when no row matches, so callers get an empty Booking rather than
		// null.
		Booking booking = new Booking();

		// Must match the text that addAllBookingInfo stores: date, literal T, time with
		// milliseconds, then a numeric zone offset.
		final DateTimeFormatter theDateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); //$NON-NLS-1

		SQLiteDatabase db = this.getReadableDatabase(cipherKey);
		// The projection order fixes the cursor indices used below, from 0 for unique_id to 32 for
		// earlyOpenMinutes. Adding or reordering a column means shifting every getX index, here
		// and in getAllBookingInfo.
		Cursor cursor = db.query(TABLE_BOOKING_INFO, new String[] { KEY_BOOKING_INFO_UNIQUE_ID,
				KEY_BOOKING_INFO_ID, KEY_BOOKING_INFO_HASH_ID, KEY_BOOKING_INFO_START_DATE_TIME,
				KEY_BOOKING_INFO_END_DATE_TIME, KEY_BOOKING_INFO_LICENCE_TAG,
				KEY_BOOKING_INFO_LOCAL_TIMEZONE, KEY_BOOKING_INFO_SOURCE_LOCATION,
				KEY_BOOKING_INFO_ISCANCEL, KEY_BOOKING_INFO_VEHICLE_ID, KEY_BOOKING_INFO_VEHICLE_HASH_ID,
				KEY_BOOKING_INFO_TRIP_HASH_ID, KEY_BOOKING_INFO_VEHICLE_EXCHANGE_HASH_ID,
				KEY_BOOKING_INFO_ISRECURSIVE, KEY_BOOKING_INFO_RECCURING_ID, KEY_BOOKING_INFO_BOOKING_TYPE,
				KEY_BOOKING_INFO_ISBOOKING_FINISHED, KEY_BOOKING_INFO_ISBOOKING_RUNNING,
				KEY_BOOKING_INFO_ISPENDING, KEY_BOOKING_INFO_VEHICLE_STATUS,
				KEY_BOOKING_INFO_VEHICLE_LOCATION_EXCHANGE_ID, KEY_BOOKING_INFO_ISLOCK,
				KEY_BOOKING_INFO_ISUNLOCK, KEY_BOOKING_INFO_TRIP_ID, KEY_BOOKING_INFO_HIDE_CANCEL,
				KEY_BOOKING_INFO_VEHICLE_IMAGEPATH, KEY_BOOKING_INFO_BOOKING_REFERENCE,
				KEY_BOOKING_INFO_BOOKING_STATUS, KEY_BOOKING_INFO_TOTAL_EXPENSE,
				KEY_BOOKING_INFO_TOTAL_KM, KEY_BOOKING_INFO_NEGOTIATED_TIMESTAMP_UTC,
				KEY_BOOKING_INFO_ACTION_STATUS, KEY_BOOKING_INFO_EARLY_OPEN_MINUTES }, KEY_BOOKING_INFO_ID
						+ "=?", new String[] { String.valueOf(bookingId) }, null, null, //$NON-NLS-1
				null, null);
		if (cursor != null) {
			// With no rows, moveToFirst returns false, the count check fails and nothing is read.
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				booking = new Booking();
				booking.set_bookingUniqueId(cursor.getInt(0));
				booking.set_bookingId(cursor.getInt(1));
				booking.set_bookingIdHash(cursor.getString(2));

				if (cursor.getString(3) != null) {
					// The formatter is set to CET, so the resulting DateTime is in that zone
					// whatever offset the stored text carries. A NULL column leaves the start
					// unset.
					DateTime bookingStart = DateTime.parse(cursor.getString(3), theDateTimeFormatter
							.withZone(DateTimeZone.forID("CET"))); //$NON-NLS-1
					booking.set_bookingStart(bookingStart);
				}

				if (cursor.getString(4) != null) {
					DateTime bookingEnd = DateTime.parse(cursor.getString(4), theDateTimeFormatter
							.withZone(DateTimeZone.forID("CET"))); //$NON-NLS-1
					booking.set_bookingEnd(bookingEnd);
				}
				booking.set_licenseTag(cursor.getString(5));
				booking.set_localTimeZone(cursor.getString(6));
				booking.set_sourceLocation(cursor.getString(7));

				if (cursor.getString(8) != null) {
					// Flags come back as the text "1" or "0", so only "1" means true. A NULL
					// column leaves the Booking's default in place.
					booking.set_isCancel(cursor.getString(8).equals("1")); //$NON-NLS-1
				}

				booking.set_vehicleId(cursor.getInt(9));
				booking.set_vehicleHashId(cursor.getString(10));
				booking.set_tripHashId(cursor.getString(11));
				booking.set_vehicleExchangeHashId(cursor.getString(12));

				if (cursor.getString(13) != null) {
					booking.set_isRecursive(cursor.getString(13).equals("1")); //$NON-NLS-1
				}

				booking.set_reccuringId(cursor.getString(14));
				booking.set_bookingType(cursor.getString(15));

				if (cursor.getString(16) != null) {
					booking.set_isBookingFinished(cursor.getString(16).equals("1")); //$NON-NLS-1
				}

				if (cursor.getString(17) != null) {
					booking.set_isBookingRunning(cursor.getString(17).equals("1")); //$NON-NLS-1
				}

				if (cursor.getString(18) != null) {
					booking.set_isPending(cursor.getString(18).equals("1")); //$NON-NLS-1
				}

				booking.set_vehicleStatus(cursor.getString(19));
				booking.set_vehicleLocationExchangeId(cursor.getInt(20));

				if (cursor.getString(21) != null) {
					booking.set_isLock(cursor.getString(21).equals("1")); //$NON-NLS-1
				}

				if (cursor.getString(22) != null) {
					booking.set_isUnlock(cursor.getString(22).equals("1")); //$NON-NLS-1
				}

				booking.set_tripId(cursor.getInt(23));

				if (cursor.getString(24) != null) {
					booking.set_hideCancel(cursor.getString(24).equals("1")); //$NON-NLS-1
				}

				booking.set_vehicleImagePath(cursor.getString(25));
				booking.set_bookingReference(cursor.getString(26));
				booking.set_bookingStatus(cursor.getString(27));
				booking.set_totalExpense(cursor.getString(28));
				booking.set_totalKm(cursor.getString(29));
				booking.set_negotiatedTimestampUtc(cursor.getString(30));
				booking.set_actionStatus(cursor.getString(31));
				// Stored as TEXT but read with getInt, which lets SQLite convert numeric text, so
				// "15" reads as 15.
				booking.set_earlyOpenMinutes(cursor.getInt(32));

			}
			cursor.close();
		}
		db.close();
		return booking;
	}

	// get booking id from hash id
	public int getBookingidFromHashid(String Hashid) {

		SQLiteDatabase db = this.getReadableDatabase(cipherKey);
		// Stays -1 when no booking has this hash.
		int BookingId = -1;
		Cursor cursor = db.query(TABLE_BOOKING_INFO, new String[] { KEY_BOOKING_INFO_ID },
				KEY_BOOKING_INFO_HASH_ID + "=?", new String[] { String.valueOf(Hashid) }, null, null, null,
				null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {

				BookingId = cursor.getInt(0);
			}
			cursor.close();
		}
		db.close();
		return BookingId;
	}

	// get all booking id for ofline mode
	public ArrayList<Integer> getAllOfflineBookingId() {

		// Returns the bookingId of every stored booking regardless of status. No ordering is
		// requested, so the order is whatever the query yields.
		SQLiteDatabase db = this.getReadableDatabase(cipherKey);

		ArrayList<Integer> bookingIdArray = new ArrayList<Integer>();

		Cursor cursor = db.query(TABLE_BOOKING_INFO, new String[] { KEY_BOOKING_INFO_ID }, null, null,
				null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getCount() > 0) {
						bookingIdArray.add(cursor.getInt(0));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return bookingIdArray;

	}

	// delete booking from TABLE_BOOKING_INFO by booking id
	public void deleteBookingDetailsByBookingId(int bookingId) {

		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		try {
			// Only the booking row is removed. Its contract groups, TAN record and TAN codes are
			// removed by the separate ForBookingId methods.
			db.delete(TABLE_BOOKING_INFO, KEY_BOOKING_INFO_ID + "=?",
					new String[] { String.valueOf(bookingId) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	// delete contract type for specific booking id
	public void deleteContractTypeForBookingId(int bookingId) {

		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		try {
			db.delete(TABLE_CONTRACT_TYPE_GROUP, KEY_CONTRACT_TYPE_GROUP_BOOKING_ID + "=?",
					new String[] { String.valueOf(bookingId) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	// delete tan data info from Tan table
	public void deleteTanDataForBookingId(int bookingId) {

		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		try {
			// Removes the booking's TAN record. Its TAN codes live in the TAN information table
			// and need deleteTanInfoForBookingId.
			db.delete(TABLE_TAN, KEY_TAN_INFO_BOOKING_ID + "=?", new String[] { String.valueOf(bookingId) }); //$NON-NLS-1

		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	// delete tan info
	public void deleteTanInfoForBookingId(int bookingId) {

		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		try {
			// Removes every TAN code whose bookingId matches, whichever TAN row it is linked to
			// through tanInfoId.
			db.delete(TABLE_TAN_INFO, KEY_TAN_INFO_BOOKING_ID + "=?", new String[] { String.valueOf(bookingId) }); //$NON-NLS-1

		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	// get imei from booking id
	public String getIMEIFromBookingId(int bookingID) {

		SQLiteDatabase db = this.getReadableDatabase(cipherKey);
		// Stays an empty string when the booking has no TAN row. If the row exists but the IMEI
		// column is NULL, getString returns null instead.
		String IMEI = "";
		Cursor cursor = db.query(TABLE_TAN, new String[] { KEY_TAN_IMEI }, KEY_TAN_INFO_BOOKING_ID + "=?", //$NON-NLS-1
				new String[] { String.valueOf(bookingID) }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {

				IMEI = cursor.getString(0);
			}
			cursor.close();
		}
		db.close();
		return IMEI;
	}

	// get serverless action support from booking id
	public int getServerlessActionSupportValue(int bookingID) {

		SQLiteDatabase db = this.getReadableDatabase(cipherKey);
		// -1 means no TAN row exists for the booking, which keeps it apart from a stored value.
		int _ServerlessActionSupport = -1;
		Cursor cursor = db.query(TABLE_TAN, new String[] { KEY_TAN_SERVER_LESS_ACTION_SUPPORT },
				KEY_TAN_INFO_BOOKING_ID + "=?", new String[] { String.valueOf(bookingID) }, null, null, //$NON-NLS-1
				null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {

				_ServerlessActionSupport = cursor.getInt(0);
			}
			cursor.close();
		}
		db.close();
		return _ServerlessActionSupport;
	}

	// get all bookings that are not finished, ordered by start time
	public ArrayList<Booking> getAllBookingInfo() {

		final DateTimeFormatter theDateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); //$NON-NLS-1

		ArrayList<Booking> BookingsList = new ArrayList<Booking>();

		// Opened writable although it only reads. If the database is not open, the cursor stays
		// null and an empty list is returned.
		SQLiteDatabase db = this.getWritableDatabase(cipherKey);

		Cursor cursor = null;
		if (db.isOpen()) {

			// Keeps rows whose bookingStatus differs from FINISHED. Under SQL comparison rules a
			// NULL status is excluded too, because NULL != 'FINISHED' is not true. Rows are sorted
			// by datetime() of the start text, which SQLite normalises to UTC, so bookings with
			// different offsets sort by instant. Text that datetime() cannot read gives NULL, and
			// NULLs sort first in ascending order.
			cursor = db.query(TABLE_BOOKING_INFO, new String[] { KEY_BOOKING_INFO_UNIQUE_ID,
					KEY_BOOKING_INFO_ID, KEY_BOOKING_INFO_HASH_ID, KEY_BOOKING_INFO_START_DATE_TIME,
							KEY_BOOKING_INFO_END_DATE_TIME, KEY_BOOKING_INFO_LICENCE_TAG,
							KEY_BOOKING_INFO_LOCAL_TIMEZONE, KEY_BOOKING_INFO_SOURCE_LOCATION,
							KEY_BOOKING_INFO_ISCANCEL, KEY_BOOKING_INFO_VEHICLE_ID,
							KEY_BOOKING_INFO_VEHICLE_HASH_ID, KEY_BOOKING_INFO_TRIP_HASH_ID,
							KEY_BOOKING_INFO_VEHICLE_EXCHANGE_HASH_ID, KEY_BOOKING_INFO_ISRECURSIVE,
							KEY_BOOKING_INFO_RECCURING_ID, KEY_BOOKING_INFO_BOOKING_TYPE,
							KEY_BOOKING_INFO_ISBOOKING_FINISHED, KEY_BOOKING_INFO_ISBOOKING_RUNNING,
							KEY_BOOKING_INFO_ISPENDING, KEY_BOOKING_INFO_VEHICLE_STATUS,
							KEY_BOOKING_INFO_VEHICLE_LOCATION_EXCHANGE_ID, KEY_BOOKING_INFO_ISLOCK,
							KEY_BOOKING_INFO_ISUNLOCK, KEY_BOOKING_INFO_TRIP_ID,
							KEY_BOOKING_INFO_HIDE_CANCEL, KEY_BOOKING_INFO_VEHICLE_IMAGEPATH,
							KEY_BOOKING_INFO_BOOKING_REFERENCE, KEY_BOOKING_INFO_BOOKING_STATUS,
							KEY_BOOKING_INFO_TOTAL_EXPENSE, KEY_BOOKING_INFO_TOTAL_KM,
							KEY_BOOKING_INFO_NEGOTIATED_TIMESTAMP_UTC, KEY_BOOKING_INFO_ACTION_STATUS,
							KEY_BOOKING_INFO_EARLY_OPEN_MINUTES }, KEY_BOOKING_INFO_BOOKING_STATUS + //$NON-NLS-1
							"!=?", new String[] { "FINISHED" }, null, null, "datetime(" + KEY_BOOKING_INFO_START_DATE_TIME + ") ASC", null); //$NON-NLS-1 //$NON-NLS-2
		}

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Booking booking = new Booking();
					// The mapping mirrors getBookingInfo index for index, so a change to one
					// projection must be made in both.
					booking.set_bookingUniqueId(cursor.getInt(0));
					booking.set_bookingId(cursor.getInt(1));
					booking.set_bookingIdHash(cursor.getString(2));

					if (cursor.getString(3) != null) {
						DateTime bookingStart = DateTime.parse(cursor.getString(3), theDateTimeFormatter
								.withZone(DateTimeZone.forID("CET"))); //$NON-NLS-1
						booking.set_bookingStart(bookingStart);
					}

					if (cursor.getString(4) != null) {
						DateTime bookingEnd = DateTime.parse(cursor.getString(4), theDateTimeFormatter
								.withZone(DateTimeZone.forID("CET"))); //$NON-NLS-1
						booking.set_bookingEnd(bookingEnd);
					}
					booking.set_licenseTag(cursor.getString(5));
					booking.set_localTimeZone(cursor.getString(6));
					booking.set_sourceLocation(cursor.getString(7));

					if (cursor.getString(8) != null) {
						booking.set_isCancel(cursor.getString(8).equals("1")); //$NON-NLS-1
					}

					booking.set_vehicleId(cursor.getInt(9));
					booking.set_vehicleHashId(cursor.getString(10));
					booking.set_tripHashId(cursor.getString(11));
					booking.set_vehicleExchangeHashId(cursor.getString(12));

					if (cursor.getString(13) != null) {
						booking.set_isRecursive(cursor.getString(13).equals("1")); //$NON-NLS-1
					}

					booking.set_reccuringId(cursor.getString(14));
					booking.set_bookingType(cursor.getString(15));
					if (cursor.getString(16) != null) {
						booking.set_isBookingFinished(cursor.getString(16).equals("1")); //$NON-NLS-1
					}

					if (cursor.getString(17) != null) {
						booking.set_isBookingRunning(cursor.getString(17).equals("1")); //$NON-NLS-1
					}

					if (cursor.getString(18) != null) {
						booking.set_isPending(cursor.getString(18).equals("1")); //$NON-NLS-1
					}

					booking.set_vehicleStatus(cursor.getString(19));
					booking.set_vehicleLocationExchangeId(cursor.getInt(20));

					if (cursor.getString(21) != null) {
						booking.set_isLock(cursor.getString(21).equals("1")); //$NON-NLS-1
					}

					if (cursor.getString(22) != null) {
						booking.set_isUnlock(cursor.getString(22).equals("1")); //$NON-NLS-1
					}

					booking.set_tripId(cursor.getInt(23));

					if (cursor.getString(24) != null) {
						booking.set_hideCancel(cursor.getString(24).equals("1")); //$NON-NLS-1
					}

					booking.set_vehicleImagePath(cursor.getString(25));
					booking.set_bookingReference(cursor.getString(26));
					booking.set_bookingStatus(cursor.getString(27));
					booking.set_totalExpense(cursor.getString(28));
					booking.set_totalKm(cursor.getString(29));
					booking.set_negotiatedTimestampUtc(cursor.getString(30));
					booking.set_actionStatus(cursor.getString(31));
					booking.set_earlyOpenMinutes(cursor.getInt(32));

					BookingsList.add(booking);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return BookingsList;
	}

	// update lock/unlock state, booking status, negotiated time and action status
	public int updateBookingStatus(String bookingHashId, boolean isLock, boolean isUnlock,
			String bookingStatus, String negotiatedTimeStampUtc, String actionStatus) {

		// Writes the lock flags, status, negotiated time and action status for the booking with
		// this hash id. If no row has the hash, a row holding only these five columns is inserted:
		// bookingId comes from AUTOINCREMENT and the hash column is not written. Returns the new
		// row id or the number of updated rows.
		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		ContentValues values = new ContentValues();

		// Booleans are stored as 1 or 0 and read back by the booking readers as the text "1" or
		// "0".
		values.put(KEY_BOOKING_INFO_ISLOCK, isLock);
		values.put(KEY_BOOKING_INFO_ISUNLOCK, isUnlock);
		values.put(KEY_BOOKING_INFO_BOOKING_STATUS, bookingStatus);

		values.put(KEY_BOOKING_INFO_NEGOTIATED_TIMESTAMP_UTC, negotiatedTimeStampUtc);
		values.put(KEY_BOOKING_INFO_ACTION_STATUS, actionStatus);

		int val;

		if (!isBookingInfoExistsByHashId(bookingHashId)) {
			// insert row
			val = (int) db.insert(TABLE_BOOKING_INFO, null, values);
			Logger.printLog(TAG, Logcat.Debug, "Insert into Booking"); //$NON-NLS-1

		}

		else {
			// update row
			val = db.update(TABLE_BOOKING_INFO, values, KEY_BOOKING_INFO_HASH_ID + " = ?",
					new String[] { String.valueOf(bookingHashId) });

			Logger.printLog(TAG, Logcat.Debug,
					"Update into Booking for BookingHashId " + bookingHashId); //$NON-NLS-1

		}

		db.close(); // Closing database connection

		return val;
	}

	// update booking with negotiatedTime, actionState, bookinStatus
	public int updateBookingWithNegotiatedTimeActionState(String bookingHashId, String bookingStatus,
			String negotiatedTimeStampUtc, String actionStatus) {

		// Same insert-or-update flow as updateBookingStatus, but the values omit isLock and
		// isUnlock, so an update leaves both unchanged.
		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		ContentValues values = new ContentValues();

		values.put(KEY_BOOKING_INFO_BOOKING_STATUS, bookingStatus);

		values.put(KEY_BOOKING_INFO_NEGOTIATED_TIMESTAMP_UTC, negotiatedTimeStampUtc);
		values.put(KEY_BOOKING_INFO_ACTION_STATUS, actionStatus);

		int val;

		if (!isBookingInfoExistsByHashId(bookingHashId)) {
			// insert row
			val = (int) db.insert(TABLE_BOOKING_INFO, null, values);
			Logger.printLog(TAG, Logcat.Debug, "Insert into Booking"); //$NON-NLS-1

		}

		else {
			// update row
			val = db.update(TABLE_BOOKING_INFO, values, KEY_BOOKING_INFO_HASH_ID + " = ?",
					new String[] { String.valueOf(bookingHashId) });

			Logger.printLog(TAG, Logcat.Debug,
					"Update into Booking for BookingHashId " + bookingHashId); //$NON-NLS-1

		}

		db.close(); // Closing database connation

		return val;
	}

	// close  booking with bookingStatus
			public int closeBookingStatus(String bookingHashId, String status) {

				// Returns 0 when the database is not open or when the write throws. The exception
				// is printed and swallowed, and the database is still closed afterwards.
				SQLiteDatabase db = this.getWritableDatabase(cipherKey);
				int val=0;
				if(db.isOpen()){
					ContentValues values = new ContentValues();

					values.put(KEY_BOOKING_INFO_BOOKING_STATUS, status);

					try{ 
						if (!isBookingInfoExistsByHashId(bookingHashId)) {
							// insert row
							val = (int) db.insert(TABLE_BOOKING_INFO, null, values);
							
						}

						else {
							// update row
							val = db.update(TABLE_BOOKING_INFO, values, KEY_BOOKING_INFO_HASH_ID + " = ?",
									new String[] { String.valueOf(bookingHashId) });
						}
					} catch (Exception e) { 
						e.printStackTrace(); 
					}
					db.close(); // Closing database connation
				}

				return val;
			}

	private boolean isBookingInfoExistsByHashId(String bookingHashId) {

		// Existence check by hash id. Like the other checks, it closes only its cursor so the
		// caller's open connection stays usable.
		SQLiteDatabase db = this.getReadableDatabase(cipherKey);
		Cursor cursor = db.query(TABLE_BOOKING_INFO, new String[] { KEY_BOOKING_INFO_HASH_ID },
				KEY_BOOKING_INFO_HASH_ID + "=?", new String[] { String.valueOf(bookingHashId) }, null, //$NON-NLS-1
				null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count > 0;
	}

	// update booking with negotiatedTime, timestamp with booking negative
	// responose
	public int updateBookingWithNegotiatedTimeLockUnlockError(boolean isUnlock, boolean isLock,
			String bookingHashId, String bookingStatus, String negotiatedTimeStampUtc, String actionStatus) {

		// Writes the same five columns with the same flow as updateBookingStatus. Only the
		// parameter order differs, with isUnlock first, so callers must pass the flags in this
		// order.
		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		ContentValues values = new ContentValues();

		values.put(KEY_BOOKING_INFO_ISLOCK, isLock);
		values.put(KEY_BOOKING_INFO_ISUNLOCK, isUnlock);
		values.put(KEY_BOOKING_INFO_BOOKING_STATUS, bookingStatus);

		values.put(KEY_BOOKING_INFO_NEGOTIATED_TIMESTAMP_UTC, negotiatedTimeStampUtc);
		values.put(KEY_BOOKING_INFO_ACTION_STATUS, actionStatus);

		int val;
		if (!isBookingInfoExistsByHashId(bookingHashId)) {
			// insert row
			val = (int) db.insert(TABLE_BOOKING_INFO, null, values);
			Logger.printLog(TAG, Logcat.Debug, "Insert into Booking"); //$NON-NLS-1

		}

		else {
			// update row
			val = db.update(TABLE_BOOKING_INFO, values, KEY_BOOKING_INFO_HASH_ID + " = ?",
					new String[] { String.valueOf(bookingHashId) });

			Logger.printLog(TAG, Logcat.Debug,
					"Update into Booking for BookingHashId " + bookingHashId); //$NON-NLS-1

		}

		db.close(); // Closing database connation

		return val;
	}

	// Add or update contract type groups of booking

	public int updateAllContractTypeGroupByBookingId(int bookingId,
			ArrayList<ContractTypeGroup> contractTypeGroupsList) {

		// Upserts each group in the list under the given booking, keyed by group id plus booking
		// id. Groups already stored but absent from the list are kept. Returns only the last
		// step's result, or 0 for an empty list.
		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		int val = 0;
		for (ContractTypeGroup ctg : contractTypeGroupsList) {
			ContentValues values = new ContentValues();

			values.put(KEY_CONTRACT_TYPE_GROUP_BOOKING_ID, bookingId); //$NON-NLS-1

			values.put(KEY_CONTRACT_TYPE_GROUP_ID, ctg.getContractTypeGroupId()); //$NON-NLS-1
			values.put(KEY_CONTRACT_TYPE_GROUP_NAME, ctg.getContractTypeGroupName()); //$NON-NLS-1
			values.put(KEY_CONTRACT_TYPE_GROUP_HASH_ID, ctg.getContractTypeGroupHashId()); // $NON-NLS-1
			values.put(KEY_CONTRACT_TYPE_SELECTED_GROUP_ID, ctg.getSelectedContractTypeGroupId()); // $NON-NLS-1

			if (!isContractTypeGroupExists(ctg.getContractTypeGroupId(), bookingId)) {
				// insert row
				val = (int) db.insert(TABLE_CONTRACT_TYPE_GROUP, null, values);
				Logger.printLog(TAG, Logcat.Debug, "Insert into contractTypeGroup"); //$NON-NLS-1

			}

			else {
				// update row
				val = db.update(TABLE_CONTRACT_TYPE_GROUP, values, KEY_CONTRACT_TYPE_GROUP_ID
						+ " = ?  AND " + KEY_CONTRACT_TYPE_GROUP_BOOKING_ID + "=?", //$NON-NLS-1
						new String[] { String.valueOf(ctg.getContractTypeGroupId()),
							String.valueOf(bookingId) });

				Logger.printLog(TAG, Logcat.Debug, "Update into contractTypeGroup for CtgID " //$NON-NLS-1
						+ ctg.getContractTypeGroupId() + "BookingId " + bookingId); //$NON-NLS-1

			}

		}
		db.close(); // Closing database connation

		return val;
	}

	public int addAllContractTypeGroup(int bookingId,
			ArrayList<ContractTypeGroup> contractTypeGroupsList) {

		// Adding new contract type group for booking

		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		// Runs the same per-group upsert as updateAllContractTypeGroupByBookingId, so calling it
		// for stored groups updates them instead of adding duplicate rows.
		int val = 0;
		for (ContractTypeGroup ctg : contractTypeGroupsList) {
			ContentValues values = new ContentValues();

			values.put(KEY_CONTRACT_TYPE_GROUP_BOOKING_ID, bookingId); //$NON-NLS-1

			values.put(KEY_CONTRACT_TYPE_GROUP_ID, ctg.getContractTypeGroupId()); //$NON-NLS-1
			values.put(KEY_CONTRACT_TYPE_GROUP_NAME, ctg.getContractTypeGroupName()); //$NON-NLS-1
			values.put(KEY_CONTRACT_TYPE_GROUP_HASH_ID, ctg.getContractTypeGroupHashId()); // $NON-NLS-1
			values.put(KEY_CONTRACT_TYPE_SELECTED_GROUP_ID, ctg.getSelectedContractTypeGroupId()); // $NON-NLS-1

			if (!isContractTypeGroupExists(ctg.getContractTypeGroupId(), bookingId)) {
				// insert row
				val = (int) db.insert(TABLE_CONTRACT_TYPE_GROUP, null, values);
				Logger.printLog(TAG, Logcat.Debug, "Insert into contractTypeGroup"); //$NON-NLS-1

			}

			else {
				// update row
				val = db.update(TABLE_CONTRACT_TYPE_GROUP, values, KEY_CONTRACT_TYPE_GROUP_ID
						+ " = ?  AND " + KEY_CONTRACT_TYPE_GROUP_BOOKING_ID + "=?", //$NON-NLS-1
						new String[] { String.valueOf(ctg.getContractTypeGroupId()),
							String.valueOf(bookingId) });

				Logger.printLog(TAG, Logcat.Debug, "Update into contractTypeGroup for CtgID " //$NON-NLS-1
						+ ctg.getContractTypeGroupId() + "BookingId " + bookingId); //$NON-NLS-1

			}

		}
		db.close(); // Closing database connation

		return val;
	}

	// check if contract type group exists for booking

	private boolean isContractTypeGroupExists(int contractTypeId, int bookingID) {

		SQLiteDatabase db = this.getReadableDatabase(cipherKey);
		// Matches on both group id and booking id, so the same group can exist once for each
		// booking.
		Cursor cursor = db.query(TABLE_CONTRACT_TYPE_GROUP, new String[] { KEY_CONTRACT_TYPE_GROUP_ID },
				KEY_CONTRACT_TYPE_GROUP_ID + "=? AND " + KEY_CONTRACT_TYPE_GROUP_BOOKING_ID + "=?", //$NON-NLS-1 //$NON-NLS-2
				new String[] { String.valueOf(contractTypeId), String.valueOf(bookingID) }, null, //$NON-NLS-1
				null, null, null);
		int count = cursor.getCount();
		Logger.printLog(TAG, Logcat.Debug, "Found " + count + " CTG's for booking " + bookingID //$NON-NLS-1 //$NON-NLS-2
				+ " and ct " + contractTypeId); //$NON-NLS-1
		
		cursor.close();
		return count > 0;
	}

	// get the selected contract type group of a booking
	public ContractTypeGroup getContractTypeGroup(int bookingId) {

		// Returned empty when the booking has no selected group.
		ContractTypeGroup contractTypeGroup = new ContractTypeGroup();

		SQLiteDatabase db = this.getReadableDatabase(cipherKey);

		// A row counts as selected when selectedContactTypeGroupId differs from "0". The column is
		// TEXT, so the comparison is on text, and a NULL selected id never matches. Only the first
		// matching row is read.
		Cursor cursor = db.query(TABLE_CONTRACT_TYPE_GROUP, new String[] {

				KEY_CONTRACT_TYPE_GROUP_UNIQUE_ID,
				KEY_CONTRACT_TYPE_GROUP_BOOKING_ID,
				KEY_CONTRACT_TYPE_GROUP_ID, KEY_CONTRACT_TYPE_GROUP_NAME,
				KEY_CONTRACT_TYPE_GROUP_HASH_ID, KEY_CONTRACT_TYPE_SELECTED_GROUP_ID }, //$NON-NLS-1
				KEY_CONTRACT_TYPE_GROUP_BOOKING_ID + "=? AND " + //$NON-NLS-1
				KEY_CONTRACT_TYPE_SELECTED_GROUP_ID + "!=?", //$NON-NLS-1
				new String[] { String.valueOf(bookingId), String.valueOf(0) }, null, null, // $NON-NLS-1
				null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {

				contractTypeGroup = new ContractTypeGroup();
				// Index 0, the uniqueId, is fetched but not copied into the result.
				contractTypeGroup.setBookingId(cursor.getInt(1));
				contractTypeGroup.setContractTypeGroupId(cursor.getInt(2));
				contractTypeGroup.setContractTypeGroupName(cursor.getString(3));
				contractTypeGroup.setContractTypeGroupHashId(cursor.getString(4));
				contractTypeGroup.setSelectedContractTypeGroupId(cursor.getInt(5));

			}
			cursor.close();
		}
		db.close();
		return contractTypeGroup;
	}

	public ArrayList<ContractTypeGroup> getAllContractTypeGroup(int bookingId) {

		// get all Contract type group

		ArrayList<ContractTypeGroup> contractTypeGroupsList = new ArrayList<ContractTypeGroup>();
		// Returns every group of the booking, selected or not, in the order the query yields them.
		SQLiteDatabase db = this.getWritableDatabase(cipherKey);

		Cursor cursor = db.query(TABLE_CONTRACT_TYPE_GROUP, new String[] {

				KEY_CONTRACT_TYPE_GROUP_UNIQUE_ID,
				KEY_CONTRACT_TYPE_GROUP_BOOKING_ID,
				KEY_CONTRACT_TYPE_GROUP_ID, KEY_CONTRACT_TYPE_GROUP_NAME,
				KEY_CONTRACT_TYPE_GROUP_HASH_ID, KEY_CONTRACT_TYPE_SELECTED_GROUP_ID }, //$NON-NLS-1
				KEY_CONTRACT_TYPE_GROUP_BOOKING_ID + "=?", new String[] { String.valueOf(bookingId) }, //$NON-NLS-1
				null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {

					ContractTypeGroup contractTypeGroup = new ContractTypeGroup();
					contractTypeGroup.setBookingId(cursor.getInt(1));
					contractTypeGroup.setContractTypeGroupId(cursor.getInt(2));
					contractTypeGroup.setContractTypeGroupName(cursor.getString(3));
					contractTypeGroup.setContractTypeGroupHashId(cursor.getString(4));
					contractTypeGroup.setSelectedContractTypeGroupId(cursor.getInt(5));

					// Adding group to list
					contractTypeGroupsList.add(contractTypeGroup);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return contractTypeGroupsList;
	}

	// delete all data of Contract type group table
	public void deleteContractTypeGroup() {

		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		// Empties the contract group table for all bookings at once.
		db.delete(TABLE_CONTRACT_TYPE_GROUP, null, null);
		// Delete all rows in a table
		db.close();
	}

	// Add tan data info of booking

	public int addTanDataForBooking(int bookingId, Tan tan) {

		// Keeps one TAN record per booking: it updates the row with this bookingId if present,
		// otherwise it inserts one. Timestamps go in as their string form, so a null becomes the
		// text "null", which getTanBookingData skips when parsing.
		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		ContentValues values = new ContentValues();

		values.put(KEY_TAN_INFO_BOOKING_ID, bookingId);
		values.put(KEY_TAN_CRYP_TO_KEY_TIMESTAMP, "" + tan.get_cryptoKeyTimestamp()); //$NON-NLS-1
		values.put(KEY_TAN_RENEWAL_DATE, "" + tan.get_renewalDate()); //$NON-NLS-1
		values.put(KEY_TAN_IMEI, tan.get_imei()); //$NON-NLS-1
		values.put(KEY_TAN_SERVER_LESS_ACTION_SUPPORT, tan.get_serverlessActionSupport()); //$NON-NLS-1
		values.put(KEY_TAN_SUCCESS, tan.get_success()); //$NON-NLS-1
		values.put(KEY_TAN_FAILURE_REASON, tan.get_failureReason()); //$NON-NLS-1

		int val;
		if (!isTanExists(bookingId)) {
			// insert row
			val = (int) db.insert(TABLE_TAN, null, values);
			Logger.printLog(TAG, Logcat.Debug, "Insert into Tan Data"); //$NON-NLS-1

		}

		else {
			// update row
			val = db.update(TABLE_TAN, values, KEY_TAN_INFO_BOOKING_ID + " = ?",
					new String[] { String.valueOf(bookingId) });

			Logger.printLog(TAG, Logcat.Debug, "Update into TAN Date for BookingId " + bookingId); //$NON-NLS-1

		}

		db.close(); // Closing database connation

		return val;

	}

	// check if tan  exists for booking

	private boolean isTanExists(int bookingId) {

		SQLiteDatabase db = this.getReadableDatabase(cipherKey);
		Cursor cursor = db.query(TABLE_TAN, new String[] { KEY_TAN_INFO_BOOKING_ID }, KEY_TAN_INFO_BOOKING_ID
				+ "=?", new String[] { String.valueOf(bookingId) }, null, //$NON-NLS-1
				null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count > 0;

	}

	// get tan data of a booking from TABLE_TAN
	public Tan getTanBookingData(int bookingId) {

		// Returned empty when the booking has no TAN row.
		Tan tan = new Tan();
		final DateTimeFormatter theDateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); //$NON-NLS-1

		SQLiteDatabase db = this.getReadableDatabase(cipherKey);
		Cursor cursor = db.query(TABLE_TAN, new String[] { KEY_TAN_UNIQUE_ID, //$NON-NLS-1
				KEY_TAN_INFO_BOOKING_ID, KEY_TAN_CRYP_TO_KEY_TIMESTAMP, KEY_TAN_RENEWAL_DATE,
				KEY_TAN_IMEI, KEY_TAN_SERVER_LESS_ACTION_SUPPORT, KEY_TAN_SUCCESS,
				KEY_TAN_FAILURE_REASON }, KEY_TAN_INFO_BOOKING_ID + "=?", //$NON-NLS-1
				new String[] { String.valueOf(bookingId) }, 
				null, null, null,
				null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				tan = new Tan();
				tan.set_uniqueId(cursor.getInt(0));
				tan.set_bookingId(cursor.getInt(1));
				try {

					// Both date columns may hold the text "null" for a missing value, so that text
					// is skipped as well as SQL NULL. A parse failure is printed, any date not yet
					// set stays unset, and the remaining fields are still read.
					if (cursor.getString(2) != null && !cursor.getString(2).equalsIgnoreCase("null")) { //$NON-NLS-1
						tan.set_cryptoKeyTimestamp(DateTime.parse(cursor.getString(2),
								theDateTimeFormatter.withZone(DateTimeZone.forID("CET")))); //$NON-NLS-1
					}

					if (cursor.getString(3) != null && !cursor.getString(3).equalsIgnoreCase("null")) //$NON-NLS-1
						if (!cursor.getString(3).equalsIgnoreCase("null")) //$NON-NLS-1
							tan.set_renewalDate(DateTime.parse(cursor.getString(3), theDateTimeFormatter
									.withZone(DateTimeZone.forID("CET"))));
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (cursor.getString(4) != null) {
					tan.set_imei(cursor.getString(4));
				}
				tan.set_serverlessActionSupport(cursor.getInt(5));
				if (cursor.getString(6) != null) {

					// success is stored as 1 or 0 and read back as text, so only "1" means true.
					tan.set_success(cursor.getString(6).equals("1")); //$NON-NLS-1
				}

				// Declared INTEGER but written and read as a string. SQLite keeps text that is not
				// numeric as text in such a column.
				tan.set_failureReason(cursor.getString(7));

			}
			cursor.close();
		}
		db.close();
		return tan;
	}

	// delete all data from TABLE_TAN table
	public void deleteTanBooking() {

		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		db.delete(TABLE_TAN, null, null);
		// Delete all rows in a table
		db.close();
	}

	// get tan Id from booking Id
	public int getTanId(int bookingId) {

		// -1 when the booking has no TAN row. Otherwise this is the TAN row's uniqueId, which
		// addAllTanInfoDataFotTan and getAllTanCodeData use as the link to TAN codes.
		int tanId = -1;
		SQLiteDatabase db = this.getReadableDatabase(cipherKey);
		Cursor cursor = db.query(TABLE_TAN, new String[] { KEY_TAN_UNIQUE_ID }, KEY_TAN_INFO_BOOKING_ID + "=?", //$NON-NLS-1
				new String[] { String.valueOf(bookingId) }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {

				tanId = cursor.getInt(0);
			}
			cursor.close();
		}
		db.close();
		return tanId;
	}

	// Add all tan information data for tan

	public int addAllTanInfoDataFotTan(int tanId, ArrayList<TanInformation> tanInformationsList) {

		// Adding new TAN Info

		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		// Upserts each TAN code keyed by timeSequenceId plus bookingId and links it to the TAN row
		// tanId, so getTanId must be called after the TAN record is stored. Returns only the last
		// step's result, or 0 for an empty list.
		int val = 0;
		for (TanInformation tanInfo : tanInformationsList) {
			ContentValues values = new ContentValues();

			values.put(KEY_TAN_INFO_ID, tanId);
			values.put(KEY_TAN_INFO_CHALLENGE_ID, tanInfo.getChallengeId()); //$NON-NLS-1
			values.put(KEY_TAN_INFO_TAN, tanInfo.getTan()); //$NON-NLS-1
			values.put(KEY_TAN_INFO_TIMESEQUENCEID, tanInfo.getTimeSequenceId()); //$NON-NLS-1
			values.put(KEY_TAN_INFO_BOOKING_ID, tanInfo.getBookingId()); // $NON-NLS-1
			values.put(KEY_TAN_INFO_INFO_HASH_ID, tanInfo.getBookingIdHash()); // $NON-NLS-1
			values.put(KEY_TAN_INFO_INFO_BOOKING_REFERENCE, tanInfo.getBookingReference()); //$NON-NLS-1

			if (!isTanTimeSequenceIdExists(tanInfo.getTimeSequenceId(), tanInfo.getBookingId())) {
				// insert row
				val = (int) db.insert(TABLE_TAN_INFO, null, values);
				Logger.printLog(TAG, Logcat.Debug, "Insert into Tan Info " + tanInfo.getTimeSequenceId() //$NON-NLS-1
						+ " for bookingId - " + tanInfo.getBookingId()); //$NON-NLS-1

			}

			else {
				// update row
				val = db.update(TABLE_TAN_INFO, values, KEY_TAN_INFO_TIMESEQUENCEID + "=? AND " //$NON-NLS-1
						+ KEY_TAN_INFO_BOOKING_ID + "=?", new String[] {
						String.valueOf(tanInfo.getTimeSequenceId()),
							String.valueOf(tanInfo.getBookingId()) });
				Logger.printLog(TAG, Logcat.Debug, "Updated into Tan Info  " + tanInfo.getTimeSequenceId() //$NON-NLS-1
						+ " for bookingId - " + tanInfo.getBookingId()); //$NON-NLS-1

			}

		}
		db.close(); // Closing database connation

		return val;

	}

	// check if tan information already exists for booking

	private boolean isTanTimeSequenceIdExists(int timeSequenceId, int bookingId) {

		SQLiteDatabase db = this.getReadableDatabase(cipherKey);
		Cursor cursor = db.query(TABLE_TAN_INFO, new String[] { KEY_TAN_INFO_TIMESEQUENCEID },
				KEY_TAN_INFO_TIMESEQUENCEID + "=? AND " + KEY_TAN_INFO_BOOKING_ID + "=?", //$NON-NLS-1//$NON-NLS-2
				new String[] { String.valueOf(timeSequenceId), String.valueOf(bookingId) }, null, null, //$NON-NLS-1
				null, null);
		int count = cursor.getCount();
		cursor.close();
		return count > 0;
	}

	// get tan code count 
	public int getTanCodeCount(int bookingId) {

		// Counts TAN codes by bookingId rather than by tanId. Any failure is printed and yields 0
		// after the database is closed.
		int count = 0;
		SQLiteDatabase db = this.getReadableDatabase(cipherKey);

		try {
			Cursor cursor = db.query(TABLE_TAN_INFO, new String[] { KEY_TAN_INFO_BOOKING_ID },
					KEY_TAN_INFO_BOOKING_ID + "=?", new String[] { String.valueOf(bookingId) }, null, null, //$NON-NLS-1
					null, null);
			count = cursor.getCount();
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			db.close();
			count = 0;
		}
		return count;
	}

	public ArrayList<TanInformation> getAllTanCodeData(int tanId) {

		ArrayList<TanInformation> tanInformationsList = new ArrayList<TanInformation>();
		// Loads every TAN code linked to the TAN row tanId, in the order the query yields them.
		SQLiteDatabase db = this.getWritableDatabase(cipherKey);

		Cursor cursor = db.query(TABLE_TAN_INFO, new String[] { KEY_TAN_INFO_UNIQUE_ID,
				KEY_TAN_INFO_ID, KEY_TAN_INFO_CHALLENGE_ID, KEY_TAN_INFO_TAN,
				KEY_TAN_INFO_TIMESEQUENCEID, KEY_TAN_INFO_BOOKING_ID, KEY_TAN_INFO_INFO_HASH_ID,
				KEY_TAN_INFO_INFO_BOOKING_REFERENCE }, KEY_TAN_INFO_ID + "=?", //$NON-NLS-1
				new String[] { String.valueOf(tanId) }, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {

					TanInformation tanInformation = new TanInformation();
					tanInformation.setTanId(cursor.getInt(1));
					// The challenge id is stored as text, parsed to int and then narrowed to byte,
					// which keeps only the low eight bits: "200" parses to 200 and becomes -56. A
					// value that is not numeric throws NumberFormatException out of this method.
					tanInformation.setChallengeId((byte) Integer.parseInt(cursor.getString(2)));

					// The code is read as raw bytes with getBlob.
					byte[] tanByte = cursor.getBlob(3);
					tanInformation.setTan(tanByte);

					tanInformation.setTimeSequenceId(cursor.getInt(4));
					tanInformation.setBookingId(cursor.getInt(5));
					tanInformation.setBookingIdHash(cursor.getString(6));
					tanInformation.setBookingReference(cursor.getString(7));

					tanInformationsList.add(tanInformation);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return tanInformationsList;
	}

	// delete all data of TanInfo table
	public void deleteTanInfo() {

		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		db.delete(TABLE_TAN_INFO, null, null); // Delete all rows in a table
		db.close();
	}

	public int insertOrUpdateCachedApiCall(CachedApiCall aCachedApiCall) {

		// Inserts a new cached call or updates the stored one, choosing by whether a row with its
		// uniqueKey exists. A key of 0 or less is left out of the values, so the insert gets the
		// next AUTOINCREMENT id.
		SQLiteDatabase db = this.getWritableDatabase(cipherKey);
		ContentValues values = new ContentValues();

		if (aCachedApiCall.get_uniqueKey() > 0) {
			values.put(KEY_CACHED_API_CALLS_UNIQUE_ID, aCachedApiCall.get_uniqueKey());
		}

		values.put(KEY_CACHED_API_CALLS_BOOKING_HASH_ID, aCachedApiCall.get_bookingHashId());
		values.put(KEY_CACHED_API_CALLS_ACTION_NAME, aCachedApiCall.get_actionName());
		values.put(KEY_CACHED_API_CALLS_URL, aCachedApiCall.get_url());
		values.put(KEY_CACHED_API_CALLS_POST_BODY, aCachedApiCall.get_postBody());
		// Millisecond instants are stored as whole seconds by integer division, so 90,500 ms
		// becomes 90.
		values.put(KEY_CACHED_API_CALLS_CREATED_TIMESTAMP,
				aCachedApiCall.get_createdTimestamp().getMillis() / 1000);
		values.put(KEY_CACHED_API_CALLS_LAST_TRIED_TIMESTAMP, aCachedApiCall.get_lastAttemptedTimestamp()
				.getMillis() / 1000);
		values.put(KEY_CACHED_API_CALLS_ATTEMPTED_COUNT, aCachedApiCall.get_attemptedCount());

		int val;
		if (!isCachedApiCallExists(aCachedApiCall)) {
			// insert row
			val = (int) db.insert(TABLE_CACHED_API_CALLS, null, values);

			Logger.printLog(TAG, Logcat.Debug, "New ID for CachedApiCall: " + val); //$NON-NLS-1

			// The new row id is written back into the object so later calls update or delete this
			// row. insert returns -1 on failure, and that -1 is stored as well.
			aCachedApiCall.set_uniqueKey(val);
		} else {
			// update row
			val = db.update(TABLE_CACHED_API_CALLS, values, KEY_CACHED_API_CALLS_UNIQUE_ID + " = ?",
					new String[] { String.valueOf(aCachedApiCall.get_uniqueKey()) });

			Logger.printLog(TAG, Logcat.Debug, "Updated CachedApiCall: " + aCachedApiCall.get_uniqueKey()); //$NON-NLS-1
		}

		db.close(); // Closing database connation

		return val;
	}

	private boolean isCachedApiCallExists(CachedApiCall aCachedApiCall) {

		SQLiteDatabase db = this.getReadableDatabase(cipherKey);
		// A new call whose key is 0 matches no row, because AUTOINCREMENT ids start at 1, so it
		// takes the insert branch.
		Cursor cursor = db.query(TABLE_CACHED_API_CALLS, new String[] { KEY_CACHED_API_CALLS_UNIQUE_ID },
				KEY_CACHED_API_CALLS_UNIQUE_ID + "=?", //$NON-NLS-1
				new String[] { String.valueOf(aCachedApiCall.get_uniqueKey()) }, null, null, null, null);
		int count = cursor.getCount();
		Logger.printLog(TAG, Logcat.Debug, "CachedApiCall with id " + aCachedApiCall.get_uniqueKey() //$NON-NLS-1
				+ " exists: " + (count > 0)); //$NON-NLS-1
		cursor.close();
		return count > 0;
	}

	public CachedApiCall getOldestCachedApiCall() {

		CachedApiCall theCachedApiCall = null;

		SQLiteDatabase db = this.getReadableDatabase(cipherKey);
		// Orders by uniqueId and limits the result to one row, so the earliest-inserted entry
		// still queued is returned. The result is null when the queue is empty.
		Cursor cursor = db.query(TABLE_CACHED_API_CALLS, new String[] { KEY_CACHED_API_CALLS_UNIQUE_ID,
				KEY_CACHED_API_CALLS_BOOKING_HASH_ID, KEY_CACHED_API_CALLS_ACTION_NAME,
				KEY_CACHED_API_CALLS_URL, KEY_CACHED_API_CALLS_POST_BODY,
				KEY_CACHED_API_CALLS_CREATED_TIMESTAMP, KEY_CACHED_API_CALLS_LAST_TRIED_TIMESTAMP,
				KEY_CACHED_API_CALLS_ATTEMPTED_COUNT }, null, null, null, null, KEY_CACHED_API_CALLS_UNIQUE_ID,
				"1");
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				int uniqueId = cursor.getInt(0);
				String theBookingHashId = cursor.getString(1);
				String theActionName = cursor.getString(2);
				String theUrl = cursor.getString(3);
				String thePostBody = cursor.getString(4);
				// Seconds are read as int and multiplied by 1000L so the product is a long. For
				// example, 3,000,000 s gives 3,000,000,000 ms, which is beyond the int range.
				int theCreatedTimestamp = cursor.getInt(5);
				// timestamps are stored in seconds
				DateTime theCreatedTimestampDateTime = new DateTime(theCreatedTimestamp * 1000L);
				int theLastTriedTimestamp = cursor.getInt(6);
				DateTime theLastTriedTimestampDateTime = new DateTime(theLastTriedTimestamp * 1000L);
				int theAttemptedCount = cursor.getInt(7);
				// The row's uniqueId is set after construction so the caller can later update or
				// delete this exact entry.
				theCachedApiCall = new CachedApiCall(theBookingHashId, theActionName, theUrl, thePostBody,
						theCreatedTimestampDateTime, theLastTriedTimestampDateTime, theAttemptedCount);
				theCachedApiCall.set_uniqueKey(uniqueId);
			}

			cursor.close();
		}

		db.close();

		return theCachedApiCall;
	}

	public boolean deleteCachedApiCall(CachedApiCall aCachedApiCall) {

		boolean deleted;

		SQLiteDatabase db = this.getWritableDatabase(cipherKey);

		// Deletes by uniqueId and reports true only when exactly one row was removed, so an entry
		// already deleted or never inserted yields false.
		deleted = db.delete(TABLE_CACHED_API_CALLS, KEY_CACHED_API_CALLS_UNIQUE_ID + "="
				+ aCachedApiCall.get_uniqueKey(), null) == 1;

		Logger.printLog(TAG, Logcat.Debug, "Delete action for CachedApiCall with id: " //$NON-NLS-1
				+ aCachedApiCall.get_uniqueKey() + ": " + deleted); //$NON-NLS-1

		db.close();

		return deleted;
	}
}
