/*
 * Holds the relation counts parsed from the stat answer. Gson fills the private fields by
 * reflection, so there are no setters, and a field missing from the answer stays 0.
 */
package com.soldelix.gonggong.Been;

/**
 * Gson shape of the relation stat answer: {"code":0,"data":{"following":n,"follower":n}}.
 */
public class BilibiliStatBeen {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int following;
        private int follower;

        public int getFollowing() {
            return following;
        }

        public int getFollower() {
            return follower;
        }
    }
}
