package com.lansavex.phone.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Input format rules of the sign-in and password screens.
 */
public class RegexUtils {

    /**
     * A mainland mobile number: 11 digits starting with 1 and a second digit 3 to 9.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * The password rule (R.string.intput_pwd_rule): 6 to 16 characters, letters and digits only,
     * with at least one of each.
     */
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*\\d)(?=.*[A-Za-z])[A-Za-z\\d]{6,16}$");

    public static boolean isMobilePhoneNumber(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }

    public static boolean isPassword(String pwd) {
        return pwd != null && PASSWORD.matcher(pwd).matches();
    }

    /**
     * The loose check that only enables a password screen's button: at least 6 characters once
     * trimmed. The full rule is isPassword, checked on the click.
     */
    public static boolean canClick(String pwd) {
        return !TextUtils.isEmpty(pwd) && pwd.trim().length() >= 6;
    }
}
