/*
 * Holds a family's member list as FamilyNumInfo entries, each pairing a user id with a type code.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Members of a family.
 */
public class FamilyNumResult extends BaseResult implements Serializable {

    /**
     * Initialised empty, so an unset result yields an empty list rather than null; the getter
     * hands back the live list.
     */
    private List<FamilyNumInfo> familymember = new ArrayList<FamilyNumInfo>();

    public List<FamilyNumInfo> getFamilymember() {
        return familymember;
    }

    public void setFamilymember(List<FamilyNumInfo> familymember) {
        this.familymember = familymember;
    }

    /** A member: user id and type (0 = administrator, 1 = member). */
    public static class FamilyNumInfo implements Serializable {

        private String userid;

        /**
         * type is an int that defaults to 0, which by the code above means administrator, so an
         * entry whose type was never set reads as an administrator.
         */
        private int type;

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
