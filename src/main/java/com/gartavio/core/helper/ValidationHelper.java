/*
 * Validates form input for login, sign-up, checkout and password changes. Every String-returning
 * check gives back an empty string when the input passes and otherwise the localized message of
 * the first rule that fails, so callers test the result for emptiness, as LoginHelper.login does
 * with StringUtils.IsNullOrEmpty. Rules are checked in a fixed order, so only one message is
 * reported even when several fields are wrong. CheckImageFile is the exception, returning a
 * boolean based on the file extension.
 */
package com.gartavio.core.helper;

import android.content.Context;

import com.gartavio.lovely.R;

import java.util.regex.Pattern;

public class ValidationHelper {

    /**
     * Check Email.
     */
    public static String CheckEmail(Context context, String userEmail) {
        String msg = "";
        // userEmail must not be null, since equals is called on it directly; only an exactly empty
        // string counts as blank here, so "  " goes on to the pattern check and fails there.
        if (userEmail.equals("")) {
            msg = context.getString(R.string.error_msg_blank_email);
            // Blank Email
        } else {
            String pattern = "^[A-Za-z0-9._%-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}$";
            final Pattern emailPattern = Pattern.compile(pattern);
            if (!emailPattern.matcher(userEmail).matches()) {
                msg = context.getString(R.string.error_msg_invalid_email_form);
                // Invalid Email Form
            }
        }
        return msg;
    }

    /**
     * Check new Password and confirm Password.
     */
    public static String CheckPassword(Context context, String password, String confirmPassword) {
        String msg = "";
        if (password.equals("")) {
            msg = context.getString(R.string.error_msg_blank_password);
            // Blank Password
        } else if (password.length() < 6 || 20 < password.length()) {
            msg = context.getString(R.string.error_msg_invalid_password_length);
            // Invalid Password Length
        } else {
            if (!password.equals(confirmPassword)) {
                msg = context.getString(R.string.error_msg_invalid_confirm_password);
                // Invalid Confirm Password
            }
        }
        return msg;
    }

    public static String CheckLoginInfo(Context context, String email, String password) {
        String msg = "";
        // Unlike CheckEmail, null or whitespace-only input counts as blank, and the email is
        // checked before the password.
        if (StringUtils.IsNullOrWhiteSpace(email)) {
            msg = context.getString(R.string.error_msg_blank_email);
        }else if (StringUtils.IsNullOrWhiteSpace(password)) {
            msg = context.getString(R.string.error_msg_blank_password);
        }else {
            String emialForm = "^[A-Za-z0-9._%-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}$";
            final Pattern emailPattern = Pattern.compile(emialForm);
            if (!emailPattern.matcher(email).matches()) {
                msg = context.getString(R.string.error_msg_invalid_email_form);
            } else {
                // The login limit is 6 to 25 characters, wider than the 20 enforced by
                // CheckPassword, so a 22-character password passes here but not there.
                if (password.length() < 6 || 25 < password.length()) {
                    msg = context.getString(R.string.error_msg_invalid_password_length);
                }
            }
        }
        return msg;
    }

    public static String SignUpUserProfile(Context context, String image, String first_name, String last_name, int sex, String tel_no) {
        String msg = "";
        // A sex of -1 means nothing was selected; the first name is checked before it.
        if (StringUtils.IsNullOrWhiteSpace(first_name)) {
            msg = context.getString(R.string.error_msg_blank_first_name);
        }else if(sex == -1) {
            msg = context.getString(R.string.error_msg_blank_sex);
        }
        return msg;
    }

    public static String SignUpBauProfile(
            Context context
            , String name
            , String birthday
            , int size
            , String kind
            , int sex) {
        String msg = "";
        // Fields are checked in form order, and -1 in size or sex means no selection.
        if (StringUtils.IsNullOrWhiteSpace(name)) {
            msg = context.getString(R.string.error_msg_blank_bau_name);
        }else if (StringUtils.IsNullOrWhiteSpace(birthday)) {
            msg = context.getString(R.string.error_msg_blank_bau_birthday);
        }else if(size == -1) {
            msg = context.getString(R.string.error_msg_blank_bau_size);
        }else if (StringUtils.IsNullOrWhiteSpace(kind)) {
            msg = context.getString(R.string.error_msg_blank_bau_kind);
        }else if(sex == -1) {
            msg = context.getString(R.string.error_msg_blank_bau_sex);
        }
        return msg;
    }

