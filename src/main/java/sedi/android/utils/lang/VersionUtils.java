/*
 * Answers whether the running device's API level, read from Build.VERSION.SDK_INT, is at or above
 * a given Android release, with one static method per level from 16 to 25.
 */
package sedi.android.utils.lang;

import android.os.Build;

public final class VersionUtils {
    /**
     * Each check uses >=, so isAfter25 is already true on API 25 itself; the number in a name is
     * the level compared against, not one below it.
     */
    public static boolean isAfter25(){return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;}
    public static boolean isAfter24(){return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;}
    public static boolean isAfter23(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    public static boolean isAfter22(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }
    public static boolean isAfter21(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
    public static boolean isAfter20(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }
    public static boolean isAfter19(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
    public static boolean isAfter18(){ return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;}
    public static boolean isAfter17(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
    public static boolean isAfter16(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
