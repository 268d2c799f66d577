/*
 * Plain serializable holder of one A1 refresh, with no behaviour or range checks of its own.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/**
 * A1 readings from one refresh. light, voice and air_condition are level codes 0..3 that index the
 * screens' label arrays.
 */
public class A1Info implements Serializable {
    private static final long serialVersionUID = 1L;

    public float temperature;
    public float humidity;
    public int light;
    public int voice;
    public int air_condition;
}
