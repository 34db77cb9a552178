/*
 * Loads emoticon packages from the app's assets and maps a text code to its image. A lazily
 * created singleton reads face/facepackage_configure.xml and keeps only the packages block whose
 * version equals the value derived from the configured website URL. It builds one FacePackage per
 * listed face entry, and each package parses its own face_configure.xml and registers every
 * complete item in a shared map from code string to a packed group-and-index int. Lookups unpack
 * that int, find the package by group id and the item by index, and open the image from assets on
 * each call. With no version nothing is loaded, and lookups that check the group return null, zero
 * or an empty list.
 */
package com.obnotix.common_utils;

import android.graphics.drawable.Drawable;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class FaceMapLoader {

    /**
     * Prefix that getFaceFile puts before asset paths to form a file URL; set once in the
     * constructor.
     */
    private String mrootDir = null;
    private String mversion;
    private static final String PACKAGECONFIGUREFILE = "facepackage_configure.xml";
    /**
     * Stays null unless a packages block with a matching version is found, and most public lookups
     * check it before use.
     */
    private FacePackageGroup mfpGroup = null;
    /**
     * Maps each item's code string to (group << 16) + index; a code that appears again later
     * overwrites the earlier entry, because HashMap.put replaces the value.
     */
    private HashMap<String, Integer> mfaceMap;
    private static FaceMapLoader sinstance = null;
    private static final String FACEDIR = "face";

    /**
     * One emoticon package, read from face/<dir>/face_configure.xml as soon as it is constructed;
     * being an inner class, it writes its items into the enclosing loader's mfaceMap through
     * register.
     */
    private class FacePackage {
        private ArrayList<FaceItem> faceList;
        private static final String CONFIGURE_NAME = "face_configure.xml";
        private String dir = null;
        private String logo = null;
        /**
         * Group id from the packages file; it becomes the high half of every position this package
         * registers.
         */
        private int id = 0;

        public FacePackage (int fp_id, String fp_root) {
            id = fp_id;
            dir = fp_root;
            faceList = new ArrayList<FaceItem>();
            loadConfigure();
        }

        public int size() {
            return faceList.size();
        }

        public String getDir() {
            return dir;
        }

        /**
         * Decodes the logo image on each call; returns null when no logo name was found or the
         * asset cannot be opened.
         */
        public Drawable getLogo() {
            Drawable d = null;
            if (logo != null && !logo.isEmpty())
                d = FaceItem.loadFace(dir, logo);
            return d;
        }

        /**
         * Out-of-range indexes, including negative ones, give null instead of throwing.
         */
        public FaceItem getFace(int index){
            return (index >= 0 && index < faceList.size()) ? faceList.get(index) : null;
        }

        /**
         * Returns false if the asset is missing or parsing throws, but items added before the
         * failure stay in faceList and in the map.
         */
        private boolean loadConfigure() {
            String filePath = FACEDIR + "/" + dir;
            try (InputStream iss = GlobalConfigure.getInstance().getAssets().open(filePath + "/" + CONFIGURE_NAME)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(iss, "UTF-8");
                int event = parser.getEventType();
                while ( event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            String item = parser.getName();
                            if (item.equals("item")) {
                                String attr = null;
                                String ubb = null, file = null, face = null;
                                for ( int i=0; i<parser.getAttributeCount(); ++i) {
                                    attr = parser.getAttributeName(i);
                                    if (attr.equals("string"))
                                        ubb = parser.getAttributeValue(i);
                                    else if (attr.equals("file"))
                                        file = parser.getAttributeValue(i);
                                    else if (attr.equals("face"))
                                        face = parser.getAttributeValue(i);
                                }
                                // An item needs all three attributes to be stored; its index is
                                // its position in faceList, read as size()-1 right after add, e.g.
                                // the third complete item gets index 2.
                                if (ubb != null && file != null && face != null) {
                                    FaceItem fi = new FaceItem(ubb, file, face);
                                    faceList.add(fi);
                                    register(ubb, id, faceList.size()-1);
                                }
                                // Without an explicit logo, the first item that has a face or file
                                // name supplies it, preferring face; this also runs for items
                                // missing the code attribute, so an item that is not stored can
                                // still set the logo.
                                if (logo == null || logo.isEmpty()) {
                                    if (face != null && !face.isEmpty())
                                        logo = face;
                                    else
                                        logo = file;
                                }
                            }
                            else if (item.equals("face_configure")) {
                                // A logo attribute on this tag sets the logo; once it is
                                // non-empty, the item branch above no longer changes it.
                                for (int i=0; i<parser.getAttributeCount(); ++i) {
                                    String name = parser.getAttributeName(i);
                                    if (name.equals("logo")) {
                                        logo = parser.getAttributeValue(i);
                                        break;
                                    }
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    event = parser.next();
                }
            }
            catch (Exception e) {
                return false;
            }
            return true;
        }
    }

    /**
     * One emoticon: s is the code string, face and file are asset names inside the package
     * directory; getFace prefers face, while getFaceFile and getFaceAssetFile use file.
     */
    public static class FaceItem {
        public String s;
        public String face;
        public String file;

        public FaceItem(String ps, String pfile, String pface) {
            s = ps; file = pfile; face = pface;
        }

        public static Drawable loadFace(String packageDir, String file) {
            Drawable d = null;
            if (file != null) {
                String filePath = FACEDIR + "/" + packageDir + "/" + file;
                try (InputStream iss = GlobalConfigure.getInstance().getAssets().open(filePath)) {
                    d = Drawable.createFromStream(iss, null);
                }
                catch (Exception e) {

                }
            }
            return d;
        }
    }

    /**
     * Holds the loaded packages keyed by group id, plus the ids in the order they were added,
     * which follows their order in the packages file.
     */
    public static class FacePackageGroup {
        private HashMap<Integer, FacePackage> fpList;
        private ArrayList<Integer> groupList;
        private String version;

        public FacePackageGroup(String v) {
            version = v;
            fpList = new HashMap<Integer, FacePackage>();
            groupList = new ArrayList<Integer>();
        }

        /**
         * Putting an existing group id replaces the map entry while the id is appended to
         * groupList again.
         */
        public void addFacePackage(FacePackage fp, int group){
            fpList.put(group, fp);
            groupList.add( Integer.valueOf(group) );
        }

        public int size(){
            return fpList.size();
        }

        public FacePackage getPackage(int group){
            return fpList.get(group);
        }

        public ArrayList<Integer> getGroups() {
            return groupList;
        }
    }
    /**
     * Created on first call; the constructor reads the website URL from GlobalConfigure, so that
     * application must already have run onCreate.
     */
    public static FaceMapLoader getInstance () {
        if (sinstance != null)
            return sinstance;
        sinstance = new FaceMapLoader();
        return sinstance;
    }

    private FaceMapLoader() {
        // The version that selects the packages block is derived from the configured website URL.
        String url = GlobalConfigure.getInstance().getConfigureService().getWebsiteURL();
        mversion = Utils.pwVersion( url );

        mrootDir = "file:///android_asset/";
        init();
    }

    private void init() {
        // The map must exist before loading, since each FacePackage registers its items while
        // being constructed inside loadPackagesConfigure.
        mfaceMap = new HashMap<String, Integer>();
        if (mversion != null)
            loadPackagesConfigure();
    }

    /**
     * Streams the packages file once; face tags count only after a packages tag whose version
     * equals mversion, so faces under any other packages block are skipped.
     */
    private boolean loadPackagesConfigure() {
        String cf = FACEDIR + "/" + PACKAGECONFIGUREFILE;
        try (InputStream iss = GlobalConfigure.getInstance().getAssets().open(cf)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(iss, "UTF-8");
            int event = parser.getEventType();
            while ( event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String item = parser.getName();
                        if (item.equals("packages")) {
                            // Only attribute index 0 is checked, so version must be the first
                            // attribute of the packages tag.
                            String attrName = parser.getAttributeName(0);
                            if (attrName.equals("version")) {
                                String value = parser.getAttributeValue(0);
                                if (value.equals(mversion))
                                    mfpGroup = new FacePackageGroup (value);
                            }
                        }
                        else if (item.equals("face")) {
                            if (mfpGroup != null) {
                                String attr = null;
                                String id = null, dir = null;
                                for (int i = 0; i < parser.getAttributeCount(); ++i) {
                                    attr = parser.getAttributeName(i);
                                    if (attr.equals("id"))
                                        id = parser.getAttributeValue(i);
                                    else if (attr.equals("dir"))
                                        dir = parser.getAttributeValue(i);
                                }
                                // A non-numeric id throws inside the inner try and skips just that
                                // entry; a package whose configure yields no complete items is not
                                // added.
                                if (id != null && dir != null) {
                                    try {
                                        int iid = Integer.parseInt(id);
                                        FacePackage fp = new FacePackage(iid, dir);
                                        if (fp.size() > 0) {
                                            mfpGroup.addFacePackage(fp, iid);
                                        }
                                    }
                                    catch (Exception e) {

                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Closing the matching packages block ends the parse, so later blocks are
                        // never read even if one repeats the version.
                        if (parser.getName().equals("packages") && mfpGroup != null)
                            return true;
                        break;
                }
                event = parser.next();
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    // group goes into the high 16 bits, index into the low 16 bits
    private void register(String ubb, int group, int index) {
        // Example: group 3, index 5 gives 3 * 65536 + 5 = 196613, and parseGroup and parseIndex
        // recover 3 and 5, as long as the index stays below 65536.
        int pos = (group << 16) + index;
        mfaceMap.put(ubb, pos);
    }

    /**
     * Counts loaded packages, not the largest group id; use getGroups for the ids themselves.
     */
    public int group() {
        return mfpGroup == null ? 0 : mfpGroup.size();
    }

    /**
     * The argument is a group id from getGroups, not a position in that list.
     */
    public int size(int group) {
        int i = 0;
        if (mfpGroup != null) {
            FacePackage fp = mfpGroup.getPackage(group);
            i = (fp != null) ? fp.size() : 0;
        }
        return i;
    }

    /**
     * When loaded, returns the group's own id list in file order; otherwise a new empty list.
     */
    public ArrayList<Integer> getGroups() {
        return (mfpGroup != null) ? mfpGroup.getGroups() : new ArrayList<Integer>();
    }

    public Drawable getLogo(int group) {
        Drawable d = null;
        if (mfpGroup != null) {
            FacePackage fp = mfpGroup.getPackage(group);
            if (fp != null)
                d = fp.getLogo();
        }
        return d;
    }

    public FaceItem getFaceItem(int group, int index) {
        FaceItem fi = null;
        if (mfpGroup != null) {
            FacePackage fp = mfpGroup.getPackage(group);
            if (fp != null)
                fi = fp.getFace(index);
        }
        return fi;
    }

    public Drawable getFace(int group, int index) {
        Drawable d = null;
        FaceItem fi = getFaceItem(group, index);
        if (fi == null)
            return null;
        else {
            // When fi is non-null, getFaceItem has already found mfpGroup and this package, so
            // getPackage here cannot return null.
            String pd = mfpGroup.getPackage(group).getDir();
            // An empty or missing face name falls back to the file name.
            d = (fi.face != null && !fi.face.isEmpty()) ? FaceItem.loadFace(pd, fi.face) : FaceItem.loadFace(pd, fi.file);
        }
        return d;
    }

    /**
     * Resolves a code string; unknown codes or an unloaded group give null.
     */
    public Drawable getFace(String ubb) {
        Drawable d = null;
        Integer pos = mfaceMap.get(ubb);
        if (pos != null && mfpGroup != null) {
            int group = parseGroup(pos.intValue());
            int index = parseIndex(pos.intValue());
            d = getFace(group, index);
        }
        return d;
    }

    public String getFaceFile(String ubb) {
        Integer pos = mfaceMap.get(ubb);
        if (pos == null)
            return null;
        int group = parseGroup(pos.intValue());
        int index = parseIndex(pos.intValue());
        String pd = mfpGroup.getPackage(group).getDir();
        return mrootDir + FACEDIR + "/" + pd + "/" + getFaceItem(group, index).file;
    }

    /**
     * Same lookup as getFaceFile, but returns the path relative to the assets root, the form
     * AssetManager.open expects.
     */
    public String getFaceAssetFile(String ubb) {
        Integer pos = mfaceMap.get(ubb);
        if (pos == null)
            return null;
        int group = parseGroup(pos.intValue());
        int index = parseIndex(pos.intValue());
        String pd = mfpGroup.getPackage(group).getDir();
        return FACEDIR + "/" + pd + "/" + getFaceItem(group, index).file;
    }


    private int parseGroup(int pos) {
        // Unsigned shift, so the group is read from the top 16 bits without sign extension.
        return pos >>> 16;
    }

    public int parseIndex(int pos) {
        return pos & 0xffff;
    }
}
