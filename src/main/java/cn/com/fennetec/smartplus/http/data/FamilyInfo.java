/*
 * Mutable bean for one family's record: its identity (familyid, version), display data (name,
 * description, icon, order), address text and coordinates, plus a nested FamilyLocation.
 * FamilyCreateParam extends it, so requests reuse every field. No method checks or links fields;
 * each setter just stores its argument.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A family as kept on the cloud.
 */
public class FamilyInfo {

    private String familyid;

    private String name;

    private String description;

    private String icon;

    /**
     * Latitude and longitude are primitive doubles, so an unset value reads 0.0, the same as a
     * real coordinate on the equator or prime meridian.
     */
    private double latitude;

    private double longitude;

    /**
     * order and familylimit are ints that default to 0 when never set; nothing in this class sorts
     * by order or enforces familylimit.
     */
    private int order;

    private int familylimit;

    private String postcode;

    private String mailaddress;

    /**
     * version is kept as a string and never compared here; the module request classes also send a
     * version next to familyid.
     */
    private String version;

    /**
     * These country and province strings are independent of the ones inside location: setting one
     * pair never updates the other, so the two can differ unless a caller sets both.
     */
    private String country;

    private String province;

    private String city;

    private String area;

    /**
     * location is null until setLocation is called, so read its codes only after a null check.
     */
    private FamilyLocation location;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getFamilylimit() {
        return familylimit;
    }

    public void setFamilylimit(int familylimit) {
        this.familylimit = familylimit;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getMailaddress() {
        return mailaddress;
    }

    public void setMailaddress(String mailaddress) {
        this.mailaddress = mailaddress;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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

    public FamilyLocation getLocation() {
        return location;
    }

    public void setLocation(FamilyLocation location) {
        this.location = location;
    }
}
