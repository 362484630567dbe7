/*
 * Keeps the server's local SQLite store of settings, devices, time tables and four kinds of plans,
 * and turns stored device rows into JSON command objects for callers. Most queries go through a
 * few private helpers that build SQL, run it on the shared database field and copy cursor rows
 * into org.json objects, reading every value as a string. Settings are name/value rows in Setting.
 * Most setting getters and setters read or upsert one row, but a few setters only update and
 * depend on the row having been created earlier. Device rows store their controls as escaped JSON
 * text, which getDevice, getDeviceControl and getPolling parse, expand and convert into code, hex
 * and HTTP forms. Public methods mostly catch their own exceptions and fall back to null, empty or
 * default values.
 */
package com.brilarex.haserver.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;

import com.brilarex.haserver.abstracts.SonosSoapHandler;

import java.net.URLDecoder;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a SQLiteOpenHelper subclass, the framework calls onCreate only when the database file does
 * not exist yet, and calls onOpen each time the file is opened.
 */
public class DatabaseManager extends SQLiteOpenHelper {
	
	/**
	 * A different file name opens a different, empty database. With version 1 and an empty
	 * onUpgrade, the only schema steps are onCreate on a new file and the create-if-not-exists
	 * statements in the constructor.
	 */
	private final static String DATABASE_NAME = "sql19.db";
	private final static int DATABASE_VERSION = 1;
	
	/**
	 * Shared handle used by every helper. It stays null if getWritableDatabase throws, and later
	 * calls then fail with exceptions that most public methods catch.
	 */
	private SQLiteDatabase database;
	
