/*
 * Keeps user profiles and third-party login records in a local SQLite database and mirrors each of
 * its two tables in a HashMap filled once in the constructor. Reads are served from those maps
 * only, never from the database. Changes update the map and issue the matching SQL statement, and
 * SQLite errors are caught and returned as false.
 */
package com.obnotix.common_utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obnotix.user_login.ThirdLoginInfo;
import com.obnotix.user_private.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @Description: 提供内部存储的访问，SQLite
 */
public class StorageService {
	
	private StorageHelper mstorageHelper = null;
	
	/**
	 * Keyed by user_name, the table's primary key; values are the same objects returned by
	 * getUserInfo.
	 */
	private HashMap<String, UserInfo> muserinfoCache;
	/**
	 * Keyed by app_name, the table's primary key.
	 */
	private HashMap<String, ThirdLoginInfo> mthirdlogininfoCache;
	
	public StorageService(Context context) {
		// StorageHelper's onCreate builds both tables the first time this database file is opened.
		mstorageHelper = new StorageHelper(context, "phpwind.db3", null, 1);
		
		// Both loads query the database, so it is opened, and created if needed, during
		// construction.
		loadUserInfo();
		loadThirdLoginInfo();
	}
	
	public void close() {
		mstorageHelper.close();
	}
	
	
	public synchronized UserInfo getUserInfo(String userName){
		UserInfo userInfo = null;
		
		// Cache lookup only; an unknown name gives null.
		userInfo = muserinfoCache.get(userName);
		
		return userInfo;
	}
	
	public synchronized ArrayList<UserInfo> getUserInfos(){
		// A new list, but it holds the cached objects themselves, so changing them changes the
		// cache.
		ArrayList<UserInfo> uiList = new ArrayList<UserInfo>();
		
		for (Map.Entry<String, UserInfo> entry : muserinfoCache.entrySet()) {
			uiList.add(entry.getValue());
		}
		return uiList;
	}
	
	public synchronized boolean addUserInfo(final UserInfo info) {
		boolean ret = true;
		
		try {
			// A name already cached is routed to freshUserInfo, so adding acts as
			// insert-or-update.
			if (muserinfoCache.containsKey(info.userName)) {	// 已经存在，更新
				ret = freshUserInfo(info);
			} else {	// 新增
				// Values go in by column order: user_name, sex, portrait; userID has no column and
				// is not stored.
				mstorageHelper.getReadableDatabase()
					.execSQL("insert into user_info values(?, ?, ?)",
						new Object[]{info.userName, info.userSex, info.userPortrait});
				// The cache keeps the caller's own object and is updated only after the insert
				// succeeds.
				muserinfoCache.put(info.userName, info);
			}
		} catch (SQLiteException e) {
			ret = false;
		}
		
		return ret;
	}
	
	public synchronized boolean freshUserInfo(UserInfo info) {
		boolean ret = false;
		
		try {
			UserInfo ui = muserinfoCache.get(info.userName);
			// An unknown user counts as success with nothing changed.
			if (ui == null) {// 不存在
				ret = true;
			} else {
				ui.userName = info.userName;
				ui.userID = info.userID;
				ui.userSex = info.userSex;
				// A null portrait keeps the stored one, matching the sex-only UPDATE below.
				if(info.userPortrait != null){
					ui.userPortrait = info.userPortrait;
				}
				
				// The name is already cached, so put returns the old object and an UPDATE always
				// runs; userID changes only in the cache.
				if (muserinfoCache.put(info.userName, ui) != null){
					if (info.userPortrait == null) {
						mstorageHelper.getReadableDatabase()
							.execSQL("update user_info set sex=? where user_name=?",
									new Object[]{info.userSex, info.userName});
					}else {
						
						mstorageHelper.getReadableDatabase()
							.execSQL("update user_info set sex=?, portrait=? where user_name=?",
									new Object[]{info.userSex, info.userPortrait, info.userName});
					}
				}
				
				ret = true;
			}
		} catch (SQLiteException e) {
			ret = false;
		}
		return ret;
	}
	
