/*
 * Keeps app-private picture files under a "pstorage" folder in the app's files directory, grouped
 * into units that are each addressed by a caller-supplied unit key. The single shared instance
 * reads index.xml at construction and rebuilds one PictureStorageUnit per Entry. Each unit then
 * reads its own index_<id>.xml, which maps picture keys to file names inside its folder p<id>.
 * Lookups and puts create units on demand but change only memory, so callers must call sync() to
 * keep new units and pictures across restarts.
 */
package com.obnotix.common_utils;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * 
 * @Description: 图片存储服务，提供对图片的寻址
 */
public class PictureStorageService {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static PictureStorageService sinstance = null;
	
	private String mstoragePath = null;
	private Context mcontext = null;
	/**
	 * Highest unit id read from index.xml or handed out since then; createStorage increments it
	 * before use, so ids start at 1 and are not reused. Example: entries with ids 3 and 7 leave it
	 * at 7, and the next new unit gets id 8.
	 */
	private long midCount = 0;
	/**
	 * Units keyed by the caller's unit key; the unit's id, not this key, decides its folder and
	 * index file names.
	 */
	private HashMap<String, PictureStorageUnit> mpsuHash = null;
	/**
	 * Set when a unit is added so that sync() rewrites index.xml.
	 */
	private boolean mdirty = false;
	
	private PictureStorageService() {
		// 构造
		mcontext = GlobalConfigure.getInstance();
		mstoragePath = mcontext.getFilesDir().getPath();	// 作为私有文件保存在本地
		mstoragePath += "/pstorage";

		mpsuHash = new HashMap<String, PictureStorageService.PictureStorageUnit>();
		
		// Only the root folder is made here; unit folders and per-unit index files live directly
		// inside it.
		File spath = new File(mstoragePath);
		if (!spath.exists()) {
			spath.mkdirs();
		}
		
		// Must run after mstoragePath and mpsuHash are set, because each PictureStorageUnit built
		// while loading reads mstoragePath and lands in mpsuHash.
		loadIndexFile();
	}
	
	public static PictureStorageService getInstance() {
		if (sinstance == null) {
			sinstance = new PictureStorageService();
		}
		
		return sinstance;
	}
	
	private void loadIndexFile() {
		File f = new File(mstoragePath + "/index.xml");
		// A missing index means no units yet, and midCount stays 0.
		if (!f.exists()) {
			return;
		}
		
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			XmlPullParser xmlPP = Xml.newPullParser();
			xmlPP.setInput(in, "UTF-8");
			
			int eventCode = xmlPP.getEventType();
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tag = xmlPP.getName();
					String eid = null;
					String ekey = null;
					// Attributes are read by position: id must be the first attribute and key the
					// second, otherwise the Entry is skipped.
					if (tag.equals("Entry")) {
						// id
						String attr = xmlPP.getAttributeName(0);
						if (attr != null && attr.equals("id")) {
							// A non-numeric id throws and is caught below, which ends the whole
							// parse and keeps only the units read before it.
							Long id = Long.parseLong(xmlPP.getAttributeValue(0));
							// midCount is raised even when the unit later proves invalid, so that
							// id is never handed out again.
							if (id > midCount) {
								midCount = id;
							}
							
							eid = xmlPP.getAttributeValue(0);
						}
						
						// key
						attr = xmlPP.getAttributeName(1);
						if (attr != null && attr.equals("key")) {
							ekey = xmlPP.getAttributeValue(1);
						} 
					}
					
					if (eid != null && ekey != null) {
						// 有了信息
						PictureStorageUnit psu = new PictureStorageUnit(eid, ekey);
						// Units whose folder cannot be created are left out of the map.
						if (psu.isValid()) {
							mpsuHash.put(ekey, psu);
						}
					}
					
					break;
				}
				
