/*
 * Opens the Sobot customer chat, identifying the user by the phone number and avatar stored in
 * shared preferences and showing a masked phone as the display name.
 */
package com.lansavex.phone.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sobot.chat.SobotApi;
import com.sobot.chat.api.model.Information;

public class JumpSobotUtil {

    public static void jumpToSobot(Context context){
        String phone = SharedPreferencesUtils.getInstance().getPhone();
        String uimg = SharedPreferencesUtils.getInstance().getUImage();
        Information information = new Information();
            information.setAppkey("YOUR_SOBOT_APP_KEY");
        Log.d("SobotApi","phone = " + phone);
        information.setUid(phone);
        information.setUname(encryptPhone(phone));
        information.setRemark(phone);
        information.setFace(uimg);
        information.setShowSatisfaction(true);
        SobotApi.startSobotChat(context, information);
    }

    private static String encryptPhone(String phone){
        // Masks characters four to seven of values at least 11 characters long, so 12345678901
        // becomes 123****8901; shorter or empty input is returned unchanged.
        if (!TextUtils.isEmpty(phone) && (phone.length() >= 11)){
            String phone1 = phone.substring(0,3);
            String phone2 = phone.substring(7);
            return phone1 + "****" + phone2;
        }
        return phone;
    }
}
