/*
 * Parses a profile JSON string once, in the constructor, into read-only fields, and derives the
 * first and last name from fullName. A malformed payload is logged and leaves every field null.
 */
package app.chat;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

/**
 * Deserialization of a user profile JSON payload
 */

public class UserProfile
{
    private static final String TAG = UserProfile.class.getSimpleName();

    private String firstName;
    private String lastName;
    private String nickname;
    private String pictureUrl;
    private String fullName;
    private String employeeId;
    private String email;

    public UserProfile(String json)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            // optString yields an empty string for a missing key, so once parsing succeeds none of
            // the fields is null.
            pictureUrl = jsonObject.optString("pictureUrl");
            nickname = jsonObject.optString("nickname");
            firstName = "";
            lastName = "";
            fullName = jsonObject.optString("fullName");
            if (!TextUtils.isEmpty(fullName))
            {
                // Only the first two whitespace-separated words are used. "Ana Maria Lopez" gives
                // first name "Ana" and last name "Maria". A single word leaves the last name
                // empty, and a leading space makes the first word empty.
                String[] splitNames = fullName.split("\\s+");
                firstName = splitNames[0];
                if (splitNames.length >= 2)
                {
                    lastName = splitNames[1];
                }
            }
            employeeId = jsonObject.optString("employeeId");
            email = jsonObject.optString("email");
        }
        catch (JSONException e)
        {
            Logger.error(TAG, "JSONException " + e.getMessage());
        }
    }


    public String getEmail()
    {
        return email;
    }

    public String getEmployeeId()
    {
        return employeeId;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getNickname()
    {
        return nickname;
    }

    public String getPictureUrl()
    {
        return pictureUrl;
    }
}
