/*
 * An address entry with its areas, read from the JSON key area; null when that key is missing.
 */
package com.lansavex.phone.widget.addresspick;

import java.util.List;

/**
 * A city and its areas ("area").
 */
public class CityBean extends AddressBean {
    private List<AreaBean> area;

    public List<AreaBean> getArea() {
        return area;
    }

    public void setArea(List<AreaBean> area) {
        this.area = area;
    }
}