	/**
	 * Opens the database, seeds the Setting table on first run, then makes sure the plan and
	 * time-table tables exist.
	 */
	public DatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		try
		{
			// On a new file, getWritableDatabase calls onCreate first, which creates Setting and
			// Device before the seed check below reads Setting.
			database = this.getWritableDatabase();
			
			
			// An empty result for start_date marks a fresh database. The four rows are inserted
			// once, and later starts skip this block.
			if(selectSetting(new String[] {"start_date"}).length() == 0)
			{
				// The string insert helper wraps its value in one pair of single quotes. With a
				// time of 123, this call gives values ('start_date','123'), which is one name and
				// one value.
				insert("Setting","name,value","start_date','" + System.currentTimeMillis());
				insert("Setting","name,value","last_login_id','0");
				
				// The generated ID is stored once as the ssid setting. getSsid generates a new one
				// only when the stored value is missing or empty.
				String ssid = getUniquePsuedoIDv2(context);
				insert("Setting","name,value","ssid','" + ssid);
				// The empty name row gives setName, which only updates, a row to change.
				insert("Setting","name,value","name','");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// These statements run on every start, for new and existing files, and do nothing once the
		// tables exist. The tables have no keys, so the only thing keeping one row per id is the
		// select-then-update-or-insert logic in the update methods.
		if(database != null)
		{
			try
			{
				database.execSQL("create table if not exists TimeTable (id INTEGER, name VARCHAR(100), data TEXT, last_update_date BIGINT, restore_time INTEGER, manual_time INTEGER);");
				database.execSQL("create table if not exists LightingPlan (id INTEGER, time_table_id INTEGER, section_id INTEGER, data TEXT, last_update_date BIGINT);");
				database.execSQL("create table if not exists SensorPlan (id INTEGER, time_table_id INTEGER, time_table_section_id INTEGER, data TEXT, last_update_date BIGINT);");
				database.execSQL("create table if not exists AcPlan (id INTEGER, time_table_id INTEGER, section_id INTEGER, data TEXT, last_update_date BIGINT);");
				database.execSQL("create table if not exists AcSensorPlan (id INTEGER, time_table_id INTEGER, time_table_section_id INTEGER, data TEXT, last_update_date BIGINT);");

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the file is new, from inside getWritableDatabase. The constructor assigns
		// the same handle again once that call returns.
		database = db;
		Log.e("Database","oncreate");
		try
		{
			// Setting and Device are created only here, not in the constructor's
			// create-if-not-exists block.
			database.execSQL("create table Setting (name VARCHAR(100), value VARCHAR(100));");
			database.execSQL("create table Device (id INTEGER, area_id INTEGER, address VARCHAR(20), sub_address VARCHAR(256), protocol VARCHAR(10), model VARCHAR(50), control TEXT, format VARCHAR(24), last_update_date BIGINT );");

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	
	/**
	 * Builds the statement from raw text. key is the column list, and value goes inside one pair
	 * of quotes, so a caller passing two values embeds the closing and opening quote itself:
	 * "name','" gives values ('name',''). Returns last_insert_rowid, which is SQLite's rowid of
	 * the new row, not the id column; it returns 0 if the cursor is empty.
	 */
	private int insert(String table,String key,String value) throws Exception
	{
		int re = 0;
		String query = "insert into " + table + " (" + key + ") values ('" + value + "')";
		database.execSQL(query);
		Cursor c = database.rawQuery("select last_insert_rowid()", null);
		c.moveToFirst();
		if(!c.isAfterLast())
		{
			re = c.getInt(0);
		}
		c.close();
		return re;
	}
	
	private void update(String table,String data,String condition) throws Exception
	{
		// With an empty condition no where clause is added, so every row of the table is updated.
		String query = "update " + table + " set " + data + " " + (condition.contentEquals("") ? "" : "where " + condition);
		database.execSQL(query);
	}
	
	private void delete(String table,String condition) throws Exception
	{
		// An empty condition deletes every row of the table.
		String query = "delete from " + table + " " + (condition.contentEquals("") ? "" : "where " + condition);
		database.execSQL(query);
	}
	
	private JSONArray select(String table,String field,String condition) throws Exception
	{
		// field and condition are pasted in as SQL text, and an empty condition selects all rows.
		// cursor2JSONArray closes the cursor.
		String query = "select " + field + " from " + table + " " + (condition.contentEquals("") ? "" : "where " + condition);
		Cursor c = database.rawQuery(query, null);
		return cursor2JSONArray(c);
	}
	
	private JSONArray select(String table,String field,String condition,String[] args) throws Exception
	{
		// Always adds "where", so condition must not be empty. Callers append "limit 0,1" to the
		// condition, which works because the limit follows the where text. args bind to the ?
		// marks in order.
		String query = "select " + field + " from " + table + " where " + condition;
		Cursor c = database.rawQuery(query, args);
		return cursor2JSONArray(c);
	}
	
	/**
	 * Builds a parameterized insert with one ? per key: keys {"name","value"} give
	 * ("name","value") values (?,?). keys and values must have equal length, and the table name is
	 * not quoted. The return value is the rowid, as in the string form.
	 */
	private int insert(String table,String[] keys,Object[] values) throws Exception
	{
		int re = 0;
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for(int i = 0;i < keys.length;i++)
		{
			if(i > 0)
			{
				cols.append(",");
				marks.append(",");
			}
			cols.append(quoteName(keys[i]));
			marks.append("?");
		}
		database.execSQL("insert into " + table + " (" + cols + ") values (" + marks + ")", values);
		Cursor c = database.rawQuery("select last_insert_rowid()", null);
		c.moveToFirst();
		if(!c.isAfterLast())
		{
			re = c.getInt(0);
		}
		c.close();
		return re;
	}
	
	private void update(String table,String[] keys,Object[] values,String condition,Object[] conditionArgs) throws Exception
	{
		StringBuilder set = new StringBuilder();
		for(int i = 0;i < keys.length;i++)
		{
			if(i > 0)
			{
				set.append(",");
			}
			set.append(quoteName(keys[i])).append("=?");
		}
		// The set placeholders come before the where placeholders in the SQL, so values are copied
		// first and condition args after. For example, values {"x"} and conditionArgs {"5"} bind
		// value=? to "x" and id=? to "5".
		Object[] args = new Object[values.length + conditionArgs.length];
		System.arraycopy(values, 0, args, 0, values.length);
		System.arraycopy(conditionArgs, 0, args, values.length, conditionArgs.length);
		database.execSQL("update " + table + " set " + set + " where " + condition, args);
	}
	
	private void delete(String table,String condition,Object[] args) throws Exception
	{
		// The condition is required here. An empty one leaves "where" with nothing after it and
		// the statement fails.
		database.execSQL("delete from " + table + " where " + condition, args);
	}
	
	private String quoteName(String name)
	{
		// Wraps an identifier in double quotes and doubles any quote inside it, so a"b becomes
		// "a""b". This lets keys taken from JSON names be used as column names.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	private boolean has(String table,String condition) throws Exception
	{
		// Returns true when count(*) is above zero. An empty condition asks whether the table has
		// any row at all.
		String query = "select count(*) as count from " + table + " " + (condition.contentEquals("") ? "" : "where " + condition);
		Cursor c = database.rawQuery(query, null);
		c.moveToFirst();
		if(!c.isAfterLast())
		{
			if(c.getInt(0) > 0)
			{
				c.close();
				return true;
			}
		}
		c.close();
		return false;
	}
	
	/**
	 * Maps each requested setting name to its value, joining one "name=?" term per entry with " or
	 * ". For example, {"lat","lon"} gives name=? or name=?. A name with no row is absent from the
	 * result rather than empty. If two rows share a name, the value of the last row read wins. An
	 * empty array adds no where clause and returns every setting.
	 */
	private JSONObject selectSetting(String[] arr) throws Exception
	{
		String condition = "";
		
		for(int i = 0;i < arr.length;i++)
		{
			if(!condition.contentEquals(""))
			{
				condition += " or ";
			}
			condition += "name=?";
		}
		
		String query = "select name,value from Setting " + (condition.contentEquals("") ? "" : "where " + condition);
		Cursor c = database.rawQuery(query, arr);
		JSONObject obj = new JSONObject();
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			try
			{
				obj.put(c.getString(0), c.getString(1));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			c.moveToNext();
		}
		c.close();
		return obj;
	}
	
	/**
	 * Copies each row into an object keyed by column name, reading every column with getString, so
	 * numbers come back as strings that getInt later parses. The cursor is closed here, so callers
	 * must not use it afterwards.
	 */
	private JSONArray cursor2JSONArray(Cursor cursor) throws Exception
	{
		JSONArray arr = new JSONArray();
		cursor.moveToFirst();
		while(!cursor.isAfterLast())
		{
			JSONObject obj = new JSONObject();
			for(int i = 0;i < cursor.getColumnCount();i++)
			{
				try
				{
					obj.put(cursor.getColumnName(i), cursor.getString(i));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			arr.put(obj);
			cursor.moveToNext();
		}
		cursor.close();
		return arr;
	}
	
	/**
	 * Reads last_insert_rowid on the shared connection, which reflects the most recent insert made
	 * through it.
	 */
	public int getLastInsertId() throws Exception
	{
		int re = 0;
		String query = "select last_insert_rowid()";
		Cursor c = database.rawQuery(query, null);
		c.moveToFirst();
		if(!c.isAfterLast())
		{
			re = c.getInt(0);
		}
		c.close();
		return re;
	}
	
	/**
	 * Derives a device ID of at most 16 characters in three stages. First it builds a key from the
	 * last two characters of seven Build fields. Then it passes that key to AES.encrypt with the
	 * padded Android ID. Finally it passes that result to AES.encrypt again with a second
	 * 16-character value.
	 */
	private String getUniquePsuedoIDv2(Context myContext) throws Exception
	{
		String uId = "";
		// A field shorter than two characters adds nothing, so this string holds at most 14
		// characters.
		if(Build.BOARD.length() >= 2)
		{
			uId += Build.BOARD.substring(Build.BOARD.length()-2);
		}
		if(Build.BRAND.length() >= 2)
		{
			uId += Build.BRAND.substring(Build.BRAND.length()-2);
		}
		if(Build.DEVICE.length() >= 2)
		{
			uId += Build.DEVICE.substring(Build.DEVICE.length()-2);
		}
		if(Build.MANUFACTURER.length() >= 2)
		{
			uId += Build.MANUFACTURER.substring(Build.MANUFACTURER.length()-2);
		}
		if(Build.MODEL.length() >= 2)
		{
			uId += Build.MODEL.substring(Build.MODEL.length()-2);
		}
		if(Build.PRODUCT.length() >= 2)
		{
			uId += Build.PRODUCT.substring(Build.PRODUCT.length()-2);
		}
		if(Build.SERIAL.length() >= 2)
		{
			uId += Build.SERIAL.substring(Build.SERIAL.length()-2);
		}
		if(uId.length() > 16)
		{
			uId = uId.substring(0,16);
		}
		
		Log.e("getUniquePsuedoIDv2","ID 1: " + uId);
		
		String androidId = Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Pads the Android ID with x up to 16 characters: a 13-character ID gets "xxx" appended.
		// Longer IDs are cut to 16 when passed below.
		for(int i = androidId.length();i < 16;i++)
		{
			androidId += "x";
		}
		Log.e("getUniquePsuedoIDv2","ID 2: " + androidId);

		String md5billing = AES.encrypt(uId, androidId.length() > 16 ? androidId.substring(0,16) : androidId);

		
		String bId = "";
		try
		{
			WifiManager wifi = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
			
			if(wifi != null)
			{
				WifiInfo info = wifi.getConnectionInfo();
				if(info != null)
				{
					if(info.getMacAddress() != null)
					{
						// substring(0,16) throws when the address is shorter than 16 characters.
						// The catch then leaves bId empty and the fallback below applies. A
						// 17-character address loses its last character.
						bId = info.getMacAddress().substring(0,16);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if(bId.contentEquals(""))
		{
			// The fallback needs at least 16 characters from the first stage, or the substring
			// throws out of this method.
			bId = md5billing.substring(0,16);
		}
		
		if(bId.length() > 16)
		{
			bId = bId.substring(0,16);
		}
		
		Log.e("getUniquePsuedoIDv2","ID 3: " + bId);
		
		String md5ssid = AES.encrypt(md5billing, bId);
		if(md5ssid.length() > 16)
		{
			md5ssid = md5ssid.substring(0,16);
		}
		
		return md5ssid;
	}
	
	/**
	 * Adds the bytes of str2 into arr1 position by position, modulo 256, in place, and returns
	 * arr1. For example, 0xF0 plus 'A' (0x41) gives 0x131, which is kept as 0x31. When str2 is
	 * longer than arr1, only its last arr1.length+1 characters are kept, and the loop uses only
	 * the first arr1.length of those. With 8 bytes, "ABCDEFGHIJ" becomes "BCDEFGHIJ", and the J is
	 * never added.
	 */
	private byte[] byteAnd(byte[] arr1,String str2) throws Exception
	{
		if(str2.length() > arr1.length)
		{
			str2 = str2.substring(str2.length()-(arr1.length+1));
		}
		
		byte[] arr2 = str2.getBytes();
		for(int i = 0;i < arr1.length;i++)
		{
			if(i < arr2.length)
			{
				arr1[i] = (byte)(((int)arr1[i]+(int)arr2[i]) & 0xff);
			}
		}
		return arr1;
	}
	
	/**
	 * Writes every row of the named table to the log as one JSON array string.
	 */
	public void ck(String table) throws Exception
	{
		
		JSONArray arr = select(table,"*","");
		Log.e("ck: " + table,arr.toString());
	}
	
	/**
	 * Folds seven Build fields into an 8-byte sum with byteAnd and converts it with
	 * Fun.bytesToHex. It then passes that text to AES.encrypt, with the Wi-Fi address or the first
	 * 16 characters of the text as the second argument, and keeps at most 16 characters of the
	 * result.
	 */
	public String getUniquePsuedoID_old(Context myContext) throws Exception
	{
		byte[] arr = new byte[8];
		arr = byteAnd(arr,Build.BOARD);
		arr = byteAnd(arr,Build.BRAND);
		arr = byteAnd(arr,Build.DEVICE);
		arr = byteAnd(arr,Build.MANUFACTURER);
		arr = byteAnd(arr,Build.MODEL);
		arr = byteAnd(arr,Build.PRODUCT);
		arr = byteAnd(arr,Build.SERIAL);
		Log.e("test",Build.BOARD + " : " + Build.BRAND + " : " + Build.DEVICE + " : " + Build.MANUFACTURER + " : " + Build.MODEL + " : " + Build.PRODUCT + " : " + Build.SERIAL);
		String billing = Fun.bytesToHex(arr);
		
		String bId = "";
		try
		{
			WifiManager wifi = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
			
			if(wifi != null)
			{
				WifiInfo info = wifi.getConnectionInfo();
				if(info != null)
				{
					if(info.getMacAddress() != null)
					{
						bId = info.getMacAddress().substring(0,16);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if(bId.contentEquals(""))
		{
			// The converted text must hold at least 16 characters here, or substring throws out of
			// this method.
			bId = billing.substring(0,16);
		}
		
		String md5ssid = AES.encrypt(billing, bId);
		if(md5ssid.length() > 16)
		{
			md5ssid = md5ssid.substring(0,16);
		}
		return md5ssid;
	}
	
	
	/**
	 * Returns the stored server_addr when it is non-empty; otherwise it returns
	 * Fun.ori_server_addr.
	 */
	public String getServerAddress()
	{
		try
		{
			JSONObject obj = selectSetting(new String[] {"server_addr"});
			if(obj.length() > 0)
			{
				if(!obj.getString("server_addr").contentEquals(""))
				{
					Log.e("DB","getServerAddress: " + obj.getString("server_addr"));
					return obj.getString("server_addr");
				}
			}
			else
			{
				// Creates an empty row when none exists, because setServerAddress only updates and
				// would change nothing without it.
				insert("Setting","name,value","server_addr','");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("DB","getServerAddress: none");
		return Fun.ori_server_addr;
	}
	
	public void setServerAddress(String address)
	{
		Log.e("DB","setServerAddress: " + address);
		try
		{
			// Update only: without the server_addr row that getServerAddress creates, this call
			// has no effect.
			update("Setting",new String[] {"value"},new Object[] {address},"name=?",new Object[] {"server_addr"});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prefers the stored ssid. When it is missing or empty, a new one is generated and written
	 * back.
	 */
	public String getSsid(Context context)
	{
		String re = null;
		try
		{
			JSONObject obj = selectSetting(new String[] {"ssid"});
			if(obj.length() > 0)
			{
				if(!obj.getString("ssid").contentEquals(""))
				{
					re = obj.getString("ssid");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if(re == null)
		{
			try
			{
				re = getUniquePsuedoIDv2(context);
				// Writes through the update helper, so the value is stored only if the
				// constructor's ssid row exists; the generated value is returned either way. If
				// generation throws, "" is returned.
				update("Setting","value='" + re + "'","name='ssid'");
			}
			catch (Exception e) {
				e.printStackTrace();
				re = "";
			}
		}
		return re;
	}
	
	public void setSsid(String ssid)
	{
		try
		{
			update("Setting",new String[] {"value"},new Object[] {ssid},"name=?",new Object[] {"ssid"});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Clears the static Fun.ssid after the write, whether or not the write succeeded.
		Fun.ssid = "";
	}
	
	public String getName()
	{
		String re = "";
		try
		{
			JSONObject obj = selectSetting(new String[] {"name"});
			if(obj.length() > 0)
			{
				// The stored value may be empty. A missing row is created empty here, so setName
				// has a row to update.
				re = obj.getString("name");
			}
			else
			{
				insert("Setting","name,value","name','");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			re = "";
		}
		return re;
	}
	
	public void setName(String name)
	{
		try
		{
			update("Setting",new String[] {"value"},new Object[] {name},"name=?",new Object[] {"name"});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true if any tcp row for this address has a model that, after removing spaces and
	 * lowercasing in the English locale, starts with one of the three prefixes. For example,
	 * "Night Light 2" becomes "nightlight2" and matches. No rows, or an error, give false.
	 */
	public boolean isSensorMonDevice(String address)
	{
		boolean re = false;
		try
		{
			JSONArray arr = select("Device","model","protocol='tcp' and address=?",new String[] {address});
			if(arr != null)
			{
				for(int i = 0;i < arr.length();i++)
				{
					JSONObject obj = arr.getJSONObject(i);
					if(obj.getString("model").replace(" ", "").toLowerCase(Locale.ENGLISH).startsWith("sensormon"))
					{
						re = true;
						break;
					}
					if(obj.getString("model").replace(" ", "").toLowerCase(Locale.ENGLISH).startsWith("litehouz"))
					{
						re = true;
						break;
					}
					if(obj.getString("model").replace(" ", "").toLowerCase(Locale.ENGLISH).startsWith("nightlight"))
					{
						re = true;
						break;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return re;
	}
	
	public boolean isDeviceFormatHex(String address)
	{
		boolean re = false;
		try
		{
			// Checks only the first tcp row for the address, and only the exact value "hex"
			// counts, so "hex_no_line_break" gives false here.
			JSONArray arr = select("Device","format","protocol='tcp' and address=?",new String[] {address});
			if(arr != null)
			{
				if(arr.length() > 0)
				{
					JSONObject obj = arr.getJSONObject(0);
					if(obj.getString("format").contentEquals("hex"))
					{
						re = true;
					}
					else
					{
						re = false;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return re;
	}
	
	/**
	 * Returns every Device row with its control text parsed and each control expanded with
	 * param_pairs, slider defaults, and either code_hex and feedback_hex or an http object.
	 * sub_address is turned into hex for most protocols. A row that throws at any step is left
	 * out, but the other rows are still returned.
	 */
	public JSONArray getDevice(Context context)
	{
		JSONArray deviceArr = new JSONArray();
		JSONArray arr = null;
		try
		{
			arr = select("Device","*","");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if(arr != null)
		{
			for(int i = 0;i < arr.length();i++)
			{
				try
				{
					String protocol = arr.getJSONObject(i).getString("protocol");
					// Undoes the escaping done in updateDevice. A literal \n becomes a real
					// newline, \r becomes a carriage return and then the literal \r again, and \"
					// becomes a quote. So stored a\nb\rc turns into a, a newline, then b\rc before
					// JSON parsing.
					String controlStr = arr.getJSONObject(i).getString("control").replace("\\n","\n").replace("\\r","\r");
					controlStr = controlStr.replace("\r","\\r");
					controlStr = controlStr.replace("\\\"","\"");
					if(controlStr.contentEquals(""))
					{
						controlStr = "[]";
					}
					JSONArray arr2 = new JSONArray(controlStr);
					for(int j = 0;j < arr2.length();j++)
					{
						String par = arr2.getJSONObject(j).getString("parameter");
						arr2.getJSONObject(j).put("param_pairs", new JSONObject());
						if(!par.contentEquals(""))
						{
							// Parameters are "key=value" pairs joined by commas, and each pair
							// must split into exactly two parts. "a=b=c" gives three parts and
							// "x=" gives one, because split drops the trailing empty part, so both
							// are skipped.
							String[] param = par.split(",");
							for(int k = 0;k < param.length;k++)
							{
								if(!param[k].contentEquals(""))
								{
									String[] pair = param[k].split("=");
									if(pair.length == 2)
									{
										arr2.getJSONObject(j).getJSONObject("param_pairs").put(pair[0], pair[1]);
									}
								}
							}
						}
						// Slider controls get digit 0, format "", max "100" and min "0" when these
						// are not given, the same defaults getDeviceControl applies.
						if(arr2.getJSONObject(j).getString("type").contentEquals("sld"))
						{
							if(!arr2.getJSONObject(j).getJSONObject("param_pairs").has("digit"))
							{
								arr2.getJSONObject(j).getJSONObject("param_pairs").put("digit", 0);
							}
							if(!arr2.getJSONObject(j).getJSONObject("param_pairs").has("format"))
							{
								arr2.getJSONObject(j).getJSONObject("param_pairs").put("format", "");
							}
							if(!arr2.getJSONObject(j).getJSONObject("param_pairs").has("max"))
							{
								arr2.getJSONObject(j).getJSONObject("param_pairs").put("max", "100");
							}
							if(!arr2.getJSONObject(j).getJSONObject("param_pairs").has("min"))
							{
								arr2.getJSONObject(j).getJSONObject("param_pairs").put("min", "0");
							}
						}
						if(!arr2.getJSONObject(j).getJSONObject("param_pairs").has("gp"))
						{
							arr2.getJSONObject(j).getJSONObject("param_pairs").put("gp", "");
						}
						// Turns a backslash followed by a real carriage return or line feed into
						// the two-character escapes \r and \n.
						String code = arr2.getJSONObject(j).getString("code").replace("\\\r", "\\r").replace("\\\n", "\\n");
						// Replaces feedback with the text from Html.fromHtml, so entities such as
						// &amp; are decoded before the hex step reads it back with getString.
						arr2.getJSONObject(j).put("feedback",Html.fromHtml(arr2.getJSONObject(j).getString("feedback")));
						boolean http = false;
						if(arr.getJSONObject(i).has("protocol"))
						{
							if(arr.getJSONObject(i).getString("protocol").contentEquals("soap") || arr.getJSONObject(i).getString("protocol").contentEquals("http"))
							{
								http = true;
							}
						}
						if(!http)
						{
							if(arr.getJSONObject(i).getString("format").contentEquals("hex"))
							{
								// Codes in hex format are taken as hex already: spaces are
								// removed, and escaped or real CR and LF become 0D and 0A. For
								// example, "01 02\r" gives "01020D".
								arr2.getJSONObject(j).put("code_hex", code.replace(" ", "").replace("\\r", "0D").replace("\\n", "0A").replace("\r", "0D").replace("\n", "0A"));
								arr2.getJSONObject(j).put("feedback_hex", arr2.getJSONObject(j).getString("feedback").replace(" ", "").replace("\\r", "0D").replace("\\n", "0A").replace("\r", "0D").replace("\n", "0A"));
							}
							else
							{
								arr2.getJSONObject(j).put("code_hex", controlCodeToHex(code));
								arr2.getJSONObject(j).put("feedback_hex", controlCodeToHex(arr2.getJSONObject(j).getString("feedback")));
							}
						}
						else
						{
							// soap and http devices get a request object built from the code and
							// parameter pairs instead of a hex code.
							arr2.getJSONObject(j).put("http", getHttpObjFromCode(arr.getJSONObject(i),code,arr2.getJSONObject(j).getJSONObject("param_pairs")));
							arr2.getJSONObject(j).put("code_hex", "");
							arr2.getJSONObject(j).put("feedback_hex", Html.fromHtml(arr2.getJSONObject(j).getString("feedback")).toString());
						}
					}
					
					arr.getJSONObject(i).put("control", arr2);
					// sub_address_ascii keeps the stored text. sub_address is replaced by the hex
					// of its bytes, except for the two protocols checked, which keep the text.
					arr.getJSONObject(i).put("sub_address_ascii", arr.getJSONObject(i).getString("sub_address"));
					if(!protocol.contentEquals("hue") && !protocol.contentEquals("modbus"))
					{
						arr.getJSONObject(i).put("sub_address", Fun.bytesToHex(arr.getJSONObject(i).getString("sub_address").getBytes()));
					}
					else
					{
						arr.getJSONObject(i).put("sub_address", arr.getJSONObject(i).getString("sub_address"));
					}
					deviceArr.put(arr.getJSONObject(i));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return deviceArr;
	}

	/**
	 * Delegates to Fun.controlCodeToHex, so every conversion in this class uses the same routine.
	 */
	public String controlCodeToHex(String input)
	{
		return Fun.controlCodeToHex(input);
	}
	
	/**
	 * Upserts or deletes one Device row from a JSON object whose names are used directly as column
	 * names. Every key must match a Device column, or the statement fails and the catch drops it.
	 * id must be an integer value.
	 */
	public void updateDevice(JSONObject data)
	{
		JSONArray keys = data.names();
		if(keys != null)
		{
			try
			{
				int id = data.getInt("id");
				
				/*
				 * 删除
				 */
				if(data.getString("last_update_date").contentEquals("-1"))
				{
					deleteDevice(id);
				}
				else
				{
					String[] columns = new String[keys.length()];
					Object[] values = new Object[keys.length()];
					for(int j = 0;j < keys.length();j++)
					{
						columns[j] = keys.getString(j);
						if(keys.getString(j).contentEquals("control"))
						{
							// Escapes real newlines and carriage returns as \n and \r and doubles
							// the backslash before x, so getDevice can restore the line breaks.
							// For example, a real newline becomes the two characters \n.
							values[j] = data.getString(keys.getString(j)).replace("\n", "\\n").replace("\r", "\\r").replace("\\x", "\\\\x");
						}
						else
						{
							values[j] = data.getString(keys.getString(j));
						}
					}
					// The existence check and the write are separate statements. Because the table
					// has no key, this check is what keeps one row per id.
					if(has("Device","id='" + id + "'"))
					{
						update("Device",columns,values,"id=?",new Object[] {String.valueOf(id)});
					}
					else
					{
						insert("Device",columns,values);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void deleteDevice(int id)
	{
		try
		{
			// Deletes every row with this id; failures are only logged.
			delete("Device","id='" + id + "'");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject getDeviceByIp(String ip)
	{
		JSONObject obj = null;
		try
		{
			JSONArray arr = select("Device","*","address like ? limit 0,1",new String[] {"%" + ip + "%"});
			if(arr.length() == 1)
			{
				String controlStr = arr.getJSONObject(0).getString("control").replace("\\n","\n").replace("\\r","\r");
				controlStr = controlStr.replace("\r","\\r").replace("\\\"","\"");
				if(controlStr.contentEquals(""))
				{
					controlStr = "[]";
				}
				JSONArray control = new JSONArray(controlStr);
				arr.getJSONObject(0).put("control", control);
				obj = arr.getJSONObject(0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public JSONObject getDeviceById(int id)
	{
		JSONObject obj = null;
		try
		{
			JSONArray arr = select("Device","id,address,sub_address,protocol","id='" + id + "' limit 0,1");
			if(arr.length() == 1)
			{
				// sub_address goes through controlCodeToHex for every protocol here, whereas
				// getDeviceControl keeps three protocols as text.
				arr.getJSONObject(0).put("sub_address", controlCodeToHex(arr.getJSONObject(0).getString("sub_address")));
				obj = arr.getJSONObject(0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public int getSameDeviceCount(String ip,String protocol)
	{
		int re = 0;
		try
		{
			// count always returns one row, so the result is the number of rows with this address
			// and protocol. It is 0 when there are none or on error.
			JSONArray arr = select("Device","count(id) as c","address=? and protocol=? limit 0,1",new String[] {ip,protocol});
			if(arr.length() == 1)
			{
				re = arr.getJSONObject(0).getInt("c");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return re;
	}
	
	/**
	 * Builds the command for one control of a device. value depends on the widget: 0..1 for
	 * sliders, "RRGGBB" hex for hsv, a directory or "path&#124;file" for dir. Returns null if the
	 * device, its control list, or the control id is missing, or if anything throws.
	 */
	public JSONObject getDeviceControl(int device_id,int control_id,String value)
	{
		JSONArray arr = null;
		JSONObject obj = null;
		JSONObject result = null;
		try
		{
			String controlStr = "id,address,sub_address,control,protocol,format,model";
			arr = select("Device",controlStr,"id='" + device_id + "' limit 0,1");
			if(arr.length() == 1)
			{
				obj = arr.getJSONObject(0);
				// Empty control text leaves result null.
				if(!obj.getString("control").contentEquals(""))
				{
					boolean hex = false;
					if(obj.has("format"))
					{
						hex = obj.getString("format").contentEquals("hex");
					}
					result = new JSONObject();
					result.put("id", obj.getInt("id"));
					result.put("address", obj.getString("address"));
					// sub_address stays as text for the three protocols checked and goes through
					// controlCodeToHex for all others.
					result.put("sub_address", (obj.getString("protocol").contentEquals("wemo") || obj.getString("protocol").contentEquals("hue") || obj.getString("protocol").contentEquals("modbus") ? obj.getString("sub_address") : controlCodeToHex(obj.getString("sub_address"))));
					result.put("protocol", obj.getString("protocol"));
					// Only escaped quotes are undone here, not the newline escapes that getDevice
					// reverses.
					JSONArray control = new JSONArray(obj.getString("control").replace("\\\"", "\""));
					JSONObject ctr = new JSONObject();
					for(int i = 0;i < control.length();i++)
					{
						// Uses the first control whose id equals control_id. If none matches, ctr
						// stays empty and the method returns null below.
						if(control.getJSONObject(i).getInt("id") == control_id)
						{
							ctr = control.getJSONObject(i);
							break;
						}
					}
					if(ctr.length() == 0)
					{
						return null;
					}

					String par = ctr.getString("parameter");
					ctr.put("param_pairs", new JSONObject());
					String gp = "";
					if(!par.contentEquals(""))
					{
						String[] param = par.split(",");
						for(int k = 0;k < param.length;k++)
						{
							if(!param[k].contentEquals(""))
							{
								String[] pair = param[k].split("=");
								if(pair.length == 2)
								{
									ctr.getJSONObject("param_pairs").put(pair[0], pair[1]);
								}
							}
						}
					}
					
					// gp comes only from the parsed parameters and defaults to "".
					if(ctr.getJSONObject("param_pairs").has("gp"))
					{
						gp = ctr.getJSONObject("param_pairs").getString("gp");
					}
					String code = ctr.getString("code");

					// A code written as a JSON object maps keys to codes. A value of
					// "key&#124;arg" selects codeObj[key] as the code and passes arg on as the new
					// value. "&#124;" is the HTML entity form of '|'.
					if(code.indexOf("{") == 0 && code.lastIndexOf("}") == code.length()-1)
					{
						try
						{
							// The code is HTML-decoded before parsing. If parsing fails, code
							// stays as the raw text and code_json is not set.
							JSONObject codeObj = new JSONObject(Html.fromHtml(code).toString());
							result.put("code_json", codeObj);
							String[] valueArr = value.split("&#124;");
							if(valueArr.length > 0)
							{
								if(codeObj.has(valueArr[0]))
								{
									code = codeObj.getString(valueArr[0]);
									if(valueArr.length > 1)
									{
										value = valueArr[1];
									}
								}
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					JSONObject ctrParamObj = ctr.getJSONObject("param_pairs");
					double delay = 0;
					if(ctr.getString("type").contentEquals("sld") || ctr.getString("type").contentEquals("sld_hue") || ctr.getString("type").contentEquals("sld_sat") || ctr.getString("type").contentEquals("sld_tem"))
					{
						double sliderValue = -1;
						try
						{
							sliderValue = Double.parseDouble(value);
						}
						catch (Exception e) {}
						
						if(sliderValue >= 0)
						{
							// The defaults go into ctrParamObj, which is also returned as
							// param_pairs, so the caller sees them.
							if(!ctrParamObj.has("digit"))
							{
								ctrParamObj.put("digit", 0);
							}
							if(!ctrParamObj.has("format"))
							{
								ctrParamObj.put("format", "");
							}
							if(!ctrParamObj.has("max"))
							{
								ctrParamObj.put("max", "100");
							}
							if(!ctrParamObj.has("min"))
							{
								ctrParamObj.put("min", "0");
							}
							
							if(ctrParamObj.getString("format").contentEquals("hex"))
							{
								// The result is min + (max-min)*sliderValue, with sliderValue not
								// clamped in this branch. For example, max "FF", min "00" and
								// sliderValue 0.5 give 127, which is "7f", or "7F" when digit is 2.
								long digitMax = Long.parseLong(ctrParamObj.getString("max"), 16);
								long digitMin = Long.parseLong(ctrParamObj.getString("min"), 16);
								
								long longValue = (int)(((digitMax - digitMin) * sliderValue) + digitMin);
								if(ctrParamObj.getInt("digit") == 0)
								{
									value = Long.toHexString(longValue);
								}
								else
								{
									value = String.format("%0" + ctrParamObj.getInt("digit") + "X",longValue);
								}
								
								// The first and second entries of the control list act as the on
								// and off commands. When the scaled value equals the "on" or "off"
								// parameter with spaces removed, and that entry has a code, its
								// code and delay replace the slider's. When an off parameter is
								// set and on does not match, the second entry is read, which
								// throws for a one-entry list and makes the method return null.
								if(ctrParamObj.has("on") && !control.getJSONObject(0).getString("code").contentEquals("") && ctr.getJSONObject("param_pairs").getString("on").replace(" ","").contentEquals(value))
								{
									code = control.getJSONObject(0).getString("code");
									try
									{
										String delay2 = control.getJSONObject(0).getString("delay");
										if(!delay2.contentEquals(""))
										{
											delay = Double.parseDouble(delay2);
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
									result.put("delay", delay);
								}
								else if(ctrParamObj.has("off") && !control.getJSONObject(1).getString("code").contentEquals("") && ctr.getJSONObject("param_pairs").getString("off").replace(" ","").contentEquals(value))
								{
									code = control.getJSONObject(1).getString("code");
									try
									{
										String delay2 = control.getJSONObject(1).getString("delay");
										if(!delay2.contentEquals(""))
										{
											delay = Double.parseDouble(delay2);
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
									result.put("delay", delay);
								}
								else
								{
									// Otherwise the scaled value replaces every [value] in the
									// control's code.
									code = ctr.getString("code").replace("[value]", value);
									try
									{
										String delay2 = ctr.getString("delay");
										if(!delay2.contentEquals(""))
										{
											delay = Double.parseDouble(delay2);
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
									result.put("delay", delay);
								}
							}
							else
							{
								// Decimal sliders clamp sliderValue to the range 0..1. With min 0,
								// max 100 and sliderValue 0.375, round(37.5)=38 gives "38", or
								// "038" when digit is 3.
								if(sliderValue > 1)
								{
									sliderValue = 1;
								}
								if(sliderValue < 0)
								{
									sliderValue = 0;
								}
								double offset = Math.round((ctrParamObj.getDouble("max") - ctrParamObj.getDouble("min")) * sliderValue);
								double digitMin = ctrParamObj.getDouble("min");
								value = String.valueOf((int)(offset + digitMin));
								if(ctrParamObj.getInt("digit") != 0)
								{
									value = String.format("%0" + ctrParamObj.getInt("digit") + "d",Integer.parseInt(value));
								}
								
								// Same on/off test as in the hex path, except that the parameters
								// are compared without removing spaces.
								if(ctrParamObj.has("on") && !control.getJSONObject(0).getString("code").contentEquals("") && ctr.getJSONObject("param_pairs").getString("on").contentEquals(value))
								{
									code = control.getJSONObject(0).getString("code");
									try
									{
										String delay2 = control.getJSONObject(0).getString("delay");
										if(!delay2.contentEquals(""))
										{
											delay = Double.parseDouble(delay2);
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
									result.put("delay", delay);
								}
								else if(ctrParamObj.has("off") && !control.getJSONObject(1).getString("code").contentEquals("") && ctr.getJSONObject("param_pairs").getString("off").contentEquals(value))
								{
									code = control.getJSONObject(1).getString("code");
									try
									{
										String delay2 = control.getJSONObject(1).getString("delay");
										if(!delay2.contentEquals(""))
										{
											delay = Double.parseDouble(delay2);
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
									result.put("delay", delay);
								}
								else
								{
									code = ctr.getString("code").replace("[value]", value);
									try
									{
										String delay2 = ctr.getString("delay");
										if(!delay2.contentEquals(""))
										{
											delay = Double.parseDouble(delay2);
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
									result.put("delay", delay);
								}
							}
							
							// For ble devices whose model passes this check, commas are appended
							// until the part after the last '|' reaches 18 characters. A last part
							// of 12 characters gets 6 commas; one of 18 or more gets none.
							if(obj.getString("protocol").contentEquals("ble") && obj.getString("model").replace(" ", "").toLowerCase(Locale.ENGLISH).contains("yeelight"))
							{
								String[] arr2 = code.split("\\|");
								int len = arr2[arr2.length-1].length();
								for(int i = len;i < 18;i++)
								{
									code += ",";
								}
							}
						}
						else
						{
							// A slider value that is not a number, or is negative, leaves code
							// unchanged, [value] placeholder included, and only the delay is read.
							try
							{
								String delay2 = ctr.getString("delay");
								if(!delay2.contentEquals(""))
								{
									delay = Double.parseDouble(delay2);
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							result.put("delay", delay);
						}
					}
					else
					{
						if(ctr.getString("type").contentEquals("hsv"))
						{
							// value must hold at least six hex digits, "RRGGBB". A shorter value
							// throws, and the method returns null.
							double r = Long.parseLong(value.substring(0,2),16);
							double g = Long.parseLong(value.substring(2,4),16);
							double b = Long.parseLong(value.substring(4,6),16);
							
							// With cc "1", red is scaled to 0..115 and blue to 0..150, while green
							// is kept. FF gives 115 for red and 150 for blue. The casts below drop
							// fractions, so a red of 80 (128) gives 57.
							if(ctrParamObj.has("cc") && ctrParamObj.getString("cc").contentEquals("1"))
							{
								r = r * 115.0 / 255.0;
								b = b * 150.0 / 255.0;
							}
							
							if(ctrParamObj.has("format") && ctrParamObj.getString("format").contentEquals("hex"))
							{
								// Hex output uses two uppercase digits per channel, so 10 becomes
								// "0A". The other branch writes plain decimal without padding.
								String hexR = Integer.toHexString((int)r).toUpperCase();
								if(hexR.length() == 1)
								{
									hexR = "0" + hexR;
								}

								String hexG = Integer.toHexString((int)g).toUpperCase();
								if(hexG.length() == 1)
								{
									hexG = "0" + hexG;
								}

								String hexB = Integer.toHexString((int)b).toUpperCase();
								if(hexB.length() == 1)
								{
									hexB = "0" + hexB;
								}
								
								code = ctr.getString("code").replace("[r]", hexR).replace("[g]", hexG).replace("[b]", hexB);
							}
							else
							{
								code = ctr.getString("code").replace("[r]", (int)r + "").replace("[g]", (int)g + "").replace("[b]", (int)b + "");
							}
							
							// Same comma padding as the slider path.
							if(obj.getString("protocol").contentEquals("ble") && obj.getString("model").replace(" ", "").toLowerCase(Locale.ENGLISH).contains("yeelight"))
							{
								String[] arr2 = code.split("\\|");
								int len = arr2[arr2.length-1].length();
								for(int i = len;i < 18;i++)
								{
									code += ",";
								}
							}
						}
						else if(ctr.getString("type").contentEquals("dir"))
						{
							// "-1" removes the [directory] placeholder. "path&#124;file" uses the
							// "select" parameter template, if there is one, with path put in.
							if(value.contentEquals("-1"))
							{
								code = code.replace("[directory]", "");
							}
							else
							{
								if(value.indexOf("&#124;") == -1)
								{
									code = code.replace("[directory]", value);
								}
								else
								{
									String[] arr2 = value.split("&#124;");
									// Exactly two parts with "file" second, plus a select
									// parameter, use the template. Any other split puts the first
									// part in place of [directory].
									if(arr2.length == 2 && arr2[1].contentEquals("file") && ctrParamObj.has("select"))
									{
										code = ctrParamObj.getString("select").replace("[directory]", arr2[0]);
									}
									else
									{
										code = code.replace("[directory]", arr2[0]);
									}
								}
							}
							try
							{
								String delay2 = ctr.getString("delay");
								if(!delay2.contentEquals(""))
								{
									delay = Double.parseDouble(delay2);
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							result.put("delay", delay);
						}
						else
						{
							// Other widget types send their code as stored and only read the
							// delay.
							try
							{
								String delay2 = ctr.getString("delay");
								if(!delay2.contentEquals(""))
								{
									delay = Double.parseDouble(delay2);
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							result.put("delay", delay);
						}
					}
					
					// Every soap or http device gets a request object and an empty code_hex,
					// whatever the hex flag says. Other devices get code_hex from the hex rule or
					// from controlCodeToHex.
					if(((obj.has("protocol") && (obj.getString("protocol").contentEquals("soap") || obj.getString("protocol").contentEquals("http")))))
					{
						result.put("http", getHttpObjFromCode(obj,code,ctrParamObj));
						result.put("code_hex", "");
					}
					else if(hex)
					{
						result.put("code_hex", code.replace(" ", "").replace("\\r", "0D").replace("\\n", "0A").replace("\r", "0D").replace("\n", "0A"));
					}
					else
					{
						result.put("code_hex", controlCodeToHex(code));
					}
					// The result also carries the widget type, the filled parameter pairs, the
					// final code text, gp and the control's name.
					result.put("widget", ctr.getString("type"));
					result.put("param_pairs", ctrParamObj);
					result.put("code", code);
					result.put("gp", gp);
					result.put("control_name", ctr.getString("name"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Returns two parallel comma-separated lists over all Device rows. For example, rows (3,100)
	 * and (7,200) give id_list "3,7" and date_list "100,200". An empty table gives two empty
	 * strings, and an error gives null.
	 */
	public JSONObject getDeviceIdDateList()
	{
		JSONObject obj = null;
		String id = "";
		String date = "";
		try
		{
			JSONArray arr = select("Device","id,last_update_date","");
			for(int i = 0;i < arr.length();i++)
			{
				if(i > 0)
				{
					id += ",";
					date += ",";
				}
				id += arr.getJSONObject(i).getString("id");
				date += arr.getJSONObject(i).getString("last_update_date");
			}
			obj = new JSONObject();
			obj.put("id_list", id);
			obj.put("date_list", date);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public boolean isDeviceHasLineBreak(String address)
	{
		// Defaults to true, so an unknown address or an error means line breaks are used. Any row
		// with either no-line-break format gives false.
		boolean linebreak = true;
		try
		{
			JSONArray arr = select("Device","format","address=?",new String[] {address});
			for(int i = 0;i < arr.length();i++)
			{
				if(arr.getJSONObject(i).getString("format").contentEquals("no_line_break") || arr.getJSONObject(i).getString("format").contentEquals("hex_no_line_break"))
				{
					linebreak = false;
					break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return linebreak;
	}
	
	public JSONArray getDeviceIdWithAddress(String address)
	{
		JSONArray arr = new JSONArray();
		try
		{
			// Collects the integer ids of all rows with exactly this address; the array is empty
			// on error.
			JSONArray a = select("Device","id","address=?",new String[] {address});
			for(int i = 0;i < a.length();i++)
			{
				arr.put(a.getJSONObject(i).getInt("id"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return arr;
	}

	/**
	 * Builds one entry per control of type "polling", holding its code or request object, address,
	 * sub_address, gp and delay. An exception stops the loop, and the entries already built are
	 * returned.
	 */
	public JSONArray getPolling(int device_id)
	{
		JSONArray polling = new JSONArray();
		try
		{
			String controlStr = "id,address,sub_address,control,format,protocol";
			JSONArray device = select("Device",controlStr,"id='" + device_id + "' limit 0,1");
			if(device.length() == 1)
			{
				// fails for a device without a format
				device.getJSONObject(0).getString("format");

				if(!device.getJSONObject(0).getString("control").contentEquals(""))
				{
					JSONArray commRarray = new JSONArray(device.getJSONObject(0).getString("control").replace("\\\"","\""));
					for(int i = 0;i < commRarray.length();i++)
					{
						JSONObject comm = commRarray.getJSONObject(i);
						if(comm.getString("type").contentEquals("polling"))
						{
							JSONObject obj = new JSONObject();
							String par = comm.getString("parameter");
							comm.put("param_pairs", new JSONObject());
							if(!par.contentEquals(""))
							{
								String[] param = par.split(",");
								for(int k = 0;k < param.length;k++)
								{
									if(!param[k].contentEquals(""))
									{
										// The -1 limit keeps trailing empty parts, so "x=" here
										// maps x to "". getDevice and getDeviceControl skip that
										// pair instead.
										String[] pair = param[k].split("=",-1);
										if(pair.length == 2)
										{
											comm.getJSONObject("param_pairs").put(pair[0], pair[1]);
										}
									}
								}
							}

							String gp = "";
							if(comm.getJSONObject("param_pairs").has("gp"))
							{
								gp = comm.getJSONObject("param_pairs").getString("gp");
							}
							obj.put("gp", gp);

							String code = comm.getString("code");
							boolean http = (device.getJSONObject(0).has("protocol") && (device.getJSONObject(0).getString("protocol").contentEquals("soap") || device.getJSONObject(0).getString("protocol").contentEquals("http"))) ? true : false;
							if(http)
							{
								obj.put("http", getHttpObjFromCode(device.getJSONObject(0),code,comm.getJSONObject("param_pairs")));
								obj.put("code_hex", "");
								obj.put("code", "");
							}
							else
							{
								// A non-http polling control with no code is skipped.
								if(!code.contentEquals(""))
								{
									String codeHex = "";
									boolean hex = false;
									if(device.getJSONObject(0).has("format"))
									{
										hex = device.getJSONObject(0).getString("format").contentEquals("hex");
									}
									if(hex)
									{
										codeHex = code.replace(" ", "").replace("\\r", "0D").replace("\\n", "0A").replace("\r", "0D").replace("\n", "0A");
										// In hex format the code field holds the converted hex,
										// the same text as code_hex; otherwise code keeps the raw
										// text.
										obj.put("code", codeHex);
									}
									else
									{
										codeHex = controlCodeToHex(code);
										obj.put("code", code);
									}
									obj.put("code_hex", codeHex);
								}
								else
								{
									continue;
								}
							}
							
							obj.put("address", device.getJSONObject(0).getString("address"));
							obj.put("sub_address", device.getJSONObject(0).getString("sub_address"));
							// A delay of "" means 0. A value that does not parse throws and ends
							// the whole loop.
							double delay = comm.getString("delay").contentEquals("") ? 0 : Double.parseDouble(comm.getString("delay"));
							if(delay <= 0)
							{
								// default polling delay
								delay = 60;
							}
							obj.put("delay", delay);
							
							// Every entry carries type "control".
							obj.put("type", "control");
							polling.put(obj);
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return polling;
	}

	/**
	 * Builds a request description from a code that is HTML-decoded and split on '|'. For soap
	 * devices, the first part picks one of the imported SOAP handler's static builders, and the
	 * second part is passed as content when there are exactly two parts. An unknown command leaves
	 * the result null. For other devices it builds an http object with path, header, content,
	 * method and an optional parameter object.
	 */
	private JSONObject getHttpObjFromCode(JSONObject obj,String code,JSONObject parObj) throws Exception
	{
		JSONObject re = null;

		// split drops trailing empty parts, so "path|" gives one part and is treated like "path".
		String[] arr = Html.fromHtml(code).toString().split("\\|");
		String content = "";
		if(arr.length > 1)
		{
			if(arr.length == 2)
			{
				content = arr[1];
			}
		}
		
		try
		{
			if (obj.getString("protocol").contentEquals("soap"))
			{
				if(arr[0].contentEquals("repeat_normal"))
				{
					re = SonosSoapHandler.repeatNormal();
				}
				else if(arr[0].contentEquals("repeat_one"))
				{
					re = SonosSoapHandler.repeatOne();
				}
				else if(arr[0].contentEquals("repeat_all"))
				{
					re = SonosSoapHandler.repeatAll();
				}
				else if(arr[0].contentEquals("next"))
				{
					re = SonosSoapHandler.next();
				}
				else if(arr[0].contentEquals("play"))
				{
					re = SonosSoapHandler.play();
				}
				else if(arr[0].contentEquals("pause"))
				{
					re = SonosSoapHandler.pause();
				}
				else if(arr[0].contentEquals("position"))
				{
					re = SonosSoapHandler.getPosition();
				}
				else if(arr[0].contentEquals("clearqueue"))
				{
					re = SonosSoapHandler.clearQueue();
				}
				else if(arr[0].contentEquals("volume"))
				{
					re = SonosSoapHandler.volume(content);
				}
				else if(arr[0].contentEquals("getvolume"))
				{
					re = SonosSoapHandler.getVolume();
				}
				else if(arr[0].contentEquals("enqueue"))
				{
					re = SonosSoapHandler.enQueue();
				}
				else if(arr[0].contentEquals("seek"))
				{
					re = SonosSoapHandler.seek();
				}
				else if(arr[0].contentEquals("source_dir"))
				{
					re = SonosSoapHandler.sourceDirectory(content);
				}
				else if(arr[0].contentEquals("state"))
				{
					re = SonosSoapHandler.state();
				}
				else if(arr[0].contentEquals("getqueue"))
				{
					re = SonosSoapHandler.getQueue();
				}
				else if(arr[0].contentEquals("playqueue"))
				{
					re = SonosSoapHandler.playQueue(content);
				}
			}
			else
			{
				String path = arr[0];
				if(path.contains("[address]"))
				{
					path = path.replace("[address]", obj.getString("address"));
				}
				re = new JSONObject();
				re.put("protocol", "http");
				re.put("path", path);
				re.put("header", new JSONObject());
				re.put("content", "");
				if(parObj.has("header"))
				{
					// Headers come as Name:Value pairs joined by '|', and each value is
					// URL-decoded after splitting. A value containing ':' must be sent as %3A, or
					// the pair splits into three parts and is skipped. For example,
					// "Accept:text%2Fhtml" gives Accept set to text/html.
					String hStr = parObj.getString("header");
					if(!hStr.contentEquals(""))
					{
						String[] hArr = hStr.split("\\|");
						for(int i = 0;i < hArr.length;i++)
						{
							String[] h2 = hArr[i].split("\\:");
							if(h2.length == 2)
							{
								re.getJSONObject("header").put(h2[0], URLDecoder.decode(h2[1], "UTF-8"));
							}
						}
					}
				}
				if(parObj.has("auth_user") && parObj.has("auth_pw"))
				{
					String authKey = "";
					byte[] data = (parObj.getString("auth_user") + ":" + parObj.getString("auth_pw")).getBytes("UTF-8");
					// Both encoders produce the same unwrapped Base64 text. The platform encoder
					// is used below API 26, where java.util.Base64 is not available.
					if (Build.VERSION.SDK_INT >= 26)
					{
					    authKey = "Basic " + Base64.getEncoder().encodeToString(data);
					}
					else
					{
						authKey = "Basic " + android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
					}
					if(!authKey.contentEquals(""))
					{
						re.getJSONObject("header").put("Authorization", authKey);
					}
				}
				// auth_basic is applied last, so it replaces any Authorization header built from
				// auth_user and auth_pw.
				if(parObj.has("auth_basic"))
				{
					re.getJSONObject("header").put("Authorization", "Basic " + parObj.getString("auth_basic"));
				}
				// A single part means get by default, and more parts default to post. Two parts
				// give a body. An odd count of three or more gives name/value pairs from the parts
				// after the path, so "u|a|1|b|2" gives parameter {a:1,b:2}. An even count of four
				// or more sets only the method.
				if(arr.length == 1)
				{
					String method = "get";
					if(parObj.has("method"))
					{
						method = parObj.getString("method");
					}
					re.put("method", method);
				}
				else
				{
					if(arr.length > 1)
					{
						String method = "post";
						if(parObj.has("method"))
						{
							method = parObj.getString("method");
						}
						JSONObject pObj = new JSONObject();
						re.put("method", method);
						if(arr.length == 2)
						{
							re.put("content", arr[1]);
						}
						else
						{
							if(arr.length % 2 == 1)
							{
								for(int i = 1;i+1 < arr.length;i=i+2)
								{
									pObj.put(arr[i], arr[i+1]);
								}
								re.put("parameter", pObj);
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			// On any error, the object built so far, or null, is returned.
			e.printStackTrace();
		}
		return re;
	}
	
	/**
	 * Reads the setting named by the prefix plus username, or "" when it is absent.
	 */
	public String getHueUsername(String username)
	{
		String re = "";
		try
		{
			String name = "hue_username_" + username;
			JSONObject obj = selectSetting(new String[] {name});
			if(obj.length() > 0)
			{
				re = obj.getString(name);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return re;
	}
	
	/**
	 * Upserts that same setting. The name is bound as a parameter, so any username text is stored
	 * as it is.
	 */
	public void setHueUsername(String username,String value)
	{
		try
		{
			String name = "hue_username_" + username;
			JSONObject obj = selectSetting(new String[] {name});
			if(obj.length() > 0)
			{
				update("Setting",new String[] {"value"},new Object[] {value},"name=?",new Object[] {name});
			}
			else
			{
				insert("Setting",new String[] {"name","value"},new Object[] {name,value});
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject getUHooAccount()
	{
		// Both keys default to "", so callers always get a username field and a password field.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("username", "");
			obj.put("password", "");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try
		{
			JSONObject usernameobj = selectSetting(new String[] {"uhoo_username"});
			if(usernameobj.length() > 0)
			{
				obj.put("username", usernameobj.getString("uhoo_username"));
			}
			
			JSONObject passwordobj = selectSetting(new String[] {"uhoo_password"});
			if(passwordobj.length() > 0)
			{
				obj.put("password", passwordobj.getString("uhoo_password"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public void setUHooAccount(String username,String password)
	{
		try
		{
			// Username and password are upserted independently, each after checking whether its
			// own row exists.
			JSONObject usernameobj = selectSetting(new String[] {"uhoo_username"});
			if(usernameobj.length() > 0)
			{
				update("Setting",new String[] {"value"},new Object[] {username},"name=?",new Object[] {"uhoo_username"});
			}
			else
			{
				insert("Setting",new String[] {"name","value"},new Object[] {"uhoo_username",username});
			}
			
			JSONObject passwordobj = selectSetting(new String[] {"uhoo_password"});
			if(passwordobj.length() > 0)
			{
				update("Setting",new String[] {"value"},new Object[] {password},"name=?",new Object[] {"uhoo_password"});
			}
			else
			{
				insert("Setting",new String[] {"name","value"},new Object[] {"uhoo_password",password});
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject getLocation()
	{
		JSONObject obj = null;
		try
		{
			// Returns the object when either lat or lon exists, so it may hold only one of them.
			// Returns null when neither exists or on error.
			obj = selectSetting(new String[] {"lat","lon"});
			if(obj.length() <= 0)
			{
				obj = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public void updateLocation(JSONObject obj)
	{
		try
		{
			JSONObject locationObj = selectSetting(new String[] {"lat","lon"});
			if(locationObj.length() > 0)
			{
				// When either row exists, both are updated, so a missing second row is not created
				// here; when neither exists, both are inserted. Doubles become text by
				// concatenation, so 25.5 is stored as '25.5'.
				update("Setting","value='" + obj.getDouble("lat") + "'","name='" + "lat" + "'");
				update("Setting","value='" + obj.getDouble("lon") + "'","name='" + "lon" + "'");
			}
			else
			{
				insert("Setting","name,value","lat','" + obj.getDouble("lat"));
				insert("Setting","name,value","lon','" + obj.getDouble("lon"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setPollingDelay(String sub_address,String delay)
	{
		// An empty sub_address is ignored.
		if(!sub_address.contentEquals(""))
		{
			try
			{
				String name = "polling_delay_" + sub_address;
				JSONObject obj = selectSetting(new String[] {name});
				if(obj.length() > 0)
				{
					update("Setting",new String[] {"value"},new Object[] {delay},"name=?",new Object[] {name});
				}
				else
				{
					insert("Setting",new String[] {"name","value"},new Object[] {name,delay});
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public long getPollingDelay(String sub_address)
	{
		if(!sub_address.contentEquals(""))
		{
			try
			{
				String name = "polling_delay_" + sub_address;
				JSONObject obj = selectSetting(new String[] {name});
				if(obj.length() > 0)
				{
					// The stored text must parse as a long; otherwise the catch falls through to
					// the default.
					return Long.parseLong(obj.getString(name));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The default is 60 * 1000 = 60000 when nothing valid is stored.
		return 60 * 1000;
	}
	
	/**
	 * Deletes the time table when last_update_date is "-1". Otherwise it upserts id, name, data
	 * and last_update_date, leaving restore_time and manual_time untouched. A missing key throws,
	 * and nothing is written.
	 */
	public void updateTimeTable(JSONObject obj)
	{
		try
		{
			if(obj.has("id"))
			{
				if(obj.has("last_update_date") && obj.getString("last_update_date").contentEquals("-1"))
				{
					delete("TimeTable","id=?",new Object[] {obj.getString("id")});
				}
				else
				{
					String[] columns = new String[] {"id","name","data","last_update_date"};
					Object[] values = new Object[] {obj.getString("id"),obj.getString("name"),obj.getString("data"),obj.getString("last_update_date")};
					if(select("TimeTable","id","id=?",new String[] {obj.getString("id")}).length() > 0)
					{
						update("TimeTable",columns,values,"id=?",new Object[] {obj.getString("id")});
					}
					else
					{
						insert("TimeTable",columns,values);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject getTimeTableById(String id)
	{
		JSONObject obj = null;
		try
		{
			// All columns come back as strings, including id and the time fields. Returns null
			// when no row matches.
			JSONArray arr = select("TimeTable","*","id=?",new String[] {id});
			if(arr.length() > 0)
			{
				obj = arr.getJSONObject(0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Same two parallel lists as getDeviceIdDateList, built over TimeTable.
	 */
	public JSONObject getTimeTableIdDateList()
	{
		JSONObject obj = null;
		String id = "";
		String date = "";
		try
		{
			JSONArray arr = select("TimeTable","id,last_update_date","");
			for(int i = 0;i < arr.length();i++)
			{
				if(i > 0)
				{
					id += ",";
					date += ",";
				}
				id += arr.getJSONObject(i).getString("id");
				date += arr.getJSONObject(i).getString("last_update_date");
			}
			obj = new JSONObject();
			obj.put("id_list", id);
			obj.put("date_list", date);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * tId and sId come from the arguments, not from obj, and obj must hold id, data and
	 * last_update_date. There is no -1 delete path here; deleteLightingPlan handles removal
	 * separately.
	 */
	public void updateLightingPlan(String tId,String sId,JSONObject obj)
	{
		try
		{
			if(obj.has("id"))
			{
				String[] columns = new String[] {"id","time_table_id","section_id","data","last_update_date"};
				Object[] values = new Object[] {obj.getString("id"),tId,sId,obj.getString("data"),obj.getString("last_update_date")};
				if(select("LightingPlan","id","id=?",new String[] {obj.getString("id")}).length() > 0)
				{
					update("LightingPlan",columns,values,"id=?",new Object[] {obj.getString("id")});
				}
				else
				{
					insert("LightingPlan",columns,values);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same two parallel lists, built over LightingPlan.
	 */
	public JSONObject getLightingPlanIdDateList()
	{
		JSONObject obj = null;
		String id = "";
		String date = "";
		try
		{
			JSONArray arr = select("LightingPlan","id,last_update_date","");
			for(int i = 0;i < arr.length();i++)
			{
				if(i > 0)
				{
					id += ",";
					date += ",";
				}
				id += arr.getJSONObject(i).getString("id");
				date += arr.getJSONObject(i).getString("last_update_date");
			}
			obj = new JSONObject();
			obj.put("id_list", id);
			obj.put("date_list", date);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public JSONArray getLightingPlan(String tId,String sId)
	{
		JSONArray arr = new JSONArray();
		try
		{
			// Reads only the first matching row, whose data must be a JSON array once \" is
			// unescaped; otherwise an empty array is returned.
			JSONArray arr2 = select("LightingPlan","data","time_table_id=? and section_id=?",new String[] {tId,sId});
			if(arr2.length() > 0)
			{
				arr = new JSONArray(arr2.getJSONObject(0).getString("data").replace("\\\"", "\""));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return arr;
	}
	
	public void deleteLightingPlan(String id)
	{
		try
		{
			// Deletes every row with this id, since the schema does not make ids unique.
			delete("LightingPlan","id=?",new Object[] {id});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateSensorPlan(String tId,String sId,JSONObject obj)
	{
		try
		{
			if(obj.has("id"))
			{
				// The section column here is time_table_section_id, not section_id as in
				// LightingPlan and AcPlan.
				String[] columns = new String[] {"id","time_table_id","time_table_section_id","data","last_update_date"};
				Object[] values = new Object[] {obj.getString("id"),tId,sId,obj.getString("data"),obj.getString("last_update_date")};
				if(select("SensorPlan","id","id=?",new String[] {obj.getString("id")}).length() > 0)
				{
					update("SensorPlan",columns,values,"id=?",new Object[] {obj.getString("id")});
				}
				else
				{
					insert("SensorPlan",columns,values);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same two parallel lists, built over SensorPlan.
	 */
	public JSONObject getSensorPlanIdDateList()
	{
		JSONObject obj = null;
		String id = "";
		String date = "";
		try
		{
			JSONArray arr = select("SensorPlan","id,last_update_date","");
			for(int i = 0;i < arr.length();i++)
			{
				if(i > 0)
				{
					id += ",";
					date += ",";
				}
				id += arr.getJSONObject(i).getString("id");
				date += arr.getJSONObject(i).getString("last_update_date");
			}
			obj = new JSONObject();
			obj.put("id_list", id);
			obj.put("date_list", date);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public JSONArray getSensorPlan(String tId,String sId)
	{
		JSONArray arr = new JSONArray();
		try
		{
			JSONArray arr2 = select("SensorPlan","data","time_table_id=? and time_table_section_id=?",new String[] {tId,sId});
			if(arr2.length() > 0)
			{
				String data = arr2.getJSONObject(0).getString("data").replace("\\\"", "\"");
				if(!data.contentEquals(""))
				{
					// Sensor plan data is '|'-separated text, not JSON: "a|b|c" gives
					// ["a","b","c"], and empty data gives an empty array.
					String[] d = data.split("\\|");
					arr = new JSONArray();
					for(int i = 0;i < d.length;i++)
					{
						arr.put(d[i]);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return arr;
	}

	public void deleteSensorPlan(String id)
	{
		try
		{
			delete("SensorPlan","id=?",new Object[] {id});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same upsert as updateLightingPlan, applied to AcPlan, which also uses section_id.
	 */
	public void updateAcPlan(String tId,String sId,JSONObject obj)
	{
		try
		{
			if(obj.has("id"))
			{
				String[] columns = new String[] {"id","time_table_id","section_id","data","last_update_date"};
				Object[] values = new Object[] {obj.getString("id"),tId,sId,obj.getString("data"),obj.getString("last_update_date")};
				if(select("AcPlan","id","id=?",new String[] {obj.getString("id")}).length() > 0)
				{
					update("AcPlan",columns,values,"id=?",new Object[] {obj.getString("id")});
				}
				else
				{
					insert("AcPlan",columns,values);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same two parallel lists, built over AcPlan.
	 */
	public JSONObject getAcPlanIdDateList()
	{
		JSONObject obj = null;
		String id = "";
		String date = "";
		try
		{
			JSONArray arr = select("AcPlan","id,last_update_date","");
			for(int i = 0;i < arr.length();i++)
			{
				if(i > 0)
				{
					id += ",";
					date += ",";
				}
				id += arr.getJSONObject(i).getString("id");
				date += arr.getJSONObject(i).getString("last_update_date");
			}
			obj = new JSONObject();
			obj.put("id_list", id);
			obj.put("date_list", date);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public JSONArray getAcPlan(String tId,String sId)
	{
		JSONArray arr = new JSONArray();
		try
		{
			// Same read as getLightingPlan: the first row's data parsed as a JSON array.
			JSONArray arr2 = select("AcPlan","data","time_table_id=? and section_id=?",new String[] {tId,sId});
			if(arr2.length() > 0)
			{
				arr = new JSONArray(arr2.getJSONObject(0).getString("data").replace("\\\"", "\""));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return arr;
	}
	
	public void deleteAcPlan(String id)
	{
		try
		{
			delete("AcPlan","id=?",new Object[] {id});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void updateAcSensorPlan(String tId,String sId,JSONObject obj)
	{
		try
		{
			if(obj.has("id"))
			{
				// AcSensorPlan shares SensorPlan's column names, including time_table_section_id.
				String[] columns = new String[] {"id","time_table_id","time_table_section_id","data","last_update_date"};
				Object[] values = new Object[] {obj.getString("id"),tId,sId,obj.getString("data"),obj.getString("last_update_date")};
				if(select("AcSensorPlan","id","id=?",new String[] {obj.getString("id")}).length() > 0)
				{
					update("AcSensorPlan",columns,values,"id=?",new Object[] {obj.getString("id")});
				}
				else
				{
					insert("AcSensorPlan",columns,values);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same two parallel lists, built over AcSensorPlan.
	 */
	public JSONObject getAcSensorPlanIdDateList()
	{
		JSONObject obj = null;
		String id = "";
		String date = "";
		try
		{
			JSONArray arr = select("AcSensorPlan","id,last_update_date","");
			for(int i = 0;i < arr.length();i++)
			{
				if(i > 0)
				{
					id += ",";
					date += ",";
				}
				id += arr.getJSONObject(i).getString("id");
				date += arr.getJSONObject(i).getString("last_update_date");
			}
			obj = new JSONObject();
			obj.put("id_list", id);
			obj.put("date_list", date);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public JSONArray getAcSensorPlan(String tId,String sId)
	{
		JSONArray arr = new JSONArray();
		try
		{
			JSONArray arr2 = select("AcSensorPlan","data","time_table_id=? and time_table_section_id=?",new String[] {tId,sId});
			if(arr2.length() > 0)
			{
				String data = arr2.getJSONObject(0).getString("data").replace("\\\"", "\"");
				if(!data.contentEquals(""))
				{
					// Split the same way as in getSensorPlan, with each part kept as a string.
					String[] d = data.split("\\|");
					arr = new JSONArray();
					for(int i = 0;i < d.length;i++)
					{
						arr.put(d[i]);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return arr;
	}

	public void deleteAcSensorPlan(String id)
	{
		try
		{
			// Deletes every row with this id, since the schema does not make ids unique.
			delete("AcSensorPlan","id=?",new Object[] {id});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
