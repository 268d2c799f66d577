/*
 * Extends BaseResult with one FamilyInfo entry per family found, each holding the family id, the
 * owning user id, a join limit, a name and an icon. The list defaults to an empty ArrayList, so a
 * reply without families iterates zero times instead of failing on null.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Families the queried devices belong to.
 */
public class QueryDeviceFamilyListResult extends BaseResult {
    private List<FamilyInfo> familylist = new ArrayList<FamilyInfo>();

    public List<FamilyInfo> getFamilylist() {
        return familylist;
    }

    public void setFamilylist(List<FamilyInfo> familylist) {
        this.familylist = familylist;
    }

    /**
     * A family a device belongs to and its owner; familylimit 0 = anyone may join.
     */
    public static class FamilyInfo {
        private String familyid;
        private String userid;
        /**
         * 0 is the open case given in the class comment, and an unset int also reads 0. Other
         * values are stored unchanged and are not interpreted here.
         */
        private int familylimit;
        private String name;
        private String icon;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getFamilyid() {
            return familyid;
        }

        public void setFamilyid(String familyid) {
            this.familyid = familyid;
        }

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public int getFamilylimit() {
            return familylimit;
        }

        public void setFamilylimit(int familylimit) {
            this.familylimit = familylimit;
        }
    }
}
