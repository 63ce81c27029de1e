package com.lansavex.phone.entity;

/**
 * A fault type the user can report; fno is its number, ftitle its text.
 */
public class FeedbackTypeEntity {

    private String fno;
    private String ftitle;

    public String getFno() {
        return fno;
    }

    public void setFno(String fno) {
        this.fno = fno;
    }

    public String getFtitle() {
        return ftitle;
    }

    public void setFtitle(String ftitle) {
        this.ftitle = ftitle;
    }
}
