/*
 * Robolectric tests cover country sorting and initials under several default locales,
 * display-number formatting, pinyin conversion, DateUtils parsing and formatting, and the
 * GlideUtils avatar transformation. Tests that change the default locale depend on the @After hook
 * putting back the locale held in the field. Country rows are looked up through a newly built
 * DatabaseHelper on each lookup.
 */
package com.solredex.phone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.solredex.phone.model.CountryComparator;
import com.solredex.phone.model.CountryInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * JUnit creates a new instance for each test, so this holds the locale in force before that
     * test ran.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void countryPickerGroupsByInitialInTheDeviceLanguage() {
        List<String> isos = java.util.Arrays.asList("CN", "DZ", "BR", "AT");
        // The locale is set before sorting, because the expected order and initials below change
        // with it.
        Locale.setDefault(Locale.CHINA);
        // 中国 Z, 阿尔及利亚 A, 巴西 B, 奥地利 A: pinyin initials, then the name
        assertEquals("[A, A, B, Z]", initials(sorted(isos)));
        assertEquals("Z", country("CN").getFirstCharStr());
        Locale.setDefault(Locale.GERMANY);
        // Algerien, Brasilien, China, Österreich (collation puts Ö with O)
        assertEquals("[DZ, BR, CN, AT]", isoList(sorted(isos)));
        Locale.setDefault(new Locale("ar"));
        // مصر: Java keeps Arabic in reading order, so the initial is its first char
        assertEquals("م", country("EG").getFirstCharStr());
    }

    @Test
    public void numbersAndNamesFormatForDisplayAndSorting() {
        // Eleven digits are grouped 3-4-4 and eight digits 4-4; null gives an empty string, not an
        // exception.
        assertEquals("186 1234 5678", StringUtils.formatDisplayNumber("18612345678"));
        assertEquals("2071 2345", StringUtils.formatDisplayNumber("20712345"));
        assertEquals("", StringUtils.formatDisplayNumber(null));
        assertEquals("zhangsan", ChineseStrUtils.getStringPinYin("张三"));
        // Latin letters stay as they are, and Chinese characters become lowercase pinyin with no
        // separators.
        assertEquals("Tomzhang", ChineseStrUtils.getStringPinYin("Tom张"));
    }

    @Test
    public void statementDatesParseToLocalDays() {
        long start = DateUtils.getDateMillis("2021-03-04", "yyyy-MM-dd");
        // The parsed millis print back as local midnight of the same day.
        assertEquals("2021-03-04 00:00:00", DateUtils.getLocalTime(start));
        // Adding exactly 24 hours reaches the next day at 00:00.
        assertEquals("03-05 00:00", DateUtils.formatMillisTime(start + 24 * 3600 * 1000L, "MM-dd HH:mm"));
        // Unparseable input gives 0 rather than an exception.
        assertEquals(0, DateUtils.getDateMillis("not a date", "yyyy-MM-dd"));
        // The day check is against the current time: 3 hours back is expected to be today, 25
        // hours back is not.
        assertTrue(DateUtils.isTheSameDay(System.currentTimeMillis() - 3 * 3600 * 1000L));
        assertFalse(DateUtils.isTheSameDay(System.currentTimeMillis() - 25 * 3600 * 1000L));
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, so the colors read below are those
     * actually drawn.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarOfAnotherSizeFillsItsMask() {
        Context app = RuntimeEnvironment.getApplication();
        Bitmap photo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // A 10x10 red photo is transformed to 40x40; the pixel at (30,30) inside the mask must be
        // red, and the corner pixel at (1,1) outside it must be transparent.
        Bitmap avatar = new GlideUtils.AppTransformation(app)
                .transform(app, BitmapResource.obtain(photo, new BitmapPoolAdapter()), 40, 40).get();
        assertEquals(Color.RED, avatar.getPixel(30, 30));
        assertEquals(Color.TRANSPARENT, avatar.getPixel(1, 1));
    }

    /**
     * Sorts with CountryComparator, so the result depends on the default locale in force at call
     * time.
     */
    private static List<CountryInfo> sorted(List<String> isos) {
        List<CountryInfo> list = new ArrayList<>();
        for (String iso : isos) list.add(country(iso));
        Collections.sort(list, new CountryComparator());
        return list;
    }

    private static CountryInfo country(String iso) {
        // Reloads the whole country table on each lookup, and throws an AssertionError naming the
        // ISO when it is not found.
        for (CountryInfo c : new DatabaseHelper(RuntimeEnvironment.getApplication()).loadingCountryInfos()) {
            if (c.getCountryIso().equals(iso)) return c;
        }
        throw new AssertionError(iso);
    }

    private static String initials(List<CountryInfo> list) {
        List<String> out = new ArrayList<>();
        for (CountryInfo c : list) out.add(c.getFirstCharStr());
        return out.toString();
    }

    private static String isoList(List<CountryInfo> list) {
        List<String> out = new ArrayList<>();
        for (CountryInfo c : list) out.add(c.getCountryIso());
        return out.toString();
    }
}
