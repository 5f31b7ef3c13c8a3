package com.AltaRel.sort;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns text into pinyin for the music list index: each Chinese character becomes its first
 * reading in lower case without tone ("ü" written as "v"), any other character is kept as it is.
 */
public class PinyinConverter {
    private static PinyinConverter instance;

    /**
     * One format serves every call; it is set in the constructor and not changed afterwards.
     */
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private PinyinConverter() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * This is synchronized so that two threads racing on first use never build two instances.
     */
    public static synchronized PinyinConverter getInstance() {
        if (instance == null) {
            instance = new PinyinConverter();
        }
        return instance;
    }

    /**
     * For example "刘德华 Andy" gives "liudehua Andy".
     */
    public String toPinyin(String text) {
        // A null text throws NullPointerException here, and an empty one gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String[] readings;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // Only a tone mark without unicode "ü" is a bad combination; this format has none.
                throw new IllegalStateException(e);
            }
            // Characters without a reading return null and are copied as they are. A character
            // with several readings keeps only the first.
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
