/*
 * Profile of a user: the @Expose fields through Email form the JSON body, while Id, thumbnail
 * paths, address parts, counts and follow state carry no @Expose.
 */
package com.gartavio.core.models.bauboxModel;

import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.UUID;

public class UserProfile {
    public static String CODE = "UserProfile";

    public UUID Id;

    @Expose public String ProviderType;
    @Expose public String ProviderKey;
    @Expose public String NickName;
    @Expose public String Name;
    @Expose public String Password;
    @Expose public String SubEmail;
    @Expose public String p_code;
    @Expose public String TelNo;
    @Expose public int Sex;
    @Expose public String Birthday;
    @Expose public String ImagePath;
    /**
     * Starts empty so a profile without an email reads as empty rather than null.
     */
    @Expose public String Email = "";

    public String SmallThumbPath;
    public String LargeThumbPath;
    public String BaseUrl;
    public String Addr1;
    public String Addr2;
    public String Ctiy;
    public String ZipCode;
    public Date UpdateDate;
    public int FollowerCnt;
    public int FollowingCnt;
    public int BauCnt;
    public int ArticleCnt;
    public String Introduction;
    public boolean IsFollower;
}
