/*
 * Returns the display name in vCard text, or null for empty input or when none is found. A quick
 * scan for an FN line comes first. Only when that line is missing or blank does the full vCard 3.0
 * parser run, and a handler copies the display name of the entry it builds. Parse failures are
 * logged and give null.
 */
package com.gardaza.shared;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.vcard.VCardEntry;
import com.google.vcard.VCardEntryConstructor;
import com.google.vcard.VCardEntryHandler;
import com.google.vcard.VCardParser_V30;

import java.io.ByteArrayInputStream;

public class UtilsVCard {
    
    public static String getName(String vcard) {
        if (TextUtils.isEmpty(vcard)) {
            return null;
        }
        
        // FN must start a line after the first, and the match is case-sensitive.
        String nameLine = "\nFN:";
        
        // Try to speed up searching
        int pos = vcard.indexOf(nameLine);
        if (pos != -1) {
            pos += nameLine.length();
            int end = pos;
            // The value ends at CR or LF, so CRLF line endings leave no '\r' in the name. A folded
            // continuation line is not joined.
            for (; end < vcard.length(); end++) {
                char c = vcard.charAt(end);
                if (c == '\n' || c == '\r') {
                    break;
                }
            }
            
            String name = vcard.substring(pos, end);
            // Removing every backslash turns escaped text such as "\," into ",".
            name = name.replace("\\", "");
            // A blank value falls through to the full parse; a non-blank one is returned
            // untrimmed.
            if (!TextUtils.isEmpty(name.trim())) {
                return name;
            }
        }
        
        VCardParser_V30 parser = new VCardParser_V30();
        // A final holder lets the anonymous handler pass the result back. If several entries are
        // created, the last one's name overwrites the others.
        final ContentValues values = new ContentValues();
        
        try {
            VCardEntryConstructor constructor = new VCardEntryConstructor();
            constructor.addEntryHandler(new VCardEntryHandler() {
                
                @Override
                public void onStart() {
                }
                
                @Override
                public void onEntryCreated(VCardEntry entry) {
                    values.put("name", entry.getDisplayName());
                }
                
                @Override
                public void onEnd() {
                }
                
            });
            
            parser.addInterpreter(constructor);
            // getBytes() uses the platform's default charset.
            parser.parse(new ByteArrayInputStream(vcard.getBytes()));
            
            // null when the parser created no entry.
            return values.getAsString("name");
            
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
        
        return null;
    }
    
}
