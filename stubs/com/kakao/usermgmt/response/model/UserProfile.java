// Stand-in for the Kakao SDK's UserProfile: the signed-in user's id, nickname and e-mail.
package com.kakao.usermgmt.response.model;

import java.util.HashMap;
import java.util.Map;

public class UserProfile {
    private final long id;
    private final String nickname;
    private final String email;
    private final Map<String, String> properties = new HashMap<String, String>();

    public UserProfile(long id, String nickname, String email) {
        this.id = id;
        this.nickname = nickname;
        this.email = email;
        properties.put("nickname", nickname);
        properties.put("kaccount_email", email);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The stand-in identity has no profile image.
     */
    public String getProfileImagePath() {
        return null;
    }

    @Override
    public String toString() {
        return "UserProfile{id=" + id + ", nickname='" + nickname + "', email='" + email + "'}";
    }
}
