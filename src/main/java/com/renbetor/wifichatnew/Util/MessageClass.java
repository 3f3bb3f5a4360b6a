/*
 * Plain data holders for chat entries: User carries a profile id, nickname and image string, and
 * Message pairs text and a data type with the sending User, a flag for whether the current user
 * sent it, and a creation time string.
 */
package com.renbetor.wifichatnew.Util;

public class MessageClass {

    public static class User {
        public String profileid;
        public String nickname;
        public String img;

    }

    public static class Message {
        private String text;
        private String data_type;
        private User memberData;
        private boolean belongsToCurrentUser;
        String createdAt;
        /**
         * Stores every argument as given with no checks, so a null text, user or time comes back
         * null from the getters.
         */
        public Message(String text, String data_type,User user, boolean belongsToCurrentUser,String createdAt) {
            this.text = text;
            memberData = user;
            this.belongsToCurrentUser = belongsToCurrentUser;
            this.createdAt = createdAt;
            this.data_type = data_type;
        }
        public String getData_type() {
            return data_type;
        }
        public String getCreatedAt() {
            return createdAt;
        }

        public String getText() {
            return text;
        }

        public User getMemberData() {
            return memberData;
        }

        public boolean isBelongsToCurrentUser() {
            return belongsToCurrentUser;
        }

    }
}
