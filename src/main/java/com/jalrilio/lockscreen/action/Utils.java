/*
 * Static helpers: two look up this package's resource ids by name, one for drawables and one for
 * view ids, and return 0 when the name isn't found or the lookup throws. The third returns a
 * random selection of short action codes from a fixed list.
 */
package com.jalrilio.lockscreen.action;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class Utils {
    public static int getImageResourceId(String variableName, Context context) {
        try {
            return context.getResources().getIdentifier(variableName, "drawable", context.getPackageName());
        } catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }
    public static int getResourceId(String variableName, Context context) {
        try {
            return context.getResources().getIdentifier(variableName, "id", context.getPackageName());
        } catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * Draws up to limit distinct codes without replacement, since each pick is removed from the
     * working copy. For example, limit 3 gives three of the twelve in random order, limit 0 or a
     * negative limit gives an empty list, and limit 20 stops after all twelve. null comes back
     * only if something throws.
     */
    public static List<String> getRandomizeActionsData(int limit){
        try{
            List<String> mActionData = new ArrayList<>(Arrays.asList(
                    "sand",
                    "saof",
                    "safpe",
                    "saot",
                    "sapt",
                    "spag",
                    "saso",
                    "sabv",
                    "sabh",
                    "saei",
                    "saop",
                    "samnp"
            ));
            List<String> items = new ArrayList<>(mActionData);
            List<String> randomItems = new ArrayList<>();
            Random rand;
            // API 21 and up uses the shared per-thread generator, and older versions build a new
            // Random on each call.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                rand = ThreadLocalRandom.current();
            }else {
                rand = new Random();
            }
            for (int drawn = 0; drawn < limit && !items.isEmpty(); drawn++) {
                int index = 0;
                int nItems = items.size();
                if (nItems > 0) {
                    index = rand.nextInt(nItems);
                }

                randomItems.add(items.get(index));
                items.remove(index);
            }
            return randomItems;
        }catch (Throwable ex){}
        return null;
    }
}
