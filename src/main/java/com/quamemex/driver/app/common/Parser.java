/*
 * Splits a message into fields on a single-character separator, and returns null if anything
 * throws, such as for a null message.
 */
package com.quamemex.driver.app.common;

import java.util.ArrayList;

public class Parser {

    public static ArrayList<String> ParseValues(String Message, String Separator) {
        int i               = 0;
        String sChar        = "";
        String sVal         = "";
        ArrayList<String> list ;

        try {
            list                = new ArrayList<>();
            int strLength       = Message.length();
            for (int X = 0; X < strLength; X++) {
                sChar       = Message.substring(X,X+1);

                // The last character also closes a field. So "{D1|LG|1.5,2.0}" split on "|" gives
                // "{D1", "LG" and "1.5,2.0}" with the braces kept, and a trailing separator adds
                // no empty last field.
                if (sChar.equals(Separator) || X == strLength - 1) {
                    if(X == strLength - 1 && !Separator.equals(sChar))
                        sVal    += sChar;

                    list.add(i++, sVal);

                    sVal    = "";
                } else {
                    sVal    += sChar;
                }
            }
        } catch (Exception ex) {
            return null;
        }
        return list;
    }
}
