/*
 * Builds the country list from CALLING_CODES. Each space-separated token is split into its
 * two-letter region and its code, the region becomes a localised name, and a first letter is
 * chosen from the name's pinyin. Entries are bucketed in a TreeMap and then copied into a
 * LinkedHashMap, so the returned map iterates in A-Z order with '#' last.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Countries with their telephone calling codes, for the phone number screens.
 */
public class CountryUtils {

    /** ISO 3166 region and ITU calling code pairs. */
    private static final String CALLING_CODES = "AD376 AE971 AF93 AG1268 AL355 AM374 AO244 AR54 AT43 AU61 AW297 AZ994 "
            + "BA387 BB1246 BD880 BE32 BF226 BG359 BH973 BI257 BJ229 BM1441 BN673 BO591 BR55 BS1242 BT975 BW267 "
            + "BY375 BZ501 CA1 CD243 CF236 CG242 CH41 CI225 CL56 CM237 CN86 CO57 CR506 CU53 CV238 CY357 CZ420 "
            + "DE49 DJ253 DK45 DM1767 DO1809 DZ213 EC593 EE372 EG20 ER291 ES34 ET251 FI358 FJ679 FR33 GA241 "
            + "GB44 GD1473 GE995 GH233 GI350 GL299 GM220 GN224 GQ240 GR30 GT502 GW245 GY592 HK852 HN504 HR385 "
            + "HT509 HU36 ID62 IE353 IL972 IN91 IQ964 IR98 IS354 IT39 JM1876 JO962 JP81 KE254 KG996 KH855 "
            + "KM269 KN1869 KP850 KR82 KW965 KY1345 KZ7 LA856 LB961 LC1758 LI423 LK94 LR231 LS266 LT370 LU352 "
            + "LV371 LY218 MA212 MC377 MD373 ME382 MG261 MK389 ML223 MM95 MN976 MO853 MR222 MT356 MU230 MV960 "
            + "MW265 MX52 MY60 MZ258 NA264 NE227 NG234 NI505 NL31 NO47 NP977 NZ64 OM968 PA507 PE51 PG675 PH63 "
            + "PK92 PL48 PR1787 PS970 PT351 PY595 QA974 RO40 RS381 RU7 RW250 SA966 SB677 SC248 SD249 SE46 SG65 "
            + "SI386 SK421 SL232 SM378 SN221 SO252 SR597 SS211 SV503 SY963 SZ268 TD235 TG228 TH66 TJ992 TL670 "
            + "TM993 TN216 TO676 TR90 TT1868 TW886 TZ255 UA380 UG256 US1 UY598 UZ998 VC1784 VE58 VN84 VU678 "
            + "WS685 YE967 ZA27 ZM260 ZW263";

    /**
     * Countries grouped by the first letter of their name in the current language (hanzi names by
     * pinyin; other first letters under '#'), letters in A-Z order then '#', names sorted within a
     * group. Each entry is {name, calling code}, e.g. {"China", "86"}.
     */
    public static HashMap<Character, ArrayList<String[]>> getGroupedCountryList(Context context) {
        // Initialised before the search engine is created and used for pinyin.
        SearchEngine.initHanziPinYin(context);
        SearchEngine searchEngine = new SearchEngine();
        TreeMap<Character, ArrayList<String[]>> groups = new TreeMap<Character, ArrayList<String[]>>();
        for (String item : CALLING_CODES.split(" ")) {
            // Example token "CN86": region "CN" is named in the default locale, and "86" becomes
            // the code.
            String name = new Locale("", item.substring(0, 2)).getDisplayCountry();
            String pinyin = searchEngine.pinyin(name).getPinyin();
            // When no pinyin comes back, the name itself is used. Upper-casing puts a Latin first
            // letter into A..Z.
            String spelled = (pinyin != null ? pinyin : name).toUpperCase();
            // Empty names and first characters outside A..Z both go under '#'.
            char letter = spelled.length() > 0 ? spelled.charAt(0) : '#';
            if (letter < 'A' || letter > 'Z') {
                letter = '#';
            }
            ArrayList<String[]> list = groups.get(letter);
            if (list == null) {
                list = new ArrayList<String[]>();
                groups.put(letter, list);
            }
            list.add(new String[]{name, item.substring(2)});
        }
        LinkedHashMap<Character, ArrayList<String[]>> result = new LinkedHashMap<Character, ArrayList<String[]>>();
        // '#' sorts before 'A' in the TreeMap, so it is skipped here and appended after the
        // letters.
        for (Character letter : groups.keySet()) {
            if (letter != '#') {
                result.put(letter, sortByName(groups.get(letter)));
            }
        }
        if (groups.containsKey('#')) {
            result.put('#', sortByName(groups.get('#')));
        }
        return result;
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private static ArrayList<String[]> sortByName(ArrayList<String[]> list) {
        Collections.sort(list, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                // String.compareTo orders by character codes, not by locale rules, so non-ASCII
                // letters sort after every ASCII letter.
                return a[0].compareTo(b[0]);
            }
        });
        return list;
    }
}
