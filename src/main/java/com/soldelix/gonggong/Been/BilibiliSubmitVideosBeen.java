/*
 * Read-only holder for the upload list answer, filled by Gson through its private fields. Callers
 * reach each upload through getData().getVlist(). A missing array leaves vlist null, and missing
 * numbers stay 0.
 */
package com.soldelix.gonggong.Been;

import java.util.List;

/**
 * Gson shape of the upload list answer: {"status":true,"data":{"vlist":[{pic, title, description,
 * play, review, length, aid}]}}.
 */
public class BilibiliSubmitVideosBeen {
    private boolean status;
    private DataBean data;

    public boolean isStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<VlistBean> vlist;

        public List<VlistBean> getVlist() {
            return vlist;
        }

        public static class VlistBean {
            /**
             * The cover address can lack a scheme, as in the test's "//i0/p.jpg", so whoever loads
             * it may need to add one.
             */
            private String pic;
            private String title;
            private String description;
            private int play;
            private int review;
            /**
             * Kept as text such as "01:00", not as a count of seconds.
             */
            private String length;
            private int aid;

            public String getPic() {
                return pic;
            }

            public String getTitle() {
                return title;
            }

            public String getDescription() {
                return description;
            }

            public int getPlay() {
                return play;
            }

            public int getReview() {
                return review;
            }

            public String getLength() {
                return length;
            }

            public int getAid() {
                return aid;
            }
        }
    }
}