	public synchronized boolean freshUserPortrait(String userName, String filePath){
		boolean ret = false;
		try {
			UserInfo ui = muserinfoCache.get(userName);
			if (ui == null) {
				ret = false;
			} else {
				
				String oldPortrait = ui.userPortrait;
				
				// The cache is changed before the UPDATE, so an SQLite error leaves the new path
				// in the cache but not in the table.
				ui.userPortrait = filePath;
				muserinfoCache.put(userName, ui);
				
				mstorageHelper.getReadableDatabase()
					.execSQL("update user_info set portrait=? where user_name=?",
							new Object[]{ui.userPortrait, ui.userName});
				
				// The old file is deleted only when it was a real path (not null, empty or the
				// text "null") that differs from the new one; example: old /x/a.png and new
				// /x/b.png deletes a.png, while the same path twice keeps it.
				if (oldPortrait != null && !oldPortrait.equals("null") && !oldPortrait.equals("") && !oldPortrait.equals(filePath)) {
					File file = new File(oldPortrait);
					if (file.exists()) {
						file.delete();
					}
				}
				
				ret = true;
			}
		} catch (SQLiteException e) {
			ret = false;
		}
		
		return ret;
	}
	
	public synchronized boolean freshUserSex(String userName, int sex){
		boolean ret = false;
		
		try {
			UserInfo ui = muserinfoCache.get(userName);
			if (ui == null) {
				ret = false;
			} else {
				ui.userSex = sex;
				muserinfoCache.put(userName, ui);
				
				mstorageHelper.getReadableDatabase()
					.execSQL("update user_info set sex=? where user_name=?",
							new Object[]{ui.userSex, userName});
				
				ret = true;
			}
		} catch (SQLiteException e) {
			ret = false;
		}
		return ret;
	}
	
	public synchronized boolean deleteUserInfo(String userName) {
		boolean ret = false;
		
		try {
			UserInfo info = null;
			// Returns true even for an unknown name; the DELETE runs only for cached names.
			info = muserinfoCache.remove(userName);
			if (info != null) {
				mstorageHelper.getWritableDatabase()
					.execSQL("delete from user_info where user_name=?",
						new Object[]{userName});
			}
			
			ret = true;
		} catch (SQLiteException e) {
			ret = false;
		}
		
		return ret;
	}
	
	
	public synchronized ArrayList<ThirdLoginInfo> getThirdLoginInfos(){
		
		ArrayList<ThirdLoginInfo> tliList = new ArrayList<ThirdLoginInfo>();
		
		for (Map.Entry<String, ThirdLoginInfo> entry : mthirdlogininfoCache.entrySet()) {
			tliList.add(entry.getValue());
		}
		return tliList;
	}
	
	public synchronized boolean addThirdLoginInfo(final ThirdLoginInfo info) {
		boolean ret = true;
		
		try {
			// An appName already cached is routed to freshThirdLoginInfo instead of inserting.
			if (mthirdlogininfoCache.containsKey(info.appName)) {	// 已经存在，更新
				ret = freshThirdLoginInfo(info);
			} else {	// 新增
				// Values go in by column order: app_name, app_id.
				mstorageHelper.getReadableDatabase()
					.execSQL("insert into third_login_info values(?, ?)",
						new Object[]{info.appName, info.appID});
				mthirdlogininfoCache.put(info.appName, info);
			}
		} catch (SQLiteException e) {
			ret = false;
		}
		
		return ret;
	}
	
	public synchronized boolean freshThirdLoginInfo(final ThirdLoginInfo info) {
		boolean ret = false;
		
		try {			
			// put replaces the cached object outright; when appName was not cached, the entry is
			// only added to the cache and no row is written.
			if (mthirdlogininfoCache.put(info.appName, info) != null){
					
					mstorageHelper.getReadableDatabase()
						.execSQL("update third_login_info set app_id=? where app_name=?",
								new Object[]{info.appID, info.appName});
				
			}
			ret = true;
		} catch (SQLiteException e) {
			ret = false;
		}
		
		return ret;
	}
	
