package com.gartavio.core.models.socketioModel;

import com.google.gson.annotations.Expose;

/**
 * 채팅 관련 메시지 클래스
 */
public class MessageNew {

    /**빈 메시지*/
    public static final int TYPE_EMPTY = -1;

    /**메시지 타입 설정*/
    /**채팅 메시지*/
    public static final int TYPE_MESSAGE = 0;
    /**로그메시지*/
    public static final int TYPE_LOG = 1;
    /**특수 action 메시지*/
    public static final int TYPE_ACTION = 2;
    /**시스템 메시지*/
    public static final int TYPE_SYSTEM = 3;
    /**환영인사*/
    public static final int TYPE_WELCOME = 4;

    /**시스템 메시지 종류 */
    public enum SystemMessageType {
        TYPE_FOLLOW_INDUCE, // 팔로우 유도
        TYPE_GIFT_INDUCE, // 선물 유도
        TYPE_SHARE_INDUCE, // 공유 유도
        TYPE_BROADCAST_END, // 방송 종료 알림
        TYPE_USER_HEART,
        TYPE_TOTAL_HEART,
        TYPE_GIFT, //선물 응답 메시지
        TYPE_FOLLOW, // 팔로우 응답 메시지
        TYPE_SHARE, // 공유 응답 메시지
        TYPE_BLOCK, // 사용자 밴 응답 메세지
        TYPE_REPORT, // 사용자 신고 응답 메세지
        TYPE_USER_JOIN, // 새로운 시청자 알림
        TYPE_LIVE_NETWORK_UNSTABLE, // 방송 네트워크 불안정
        TYPE_ERROR
    }

    /**
     * 메시지 타입 반환
     */
    public int getType() {
        return messageType;
    }

    /**
     * 시스템 메시지 종류 반환
     */
    public SystemMessageType getSystemMessageType() {
        return systemMessageType;
    }

    /**
     * Has no setter; only Builder.build writes it, so getType returns 0 for an instance built with
     * type 0.
     */
    private int messageType;

    /**방송 하고 있는 사람들 수*/
    @Expose
    public int numUsers = 0;

    @Expose
    public String userId = "";

    @Expose
    public String username = "";

    @Expose
    public String userLevel = "";

    @Expose
    public String userLevelColor = "ffffff";

    /**채팅내용*/
    @Expose
    public String message = "";

    public String id = "";
    /**게시물 번호*/
    public String roomId = "";
    public String userEmail = "";
    /**채팅메시지에 보여줄 유저 사진*/
    public String userImage = "";

    /**시스템 메시지 종류*/
    public SystemMessageType systemMessageType = SystemMessageType.TYPE_ERROR;

    /*시스템 메시지들*/
    @Expose
    public int systemId;

    @Expose
    public String type;

    @Expose
    public String point;

    @Expose
    public int messageId;

    @Expose
    public String count;

    @Expose
    public String url;

    /**메시지가 몇 초 동안 머물러 있을건지*/
    public Float showSecond = 24f;

    public boolean isHide = false;

    public boolean runHide = false;

    /**
     * Private, so instances come only from Builder.
     */
    private MessageNew() {

    }

    /**
     * 메시지 타입을 지정해서 메시지를 만드는 빌더
     */
    public static class Builder {
        /**
         * Fixed when the Builder is made; each build() call returns a new MessageNew with this
         * type and every other field at its default.
         */
        private final int mType;

        public Builder(int type) {
            mType = type;
        }

        public MessageNew build() {
            MessageNew message = new MessageNew();
            message.messageType = mType;
            return message;
        }
    }
}