    public static String CheckOut(Context context
            , String bauName
            , String bauBirthday
            , String firstName
            , String lastName
            , String zipCode
            , String tel) {
        String msg = "";
        // Fields are checked in order, and the first blank one decides the message.
        if (StringUtils.IsNullOrWhiteSpace(bauName)) {
            msg = context.getString(R.string.error_msg_blank_bau_name);
        }else if (StringUtils.IsNullOrWhiteSpace(bauBirthday)) {
            msg = context.getString(R.string.error_msg_blank_bau_birthday);
        }else if(StringUtils.IsNullOrWhiteSpace(firstName)) {
            msg = context.getString(R.string.error_msg_blank_first_name);
        }else if(StringUtils.IsNullOrWhiteSpace(lastName)) {
            msg = context.getString(R.string.error_msg_blank_last_name);
        }else if(StringUtils.IsNullOrWhiteSpace(zipCode)) {
            msg = context.getString(R.string.error_msg_blank_address);
        }else if(StringUtils.IsNullOrWhiteSpace(tel)) {
            msg = context.getString(R.string.error_msg_blank_street_address);
        }
        return msg;
    }

    public static String CheckOut(Context context
            , String bauName
            , String bauBirthday
            , String name
            , String zipCode
            , String tel
            , int paymentMethod) {
        String msg = "";
        if (StringUtils.IsNullOrWhiteSpace(bauName)) {
            msg = context.getString(R.string.error_msg_blank_bau_name);
        }else if (StringUtils.IsNullOrWhiteSpace(bauBirthday)) {
            msg = context.getString(R.string.error_msg_blank_bau_birthday);
        }else if (StringUtils.IsNullOrWhiteSpace(name)) {
            msg = context.getString(R.string.error_msg_blank_first_name);
        }else if (StringUtils.IsNullOrWhiteSpace(zipCode)) {
            msg = context.getString(R.string.error_msg_blank_address);
        }else if (StringUtils.IsNullOrWhiteSpace(tel)) {
            msg = context.getString(R.string.error_msg_blank_street_address);
        }
        // The payment method is checked after the field chain rather than as part of it, so when
        // it is -1 its message replaces any field message: a blank name with paymentMethod -1
        // returns the payment message.
        if(paymentMethod == -1) {
            msg = context.getString(R.string.valid_check_payment_method);
        }
        return msg;
    }

    public static boolean CheckImageFile(String rawFileName) {
        boolean retVal = false;
        if(!StringUtils.IsNullOrWhiteSpace(rawFileName)) {
            // Matching is by suffix of the lower-cased name, so "Photo.JPG" passes and
            // "photo.webp" does not; null or whitespace-only names return false without any check.
            String[] okFileExtensions = new String[] { ".jpg", ".png", ".gif", ".jpeg" };
            for (String extension : okFileExtensions) {
                if (rawFileName.toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
        }
        return retVal;
    }

    public static String ChangePasswordCheck(Context context, String orgPassword, String currentPassword, String newPassword, String newConfirmPassword){
        String msg = "";
        // orgPassword must not be null; the current-password match is checked first, then the new
        // password's length of 6 to 25 characters, then its confirmation.
        if(!orgPassword.equals(currentPassword)){
            msg = context.getString(R.string.error_msg_invalid_current_password);
            // Invalid Current Password
        } else if(newPassword.length() < 6 || 25 < newPassword.length()){
            msg = context.getString(R.string.error_msg_invalid_password_length);
            // Invalid Password Length
        } else {
            if(!newPassword.equals(newConfirmPassword)){
                msg = context.getString(R.string.error_msg_invalid_confirm_password);
                // Invalid Confirm Password
            }
        }
        return msg;
    }
}
