package cn.com.fennetec.smartplus;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import cloudstub.CloudData;
import cloudstub.CloudServer;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.authorize.AuthCenterActivity;
import cn.com.fennetec.smartplus.activity.authorize.EditAuthDevicesActivity;
import cn.com.fennetec.smartplus.activity.authorize.EditDeviceAuthoritiesActivity;
import cn.com.fennetec.smartplus.activity.set.FamilySetActivity;
import cn.com.fennetec.smartplus.start.Start;

import static cn.com.fennetec.smartplus.AccountFamilyTest.myFamilies;
import static cn.com.fennetec.smartplus.AccountFamilyTest.text;
import static cn.com.fennetec.smartplus.AccountFamilyTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Members' rights on the family's devices (the authorization centre). */
@RunWith(RobolectricTestRunner.class)
public class FamilyMembersTest {

    static final String DID = "00000000000000000000000000000031";

    @Before
    public void cloud() {
        CloudServer.start();
    }

    /** The home page; the family gains a smart plug in the cloud, and the catalogue a voice assistant. */
    static Start.Screens homeWithPlug() {
        Start.Screens s = AccountFamilyTest.home();
        CloudData cloud = CloudServer.start().getData();
        cloud.addAuthority("alexa", "Amazon Alexa");
        JSONObject dev = JSONObject.parseObject("{did:'" + DID + "',mac:'02:00:00:00:00:31',pid:'00000000000000000000000028270000',name:'SP mini',type:10024}");
        JSONObject module = JSONObject.parseObject("{name:'SP mini',moduletype:3,moduledev:[{did:'" + DID + "'}]}");
        cloud.addModule(HomePageActivity.mBlFamilyInfo.getFamilyId(), module, dev);
        return s;
    }

    /** Me, My families, the family (its new data loaded when the app offers it), Authorization center. */
    static void authCenter(Start.Screens s) {
        myFamilies(s);
        s.tap("My home");
        for (int i = 0; i < 30 && !s.tap(text(R.string.str_common_sure)); i++) s.settle(100); // new data: update now
        s.settle(1000);
        s.tap("My home");
        until(s, FamilySetActivity.class, 2000);
        s.tap("btn_auth_center");
        until(s, AuthCenterActivity.class, 1000);
        s.settle(1000);
    }

    @Test
    public void authorityGrantedOnADeviceThenRevokedOnTheDevice() {
        Start.Screens s = homeWithPlug();
        String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
        authCenter(s);
        s.tap("Amazon Alexa");
        until(s, EditAuthDevicesActivity.class, 1000);
        s.settle(1000);
        s.tap("SP mini");
        s.tap("title_right_button");
        until(s, AuthCenterActivity.class, 2000);
        assertEquals(Collections.singleton("alexa"), CloudServer.start().getData().getAuthorities(familyId, DID));

        s.tap("tv_authorized_dev_list");
        s.settle(1000);
        s.tap("SP mini");
        until(s, EditDeviceAuthoritiesActivity.class, 1000);
        s.settle(1000);
        assertNotNull(s.find(s.root(), "Amazon Alexa"));
        s.tap("Amazon Alexa"); // granted, so the tap revokes it
        s.tap("title_right_button");
        until(s, AuthCenterActivity.class, 2000);
        assertEquals(Collections.emptySet(), CloudServer.start().getData().getAuthorities(familyId, DID));
    }

    @Test
    public void authorityWithoutDevicesToAuthorizeSaysSoAndOffersNoSave() {
        Start.Screens s = AccountFamilyTest.home();
        CloudServer.start().getData().addAuthority("alexa", "Amazon Alexa");
        myFamilies(s);
        s.tap("My home");
        until(s, FamilySetActivity.class, 2000);
        s.tap("btn_auth_center");
        until(s, AuthCenterActivity.class, 1000);
        s.settle(1000);
        s.tap("Amazon Alexa");
        until(s, EditAuthDevicesActivity.class, 1000);
        s.settle(1000);
        assertNotNull(s.show(), s.find(s.root(), text(R.string.str_no_auth_dev)));
        assertNull(s.find(s.root(), "title_right_button"));
    }
}
