/*
 * Builds every cloud endpoint address by joining one shared base string with a fixed path.
 * cloudBase reads the base from a system property, falls back to DEFAULT_CLOUD, and strips
 * trailing slashes; it runs once during class initialization and again on each init call. The
 * nested groups cache nothing: each accessor calls url when it is invoked, so it reflects whatever
 * CLOUD_NEW_BASE holds at that moment. ALEXA_HELP_URL is the one stored address, so it follows a
 * new base only because init reassigns it. To point at another server, set the property first and
 * then call init.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Addresses of the cloud service. Every address starts from one base, taken from the system
 * property {@value #PROPERTY_CLOUD} (default {@value #DEFAULT_CLOUD}).
 */
public class BLApiUrls {

    /**
     * Read at class initialization and again only when init runs, so setting the property later
     * without calling init changes no address.
     */
    public static final String PROPERTY_CLOUD = "smartplus.cloud";

    /**
     * Used only when the property is absent; a property set to an empty string is kept and gives
     * an empty base, so every address becomes a bare path such as "/appfront/v1/timestamp".
     */
    public static final String DEFAULT_CLOUD = "http://127.0.0.1:18080";

    /** Base of all cloud addresses, without a trailing slash. */
    public static String CLOUD_NEW_BASE = cloudBase();

    /**
     * Must stay below CLOUD_NEW_BASE: static fields initialize in textual order, so if this came
     * first CLOUD_NEW_BASE would still be null and the value would be "null/help/alexa.html".
     */
    public static String ALEXA_HELP_URL = CLOUD_NEW_BASE + "/help/alexa.html";

    /**
     * Stored by init and returned by getLicenseId; it is null until init has been called, and no
     * address in this class uses it.
     */
    private static String mLicenseId;

    /** Reads the base again and keeps the SDK licence id that goes with it. */
    public static void init(String licenseId) {
        // Stored as given with no check, so null or empty is kept as is.
        mLicenseId = licenseId;
        // Re-reads the property so a value set after class loading takes effect; it must run
        // before the next assignment, which builds from the new base.
        CLOUD_NEW_BASE = cloudBase();
        // Needed because this field was fixed at class load from the old base; the accessor
        // methods need no such step since they call url each time.
        ALEXA_HELP_URL = CLOUD_NEW_BASE + "/help/alexa.html";
    }

    public static String getLicenseId() {
        return mLicenseId;
    }

