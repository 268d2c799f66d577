/*
 * Maps one row of the ORMLite table familyTable, keyed by familyId. It keeps the family's address
 * both as separate fields and as a location JSON string that getLocationObject parses with
 * fastjson. pasteFamily overwrites an existing object in place, so an instance already held
 * elsewhere keeps its identity while taking the new data. version is the family's data version,
 * readable under two getter names.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.BLFamilyInfoDao;
import cn.com.fennetec.smartplus.http.data.FamilyLocation;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * A family the user belongs to (the user link is kept in UserFamilyRelation); location holds the address
 * location as JSON.
 */
@DatabaseTable(tableName = "familyTable", daoClass = BLFamilyInfoDao.class)
public class BLFamilyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * familyId is the primary key, supplied by the caller rather than generated.
     */
    @DatabaseField(id = true)
    private String familyId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String iconPath;
    /**
     * Sent as the version of family edit requests, as in CtrlCentreModuleUpdateTask, and replaced
     * with the version from the reply when the edit succeeds.
     */
    @DatabaseField
    private String version;
    @DatabaseField
    private String adminId;
    @DatabaseField
    private String description;
    @DatabaseField
    private String address;
    /**
     * Stored as plain doubles, so a family with no coordinates set reads 0 for both.
     */
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;
    @DatabaseField
    private int orderIndex;
    @DatabaseField
    private int permissions;
    @DatabaseField
    private String postcode;
    @DatabaseField
    private String country;
    @DatabaseField
    private String province;
    @DatabaseField
    private String city;
    @DatabaseField
    private String area;
    /**
     * JSON text of a FamilyLocation, parsed on demand by getLocationObject; the separate address
     * fields are not derived from it.
     */
    @DatabaseField
    private String location;

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAdminId() {
        return adminId;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The version the family data was last synced at; the same as getVersion().
     */
    public String getFamilyVersion() {
        // Reads the same field as getVersion, so setVersion changes what both return.
        return version;
    }

    /**
     * The stored location JSON as an object, or null when there is none.
     */
    public FamilyLocation getLocationObject() {
        // Null or empty text returns null before fastjson is called.
        if (location == null || location.length() == 0) {
            return null;
        }
        // Each call parses the text again and returns a new object; changes to that object are not
        // written back into location.
        return JSON.parseObject(location, FamilyLocation.class);
    }

    /**
     * Copies every value of the given family into this one, so references to this object see the new data.
     */
    public void pasteFamily(BLFamilyInfo info) {
        // Every persisted field is copied, familyId included, so afterwards this object stands for
        // the given family even if it held another before; info must not be null, and timeless
        // fields such as none are skipped since all are copied.
        familyId = info.familyId;
        name = info.name;
        iconPath = info.iconPath;
        version = info.version;
        adminId = info.adminId;
        description = info.description;
        address = info.address;
        latitude = info.latitude;
        longitude = info.longitude;
        orderIndex = info.orderIndex;
        permissions = info.permissions;
        postcode = info.postcode;
        country = info.country;
        province = info.province;
        city = info.city;
        area = info.area;
        location = info.location;
    }

}