				eventCode = xmlPP.next();
			}
		} catch (XmlPullParserException e) {
			// do nothing
		} catch (IOException e) {
			// do nothing
		} catch (Exception e) {
			// do nothing
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				// do nothing
			}
		}
		
	}
	
	public synchronized boolean sync() {
		// 重新写Index文件
		boolean ret = true;
		FileOutputStream out = null;
		try {
			
			// With no new units the index file is left as it is, but every unit is still synced
			// below.
			if (mdirty) {
				File indexFile = new File(mstoragePath + "/index.xml");
				out = new FileOutputStream(indexFile);
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(out, "UTF-8");
				serializer.startDocument("UTF-8", true);
				
				Set<Map.Entry<String, PictureStorageUnit>> entries = mpsuHash.entrySet();
				for (Iterator<Map.Entry<String, PictureStorageUnit>> 
					iter = entries.iterator(); iter.hasNext(); ) {
				
					Map.Entry<String, PictureStorageUnit> entry = iter.next();
					PictureStorageUnit value = entry.getValue();
					
					serializer.startTag("", "Entry");
					serializer.attribute("", "id", value.getID());
					serializer.attribute("", "key", value.getKey());
					serializer.endTag("", "Entry");
				}
				
				serializer.endDocument();
			}
			
			// Reached only if no exception was thrown, so a failed write keeps the flag set and
			// the next sync tries again.
			mdirty = false;
		} catch (Exception e) {
			ret = false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				// do nothing
			}
		}
		
		// Units are synced even when the index write failed, and their results do not affect the
		// return value, which reports only the index write.
		Set<Map.Entry<String, PictureStorageUnit>> entries = mpsuHash.entrySet();
		for (Iterator<Map.Entry<String, PictureStorageUnit>> 
			iter = entries.iterator(); iter.hasNext(); ) {
		
			Map.Entry<String, PictureStorageUnit> entry = iter.next();
			PictureStorageUnit value = entry.getValue();
			
			value.sync();
		}
		
		return ret;
	}
	
	public synchronized boolean createStorage(String unitKey) {
		// A key that already exists returns true with no change.
		if (!mpsuHash.containsKey(unitKey)) {
			mdirty = true;
			// The id is consumed and the index marked dirty before validity is known, so a unit
			// whose folder cannot be made still uses up an id.
			midCount++;
			PictureStorageUnit psu = new PictureStorageUnit("" + midCount, unitKey);
			if (!psu.isValid()) {
				return false;
			} else {
				mpsuHash.put(unitKey, psu);
			}
		}
		
		return true;
	}
	
	/**
	 * Unlike the methods below this never creates the unit; an unknown unit key or an unknown
	 * picture key both give null.
	 */
	public synchronized String getFile(String unitKey, String key) {
		PictureStorageUnit psu = mpsuHash.get(unitKey);
		if (psu == null) {
			return null;
		}
		
		return psu.getFile(key);
	}
	
	public synchronized String getFilePath(String unitKey, String fileName) {
		PictureStorageUnit psu = mpsuHash.get(unitKey);
		if (psu == null) {
			// Creates the unit on demand; it stays only in memory until sync().
			boolean ret = createStorage(unitKey);
			if (!ret) {
				return null;
			}
		}
		
		// Read again because psu is still null when the unit was just created.
		psu = mpsuHash.get(unitKey);
		// Returns the target path whether or not a file exists there; a file written at this path
		// under the name key can then be registered with putFile(unitKey, key).
		return psu.getPath(fileName);
	}
	
	public synchronized boolean putFile(String unitKey, String key) {
		PictureStorageUnit psu = mpsuHash.get(unitKey);
		if (psu == null) {
			boolean ret = createStorage(unitKey);
			if (!ret) {
				return false;
			}
		}
		
		psu = mpsuHash.get(unitKey);
		return psu.putFile(key);
	}
	
	public synchronized boolean putFile(String unitKey, String key, String file) {
		PictureStorageUnit psu = mpsuHash.get(unitKey);
		if (psu == null) {
			boolean ret = createStorage(unitKey);
			if (!ret) {
				return false;
			}
		}
		
		psu = mpsuHash.get(unitKey);
		return psu.putFile(key, file);
	}
	
	/*
	 * 
	 * @description: 图片存储单元，对应于功能夹
	 */
	public class PictureStorageUnit {
		
		/**
		 * A unit's index file is <root>/index_<id>.xml, beside the unit folder rather than inside
		 * it.
		 */
		private final String sindexFilePrefix = "index_";
		
		private String munitPath = null;
		private String mkey = null;
		private String mid = null;
		/**
		 * Becomes false only when the unit folder is missing and mkdirs fails.
		 */
		private boolean misValid = true;
		private File mindexFile = null;
		/**
		 * Set by either putFile method and cleared by a sync() that throws nothing.
		 */
		private boolean mdirty = false;
		/**
		 * Maps a picture key to a file name relative to the unit folder; both putFile methods
		 * store the key itself as the name.
		 */
		private HashMap<String, String> mpicHash = null;
		
		public PictureStorageUnit(String id, String key) {
			mid = id;
			mkey = key;
			
			// Example: id "8" gives folder p8 and index file index_8.xml under the storage root.
			munitPath = "p" + id;
			mpicHash = new HashMap<String, String>();
			
			StringBuilder sb = new StringBuilder();
			sb.append(mstoragePath).append("/").append(sindexFilePrefix).append(id).append(".xml");
			mindexFile = new File(sb.toString());
			// A missing index file just means the unit starts empty.
			if (mindexFile.exists()) {
				// 把数据读进来
				load(mindexFile);
			}
			
			// build路径
			buildPath();
		}
		
		private void buildPath() {
			StringBuilder filePath = new StringBuilder(50);
			filePath.append(mstoragePath).append("/").append(munitPath);
			
			File fp = new File(filePath.toString());
			if (!fp.exists()) {
				// 构建失败
				if (!fp.mkdirs()) {
					misValid = false;
				}
			}
		}
		
		private void load(File indexFile) {
			InputStream in = null;
			try {
				in = new FileInputStream(indexFile);
				XmlPullParser xmlPP = Xml.newPullParser();
				xmlPP.setInput(in, "UTF-8");
				
				int eventCode = xmlPP.getEventType();
				while (eventCode != XmlPullParser.END_DOCUMENT) {
					switch (eventCode) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tag = xmlPP.getName();
						// Same positional rule as index.xml: key must be the first attribute and
						// value the second, and items breaking it are skipped; a parse error keeps
						// the items read so far.
						if (tag.equals("item")) {
							String key = null;
							String value = null;
							
							// key
							String attr = xmlPP.getAttributeName(0);
							if (attr != null && attr.equals("key")) {
								key = xmlPP.getAttributeValue(0);
							}
							
							// value
							attr = xmlPP.getAttributeName(1);
							if (attr != null && attr.equals("value")) {
								value = xmlPP.getAttributeValue(1);
							}
							
							if (key != null && value != null) {
								mpicHash.put(key, value);
							}
						}
						
						break;
					}
					
					eventCode = xmlPP.next();
				}
			} catch (XmlPullParserException e) {
				// do nothing
			} catch (IOException e) {
				// do nothing
			} catch (Exception e) {
				// do nothing
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (Exception e) {
					// do nothing
				}
			}
		}
		
		public boolean isValid() {
			return misValid;
		}
		
		public String getKey() {
			return mkey;
		}
		
		public String getID() {
			return mid;
		}
		
		/*
		 * 
		 * @description: 在本功能夹内，寻找文件
		 * @param fileName: 存储的文件新名
		 * @return: 文件路径
		 */
		public synchronized String getPath(String fileName) {
			// No existence check is made and fileName is appended exactly as given.
			StringBuilder filePath = new StringBuilder(50);
			filePath.append(mstoragePath).append("/").append(munitPath).
				append("/").append(fileName);
			
			return filePath.toString();
		}
		
		public synchronized String getFile(String key) {
			String value = null;
			value = mpicHash.get(key);
			if (value != null) {
				value = mstoragePath + "/" + munitPath + "/" + value;
			}
			
			return value;
		}
		
		/*
		 * 
		 * @description: 分配文件地址，借助getPath获得存储地址，
		 * 这个函数仅适合更新图片
		 * @param key: 键值
		 * @return: 是否执行成功
		 */
		public synchronized boolean putFile(String key) {
			// Registers a file already placed at the target path for key; nothing is copied, and a
			// missing file gives false with no change.
			String fp = getPath(key);
			File file = new File(fp);
			if (!file.exists()) {
				return false;
			} else {
				// 更新字典
				mdirty = true;
				mpicHash.put(key, key);
				return true;
			}
		}

		
		/*
		 * 
		 * @description: 存储文件
		 * @param key: 键值
		 * @param file: 待存储文件绝对路径
		 * @return ： 是否执行成功
		 */
		public synchronized boolean putFile(String key, String file) {
			if (key == null || file == null) {
				return false;
			}
			
			boolean ret = false;
			
			File f = new File(file);
			if (!f.exists()) {
				return false;
			}
			
			// For entries written by the putFile methods the stored name equals key, so the old
			// path is the same target path and the delete clears it before the copy.
			String value = mpicHash.get(key);
			if (value != null) {
				String oldFilePath = buildPath(value);
				File oldFile = new File(oldFilePath);
				if (oldFile.exists()) {
					oldFile.delete();	// 删除已存在的文件，便于更新
				}
			}
			
			String newFilePath = getPath(key);
			// Only a successful copy updates the map and marks the index dirty.
			ret = Utils.copyFile(f, newFilePath);
			if (ret) {
				mdirty = true;
				mpicHash.put(key, key);
			}
			
			return ret;
		}
		
		public synchronized boolean sync() {
			boolean ret = true;
			FileOutputStream out = null;
			try {
				// A clean unit writes nothing but still reports success.
				if (mdirty) {
					out = new FileOutputStream(mindexFile);
					XmlSerializer serializer = Xml.newSerializer();
					serializer.setOutput(out, "UTF-8");
					serializer.startDocument("UTF-8", true);
					Set<Map.Entry<String, String>> entries = mpicHash.entrySet();
					for (Iterator<Map.Entry<String, String>> iter = entries.iterator(); iter.hasNext();) {
						Map.Entry<String, String> entry = iter.next();
						String key = entry.getKey();
						String value = entry.getValue();
						
						serializer.startTag("", "item");
						serializer.attribute("", "key", key);
						serializer.attribute("", "value", value);
						serializer.endTag("", "item");
					}
					
					serializer.endDocument();
				}
				
				// Skipped when writing threw, so the next sync writes again.
				mdirty = false;
			} catch (Exception e) {
				ret = false;
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			
			return ret;
		}
		
		/**
		 * Same path rule as getPath, used here for names taken from the map.
		 */
		private String buildPath(String file) {
			StringBuilder sb = new StringBuilder(50);
			sb.append(mstoragePath).append("/").append(munitPath).append("/")
				.append(file);
			return sb.toString();
		}
	}
}