    /**
     * Loops rather than removing one slash, so a value ending in "//" loses both and a value made
     * only of slashes becomes empty. Every path passed to url begins with "/", so a slash-free
     * base avoids a doubled slash at the join.
     */
    private static String cloudBase() {
        String base = System.getProperty(PROPERTY_CLOUD, DEFAULT_CLOUD);
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /**
     * Plain concatenation with no separator added, so path must start with "/"; for a base B,
     * FAMILY + "add" gives "B/appfront/v1/family/add".
     */
    private static String url(String path) {
        return CLOUD_NEW_BASE + path;
    }

    /** Family, room, module and member service. */
    public static class Family {

        /**
         * Ends with a slash, so the suffixes joined to it below carry none; FAMILY + "member/list"
         * becomes "/appfront/v1/family/member/list".
         */
        private static final String FAMILY = "/appfront/v1/family/";

        /**
         * Shared by the button icon list request and the fixed image addresses below; ICON +
         * "rm_ac.png" gives "/appfront/v1/icon/rm_ac.png".
         */
        private static final String ICON = "/appfront/v1/icon/";

        /**
         * Uses a literal path outside the FAMILY prefix, as do the user data, peak, linkage,
         * picture, help and app version accessors in this group.
         */
        public static String FAMILY_REQUEST_TIMESTAMP() {
            return url("/appfront/v1/timestamp");
        }

        public static String CREATE_FAMILY() {
            return url(FAMILY + "add");
        }

        public static String CREATE_DEFAULT_FAMILY() {
            return url(FAMILY + "adddefault");
        }

        public static String GET_FAMILY_VERSION_LIST() {
            return url(FAMILY + "versionlist");
        }

        public static String GET_FAMILY_VERSION() {
            return url(FAMILY + "version");
        }

        public static String GET_FAMILY_LIST_DETAL_INFO() {
            return url(FAMILY + "detail");
        }

        public static String GET_DEVICE_FAMILY() {
            return url(FAMILY + "bydevice");
        }

        public static String EDIT_FAMILY_INFO() {
            return url(FAMILY + "edit");
        }

        public static String EDIT_FAMILY_ICON() {
            return url(FAMILY + "icon");
        }

        public static String DELETE_FAMILY() {
            return url(FAMILY + "delete");
        }

        public static String QUIT_FAMILY() {
            return url(FAMILY + "quit");
        }

        public static String DESTORRY_ALLFAMILY() {
            return url(FAMILY + "destroyall");
        }

        public static String JOIN_PUBLIC_FAMILY() {
            return url(FAMILY + "joinpublic");
        }

        public static String REQUEST_QRCODE_FAMILY_INFO() {
            return url(FAMILY + "qrcode");
        }

        public static String FAMILY_JOIN_BY_QR() {
            return url(FAMILY + "joinbyqr");
        }

        public static String FAMILY_NUM_QUERY() {
            return url(FAMILY + "member/list");
        }

        public static String FAMILY_NUM_DELETE() {
            return url(FAMILY + "member/delete");
        }

        public static String GET_CLOUD_ROOM_LIST() {
            return url(FAMILY + "room/list");
        }

        public static String EDIT_ROOM_LIST() {
            return url(FAMILY + "room/edit");
        }

        public static String ADD_MODULE() {
            return url(FAMILY + "module/add");
        }

        public static String ADD_MODULE_LIST() {
            return url(FAMILY + "module/addlist");
        }

        public static String EDIT_MODULE() {
            return url(FAMILY + "module/edit");
        }

        public static String EDIT_MODULE_NEW() {
            return url(FAMILY + "module/editnew");
        }

        public static String EDIT_MODULE_INFO_AND_ROOM() {
            return url(FAMILY + "module/editinfoandroom");
        }

        public static String MODULE_NAME_EDIT() {
            return url(FAMILY + "module/editname");
        }

        public static String MODFIY_MODULE_ROOM() {
            return url(FAMILY + "module/editroom");
        }

        public static String MODIFY_MODULE_ORDER() {
            return url(FAMILY + "module/order");
        }

        public static String MODULE_RELATION_EDIT() {
            return url(FAMILY + "module/relation");
        }

        public static String EDIT_MODULE_FLAG() {
            return url(FAMILY + "module/flag");
        }

        public static String DELETE_MODULE() {
            return url(FAMILY + "module/delete");
        }

        public static String DELETE_DEV() {
            return url(FAMILY + "device/delete");
        }

        public static String DEV_ROOM_EDIT() {
            return url(FAMILY + "device/move");
        }

        public static String GET_CONFIG_DEVICE_LIST() {
            return url(FAMILY + "device/configlist");
        }

        public static String AUTH_LIST() {
            return url(FAMILY + "auth/list");
        }

        public static String GET_AUTHORIZED_DEV_LIST() {
            return url(FAMILY + "auth/authorizeddevlist");
        }

        public static String GET_DEV_AUTH_LIST() {
            return url(FAMILY + "auth/devauthlist");
        }

        public static String UPDATE_DEV_AUTH_LIST() {
            return url(FAMILY + "auth/updatedevauthlist");
        }

        public static String GET_DEV_LIST_BY_AUTH() {
            return url(FAMILY + "auth/devlistbyauth");
        }

        public static String UPDATE_DEV_LIST_BY_AUTH() {
            return url(FAMILY + "auth/updatedevlistbyauth");
        }

        /**
         * The user data and peak paths are written out in full; each get/set or query/set pair
         * differs only in its last segment.
         */
        public static String GET_USER_PRIVATE_DAT() {
            return url("/appfront/v1/userdata/get");
        }

        public static String SET_USER_PRIVATE_DAT() {
            return url("/appfront/v1/userdata/set");
        }

        public static String QUERY_PEAK_INFO() {
            return url("/appfront/v1/peak/query");
        }

        public static String SET_PEAK_INFO() {
            return url("/appfront/v1/peak/set");
        }

        /**
         * The four linkage accessors spell out "/appfront/v1/linkage/" each time rather than
         * through a constant, so a change to that prefix has to be made in all four.
         */
        public static String LINKAGE_ADD() {
            return url("/appfront/v1/linkage/add");
        }

        public static String LINKAGE_UPDATE() {
            return url("/appfront/v1/linkage/update");
        }

        public static String LINKAGE_DELETE() {
            return url("/appfront/v1/linkage/delete");
        }

        public static String LINKAGE_QUERY() {
            return url("/appfront/v1/linkage/query");
        }

        public static String ADD_PIC() {
            return url("/appfront/v1/pic/add");
        }

        /**
         * The list request under ICON, unlike the RM_ accessors, which each name a single image
         * file in the same folder.
         */
        public static String GET_RM_BTN_ICON_LIST() {
            return url(ICON + "rmbtnlist");
        }

        /**
         * Along with ALEXA_HELP_URL, the only address in this group outside "/appfront/v1/"; both
         * live under "/help/".
         */
        public static String APP_HELP_URL() {
            return url("/help/index.html");
        }

        public static String APP_VERSION_URL() {
            return url("/appfront/v1/app/version");
        }

        /**
         * An image address, not an API call, but rebuilt on each call like the rest, so it follows
         * a base changed by init.
         */
        public static String RM_AC() {
            return url(ICON + "rm_ac.png");
        }

        public static String RM_TV() {
            return url(ICON + "rm_tv.png");
        }

        public static String RM_STB() {
            return url(ICON + "rm_stb.png");
        }

        public static String RM_CHANNEL() {
            return url(ICON + "rm_channel.png");
        }

        public static String RM_COMMON() {
            return url(ICON + "rm_common.png");
        }

        public static String RM_CURTAIN() {
            return url(ICON + "rm_curtain.png");
        }

        public static String RM_LAMP() {
            return url(ICON + "rm_lamp.png");
        }

        public static String RM_TC() {
            return url(ICON + "rm_tc.png");
        }

        public static String RM_STATISTICS() {
            return url(ICON + "rm_statistics.png");
        }
    }

    /** Product catalogue, scenes and app configuration. */
    public static class AppManager {

        /**
         * Prefix of the catalogue group; every accessor below appends a path without a leading
         * slash, as in APP + "product/list".
         */
        private static final String APP = "/appmanager/v1/";

        public static String ADD_PRODUCT_DIRECTORY() {
            return url(APP + "product/directory");
        }

        public static String ADD_PRODUCT_LIST() {
            return url(APP + "product/list");
        }

        public static String ADD_PRODUCT_DETAIL() {
            return url(APP + "product/detail");
        }

        public static String ADD_QR_PRODUCT_DETAIL() {
            return url(APP + "product/qrdetail");
        }

        public static String GET_SCENE_DETAIL() {
            return url(APP + "scene/detail");
        }

        public static String GET_SP_APPLIANCE_LIST() {
            return url(APP + "sp/appliancelist");
        }

        public static String LOCATION_CONFIG_URL() {
            return url(APP + "location/config");
        }
    }

    /** Infrared code library. */
    public static class IrdaAPI {

        /**
         * Prefix of the infrared group; all ten accessors join it with a relative path, so
         * changing it moves every one of them.
         */
        private static final String IRDA = "/irda/v1/";

        public static String CLOUD_BRAND_LIST() {
            return url(IRDA + "brand/list");
        }

        public static String CLOUD_BRAND_CLASS_LIST() {
            return url(IRDA + "brand/classlist");
        }

        public static String CLOUD_AC_RECOGNIZE_LIST() {
            return url(IRDA + "ac/recognize");
        }

        public static String CLOUD_PROVINCES_LIST() {
            return url(IRDA + "area/provinces");
        }

        public static String CLOUD_PROVINCES_CODE_LIST() {
            return url(IRDA + "area/provincecodes");
        }

        public static String CLOUD_AREA_BY_ID() {
            return url(IRDA + "area/byid");
        }

        public static String CLOUD_PROVIDERS_LIST() {
            return url(IRDA + "provider/list");
        }

        public static String CLOUD_PROVIDER_BY_ID() {
            return url(IRDA + "provider/byid");
        }

        public static String CLOUD_CHANNEL_LIST_BY_ID() {
            return url(IRDA + "channel/byid");
        }

        public static String GET_LOCATIE_BY_ZIP() {
            return url(IRDA + "area/byzip");
        }
    }

    /** Curtain motor scripts. */
    public static class Wister {

        /**
         * Prefix of the curtain group; the three accessors differ only in the segment after
         * "curtain/".
         */
        private static final String WISTER = "/wister/v1/";

        public static String GET_RM_CURTAIN_BRAND() {
            return url(WISTER + "curtain/brand");
        }

        public static String GET_RM_CURTAIN_TYPE() {
            return url(WISTER + "curtain/type");
        }

        public static String GET_RM_CURTAIN_SCRIPT_URL() {
            return url(WISTER + "curtain/scripturl");
        }
    }
}
