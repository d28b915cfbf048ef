/*
 * Checks phone numbers and email addresses by matching the whole string, not a part of it, against
 * the Android Patterns regexes.
 */
package com.norrofen.ebook.ebookbytt;

import android.util.Patterns;

public class ValidateIt {

    public static boolean isValidMobile(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    public static boolean isValidMail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
