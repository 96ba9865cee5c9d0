/*
 * Chooses the font family for the interface from the language pack and keeps it as static state
 * shared by the whole program. prepareDefaultFont reads the "language" value. For "sch" or "tch"
 * it searches the installed families for the first match in a fixed preference list; for any other
 * value it takes the pack's "FontName". If no name results, it uses "Lucida Sans" and calls
 * LangPacks.setLang(false). It then passes the name to setFontName, which builds the font that
 * getFont returns, so getFont returns null until one of those two methods has run.
 */
package info;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

import util.LangPacks;

public class DefaultFont {

    private static String fontName;
    private static Font font;
    /**
     * Holds the "language" value from the last prepareDefaultFont call; it is null before that
     * call.
     */
    public static String orignLang = null;

    public DefaultFont(){
    }

    /**
     * Keeps the name and builds a plain 12-point font from it, which getFont then returns.
     */
    public static void setFontName(String name){
        fontName = name;
        font = new Font(name, Font.PLAIN, 12);
    }

    public static String getFontName(){
        return fontName;
    }

    public static Font getFont(){
        return font;
    }

    public static void prepareDefaultFont(){
        orignLang = LangPacks.getString("language");
        // "sch" selects position 0 and "tch" selects position 1, which adds that position's own
        // extra candidates after the shared list.
        if(orignLang.equals("sch")){
            fontName = getZhFontname(0);
        }else if(orignLang.equals("tch")){
            fontName = getZhFontname(1);
        }else{
            fontName = LangPacks.getString("FontName");
        }
        // Reached when the search finds none of the listed families or the pack gives no name; the
        // fixed family keeps getFont from returning null.
        if(fontName == null){
            fontName = "Lucida Sans";
            LangPacks.setLang(false);
        }

        setFontName(fontName);
    }

    private static String getZhFontname(int pos) {
        // Requesting family names in the English locale lets the English literals below match,
        // whatever the default locale of the machine is.
        String fontNames[] = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getAvailableFontFamilyNames(Locale.ENGLISH);
        // The set only serves for lookups, while the order of the checks below sets the priority:
        // the first installed family wins.
        TreeSet<String> fontSet = new TreeSet<String>(
                Arrays.asList(fontNames));
        if (fontSet.contains("STXihei"))
            return "STXihei";
        if (fontSet.contains("WenQuanYi Zen Hei"))
            return "WenQuanYi Zen Hei";
        if (fontSet.contains("WenQuanYi Micro Hei"))
            return "WenQuanYi Micro Hei";

        if (fontSet.contains("DongWen--Song"))
            return "DongWen--Song";

        if (fontSet.contains("STSong"))
            return "STSong";
        if (fontSet.contains("Yozo Song"))
            return "Yozo Song";

        if (fontSet.contains("AR PL ShanHeiSun Uni"))
            return "AR PL ShanHeiSun Uni";

        if (fontSet.contains("FZSongTi"))
            return "FZSongTi";
        if (fontSet.contains("FZFangSong"))
            return "FZFangSong";
        if (fontSet.contains("FZHei-B01"))
            return "FZHei-B01";

        if (fontSet.contains("AR PL UKai CN"))
            return "AR PL UKai CN";
        if (fontSet.contains("AR PL UKai TW"))
            return "AR PL UKai TW";
        if (fontSet.contains("AR PL UKai HK"))
            return "AR PL UKai HK";
        if (fontSet.contains("AR PL UKai TW MBE"))
            return "AR PL UKai TW MBE";
        if (fontSet.contains("AR PL UMing CN"))
            return "AR PL UMing CN";
        if (fontSet.contains("AR PL UMing TW"))
            return "AR PL UMing TW";
        if (fontSet.contains("AR PL UMing HK"))
            return "AR PL UMing HK";
        if (fontSet.contains("AR PL UMing TW MBE"))
            return "AR PL UMing TW MBE";

        if (fontSet.contains("AR PL ZenKai Uni"))
            return "AR PL ZenKai Uni";

        if (fontSet.contains("FZHeiTi"))
            return "FZHeiTi";
        if (fontSet.contains("FZKaiTi"))
            return "FZKaiTi";
        if (fontSet.contains("FZKai-Z03"))
            return "FZKai-Z03";

        // Support simple chinese
        if (pos == 0){
            if(fontSet.contains("AR PL SungtiL GB"))
                return "AR PL SungtiL GB";
            if(fontSet.contains("AR PL KaitiM GB"))
                return "AR PL KaitiM GB";

        }else if(pos == 1){
            if(fontSet.contains("AR PL Mingti2L Big5"))
               return "AR PL Mingti2L Big5";
             }

        // A null return makes prepareDefaultFont fall back to its fixed family.
        return null;
    }
}
