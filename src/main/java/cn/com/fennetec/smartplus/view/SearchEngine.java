/*
 * Builds a SearchIndex per name. pinyin() loads the shared transliterator lazily if prepare() has
 * not already done so. It then walks the text one char at a time, spelling Han characters and
 * copying everything else into both the pinyin and the initials. All static state is guarded by
 * the class lock, which both the loader and each transliteration take.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.icu.text.Transliterator;
import android.os.Build;

/**
 * Pinyin support for the brand, channel, province and city pickers. The DAOs store the pinyin of
 * each name (upper-cased) for their A-Z prefix queries, and the grouped list views match search
 * text against the name, its pinyin and the pinyin initials.
 * <p>
 * Hanzi are spelled with the platform's ICU "Han-Latin" transliterator (Android 10 and later).
 * Where it is missing, pinyin() gives a null pinyin and callers fall back to the name itself.
 */
public class SearchEngine {

    private static Transliterator sHanziPinYin;
    private static boolean sInited;

    /**
     * Loads the hanzi-to-pinyin table once per process. Loading takes a moment, so call it off the
     * UI thread.
     */
    public static synchronized void initHanziPinYin(Context context) {
        if (sInited) {
            return;
        }
        // Set before the attempt, so a missing or failing transliterator is not retried and
        // sHanziPinYin stays null for the rest of the process.
        sInited = true;
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                // Han-Latin yields pinyin with tone marks, and Latin-ASCII strips those marks.
                sHanziPinYin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the table on a background thread, then runs afterPrepare on that same thread.
     */
    public static void prepare(final Context context, final Runnable afterPrepare) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                initHanziPinYin(context);
                if (afterPrepare != null) {
                    afterPrepare.run();
                }
            }
        }).start();
    }

    /**
     * Spells the hanzi of text in lower-case pinyin without tones or spaces between syllables;
     * other characters are kept. "北京TV" gives "beijingTV". The pinyin is null for a null or empty
     * text, or when no table is available.
     */
    public SearchIndex pinyin(String text) {
        // Loads on the calling thread if prepare() has not run yet; after the first call this only
        // takes the lock and returns.
        initHanziPinYin(null);
        SearchIndex index = new SearchIndex();
        index.mText = text;
        // On these early returns, mPinyin and mInitials stay null rather than empty.
        if (text == null || text.length() == 0 || sHanziPinYin == null) {
            return index;
        }
        StringBuilder pinyin = new StringBuilder();
        StringBuilder initials = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                String syllable;
                synchronized (SearchEngine.class) {
                    // The shared transliterator is only used under the class lock, so this never
                    // overlaps the load or another thread's call.
                    syllable = sHanziPinYin.transliterate(String.valueOf(c)).trim();
                }
                pinyin.append(syllable);
                // A syllable that trims to nothing adds no initial; non-Han characters go to both
                // strings, so "北京TV" gives the initials "bjTV".
                if (syllable.length() > 0) {
                    initials.append(syllable.charAt(0));
                }
            } else {
                pinyin.append(c);
                initials.append(c);
            }
        }
        index.mPinyin = pinyin.toString();
        index.mInitials = initials.toString();
        return index;
    }

    /**
     * One name with its pinyin spelling and pinyin initials ("北京" gives "beijing" and "bj").
     */
    public static class SearchIndex {
        private String mText;
        private String mPinyin;
        private String mInitials;

        public String getText() {
            return mText;
        }

        public String getPinyin() {
            return mPinyin;
        }

        public String getInitials() {
            return mInitials;
        }
    }
}
