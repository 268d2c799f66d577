/*
 * Describes an infrared remote problem: brand name and type, the question text, an address, the
 * reporting user id and picture links. Each value is set through its own accessor.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Infrared feedback details, sent as the feedback info.
 */
public class FeedbackRmInfoParam {

    private String brandName;

    private String brandType;

    private String question;

    private String address;

    /**
     * userId is camel-cased, unlike userid in the other request classes, so its bean property name
     * is userId.
     */
    private String userId;

    /**
     * picUrls starts empty, so a report with no pictures has an empty list rather than null; the
     * getter returns that same list, so urls can be added in place.
     */
    private List<String> picUrls = new ArrayList<String>();

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getBrandType() {
        return brandType;
    }

    public void setBrandType(String brandType) {
        this.brandType = brandType;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public List<String> getPicUrls() {
        return picUrls;
    }

    public void setPicUrls(List<String> picUrls) {
        this.picUrls = picUrls;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
