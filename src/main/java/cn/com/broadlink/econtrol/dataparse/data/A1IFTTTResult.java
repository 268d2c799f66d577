/*
 * Serializable holder of the A1 task list; the list starts empty rather than null, so readers can
 * iterate it at once.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The A1's full task list as the device sends it back.
 */
public class A1IFTTTResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<A1IFTTT> iftttList = new ArrayList<A1IFTTT>();
}
