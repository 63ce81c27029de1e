package com.lansavex.phone.widget.addresspick;

/**
 * An area (district) of a city.
 */
public class AreaBean extends AddressBean {
}
