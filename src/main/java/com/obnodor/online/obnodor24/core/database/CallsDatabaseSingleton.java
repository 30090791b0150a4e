/*
 * Checks whether a phone number is on the ignore list. It uses a lazily created shared instance,
 * which takes its database handler from GlobalVariables.database when that instance is first
 * built.
 */
package com.obnodor.online.obnodor24.core.database;

import com.obnodor.online.obnodor24.core.GlobalVariables;

import java.util.Map;

public class CallsDatabaseSingleton {

    private static CallsDatabaseSingleton instance;

    final MyDatabaseHandler db = GlobalVariables.database;

    private static CallsDatabaseSingleton getInstance()
    {
        if (instance == null)
            instance = new CallsDatabaseSingleton();

        return instance;
    }

    CallsDatabaseSingleton()
    {

    }

    public static boolean isNumberInIgnoreList(String number)
    {
        if( number == null)
            return false;

        // Removes every non-digit, so "+7 (900) 123-45-67" becomes "79001234567". That value is
        // then trimmed to "9001234567".
        number = number.replaceAll("[^\\d]", "");

        // Compare only the last 10 digits so that country prefixes are ignored
        if( number.length() > 9 )
            number = number.substring(number.length() - 10);

        for(Map number_to_compare : getInstance().db.ignoresTable.getIgnoreCalls() )
        {
            // Stored entries are trimmed the same way but are not stripped of non-digits, so they
            // match only if they were saved as bare digits.
            String num = number_to_compare.get("number").toString();
            if(num.length() > 9)
                num = num.substring(num.length() - 10);

            if(number.equals(num))
            {
                return true;
            }
        }
        return false;
    }

}
