/*
 * An address entry with its cities, read from the JSON key city; null when that key is missing,
 * which AddressPickerView checks.
 */
package com.lansavex.phone.widget.addresspick;

import java.util.List;

/**
 * A province and its cities ("city").
 */
public class ProvinceBean extends AddressBean {
    private List<CityBean> city;

    public List<CityBean> getCity() {
        return city;
    }

    public void setCity(List<CityBean> city) {
        this.city = city;
    }
}