	public synchronized boolean freshThirdLoginInfoAll(final ArrayList<ThirdLoginInfo> tliList) {
		boolean ret = false;
		
		try {
			
			// Clears table and cache, then re-adds each item; addThirdLoginInfo catches its own
			// SQLite errors, so a failed item is skipped while this method still returns true, and
			// a repeated appName becomes an UPDATE of the earlier one.
			mstorageHelper.getReadableDatabase()
				.execSQL("delete from third_login_info");
			mthirdlogininfoCache.clear();
			for(ThirdLoginInfo tli : tliList){
				addThirdLoginInfo(tli);
			}
			ret = true;
		} catch (SQLiteException e) {
			ret = false;
		}
		
		return ret;
	}
	
	public synchronized boolean deleteThirdLoginInfo(final String appName) {
		boolean ret = false;
		
		try {
			ThirdLoginInfo info = null;
			info = mthirdlogininfoCache.remove(appName);
			if (info != null) {
				mstorageHelper.getWritableDatabase()
					.execSQL("delete from third_login_info where app_name=?",
						new Object[]{appName});
			}
			
			ret = true;
		} catch (SQLiteException e) {
			ret = false;
		}
		
		return ret;
	}
	
	
	private void loadUserInfo() {
		// The cache is created before the query so it exists even if reading fails; errors are
		// swallowed and rows read so far are kept.
		muserinfoCache = new HashMap<String, UserInfo>();
		Cursor cursor = null;
		try {
			cursor = mstorageHelper.getReadableDatabase()
				.rawQuery("select * from user_info", null);
			while (cursor.moveToNext()) {
				UserInfo ui = new UserInfo();

				
				ui.userName = cursor.getString(cursor.getColumnIndex("user_name"));
				// userID is not read from the table.
				ui.userSex = cursor.getInt(cursor.getColumnIndex("sex"));
				ui.userPortrait = cursor.getString(cursor.getColumnIndex("portrait"));
				
				muserinfoCache.put(ui.userName, ui);
			}
		} catch(SQLiteException e) {
			
		} catch(Exception e) {
			
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
	}
	
	private void loadThirdLoginInfo(){
		// Same pattern as loadUserInfo, except that SQLite errors are logged.
		mthirdlogininfoCache = new HashMap<String, ThirdLoginInfo>();
		Cursor cursor = null;
		try {
			cursor = mstorageHelper.getReadableDatabase()
				.rawQuery("select * from third_login_info", null);
			while (cursor.moveToNext()) {
				ThirdLoginInfo tli = new ThirdLoginInfo();

				
				tli.appName = cursor.getString(cursor.getColumnIndex("app_name"));
				tli.appID = cursor.getString(cursor.getColumnIndex("app_id"));
				
				mthirdlogininfoCache.put(tli.appName, tli);
			}
		} catch(SQLiteException e) {
			Log.e("PHPWIND ", " Third_Login_Info:" + e.toString());
		} catch(Exception e) {
			
		}
		
		if (cursor != null) {
			cursor.close();
		}
	}
	
	private class StorageHelper extends SQLiteOpenHelper {

		/**
		 * user_name is the primary key, matching the key of muserinfoCache.
		 */
		private final String SCREATE_USERINFO_SQL = "create table user_info(user_name " +
				"varchar(100) primary key, sex integer, portrait varchar(255))";
		
		private final String SCREATE_THIRDLOGININFO_SQL = "create table third_login_info(" +
				"app_name varchar(64) primary key, app_id varchar(128))";
		
		
		public StorageHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			try{
				// Runs only when the database file is first created; an SQL error here is logged
				// and not rethrown.
				db.execSQL(SCREATE_USERINFO_SQL);
				db.execSQL(SCREATE_THIRDLOGININFO_SQL);
			}catch (SQLException e) {
				Log.e("PHPWIND", "StorageService build table error!");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
	}
}
