/*
 * Loads a key-to-text table from XML files in the app's assets and answers lookups from it. The
 * locale constructor tries mcloud/values-<locale>/strings.xml and falls back to
 * mcloud/values/strings.xml. The context-only constructor loads nothing and leaves the table
 * unset, so getString needs the locale constructor.
 */
package com.ralmetia.iap;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class StringResources{
	
	private HashMap strings;
    private final Context context;

    protected StringResources(Context context){
        this.context = context;
    }
    
    protected StringResources(Context context, String locale){
        this.context = context;
        strings = new HashMap();
        // Example: locale es reads mcloud/values-es/strings.xml. A null locale, or a localized
        // file that is missing or malformed, loads the default file instead. Entries read before a
        // parse error are kept, and default entries with the same key replace them.
        if(locale == null ||!loadStrings("mcloud/values-" + locale + "/strings.xml")){
            loadStrings("mcloud/values/strings.xml");
        } 
    }

    private boolean loadStrings(String file){
        boolean result = true;
        InputStream inStream = null;
        try{
        	inStream = context.getAssets().open(file);
        	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        	factory.setNamespaceAware(true);
        	XmlPullParser parser = factory.newPullParser();
            parser.setInput(inStream, "UTF-8");
            int eventType = parser.getEventType();
            String key = null;
            String value = null;
            while(eventType != XmlPullParser.END_DOCUMENT){
                if(eventType == XmlPullParser.START_TAG&&parser.getName().equalsIgnoreCase("string")){
                    // The key is the first attribute of each string tag, whatever that attribute
                    // is named.
                    key = parser.getAttributeValue(0);
                    value = parser.nextText();
                    // A repeated key keeps the last value read.
                    strings.put(key, value);
                }
                eventType = parser.next();
            }
        }catch(XmlPullParserException e){
            // A parse error or a read error, including a missing asset, makes this load report
            // false.
            result = false;
        }catch(IOException e){
            result = false;
        }finally{
            if(inStream!= null){
                try{
                	inStream.close();
                }catch(IOException e){}
            }
        }
        return result;
    }

    /**
     * Returns null for a key that no loaded file provided.
     */
    protected final String getString(String key){
        return (String)strings.get(key);
    }

}
